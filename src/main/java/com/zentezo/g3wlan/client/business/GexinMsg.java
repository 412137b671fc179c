/*
 * Decides whether a pushed update notice should start an APK update and, if so, hands it to
 * UpdateWorker. show() reads the push message, its link and the advertised version from
 * preferences and compares that version with the installed one. It starts the update only when the
 * message flag is set, the text is non-empty, the version is newer and no update is already
 * running. An APK that was already downloaded to the stored path switches the worker to install
 * mode, and clearMsg resets these preferences.
 */
package com.zentezo.g3wlan.client.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.zentezo.g3wlan.client.update.UpdateWorker;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import java.io.File;

public class GexinMsg {
	
	private Context mContext = null;
	private Activity mActivity = null;
	
	public GexinMsg(Context context) {
		mContext = context;		
	}
	
	/**
	 * The Activity is needed to actually start the update; with the one-argument constructor
	 * show() can return true without starting anything.
	 */
	public GexinMsg(Context context,Activity activity) {
		mContext = context;	
		mActivity = activity;
	}
	
	/**
	 * 
	 * @return true 有推送的升级信息
	 */
	public boolean show() {
		boolean flag = false;
		boolean bool = false;
		
		if (mContext == null) {
			return bool;
		}
		
		// 检查飞行模式
		if (PhoneStateUtils.checkAirplaneMode(mContext)) {
			return bool;
		}
		
		flag = PreferencesUtils.getPreferenceBoolean(mContext,"gexin_payload_tag",false); // 消息提醒
		String gexinMsg = PreferencesUtils.getStringPreference(mContext, "gexin_payload_msg","");
		// Example: a stored "5" against an installed version code of 4 sets apkUpdate.
		int msgVersionCode = Integer.parseInt(PreferencesUtils.getStringPreference(mContext, "update_version","1"));
		
		boolean apkUpdate = false;  //判定APK是否需要升级
		if (msgVersionCode > CommonUtils.getVersionCode(mContext)) {
			apkUpdate = true;
		}
		
		boolean isDowned = PreferencesUtils.getPreferenceBoolean(mContext, "update_apk_download_successed",false);
		boolean isNeedInstall = false;
		
		String fullPathName = PreferencesUtils.getStringPreference(mContext,"apk_path", "");
		File apk = new File(fullPathName);
		
		UpdateWorker.IDialogShowListener bindDialog = new UpdateWorker.IDialogShowListener() {
			@Override
			public void onShow(AlertDialog dialog) {	
			}
		};
		
		// Each getter reads preferences when it is called, so the worker sees the values current
		// at that moment.
		UpdateWorker.IUpdateInfoAdapter fillUpdateInfo = new UpdateWorker.IUpdateInfoAdapter() {

			@Override
			public String getVerCode() {
				String versionCode = PreferencesUtils.getStringPreference(mContext,"update_version", "1");
				return versionCode;
			}

			@Override
			public String getUrl() {
				return PreferencesUtils.getStringPreference(mContext,"gexin_payload_msg_href", "");
			}

			@Override
			public String getFileName() {
				return "ewalk_" + PreferencesUtils.getStringPreference(mContext,"update_version", "1") + ".apk";
			}

			@Override
			public String getContent() {
				return PreferencesUtils.getStringPreference(mContext,"gexin_payload_msg", "");
			}
		};
		
		// Direct install requires a newer version, a downloaded flag and the file still present; a
		// missing file clears the downloaded flag.
		if (apkUpdate && apk.exists() && isDowned) {
			isNeedInstall = true;
		}else if(!apk.exists()){
			PreferencesUtils.setPreference(mContext, "update_apk_download_successed", false);
		}
		
		// True is returned whenever these conditions hold, even if doDownload skips the update for
		// lack of an Activity.
		if (flag && (!gexinMsg.equals("")) && apkUpdate  && !UpdateWorker.isRunUpdate()) {
			
			bool = true;
			doDownload(bindDialog,fillUpdateInfo,isNeedInstall);
		}
		
		return bool;
	}
	
	private void doDownload(final UpdateWorker.IDialogShowListener bindDialog ,UpdateWorker.IUpdateInfoAdapter fillUpdateInfo ,boolean isNeedInstall) {
		if (null != mActivity) {
			UpdateWorker.update(mActivity,bindDialog,fillUpdateInfo,isNeedInstall);	
		}
	}
	
	/**
	 * Resets the push preferences show() depends on, plus gexin_update_cancle_tag; afterwards
	 * show() returns false because the flag is off and the message is empty.
	 */
	public void clearMsg(){
		
		PreferencesUtils.setPreference(mContext, "gexin_payload_msg", "");
		PreferencesUtils.setPreference(mContext, "gexin_payload_tag", false);
		PreferencesUtils.setPreference(mContext, "update_apk_download_successed", false);
		PreferencesUtils.setPreference(mContext, "gexin_update_cancle_tag", 0);
		PreferencesUtils.setPreference(mContext, "update_version","1");
		PreferencesUtils.setPreference(mContext, "gexin_payload_msg_href", "");
		PreferencesUtils.setPreference(mContext, "apk_path","");
	}
}
