/*
 * Builds one record for a reported event: the constructor collects the timestamp, OS, network,
 * screen, app name, location and several device identifiers, taking many of them from
 * ConfigHandle.cfgData and storing most identifiers as MD5 hashes. Most getters return their field
 * only when AndroidUtils.getCfgIsRequiredByKey is true for that field's key, and otherwise return
 * "" or 0. url, EVNT, SDKVS, behkey, ctx and SIGN are returned without that check, and LBS is also
 * returned whenever Track.isAllowSdkGetLbs is true. cfgData must be loaded before a record is
 * built, or the values taken from it come out null.
 */
package com.cmcc.mandroid.pojo;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cmcc.mandroid.Track;
import com.cmcc.mandroid.handle.ConfigHandle;
import com.cmcc.mandroid.tool.AndroidUtils;
import com.cmcc.mandroid.tool.Md5;
import com.cmcc.mandroid.tool.TLog;

/**
 * 功能描述：用来存放上报数据信息的javabean <br>
 */
@SuppressLint("DefaultLocale")
public class Behavior
{
	/**
	 * Besides being the target, the url is the first part of the text that is hashed for SIGN.
	 */
	private String url = "";// 用户行为数据上传到指定的地址

	private Context ctx;// 上下文环境

	/**
	 * The constructor does not set this field; it changes only through setBehkey.
	 */
	private String behkey;// 数据行为key

	private String IMEI = ""; // IMEI 唯一标识

	private String MAC = ""; // mac地址

	/**
	 * Filled with the hash of the upper-cased address from getMacAddress(ctx, false).
	 */
	private String MAC1 = ""; // mac地址（大写）

	private String IDFA = "";// ios唯一标识符

	private String OpenUDID = ""; // IOS中的OpenUDID

	/**
	 * MD5 of cfgData's ANDROIDID, while AndroidID1 below holds the same value unhashed.
	 */
	private String AndroidID = ""; // android 的标识

	private String AndroidID1 = ""; // android 的标识

	private String AAID = "";// Amazon生成的设备ID

	private String UDID = "";// UDID

	private String OS = "";// 移动设备操作系统

	private String SDKVS = ""; // SDK 版本

	private String AKEY = "";// key以及渠道信息等

	private long TS = 0;// 设备时间

	private String ODIN = "";// IOS设备的ODIN

	private String EVNT = ""; // String Event type

	private String LBS = ""; // 设备坐标（经纬度）

	private String OSVS = ""; // Operator System verison 操作系统版本

	private String TERM = ""; // Term 手机型号

	private String WIFI = ""; // 手机网络状况

	private String SCWH = ""; // String 分辨率

	/**
	 * Starts as null, unlike most fields, so getADWH can return null when the field is required
	 * and cfgData has no ADWH.
	 */
	private String ADWH; // ADS size

	private String ANAME = ""; // app name

	private String UA = "";// UA

	private String IP = "";// 公网出口IP

	private String MUDS = "";// 移动设备品牌

	private String MUID = "";// 手机品牌与型号叠加名称

	/**
	 * Starts as null and is set only when cfgData has a non-empty DUID.
	 */
	private String DUID;// 手机唯一标识ID

	/**
	 * 签名sign：url、AKEY、TS与签名key拼接后的MD5
	 */
	private String SIGN = "";

	public String getUrl()
	{
		return url;
	}

	public Behavior(Context ctx, String url, String event)
	{
		initself(ctx, url, event);
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getBehkey()
	{
		return behkey;
	}

	public void setBehkey(String behkey)
	{
		this.behkey = behkey;
	}

	public Context getCtx()
	{
		return ctx;
	}

	public void setCtx(Context ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * The lookup keys follow the field names in upper case, such as "OPENUDID" for OpenUDID and
	 * "ANDROIDID1" for AndroidID1.
	 */
	public String getIMEI()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("IMEI"))
			ret = IMEI;
		return ret;
	}

	public void setIMEI(String iMEI)
	{
		IMEI = iMEI;
	}

	public String getMAC()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("MAC"))
			ret = MAC;
		return ret;
	}

	public void setMAC(String mAC)
	{
		MAC = mAC;
	}

	public String getMAC1()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("MAC1"))
			ret = MAC1;
		return ret;
	}

	public void setMAC1(String mAC1)
	{
		MAC1 = mAC1;
	}

	public String getIDFA()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("IDFA"))
			ret = IDFA;
		return ret;
	}

	public void setIDFA(String iDFA)
	{
		IDFA = iDFA;
	}

	public String getOpenUDID()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("OPENUDID"))
			ret = OpenUDID;
		return ret;
	}

	public void setOpenUDID(String openUDID)
	{
		OpenUDID = openUDID;
	}

	public String getAndroidID()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("ANDROIDID"))
			ret = AndroidID;
		return ret;
	}

	public void setAndroidID(String androidID)
	{
		AndroidID = androidID;
	}

	public String getAndroidID1()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("ANDROIDID1"))
			ret = AndroidID1;
		return ret;
	}

	public void setAndroidID1(String androidID1)
	{
		AndroidID1 = androidID1;
	}

	public String getAAID()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("AAID"))
			ret = AAID;
		return ret;
	}

	public void setAAID(String aAID)
	{
		AAID = aAID;
	}

	public String getUDID()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("UDID"))
			ret = UDID;
		return ret;
	}

	public void setUDID(String uDID)
	{
		UDID = uDID;
	}

	public String getOS()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("OS"))
			ret = OS;
		return ret;
	}

	public void setOS(String oS)
	{
		OS = oS;
	}

	/**
	 * Returns 0 when TS is not required; the signature always uses the field itself, whatever this
	 * check returns.
	 */
	public long getTS()
	{
		long ret = 0;
		if (AndroidUtils.getCfgIsRequiredByKey("TS"))
			ret = TS;
		return ret;
	}

	public void setTS(long tS)
	{
		TS = tS;
	}

	public String getAKEY()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("AKEY"))
			ret = AKEY;
		return ret;
	}

	public void setAKEY(String aKEY)
	{
		AKEY = aKEY;
	}

	public String getSDKVS()
	{
		return SDKVS;
	}

	public void setSDKVS(String sDKVS)
	{
		SDKVS = sDKVS;
	}

	public String getUA()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("UA"))
			ret = UA;
		return ret;
	}

	public void setUA(String uA)
	{
		UA = uA;
	}

	public String getIP()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("IP"))
			ret = IP;
		return ret;
	}

	public void setIP(String iP)
	{
		IP = iP;
	}

	public String getMUDS()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("MUDS"))
			ret = MUDS;
		return ret;
	}

	public void setMUDS(String mUDS)
	{
		MUDS = mUDS;
	}

	public String getMUID()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("MUID"))
			ret = MUID;
		return ret;
	}

	public void setMUID(String mUID)
	{
		MUID = mUID;
	}

	/**
	 * The SDK location permission takes precedence over the isRequired check.
	 */
	public String getLBS()
	{

		if (Track.isAllowSdkGetLbs())
			return LBS;
		else
		{
			String ret = "";
			if (AndroidUtils.getCfgIsRequiredByKey("LBS"))
				ret = LBS;
			return ret;
		}

	}

	public void setLBS(String lBS)
	{
		LBS = lBS;
	}

	public String getODIN()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("ODIN"))
			ret = ODIN;
		return ret;
	}

	public void setODIN(String oDIN)
	{
		ODIN = oDIN;
	}

	public String getDUID()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("DUID"))
			ret = DUID;
		return ret;
	}

	public void setDUID(String dUID)
	{
		DUID = dUID;
	}

	public String getEVNT()
	{
		return EVNT;
	}

	public void setEVNT(String eVNT)
	{
		EVNT = eVNT;
	}

	public String getOSVS()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("OSVS"))
			ret = OSVS;
		return ret;
	}

	public void setOSVS(String oSVS)
	{
		OSVS = oSVS;
	}

	public String getTERM()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("TERM"))
			ret = TERM;
		return ret;
	}

	public void setTERM(String tERM)
	{
		TERM = tERM;
	}

	public String getWIFI()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("WIFI"))
			ret = WIFI;
		return ret;
	}

	public void setWIFI(String wIFI)
	{
		WIFI = wIFI;
	}

	public String getSCWH()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("SCWH"))
			ret = SCWH;
		return ret;
	}

	public void setSCWH(String sCWH)
	{
		SCWH = sCWH;
	}

	public String getADWH()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("ADWH"))
			ret = ADWH;
		return ret;
	}

	public void setADWH(String aDWH)
	{
		ADWH = aDWH;
	}

	public String getANAME()
	{
		String ret = "";
		if (AndroidUtils.getCfgIsRequiredByKey("ANAME"))
			ret = ANAME;
		return ret;
	}

	public void setANAME(String aNAME)
	{
		ANAME = aNAME;
	}

	public String getSIGN()
	{
		return SIGN;
	}

	public void setSIGN(String sIGN)
	{
		SIGN = sIGN;
	}

	/** 根据内存中的值进行更新实例化信息 */
	private void initself(Context ctx, String url, String event)
	{
		// Each value is fixed when the object is built; later changes to cfgData do not reach an
		// existing record.
		this.ctx = ctx;
		this.url = url;

		// 设置操作系统信息
		setOS(AndroidUtils.getOsInfo());

		// 设置时间信息
		setTS(System.currentTimeMillis());

		// 从配置中获取AKEY
		setAKEY(ConfigHandle.cfgData.get("AKEY"));
		setSDKVS(ConfigHandle.SDKVS);// 设置SDK版本

		// An exception stops the remaining steps, and the fields not reached keep their defaults
		// (mostly "") while the error is logged.
		try
		{
			// IMEI
			String imei = AndroidUtils.getIMEI(ctx);
			// Only non-empty identifiers are hashed; otherwise the field stays "".
			if (imei != null && !imei.equals(""))
				setIMEI(Md5.md5(imei));

			// MAC
			String mac = AndroidUtils.getMacAddress(ctx, true);
			if (mac != null && !mac.equals(""))
				setMAC(Md5.md5(mac));

			// MAC1
			String mac1 = AndroidUtils.getMacAddress(ctx, false).toUpperCase();
			if (mac1 != null && !mac1.equals(""))
				setMAC1(Md5.md5(mac1));

			// Fields copied straight from cfgData become null when the key is absent, because the
			// setters store what they are given.
			setIDFA(ConfigHandle.cfgData.get("IDFA"));
			setOpenUDID(ConfigHandle.cfgData.get("OPENUDID"));
			// ANDROIDID
			String androidid = ConfigHandle.cfgData.get("ANDROIDID");
			if (androidid != null && !androidid.equals(""))
				setAndroidID(Md5.md5(androidid));

			setAndroidID1(ConfigHandle.cfgData.get("ANDROIDID"));
			setAAID(ConfigHandle.cfgData.get("AAID"));
			// UDID
			String udid = ConfigHandle.cfgData.get("UDID");
			if (udid != null && !udid.equals(""))
				setUDID(Md5.md5(udid));

			// DUID
			String duid = ConfigHandle.cfgData.get("DUID");
			if (duid != null && !duid.equals(""))
				setDUID(Md5.md5(duid));
			setUA(ConfigHandle.cfgData.get("UA"));
			setIP(ConfigHandle.cfgData.get("IP"));// 获取IP
			setMUDS(ConfigHandle.cfgData.get("MUDS"));
			setMUID(ConfigHandle.cfgData.get("MUID"));
			setEVNT(event);// 设置类型
			setODIN(ConfigHandle.cfgData.get("ODIN"));// 设置ODIN
			setOSVS(AndroidUtils.getOSVS());// 设置操作系统的版本
			setTERM(AndroidUtils.getPhoneDevBuild());// 设置手机型号
			setWIFI(AndroidUtils.getNettypeNow(ctx));// 设置网络状态
			setSCWH(AndroidUtils.getScreenResolution(ctx));
			setADWH(ConfigHandle.cfgData.get("ADWH"));
			setANAME(AndroidUtils.getProgramNameByPackageName(ctx));// 获取应用名称

			// 位置优先取配置中的gps，其次取定位信息，最后取配置中的LBS
			String gps = ConfigHandle.cfgData.get("gps");
			// A configured gps wins; otherwise the device location is used unless it is "0" or
			// "1", and after that cfgData's LBS is used.
			String gps0 = AndroidUtils.getLbsInfo(ctx);
			if (gps != null && !gps.equals(""))
				setLBS(gps);
			else if (gps0 != null && !gps0.equals("0") && !gps0.equals("1"))
				setLBS(gps0);
			else
				setLBS(ConfigHandle.cfgData.get("LBS"));// 设置LBS经纬度

			// The text is built as url + AKEY + TS + signing key; for example, "u" + "k" + 5 + "s"
			// gives "uk5s". It is never empty because TS always adds digits, and a missing AKEY
			// adds the text "null".
			String sign = this.getUrl() + AKEY + TS
			+ ConfigHandle.getSIGN();

			if (!sign.equals(""))
			{
				SIGN = Md5.md5(sign);
				setSIGN(SIGN);
			}

		}
		catch (Exception e)
		{
			TLog.log("\u6570\u636e\u83b7\u53d6\u5931\u8d25:::::" + e);
		}
	}
}
