/*
 * Gathers device, network and location facts for the SDK and keeps its config in two
 * SharedPreferences files. getLbs copies a last known position into LocInfo, and getLbsInfo
 * formats what LocInfo holds, so getLbs must run first for a real position. saveCfgData and
 * readCfgData keep string pairs in mana_cfg_data, while saveUpdataTime and readUpdateTime keep a
 * timestamp in mana_cfg_time. getCfgIsRequiredByKey reads ConfigHandle.cfgData in memory, not the
 * file.
 */
package com.cmcc.mandroid.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.cmcc.mandroid.Track;
import com.cmcc.mandroid.handle.ConfigHandle;
import com.cmcc.mandroid.pojo.LocInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述：设备、网络、定位信息以及配置的本地存储
 */
public class AndroidUtils
{
	private static final String PREF_CFG = "mana_cfg_data";
	private static final String PREF_TIME = "mana_cfg_time";
	private static final String KEY_UPDATE_TIME = "updateTime";

	/** 刷新定位信息，保存到LocInfo */
	public static void getLbs(Context ctx)
	{
		try
		{
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are tried, in the order returned; the first one with a fix
			// wins.
			for (String provider : lm.getProviders(true))
			{
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null)
				{
					LocInfo.setLat(loc.getLatitude());
					LocInfo.setLon(loc.getLongitude());
					return;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a missing permission or a null manager, leaves LocInfo as it
			// was.
			TLog.log("getLbs failed", e);
		}
	}

	/** 定位信息 "纬度,经度"；"1"：不允许上传位置，"0"：没有位置 */
	public static String getLbsInfo(Context ctx)
	{
		// Checked first, so "1" is returned even when a position is known.
		if (!Track.isAllowSdkGetLbs())
			return "1";
		// Both coordinates exactly 0 count as no position.
		if (LocInfo.getLat() == 0 && LocInfo.getLon() == 0)
			return "0";
		// E.g. lat 39.9 and lon 116.4 give "39.9,116.4".
		return LocInfo.getLat() + "," + LocInfo.getLon();
	}

	/** 网络类型，取值见ConfigHandle.Net；无网络时为"NULL" */
	public static String getNettype(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected counts as none.
		if (info == null || !info.isConnected())
			return ConfigHandle.Net.NET_NULL;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return ConfigHandle.Net.NET_WIFI;
		// Any type other than Wi-Fi or mobile is reported as unknown.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return ConfigHandle.Net.NET_UNKNOWN;
		switch (info.getSubtype())
		{
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return ConfigHandle.Net.NET_2G;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return ConfigHandle.Net.NET_4G;
			// Every subtype not listed above, including unknown ones, is reported as 3G.
			default:
				return ConfigHandle.Net.NET_3G;
		}
	}

	public static String getNettypeNow(Context ctx)
	{
		return getNettype(ctx);
	}

	public static long readUpdateTime(Context ctx)
	{
		// Gives 0 when no time has been saved yet.
		return ctx.getSharedPreferences(PREF_TIME, Context.MODE_PRIVATE).getLong(KEY_UPDATE_TIME, 0);
	}

	public static void saveUpdataTime(Context ctx)
	{
		ctx.getSharedPreferences(PREF_TIME, Context.MODE_PRIVATE).edit()
				.putLong(KEY_UPDATE_TIME, System.currentTimeMillis()).commit();
	}

	public static void cleanCfgData(Context ctx)
	{
		ctx.getSharedPreferences(PREF_CFG, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void saveCfgData(Context ctx, Map<String, String> data)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_CFG, Context.MODE_PRIVATE).edit();
		// Keys already stored but absent from data stay; call cleanCfgData first to replace the
		// whole set.
		for (Map.Entry<String, String> e : data.entrySet())
			editor.putString(e.getKey(), e.getValue());
		editor.commit();
	}

	public static Map<String, String> readCfgData(Context ctx)
	{
		Map<String, String> data = new HashMap<String, String>();
		// String.valueOf turns each stored value into text.
		for (Map.Entry<String, ?> e : ctx.getSharedPreferences(PREF_CFG, Context.MODE_PRIVATE).getAll().entrySet())
			data.put(e.getKey(), String.valueOf(e.getValue()));
		return data;
	}

	public static boolean getCfgIsRequiredByKey(String key)
	{
		// Looks up the key with "isRequired" appended, e.g. "imei" reads "imeiisRequired"; a
		// missing or other value gives false.
		return "true".equals(ConfigHandle.cfgData.get(key + "isRequired"));
	}

	public static String getIMEI(Context ctx)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			// Empty when there is no ID or the call fails, e.g. without phone permission.
			return imei == null ? "" : imei;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** Wi-Fi的MAC地址；noColon为true时去掉分隔符":"并转为大写 */
	public static String getMacAddress(Context ctx, boolean noColon)
	{
		String mac = null;
		try
		{
			WifiInfo info = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			mac = info == null ? null : info.getMacAddress();
		}
		catch (Exception e)
		{
			TLog.log("getMacAddress failed", e);
		}
		if (mac == null)
			return "";
		// E.g. "aa:bb:cc:dd:ee:ff" with noColon gives "AABBCCDDEEFF".
		return noColon ? mac.replace(":", "").toUpperCase() : mac;
	}

	/** 操作系统：0为Android */
	public static String getOsInfo()
	{
		return "0";
	}

	public static String getOSVS()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getPhoneDevBuild()
	{
		return Build.MODEL;
	}

	public static String getScreenResolution(Context ctx)
	{
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Width before height in pixels, e.g. 1080 and 1920 give "1080x1920".
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static String getProgramNameByPackageName(Context ctx)
	{
		return String.valueOf(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
	}

	/** SD卡剩余空间（MB） */
	public static float getSDCardAvailMemory()
	{
		return availMB(Environment.getExternalStorageDirectory());
	}

	/** 手机内部存储剩余空间（MB） */
	public static float getPhoneAvailMemory()
	{
		return availMB(Environment.getDataDirectory());
	}

	private static float availMB(File dir)
	{
		// Usable bytes divided by 1048576, e.g. 524288000 bytes gives 500.0; a null directory
		// gives 0.
		return dir == null ? 0f : dir.getUsableSpace() / (1024f * 1024f);
	}

	/** 系统是否已root（存在su） */
	public static boolean isRootSystem()
	{
		// Only these two paths are checked; a su elsewhere is not found.
		for (String path : new String[] { "/system/bin/su", "/system/xbin/su" })
			if (new File(path).exists())
				return true;
		return false;
	}
}
