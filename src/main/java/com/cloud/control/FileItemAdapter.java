package com.cloud.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloud.bean.FileItem;
import com.cloud.cloudservice.YMServer;
import com.cloud.common.FileUtils;
import com.cloud.common.HttpDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.clouddisk.R;

import java.util.List;

import mylib.utils.AbstractAdapter;

/**
 * Rows of FileItems (layout file_item): icon, name, message, a mark for a file already
 * downloaded and the progress of its running download. The operate button carries the item as
 * its tag and hands clicks to the given listener. The row id is the position.
 */
public class FileItemAdapter extends AbstractAdapter<FileItem> {
	private final Context mContext;
	private final View.OnClickListener mOperateClick;
	private final boolean mShowDownload;

	/**
	 * @param showDownload true for the cloud's files, whose rows show the download mark and progress
	 */
	public FileItemAdapter(Context context, List<FileItem> items, View.OnClickListener operateClick, boolean showDownload) {
		mContext = context;
		setData(items);
		mOperateClick = operateClick;
		mShowDownload = showDownload;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.file_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.iv_fileIcon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			holder.tv_fileName = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.iv_fileExist = (ImageView) convertView.findViewById(R.id.iv_file_exist);
			holder.tv_fileMsg = (TextView) convertView.findViewById(R.id.tv_file_msg);
			holder.pb_fileProgress = (ProgressBar) convertView.findViewById(R.id.pb_file_progress);
			holder.ibtn_fileOperate = (ImageButton) convertView.findViewById(R.id.ibtn_file_operate);
			holder.ibtn_fileOperate.setOnClickListener(mOperateClick);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		FileItem item = getItem(position);
		holder.ibtn_fileOperate.setTag(item);
		if (!item.fileIcon.isEmpty() && FileUtils.isImage(item.fileName)) {
			ImageLoader.getInstance().displayImage(YMServer.HOST_URL + item.fileIcon, holder.iv_fileIcon);
		} else {
			holder.iv_fileIcon.setImageResource(item.fileIconRes);
		}
		holder.tv_fileName.setText(item.fileName);
		holder.tv_fileMsg.setText(item.fileMsg);
		holder.tv_fileMsg.setVisibility(item.fileMsg.length() != 0 ? View.VISIBLE : View.GONE);

		HttpDownloader.HttpDownloaderThread thread = mShowDownload ? HttpDownloader.getDownloadThread(item.fileId) : null;
		if (thread != null) {
			holder.pb_fileProgress.setProgress(thread.nProgress);
			holder.pb_fileProgress.setVisibility(View.VISIBLE);
		} else {
			holder.pb_fileProgress.setVisibility(View.GONE);
		}
		holder.iv_fileExist.setVisibility(mShowDownload && item.fileExist ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public static class ViewHolder {
		public ImageView iv_fileIcon;
		public TextView tv_fileName;
		public ImageView iv_fileExist;
		public TextView tv_fileMsg;
		public ProgressBar pb_fileProgress;
		public ImageButton ibtn_fileOperate;
	}
}
