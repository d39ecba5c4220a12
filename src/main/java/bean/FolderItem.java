/*
 * Immutable folder record parsed from server JSON that implements IFileInfo, so folders and files
 * can share one list and one set of accessors.
 */
package bean;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderItem extends BaseBean implements IFileInfo {

	public final String folderid;
	public final String parentid;
	public final String foldername;
	public final String orderindex;
	public final String createdate;
	public final String userid;
	public final String username;
	public final String diskid;

	private FolderItem(String folderid, String parentid, String foldername,
			String orderindex, String createdate, String userid,
			String username, String diskid) {
		super();
		this.folderid = folderid;
		this.parentid = parentid;
		this.foldername = foldername;
		this.orderindex = orderindex;
		this.createdate = createdate;
		this.userid = userid;
		this.username = username;
		this.diskid = diskid;
	}

	/**
	 * Every field is read with getString, so any missing key throws JSONException, and orderindex
	 * stays a string.
	 */
	public static FolderItem parse(JSONObject jo) throws JSONException {
		return new FolderItem(jo.getString("folderid"), jo.getString("parentid"),
				jo.getString("foldername"), jo.getString("orderindex"),
				jo.getString("createdate"), jo.getString("userid"),
				jo.getString("username"), jo.getString("diskid"));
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
		// For files, getParentId returns the containing folderid, so both kinds expose their
		// container through this method.
		return parentid;
	}

	/**
	 * Folders report no size of their own; 0 is returned rather than a sum of their contents.
	 */
	@Override
	public long getFileSize() {
		return 0;
	}

	@Override
	public String getUserName() {
		return username;
	}

	@Override
	public String getCreateDate() {
		return createdate;
	}

}
