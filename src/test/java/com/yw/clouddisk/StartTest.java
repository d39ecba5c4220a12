/*
 * Tests what starting the app does. With no stored user, it shows the login page and requests both
 * storage permissions. With a user, it fetches server info and then shows the disks page. If the
 * server is unreachable, it toasts, clears the user and finishes. One test reruns the
 * application's onCreate directly to check how serverHost is chosen from SPUtils, and that the
 * worker thread and ImageLoader are started.
 */
package com.yw.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import bean.UserInfo;

import java.util.Arrays;

import com.nostra13.universalimageloader.core.ImageLoader;

import mylib.utils.SPUtils;
import mylib.utils.YWNetworkUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

	@Test
	public void withoutUserShowsLoginAndAsksStoragePermissions() throws Exception {
		MainActivity act = start();
		assertTrue(act.mainPV.getCurrentPage() instanceof PageViewLogin);
		assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
				.containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
	}

	@Test
	public void theAppTakesServerFromSettingsStartsWorkerAndImageLoader() {
		// serverHost is cleared first, so the assertion proves that onCreate sets it from the
		// stored server setting.
		YWNetworkUtils.serverHost = null;
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(server.url(), YWNetworkUtils.serverHost);
		SPUtils.get().setString("server", null);
		RuntimeEnvironment.getApplication().onCreate();
		// With the setting removed, onCreate falls back to this fixed default address.
		assertEquals("http://www.clouddisk.example", YWNetworkUtils.serverHost);
		YWNetworkUtils.serverHost = server.url(); // no request goes to the default address
		assertTrue(TransferTest.workerState() != null);
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void withUserFetchesServerInfoThenShowsDisks() throws Exception {
		// login runs before start, so the activity opens with a stored user.
		login();
		final MainActivity act = start();
		waitUntil(() -> act.mainPV.getCurrentPage() instanceof PageViewRootDisk);
		// tsInfo holds the server's info reply; the test server answers code 1001 with text that
		// begins this way.
		assertTrue(YWNetworkUtils.tsInfo.startsWith("cloud stub"));
	}

	@Test
	public void withUserAndServerDownToastsClearsUserAndCloses() throws Exception {
		login();
		YWNetworkUtils.serverHost = "http://127.0.0.1:" + freePort();
		final MainActivity act = start();
		waitUntil(() -> act.isFinishing());
		assertEquals(act.getString(R.string.tip_no_tsinfo), ShadowToast.getTextOfLatestToast());
		assertNull(UserInfo.get());
	}
}
