/*
 * Reads an XML response through a pull parser into a result code and description (the fields come
 * from BaseResInfo) and five lists of package records: current time, current flow, current add-on
 * flow, next time and next flow. assignFromXML scans events from the parser's current position to
 * the end of the document. When it meets a section start tag, it passes the same parser to
 * parsePkgInfos. That method reads up to the section's end tag and calls PackageInfo.assignFromXML
 * for each PackageInfo element. Each nested reader returns with the parser on its closing tag, so
 * the caller's next() resumes just after that element. An XmlPullParserException stops parsing
 * silently and keeps whatever was read so far.
 */
package com.zentezo.g3wlan.client.beans;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//被订购业务信息
public class AllPkgInfos extends BaseResInfo{
	
	/**
	 * Each list starts empty, so a response without a section leaves an empty list, not null. A
	 * section that is present replaces the list instead of appending, so if a section appears
	 * twice, the later one wins.
	 */
	public ArrayList<PackageInfo> currTimePkgs = new ArrayList<PackageInfo>();
	public ArrayList<PackageInfo> currFlowPkgs = new ArrayList<PackageInfo>();
	public ArrayList<PackageInfo> currAddFlowPkgs = new ArrayList<PackageInfo>();
	public ArrayList<PackageInfo> nextTimePkgs = new ArrayList<PackageInfo>();
	public ArrayList<PackageInfo> nextFlowPkgs = new ArrayList<PackageInfo>();

	//格式化
	static final String TAG_PACKAGE_INFO = "PackageInfo";
	
	static final String TAG_RESULT_CODE = "ResultCode";
	static final String TAG_RESULT_DESC = "ResultDesc";
	
	static final String TAG_CURR_TIME_PKG = "CurTimePkg";
	static final String TAG_CURR_FLOW_PKG = "CurFlowPkg";
	static final String TAG_CURR_ADD_FLOW_PKG = "CurAddFlowPkg";
	static final String TAG_NEXT_TIME_PKG = "NextTimePkg";
	static final String TAG_NEXT_FLOW_PKG = "NextFlowPkg";
	
	public static final String ERROR_CODE_INVALID_PSW = "9";
	
	public void assignFromXML(XmlPullParser parser){
		try{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// ResultCode is matched ignoring case, but ResultDesc and the section tags
					// must match case exactly.
					if(name.equalsIgnoreCase(TAG_RESULT_CODE)){
						code = parser.nextText();
					}else if(TAG_RESULT_DESC.equals(name)){
						dsc = parser.nextText();
					}else if(TAG_CURR_TIME_PKG.equals(name)){
						// parsePkgInfos leaves the parser on </CurTimePkg>, so the next() at the
						// bottom of the loop moves past the whole section.
						currTimePkgs = parsePkgInfos(parser,TAG_CURR_TIME_PKG);
					}else if(TAG_CURR_FLOW_PKG.equals(name)){
						currFlowPkgs = parsePkgInfos(parser,TAG_CURR_FLOW_PKG);
					}else if(TAG_NEXT_TIME_PKG.equals(name)){
						nextTimePkgs = parsePkgInfos(parser,TAG_NEXT_TIME_PKG);
					}else if(TAG_NEXT_FLOW_PKG.equals(name)){
						nextFlowPkgs = parsePkgInfos(parser,TAG_NEXT_FLOW_PKG);
					}else if(TAG_CURR_ADD_FLOW_PKG.equals(name)){
						currAddFlowPkgs = parsePkgInfos(parser, TAG_CURR_ADD_FLOW_PKG);
					}
					break;
				}
				// No END_TAG case here, so the scan always continues until END_DOCUMENT or an
				// exception.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts at the section's own start tag, which is not PackageInfo and is skipped. It collects
	 * records until the END_TAG named sec, which must match case exactly. Example:
	 * <CurTimePkg><PackageInfo>…</PackageInfo><PackageInfo>…</PackageInfo></CurTimePkg> yields two
	 * records and returns at </CurTimePkg>. If the end tag never comes, or an XML error occurs, it
	 * returns the records gathered so far.
	 */
	private ArrayList<PackageInfo> parsePkgInfos(XmlPullParser parser,String sec){
		ArrayList<PackageInfo> info = new ArrayList<PackageInfo>();
		try {
			int eventType = parser.getEventType();
			PackageInfo pkgInfo = null;
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if(TAG_PACKAGE_INFO.equalsIgnoreCase(name)){
						pkgInfo = new PackageInfo();
						// The record reader starts on this start tag and returns at its end tag
						// named PackageInfo, so this loop carries on with the next sibling. The
						// record is added even if its reading stopped early.
						pkgInfo.assignFromXML(parser,TAG_PACKAGE_INFO);
						info.add(pkgInfo);
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if(sec.equals(name)){
						return info;
					}
					break;
				}
				eventType = parser.next();
			}	
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * One package record. Any tag missing from the XML leaves its field at the Java default: null
	 * for strings, 0 for numbers.
	 */
	public static class PackageInfo {
		// 格式化
		private static final String TAG_EFF_DATE = "EffDate";
		private static final String TAG_EXP_DATE = "ExpDate";
		private static final String TAG_PKG_TYPE = "PkgType";
		private static final String TAG_PKG_CODE = "PkgCode";
		private static final String TAG_PKG_NAME = "PkgName";
		private static final String TAG_PKG_DESC = "PkgDesc";
		private static final String TAG_PKG_PRICE = "PkgPrice";
		private static final String TAG_PKG_FLOW = "PkgFlow";
		private static final String TAG_PKG_TIME_LONG = "PkgTimelong";
		private static final String TAG_PKG_UNIT = "PkgUnit";
		private static final String TAG_PKG_SMS_ORDER = "PkgSMSOrder";
		private static final String TAG_PKG_FREE_RES = "PkgFreeRes";
		
		public int type;
		public String startDate;
		public String endDate;
		public String code;
		public String name;
		public String dsc;
		public float price;
		public float flow;
		public float time;
		public float freeFlow;
		public float unit;
		public String smsOrder;
		
		
		/**
		 * Reads child tags until an END_TAG equal to endTagName. A non-numeric value in a numeric
		 * tag (for example PkgPrice "abc") throws NumberFormatException. That ends this record at
		 * once and leaves the parser inside it, and fields read before the bad value stay set.
		 */
		public void assignFromXML(XmlPullParser parser,String endTagName) {
			try {
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (TAG_EFF_DATE.equals(tag)) {
							startDate = parser.nextText();
						} else if (TAG_EXP_DATE.equals(tag)) {
							endDate = parser.nextText();
						} else if (TAG_PKG_TYPE.equals(tag)) {
							String value = parser.nextText();
							// PkgType must be integer text: "3" gives 3. The float tags use
							// Float.valueOf, so "12.5" gives 12.5f.
							type = Integer.parseInt(value);
						}  else if (TAG_PKG_CODE.equals(tag)) {
							code = parser.nextText();
						} else if (TAG_PKG_NAME.equals(tag)) {
							name = parser.nextText();
						} else if (TAG_PKG_DESC.equals(tag)) {
							dsc = parser.nextText();
						}else if(TAG_PKG_PRICE.equals(tag)){
							price = Float.valueOf(parser.nextText());
						}else if(TAG_PKG_FLOW.equals(tag)){
							flow = Float.valueOf(parser.nextText());
						}else if(TAG_PKG_TIME_LONG.equals(tag)){
							time = Float.valueOf(parser.nextText());
						}else if(TAG_PKG_SMS_ORDER.equals(tag)){
							smsOrder = parser.nextText();
						}else if(TAG_PKG_UNIT.equals(tag)){
							unit = Float.valueOf(parser.nextText());
						}else if(TAG_PKG_FREE_RES.equals(tag)){
							freeFlow = Float.valueOf(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						tag = parser.getName();
						if (tag.equals(endTagName)) {
							return;
						}
						break;
					}
					eventType = parser.next();
				}
			} catch (NumberFormatException e) {	
			} catch (XmlPullParserException e) {
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

}
