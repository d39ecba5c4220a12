/*
 * Root page listing the disk categories of the logged-in user. On first attach, loadData runs a
 * background task that sends the saved login name and parses the returned JSON array into DiskRoot
 * objects. The front half then fills the adapter or shows an error toast. Tapping a category opens
 * its disk's PageViewFolder directly when there is one disk. When there are several, it shows a
 * chooser of disk names first.
 */
package com.cloud;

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
import com.yw.clouddisk.R;

import java.util.Arrays;

import mylib.app.AndroidApp;
import mylib.app.BackFrontTask;
import mylib.app.MyLog;
import mylib.utils.AbstractAdapter;
import mylib.utils.Utils;
import mylib.utils.YWNetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class PageViewRootDisk extends PageViewBase implements AdapterView.OnItemClickListener {
	private ListView lv_list;
	private MainActivity mainAct;
	private AbstractAdapter<DiskRoot> adapter = new AbstractAdapter<DiskRoot>() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The content lines are hidden only when a row is first inflated, because reused rows
			// keep that state.
			if (convertView == null) {
				convertView = LayoutInflater.from(mainAct).inflate(R.layout.item_file, null);
				FileItemViewHolder vh = new FileItemViewHolder(convertView);
				vh.tv_content.setVisibility(View.GONE);
				vh.tv_content2.setVisibility(View.GONE);
			}
			DiskRoot dRoot = getItem(position);
			FileItemViewHolder vh = (FileItemViewHolder) convertView.getTag();
			vh.tv_name.setText(dRoot.typename);
			vh.iv_icon.setImageResource(R.drawable.disk);
			return vh.root;
		}
	};

	@Override
	protected void createMainView(Context ctx) {
		mainAct = (MainActivity) ctx;
		mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_root, null);
		lv_list = (ListView) mMainView.findViewById(R.id.lv_root);
		lv_list.setAdapter(adapter);
		lv_list.setOnItemClickListener(this);
	}

	@Override
	public void onAttach(boolean firstShow) {
		super.onAttach(firstShow);
		mainAct.setTitle(R.string.app_name);
		// Data loads only on the first show, so returning to this page from a folder keeps the
		// list already fetched.
		if (firstShow) {
			loadData();
		}
	}

	private void loadData() {
		mainAct.showProgress(R.string.loading, true);
		AndroidApp.sInst.post(new BackFrontTask() {
			DiskRoot[] diskCatagory;
			Exception err;

			@Override
			public void runFront() {
				mainAct.hideProgress();
				// diskCatagory stays null when there is no saved UserInfo, because runBack then
				// sends no request. That case is also reported as a server error.
				if (err != null || diskCatagory == null) {
					Utils.toast(R.string.bad_server);
				} else {
					adapter.setData(Arrays.asList(diskCatagory));
				}
			}

			@Override
			public void runBack() {
				UserInfo ui = UserInfo.get();
				if (ui != null) {
					JSONObject json = new JSONObject();
					try {
						json.put("loginname", ui.loginName);
						String ret = YWNetworkUtils.doYWHttp("2002", json.toString());
						JSONArray ja = new JSONArray(ret);
						// If parsing fails partway, the array holds nulls, but err is set, so
						// runFront shows a toast and not the partial list.
						diskCatagory = new DiskRoot[ja.length()];
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jobj = ja.getJSONObject(i);
							diskCatagory[i] = DiskRoot.parse(jobj);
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final DiskRoot dr = adapter.getItem(position);
		// Categories whose disks array is null do nothing when tapped.
		if (dr.disks != null) {
			if (dr.disks.length > 1) {
				AlertDialog.Builder ab = new AlertDialog.Builder(mainAct);
				String[] items = new String[dr.disks.length];
				// Chooser entries keep the order of dr.disks, so the dialog's which index maps
				// straight back to the disk it names.
				for (int i = 0; i < items.length; i++) {
					items[i] = dr.disks[i].diskname;
				}
				ab.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mainAct.mainPV.push(new PageViewFolder(dr.disks[which], dr.disks[which].diskname,
								dr.disks[which].diskid, "0", ""));
					}
				});
				ab.show();
			} else {
				mainAct.mainPV.push(new PageViewFolder(dr.disks[0], dr.disks[0].diskname, dr.disks[0].diskid, "0", ""));
			}
		}
	}

}
