/*
 * Builds the two JSON parts of a request. CreateHeaderJson gathers device identifiers, app
 * version, OS, locale, timezone, screen, network, carrier, optional location and CPU info under
 * JSONUtilities keys, then saves the header through Util_SPTools. It returns null when it finds no
 * identifier or no app key, or when a JSON or security error occurs. CreateBodyJson reads back the
 * cache file that Util_FileCache writes and parses it; a cache that fails to parse is deleted
 * together with the stored header.
 */
package cmcc.ueprob.agent;

import static cmcc.ueprob.agent.JSONUtilities.*;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Util_JsonTools {
	/**
	 * 创建请求信息中header的JSON对象
	 * 
	 * @param context
	 * 			上下文
	 * @return
	 * 			- null：系统消息获取失败或者参数检验失败
	 * 			- 非NULL的JSONObject类型消息头内容
	 */
	public static JSONObject CreateHeaderJson(Context context){
		// result is assigned only after every field has been put. So any early return or caught
		// exception yields null, and the header is then never saved.
		JSONObject result = null;
		
		try{
			JSONObject tmphd = new JSONObject();
			String IMEI = null;
			String IMSI = null;
			String WifiMAC = null;
			//following of this function, "tmpbool" is a temporary variable to show whether to get the related info
			boolean tmpbool1 = false, tmpbool2 = false, tmpbool3 = false;
			
			//Get device info
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager == null)
				return result;
			
			try{
				//Get device ID, IMSI and check the permission
				//READ_PHONE_STATE
				if(Utilities.CheckPermision(context, Manifest.permission.READ_PHONE_STATE)){
					IMEI = telephonyManager.getDeviceId();
					tmpbool1 = (IMEI==null)?false:true;
					if(IMEI == null)
						IMEI = tkn_unknown.getToken();
					else if((IMEI!=null)&&(PublicResource.flag_imei_md5))
						IMEI = Utilities.GetMD5Hash(IMEI);
					
					IMSI = telephonyManager.getSubscriberId();
					tmpbool2 = (IMSI==null)?false:true;
					if(IMSI == null)
						IMSI = tkn_unknown.getToken();
					else if((IMSI!=null)&&(PublicResource.flag_imsi_md5))
						IMSI = Utilities.GetMD5Hash(IMSI);
				}
			}catch(Exception e){
			}
			
			//WifiMAC
			try{
				// An exception in this call leaves WifiMAC null rather than set to the unknown
				// token, and tmpbool3 stays false.
				WifiMAC = Utilities.GetWifiMACAddress(context);
				if(WifiMAC == null)
					WifiMAC = tkn_unknown.getToken();
				else
					tmpbool3 = true;
			}
			catch(Exception e){
			}
			//when all the device ID, IMSI and WIFI MAC lost, return null
			if(!(tmpbool1||tmpbool2||tmpbool3))
				return result;
			
			// When the permission check failed, IMEI and IMSI are still null here. org.json's put
			// treats a null value as removing the key, so those keys are simply absent.
			tmphd.put(tkn_device_mac.getKey(), WifiMAC);
			tmphd.put(tkn_device_id.getKey(), IMEI);
			tmphd.put(tkn_device_imsi.getKey(), IMSI);		
			tmphd.put(tkn_device_model.getKey(), android.os.Build.MODEL);
			tmphd.put(tkn_device_manufacture.getKey(), android.os.Build.MANUFACTURER);
			
			//Get appkey
			String appkey = Utilities.GetAppKey(context);
			if(appkey == null)
				return result;
			tmphd.put(tkn_appkey.getKey(), appkey);  
			
			//Application Info
			try {
				String packageName = context.getPackageName();   
				PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);   
				String verName = pi.versionName;   
				int verCode = pi.versionCode;   
				tmphd.put(tkn_app_version.getKey(), verName);
				tmphd.put(tkn_version_code.getKey(), verCode);
			} catch (PackageManager.NameNotFoundException e) {
				// On this fallback the version code is stored as the unknown-token string instead
				// of an int.
				tmphd.put(tkn_app_version.getKey(), tkn_unknown.getToken());   
				tmphd.put(tkn_version_code.getKey(), tkn_unknown.getToken());
			}
			
			//Other info
			tmphd.put(tkn_sdk_type.getKey(), "Android");
			int versionSDK = Build.VERSION.SDK_INT;
			tmphd.put(tkn_sdk_version.getKey(), versionSDK);
			tmphd.put(tkn_os.getKey(), "Android");
			String versionOS = Build.VERSION.RELEASE;
			tmphd.put(tkn_os_version.getKey(), versionOS);
			
			//get locale 
			Configuration config = new Configuration();   
			Settings.System.getConfiguration(context.getContentResolver(), config);
		    if ((config == null) || (config.locale == null)) {
		        tmphd.put(tkn_country.getKey(), tkn_unknown.getToken());
		        tmphd.put(tkn_language.getKey(), tkn_unknown.getToken());
		        tmphd.put(tkn_timezone.getKey(), 8);
		    } else {
		        String country = config.locale.getCountry();
		        // language holds the full locale string, such as "zh_CN", while country holds only
		        // its region part, such as "CN".
		        String language = config.locale.toString();
		        tmphd.put(tkn_country.getKey(), country);
		        tmphd.put(tkn_language.getKey(), language);
		        
		        //get the offset to the GMT/UTC
		        Calendar cal = Calendar.getInstance(config.locale);
		        if (cal != null) {
		            TimeZone timeZone = cal.getTimeZone();
		            if (timeZone != null) {
			            //当前时区和GMT/UTC时区的时间差值，单位为毫秒
		            	int milliSecondsOffset = timeZone.getRawOffset();	//ms 
			            // Integer division truncates toward zero, so +5:30 (19800000 ms) gives 5
			            // and -3:30 gives -3. getRawOffset ignores daylight saving. Every
			            // missing-data branch here writes 8 instead.
			            int rawOffset = milliSecondsOffset/(3600*1000); //h 
			            tmphd.put(tkn_timezone.getKey(), rawOffset);
		            } else
		            	tmphd.put(tkn_timezone.getKey(), 8);  
		        } else
		        	tmphd.put(tkn_timezone.getKey(), 8);            
		    }
		    
		    //get devices' screen resolutions
		    try{
			    DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display d = wm.getDefaultDisplay();
				d.getMetrics(metrics);
				int widthPixels = metrics.widthPixels;
				int heightPixels = metrics.heightPixels;
				// The string puts height first: a screen 1920 pixels high and 1080 wide gives
				// "1920*1080". Any failure, such as a null WindowManager, stores the unknown
				// token.
				String widthPixelsStr = String.valueOf(heightPixels);
				widthPixelsStr += "*";
				widthPixelsStr += String.valueOf(widthPixels);
		    	//devices' screen resolutions
				tmphd.put(tkn_resolution.getKey(), widthPixelsStr);
		    }catch(Exception e){
		    	tmphd.put(tkn_resolution.getKey(), tkn_unknown.getToken());
		    }
		    
		    //get access and access_subtype
		    try{
			    String[] netInfo = Utilities.GetNetworkTypeInfo(context);
				tmphd.put(tkn_access.getKey(), netInfo[0]);
				
				//2G or 3G access and get the access_subtype
				if(netInfo[0].equals("2G/3G")){
					tmphd.put(tkn_access_subtype.getKey(), netInfo[1]);
				}
				else
					tmphd.put(tkn_access_subtype.getKey(), tkn_unknown.getToken());
		    }catch(Exception e){
		    	tmphd.put(tkn_access.getKey(), tkn_unknown.getToken());
		    }
			
			//get devices' carrier
		    try{
				String networkOperator = telephonyManager.getNetworkOperatorName();//当前网络的运营商名称
				tmphd.put(tkn_carrier.getKey(), networkOperator);
		    }catch(Exception e){
		    	tmphd.put(tkn_carrier.getKey(), tkn_unknown.getToken());
		    }
			
			//get devices' location
			if(PublicResource.flag_user_location_open){
				Location location = Utilities.GetLocation(context);
				if(location != null){
					tmphd.put(tkn_lat.getKey(), String.valueOf(location.getLatitude()));	//纬度
					tmphd.put(tkn_lng.getKey(), String.valueOf(location.getLongitude()));	//经度
				}
				else{
					tmphd.put(tkn_lat.getKey(), 0.0);
					tmphd.put(tkn_lng.getKey(), 0.0);
				}
			}
			
			String cpuinfo = Utilities.GetCPUInfo();
			tmphd.put(tkn_cpu.getKey(), cpuinfo);
			
			result = tmphd;
		}catch(JSONException e){
			return result;
		} catch (SecurityException e) {
			return result;
		}
		
		//Write header info to SP file
		Util_SPTools.WriteHeaderFileSP(context, result);
		
		return result;
	}
	
	/**
	 * 从本地缓存文件中提取请求信息，并创建请求信息中body的JSON对象
	 * 
	 * @param context
	 * 			上下文
	 * @return
	 * 			- null：文件读取失败
	 * 			- 非NULL的JSONObject类型消息体内容
	 */
	public static JSONObject CreateBodyJson(Context context){
		JSONObject result;
		String tmpstr = "";
		
		String filename = Util_FileCache.GetCacheFileName(context);
		FileInputStream fin;
		try {
			fin  = context.openFileInput(filename);
			
			int length = 16 * 1024;
			byte[] buffer = new byte[length];
			int c = -1;
			
			// Chunks of up to 16 KB are each decoded with the default charset and appended until
			// read returns -1 at end of file.
			while ((c = fin.read(buffer)) != -1) {
				tmpstr = tmpstr + new String(buffer, 0, c);
			}
			// An empty cache file returns null but is left in place.
			if (tmpstr.length() == 0){
				fin.close();
				return null;
			}

			try {
				result = new JSONObject(tmpstr);
				fin.close();
				return result;
			} catch (JSONException e) {
				//缓存文件出错，直接进行删除
				Util_SPTools.DelHeaderFileSP(context);
				Util_FileCache.DelCacheFile(context);
				fin.close();
				return null;
			}
		} catch (FileNotFoundException e) {
			// A missing cache file, meaning nothing has been written yet, returns null without any
			// other effect.
			return null;
		} catch (IOException e) {
			return null;
		}
		
		
	}
}
