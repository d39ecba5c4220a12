/*
 * Shows one FileItem's details, with a button that downloads the file or opens the local copy once
 * it is downloaded, and a preview that plays videos from their URL. While the page is on the stack
 * it listens for YWFileManager transfer events. Each event redraws the progress text and calls
 * updateStatus, which derives the button state from the file's download status. Listeners are
 * added on the first attach and removed on the last detach, so the two calls stay paired.
 */
package com.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bean.FileItem;
import bean.YWFile;
import com.yw.clouddisk.R;
import com.yw.clouddisk.YWFileManager;
import com.yw.clouddisk.YWUtils;

import java.io.File;

import mylib.app.AndroidApp;
import mylib.app.EventHandler;
import mylib.app.MyLog;
import mylib.utils.Utils;

class PageViewDetail extends PageViewBase implements  View.OnClickListener {
	TextView tv_content;
	TextView tv_content2;
	ImageView iv_icon;
	TextView btn_download;
	MainActivity mainAct;
	final FileItem fileItem;
	PageViewDetail(FileItem fi){
		this.fileItem = fi;
	}
	@Override
	protected void createMainView(Context ctx) {
		LayoutInflater li = LayoutInflater.from(ctx);
		mainAct = (MainActivity) ctx;
		mMainView = li.inflate(R.layout.pv_detail, null);
		btn_download = (TextView) mMainView.findViewById(R.id.btn_download);
		tv_content = (TextView) mMainView.findViewById(R.id.tv_content);
		tv_content2 = (TextView) mMainView.findViewById(R.id.tv_content2);
		iv_icon = (ImageView) mMainView.findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(this);
		btn_download = (TextView) mMainView.findViewById(R.id.btn_download);
		btn_download.setOnClickListener(this);
		View v = mMainView.findViewById(R.id.btn_preview);
		v.setOnClickListener(this);
		// The preview button appears only for videos, matching the check in onClick.
		if (YWUtils.isVideo(fileItem.fileext))
			v.setVisibility(View.VISIBLE);
		else
			v.setVisibility(View.GONE);
		updateStatus();
		boolean isImage = YWUtils.isImage(fileItem.fileext);
		// Image files load their own URL as the picture; other types show the item's icon.
		YWUtils.setImage(isImage ? fileItem.fileurl : fileItem.icon , fileItem.fileurl, fileItem.fileext, iv_icon);
	}
	/**
	 * The button has three states. A downloaded file gets an enabled Open. A YWFileManager entry
	 * that is downloading or waiting to download gets a disabled Downloading label, so the file
	 * cannot be queued twice. Anything else, including no entry at all, gets an enabled Download.
	 */
	private void updateStatus() {
		YWUtils.setDetailText(tv_content, fileItem);
		if (fileItem.isDownloaded()) {
			btn_download.setEnabled(true);
			btn_download.setText(R.string.title_open);
		}
		else {
			// Files are matched by URL, the same key the event handlers compare.
			YWFile f  = YWFileManager.get().getFile(fileItem.fileurl);
			if (f != null && 
					(f.file_status == YWFile.FileOpStatus.downloading 
					|| f.file_status == YWFile.FileOpStatus.pend_downloading)) {
				btn_download.setEnabled(false);
				btn_download.setText(R.string.tip_downloading);
			} else {
				btn_download.setEnabled(true);
				btn_download.setText(R.string.title_download);
			}
		}
	}

	/**
	 * Every handler ends with updateStatus, so the button follows status changes caused by any
	 * file's transfer.
	 */
	private YWEventHandler evt = new YWEventHandler() {
		@Override
		public void onUploadError(YWFile fi, Throwable t) {
			tv_content2.setText(null);
			updateStatus();
		}
		@Override
		public void onUploadProgress(YWFile fi, int progress) {
			// Progress shows only for this item's URL. Example: progress 42 for this file shows
			// "42%", while an event for another file clears the text.
			if (fi.file_url.equals(fileItem.fileurl))
				tv_content2.setText(progress + "%");
			else
				tv_content2.setText(null);
			updateStatus();
		}
		@Override
		public void onFileManagerChanged() {
			updateStatus();
		}
		@Override
		public void onDownloadError(YWFile fi, Throwable t) {
			tv_content2.setText(null);
			updateStatus();
		}
		@Override
		public void onDownloadProgress(YWFile fi, int progress) {
			if (fi.file_url.equals(fileItem.fileurl))
				tv_content2.setText(progress + "%");
			else
				tv_content2.setText(null);
			updateStatus();
		}
	};
	
	@Override
	public void onAttach(boolean firstShow) {
		super.onAttach(firstShow);
		String name = fileItem.getName();
		mainAct.setTitle(name);
		// Registering only on the first show keeps the handler from being added twice when the
		// page reappears after a page above it pops.
		if (firstShow)
			EventHandler.addEventHandler(
					new Enum<?>[]{
							YWEventHandler.YWEvents.onDownloadError,
							YWEventHandler.YWEvents.onDownloadProgress,
							YWEventHandler.YWEvents.onUploadError,
							YWEventHandler.YWEvents.onUploadProgress,
							YWEventHandler.YWEvents.onFileManagerChanged,
					}, evt);
	}

	@Override
	public void onDetach(boolean lastShow) {
		super.onDetach(lastShow);
		// Removes the same event list that onAttach added.
		if (lastShow)
			EventHandler.removeEventHandler(
					new Enum<?>[]{
							YWEventHandler.YWEvents.onDownloadError,
							YWEventHandler.YWEvents.onDownloadProgress,
							YWEventHandler.YWEvents.onUploadError,
							YWEventHandler.YWEvents.onUploadProgress,
							YWEventHandler.YWEvents.onFileManagerChanged,
					}, evt);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_download) {
			if (fileItem.isDownloaded()) {
				String filePath = fileItem.getLocalPath();
				File f = new File(filePath);
				Intent i = new Intent(Intent.ACTION_VIEW);
				String type = YWUtils.getMIMEType(f.getName());
				i.setDataAndType(Uri.fromFile(f), type);
				// The activity is started from the application context, which requires
				// FLAG_ACTIVITY_NEW_TASK.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					AndroidApp.sInst.startActivity(i);
				} catch (Exception e) {
					MyLog.LOGW(e);
					// When no installed app can open the MIME type, the error ends here as a
					// toast.
					Utils.toast(R.string.err_open);
				}
			}
			else {
				// Queues the download, then returns to the previous page.
				YWFileManager.get().download(fileItem);
				Utils.toast(R.string.tip_downloading);
				mainAct.mainPV.pop();
			}
		}
		else if (R.id.iv_icon == id || id == R.id.btn_preview) {
			// Non-video items stop here with a toast.
			if (!YWUtils.isVideo(fileItem.fileext)) {
				Utils.toast("只有视频文件才可以预览!");
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Plays the remote URL directly, with the type taken from the file name.
			i.setDataAndType(Uri.parse(fileItem.fileurl), YWUtils.getMIMEType(fileItem.filename));
			try {
				mainAct.startActivity(i);
			} catch (Exception e) {
				MyLog.LOGW(e);
				Utils.toast(R.string.err_open);
			}
		}
	}
	
	
}
