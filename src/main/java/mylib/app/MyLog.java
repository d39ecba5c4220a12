package mylib.app;

import android.util.Log;

public class MyLog {
	private static final String TAG = "mylib";

	public static void LOGE(String msg) {
		Log.e(TAG, msg);
	}

	public static void LOGE(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}

	public static void LOGW(Throwable t) {
		Log.w(TAG, String.valueOf(t), t);
	}
}
