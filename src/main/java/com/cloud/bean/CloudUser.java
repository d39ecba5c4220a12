/*
 * Holds process-wide login state and constants, and builds the per-user data folder path from
 * external storage, the app root folder and the login name.
 */
package com.cloud.bean;

import android.os.Environment;

public class CloudUser {
    /**程序是否展示发现功能**/
    public final static boolean SHOW_FIND_FRAGMENT = false;
    /**保存登录信息的配置信息**/
    public final static String SP_LOGINCONFIG = "ymcloud_login_config";
    /**应用数据根目录名**/
	public final static String APP_DATA_ROOT_PATH = "YWCloud";
	/**用户名*/
	public static String LOGIN_NAME = "";
	/**密码*/
	public static String LOGIN_PASSWORD;
	/**获取用户文件目录**/
	public static String getUserDataDir(){
		// The path is rebuilt on each call, so it follows later changes to LOGIN_NAME, and it has
		// no trailing slash.
		StringBuilder builder = new StringBuilder();
		builder.append(Environment.getExternalStorageDirectory().toString());
		builder.append("/");
		builder.append(APP_DATA_ROOT_PATH);
		builder.append("/");
		builder.append(LOGIN_NAME);
		return builder.toString();
	}
}
