/*
 * Adds the app's file events to the base EventHandler: transfer progress, transfer errors and file
 * manager changes. getEventClass adds YWEvents to the base list. Each constant has an empty method
 * of the same name as its default.
 */
package com.cloud;

import bean.YWFile;

import java.util.List;

import mylib.app.EventHandler;

public class YWEventHandler extends EventHandler {
	public static enum YWEvents {
		onDownloadProgress, onUploadProgress, onDownloadError, onUploadError, onFileManagerChanged
	}

	@Override
	protected List<Class<? extends Enum<?>>> getEventClass() {
		// The YWEvents class is appended to the list returned by super, which therefore must be
		// mutable.
		List<Class<? extends Enum<?>>> ret = super.getEventClass();
		ret.add(YWEvents.class);
		return ret;
	}

	public void onDownloadProgress(YWFile fi, int progress) {

	}

	public void onUploadProgress(YWFile f, int progress) {
	}

	public void onDownloadError(YWFile fi, Throwable t) {
	}

	public void onUploadError(YWFile f, Throwable t) {
	}

	public void onFileManagerChanged() {

	}
}
