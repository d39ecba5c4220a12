/*
 * Shows the storage categories as a list and lets the user walk down the category tree or open a
 * disk. loadData fetches the flat category list with request "2002"; getCurDiskCatagory keeps only
 * the entries whose parentid equals the static typeid, the current level, where "0" is the top.
 * Tapping a category without disks descends by setting typeid, and back() climbs to the parent.
 * Both call toUpdate, which refilters the stored list without another request. Tapping a category
 * with disks opens a PageViewFolder, first asking which disk when there are several.
 */
package com.yw.clouddisk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import bean.DiskRoot;
import bean.UserInfo;

import java.util.Arrays;

import mylib.app.AndroidApp;
import mylib.app.BackFrontTask;
import mylib.app.MyLog;
import mylib.utils.AbstractAdapter;
import mylib.utils.Utils;
import mylib.utils.YWNetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 存储的根目录页面
 */

class PageViewRootDisk extends PageViewBase implements AdapterView.OnItemClickListener {

	private MainActivity mainAct;
	/**
	 * Static, so the current level outlives this page instance; "0" is the top and back() stops
	 * there.
	 */
	static String typeid = "0";

	private ListView lv_list;

	@Override
	protected void createMainView(Context context) {
		mainAct = (MainActivity) context;
		mMainView = LayoutInflater.from(context).inflate(R.layout.pv_root, null);
		lv_list = (ListView) mMainView.findViewById(R.id.lv_root);
		lv_list.setAdapter(adapter);
		lv_list.setOnItemClickListener(this);
	}

	@Override
	public void onAttach(boolean bShow) {
		super.onAttach(bShow);

		mainAct.setTitle(R.string.app_name);
		// Only reloads when shown; the title is set either way.
		if (bShow) {
			loadData();
		}
	}

	/**
	 * Full flat list from the last successful load, holding entries from every level.
	 */
	DiskRoot[] diskCatagory;

	private void loadData() {
		mainAct.showProgress(R.string.loading, true);
		AndroidApp.sInst.post(new BackFrontTask() {

			Exception err;
			DiskRoot[] diskCatagory0;
			// set only once the whole reply is read; the page takes it on the main thread
			DiskRoot[] loaded;

			public void runBack() {
				UserInfo ui = UserInfo.get();
				// With no saved user, err and loaded both stay null, so runFront refilters
				// whatever diskCatagory already held.
				if (ui == null) {
					return;
				}
				JSONObject json = new JSONObject();
				try {
					json.put("loginname", ui.loginName);
					String sjson = YWNetworkUtils.doYWHttp("2002", json.toString());
					// The reply must be a JSON array; one bad entry fails the whole load and keeps
					// the previous list.
					JSONArray jar = new JSONArray(sjson);
					DiskRoot[] all = new DiskRoot[jar.length()];
					for (int i = 0; i < jar.length(); i++) {
						JSONObject jo = jar.getJSONObject(i);
						all[i] = DiskRoot.parse(jo);
					}
					loaded = all;
					err = null;
				} catch (Exception e) {
					err = e;
					MyLog.LOGE(e);
				}
			}

			public void runFront() {
				mainAct.hideProgress();
				// A failed load leaves diskCatagory untouched; err then makes runFront toast and
				// leave the adapter as it was.
				if (loaded != null) {
					diskCatagory = loaded;
				}
				diskCatagory0 = getCurDiskCatagory(diskCatagory);
				// An empty level, with no entry whose parentid matches typeid, is reported the
				// same way as a server error.
				if (err != null || diskCatagory0 == null) {
					Utils.toast(R.string.bad_server);
					return;
				}
				adapter.setData(Arrays.asList(diskCatagory0));
			}
		});
	}

	private AbstractAdapter<DiskRoot> adapter = new AbstractAdapter<DiskRoot>() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a freshly inflated row gets a FileItemViewHolder and has its two extra text
			// lines hidden; after that, each position sets just the name and icon.
			if (convertView == null) {
				convertView = LayoutInflater.from(mainAct).inflate(R.layout.item_file, null);
				FileItemViewHolder holder = new FileItemViewHolder(convertView);
				holder.tv_content.setVisibility(View.GONE);
				holder.tv_content2.setVisibility(View.GONE);
			}

			DiskRoot item = getItem(position);
			FileItemViewHolder holder = (FileItemViewHolder) convertView.getTag();
			holder.tv_name.setText(item.typename);
			holder.iv_icon.setImageResource(R.drawable.disk);
			return holder.root;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final DiskRoot dr = adapter.getItem(position);
		// A null disks array marks a category node, so the tap descends into it instead of opening
		// a folder.
		if (dr.disks == null) {
			typeid = dr.typeid;
			toUpdate();
		} else {
			// With several disks the user picks one from a dialog; with one disk it opens
			// directly. Both paths call setPageViewRootDisk(false) before the push.
			if (dr.disks.length > 1) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mainAct);
				String[] disknames = new String[dr.disks.length];
				for (int i = 0; i < disknames.length; i++) {
					disknames[i] = dr.disks[i].diskname;
				}
				dialog.setItems(disknames, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int which) {
						mainAct.setPageViewRootDisk(false);
						mainAct.mainPV.push(new PageViewFolder(dr.disks[which], dr.disks[which].diskname, dr.disks[which].diskid, "0", ""));
					}
				});
				dialog.show();
			} else {
				mainAct.setPageViewRootDisk(false);
				mainAct.mainPV.push(new PageViewFolder(dr.disks[0], dr.disks[0].diskname, dr.disks[0].diskid, "0", ""));
			}
		}

	}

	/**
	 * Refilters the stored list for the current typeid without a network call; an empty level only
	 * toasts and leaves the list and back arrow as they were.
	 */
	public void toUpdate() {
		DiskRoot[] diskCatagory0 = getCurDiskCatagory(diskCatagory);
		if (diskCatagory0 == null) {
			Utils.toast(R.string.bad_server);
			return;
		}
		// The back arrow and the activity's root-disk back mode are on at any level below "0" and
		// off at the top.
		setVisible(!typeid.equals("0"));
		adapter.setData(Arrays.asList(diskCatagory0));
		adapter.notifyDataSetChanged();
	}

	private void setVisible(boolean visible) {
		mainAct.findViewById(R.id.iv_left).setVisibility(visible ? View.VISIBLE : View.GONE);
		mainAct.setPageViewRootDisk(visible);
	}

	/**
	 * Moves up one level. For example, with typeid "5" and an entry {typeid "5", parentid "2"},
	 * typeid becomes "2" and the list shows the children of "2". If no entry matches, nothing
	 * changes.
	 */
	public void back() {
		if (typeid.equals("0")) {
			return;
		}
		for (DiskRoot tmp : diskCatagory) {
			if (tmp.typeid.equals(typeid)) {
				typeid = tmp.parentid;
				toUpdate();
				break;
			}
		}
	}

	/**
	 * Works in two passes: the first counts matches to size the array, the second fills it in list
	 * order. Returns null for a null list or when nothing matches, never an empty array.
	 */
	private DiskRoot[] getCurDiskCatagory(DiskRoot[] disks) {
		if (disks == null) {
			return null;
		}

		int cnt = 0;
		for (DiskRoot tmp : disks) {
			if (tmp.parentid.equals(typeid)) {
				cnt++;
			}
		}
		if (cnt == 0) {
			return null;
		}

		int i = 0;
		DiskRoot[] res = new DiskRoot[cnt];
		for (DiskRoot tmp : disks) {
			if (tmp.parentid.equals(typeid)) {
				res[i++] = tmp;
			}
		}
		return res;
	}
}
