package mylib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import mylib.app.AndroidApp;
import mylib.app.MyLog;

/**
 * Serializable objects kept under a name in the app's files.
 */
public class FileUtils {

	private static File file(String name) {
		return new File(AndroidApp.sInst.getFilesDir(), name);
	}

	public static void saveObject(String name, Serializable obj) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file(name)));
			out.writeObject(obj);
		} catch (Exception e) {
			MyLog.LOGE(e);
		} finally {
			Utils.close(out);
		}
	}

	/**
	 * null when nothing of that class is stored under the name.
	 */
	public static Object getObject(String name, Class<?> cls) {
		File f = file(name);
		if (!f.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(f));
			Object o = in.readObject();
			return cls.isInstance(o) ? o : null;
		} catch (Exception e) {
			MyLog.LOGE(e);
			return null;
		} finally {
			Utils.close(in);
		}
	}

	public static void removeObjcect(String name) {
		file(name).delete();
	}
}
