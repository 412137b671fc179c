/*
 * Receives push broadcasts and, for action 10001, turns the byte payload into a string and parses
 * it as six '|'-separated fields: service type, payload type, action type, link, version and
 * content. A message is kept only if parsing succeeds, the service and action types are
 * non-negative, the content is non-empty and its version is above the installed version code. The
 * payload type then sends it to a status-bar notification, to the login screen, or to both. The
 * login-screen path stores the message in shared preferences before it signals MainActivity's
 * static handler.
 */
package com.zentezo.g3wlan.client.business;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.GexinMsgInfo;
import com.zentezo.g3wlan.client.ui.MainActivity;
import com.zentezo.g3wlan.client.ui.ReminderActivity;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater;

import java.util.List;

//处理接收到的透传消息
public class GexinMsgReceiver extends BroadcastReceiver {
	/**
	 * Payload-type codes taken from the second field; any other value is dropped in Where2Show.
	 */
	private static final int SHOW_IN_NOTIFICATION = 1;
	private static final int SHOW_IN_LOGINACTIVITY = 2;
	private static final int SHOW_IN_BOTH_NOTIF_AND_LOGIN = 3;
	/**
	 * Upper bound on how many running tasks isAppTop inspects.
	 */
	private static final int RUNNINGTASK_NUM = 10;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("Ewalk", "onReceive() action = "
				+ bundle.getInt("action"));

		// Only action 10001 is handled; every other action is logged and ignored.
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// Decodes with the platform default charset, so non-ASCII content only reads
				// correctly if the sender used the same encoding.
				String data = new String(payload);
				System.out.println("tester wants to see the payload msg:"+data);
				processPayloadMsg(context, data);
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * 处理接收的透传消息
	 * @param context
	 * @param data
	 */
	private void processPayloadMsg(Context context, String data) {
		GexinMsgInfo mGexinMsgInfo = new GexinMsgInfo();
		// ValidPayloadMsg returns null for any malformed or rejected message, so the null check
		// below is the single gate.
		mGexinMsgInfo = ValidPayloadMsg(data);
		if (mGexinMsgInfo != null) {				
			// Example: installed version code 12 and message version 13 shows the message; a
			// message version of 12 or lower is discarded without notice.
			if (CommonUtils.getVersionCode(context)< mGexinMsgInfo.getVersion()) {//只有当前版本号小于透传消息的版本号才显示
				Where2Show(mGexinMsgInfo,context);// 根据消息类型判断显示到哪里
			}
		}
	}

	/**
	 * 根据消息类型判断显示到哪里
	 * @param context
	 * @param mGexinMsgInfo
	 */
	private void Where2Show(GexinMsgInfo mGexinMsgInfo, Context context) {
		switch (mGexinMsgInfo.getPayloadType()) {
		case SHOW_IN_NOTIFICATION:
			showInNotification(context,mGexinMsgInfo);
			break;
		case SHOW_IN_LOGINACTIVITY:
			showInLoginActivity(context,mGexinMsgInfo);
			break;
		case SHOW_IN_BOTH_NOTIF_AND_LOGIN:
			showInNotification(context,mGexinMsgInfo);
			showInLoginActivity(context,mGexinMsgInfo);
			break;
		}
	}

	/**
	 * 在登录界面显示
	 * @param context
	 * @param mGexinMsgInfo
	 */
	private void showInLoginActivity(Context context, GexinMsgInfo mGexinMsgInfo) {
		// 将透传消息存入preference中，待主界面读取处理
		save2Preference(context, mGexinMsgInfo);
		// Preferences are written first, so the values are already stored when the handler message
		// arrives; if the main screen is not on top, nothing is sent and the values stay in
		// preferences.
		if(MainActivity.isActivityOnTop&&MainActivity.loginHandler!=null){//当前主界面在前台且不为null时，则发送消息到主界面，然后更新界面
			MainActivity.loginHandler.sendEmptyMessage(MainActivity.SHOW_GEXIN_MSG);
		}
	}

	/**
	 * 判断应用是否处于前台
	 * @param context
	 * @return
	 */
	private boolean isAppTop(Context context){
		// Scans up to RUNNINGTASK_NUM tasks and returns true as soon as one has both its top and
		// base activity in this package, so a task of this app anywhere in that list counts, not
		// only the first.
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(RUNNINGTASK_NUM);  
		String PackageName = context.getPackageName();  
		boolean isAppRunning = false;  
		for(ActivityManager.RunningTaskInfo info: taskInfo){  
			if(info.topActivity.getPackageName().equals(PackageName) 
					&& info.baseActivity.getPackageName().equals(PackageName)){
				isAppRunning = true;  
				break;  
			}  
		}
		return isAppRunning;
	}

	
	/**
	 * 判断消息合法性
	 * @param data
	 * @return
	 */
	private GexinMsgInfo ValidPayloadMsg(String data){
		GexinMsgInfo mGexinMsgInfo = new GexinMsgInfo();
		try {
			mGexinMsgInfo = parsePayloadMsg(data);
			// A null from parsePayloadMsg makes this line throw; that case, a non-numeric field
			// and a missing field all land in the catch and yield null.
			if(mGexinMsgInfo.getServiceType()>=0&& //serviceType合法
				mGexinMsgInfo.getActionType()>=0&& //actionType合法
				(!mGexinMsgInfo.getContent().equals(""))){//消息内容合法
				return mGexinMsgInfo;
			}
			else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}
	
	//保存相关数据到preference中
	private void save2Preference(Context context,GexinMsgInfo mGexinMsgInfo){
		// The version is stored as a string, the cancel tag is reset to 0 and the payload tag is
		// set to true for every accepted message.
		PreferencesUtils.setPreference(context, "update_version", String.valueOf(mGexinMsgInfo.getVersion()));
		PreferencesUtils.setPreference(context, "gexin_update_cancle_tag", 0);
		PreferencesUtils.setPreference(context, "gexin_payload_msg", mGexinMsgInfo.getContent());
		PreferencesUtils.setPreference(context, "gexin_payload_tag", true);
		PreferencesUtils.setPreference(context, "gexin_payload_msg_href", mGexinMsgInfo.getHref());
	}
	
	//在通知栏显示
	private void showInNotification(Context mContext,GexinMsgInfo mGexinMsgInfo) {
		//应用处于后台且不处于已登录状态时才显示在通知栏
		if(!isAppTop(mContext)&&LoginedStater.getStater().getCurrentState()!=LoginedStater.LoginedState.LOGINED){
			NotificationManager	mNt = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification mNotification = new Notification();
			mNotification.icon = R.drawable.push;
			mNotification.tickerText = mGexinMsgInfo.getContent();	
			mNotification.contentView = setCustomNotification(mContext,mGexinMsgInfo);
			Intent mIntent = new Intent(mContext,ReminderActivity.class);
			// Request code 0 and no flags, so the same PendingIntent is reused for every
			// notification.
			PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent, 0);
			mNotification.contentIntent = mPendingIntent;
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Every message uses the same fixed id, so a new notification replaces the previous
			// one; FLAG_AUTO_CANCEL removes it once tapped, and the tap opens ReminderActivity.
			mNt.notify(R.drawable.push, mNotification);
		}	
	}
	
	/**
	 * 构造特定的notification消息实例
	 * @param mContext
	 * @param mGexinMsgInfo
	 * @return
	 */
	private RemoteViews setCustomNotification(Context mContext,
			GexinMsgInfo mGexinMsgInfo) {
		RemoteViews mRV = new RemoteViews(mContext.getPackageName(), R.layout.statusbar);
		mRV.setImageViewResource(R.id.imgViewIcon, R.drawable.push);
		
		String appName=mContext.getString(R.string.app_name);
		mRV.setTextViewText(R.id.txtViewTitle,appName);
		mRV.setTextViewText(R.id.txtViewText, mGexinMsgInfo.getContent());
		return mRV;
	}

	private GexinMsgInfo parsePayloadMsg(String data)throws Exception {
		  GexinMsgInfo mGexinMsgInfo=null;
		  // Needs at least five '|' so that split yields six fields; example '1|3|0|u|13|Hi' has
		  // five and maps to service 1, payload type 3, action 0, href 'u', version 13 and content
		  // 'Hi'.
		  if (stringAppearTime(data,"|")< 5) { //分隔符"|"出现的次数小于5时直接返回，表示消息不符合协议规定
			  return null;
		 }
		  else {
			  mGexinMsgInfo = new GexinMsgInfo();					
			  // split drops trailing empty strings, so '1|3|0|u|13|' has five separators but only
			  // five elements, and msg[5] throws; content that contains '|' is cut at the first
			  // extra separator.
			  String [] msg = data.split("\\|");
			  mGexinMsgInfo.setServiceType(Integer.parseInt(msg[0]));
			  mGexinMsgInfo.setPayloadType(Integer.parseInt(msg[1]));
			  mGexinMsgInfo.setActionType(Integer.parseInt(msg[2]));
			  mGexinMsgInfo.setHref(msg[3]);
			  mGexinMsgInfo.setVersion(Integer.parseInt(msg[4]));
			  mGexinMsgInfo.setContent(msg[5]);
		  }
		  return mGexinMsgInfo;
	}	
	
		
	/**
	 * 统计特定字符出现的次数
	 * @param str
	 * @param target
	 * @return
	 */
	private int stringAppearTime(String str, String target) {  
        int count = 0, fromIndex = 0;  
        // Each match moves the search to one past its start, so overlapping matches of a longer
        // target also count; for '|' the result is a plain count.
        while ((fromIndex = str.indexOf(target, fromIndex)) != -1 ){  
            count++;  
            fromIndex++;  
        }  
        return count;  
    }  
}
