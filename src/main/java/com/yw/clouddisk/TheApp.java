/*
 * Application class that restores the server address from SPUtils on start, falling back to a
 * default, then starts a file download pass and sets up the shared ImageLoader with memory and
 * disk caching. It starts another download pass on each connectivity change broadcast and names
 * YWEventHandler as the event handler class.
 */
package com.yw.clouddisk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import mylib.app.AndroidApp;
import mylib.app.EventHandler;
import mylib.utils.SPUtils;
import mylib.utils.YWNetworkUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class TheApp extends AndroidApp {

	@Override
	public void onCreate() {
		super.onCreate();
		// Reads the same "server" key that PageViewLogin's server dialog writes, before the first
		// download pass.
		YWNetworkUtils.serverHost = SPUtils.get().getString("server");
		if(TextUtils.isEmpty(YWNetworkUtils.serverHost)){
			YWNetworkUtils.serverHost = "http://www.clouddisk.example";
		}
		YWFileManager.get().download(null);
		
		// The isInited check keeps the shared ImageLoader from being initialised a second time in
		// the same process.
		if (!ImageLoader.getInstance().isInited()) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.cacheInMemory(true).cacheOnDisk(true);
			ImageLoaderConfiguration.Builder c = new ImageLoaderConfiguration.Builder(this);
			c.defaultDisplayImageOptions(builder.build());
			ImageLoader.getInstance().init(c.build());
		}
	}
	
	@Override
	public int getAppIconRes() {
		return R.drawable.ic_launcher;
	}

	@Override
	public int getAppNameRes() {
		return R.string.app_name;
	}

	@Override
	public int getAppID() {
		return 0;
	}

	@Override
	public String getChannel() {
		return "default";
	}

	@Override
	public Class<? extends EventHandler> getEventHandlerClass() {
		return YWEventHandler.class;
	}
	
	@Override
	protected void handleBroadcastIntent(Context context, Intent intent) {
		super.handleBroadcastIntent(context, intent);
		// A connectivity change starts another download pass; other broadcasts get only the base
		// handling.
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){			
			YWFileManager.get().download(null);
		}
	}

	@Override
	protected void onUpdate(int oldVer, int nowVer)  {
		
	}
}
