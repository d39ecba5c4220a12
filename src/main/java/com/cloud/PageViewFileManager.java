/*
 * Lists the files held by YWFileManager and lets the user cancel one. Rows come from
 * YWFileManager.get().getFiles(), which is read when the view is built and again on a change event
 * or on either error event. Progress events only store the latest file_url and percentage, then
 * redraw. Each row's cancel icon opens a confirmation dialog, and its OK button cancels the file
 * bound to that row.
 */
package com.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bean.YWFile;
import com.yw.clouddisk.R;
import com.yw.clouddisk.YWFileManager;
import com.yw.clouddisk.YWUtils;

import mylib.app.EventHandler;
import mylib.utils.AbstractAdapter;

class PageViewFileManager extends PageViewBase implements View.OnClickListener {

	ListView listview;
	/**
	 * Only one file's progress is held at a time: each progress event replaces it, and either
	 * error event clears it no matter which file failed.
	 */
	Pair<String, Integer> progressItem = null;
	MainActivity mainAct;

	@Override
	protected void createMainView(Context ctx) {
		LayoutInflater li = LayoutInflater.from(ctx);
		mainAct = (MainActivity) ctx;
		mMainView = li.inflate(R.layout.pv_file_manager, null);
		listview = (ListView) mMainView;
		listview.setAdapter(adapter);
		loadData();
	}

	private AbstractAdapter<YWFile> adapter = new AbstractAdapter<YWFile>() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mainAct).inflate(
						R.layout.item_file_manager, null);
				FileManagerItemViewHolder vh = new FileManagerItemViewHolder(
						convertView);
				// The cancel icon carries the holder as its tag so onClick can find the row's
				// file; it is set only when the row is first inflated, since a recycled row keeps
				// the same holder.
				vh.iv_cancel.setOnClickListener(PageViewFileManager.this);
				vh.iv_cancel.setTag(vh);
			}
			FileManagerItemViewHolder vh = (FileManagerItemViewHolder) convertView
					.getTag();
			YWFile fop = getItem(position);
			vh.tv_name.setText(fop.getName());
			YWUtils.setImage(fop.file_url, fop.file_url, fop.getExt(),
					vh.iv_icon);
			vh.tv_content.setText(fop.file_status.getDesp());
			// A row shows a percentage only when its file_url matches progressItem; e.g. after a
			// progress event for url X at 42, that row reads "42%" and every other row is blank.
			if (progressItem != null
					&& fop.file_url.equals(progressItem.first)) {
				vh.tv_content2.setText(String.valueOf(progressItem.second)
						+ "%");
			} else {
				vh.tv_content2.setText(null);
			}
			// ywfile is rebound on every draw, so after recycling, the cancel icon acts on the
			// file now shown rather than the one the row was created for.
			vh.ywfile = fop;
			return vh.root;
		}
	};

	private void loadData() {
		adapter.setData(YWFileManager.get().getFiles());
	}

	@Override
	public void onAttach(boolean firstShow) {
		super.onAttach(firstShow);
		YWFileManager.get().download(null);
		mainAct.setTitle(R.string.title_file_manager);
		// Handlers are added only on the first show and removed in onDetach on the last one, using
		// the same five events, so showing the page again does not register evt twice.
		if (firstShow) {
			EventHandler.addEventHandler(new Enum<?>[] {
					YWEventHandler.YWEvents.onDownloadError,
					YWEventHandler.YWEvents.onDownloadProgress,
					YWEventHandler.YWEvents.onUploadError,
					YWEventHandler.YWEvents.onUploadProgress,
					YWEventHandler.YWEvents.onFileManagerChanged }, evt);
		}
	}

	@Override
	public void onDetach(boolean lastShow) {
		super.onDetach(lastShow);
		if (lastShow) {
			EventHandler.removeEventHandler(new Enum<?>[] {
					YWEventHandler.YWEvents.onDownloadError,
					YWEventHandler.YWEvents.onDownloadProgress,
					YWEventHandler.YWEvents.onUploadError,
					YWEventHandler.YWEvents.onUploadProgress,
					YWEventHandler.YWEvents.onFileManagerChanged }, evt);
		}
	}

	private YWEventHandler evt = new YWEventHandler() {
		@Override
		public void onFileManagerChanged() {
			loadData();
		}

		@Override
		public void onUploadError(YWFile fi, Throwable t) {
			progressItem = null;
			loadData();
		}

		@Override
		public void onUploadProgress(YWFile fi, int p) {
			progressItem = new Pair<String, Integer>(fi.file_url, p);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onDownloadError(YWFile fi, Throwable t) {
			progressItem = null;
			loadData();
		}

		@Override
		public void onDownloadProgress(YWFile fi, int p) {
			progressItem = new Pair<String, Integer>(fi.file_url, p);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onClick(View v) {
		FileManagerItemViewHolder vh = (FileManagerItemViewHolder) v.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(mainAct);
		builder.setTitle(R.string.app_name).setMessage(R.string.sure_cancel_file);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						YWFileManager.get().cancel(vh.ywfile);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
}
