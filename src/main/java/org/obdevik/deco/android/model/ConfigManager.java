/*
 * Holds device-wide configuration as statics: device properties read from system properties,
 * device model codes with a cached detector, timing and retry constants, and the external storage
 * path. getModelType matches the user agent and OS version once and caches the code in
 * DEVICE_MODEL. It also replaces null device properties with empty strings. The storage methods
 * build on one another, from getBaseStorePath through getAbsoluteDataStorePath to
 * createExternalStoragePaths.
 */
package org.obdevik.deco.android.model;

import android.os.Environment;

import com.zaltador.android.logging.Log;

import java.io.File;

public final class ConfigManager
{
	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final String LOGTAG = ConfigManager.class.getSimpleName ();
	
	/**
	 * A value of -1 means not yet detected. Every model code is 0 or above, so once getModelType
	 * stores one, the cache check returns it.
	 */
	private static           int    DEVICE_MODEL      = -1;
	
	/**
	 * These are read once at class load and are null when the property is absent; StatusData
	 * copies them into each record it builds.
	 */
	public static           String DEVICE_OS         = System.getProperty("os.version");
	public static           String DEVICE_OS_ARCH    = System.getProperty("os.arch");
	public static           String DEVICE_USER_AGENT = System.getProperty("http.agent");
	
	public static final int MODEL_UNKNOWN            = 0;
	public static final int MODEL_EMULATOR           = 1;
	public static final int MODEL_G1                 = 2;
	public static final int MODEL_NEXUS_ONE          = 3;
	public static final int MODEL_NEXUS_S            = 4;
	public static final int MODEL_SAMSUNG_INTERCEPT  = 5;
	public static final int MODEL_HTC_WIDLFIRE       = 6;
	
	public static final String VERSION_INFO_URL       = "http://vendor.example/ota/versions-android.xml";	
	public static final int    DEFAULT_POLLING_INTERVAL_SLOP  = 300000; // 5 minutes
	
	/**
	 * ONE_MINUTE is 60,000 ms, so ONE_HOUR is 3,600,000 ms and the 8-minute polling interval below
	 * is 480,000 ms.
	 */
	public static final int ONE_MINUTE = (60 * 1000);
	public static final int ONE_HOUR   = (60 * ONE_MINUTE);
	
	public static final byte    DEFAULT_MAX_MESSAGES           = 3;
	public static final byte    DEFAULT_MAX_NETWORK_ATTEMPTS   = 3;
	
	public static final int     DEFAULT_POLLING_INTERVAL       = (8 * ONE_MINUTE);
	public static final int     DEFAULT_RESCHEDULE_DELAY       = (5 * ONE_MINUTE);
	public static final int     DEFAULT_MAX_WORKER_THREAD_TIME_SLICE       = (5 * ONE_MINUTE);
	
	public static final boolean ENABLE_REMOTE_LOGGING          = false;
	public static final boolean TEST_VERSION                   = true;
		
	public static final boolean RESET_DATA = false;
	
	public static final String DATA_STORAGE_BASEPATH = "/Android/data/org.obdevik.deco";	
	
	// ===========================================================
	// Utility
	// ===========================================================
	
   public static int getModelType ()
   {
   	int modelType = MODEL_UNKNOWN;
   	
   	if (DEVICE_MODEL >= 0)
   	{
   		return DEVICE_MODEL;
   	}
		
   	// Nulls become empty strings so the contains and startsWith calls below cannot throw; the
   	// fields keep the empty string afterwards.
   	if (DEVICE_OS      == null) DEVICE_OS      = "";
   	if (DEVICE_OS_ARCH == null) DEVICE_OS_ARCH = "";
   	if (DEVICE_USER_AGENT   == null) DEVICE_USER_AGENT = "";
   	
		// The first match wins. A user agent holding both google_sdk and Nexus One yields
		// MODEL_EMULATOR, and an OS version starting with 2.6.29 yields MODEL_G1 before any Nexus
		// check.
		if (DEVICE_USER_AGENT.contains("google_sdk")) // emulator
		{
			modelType = MODEL_EMULATOR;
			DEVICE_MODEL = MODEL_EMULATOR;			
		}
		else if (DEVICE_OS.startsWith("2.6.29") || DEVICE_USER_AGENT.contains("HTC Dream")) // Google G1
		{
			modelType = MODEL_G1;
			DEVICE_MODEL = MODEL_G1;
		}
		else if (DEVICE_USER_AGENT.contains("Nexus One"))
		{
			modelType = MODEL_NEXUS_ONE;
			DEVICE_MODEL = MODEL_NEXUS_ONE;
		}
		else if (DEVICE_USER_AGENT.contains("Nexus S"))
		{
			modelType = MODEL_NEXUS_S;
			DEVICE_MODEL = MODEL_NEXUS_S;
		}
		else if (DEVICE_USER_AGENT.contains("SPH-M910"))
		{
			modelType = MODEL_SAMSUNG_INTERCEPT;
			DEVICE_MODEL = MODEL_SAMSUNG_INTERCEPT;
		}
		else if (DEVICE_USER_AGENT.contains("HTC_A510c"))
		{
			modelType = MODEL_HTC_WIDLFIRE;
			DEVICE_MODEL = MODEL_HTC_WIDLFIRE;
		}
		else
		{
			// A failed match is cached too, so later calls return MODEL_UNKNOWN without matching
			// again.
			modelType = MODEL_UNKNOWN;
			DEVICE_MODEL = MODEL_UNKNOWN;
		}
   	
   	return modelType;
   }
   
   public static File getBaseStorePath ()
   {
   	File sdCard = Environment.getExternalStorageDirectory ();
   	
   	// Resolves to <external storage>/Android/data/org.obdevik.deco.
   	return new File (sdCard, DATA_STORAGE_BASEPATH);
   }
   	
   public static String getAbsoluteDataStorePath ()
   {
   	return getBaseStorePath ().getAbsolutePath ();
   }
   
   public static boolean createExternalStoragePaths ()
   {
   	boolean success = true;
   	
   	File dataDir = new File (getAbsoluteDataStorePath ());
   	
   	// mkdirs runs only when the directory is missing, and it returns false if the path cannot be
   	// created, for example when a plain file already sits there.
   	if (!dataDir.isDirectory ()) success = dataDir.mkdirs ();
   	
   	if (!success) Log.e (LOGTAG, "Could not create: " + dataDir.getAbsolutePath ());
   	
   	return success;
   }
}
