/*
 * Keeps a list of packages fetched from a server in a private XML file, with a bundled asset of
 * the same name as fallback. updatePkgInfo runs at most one successful fetch per calendar day. It
 * reads the local copy, sends back that copy's request_time in a request built by getRequestXML,
 * parses the reply with parserResponseInfoXML and, when the reply carries packages, writes it
 * through buildSavedXML. The static fields mContext, mUpdateStatus and latestPkgInfoList are
 * shared by all callers; getPkgList returns the cached list only after updatePkgInfo has set it.
 */
package com.zentezo.g3wlan.client.business;

import android.content.Context;
import android.util.Xml;

import cmri.innovation.ewalklib.auth.pojo.ResponeInfos;

import com.zentezo.g3wlan.client.beans.PkgInfo;
import com.zentezo.g3wlan.client.beans.PkgRequestInfo;
import com.zentezo.g3wlan.client.beans.PkgResponseInfo;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * This class is used to load pkg infos from server and store them to local file
 * 
 */
public final class PkgUpdateUtils {
	public static final LogUtils logger = LogUtils
			.getLogger(PkgUpdateUtils.class.getSimpleName());
	/**
	 * Preference key under which storeUpdateDate writes the day, as yyyy/MM/dd, of the last
	 * successful update; needUpdateByDate compares it with today.
	 */
	public static final String PACKAGE_UPDATE_DATE = "package_update_date";
	/**
	 * Name used both for the private file written by saveToFile and for the bundled asset that
	 * loadFromFile falls back to.
	 */
	private static final String FILE_NAME = "pkg_info_list.xml";
	/**
	 * Set by the first getPkgList or updatePkgInfo call and kept afterwards, so later calls
	 * passing another Context still use this one for file access.
	 */
	private static Context mContext=null;
	/**
	 * Holds one of the UPDATE_ constants below; updatePkgInfo returns it unchanged when today's
	 * update already ran, so in a fresh process that value is UPDATE_NOT_STARTED.
	 */
	private static int mUpdateStatus = PkgUpdateUtils.UPDATE_NOT_STARTED;
	/**
	 * Filled only by updatePkgInfo, including on server errors where it falls back to the local
	 * list; while it is null, getPkgList reads the file instead.
	 */
	private static List<PkgInfo> latestPkgInfoList = null;
	public static final int UPDATE_NOT_STARTED = 0;
	public static final int UPDATE_ONGONING = 1;
	public static final int UPDATE_SUCCESS = 2;
	public static final int UPDATE_FAILED = 3;
	public static final int UPDATE_SUCCESS_HAS_NEW_PACKAGE = 4;//有新包
	public static final int UPDATE_SUCCESS_NO_NEW_PACKAGE = 5;//无新包
	public static final int UPDATE_FAILED_SERVER_ERROR = 6;
	/**
	 * return the cached pkg list, or load it from the local file
	 * 
	 * @param context
	 * @return
	 */
	public static List<PkgInfo> getPkgList(Context context)
	{
		if(latestPkgInfoList!=null)
			return latestPkgInfoList;
		if(mContext==null)
			mContext=context;
		// Nothing is cached here, so every call before a successful updatePkgInfo re-reads and
		// re-parses the file or asset.
		PkgResponseInfo res=loadFromFile(mContext);
		return res!=null? res.getPackageInfoList():null;
		
	}
	
	
	/**
	 * update pkginfos from server, it will cache the result
	 */
	public static int updatePkgInfo(Context context) {
		
		if(mContext==null)
			mContext=context;
		// When today's update already ran, the previous status, list and file are left untouched.
		if(!needUpdateByDate(context))
			return mUpdateStatus;
		mUpdateStatus = UPDATE_ONGONING;
		logger.i("start update pkginfo list");		
		// get local last_down_time
		PkgResponseInfo local = loadFromFile(mContext);
		PkgRequestInfo req = new PkgRequestInfo();
		// With no local copy, last_down_time stays at whatever PkgRequestInfo holds by default.
		if (local != null) {
			req.setLast_down_time(local.getRequest_time());
		}
		// build request xml
		String outData = getRequestXML(req);
		logger.i("-----------request xml--------------");
		logger.i(outData);
		logger.i("-----------request xml--------------");
		// send request to server
		ResponeInfos res = CommonUtils.sendHttpPost(CommonUtils
				.getConfigURL(context, "pkg_update"), outData, context, "UTF-8");
		// A transport failure leaves latestPkgInfoList as it was and does not store the date, so
		// the next call retries.
		if (res.hasException()) {
			mUpdateStatus = UPDATE_FAILED;
			logger.i("update pkginfo list failed");
			return mUpdateStatus;
		}
		// parse response xml
		PkgResponseInfo newResInfo = parserResponseInfoXML(res.getHtmlStr());
		// The parser returns null when the reply cannot be read; otherwise the return code is what
		// decides success.
		if (newResInfo == null||newResInfo.getReturnCode()!=0) {
			mUpdateStatus = UPDATE_FAILED_SERVER_ERROR;
			// The local copy stays usable; the date is not stored, so a later call tries the
			// server again the same day.
			latestPkgInfoList = local != null ? local.getPackageInfoList() : null;
			return mUpdateStatus;
		}
		// save package to local file
		if(newResInfo.getCurtTotal()>0)
		{
			saveToFile(newResInfo,mContext);
			latestPkgInfoList = newResInfo.getPackageInfoList();
			mUpdateStatus = UPDATE_SUCCESS_HAS_NEW_PACKAGE;
		}
		else
		{
			// A reply without packages still counts as success: the local file, with its older
			// request_time, is kept and the date is stored.
			latestPkgInfoList = local != null ? local.getPackageInfoList() : null;
			mUpdateStatus = UPDATE_SUCCESS_NO_NEW_PACKAGE;
		}
		// Stored only on the two success paths, which makes needUpdateByDate return false for the
		// rest of this day.
		storeUpdateDate(context);
		// set success
		logger.i("update pkginfo list success");
		return mUpdateStatus;
	}

	/**
	 * parse xml String to PkgInfo list
	 * 
	 * @param xmlStr
	 * @return
	 */
	private static PkgResponseInfo parserResponseInfoXML(String xmlStr) {
		logger.d("---------parser response xml begin-------------");
		// Elements are matched by name anywhere in the document, ignoring nesting and case, so
		// both the server reply and the file from buildSavedXML (returnCode, curtTotal) parse
		// here.
		PkgResponseInfo resInfo = new PkgResponseInfo();
		List<PkgInfo> infoList = new ArrayList<PkgInfo>();
		// Package fields that appear before the first packageinfo tag land on this placeholder,
		// which never enters the list.
		PkgInfo tmpInfo = new PkgInfo();
		try {
			InputStream inStream = new ByteArrayInputStream(
					xmlStr.getBytes("UTF-8"));
			XmlPullParser xmlPullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			xmlPullParser.setInput(inStream, "UTF-8"); // 设置输入流 并指明编码方式

			int eventType = xmlPullParser.getEventType();
			String nodeName;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					nodeName = xmlPullParser.getName();
					if ("returncode".equalsIgnoreCase(nodeName)) {
						// A non-numeric value throws NumberFormatException, which the catch below
						// turns into a null result for the whole parse.
						resInfo.setReturnCode(Integer.parseInt(xmlPullParser.nextText().trim()));
					} else if ("errormessage".equalsIgnoreCase(nodeName)) {
						resInfo.setErrorMessage(xmlPullParser.nextText().trim());
					} else if ("total".equalsIgnoreCase(nodeName)) {
						resInfo.setTotal(Integer.parseInt(xmlPullParser.nextText().trim()));
					} else if ("curttotal".equalsIgnoreCase(nodeName)) {
						resInfo.setCurtTotal(Integer.parseInt(xmlPullParser.nextText().trim()));
					}else if ("request_time".equalsIgnoreCase(nodeName)) {
						resInfo.setRequest_time(xmlPullParser.nextText().trim());
					}
					else if ("packageinfo".equalsIgnoreCase(nodeName)) {
						// The package joins the list as soon as its tag opens.
						tmpInfo = new PkgInfo();
						// Later id, name and other package elements fill this same object until
						// the next packageinfo tag opens.
						infoList.add(tmpInfo);
					} else if ("id".equalsIgnoreCase(nodeName)) {
						tmpInfo.setId(Integer.parseInt(xmlPullParser.nextText().trim()));
					} else if ("name".equalsIgnoreCase(nodeName)) {
						tmpInfo.setName(xmlPullParser.nextText().trim());
					} else if ("summary".equalsIgnoreCase(nodeName)) {
						tmpInfo.setSummary(xmlPullParser.nextText().trim());
					} else if ("price".equalsIgnoreCase(nodeName)) {
						tmpInfo.setPrice(xmlPullParser.nextText().trim());
					} else if ("unit".equalsIgnoreCase(nodeName)) {
						tmpInfo.setUnit(xmlPullParser.nextText().trim());
					} else if ("ktcommend".equalsIgnoreCase(nodeName)) {
						tmpInfo.setKtcommend(xmlPullParser.nextText().trim());
					} else if ("qxcommend".equalsIgnoreCase(nodeName)) {
						tmpInfo.setQxcommend(xmlPullParser.nextText().trim());
					} else if ("ktport".equalsIgnoreCase(nodeName)) {
						tmpInfo.setKtport(xmlPullParser.nextText().trim());
					} else if ("qxport".equalsIgnoreCase(nodeName)) {
						tmpInfo.setQxport(xmlPullParser.nextText().trim());
					} else if ("status".equalsIgnoreCase(nodeName)) {
						tmpInfo.setStatus(Integer.parseInt(xmlPullParser.nextText().trim()));
					} else if ("type".equalsIgnoreCase(nodeName)) {
						tmpInfo.setType(Integer.parseInt(xmlPullParser.nextText().trim()));
					}
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (Exception e) {
			// Any parse or decoding failure discards what was read so far and returns null rather
			// than a partial result.
			logger.e(e.getMessage());
			return null;
		}
		resInfo.setPackageInfoList(infoList);
		return resInfo;

	}

	
	/**
	 * make request xml
	 * 
	 * @param req
	 * @return
	 */
	private static String getRequestXML(PkgRequestInfo req) {
		StringWriter stringWriter = new StringWriter();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer xmlSerializer = factory.newSerializer();
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("utf-8", true);
			xmlSerializer.startTag(null, "g3quay");
			CommonUtils.addElement(xmlSerializer, "app_name", req.getApp_name());
			// Carries the request_time saved from the previous reply, as set in updatePkgInfo.
			CommonUtils.addElement(xmlSerializer, "last_down_time", req
					.getLast_down_time());
			CommonUtils.addElement(xmlSerializer, "province", req.getProvince());
			// status is always sent as 0.
			CommonUtils.addElement(xmlSerializer, "status", "0");
			CommonUtils.addElement(xmlSerializer, "startIndex", Integer
					.toString(req.getStartIndex()));
			CommonUtils.addElement(xmlSerializer, "endIndex", Integer
					.toString(req.getEndIndex()));
			xmlSerializer.endTag(null, "g3quay");
			xmlSerializer.endDocument();
		} catch (Exception e) {
			// On a serializer error the partial XML written so far is still returned and posted.
			e.printStackTrace();
		}
		return stringWriter.toString();
	}

	
	

	/**
	 * load packageinfo from local xml.
	 * 
	 * @param context
	 * @return
	 */
	private static PkgResponseInfo loadFromFile(Context context) {
		PkgResponseInfo info = null;
		try {
			// When the private file does not exist yet, openFileInput throws and the catch below
			// reads the bundled asset instead.
			FileInputStream fin = context.openFileInput(FILE_NAME);
			// The buffer is sized by available() and filled by a single read call.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			String res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
			// A damaged local file makes the parser return null, without falling back to the
			// asset.
			info = parserResponseInfoXML(res);
		} catch (Exception e) {
			logger.e(e.getMessage());
			try {
				InputStream in = context.getResources().getAssets().open(
						FILE_NAME);
				int length = in.available();
				byte[] buffer = new byte[length];
				in.read(buffer);
				String res = EncodingUtils.getString(buffer, "UTF-8");
				in.close();
				info = parserResponseInfoXML(res);
			} catch (Exception e2) {
				// If the asset is missing too, info stays null.
				logger.e(e2.getMessage());
			}

		}
		return info;
	}

	/**
	 * save new package to xml file.
	 * 
	 * @param info
	 * @param context
	 */
	private static void saveToFile(PkgResponseInfo info,Context context) {
		try {
			String str = buildSavedXML(info);
			FileOutputStream fout = context.openFileOutput(
					FILE_NAME, Context.MODE_PRIVATE);
			byte[] bytes = str.getBytes();
			fout.write(bytes);
			fout.close();			
		} catch (Exception e) {
			logger.e(e.getMessage());
		}
	}
	

	/**
	 * merge new package to old package
	 * 
	 * @param newInfo
	 * @param oldInfo
	 * @return
	 */
	private static PkgResponseInfo mergePackageInfo(PkgResponseInfo newInfo,
			PkgResponseInfo oldInfo) {
		// Returns one side unchanged when the other is null, and the old side when the new reply
		// has no totals and no packages.
		if (newInfo == null)
			return oldInfo;
		if (oldInfo == null)
			return newInfo;
		if (newInfo.getCurtTotal() == 0
				&& newInfo.getTotal() == 0
				&& newInfo.getPackageInfoList().size() == 0)
			return oldInfo;
		PkgResponseInfo result = new PkgResponseInfo();
		List<PkgInfo> newPkgList = newInfo.getPackageInfoList();
		List<PkgInfo> oldPkgList = oldInfo.getPackageInfoList();
		// When the new list is empty, result carries no request_time.
		if (newPkgList.size() > 0)
		{
			result.setRequest_time(newInfo.getRequest_time());
		}
		
		// Applies the new list to oldInfo's list in place, by id: status 0 adds an unknown id or
		// copies over a known one, status 1 removes a known id, other statuses are ignored.
		// Example: old ids [1, 2] with new entries {2, status 1} and {3, status 0} give [1, 3], so
		// total and curtTotal become 2.
		for (int i = 0; i < newPkgList.size(); i++) {
			PkgInfo p = newPkgList.get(i);
			int index = indexInPkgInList(p, oldPkgList);
			if (index == -1) {
				if (p.getStatus() == 0) {
					oldPkgList.add(p);
				}
			} else {
				if (p.getStatus() == 1)// removed
				{
					oldPkgList.remove(index);
				} else if (p.getStatus() == 0) // update
				{
					oldPkgList.get(index).copy(p);
				}
			}
		}
		result.setPackageInfoList(oldPkgList);
		result.setTotal(oldPkgList.size());
		result.setCurtTotal(oldPkgList.size());
		return result;
	}

	/**
	 * build the xml saved to the local file
	 * 
	 * @param info
	 */
	private static String buildSavedXML(PkgResponseInfo info) {
		StringWriter stringWriter = new StringWriter();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer xmlSerializer = factory.newSerializer();
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("utf-8", true);
			// Writes returnCode, errorMessage, total, curtTotal and request_time so that a later
			// loadFromFile can restore them through parserResponseInfoXML.
			xmlSerializer.startTag(null, "g3quay");
			xmlSerializer.startTag(null, "header");
			CommonUtils.addElement(xmlSerializer, "returnCode", Integer
					.toString(info.getReturnCode()));
			CommonUtils.addElement(xmlSerializer, "errorMessage", info
					.getErrorMessage());
			xmlSerializer.endTag(null, "header");

			xmlSerializer.startTag(null, "body");
			CommonUtils.addElement(xmlSerializer, "total", Integer
					.toString(info.getTotal()));
			CommonUtils.addElement(xmlSerializer, "curtTotal", Integer
					.toString(info.getCurtTotal()));
			CommonUtils.addElement(xmlSerializer, "request_time", info
					.getRequest_time());
			xmlSerializer.startTag(null, "packageinfoList");
			for (int i = 0; i < info.getPackageInfoList().size(); i++) {
				addPackageInfoElement(xmlSerializer, info.getPackageInfoList()
						.get(i));
			}
			xmlSerializer.endTag(null, "packageinfoList");
			xmlSerializer.endTag(null, "body");
			xmlSerializer.endTag(null, "g3quay");
			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringWriter.toString();
	}

	/**
	 * add one packageinfo to the xmlserializer
	 * 
	 * @param xmlSerializer
	 * @param pInfo
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private static void addPackageInfoElement(XmlSerializer xmlSerializer,
			PkgInfo pInfo) throws IllegalArgumentException,
			IllegalStateException, IOException {
		// The child order here differs from the order of the parser's checks, which the parser
		// allows because it matches each element by name.
		xmlSerializer.startTag(null, "packageinfo");
		CommonUtils.addElement(xmlSerializer, "id", Integer.toString(pInfo
				.getId()));
		CommonUtils.addElement(xmlSerializer, "name", pInfo.getName());
		CommonUtils.addElement(xmlSerializer, "summary", pInfo.getSummary());
		CommonUtils.addElement(xmlSerializer, "price", pInfo.getPrice());
		CommonUtils.addElement(xmlSerializer, "unit", pInfo.getUnit());
		CommonUtils
				.addElement(xmlSerializer, "ktcommend", pInfo.getKtcommend());
		CommonUtils.addElement(xmlSerializer, "ktport", pInfo.getKtport());
		CommonUtils
				.addElement(xmlSerializer, "qxcommend", pInfo.getQxcommend());
		CommonUtils.addElement(xmlSerializer, "qxport", pInfo.getQxport());
		CommonUtils.addElement(xmlSerializer, "status", Integer.toString(pInfo
				.getStatus()));
		CommonUtils.addElement(xmlSerializer, "type", Integer.toString(pInfo
				.getType()));
		xmlSerializer.endTag(null, "packageinfo");
	}

	/**
	 * check if pkg is in the list, return the first position, or -1;
	 * 
	 * @param pkg
	 * @param list
	 * @return
	 */
	private static int indexInPkgInList(PkgInfo pkg, List<PkgInfo> list) {
		// Matches by id only and returns the first hit; a null argument counts as not found.
		if (pkg == null || list == null)
			return -1;
		for (int i = 0; i < list.size(); i++) {
			if (pkg.getId() == list.get(i).getId())
				return i;
		}
		return -1;
	}
	
	public static int getUpdateStatus()
	{
		return mUpdateStatus;
	}
	
	private synchronized static boolean needUpdateByDate(Context context)
	{
		// Both dates are cut to whole days by formatting and parsing them with the same pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.CHINA);
		String dateStore=PreferencesUtils.getStringPreference(context, PACKAGE_UPDATE_DATE);
		try{
			// A missing or empty stored date, or one that fails to parse, means an update is due.
			if(dateStore!=null&&!dateStore.equals(""))
			{			
				Date dateOld=sdf.parse(dateStore);
				Date dateNow=new Date(System.currentTimeMillis());
				dateNow=sdf.parse(sdf.format(dateNow));
		 		// True only when the stored day is strictly before today; a date stored earlier
		 		// today parses to the same midnight as dateNow, so before() returns false.
		 		return dateOld.before(dateNow);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Public, and also called by updatePkgInfo after each successful fetch.
	 */
	public static void storeUpdateDate(Context context)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.CHINA);
		String date=sdf.format(new Date(System.currentTimeMillis()));
		PreferencesUtils.setPreference(context, PACKAGE_UPDATE_DATE, date);
	}
	

}
