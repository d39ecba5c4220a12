/*
 * Detail page for one FileItem. It shows the file's icon and details, and a button that opens the
 * file once downloaded or otherwise starts its download. While attached, it listens to
 * YWEventHandler transfer events and reruns updateStatus, so the button and progress text follow
 * YWFileManager's state. Tapping the icon or the preview button opens the remote URL for videos;
 * the preview button is shown only for videos. Starting a download shows a toast and pops this
 * page.
 */
package com.yw.clouddisk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bean.FileItem;
import bean.YWFile;

import java.io.File;

import mylib.app.AndroidApp;
import mylib.app.EventHandler;
import mylib.app.MyLog;
import mylib.utils.Utils;

class PageViewDetail extends PageViewBase implements View.OnClickListener {
	TextView btn_download, tv_content, tv_content2;
	ImageView iv_icon;
	MainActivity mainAct;

	/**
	 * Progress events can come from any transferring file. The percentage is shown only when the
	 * event's file_url matches this item's fileurl (progress 42 gives "42%") and is cleared
	 * otherwise; errors also clear it.
	 */
	private YWEventHandler evt = new YWEventHandler() {
		@Override
		public void onUploadError(YWFile file, Throwable e) {
			tv_content2.setText(null);
			updateStatus();
		}

		@Override
		public void onUploadProgress(YWFile file, int progress) {
			if (file.file_url.equals(fileItem.fileurl)) {
				tv_content2.setText(progress + "%");
			} else {
				tv_content2.setText(null);
			}
			updateStatus();
		}

		@Override
		public void onFileManagerChanged() {
			updateStatus();
		}

		@Override
		public void onDownloadError(YWFile file, Throwable e) {
			tv_content2.setText(null);
			updateStatus();
		}

		@Override
		public void onDownloadProgress(YWFile file, int progress) {
			if (file.file_url.equals(fileItem.fileurl)) {
				tv_content2.setText(progress + "%");
			} else {
			tv_content2.setText(null);
			}
			updateStatus();
		}
	};

	/**
	 * Fixed at construction; every status check and event match uses it.
	 */
	final FileItem fileItem;
	PageViewDetail(FileItem fileItem) {
		this.fileItem = fileItem;
	}

	@Override
	protected void createMainView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mainAct = (MainActivity) context;
		mMainView = inflater.inflate(R.layout.pv_detail, null);
		btn_download = (TextView) mMainView.findViewById(R.id.btn_download);
		this.tv_content = (TextView) mMainView.findViewById(R.id.tv_content);
		this.tv_content2 = (TextView) mMainView.findViewById(R.id.tv_content2);
		this.iv_icon = (ImageView) mMainView.findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(this);
		btn_download = (TextView) mMainView.findViewById(R.id.btn_download);
		btn_download.setOnClickListener(this);
		View vpreview = mMainView.findViewById(R.id.btn_preview);
		vpreview.setOnClickListener(this);
		if (YWUtils.isVideo(fileItem.fileext)) {
			vpreview.setVisibility(View.VISIBLE);
		} else {
			vpreview.setVisibility(View.GONE);
		}
		updateStatus();

		// Images use their own URL as the icon, so the picture itself is shown; other types use
		// fileItem.icon.
		String icon_url = (YWUtils.isImage(fileItem.fileext))?fileItem.fileurl:fileItem.icon;
		YWUtils.setImage(icon_url, fileItem.fileurl, fileItem.fileext, iv_icon);
	}
	/**
	 * Sets one of three button states. It is Open when the file is downloaded. It is disabled with
	 * the downloading text while YWFileManager has the file downloading or pending. Otherwise it
	 * is Download, which includes a failed transfer or no manager entry.
	 */
	private void updateStatus() {
		YWUtils.setDetailText(tv_content, fileItem);
		if (fileItem.isDownloaded()) {
			btn_download.setEnabled(true);
			btn_download.setText(R.string.title_open);
		} else {
			YWFile ywfile = YWFileManager.get().getFile(fileItem.fileurl);
			if (ywfile != null) {
				if (ywfile.file_status == YWFile.FileOpStatus.downloading
					|| ywfile.file_status == YWFile.FileOpStatus.pend_downloading) {
					btn_download.setEnabled(false);
					btn_download.setText(R.string.tip_downloading);
				} else {
					btn_download.setEnabled(true);
					btn_download.setText(R.string.title_download);
				}
			} else {
				btn_download.setEnabled(true);
				btn_download.setText(R.string.title_download);
			}
		}
	}

	@Override
	public void onAttach(boolean fromAnim) {
		super.onAttach(fromAnim);
		mainAct.setTitle(this.fileItem.getName());
		// The handler is registered only on an animated attach and removed only on an animated
		// detach, so the two stay paired. The event list must be the same in both.
		if (fromAnim) {
			EventHandler.addEventHandler(new Enum[]{YWEventHandler.YWEvents.onDownloadError,
				YWEventHandler.YWEvents.onDownloadProgress,
				YWEventHandler.YWEvents.onUploadError,
				YWEventHandler.YWEvents.onUploadProgress,
				YWEventHandler.YWEvents.onFileManagerChanged
			}, evt);
		}
	}

	@Override
	public void onDetach(boolean fromAnim) {
		super.onDetach(fromAnim);
		if (fromAnim) {
			EventHandler.removeEventHandler(new Enum[]{
				YWEventHandler.YWEvents.onDownloadError,
				YWEventHandler.YWEvents.onDownloadProgress,
				YWEventHandler.YWEvents.onUploadError,
				YWEventHandler.YWEvents.onUploadProgress,
				YWEventHandler.YWEvents.onFileManagerChanged
			}, evt);
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_download) {
			if (fileItem.isDownloaded()) {
				String localPath = fileItem.getLocalPath();
				File f = new File(localPath);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String type = YWUtils.getMIMEType(f.getName());
				// The authority is the package name plus ".provider", for example
				// com.yw.clouddisk.provider, and it must match a FileProvider declared for that
				// authority.
				Uri uri = FileProvider.getUriForFile(mainAct, mainAct.getApplicationContext().getPackageName() + ".provider", f);
				intent.setDataAndType(uri, type);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The read grant lets the receiving app open the content URI. NEW_TASK is needed
				// when starting from a context that is not an activity.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					AndroidApp.sInst.startActivity(intent);
				} catch (Exception e) {
					MyLog.LOGW(e);
					Utils.toast(R.string.err_open);
				}
			} else {
				// Queues the download, then pops back to the previous page.
				YWFileManager.get().download(fileItem);
				Utils.toast(R.string.tip_downloading);
				mainAct.mainPV.pop();
			}
		} else if (R.id.iv_icon == id || id == R.id.btn_preview) {
			// Preview works only for videos; other types get a toast and nothing opens.
			if (!YWUtils.isVideo(fileItem.fileext)) {
				Utils.toast("只有视频文件才可以预览!");
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Plays from the remote fileurl, not a local copy, with the MIME type taken from the
			// file name.
			intent.setDataAndType(
					Uri.parse(fileItem.fileurl),
					YWUtils.getMIMEType(fileItem.filename));
			try {
				mainAct.startActivity(intent);
			} catch (Exception e) {
				MyLog.LOGW(e);
				Utils.toast(R.string.err_open);
			}
		}
	}
}
