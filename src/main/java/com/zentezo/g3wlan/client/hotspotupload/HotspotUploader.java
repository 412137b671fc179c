package com.zentezo.g3wlan.client.hotspotupload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cmri.innovation.ewalklib.auth.pojo.ResponeInfos;

import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.Constant;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

/**
 * Sends the hotspots that HotspotCollector stored and not yet sent (uploaded=0) to the url_config
 * key hotspot_upload, and marks them uploaded=1 when the server answers 200. Only while the
 * user_experience preference is on.
 * <p>
 * Body, UTF-8: one line per hotspot, the COLUMNS below in that order joined by "|", lines joined
 * by "\n". Values are as stored: ssid, bssid, security, password, cellid, latitude, longitude,
 * province, city and address are Base64 of UTF-8 text; the rest are plain text. Line breaks are
 * removed from every value and "|" in a value becomes a space.
 */
public class HotspotUploader {

	private static final LogUtils logger = LogUtils.getLogger(HotspotUploader.class.getSimpleName());

	private static final String[] COLUMNS = { "ssid", "bssid", "security", "password", "cellid",
			"latitude", "longitude", "province", "city", "address", "area", "acname", "name",
			"status", "nasid", "type", "supportInternet" };

	private static final String SEPARATOR = "|";

	private static boolean isUploading = false;

	private final Context mContext;

	public HotspotUploader(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Returns at once; the upload runs on its own thread, one at a time. */
	public void upload() {
		if (!PreferencesUtils.getPreferenceBoolean(mContext, "user_experience", true)) {
			return;
		}
		synchronized (HotspotUploader.class) {
			if (isUploading) {
				return;
			}
			isUploading = true;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					doUpload();
				} catch (Exception e) {
					logger.e("hotspot upload failed", e);
				} finally {
					synchronized (HotspotUploader.class) {
						isUploading = false;
					}
				}
			}
		}.start();
	}

	private void doUpload() {
		String url = CommonUtils.getConfigURL(mContext, "hotspot_upload");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		ContentResolver resolver = mContext.getContentResolver();
		StringBuilder body = new StringBuilder();
		StringBuilder ids = new StringBuilder();
		Cursor cursor = null;
		try {
			cursor = resolver.query(Constant.HotspotsTable.URI, null, "uploaded = 0", null, "_id");
			while (cursor != null && cursor.moveToNext()) {
				if (ids.length() > 0) {
					ids.append(',');
					body.append('\n');
				}
				ids.append(cursor.getLong(cursor.getColumnIndex("_id")));
				for (int i = 0; i < COLUMNS.length; i++) {
					if (i > 0) {
						body.append(SEPARATOR);
					}
					String value = cursor.getString(cursor.getColumnIndex(COLUMNS[i]));
					if (value != null) {
						body.append(value.replaceAll("[\r\n]", "").replace(SEPARATOR, " "));
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (ids.length() == 0) {
			return;
		}
		ResponeInfos response = CommonUtils.sendHttpPost(url, body.toString(), mContext, "UTF-8");
		logger.d("hotspot upload response : " + response.getResponseCode());
		if (response.getResponseCode() == 200) {
			ContentValues values = new ContentValues();
			values.put("uploaded", Integer.valueOf(1));
			resolver.update(Constant.HotspotsTable.URI, values, "_id in (" + ids + ")", null);
		}
	}
}
