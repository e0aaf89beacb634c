/*
 * Writes a byte array to a new file under a tmp folder on external storage, named after the
 * current time in milliseconds. It returns the file's path, or null when the save throws
 * IOException.
 */
package org.obdevik.android.util;

import android.os.Environment;

import com.zaltador.android.core.storage.StorageManager;

import java.io.File;
import java.io.IOException;

public class DataUtil {

	public static String saveTempData( byte[] data ) {
		
		File sdCard = Environment.getExternalStorageDirectory();
		StringBuilder sb = new StringBuilder(sdCard.getAbsolutePath()).append("/tmp");
		File tmpDir = new File(sb.toString());
		if (!tmpDir.isDirectory()) tmpDir.mkdirs();
		sb.append("/").append(String.valueOf(System.currentTimeMillis())).append(".bin");
		String tmpFileName = sb.toString();
		try {
			StorageManager.saveToExternalFile(tmpFileName, data);
		} catch (IOException e) {
			// A failed write is reported to the caller only through this null return.
			tmpFileName = null;
		}
		return tmpFileName;
	}
}
