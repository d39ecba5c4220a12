/*
 * Plain holder for one menu entry's icon resource id, title and message text.
 */
package com.cloud.bean;

public class MenuItem {
	/**菜单图标*/
	public int menuIconRes;
	/**菜单名称*/
	public String menuTitle;
	/**菜单通知信息**/
	public String menuMsg;
	public MenuItem(int iconRes, String title, String msg) {
		super();
		this.menuIconRes = iconRes;
		this.menuTitle = title;
		this.menuMsg = msg;
	}
	
}
