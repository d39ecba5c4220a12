/*
 * Keeps a local SQLite table of file transfer records keyed by file URL, reached through a lazily
 * created singleton. get builds a SQLiteOpenHelper whose create and upgrade callbacks route back
 * into this object, so a subclass can override onCreate, onUpgrade and getDBVersion. Rows are
 * written with addNew and save and read back as YWFile through YWFile.extract. Status is stored as
 * the FileOpStatus ordinal, so the enum order must stay fixed.
 */
package bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.yw.clouddisk.YWEventHandler;

import java.util.LinkedList;
import java.util.List;

import mylib.app.AndroidApp;
import mylib.app.EventHandler;
import mylib.app.MyLog;
import mylib.utils.Utils;

public class YWDB {
	protected SQLiteOpenHelper mDBHelper;
	private static YWDB sInst;
	private static final String TABLE_YW_FILES = "yw_files";
	public static final String DB_NAME = "ywcloud.db";
	public static final int DB_VERSION = 2;

	/**
	 * Column order matters because YWFile.extract reads "select *" rows by index 0 to 7 in exactly
	 * this order.
	 */
	private static final String SQL_YW_FILES = "create table if not exists "
			+ TABLE_YW_FILES + " (" + "file_url text primary key, "
			+ "file_local_path text, file_status int not null, "
			+ "file_size int not null, file_err_cnt int not null default 0, "
			+ "file_change_time int not null, file_diskid text, "
			+ "file_folderid text" + " );";

	protected YWDB() {
	}

	public static YWDB get() {
		if (sInst == null) {
			try {
				sInst = new YWDB();
				// sInst is assigned before the helper so the anonymous callbacks, which
				// SQLiteOpenHelper runs when a database is opened, can reach it; getDBVersion is
				// overridable, so a subclass can change the version.
				sInst.mDBHelper = new SQLiteOpenHelper(AndroidApp.sInst,
						DB_NAME, null, sInst.getDBVersion()) {

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion,
							int newVersion) {
						sInst.onUpgrade(db, oldVersion, newVersion);
					}

					@Override
					public void onCreate(SQLiteDatabase db) {
						sInst.onCreate(db);
					}
				};
			} catch (Exception e) {
				MyLog.LOGE(e);
			}

		}

		return sInst;
	}

	protected void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_YW_FILES);
	}

	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Going from version 1 to 2 drops the table and recreates it, which discards all stored
		// records.
		if (newVersion >= 2 && oldVersion < 2) {
			db.execSQL("drop table " + TABLE_YW_FILES);
			onCreate(db);
		}

	}

	public List<YWFile> getFileList() {
		Cursor c = null;
		List<YWFile> ret;
		SQLiteDatabase db = mDBHelper.getReadableDatabase();

		ret = new LinkedList<YWFile>();

		try {
			// Newest changes come first; any read error is swallowed, and the rows read so far are
			// returned.
			c = db.rawQuery("select * from " + TABLE_YW_FILES
					+ " order by file_change_time desc", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				YWFile yf = YWFile.extract(c);
				ret.add(yf);
				c.moveToNext();
			}
		} catch (Throwable e) {
		} finally {
			Utils.close(c);
		}

		return ret;
	}

	/**
	 * save only updates an existing row matched by file_url, so nothing is written unless addNew
	 * ran first; file_change_time is always reset to now.
	 */
	public void save(YWFile f) {
		if (f == null)
			return;

		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.execSQL("update " + TABLE_YW_FILES
				+ " set file_local_path=?, file_status=?, file_size=?, "
				+ "file_err_cnt=?, file_change_time=?, file_diskid=?, file_folderid=? "
				+ " where file_url=?",
				new Object[] { f.file_local_path, f.file_status.ordinal(),
						f.file_size, f.file_err_cnt,
						System.currentTimeMillis(), f.diskId, f.folderId,
						f.file_url });
	}

	public void addNew(YWFile f) {
		if (f == null)
			return;

		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		// "insert or ignore" leaves an existing row with the same file_url untouched, so adding a
		// duplicate URL does nothing.
		db.execSQL("insert or ignore into "
				+ TABLE_YW_FILES
				+ "(file_url, file_local_path, file_status, file_size, "
				+ "file_err_cnt, file_change_time, file_diskid, file_folderid) "
				+ "values(?,?,?,?,?,?,?,?)", new Object[] { f.file_url,
				f.file_local_path, f.file_status.ordinal(), f.file_size,
				f.file_err_cnt, System.currentTimeMillis(), f.diskId,
				f.folderId });
	}

	/**
	 * Counts rows for this path that are uploading or waiting to upload; true when there is any.
	 */
	public boolean isUploading(String localPath) {
		// A null or empty path returns false without touching the database.
		if (TextUtils.isEmpty(localPath)) {
			return false;
		}

		boolean ret = false;
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from " + TABLE_YW_FILES
				+ " where file_local_path=?" + " and (file_status="
				+ YWFile.FileOpStatus.uploading.ordinal() + " or file_status="
				+ YWFile.FileOpStatus.pend_uploading.ordinal() + ")",
				new String[] { localPath });
		try {
			if (c != null && c.moveToFirst()) {
				int count = c.getInt(0);
				if (count >= 1) {
					ret = true;
				}
			}
		} catch (Exception e) {
		} finally {
			Utils.close(c);
		}

		return ret;
	}

	public void remove(YWFile f) {
		if (f == null)
			return;

		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.execSQL("delete from " + TABLE_YW_FILES + " where file_url=?",
				new Object[] { f.file_url });

		// Deleting notifies onFileManagerChanged listeners; save and addNew send no such event.
		EventHandler.notifyEvent(YWEventHandler.YWEvents.onFileManagerChanged);
	}

	public YWFile get1File() {
		Cursor c = null;
		SQLiteDatabase db = mDBHelper.getReadableDatabase();

		YWFile ret = null;
		try {
			// Returns the most recently changed record, or null when the table is empty or the
			// read fails.
			c = db.rawQuery("select * from " + TABLE_YW_FILES
					+ " order by file_change_time desc limit 1", null);
			c.moveToFirst();
			if (c.isAfterLast())
				return null;

			ret = YWFile.extract(c);
		} catch (Throwable e) {
			return null;
		} finally {
			Utils.close(c);
		}

		return ret;
	}

	protected int getDBVersion() {
		return DB_VERSION;
	}
}
