/*
 * Forwards each debug, info and error call unchanged to android.util.Log under the same tag.
 */
package com.zaltador.android.logging;

/**
 * The library's Android log: hands each call to android.util.Log.
 */
public final class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	/**
	 * getMessage may be null, so String.valueOf turns a null message into the text "null".
	 */
	public static void e(String tag, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(tr.getMessage()), tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
