/*
 * Collects an account and password, logs in through YMServer on a background thread and, when the
 * server answers, opens MainActivity. onCreate restores the last login name and the server address
 * from the "ymcloud_login_config" preferences. enter starts the login thread, which posts its
 * result string to mMainHandler on the main thread. The handler acts only while mDialog is set, so
 * a reply counts only after enter has shown the dialog. On success the handler fills CloudUser's
 * static login fields, clears FileItem.root, saves the login name and removes any stored password
 * for that name.
 */
package com.cloud.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cloud.bean.CloudUser;
import com.cloud.bean.FileItem;
import com.cloud.cloudservice.YMServer;
import com.yw.clouddisk.MainActivity;
import com.yw.clouddisk.R;

/**
 *@describe 登录Activity，用于登录、保存配置
 */
public class LoginActivity extends Activity {

	private EditText mEditTextAccount;
	private EditText mEditTextPassword;
	private ProgressDialog mDialog;
	private Button mButtonShowPassword;
	/**
	 * True while the password is shown as plain text; showPassword flips this flag and the
	 * transformation together.
	 */
	private boolean mShowPassword;
	/**
	 * Created in onCreate on the main thread, so messages that the login thread in enter sends are
	 * handled on the main thread.
	 */
	private Handler mMainHandler;

	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
				.detectNetwork().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects().penaltyLog().build());

		mEditTextAccount = (EditText) findViewById(R.id.edt_account);
		mEditTextPassword = (EditText) findViewById(R.id.edt_password);
		mButtonShowPassword = (Button) findViewById(R.id.btn_showpassword);

		//读取最后1个登陆成功的用户名；密码不再保存，只读出旧版本留下的
		SharedPreferences config = getSharedPreferences("ymcloud_login_config", 0);
		String strLastUserName = config.getString("loginname", "");
		// Uses the saved "hosturl" if there is one, and falls back to the current
		// YMServer.HOST_URL otherwise.
		YMServer.setHostURL(config.getString("hosturl", YMServer.HOST_URL));
		mEditTextAccount.setText(strLastUserName);
		String strPassword = "";
		if (!strLastUserName.equals("")) {
			// The key is per user: for "alice" it is "alice_password". A non-empty value here
			// starts an automatic login at the end of onCreate.
			strPassword = config.getString(strLastUserName + "_password", "");
			mEditTextPassword.setText(strPassword);
			mEditTextPassword.setFocusable(true);
			mEditTextPassword.setFocusableInTouchMode(true);
			mEditTextPassword.requestFocus();
			mEditTextPassword.requestFocusFromTouch();
		}
		mShowPassword = false;
		mEditTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

		//创建Hander，用于处理服务返回数据
		mMainHandler = new Handler() {
			@SuppressLint("CommitPrefEdits") @Override
			public void handleMessage(Message msg) {
				try {
					// A null mDialog means no login is pending or the reply was already handled,
					// so the message is ignored.
					if (mDialog != null) {
						mDialog.cancel();
						mDialog = null;
						String strResult = msg.getData().getString("result");
						// "success" and "failure" are the two known results; any other text is
						// shown to the user as it is.
						if (strResult.equals("success")) {
							CloudUser.LOGIN_NAME = mEditTextAccount.getText().toString();
							CloudUser.LOGIN_PASSWORD = mEditTextPassword.getText().toString();
							// Drops whatever tree FileItem.root held, so nothing from an earlier
							// session is kept.
							FileItem.root = null;

							//成功登录后保存用户名，密码不以明文保存，旧的也删去
							String strLoginName = mEditTextAccount.getText().toString();
							SharedPreferences.Editor configEditor = getSharedPreferences("ymcloud_login_config", 0).edit();
							configEditor.putString("loginname", strLoginName);
							// Removes the per-user password key after a successful login, and
							// commit writes it before finish() ends the activity.
							configEditor.remove(strLoginName + "_password");
							configEditor.commit();

							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						} else if (strResult.equals("failure")) {
							Toast.makeText(LoginActivity.this, R.string.msg_loginfailure, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(LoginActivity.this, strResult, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		// enter(null) works here because enter never reads its view argument.
		if (!strPassword.equals("")) {
			enter(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//登陆
	public void enter(View view) {
		final String strAccount = mEditTextAccount.getText().toString();
		final String strPassword = mEditTextPassword.getText().toString();
		// If either field is empty, nothing happens: no dialog is shown and mDialog keeps its old
		// value.
		if (!TextUtils.isEmpty(strAccount) && !TextUtils.isEmpty(strPassword)) {
			mDialog = ProgressDialog.show(LoginActivity.this, "", "正在登录请稍后...");
			new Thread() {
				@Override
				public void run() {
					// Runs off the main thread because login talks to the server; the result goes
					// back in the message bundle under "result".
					String strResult = YMServer.getInstence().login(strAccount, strPassword);
					Message msg = new Message();
					msg.getData().putString("result", strResult);
					mMainHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	//服务器设置，保存服务器地址到SharedPreferences，供下次直接打开直接连接到服务器
	EditText etInput;
	/**
	 * Shows a dialog filled with the current host. Cancel does nothing; OK applies the typed text
	 * and saves it as "hosturl" for the next start.
	 */
	public void onServerSettingClick(View view) {
		AlertDialog.Builder dlgServerSetting = new AlertDialog.Builder(this);
		dlgServerSetting.setTitle("请输入服务器地址");
		dlgServerSetting.setIcon(android.R.drawable.ic_dialog_info);
		etInput = new EditText(this);
		etInput.setText(YMServer.HOST_URL);
		dlgServerSetting.setView(etInput);

		DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
			@SuppressLint("CommitPrefEdits") @Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor configEditor = getSharedPreferences("ymcloud_login_config", 0).edit();
				YMServer.setHostURL(etInput.getText().toString());
				// Saves HOST_URL after setHostURL rather than the raw input, so the stored value
				// is exactly what setHostURL produced.
				configEditor.putString("hosturl", YMServer.HOST_URL);
				configEditor.commit();
			}
		};
		dlgServerSetting.setPositiveButton("确定", onOkClick);
		dlgServerSetting.setNegativeButton("取消", null);
		dlgServerSetting.show();
	}

	//显示\隐藏密码
	public void showPassword(View view) {
		// Each tap flips the state, and the button label then names the action the next tap will
		// take.
		mShowPassword = !mShowPassword;
		if (!mShowPassword) {
			mEditTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			mButtonShowPassword.setText(R.string.btn_showpassword);
		} else {
			mEditTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			mButtonShowPassword.setText(R.string.btn_hidepassword);
		}
	}
}
