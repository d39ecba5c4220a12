/*
 * Shows a two-page pager: page 0 lists files already saved under the user data directory, and page
 * 1 lists download threads still running, taken from HttpDownloader. The running list is reloaded
 * on the local broadcast "ACT_DOWNLOAD_CHANGED" and by a handler that polls every 2 seconds, but
 * only while page 1 is showing. The two tab labels switch pages and are recolored to mark the
 * current one. Tapping the button on a running row asks for confirmation and then terminates that
 * thread; tapping a saved file opens it through an intent.
 */
package com.cloud.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.clouddisk.TheApp;
import com.cloud.bean.CloudUser;
import com.cloud.bean.FileItem;
import com.cloud.cloudservice.YMServer;
import com.cloud.common.FileScan;
import com.cloud.common.FileUtils;
import com.cloud.common.HttpDownloader;
import com.cloud.common.HttpDownloader.HttpDownloaderThread;
import com.cloud.control.FileItemAdapter;
import com.cloud.control.FileItemAdapter.ViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.clouddisk.R;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadFilesActivity extends Activity implements OnClickListener {
	private ViewPager viewPager;

	private ListView lv_download_files;
	private ListView lv_downding;

	/**
	 * Saved files in the order shown on page 0, newest first; row ids index into this list.
	 */
	private List<FileItem> mfiles;

	private TextView tv_downloading;
	private TextView tv_download;

	/**
	 * Uses the View-container overloads and returns the ListView itself as the page key, which is
	 * why isViewFromObject can compare identity.
	 */
	private PagerAdapter adapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ListView view = position == 0 ? lv_download_files : lv_downding;
			((ViewGroup) container).addView(view);
			return view;
		}
	};

	/**
	 * Snapshot of the running threads; replaced on each broadcast or poll, then followed by
	 * notifyDataSetChanged.
	 */
	private List<HttpDownloaderThread> downingData = null;
	private BaseAdapter downingAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return downingData == null ? 0 : downingData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses row views through the shared ViewHolder; every field is set on each call, so
			// a recycled row shows nothing left over from an earlier thread.
			HttpDownloaderThread dt = downingData.get(position);
			if (null == convertView) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.file_item, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.iv_fileIcon = (ImageView) convertView
						.findViewById(R.id.iv_file_icon);
				holder.tv_fileName = (TextView) convertView
						.findViewById(R.id.tv_file_name);
				holder.iv_fileExist = (ImageView) convertView
						.findViewById(R.id.iv_file_exist);
				holder.tv_fileMsg = (TextView) convertView
						.findViewById(R.id.tv_file_msg);
				holder.pb_fileProgress = (ProgressBar) convertView
						.findViewById(R.id.pb_file_progress);
				holder.ibtn_fileOperate = (ImageButton) convertView
						.findViewById(R.id.ibtn_file_operate);

				holder.ibtn_fileOperate
						.setOnClickListener(DownloadFilesActivity.this);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.ibtn_fileOperate.setImageResource(R.drawable.file_delete);
			holder.ibtn_fileOperate.setBackgroundResource(0);
			holder.pb_fileProgress.setProgress(dt.nProgress);
			final FileItem item = dt.mItem;
			// Tags the button with its thread so onClick knows which download to cancel.
			holder.ibtn_fileOperate.setTag(dt);
			// Image files with a server icon path are loaded from HOST_URL, other files with a
			// non-empty icon path get an icon by extension, and an empty icon path falls back to
			// fileIconRes.
			if (!item.fileIcon.isEmpty()) {
				if (FileUtils.isImage(item.fileName)) {
					String strUrl = YMServer.HOST_URL + item.fileIcon;
					ImageLoader.getInstance().displayImage(strUrl,
							holder.iv_fileIcon);
				} else {
					holder.iv_fileIcon.setImageResource(FileUtils
							.getFileIconRes(FileUtils.getFileExt(item.fileName),
									""));
				}
			} else {
				holder.iv_fileIcon.setImageResource(item.fileIconRes);
			}
			holder.tv_fileName.setText(item.fileName);
			if (item.fileMsg.length() != 0) {
				holder.tv_fileMsg.setVisibility(View.VISIBLE);
				holder.tv_fileMsg.setText(item.fileMsg);
			} else {
				holder.tv_fileMsg.setVisibility(View.GONE);
			}
			if (item.fileExist) {
				holder.iv_fileExist.setVisibility(View.VISIBLE);
			} else {
				holder.iv_fileExist.setVisibility(View.GONE);
			}
			return convertView;
		}
	};

	/**
	 * Black marks the selected tab and gray the other; it must run after findView, since it reads
	 * viewPager.
	 */
	private void updateTab() {
		if (viewPager.getCurrentItem() == 0) {
			tv_download.setTextColor(Color.BLACK);
			tv_downloading.setTextColor(Color.GRAY);
		} else {
			tv_download.setTextColor(Color.GRAY);
			tv_downloading.setTextColor(Color.BLACK);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if ("ACT_DOWNLOAD_CHANGED".equals(act)) {
				downingData = HttpDownloader.getDownloadData();
				downingAdapter.notifyDataSetChanged();
			}
		}
	};

	private Handler refreshHander = new Handler() {
		public void handleMessage(Message msg) {
			// Drops any queued tick first, so repeated page-1 selections never stack up more than
			// one pending poll.
			removeMessages(0);
			if (isFinishing())
				return;
			// Reschedules itself only while page 1 is shown; leaving the page ends the loop, and
			// onPageSelected starts it again.
			if (viewPager.getCurrentItem() == 1) {
				downingData = HttpDownloader.getDownloadData();
				downingAdapter.notifyDataSetChanged();
				refreshHander.sendEmptyMessageDelayed(0, 2000);
			}
			
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager lbm = LocalBroadcastManager
				.getInstance(TheApp.sInst);
		lbm.unregisterReceiver(receiver);
		refreshHander.removeMessages(0);
		// Queued messages were removed just before, so no tick runs after the handler is nulled.
		refreshHander = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_files);

		LocalBroadcastManager lbm = LocalBroadcastManager
				.getInstance(TheApp.sInst);
		IntentFilter ifi = new IntentFilter();
		ifi.addAction("ACT_DOWNLOAD_CHANGED");
		// Registered before findView and init, so a change broadcast during setup still reaches
		// the receiver.
		lbm.registerReceiver(receiver, ifi);
		findView();
		updateTab();
		init();

		// If page 0 is current when this first tick runs, it does nothing and polling waits for a
		// switch to page 1.
		refreshHander.sendEmptyMessageDelayed(0, 2000);
	}

	private void doFileItemClick(FileItem item) {
		String strFilePath = item.absolutePath;
		doOpenFile(strFilePath);
	}

	private void findView() {
		tv_download = (TextView) findViewById(R.id.tv_download);
		tv_download.setOnClickListener(this);

		tv_downloading = (TextView) findViewById(R.id.tv_downloading);
		tv_downloading.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				updateTab();
				if (1 == arg0) {
					// Starts polling on each switch to page 1; the handler's removeMessages keeps
					// this to one pending tick.
					refreshHander.sendEmptyMessageDelayed(0, 2000);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		lv_download_files = new ListView(this);
		lv_downding = new ListView(this);

		// Loads the running list before the adapter is attached, so page 1 is filled on first
		// display.
		downingData = HttpDownloader.getDownloadData();
		lv_downding.setAdapter(downingAdapter);

		viewPager.setAdapter(adapter);

		lv_download_files.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long id) {
				// Uses the row id as an index into mfiles, so the adapter's ids must match list
				// positions.
				doFileItemClick(mfiles.get((int) id));
			}
		});

	}

	private void init() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strRoot = CloudUser.getUserDataDir();
		File file = new File(strRoot);
		// Skips the root path and its separator, so the folder part of a path can be cut out
		// below.
		int nStart = strRoot.length() + 1;

		mfiles = new FileScan().getMusicListOnSys(file, false, true);
		for (int i = 0; i < mfiles.size(); ++i) {
			FileItem item = mfiles.get(i);
			item.fileIconRes = FileUtils.getFileIconRes(item.fileExt, "");
			item.fileMsg = sdf.format(new Date(item.lastModified));
			// Index of the separator before the file name; e.g. root "/data/u" (nStart 8) and path
			// "/data/u/docs/a.txt" give nEnd 12 and the prefix "docs", while "/data/u/a.txt" gives
			// nEnd 7, so no prefix is added.
			int nEnd = item.absolutePath.length() - item.fileName.length() - 1;
			if (nEnd > nStart) {
				item.fileMsg = item.absolutePath.substring(nStart, nEnd) + "  "
						+ item.fileMsg;
			}
		}
		ComparatorUser comp = new ComparatorUser();
		Collections.sort(mfiles, comp);

		FileItemAdapter adapter = new FileItemAdapter(this, mfiles,
				new onFileOpearteClick(), false);
		lv_download_files.setAdapter(adapter);

	}

	// Newest files first
	private class ComparatorUser implements Comparator<FileItem> {
		public int compare(FileItem arg0, FileItem arg1) {
			if (arg1.lastModified == arg0.lastModified)
				return 0;
			return arg1.lastModified > arg0.lastModified ? 1 : -1;
		}
	}

	private class onFileOpearteClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Expects the adapter to have tagged the clicked view with its FileItem.
			FileItem item = (FileItem) v.getTag();
			doFileItemClick(item);

		}

	}
	
	private void doOpenFile(String filename){
		try{			
			Intent intent = AndroidFileUtil.openFile(filename);
			startActivity(intent);
		}
		catch (Exception e) {	
			Toast.makeText(this, R.string.msg_cantopenfile, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}	
	}

	public void onBack(View view) {
		this.finish();
	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		// Row buttons are matched by id, since many rows share it; the tabs are matched by view
		// identity.
		if (R.id.ibtn_file_operate == id) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			// The tag is read on the tap, so a row bound again before OK still ends the chosen thread.
			final HttpDownloaderThread dt = (HttpDownloaderThread) v.getTag();
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dt.terminate();
				}
			};
			ab.setTitle(R.string.app_name).setMessage("真的要取消下载?")
					.setPositiveButton(android.R.string.ok, click)
					.setNegativeButton(android.R.string.cancel, null).show();
		} else if (v == tv_downloading) {
			viewPager.setCurrentItem(1);
		} else if (v == tv_download) {
			viewPager.setCurrentItem(0);
		}
	}
}
