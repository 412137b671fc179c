/*
 * Models one Wi-Fi network, built either from a scan result or from a saved WifiConfiguration, and
 * classifies it by security level and, from SSID plus security, into an APnetType. Scan-built
 * instances have networkId -1 and no config. Saved ones keep the config and, for CMCC_AUTO, the
 * enterprise identity as peapAccount. The two update methods merge later data into an instance.
 * update(ScanResult) keeps the strongest signal for a matching SSID and security. update(WifiInfo,
 * DetailedState) attaches live connection data only when both network id and SSID match, and
 * clears it otherwise. getSummary, isConnected and getDisabledResason read that merged state.
 */
package com.zentezo.g3wlan.client.wifimanager;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.WiFiConfigUtils;

public class AccessPoint 
{
    public static final String WPA ="WPA";
    public static final String WPA2 = "WPA2";
    public static final String WEP = "WEP";
    public static final String PSK = "PSK";
    public static final String EAP = "EAP";
    public static final String OPEN = "OPEN";
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;
    public static final int EAP_802 = 4;
    public static final int WSP_EAP = 5;
    /**
     * Integer.MAX_VALUE is a sentinel for "no signal known", which getLevel reports as -1; a
     * config-built instance keeps it until a scan or WifiInfo update sets a real value.
     */
    private int mRssi = Integer.MAX_VALUE;
    public String ssid;
    /**
     * Holds only SECURITY_NONE, SECURITY_WEP, SECURITY_PSK or SECURITY_EAP; the finer EAP_802 and
     * WSP_EAP values come only from getDetailedSecurity and are never stored here.
     */
    public final int security;
    /**
     * -1 for scan-built instances; update(WifiInfo, ...) and isConnected both treat -1 as "not a
     * saved network".
     */
    public final int networkId;
    public final APnetType netType;
    public final String peapAccount;  // the accout of wsp type
    
    protected WifiConfiguration mConfig;
    protected WifiInfo mInfo;
    protected NetworkInfo.DetailedState mState;

    
    public static  enum APnetType{CMCC, CMCC_EDU, CMCC_AUTO, NON_EWALK;
    
    	 /**
    	  * The display name differs from the constant name: CMCC prints as "CMCC-WEB" and
    	  * CMCC_AUTO as "CMCC". toEnum inverts this mapping case-insensitively, and any other name
    	  * maps to NON_EWALK.
    	  */
    	 public String toString() {
    		return this == CMCC ? "CMCC-WEB" : this == CMCC_EDU ? "CMCC-EDU" : this == CMCC_AUTO ? "CMCC" : "NON_EWALK";
    	}
    	
    	 public static APnetType toEnum(String apName) {
             return "CMCC-WEB".equalsIgnoreCase(apName) ? CMCC : "CMCC".equalsIgnoreCase(apName) ? CMCC_AUTO : "CMCC-EDU".equalsIgnoreCase(apName) ? CMCC_EDU : NON_EWALK;
         }
    }
    
    /** 
     *  从扫描结果消息后读取AccessPoint
     */
    public AccessPoint(final Context context, ScanResult result) 
    {
        ssid = result.SSID;
        security = getSecurity(result);
        networkId = -1;
        mRssi = result.level;
        // Open networks named CMCC-WEB or CMCC-EDU and EAP networks named CMCC are operator types;
        // all others are NON_EWALK. For example, an open network named "cmcc" is NON_EWALK,
        // because the open branch never checks "CMCC".
        if (security == AccessPoint.SECURITY_NONE) 
        {
			if (ssid.equalsIgnoreCase("CMCC-WEB")) 
			{
				netType = APnetType.CMCC;
			} else if (ssid.equalsIgnoreCase("CMCC-EDU")) 
			{
				netType = APnetType.CMCC_EDU;
			}
			else {
				netType = APnetType.NON_EWALK;
			}
        }
        else if (security == AccessPoint.SECURITY_EAP) {
                 if (ssid.equalsIgnoreCase("CMCC")) 
                 {
                 	netType = APnetType.CMCC_AUTO;
				}
        		else {
					netType = APnetType.NON_EWALK;
				}
        } else {
 				netType = APnetType.NON_EWALK;
		}
        peapAccount = null;
    }
    /**
     * 从已保存的列表中构建AccessPoint
     * @param config
     */

    public AccessPoint(WifiConfiguration config) 
    {
    	// Saved SSIDs carry surrounding quotes, so "\"CMCC\"" becomes CMCC before the same
    	// classification as the scan constructor; a null SSID becomes "" and is classified
    	// NON_EWALK.
    	ssid = config.SSID == null ? "" : removeDoubleQuotes(config.SSID);
    	security = getSecurity(config);
    	networkId = config.networkId;
    	mConfig = config;
    	if (security == AccessPoint.SECURITY_NONE) 
        {
			if (ssid.equalsIgnoreCase("CMCC-WEB")) 
			{
				netType = APnetType.CMCC;
			} else if (ssid.equalsIgnoreCase("CMCC-EDU")) 
			{
				netType = APnetType.CMCC_EDU;
			}
			else {
				netType = APnetType.NON_EWALK;
			}
        }
        else if (security == AccessPoint.SECURITY_EAP) {
                 if (ssid.equalsIgnoreCase("CMCC")) 
                 {
                 	netType = APnetType.CMCC_AUTO;
				} else {
					netType = APnetType.NON_EWALK;
				}
        } else {
				netType = APnetType.NON_EWALK;
		}
        // Only CMCC_AUTO networks get an account: the enterprise "identity" field with its quotes
        // stripped.
        peapAccount = netType == APnetType.CMCC_AUTO ?
        		removeDoubleQuotes(WiFiConfigUtils.getEnterpriseFieldVaule(config, "identity")) : null;
    }
    
    public boolean isConfiged() {
		return mConfig != null;
	}
    
    /**
     * True for any of the three operator types, whereas isLoginAble accepts only the two open
     * types CMCC and CMCC_EDU.
     */
    public boolean isCMCC(){
    	return this.netType != APnetType.NON_EWALK;
    }
    
    public boolean isLoginAble(){
    	return this.netType == APnetType.CMCC || this.netType == APnetType.CMCC_EDU;
    }
    
    public static String getConfigSSID(String origin) 
    {
        return null == origin ? "" : removeDoubleQuotes(origin);
    }

	public static String removeDoubleQuotes(String string) 
	{
    	if(string != null) {
			int length = string.length();
			// Strips one pair of quotes only when both ends are quotes: "\"ab\"" becomes ab,
			// "\"\"" becomes "", and a lone "\"" (length 1) or null is returned unchanged.
			if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
				return string.substring(1, length - 1);
			}
    	}
    	return string;
    }

    public static String convertToQuotedString(String string) 
    {
        // Plain concatenation, so a null argument yields "\"null\"".
        return "\"" + string + "\"";
    }

    public static int getSecurity(WifiConfiguration config) 
    {
        // PSK is tested before EAP, so a config that allows both counts as PSK; WEP applies only
        // when neither is set and wepKeys[0] is non-empty.
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
            return SECURITY_PSK;
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
            return SECURITY_EAP;
        return !TextUtils.isEmpty(config.wepKeys[0]) ? SECURITY_WEP : SECURITY_NONE;
    }
    
    public int getRssi() {
		return mRssi;
	}

    /**
     * Like getSecurity, but splits EAP into WSP_EAP for WPA_EAP and EAP_802 for IEEE8021X; WPA_EAP
     * wins if both are set.
     */
    public static int getDetailedSecurity(WifiConfiguration config) 
    {
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
            return SECURITY_PSK;
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) 
            return WSP_EAP;
         if (config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) 
            return EAP_802;
        return !TextUtils.isEmpty(config.wepKeys[0]) ? SECURITY_WEP : SECURITY_NONE;
    }

    public static int getSecurity(ScanResult result) 
    {
        // Substring tests run in the order WEP, PSK, EAP: "[WPA2-PSK-CCMP][ESS]" gives PSK,
        // "[WPA2-EAP-CCMP]" gives EAP, and "[ESS]" gives NONE.
        if (result.capabilities.contains(WEP))
            return SECURITY_WEP;
        else if (result.capabilities.contains(PSK))
            return SECURITY_PSK;
        else if (result.capabilities.contains(EAP))
            return SECURITY_EAP;
        return SECURITY_NONE;
    }

    public boolean update(ScanResult result)
    {
        // The SSID must match exactly, case included, and the security must match too; a false
        // return tells the caller that the scan result belongs to a different access point.
        if (ssid.equals(result.SSID) && getSecurity(result) == security) 
        {
        	// 如果扫描到,则取最大的信号值
            if (WifiManager.compareSignalLevel(result.level, mRssi) > 0) mRssi = result.level;
            return true;
        }
        return false;
    }
    
    /** Return the signal level of this AP, or -1 if no signal is known
     */
    public int getLevel() {
        // calculateSignalLevel with 4 levels yields 0 to 3.
        return (mRssi == Integer.MAX_VALUE) ? -1 : WifiManager.calculateSignalLevel(mRssi, 4);
    }
    
    /** Return the summary associated with this AP
     */
    public String getSummary(Context context) 
    {
        // Priority order is live state first (operator text for CMCC and CMCC_EDU, generic text
        // otherwise), then operator types without a live state, then saved networks; anything else
        // gets an empty string.
        String summary = "";
        if (null != mState)
        {
        	if(this.netType == APnetType.CMCC || this.netType == APnetType.CMCC_EDU)
        		summary = CommonUtils.getEwalkSummary(context, mState);
        	else 
        		summary = CommonUtils.get(context, mState);
        }
        else if(this.netType != APnetType.NON_EWALK){ // ewalk ap, but not connected
        	summary = CommonUtils.getEwalkSummary(context, this.netType);
        }
        else if((null != mConfig) && (networkId != -1))
        {
        	summary = context.getString(R.string.ap_configed);
        }
        
        return summary;
    }
    
    public AccessPoint update(WifiInfo info, NetworkInfo.DetailedState state)
    {
    	// Returns null when the connection belongs to another network, so the caller can tell
    	// there is no match. mInfo and mState are only ever set together, so checking mInfo is
    	// enough to clear both.
    	if (null == info || networkId == -1 || networkId !=info.getNetworkId() 
    			|| !ssid.equals(AccessPoint.removeDoubleQuotes(info.getSSID())))
    	{
    		if(null != mInfo) 
    		{
    			mInfo = null;
                mState = null;
    		}
    		return null;
    	}
    	// The current connection reading replaces the RSSI outright instead of keeping the
    	// maximum, as the scan update does.
    	mRssi = info.getRssi();
        mInfo = info;
        mState = state;
        return this;
    }

    /**Return the ssid associated with this AP
     */
	public String getSsid() {
		return ssid;
	}
	
	public boolean isOpen() {
		return security == AccessPoint.SECURITY_NONE;
	}
	
	public int getNetworkId() {
		return networkId;
	}
	
	public String toString() {
		return ssid;
	}

	public WifiConfiguration getConfig() {
		return mConfig;
	}

	public WifiInfo getInfo() {
		return mInfo;
	}

	public NetworkInfo.DetailedState getState() {
		return mState;
	}
	
	public String getSecutityStr(){
		// Never returns the WPA or WPA2 constants; any unrecognised security value falls back to
		// OPEN.
		String secutiry = "OPEN";
		switch (security) {
		case SECURITY_EAP:
			secutiry = EAP;
			break;

		case SECURITY_PSK:
			secutiry = PSK;
			break;

		case SECURITY_WEP:
			secutiry = WEP;
			break;

		case SECURITY_NONE:
		default:
			secutiry = OPEN;
			break;
		}
		return secutiry;
	}
	
	/**
	 * Disable reason of access point 
	 */
	public int getDisabledResason() {
		// A reason is reported only for a saved network with no live state whose config status is
		// DISABLED; otherwise the result is 0, the same value as DISABLED_UNKNOWN_REASON.
		if(isConfiged() && null == mState 
				&& WifiConfiguration.Status.DISABLED == mConfig.status) 
			return WiFiConfigUtils.getDisabledReason(mConfig);
		else 
			return 0;
	}
	
	public boolean isConnected() {
		// A scan-only instance is never connected, because it lacks a saved network id.
		return  networkId != -1 && mState == NetworkInfo.DetailedState.CONNECTED;
	}
	
	public static final int DISABLED_UNKNOWN_REASON = 0;
	public static final int DISABLED_DNS_FAILURE = 1;
	public static final int DISABLED_DHCP_FAILURE = 2;
	public static final int DISABLED_AUTH_FAILURE = 3;
	
	public static final int MATCH_NONE = 0;
	public static final int MATCH_WEAK = 1;
	public static final int MATCH_STRONG = 2;
	public static final int MATCH_EXACT = 3;
}
