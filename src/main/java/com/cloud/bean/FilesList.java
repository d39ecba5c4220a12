/*
 * Holds one listing with its folders ahead of its files, giving a single position index over both
 * lists.
 */
package com.cloud.bean;

import java.util.LinkedList;
import java.util.List;

public class FilesList {
    public final List<FolderItem> folders;
    public final List<FileItem>   files;

    public FilesList() {
        folders = new LinkedList<FolderItem>();
        files = new LinkedList<FileItem>();
    }

    public int getCount() {
        return folders.size() + files.size();
    }

    public IFileInfo getItem(int pos) {
        int folderSize = folders.size();
        int fileSize = files.size();
        if (pos >= folderSize + fileSize) {
            return null;
        }
        // Folders come first, then files. With 2 folders and 3 files, pos 3 gives files.get(1) and
        // pos 5 gives null; a negative pos throws.
        return pos >= folderSize ? files.get(pos - folderSize) : folders.get(pos);
    }
}
