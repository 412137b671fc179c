/*
 * Sends two requests to the portal gateway behind a guide response, reusing only the protocol,
 * host and port of that response's URL, and can dump a response to a log file. setPortal posts to
 * a setportal endpoint with a random rid, then issues a GET to a counting endpoint. It logs both
 * HTTP codes but never inspects them, so it returns true whenever both arguments are non-null.
 */
package cmri.innovation.ewalklib.auth;

import cmri.innovation.ewalklib.auth.pojo.ResponeInfos;
import cmri.innovation.ewalklib.util.AuthLogger;
import cmri.innovation.ewalklib.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BusWifiAdapter {
	public static boolean setPortal(HttpHelper mHttp,ResponeInfos guideInfos)
	{
		
		boolean flag = true;
		if (mHttp==null || guideInfos==null)
			return false;
		
		// Math.random() gives a fresh rid on each call, so each setportal request URL differs.
		String path="/cgi-bin/setportal?rid="+Math.random();
		
		URL gurl = guideInfos.getURL();
		String url = buildUrl(gurl,path);

		ResponeInfos resp = mHttp.sendDataPost(url, "", null);
		AuthLogger.writeLog("Setportal HTTP Response:"+resp.getResponseCode());
		
		path = "/cgi-bin/counting?rid=0&rtype=2";
		url = buildUrl(gurl,path);

		resp = mHttp.sendDataGet(url);
		AuthLogger.writeLog("Counting HTTP Response:"+resp.getResponseCode());
		return flag;
	}
	
	private static String buildUrl(URL url, String path) {
		StringBuffer buf = new StringBuffer();
		buf.append(url.getProtocol()).append("://");
		buf.append(url.getHost());
		int port = url.getPort();
		if (port > 0) {
			buf.append(":").append(port);
		}
		if (!path.startsWith("/")) {
			buf.append("/");
		}
		buf.append(path);
		return buf.toString();
	}
	/**
	 * Synchronized on the class so concurrent dumps don't interleave. Any existing file of that
	 * name in the log directory is deleted and rewritten, and errors are printed rather than
	 * thrown.
	 */
	public static synchronized void saveFile(String fileName,String url,ResponeInfos content) {
		try {
			File writeFile = new File(AuthLogger.getLogDir(), fileName);

			if(writeFile.exists()){
				writeFile.delete();
			}
			writeFile.createNewFile();
			PrintStream out = new PrintStream(new FileOutputStream(writeFile));
			
			// 格式化时间戳
	        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd hh:mm:ss  ");
	        // hh is 12-hour with no AM/PM marker, so morning and afternoon times print alike.
	        String time = sdf.format(new Date(System.currentTimeMillis()));
	      //保存html信息
	    	out.println(time);
	    	out.println("URL: "+url);
	    	out.println("Host: "+content.getHost());
	    	out.println("Cookie: "+content.getCookie());
	    	out.println("ResponseCode: "+content.getResponseCode());
	    	out.println("ResultCode: "+content.getResultCode());
	    	out.println("Exception: "+content.getException());
	    	out.println("HTML Content: ");
	    	out.println(content.getHtmlStr());
	    	out.println();
	          
	    	out.flush();
	    	out.close();
			

		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
