/*
 * Upload page that keeps its MainActivity and sets the upload title each time it is attached.
 */
package com.yw.clouddisk;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

class PageViewFileSelector extends PageViewBase implements AdapterView.OnItemClickListener{
	MainActivity mainAct;
	@Override
	protected void createMainView(Context ctx) {
		// The context must be a MainActivity.
		mainAct = (MainActivity) ctx;
	}

	@Override
	public void onAttach(boolean first) {
		super.onAttach(first);
		mainAct.setTitle(R.string.title_upload);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

}
