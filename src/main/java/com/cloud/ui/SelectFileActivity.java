/*
 * Lets the user browse the file system from /sdcard and returns the chosen file's Uri as the
 * result. pathList works as a stack of opened folders, and its last entry is the current folder.
 * loadData lists that folder into curFiles and refreshes the adapter. Row 0 is always a
 * parent-folder entry, so list position n maps to curFiles[n-1]. Tapping a folder pushes it; row 0
 * or Back pops one level; tapping a file sets RESULT_OK with its Uri and finishes.
 */
package com.cloud.ui;

import android.app.Activity;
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

import com.cloud.common.FileUtils;
import com.yw.clouddisk.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 *@describe 文件选择Activity，用于从文件系统中选择文件
 */
public class SelectFileActivity extends Activity implements AdapterView.OnItemClickListener {

	private List<String> pathList = new LinkedList<String>();	//记录当前打开的文件夹
	private File[] curFiles = null;	//当前打开文件夹下的文件列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//设置当前文件夹为SDCard
		pathList.add("/sdcard");
		
		//加载layout布局
		setContentView(R.layout.activity_select_file);
		
		//创建ListView控件
		ListView lv = new ListView(this);
		lv.setOnItemClickListener(this);
		ViewGroup vg = (ViewGroup) findViewById(R.id.rl_select_file_listview);
		vg.addView(lv);
		
		loadData();	//从文件系统读取文件列表
		lv.setAdapter(adapter);
	}

	/**
	 * 从文件系统读取文件列表
	 */
	private void loadData() {
		// Reset first, so a path that is not a directory, or one listFiles returns null for, shows
		// only the parent row.
		curFiles = null;
		File f = new File(pathList.get(pathList.size()-1));
		if (f.isDirectory()) {
			curFiles = f.listFiles();
		}
		adapter.notifyDataSetChanged();
	}

	//点击返回退出界面或返回上一级文件夹
	@Override
	public void onBackPressed() {
		// At /sdcard, when it is the only entry, Back leaves the activity instead of emptying the
		// stack.
		if (pathList.size() <= 1) {
			finish();
		} else {
			pathList.remove(pathList.size()-1);
			loadData();
		}
	}

	//点击列表项，打开文件夹或实现文件选择
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position == 0) {
			// Row 0 in the top folder does nothing, so the stack never drops below one entry.
			if (pathList.size()>1) {
				pathList.remove(pathList.size()-1);
				loadData();
			}
		}else{
			String curPath = pathList.get(pathList.size()-1);
			File f = curFiles[position-1];
			if (f.isDirectory()) {
				// Paths are built by appending names: /sdcard followed by DCIM gives /sdcard/DCIM.
				String path = curPath + "/" + f.getName();
				pathList.add(path);
				loadData();
			} else {
				Intent intent = new Intent();
				intent.setData(Uri.fromFile(f));
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	//自定义文件列表适配器
	BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			// One more than the file count for the parent row, so an empty or unreadable folder
			// still has one row.
			int count = curFiles==null?0:curFiles.length;
			return ++count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		//根据文件类型设置图标
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused; the icon and text are set on every call, so no old values remain.
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectFileActivity.this).inflate(R.layout.select_file_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_file_name);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			if (position == 0) {
				iv.setImageResource(R.drawable.menu_upload);
				tv.setText("[上级目录]");
			} else {
				File f = curFiles[position-1];
				tv.setText(f.getName());
				if (f.isDirectory()) {
					iv.setImageResource(R.drawable.folder);
				}else{
					iv.setImageResource(FileUtils.getFileIconRes(FileUtils.getFileExt(f.getName()),""));
				}
			}
			return convertView;
		}
		
	};
}
