/*
 * Wraps each operation of a SOAP 1.1 web service in a method that builds a ksoap2 request, posts
 * it to SERVICE_URL with HOST_URL plus the operation name as the SOAP action, and returns the
 * primitive reply as a string. Most operations send the password held in CloudUser.LOGIN_PASSWORD,
 * and getDiskPower also reads CloudUser.LOGIN_NAME, so those static fields must hold the logged-in
 * user's values first. Failures are caught and show up as an empty string, except in login, which
 * returns the error text; login, getFolderInfos and getFileInfos retry up to TRY_TIME times.
 * Callers judge the reply string, for example with isJSONArray or isJSONObj. The synchronous
 * methods block on the network, while initUploadFolderList and runInBack do their work on
 * background threads.
 */
package com.cloud.cloudservice;

import android.util.Base64;

import com.yw.clouddisk.TheApp;
import com.cloud.bean.CloudUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class YMServer {
	/** 服务器地址 */
	public static String HOST_URL = "http://cloud.example/";
	private static String SERVICE_URL = HOST_URL + "service/ClientWebService";
	/**
	 * Created lazily by getInstence; the URLs are static and shared, and only mUploadFolderList
	 * belongs to the instance.
	 */
	private static YMServer g_ymserver = null;
	/**
	 * Number of attempts in login, getFolderInfos and getFileInfos; every other call tries once.
	 */
	private final static int TRY_TIME = 3;
	private final static String NAMESPACE = "http://web.app.bzt.com";
	/**
	 * Written by GetUploadFolderInfosThread and read by other threads; volatile makes the newly
	 * assigned map reference visible to them.
	 */
	private volatile HashMap<String, String> mUploadFolderList;

	public static YMServer getInstence() {
		if (g_ymserver == null) {
			g_ymserver = new YMServer();
		}
		return g_ymserver;
	}

	/**
	 * An empty string is ignored. Otherwise a missing trailing slash is added, so a host ending in
	 * ':8080' becomes one ending in ':8080/', and SERVICE_URL is rebuilt from it. A null argument
	 * throws NullPointerException from equals.
	 */
	public static void setHostURL(String hosturl) {
		if (!hosturl.equals("")) {
			HOST_URL = hosturl;
			if (HOST_URL.charAt(HOST_URL.length() - 1) != '/')
				HOST_URL += '/';
			SERVICE_URL = HOST_URL + "service/ClientWebService";
		}
	}

	/**
	 * A cheap shape test on a reply. The empty string is rejected first so that charAt(0) cannot
	 * throw, the literal 'failure' reply is rejected next, and then only the first character is
	 * checked. So '[1,2]' gives true, ' [1]' with a leading space gives false, and a malformed
	 * '[x' still gives true, since nothing is parsed. A null argument throws.
	 */
	public static boolean isJSONArray(String strobjs) {
		if (!strobjs.equals("") && !strobjs.equals("failure") && strobjs.charAt(0) == '[')
			return true;
		else
			return false;
	}

	/**
	 * Same test as isJSONArray, but for a leading '{'.
	 */
	public static boolean isJSONObj(String strobj) {
		if (!strobj.equals("") && !strobj.equals("failure") && strobj.charAt(0) == '{')
			return true;
		else
			return false;
	}

	/**
	 * Sends the given credentials rather than the CloudUser fields, and stops at the first reply.
	 * After each failed attempt strResult holds the exception message, or toString when there is
	 * no message. After three failures the caller therefore gets that error text rather than an
	 * empty string, and can tell it from a real reply only by its content.
	 */
	public String login(String loginname, String password) {
		String strResult = "";
		final SoapObject rpc = new SoapObject(NAMESPACE, "login");

		rpc.addProperty("loginname", loginname);
		rpc.addProperty("password", password);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.bodyOut = rpc;
		// 设置与.NET提供的Web Service保持较好的兼容性
		envelope.dotNet = true;

		envelope.setOutputSoapObject(rpc);

		// The request goes to SERVICE_URL, and the SOAP action is HOST_URL plus the operation
		// name, so both follow setHostURL.
		HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
		ht.debug = true;

		SoapPrimitive oResponse;

		// The same envelope and transport are reused on every attempt, and break ends the loop on
		// the first reply.
		int nTryTime = 0;
		while (nTryTime < TRY_TIME) {
			nTryTime++;
			try {
				ht.call(HOST_URL + "login", envelope);// 调用
				// The cast expects a primitive reply. A complex reply throws ClassCastException,
				// and a null reply fails at toString; both count as a failed attempt.
				oResponse = (SoapPrimitive) envelope.getResponse();
				strResult = oResponse.toString();
				break;
			} catch (Exception e) {
				e.printStackTrace();
				if (e.getMessage() != null)
					strResult = e.getMessage().toString();
				else
					strResult = e.toString();
			}
		}
		return strResult;
	}

	/**
	 * Makes a single attempt and sends whatever CloudUser.LOGIN_PASSWORD holds. Any exception
	 * leaves the result as the empty string.
	 */
	public String getDiskInfos(String loginname) {
		String result = "";
		try {
			final SoapObject rpc = new SoapObject(NAMESPACE, "getDiskInfos");
			rpc.addProperty("loginname", loginname);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "getDiskInfos", envelope);
			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 获取文件夹列表
	public String getFolderInfos(String loginname, String diskid, String parentid) {
		// Lists the child folders of parentid on diskid, with up to TRY_TIME attempts. Unlike
		// login, the catch only logs, so three failures return the empty string.
		String result = "";
		final SoapObject rpc = new SoapObject(NAMESPACE, "getFolderInfos");

		rpc.addProperty("loginname", loginname);
		rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);
		rpc.addProperty("diskid", diskid);
		rpc.addProperty("parentid", parentid);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.bodyOut = rpc;
		// 设置与.NET提供的Web Service保持较好的兼容性
		envelope.dotNet = true;

		envelope.setOutputSoapObject(rpc);

		HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
		ht.debug = true;

		SoapPrimitive oResponse;
		int nTryTime = 0;
		while (nTryTime < TRY_TIME) {
			nTryTime++;
			try {
				ht.call(HOST_URL + "getFolderInfos", envelope);// 调用

				oResponse = (SoapPrimitive) envelope.getResponse();
				result = oResponse.toString();
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 获取文件列表
	public String getFileInfos(String loginname, String diskid, String folderid) {
		// Uses the same retry pattern as getFolderInfos but catches Throwable, so errors as well
		// as exceptions just lead to another attempt.
		String result = "";
		final SoapObject rpc = new SoapObject(NAMESPACE, "getFileInfos");

		rpc.addProperty("loginname", loginname);
		rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);
		rpc.addProperty("diskid", diskid);
		rpc.addProperty("folderid", folderid);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.bodyOut = rpc;
		// 设置与.NET提供的Web Service保持较好的兼容性
		envelope.dotNet = true;

		envelope.setOutputSoapObject(rpc);

		HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
		ht.debug = true;

		SoapPrimitive oResponse;

		int nTryTime = 0;
		while (nTryTime < TRY_TIME) {
			nTryTime++;
			try {
				ht.call(HOST_URL + "getFileInfos", envelope);// 调用

				oResponse = (SoapPrimitive) envelope.getResponse();
				result = oResponse.toString();
				break;
			} catch (final Throwable e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 获取文件夹详细信息
	public String getFolderInfo(String loginname, String folderid) {
		// Makes a single attempt for one folder's details and returns an empty string on any
		// exception.
		String result = "";

		try {
			final SoapObject rpc = new SoapObject(NAMESPACE, "getFolderInfo");

			rpc.addProperty("loginname", loginname);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);
			rpc.addProperty("folderid", folderid);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "getFolderInfo", envelope);// 调用

			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 获取未读消息数量
	public String getUnReadMsgNum(String loginname) {
		// The local namespace and methodname only feed the SoapObject, while the SOAP action
		// string is written out separately below, so renaming the operation means changing both.
		String result = "";
		String namespace = NAMESPACE;
		String methodname = "getUnReadMsgNum";

		try {
			final SoapObject rpc = new SoapObject(namespace, methodname);

			rpc.addProperty("loginname", loginname);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "getUnReadMsgNum", envelope);// 调用

			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 获取消息查看URL地址
	public String getMessageURL(String loginname) {
		String result = "";

		try {
			final SoapObject rpc = new SoapObject(NAMESPACE, "getMessageURL");

			rpc.addProperty("loginname", loginname);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "getMessageURL", envelope);// 调用

			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The only operation here that sends no properties at all, not even credentials.
	 */
	public String getFtpInfo() {
		String result = "";

		try {
			final SoapObject rpc = new SoapObject(NAMESPACE, "getFtpInfo");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "getFtpInfo", envelope);// 调用

			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String updateFilename(String loginname, String fileid, String filename) {
		String result = "";

		try {
			final SoapObject rpc = new SoapObject(NAMESPACE, "updateFilename");

			rpc.addProperty("loginname", loginname);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);
			rpc.addProperty("fileid", fileid);

			// Unlike addFolder and addFile, the new name is sent as plain text, not as GBK bytes
			// encoded in Base64.
			String strFileName = filename;
			rpc.addProperty("filename", strFileName);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "updateFilename", envelope);// 调用

			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 新建文件夹
	public String addFolder(String loginname, String diskid, String folderid, String foldername) {
		String result = "";
		try {

			final SoapObject rpc = new SoapObject(NAMESPACE, "addFolder");

			rpc.addProperty("loginname", loginname);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);
			rpc.addProperty("diskid", diskid);
			// An empty folderid is replaced by '0' before sending; any other value goes out
			// unchanged.
			if (folderid.equals(""))
				rpc.addProperty("folderid", "0");
			else
				rpc.addProperty("folderid", folderid);
			String strFoldername = foldername;
			// The name becomes GBK bytes and then Base64 text. If the GBK charset is missing, the
			// UnsupportedEncodingException is caught below, and the method returns an empty string
			// without sending a request.
			strFoldername = Base64.encodeToString(strFoldername.getBytes("GBK"), Base64.DEFAULT);
			rpc.addProperty("foldername", strFoldername);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "addFolder", envelope);// 调用

			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 上传文件
	public String addFile(String loginname, String diskid, String folderid, String filename, String filetype,
			String savepath, long filesize, String md5, String needcheck) {
		// Sends only file metadata (name, type, save path, size, MD5 and needcheck flag) and no
		// file content. The filename gets the same GBK and Base64 encoding as in addFolder, and an
		// empty folderid again becomes '0'.
		String result = "";

		try {
			final SoapObject rpc = new SoapObject(NAMESPACE, "addFile");

			rpc.addProperty("loginname", loginname);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);
			rpc.addProperty("diskid", diskid);
			if (folderid.equals(""))
				rpc.addProperty("folderid", "0");
			else rpc.addProperty("folderid", folderid);
			String strFileName = filename;
			strFileName = Base64.encodeToString(strFileName.getBytes("GBK"), Base64.DEFAULT);
			rpc.addProperty("filename", strFileName);
			rpc.addProperty("filetype", filetype);
			rpc.addProperty("savepath", savepath);
			rpc.addProperty("filesize", filesize);
			rpc.addProperty("md5", md5);
			rpc.addProperty("needcheck", needcheck);
			// cover is always sent as '0', and callers have no parameter to change it.
			rpc.addProperty("cover", "0");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "addFile", envelope);// 调用

			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 删除文件
	public String delFile(String loginname, String fileid) {
		// Single attempt; the reply string is returned as is, or an empty string on any exception.
		String result = "";

		try {
			final SoapObject rpc = new SoapObject(NAMESPACE, "delFile");

			rpc.addProperty("loginname", loginname);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);
			rpc.addProperty("fileid", fileid);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "delFile", envelope);// 调用

			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 获取云盘文件操作权限
	public String getDiskPower(String diskid, String folderid) {
		// Takes the login name from CloudUser.LOGIN_NAME rather than from a parameter.
		String result = "";

		// An empty folderid becomes '0'. This check runs before the try block, so a null folderid
		// throws NullPointerException to the caller instead of giving an empty result.
		if (folderid.isEmpty())
			folderid = "0";
		try {
			final SoapObject rpc = new SoapObject(NAMESPACE, "getDiskPower");

			rpc.addProperty("loginname", CloudUser.LOGIN_NAME);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);
			rpc.addProperty("diskid", diskid);
			rpc.addProperty("folderid", folderid);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "getDiskPower", envelope);// 调用

			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 获取操作文件夹列表
	public String getUploadFolderInfos(String loginname) {
		// Calls the same remote getFolderInfos operation as getFolderInfos, but with only the
		// credentials, no disk or parent id, and a single attempt. Its reply feeds
		// GetUploadFolderInfosThread.
		String result = "";
		String namespace = NAMESPACE;
		String methodname = "getFolderInfos";

		try {
			final SoapObject rpc = new SoapObject(namespace, methodname);

			rpc.addProperty("loginname", loginname);
			rpc.addProperty("password", CloudUser.LOGIN_PASSWORD);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = rpc;
			// 设置与.NET提供的Web Service保持较好的兼容性
			envelope.dotNet = true;

			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;

			SoapPrimitive oResponse;

			ht.call(HOST_URL + "getFolderInfos", envelope);// 调用
			oResponse = (SoapPrimitive) envelope.getResponse();
			result = oResponse.toString();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Starts a fetch only while no map is stored, so each call made before a fetch succeeds starts
	 * its own thread.
	 */
	public void initUploadFolderList(String loginname) {
		if (mUploadFolderList == null)
			new GetUploadFolderInfosThread(loginname).start();
	}

	/**
	 * Once the map is loaded, returns the shared map itself, so changes made by callers affect the
	 * cached data. Before that it returns a fresh empty map, so the result is never null.
	 */
	public HashMap<String, String> getUploadFolderList() {
		if (mUploadFolderList != null)
			return mUploadFolderList;
		else return new HashMap<String, String>();
	}

	/**
	 * Runs the blocking getUploadFolderInfos request away from the caller's thread and publishes
	 * the result as a folder id to name map.
	 */
	private class GetUploadFolderInfosThread extends Thread {
		String mLoginName;

		public GetUploadFolderInfosThread(String loginname) {
			mLoginName = loginname;
		}

		@Override
		public void run() {
			String strResult = getUploadFolderInfos(mLoginName);
			// A reply that is not array-shaped, such as an empty or 'failure' string, is dropped.
			// mUploadFolderList then stays null, so a later initUploadFolderList call tries again.
			boolean bIsArray = isJSONArray(strResult);
			try {
				if (bIsArray) {
					JSONArray jsonfolders = new JSONArray(strResult);
					JSONObject jsonfolder;
					// The map is filled completely before it is assigned, so readers of the
					// volatile field never see a partial list. If a folderid appears twice, the
					// last name read wins.
					HashMap<String, String> folders = new HashMap<String, String>();
					for (int i = 0; i < jsonfolders.length(); i++) {
						jsonfolder = (JSONObject) jsonfolders.opt(i);
						folders.put(jsonfolder.getString("folderid"),
								jsonfolder.getString("foldername"));
					}
					mUploadFolderList = folders;
				}

			} catch (JSONException e) {
				// A missing folderid or foldername key throws JSONException before the assignment,
				// so the earlier value of mUploadFolderList is kept.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs any operation on a new thread. actionName names the SOAP method, url is appended to
	 * HOST_URL as the SOAP action, and each entry of paras becomes a property, with none when
	 * paras is null. The runner is filled in and then posted to TheApp.sHandler on success and on
	 * failure alike, so its run method learns the outcome through isOK.
	 */
	public void runInBack(final String url, final String actionName, final Map<String, String> paras,
			final ResultRunner result) {
		new Thread() {
			@Override
			public void run() {
				try {
					final SoapObject rpc = new SoapObject(NAMESPACE, actionName);

					if (paras != null) {
						for (String key : paras.keySet())
							rpc.addProperty(key, paras.get(key));
					}

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

					envelope.bodyOut = rpc;
					// 设置与.NET提供的Web Service保持较好的兼容性
					envelope.dotNet = true;

					envelope.setOutputSoapObject(rpc);

					HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
					ht.debug = true;

					ht.call(HOST_URL + url, envelope);// 调用

					result.soap = (SoapPrimitive) envelope.getResponse();
					result.result = result.soap.toString();
					// Clearing exception matters when a runner is reused after a failed call,
					// because isOK would otherwise stay false.
					result.exception = null;
				} catch (final Throwable e) {
					// On failure, result and soap keep what they held before, which is null for a
					// fresh runner.
					result.exception = e;
				}
				// This post sits outside the try block, so it happens once for each runInBack
				// call, whatever the outcome.
				TheApp.sHandler.post(result);
			}
		}.start();
	}

	/**
	 * Carries the outcome of runInBack to the code in run. isOK is only meaningful once the runner
	 * has been posted, because exception is also null before the call ends.
	 */
	public static abstract class ResultRunner implements Runnable {
		public String result;
		public SoapPrimitive soap;
		public Throwable exception;

		public boolean isOK() {
			return exception == null;
		}
	}
}
