package com.yw.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bean.DiskRoot;
import bean.IFileInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestBase {

	static MainActivity startOnDisks() throws Exception {
		login();
		final MainActivity act = start();
		waitUntil(() -> act.mainPV.getCurrentPage() instanceof PageViewRootDisk);
		waitLoaded();
		return act;
	}

	static ListView list(MainActivity act) {
		return (ListView) act.findViewById(R.id.lv_root);
	}

	static String names(MainActivity act) {
		StringBuilder sb = new StringBuilder();
		ListView lv = list(act);
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			sb.append(o instanceof DiskRoot ? ((DiskRoot) o).typename : o instanceof IFileInfo ? ((IFileInfo) o).getName() : "(more)").append(',');
		}
		return sb.toString();
	}

	static void click(MainActivity act, int position) {
		ListView lv = list(act);
		lv.getOnItemClickListener().onItemClick(lv, null, position, position);
	}

	/** opens the folder page of the disk category at position, waiting for its list */
	static PageViewFolder openFolder(final MainActivity act, int position) throws Exception {
		click(act, position);
		waitLoaded();
		return (PageViewFolder) act.mainPV.getCurrentPage();
	}

	/** opens the group's category of several disks and picks the disk at which */
	static void openGroupDisk(MainActivity act, int which) throws Exception {
		click(act, 1);
		click(act, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		waitLoaded();
	}

	@Test
	public void diskPageShowsCategoriesAndClimbsGroups() throws Exception {
		MainActivity act = startOnDisks();
		assertEquals("个人网盘,部门网盘,", names(act));
		PageViewRootDisk root = (PageViewRootDisk) act.mainPV.getCurrentPage();
		assertEquals(0x12, root.diskCatagory[0].disks[0].permission);
		assertEquals(0, root.diskCatagory[2].disks[1].permission);

		click(act, 1);
		assertEquals("共享网盘,", names(act));
		assertEquals(View.VISIBLE, act.iv_left.getVisibility());
		act.iv_left.performClick();
		assertEquals("个人网盘,部门网盘,", names(act));
		assertFalse(act.iv_left.getVisibility() == View.VISIBLE);

		// a category that fails to parse leaves the page empty with a toast
		server.data.getJSONArray("categories").getJSONObject(1).remove("letter");
		MainActivity bad = startOnDisks();
		assertEquals(act.getString(R.string.bad_server), ShadowToast.getTextOfLatestToast());
		assertEquals("", names(bad));
	}

	@Test
	public void oneDiskOpensItsFolderSeveralOfferTheChoice() throws Exception {
		MainActivity act = startOnDisks();
		PageViewFolder pf = openFolder(act, 0);
		assertEquals("d1", pf.diskid);
		act.iv_left.performClick();

		click(act, 1);
		click(act, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("研发部", d.getListView().getAdapter().getItem(0));
		shadowOf(d).clickOnItem(1);
		assertEquals("d3", ((PageViewFolder) act.mainPV.getCurrentPage()).diskid);
	}

	@Test
	public void folderPageListsFoldersAndFilesAndPagesOnMore() throws Exception {
		final MainActivity act = startOnDisks();
		PageViewFolder pf = openFolder(act, 0);
		assertEquals("文档,照片,readme.txt,movie.mp4,", names(act));
		assertEquals("我的网盘", ((TextView) act.findViewById(R.id.tv_title)).getText());

		act.iv_left.performClick();
		openGroupDisk(act, 0);
		openFolder(act, 0);
		assertEquals(101, list(act).getCount());
		// the "more" row has nothing to delete
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(before, longPress(act, 100));
		// a second tap before the page arrives does not add it twice
		click(act, 100);
		click(act, 100);
		finishBackgroundTasks();
		assertEquals(105, list(act).getCount());
		assertTrue(names(act).endsWith("p104.txt,p105.txt,"));
	}

	@Test
	public void folderOpensFolderPageAndFileItsDetail() throws Exception {
		final MainActivity act = startOnDisks();
		openFolder(act, 0);
		assertEquals("f1", openFolder(act, 0).parentid);
		assertEquals("2015,report.doc,", names(act));

		click(act, 1);
		PageViewDetail detail = (PageViewDetail) act.mainPV.getCurrentPage();
		assertEquals("report.doc", detail.fileItem.filename);
		assertEquals("13B  2015-01-12 10:30:00  张三", detail.tv_content.getText().toString());
		assertEquals(act.getString(R.string.title_download), detail.btn_download.getText().toString());
		assertTrue(detail.btn_download.isEnabled());
		assertEquals(View.GONE, act.findViewById(R.id.btn_preview).getVisibility());
		detail.iv_icon.performClick();
		assertEquals("只有视频文件才可以预览!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoPreviewViewsRemoteUrl() throws Exception {
		MainActivity act = startOnDisks();
		openFolder(act, 0);
		click(act, 3);
		PageViewDetail detail = (PageViewDetail) act.mainPV.getCurrentPage();
		View preview = act.findViewById(R.id.btn_preview);
		assertEquals(View.VISIBLE, preview.getVisibility());
		preview.performClick();
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(detail.fileItem.fileurl, i.getDataString());
		assertEquals("video/mp4", i.getType());
	}

	@Test
	public void backIconFromSubFolderStaysWhilePagesRemain() throws Exception {
		final MainActivity act = startOnDisks();
		openFolder(act, 0);
		click(act, 0);
		act.iv_left.performClick();
		assertTrue(act.mainPV.getCurrentPage() instanceof PageViewFolder);
		assertEquals(View.VISIBLE, act.iv_left.getVisibility());
		act.iv_left.performClick();
		assertTrue(act.mainPV.getCurrentPage() instanceof PageViewRootDisk);
		assertFalse(act.iv_left.getVisibility() == View.VISIBLE);

		// the back key from a folder opened inside a group leaves the group's back icon shown
		openGroupDisk(act, 0);
		act.onBackPressed();
		assertEquals("共享网盘,", names(act));
		assertEquals(View.VISIBLE, act.iv_left.getVisibility());
		act.iv_left.performClick();
		assertEquals("个人网盘,部门网盘,", names(act));
		assertFalse(act.iv_left.getVisibility() == View.VISIBLE);
	}

	static AlertDialog longPress(MainActivity act, int position) {
		ListView lv = list(act);
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void longPressDeletesAfterConfirmAndReloads() throws Exception {
		final MainActivity act = startOnDisks();
		openFolder(act, 0);
		AlertDialog menu = longPress(act, 2);
		assertEquals(act.getString(R.string.tip_delete), menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitLoaded();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("文档,照片,movie.mp4,", names(act));

		shadowOf(longPress(act, 0)).clickOnItem(0);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitLoaded();
		assertEquals("照片,movie.mp4,", names(act));
	}

	@Test
	public void deleteFollowsPermissionBitsAndShowsRefusal() throws Exception {
		final MainActivity act = startOnDisks();
		openGroupDisk(act, 0);
		PageViewFolder pf = (PageViewFolder) act.mainPV.getCurrentPage();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// disk d2 allows deleting files (0x10) but not folders (2)
		assertEquals(before, longPress(act, 0));
		AlertDialog menu = longPress(act, 1);
		assertFalse(before == menu);

		server.data.getJSONArray("users").getJSONObject(0).put("password", "changed");
		shadowOf(menu).clickOnItem(0);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitLoaded();
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("plan.txt", pf.filesList.getItem(1).getName());
	}

	@Test
	public void noDeleteOfferedWithoutPermission() throws Exception {
		final MainActivity act = startOnDisks();
		openGroupDisk(act, 1);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(before, longPress(act, 0));
		assertEquals(before, longPress(act, 1));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
