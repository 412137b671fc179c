/*
 * Static helpers for an Android client: app and device info, input checks, MD5 and client-id
 * derivation, HTTP POST with proxy selection, preference backup and restore, launcher shortcuts,
 * distance math, access-point ordering and status text. The two sendHttpPost overloads choose a
 * proxy through setHttpProxy, which reads the active network via getNetMode, and they report
 * results and failures in a ResponeInfos instead of throwing. getPreferenceBoolean and
 * getPreferenceString emit "key:value&" fragments in the same format that setPreferenceData parses
 * when importPreferenceData restores a Base64 blob. getClientId builds on checkPhoneNumber and
 * getMD5, and getRsaClientId encrypts its result. The only mutable shared state is lastClickTime,
 * used by isFastDoubleClick.
 */
package com.zentezo.g3wlan.client.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import cmri.innovation.ewalklib.auth.pojo.ResponeInfos;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.business.MultiAccountManager;
import com.zentezo.g3wlan.client.db.DatabaseHelper;
import com.zentezo.g3wlan.client.ui.ReminderActivity;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CommonUtils {

	public static final String TAG = "UtilsTag";
	protected final static String CMWAP = "cmwap";// 移动CMWAP接入
	protected final static String WAP_3G = "3gwap";// 联通3Gwap接入
	protected final static String UNIWAP = "uniwap";// 联通3+2gwap接入，可以代替3gwap
	protected final static String NAMESCAPE = "";// xml域
	protected final static String WIFI = "wifi";
	/**
	 * Used both as the proxy for WAP access points and as a Wi-Fi system proxy host that
	 * setHttpProxy ignores.
	 */
	private static final String WAP_PROXY_HOST = "10.0.0.172";// cmwap模拟器使用代理
	private static final int WAP_PROXY_PORT = 80;
	/**
	 * In seconds; sendHttpPost multiplies by 1000, giving 15000 ms for both the connect and the
	 * read timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 15;
	public static final String SMS_KEY = "which";
	public static final String LAST_PAGE = "G3wlan.CurrentPage";
	private static final LogUtils logger = LogUtils.getLogger(CommonUtils.class.getSimpleName());

	/**
	 * Angle and earth-radius constants for the distance methods; DEF_R is in metres, so both
	 * distances come out in metres.
	 */
	static double DEF_PI = 3.14159265359; // PI
	static double DEF_2PI = 6.28318530712; // 2*PI
	static double DEF_PI180 = 0.01745329252; // PI/180.0
	static double DEF_R = 6370693.5; // radius of earth

	/**
	 * 获取当前应用的版本名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			// The ComponentName has an empty class name and serves only to obtain this context's
			// package name.
			ComponentName comp = new ComponentName(context, "");
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Stays "" when the package lookup fails.
		return versionName;
	}

	/**
	 * 获取当前应用的版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			ComponentName comp = new ComponentName(context, "");
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Stays 0 when the package lookup fails.
		return versionCode;
	}

	/**
	 * 获取操作系统版本
	 * 
	 * @param context
	 * @return
	 */
	public static String getOSName(Context context) {
		// Joins the device model and OS release with a hyphen; the context argument is not read.
		return Build.MODEL + "-" + Build.VERSION.RELEASE;
	}

	/**
	 * 过滤无效的手机号码
	 * 
	 * @param phone
	 * @return
	 */
	private static boolean checkPhoneNum(String phone) {
		// Matches exactly eleven ASCII digits; checkPhoneNumber adds the leading-'1' rule.
		Pattern pattern = Pattern.compile("^[0-9]{11}$");
		Matcher matcher = pattern.matcher(phone);
		return matcher.find();
	}

	/**
	 * 过滤无效的登录账号
	 * 
	 * @param account
	 * @return
	 */
	public static boolean checkLoginAcc(String account) {
		// Accepts one or more ASCII letters or digits only; an empty string fails.
		Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$");
		Matcher matcher = pattern.matcher(account);
		return matcher.find();
	}

	/**
	 * 对指定内容执行MD5加密
	 * 
	 * @param content
	 * @return
	 */
	public static String getMD5(String content) {
		// Returns null when hashing throws, because the exception is caught and only printed.
		String result = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(content.getBytes("UTF-8"));
			result = getHashString(md5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes each digest byte as two lowercase hex nibbles, so an MD5 digest of 16 bytes becomes
	 * 32 characters.
	 */
	private static String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			// The mask is needed because a negative byte sign-extends on the shift: byte 0xFF
			// gives (b>>4)&0xF = 15, which is "f", and the low nibble is also "f".
			builder.append(Integer.toHexString((b >> 4) & 0xF));
			builder.append(Integer.toHexString((b >> 0) & 0xF));
		}
		return builder.toString();
	}

	/**
	 * 验证密码是否正确
	 * 
	 * @param password
	 * @return
	 */
	public static boolean checkPassword(String password) {
		// Exactly six ASCII letters or digits; any other length fails.
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9]{6}$");
		Matcher matcher = pattern.matcher(password);
		return matcher.find();
	}

	/**
	 * Sets the client's default proxy from the network mode and leaves it unchanged in all other
	 * cases.
	 */
	public static void setHttpProxy(HttpClient client, Context context) {
		String net = getNetMode(context);
		HttpHost proxy = null;
		// These are case-sensitive comparisons against the mobile extra-info string returned by
		// getNetMode.
		if (net.equals(CMWAP) || net.equals(WAP_3G) || net.equals(UNIWAP)) {
			proxy = new HttpHost(WAP_PROXY_HOST, WAP_PROXY_PORT);
		} else if (net.equalsIgnoreCase(WIFI)) {
			String proHost = android.net.Proxy.getDefaultHost();
			int proPort = android.net.Proxy.getDefaultPort();
			logger.d(" wifi proxy host : " + proHost);
			logger.d(" wifi proxy port : " + proPort);
			// An empty system proxy, or one equal to the WAP proxy host, means a direct connection
			// on Wi-Fi.
			if (TextUtils.isEmpty(proHost) || WAP_PROXY_HOST.equals(proHost)) {
				proxy = null;
			} else {
				proxy = new HttpHost(proHost, proPort);
			}
		}
		if (proxy != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
	}

	/**
	 * 发起Http请求
	 * 
	 * @param clientRequest
	 * @param context
	 * @return 请求响应报文
	 */
	public static ResponeInfos sendHttpPost(String clinetReqUrl, String clientRequest, Context context) {
		// Decodes the response body as gb2312 unless the caller picks another charset.
		return sendHttpPost(clinetReqUrl, clientRequest, context, "gb2312");
	}

	/**
	 * 发起Http请求
	 * 
	 * @param clinetReqUrl
	 * @param clientRequest
	 * @param context
	 * @param encoding
	 *            响应报文编码方式
	 * @return 请求响应报文
	 */
	public static ResponeInfos sendHttpPost(String clinetReqUrl, String clientRequest, Context context, String encoding) {
		// Posts clientRequest as a UTF-8 body and records the status code in the result. Only a
		// 200 response fills htmlStr; any exception is stored with setException rather than
		// thrown.
		logger.d("request URL : " + clinetReqUrl);
		logger.d("request content : " + clientRequest);
		ResponeInfos resInfo = new ResponeInfos();
		DefaultHttpClient client = new DefaultHttpClient();
		// Fresh parameters replace the client's defaults: HTTP/1.1, UTF-8 content charset, 15 s
		// timeouts, an 8 KB socket buffer, redirects on and a fixed user agent.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT * 1000);
		HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setUserAgent(params, "G3WLAN");
		client.setParams(params);
		HttpPost httppost = null;

		BufferedReader br = null;
		try {
			// The proxy is applied after setParams, so it is written into the parameters that were
			// just installed.
			setHttpProxy(client, context);
			httppost = new HttpPost(clinetReqUrl);
			httppost.setHeader("Accept-Charset", "GBK");
			httppost.setHeader("Content-Type", "html/xml");
			// Gzip is requested here, so the reply is unwrapped below only when its
			// Content-Encoding says gzip.
			httppost.setHeader("Accept-Encoding", "gzip");
			StringEntity se = new StringEntity(clientRequest, "UTF-8");
			httppost.setEntity(se);

			HttpResponse response = client.execute(httppost);
			int code = response.getStatusLine().getStatusCode();
			resInfo.setResponseCode(code);
			logger.d("statusCode: " + code);
			if (HttpStatus.SC_OK == code) {
				InputStream is = response.getEntity().getContent();
				Header contentEncoding = response.getEntity().getContentEncoding();
				if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
					is = new GZIPInputStream(is);
				}
				String tmpStr;
				StringBuilder builder = new StringBuilder();
				// A null or empty encoding falls back to UTF-8.
				if (TextUtils.isEmpty(encoding)) {
					encoding = "UTF-8";
				}
				br = new BufferedReader(new InputStreamReader(is, encoding));
				// readLine drops line terminators, and each line is re-appended with "\n", so the
				// stored body always ends with a newline when it is not empty.
				while ((tmpStr = br.readLine()) != null) {
					builder.append(tmpStr).append("\n");
				}
				resInfo.setHtmlStr(builder.toString());
				logger.d("response : " + resInfo.getHtmlStr());
			}
		} catch (Exception e) {
			resInfo.setException(e);
			e.printStackTrace();
		} finally {
			// Closing the reader also closes the entity stream and any GZIP wrapper around it.
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return resInfo;
	}

	/**
	 * 返回网络类型
	 * 
	 * @param context
	 * @return CMWAP/3GWAP/WIFI/""
	 */
	private static String getNetMode(Context context) {
		// Returns "" when there is no active or available network, for network types other than
		// Wi-Fi and mobile, and for mobile without extra info. Wi-Fi yields the type name; mobile
		// yields the extra info string, which setHttpProxy compares with the WAP names.
		String net = "";
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfoActivity = connManager.getActiveNetworkInfo();
		if (mobNetInfoActivity != null && mobNetInfoActivity.isAvailable()) {
			int netType = mobNetInfoActivity.getType();
			if (netType == ConnectivityManager.TYPE_WIFI) {
				net = mobNetInfoActivity.getTypeName();
			} else if (netType == ConnectivityManager.TYPE_MOBILE) {
				if (mobNetInfoActivity.getExtraInfo() != null) {
					net = mobNetInfoActivity.getExtraInfo();
				}
			}
		}
		return net;
	}

	/**
	 * 检查电话号码的合法性
	 * 
	 * @param phoneNum
	 * @return
	 */
	public static boolean checkPhoneNumber(String phoneNum) {
		// True only for eleven digits beginning with '1'.
		return checkPhoneNum(phoneNum) && phoneNum.charAt(0) == '1';
	}

	/**
	 * 输出提示信息
	 * 
	 * @param context
	 * @param resId
	 */
	public static void showToast(Context context, int resId) {
		// Looks up the string resource and shows a short toast.
		showToast(context, context.getString(resId));
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 拆分以|分隔的多字符串
	 * 
	 * @param str
	 * @return
	 */
	public static String[] splitMultiString(String str, String tag) {
		// Cuts str at each occurrence of tag and drops empty pieces. Tracing "a||b|" with "|": "a"
		// is added and the rest is "|b|"; the next match is at 0, so nothing is added and the rest
		// is "b|"; "b" is added and the separator is last, so the loop ends with ["a","b"].
		Vector<String> vect = new Vector<String>();
		if (str != null && tag != null) {
			int pos = -1;
			while ((pos = str.indexOf(tag)) != (-1)) {
				// A match at position 0 means an empty piece, which is skipped.
				if (pos > 0) {
					String tmp = str.substring(0, pos);
					vect.add(tmp);
				}

				if (str.length() - 1 > pos) {
					// The remainder starts one character past the match, so the skip matches the
					// default one-character "|".
					str = str.substring(pos + 1);
				} else {
					// separator is the last character, nothing remains
					str = null;
					break;
				}
			}
		}

		// The tail after the last separator becomes the final piece. A null str gives an empty
		// array, and a null tag with a non-null str gives a one-element array.
		if (str != null) {
			vect.add(str);
		}

		String[] strs = new String[vect.size()];
		int i = 0;
		for (String temstr : vect) {
			strs[i++] = temstr;
		}

		return strs;
	}

	public static String[] splitMultiString(String str) {
		return splitMultiString(str, "|");
	}
	
	/**
	 * 获取服务配置中的请求地址
	 * 
	 * @param context
	 * @param nodeName
	 * @return
	 */
	public static String getConfigURL(Context context, String nodeName) {
		// Returns "" when no url element has a matching name or parsing fails.
		String url = "";
		boolean isMatched = false;
		XmlResourceParser xml = context.getResources().getXml(R.xml.url_config);
		try {
			int eventType = -1;
			while ((eventType = xml.next()) != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// Each start tag updates isMatched, so the first text node found after a url
					// tag whose name attribute equals nodeName is the result; any other start tag
					// clears the match.
					if (xml.getName().equals("url")) {
						String name = xml.getAttributeValue(null, "name");
						isMatched = name.equals(nodeName);
					} else {
						isMatched = false;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isMatched) {
						url = xml.getText();
						break;
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The text is trimmed, so whitespace around the URL in the XML resource is removed.
		return url.trim();
	}

	/**
	 * 编码转换
	 * 
	 * @param code
	 * @return
	 */
	public static String translateStr(String code) {
		// Escapes the five XML special characters as entities, for example "a<b" becomes "a&lt;b";
		// null input gives "".
		StringBuilder result = new StringBuilder();
		if (code != null) {
			char[] codes = code.toCharArray();
			for (int i = 0; i < codes.length; ++i) {
				switch (codes[i]) {
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '&':
					result.append("&amp;");
					break;
				case '\'':
					result.append("&apos;");
					break;
				case '"':
					result.append("&quot;");
					break;
				default:
					result.append(codes[i]);
					break;
				}
			}
		}
		return result.toString();
	}

	/**
	 * Checks airplane mode, then SIM state, then the phone number. It shows a dialog for the first
	 * check that fails and returns true only when all three pass; subTitle is formatted into each
	 * message.
	 */
	public static boolean checkSimCard(Context context, CharSequence title, CharSequence subTitle) {
		boolean result = false;
		if (PhoneStateUtils.checkAirplaneMode(context)) {
			new AlertDialog.Builder(context).setTitle(title).setMessage(context.getString(R.string.msg_airplane_mode_on, subTitle))
					.setPositiveButton(R.string.ok, null).show();
		} else if (!PhoneStateUtils.checkSimCardState(context)) {
			new AlertDialog.Builder(context).setTitle(title).setMessage(context.getString(R.string.msg_invalid_simcard, subTitle))
					.setPositiveButton(R.string.ok, null).show();
		} else if (!PhoneStateUtils.checkPhoneNumber(context)) {
			new AlertDialog.Builder(context).setTitle(title).setMessage(context.getString(R.string.msg_invalid_simcard_no_chinamobile, subTitle))
					.setPositiveButton(R.string.ok, null).show();
		} else {
			result = true;
		}
		return result;
	}

	public static String getPreferenceBoolean(Context context, String preferenceKey) {
		StringBuffer sb = new StringBuffer();
		boolean isBrightnessAutomatic = false;
		// screen_brightness lives in the default shared preferences, while every other key is read
		// through PreferencesUtils. setPreferenceData writes them back the same way.
		if ("screen_brightness".equals(preferenceKey)) {
			SharedPreferences sprPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			isBrightnessAutomatic = sprPreferences.getBoolean(preferenceKey, false);
		} else {
			isBrightnessAutomatic = PreferencesUtils.getPreferenceBoolean(context, preferenceKey, false);
		}
		// Produces a fragment such as "auto_login:true&", to be joined with other fragments into a
		// backup string.
		sb.append(preferenceKey).append(":").append(String.valueOf(isBrightnessAutomatic)).append("&");
		return sb.toString();
	}

	public static String getPreferenceString(Context context, String preferenceKey) {
		StringBuffer sb = new StringBuffer();
		String result = PreferencesUtils.getStringPreference(context, preferenceKey);
		if (!TextUtils.isEmpty(result)) {
			// String values are Base64-encoded so they cannot contain ':' or '&', the separators
			// setPreferenceData splits on. An empty value produces no fragment at all.
			result = Base64.encode(result.getBytes());
			sb.append(preferenceKey).append(":").append(result).append("&");
		}
		return sb.toString();
	}

	private static void setPreferenceData(Context context, String preferenceData) {
		if (!TextUtils.isEmpty(preferenceData)) {
			// Each "&" item must split on ":" into exactly two parts; any other item is skipped.
			String[] datas = preferenceData.split("&");
			for (int i = 0; i < datas.length; i++) {
				String item = datas[i];
				String[] str = item.split(":");
				if (str.length == 2) {
					String preference_key = str[0];
					// Only these four keys are restored as booleans; every other key is taken as a
					// Base64 string written by getPreferenceString.
					if ("auto_login".equals(preference_key) || "pref_auto_start".equals(preference_key) || "remember_cmcc_pwd".equals(preference_key)
							|| "screen_brightness".equals(preference_key)) {
						if ("screen_brightness".equals(preference_key)) {
							SharedPreferences sprPreferences = PreferenceManager.getDefaultSharedPreferences(context);
							sprPreferences.edit().putBoolean(preference_key, Boolean.parseBoolean(str[1])).commit();
						} else {
							PreferencesUtils.setPreference(context, preference_key, Boolean.parseBoolean(str[1]));
						}
					} else {
						str[1] = new String(Base64.decode(str[1]));
						PreferencesUtils.setPreference(context, preference_key, str[1]);
					}
				}
			}
		}
	}

	/**
	 * Restores preferences from g3wlan/savedata.pref on external storage or, failing that, from
	 * the first row of the preference table. The whole blob is Base64-decoded and then passed to
	 * setPreferenceData.
	 */
	public static void importPreferenceData(Context context) {
		StringBuffer sb = new StringBuffer();
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			File mSDDir = Environment.getExternalStorageDirectory();
			String backDir = mSDDir.getAbsolutePath() + File.separator + "g3wlan";
			File file = new File(backDir, "savedata.pref");
			if (file.exists()) {
				BufferedReader bufReader = null;
				try {
					bufReader = new BufferedReader(new FileReader(file));
					String str;
					while ((str = bufReader.readLine()) != null) {
						// Lines are joined without separators, so line breaks in the Base64 backup
						// file are dropped before decoding.
						sb.append(str);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (bufReader != null) {
						try {
							bufReader.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				// The backup file is deleted once it has been read, even when the read threw, so
				// it is used at most once.
				file.delete();
			}
		}
		String preferenceData = sb.toString();
		if (TextUtils.isEmpty(preferenceData)) {
			// get preference data from local db
			try {
				Cursor cursor = context.getContentResolver().query(Constant.PreferenceTable.URI, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						// Only the first column of the first row is used.
						preferenceData = cursor.getString(0);
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(preferenceData)) {
			preferenceData = new String(Base64.decode(preferenceData));
			setPreferenceData(context, preferenceData);
		}
	}

	public static boolean hasShortcut(Context context) {
		/*
		 * 查询系统中是否存在当前的图标
		 */
		boolean isInstallShortcut = false;
		ContentResolver cr = context.getContentResolver();
		final Uri CONTENT_URI = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
		// Looks for launcher favorites whose title equals the trimmed app name; true if any row
		// matches.
		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?", new String[] { context.getString(R.string.app_name).trim() },
				null);
		if (c != null && c.getCount() > 0) {
			isInstallShortcut = true;
		}
		return isInstallShortcut;
	}

	public static void addShortcut(Context context) {
		Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		// The "duplicate" extra set to false asks the launcher not to add a second copy of the
		// shortcut.
		shortcutintent.putExtra("duplicate", false); // 不允许重复创建
		ComponentName comp = new ComponentName(context.getPackageName(), ReminderActivity.class.getName());
		// The shortcut launches ReminderActivity in this package as a main launcher entry.
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(comp));
		// 快捷图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 发出添加快捷方式的动作
		context.sendBroadcast(shortcutintent);
	}

	/**
	 * Gets app client id
	 * 
	 * @return
	 */
	public static String getClientId(Context activity) {
		// A valid phone number becomes its first 7 digits plus hex characters 8 to 23 of its MD5.
		// Eleven digits therefore give 7 + 16 = 23 characters. Other alphanumeric accounts pass
		// through unchanged, and anything else becomes "".
		String data = MultiAccountManager.getLastLoginedAccount(activity);
		if (checkPhoneNumber(data)) {
			String md5 = getMD5(data);
			if (!TextUtils.isEmpty(md5)) {
				md5 = md5.substring(8, 24);
			}
			data = data.substring(0, 7) + md5;
		} else {
			if (!checkLoginAcc(data)) {
				data = "";
			}
		}
		return data;
	}

	/**
	 * 上传的是登录账号（手机号码/宽带账号或密码）
	 * 
	 * @param activity
	 * @return
	 */
	public static String getRsaClientId(Context activity) {
		// Encrypts the UTF-8 client id with RSA and returns it as Base64; an empty id is returned
		// without encryption.
		String temp = getClientId(activity);
		if (!TextUtils.isEmpty(temp)) {
			try {
				byte[] bs = RSA.encrypt(activity, temp.getBytes("UTF-8"));
				temp = Base64.encode(bs);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * 计算两点间的近似直线距离
	 * 
	 * @param Alon
	 * @param Alat
	 * @param Blon
	 * @param Blat
	 * @return
	 */
	public static double getShortDistance(double Alon, double Alat, double Blon, double Blat) {
		// Flat-plane approximation: the longitude difference is scaled by the cosine of A's
		// latitude and combined with the latitude difference by Pythagoras. For a 1° latitude
		// step, dy = 6370693.5 × 0.01745329252 ≈ 111,190 m.
		double ew1, ns1, ew2, ns2;
		double dx, dy, dew;
		double distance;
		// 角度转换为弧度
		ew1 = Alon * DEF_PI180;
		ns1 = Alat * DEF_PI180;
		ew2 = Blon * DEF_PI180;
		ns2 = Blat * DEF_PI180;
		// 经度差
		dew = ew1 - ew2;
		// 若跨东经和西经180 度，进行调整
		if (dew > DEF_PI) {
			dew = DEF_2PI - dew;
		} else if (dew < -DEF_PI) {
			dew = DEF_2PI + dew;
		}
		dx = DEF_R * Math.cos(ns1) * dew; // 东西方向长度
		dy = DEF_R * (ns1 - ns2); // 南北方向长度
		// 勾股定理求斜边长
		distance = Math.sqrt(dx * dx + dy * dy);
		return distance;
	}

	/**
	 * 计算两点间的远距离距离，结果为米
	 * 
	 * @param Alon
	 * @param Alat
	 * @param Blon
	 * @param Blat
	 * @return
	 */
	public static double getLongDistance(double Alon, double Alat, double Blon, double Blat) {
		// Great-circle distance by the spherical law of cosines: the cosine of the central angle
		// is computed, turned into an angle with acos and multiplied by the radius.
		double ew1, ns1, ew2, ns2;
		double distance;
		// 角度转换为弧度
		ew1 = Alon * DEF_PI180;
		ns1 = Alat * DEF_PI180;
		ew2 = Blon * DEF_PI180;
		ns2 = Blat * DEF_PI180;
		// 求大圆劣弧与球心所夹的角(弧度)
		distance = Math.sin(ns1) * Math.sin(ns2) + Math.cos(ns1) * Math.cos(ns2) * Math.cos(ew1 - ew2);
		// 调整到[-1..1]范围内，不要求模
		if (distance > 1.0) {
			distance = 1.0;
		} else if (distance < -1.0) {
			distance = -1.0;
		}
		// 求大圆劣弧长度
		distance = DEF_R * Math.acos(distance);
		return distance;
	}
	
	/**
	 * 卸载软件
	 * @param context
	 * @param packageName
	 */
	public static void requestUninstallation(Context context, String packageName) {
		// An empty package name does nothing; NEW_TASK allows the call from a context that is not
		// an activity.
		if(!TextUtils.isEmpty(packageName)) {
			Uri packageUri = Uri.parse("package:" + packageName);
			Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	/**
	 * 判断软件包是否存在
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		boolean isInstalled = false;
		try {
			pi = pm.getPackageInfo(packageName, 0);
			// A NameNotFoundException leaves the result false.
			if(pi != null && pi.packageName.equals(packageName)) {
				isInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return isInstalled;
	}
	
	public static void addElement(XmlSerializer xmlSerializer, String tag, String text) 
											throws IllegalArgumentException, IllegalStateException, IOException {
		// A null serializer writes nothing; otherwise it writes one element with no namespace
		// containing the given text.
		if(xmlSerializer != null) {
			xmlSerializer.startTag(null, tag);
			xmlSerializer.text(text);
			xmlSerializer.endTag(null, tag);
		}
	}
	
	/**
	 * 继承第一版本所有用户的配置数据。
	 */
	public static void inheritFirstTypePref(Context context) {
		// MAX_VALUE is kept when version_code is missing or not numeric, so the check below then
		// does nothing.
		int cacheCode = Integer.MAX_VALUE;
		
		try {
			String strCachedCode = PreferencesUtils.getStringPreference(context, "version_code", "");
			cacheCode = Integer.parseInt(strCachedCode);
			logger.d("cache code is " + cacheCode);
		} catch (NumberFormatException e) {
			//ignore!
		}
		
		//不是新安装，为第一版本有效
		if(cacheCode < 2012644001) {
			String netType = PreferencesUtils.getStringPreference(context, "wlantype");
			if(TextUtils.isEmpty(netType)) {
				PreferencesUtils.setPreference(context, "wlantype", "CMCC-WEB");
			}
		}
	}
	
	/**
	 * Reorders the list in place. The first CMCC_AUTO point is taken out, each remaining point is
	 * written to the sort table with its list position as ap_ID, and the list is rebuilt in the
	 * order the provider returns rows, with the CMCC_AUTO point first.
	 */
	public static void sortApList(List<AccessPoint> lstAp ,Context context){
		if(lstAp != null){
			
			int index = 0;
			AccessPoint cmccAutoAP=null;
			for(AccessPoint ap : lstAp){
				if(ap.netType == AccessPoint.APnetType.CMCC_AUTO){
					// The loop breaks straight after the removal, so the for-each iterator is not
					// advanced over the changed list.
					lstAp.remove(index);
					cmccAutoAP = ap;
					break;
				}
				index++;
			}
			
			ContentValues[] cvs = new ContentValues[lstAp.size()];
			index = 0;
			for(AccessPoint ap : lstAp){
				ContentValues values = new ContentValues();
				// ap_ID is the point's index in the list after removal; it maps each returned row
				// back through lstAp.get.
				values.put("ap_ID", index);
				DatabaseHelper.putBoolean(values, "cached", ap.isConfiged());
				DatabaseHelper.putBoolean(values, "is_cmcc", ap.isCMCC());
				DatabaseHelper.putBoolean(values, "is_opend", ap.isOpen());
				values.put("signal_level", ap.getLevel());
				cvs[index] = values;
				index++;
			}
			context.getContentResolver().bulkInsert(Constant.SortTable.URI, cvs);
			Cursor cr = context.getContentResolver().query(Constant.SortTable.URI, null, null, null, null);
			if(cr != null){
				List<AccessPoint> lstNewAP=new ArrayList<AccessPoint>();
				// For example, [A, auto, B] stores A as 0 and B as 1; if the provider returns B
				// then A, the list becomes [auto, B, A].
				if(cmccAutoAP!=null) lstNewAP.add(cmccAutoAP);//自动登录放在列表最前面
				while(cr.moveToNext()){
					index=cr.getInt(cr.getColumnIndex("ap_ID"));
					lstNewAP.add(lstAp.get(index));
				}
				lstAp.clear();
				lstAp.addAll(lstNewAP);
				lstNewAP.clear();
				cr.close();
			}
		}
	}
	
	public static String get(Context context, String ssid, NetworkInfo.DetailedState state) {
        Resources r = context.getResources();

        // A null ssid selects the array without an SSID placeholder. The DetailedState ordinal
        // indexes the array, so its order must follow the enum order.
        String[] formats = r.getStringArray(ssid == null ?
                R.array.wifi_status : R.array.wifi_status_with_ssid);
        int index = state.ordinal();

        // Returns null when the state has no entry in the array or its format is empty.
        if (index >= formats.length || formats[index].length() == 0) {
            return null;
        }
        return String.format(formats[index], ssid);
    }

    public static String get(Context context, NetworkInfo.DetailedState state) {
        return get(context, null, state);
    }
    
    /**
     * 根据EWALK相关广播的EXTRA_DETAILED_STATE返回相应状态描述
     * @param context
     * @param state
     * @return
     */
    public static String getEwalkSummary(Context context, NetworkInfo.DetailedState state) {
        Resources r = context.getResources();
        String[] formats = r.getStringArray(R.array.ewalk_net_status);
        int index = state.ordinal();
        
        if (index >= formats.length || formats[index].length() == 0) {
            return null;
        }
        // Same ordinal lookup as get, on the ewalk array, formatted with an empty argument.
        return String.format(formats[index], "");
    }
    
    /**
     * Get ewalk summary text from ap net type
     * @param context
     * @param apType
     * @return
     */
    public static String getEwalkSummary(Context context, AccessPoint.APnetType apType) {
		// NON_EWALK has no summary; other types index the array by ordinal, so the array order
		// must follow APnetType.
		if(apType == AccessPoint.APnetType.NON_EWALK){
			return "";
		}
		int index = apType.ordinal();
		String[] result = context.getResources().getStringArray(R.array.ewalk_summarys);
		
    	return result[index];
    }
    
    /**
     * Shared across all callers and threads; holds the time of the last click that was not
     * rejected.
     */
    private static long lastClickTime;
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();  
        long timeD = time - lastClickTime;  
        // Within 2000 ms of the last accepted click returns true without updating the time, so
        // every click in a burst is measured against the first one. The first call sees a
        // difference from 0 and returns false.
        if (0 < timeD && timeD < 2000) {   
            return true;  
        }  
        lastClickTime = time;  
        return false;  
    }
    /**
     * 安装APK
     * @param path APK文件路径
     */
	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
