/*
 * Adds the download, upload and file-manager events in YWEvents to the base class's event list,
 * with empty default handlers named like the enum constants.
 */
package com.yw.clouddisk;

import bean.YWFile;

import java.util.List;

import mylib.app.EventHandler;

public class YWEventHandler extends EventHandler {

	public enum YWEvents{
		onDownloadProgress, onUploadProgress, onDownloadError, onUploadError, onFileManagerChanged
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected List<Class<? extends Enum<?>>> getEventClass() {
		// Appends to the list the base class returns, so the base events stay registered alongside
		// YWEvents.
		List list = super.getEventClass();
		list.add(YWEvents.class);
		return list;
	}
	public void onFileManagerChanged() {
	}
	
	public void onDownloadError(YWFile file, Throwable error) {	}
	public void onUploadError(YWFile file, Throwable error) {	}

	public void onDownloadProgress(YWFile file, int progress) {}
	public void onUploadProgress(YWFile file, int progress) {}
	
}
