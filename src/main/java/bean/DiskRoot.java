/*
 * Parses a disk-type node from server JSON into an immutable DiskRoot that holds its DiskItem
 * children and their summed sizes. For each child disk, parse first asks the server for the
 * current user's permission, then builds the item. Once the root exists, parse links every item
 * back to it. A failed permission lookup is logged and leaves that permission at -1, and the rest
 * of the parse goes on.
 */
package bean;

import mylib.app.MyLog;
import mylib.utils.YWNetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiskRoot extends BaseBean {

	public final String typeid;
	public final String parentid;
	public final String letter;
	public final int disktype;
	public final String typename;
	public final String fileext;
	public final DiskItem[] disks;
	public final long size_all;
	public final long size_user;

	private DiskRoot(String typeid, String parentid, String letter,
			int disktype, String typename, String fileext, DiskItem[] disks) {
		super();
		this.typeid = typeid;
		this.parentid = parentid;
		this.letter = letter;
		this.disktype = disktype;
		this.typename = typename;
		this.fileext = fileext;
		this.disks = disks;

		long sizeAll = 0;
		long sizeUser = 0;
		// disks is null when the JSON has no disks array, and both totals then stay 0.
		if (disks != null) {
			for (DiskItem d : disks) {
				sizeAll += d.disksize;
				sizeUser += d.usersize;
			}
		}
		this.size_all = sizeAll;
		this.size_user = sizeUser;
	}

	public static DiskRoot parse(JSONObject jo) throws JSONException {
		DiskItem[] diskItems = null;
		UserInfo user;
		JSONArray disks = jo.optJSONArray("disks");
		if (disks != null) {
			// user is only dereferenced inside the try below, so a missing user or a non-numeric
			// reply leaves permission at -1.
			user = UserInfo.get();
			diskItems = new DiskItem[disks.length()];
			for (int i = 0; i < disks.length(); i++) {
				JSONObject d = disks.getJSONObject(i);
				int permission = -1;
				try {
					// ask the server for the user's permission on this disk
					String diskid = d.getString("diskid");
					String result = YWNetworkUtils
							.doYWHttp(
									"2004",
									String.format(
											"{loginname: '%s', diskid: '%s'}",
											user.loginName, diskid));
					permission = Integer.valueOf(result);

				} catch (Exception e) {
					MyLog.LOGE(e);
				}
				diskItems[i] = DiskItem.parse(d, permission);
			}
		}

		// The root is built after all children so its constructor can sum their sizes, and the
		// back-links can only be set once the root exists.
		DiskRoot ret = new DiskRoot(jo.getString("typeid"), jo.getString("parentid"),
				jo.getString("letter"), jo.optInt("disktype", 0),
				jo.getString("typename"), jo.getString("fileext"), diskItems);

		if (diskItems != null)
			for (DiskItem d : diskItems)
				d.diskRoot = ret;

		return ret;
	}
}
