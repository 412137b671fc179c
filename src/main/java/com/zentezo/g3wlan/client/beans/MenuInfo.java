/*
 * One menu entry: a display name, an id, icon and background resource ids, and a new flag. The
 * constants give the menu ids 1 to 9, each distinct.
 */
package com.zentezo.g3wlan.client.beans;

public class MenuInfo {
	
	public String name;
	public int id;
	public int iconResId;
	public int bgResId;
	public boolean isNew;
	
	//点击相应的菜单显示指定的监听信息
	public static final int MENU_HOTSPOT_SEARCH = 1;
	public static final int MENU_ACCOUNT_MANAGE = 2;
	public static final int MENU_AUTH = 3;
	public static final int MENU_SET = 4;
	public static final int MENU_SHARE = 5;
	public static final int MENU_FEADBACK = 6;
	public static final int MENU_HELP = 7;
	public static final int MENU_EXIST = 8;
	public static final int MENU_RECOMMEND = 9;
}
