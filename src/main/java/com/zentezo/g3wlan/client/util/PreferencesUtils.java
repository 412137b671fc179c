/*
 * Each helper opens the same private file by PREF_NAME and reads or writes one typed value. Every
 * read takes a caller default, except the short string getter. Setters call commit(), which writes
 * before returning, so a read right after sees the new value.
 */
package com.zentezo.g3wlan.client.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The client's own settings, kept in a private preferences file apart from the default one.
 * Every setter persists at once; a missing string reads as "".
 */
public final class PreferencesUtils {
	/**
	 * Renaming this file leaves values already saved under the old name unread.
	 */
	public static final String PREF_NAME = "g3wlan_pref";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringPreference(Context context, String key) {
		return getStringPreference(context, key, "");
	}

	public static String getStringPreference(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	/**
	 * If a key was saved with another type, the platform's getter throws ClassCastException
	 * instead of returning the default.
	 */
	public static boolean getPreferenceBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static int getPreferenceInt(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static long getPreferenceLong(Context context, String key, long defValue) {
		return getPrefs(context).getLong(key, defValue);
	}

	public static void setPreference(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void setPreference(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void setPreference(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void setPreference(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).commit();
	}
}
