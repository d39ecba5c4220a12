package com.yw.clouddisk;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import bean.IFileInfo;

import com.cloud.common.FileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.List;

public class YWUtils {
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
	private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "flv", "f4v", "wmv",
			"asf", "rm", "rmvb", "vob");

	public static int getFileIcon(String ext) {
		return FileUtils.getFileIconRes(ext, "");
	}

	public static boolean isImage(String ext) {
		return IMAGES.contains(ext.toLowerCase());
	}

	public static boolean isVideo(String ext) {
		return VIDEOS.contains(ext.toLowerCase());
	}

	/**
	 * MIME type by the name's extension, any type when unknown.
	 */
	public static String getMIMEType(String name) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExt(name).toLowerCase());
		return type == null ? "*/*" : type;
	}

	/**
	 * Size (files only), date and owner of the item.
	 */
	public static void setDetailText(TextView tv, IFileInfo info) {
		String s = info.getCreateDate() + "  " + info.getUserName();
		if (info instanceof bean.FileItem) {
			s = FileUtils.getFileSizeMsg(info.getFileSize()) + "  " + s;
		}
		tv.setText(s);
	}

	/**
	 * Shows the icon URL, or for an image the file itself, through the image loader; the type's
	 * icon stands while it loads, and instead of it when there is none or it fails.
	 */
	public static void setImage(String iconUrl, String fileUrl, String ext, ImageView iv) {
		int res = getFileIcon(ext);
		String url = !TextUtils.isEmpty(iconUrl) ? iconUrl : (isImage(ext) ? fileUrl : null);
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(res).showImageForEmptyUri(res).showImageOnFail(res).build();
		ImageLoader.getInstance().displayImage(url, iv, options);
	}
}
