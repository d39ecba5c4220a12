/*
 * Shows the settings page with the saved user's name, login name and current server, the app
 * version, and a logout button. Logout asks for confirmation, then removes the saved UserInfo and
 * replaces the page stack with a new login page.
 */
package com.yw.clouddisk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import bean.UserInfo;

import mylib.utils.YWNetworkUtils;

/**
 * 设置界面
 */
class PageViewSetting extends PageViewBase implements View.OnClickListener {
	MainActivity mainAct;
	TextView tv_content, tv_version;

	@Override
	protected void createMainView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mainAct = (MainActivity) context;
		mMainView = inflater.inflate(R.layout.pv_setting, null);
		tv_content = (TextView) mMainView.findViewById(R.id.tv_content);
		tv_version = (TextView) mMainView.findViewById(R.id.tv_version);
		// The account text is filled once, when the view is built; with no saved user it stays as
		// the layout leaves it.
		UserInfo ui = UserInfo.get();
		if (ui != null) {
			tv_content.setText(String.format("%s: %s\n%s: %s\n%s: %s", mainAct.getString(R.string.username), ui.userName, mainAct.getString(R.string.loginname), ui.loginName, mainAct
					.getString(R.string.title_server_setting), YWNetworkUtils.serverHost));
		}
		PackageManager pm = mainAct.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(mainAct.getPackageName(), 0);
			// Reads like "<app name> 1.2 - 12", with versionName followed by versionCode; if the
			// lookup fails, the line stays as laid out.
			tv_version.setText(mainAct.getString(R.string.app_name) + " " + pi.versionName + " - " + pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}

		mMainView.findViewById(R.id.btn_logout).setOnClickListener(this);
	}

	@Override
	public void onAttach(boolean bShow) {
		super.onAttach(bShow);
		mainAct.setTitle(R.string.setting);
	}

	public void onClick(View v) {
		if (R.id.btn_logout == v.getId()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mainAct);
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (DialogInterface.BUTTON_POSITIVE == which) {
						// The saved login is removed before the login page is pushed.
						UserInfo.remove();
						mainAct.mainPV.clearAndPush(new PageViewLogin());
					}
				}
			});
			dialog.setTitle(R.string.app_name);
			dialog.setMessage(R.string.tip_logout);
			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.show();
		}
	}
}
