/*
 * Tests the title-bar menu, the settings page and the update check. menu clicks iv_right and finds
 * the ListView in the latest dialog's window. entries joins the labels of the menu's items, each
 * an Integer string id, with a comma after each, then dismisses the dialog. choose fires the item
 * click listener for the matching id. BrowseTest's helpers place the activity on the disks page or
 * inside a folder before menus are read.
 */
package com.yw.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bean.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MenuSettingUpdateTest extends AppTestBase {

	/**
	 * This is a depth-first search that returns the first ListView in child order, or null when
	 * the tree holds none.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = findList(((ViewGroup) v).getChildAt(i));
				if (lv != null) {
					return lv;
				}
			}
		}
		return null;
	}

	/** opens the title-bar menu: its entries' string ids */
	static ListView menu(MainActivity act) {
		// The menu dialog stays open: choose relies on that, and entries dismisses it itself.
		act.iv_right.performClick();
		return findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	static String entries(MainActivity act) {
		ListView lv = menu(act);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			// getItem yields a boxed string id, so a non-Integer item would throw
			// ClassCastException here.
			sb.append(act.getString((Integer) lv.getAdapter().getItem(i))).append(',');
		}
		ShadowDialog.getLatestDialog().dismiss();
		return sb.toString();
	}

	static void choose(MainActivity act, int entry) {
		ListView lv = menu(act);
		for (int i = 0; i < lv.getCount(); i++) {
			// Unboxing makes this an int comparison. Every item with the id is clicked, with a
			// null view and the position passed as the row id.
			if ((Integer) lv.getAdapter().getItem(i) == entry) {
				lv.getOnItemClickListener().onItemClick(lv, null, i, i);
			}
		}
	}

	@Test
	public void menuEntriesPerPageAndWhereTheyLead() throws Exception {
		MainActivity act = BrowseTest.startOnDisks();
		// The labels come in menu order with a trailing comma. There are two on the disks page,
		// and inside a folder upload is added first.
		assertEquals("文件管理,设置,", entries(act));
		BrowseTest.openFolder(act, 0);
		assertEquals("上传,文件管理,设置,", entries(act));
		choose(act, R.string.title_file_manager);
		assertTrue(act.mainPV.getCurrentPage() instanceof PageViewFileManager);
		assertEquals("设置,", entries(act));
		choose(act, R.string.setting);
		assertTrue(act.mainPV.getCurrentPage() instanceof PageViewSetting);
		// On the settings page the icon is INVISIBLE, yet clicking it still opens a menu holding
		// only the file manager.
		assertEquals(View.INVISIBLE, act.iv_right.getVisibility());
		assertEquals("文件管理,", entries(act));
	}

	@Test
	public void settingsShowUserServerVersionAndLogoutClearsUser() throws Exception {
		MainActivity act = BrowseTest.startOnDisks();
		choose(act, R.string.setting);
		PageViewSetting p = (PageViewSetting) act.mainPV.getCurrentPage();
		assertEquals("用户名: 张三\n登录名: zhangsan\n服务器: " + server.url(), p.tv_content.getText().toString());
		assertEquals("云盘 1.0 - 1", p.tv_version.getText().toString());

		act.findViewById(R.id.btn_logout).performClick();
		// Cancelling the logout confirmation keeps the settings page. Only the positive button
		// logs out.
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(act.mainPV.getCurrentPage() instanceof PageViewSetting);
		act.findViewById(R.id.btn_logout).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertNull(UserInfo.get());
		assertTrue(act.mainPV.getCurrentPage() instanceof PageViewLogin);
		// Logging out hides the title bar container entirely: GONE, not INVISIBLE.
		assertEquals(View.GONE, act.findViewById(R.id.title_container).getVisibility());
	}

	@Test
	public void newerVersionOffersDownloadEqualOneNothing() throws Exception {
		MainActivity act = start();
		// With the data as loaded, the update check must raise no dialog once background work has
		// finished.
		finishBackgroundTasks();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A max_version of 2 must count as newer, so a fresh start now shows the upgrade prompt.
		server.data.getJSONObject("update").put("max_version", 2);
		act = start();
		finishBackgroundTasks();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.tip_upgrade), shadowOf(d).getMessage().toString());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent i = shadowOf(act).getNextStartedActivity();
		// Other activities may be started first, so intents are skipped until the ACTION_VIEW one.
		// If none comes, getNextStartedActivity returns null and getAction throws.
		while (!Intent.ACTION_VIEW.equals(i.getAction())) {
			i = shadowOf(act).getNextStartedActivity();
		}
		assertEquals(server.data.getJSONObject("update").getString("download_url"), i.getDataString());
	}
}
