/*
 * Reacts to Wi-Fi broadcasts (scan results, Wi-Fi on/off, connection changes), screen unlock and
 * SMS send results, and keeps the notice posted under the app_name id in step with them.
 * Preferences carry state between broadcasts: "wlantype" names the target network,
 * "peap.notify.auto.enable" records that a found notice was shown, "notify.checking" blocks a
 * second signal check, and "last.auto.notify.type" records which notice is up so only that kind is
 * cancelled later. Scan results go to checkCmccSignal, which may start G3WLANService. Connection
 * changes compare the current network id with the saved CMCC-AUTO configurations from
 * getCmccAutoNetworks.
 */
package com.zentezo.g3wlan.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.zentezo.g3wlan.client.detector.WifiConfigHelper;
import com.zentezo.g3wlan.client.notification.NotificationUtil;
import com.zentezo.g3wlan.client.util.Logger;
import com.zentezo.g3wlan.client.util.PrefsHelper;
import com.zentezo.g3wlan.client.util.VersionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiConnReceiver extends BroadcastReceiver {
	public static final Logger logger = Logger.getLogger(WifiConnReceiver.class.getSimpleName());

	/**
	 * Process-wide flag set through setOnline; while true, onReceive stops after SMS handling and
	 * skips every Wi-Fi event. Being static, it starts false again whenever the process is
	 * recreated.
	 */
	private static boolean userOnline = false;

	// Saved CMCC-AUTO configurations whose security type is 3
	public static List getCmccAutoNetworks(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List configNetworks = wifiManager.getConfiguredNetworks();
		List cmccAutoNetworks = new ArrayList();
		// SSID and security type must both match, so a saved network with the same name but
		// another security type is left out.
		for (Iterator localIterator = configNetworks.iterator(); localIterator.hasNext();) {
			WifiConfiguration config = (WifiConfiguration) localIterator.next();
			if (("CMCC-AUTO".equals(WifiConfigHelper.normalizeSsid(config.SSID)))
					&& (WifiConfigHelper.getSecurityType(config) == 3)) {
				cmccAutoNetworks.add(config);
			}
		}
		return cmccAutoNetworks;
	}

	public static void setOnline(Context context, boolean isOnline) {
		userOnline = isOnline;
		// Going online removes the app_name notice; going offline only clears the flag and posts
		// nothing.
		if (userOnline) {
			NotificationUtil.cancelNotification(context);
		}
	}

	public static boolean isOnline() {
		return userOnline;
	}

	private static void checkCmccSignal(Context context) {
		List scanResults = null;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		scanResults = wifiManager.getScanResults();
		boolean is_G3_WLAN_Enable = false;
		String mG3Wlan = PrefsHelper.getString(context, "wlantype", "");
		boolean isCheckGoing = PrefsHelper.getBoolean(context, "notify.checking", false);
		if ((scanResults != null) && (scanResults.size() > 0)) {
			Iterator i = scanResults.iterator();
			while (i.hasNext()) {
				ScanResult scanResult = (ScanResult) i.next();
				if ((scanResult != null) && (scanResult.SSID != null)) {
					String G3_SSID = scanResult.SSID;
					// A CMCC or CMCC-AUTO target, in any case, accepts either of those two SSIDs,
					// e.g. wlantype "cmcc" matches a scanned "CMCC-AUTO"; any other target needs
					// an exact, case-sensitive match. The first hit ends the loop.
					if (("CMCC-AUTO".equalsIgnoreCase(mG3Wlan)) || ("CMCC".equalsIgnoreCase(mG3Wlan))) {
						if (("CMCC-AUTO".equalsIgnoreCase(G3_SSID)) || ("CMCC".equalsIgnoreCase(G3_SSID))) {
							is_G3_WLAN_Enable = true;
							logger.debug(" level :  " + scanResult.level);
							break;
						}
					} else if (mG3Wlan.equals(G3_SSID)) {
						is_G3_WLAN_Enable = true;
						logger.debug(" level :  " + scanResult.level);
						break;
					}
				}
			}

		}

		if (is_G3_WLAN_Enable) {
			// A check starts only if no found notice has been shown and none is running;
			// notify.checking is set before startService so later scan broadcasts don't launch a
			// second check while it stays true.
			if ((!PrefsHelper.getBoolean(context, "peap.notify.auto.enable", false)) && (!isCheckGoing)) {
				PrefsHelper.putBoolean(context, "notify.checking", true);
				Intent checkerService = new Intent(context, G3WLANService.class);
				checkerService.setAction("check.cmcc.signal");
				context.startService(checkerService);
			}
		} else if (PrefsHelper.getInt(context, "last.auto.notify.type", -1) == 100) {
			NotificationUtil.cancelNotification(context);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((context == null) || (intent == null)) {
			return;
		}

		String action = intent.getAction();
		logger.debug("onReceive action " + action);

		if ("com.zentezo.g3wlan.action.SMS_RESULTS".equals(intent.getAction())) {
			// Integer.MIN_VALUE marks a missing extra, so an intent without it shows no toast.
			int smsType = intent.getIntExtra("com.zentezo.g3wlan.sms.results", -2147483648);
			if (smsType != -2147483648) {
				switch (smsType) {
					case 11:
						// -1 is Activity.RESULT_OK as reported for the sent SMS, and duration 1 is
						// Toast.LENGTH_LONG; types other than 11 and 12 show nothing.
						if (getResultCode() == -1)
							Toast.makeText(context, R.string.sms_cz_succeed, 1).show();
						else {
							Toast.makeText(context, R.string.sms_cz_failed, 1).show();
						}

						break;
					case 12:
						if (getResultCode() == -1)
							Toast.makeText(context, R.string.sms_xg_succeed, 1).show();
						else {
							Toast.makeText(context, R.string.sms_xg_failed, 1).show();
						}

				}

			}

		}

		// Checked after SMS handling so send results still toast while online; the SMS branch does
		// not return, so the version check below runs for it too.
		if (userOnline) {
			logger.debug("user is online ,so that we ignore Wifi events");
			return;
		}
		String currentVersion = String.valueOf(VersionHelper.getVersionCode(context));
		String lastVersion = PrefsHelper.getString(context, "version_code", "");
		// The upgrade step runs only when a code was stored earlier and differs, e.g. stored "5"
		// with current "6"; an empty stored value skips it.
		if ((!lastVersion.equals(currentVersion)) && (!TextUtils.isEmpty(lastVersion))) {
			VersionHelper.handleVersionUpgrade(context);
		}

		if ("android.net.wifi.SCAN_RESULTS".equals(action)) {
			boolean isAutoStart = PrefsHelper.getBoolean(context, "pref_auto_start", true);
			if (isAutoStart)
				checkCmccSignal(context);
		} else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
			int wifiState = intent.getIntExtra("wifi_state", -1);
			// 1 is WifiManager.WIFI_STATE_DISABLED and 3 is WIFI_STATE_ENABLED; turning Wi-Fi on
			// clears the shown flag so a fresh found notice can appear.
			if (wifiState == 1) {
				NotificationUtil.cancelNotification(context);
			} else if (wifiState == 3) {
				PrefsHelper.putBoolean(context, "peap.notify.auto.enable", false);
			}
		} else if ("android.net.wifi.STATE_CHANGE".equals(action)) {
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
			if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// Network id -1 means no saved configuration is active, so nothing can match.
				if ((wifiInfo == null) || (wifiInfo.getNetworkId() == -1)) {
					return;
				}

				boolean isCmccAutoWifi = false;
				for (Iterator i = getCmccAutoNetworks(context).iterator(); i.hasNext();) {
					WifiConfiguration cmccAutoWifi = (WifiConfiguration) i.next();
					if (wifiInfo.getNetworkId() == cmccAutoWifi.networkId) {
						isCmccAutoWifi = true;
						break;
					}
				}
				// last.auto.notify.type: 100 = network found notice, 101 = auto connected notice
				if (isCmccAutoWifi) {
					NotificationUtil.showNotificationWithIcon(context, context
							.getString(R.string.cmcc_auto_connected_notifi), R.drawable.ic_statebar_loaded);
					// elapsedRealtime counts from boot, so the stored time only compares with
					// other elapsedRealtime readings from the same boot.
					long uptime = SystemClock.elapsedRealtime();
					SharedPreferences sharedPreferences = context.getSharedPreferences("g3wlan_pref", 0);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putLong("cmcc_auto_connstion_time", uptime);
					editor.commit();
					PrefsHelper.putInt(context, "last.auto.notify.type", 101);
					return;
				}
				boolean isAutoStart = PrefsHelper.getBoolean(context, "pref_auto_start", true);
				boolean hasShowNotify = PrefsHelper.getBoolean(context, "peap.notify.auto.enable", false);
				String mG3Wlan = PrefsHelper.getString(context, "wlantype", "");
				// The found notice is posted once; the shown flag stays true until Wi-Fi is turned
				// on again or the screen is unlocked.
				if ((!hasShowNotify) && (isAutoStart) && (mG3Wlan.equalsIgnoreCase(wifiInfo.getSSID()))) {
					NotificationUtil.showNotification(context, context.getString(R.string.cmcc_found_notifi));
					PrefsHelper.putInt(context, "last.auto.notify.type", 100);
					PrefsHelper.putBoolean(context, "peap.notify.auto.enable", true);
				} else {
					// On any other network only a stale connected notice (101) is cleared; a found
					// notice (100) stays.
					if (PrefsHelper.getInt(context, "last.auto.notify.type", -1) != 101)
						return;
					NotificationUtil.cancelNotification(context);
				}
			} else {
				// Intermediate states such as CONNECTING are ignored; only a full disconnect
				// removes a connected notice.
				if ((networkInfo.getDetailedState() != NetworkInfo.DetailedState.DISCONNECTED)
						|| (PrefsHelper.getInt(context, "last.auto.notify.type", -1) != 101))
					return;
				NotificationUtil.cancelNotification(context);
			}
		} else if ("android.intent.action.USER_PRESENT".equals(action)) {
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Unlocking asks for a scan whose SCAN_RESULTS broadcast then reaches checkCmccSignal,
			// and resets the shown flag so the found notice may appear again.
			if (mWifiManager.isWifiEnabled()) {
				mWifiManager.startScan();
			}
			PrefsHelper.putBoolean(context, "peap.notify.auto.enable", false);
		}
	}
}
