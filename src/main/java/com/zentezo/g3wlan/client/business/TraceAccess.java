/*
 * Forwards app events to the UEProbAgent tracing library and sets up its configuration. onEvent
 * stamps the current time when an opening event (login, connectNotCmcc or startApp) arrives. It
 * then sends that same stamp with the matching later events, so related events carry one shared
 * value. initProb builds the agent's JSON config.
 */
package com.zentezo.g3wlan.client.business;

import android.content.Context;

import cmcc.ueprob.agent.UEProbAgent;

import com.zentezo.g3wlan.client.util.LogUtils;

import org.json.JSONObject;

public class TraceAccess {
	
	public static final String ATTR_KEY_SSID = "ssid";
	
	public static final String ATTR_KEY_TIME = "time";
	
	public static final String TRUE = "true";
	
	public static final String FALSE = "false";
	
	private static final LogUtils logger = LogUtils.getLogger(
			TraceAccess.class.getSimpleName());
	
	/**
	 * Milliseconds of the last login event; this stays 0 until one arrives, so a logout sent first
	 * carries "0".
	 */
	private static long LAST_LOGIN_ATTR = 0;
	
	/**
	 * Stamp of the last connectNotCmcc event, reused by the cmccExist, cmccEduExist and
	 * cmccAutoExit events.
	 */
	private static long CONNECT_NOT_CMCC_ATTR = 0;
	
	private static long LAST_START_ATTR = 0;
	
	public static void onEvent(Context ctx, TraceTag tag, String attr) {
		switch(tag) {
		case login:
			LAST_LOGIN_ATTR = System.currentTimeMillis();
			UEProbAgent.onEvent(ctx, tag.toString(), String.valueOf(LAST_LOGIN_ATTR), attr);
			break;
		case logout:
			UEProbAgent.onEvent(ctx, tag.toString(), 
					String.valueOf(LAST_LOGIN_ATTR), attr);
			break;
		case connectNotCmcc:
			CONNECT_NOT_CMCC_ATTR = System.currentTimeMillis();
			UEProbAgent.onEvent(ctx, tag.toString(), String.valueOf(CONNECT_NOT_CMCC_ATTR), attr);
			break;
		case cmccExist:
		case cmccEduExist:
		case cmccAutoExit:
			UEProbAgent.onEvent(ctx, tag.toString(), 
					String.valueOf(CONNECT_NOT_CMCC_ATTR), attr);
			break;
		case startApp:
			LAST_START_ATTR = System.currentTimeMillis();
			UEProbAgent.onEvent(ctx, tag.toString(), 
					String.valueOf(LAST_START_ATTR), attr);
			break;
		case quitApp:
			UEProbAgent.onEvent(ctx, tag.toString(), 
					String.valueOf(LAST_START_ATTR), attr);
			break;
		// connectCMCC, hotSrarch, priorNetwork, onlineProtect and modifyPassword reach here and
		// send an empty value.
		default:
			UEProbAgent.onEvent(ctx, tag.toString(), "", attr);
			break;
		}
	}
	
	public static void initProb(Context context) {
		// Any exception while building or applying the config is printed and dropped, leaving the
		// agent without this configuration.
		try {
			JSONObject config = new JSONObject();
			config.put("service_api", 
					com.zentezo.g3wlan.client.util.CommonUtils.getConfigURL(context, "trace"));
			// org.json removes the key when put is given null, so the config carries no proxy_addr
			// entry.
			config.put("proxy_addr", null);
			config.put("upload_policy", 29);
		    config.put("batch_policy", 11);
			
			UEProbAgent.InitialConfig(config);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static enum TraceTag {
		startApp,
		quitApp,
		connectCMCC,
		connectNotCmcc,
		cmccExist,
		cmccEduExist,
		cmccAutoExit,
		login,
		logout,
		hotSrarch,
		priorNetwork,
		onlineProtect,
		modifyPassword;
	}
}
