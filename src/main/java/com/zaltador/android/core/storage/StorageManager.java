/*
 * Serializes objects into app-private files behind a leading key string, and reads, writes and
 * deletes files on external storage by path. The private-file methods reach their Context through
 * AppManager, so AppManager.onCreate must have run first. Every stream is closed through
 * StreamUtil.close, which skips null and swallows close failures. Private-file failures and
 * external reads are logged and turned into false or null, while external writes and object loads
 * throw to the caller.
 */
package com.zaltador.android.core.storage;

import com.zaltador.android.core.util.AppManager;
import com.zaltador.android.logging.Log;
import com.zaltador.core.util.StreamUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Keeps serialized objects in the app's private files, each under the key it was saved with, and
 * reads and writes files on external storage by path.
 */
public final class StorageManager {

	private static final String LOGTAG = StorageManager.class.getSimpleName();

	public static boolean save(String name, Serializable object, String key) {
		ObjectOutputStream out = null;
		try {
			// Mode 0 is Context.MODE_PRIVATE, so an earlier file of the same name is replaced
			// rather than appended to.
			out = new ObjectOutputStream(AppManager.getContext().openFileOutput(name, 0));
			// The key goes first so that load can compare it before reading the object.
			out.writeUTF(key);
			out.writeObject(object);
			return true;
		} catch (IOException x) {
			Log.e(LOGTAG, "save " + name, x);
			return false;
		} finally {
			StreamUtil.close(out);
		}
	}

	/**
	 * Returns null when nothing loads or when the object was saved under another key.
	 */
	public static Object load(String name, String key) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(AppManager.getContext().openFileInput(name));
			// readObject runs only on a matching key. Any exception, such as a missing file or an
			// unknown class, is logged at debug level and yields null.
			return key.equals(in.readUTF()) ? in.readObject() : null;
		} catch (Exception x) {
			Log.d(LOGTAG, "load " + name + ": " + x);
			return null;
		} finally {
			StreamUtil.close(in);
		}
	}

	public static boolean delete(String name) {
		return AppManager.getContext().deleteFile(name);
	}

	public static byte[] readFromExternalStorage(String path) {
		DataInputStream in = null;
		try {
			File file = new File(path);
			// The buffer is sized before the file is opened. A missing file gives length 0, then
			// FileInputStream throws FileNotFoundException, so the method returns null.
			byte[] data = new byte[(int) file.length()];
			in = new DataInputStream(new FileInputStream(file));
			// readFully fills the whole buffer or throws EOFException, which is also an
			// IOException and so also yields null.
			in.readFully(data);
			return data;
		} catch (IOException x) {
			Log.e(LOGTAG, "read " + path, x);
			return null;
		} finally {
			StreamUtil.close(in);
		}
	}

	public static void saveToExternalFile(String path, byte[] data) throws IOException {
		OutputStream out = openExternalFileForWriting(new File(path));
		try {
			out.write(data);
		} finally {
			StreamUtil.close(out);
		}
	}

	public static OutputStream openExternalFileForWriting(File file) throws IOException {
		File dir = file.getParentFile();
		// The result of mkdirs is not checked. If the directory still does not exist, the
		// FileOutputStream constructor throws.
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		return new FileOutputStream(file);
	}

	public static Object loadFromExternalFile(String path) throws IOException, ClassNotFoundException {
		// The stream is opened outside the try, so a failure to open it throws with nothing left
		// to close.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
		try {
			return in.readObject();
		} finally {
			StreamUtil.close(in);
		}
	}

	public static boolean deleteExternalFile(String path) {
		return new File(path).delete();
	}
}
