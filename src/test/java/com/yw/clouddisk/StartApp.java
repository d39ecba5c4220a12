package com.yw.clouddisk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import mylib.utils.SPUtils;
import mylib.utils.YWNetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Not a test: starts the app under Robolectric, its host here, and prints what the first screen
 * shows. mvn -B test -Dtest=StartApp [-Dserver=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class StartApp {

	/** TheApp, with -Dserver stored as its server setting before it starts */
	public static class App extends TheApp {
		@Override
		public void onCreate() {
			sInst = this;
			if (System.getProperty("server") != null) {
				SPUtils.get().setString("server", System.getProperty("server"));
			}
			super.onCreate();
		}
	}

	@Test
	public void run() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.yw.clouddisk");
		MainActivity act = (MainActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== first screen (" + act.mainPV.getCurrentPage().getClass().getSimpleName() + ")\n"
				+ "server: " + YWNetworkUtils.serverHost + "\n" + AppTestBase.texts(act.getWindow().getDecorView()));
	}
}
