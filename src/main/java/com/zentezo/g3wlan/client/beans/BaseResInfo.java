/*
 * Base for XML result responses. It scans from the parser's current position to the end of the
 * document and keeps the text of ResultCode and ResultDesc elements, matched ignoring case. Both
 * default to empty strings. A later occurrence overwrites an earlier one, and an XML error stops
 * the scan with the values read so far.
 */
package com.zentezo.g3wlan.client.beans;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseResInfo {
	public String code = "";
	public String dsc = "";
	public static final String RESULT_OK = "0";
	
	public void assignFromXML(XmlPullParser parser){
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if("ResultCode".equalsIgnoreCase(name)){
						code = parser.nextText();
					}else if("ResultDesc".equalsIgnoreCase(name)){
						dsc = parser.nextText();
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
