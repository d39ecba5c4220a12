/*
 * Caches the name, two content lines and icon of one file row, so the row's layout is searched
 * only once.
 */
package com.yw.clouddisk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class FileItemViewHolder {
    public final TextView tv_name, tv_content, tv_content2;
    public final ImageView iv_icon;
    public final View root;

    public FileItemViewHolder(View view) {
        root = view;
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_content2 = (TextView) view.findViewById(R.id.tv_content2);
        iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        // Storing itself as the tag lets a reused row get this holder back through getTag.
        view.setTag(this);
    }
}
