/*
 * Lists one folder of a disk as subfolders followed by files, with a trailing "get more" row while
 * more files may exist. The first attach registers transfer handlers and starts loadData. Its
 * background step fetches the folder list once and then the next page of files; its main-thread
 * step appends the results to filesList and redraws. Tapping a folder pushes a new page for it,
 * tapping a file pushes its detail page, and a long press can delete an item, after which the list
 * is cleared and reloaded. A finished upload into this folder also reloads the files.
 */
package com.yw.clouddisk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bean.DiskItem;
import bean.FileItem;
import bean.FilesList;
import bean.FolderItem;
import bean.IFileInfo;
import bean.UserInfo;
import bean.YWFile;

import com.yw.clouddisk.YWEventHandler.YWEvents;

import java.util.LinkedList;
import java.util.List;

import mylib.app.AndroidApp;
import mylib.app.BackFrontTask;
import mylib.app.EventHandler;
import mylib.app.MyLog;
import mylib.utils.BadYWResultException;
import mylib.utils.Utils;
import mylib.utils.YWNetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class PageViewFolder extends PageViewBase implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	final static String MYTAG = "";
	/**
	 * Files requested per call; a page of exactly this many means another page may follow.
	 */
	final static int PAGE_SIZE = 100;
	final DiskItem diskItem;
	final String folderName;
	final String diskid;
	final String parentid;
	final String curPath;
	private MainActivity mainAct;
	private ListView lv_list;
	Pair<String, Integer> progressItem = null;

	/**
	 * True while the server may have more files; it adds the "get more" row and lets runBack fetch
	 * a file page.
	 */
	private boolean hasMore = true;
	// the latest load; an earlier one still running is dropped, so no page is added twice
	private BackFrontTask loading;
	private TextView hasMoreView;
	/**
	 * Everything loaded so far; loads only append, so it must be cleared before any reload from
	 * the start.
	 */
	FilesList filesList = new FilesList();
	PageViewFolder(DiskItem diskItem, String folderName, String diskid, String parentid, String parentPath) {
		this.diskItem = diskItem;
		this.diskid = diskid;
		this.parentid = parentid;
		this.folderName = folderName;
		// Full path of this folder, e.g. parent "/a" and name "b" give "/a/b"; it goes to file
		// parsing and becomes the parent path of subfolders.
		curPath = parentPath + "/" + folderName;
	}

	@Override
	protected void createMainView(Context ctx) {
		mainAct = (MainActivity) ctx;
    mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_root, null);
    lv_list = (ListView) mMainView.findViewById(R.id.lv_root);
    lv_list.setAdapter(adapter);
    lv_list.setOnItemClickListener(this);
    lv_list.setOnItemLongClickListener(this);
	}

	@Override
	public void onDetach(boolean first) {
		super.onDetach(first);
		if(!first) return;
		EventHandler.removeEventHandler(new YWEvents[]{
			YWEvents.onDownloadError, YWEvents.onDownloadProgress,
			YWEvents.onUploadError, YWEvents.onUploadProgress}, evtHandler);		
	}

	@Override
	public void onAttach(boolean first) {
		super.onAttach(first);
		mainAct.setTitle(folderName);
		// Handlers and the first load happen only when first is true, so later attaches keep the
		// loaded list.
		if(!first) return;
		EventHandler.addEventHandler(new YWEvents[]{
			YWEvents.onDownloadError, YWEvents.onDownloadProgress,
			YWEvents.onUploadError, YWEvents.onUploadProgress}, evtHandler);
		loadData(true);
	}
	private void loadData(final boolean showProgress) {
		if(showProgress) mainAct.showProgress(R.string.loading, true);
		AndroidApp.sInst.post(loading = new BackFrontTask(){
			Exception err;
			// Fetched off the main thread into these, and handed to the adapter's data in runFront.
			FilesList loaded = new FilesList();
			// Captured when the task is built; if hasMore is already false no file page is fetched
			// and it stays false.
			boolean more = hasMore;
			@Override
			public void runFront() {
				// The progress dialog is hidden even for a dropped load, since it was shown for
				// this call.
				if(showProgress) mainAct.hideProgress();
				if(loading != this) return;
				filesList.folders.addAll(loaded.folders);
				filesList.files.addAll(loaded.files);
				hasMore = more;
				// On error, whatever was parsed before the failure is still appended.
				if(err != null) Utils.toast(R.string.bad_server);
				adapter.notifyDataSetChanged();
			}
			@Override
			public void runBack() {
				// Without a logged-in user nothing is fetched and runFront appends nothing.
				if(UserInfo.get() == null) return;
				try {
					// Folders come in one request and are fetched only while none are held; files
					// come page by page.
					if(filesList.folders.size() == 0) getFolder();
					if(hasMore) getFile();
					err = null;
				} catch (Exception e) {
					MyLog.LOGE(e);
					err = e;
				}
			}
			void getFile() throws Exception {
				JSONObject json = new JSONObject();
				json.put("diskid", diskid);
        json.put("folderid", parentid);
        json.put("filetype", "");
				// Page index from the files already held, e.g. 200 files give page 2 and 150 give
				// page 1.
				json.put("page", ""+filesList.files.size()/PAGE_SIZE);
				json.put("pagesize", "" + PAGE_SIZE);

        String response = YWNetworkUtils.doYWHttp("3013", json.toString());
        boolean empty = TextUtils.isEmpty(response);
        if(!empty){
        	JSONArray array = new JSONArray(response);
        	for (int i = 0; i < array.length(); i++) {
						loaded.files.add(FileItem.parse(array.getJSONObject(i), curPath));
					}
        	// A short page ends paging, e.g. 37 items set more to false; an empty response does
        	// the same.
        	more = array.length() == PAGE_SIZE;
        }
        else {
        	more = false;
        }
			}
			void getFolder() throws Exception {
				JSONObject json = new JSONObject();
        json.put("diskid", diskid);
        json.put("parentid", parentid);

        String response = YWNetworkUtils.doYWHttp("4006", json.toString());
        boolean empty = TextUtils.isEmpty(response);
        if(!empty){
        	JSONArray array = new JSONArray(response);
        	for (int i = 0; i < array.length(); i++) {
						loaded.folders.add(FolderItem.parse(array.getJSONObject(i)));
					}
        }
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// With hasMore, the last position is the "get more" row rather than an item.
		if(hasMore && arg2 == adapter.getCount()-1){
			loadData(true);
		}
		else {
			IFileInfo fileInfo = filesList.getItem(arg2);
			if(fileInfo instanceof FolderItem){
				mainAct.mainPV.push(new PageViewFolder(diskItem, fileInfo.getName(), fileInfo.getDiskId(), fileInfo.getId(), curPath));
			}
			else if(fileInfo instanceof FileItem){
				PageViewDetail pvDetail = new PageViewDetail((FileItem)fileInfo);
				mainAct.mainPV.push(pvDetail);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		// The "get more" row has no item to delete.
		if(hasMore && arg2 == adapter.getCount()-1) return true;
		// The disk's permission is masked to the bit for this item's kind, e.g. 0x12 keeps 2 for a
		// folder and 0x10 for a file; a result of 0 ends the press with no menu.
		int can = diskItem.permission;
		final IFileInfo item = filesList.getItem(arg2);
		// permission bits: 0x2 for folders, 0x10 for files
		if(item instanceof FolderItem) can &= 2;
		else can &= 0x10;

		if(can == 0) return true;

		final List<Integer> menuRes = new LinkedList<Integer>();
		menuRes.add(R.string.tip_delete);

		DialogInterface.OnClickListener clickL = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				// The tapped index maps into menuRes because the titles were built from it in the
				// same order.
				int menuId = menuRes.get(which);

				AlertDialog.Builder dlg = new AlertDialog.Builder(mainAct);
				dlg.setTitle(item.getName());
				dlg.setNegativeButton(android.R.string.cancel, null);

				if(menuId == R.string.tip_delete){
					dlg.setMessage(R.string.tip_suer_delete);
					dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int w) {
							mainAct.showProgress(R.string.loading, false);
							TheApp.sInst.post(new BackFrontTask(){
								String retString;
								boolean ok = false;
								@Override
								public void runFront() {
									// The server's reply, the server's error data or a generic
									// message is shown whenever it is non-empty.
									if(!TextUtils.isEmpty(retString)){
										Utils.toast(retString);
									}
									mainAct.hideProgress();
									// After a delete the held files, and also the folders when a
									// folder was deleted, are dropped and paging restarts at page
									// 0; folders are refetched only when they were cleared.
									if(ok){
										if(item instanceof FolderItem) filesList.folders.clear();
										filesList.files.clear();
										hasMore = true;
										loadData(true);
									}
								}
								@Override
								public void runBack() {
									try {
										boolean isfolder = item instanceof FolderItem;
										UserInfo userinfo = UserInfo.get();
										JSONObject json = new JSONObject();
										json.put("loginname", userinfo.loginName);
										json.put("password", userinfo.password);
										if(isfolder){
											json.put("folderid", ((FolderItem)item).folderid);
										}
										else {
											json.put("fileid", ((FileItem)item).fileid);
										}
										json.put("equip", "Android");
										// Folders and files use different request codes with the
										// matching id field; ok is set only if the call returns
										// without throwing.
										retString = YWNetworkUtils.doYWHttp(isfolder?"4003":"3005", json.toString());
										ok = true;
									} catch (Exception e) {
										ok = false;
										// A BadYWResultException carries text to show; any other
										// failure shows a generic error, and in both cases the
										// list is left unchanged.
										if(e instanceof BadYWResultException){
											retString = ((BadYWResultException)e).data;
										}
										else {
											retString = mainAct.getString(R.string.tip_common_error);
										}
									}
								}
							});
						}
					});
				}
				else if(menuId == R.string.tip_rename){
					final EditText et = new EditText(mainAct);
					et.setSingleLine();
					et.setHint(R.string.tip_rename);
					dlg.setView(et);
					dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int w) {
							String name = et.getText().toString().trim();
							if(TextUtils.isEmpty(name)){
								
							}
						}
					});
				}
				dlg.show();
			}
		};
		
		List<String> titles = new LinkedList<String>();
		for(int titleRes:menuRes){
			titles.add(mainAct.getResources().getString(titleRes));
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(mainAct);
		dlg.setItems(titles.toArray(new String[0]), clickL);
		dlg.show();
		return true;
	}
	private BaseAdapter adapter = new BaseAdapter(){
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// Position filesList.getCount() is the extra row, which reuses one TextView built on
			// first use.
			if(hasMore && arg0 == filesList.getCount()){
				if(hasMoreView == null){
					hasMoreView = new TextView(mainAct);
					hasMoreView.setPadding(10, 30, 10, 30);
					hasMoreView.setText(R.string.get_more);
				}
				return hasMoreView;
			}
			// The "get more" view has no holder, so it is never reused as an item row.
			if(arg1 == null || arg1 == hasMoreView){
				arg1 = LayoutInflater.from(mainAct).inflate(R.layout.item_file, null);
				new FileItemViewHolder(arg1);
			}
			FileItemViewHolder vh = (FileItemViewHolder) arg1.getTag();
			IFileInfo fileitem = filesList.getItem(arg0);
			vh.tv_name.setText(fileitem.getName());
			if (fileitem instanceof FileItem) {
				FileItem item = (FileItem) fileitem;
				YWUtils.setImage(item.icon, item.fileurl, item.fileext, vh.iv_icon);
				// Only the file whose url matches progressItem shows a percent; others are cleared
				// because rows are recycled.
				if(progressItem!=null && item.fileurl.equals(progressItem.first)){
					vh.tv_content2.setText(String.valueOf(progressItem.second)+"%");
				}
				else {
					vh.tv_content2.setText(null);
				}
			}else{
				vh.iv_icon.setImageResource(R.drawable.folder);
			}
			YWUtils.setDetailText(vh.tv_content, fileitem);
			return vh.root;
		}

		@Override
		public int getCount() {
			int more = (hasMore?1:0);
			// One more than the items while hasMore, e.g. 3 folders and 100 files with more give
			// 104.
			return filesList.getCount() + more;
		}

		@Override
		public Object getItem(int arg0) {
			return filesList.getItem(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
	};
	private YWEventHandler evtHandler = new YWEventHandler() {
		@Override
		public void onUploadError(YWFile file, Throwable t) {
			progressItem = null;
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onUploadProgress(YWFile file, int percent) {
			// A finished upload into this disk and folder refetches the files from page 0 without
			// a dialog; folders are kept.
			if(percent == 100
				&& TextUtils.equals(diskid, file.diskId)
				&& TextUtils.equals(parentid, file.folderId)
				){
				filesList.files.clear();
				hasMore = true;
				loadData(false);
			}
			// Recorded even after the reload starts, so a row whose url matches shows the last
			// percent.
			progressItem = new Pair<String, Integer>(file.file_url, percent);
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onDownloadProgress(YWFile file, int percent) {
			progressItem = new Pair<String, Integer>(file.file_url, percent);
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onDownloadError(YWFile file, Throwable t) {
			progressItem = null;
			adapter.notifyDataSetChanged();
		}
	};
}
