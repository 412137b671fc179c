/*
 * Creates and versions the app's SQLite database with four tables (sort, tag, new_feature,
 * hotspots), and offers two static helpers that map booleans to integer 0/1 columns. Any version
 * change, up or down, drops all four tables and rebuilds them empty, so stored rows are lost on a
 * schema change. After creating the tables, onCreate calls initDBdata, which calls configNewIcon.
 */
package com.zentezo.g3wlan.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "g3wlan.db";
	/**
	 * Raising or lowering this number runs onUpgrade or onDowngrade the next time the database is
	 * opened, and both discard all data.
	 */
	private static final int DATABASE_VERSION = 6;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String strSQL = " CREATE TABLE sort (_id INTEGER PRIMARY KEY AUTOINCREMENT,ap_ID INTEGER,cached INTEGER,is_cmcc INTEGER,is_opend INTEGER,signal_level INTEGER);";
			db.execSQL(strSQL);

			strSQL = " CREATE TABLE tag (_id INTEGER PRIMARY KEY AUTOINCREMENT,ap_name TEXT,date TEXT,type INTEGER default 0,exist_auto INTEGER default 0,exist_edu INTEGER default 0,exist_cmcc INTEGER default 0);";
			db.execSQL(strSQL);

			// specified features have red dot notify
			strSQL = " CREATE TABLE new_feature (_id INTEGER PRIMARY KEY AUTOINCREMENT,id INTEGER,hasNotify INTEGER default 0);";
			db.execSQL(strSQL);

			// create the table to store hotspots information from web server
			strSQL = "CREATE TABLE hotspots (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "acname TEXT,address TEXT,area TEXT," + "bssid TEXT,cellid TEXT,city TEXT,latitude TEXT,"
					+ "longitude TEXT,name TEXT,nasid TEXT,password TEXT," + "province TEXT,security TEXT,ssid TEXT,"
					+ "status TEXT,supportInternet TEXT,type TEXT,uploaded INTEGER default 0);";
			db.execSQL(strSQL);

			initDBdata(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS sort");
		db.execSQL("DROP TABLE IF EXISTS tag");
		db.execSQL("DROP TABLE IF EXISTS new_feature");
		db.execSQL("DROP TABLE IF EXISTS hotspots");
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	private void initDBdata(SQLiteDatabase db) {
		configNewIcon(db);
	}

	void configNewIcon(SQLiteDatabase db) {
	}

	/**
	 * Reads an integer column as a flag. Any value above 0 is true, while 0, negatives and any
	 * exception inside, such as one from a bad column index, give false.
	 */
	public static boolean getBoolean(Cursor mCurCursor, String columnName) {
		try {
			int iloc = mCurCursor.getColumnIndex(columnName);
			int ivalue = mCurCursor.getInt(iloc);

			if (ivalue > 0) {
				return true;
			}
		} catch (Exception e) {
			// do nothing
		}
		return false;
	}

	/**
	 * Stores true as 1 and false as 0, which is what getBoolean reads back.
	 */
	public static void putBoolean(ContentValues values, String columnName, boolean b) {
		if (b) {
			values.put(columnName, 1);
		} else {
			values.put(columnName, 0);
		}
	}

}
