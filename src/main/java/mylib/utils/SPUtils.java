package mylib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import mylib.app.AndroidApp;

/**
 * The app's settings.
 */
public class SPUtils {
	private final SharedPreferences sp;

	private SPUtils() {
		sp = AndroidApp.sInst.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static SPUtils get() {
		return new SPUtils();
	}

	public String getString(String key) {
		return sp.getString(key, null);
	}

	public void setString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
