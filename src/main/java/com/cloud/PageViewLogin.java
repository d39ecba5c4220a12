/*
 * Login page. The user enters a login name and password, can show or hide the password, and can
 * set and test the server address in a dialog. Each network step runs as a BackFrontTask. runBack
 * does the blocking work and stores its outcome in the task's fields, and runFront reads those
 * fields to show a toast or move on. On a successful login, the saved UserInfo and the cleared
 * sftpURL prepare the root disk page, which replaces the page stack. The activity title is hidden
 * while this page is attached and shown again when it is detached.
 */
package com.cloud;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bean.UserInfo;
import com.yw.clouddisk.R;
import com.yw.clouddisk.TheApp;
import com.yw.clouddisk.YWFileManager;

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

class PageViewLogin extends PageViewBase implements View.OnClickListener {
	TextView et_login_name, et_login_pass;
	ImageView iv_eye;
	MainActivity mainAct;

	@Override
	protected void createMainView(Context ctx) {
		LayoutInflater li = LayoutInflater.from(ctx);

		// The page must be created with a MainActivity context, otherwise this cast throws
		// ClassCastException.
		mainAct = (MainActivity) ctx;
		mMainView = li.inflate(R.layout.pv_login, null);
		iv_eye = (ImageView) mMainView.findViewById(R.id.iv_eye);
		et_login_name = (TextView) mMainView.findViewById(R.id.et_login_name);
		et_login_pass = (TextView) mMainView.findViewById(R.id.et_login_pass);
		mMainView.findViewById(R.id.btn_login).setOnClickListener(this);
		mMainView.findViewById(R.id.btn_server).setOnClickListener(this);
		iv_eye.setOnClickListener(this);
	}

	@Override
	public void onAttach(boolean firstShow) {
		super.onAttach(firstShow);
		mainAct.showTitle(false);
	}

	@Override
	public void onDetach(boolean lastShow) {
		super.onDetach(lastShow);
		mainAct.showTitle(true);
	}

	@Override
	public void onClick(View v) {
		boolean visible = false;
		int id = v.getId();
		// Only an input type of exactly TEXT|VISIBLE_PASSWORD counts as visible. Any other type,
		// including one with extra flags, is treated as hidden and switched to visible.
		if (R.id.iv_eye == id) {
			int type = et_login_pass.getInputType();
			if (type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))
				visible = true;
			if (visible) {
				et_login_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				et_login_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
		} else if (id == R.id.btn_server) {
			Dialog d = new Dialog(mainAct, android.R.style.Theme_DeviceDefault_Light_Dialog);
			d.setTitle(R.string.tip_input_server);
			d.setContentView(R.layout.dialog_server);
			final TextView tv = (TextView) d.findViewById(R.id.et_login_name);
			// When no server is saved yet, the dialog is pre-filled with a default address.
			String curSvr = SPUtils.get().getString("server");
			if (TextUtils.isEmpty(curSvr)) {
				curSvr = "http://cloud-server.example";
			}
			tv.setText(curSvr);
			d.findViewById(R.id.btn_ping).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String svr = tv.getText().toString().trim();
					// Blank input does nothing, and no progress indicator is shown.
					if (!TextUtils.isEmpty(svr)) {
						mainAct.showProgress(R.string.loading, false);
						TheApp.sInst.post(new BackFrontTask() {
							boolean ok = false;

							public void runFront() {
								if (!mainAct.isFinishing()) {
									mainAct.hideProgress();
									Utils.toast(ok ? R.string.tip_good_server : R.string.tip_bad_server);
								}
							}

							@Override
							public void runBack() {
								// The check passes once a connection opens within the 10 second
								// connect timeout. No response is read, so the status code does
								// not matter. A malformed URL or any other exception reports the
								// server as bad.
								try {
									URL url = new URL(svr);
									HttpURLConnection con = (HttpURLConnection) url.openConnection();
									con.setConnectTimeout(10000);
									con.connect();
									Thread.sleep(50);
									con.disconnect();
									ok = true;
								} catch (Exception e) {
									ok = false;
								}
							}
						});
					}
				}
			});
			d.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes even when the field is blank. In that case the previous
					// server setting stays as it was.
					d.dismiss();
					String svr = tv.getText().toString().trim();
					if (!TextUtils.isEmpty(svr)) {
						// The address is saved for later launches and also applied to the current
						// session's network utilities.
						SPUtils.get().setString("server", svr);
						YWNetworkUtils.serverHost = svr;
					}
				}
			});
			d.show();
		} else if (id == R.id.btn_login) {
			final String name = et_login_name.getText().toString().trim();
			final String pass = et_login_pass.getText().toString().trim();
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pass)) {
				mainAct.showProgress(R.string.loading, false);
				AndroidApp.sInst.post(new BackFrontTask() {
					UserInfo ui;
					Exception err;

					public void runFront() {
						// The progress indicator is hidden before the finishing check, so it is
						// cleared even when no result is shown.
						mainAct.hideProgress();
						if (!mainAct.isFinishing()) {
							// Missing TS info is checked before err. When getTSInfo fails, the
							// user sees tip_no_tsinfo if tsInfo is still null, and bad_server
							// otherwise.
							if (YWNetworkUtils.tsInfo == null) {
								Utils.toast(R.string.tip_no_tsinfo);
							} else if (err != null) {
								// A BadYWResultException means the server rejected the login. Any
								// other error, such as a missing JSON key or an I/O failure, is
								// reported as a server problem.
								if (err instanceof BadYWResultException) {
									Utils.toast(R.string.login_failed);
								} else {
									Utils.toast(R.string.bad_server);
								}
							} else {
								YWNetworkUtils.sftpURL = null;
								mainAct.mainPV.clearAndPush(new PageViewRootDisk());
							}
						}
					}

					public void runBack() {
						try {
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
							// The reply must be a JSON object holding "android", "userid" and
							// "username". getString throws on a missing key, and that is handled
							// by the catch below.
							String ret = YWNetworkUtils.doYWHttp("2001", json.toString());
							JSONObject json1 = new JSONObject(ret);
							String config = json1.getString("android");
							String userid = json1.getString("userid");
							String username = json1.getString("username");
							ui = new UserInfo();
							ui.password = pass;
							ui.loginName = name;
							ui.config = config;
							ui.userid = userid;
							ui.userName = username;
							ui.save();

							// An exception thrown here is caught like any other login error and
							// reported through err.
							YWFileManager.get().download(null);

							err = null;
						} catch (Exception e) {
							err = e;
							ui = null;
							MyLog.LOGE(e);
						}
					}
				});
			} else {
				// Both fields are required after trimming, so a name or password made only of
				// spaces is rejected.
				Utils.toast(R.string.tip_fill_name_pass);
			}
		}
	}
}
