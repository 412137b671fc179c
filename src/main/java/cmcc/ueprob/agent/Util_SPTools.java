/*
 * Opens the app's private SharedPreferences files, one per prefix, for session state, the per-day
 * upload status and the cached message header.
 */
package cmcc.ueprob.agent;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * SharedPreferences文件工具
 * 规则：文件名=前缀+包名，与Util_FileCache一致
 */
public class Util_SPTools {
	private static final String PREFIX_APP_STATEMENT = "ueprob_app_statement_";
	private static final String PREFIX_UPDATE_STATUS = "ueprob_update_status_";
	private static final String PREFIX_HEADER = "ueprob_header_";
	private static final String KEY_HEADER = "header";

	private static SharedPreferences get(Context context, String prefix) {
		// The file name is the prefix followed by the package name, e.g. ueprob_header_ with
		// package a.b gives ueprob_header_a.b.
		return context.getSharedPreferences(prefix + context.getPackageName(), Context.MODE_PRIVATE);
	}

	/** 会话状态：appkey、session_id、start_millis、end_millis、duration、activities */
	public static SharedPreferences GetAppStatement(Context context) {
		return get(context, PREFIX_APP_STATEMENT);
	}

	/** 上传状态："yyyy-MM-dd" -> "true"/"false" */
	public static SharedPreferences GetUpdateStatus(Context context) {
		return get(context, PREFIX_UPDATE_STATUS);
	}

	public static void SetUpdateStatus(Context context, String status) {
		// Keyed by the current date string, so each day has one entry and a second call on the
		// same day overwrites it; commit writes synchronously.
		GetUpdateStatus(context).edit().putString(Utilities.GetDateFormatStr(), status).commit();
	}

	public static void WriteHeaderFileSP(Context context, JSONObject header) {
		// A null header leaves the stored one unchanged.
		if (header != null)
			get(context, PREFIX_HEADER).edit().putString(KEY_HEADER, header.toString()).commit();
	}

	/**
	 * Clears every key in the header file, not only header.
	 */
	public static void DelHeaderFileSP(Context context) {
		get(context, PREFIX_HEADER).edit().clear().commit();
	}
}
