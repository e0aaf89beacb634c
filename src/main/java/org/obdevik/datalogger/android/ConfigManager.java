/*
 * Holds fixed build flags, millisecond time constants, a device model check and the location of
 * the app's folder on external storage. The storage helpers build on each other. getBaseStorePath
 * joins the external storage root with DATA_STORAGE_BASEPATH, getAbsoluteDataStorePath turns that
 * into a string, and createExternalStoragePaths makes sure the directory exists.
 */
package org.obdevik.datalogger.android;

import android.os.Environment;

import com.zaltador.android.logging.Log;

import java.io.File;

/**
 * Application configuration constants and external storage paths.
 *
 */
public final class ConfigManager {

  private static final String LOGTAG = ConfigManager.class.getSimpleName();
  
  public static final boolean TEST_VERSION = true;
  public static final boolean ENABLE_REMOTE_LOGGING = false;
  public static final boolean RESET_DATA = false;
  
  public static final String VERSION_INFO_URL = "http://otahost.example/ota/versions-android.xml";

  public static final int ONE_SECOND = 1000;

  public static final int ONE_MINUTE = ONE_SECOND * 60; // 60 secs

  /**
   * 60 × 60 × 1000 gives 3,600,000 milliseconds.
   */
  public static final int ONE_HOUR = ONE_MINUTE * 60; // 60 mins

  public static final int DEFAULT_POLLING_INTERVAL = 480000; // 8mins

  public static final int DEFAULT_POLLING_INTERVAL_SLOP = 300000;

  public static final int DEFAULT_MAX_WORKER_THREAD_TIME_SLICE = 300000;

  public static final int DEFAULT_RESCHEDULE_DELAY = 300000;

  public static final byte DEFAULT_MAX_NETWORK_ATTEMPTS = 3;
  
  public static final byte DEFAULT_MAX_MESSAGES = 3;

  public static final int MODEL_UNKNOWN = 0;
  public static final int MODEL_G1 = 1;
  public static final int MODEL_NEXUS_ONE = 2;

  public static final String DATA_STORAGE_BASEPATH = "/Android/data/org.obdevik.datalogger";


  /**
   * The kernel version is checked first, so a device that matches both tests is reported as
   * MODEL_G1.
   */
  public static int getModelType() {
    if (System.getProperty("os.version").startsWith("2.6.29")) {
      return MODEL_G1;
    } else if (System.getProperty("http.agent").contains("Nexus One")) {
      return MODEL_NEXUS_ONE;
    } else {
      return MODEL_UNKNOWN;
    }
  }

  /**
   * Gets the absolute path of the base datastore within the applications 
   * external storage.<br><br>
   * This is the path that is visible to users.
   * 
   * @return The path (example: /sdcard/Android/data/org.obdevik.datalogger).
   */
  public static File getBaseStorePath() {
    File dir = Environment.getExternalStorageDirectory();
    // The child path keeps its leading slash and is still resolved under the storage root. For
    // example, a root of /sdcard gives /sdcard/Android/data/org.obdevik.datalogger.
    return new File(dir, DATA_STORAGE_BASEPATH);
  }

  public static String getAbsoluteDataStorePath() {
    return getBaseStorePath().getAbsolutePath();
  }

  /**
   * Returns true when the directory already exists or mkdirs creates it. If a plain file sits at
   * that path, isDirectory is false and mkdirs fails, so the method logs an error and returns
   * false.
   */
  public static boolean createExternalStoragePaths() {
    boolean result = true;
    File dir = new File(getAbsoluteDataStorePath());
    if (!dir.isDirectory()) {
      result = dir.mkdirs();
    }
    if (!result) {
      Log.e(LOGTAG, "Could not create: " + dir.getAbsolutePath());
    }
    return result;
  }

}
