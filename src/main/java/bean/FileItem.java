/*
 * Represents one remote file parsed from server JSON and implements IFileInfo so it can be listed
 * next to folders. parse rejects names that could step outside a folder before the constructor
 * joins the name onto a local path under YWFileManager.rootDir. isDownloaded then compares that
 * local file's length with the size the server reported.
 */
package bean;

import com.yw.clouddisk.YWFileManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileItem extends BaseBean implements IFileInfo {
	public final String fileid;
	public final String filename;
	public final String versionuuid;
	public final String icon;
	public final long filesize;
	public final String createdate;
	public final String filepath;
	public final String fileurl;
	public final String filetype;
	public final String fileext;
	public final String userid;
	public final String username;
	public final String folderid;
	public final String diskid;
	public final String md5;
	public final String state;
	public final String localPath;

	private FileItem(String fileid, String filename, String versionuuid,
			String icon, long filesize, String createdate, String filepath,
			String fileurl, String filetype, String fileext, String userid,
			String username, String folderid, String diskid, String md5,
			String state, String localpath) {
		super();
		this.fileid = fileid;
		this.filename = filename;
		this.versionuuid = versionuuid;
		this.icon = icon;
		this.filesize = filesize;
		this.createdate = createdate;
		this.filepath = filepath;
		// Collapses every doubled "file/file/" segment in the server URL into a single "file/".
		this.fileurl = fileurl.replace("file/file/", "file/");
		this.filetype = filetype;
		this.fileext = fileext;
		this.userid = userid;
		this.username = username;
		this.folderid = folderid;
		this.diskid = diskid;
		this.md5 = md5;
		this.state = state;

		// get() is called before the static rootDir is read; for example, localpath "docs" and
		// filename "a.pdf" give rootDir + "docs/a.pdf".
		YWFileManager.get();
		this.localPath = YWFileManager.rootDir + localpath + "/"
				+ filename;
	}

	public static FileItem parse(JSONObject jo, String localPath)
			throws JSONException {
		String filename = jo.getString("filename");
		// The name is checked before use because it becomes the last segment of a local file path.
		if (!isPlainName(filename))
			throw new JSONException("invalid filename: " + filename);

		return new FileItem(jo.getString("fileid"), filename,
				jo.getString("versionuuid"), jo.getString("icon"),
				jo.getLong("filesize"), jo.getString("createdate"),
				jo.getString("filepath"), jo.getString("fileurl"),
				jo.getString("filetype"), jo.getString("fileext"),
				jo.getString("userid"), jo.getString("username"),
				jo.getString("folderid"), jo.getString("diskid"),
				jo.getString("md5"), jo.getString("state"), localPath);
	}

	/**
	 * Accepts a non-empty name with no '/', backslash or NUL character that is not "." or "..", so
	 * "a.txt" passes while "../a" and ".." fail.
	 */
	private static boolean isPlainName(String name) {
		return name.length() > 0 && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& !name.equals(".") && !name.equals("..");
	}

	@Override
	public String getName() {
		return filename;
	}

	@Override
	public String getId() {
		return fileid;
	}

	@Override
	public String getDiskId() {
		return diskid;
	}

	@Override
	public String getParentId() {
		return folderid;
	}

	@Override
	public long getFileSize() {
		return filesize;
	}

	@Override
	public String getUserName() {
		return username;
	}

	@Override
	public String getCreateDate() {
		return createdate;
	}

	public String getLocalPath() {
		return localPath;
	}

	/**
	 * The file counts as downloaded only when it exists locally and its byte length equals
	 * filesize, so a partial or missing file gives false.
	 */
	public boolean isDownloaded() {
		boolean ret = false;
		String path = getLocalPath();
		File f = new File(path);
		if (f.exists()) {
			long clen = f.length();
			if (clen == filesize)
				ret = true;
		}
		return ret;
	}

}
