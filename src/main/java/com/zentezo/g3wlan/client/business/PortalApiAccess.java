/*
 * Builds XML requests for two portal operations, fetching the account's packages and retrieving a
 * login password, and posts them over HTTPS. Both methods follow the same steps. Each serializes a
 * root element with the MessageHeader from assembleHeader plus account fields, then takes the URL
 * from the portal preference ewalk.product.url or, when that is empty, the wlanservice config
 * entry. It posts the body and hands a non-empty reply to the result bean's assignFromXML. An
 * empty reply gives null.
 */
package com.zentezo.g3wlan.client.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import cmri.innovation.ewalklib.util.AuthPreferences;

import com.zentezo.g3wlan.client.beans.AllPkgInfos;
import com.zentezo.g3wlan.client.beans.RetrievePswResInfo;
import com.zentezo.g3wlan.client.network.HttpsHelper;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class PortalApiAccess {

    static LogUtils logger = LogUtils.getLogger(PortalApiAccess.class.getSimpleName());
    
    /**
     * Writes the fixed MessageHeader block that both requests place right after their root tag.
     */
    private static void assembleHeader(XmlSerializer xmlSerializer) throws IllegalArgumentException,
            IllegalStateException, IOException {
        xmlSerializer.startTag(null, "MessageHeader");
        CommonUtils.addElement(xmlSerializer, "Version", "1.0");
        CommonUtils.addElement(xmlSerializer, "Language", "zh");
        CommonUtils.addElement(xmlSerializer,"ClientType","ANDROID");
        xmlSerializer.endTag(null, "MessageHeader");
    }

    public static AllPkgInfos requestMyUsedProd(Context context, String apName, String account, String password) {
        AllPkgInfos result = null;
        StringWriter stringWriter = new StringWriter();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlSerializer xmlSerializer = factory.newSerializer();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, "WlanGetAllPackageReq");
            assembleHeader(xmlSerializer);
            CommonUtils.addElement(xmlSerializer, "Account", account);
            // BizType depends on the access point name; see getBizType.
            CommonUtils.addElement(xmlSerializer, "BizType", getBizType(apName));
            CommonUtils.addElement(xmlSerializer, "Password", password);
    
            xmlSerializer.endTag(null, "WlanGetAllPackageReq");
            xmlSerializer.endDocument();
        } catch (Exception e) {
            // If serializing fails, whatever was written so far is still posted.
            e.printStackTrace();
        }

        String url = AuthPreferences.loadPortalInfos(context, "ewalk.product.url", null);
			// Logs the preference value before the config fallback below, so it may be null here.
			logger.d(" requestMyUsedProd url"+url);
        if(TextUtils.isEmpty(url)){
            url = CommonUtils.getConfigURL(context, "wlanservice");
        }
        String requestBody = stringWriter.toString();
        String response = HttpsHelper.sendPostRequest(url, requestBody, null);

        if (!TextUtils.isEmpty(response)) {

            // getBytes() uses the platform default charset, while the parser is told the input is
            // UTF-8.
            InputStream inStream = new ByteArrayInputStream(response.getBytes());
            XmlPullParser xmlPullParser = Xml.newPullParser();

            try {
                xmlPullParser.setInput(inStream, "UTF-8");
                
                // The bean is created only after setInput succeeds; if assignFromXML then throws,
                // the partly filled bean is still returned rather than null.
                result = new AllPkgInfos();
                result.assignFromXML(xmlPullParser);
            } catch (Exception e) {
                e.printStackTrace();
				logger.i(e.toString());
            }
        }
        return result;
    }

    
    /**
     * Same flow as requestMyUsedProd but without a Password element; the reply is read into a
     * RetrievePswResInfo.
     */
    public static RetrievePswResInfo retrieveLoginPsw(Context context, String apName, String account) {
        RetrievePswResInfo result = null;

        StringWriter stringWriter = new StringWriter();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlSerializer xmlSerializer = factory.newSerializer();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, "WlanGetPasswordReq");
            assembleHeader(xmlSerializer);
            CommonUtils.addElement(xmlSerializer, "Account", account);
            CommonUtils.addElement(xmlSerializer, "BizType", getBizType(apName));

            xmlSerializer.endTag(null, "WlanGetPasswordReq");
            xmlSerializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = AuthPreferences.loadPortalInfos(context, "ewalk.product.url", null);
			
        if(TextUtils.isEmpty(url)){
            url = CommonUtils.getConfigURL(context, "wlanservice");
        }
        
        String requestBody = stringWriter.toString();
        String response = HttpsHelper.sendPostRequest(url, requestBody, null);

        if (!TextUtils.isEmpty(response)) {

            InputStream inStream = new ByteArrayInputStream(response.getBytes());
            XmlPullParser xmlPullParser = Xml.newPullParser();

            try {
                xmlPullParser.setInput(inStream, "UTF-8");
                
                result = new RetrievePswResInfo();
                result.assignFromXML(xmlPullParser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static String getBizType(String apName) {
        // Returns 02 for CMCC-WEB or CMCC and 92 for every other name, including null, since
        // equals is called on the constants.
        return ("CMCC-WEB".equals(apName) || "CMCC".equals(apName)) ?"02":"92";
    }
}
