/*
 * Shows a swipeable full-screen preview of the FileItem list passed in the arguments under "data",
 * opening at "index". updateItem builds each page from one of four reused views, chosen by
 * position modulo 4. A page holds a sketch image for image files or a type icon otherwise, plus
 * the name, message and share, rename, delete and download buttons. The buttons call the
 * FilesFragment given to setParent, so setParent must run before any button is tapped. Delete and
 * rename pop this fragment off the back stack when they finish; download pops it first and starts
 * after a delay.
 */
package com.cloud.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yw.clouddisk.TheApp;
import com.cloud.bean.FileItem;
import com.cloud.cloudservice.YMServer;
import com.cloud.common.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.clouddisk.R;

import java.util.List;

/**
 * @Description: 全屏图片预览
 */
public class PreviewFragment extends Fragment {

	FilesFragment filesFag;
	ImageView preview;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 获得Activity传递过来的参数
		Bundle args = getArguments();
		items = (List<FileItem>) args.getSerializable("data");
		int idx = args.getInt("index");
		ViewPager vp = new ViewPager(getActivity());
		// 设置背景色
		vp.setBackgroundColor(Color.WHITE);

		// 设置点击不透传
		vp.setClickable(true);
		vp.setAdapter(adapter);
		// Called after setAdapter so the pager opens on the file at the passed index.
		vp.setCurrentItem(idx);
		return vp;
	}

	/**
	 * Each page object is its view, so isViewFromObject compares by identity, and the page count
	 * is items.size().
	 */
	PagerAdapter adapter = new PagerAdapter() {

		public Object instantiateItem(View container, int position) {
			View v = updateItem(position);
			((ViewGroup) container).addView(v);
			return v;
		}

		// Removes the pooled view for position % 4, which is the same view instantiateItem added
		// for that position.
		public void destroyItem(View container, int position, Object object) {
			// 存单张图片的小容器需要重写删除方法
			((ViewGroup) container).removeView(itemViews[position % itemViews.length]);
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public int getCount() {
			return items.size();
		}
	};
	// 用来存需要加载单张图片的布局
	private View[] itemViews = new View[4];

	List<FileItem> items;
	public View updateItem(int position) {
		int idx = position % itemViews.length;
		if (itemViews[idx] == null) {
			LayoutInflater li = LayoutInflater.from(getActivity());
			itemViews[idx] = li.inflate(R.layout.fragment_preview_item, null);
		}
		final FileItem item = items.get(position);
		View v = itemViews[idx];
		Log.d("Preview", "ItemURL: " + item.fileUrl);

		preview = (ImageView) v.findViewById(R.id.iv_preview);

		if (FileUtils.isImage(item.fileName)) {
			try {
				String url = item.fileUrl;
				// 非完整地址时拼接服务器地址
				if(!url.startsWith("http://")){
					url = YMServer.HOST_URL + item.fileUrl + "." + item.fileExt;
				}
				// Keeps the part after "upload_dir/file/" and loads it from "upload_dir/sketch/":
				// ".../upload_dir/file/a/b.jpg" becomes HOST_URL + "upload_dir/sketch/a/b.jpg".
				// Without the marker, indexOf gives -1 and the cut starts at index 15.
				String path = url.substring(url.indexOf("upload_dir/file/") + "upload_dir/file/".length());
				String previewURL = YMServer.HOST_URL + "upload_dir/sketch/" + path;
				ImageLoader.getInstance().displayImage(previewURL, preview);
			} catch (Exception e) {
				// Any failure while building the URL falls back to the file-type icon.
				preview.setImageResource(FileUtils.getFileIconRes(FileUtils.getFileExt(item.fileName),""));
			}
		} else {
			preview.setImageResource(FileUtils.getFileIconRes(FileUtils.getFileExt(item.fileName),""));
		}

		TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
		tv_name.setText(item.fileName);

		TextView tv_date = (TextView) v.findViewById(R.id.tv_date);
		tv_date.setText(item.fileMsg);

		View ll_bottom = v.findViewById(R.id.ll_bottom);
		View btnShare = ll_bottom.findViewById(R.id.btn_share);
		View btnRename = ll_bottom.findViewById(R.id.btn_rename);
		View btnDelete = ll_bottom.findViewById(R.id.btn_delete);
		View btnDown = ll_bottom.findViewById(R.id.btn_down);

		// Items whose parent() is null get no delete button.
		boolean isRoot = item.parent() == null;
		btnDelete.setVisibility(isRoot ? View.GONE : View.VISIBLE);
		// 已下载的文件不能被下载
		if(!item.fileId.equals("")) {
			boolean hasFile = item.fileExist;
			btnShare.setVisibility(hasFile ? View.VISIBLE : View.GONE);
			btnDown.setVisibility(!hasFile ? View.VISIBLE : View.GONE);
		}
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				int id = v.getId();
				if (R.id.btn_down == id) {
					// 返回文件列表后再下载
					getActivity().getSupportFragmentManager().popBackStack();
					TheApp.sHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							filesFag.doDownloadFileItem(item, parent);
						}
					}, 1000);
				} else if (R.id.btn_delete == id) {
					filesFag.doDelere(item, new Runnable() {
						@Override
						public void run() {
							getActivity().getSupportFragmentManager().popBackStack();
						}
					});
				} else if (R.id.btn_rename == id) {
					filesFag.doRename(item, new Runnable() {
						@Override
						public void run() {
							getActivity().getSupportFragmentManager().popBackStack();
						}
					});
				} else if (R.id.btn_share == id) {
					filesFag.doShare(item);
				}
			}
		};
		btnShare.setOnClickListener(click);
		btnRename.setOnClickListener(click);
		btnDelete.setOnClickListener(click);
		btnDown.setOnClickListener(click);

		return v;
	}

	View parent;
	/**
	 * Must be called before any page button is used, because every click handler goes through
	 * filesFag.
	 */
	public void setParent(FilesFragment fag, View vp) {
		filesFag = fag;
		parent = vp;
	}
}
