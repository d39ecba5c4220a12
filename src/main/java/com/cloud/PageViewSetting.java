/*
 * Settings page. It shows the saved user's name, login name and current server host, plus the app
 * version. A logout button asks for confirmation, deletes the saved UserInfo and replaces the page
 * stack with the login page.
 */
package com.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import bean.UserInfo;
import com.yw.clouddisk.R;

import mylib.utils.YWNetworkUtils;

class PageViewSetting extends PageViewBase implements View.OnClickListener {
	TextView tv_content, tv_version;
	MainActivity mainAct;

	@Override
	protected void createMainView(Context ctx) {
		LayoutInflater li = LayoutInflater.from(ctx);

		mainAct = (MainActivity) ctx;
		mMainView = li.inflate(R.layout.pv_setting, null);
		tv_content = (TextView) mMainView.findViewById(R.id.tv_content);
		tv_version = (TextView) mMainView.findViewById(R.id.tv_version);

		UserInfo ui = UserInfo.get();
		// With no saved user, the account text is left as it is in the layout.
		if (ui != null) {
			tv_content.setText(String.format("%s: %s\n%s: %s\n%s: %s", mainAct.getString(R.string.username),
					ui.userName, mainAct.getString(R.string.loginname), ui.loginName,
					mainAct.getString(R.string.title_server_setting), YWNetworkUtils.serverHost));
		}
		PackageManager pm = mainAct.getPackageManager();
		try {
			// The version reads as "app name versionName - versionCode". If this package cannot be
			// found, the version field stays empty.
			PackageInfo pi = pm.getPackageInfo(mainAct.getPackageName(), 0);
			tv_version.setText(mainAct.getString(R.string.app_name) + ' ' + pi.versionName + " - " + pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		mMainView.findViewById(R.id.btn_logout).setOnClickListener(this);
	}

	@Override
	public void onAttach(boolean firstShow) {
		super.onAttach(firstShow);
		mainAct.setTitle(R.string.setting);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.btn_logout == id) {
			AlertDialog.Builder ab = new AlertDialog.Builder(mainAct);
			ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// -1 is DialogInterface.BUTTON_POSITIVE, so logout happens only through the OK
					// button.
					if (-1 == which) {
						UserInfo.remove();
						mainAct.mainPV.clearAndPush(new PageViewLogin());
					}
				}
			});
			ab.setTitle(R.string.app_name);
			ab.setMessage(R.string.tip_logout);
			// The cancel button has no listener, so it just closes the dialog.
			ab.setNegativeButton(android.R.string.cancel, null);
			ab.show();
		}

	}

}
