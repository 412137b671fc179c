package com.zentezo.g3wlan.client.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zentezo.g3wlan.client.beans.VerifyCodeInfos;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpsHelper {
	/**
	 * Sent as Accept-Charset on every request built by initHttpConn, although replies are always
	 * decoded as UTF-8.
	 */
	public static final String MY_ACCEPT_CHARSET = "gb2312";

	public static final String MY_USER_AGENT = "G3WLAN";

	public static final String CONTENT_TYPE_APP =
	"application/x-www-form-urlencoded";

	/**
	 * The Content-Type both request methods pass to initHttpConn, for the first request and for
	 * every redirected GET.
	 */
	private static final String CONTENT_TYPE_HTMLORXML = "html/xml";

	private static LogUtils logger = LogUtils.getLogger(HttpsHelper.class.getSimpleName());

	/**
	 * Captured at class load, so MyHostnameVerifier delegates to the platform check.
	 */
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
			HttpsURLConnection.getDefaultHostnameVerifier();

	private static final String UTF_8 = "UTF-8";

	// Max redirect times.
	public static final int REDIRECT_TIME = 10;

	/**
	 * initHttpConn:(init the http request.). <br/>
	 */
	/* NoSuchAlgorithmException</br> KeyManagementException</br> IOException */
	private static HttpURLConnection initHttpConn(String strHttpUrl, String method, String cookie,
			String conentType) throws NoSuchAlgorithmException, KeyManagementException,
			MalformedURLException, IOException {
		// Normalising comes first, so checkIsHttps and the host pinned below both see the rebuilt
		// URL.
		strHttpUrl = buildURL(strHttpUrl);
		HttpURLConnection httpConn;

		// Check ssl connection
		boolean flagHttps = checkIsHttps(strHttpUrl);

		if (flagHttps) {
			// ssl, using the platform's default trust managers
			SSLContext sslCont = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered during the handshake.
			sslCont.init(null, null, new SecureRandom());
			HttpsURLConnection httpsConn = (HttpsURLConnection) new URL(strHttpUrl).openConnection();
			// This applies to this connection only, and has to happen before it connects.
			httpsConn.setSSLSocketFactory(sslCont.getSocketFactory());

			// HostnameVerifier
			httpsConn.setHostnameVerifier(new MyHostnameVerifier(new URL(
					strHttpUrl).getHost()));

			httpConn = httpsConn;
		} else {
			URL url = new URL(strHttpUrl);

			httpConn = (HttpURLConnection) url.openConnection();
		}

		// This static call changes the default for every HttpURLConnection created afterwards in
		// the process; this connection is covered separately by setInstanceFollowRedirects below.
		HttpURLConnection.setFollowRedirects(false);
		httpConn.setDoInput(true);
		if ("POST".equals(method)) {
			httpConn.setDoOutput(true);
		} else {
			httpConn.setDoOutput(false);
		}
		// Values are in milliseconds: 30 seconds to read and 12 seconds to connect.
		httpConn.setReadTimeout(30 * 1000);

		httpConn.setConnectTimeout(12 * 1000);

		httpConn.setRequestProperty("Accept-Charset", MY_ACCEPT_CHARSET);

		if (conentType != null) {
			httpConn.setRequestProperty("Content-Type", conentType);
		}

		httpConn.setRequestProperty("User-Agent", MY_USER_AGENT);

		httpConn.setInstanceFollowRedirects(false);

		httpConn.setRequestMethod(method);

		// A null cookie just omits the header, which is the normal case for the first GET in
		// sendGetRequest.
		if (cookie != null) {
			logger.d("Set cookie when using " + method
					+ " method");
			LogUtils.writeLog("Set cookie when using : " + method + " method");
			httpConn.setRequestProperty("Cookie", cookie);
		} else {
			LogUtils.writeLog("Ignoring HTTP header field Cookie because its value is null.");
			logger.e("Ignoring HTTP header field Cookie because its value is null.");
		}

		logger.i("Send request using " + method + " method : -----> " + strHttpUrl);
		LogUtils.writeLog("Send request using " + method
				+ " method : ----->" + strHttpUrl);
		return httpConn;
	}

	/**
	 * writeOutData:(write out data to server.). <br/>
	 * 
	 * IOException
	 */
	private static void writeOutData(OutputStream outputStream, String outData) throws IOException {
		if (outputStream == null) {
			logger.e("Write out data failed , because the outputStream is null");
		}

		DataOutputStream dout = new DataOutputStream(outputStream);
		try {
			// The body is always encoded as UTF-8, whatever MY_ACCEPT_CHARSET advertises.
			dout.write(outData.getBytes(UTF_8));
			dout.flush();

		} finally {
			dout.close();
		}
	}

	/**
	 * readData:(read the response data.). <br/>
	 * 
	 * IOException
	 */
	private static String readData(InputStream inputStream, String encode) throws IOException {
		String result = null;

		if (inputStream == null) {
			logger.e("Read html data failed because the inputStream is null ");
			return result;
		}

		StringBuffer rspBuf = new StringBuffer();
		BufferedReader br;

		try {
			// An unknown encode name returns null without closing the stream.
			br = new BufferedReader(new InputStreamReader(inputStream, encode));
		} catch (UnsupportedEncodingException e) {
			logger.e("Exception when construct BufferedReader :\r\n", e);
			return result;
		}

		try {
			String strLine = null;
			while ((strLine = br.readLine()) != null) {
				rspBuf.append(strLine + "\n");
			}
		} finally {
			br.close();
			inputStream.close();
		}

		// Trimming drops the newline appended after the last line and any surrounding blank lines,
		// for example "ok\r\n\r\n" becomes "ok".
		result = rspBuf.toString().trim();

		return result;
	}

	/**
	 * sendPostRequest:(send post http/https request. <br/>
	 */
	public static String sendPostRequest(String url, String outData, String cookie) {
		logger.d("url is : " + url);

		String response;

		// An empty string, not null, marks a missing URL or body; null marks a failed request or a
		// final status other than 200.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(outData)) {
			return "";
		}

		HttpURLConnection httpConn = null;
		response = null;
		try {
			httpConn = initHttpConn(url, "POST", cookie, CONTENT_TYPE_HTMLORXML);

			// Connect server.
			httpConn.connect();

			// writeOutData closes the stream, which completes the body before the response code is
			// read.
			writeOutData(httpConn.getOutputStream(), outData);

			int rspCode = httpConn.getResponseCode();
			LogUtils.writeLog("Response code when using POST method : " + rspCode);

			// Follow HTTP-302 redirects with GET, at most REDIRECT_TIME times.
			for (int i = 0; i < REDIRECT_TIME; i++) {
				// Only 200 and 302 change anything here; with any other code the remaining passes
				// do nothing and that code is final. Ten 302 replies in a row end the loop still
				// at 302, so no body is read.
				if (rspCode == HttpURLConnection.HTTP_OK) {
					break;
				} else if (rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String location = httpConn.getHeaderField("Location");
					if (location != null) {
						location = new URL(httpConn.getURL(), location).toString();
					}
					// The old connection is released before the variable is replaced, because the
					// finally block only disconnects the last one.
					httpConn.disconnect();
					logger.i("Obtain the location after HTTP-302: " + location);
					LogUtils.writeLog("Obtain the location after HTTP-302:" + location);
					// The follow-up GET resends the caller's original cookie; any Set-Cookie in
					// the 302 reply is not passed on here.
					httpConn = initHttpConn(location, "GET", cookie, CONTENT_TYPE_HTMLORXML);

					httpConn.connect();
					rspCode = httpConn.getResponseCode();
					LogUtils.writeLog(" GET response code after 302: " + rspCode);
				}
			}

			logger.i("The end response code is --->" + rspCode);
			LogUtils.writeLog("The end response code is --->" + rspCode);

			if (rspCode == HttpURLConnection.HTTP_OK) {
				LogUtils.writeLog("Can not to read data because the response code is " + rspCode);
				response = readData(httpConn.getInputStream(), UTF_8);
				logger.i("Read succeed , response is :" + response);
			} else {
				logger.e("Can not to read data because the response code is " + rspCode);
				LogUtils.writeLog("Can not  read data because the response code is " + rspCode);
			}

		} catch (KeyManagementException e) {
			logger.e("Exception when init HttpURLconnection :\r\n", e);
		} catch (NoSuchAlgorithmException e) {
			logger.e("Exception when init HttpURLconnection :\r\n", e);
		} catch (IOException e) {
			logger.e("IO Exception : \r\n", e);
		} finally {
			// Disconnects whichever connection is current, which after redirects is the last hop.
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return response;
	}

	/**
	 * sendGetRequest:(send get http/https request.). <br/>
	 */
	public String sendGetRequest(String url) {
		String response = null;
		HttpURLConnection httpConn = null;

		try {
			// The first GET carries no cookie; only values returned by 302 replies are sent on
			// later hops.
			httpConn = initHttpConn(url, "GET", null, CONTENT_TYPE_HTMLORXML);

			httpConn.connect();
			int rspCode = httpConn.getResponseCode();

			logger.i("GET response code:-----> " + rspCode);

			// Follow HTTP-302 redirects, passing on the returned cookie.
			for (int i = 0; i < REDIRECT_TIME; i++) {
				if (rspCode == HttpURLConnection.HTTP_OK) {
					break;
				} else if (rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String location = httpConn.getHeaderField("Location");
					if (location != null) {
						location = new URL(httpConn.getURL(), location).toString();
					}
					// Each hop sends only the Set-Cookie value of the 302 just before it,
					// replacing any earlier one; a 302 without Set-Cookie means the next GET sends
					// no Cookie header.
					String cookie = httpConn.getHeaderField("Set-Cookie");
					logger.i("Location after HTTP-302: " + location);
					LogUtils.writeLog("Location after HTTP-302: " + location);
					httpConn.disconnect();
					httpConn = initHttpConn(location, "GET", cookie, CONTENT_TYPE_HTMLORXML);

					httpConn.connect();

					rspCode = httpConn.getResponseCode();
					LogUtils.writeLog("GET response code : " + rspCode);
				}
			}

			logger.i("The end repCode is --->" + rspCode);

			// A non-200 final status leaves response null, the same result as an exception.
			if (HttpURLConnection.HTTP_OK == rspCode) {
				response = readData(httpConn.getInputStream(), UTF_8);
			}

		} catch (KeyManagementException e) {
			logger.e("Exception when init HttpURLconnection :\r\n", e);
		} catch (NoSuchAlgorithmException e) {
			logger.e("Exception when init HttpURLconnection :\r\n", e);
		} catch (IOException e) {
			logger.e("IO Exception : \r\n", e);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return response;
	}

	/**
	 * checkIsHttps:(check the url is http or https.). <br/>
	 */
	private static boolean checkIsHttps(String url) {
		// A null URL is logged and counts as plain HTTP.
		if (url != null) {
			if (url.startsWith("https://")) {
				return true;
			}
		} else {
			logger.e("Check the url is Null");
		}
		return false;
	}

	/**
	 * buildURL:(build url: add a missing protocol and path to url). <br/>
	 */
	private static String buildURL(String urlStr) {

		if (urlStr != null) {
			StringBuilder tempBuilder = new StringBuilder();
			if (urlStr.startsWith("https://")) {
				tempBuilder.append(urlStr);
			} else if (urlStr.startsWith("http://")) {
				tempBuilder.append(urlStr);
			} else {
				tempBuilder.append("http://").append(urlStr);
			}

			urlStr = tempBuilder.toString();
		}

		try {
			URL url = new URL(urlStr);

			StringBuilder tempBuilder = new StringBuilder();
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
			// On failure the scheme-prefixed string is returned unchanged.
			logger.e("MalformedURLException:" + urlStr);
		}

		return urlStr;
	}

	/**
	 * requestVerifyBitmap:(request the verify code image and save the verify
	 * cookie.). <br/>
	 */
	public static VerifyCodeInfos requestVerifyBitmap(String verifyURL) {
		HttpURLConnection httpConn = null;
		// Created first so that callers always get a non-null object whose fields stay unset when
		// anything fails.
		VerifyCodeInfos result = new VerifyCodeInfos();

		try {
			verifyURL = buildURL(verifyURL);
			boolean flagHttps = checkIsHttps(verifyURL);
			// Same TLS setup as initHttpConn, but none of its timeouts, headers or cookie are
			// applied to this connection.
			if (flagHttps) {
				// ssl, using the platform's default trust managers
				SSLContext sslCont = SSLContext.getInstance("TLS");
				sslCont.init(null, null, new SecureRandom());
				HttpsURLConnection httpsConn = (HttpsURLConnection) new URL(verifyURL).openConnection();
				httpsConn.setSSLSocketFactory(sslCont.getSocketFactory());
				httpsConn.setHostnameVerifier(new MyHostnameVerifier(new URL(
						verifyURL).getHost()));

				httpConn = httpsConn;
			} else {
				httpConn = (HttpURLConnection) new URL(verifyURL).openConnection();
			}

			httpConn.setDoInput(true);

			httpConn.connect();

			if (HttpURLConnection.HTTP_OK == httpConn.getResponseCode()) {
				// The cookie is taken from the same reply that carries the image, so the two stay
				// paired in one result.
				result.verifyCookie = httpConn.getHeaderField("Set-Cookie");
				result.verifyCodeImage = readBitMap(httpConn.getInputStream());

				logger.d("Obtain verify cookie");
			}
		} catch (Exception e) {
			logger.e("Exception when read verify code image : ", e);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return result;
	}

	/**
	 * readBitMap:(read data from inputStram to create bitmap). <br/>
	 */
	private static Bitmap readBitMap(InputStream imageStream) {
		Bitmap result = null;

		try {
			// decodeStream returns null for data it cannot decode, so verifyCodeImage can be null
			// even after a 200.
			result = BitmapFactory.decodeStream(imageStream);

		} finally {
			try {
				imageStream.close();
			} catch (IOException e) {
				logger.e("Exception when close read bitmap stream : ", e);
			}
		}
		return result;
	}

	/**
	 * Accepts a host only when it equals the host given at construction and the platform verifier
	 * also accepts it for the session.
	 */
	private static class MyHostnameVerifier implements HostnameVerifier {
		private String hostname;

		public MyHostnameVerifier(String hostname) {
			this.hostname = hostname;
		}

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return this.hostname.equals(hostname)
					&& PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	}

}
