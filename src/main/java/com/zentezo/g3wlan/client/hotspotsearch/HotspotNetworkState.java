/*
 * Classifies the device's current connection into one of the status codes below, using the active
 * network from ConnectivityManager. A Wi-Fi link counts as usable unless the connected access
 * point is a CMCC or CMCC-EDU network whose login stater reports inactive, in which case login is
 * needed. Any other link type is judged by two stored preference flags. A single shared instance
 * keeps the last result, and getInstance stores the context that every check reads, so it must be
 * called before the state methods.
 */
package com.zentezo.g3wlan.client.hotspotsearch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.EwalkStater;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;

public class HotspotNetworkState {
	
	/**
	 * Status codes returned by getNetworkState; NETWORK_UNCHECKED is only the value held before
	 * the first check.
	 */
	public static final int NETWORK_UNCHECKED = 9;
	public static final int NETWORK_OK = 10;
	public static final int NETWORK_NO = 12;
	public static final int NETWORK_GPRS_YES = 13;
	public static final int NETWORK_GPRS_NO = 14;
	public static final int NETWORK_NEED_LOGIN = 15;

	
	
	private static final LogUtils logger = LogUtils.getLogger(HotspotNetworkState.class
			.getSimpleName());
	/**
	 * Single shared instance; the static context beside it is replaced on every getInstance call
	 * and read by every later check.
	 */
	private static HotspotNetworkState instance=null;
	private static Context mContext;
	
	/**
	 * Preference keys read on non-Wi-Fi links; either one set to true makes such a link count as
	 * usable.
	 */
	private static final String HOTSPOT_GPRS_YES = "hotspot_is_GPRS_yes";
	private static final String HOTSPOT_IS_GPRS_DO = "hotspot_is_need_GPRS_warn";
	 
	
	private int mNetworkState=NETWORK_UNCHECKED;
	private Boolean isGPRS_DO=false;



		
	private HotspotNetworkState() {
		
	 
		
	}
	
	
	/**
	 * 获取网络状态
	 * 
	 * @return int 网络状态
	 * 
	 */
	public int getNetworkState() {
		// Recomputes and stores the state on each call. Example: an active mobile link with both
		// preferences false gives NETWORK_GPRS_NO, while a Wi-Fi link to a connected CMCC access
		// point whose stater is inactive gives NETWORK_NEED_LOGIN.
		ConnectivityManager cm =(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();		
		
		
		 if (   netinfo == null
	            || !netinfo.isAvailable() ) {
	            // No network
	            mNetworkState = NETWORK_NO;
	            logger.d("startCheckNetwork()----NETWORK_NO");
				LogUtils.writeLog("startCheckNetwork----NETWORK_NO");
	        } else if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
	            // Wifi is enabled
	        	if(isCMCCorCMCCEDU())
	        	{
	        		 if(EwalkStater.getStater().isInactive())
	        		 {
	        			 mNetworkState=HotspotNetworkState.NETWORK_NEED_LOGIN;
	        		 }
	        		 else
	        		 {
	        			 mNetworkState=HotspotNetworkState.NETWORK_OK;
	        		 }
	        		
	        	}
	        	else
	        	{
	        		mNetworkState=HotspotNetworkState.NETWORK_OK;
	        	}
	        	
	        	
	        } else {
	            // 非WiFi连接,按GPRS相关的设置判断
				isGPRS_DO = PreferencesUtils.getPreferenceBoolean(mContext, HOTSPOT_IS_GPRS_DO, false);
				boolean isGPRS_YES = PreferencesUtils.getPreferenceBoolean(mContext, HOTSPOT_GPRS_YES, false);
	    		 
		     
	    		if(isGPRS_DO||isGPRS_YES)
	    		   mNetworkState=HotspotNetworkState.NETWORK_GPRS_YES;
	    		else
	    		   mNetworkState=HotspotNetworkState.NETWORK_GPRS_NO;
	        	
	        	
	        }
		 
		return mNetworkState;

	}
	
	
	/**
	 * 网络是否可用
	 * 
	 * @return
	 */
	public boolean isNetworkOK() {
		
		// Refreshes mNetworkState first, so the answer reflects the current link;
		// NETWORK_NEED_LOGIN, NETWORK_NO and NETWORK_GPRS_NO all yield false.
		getNetworkState();

		if (mNetworkState == HotspotNetworkState.NETWORK_GPRS_YES
				|| mNetworkState == HotspotNetworkState.NETWORK_OK) {
			return true;
		} else {
			return false;
		}
	}
	 
	
	
	public static HotspotNetworkState getInstance(Context context){
		mContext=context;
		if(instance==null){
			instance=new HotspotNetworkState();
		}
		return instance;
	}

	
 
	
	/**
	 * 当前是否已连接上CMCC或CMCC-EDU
	 * 
	 * @return Boolean 是否已连接
	 * 
	 */
	private Boolean isCMCCorCMCCEDU() {
		Boolean flag = false;
		// Both a matching type and the CONNECTED state are required, so a CMCC access point that
		// is still associating returns false and getNetworkState treats the Wi-Fi link as plain
		// OK.
		AccessPoint mAccessPoint = NetworkManager.getNetworkManager(
				mContext).getConnectionAp();
		if (mAccessPoint != null
				&& mAccessPoint.netType == AccessPoint.APnetType.CMCC
				&& mAccessPoint.getState() == NetworkInfo.DetailedState.CONNECTED) {
			flag = true;
			logger.d("isCMCCorCMCCEDU()----CMCC");
		} else if (mAccessPoint != null
				&& mAccessPoint.netType == AccessPoint.APnetType.CMCC_EDU
				&& mAccessPoint.getState() == NetworkInfo.DetailedState.CONNECTED) {
			 
			flag = true;
			
			logger.d("isCMCCorCMCCEDU()----CMCC_EDU");
		}
		return flag;
	}
	

}
