/*
 * Lets the user browse local storage from /sdcard and pick a file, then returns its file URI as
 * the activity result. pathList is a stack of directory paths whose last element is the current
 * directory; loadData lists that directory into curFiles and refreshes the adapter. Row 0 is
 * always an up-entry and row n shows curFiles[n-1]. Tapping a directory pushes its path, while the
 * up-row or the back key pops one level, and back at the root finishes without setting a result.
 */
package com.yw.clouddisk;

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

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import mylib.app.BaseActivity;
import mylib.ui.PageViewContainer;

public class SelectFileActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Never empty: it starts with "/sdcard" and every pop stops at one element.
	 */
	private List<String> pathList = new LinkedList<String>();
	/**
	 * Null when the current path isn't a directory or can't be listed; getCount then shows only
	 * the up-row.
	 */
	private File[] curFiles = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pathList.add("/sdcard");
		setContentView(R.layout.activity_select_file);
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		// adapter is a field set at construction, so loadData can notify it before it is attached.
		loadData();
		listView.setAdapter(adapter);

		findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doBackPressed();
			}
		});
	}

	private void loadData() {
		curFiles = null;
		File curPath = new File(pathList.get(pathList.size() - 1));
		if (curPath.isDirectory()) {
			// listFiles returns null on an I/O error, which gives the same up-row-only list.
			curFiles = curPath.listFiles();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// At the root the activity closes; otherwise one level is popped, e.g. [/sdcard,
		// /sdcard/DCIM] becomes [/sdcard].
		if (pathList.size() <= 1) {
			finish();
		} else {
			pathList.remove(pathList.size() - 1);
			loadData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long resId) {
		if (position == 0) {
			// The up-row does nothing at the root, unlike the back key, which finishes.
			if (pathList.size() > 1) {
				pathList.remove(pathList.size() - 1);
				loadData();
			}
		} else {
			String currentPath = pathList.get(pathList.size() - 1);
			File file = curFiles[position - 1];
			if (file.isDirectory()) {
				// The child path is built from the stack's string, e.g. "/sdcard" and "DCIM" give
				// "/sdcard/DCIM".
				String newPath = currentPath + "/" + file.getName();
				pathList.add(newPath);
				loadData();
			} else {
				Intent intent = new Intent();
				intent.setData(Uri.fromFile(file));
				this.setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectFileActivity.this).inflate(R.layout.select_file_item, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_file_name);
			ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			if (position == 0) {
				iv_icon.setImageBitmap(null);
				tv_name.setText("[上级目录]");
			} else {
				File file = curFiles[position - 1];
				String fileName = file.getName();
				tv_name.setText(fileName);
				if (file.isDirectory()) {
					iv_icon.setImageResource(R.drawable.folder);
				} else {
					// idx > 0 skips names without a dot and names starting with one; the text
					// after the last dot picks the icon, so "a.tar.gz" uses "gz".
					int idx = fileName.lastIndexOf('.');
					if (idx > 0) {
						iv_icon.setImageResource(YWUtils.getFileIcon(fileName.substring(idx + 1)));
					} else {
						iv_icon.setImageBitmap(null);
					}
				}
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Ids and items are unused here; onItemClick reads curFiles directly at position - 1.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			// One extra row for the up-entry, so 3 files give 4 rows.
			return curFiles == null ? 1 : curFiles.length + 1;
		}
	};

	@Override
	protected PageViewContainer getPVC() {
		return null;
	}
}
