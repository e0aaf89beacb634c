package com.zaltador.core.util;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtil {

	/**
	 * Closes the stream, ignoring null and a failure on close.
	 */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
