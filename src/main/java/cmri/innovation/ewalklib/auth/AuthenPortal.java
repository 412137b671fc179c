/*
 * Drives a captive-portal WLAN login and logout over HTTP for the two accepted network types.
 * login fetches a fixed guide URL with retries and classifies the returned HTML. Depending on the
 * class, it runs a bus-page adapter, follows hidden-form AC redirects, or parses the portal's
 * login form and POSTs the credentials. The portal reply carries a '|'-separated marker inside an
 * HTML comment whose third field is the result code. On success, the logout form, URL, cookie and
 * portal links are saved to preferences, and logout later replays that saved form. Instance fields
 * carry state across calls: the cancel flag, the current step, the ssid chosen at login and the
 * fields parsed from the last login response.
 */
package cmri.innovation.ewalklib.auth;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import cmri.innovation.ewalklib.auth.exception.ACException;
import cmri.innovation.ewalklib.auth.exception.HttpTooManyRedirectException;
import cmri.innovation.ewalklib.auth.pojo.PortalInfos;
import cmri.innovation.ewalklib.auth.pojo.ResponeInfos;
import cmri.innovation.ewalklib.util.AuthLogger;
import cmri.innovation.ewalklib.util.AuthMessages;
import cmri.innovation.ewalklib.util.AuthPreferences;
import cmri.innovation.ewalklib.util.HttpHelper;
import cmri.innovation.ewalklib.util.ProductSetDescParser;
import cmri.innovation.ewalklib.util.Version;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.nodes.RemarkNode;
import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * this class will process login and logout of wlan auth .
 * 
 */
public class AuthenPortal {

	/**
	 * Joined with SEPARATOR and a keyword, this forms the markers searched for in HTML comments;
	 * AUTH_PROTAL_UNIQUE, for instance, becomes "cmcccs|login_req".
	 */
	public static final String PROTAL_UNIQUE = "cmcccs";

	public static final String SEPARATOR = "|";

	public static final String KEYWORD_LOGINREQ = "login_req";

	/**
	 * Unlike KEYWORD_LOGINREQ and KEYWORD_OFFLINERES, this constant already includes the prefix,
	 * so it can be handed to parseAuthResultCode as is.
	 */
	public static final String KEYWORD_LOGINRES = "cmcccs|login_res";
	
	public static final String KEYWORD_OFFLINERES = "offline_res";
	
	private static final String AUTH_PROTAL_UNIQUE = PROTAL_UNIQUE + SEPARATOR + KEYWORD_LOGINREQ;

	/**
	 * Zero and the negative codes below are produced by this class; a positive value returned from
	 * login or logout is the portal's own code, taken from its response marker by
	 * parseAuthResultCode.
	 */
	public static final int RESULT_CODE_AUTH_SUCCEED = 0;

	public static final int RESULT_CODE_NETWORK_ERROR = -1;

	public static final int RESULT_CODE_LOGIN_CANCELLED = -2;

	public static final int RESULT_CODE_ALREADY_ONLINE = -3;

	public static final int RESULT_CODE_CLIENT_ERROR = -4;

	public static final int RESULT_CODE_INVALID_AC = -5;

	public static final int RESULT_CODE_AUTH_NOT_SAME = -6;

	public static final int RESULT_CODE_INVALID_PORTAL = -7;

	public static final int RESULT_CODE_IP_NOT_SAME = -9;

	public static final int ERROR_CODE_PARAM_NETTYPE = -10;
	
	public static final int RESULT_CODE_ERROR_OTHER = -11;

	/**
	 * Preference keys; the three logout keys are written by saveAuthInfos and read by logout with
	 * the selected network type passed alongside each value.
	 */
	public static final String PREFER_WLAN_USER_IP = "ewalk.wlanuser_ip";

	public static final String PREFER_KEY_RESULT_DESC = "ewalk.result.description";

	public static final String PREF_LAST_LOGINED_ACCOUNT = "ewalk.logined.account";

	public static final String PREF_LAST_LOGINED_PWD = "ewalk.logined.pwd";

	public static final String PREFER_KEY_SELF_HELP_URL = "ewalk.self_help_url";

	public static final String PREFER_KEY_PRODUCT_INFO = "ewalk.product.info";

	public static final String PREFER_KEY_PRODUCT_URL = "ewalk.product.url";

	public static final String PREFER_KEY_CHANGE_PWD_URL = "ewalk.changedPwd.url";

	public static final String PREFER_KEY_PRODUCT_SET_DESC = "ewalk.product_set_desc";

	public static final String PREFER_KEY_LOGIN_SELECTED_NETTPYE = "ewalk.prefer_key_login_selected_netType";

	public static final String PREFER_KEY_LOGOUT_URL = "g3wlan.logout_url";

	public static final String PREFER_KEY_LOGOUT_PARAM = "g3wlan.logout_param";

	public static final String PREFER_KEY_LOGOUT_COOKIE = "g3wlan.logout_cookie";

	public static final String PREFIX_HTTPS = "https://";

	public static final String PREFIX_HTTP = "http://";

	/**
	 * Values of mStep; cancelLogin refuses to cancel once mStep reaches STEP_REQUEST_AUTHEN.
	 */
	public static final int STEP_REQUEST_GUIDE = 0;

	public static final int STEP_REDIRECT = 2;

	public static final int STEP_REQUEST_AUTHEN = 3;

	/**
	 * Results of checkPageType; login branches on these to choose redirect handling,
	 * authentication or an error code.
	 */
	private static final int PAGE_TYPE_PORTAL = 0;

	private static final int PAGE_TYPE_AC = 1;

	private static final int PAGE_TYPE_NON = 2;

	private static final int PAGE_TYPE_NULL = 3;

	private static final int PAGE_TYPE_INVALID_AC = 4;
	
	private static final int PAGE_TYPE_BEIJING_BUS = 5;
	
	private static final int PAGE_TYPE_BAIDU = 6;

	/**
	 * Attempts per request in requestUrlPage, sendAuthRequest and requestLogout; zero or less
	 * means no request is sent and an empty ResponeInfos, with null HTML, comes back.
	 */
	private int retryTime = 3;

	/**
	 * Set by cancelLogin and cleared only by clearCancel, never by login itself, so a caller must
	 * call clearCancel before starting another login after a cancel.
	 */
	private boolean isCancelLogin = false;

	/**
	 * Fetched first on every login; if the response is neither redirected nor intercepted, the
	 * device is treated as already online.
	 */
	private final String GUIDE_URL = "http://www.baidu.com";

	private final String GUIDE_HOST = "www.baidu.com";

	private final String CILENTTYPE_KEY = "clienttype";

	private final String FORCEFLAG_KEY = "forceflag"; // 强制登录标识

	protected final String FORM_ATTR_ACTION = "action";

	protected final String FORM_ATTR_NAME = "name";

	protected final String FORM_ATTR_VALUE = "value";

	protected final String FORM_ATTR_TYPE = "type";

	/**
	 * Form name extractFormParams looks for on portal pages, both the login page and the login
	 * response that holds the logout form.
	 */
	private final String LOGIN_FORM = "loginform";

	/**
	 * Substituted for an empty actiontype field when building the login and logout request bodies
	 * respectively.
	 */
	protected final static String LOGIN_PARAMS = "LOGIN";

	protected final static String LOGOUT_PARAMS = "LOGOUT";

	private HttpHelper mHttp;

	private WifiManager mWifiManager;

	private Context mContext;

	/**
	 * Sent as the clienttype form field on every login; built once per instance as "UE,Android,"
	 * followed by the app's version name.
	 */
	private final String mClientType;

	/**
	 * Shared between parseAuthResultCode, which stores the login response marker fields here, and
	 * saveAuthInfos, which reads them back, so the result must be parsed before the info is saved.
	 */
	private PortalInfos mResponsePortalInfos;

	/**
	 * Reset to STEP_REQUEST_GUIDE at each login and by processAcRedirect, then raised to
	 * STEP_REQUEST_AUTHEN just before the credential POST.
	 */
	private int mStep = STEP_REQUEST_GUIDE;

	public AuthenPortal(Context context) {
		mHttp = new HttpHelper();
		mContext = context;
		mClientType = new StringBuffer().append("UE,Android,").append(Version.getVersionName(context)).toString();

		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mResponsePortalInfos = new PortalInfos();
		// Runs before this instance opens any connection, so the keep-alive setting is already in
		// place for the first request.
		disableConnectionReuseIfNecessary();
	}

	/**
	 * Disable HTTP keep-alive on devices before Froyo.
	 */
	private void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// A system property, so it applies to every HttpURLConnection in the process, not only
			// those opened by this class.
			System.setProperty("http.keepAlive", "false");
		}
	}

	public int getRetryTime() {
		return retryTime;
	}

	public void setRetryTime(int retryTime) {
		this.retryTime = retryTime;
	}

	/**
	 * login for ewalk wlan auth
	 * 
	 * @param username
	 * @param password
	 * @param netType
	 * @param forceFlag
	 * @return int
	 */
	public int login(String username, String password, String netType, boolean forceFlag) {
		// Stays 0 until an AC redirect is attempted, then becomes 1; it is the first argument of
		// every error record login writes, so records show whether the redirect stage was reached.
		int error_code1 = 0;
		int nReturn = RESULT_CODE_NETWORK_ERROR;
		// Resetting the step lets cancelLogin work again even if a previous login ended in the
		// authentication stage.
		this.mStep = STEP_REQUEST_GUIDE;
		// Any other netType returns ERROR_CODE_PARAM_NETTYPE at once, with no network traffic and
		// no preference changes.
		if ("CMCC-WEB".equals(netType) || "CMCC-EDU".equals(netType)) {
			AuthLogger.writeLog("login");

			// check network connecting
			if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				AuthMessages.setErrInfo(error_code1, 0, 0, "");
				return RESULT_CODE_CLIENT_ERROR;
			}

			int rssi = mWifiManager.getConnectionInfo().getRssi();
			String ssid = mWifiManager.getConnectionInfo().getSSID();
			AuthLogger.writeLog("RSSI:" + rssi);
			AuthLogger.writeLog("SSID:" + ssid);

			// login start, clear infos from UE which last login saved
			AuthMessages.clearErrInfo();
			// Clearing the saved description keeps text from an earlier attempt from being shown
			// after a failure that stores none.
			AuthPreferences.savePortalInfos(mContext, PREFER_KEY_RESULT_DESC, "");
			// 记录用户选择的接入网络类型
			AuthPreferences.setPreference(mContext, PREFER_KEY_LOGIN_SELECTED_NETTPYE, netType);
			// 本次选择的netType，用作AC重定向地址中的ssid参数
			this.loginSsid = netType;
			// html is null only when every retry failed; the response keeps the final host and any
			// exception, which later branches use.
			ResponeInfos guideInfos = requestGuidePage();
			if (guideInfos.isCancelled()) {
				return RESULT_CODE_LOGIN_CANCELLED;
			}
			
			int guideType = checkPageType(guideInfos.getHtmlStr());
			// The bus page is handled by BusWifiAdapter on the shared mHttp, then the guide page
			// is fetched and classified again, so the new type falls into the AC or portal
			// branches below.
			if (guideType == PAGE_TYPE_BEIJING_BUS) {
				if (checkCancel()) {
					return RESULT_CODE_LOGIN_CANCELLED;
				}
				
				BusWifiAdapter.setPortal(mHttp, guideInfos);
				
				if (checkCancel()) {
					return RESULT_CODE_LOGIN_CANCELLED;
				}
				
				guideInfos = requestGuidePage();
				guideType = checkPageType(guideInfos.getHtmlStr());
			}

			// AC redirect
			if (guideType == PAGE_TYPE_AC) {
				if (checkCancel()) {
					return RESULT_CODE_LOGIN_CANCELLED;
				}
				error_code1 = 1;
				guideInfos = processAcRedirect(guideInfos.getHtmlStr());
				guideType = checkPageType(guideInfos.getHtmlStr());
			}

			// portal page, send the auth request
			if (guideType == PAGE_TYPE_PORTAL) {
				if (checkCancel()) {
					return RESULT_CODE_LOGIN_CANCELLED;
				}
				// Uses the cookie from the guide or redirect response, so the portal sees the same
				// session in its login POST.
				nReturn = requestAuth(username, password, guideInfos.getHtmlStr(), guideInfos.getCookie(), netType, forceFlag);
			} else {
				switch (guideType) {
				case PAGE_TYPE_AC:
					nReturn = RESULT_CODE_INVALID_AC;
					break;
				// An unrecognised page is judged by the host that finally answered: the guide host
				// itself means nothing intercepted the request.
				case PAGE_TYPE_NON:
					if (guideInfos.hasException()) {
						AuthLogger.writeLog("Exception when request guide page , " + guideInfos.getException());
					}
					nReturn = checkConnectivity(guideInfos.getHost(), username, password);
					// The record's text reuses the result code from checkConnectivity, not an HTTP
					// status.
					AuthMessages.setErrInfo(error_code1, 5, -1, "Http Response Code is:" + nReturn);
					break;
				case PAGE_TYPE_INVALID_AC:
					nReturn = RESULT_CODE_INVALID_AC;
					AuthLogger.writeLog("It is invalid AC page : \r\n " + guideInfos.getHtmlStr());
					AuthMessages.setErrInfo(error_code1, 5, -1, guideInfos.getHtmlStr());
					break;
				case PAGE_TYPE_NULL:
					AuthLogger.writeLog("Failed to get guide page.");
					if (guideInfos.hasException()) {
						Exception exception = guideInfos.getException();
						AuthLogger.writeLog("Exception when request guide : " + Log.getStackTraceString(exception));
						// SocketTimeoutException is a subclass of IOException, so it must be
						// tested before the IOException branch to get its own code.
						if (exception instanceof MalformedURLException) {
							AuthMessages.setErrInfo(error_code1, 4, 1, "");
							nReturn = RESULT_CODE_INVALID_AC;
						} else if (exception instanceof SocketTimeoutException) {
							AuthMessages.setErrInfo(error_code1, 4, -1001, "");
							nReturn = RESULT_CODE_NETWORK_ERROR;
						} else if (exception instanceof HttpTooManyRedirectException) {
							AuthMessages.setErrInfo(error_code1, 4, -1007, "");
							nReturn = RESULT_CODE_INVALID_AC;
						} else if (exception instanceof IOException) {
							AuthMessages.setErrInfo(error_code1, 4, 2, "");
							nReturn = RESULT_CODE_NETWORK_ERROR;
						} else if (exception instanceof NullPointerException) {
							AuthMessages.setErrInfo(error_code1, 4, 3, "");
							nReturn = RESULT_CODE_INVALID_AC;
						} else {
							AuthMessages.setErrInfo(error_code1, 4, 4, "");
							nReturn = RESULT_CODE_CLIENT_ERROR;
						}

					} else {
						// No exception and no body: an HTTP 200 counts as a network error, and any
						// other status, redirect or not, counts as an invalid AC.
						int rspCode = guideInfos.getResponseCode();
						if (rspCode == HttpURLConnection.HTTP_OK) {
							nReturn = RESULT_CODE_NETWORK_ERROR;
						} else if (rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
							nReturn = RESULT_CODE_INVALID_AC;
						} else {
							nReturn = RESULT_CODE_INVALID_AC;
						}
						AuthMessages.setErrInfo(error_code1, 8, rspCode, "");
					}
					break;
				case PAGE_TYPE_BAIDU:
					// The page only mentions the guide host, so the device is taken as already
					// online; success still depends on the credentials matching the last stored
					// login.
					if (checkIsSameAccount(username, password)) {
						nReturn = RESULT_CODE_ALREADY_ONLINE;
					} else {
						nReturn = RESULT_CODE_AUTH_NOT_SAME;
						AuthLogger.writeLog("Already onLine ,But account not same , login failed.");
					}
					break;
				default:
					break;
				}

				AuthLogger.writeLog("Login result code is : " + nReturn);
			}
		} else {
			nReturn = ERROR_CODE_PARAM_NETTYPE;
		}
		return nReturn;
	}

	private int checkConnectivity(String host, String username, String password) {
		int result;
		// Case-insensitive host comparison; any other final host means the response came from an
		// unknown portal, giving RESULT_CODE_INVALID_PORTAL.
		if (GUIDE_HOST.equalsIgnoreCase(host)) {
			if (checkIsSameAccount(username, password)) {
				result = RESULT_CODE_ALREADY_ONLINE;
				AuthLogger.writeLog("Already onLine.");
			} else {
				result = RESULT_CODE_AUTH_NOT_SAME;
				AuthLogger.writeLog("Already onLine ,But account not same , login failed.");
			}
		} else {
			result = RESULT_CODE_INVALID_PORTAL;
			AuthLogger.writeLog("Invalid portal ");
		}
		return result;
	}

	private boolean checkIsBaiDuPage(String htmlStr) {
		// A plain substring test, so any page that merely links to the guide host matches;
		// checkPageType runs this test last for that reason.
		return htmlStr != null && htmlStr.indexOf(GUIDE_HOST) != -1;
	}

	private boolean checkIsInvalidACpage(String htmlStr) {
		// Only reached when checkIsValidACPage has already failed, so this catches pages that name
		// both AC fields without the required hidden inputs.
		return htmlStr != null && htmlStr.indexOf("wlanacname") != -1 && htmlStr.indexOf("wlanuserip") != -1;
	}

	private boolean checkIsSameAccount(String currentAccount, String currentPwd) {

		// Both values are written by saveAuthInfos only after a successful login with a nonzero IP
		// address.
		String lastAccount = AuthPreferences.getStringPreference(mContext, PREF_LAST_LOGINED_ACCOUNT);

		String lastPwd = AuthPreferences.getStringPreference(mContext, PREF_LAST_LOGINED_PWD);

		return lastAccount.equals(currentAccount) && lastPwd.equals(currentPwd);

	}

	/**
	 * @param url
	 * @return ResponeInfos
	 */
	private ResponeInfos requestUrlPage(String url) {
		// Stops at the first response with a body, whatever its status; cancellation is checked
		// only after an attempt without a body, so a successful first fetch is returned even if
		// cancel was requested meanwhile.
		ResponeInfos guideInfos = new ResponeInfos();
		for (int i = 0; i < retryTime; i++) {
			guideInfos = mHttp.sendDataGet(url);
			if (guideInfos.getHtmlStr() != null) {
				break;
			} else if (guideInfos.hasException()) {
				AuthLogger.writeLog("Exception when request guide page : " + Log.getStackTraceString(guideInfos.getException()));
			}
			if (checkCancel()) {
				guideInfos.setCancelled(true);
				AuthLogger.writeLog("Cancelled before process guide page.");
				guideInfos.setResultCode(RESULT_CODE_LOGIN_CANCELLED);
				break;
			}
		}
		return guideInfos;
	}

	private ResponeInfos requestGuidePage() {
		return requestUrlPage(GUIDE_URL);
	}

	private boolean checkIsIOException(Exception exception) {
		// Splits failures into network problems (I/O) and client-side problems (everything else)
		// for the result codes.
		return (exception instanceof IOException);
	}

	/**
	 * logout for ewalk wlan auth
	 * 
	 * @return int
	 */
	public int logout() {
		int result = RESULT_CODE_NETWORK_ERROR;

		// Clears the last description so only text from this logout's response can be shown.
		AuthPreferences.savePortalInfos(mContext, PREFER_KEY_RESULT_DESC, "");

		// Logout data is looked up with the network type chosen at the last login, so it replays
		// that login's saved form.
		String loginSelectedNetType = AuthPreferences.getStringPreference(mContext, PREFER_KEY_LOGIN_SELECTED_NETTPYE);

		String logOutUrl = AuthPreferences.loadLogoutInfos(mContext, PREFER_KEY_LOGOUT_URL, "", loginSelectedNetType);

		String logoutData = AuthPreferences.loadLogoutInfos(mContext, PREFER_KEY_LOGOUT_PARAM, "", loginSelectedNetType);

		// The cookie defaults to null rather than an empty string, unlike the URL and the
		// parameters.
		String logoutCookie = AuthPreferences.loadLogoutInfos(mContext, PREFER_KEY_LOGOUT_COOKIE, null, loginSelectedNetType);

		AuthMessages.clearErrInfo();

		// An empty URL means no logout info was saved; this happens with no successful login, or
		// when the login IP was zero. It fails as a client error without any request.
		if (logOutUrl == null || logOutUrl.length() == 0) {
			AuthLogger.writeLog("Logout failed because the logout URL not exist.");
			AuthMessages.setErrInfo(100, 3, 0, "");
			result = RESULT_CODE_CLIENT_ERROR;
			AuthLogger.writeLog("Logout result code:" + result);
			return result;
		}
		ResponeInfos logoutInfos = requestLogout(logOutUrl, logoutData, logoutCookie, loginSelectedNetType);
		// On a 5xx reply, isOnline decides the outcome: if the guide URL is no longer redirected,
		// the device is treated as logged out, giving success despite the server error.
		if (logoutInfos.getResponseCode() >= 500 && logoutInfos.getResponseCode() <= 599) {
			AuthMessages.setErrInfo(100, 8, logoutInfos.getResponseCode(), "");
			AuthLogger.writeLog("logout request http response is:" + logoutInfos.getResponseCode());
			if (isOnline()) {
				if (logoutInfos.hasException()) {
					result = getErrorCodeIfNullResponse(logoutInfos);
				} else {
					result = RESULT_CODE_NETWORK_ERROR;
					AuthLogger.writeLog("Logout result code:" + result);
				}
			} else {
				result = RESULT_CODE_AUTH_SUCCEED;
				AuthLogger.writeLog("Logout result code:" + result);
				return result;
			}

		} else if (logoutInfos.getHtmlStr() != null && logoutInfos.getHtmlStr().length() != 0) {
			// A positive portal code is recorded offset by 2000, so portal code 3 is stored as
			// 2003 while 3 is returned.
			result = parseLogoutResultCode(logoutInfos.getHtmlStr());
			AuthLogger.writeLog("Logout result code:" + result);
			if (result > 0) {
				AuthMessages.setErrInfo(100, 7, result + 2000, "");
			}
		} else {
			// No body at all: an exception maps to network or client error through
			// getErrorCodeIfNullResponse, and no exception maps to network error.
			if (logoutInfos.hasException()) {
				result = getErrorCodeIfNullResponse(logoutInfos);
				AuthLogger.writeLog("Logout result code:" + result);
				Exception exception = logoutInfos.getException();
				if (exception instanceof SocketTimeoutException) {
					AuthMessages.setErrInfo(100, 4, -1001, "");
				} else if (exception instanceof HttpTooManyRedirectException) {
					AuthMessages.setErrInfo(100, 4, -1007, "");
				} else {
					AuthMessages.setErrInfo(100, 4, 2, "");
				}

			} else {
				result = RESULT_CODE_NETWORK_ERROR;
				AuthLogger.writeLog("Logout result code:" + result);
				AuthMessages.setErrInfo(100, 5, -1, "");
			}
		}

		return result;

	}

	/**
	 * Cancel the login infos. If it is existed request , return value is false
	 * 
	 * @return boolean
	 */
	public boolean cancelLogin() {
		// Once the credential POST stage is reached, the flag is left untouched and false is
		// returned, so that login always runs to completion.
		boolean canCancel = true;
		if (mStep == STEP_REQUEST_AUTHEN) {
			canCancel = false;
		} else {
			isCancelLogin = true;
		}

		return canCancel;
	}

	public void clearCancel() {
		isCancelLogin = false;
	}

	private boolean checkCancel() {
		return isCancelLogin;
	}

	private boolean checkIsProtalPage(String html) {
		// A substring test for "cmcccs|login_req" anywhere in the HTML, comments included.
		return html != null && html.indexOf(AUTH_PROTAL_UNIQUE) != -1;
	}

	private ResponeInfos processAcRedirect(String html) {
		// Resets the step so the caller can still cancel while redirects are being followed.
		this.mStep = STEP_REQUEST_GUIDE;
		ResponeInfos resultInfos = new ResponeInfos();
		resultInfos.setResultCode(RESULT_CODE_INVALID_AC);
		String tmp = html;
		String redirectLocation = null;
		// Follows at most 10 hops. Each hop extracts the hidden AC form fields from the current
		// page, GETs the built URL and stops when the response is no longer a valid AC page. After
		// 10 AC pages, the last response is returned and logged as too many redirects.
		for (int i = 0; i < 10; i++) {
			try {
				redirectLocation = extractRedirectLocation(tmp);
			} catch (ParserException e) {
				AuthLogger.writeLog("Extract redirect location failed , Exception :\r\n" + e);
				AuthLogger.writeLog(tmp);
				resultInfos.setException(e);
				// A parse failure is a client error, while an ACException (required fields
				// missing) marks the page as an invalid AC.
				resultInfos.setResultCode(RESULT_CODE_CLIENT_ERROR);
				AuthMessages.setErrInfo(0, 5, -1, tmp);
				break;
			} catch (ACException e) {
				AuthLogger.writeLog("Extract redirect location failed , Exception :\r\n" + Log.getStackTraceString(e));
				AuthLogger.writeLog(tmp);
				resultInfos.setException(e);
				resultInfos.setResultCode(RESULT_CODE_INVALID_AC);
				AuthMessages.setErrInfo(0, 5, -1, tmp);
				break;
			}
			AuthLogger.writeLog("AC Redirect URL:" + redirectLocation);
			resultInfos = mHttp.sendDataGet(redirectLocation);
			if (checkCancel()) {
				resultInfos.setCancelled(true);
				resultInfos.setResultCode(RESULT_CODE_LOGIN_CANCELLED);
				AuthLogger.writeLog("Cancelled when process redirect page");
				break;
			}
			tmp = resultInfos.getHtmlStr();
			// A non-AC response, including one with null HTML, is returned immediately, and login
			// classifies it again.
			if (!checkIsValidACPage(tmp)) {
				return resultInfos;
			}
		}

		AuthMessages.setErrInfo(0, -1007, 0, "");
		AuthLogger.writeLog("too many ac redirects");

		return resultInfos;
	}

	private int getErrorCodeIfNullResponse(ResponeInfos resultInfos) {
		int errorCode;
		// The default is network error; it becomes client error only when the recorded exception
		// is not an IOException.
		errorCode = RESULT_CODE_NETWORK_ERROR;
		if (resultInfos != null) {
			if (resultInfos.hasException()) {
				if (resultInfos.hasException()) {
					AuthLogger.writeLog("Excetion when request  auth : \r\n" + Log.getStackTraceString(resultInfos.getException()));
					if (!checkIsIOException(resultInfos.getException())) {
						errorCode = RESULT_CODE_CLIENT_ERROR;
					}
				}
			}
		}
		return errorCode;
	}

	private String extractRedirectLocation(String html) throws ParserException, ACException {
		String location = null;
		if (html == null) {
			return location;
		}
		// Comments are stripped first so inputs inside commented-out markup do not count as
		// redirect fields.
		String formatHtml = removeComment(html);
		location = extractRedirectPortalUrl(formatHtml);
		return location;
	}

	private String extractRedirectPortalUrl(String html) throws ParserException, ACException {
		// Inputs from every form are merged into one map, and a later form overrides an earlier
		// one with the same input name.
		Map<String, String> params = extractFormParams(html, false);
		if (params == null || params.isEmpty()) {
			throw new ACException("Redirect params not exist.");
		}
		String portalUrl = params.get("portalurl");
		String acname = params.get("wlanacname");
		String userip = params.get("wlanuserip");

		if (portalUrl == null || portalUrl.length() == 0) {
			throw new ACException("Redirect params : 'portalurl' not exist.");
		}
		if (acname == null || acname.length() == 0) {
			throw new ACException("Redirect params : 'wlanacname' is not exist.");
		}
		if (userip == null || userip.length() == 0) {
			throw new ACException("Redirect params : 'wlanuserip' is not exist.");
		}

		StringBuffer location = new StringBuffer(portalUrl);
		location.append("?");
		location.append("wlanacname").append("=").append(acname);
		location.append("&");
		location.append("wlanuserip").append("=").append(userip);
		location.append("&");
		location.append("ssid").append("=").append(loginSsid);
		return location.toString();
	}

	private String removeComment(String response) {
		String result;
		if (response == null) {
			result = null;
		} else {
			String start = "<!--";
			String end = "-->";
			// Splitting on the opening marker leaves the text before the first comment, then one
			// piece per comment; each later piece drops everything up to its closing marker. For
			// example, "a<!--x-->b" splits into "a" and "x-->b", giving "ab".
			String[] cut1 = response.split(start);
			StringBuffer sb = new StringBuffer();
			for (String temp : cut1) {
				int index = temp.indexOf(end);
				if (index >= 0 && end.length() + index < temp.length()) {
					sb.append(temp.substring(end.length() + index));
				} else {
					sb.append(temp);
				}
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Set by login before the guide page is fetched and read when the AC redirect URL is built, so
	 * it always holds the current login's netType.
	 */
	private String loginSsid;

	/**
	 * The order of tests matters. Portal is tested before bus, and valid AC before invalid AC. The
	 * guide-host test comes last because a page can satisfy several of them.
	 */
	private int checkPageType(String htmlStr) {
		int pageType;
		AuthLogger.writeLog("Start check page type.");
		if (htmlStr == null) {
			pageType = PAGE_TYPE_NULL;
			AuthLogger.writeLog("After checked , the pags is null.");
		} else if (checkIsProtalPage(htmlStr)) {
			pageType = PAGE_TYPE_PORTAL;
			AuthLogger.writeLog("After checked ,the page is portal");
		} else if (checkIsBusPage(htmlStr)) {
			pageType = PAGE_TYPE_BEIJING_BUS;
			AuthLogger.writeLog("After checked, the page is beijing bus");
		} else if (checkIsValidACPage(htmlStr)) {
			pageType = PAGE_TYPE_AC;
			AuthLogger.writeLog("After checked ,the page is valid AC");
		} else if (checkIsInvalidACpage(htmlStr)) {
			pageType = PAGE_TYPE_INVALID_AC;
			AuthLogger.writeLog("After checked ,the page is invalid AC");
			AuthLogger.writeLog(htmlStr);
		} else if (checkIsBaiDuPage(htmlStr)) {
			pageType = PAGE_TYPE_BAIDU;
			AuthLogger.writeLog("Check PageType, the page is BAIDU");
		} else {
			pageType = PAGE_TYPE_NON;
			AuthLogger.writeLog("It is non-ewalk page :" + htmlStr);
		}

		return pageType;
	}
	
	private boolean checkIsBusPage(String htmlStr) {
		// Any one of the three substrings is enough to treat the page as the bus variant.
		return htmlStr != null && (htmlStr.contains("bus-group") || htmlStr.contains("cgi-bin/setportal") || htmlStr.contains("gongjiao"));
	}

	/**
	 * Valid only if some form holds hidden inputs named wlanacname and wlanuserip plus a hidden
	 * portalurl with a non-empty value. The flags are not reset between forms, so the inputs may
	 * be spread over several forms. A later input with the same name overwrites its flag, so a
	 * visible duplicate cancels an earlier hidden one.
	 */
	private boolean checkIsValidACPage(String htmlStr) {
		boolean valid;
		if (htmlStr == null) {
			valid = false;
		} else {
			// The HTML is parsed with the gb2312 charset, as in the other parsing methods of this
			// class.
			Parser mHtmlParser = Parser.createParser(htmlStr, "gb2312");
			NodeClassFilter filter = new NodeClassFilter(FormTag.class);
			NodeList formList;
			try {
				formList = mHtmlParser.extractAllNodesThatMatch(filter);
			} catch (ParserException e) {
				AuthLogger.writeLog("Exception when checking AC page : " + Log.getStackTraceString(e));
				return false;
			}

			if (formList != null) {
				boolean acNameverify = false, portalUrlverify = false, userIpverify = false;
				for (int i = 0; i < formList.size(); i++) {

					Node node = formList.elementAt(i);
					if (node != null) {
						FormTag formTag = (FormTag) node;
						NodeList inputTags = formTag.getFormInputs();
						for (int j = 0; j < inputTags.size(); j++) {
							Node inputNode = inputTags.elementAt(j);
							InputTag inputTag = (InputTag) inputNode;

							String attrName = inputTag.getAttribute("name");
							String attrType = inputTag.getAttribute("type");
							if ("wlanacname".equalsIgnoreCase(attrName)) {
								acNameverify = "hidden".equalsIgnoreCase(attrType);
							}
							if ("portalurl".equalsIgnoreCase(attrName)) {
								String portalUrl = inputTag.getAttribute("value");
								if ("hidden".equalsIgnoreCase(attrType) && !"".equals(portalUrl) && (null != portalUrl)) {
									portalUrlverify = true;
								} else {
									portalUrlverify = false;
								}
							}
							if ("wlanuserip".equalsIgnoreCase(attrName)) {
								userIpverify = "hidden".equalsIgnoreCase(attrType);
							}
						}

						if (acNameverify && portalUrlverify && userIpverify) {
							break;
						}

					}

				}
				valid = (acNameverify && portalUrlverify && userIpverify);
			} else {
				AuthLogger.writeLog("The form list is null when checking AC page.");
				valid = false;
			}
		}
		return valid;
	}

	private String[] extractIdentifying(String htmlStr, String keyWord) throws ParserException {

		// Always eight slots, defaulting to "", so callers can index 2 to 7 without length checks
		// even when no marker is found.
		String[] result = new String[] { "", "", "", "", "", "", "", "" };
		if (htmlStr == null || keyWord == null) {
			return result;
		}

		Parser mHtmlParser = Parser.createParser(htmlStr, "gb2312");
		NodeClassFilter filter = new NodeClassFilter(RemarkNode.class);
		NodeList comments = mHtmlParser.extractAllNodesThatMatch(filter);
		List<String> remarks = new ArrayList<String>();
		for (int i = 0; i < comments.size(); i++) {
			Node node = comments.elementAt(i);
			RemarkNode remark = (RemarkNode) node;
			if (remark != null) {
				String temp = remark.getText();
				remarks.add(temp);
			}
		}
		String identifying = null;
		// Only the first comment containing the keyword is used; any later matching comments are
		// ignored.
		for (String temp : remarks) {
			if (temp.contains(keyWord)) {
				identifying = temp;
				break;
			}
		}

		if (identifying != null) {
			// "|" is turned into ";," before splitting, so empty fields keep their positions.
			// "a||c" becomes "a;,;,c" and splits into "a", "", "c", so slot 1 stays "". A marker
			// such as "cmcccs|login_res|0|ok" fills slots 0 to 3, with the result code in slot 2.
			identifying = identifying.replace(AuthenPortal.SEPARATOR, ";,");
			String[] identifyings = identifying.split(";,");
			if (identifyings != null) {
				for (int i = 0; i < identifyings.length; i++) {
					if (identifyings[i] != null && !"".equals(identifyings[i])) {
						result[i] = identifyings[i].trim();
					}
				}
			}
		}

		return result;
	}

	private Map<String, String> extractFormParams(String html, boolean isPortalPage) throws ParserException {
		Map<String, String> params = null;
		Parser mHtmlParser = Parser.createParser(html, "gb2312");
		NodeClassFilter formFilter = new NodeClassFilter(FormTag.class);
		NodeList formList = mHtmlParser.extractAllNodesThatMatch(formFilter);
		if (formList != null) {
			// In portal mode, only the first form named loginform is used, and null is returned if
			// there is none. Otherwise, all forms are merged, possibly into an empty map.
			if (isPortalPage) {

				for (int i = 0; i < formList.size(); i++) {
					Node node = formList.elementAt(i);
					FormTag formTag = (FormTag) node;
					if (LOGIN_FORM.equals(formTag.getFormName())) {
						params = parseForm(formTag);
						break;
					}
				}

			} else {
				params = new HashMap<String, String>();
				for (int i = 0; i < formList.size(); i++) {
					Node node = formList.elementAt(i);
					FormTag formTag = (FormTag) node;
					params.putAll(parseForm(formTag));
				}
			}
		}

		return params;
	}

	private Map<String, String> parseForm(FormTag formTag) {

		Map<String, String> params = new HashMap<String, String>();
		if (formTag != null) {
			// The form's action is stored under the "action" key beside the inputs, so an input
			// that is itself named "action" overwrites it.
			String actionStr = formTag.getFormLocation();
			params.put(FORM_ATTR_ACTION, actionStr);
			NodeList inputList = formTag.getFormInputs();
			if (inputList != null) {
				for (int j = 0; j < inputList.size(); j++) {
					Node tag = inputList.elementAt(j);
					InputTag inputTag = (InputTag) tag;
					String attrName = inputTag.getAttribute(FORM_ATTR_NAME);
					String attrValue = inputTag.getAttribute(FORM_ATTR_VALUE);
					// Inputs lacking either a name or a value attribute are skipped; names and
					// values are trimmed.
					if (attrName != null && attrValue != null) {
						params.put(attrName.trim(), attrValue.trim());
					}
				}
			}
		}

		return params;
	}

	private int requestAuth(String account, String pwd, String protalHtml, String cookie, String netType, boolean forceFlag) {

		AuthLogger.writeLog("Start request auth.");

		String[] portalIdentifying;
		try {
			// The login page's marker is kept so saveAuthInfos can fill fields that the login
			// response leaves empty.
			portalIdentifying = extractIdentifying(protalHtml, AUTH_PROTAL_UNIQUE);
		} catch (ParserException e) {
			AuthLogger.writeLog("Parse identifying  failed : " + Log.getStackTraceString(e));
			AuthMessages.setErrInfo(1, 5, -3, protalHtml);
			return RESULT_CODE_CLIENT_ERROR;
		}

		Map<String, String> portalFormTagInfos;
		try {
			portalFormTagInfos = extractFormParams(protalHtml, true);
		} catch (ParserException e1) {
			AuthLogger.writeLog("Parse login URL failed : " + Log.getStackTraceString(e1));
			AuthMessages.setErrInfo(1, 5, -5, protalHtml);
			return RESULT_CODE_CLIENT_ERROR;
		}

		int resultCode;
		// No loginform on the portal page gives RESULT_CODE_INVALID_PORTAL.
		if (portalFormTagInfos == null || portalFormTagInfos.isEmpty()) {
			AuthLogger.writeLog("Loginform not exist .");
			AuthMessages.setErrInfo(1, 5, -5, protalHtml);
			resultCode = RESULT_CODE_INVALID_PORTAL;
		} else {
			String loginUrl = portalFormTagInfos.get(FORM_ATTR_ACTION);

			if (loginUrl == null || loginUrl.length() == 0) {
				AuthLogger.writeLog("Login URL is null or login url length == 0.");
				AuthMessages.setErrInfo(1, 5, -6, protalHtml);
				return RESULT_CODE_INVALID_PORTAL;
			}
			loginUrl = loginUrl.trim();

			String authData = buildLoginAuthData(account, pwd, netType, portalFormTagInfos, forceFlag);

			if (authData == null || authData.length() == 0) {
				AuthLogger.writeLog("Login params is null or length = 0.");
				AuthMessages.setErrInfo(1, 5, -7, protalHtml);
				return RESULT_CODE_INVALID_PORTAL;
			}
			// From here on, cancelLogin returns false, so a started credential POST is never
			// abandoned by a later cancel.
			this.mStep = STEP_REQUEST_AUTHEN;
			AuthLogger.writeLog("send login request: " + loginUrl);
			ResponeInfos authInfos = sendAuthRequest(loginUrl, authData, cookie);
			if (authInfos.getResultCode() == RESULT_CODE_LOGIN_CANCELLED) {
				resultCode = RESULT_CODE_LOGIN_CANCELLED;
			} else if (authInfos.getHtmlStr() != null) {
				// A positive portal code is recorded plus 1000; for example, portal code 5 is
				// stored as 1005 and 5 is returned to the caller.
				resultCode = parseAuthResultCode(2, KEYWORD_LOGINRES, authInfos.getHtmlStr());

				if (resultCode == 0) {
					AuthLogger.writeLog("Request auth success");
					WifiInfo info = mWifiManager.getConnectionInfo();
					// Prefers the auth response's cookie and falls back to the guide-page cookie;
					// an IP of 0 is passed when no WifiInfo is available, which saveAuthInfos
					// treats as not connected.
					saveAuthInfos(authInfos.getHtmlStr(), netType, (authInfos.getCookie() == null ? cookie : authInfos.getCookie()), account, loginUrl, pwd, (info == null ? 0 : info.getIpAddress()), portalIdentifying);
				} else if (resultCode > 0) {
					AuthMessages.setErrInfo(2, 7, resultCode + 1000, authInfos.getHtmlStr());
				}
			} else {
				AuthLogger.writeLog("Request auth failed ,response is null.");
				if (authInfos.hasException()) {
					AuthLogger.writeLog("Excetion when request  auth : \r\n" + Log.getStackTraceString(authInfos.getException()));
					if (checkIsIOException(authInfos.getException())) {
						resultCode = RESULT_CODE_NETWORK_ERROR;
					} else {
						resultCode = RESULT_CODE_CLIENT_ERROR;
					}
					AuthMessages.setErrInfo(2, 4, authInfos.getResponseCode(), Log.getStackTraceString(authInfos.getException()));
				} else {
					// A missing body without an exception is blamed on the portal, and the HTTP
					// status goes into the error record.
					resultCode = RESULT_CODE_INVALID_PORTAL;
					AuthMessages.setErrInfo(2, 8, authInfos.getResponseCode(), "");
				}

			}
		}

		return resultCode;

	}

	private ResponeInfos sendAuthRequest(String loginUrl, String authData, String cookie) {
		// Cancellation is checked before each attempt; since mStep is already STEP_REQUEST_AUTHEN,
		// only a cancel made earlier in login can stop it here.
		ResponeInfos authInfos = new ResponeInfos();
		for (int i = 0; i < retryTime; i++) {
			if (checkCancel()) {
				authInfos.setResultCode(RESULT_CODE_LOGIN_CANCELLED);
				AuthLogger.writeLog("Cancelled before send login request in requestAuth.");
				break;
			}
			authInfos = mHttp.sendDataPost(loginUrl, authData, cookie);
			if (authInfos.getHtmlStr() != null) {
				break;
			}
		}
		return authInfos;
	}

	private void saveAuthInfos(String htmlStr, String netType, String cookie, String loginAccount, String loginURL, String pwd, int ipAddress, String[] oldIdentifying) {
		Map<String, String> logoutParams;

		try {
			// The loginform in the login response supplies the logout URL and fields; a parse
			// failure skips all saving, including the portal links.
			logoutParams = extractFormParams(htmlStr, true);
			mResponsePortalInfos.setPortalParams(logoutParams);
		} catch (ParserException e) {
			AuthLogger.writeLog("Exception when parse login response : " + Log.getStackTraceString(e));
			AuthMessages.setErrInfo(2, 5, -5, htmlStr);
			return;
		}
		String[] portalInfos = mResponsePortalInfos.getPortalIdentifying();

		// Response marker slots that are empty are filled from the same slot in the login page's
		// marker.
		if (oldIdentifying != null && portalInfos.length == oldIdentifying.length) {
			for (int i = 0; i < oldIdentifying.length; i++) {
				if (!"".equals(oldIdentifying[i]) && "".equals(portalInfos[i])) {
					portalInfos[i] = oldIdentifying[i];
				}
			}
		}

		// Marker slots 4 to 7 hold the product-set description and three portal URLs; they are
		// saved even when the IP check below fails.
		AuthPreferences.savePortalInfos(mContext, PREFER_KEY_SELF_HELP_URL, portalInfos[5]);
		AuthPreferences.savePortalInfos(mContext, PREFER_KEY_PRODUCT_URL, portalInfos[6]);
		AuthPreferences.savePortalInfos(mContext, PREFER_KEY_CHANGE_PWD_URL, portalInfos[7]);
		ProductSetDescParser.saveProductSetDescInfo(mContext, portalInfos[4]);

		// With a zero IP, credentials and logout info are not saved, so a later logout fails with
		// no URL and checkIsSameAccount compares against older values.
		if (ipAddress == 0) {
			AuthLogger.writeLog("Network error when login , Ip is 0.");
		} else {
			AuthPreferences.setPreference(mContext, PREFER_WLAN_USER_IP, ipAddress);
			// 记录本次登录的账号信息
			AuthPreferences.setPreference(mContext, PREF_LAST_LOGINED_ACCOUNT, loginAccount);
			AuthPreferences.setPreference(mContext, PREF_LAST_LOGINED_PWD, pwd);

			if (logoutParams != null && !logoutParams.isEmpty()) {
				// Removing the action leaves only input fields to be serialised as the logout
				// body.
				String logoutURL = logoutParams.remove(FORM_ATTR_ACTION);

				if (logoutURL == null || logoutURL.length() == 0) {
					// A logout form without an action posts back to the URL the login was sent to.
					logoutURL = loginURL;
					AuthLogger.writeLog("The logout URL is null or length is 0 ,login URL will be use as logout URL.");
				}
				AuthPreferences.saveLogoutInfos(mContext, PREFER_KEY_LOGOUT_URL, logoutURL, netType);

				String logoutData = buildLogoutParams(logoutParams, netType);
				AuthPreferences.saveLogoutInfos(mContext, PREFER_KEY_LOGOUT_PARAM, logoutData, netType);
				AuthPreferences.saveLogoutInfos(mContext, PREFER_KEY_LOGOUT_COOKIE, cookie, netType);
			}
		}
	}

	private String buildLogoutParams(Map<String, String> formTagParams, String loginSelectedNetType) {
		StringBuffer logoutData = new StringBuffer();
		// The action and any ssid input are dropped, and ssid is appended last with the login's
		// network type. Pairs otherwise follow HashMap order. For example, {actiontype:"",
		// X:"a&b"} with network type N can give "actiontype=LOGOUT&X=a%26b&ssid=N".
		if (formTagParams != null && !formTagParams.isEmpty() && loginSelectedNetType != null) {
			formTagParams.remove("action");

			if (formTagParams.containsKey("ssid")) {
				formTagParams.remove("ssid");
			}
			for (Iterator<Entry<String, String>> iterator = formTagParams.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if ("actiontype".equals(key) && (value == null || "".equals(value))) {
					logoutData.append(key + "=" + LOGOUT_PARAMS);
				} else {
					logoutData.append(key + "=" + encodeFormValue(value));
				}
				if (iterator.hasNext()) {
					logoutData.append("&");
				}
			}
			if (logoutData.length() > 0) {
				logoutData.append("&").append("ssid").append("=").append(loginSelectedNetType);
			}
		}
		return logoutData.toString();
	}

	private String buildLoginAuthData(String account, String pwd, String netType, Map<String, String> portalFormTagInfos, boolean isNeedForceflag) {
		String result;
		if (portalFormTagInfos == null || portalFormTagInfos.isEmpty()) {
			result = null;
		} else {
			// Works on a copy, so the caller's form map is left unchanged.
			HashMap<String, String> authParams = new HashMap<String, String>();
			authParams.putAll(portalFormTagInfos);
			// 删除portal中的帐密
			if (authParams.containsKey("USER")) {
				authParams.remove("USER");
			}
			// USER, PWD, clienttype and ssid from the form are always replaced with the caller's
			// values, and forceflag=1 is added only when requested.
			authParams.put("USER", account);

			if (authParams.containsKey("PWD")) {
				authParams.remove("PWD");
			}
			authParams.put("PWD", pwd);

			if (authParams.containsKey(CILENTTYPE_KEY)) {
				authParams.remove(CILENTTYPE_KEY);
			}
			authParams.put(CILENTTYPE_KEY, mClientType);

			// 用所选网络类型替换ssid参数
			if (authParams.containsKey("ssid")) {
				authParams.remove("ssid");
			}
			authParams.put("ssid", netType);

			// 判断是否需要增加强制登录字段
			if (isNeedForceflag) {
				authParams.put(FORCEFLAG_KEY, "1");
			}

			// 用来构造鉴权请求参数
			StringBuffer resultBuffer = new StringBuffer();
			// 用来构造log信息
			StringBuffer logBuffer = new StringBuffer();
			// 构造鉴权请求参数
			for (Iterator<Entry<String, String>> authIterator = authParams.entrySet().iterator(); authIterator.hasNext();) {
				Entry<String, String> entry = authIterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (!FORM_ATTR_ACTION.equals(key)) {
					resultBuffer.append(key);
					resultBuffer.append("=");
					logBuffer.append(key);
					logBuffer.append("=");
					if ("actiontype".equals(key) && (value == null || "".equals(value))) {
						resultBuffer.append(LOGIN_PARAMS);
					} else {
						resultBuffer.append(encodeFormValue(value));
					}

					if ("USER".equals(key) || "PWD".equals(key)) {
						logBuffer.append("***");
					} else {
						if ("actiontype".equals(key) && (value == null || "".equals(value))) {
							logBuffer.append(LOGIN_PARAMS);
						} else {
							logBuffer.append(value);
						}
					}

					if (authIterator.hasNext()) {
						logBuffer.append("&");
						resultBuffer.append("&");
					}
				}
			}
			AuthLogger.writeLog("Login params: " + logBuffer.toString());
			result = resultBuffer.toString();
		}

		return result;

	}

	/**
	 * Escapes only the four characters that would break key=value&key=value parsing; spaces and
	 * non-ASCII characters pass through unchanged. For example, "a&b=c" becomes "a%26b%3Dc" and
	 * "50%" becomes "50%25"; a null value yields null.
	 */
	private String encodeFormValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '%':
				sb.append("%25");
				break;
			case '&':
				sb.append("%26");
				break;
			case '=':
				sb.append("%3D");
				break;
			case '+':
				sb.append("%2B");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	private ResponeInfos requestLogout(String logoutUrl, String outData, String cookie, String netType) {
		// Unlike sendAuthRequest, there is no cancel check; it retries until a response has a body
		// or retryTime attempts are used.
		ResponeInfos responeInfos = new ResponeInfos();
		AuthLogger.writeLog("logout request: " + logoutUrl + " and OutData is: " + outData);
		for (int i = 0; i < retryTime; i++) {
			responeInfos = mHttp.sendDataPost(logoutUrl, outData, cookie);
			if (responeInfos.getHtmlStr() != null) {
				break;
			}
		}

		return responeInfos;
	}

	private int parseAuthResultCode(int errorlevel1, String keyword, String response) {

		// Stays RESULT_CODE_CLIENT_ERROR if parsing throws.
		int result_code = RESULT_CODE_CLIENT_ERROR;
		try {
			String[] identifying = extractIdentifying(response, keyword);
			if (identifying == null || identifying.length != 8) {
				throw new ParserException("cmcccs is not legal");
			}

			// Only the login result marker is stored for saveAuthInfos; logout markers update only
			// the saved description.
			if (keyword.equalsIgnoreCase(KEYWORD_LOGINRES)) {
				mResponsePortalInfos.setPortalIdentifying(identifying);
			}

			if (identifying[3] != null && !"".equals(identifying[3])) {
				AuthPreferences.savePortalInfos(mContext, PREFER_KEY_RESULT_DESC, identifying[3]);
			} else {
				AuthPreferences.savePortalInfos(mContext, PREFER_KEY_RESULT_DESC, "");
			}

			// Slot 2 holds the portal's code. "0" gives success, "abc" gives
			// RESULT_CODE_ERROR_OTHER and an empty slot gives RESULT_CODE_INVALID_PORTAL.
			String resultCode = identifying[2];
			if (identifying[2] != null && !"".equals(identifying[2])) {

				try {
					result_code = Integer.valueOf(resultCode);
				} catch (NumberFormatException e) {
					AuthLogger.writeLog("Invalid response code: " + resultCode);
					AuthMessages.setErrInfo(errorlevel1, 5, -4, response);
					result_code = RESULT_CODE_ERROR_OTHER;
				}
			} else {
				AuthMessages.setErrInfo(errorlevel1, 5, -4, response);
				result_code = RESULT_CODE_INVALID_PORTAL;
			}
		} catch (ParserException e) {
			AuthLogger.writeLog("Exception when parsing login auth result code : " + Log.getStackTraceString(e));
			AuthMessages.setErrInfo(errorlevel1, 5, -3, response);
		}

		return result_code;
	}

	/**
	 * 检查是否已经在线（访问引导页不被重定向）
	 * 
	 * @return boolean
	 */
	public boolean isOnline() {
		// Redirects are not followed, so any reply other than HTTP 302 counts as online. A status
		// of 400 or above makes getInputStream throw, and so does any connection or timeout
		// failure; each leaves the result false.
		AuthLogger.writeLog("check if online");
		HttpURLConnection urlConnection = null;
		boolean result = false;
		try {
			URL url = new URL("http://www.baidu.com");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(15000);

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());

			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
				result = true;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		AuthLogger.writeLog("The result is:" + result);
		return result;
	}

	private int parseLogoutResultCode(String logoutRspHtml) {
		int resultCode;
		// The full marker, "cmcccs|offline_res", must appear in the HTML; without it, the reply is
		// treated as an invalid portal and recorded with its body.
		String keywordOfflineRes = PROTAL_UNIQUE + SEPARATOR + KEYWORD_OFFLINERES;
		if (logoutRspHtml.indexOf(keywordOfflineRes)!=-1) {
			resultCode = parseAuthResultCode(100, keywordOfflineRes, logoutRspHtml);
			if (resultCode!=RESULT_CODE_AUTH_SUCCEED) {
				AuthLogger.writeLog("Logout failed! error code(portal): " + resultCode);
			}
		} else {
			AuthLogger.writeLog("Invalid Logout response.");
			AuthLogger.writeLog(logoutRspHtml);
			AuthMessages.setErrInfo(100, 5, -2, logoutRspHtml);
			resultCode = RESULT_CODE_INVALID_PORTAL;
		}
		return resultCode;
	}
}
