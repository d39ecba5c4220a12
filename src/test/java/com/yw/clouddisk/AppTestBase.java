package com.yw.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bean.UserInfo;
import bean.YWDB;

import cloudstub.CloudServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import mylib.app.AndroidApp;
import mylib.app.EventHandler;
import mylib.utils.SPUtils;
import mylib.utils.YWNetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * One stand-in server for the whole run, its data reloaded before each test; the app's static
 * state is reset, since Robolectric keeps one sandbox for all tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static CloudServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server != null) {
			return;
		}
		server = new CloudServer(new File("stubs/data"), freePort(), freePort());
		// the update check's fixed https address is routed to the stand-in
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				return (HttpURLConnection) new URL(server.url() + u.getFile()).openConnection();
			}
		});
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void resetAppState() throws Exception {
		server.load();
		setStatic(YWDB.class, "sInst", null);
		setStatic(EventHandler.class, "sHandlers", null);
		UserInfo.remove();
		YWNetworkUtils.tsInfo = null;
		PageViewRootDisk.typeid = "0";
		SPUtils.get().setString("server", server.url());
		YWNetworkUtils.serverHost = server.url();
	}

	/** lets the background tasks of the test end, so that none runs into the next test */
	@After
	public void finishBackgroundTasks() throws Exception {
		Field f = AndroidApp.class.getDeclaredField("sExecutor");
		f.setAccessible(true);
		final ThreadPoolExecutor executor = (ThreadPoolExecutor) f.get(null);
		waitUntil(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static void login() {
		UserInfo ui = new UserInfo();
		ui.loginName = "zhangsan";
		ui.password = "123456";
		ui.userName = "张三";
		ui.userid = "1";
		ui.save();
	}

	/** starts the manifest's launcher activity */
	static MainActivity start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.yw.clouddisk");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** runs the main looper until cond holds, while background work goes on */
	static void waitUntil(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** clicks a button of the latest AlertDialog; its listener runs on the main looper */
	static void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** waits until the progress dialog that a page shows while it loads is gone */
	static void waitLoaded() throws Exception {
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** the text of every shown TextView under v, one per line */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			sb.append(tv.getText().length() == 0 && tv.getHint() != null ? "[" + tv.getHint() + "]" : tv.getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
