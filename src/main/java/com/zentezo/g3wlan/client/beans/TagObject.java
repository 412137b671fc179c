/*
 * A record filled from the current row of a database cursor: date and access-point name strings,
 * three integer flags and a type, each looked up by column name.
 */
package com.zentezo.g3wlan.client.beans;

import android.database.Cursor;

public class TagObject {
	public String date = "";
	public String apName = "";
	public int is_exist_cmcc;
	public int is_exist_edu;
	public int is_exist_auto;
	public int type;
	
	public void assignFromCursor(Cursor cur){
		date = cur.getString(cur.getColumnIndex("date"));
		apName = cur.getString(cur.getColumnIndex("ap_name"));
		is_exist_cmcc = cur.getInt(cur.getColumnIndex("exist_cmcc"));
		is_exist_edu = cur.getInt(cur.getColumnIndex("exist_edu"));
		is_exist_auto = cur.getInt(cur.getColumnIndex("exist_auto"));
		type = cur.getInt(cur.getColumnIndex("type"));
	}
}
