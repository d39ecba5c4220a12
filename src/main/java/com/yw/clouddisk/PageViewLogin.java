/*
 * Shows the login page: a name and password form, a toggle that shows or masks the password, and a
 * dialog for choosing and testing the server address. Login runs on a background task that first
 * fetches TS info, then posts request "2001" with the name and password, saves the returned fields
 * as a UserInfo and starts a download pass. The front half then either reports an error or opens
 * the root disk page. The server address is kept in SPUtils under "server" and in
 * YWNetworkUtils.serverHost, and the dialog writes both.
 */
package com.yw.clouddisk;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bean.UserInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import mylib.app.AndroidApp;
import mylib.app.BackFrontTask;
import mylib.app.MyLog;
import mylib.utils.BadYWResultException;
import mylib.utils.SPUtils;
import mylib.utils.Utils;
import mylib.utils.YWNetworkUtils;

import org.json.JSONObject;

/**
 * @desc 登录界面
 */
class PageViewLogin extends PageViewBase implements View.OnClickListener {
	ImageView iv_eye;
	TextView et_login_name, et_login_pass;
	/**
	 * Set from the context in createMainView; every handler below uses it, so createMainView must
	 * run first.
	 */
	MainActivity mainAct;

	protected void createMainView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mainAct = (MainActivity) context;
		mMainView = inflater.inflate(R.layout.pv_login, null);
		iv_eye = (ImageView) mMainView.findViewById(R.id.iv_eye);
		et_login_name = (TextView) mMainView.findViewById(R.id.et_login_name);
		et_login_pass = (TextView) mMainView.findViewById(R.id.et_login_pass);
		mMainView.findViewById(R.id.btn_login).setOnClickListener(this);
		mMainView.findViewById(R.id.btn_server).setOnClickListener(this);
		iv_eye.setOnClickListener(this);
	}

	@Override
	public void onAttach(boolean bShow) {
		super.onAttach(bShow);
		// Hides the activity's title bar while this page is attached; onDetach shows it again.
		mainAct.showTitle(false);
	}

	@Override
	public void onDetach(boolean bShow) {
		super.onDetach(bShow);
		mainAct.showTitle(true);
	}

	public void onClick(View v) {
		if (R.id.iv_eye == v.getId()) { // 切换密码可见性
			// The password counts as shown only when the input type is exactly TEXT plus
			// VISIBLE_PASSWORD; any other type is treated as masked, so a tap makes it visible.
			boolean bShowPass = et_login_pass.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			if (bShowPass) {
				et_login_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				et_login_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
		} else if (v.getId() == R.id.btn_server) {
			final Dialog dialog = new Dialog(mainAct, android.R.style.Theme_DeviceDefault_Light_Dialog);
			dialog.setTitle(R.string.tip_input_server);
			dialog.setContentView(R.layout.dialog_server);
			final TextView tv = (TextView) dialog.findViewById(R.id.et_login_name);
			String server = SPUtils.get().getString("server");
			// Prefills the saved server, or the same default address TheApp falls back to when
			// nothing is saved.
			tv.setText(TextUtils.isEmpty(server) ? "http://www.clouddisk.example" : server);
			dialog.findViewById(R.id.btn_ping).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final String svr = tv.getText().toString().trim();
					// An empty address does nothing: no progress and no toast.
					if (TextUtils.isEmpty(svr)) {
						return;
					}

					mainAct.showProgress(R.string.loading, false);
					TheApp.sInst.post(new BackFrontTask() {
						// Written by runBack and read by runFront; it stays false if any step
						// throws, including a malformed URL.
						boolean ok = false;

						@Override
						public void runFront() {
							if (mainAct.isFinishing()) {
								return;
							}
							mainAct.hideProgress();
							Utils.toast(ok ? R.string.tip_good_server : R.string.tip_bad_server);
						}

						@Override
						public void runBack() {
							// The server counts as reachable once a connection opens within the 10
							// second connect timeout; no request is sent and no response code is
							// checked.
							try {
								URL url = new URL(svr);
								HttpURLConnection connection = (HttpURLConnection) url.openConnection();
								connection.setConnectTimeout(10 * 1000);
								connection.connect();
								Thread.sleep(50);
								connection.disconnect();
								ok = true;
							} catch (Exception e) {
								ok = false;
							}
						}
					});
				}
			});
			dialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog closes before the address is checked, so an empty entry just
					// dismisses it and leaves the saved server unchanged.
					dialog.dismiss();
					String svr = tv.getText().toString().trim();
					if (TextUtils.isEmpty(svr)) {
						return;
					}
					// SPUtils keeps the address for the next start, where TheApp reads it back;
					// serverHost switches the live requests at once.
					SPUtils.get().setString("server", svr);
					YWNetworkUtils.serverHost = svr;
				}
			});
			dialog.show();

		} else if (v.getId() == R.id.btn_login) {
			// Both fields are trimmed, so whitespace-only entries count as empty and no
			// surrounding spaces reach the server.
			final String name = et_login_name.getText().toString().trim();
			final String pass = et_login_pass.getText().toString().trim();
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
				Utils.toast(R.string.tip_fill_name_pass);
				return;
			}
			mainAct.showProgress(R.string.loading, false);
			AndroidApp.sInst.post(new BackFrontTask() {

				// Outcome of runBack, read by runFront on the main thread: err null with ui set
				// means success.
				Exception err;
				UserInfo ui;

				public void runBack() {
					try {
						// If TS info can't be fetched, the login request is never sent.
						YWNetworkUtils.getTSInfo();
					} catch (IOException e) {
						MyLog.LOGE(e);
						err = e;
						return;
					}

					JSONObject json = new JSONObject();
					try {
						json.put("loginname", name);
						json.put("password", pass);
						json.put("equip", "Android");
						// A reply missing android, userid or username throws a JSONException and
						// is reported as a server problem, not as a failed login.
						String sjson = YWNetworkUtils.doYWHttp("2001", json.toString());
						JSONObject jo = new JSONObject(sjson);
						String config = jo.getString("android");
						String userid = jo.getString("userid");
						String username = jo.getString("username");
						ui = new UserInfo();
						ui.password = pass;
						ui.loginName = name;
						ui.config = config;
						ui.userid = userid;
						ui.userName = username;
						// Saving and download(null) sit in the same try, so a failure in either
						// clears ui and records err.
						ui.save();
						YWFileManager.get().download(null);
						err = null;
					} catch (Exception e) {
						err = e;
						ui = null;
						MyLog.LOGE(e);
					}
				}

				public void runFront() {
					mainAct.hideProgress();
					if (mainAct.isFinishing()) {
						return;
					}
					// Missing TS info is checked before err, so it shows its own tip ahead of any
					// other error.
					if (YWNetworkUtils.tsInfo == null) {
						Utils.toast(R.string.tip_no_tsinfo);
						return;
					}
					if (err != null) {
						// BadYWResultException shows the login-failed message; any other
						// exception, such as a JSON or I/O error, shows the server message.
						if (err instanceof BadYWResultException) {
							Utils.toast(R.string.login_failed);
						} else {
							Utils.toast(R.string.bad_server);
						}
						return;
					}

					// Resets sftpURL so no value from before this login carries into the root disk
					// page.
					YWNetworkUtils.sftpURL = null;
					mainAct.showPageViewRootDisk();
				}
			});
		}
	}
}
