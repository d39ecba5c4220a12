/*
 * Shows one folder of a cloud disk as a list of its subfolders and files, with a trailing "more"
 * row while further file pages may exist. loadData fetches folders while none are held and fetches
 * files one page at a time on a background thread. It then appends them to filesList on the main
 * thread and redraws. Tapping opens a subfolder as a new PageViewFolder or a file as
 * PageViewDetail, and a long press offers deletion when the disk's permission bits allow it.
 * Upload and download events drive a single progress percentage, and a finished upload into this
 * folder reloads its files.
 */
package com.cloud;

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
import com.yw.clouddisk.R;
import com.yw.clouddisk.TheApp;
import com.yw.clouddisk.YWUtils;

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

class PageViewFolder extends PageViewBase implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	static final String MYTAG = "";
	final DiskItem diskItem;
	final String folderName;
	final String diskid;
	final String parentid;
	final String curPath;
	/**
	 * Page size for file requests; a returned page shorter than this ends paging.
	 */
	final static int PAGE_SIZE = 100;
	/**
	 * Starts true so the first load requests files; while it is true, the adapter adds the "more"
	 * row.
	 */
	private boolean hasMore = true;
	// the latest load; an earlier one still running is dropped, so no page is added twice
	private BackFrontTask loading;

	PageViewFolder(DiskItem item, String folderName, String diskid,
			String parentid, String parentPath) {
		this.diskItem = item;
		this.folderName = folderName;
		this.diskid = diskid;
		this.parentid = parentid;
		// Path for this folder, e.g. parent "/docs" and folder "a" give "/docs/a"; it is passed to
		// parsed files and becomes the parent path of child folders.
		curPath = parentPath + '/' + folderName;
	}

	/**
	 * Holds one file_url and its percentage; each progress event overwrites it and each error
	 * event clears it.
	 */
	Pair<String, Integer> progressItem = null;
	private ListView lv_list;
	private TextView hasMoreView;
	private MainActivity mainAct;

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
	public void onDetach(boolean lastShow) {
		super.onDetach(lastShow);
		if (lastShow) {
			EventHandler.removeEventHandler(new Enum<?>[] {
					YWEventHandler.YWEvents.onDownloadError,
					YWEventHandler.YWEvents.onDownloadProgress,
					YWEventHandler.YWEvents.onUploadError,
					YWEventHandler.YWEvents.onUploadProgress },
					evtHandler);
		}
	}

	@Override
	public void onAttach(boolean firstShow) {
		super.onAttach(firstShow);
		mainAct.setTitle(folderName);
		// Registration and the first load happen only on the first show; onDetach removes the same
		// four events on the last one.
		if (firstShow) {
			EventHandler.addEventHandler(new Enum<?>[] {
					YWEventHandler.YWEvents.onDownloadError,
					YWEventHandler.YWEvents.onDownloadProgress,
					YWEventHandler.YWEvents.onUploadError,
					YWEventHandler.YWEvents.onUploadProgress },
					evtHandler);
			loadData(true);
		}
	}

	private YWEventHandler evtHandler = new YWEventHandler() {

		@Override
		public void onUploadError(YWFile fi, Throwable t) {
			progressItem = null;
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onUploadProgress(YWFile fi, int p) {
			// p == 100 with a matching disk and folder id means the upload landed here. Files are
			// cleared and refetched from page 0 without a spinner, while folders are kept, so
			// getFolder is skipped.
			if (p == 100 && TextUtils.equals(diskid, fi.diskId)
					&& TextUtils.equals(parentid, fi.folderId)) {
				// 该文件夹下有文件上传成功，需要重新下载文件列表
				filesList.files.clear();
				hasMore = true;
				loadData(false);
			}
			progressItem = new Pair<String, Integer>(fi.file_url, p);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onDownloadProgress(YWFile fi, int p) {
			progressItem = new Pair<String, Integer>(fi.file_url, p);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onDownloadError(YWFile fi, Throwable t) {
			progressItem = null;
			adapter.notifyDataSetChanged();
		}
	};

	FilesList filesList = new FilesList();

	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// With hasMore, one extra row follows the data, e.g. a count of 8 gives 9 rows and
			// position 8 is the "more" row.
			int cnt = filesList.getCount();
			if (hasMore) {
				cnt++;
			}
			return cnt;
		}

		@Override
		public Object getItem(int position) {
			return filesList.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vv;
			if (hasMore && position == filesList.getCount()) {
				// The "more" row is a single TextView built on first use and reused for every
				// later draw.
				if (hasMoreView == null) {
					hasMoreView = new TextView(mainAct);
					hasMoreView.setPadding(10, 30, 10, 30);
					hasMoreView.setText(R.string.get_more);
				}
				vv = hasMoreView;
			} else {
				// The list may pass the "more" view back for recycling; it has no item holder, so
				// a normal row is inflated instead.
				if (convertView == null || convertView == hasMoreView) {
					convertView = LayoutInflater.from(mainAct).inflate(
							R.layout.item_file, null);
					new FileItemViewHolder(convertView);
				}
				FileItemViewHolder vh = (FileItemViewHolder) convertView
						.getTag();
				IFileInfo fi = filesList.getItem(position);
				vh.tv_name.setText(fi.getName());
				if (fi instanceof FileItem) {
					FileItem fileItem = (FileItem) fi;
					YWUtils.setImage(fileItem.icon, fileItem.fileurl, fileItem.fileext,
							vh.iv_icon);
					// Percentages appear only for file rows whose fileurl matches progressItem;
					// folders get the folder icon instead.
					if (progressItem != null
							&& fileItem.fileurl.equals(progressItem.first)) {
						vh.tv_content2.setText(String
								.valueOf(progressItem.second) + "%");
					} else {
						vh.tv_content2.setText(null);
					}
				} else {
					vh.iv_icon.setImageResource(R.drawable.folder);
				}
				YWUtils.setDetailText(vh.tv_content, fi);
				vv = vh.root;
			}
			return vv;
		}

	};

	private void loadData(final boolean showProgress) {
		if (showProgress) {
			// Only calls passing true show the spinner; the reload after a finished upload passes
			// false.
			mainAct.showProgress(R.string.loading, true);
		}

		AndroidApp.sInst.post(loading = new BackFrontTask() {
			Exception err;
			// Fetched off the main thread into these, and handed to the adapter's data in runFront.
			FilesList loaded = new FilesList();
			// Starts from the current hasMore, so it stays unchanged when files are not fetched or
			// the fetch throws before it is set.
			boolean more = hasMore;

			// Hides the spinner only if this call showed it.
			@Override
			public void runFront() {
				if (showProgress) {
					mainAct.hideProgress();
				}
				// The spinner is hidden before this check, so a superseded call still hides the
				// spinner it showed.
				if (loading != this) {
					return;
				}
				filesList.folders.addAll(loaded.folders);
				filesList.files.addAll(loaded.files);
				hasMore = more;
				// Results gathered before an exception are still appended, e.g. folders loaded
				// when the file request then fails, and the toast follows.
				if (err != null) {
					Utils.toast(R.string.bad_server);
				}
				adapter.notifyDataSetChanged();
			}

			void getFile() throws Exception {
				JSONObject json = new JSONObject();
				json.put("diskid", diskid);
				json.put("folderid", parentid);
				json.put("filetype", "");
				// The page index comes from the files already held: 0 files asks for page 0, and
				// 100 files asks for page 1.
				json.put("page", String.valueOf(filesList.files.size()
						/ PAGE_SIZE));
				json.put("pagesize", String.valueOf(PAGE_SIZE));

				String ret = YWNetworkUtils.doYWHttp("3013", json.toString());

				if (!TextUtils.isEmpty(ret)) {
					JSONArray ja = new JSONArray(ret);
					for (int i = 0; i < ja.length(); i++) {
						loaded.files.add(FileItem.parse(ja.getJSONObject(i),
								curPath));
					}
					// A full page means more may follow; e.g. 37 results set more to false and the
					// "more" row disappears, as does an empty response.
					more = ja.length() == PAGE_SIZE;
				} else {
					more = false;
				}

			}

			void getFolder() throws Exception {
				JSONObject json = new JSONObject();
				json.put("diskid", diskid);
				json.put("parentid", parentid);
				String ret = YWNetworkUtils.doYWHttp("4006", json.toString());
				if (!TextUtils.isEmpty(ret)) {
					JSONArray ja = new JSONArray(ret);
					for (int i = 0; i < ja.length(); i++) {
						loaded.folders.add(FolderItem.parse(ja
								.getJSONObject(i)));
					}
				}
			}

			@Override
			public void runBack() {
				UserInfo ui = UserInfo.get();
				// When UserInfo.get() is null, nothing is fetched, err stays null, and runFront
				// appends empty lists.
				if (ui != null) {
					try {
						// Folders are requested only while none are held, so later pages fetch
						// files alone.
						if (filesList.folders.size() == 0) {
							getFolder();
						}
						if (hasMore) {
							getFile();
						}
						err = null;
					} catch (Exception e) {
						MyLog.LOGE(e);
						err = e;
					}

				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The last row is the "more" row only while hasMore is true; tapping it appends the next
		// page.
		if (hasMore && position == adapter.getCount() - 1) {
			// view more
			loadData(true);
		} else {
			IFileInfo fi = filesList.getItem(position);
			if (fi instanceof FolderItem) {
				// The child uses the folder's own disk id, takes the folder's id as its parent id,
				// and gets curPath as its parent path.
				PageViewFolder pvFolder = new PageViewFolder(diskItem,
						fi.getName(), fi.getDiskId(), fi.getId(), curPath);
				mainAct.mainPV.push(pvFolder);
			} else if (fi instanceof FileItem) {
				PageViewDetail pvDetail = new PageViewDetail((FileItem) fi);
				mainAct.mainPV.push(pvDetail);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The "more" row has no item to delete.
		if (hasMore && position == adapter.getCount() - 1) {
			return true;
		}
		// Delete needs bit 0x2 of the disk permission for folders and bit 0x10 for files; e.g.
		// 0x12 allows both, while 0x02 allows only folders.
		int perm = diskItem.permission;
		final IFileInfo fi = filesList.getItem(position);
		boolean can_del;
		final boolean isFolder = fi instanceof FolderItem;
		if (isFolder) {
			can_del = (perm & 2) != 0;
		} else {
			can_del = (perm & 0x10) != 0;
		}
		if (can_del) {
			// The dialog's item index maps into this list, so labels must be built in the same
			// order; the list holds only the delete entry.
			List<Integer> menuRes = new LinkedList<Integer>();
			menuRes.add(R.string.tip_delete);

			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int menuId = menuRes.get(which);
					AlertDialog.Builder ab = new AlertDialog.Builder(mainAct);
					ab.setTitle(fi.getName());
					ab.setNegativeButton(android.R.string.cancel, null);
					if (menuId == R.string.tip_delete) {
						ab.setMessage(R.string.tip_suer_delete);
						ab.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mainAct.showProgress(R.string.loading, false);
										TheApp.sInst.post(new BackFrontTask() {
											String retString;
											boolean ok = false;

											@Override
											public void runFront() {
												if (!TextUtils
														.isEmpty(retString)) {
													Utils.toast(retString);
												}
												mainAct.hideProgress();
												if (ok) {
													// After a successful delete, files are fetched again
													// from the first page, and folders too when one was deleted.
													if (isFolder) {
														filesList.folders.clear();
													}
													filesList.files.clear();
													hasMore = true;
													loadData(true);
												}
											}

											@Override
											public void runBack() {
												// If UserInfo.get() is null, the field access throws
												// and is handled as a generic error below.
												try {
													UserInfo ui = UserInfo
															.get();
													JSONObject json = new JSONObject();
													json.put("loginname",
															ui.loginName);
													json.put("password",
															ui.password);
													if (isFolder) {
														json.put(
																"folderid",
																((FolderItem) fi).folderid);
													} else {
														json.put("fileid",
																((FileItem) fi).fileid);
													}
													json.put("equip", "Android");
													// Folders are deleted with request 4003 and files
													// with 3005; any returned text is shown as a toast
													// even on success.
													retString = YWNetworkUtils
															.doYWHttp(
																	isFolder ? "4003"
																			: "3005",
																	json.toString());
													ok = true;
												} catch (Exception e) {
													ok = false;
													// A BadYWResultException's data field is what gets
													// toasted; any other failure shows the generic error
													// text.
													if (e instanceof BadYWResultException) {
														BadYWResultException ex = (BadYWResultException) e;
														retString = ex.data;
													} else {
														retString = mainAct
																.getString(R.string.tip_common_error);
													}
												}
											}
										});
									}

								});

					} else if (menuId == R.string.tip_rename) {
						final EditText et;
						et = new EditText(mainAct);
						et.setSingleLine();
						et.setHint(R.string.tip_rename);
						ab.setView(et);
						ab.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										String name = et.getText().toString()
												.trim();
										if (TextUtils.isEmpty(name)) {
											return;
										}
									}
								});
					}
					ab.show();
				}
			};

			List<String> list = new LinkedList<String>();
			for (int i : menuRes) {
				list.add(mainAct.getResources().getString(i));
			}

			AlertDialog.Builder b = new AlertDialog.Builder(mainAct);
			b.setItems(list.toArray(new String[] {}), click);
			b.show();
		}
		// Returning true consumes the long press, so no item click follows, including when
		// deletion is not allowed.
		return true;
	}
}
