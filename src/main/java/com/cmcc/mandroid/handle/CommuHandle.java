/*
 * Sends HTTP GET requests through a lazily created singleton and one shared HttpClient backed by a
 * thread-safe pooled connection manager. The "timeout" config value, in seconds, is applied to
 * pool waits, connecting and socket reads. sendRequest returns the trimmed response body for
 * status 200, an empty string for an empty URL, and null for any other status or any thrown error,
 * logging the outcome in every case.
 */
package com.cmcc.mandroid.handle;

import com.cmcc.mandroid.TObject;
import com.cmcc.mandroid.tool.TLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CommuHandle extends TObject {

	private final static String CHARSET = "UTF-8";

	private static CommuHandle commuHandle = null;
	
	private static HttpClient my_http_client = null;
	
	public CommuHandle(){
		
	}

	public static CommuHandle getInstance(){
		if(commuHandle == null) {
			commuHandle = new CommuHandle();
		}
		return commuHandle;
	}
	
    /**
     * The client is static and built only once, so changes to the timeout config after the first
     * request are not applied. A value of "10" becomes 10000 ms for all three timeouts; a missing
     * or non-numeric value throws here, and sendRequest turns that into a null result.
     */
    synchronized private  HttpClient getHttpClient() {

        if (my_http_client == null) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, CHARSET);
            HttpProtocolParams.setUseExpectContinue(params, true);
            ConnManagerParams.setTimeout(params, (Integer.parseInt(ConfigHandle.cfgData.get("timeout")) * 1000)); // 从ConnectionManager管理的连接池中取出连接的超时时间
            HttpConnectionParams.setConnectionTimeout(params, (Integer.parseInt(ConfigHandle.cfgData.get("timeout")) * 1000));	//设置连接超时时间
            HttpConnectionParams.setSoTimeout(params, (Integer.parseInt(ConfigHandle.cfgData.get("timeout")) * 1000));

            // Create and initialize scheme registry
            SchemeRegistry schReg = new SchemeRegistry();
            // Plain HTTP on port 80 and HTTPS on port 443 are the only schemes registered, so URLs
            // with any other scheme cannot be executed.
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // Create an HttpClient with the ThreadSafeClientConnManager.
            // This connection manager must be used if more than one thread will
            // be using the HttpClient.
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

            my_http_client = new DefaultHttpClient(conMgr, params);

        }

       return my_http_client;
    }

	/**
	 * Although timeouts are declared, the catch of Throwable below swallows them, so callers see a
	 * timeout only as a null return.
	 */
	public String sendRequest(String uriAPI) throws ConnectTimeoutException, SocketTimeoutException {
		StringBuilder content = null;
        HttpGet http_request = null;
        int httpstatus = 0;
        try {
        	http_request = null;
            HttpClient http_client = getHttpClient();
            content = new StringBuilder();
            // The empty-URL check runs after the client is built, so an invalid timeout config
            // still yields null instead of an empty string.
            if (uriAPI.equals(""))
                 return "";

            http_request = new HttpGet(uriAPI);
            HttpResponse http_response = null;
            if (http_client != null && http_request != null)
                    http_response = http_client.execute(http_request);

            if (http_response != null)
            	httpstatus = http_response.getStatusLine().getStatusCode();
            // If no response came back, the status stays 0 and is handled like any non-200 reply.
            if (httpstatus != HttpStatus.SC_OK){
            	TLog.log("sendRequest 发送http状态码错误:" + httpstatus);
            	http_request.abort();
                return null;
            }

            // Lines are joined without separators, so a multi-line body comes back as one
            // concatenated line.
            BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(http_response.getEntity().getContent(), CHARSET), 16 * 1024);
            String line;
            for (line = buffered_reader.readLine(); line != null; line = buffered_reader.readLine())
                    content.append(line);
            // Aborting after the body is read ends the request so its pooled connection is not
            // left held.
            http_request.abort();
        }
        catch (Throwable e) {
        	TLog.log("sendRequest 发送http异常",e);
        	if (http_request != null)
        		http_request.abort();
            return null;
        }
        finally{
        	// Runs on every exit, including the early empty and null returns; content prints as
        	// null if the client could not be built.
        	TLog.log("httpstatus:" + httpstatus + ",url:" + uriAPI + ",content:" + content);
        }
        return content.toString().trim();
	}
	
}
