/*
 * Exposes folders, then files, as one flat index range.
 */
package bean;

import java.util.LinkedList;
import java.util.List;

public class FilesList {
	public final List<FolderItem> folders = new LinkedList<FolderItem>();
	public final List<FileItem> files = new LinkedList<FileItem>();

	public int getCount() {
		return folders.size() + files.size();
	}

	public IFileInfo getItem(int index) {
		IFileInfo f = null;
		int folderCount = folders.size();
		// An index at or past the total returns null; with 2 folders and 3 files, index 3 maps to
		// files.get(1).
		if (index >= (files.size() + folderCount))
			return f;

		if (index >= folderCount)
			f = files.get(index - folderCount);
		else
			f = folders.get(index);
		return f;
	}
}
