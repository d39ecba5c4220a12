/*
 * Describes a file in two ways. parse builds a fixed record from the server's JSON, including the
 * local path where a download should land. The public constructor builds a mutable tree node whose
 * parent, child and file lists the screens fill in. Both kinds answer IFileInfo from the final
 * JSON fields, so a tree node reports null for most of them. The static can* checks read a node's
 * power bits.
 */
package com.cloud.bean;

import com.yw.clouddisk.YWFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileItem extends BaseBean implements IFileInfo {

    public final String fileid;//": "fid-20333",
    public final String filename;//": "Error BCK_2013-09-21 12_28_41.bw4",
    public final String versionuuid;//": "zxcv23",
    public final String icon;
    public final long filesize;//": "564564",
    public final String createdate;//": "2013-09-21 12:28:41",
    public final String filepath;//": "323244-2342323",
    public final String fileurl;
    public final String filetype;//": "",
    public final String fileext;//": "bw4",
    public final String userid;
    public final String username;
    public final String folderid;//": "20303",
    public final String diskid;//": "35626465",
    public final String md5;//": "5f5fds7s9ds597ds8fsd09091",
    public final String state;//": "available",

    /**
     * Where the file is saved on the device: the file manager's root directory, then the folder
     * path passed to parse, then a slash and filename. It is null for tree nodes.
     */
    public final String localPath;//本地保存的路径

    // The SOAP-based screens (com.cloud.ui) build a tree of items by hand: the root lists the
    // disks, a disk or folder its folders and files. An empty diskId marks the root, an empty
    // fileId a disk or folder.
    public static FileItem root;
    /**
     * The mutable fields below are used by tree nodes; parse leaves them at their defaults.
     */
    public String fileName;
    public String absolutePath = "";
    public boolean isDir;
    public String fileMsg = "";
    public long lastModified;
    public int fileIconRes;
    public String fileIcon = "";
    public String fileExt = "";
    public boolean fileExist;
    public String fileId = "";
    public long fileSize;
    public String fileUrl = "";
    public String fileType = "";
    public String diskId = "";
    public String folderId = "";
    public String needCheck = "";
    public String diskType = "";
    /** the disk's permission bits (getDiskPower); -1, all, until the server gives them */
    public int power = -1;
    private FileItem parent;
    /**
     * Both lists are created empty for every item and are returned as they are by childs() and
     * files(), so callers change them in place.
     */
    private final List<FileItem> childs = new ArrayList<FileItem>();
    private final List<FileItem> files = new ArrayList<FileItem>();

    /**
     * Creates a tree node. All JSON fields are null and filesize is 0, while both filename and
     * fileName get name, so getName also works for nodes.
     */
    public FileItem(String name, FileItem parent) {
        this.fileid = this.versionuuid = this.icon = this.createdate = this.filepath = this.fileurl = null;
        this.filetype = this.fileext = this.userid = this.username = this.folderid = this.diskid = null;
        this.md5 = this.state = this.localPath = null;
        this.filesize = 0;
        this.filename = this.fileName = name;
        this.parent = parent;
    }

    public FileItem parent() {
        return parent;
    }

    /** the folders and files listed in this disk or folder */
    public List<FileItem> childs() {
        return childs;
    }

    /** all files of this disk or folder, for search */
    public List<FileItem> files() {
        return files;
    }

    // Permission bits as the disk permission gives them: 2 lets folders be deleted, 0x10 files;
    // 1 lets the folder be seen, 4 folders be added, 8 files be uploaded, 0x20 renamed, 0x40
    // downloaded.
    public static boolean canViewFolder(FileItem item) {
        // power starts at -1, with all bits set, so every check passes until a real value is
        // stored. With power 0x49 (1|8|0x40), viewing, uploading and downloading pass, but adding
        // folders does not.
        return (item.power & 1) != 0;
    }

    public static boolean canAddFolder(FileItem item) {
        return (item.power & 4) != 0;
    }

    public static boolean canUploadFile(FileItem item) {
        return (item.power & 8) != 0;
    }

    public static boolean canDeleteFile(FileItem item) {
        return (item.power & 0x10) != 0;
    }

    public static boolean canEditFile(FileItem item) {
        return (item.power & 0x20) != 0;
    }

    public static boolean canDownloadFile(FileItem item) {
        return (item.power & 0x40) != 0;
    }

    private FileItem(String fileid, String filename, String versionuuid, String icon, long filesize,
                     String createdate, String filepath, String fileurl, String filetype, String fileext,
                     String userid, String username, String folderid, String diskid, String md5,
                     String state, String folderPath) {
        super();
        this.fileid = fileid;
        this.filename = filename;
        this.versionuuid = versionuuid;
        this.icon = icon;
        this.filesize = filesize;
        this.createdate = createdate;
        this.filepath = filepath;
        // Collapses each doubled "file/file/" segment into one "file/"; for example,
        // "a/file/file/x" becomes "a/file/x".
        this.fileurl = fileurl.replace("file/file/", "file/");
        this.filetype = filetype;
        this.fileext = fileext;
        this.userid = userid;
        this.username = username;
        this.folderid = folderid;
        this.diskid = diskid;
        this.md5 = md5;
        this.state = state;
        // rootDir and folderPath are joined as given, with no separator added. For example,
        // "/sdcard/yw", "/docs" and "a.txt" give "/sdcard/yw/docs/a.txt".
        this.localPath = YWFileManager.get().rootDir + folderPath + '/' + filename;
    }

    public static FileItem parse(JSONObject json, String folderPath) throws JSONException {
        FileItem ret = new FileItem(
                json.getString("fileid"),
                json.getString("filename"),
                json.getString("versionuuid"),
                json.getString("icon"),
                json.getLong("filesize"),
                json.getString("createdate"),
                json.getString("filepath"),
                json.getString("fileurl"),
                json.getString("filetype"),
                json.getString("fileext"),
                json.getString("userid"),
                json.getString("username"),
                json.getString("folderid"),
                json.getString("diskid"),
                json.getString("md5"),
                json.getString("state"),
                folderPath);
        // The check runs after construction, so a bad name makes parse throw and no item is
        // returned.
        checkFileName(ret.filename);
        return ret;
    }

    /**
     * Rejects names that would not stay a single path element under the folder: any '/' or
     * platform separator, and the names "." and "..". A name such as "..a" passes.
     */
    private static void checkFileName(String name) throws JSONException {
        if (name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0
                || name.equals(".") || name.equals("..")) {
            throw new JSONException("Invalid filename: " + name);
        }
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
    public String getUserName() {
        return username;
    }

    @Override
    public String getCreateDate() {
        return createdate;
    }

    @Override
    public long getFileSize() {
        return filesize;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * True only when the file at localPath exists and its length equals the server's filesize, so
     * a partial or changed file counts as not downloaded. Meant for items from parse, since tree
     * nodes have no localPath.
     */
    public boolean isDownloaded() {
        String filePath = getLocalPath();
        File f = new File(filePath);
        boolean exists = f.exists();
        long size = f.length();
        return exists && size == filesize;
    }
}
