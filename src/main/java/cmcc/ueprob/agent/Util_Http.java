/*
 * Posts a JSON request to a server URL and returns the response text. The JSON is Base64-encoded
 * and sent as the value of one URL-encoded form field, whose name comes from tkn_content. A new
 * Apache HttpClient is built for each call, with a 10 s connect timeout and a 20 s read timeout,
 * and it goes through the device proxy when one is reported. Only a 200 response that has an
 * entity produces text, which ReadLineFromHttpStream reads; every other outcome returns null.
 */
package cmcc.ueprob.agent;

import static cmcc.ueprob.agent.JSONUtilities.tkn_content;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Util_Http {
	/**
	 * 以行读取HTTP返回的字符流
	 * 
	 * @param inStream
	 * 			HTTP返回的字符流
	 * @return
	 * 			返回HTTP响应信息的内容；读取或关闭流失败时返回null
	 */
	public static String ReadLineFromHttpStream(InputStream inStream){
        // Decodes with the platform default charset through an 8192-char buffer. Because readLine
        // strips line endings and "\n" is appended to each line, "a\r\nb" becomes "a\nb\n", and
        // the result always ends with a newline unless the body is empty.
        BufferedReader reader=new BufferedReader(new InputStreamReader(inStream),8192);
        StringBuilder sb = new StringBuilder();
        String line = null;
        String result = null;  
        try {  
            while((line=reader.readLine())!=null){
                sb.append(line + "\n");
            }  
        } catch (IOException e) {  
            return result;
        }finally {  
            // The finally block closes the stream even after a read error, which then returns
            // null. If the close itself fails, the return in this catch overrides everything, so
            // null comes back even when every line was read.
            try {  
            	inStream.close();  
            } catch (IOException e) {  
            	return result;
            }  
        }
        result= sb.toString();  
        return result; 
	}
	
	/**
	 * 向服务器发送请求，并获取从服务器返回的数据
	 * 
	 * @param context
	 * 			上下文
	 * @param requestStr
	 * 			JSONObject类型的请求信息
	 * @param destServerApi
	 * 			服务器API的URL
	 * @return
	 * 			服务器返回的数据；请求失败或服务器未返回200时为null
	 */
	public static String SendAndRcvHTTP(Context context, JSONObject requestStr, String destServerApi){		
		//base64 encoding of the request body
		Base64Encoder base64Encoder = new Base64Encoder(requestStr.toString());
		String postBodyString = base64Encoder.processString();
		
		HttpPost httpPost = new HttpPost(destServerApi);
		
		HttpParams params = new BasicHttpParams();  
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		
		//if use proxy
		String proxyAddress = Utilities.GetNetworkProxyAddr(context);
		int proxyPort = Utilities.GetNetworkProxyPort(context);
		// The proxy is set only when an address is reported. The port is used exactly as returned,
		// with no check.
		if(proxyAddress!=null){
			HttpHost proxy = new HttpHost(proxyAddress, proxyPort);
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);   
		}
		
		List<NameValuePair> postparams=new ArrayList<NameValuePair>();
		postparams.add(new BasicNameValuePair(tkn_content.getToken(), postBodyString));  
		
		try {
			// The Base64 text is URL-encoded as UTF-8, so any '+', '/' and '=' characters are
			// percent-escaped inside the form body.
			httpPost.setEntity(new UrlEncodedFormEntity(postparams, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 skips the body and falls through to null, as do protocol
			// and I/O errors.
			if (HttpStatus.SC_OK == responseCode) {  
				HttpEntity entity = httpResponse.getEntity();  
				if(entity != null){
					return ReadLineFromHttpStream(entity.getContent());  
				}			
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}

}
