/*
 * Tests downloads and uploads through YWFileManager. Its worker thread runs the queued transfers,
 * and the queue is also kept in YWDB. A YWEventHandler added before each test records progress and
 * error events as strings in events. The tests wait on those strings, on toasts and on the queue
 * emptying. Holding the manager's monitor keeps the worker from starting, so queued state can be
 * checked. Holding the server's monitor stalls a transfer, since CloudServer answers requests
 * under that lock. Upload sources are written under DOCS, and both DOCS and the download root are
 * emptied first.
 */
package com.yw.clouddisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import bean.FileItem;
import bean.YWDB;
import bean.YWFile;

import com.yw.clouddisk.YWEventHandler.YWEvents;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import mylib.app.EventHandler;
import mylib.utils.YWNetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TransferTest extends AppTestBase {
	/**
	 * Upload sources are written here. Its name, cdtest, is what SelectFileActivity lists and the
	 * test picks.
	 */
	static final File DOCS = new File("/sdcard/cdtest");
	/**
	 * The handler fills this on the worker thread, and waitUntil conditions read it on the test
	 * thread.
	 */
	final List<String> events = new ArrayList<String>();

	@Before
	public void cleanFilesAndRecordEvents() throws Exception {
		// This is emptied before each test so leftover downloads cannot make the isDownloaded or
		// exists checks pass.
		deleteAll(new File(YWFileManager.rootDir));
		deleteAll(DOCS);
		// Each test adds a new handler over every YWEvents value. Each event becomes a string such
		// as "down readme.txt 100".
		EventHandler.addEventHandler(YWEvents.values(), new YWEventHandler() {
			@Override
			public void onDownloadProgress(YWFile file, int progress) {
				events.add("down " + file.getName() + " " + progress);
			}

			@Override
			public void onDownloadError(YWFile file, Throwable error) {
				events.add("down error " + file.getName());
			}

			@Override
			public void onUploadProgress(YWFile file, int progress) {
				events.add("up " + file.getName() + " " + progress);
			}

			@Override
			public void onUploadError(YWFile file, Throwable error) {
				events.add("up error " + file.getName());
			}
		});
	}

	/**
	 * Children go before their directory, since File.delete fails on a non-empty one. For a
	 * missing path, listFiles gives null and delete just returns false.
	 */
	static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		f.delete();
	}

	static File write(String path, String text) throws Exception {
		File f = new File(DOCS, path);
		// Parent folders are created first, e.g. DOCS/sub for "sub/文档.txt". The text is then
		// written as UTF-8, replacing any old file.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** the folder page of disk d1: 文档, 照片, readme.txt, movie.mp4 */
	static MainActivity startOnFolder() throws Exception {
		MainActivity act = BrowseTest.startOnDisks();
		BrowseTest.openFolder(act, 0);
		return act;
	}

	static FileItem file(MainActivity act, int position) {
		// This casts the current page, so callers must be on a PageViewFolder. In d1, position 2
		// is readme.txt and 3 is movie.mp4.
		return (FileItem) ((PageViewFolder) act.mainPV.getCurrentPage()).filesList.getItem(position);
	}

	static void waitQueueEmpty() throws Exception {
		// The queue is empty only when both the database list and the manager's in-memory files
		// are drained. Tests end here so that no transfer runs into the next test.
		waitUntil(() -> YWDB.get().getFileList().isEmpty() && YWFileManager.get().getFiles().isEmpty());
	}

	@Test
	public void downloadQueuesReturnsThenOpensThroughFileProvider() throws Exception {
		final MainActivity act = startOnFolder();
		final FileItem readme = file(act, 2);
		YWFileManager fm = YWFileManager.get();
		synchronized (fm) { // the worker waits meanwhile
			// Clicking a file opens its detail page. Its download button queues the file, shows a
			// toast and returns to the folder.
			BrowseTest.click(act, 2);
			act.findViewById(R.id.btn_download).performClick();
			assertEquals(act.getString(R.string.tip_downloading), ShadowToast.getTextOfLatestToast());
			assertTrue(act.mainPV.getCurrentPage() instanceof PageViewFolder);

			BrowseTest.click(act, 2);
			PageViewDetail detail = (PageViewDetail) act.mainPV.getCurrentPage();
			// While the file is queued, the detail button is disabled and shows the downloading
			// text.
			assertFalse(detail.btn_download.isEnabled());
			assertEquals(act.getString(R.string.tip_downloading), detail.btn_download.getText().toString());
			// The main looper is idled while the lock is still held, so queued UI work runs before
			// the worker is released.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		// The toast is the file name followed by the download-complete words.
		waitUntil(() -> "readme.txt 下载完成".equals(ShadowToast.getTextOfLatestToast()));
		// The local copy must equal, byte for byte, the file that readme's URL serves from the
		// server's FTP home.
		assertArrayEquals(Files.readAllBytes(new File(server.home, "file/201501/a1.txt").toPath()),
				Files.readAllBytes(new File(readme.getLocalPath()).toPath()));
		assertTrue(readme.getLocalPath().startsWith(YWFileManager.rootDir));
		// Progress events start at 0 and end at 100.
		assertEquals("down readme.txt 0", events.get(0));
		assertEquals("down readme.txt 100", events.get(events.size() - 1));

		PageViewDetail detail = (PageViewDetail) act.mainPV.getCurrentPage();
		assertTrue(detail.btn_download.isEnabled());
		assertEquals(act.getString(R.string.title_open), detail.btn_download.getText().toString());
		// Once the file is downloaded, the button opens it: a VIEW intent with a content URI under
		// the app's provider authority, the text/plain type and read permission granted.
		detail.btn_download.performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals("com.yw.clouddisk.provider", view.getData().getAuthority());
		assertTrue(view.getData().getPath().endsWith("/readme.txt"));
		assertEquals("text/plain", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	/** the names listed by SelectFileActivity, the up row first */
	static List<String> names(Activity sel) {
		ListView lv = (ListView) sel.findViewById(R.id.list_view);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			// Each row is built fresh with no convert view. The names follow adapter order, with
			// the up row first.
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_file_name)).getText().toString());
		}
		return out;
	}

	static void pick(Activity sel, String name) {
		ListView lv = (ListView) sel.findViewById(R.id.list_view);
		// Rows are picked by their shown name, so the name must be listed. The position doubles as
		// the row id.
		int i = names(sel).indexOf(name);
		lv.getOnItemClickListener().onItemClick(lv, null, i, i);
	}

	@Test
	public void uploadMenuPickersAndDocumentUploadReloadsFolder() throws Exception {
		write("sub/文档.txt", "上传的文档");
		final MainActivity act = startOnFolder();
		MenuSettingUpdateTest.choose(act, R.string.title_upload);
		Dialog d = ShadowDialog.getLatestDialog();
		ShadowActivity sa = shadowOf(act);
		d.findViewById(R.id.tv_up_img).performClick();
		// Each picker entry starts an activity for result. Image, video and audio ask by MIME
		// type, while documents go to SelectFileActivity.
		assertEquals("image/*", sa.getNextStartedActivityForResult().intent.getType());
		d.findViewById(R.id.tv_up_video).performClick();
		assertEquals("video/*", sa.getNextStartedActivityForResult().intent.getType());
		d.findViewById(R.id.tv_up_music).performClick();
		assertEquals("audio/*", sa.getNextStartedActivityForResult().intent.getType());
		d.findViewById(R.id.tv_up_doc).performClick();
		ShadowActivity.IntentForResult req = sa.getNextStartedActivityForResult();
		assertEquals(SelectFileActivity.class.getName(), req.intent.getComponent().getClassName());

		// Robolectric does not launch started activities, so the selector is built here from the
		// captured intent.
		Activity sel = Robolectric.buildActivity(SelectFileActivity.class, req.intent).setup().get();
		assertTrue(names(sel).contains("cdtest"));
		pick(sel, "cdtest");
		pick(sel, "sub");
		// Inside sub, the list is the up row then the one file. Going up lists sub again.
		assertEquals("[[上级目录], 文档.txt]", names(sel).toString());
		pick(sel, "[上级目录]");
		assertEquals("[[上级目录], sub]", names(sel).toString());
		pick(sel, "sub");
		pick(sel, "文档.txt");
		// Picking a file finishes the selector with RESULT_OK, and its result intent is handed
		// back below.
		assertTrue(sel.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());

		final PageViewFolder folder = (PageViewFolder) act.mainPV.getCurrentPage();
		synchronized (YWFileManager.get()) {
			// The result is delivered while the manager's lock is held. The queued upload can then
			// be checked, with its path, disk d1 and folder 0, before the worker takes it.
			sa.receiveResult(req.intent, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
			assertTrue(act.mainPV.getCurrentPage() instanceof PageViewFileManager);
			YWFile queued = YWFileManager.get().getFiles().get(0);
			assertEquals("/sdcard/cdtest/sub/文档.txt", queued.file_local_path);
			assertEquals("d1", queued.diskId);
			assertEquals("0", queued.folderId);
		}
		waitUntil(() -> events.contains("up 文档.txt 100"));
		assertTrue(ShadowToast.showedToast("文档.txt 上传成功"));
		// The upload lands in a month folder other than the preloaded 201501. Its stored name is
		// 32 lowercase hex characters plus the original extension.
		File[] months = new File(server.home, "file").listFiles((dir, name) -> name.matches("\\d{6}") && !name.equals("201501"));
		File[] stored = months[0].listFiles();
		assertTrue(stored[0].getName().matches("[0-9a-f]{32}\\.txt"));
		assertEquals("上传的文档", new String(Files.readAllBytes(stored[0].toPath()), "UTF-8"));

		// The folder reloads after the upload: four entries plus the new file make five.
		waitUntil(() -> folder.filesList.getCount() == 5);
		// Leaving the file manager returns to the folder, whose list now ends with the new file.
		act.iv_left.performClick();
		assertEquals("文档,照片,readme.txt,movie.mp4,文档.txt,", BrowseTest.names(act));
		waitQueueEmpty();
	}

	/** a media store stand-in: the picked image's row with its DATA column */
	public static class Media extends ContentProvider {
		/**
		 * The test sets this before any query. Every query returns one row with this path,
		 * whatever the URI.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void imageFromMediaStoreUploadsByItsDataPath() throws Exception {
		Media.path = write("pic.png", "png bytes").getPath();
		Robolectric.buildContentProvider(Media.class).create("media");
		MainActivity act = startOnFolder();
		MenuSettingUpdateTest.choose(act, R.string.title_upload);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_up_img).performClick();
		// The picked image comes back as a content URI. The upload succeeds only if the app
		// resolves it through the provider's DATA column to the file in DOCS.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(act.mainPV.getCurrentPage() instanceof PageViewFileManager);
		waitUntil(() -> "pic.png 上传成功".equals(ShadowToast.getTextOfLatestToast()));
		waitQueueEmpty();
	}

	@Test
	public void fileManagerShowsRunningDownloadAndCancelStopsIt() throws Exception {
		final MainActivity act = startOnFolder();
		final FileItem movie = file(act, 3);
		MenuSettingUpdateTest.choose(act, R.string.title_file_manager);
		// This waits until the FTP address is known and the worker is idle, so the download starts
		// from a known state.
		waitUntil(() -> YWNetworkUtils.sftpURL != null && workerState() == Thread.State.WAITING);
		synchronized (server) { // the stand-in holds its answer: the download stays running
			YWFileManager.get().download(movie);
			// The local file appears and progress 0 is reported while the server holds its reply.
			waitUntil(() -> new File(movie.getLocalPath()).exists() && events.contains("down movie.mp4 0"));
			ListView lv = (ListView) ((PageViewFileManager) act.mainPV.getCurrentPage()).listview;
			// The row's holder is its tag. The running download shows its name, the downloading
			// status and 0%.
			FileManagerItemViewHolder row = (FileManagerItemViewHolder) lv.getAdapter().getView(0, null, lv).getTag();
			assertEquals("movie.mp4", row.tv_name.getText().toString());
			assertEquals("下载中", row.tv_content.getText().toString());
			assertEquals("0%", row.tv_content2.getText().toString());

			row.iv_cancel.performClick();
			clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
			// Declining the cancel leaves the entry in the database.
			assertEquals(1, YWDB.get().getFileList().size());
			row.iv_cancel.performClick();
			clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		}
		// A cancelled running download is reported as a download error. The list and queue then
		// empty, and the partial file is gone.
		waitUntil(() -> events.contains("down error movie.mp4"));
		waitUntil(() -> ((PageViewFileManager) act.mainPV.getCurrentPage()).listview.getCount() == 0);
		waitQueueEmpty();
		assertFalse(new File(movie.getLocalPath()).exists());
	}

	@Test
	public void failuresAreReportedAndTheWorkerGoesOn() throws Exception {
		File doc = write("doc.txt", "refused");
		final MainActivity act = startOnFolder();
		FileItem readme = file(act, 2), movie = file(act, 3);
		synchronized (YWFileManager.get()) {
			// After the rename, the app's login name matches no user in the server data, so the
			// upload is refused. Deleting a1.txt makes readme's download fail.
			server.data.getJSONArray("users").getJSONObject(0).put("loginname", "other");
			new File(server.home, "file/201501/a1.txt").delete();
			YWFile up = new YWFile();
			up.file_local_path = doc.getPath();
			up.diskId = "d1";
			up.folderId = "0";
			// These are queued in one locked step: an upload that fails, a download that fails,
			// then one that succeeds. movie's completion therefore shows that the worker went on
			// past both failures.
			YWFileManager.get().upload(up);
			YWFileManager.get().download(readme);
			YWFileManager.get().download(movie);
		}
		waitUntil(() -> "movie.mp4 下载完成".equals(ShadowToast.getTextOfLatestToast()));
		waitQueueEmpty();
		assertTrue(ShadowToast.showedToast("doc.txt 上传失败"));
		assertTrue(events.contains("up error doc.txt"));
		// a failed download is tried once more
		assertEquals(2, Collections.frequency(events, "down error readme.txt"));
		// The failed download leaves no local file behind.
		assertFalse(new File(readme.getLocalPath()).exists());
		assertTrue(movie.isDownloaded());
	}

	@Test
	public void queueKeptInSqliteAcrossRestart() throws Exception {
		final MainActivity act = startOnFolder();
		final FileItem readme = file(act, 2);
		YWFileManager fm = YWFileManager.get();
		synchronized (fm) {
			fm.download(readme);
			// what a restart drops: the worker's map and the database helper
			setStatic(YWDB.class, "sInst", null);
			// files is private, so it is replaced by reflection with an empty map. The private
			// reloadFiles then refills it from the reopened YWDB.
			java.lang.reflect.Field files = YWFileManager.class.getDeclaredField("files");
			files.setAccessible(true);
			files.set(fm, new TreeMap<String, YWFile>());
			Method reload = YWFileManager.class.getDeclaredMethod("reloadFiles");
			reload.setAccessible(true);
			reload.invoke(fm);
			// The reloaded entry is found by its file URL. It keeps the local path and is still
			// pending download.
			YWFile f = fm.getFile(readme.fileurl);
			assertEquals(readme.getLocalPath(), f.file_local_path);
			assertEquals(YWFile.FileOpStatus.pend_downloading, f.file_status);
		}
		// Once the lock is released, the worker completes the reloaded entry.
		waitUntil(() -> readme.isDownloaded());
		waitQueueEmpty();
	}

	@Test
	public void connectivityBroadcastWakesTheWorker() throws Exception {
		final MainActivity act = startOnFolder();
		final FileItem readme = file(act, 2);
		YWFileManager.get().download(null);
		waitUntil(() -> YWNetworkUtils.sftpURL != null && workerState() == Thread.State.WAITING);
		YWFile f = new YWFile();
		f.file_url = readme.fileurl;
		f.file_local_path = readme.getLocalPath();
		f.file_size = readme.filesize;
		f.file_status = YWFile.FileOpStatus.pend_downloading;
		// The row goes straight into YWDB, bypassing download(), so nothing wakes the waiting
		// worker.
		YWDB.get().addNew(f);
		// Half a second with no download shows that the idle worker does not notice the new row by
		// itself.
		Thread.sleep(500);
		assertFalse(readme.isDownloaded());

		// The connectivity broadcast is what makes the worker pick up the row.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> readme.isDownloaded());
		waitQueueEmpty();
	}

	static Thread.State workerState() {
		// The worker is found by its thread name, the simple class name of YWFileManager. The
		// result is null if no live thread has that name.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(YWFileManager.class.getSimpleName())) {
				return t.getState();
			}
		}
		return null;
	}
}
