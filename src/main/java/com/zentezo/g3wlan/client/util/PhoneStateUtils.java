/*
 * Reads device, SIM, display and network facts from Android system services and settings and
 * returns them in plain forms. Most string getters turn a null from the platform into an empty
 * string, so callers can test length instead of null. checkPhoneNumber builds on getImsi, and
 * disableAirplane builds on checkAirplaneMode. The other methods stand alone, and the class keeps
 * no state besides the fixed prefix table.
 */
package com.zentezo.g3wlan.client.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 
 * 该类主要获取手机参数信息
 * 
 * 
 */
public class PhoneStateUtils {

	/**
	 * IMSI prefixes accepted by checkPhoneNumber.
	 */
	private static final String[] StringPrefixChars = {"46000", "46002", "46007"};       
	/**
	 * 
	 * 方法描述：  是否存在可用的sim卡
	 * 参数:
	 * @param context
	 * @return
	 */
	public static boolean checkSimCardState(Context context) {
		// Only SIM_STATE_READY counts, so absent, locked or unknown SIM states all give false.
		TelephonyManager telephManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 3g sim卡可用状态
		return telephManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * True when the IMSI starts with any of the three prefixes. getImsi returns "" rather than
	 * null, so a missing IMSI simply gives false.
	 */
	public static boolean checkPhoneNumber(Context context) {
		String imsi=getImsi(context);
		if (imsi!=null && imsi.length()>0) {
			for (int i=0;i<StringPrefixChars.length;i++) {
				if (imsi.startsWith(StringPrefixChars[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 
	 * 方法描述：  获取验证imsi时的imsi参数
	 * 参数:
	 * @param context
	 * @return
	 */
	public static String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		imsi = null == imsi ? "" : imsi;
		return imsi;
	}
	
	/**
	 * 
	 * 方法描述：  获取验证imei时的imei参数
	 * 参数:
	 * @param context
	 * @return
	 */
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		imei = null == imei ? "" : imei;
		return imei;
	}

	/**
	 * 
	 * 方法描述：   获取验证DeviceReso时的DeviceReso参数
	 * 参数:
	 * @param context
	 * @return
	 */
	public static int[] getResolution(Context context) {
		// Index 0 holds the width and index 1 the height, in pixels, of the default display as
		// reported by DisplayMetrics.
		int[] result = new int[2];
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		result[0] = metrics.widthPixels;
		result[1] = metrics.heightPixels;
		return result;
	}

	/**
	 * 
	 * 方法描述：  判断手机是否连接到wifi网络
	 * 参数:
	 * @param context
	 * @return
	 */
	public static boolean checkWifiNetworkState(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifiState = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		// Only the CONNECTED state counts; connecting, suspended or disconnected states all give
		// false.
		boolean isWifiConnected = wifiState == NetworkInfo.State.CONNECTED;
		return isWifiConnected;
	}

	/**
	 * 
	 * 方法描述：  判断手机是否处于飞行模式
	 * 参数:
	 * @param context
	 * @return
	 */
	public static boolean checkAirplaneMode(Context context) {
		// A missing setting reads as 0, which means airplane mode is off.
		int on = Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0);
		return on != 0;
	}

	/**
	 * 
	 * 方法描述： 取消手机飞行模式
	 * 参数:
	 * @param context
	 */
	public static void disableAirplane(Context context) {
		// Runs only below API 17 and only while airplane mode is on, so on newer versions the call
		// does nothing. It writes 0 and then broadcasts the change with state false so that
		// listeners learn of it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
				&& checkAirplaneMode(context)) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", false);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 
	 * 方法描述：  手机型号
	 * 参数:
	 * @return
	 */
	public static String getPhoneModel() {
		String model = Build.MODEL;
		model = model == null ? "" : model;
		return model;
	}

	/**
	 * 
	 * 方法描述： 获取手机系统版本号
	 * 
	 * 参数:
	 * @return
	 */
	public static String getOsVersion() {
		String version = Build.VERSION.RELEASE;
		version = version == null ? "" : version;
		return version;
	}
	
	/**
	 * 
	 * 方法描述：  获取手机号码
	 * 参数:
	 * @param context
	 * @return
	 */
	public static String getNativePhoneNumber(Context context) {
		String nativePhoneNumber = "";
		
		TelephonyManager telephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null depending on the SIM, and null is turned into "".
		nativePhoneNumber = telephonyManager.getLine1Number();
		
		nativePhoneNumber = null == nativePhoneNumber ? "" : nativePhoneNumber;
		
		return nativePhoneNumber;
	}
	
	/**
	 * 
	 * 方法描述：  获取iccid
	 * 参数:
	 * @param context
	 * @return
	 */
	public static String getIccid(Context context) {
		String iccid = "";
		
		TelephonyManager telephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		iccid = telephonyManager.getSimSerialNumber();
		iccid = null == iccid ? "" : iccid;
		
		return iccid;
	}
	
}
