/*
 * Builds, finds and edits Wi-Fi network configurations through WifiManager, centred on an EAP
 * (PEAP) entry for DEFAULT_PEAP_SSID, and turns scan results into new configurations. Instance
 * methods go through a shared singleton whose Context is replaced on every getInstance call, so
 * getInstance must run before any of them. Enterprise fields are read and written by reflection on
 * public WifiConfiguration fields whose objects expose value() and setValue(String). When those
 * fields are missing, the add path falls back to enterpriseConfig. Static helpers map capability
 * strings and key-management bits to the PSK, EAP, WEP and OPEN labels and handle SSID quoting.
 */
package com.zentezo.g3wlan.client.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.zentezo.g3wlan.client.wifimanager.AccessPoint;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * WifiConfiguration需要关注的辅助方法
 * 
 */
public class WiFiConfigUtils {
	/**
	 * 缺省的CMCC PEAP认证的SSID号
	 */
	public final static String DEFAULT_PEAP_SSID = "CMCC";

	/**
	 * WifiConfiguration中定义的关于企业级配置的字段名 {@link WifiConfiguration#eap}
	 */
	public final static String FIELD_NAME_EAP = "eap";
	/**
	 * WifiConfiguration中定义的关于企业级配置的字段名 {@link WifiConfiguration#phase2}
	 */
	public final static String FIELD_NAME_PHASE2 = "phase2";
	/**
	 * WifiConfiguration中定义的关于企业级配置的字段名
	 * {@link WifiConfiguration#ca_cert}
	 */
	public final static String FIELD_NAME_CA_CERT = "ca_cert";
	/**
	 * WifiConfiguration中定义的关于企业级配置的字段名
	 * {@link WifiConfiguration#client_cert}
	 */
	public final static String FIELD_NAME_CLIENT_CERT = "client_cert";
	/**
	 * WifiConfiguration中定义的关于企业级配置的字段名
	 * {@link WifiConfiguration#private_key}
	 */
	public final static String FIELD_NAME_PRIVATE_KEY = "private_key";
	/**
	 * WifiConfiguration中定义的关于企业级配置的字段名
	 * {@link WifiConfiguration#identity}
	 */
	public final static String FIELD_NAME_IDENTITY = "identity";
	/**
	 * WifiConfiguration中定义的关于企业级配置的字段名
	 * {@link WifiConfiguration#anonymous_identity}
	 */
	public final static String FIELD_NAME_ANONYMOUS_IDENTITY = "anonymous_identity";
	/**
	 * WifiConfiguration中定义的关于企业级配置的字段名
	 * {@link WifiConfiguration#password}
	 */
	public final static String FIELD_NAME_PASSWORD = "password";

	/**
	 * Labels returned by getScanResultSecurity and getSecurityStr; getScanResultSecurity also
	 * matches them as substrings of ScanResult.capabilities.
	 */
	private static final String PSK = "PSK";
	private static final String EAP = "EAP";
	private static final String WEP = "WEP";
	private static final String OPEN = "OPEN";

	/**
	 * One shared object; getInstance overwrites mCtx each time, so instance methods use whichever
	 * Context was passed most recently.
	 */
	private static WiFiConfigUtils instance = null;
	private static final int VERSION_CODES_FROYO = 8;
	private Context mCtx;

	/**
	 * 获取一个类实例
	 * 
	 * @return
	 */
	public static WiFiConfigUtils getInstance(Context ctx) {
		if (instance == null) {
			instance = new WiFiConfigUtils();
		}
		instance.mCtx = ctx;
		return instance;
	}

	/**
	 * 是否存在CMCC的个人信息配置数据
	 */
	public boolean isCmccPeapConfigExist() {
		// getConfigBySSID returns only EAP-secured entries, so a saved network with this SSID but
		// another security type still gives false.
		WifiConfiguration cfg = getConfigBySSID(DEFAULT_PEAP_SSID);
		if (cfg != null) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * 是否存在 ssid的个人信息配置数据
	 */
	public boolean isConfigExist(String SSID)
	{
		WifiConfiguration cfg = getConfigBySSID(SSID);
		if (cfg != null) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 获取当前CMCC PEAP方式认证系统中的配置数据
	 */
	public WifiConfiguration getCmccPeapWifiConfig() {
		// Unlike getConfigBySSID, this strips quotes from each stored SSID rather than quoting the
		// input, and it returns the first EAP match in list order.
		WifiManager wifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (null != configs) {
			for (WifiConfiguration configuration : configs) {
				// 3 为 EAP 认证方式
				if (DEFAULT_PEAP_SSID.equals(AccessPoint.removeDoubleQuotes(configuration.SSID))
						&& AccessPoint.getSecurity(configuration) == AccessPoint.SECURITY_EAP) {
					return configuration;
				}
			}
		}
		return null;
	}

	/**
	 * 添加一个PEAP认证配置
	 * 
	 * @return
	 */
	public int addCmccPeapConfig(String ssid, String uid, String pwd) {
		// A fresh config with networkId -1, which is not yet a saved network; addNetwork at the
		// end assigns the id that is returned.
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = convertToQuotedString(ssid);
		config.hiddenSSID = false;
		config.networkId = -1;
		config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
		config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
			// Each reflective write catches and prints its own exception, so these lines have no
			// effect where the fields do not exist. Before SDK 8, getDefaultValue passes null.
			invokeFieldSetMethod(config, FIELD_NAME_EAP, "PEAP");
			invokeFieldSetMethod(config, FIELD_NAME_PHASE2, getDefaultValue());
			invokeFieldSetMethod(config, FIELD_NAME_CA_CERT, getDefaultValue());
			invokeFieldSetMethod(config, FIELD_NAME_CLIENT_CERT, getDefaultValue());
			invokeFieldSetMethod(config, FIELD_NAME_PRIVATE_KEY, getDefaultValue());
			invokeFieldSetMethod(config, FIELD_NAME_IDENTITY, convertToDefaultVaule(uid));
			invokeFieldSetMethod(config, FIELD_NAME_ANONYMOUS_IDENTITY, getDefaultValue());
			// pwd must be non-null, or length() throws; an empty password leaves the password
			// field unset.
			if (pwd.length() != 0) {
				invokeFieldSetMethod(config, FIELD_NAME_PASSWORD, convertToDefaultVaule(pwd));
			}
			// Probe: getObjectField throws when the public eap field is absent, and only then is
			// enterpriseConfig filled; there uid and pwd are used without quoting.
			try {
				getObjectField(config, FIELD_NAME_EAP);
			} catch (Exception noOldFields) {
				// 4.3 起这些字段移到了 enterpriseConfig
				config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
				config.enterpriseConfig.setIdentity(uid);
				config.enterpriseConfig.setPassword(pwd);
			}
			WifiManager wifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
			return wifiManager.addNetwork(config);
	}

	/**
	 * 删除CMCC PEAP 配置信息
	 */
	private void removeCmccPeapConfig(WifiManager wifiManager) {
		//从网络列表中删除CMCC的配置信息
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		// Removes only the first EAP entry whose unquoted SSID matches, saves the list, and stops;
		// a non-EAP entry with the same SSID is kept.
		for (WifiConfiguration config : configs) {
			if (config != null && config.SSID != null
					&& DEFAULT_PEAP_SSID.equals(AccessPoint.removeDoubleQuotes(config.SSID))) {
				if (AccessPoint.SECURITY_EAP == AccessPoint.getSecurity(config)) {
					wifiManager.removeNetwork(config.networkId);
					wifiManager.saveConfiguration();
					break;
				}
			}
		}
	}

	/**
	 * 重新配置CMCC PEAP的配置数据，WiFi未开启时返回-1
	 * 
	 * @return
	 */
	public int resetCmccPeapConfig(String uid, String pwd) {
		// Gives -1 when Wi-Fi is off; otherwise the old entry is removed before the new one is
		// added, and addCmccPeapConfig's result is returned.
		int ret = -1;
		WifiManager wifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled())
		{
			removeCmccPeapConfig(wifiManager);
			ret = addCmccPeapConfig(DEFAULT_PEAP_SSID, uid, pwd);
		}
		return ret;
	}

	/**
	 * 根据SSID获取对应的记录
	 * 
	 * @return
	 */
	private WifiConfiguration getConfigBySSID(String SSID) {
		if (SSID != null) {
			WifiManager wifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
			if (configs != null) {
				for (WifiConfiguration configuration : configs) {
					// The input is quoted before comparing, so both Net and "Net" match a stored
					// "Net" with quotes; a null SSID skips the lookup and returns null.
					if (convertToQuotedString(SSID).equals(configuration.SSID)) {
						if (AccessPoint.SECURITY_EAP == AccessPoint.getSecurity(configuration)) {
							return configuration;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 反射设置字段值. 注意对于int类型的FIELD，其属性字段可能需要做缺省处理
	 * 
	 * @param obj
	 *            管理库对象
	 * @param fieldName
	 *            字段名
	 * @param value
	 */
	@SuppressWarnings("rawtypes")
	private static void invokeFieldSetMethod(Object obj, String fieldName, String value) {
		// Looks up the field object, then calls its public setValue(String); any failure along the
		// chain is printed and ignored.
		try {
			Object fObj = getObjectField(obj, fieldName);
			Class c = fObj.getClass();
			Method m = c.getMethod("setValue", String.class);
			m.setAccessible(true);
			m.invoke(fObj, value);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * getField sees only public fields, including inherited ones, and throws when the name is
	 * absent, which is what the probe in addCmccPeapConfig relies on.
	 */
	@SuppressWarnings("rawtypes")
	private static Object getObjectField(Object obj, String fieldName) throws Exception {
		Class c = obj.getClass();
		Field f = c.getField(fieldName);
		f.setAccessible(true);
		Object fObj = f.get(obj);
		return fObj;
	}

	/**
	 * 设置具体企业级字段的值，{@link #invokeFieldSetMethod} 的 value 可能为null ，故统一
	 * 
	 * @param config
	 *            WifiConfiguration
	 * @param eapFieldName
	 *            字段名
	 * @param value
	 */
	public static void setEnterpriseFieldVaule(WifiConfiguration config, String eapFieldName, String value) {
		// A null value becomes getDefaultValue(): "" on SDK 8 and later, null before; a null
		// config or field name does nothing.
		if (config == null || eapFieldName == null) {
			return;
		} else {
			invokeFieldSetMethod(config, eapFieldName, (value == null) ? getDefaultValue() : value);
		}
	}

	/**
	 * 获取具体企业级字段属性值 {@link #FIELD_NAME_ANONYMOUS_IDENTITY} 等
	 * 
	 * @param config
	 *            WifiConfiguration
	 * @param eapFieldName
	 *            字段名 {@link #FIELD_NAME_ANONYMOUS_IDENTITY} 等
	 * @return
	 */
	public static String getEnterpriseFieldVaule(WifiConfiguration config, String eapFieldName) {
		String result = null;
		if (config == null || eapFieldName == null) {
			return null;
		} else {
			try {
				// Reads through the field object's value() method; on any exception result stays
				// null and the fallbacks below apply.
				Object fObj = getObjectField(config, eapFieldName);
				Class c = fObj.getClass();
				Method m = c.getMethod("value");
				m.setAccessible(true);
				result = (String) m.invoke(fObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only the identity field falls back to enterpriseConfig, which covers platforms
			// without the old reflective fields.
			if (result == null && FIELD_NAME_IDENTITY.equals(eapFieldName) && config.enterpriseConfig != null) {
				result = config.enterpriseConfig.getIdentity();
			}
			// With non-null arguments the method never returns null, and a missing value comes
			// back as "".
			if (result == null) {
				result = "";
			}
			return result;
		}
	}

	/**
	 * 2.2 版本中WifiConfiguration获取的值取消了双引号
	 * 
	 * @param value
	 * @return
	 */
	private static String convertToDefaultVaule(String value) {
		// On SDK 8 and later, abc stays abc and null becomes "". Before that, abc becomes "abc"
		// with quotes and null stays null.
		return (Build.VERSION.SDK_INT >= VERSION_CODES_FROYO) ? (value == null ? "" : value)
				: (value == null ? null : convertToQuotedString(value));
	}

	/**
	 * 同上
	 * 
	 * @return
	 */
	public static String getDefaultValue() {
		return (Build.VERSION.SDK_INT >= VERSION_CODES_FROYO) ? "" : null;
	}
	
	/**
	 * 返回一个可视化的Ssid。 合理性检测. 若Ssid的头尾有双引号，去掉首尾的双引号,如输入"Ssid"返回Ssid. 如果SSID为
	 * null或空则返回""
	 * 
	 * @param Ssid
	 *            待转换的Ssid
	 * @return 可视化的返回Ssid
	 */
	public static String getHumanReadableSsid(String Ssid) {
		if (TextUtils.isEmpty(Ssid)) {
			return "";
		}
		// Quotes are stripped only when they are at both ends, so a value with a quote at one end
		// only is returned unchanged.
		int lastPos = Ssid.length() - 1;
		// 有可能出现只有一个" 的情况
		if (Ssid.charAt(0) == '"' && Ssid.charAt(lastPos) == '"') {
			Ssid = Ssid.substring(1, lastPos);
		}
		return Ssid;
	}

	/**
	 * 将ScanResult对象转换成WifiConfiguration对象
	 * 
	 * @param scanResult
	 * @return
	 */
	public static WifiConfiguration transScanResult2WifiConfig(ScanResult scanResult) {
		WifiConfiguration config = new WifiConfiguration();
		// The SSID is quoted, and key management is then chosen from the scan's capability string;
		// no keys or passwords are set.
		config.SSID = WiFiConfigUtils.convertToQuotedString(scanResult.SSID);
		String strSecurity = WiFiConfigUtils.getScanResultSecurity(scanResult);
		WiFiConfigUtils.setupSecurity(config, strSecurity);
		return config;
	}

	/**
	 * 把一个字符串转换成双引号
	 * 
	 * @param string
	 * @return
	 */
	private static String convertToQuotedString(String string) {
		// Null or empty gives "" with no quotes; a value already wrapped in quotes is returned
		// as-is, so quoting twice leaves a single pair.
		if (TextUtils.isEmpty(string)) {
			return "";
		} else {
			int lastPos = string.length() - 1;
			// 这个判断会有一点性能损耗，但为了SSID中本身含有双引号的SSID，只能做这个最小化操作了
			if (string.charAt(0) == '"' && string.charAt(lastPos) == '"') {
				return string;
			}
		}
		StringBuffer buf = new StringBuffer();
		buf.append("\"").append(string).append("\"");
		return buf.toString();
	}

	/**
	 * 获取ScanResult中所描述的网络认证方式
	 * 
	 * @param result
	 * @return 取值在{@link #EAP}、{@link #PSK}、 {@link #OPEN} 、 {@link #WEP}中
	 */
	public static String getScanResultSecurity(ScanResult result) {
		final String cap = result.capabilities;
		final String[] securityModes = { WEP, PSK, EAP };
		// The loop runs backwards, so EAP is tested before PSK and PSK before WEP. For example,
		// capabilities with both WPA-PSK and EAP give EAP, and [ESS] alone gives OPEN.
		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				return securityModes[i];
			}
		}
		return OPEN;
	}

	/**
	 * Set a WiFiConfiguration's authentication algorithm and key management
	 * according to the given security mode.
	 * 
	 * @param config
	 * @param security
	 */
	private static void setupSecurity(WifiConfiguration config, String security) {
		// All five sets are cleared first, so the result depends only on the label; a label other
		// than the four known ones leaves every set empty.
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		
		if (TextUtils.isEmpty(security)){
			security = OPEN;
		}
		if (security.equals(WEP)) {
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			// WEP allows both open and shared authentication and transmits with key index 0; no
			// key values are written here.
			config.wepTxKeyIndex = 0;
		} else if (security.equals(PSK)) {
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
		} else if (security.equals(EAP)) {
			config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
		} else if (security.equals(OPEN)) {
			config.allowedKeyManagement.set(KeyMgmt.NONE);
		}
	}

	/**
	 * 生成一个开放的WiFi配置
	 * 
	 * @param ssid
	 * @return
	 */
	public static WifiConfiguration createOpenConfig(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		// Quoting here uses AccessPoint.convertToQuotedString, not this class's private helper.
		config.SSID = AccessPoint.convertToQuotedString(ssid);
		config.hiddenSSID = false;
		config.allowedKeyManagement.set(KeyMgmt.NONE);
		return config;
	}

	/**
	 * 获取PEAP配置的认证账号
	 * 
	 * @return
	 */
	public String getPeapAccount() {
		// Returns "" when no EAP entry exists, and strips the surrounding quotes that pre-SDK-8
		// values carry.
		String ident = null;
		WifiConfiguration config = getCmccPeapWifiConfig();
		if (config != null) {
			ident = getEnterpriseFieldVaule(config, WiFiConfigUtils.FIELD_NAME_IDENTITY);
		}
		return ident == null ? "" : AccessPoint.removeDoubleQuotes(ident);
	}

	/**
	 * Reads a public disableReason field by reflection; 0 is returned when the field is missing or
	 * is not an Integer.
	 */
	public static int getDisabledReason(WifiConfiguration congfig) {
		int result = 0;
		try {
			Object reasonObj = getObjectField(congfig, "disableReason");
			result = ((Integer) reasonObj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the security mode of a given {@link WifiConfiguration}.
	 * 
	 * @throws IllegalArgumentException
	 *             if config is null.
	 */
	public static String getSecurityStr(WifiConfiguration config) throws IllegalArgumentException {
		if (config == null) {
			throw new IllegalArgumentException("The config can not be null");
		}
		// The WPA_PSK bit wins, then WPA_EAP or IEEE8021X gives EAP, then a non-empty wepKeys[0]
		// gives WEP. For example, with only NONE set and wepKeys[0] empty, the result is OPEN.
		return (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) ? PSK : (config.allowedKeyManagement
				.get(KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) ? EAP : (TextUtils
				.isEmpty(config.wepKeys[0])) ? OPEN : WEP;
	}
}
