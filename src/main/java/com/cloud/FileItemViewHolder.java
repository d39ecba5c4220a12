/*
 * Caches the four child views of one file list row and stores itself as the row's tag, so an
 * adapter can recover it from a recycled row.
 */
package com.cloud;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yw.clouddisk.R;

class FileItemViewHolder {
	public final TextView tv_name;
	public final TextView tv_content;
	public final TextView tv_content2;
	public final ImageView iv_icon;
	public final View root;
	public FileItemViewHolder(View root) {
		this.root = root;
		tv_name = (TextView) root.findViewById(R.id.tv_name);
		tv_content = (TextView) root.findViewById(R.id.tv_content);
		tv_content2 = (TextView) root.findViewById(R.id.tv_content2);
		iv_icon = (ImageView) root.findViewById(R.id.iv_icon);
		// The tag lets a recycled convertView give back this holder without repeating the
		// findViewById calls.
		root.setTag(this);
	}
}
