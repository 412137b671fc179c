/*
 * Sends form-encoded HTTP or HTTPS requests and follows 302 redirects itself, packing the outcome
 * into a ResponeInfos instead of throwing. sendDataPost and sendDataGet both get a configured
 * connection from initHttpConn, which first normalizes the address with buildURL. Each then loops
 * on the status code: 200 reads the body through readData, 302 opens a fresh GET to the resolved
 * Location, and any other code stops. Checked exceptions and null-pointer failures on that path
 * are stored on the result, and the current connection is disconnected in finally. For HTTPS,
 * initHttpConn replaces the process-wide default socket factory and hostname verifier on each
 * call, so all requests share that global state.
 */
package cmri.innovation.ewalklib.util;

import android.text.TextUtils;

import cmri.innovation.ewalklib.auth.exception.HttpTooManyRedirectException;
import cmri.innovation.ewalklib.auth.pojo.ResponeInfos;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpHelper {
	
	/**
	 * Encoding used for the request body only; responses are decoded as MY_ACCEPT_CHARSET, so the
	 * two directions use different charsets.
	 */
	private static final String UTF_8 = "UTF-8";
	public static final String CONTENT_TYPE_APP = "application/x-www-form-urlencoded";
	public static final String MY_USER_AGENT = "G3WLAN";
	public static final String MY_ACCEPT_CHARSET = "gb2312";

	/**
	 * Upper bound on 302 hops a request follows; both loops record HttpTooManyRedirectException
	 * once the tenth follow has been made.
	 */
	public static final int REDIRECT_TIME = 10;

	/**
	 * Accepts a TLS peer only when the host being checked equals, case-sensitively, the host
	 * captured when this verifier was built.
	 */
	private static class MyHostnameVerifier implements HostnameVerifier {
		private String hostname;

		public MyHostnameVerifier(String hostname) {
			this.hostname = hostname;
		}

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return this.hostname.equals(hostname);
		}

	}

	/**
	 * Returns a configured connection that is not yet connected, with timeouts, headers, method
	 * and optional cookie applied; the caller must still call connect and, for POST, write the
	 * body.
	 */
	private HttpURLConnection initHttpConn(String strHttpUrl, String method, String cookie, String conentType)
			throws NoSuchAlgorithmException, KeyManagementException, MalformedURLException, IOException {
		
		HttpURLConnection httpConn = null;

		String urlStr = buildURL(strHttpUrl);
		// Checked on the normalized string, so an address given without a scheme is treated as
		// plain HTTP.
		boolean flagHttps = checkIsHttps(urlStr);
		if (flagHttps) {
			SSLContext sslCont = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			sslCont.init(null, null, new SecureRandom());
			// Sets the JVM-wide default rather than this connection's factory; it applies to
			// HttpsURLConnection instances created afterwards, including the one opened just
			// below.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslCont.getSocketFactory());

			// Also global: the verifier is pinned to this request's host, and a later HTTPS
			// request to another host replaces it.
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier(new URL(urlStr).getHost()));
			httpConn = (HttpsURLConnection) new URL(urlStr).openConnection();
		} else {
			URL url = new URL(urlStr);
			httpConn = (HttpURLConnection) url.openConnection();
		}

		// The static switch affects HttpURLConnection instances created later, and the instance
		// setting below covers this one, so redirects reach the callers' loops as 302 codes.
		HttpURLConnection.setFollowRedirects(false);
		httpConn.setDoInput(true);

		if ("POST".equals(method)) {
			httpConn.setDoOutput(true);
		} else {
			httpConn.setDoOutput(false);
		}
		// Read timeout is 30 s and connect timeout is 12 s; expiry surfaces as
		// SocketTimeoutException, which both senders record on the result.
		httpConn.setReadTimeout(30 * 1000);
		httpConn.setConnectTimeout(12 * 1000);

		httpConn.setRequestProperty("Accept-Charset", MY_ACCEPT_CHARSET);
		if (conentType != null) {
			httpConn.setRequestProperty("Content-Type", conentType);
		}
		httpConn.setRequestProperty("User-Agent", MY_USER_AGENT);

		httpConn.setInstanceFollowRedirects(false);
		httpConn.setRequestMethod(method);
		if (cookie != null) {
			AuthLogger.writeLog("Set cookie when using : " + method + " method");
			httpConn.setRequestProperty("Cookie", cookie);
		} else {
			AuthLogger.writeLog("Ignoring HTTP header field Cookie because its value is null.");
		}
		AuthLogger.writeLog("Send request using " + method + " method ,URL is : ----->" + urlStr);

		return httpConn;
	}

	/**
	 * POSTs outData to strUrl with the given cookie and follows any 302 with a GET that has no
	 * body. The returned object holds the last status code and URL, and it holds a body and
	 * Set-Cookie only when a 200 was reached.
	 */
	public ResponeInfos sendDataPost(String strUrl, String outData, String cookie) {
		HttpURLConnection httpConn = null;
		String setCookie;
		ResponeInfos infos = new ResponeInfos();
		try {
			httpConn = initHttpConn(strUrl, "POST", cookie, HttpHelper.CONTENT_TYPE_APP);
			// 没有要发送的数据时不打开输出流
			if (TextUtils.isEmpty(outData)) {
				httpConn.setDoOutput(false);
			}
			// The body is written after connect, and writeOutData closes the stream before
			// getResponseCode reads the reply.
			httpConn.connect();
			if (!TextUtils.isEmpty(outData)) {
				writeOutData(httpConn.getOutputStream(), outData);
			}
			int rspCode = httpConn.getResponseCode();
			AuthLogger.writeLog("http responseCode:" + rspCode);

			// A 302 pass already fetches the next code inside the body, so i counts redirects
			// followed; for example, a 302 followed by a 200 ends on the second pass with rspCode
			// 200.
			for (int i = 0; i < HttpHelper.REDIRECT_TIME; i++) {
				AuthLogger.writeLog("HTTP response:" + rspCode);
				if (rspCode == HttpURLConnection.HTTP_OK) {
					AuthLogger.writeLog("HTTP 200-OK. ");					
					infos.setHtmlStr(readData(httpConn.getInputStream(), HttpHelper.MY_ACCEPT_CHARSET));
					setCookie = httpConn.getHeaderField("Set-Cookie");
					infos.setCookie(setCookie);					
					break;
				} else if (rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String location = httpConn.getHeaderField("Location");
					if (location != null) {
						location = new URL(httpConn.getURL(), location).toString();
					}
					setCookie = httpConn.getHeaderField("Set-Cookie");
					AuthLogger.writeLog("HTTP 302-redirect:" + location);
					httpConn.disconnect();
					// When this redirect sets no cookie, the caller's original cookie is used, not
					// the one from the previous hop.
					if (setCookie == null)
						setCookie = cookie;
					// A missing Location leaves location null, and the URL construction inside
					// initHttpConn then throws; that exception is recorded by the catch blocks
					// below.
					httpConn = initHttpConn(location, "GET", setCookie, CONTENT_TYPE_APP);
					httpConn.connect();
					rspCode = httpConn.getResponseCode();
				} else {
					break;
				}
				// Reached after the tenth follow: the exception is recorded and the loop stops
				// without reading that last response, whatever its code.
				if (i == HttpHelper.REDIRECT_TIME - 1) {
					AuthLogger.writeLog("HTTP 302 redirect more than " + HttpHelper.REDIRECT_TIME + " times.");
					infos.setException(new HttpTooManyRedirectException("Too many 302 redirects"));
					break;
				}
			}
			// Status and URL reflect the final hop, not the address passed in.
			infos.setResponseCode(rspCode);
			infos.setURL(httpConn.getURL());
		} catch (KeyManagementException e) {
			infos.setException(e);
		} catch (NoSuchAlgorithmException e) {			
			infos.setException(e);
		} catch (NullPointerException e) {			
			infos.setException(e);
		} catch (MalformedURLException e) {			
			infos.setException(e);
		} catch (SocketTimeoutException e) {			
			infos.setException(e);
		} catch (IOException e) {			
			infos.setException(e);
		} finally {
			// Disconnects the connection of whichever hop is current; earlier hops were already
			// disconnected inside the loop.
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		// Only the message is logged; the exception itself stays on the result for the caller.
		if (infos.hasException() && infos.getException()!=null){
			AuthLogger.writeLog(infos.getException().getMessage());			
		}
		return infos;
	}

	/**
	 * Writes the string as UTF-8 bytes and closes the stream even when the write fails; a null
	 * stream or null string writes nothing.
	 */
	private void writeOutData(OutputStream outputStream, String outData) throws IOException {
		if (outputStream != null) {
			DataOutputStream dout = new DataOutputStream(outputStream);
			try {
				if (outData != null) {
					dout.write(outData.getBytes(UTF_8));
				}
				dout.flush();
			} finally {
				dout.close();
			}
		}
	}

	/**
	 * Reads the whole stream line by line in the given charset, rejoins the lines with '\n' and
	 * trims the result, so 'a\r\nb\r\n' yields 'a\nb'. Returns null for a null stream or an
	 * unsupported charset, and closes the stream in that case and after reading.
	 */
	private String readData(InputStream inputStream, String encode) throws IOException {
		String result = null;
		if (inputStream != null) {
			BufferedReader br;
			StringBuffer rspBuf = new StringBuffer();
			String strLine;

			try {
				br = new BufferedReader(new InputStreamReader(inputStream, encode));
			} catch (UnsupportedEncodingException e) {
				inputStream.close();
				return result;
			}

			try {
				while ((strLine = br.readLine()) != null) {
					rspBuf.append(strLine + "\n");
				}
			} finally {
				br.close();
				inputStream.close();
			}
			result = rspBuf.toString().trim();
		}
		return result;
	}

	/**
	 * GETs outDataUrl without a cookie and follows up to REDIRECT_TIME 302s. Each hop sends the
	 * latest non-null Set-Cookie seen on any earlier redirect, so a cookie set at the first hop is
	 * kept through later hops that set none.
	 */
	public ResponeInfos sendDataGet(String outDataUrl) {
		HttpURLConnection httpConn = null;
		String htmlStr = null;
		String setCookie = null;
		ResponeInfos infos = new ResponeInfos();

		try {
			httpConn = initHttpConn(outDataUrl, "GET", null, CONTENT_TYPE_APP);
			httpConn.connect();
			int rspCode = httpConn.getResponseCode();
			AuthLogger.writeLog("http responseCode:" + rspCode);
			String redirectCookie = null;
			for (int i = 0; i < REDIRECT_TIME; i++) {				
				if (rspCode == HttpURLConnection.HTTP_OK) {
					AuthLogger.writeLog("HTTP 200-OK. ");
					setCookie = httpConn.getHeaderField("Set-Cookie");
					// Set-Cookie is taken from the 200 response only; cookies received on
					// redirects are sent on later hops but never returned.
					htmlStr = readData(httpConn.getInputStream(), HttpHelper.MY_ACCEPT_CHARSET);
					break;
				} else if (rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String location = httpConn.getHeaderField("Location");
					if (location != null) {
						location = new URL(httpConn.getURL(), location).toString();
					}
					String temp = httpConn.getHeaderField("Set-Cookie");
					if (temp != null) {
						redirectCookie = temp;
					}
					AuthLogger.writeLog("HTTP 302-redirect: " + location);
					httpConn.disconnect();
					httpConn = initHttpConn(location, "GET", redirectCookie, CONTENT_TYPE_APP);
					httpConn.connect();
					rspCode = httpConn.getResponseCode();
				} else {
					AuthLogger.writeLog("Processing HTTP" + rspCode);
					break;
				}
				if (i == REDIRECT_TIME - 1) {
					htmlStr = null;
					AuthLogger.writeLog("HTTP 302 redirect more than " + REDIRECT_TIME + " times.");
					infos.setException(new HttpTooManyRedirectException("Too many 302 redirects"));
					break;
				}
			}
			infos.setResponseCode(rspCode); // 保存最后的状态码
			// Host of the final hop, which can differ from the requested host after redirects.
			infos.setHost(httpConn.getURL().getHost());
			infos.setURL(httpConn.getURL());
			
		} catch (KeyManagementException e) {
			infos.setException(e);
		} catch (NoSuchAlgorithmException e) {			
			infos.setException(e);
		} catch (NullPointerException e) {			
			infos.setException(e);
		} catch (MalformedURLException e) {			
			infos.setException(e);
		} catch (SocketTimeoutException e) {			
			infos.setException(e);
		} catch (IOException e) {
			infos.setException(e);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		// Applied outside the try, so these are set even when an exception was recorded; both stay
		// null unless a 200 was read.
		infos.setHtmlStr(htmlStr);
		infos.setCookie(setCookie);
		return infos;
	}

	/**
	 * Case-sensitive prefix check; null yields false.
	 */
	public boolean checkIsHttps(String url) {
		return (url == null ? false : url.startsWith("https://"));
	}

	private String buildURL(String urlStr) {
		// 处理没有http://或https://的url, 如果没有则自动加上http://前缀.
		StringBuilder tempBuilder = null;
		if (urlStr != null) {
			tempBuilder = new StringBuilder();
			if (urlStr.startsWith("https://")) {
				tempBuilder.append(urlStr);
			} else if (urlStr.startsWith("http://")) {
				tempBuilder.append(urlStr);
			} else {
				tempBuilder.append("http://").append(urlStr);
			}
			urlStr = tempBuilder.toString();
		}

		// 用协议、主机、端口、路径和查询参数重新拼接url.
		URL url;
		try {
			url = new URL(urlStr);
			tempBuilder = new StringBuilder();
			tempBuilder.append(url.getProtocol());
			tempBuilder.append("://");
			tempBuilder.append(url.getHost());
			if (url.getPort() != -1) {
				tempBuilder.append(":" + url.getPort());
			}
			if (url.getPath() != null && url.getPath().length() > 0) {
				tempBuilder.append(url.getPath());
			} else {
				tempBuilder.append("/");
			}
			if (url.getQuery() != null) {
				tempBuilder.append("?" + url.getQuery());
			}
			urlStr = tempBuilder.toString();
		} catch (MalformedURLException e) {
			// 忽略异常, 返回未重新拼接的url
		}
		return urlStr;
	}
}
