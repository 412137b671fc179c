/*
 * Picks the hotspot service URLs and the payload encoding from one static flag. When the flag is
 * false, the "hotspot" and "hotspot_sync" config keys are used and payloads are Base64-encoded and
 * decoded. When it is true, the "gd_" keys are used and strings pass through unchanged. The URLs
 * are read once, in the constructor, while encode, decode and getAppName check the flag on every
 * call.
 */
package com.zentezo.g3wlan.client.hotspotsearch;

import android.content.Context;

import cmri.innovation.ewalklib.util.Base64Decoder;
import cmri.innovation.ewalklib.util.Base64Encoder;

import com.zentezo.g3wlan.client.util.CommonUtils;

/**
 * 根据不同的版本（中移动版本和广东版本），封装相关配置参数。
 * 
 */
class HotspotConfig {

	/** 是否使用广东服务器*/
	private static boolean isUseGdServer = false;
	
	private Context mContext;
	
	private String hotspotUrl;
	private String hotspotSyncUrl;
	
	/**
	 * 构造函数。
	 * 
	 * @param ctx 上下文
	 */
	public HotspotConfig(Context ctx){
		mContext = ctx;
		init();
	}
	
	/**
	 * 获取应用名称。
	 * 
	 * @return 若配置广东服，则返回"g3quay"；若配置中移动，则返回"g3wlan"。
	 */
	public static String getAppName(){
		return isUseGdServer ? "g3quay" : "g3wlan";
	}
	
	private void init(){
		if(isUseGdServer){
			hotspotUrl = CommonUtils.getConfigURL(mContext, "gd_hotspot");
			hotspotSyncUrl = CommonUtils.getConfigURL(mContext, "gd_hotspot_sync");
		}else{
			hotspotUrl = CommonUtils.getConfigURL(mContext, "hotspot");
			hotspotSyncUrl = CommonUtils.getConfigURL(mContext, "hotspot_sync");
		}
	}
	
	/**
	 * 获取热点URL。
	 * 
	 * @return 返回带相应配置的热点URL
	 */
	public String getHotspotUrl(){
		return hotspotUrl;
	}
	
	/**
	 * 获取热点同步URL。
	 * 
	 * @return 返回带相应配置的热点同步URL
	 */
	public String getHotspotSyncUrl(){
		return hotspotSyncUrl;
	}
	
	/**
	 * 转码
	 */
	public String encode(String value){
		// Null passes straight through, so a missing response body can still be tested for null
		// after decoding.
		if(value == null){
			return null;
		}
		if(!isUseGdServer){
			value = Base64Encoder.encode(value);
		}
		return value;
	}
	
	/**
	 * 解码
	 */
	public String decode(String value){
		if(value == null){
			return null;
		}
		if(!isUseGdServer){
			value = Base64Decoder.decode(value);
		}
		return value;
	}
}
