/*
 * Downloads FileItems over HTTP into the user's data directory, each on its own
 * HttpDownloaderThread kept in a static registry while it runs. start registers the thread and
 * sends a local ACT_DOWNLOAD_CHANGED broadcast. run performs the download, then on TheApp's
 * handler shows a toast for a failure, unregisters the thread and broadcasts again. Callers find a
 * running download by file id and poll its nProgress, and terminate stops it and deletes the
 * partial file. A local path is the user data directory plus the item's absolute path (or its file
 * name when that is empty), and it must resolve inside that directory.
 */
package com.cloud.common;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.yw.clouddisk.TheApp;
import com.cloud.bean.CloudUser;
import com.cloud.bean.FileItem;
import com.cloud.cloudservice.YMServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class HttpDownloader {
	public static final String ACT_DOWNLOAD_CHANGED = "ACT_DOWNLOAD_CHANGED";

	/**
	 * Holds started threads until their result is handled; getDownloadData hands out this list
	 * itself, not a copy.
	 */
	static List<HttpDownloaderThread> mDownloadFileThreadsList = new LinkedList<HttpDownloaderThread>();

	public static void downloadFile(FileItem item) {
		HttpDownloaderThread thread = new HttpDownloaderThread(item, null);
		thread.start();
	}

	public static String getLocalFileName(FileItem item) {
		String strDir = CloudUser.getUserDataDir();
		if (!item.absolutePath.equals(""))
			return (strDir + "/" + item.absolutePath);
		else
			return (strDir + "/" + item.fileName);
	}

	private static boolean isInsideDir(String dir, String path) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so "data/../x" is rejected while
		// "data/sub/x" passes; the separator suffix keeps "data2" from counting as inside "data".
		String base = new File(dir + "/").getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	public static boolean localFileExist(FileItem item) {
		String strLocalFileName = HttpDownloader.getLocalFileName(item);
		File file = new File(strLocalFileName);
		if (file.exists()) {
			long nSize = file.length();
			// A file whose size differs from the server's counts as absent.
			if (nSize == item.fileSize) {
				return true;
			}
		}
		return false;
	}

	public static HttpDownloaderThread getDownloadThread(String fileId) {
		for (HttpDownloaderThread t : mDownloadFileThreadsList) {
			if (t.mItem != null) {
				if (t.mItem.fileId.equals(fileId))
					return t;
			}
		}
		return null;
	}

	public static List<HttpDownloaderThread> getDownloadData() {
		return mDownloadFileThreadsList;
	}

	public static void addDownloadThread(String fileId,
			HttpDownloaderThread httpthread) {
		// A thread already in the list is neither added nor announced twice.
		if (!mDownloadFileThreadsList.contains(httpthread)) {
			mDownloadFileThreadsList.add(httpthread);
			LocalBroadcastManager broadcastManager = LocalBroadcastManager
					.getInstance(TheApp.sInst);
			broadcastManager.sendBroadcast(new Intent(ACT_DOWNLOAD_CHANGED));
		}
	}

	public static final int MESSAGE_PROGRESS = 1;
	public static final int MESSAGE_END = 0;
	public static final long sRefreshInterval = 2000; // 2秒刷新间隔

	public static class HttpDownloaderThread extends Thread {
		private static final int BUFFER_SIZE = 0x1000;
		private volatile boolean mTerminated;
		public FileItem mItem;
		public int nProgress;
		public String mLocalFileName;

		HttpDownloaderThread(FileItem item, Handler handler) {
			nProgress = 0;
			mItem = item;
			mTerminated = false;
		}

		/**
		 * Returns "success", "exist", or a message that run shows as a toast.
		 */
		private String downloadFile() {
			String strUrl = mItem.fileUrl;
			// A relative URL becomes HOST_URL plus the URL and extension: "files/42" with "pdf"
			// gives HOST_URL + "files/42.pdf".
			if (mItem.fileUrl.indexOf("http://") != 0) {
				strUrl = YMServer.HOST_URL + mItem.fileUrl + "."
						+ mItem.fileExt;
			}

			HttpURLConnection conn = null;
			OutputStream output = null;
			try {
				URL url = new URL(strUrl);
				conn = (HttpURLConnection) url.openConnection();

				mLocalFileName = HttpDownloader.getLocalFileName(mItem);
				if (!HttpDownloader.isInsideDir(CloudUser.getUserDataDir(), mLocalFileName))
					return "文件路径无效";
				String strDir = FileUtils.extractFileDir(mLocalFileName);

				File file = new File(mLocalFileName);
				if (file.exists()) {
					long nSize = file.length();
					// An unknown server size (0) accepts any existing file; a size mismatch
					// deletes the file so it is downloaded again.
					if ((mItem.fileSize == 0) || (nSize == mItem.fileSize))
						return "exist";
					if (!file.delete()) // 文件大小不一样，则删除
						return "exist";
				}
				File fileDir = new File(strDir);
				if (!fileDir.exists()) {
					if (!fileDir.mkdirs())
						return "创建目录失败";
				}

				file.createNewFile();
				output = new FileOutputStream(file);

				InputStream input = conn.getInputStream();

				long nSize = mItem.fileSize;
				long nTotalSize = 0;

				byte[] buffer = new byte[BUFFER_SIZE];
				nProgress = 0;
				while (!mTerminated) {
					int nReadSize = input.read(buffer);
					if (nReadSize > 0) {
						output.write(buffer, 0, nReadSize);
						nTotalSize += nReadSize;

						if (nSize != 0) {
							// Percent of the server size, computed in long arithmetic: 3000 of
							// 12000 bytes gives 25. It is capped at 100 and fixed at 50 when the
							// size is unknown.
							nProgress = (int) ((nTotalSize * 100L) / nSize);
						} else {
							nProgress = 50;
						}
						if (nProgress > 100)
							nProgress = 100;

					} else {
						break;
					}
				}

				output.flush();

				// The size check runs only for a download that was not stopped and has a known
				// size.
				if (!mTerminated) {
					if (mItem.fileSize != 0) {
						if (nTotalSize != mItem.fileSize) {
							return "大小与服务器不一致";
						}
					}
				} else {
					conn.disconnect();
					output.close();
					nProgress = 0;
					file.delete();
					return "停止下载";
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				return e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				return e.getMessage();
			} finally {
				// Closes the connection and output on every path, including after the stop branch
				// has already closed them.
				if (conn != null)
					conn.disconnect();
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return "success";
		}

		public void terminate() {
			mTerminated = true;
		}

		@Override
		public void start() {
			// Registering before the thread runs means the list and the broadcast show it before
			// any work starts, and run's later removal finds it.
			HttpDownloader.addDownloadThread(mItem.fileId, this);
			super.start();
		}

		@Override
		public void run() {
			final String result = downloadFile();
			// A failure is shown. Removal and the broadcast run on the handler's thread.
			TheApp.sHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!"success".equals(result) && !"exist".equals(result))
						Toast.makeText(TheApp.sInst, result, Toast.LENGTH_LONG).show();
					// Once removed, getDownloadThread no longer finds this download.
					HttpDownloader.mDownloadFileThreadsList
							.remove(HttpDownloaderThread.this);
					LocalBroadcastManager broadcastManager = LocalBroadcastManager
							.getInstance(TheApp.sInst);
					broadcastManager
							.sendBroadcast(new Intent(ACT_DOWNLOAD_CHANGED));
				}
			});
		}
	};
}
