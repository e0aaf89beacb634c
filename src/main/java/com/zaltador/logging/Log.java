package com.zaltador.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's platform-free log: hands each call to java.util.logging under the tag's name.
 */
public final class Log {

	public static void d(String tag, String msg) {
		Logger.getLogger(tag).fine(msg);
	}

	public static void e(String tag, String msg) {
		Logger.getLogger(tag).severe(msg);
	}

	public static void e(String tag, Throwable tr) {
		Logger.getLogger(tag).log(Level.SEVERE, String.valueOf(tr.getMessage()), tr);
	}
}
