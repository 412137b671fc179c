/*
 * Uploads locally stored usage records and sends one-off ad and recommendation pings to server
 * URLs read from the app config. postTagData is the upload path: under a class-level lock it
 * checks the last upload time kept in preferences. It then repeatedly reads a batch of rows from
 * the tag content provider, turns the batch into a request body, posts it and deletes the batch
 * after an HTTP 200. It stops at the first empty body, failed post or failed delete. The three
 * postTag...Data methods each build one "@tag@"-delimited line and post it without looking at the
 * response.
 */
package com.zentezo.g3wlan.client.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cmri.innovation.ewalklib.auth.pojo.ResponeInfos;

import com.zentezo.g3wlan.client.beans.TagObject;
import com.zentezo.g3wlan.client.db.DatabaseHelper;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.Constant;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.cmcc.mandroid.tool.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class TagUtil {

	/**
	 * Separator placed between every field of the lines built by the postTag...Data methods.
	 */
	public static final String TAG = "@tag@";
	
	
	public static void tagStartApp(Context context) {
	}
	public static void tagEndApp(Context context) {
        // NoOP
	}
	
	public static void tagHotspotSearch(Context context) {
	}
	
	public static void tagConnCmcc(Context context, String baseSsid) {
	}
	
	public static void tagConnNoCmcc(Context context, String baseSsid, boolean is_exist_cmcc, boolean is_exist_edu, boolean is_exist_auto) {
	}
	
	public static void tagLogin(Context context, String baseSsid) {
	}
	
	public static void tagLogout(Context context, String baseSsid) {
	}
	
	private static void insertRecord(Context context, Uri uri, ContentValues cv) {
	}
	
	/**
	 * 检查并拼装JSON对象
	 * @return
	 */
	private static String buildJSONStr(Context context) {
		// Reads the batch exposed by the URI_TOP_NUM path and copies each row into a TagObject
		// before closing the cursor; a null cursor yields an empty list rather than an error.
		Cursor c = context.getContentResolver().query(Constant.TagTable.URI_TOP_NUM, null, null, null, null);;
		List<TagObject> tags = new ArrayList<TagObject>();
		if (c != null) {
			while (c.moveToNext()) {
				TagObject tag = new TagObject();
				tag.assignFromCursor(c);
				tags.add(tag);
			}
			c.close();
		}
		return buildJSONStr(context, tags);
	}
	
	public static void clearTags(Context context) {
		// Null selection and arguments ask the provider to delete every row of the tag table, not
		// only the current batch.
		context.getContentResolver().delete(Constant.TagTable.URI, null, null);
	}
	
	static String buildJSONStr(Context context, List<TagObject> tags) {
		return "";
	}
	
	private static void putBoolean(ContentValues cv, String key, boolean b) {
		if (b) {
			cv.put(key, Integer.valueOf(1));
		} else {
			cv.put(key, Integer.valueOf(0));
		}
	}
	
	public static void postTagData(final Context context) {
		// Holding the lock on DatabaseHelper.class means two threads running postTagData never
		// interleave their read, post and delete steps.
		synchronized(DatabaseHelper.class) {
			if(checkIfNeedPostTag(context)) {
				String url = CommonUtils.getConfigURL(context, "tagpost");
				//每次上送一批记录，成功后删除该批记录，直到没有数据或上送失败
				outer: while (true) {
					String jsonStr = buildJSONStr(context);
					if (!TextUtils.isEmpty(jsonStr)) {
						// The body is posted as UTF-8 to the URL configured under the "tagpost"
						// key; a null result or any status other than 200 ends the loop and leaves
						// the rows in place for a later call.
						ResponeInfos res = CommonUtils.sendHttpPost(url, jsonStr, 
								context, "UTF-8");
						if (res != null && res.getResponseCode() == 200) {
							// The success time is saved before the delete, so checkIfNeedPostTag
							// measures the next interval from this post even if the delete then
							// fails.
							String curTimer = String.valueOf(System.currentTimeMillis());
							PreferencesUtils.setPreference(context, 
									"last_tag_post", 
									curTimer);
							//如果返回SUCCESS删除相应的记录
							try {
				        		// Deletes through the same URI the batch was read from; any
				        		// exception from the provider stops the loop instead of going on
				        		// to another post.
				        		context.getContentResolver().delete(Constant.TagTable.URI_TOP_NUM, 
				        				null, null);
				        	} catch (Exception e) {
				        		break outer;
				            }
						} else {
							
							break outer;
						}
					} else {
						break outer;
					}
				}
			}
			
		}
	}
	
	/**
	 * Returns true when no upload time is stored, or when the absolute milliseconds since the
	 * stored time, integer-divided by 1827387392, give at least 1. For example, 1000 ms elapsed
	 * gives 0 and returns false. A stored value that is not a decimal long makes Long.parseLong
	 * throw NumberFormatException out of postTagData.
	 */
	private static boolean checkIfNeedPostTag(Context context) {
		long timer;
		String lastTagTime = PreferencesUtils.getStringPreference(context, 
				"last_tag_post");
		if (!TextUtils.isEmpty(lastTagTime)) {
			long lastATime = Long.parseLong(lastTagTime);
			timer = Math.abs(System.currentTimeMillis() - lastATime)/1827387392L;
		} else {
			// Nothing recorded yet, so the first call always uploads.
			timer = 1;
		}
		return (timer > 0);
	}
	
	public static void tagtrack4recomend(Context context, String apName){
	}
	
	public static void tagtrack4recomend(Context context) {
	}
	
	public static void tagadonclick(Context context){
	}
	
	public static void tagadonexpose(Context context){
	}

	public static void postTagTrackrecmendData(final Context context){
		// Builds "trackrecomend@tag@<imei>@tag@<os version>@tag@<mac>@tag@<ms>" and posts it as
		// UTF-8 to the URL under the "trackrecomend" key; the response is dropped, so a failed
		// post is not retried.
		StringBuilder trackrecmend = new StringBuilder();
		trackrecmend.append("trackrecomend");
		trackrecmend.append(TAG);
		trackrecmend.append(PhoneStateUtils.getImei(context));
		trackrecmend.append(TAG);
		trackrecmend.append(PhoneStateUtils.getOsVersion());
		trackrecmend.append(TAG);
		String mac = AndroidUtils.getMacAddress(context, false);
		trackrecmend.append(mac);
		trackrecmend.append(TAG);
		long timestamp  = System.currentTimeMillis();
		trackrecmend.append(timestamp);
		String url = CommonUtils.getConfigURL(context, "trackrecomend");
		String jsonStr = trackrecmend.toString();
		CommonUtils.sendHttpPost(url, jsonStr, context, "UTF-8");
	}

	public static void postTagOnexposeData(final Context context){
		// Same layout as postTagTrackrecmendData, with "onexpose" as the leading field and as the
		// URL key.
		StringBuilder onexpose = new StringBuilder();
		onexpose.append("onexpose");
		onexpose.append(TAG);
		onexpose.append(PhoneStateUtils.getImei(context));
		onexpose.append(TAG);
		onexpose.append(PhoneStateUtils.getOsVersion());
		onexpose.append(TAG);
		String mac = AndroidUtils.getMacAddress(context, false);
		onexpose.append(mac);
		onexpose.append(TAG);
		long timestamp  = System.currentTimeMillis();
		onexpose.append(timestamp);
		String url = CommonUtils.getConfigURL(context, "onexpose");
		String jsonStr = onexpose.toString();
		CommonUtils.sendHttpPost(url, jsonStr, context, "UTF-8");
	}

	public static void postTagOnclickData(final Context context){
		// Same layout again, with "onclick" as the leading field and as the URL key.
		StringBuilder onclick = new StringBuilder();
		onclick.append("onclick");
		onclick.append(TAG);
		onclick.append(PhoneStateUtils.getImei(context));
		onclick.append(TAG);
		onclick.append(PhoneStateUtils.getOsVersion());
		onclick.append(TAG);
		String mac = AndroidUtils.getMacAddress(context, false);
		onclick.append(mac);
		onclick.append(TAG);
		long timestamp  = System.currentTimeMillis();
		onclick.append(timestamp);
		String url = CommonUtils.getConfigURL(context, "onclick");
		String jsonStr = onclick.toString();
		CommonUtils.sendHttpPost(url, jsonStr, context, "UTF-8");
	}
	/**
	 * Pairs each tag kind with a numeric code from 51 to 60, held in value.
	 */
	enum TagType {
		startApp(51),
		conn_no_cmcc(52),
		conn_cmcc(53),
		login(54),
		logout(55),
		hotspot_search(56),
		quitApp(57),
		track4recomend(58),
		adonclick(59),
		adonexpose(60);
		
		private int value;
		
		TagType(int v) {
			this.value = v;
		}
	}

}
