/*
 * Adds the row's cancel icon and a per-row YWFile to the file row holder.
 */
package com.yw.clouddisk;

import android.view.View;
import android.widget.ImageView;

import bean.YWFile;

class FileManagerItemViewHolder extends FileItemViewHolder {
    public final ImageView iv_cancel;
    /**
     * Not final, so it can be reassigned when the row is reused.
     */
    public YWFile ywfile;

    public FileManagerItemViewHolder(View view) {
        super(view);
        iv_cancel = (ImageView) view.findViewById(R.id.iv_cancel);
    }
}
