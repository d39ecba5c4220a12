/*
 * Holds one disk parsed from a server JSON object together with a caller-supplied permission;
 * diskRoot is left mutable so the owning DiskRoot can link itself in after it is built.
 */
package bean;

import org.json.JSONException;
import org.json.JSONObject;

public class DiskItem extends BaseBean {

	public final String diskid;
	public final String diskname;
	public final long disksize;
	public final long usersize;
	public final boolean needcheck;
	public DiskRoot diskRoot;
	public final int permission;

	private DiskItem(String diskid, String diskname, long disksize,
			long usersize, boolean needcheck, int permission) {
		super();
		this.diskid = diskid;
		this.diskname = diskname;
		this.disksize = disksize;
		this.usersize = usersize;
		this.needcheck = needcheck;
		this.permission = permission;
	}

	public static DiskItem parse(JSONObject jo, int permission)
			throws JSONException {
		// needcheck is true only for the integer 1, and a missing key throws JSONException.
		return new DiskItem(jo.getString("diskid"),
				jo.getString("diskname"), jo.getLong("disksize"),
				jo.getLong("usersize"), jo.getInt("needcheck") == 1, permission);
	}

}
