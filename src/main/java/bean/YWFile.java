/*
 * Mutable form of one row in the transfer table, filled from a cursor by extract and written back
 * through YWDB.save. compareTo orders records by file_url alone.
 */
package bean;

import android.database.Cursor;

import java.io.File;

import mylib.app.MyLog;

public class YWFile implements Comparable<YWFile> {

	public String file_url;
	public String file_local_path;
	public FileOpStatus file_status;
	public long file_size;
	public int file_err_cnt;
	public long file_change_time;
	public String diskId;
	public String folderId;

	@Override
	public int compareTo(YWFile another) {
		return file_url.compareTo(another.file_url);
	}

	public static YWFile extract(Cursor c) {
		YWFile f = new YWFile();
		try {
			f.file_url = c.getString(0);
			f.file_local_path = c.getString(1);
			// Status is stored as its ordinal; an out-of-range number throws, which is logged and
			// makes extract return null.
			f.file_status = FileOpStatus.values()[c.getInt(2)];
			f.file_size = c.getLong(3);
			f.file_err_cnt = c.getInt(4);
			f.file_change_time = c.getLong(5);
			f.diskId = c.getString(6);
			f.folderId = c.getString(7);
		} catch (Exception e) {
			MyLog.LOGE(e);
			return null;
		}

		return f;
	}

	public String getName() {
		if (file_local_path == null) {
			return "";
		}

		// The name is the text after the last '/', so "/sd/a/b.txt" gives "b.txt" and a path with
		// no '/' gives an empty string.
		int idx = file_local_path.lastIndexOf('/');
		if (idx < 0) {
			return "";
		}

		return file_local_path.substring(idx + 1);
	}

	public String getExt() {
		if (file_local_path == null) {
			return "";
		}

		int idx = file_local_path.lastIndexOf('.');
		if (idx < 0) {
			return "";
		}

		return file_local_path.substring(idx + 1);
	}

	public long localFileSize() {
		File f = new File(file_local_path);
		// -1 marks an absent file, which keeps it apart from an existing empty file's 0.
		if (!f.exists())
			return -1;
		return f.length();
	}

	public void save() {
		YWDB.get().save(this);
	}

	/**
	 * Each constant carries a display text that getDesp returns.
	 */
	public static enum FileOpStatus {
		downloading("下载中"), uploading("上传中"), pend_downloading("等待下载中"), pend_uploading(
				"等待上传中");

		private final String desp;

		private FileOpStatus(String desp) {
			this.desp = desp;
		}

		public String getDesp() {
			return desp;
		}
	}
}
