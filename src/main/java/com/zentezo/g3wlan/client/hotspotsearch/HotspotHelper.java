/*
 * Builds an XML request for a hotspot search, posts it to the configured endpoint and parses the
 * XML reply into HotspotPojo items. Each public search first copies its arguments into instance
 * fields. Then generateRequestXML reads those fields, HotspotConfig encodes the text, and
 * searchHotspot posts it, decodes the body and maps the outcome onto the HOTSPOTLIST_* codes.
 * parseXMLhotspot fills the caller's list in place. Radius searches go to the hotspot URL and
 * keyword searches to the sync URL. Because the parameters live in fields, one instance carries
 * values from earlier searches into later requests.
 */
package com.zentezo.g3wlan.client.hotspotsearch;

import android.content.Context;
import android.location.Location;
import android.util.Xml;

import cmri.innovation.ewalklib.auth.pojo.ResponeInfos;

import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 该类包含热点服务相关的请求和解析方法，主要提供下面两种方法：
 * <ul>
 * <li>根据地理位置信息（经度、纬度、半径）获取热点列表：searchHotspotByRadius</li>
 * <li>根据关键字查询热点列表：searchHotspotByKeyword</li>
 * </ul>
 *
 */
public class HotspotHelper {
	private static final LogUtils logger = LogUtils.getLogger(HotspotHelper.class.getSimpleName());
	
	public static final int GET_LIST_BY_DISTANCE = 1;
	public static final int GET_LIST_BY_INDEX = 2;
	public static final int GET_LIST_BY_KEYWORD = 3;
	
	/**
	 * Request parameters read by generateRequestXML. Each search method assigns only the ones its
	 * mode uses, just before building the request, and the rest keep their previous values.
	 */
	private int distance;
	private int startIndex, endIndex;
	
	private String keyword = "";
	private String province = "";
	private String city = "";
	
	private Location location = null;
	
	/** 成功获取热点列表*/
	public static final int HOTSPOTLIST_OK = 105;
	
	/** 获取热点列表失败，网络异常*/
	public static final int HOTSPOTLIST_NETWORK_ERROR = 106;
	
	/** 获取热点列表失败，此处无热点*/
	public static final int HOTSPOTLIST_NODATA = 107;
	
	/** 解析XML错误*/
	public static final int HOTSPOTLIST_XML_ERROR = 108;

	
	private Context mContext = null;

	HotspotConfig hotspotConfig;

	public HotspotHelper(Context context){
		mContext = context;
		hotspotConfig = new HotspotConfig(mContext);
	}
	
	/**
	 * 根据地理位置信息（经度、纬度、半径）获取热点列表。
	 * @param loc 用户位置：经度、纬度
	 * @param dis 半径
	 * @param list 返回的热点列表
	 * @return 连接热点服务的结果
	 */
	public int searchHotspotByRadius(Location loc, int dis, ArrayList<HotspotPojo> list){
		// These must be assigned before generateRequestXML, which reads distance and location from
		// the fields. loc must be non-null, or writing the longitude tag throws and the catch
		// there returns a truncated document.
		distance = dis;
		location = loc;

		String requestData = generateRequestXML(GET_LIST_BY_DISTANCE);
		requestData = hotspotConfig.encode(requestData);
		String hotSpotUrl = hotspotConfig.getHotspotUrl();
		int resultCode = searchHotspot(hotSpotUrl, requestData, list);
		return resultCode;
	}

	private int searchHotspot(String hotSpotUrl, String requestData, ArrayList<HotspotPojo> list){
		// Stays -1 only if parseXMLhotspot returns a code that none of the branches below matches.
		int errorCode = -1;
		// The caller's list is emptied before any network work. On a failure it is left empty, or
		// holds only what the parser added before stopping.
		list.clear();

		ResponeInfos responseInfos = CommonUtils.sendHttpPost(hotSpotUrl, requestData, mContext);

		String html = responseInfos.getHtmlStr();
		// Decoding happens before the status checks. decode maps null to null, so a missing body
		// is still caught by the html != null test below.
		html = hotspotConfig.decode(html);
		logger.d("get hotspot xml file----ok:");
		// Checks run in order: a transport exception, then a non-200 status, then a missing body.
		// Each of these yields HOTSPOTLIST_NETWORK_ERROR, so only a 200 response with a body
		// reaches the parser.
		if(responseInfos.hasException()){
			logger.d("responseInfos.hasException()--"+responseInfos.getException());
			LogUtils.writeLog("responseInfos.hasException()--"+responseInfos.getException());
			errorCode = HOTSPOTLIST_NETWORK_ERROR;
		}
		else if(responseInfos.getResponseCode() != HttpURLConnection.HTTP_OK){
			logger.d("responseInfos.getResponseCode() != HttpURLConnection.HTTP_OK: "+
					responseInfos.getResponseCode());
			LogUtils.writeLog("responseInfos.getResponseCode() != HttpURLConnection.HTTP_OK: "+
					responseInfos.getResponseCode());
			errorCode = HOTSPOTLIST_NETWORK_ERROR;
		}
		else{
			if(html != null){
				LogUtils.writeLog("responseInfos.getHtmlStr()--:"+html);
				int errCode = this.parseXMLhotspot(html, list);			
				if(errCode == 0){
					//程序正常退出
					logger.i("---------------parser HotList OK-------------------");
					errorCode = HOTSPOTLIST_OK;
				}else if(errCode == HOTSPOTLIST_NETWORK_ERROR){
					logger.d("SearchHotSpotThread run()----parseXMLhotspot()"
							+"---HOTSPOTLIST_SHOW_ERROR");
					errorCode = HOTSPOTLIST_NETWORK_ERROR;
				}else if(errCode == HOTSPOTLIST_NODATA){
					logger.d("SearchHotSpotThread run()----parseXMLhotspot()"
							+"---HOTSPOTLIST_SHOW_NODATA");
					errorCode = HOTSPOTLIST_NODATA;
				}else if(errCode == HOTSPOTLIST_XML_ERROR){
					logger.d("SearchHotSpotThread run()----parseXMLhotspot()"
							+"---HOTSPOTLIST_XML_ERROR");
					errorCode = HOTSPOTLIST_XML_ERROR;
				}
			}else{
				logger.d("SearchHotSpotThread run()----responseInfos.HtmlStr == null");
				errorCode = HOTSPOTLIST_NETWORK_ERROR;
			}
		}
		return errorCode;
	}

	/** 
	 * 生成xml
	 * 
	 * @param searchMode 检索热点的模式
	 * @return 生成xml
	 */
	private String generateRequestXML(int searchMode) {
		// The document is written into this in-memory writer, and its contents are returned even
		// when serialization stops early.
		StringWriter sw = new StringWriter();
		XmlPullParserFactory parserFactory = null;
		XmlSerializer serializer = null;

		try {
			parserFactory = XmlPullParserFactory.newInstance();

			serializer = parserFactory.newSerializer();

			serializer.setOutput(sw);

			// <?xml version = "1.0" encoding = "utf-8" standalone = "yes" >
			serializer.startDocument("utf-8", true);

			// Every request shares one root element, with app_name first and last_down_time,
			// status and mapType last. Only the middle block depends on searchMode, and an
			// unrecognised mode writes none of it.
			serializer.startTag(null, "g3quay");

			serializer.startTag(null, "app_name");
			serializer.text(HotspotConfig.getAppName());
			serializer.endTag(null, "app_name");

			// Index mode takes its window from the startIndex and endIndex fields. Distance and
			// keyword modes below always send a fixed window of 0 to 10000.
			if(searchMode == GET_LIST_BY_INDEX){
				// <longitude>
				serializer.startTag(null, "longitude");
				serializer.text(Double.toString(location.getLongitude()));
				serializer.endTag(null, "longitude");

				// <latitude>
				serializer.startTag(null, "latitude");
				serializer.text(Double.toString(location.getLatitude()));
				serializer.endTag(null, "latitude");

				// 按索引检索时使用固定距离值3000
				// <radius>
				serializer.startTag(null, "radius");
				serializer.text("3000");
				serializer.endTag(null, "radius");

				// <startIndex>
				serializer.startTag(null, "startIndex");
				serializer.text(Integer.toString(startIndex));
				serializer.endTag(null, "startIndex");
				// <endIndex>
				serializer.startTag(null, "endIndex");
				serializer.text(Integer.toString(endIndex));
				serializer.endTag(null, "endIndex");
			}else if(searchMode == GET_LIST_BY_DISTANCE){	

				// <longitude>
				serializer.startTag(null, "longitude");
				serializer.text(Double.toString(location.getLongitude()));
				serializer.endTag(null, "longitude");

				// <latitude>
				serializer.startTag(null, "latitude");
				serializer.text(Double.toString(location.getLatitude()));
				serializer.endTag(null, "latitude");


				// <radius>
				serializer.startTag(null, "radius");
				serializer.text(Integer.toString(distance));
				serializer.endTag(null, "radius");

				// <startIndex>
				serializer.startTag(null, "startIndex");
				serializer.text("0");
				serializer.endTag(null, "startIndex");
				// <endIndex>
				serializer.startTag(null, "endIndex");
				serializer.text("10000");
				serializer.endTag(null, "endIndex");
			}else if(searchMode == GET_LIST_BY_KEYWORD){
				// 按省市及关键字检索的模式
				// <province>
				serializer.startTag(null, "province");
				// Keyword mode sends no coordinates. Province, city and keyword come from the
				// fields set by searchHotspotByKeyword.
				serializer.text(province);
				serializer.endTag(null, "province");

				// <city>
				serializer.startTag(null, "city");
				serializer.text(city);
				serializer.endTag(null, "city");

				// <key>
				serializer.startTag(null, "key");
				serializer.text(keyword);
				serializer.endTag(null, "key");

				// <startIndex>
				serializer.startTag(null, "startIndex");
				serializer.text("0");
				serializer.endTag(null, "startIndex");
				// <endIndex>
				serializer.startTag(null, "endIndex");
				serializer.text("10000");
				serializer.endTag(null, "endIndex");
			}


			// <last_down_time>
			serializer.startTag(null, "last_down_time");
			// The timestamp is the device's current local time as yyyy-MM-dd HH:mm:ss, taken fresh
			// for each request.
			serializer.text(getCurrentTime());
			serializer.endTag(null, "last_down_time");

			// <status>
			serializer.startTag(null, "status");
			serializer.text("0");
			serializer.endTag(null, "status");

			serializer.startTag(null, "mapType");
			serializer.text("0");
			serializer.endTag(null, "mapType");

			serializer.endTag(null, "g3quay");
			serializer.endDocument();
		} catch (Exception e) {
			// A serializer failure is only printed. The method still returns whatever had been
			// written, so no exception leaves here.
			e.printStackTrace();
		}

		return sw.toString();
	}
	
	/** 
	 * 解析热点xml文件
	 * 
	 * @param xml 待解析的xml
	 * @param hotList 热点列表
	 * @return 是否解析正常，若正常则返回0，否则返回错误码
	 */
	private int parseXMLhotspot(String xml,ArrayList<HotspotPojo> hotList) {
		logger.i("parseXMLhotspot");
		int result =0;

		// A null list is reported as an XML error instead of being parsed into.
		if(hotList == null)
			return HOTSPOTLIST_XML_ERROR;
		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			parser.setInput(in, "UTF-8");

			int eventType = parser.getEventType();
			HotspotPojo model = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// A non-zero returnCode ends parsing at once with HOTSPOTLIST_NODATA, whatever
					// the actual code was, and items already closed stay in the list. A
					// non-numeric value throws and becomes HOTSPOTLIST_XML_ERROR.
					if(name.equalsIgnoreCase("returnCode")){
						result = Integer.parseInt(parser.nextText());
						//返回码不为0时，无数据
						if(result != 0){
							logger.d("parseXMLhotspot:"+" returnCode != 0 and return: "+result);
							return HOTSPOTLIST_NODATA;
						}
					}else if (name.equalsIgnoreCase("hotpoint")) {
						model = new HotspotPojo();
					} else if (name.equalsIgnoreCase("id")) {
						// Field tags write into the model opened by the latest hotpoint start tag.
						// A field tag before the first hotpoint finds model null, and the
						// resulting exception is reported as HOTSPOTLIST_XML_ERROR by the catch.
						model.setId(parser.nextText());
					} else if (name.equalsIgnoreCase("hotname")) {
						model.setHotname(parser.nextText());
					} else if (name.equalsIgnoreCase("address")) {
						model.setAddress(parser.nextText());
					} else if (name.equalsIgnoreCase("province")) {
						model.setProvince(parser.nextText());
					} else if (name.equalsIgnoreCase("city")) {
						model.setCity(parser.nextText());
					} else if (name.equalsIgnoreCase("longitude")) {
						model.setLongitude(parser.nextText());
					} else if (name.equalsIgnoreCase("latitude")) {
						model.setLatitude(parser.nextText());
					} else if (name.equalsIgnoreCase("hottype")) {
						model.setHottype(parser.nextText());
					} else if (name.equalsIgnoreCase("nasid")) {
						model.setNasid(parser.nextText());
					} else if (name.equalsIgnoreCase("status")) {
						model.setStatus(parser.nextText());
					} else if (name.equalsIgnoreCase("distince")) {
						model.setDistince(parser.nextText());
					} else if (name.equalsIgnoreCase("sort")) {
						model.setSort(parser.nextText());
					} else if (name.equalsIgnoreCase("isdefault")) {
						model.setIsdefault(parser.nextText());
					} else if (name.equalsIgnoreCase("coverarea")) {
						model.setCoverarea(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// A hotspot is kept only when its closing tag is reached and its hotname is
					// non-empty. Entries with a missing or empty name are dropped without notice.
					if (parser.getName().equalsIgnoreCase("hotpoint")){
						if(model != null && model.getHotname() != null && model.getHotname().length() > 0)
							hotList.add(model);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.i(e.toString());
			return HOTSPOTLIST_XML_ERROR;
		}

		// Reaching the end means no non-zero returnCode was seen, so this returns 0. searchHotspot
		// then reports HOTSPOTLIST_OK even for an empty list.
		return result;
	}

	/**
	 * 根据关键字搜索获取热点列表
	 * @param keyword 关键字
	 * @param prov 省
	 * @param city 市
	 * @param list 搜索获得的热点列表
	 * @return 连接热点服务的结果
	 */
	public int searchHotspotByKeyword(String keyword, String prov, String city,
			ArrayList<HotspotPojo> list){
		// Province, city and keyword stay stored after this call. The location and distance from
		// any earlier radius search are left untouched.
		this.keyword = keyword;
		this.province = prov;
		this.city = city;

		String requestData = generateRequestXML(GET_LIST_BY_KEYWORD);
		requestData = hotspotConfig.encode(requestData);
		// Keyword requests go to the sync URL, while radius requests use the plain hotspot URL.
		String url = hotspotConfig.getHotspotSyncUrl();
		int resultCode = searchHotspot(url, requestData, list);
		return resultCode;
	}

	private static String getCurrentTime() {
		long time = System.currentTimeMillis();
		// A new formatter is built on each call, using the device's default time zone and locale.
		SimpleDateFormat formatter = new SimpleDateFormat (
				"yyyy-MM-dd HH:mm:ss");
		String str = formatter.format(time);
		return str;
	}

}
