package com.zaltador.android.core.util;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * The app's Application class (named in the manifest): keeps the application context for the
 * static managers and tells the device's identity.
 */
public class AppManager extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * A UUID made from the device's ANDROID_ID, so it stays the same for the device.
	 */
	public static String getDeviceUUID() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
	}

	/**
	 * The phone number of the device's line, or null when the device does not know it.
	 */
	public static String getDevicePhoneNumber() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
}
