/*
 * Activity that browses local files from /sdcard and returns a selected file. The visited
 * directories form a stack in pathList, and the last entry is the directory being shown. Row 0 of
 * the list always moves up one level, and the other rows are the current directory's entries.
 * Tapping a directory pushes its path and reloads. Tapping a file finishes with RESULT_OK and the
 * file's Uri as the intent data. Back pops one level, or closes the activity at the starting
 * directory.
 */
package com.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.clouddisk.R;
import com.yw.clouddisk.YWUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import mylib.app.BaseActivity;
import mylib.ui.PageViewContainer;

public class SelectFileActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Never holds fewer than one entry, because every pop is guarded by a size check.
	 */
	private List<String> pathList = new LinkedList<String>();
	private File[] curFiles = null;
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// One extra row is added for the go-up entry. When listing fails or the path is not a
			// directory, only that row appears.
			return curFiles == null ? 1 : curFiles.length + 1;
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
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectFileActivity.this).inflate(R.layout.select_file_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_file_name);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			if (position == 0) {
				iv.setImageBitmap(null);
				tv.setText("[上级目录]");
			} else {
				// The row position is shifted by one to skip the go-up row. For example, row 1
				// shows curFiles[0].
				File f = curFiles[position - 1];
				String name = f.getName();
				tv.setText(name);
				if (f.isDirectory()) {
					iv.setImageResource(R.drawable.folder);
				} else {
					// The icon is chosen from the text after the last dot, so "a.tar.gz" uses
					// "gz". idx > 0 excludes names that start with a dot, such as ".nomedia",
					// which get no icon.
					int idx = name.lastIndexOf('.');
					if (idx > 0) {
						iv.setImageResource(YWUtils.getFileIcon(name.substring(idx + 1)));
					} else {
						iv.setImageBitmap(null);
					}
				}
			}

			return convertView;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pathList.add("/sdcard");
		setContentView(R.layout.activity_select_file);
		ListView lv = (ListView) findViewById(R.id.list_view);
		lv.setOnItemClickListener(this);
		loadData();
		lv.setAdapter(adapter);
		findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBackPressed();
			}
		});
	};

	@Override
	protected PageViewContainer getPVC() {
		return null;
	}

	private void loadData() {
		curFiles = null;
		File f = new File(pathList.get(pathList.size() - 1));
		if (f.isDirectory()) {
			// listFiles can return null for an unreadable directory, which again leaves only the
			// go-up row.
			curFiles = f.listFiles();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// At the starting directory, back closes the activity. Deeper down, it moves up one level.
		if (pathList.size() <= 1) {
			finish();
		} else {
			pathList.remove(pathList.size() - 1);
			loadData();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
		if (idx == 0) {
			// The go-up row does nothing at the starting directory, whereas back closes the
			// activity there.
			if (pathList.size() > 1) {
				pathList.remove(pathList.size() - 1);
				loadData();
			}
		} else {
			String curPath = pathList.get(pathList.size() - 1);
			File f = curFiles[idx - 1];
			if (f.isDirectory()) {
				// Paths are joined as text, for example "/sdcard" + "/" + "DCIM" gives
				// "/sdcard/DCIM".
				String path = curPath + "/" + f.getName();
				pathList.add(path);
				loadData();
			} else {
				Intent i = new Intent();
				i.setData(Uri.fromFile(f));
				setResult(RESULT_OK, i);
				finish();
			}
		}
	};
}
