/*
 * Holds the user's details as a lazily loaded, process-wide instance stored under the key
 * "userinfo" through FileUtils.
 */
package bean;

import mylib.utils.FileUtils;

public class UserInfo extends BaseBean {
	private static UserInfo sInst;
	public static final String sFile = "userinfo";

	public String userName;
	public String userid;

	public String loginName;
	public String password;
	public String token;
	public String config;

	public boolean valid() {
		return true;
	}

	public static UserInfo get() {
		if (sInst == null) {
			sInst = (UserInfo) FileUtils.getObject(sFile, UserInfo.class);
		}
		return sInst;
	}

	public static void remove() {
		FileUtils.removeObjcect(sFile);
		// Clearing sInst makes the next get() load from storage again.
		sInst = null;
	}

	public void save() {
		FileUtils.saveObject(sFile, this);
	}
}
