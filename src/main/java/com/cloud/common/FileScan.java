/*
 * Lists a local directory into FileItem records, with directories optionally included and
 * subdirectories optionally descended. There is no filter by file type. Entries come in listFiles
 * order, and each directory's item is placed before its contents.
 */
package com.cloud.common;

import com.cloud.bean.FileItem;

import java.io.File;
import java.util.ArrayList;

public class FileScan {
	public ArrayList<FileItem> getMusicListOnSys(File sourcePath, boolean includeDir, boolean recur){
		ArrayList<FileItem> data = new ArrayList<FileItem>();
		getFileList(sourcePath, data, includeDir, recur);
		return data;
	}
	
	private void getFileList(File sourcePath, ArrayList<FileItem> data, boolean includeDir, boolean recur){
		assert sourcePath.isDirectory();
		
		File[] files = sourcePath.listFiles();
		
		// Null when the path is not a readable directory; the list is then left unchanged.
		if(files == null)
			return;
		
		int pos = 0;
		FileItem item = null;
		String filepath = null;
		String filename = null;
		File oFile = null;
		while( pos < files.length ){
			oFile = files[pos];
			if (oFile.isDirectory()) {
				if (includeDir) {
					filepath = oFile.getAbsolutePath();
					// The name is the text after the last slash of the absolute path.
					filename = filepath.substring(filepath.lastIndexOf("/")+1);
					item = new FileItem(filename, null);
					item.absolutePath = filepath;
					item.isDir = true;
					data.add(item);
				}
				
				if (recur) getFileList(oFile, data, includeDir, recur);
			} else {
				filepath = oFile.getAbsolutePath();
				filename = filepath.substring(filepath.lastIndexOf("/")+1);
				item = new FileItem(filename, null);
				item.absolutePath = filepath;
				item.isDir = false;
				// Only files carry the path in fileMsg and a modification time.
				item.fileMsg = filepath;
				item.lastModified = oFile.lastModified();
				data.add(item);
			}
			pos++;
		}
	}
}
