/*
 * Holds one folder as the server's JSON describes it and presents it through IFileInfo, so folders
 * and files can share a listing such as FilesList. parse reads every field as a required string,
 * and the item cannot change once built.
 */
package com.cloud.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderItem extends BaseBean implements IFileInfo {

    public final String folderid;//": "folderid-1",
    public final String parentid;//: "diskid-0",
    public final String foldername;//": "default",
    public final String orderindex;//": "",
    public final String createdate;//": "2013-10-11 12:10:50",
    public final String userid;
    public final String username;
    public final String diskid;//": "201301030020"

    /**
     * The second argument is the parent's id, which can be a folder or the disk itself, and it is
     * stored as parentid.
     */
    private FolderItem(String folderid, String parented, String foldername, String orderindex,
                       String createdate, String userid, String username, String diskid) {
        super();
        this.folderid = folderid;
        this.parentid = parented;
        this.foldername = foldername;
        this.orderindex = orderindex;
        this.createdate = createdate;
        this.userid = userid;
        this.username = username;
        this.diskid = diskid;
    }

    /**
     * getString throws JSONException for any of the eight keys that is missing, so a partial
     * record produces no item at all.
     */
    public static FolderItem parse(JSONObject json) throws JSONException {
        return new FolderItem(
                json.getString("folderid"),
                json.getString("parentid"),
                json.getString("foldername"),
                json.getString("orderindex"),
                json.getString("createdate"),
                json.getString("userid"),
                json.getString("username"),
                json.getString("diskid"));
    }

    @Override
    public String getName() {
        return foldername;
    }

    @Override
    public String getId() {
        return folderid;
    }

    @Override
    public String getDiskId() {
        return diskid;
    }

    @Override
    public String getParentId() {
        return parentid;
    }

    @Override
    public String getUserName() {
        return username;
    }

    @Override
    public String getCreateDate() {
        return createdate;
    }

    /**
     * Folders always report size 0, so any size total over a listing counts only the files.
     */
    @Override
    public long getFileSize() {
        return 0;
    }
}
