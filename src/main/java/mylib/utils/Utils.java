package mylib.utils;

import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import mylib.app.AndroidApp;

public class Utils {

	/**
	 * Call on the main thread.
	 */
	public static void toast(int resId) {
		toast(AndroidApp.sInst.getString(resId));
	}

	public static void toast(String text) {
		Toast.makeText(AndroidApp.sInst, text, Toast.LENGTH_SHORT).show();
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lower-case hex MD5 of the file's bytes.
	 */
	public static String md5(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		} finally {
			close(in);
		}
	}
}
