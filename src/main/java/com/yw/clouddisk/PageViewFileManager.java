/*
 * Shows the transfer list held by YWFileManager in a ListView and keeps it current from transfer
 * events. The adapter is filled from YWFileManager.get().getFiles() when the view is built. A
 * handler registered on first attach reloads the list when the manager changes or a transfer
 * fails. Progress events only store one file url with its percent in progressItem and redraw. Each
 * row's cancel icon opens a confirmation dialog that passes that row's file to
 * YWFileManager.get().cancel.
 */
package com.yw.clouddisk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bean.YWFile;

import com.yw.clouddisk.YWEventHandler.YWEvents;

import mylib.app.EventHandler;
import mylib.utils.AbstractAdapter;

class PageViewFileManager extends PageViewBase implements View.OnClickListener{
	ListView listview;
	MainActivity mainAct;
	
	/**
	 * The one transfer whose percent is shown: first is the file url matched against each row,
	 * second the percent; null hides every percent.
	 */
	Pair<String, Integer> progressItem = null;

	@Override
	protected void createMainView(Context ctx) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// The context must be a MainActivity, which is then used for the title, dialogs and row
		// inflation.
		mainAct = (MainActivity) ctx;

		mMainView = inflater.inflate(R.layout.pv_file_manager, null);
		listview = (ListView) mMainView;
		listview.setAdapter(adapter);
		loadData();
	}
	
	private void loadData(){
		adapter.setData(YWFileManager.get().getFiles());
	}
	@Override
	public void onAttach(boolean first) {
		super.onAttach(first);
		YWFileManager.get().download(null);
		mainAct.setTitle(R.string.title_file_manager);
		// Handlers are added only when first is true, so repeated attaches do not register the
		// same handler again.
		if(!first) return;
		EventHandler.addEventHandler(new YWEvents[]{
			YWEvents.onDownloadError, YWEvents.onDownloadProgress,
			YWEvents.onUploadError, YWEvents.onUploadProgress, YWEvents.onFileManagerChanged
		}, evt);
	}
	@Override
	public void onDetach(boolean first) {
		super.onDetach(first);
		if(!first) return;
		EventHandler.removeEventHandler(new YWEvents[]{
			YWEvents.onDownloadError, YWEvents.onDownloadProgress,
			YWEvents.onUploadError, YWEvents.onUploadProgress, YWEvents.onFileManagerChanged
		}, evt);
	}

	private AbstractAdapter<YWFile> adapter = new AbstractAdapter<YWFile>() {
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// A new row gets its holder, and the cancel icon carries that holder as its tag so
			// onClick can reach the row's file.
			if(arg1 == null){
				arg1 = LayoutInflater.from(mainAct).inflate(R.layout.item_file_manager, null);
				FileManagerItemViewHolder vh = new FileManagerItemViewHolder(arg1);
				vh.iv_cancel.setOnClickListener(PageViewFileManager.this);
				vh.iv_cancel.setTag(vh);
			}
			FileManagerItemViewHolder vh = (FileManagerItemViewHolder) arg1.getTag();
			YWFile file = getItem(arg0);
			vh.tv_name.setText(file.getName());
			YWUtils.setImage(file.file_url, file.file_url, file.getExt(), vh.iv_icon);
			vh.tv_content.setText(file.file_status.getDesp());
			// Only the row whose url equals progressItem.first shows a percent, e.g. (url, 42)
			// gives "42%"; other rows are cleared because views are recycled.
			if(progressItem != null && file.file_url.equals(progressItem.first)){
				vh.tv_content2.setText(String.valueOf(progressItem.second)+"%");
			}
			else {
				vh.tv_content2.setText(null);
			}
			// Rebound on every call so a recycled row cancels the file it now shows.
			vh.ywfile = file;
			return vh.root;
		}
	};

	@Override
	public void onClick(View view) {
		final FileManagerItemViewHolder vh = (FileManagerItemViewHolder) view.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(mainAct);
		builder.setTitle(R.string.app_name).setMessage(R.string.sure_cancel_file);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				YWFileManager.get().cancel(vh.ywfile);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	
	private YWEventHandler evt = new YWEventHandler() {
		@Override
		public void onFileManagerChanged() {
			loadData();
		}
		@Override
		public void onUploadError(YWFile file, Throwable t) {
			progressItem = null;
			loadData();
		}
		@Override
		public void onUploadProgress(YWFile file, int percent) {
			progressItem = new Pair<String, Integer>(file.file_url, percent);
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onDownloadError(YWFile file, Throwable t) {
			progressItem = null;
			loadData();
		}
		@Override
		public void onDownloadProgress(YWFile file, int percent) {
			progressItem = new Pair<String, Integer>(file.file_url, percent);
			adapter.notifyDataSetChanged();
		}
	};
}
