package com.cloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.yw.clouddisk.TheApp;
import com.yw.clouddisk.YWUtils;

import java.io.File;

/**
 * Intents for local files.
 */
public class AndroidFileUtil {
	/**
	 * Views the local file through the app's FileProvider, with the MIME type of its name.
	 */
	public static Intent openFile(String filePath) {
		File f = new File(filePath);
		Uri uri = FileProvider.getUriForFile(TheApp.sInst, TheApp.sInst.getPackageName() + ".provider", f);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, YWUtils.getMIMEType(f.getName()));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
