/*
 * Stores the context as MainActivity when the view is created and sets the upload title on each
 * attach, using that stored activity.
 */
package com.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.yw.clouddisk.R;

// 选择要上传的文件
class PageViewFileSelector extends PageViewBase implements AdapterView.OnItemClickListener {

	MainActivity mainAct;

	@Override
	protected void createMainView(Context ctx) {
		LayoutInflater.from(ctx);
		mainAct = (MainActivity) ctx;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	@Override
	public void onAttach(boolean firstShow) {
		super.onAttach(firstShow);
		mainAct.setTitle(R.string.title_upload);
	}

}
