/*
 * Static helpers that an analytics agent calls with an Android Context: permission checks, network
 * state and APN proxy lookup, manifest meta-data reads, device identifiers, timestamps and MD5 hex
 * strings. The methods keep no shared state, and each call queries the platform afresh.
 * GenerateSessionID is the one composite path: it combines GetTimeString, CheckPermision,
 * GetWifiMACAddress and GetMD5Hash into an id. GetNetworkProxyAddr and GetNetworkProxyPort branch
 * the same way on the active network and give a host and port that follow the same cases.
 */
package cmcc.ueprob.agent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utilities {

	/**
	 * Tag passed to every Log call in this class.
	 */
	public static final String log_tag = "UEProbAgent";
	/**
	 * Check if permission exists.
	 * 
	 * @param ctx
	 * @param permission
	 *            can be one of android permissions, for example
	 *            android.permission.ACCESS_WIFI_STATE.
	 * @return true if the permission is granted
	 */
	public static boolean CheckPermision(Context ctx, String permission) {
		PackageManager pkgmanager = ctx.getPackageManager();
		// The permission is checked against this app's own package name, so the result is the
		// caller's own grant.
		int result = pkgmanager.checkPermission(permission,
				ctx.getPackageName());
		if (result != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	public static String GetCPUInfo() {

		// Returns null if the file can't be opened or read, or if it is empty; failures are
		// logged, not thrown.
		String dev_desc = null;
		try {
			FileReader fileReader = new FileReader("/proc/cpuinfo");
			if (fileReader != null) {
				BufferedReader bf = new BufferedReader(fileReader, 1024);
				try {
					// Only the first line is read, and the text after its first colon becomes the
					// result; e.g. "Processor : ARMv7" gives "ARMv7" after trimming. With no
					// colon, indexOf gives -1, so the whole line is kept.
					dev_desc = bf.readLine();
					if (dev_desc != null)
						dev_desc = dev_desc.substring(dev_desc.indexOf(':') + 1);
					bf.close();
					fileReader.close();
				} catch (IOException e) {
					Log.e(log_tag,"Could not read from file /proc/cpuinfo",e);
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(log_tag,"Could not open file /proc/cpuinfo",e);
		}
		return dev_desc == null ? null : dev_desc.trim();
	}
	
	/**
	 * 获取apn代理
	 * @param ctx
	 * @return
	 */
	public static int GetNetworkProxyPort(Context ctx)
	{

		// Defaults to 80. Only a Wi-Fi connection whose SSID matches the compared name, ignoring
		// case, yields 8080; with no active network, 80 is returned.
		int port = 80;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);              
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	     
	    if (activeNetwork != null)
	    {
	        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
	        {
	        	WifiManager wifi_service = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
	    		WifiInfo wifiinfo = wifi_service.getConnectionInfo();
	    		
	    		if (wifiinfo.getSSID().equalsIgnoreCase("example_ssid"))
					port = 8080;
	        }
	        else //2g/3g
	        {	
	        	String strApnNet = activeNetwork.getExtraInfo();
	        	
				Log.i(log_tag, "net type:" +strApnNet);
				// A null extra-info string becomes empty so the equals checks below can't throw;
				// empty matches no APN and keeps 80.
				if (strApnNet == null) strApnNet = "";

				// every known APN uses the default port
				if (strApnNet
						.equals("ctwap"))
					port = 80;

				if (strApnNet
						.equals("cmwap"))
					port = 80;

				if (strApnNet
						.equals("3gwap"))
					port = 80;

				if (strApnNet
						.equals("cmnet"))
					port = 80;

				if (strApnNet
						.equals("3gnet"))
					port = 80;

				if (strApnNet
						.equals("uninet"))
					port = 80;

				if (strApnNet
						.equals("uniwap"))
					port = 80;
	        }
	    }
	     
	    return port;
	}
	
	//检查是否有连接
	public static boolean CheckIfNetworkConnected(Context ctx){
		boolean fConnected = false;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when the connectivity service is unavailable or when neither network
		// reports CONNECTED; a connecting or suspended state counts as not connected.
		if(cm != null)
		{
			// Wi-Fi is queried only when mobile is not connected.
			android.net.NetworkInfo net3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(net3g != null && net3g.getState() == android.net.NetworkInfo.State.CONNECTED)
				fConnected = true;
			else
			{
				android.net.NetworkInfo netWifi;
				netWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netWifi != null && netWifi.getState() == NetworkInfo.State.CONNECTED) {
					fConnected = true;
				}
			}
		}
		
		return fConnected;
	}
	//返回时间戳如2008-10-11
	public static String GetDateFormatStr() {
		//获取当前系统时间
		Date curr_date = Calendar.getInstance().getTime();
		//设定日期显示格式
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Formatted in the device's default time zone, so near midnight the date can differ from
		// UTC.
		String str_time = dateFormat.format(curr_date);
		return str_time;
	}
		
	//返回时间戳如20130528031203742 年月日时分秒毫秒
	public static String GetTimeString(Date nowDate)
	{
		// HH is 24-hour and SSS pads milliseconds to three digits, so a four-digit year always
		// gives 17 digits.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String dateStr = sdf.format(nowDate);
		return dateStr;
	}
	

	public static String GetAppKey(Context ctx) {
		String appKey = null;		
		try {
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo app = pm.getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			if (app != null) {
				// Reads the prob_appkey entry of the manifest meta-data. Any exception, including
				// one from an absent meta-data bundle, is logged and leaves the result null.
				String strData = app.metaData.getString("prob_appkey");
				if(strData != null) 
					appKey = strData;
				else
					Log.i(log_tag, "Could not read _APPKEY meta-data from AndroidManifest.xml.");
			}
		} catch (Exception e) {
			Log.i(log_tag, "Could not read _APPKEY meta-data from AndroidManifest.xml.", e);
		}
		// Surrounding whitespace is trimmed from a found key.
		return appKey == null ? null : appKey.trim();
	}
	
	public static String GenerateSessionID(String appkey, Context ctx) {
		// The result is "S#", then the upper-cased app key, then 32 hex MD5 characters; e.g. app
		// key "abc" gives "S#ABC" followed by the digest. appkey must be non-null, since
		// toUpperCase is called on it directly.
		String session_id = "S#";
		Date nowDate = Calendar.getInstance().getTime();
		String time_string = GetTimeString(nowDate);
		session_id += appkey.toUpperCase(); 
				
		String append_dummy = time_string;
		//get imsi or wifi mac or random value
		boolean flgSuccess = false;
		// Any exception here is swallowed, and the code falls back to the Wi-Fi MAC.
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// The IMSI path needs READ_PHONE_STATE. A null subscriber id is concatenated as the
			// text "null" and still counts as success, which skips the MAC fallback.
			if (tm != null && CheckPermision(ctx, "android.permission.READ_PHONE_STATE")) {
				String imsi = tm.getSubscriberId();
				append_dummy += imsi;		
				flgSuccess = true;
			}
		} catch (Exception e) {			
		}
			
		if (!flgSuccess){
			String wifimac = GetWifiMACAddress(ctx);			
			if (wifimac == null) {				
				double dummy_d = 0;
				// The loop runs for i = 0, 3, 6 and 9 and sums r1*10 + 4*r2*10^4 + 7*r3*10^7 +
				// 10*r4*10^10, with each r in [0,1), so the value stays below about 1.01 × 10^11.
				for (int i = 0 ; i < 12 ; i+=3){
					dummy_d += (i + 1)*Math.random()*Math.pow(10, i + 1 );
				}
				
				// Unlike the IMSI and MAC paths, this replaces the timestamp rather than appending
				// to it.
				append_dummy = String.valueOf(dummy_d);
			} else {				
				append_dummy += wifimac;				
			}
		}
		
		//do md5 to str
		String md5_dummy = GetMD5Hash(append_dummy);		
		session_id += md5_dummy;
				
		return session_id;
	}

	public static String GetDeliverChannel(Context ctx) {
		// Falls back to "Unknown" when the _CHANNEL entry, the meta-data bundle or the package
		// lookup is missing; the metaData null check keeps the absent-bundle case out of the
		// exception path.
		String strChannel = "Unknown";
		try {
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo app = pm.getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			if(app != null && app.metaData != null)
			{
				String strData = app.metaData.getString("_CHANNEL");
				if(strData != null) 
					strChannel = strData;
				else
					Log.i(log_tag, "Could not read _CHANNEL meta-data from AndroidManifest.xml.");
				
			}
		} catch (Exception e) {
			Log.i(log_tag, "Could not read _CHANNEL meta-data from AndroidManifest.xml.", e);
		}
		return strChannel;
	}

	//获取网络类型 返回类型是2G/3G或Wifi
	public static String[] GetNetworkTypeInfo(Context ctx){
		   // Index 0 holds "Wi-Fi", "2G/3G" or "Unknown". Index 1 holds the mobile subtype name
		   // only in the 2G/3G case and "Unknown" otherwise.
		   String localType[] = new String[2];
		   localType[0] = "Unknown";
		   localType[1] = "Unknown";
		  
	    PackageManager pkgmanager = ctx.getPackageManager();
	    int result = pkgmanager.checkPermission("android.permission.ACCESS_NETWORK_STATE", ctx.getPackageName());
	    // Without ACCESS_NETWORK_STATE the ConnectivityManager queries are skipped, and both
	    // entries stay "Unknown".
	    if (result != PackageManager.PERMISSION_GRANTED){
	    	localType[0] = "Unknown";
		    	return localType;
	    }		    
	    
	    ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if(connManager != null){
		    android.net.NetworkInfo net_wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    // Wi-Fi is checked before mobile, so when both report CONNECTED the result is Wi-Fi,
		    // the opposite precedence to CheckIfNetworkConnected.
		    if (net_wifi != null && net_wifi.getState() == android.net.NetworkInfo.State.CONNECTED){
		            	localType[0] = "Wi-Fi";
		    }  
			else{
				android.net.NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			    if(netInfo != null && netInfo.getState() == android.net.NetworkInfo.State.CONNECTED){            //有网络
			    		localType[0] = "2G/3G";
			    		localType[1] = netInfo.getSubtypeName();
			  }
			}
	    }
	    
	    return localType;
	}
	
	public static Location GetLocation(Context ctx){
	    
	    // A new UserLocation is built on each call, and the result is whatever its GetLocation
	    // returns.
	    UserLocation user_loc = new UserLocation(ctx);		
		Location loc = user_loc.GetLocation();
		
		return loc;
	}

	/**
	 * 获取无线网络的MAC地址
	 * @param ctx
	 * @return
	 */
	public static String GetWifiMACAddress(Context ctx) {
		String wifimac = null;
		try {		
			// Any failure here, such as a missing permission or a null service or connection info,
			// is logged and yields null, which GenerateSessionID treats as the cue for its random
			// fallback.
			WifiManager wifi_service = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
			WifiInfo wifiinfo = wifi_service.getConnectionInfo();
			wifimac = wifiinfo.getMacAddress();
		} catch (Exception e) {
			Log.i(log_tag, "Could not read MAC, forget to include ACCESS_WIFI_STATE permission?", e);
		}
		return wifimac;
	}

	public static String GetMD5Hash(String inStr) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that encoding.
			md5.update(inStr.getBytes());
			
	        byte[] digest= md5.digest();
	        StringBuffer hexString= new StringBuffer("");
	        
	        for (int i=0; i<digest.length; i++){
                // Each signed byte is mapped to 0–255 and written as two lowercase hex digits. For
                // example, -1 becomes 255 and then "ff", and 10 becomes "0a" through the zero pad;
                // 16 bytes give 32 characters.
                int uDigest = digest[i];
                if (uDigest<0) uDigest+=256;
                if (uDigest<16)hexString.append("0");
                hexString.append(Integer.toHexString(uDigest));
	        }
	        return hexString.toString();           
    	}
    	catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();           
	    }
	    // Reached only when MD5 is unavailable, in which case the caller gets an empty string.
	    return "";
		
	}
	
	/**
	 * 获取代理网络设备地址
	 * @param ctx
	 * @return
	 */
	public static String GetNetworkProxyAddr(Context ctx)
	{

		// Null means no proxy host. It stays null with no active network, on any Wi-Fi connection
		// whatever its SSID, and for APN names not listed below.
		String host = null;
		
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);              
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	     
	    if (activeNetwork != null)
	    {
	        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
	        {
	        	WifiManager wifi_service = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
	    		WifiInfo wifiinfo = wifi_service.getConnectionInfo();
	    		
	    		if (wifiinfo.getSSID().equalsIgnoreCase("example_ssid"))
					host = null;

	        }
	        else //2g/3g
	        {	
	        	String strApnNet = activeNetwork.getExtraInfo();
	        	
				Log.i(log_tag, "net type:" +strApnNet);
				if (strApnNet == null) strApnNet = "";

				// Only cmwap, 3gwap and ctwap map to a host, and each name matches at most one of
				// these checks.
				if (strApnNet.equals("cmnet"))
					host = null;

				if (strApnNet.equals("cmwap"))
					host = "10.0.0.172";

				if (strApnNet.equals("3gwap"))
					host = "10.0.0.172";

				if (strApnNet.equals("3gnet"))
					host = null;

				if (strApnNet.equals("uninet"))
					host = null;

				if (strApnNet.equals("uniwap"))
					host = null;

				if (strApnNet.equals("ctwap"))
					host = "10.0.0.200";
	        }
	    }
	     
		
		
		return host;
	}
}
