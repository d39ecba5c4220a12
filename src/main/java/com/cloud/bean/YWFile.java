/*
 * Tracks one file queued for upload or download: its URL, local path, status, size, error count
 * and change time, tied to a disk and folder. Records are written to the database through YWDB by
 * save and read back by extract, which takes a row's columns by position. Records sort by URL.
 */
package com.cloud.bean;

import android.database.Cursor;

import java.io.File;

import mylib.app.MyLog;

public class YWFile implements Comparable<YWFile> {


    /**
     * 文件的上传/下载状态
     */
    public enum FileOpStatus {

        downloading("下载中"),

        uploading("上传中"),

        pend_downloading("等待下载中"),

        pend_uploading("等待上传中");

        private final String desp;

        FileOpStatus(String desp) {
            this.desp = desp;
        }

        public String getDesp() {
            return desp;
        }
    }

    public String       file_url;
    /**
     * 本地路径包含文件的名称,如果本地名称改变则应该同步更改
     */
    public String       file_local_path;
    public FileOpStatus file_status;
    public long         file_size;
    public int          file_err_cnt;
    public long         file_change_time;
    public String       diskId;
    public String       folderId;

    @Override
    public int compareTo(YWFile another) {
        // Orders by file_url alone, so two records with the same URL compare as equal.
        return this.file_url.compareTo(another.file_url);
    }

    public String getName() {
        String name;

        if (this.file_local_path == null) {
            name = "";
        } else {
            // Takes the text after the last '/', so "/a/b/c.txt" gives "c.txt". A path with no
            // slash gives "", not the whole path.
            int idx = this.file_local_path.lastIndexOf('/');
            name = (idx < 0) ? "" : this.file_local_path.substring(idx + 1);
        }

        return name;
    }

    public String getExt() {
        String ext;

        if (this.file_local_path == null) {
            ext = "";
        } else {
            // Searches the whole path for the last '.', so "/a/c.tar.gz" gives "gz" and a path
            // with no dot gives "".
            int idx = this.file_local_path.lastIndexOf('.');
            ext = (idx < 0) ? "" : this.file_local_path.substring(idx + 1);
        }

        return ext;
    }

    /**
     * 本地文件的大小, 文件不存在时返回 -1
     */
    public long localFileSize() {
        // The path is used as stored, so it has to be set before this is called.
        File f = new File(this.file_local_path);
        return !f.exists() ? -1 : f.length();
    }

    public void save() {
        YWDB.get().save(this);
    }

    /**
     * Columns must come in this order: url, local path, status ordinal, size, error count, change
     * time, disk id, folder id. Any failure, such as an unknown status ordinal, is logged and
     * returns null instead of a half-filled record.
     */
    public static YWFile extract(Cursor cursor) {
        YWFile f = new YWFile();
        try {
            int i = 0;

            f.file_url         = cursor.getString(i++);
            f.file_local_path  = cursor.getString(i++);
            // Status is stored as the enum's ordinal, so reordering or inserting FileOpStatus
            // constants changes what stored rows mean.
            f.file_status      = FileOpStatus.values()[cursor.getInt(i++)];
            f.file_size        = cursor.getLong(i++);
            f.file_err_cnt     = cursor.getInt(i++);
            f.file_change_time = cursor.getLong(i++);
            f.diskId           = cursor.getString(i++);
            f.folderId         = cursor.getString(i++);
        } catch (Exception e) {
            MyLog.LOGE(e);
            f = null;
        }
        return f;
    }
}
