/*
 * Handles Wi-Fi system broadcasts and the app's SMS result broadcast, and decides when to post or
 * cancel a status-bar notification about the preferred WLAN. onReceive first turns SMS results
 * into toasts, then stops if the static online flag is set. Otherwise, scan results lead to
 * searchCMCC, which may start G3WLANService, and connection changes post a notification of type
 * 100 (network found) or 101 (auto-connected). State is carried between broadcasts in preferences:
 * "peap.notify.auto.enable" records that a found notification was already posted and is cleared
 * when Wi-Fi turns on or the user unlocks. "last.auto.notify.type" tells which notification a
 * later event may cancel, and "notify.checking" stops further searches from starting the service.
 */
package com.zentezo.g3wlan.client.hotspotreminder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.business.WifiNotifyManager;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;

import java.util.ArrayList;
import java.util.List;

public class WifiConnReceiver extends BroadcastReceiver {
    public static final int SMS_SEND_OK = 100;
    public static final int SMS_SEND_ERROR = 101;

    public static final int SMS_DELIVERY_OK = 102;
    public static final int SMS_DELIVERY_ERROR = 103;

    public static final int SMS_CZ_DELIVER = 8;
    public static final int SMS_XG_DELIVER = 9;
    public static final int SMS_CZ_SENDED = 11;
    public static final int SMS_XG_SENDED = 12;
    /**
     * This is a process-wide flag set through setOnlineState, and while it is true, onReceive
     * ignores all Wi-Fi events.
     */
    private static boolean isOnline = false;
    public static final String ACTION_SMS_RESULTS = "com.zentezo.g3wlan.action.SMS_RESULTS";

    public static final String EXTRA_SMS_RESULTS = "com.zentezo.g3wlan.sms.results";

    public static final int MIN_WIFI_SIGNAL_LEVEL = -85;
    public static final LogUtils logger = LogUtils.getLogger(WifiConnReceiver.class.getSimpleName());

    /**
     * Going online also cancels any auto notification, because onReceive won't cancel it while the
     * flag is set.
     */
    public static void setOnlineState(Context context, boolean state) {
        isOnline = state;
        if (isOnline) {
            WifiNotifyManager.cancelAutoNotification(context);
        }
    }

    public static boolean getOnlineState() {
        return isOnline;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null) {
            return;
        }
        final String action = intent.getAction();
        logger.d("onReceive action " + action);

        // This runs before the online check, so SMS result toasts still appear while online. It
        // returns at once for any other action.
        handleSendSMS(context, intent);

        if (isOnline) { // it is online ,so that we ignore and do not do anything
                        // else.
            logger.d("user is online ,so that we ignore Wifi events");
            return;
        }

        String versionTxt = String.valueOf(CommonUtils.getVersionCode(context));

        String preVerionCode = PreferencesUtils.getStringPreference(context, "version_code", "");

        // An empty stored version means none was saved, so inheritFirstTypePref is called only
        // when a saved version differs from the running one.
        if (!preVerionCode.equals(versionTxt) && !TextUtils.isEmpty(preVerionCode)) {
            // This is a new version ,so that we inherit the first type
            CommonUtils.inheritFirstTypePref(context);
        }

        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

            // Auto-search counts as on when the preference has never been set.
            boolean isAutoEnable = PreferencesUtils.getPreferenceBoolean(context, "pref_auto_start", true);

            if (isAutoEnable) {
                searchCMCC(context);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

            // Wi-Fi turning off removes the notification. Wi-Fi turning on clears the
            // already-notified flag, so the next match can notify again.
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                WifiNotifyManager.cancelAutoNotification(context);
            } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                // if the Wifi change its state to enabled,
                // reset the auto notification
                PreferencesUtils.setPreference(context, "peap.notify.auto.enable", false);
            }

        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo netinfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (netinfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                // A network id of -1 means no configured network is attached, so nothing is
                // decided.
                if (null == info || -1 == info.getNetworkId()) {
                    return;
                }

                boolean isCMCCAutoConnected = false;
                // The connection counts as automatic when its network id matches one of the saved
                // EAP configurations for SSID CMCC.
                List<WifiConfiguration> configList = getCmccPeapWifiConfig(context);
                for (WifiConfiguration config : configList) {
                    if (info.getNetworkId() == config.networkId) {
                        isCMCCAutoConnected = true;
                        break;
                    }
                }
                if (isCMCCAutoConnected) {
                    WifiNotifyManager.postAutoNotification(context,
                            context.getString(R.string.cmcc_auto_connected_notifi), R.drawable.ic_statebar_loaded);
                    // The connection time is stored as elapsedRealtime, milliseconds since boot,
                    // so wall-clock changes don't shift it.
                    PreferencesUtils.setPreference(context, "cmcc_auto_connstion_time",
                            SystemClock.elapsedRealtime());
                    // 101: auto-connected notification
                    PreferencesUtils.setPreference(context, "last.auto.notify.type", 101);
                    return;
                }

                boolean isAutoEnable = PreferencesUtils.getPreferenceBoolean(context, "pref_auto_start",
                        true);

                boolean isSendNotify = PreferencesUtils.getPreferenceBoolean(context,
                        "peap.notify.auto.enable", false);

                String preSsid = PreferencesUtils.getStringPreference(context, "wlantype");

                // The found notification is posted only when the flag is clear, auto-search is on,
                // and the connected SSID (quotes removed) equals wlantype, ignoring case. The flag
                // then stays set until Wi-Fi is re-enabled or the user unlocks.
                if (!isSendNotify && isAutoEnable
                        && preSsid.equalsIgnoreCase(AccessPoint.removeDoubleQuotes(info.getSSID()))) {

                    WifiNotifyManager.postAutoNotification(context, context.getString(R.string.cmcc_found_notifi));
                    // 100: network found notification
                    PreferencesUtils.setPreference(context, "last.auto.notify.type", 100);

                    PreferencesUtils.setPreference(context, "peap.notify.auto.enable", true);
                } else {
                    // remove old notification
                    int type = PreferencesUtils.getPreferenceInt(context, "last.auto.notify.type", -1);
                    if (type == 101) {
                        WifiNotifyManager.cancelAutoNotification(context);
                    }
                }

            } else if (netinfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                // On disconnect, only the auto-connected notification is withdrawn; a found
                // notification is left for searchCMCC to clear.
                int type = PreferencesUtils.getPreferenceInt(context, "last.auto.notify.type", -1);
                if (type == 101) {
                    WifiNotifyManager.cancelAutoNotification(context);

                }
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Unlocking triggers a fresh scan when Wi-Fi is on, and its results come back as
            // SCAN_RESULTS_AVAILABLE_ACTION. It also re-arms the found notification.
            if (wifiManager.isWifiEnabled()) {
                wifiManager.startScan();
            }
            PreferencesUtils.setPreference(context, "peap.notify.auto.enable", false);
        }

    }

    private void startSearchService(Context context) {
        Intent intent = new Intent(context, G3WLANService.class);

        intent.setAction("check.cmcc.signal");
        context.startService(intent);
    }

    private void searchCMCC(Context context) {

        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResulteList = mWifiManager.getScanResults();

        String wlanType = PreferencesUtils.getStringPreference(context, "wlantype");

        boolean cmccFound = false;

        if (scanResulteList != null && scanResulteList.size() > 0) {

            // look for the configured WLAN type among the scan results
            String targetSsid;
            String nxtSsid;
            for (ScanResult result : scanResulteList) {
                if (result == null || result.SSID == null) {
                    continue;
                }
                targetSsid = result.SSID;

                // When wlantype is CMCC or CMCC-WEB, either SSID matches, ignoring case, so
                // wlantype CMCC matches a scan entry cmcc-web. For any other wlantype, the scan
                // SSID must equal it exactly, case included, so wlantype EDU would not match edu.
                if ("CMCC".equalsIgnoreCase(wlanType)
                        || "CMCC-WEB".equalsIgnoreCase(wlanType)) {

                    if ("CMCC".equalsIgnoreCase(targetSsid)
                            || "CMCC-WEB".equalsIgnoreCase(targetSsid)) {
                        logger.d(" level :  " + result.level);
                        cmccFound = true;
                        break;
                    }
                    continue;
                }
                nxtSsid = wlanType;
                if (nxtSsid.equals(targetSsid)) {
                    logger.d(" level :  " + result.level);
                    cmccFound = true;
                    break;
                }
            }
        }

        // Once set here, notify.checking is never cleared in this class. After the first start,
        // the service is not started again from here until something else resets it.
        boolean isChecking = PreferencesUtils.getPreferenceBoolean(context, "notify.checking", false);
        if (cmccFound) {
            boolean isSendNotify = PreferencesUtils.getPreferenceBoolean(context,
                    "peap.notify.auto.enable", false);

            if (!isSendNotify && !isChecking) {
                PreferencesUtils.setPreference(context, "notify.checking", true);
                startSearchService(context);
            }
        } else {
            // When there is no match, a stale found notification (type 100) is removed, and an
            // auto-connected one (type 101) is kept.
            int type = PreferencesUtils.getPreferenceInt(context, "last.auto.notify.type", -1);
            if (type == 100) {
                WifiNotifyManager.cancelAutoNotification(context);
            }
        }

    }

    void handleSendSMS(Context context, Intent intent){
        final String action = intent.getAction();
        if(!ACTION_SMS_RESULTS.equals(action)){
            return;
        }
        // Integer.MIN_VALUE marks a missing extra, so intents without a result code are ignored.
        int what = intent.getIntExtra(EXTRA_SMS_RESULTS, Integer.MIN_VALUE);
        if(what == Integer.MIN_VALUE){
            return;
        }
        
        switch (what) {
        case SMS_CZ_SENDED:
            // getResultCode reads the result code this broadcast carries. Activity.RESULT_OK shows
            // the success toast and any other value shows the failure one, while codes 8, 9 and
            // 100 to 103 fall to default with no toast.
            if (getResultCode() == Activity.RESULT_OK) {
                Toast.makeText(context,R.string.sms_cz_succeed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context,R.string.sms_cz_failed, Toast.LENGTH_LONG).show();
            }
           break;
        case SMS_XG_SENDED:
            if (getResultCode() == Activity.RESULT_OK) {
                Toast.makeText(context, R.string.sms_xg_succeed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.sms_xg_failed, Toast.LENGTH_LONG).show();
            }
            break;
        default:
            break;
        }

    }

    public static List<WifiConfiguration> getCmccPeapWifiConfig(Context context) {
        List<WifiConfiguration> newConfList = new ArrayList<WifiConfiguration>();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> confList = wifiManager.getConfiguredNetworks();
        // A null list from getConfiguredNetworks yields an empty list, so callers can iterate
        // without a null check.
        if (confList == null) {
            return newConfList;
        }
        for (WifiConfiguration config : confList) {
            String removeDoubleQuotes = AccessPoint.removeDoubleQuotes(config.SSID);
            // Unlike the case-insensitive checks in onReceive and searchCMCC, this SSID comparison
            // is exact and case-sensitive after quotes are removed.
            if ("CMCC".equals(removeDoubleQuotes)) {
                // 3: EAP security
                if (AccessPoint.getSecurity(config) == AccessPoint.SECURITY_EAP) {
                    newConfList.add(config);
                }
            }
        }
        return newConfList;
    }

}
