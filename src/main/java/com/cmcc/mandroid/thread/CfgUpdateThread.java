/*
 * Fetches configuration once from a URL through CommuHandle and passes the reply, as a byte
 * stream, to ConfigHandle.parseResponseXML. The update time is saved through AndroidUtils only
 * after parsing returns. The URL and Context come from the first getInstance call, and the cfg
 * argument is not kept. Any failure is logged, and the finally block logs when no online config
 * was read.
 */
package com.cmcc.mandroid.thread;

import android.content.Context;
import android.os.Looper;

import com.cmcc.mandroid.handle.CommuHandle;
import com.cmcc.mandroid.handle.ConfigHandle;
import com.cmcc.mandroid.tool.AndroidUtils;
import com.cmcc.mandroid.tool.TLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CfgUpdateThread implements Runnable{
	
	public static CfgUpdateThread cfgUpdateThread = null;
	private String url;
	private Context context;

	/**
	 * Once the instance exists, later calls get it back and their url is ignored.
	 */
	public static CfgUpdateThread getInstance(Context context, String url,ConfigHandle cfg) {
		if (cfgUpdateThread == null) {
			cfgUpdateThread = new CfgUpdateThread(context, url, cfg);
		}
		return cfgUpdateThread;
	}
	
	private CfgUpdateThread(Context context, String url,ConfigHandle cfg) {
		this.url = url;
		this.context = context;
	}
	
	public synchronized void  run() {
		boolean readOnlineNormal = false;
		try {
			Looper.prepare();
			
			String httpRequest = this.url;
			String httpResult = null;
			// A null or empty URL skips the request, which leaves httpResult null and
			// readOnlineNormal false.
			if (httpRequest != null && !"".equals(httpRequest)) {
				httpResult = CommuHandle.getInstance().sendRequest(httpRequest);
			}
			
			if (httpResult != null && !"".equals(httpResult)&& !httpResult.equalsIgnoreCase("null")) {
				InputStream in = getInputStreamFromString(httpResult.trim());
				if (in != null) {
					ConfigHandle.parseResponseXML(in);
					readOnlineNormal = true;
					AndroidUtils.saveUpdataTime(context);
				}
			}
			if(readOnlineNormal){
				return;
			}
		} catch (Throwable t) {
			TLog.log("CfgUpdateThread异常", t);
		} finally {
			if(!readOnlineNormal){
				TLog.log("load online config not normally");
			}
		}
	}
	
	public InputStream getInputStreamFromString(String str){
		// getBytes encodes with the platform default charset, so the parser sees the response in
		// that encoding.
		InputStream in = new ByteArrayInputStream(str.getBytes());
        return in;
	}
}
