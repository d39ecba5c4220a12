/*
 * Adds the row's cancel icon and a mutable slot for the YWFile that the row currently shows.
 */
package com.cloud;

import android.view.View;
import android.widget.ImageView;

import bean.YWFile;
import com.yw.clouddisk.R;

class FileManagerItemViewHolder extends FileItemViewHolder {
    public final ImageView iv_cancel;
    public YWFile ywfile;

    public FileManagerItemViewHolder(View root) {
        super(root);
        iv_cancel = (ImageView) root.findViewById(R.id.iv_cancel);
    }
}
