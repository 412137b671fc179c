/*
 * Keeps one shared list of access points built by merging saved Wi-Fi configurations with scan
 * results, and tracks which access point is active and the last connection state. Broadcast
 * intents come in through onNewBroadcast, which passes them to updateAccessPoints,
 * updateConnectionState or updateWifiSate. These three share mAccessPoints, mActiveAp, mLastState,
 * mLastWifiInfo and the three CMCC references, and they report changes through sendMessages and
 * notifyAccessPointsUpdate. connect, disconnect, forget and addNetwork change saved configurations
 * through WifiManager and then call saveNetworks, which re-enables configs, saves them and
 * rebuilds the list. An inner Scanner handler repeats scans while resumed, and RemoveTask prunes
 * duplicate open configs on its own thread.
 */
package com.zentezo.g3wlan.client.wifimanager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.Status;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zentezo.g3wlan.client.beans.G3wlanMessage;
import com.zentezo.g3wlan.client.ui.component.WifiConfigDialog;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.CredentialUtils;
import com.zentezo.g3wlan.client.util.KeyStoreUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint.APnetType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide Wi-Fi state tracker. It turns broadcasts into Handler messages (G3wlanMessage's
 * MSG_WIFI_STATE_CHANGED, MSG_NETWORK_STATE_CHANGED for the active AP, MSG_SUPP_STATE_CHANGED for
 * a state with no AP, MSG_CMCC_AUTO_CONNECTION_FAILED for a disabled CMCC_AUTO config) and gives
 * AccessPointsChangedListeners the sorted AP list.
 */
public class NetworkManager {

    public static final LogUtils logger = LogUtils.getLogger(NetworkManager.class.getSimpleName());
    /**
     * updateAccessPoints skips scan results whose SSID equals this exact string, so such networks
     * never enter the list.
     */
    private static final String CMCC_EASY = "CMCC-EASY";

    /**
     * sendMessages posts to each Handler in this set. Because it is a HashSet, a Handler added
     * twice gets one copy of each broadcast message, but each addHandler call still replays the
     * state to it.
     */
    private Set<Handler> mListeners;
    /**
     * updateAccessPoints rebuilds this list and updateWifiSate clears it when Wi-Fi turns off.
     * notifyAccessPointsUpdate sorts it in place and hands this same list object to every
     * listener.
     */
    private List<AccessPoint> mAccessPoints;
    private List<AccessPointsChangedListener> mApListeners;

    private Context mContext;
    /**
     * release() sets this to null, so the next getNetworkManager call builds a new instance whose
     * state starts empty.
     */
    private static NetworkManager mManager;
    private ConnectivityManager mConnManager;
    private Scanner mScanner;
    private WifiManager mWifiManager;

    /**
     * Comes from the "wlantype" preference in the constructor and is replaced by
     * onPriorNetworkChanged. getPriorAp and isPriorNetwork read it.
     */
    private AccessPoint.APnetType mPriorNetType;
    private String mPriorNetworkStr;

    /**
     * Only onAPnetworkStateChanged sets this from connection updates, and updateWifiSate clears it
     * when Wi-Fi is disabled.
     */
    private AccessPoint mActiveAp;
    /**
     * These are set when the list is rebuilt, and set to null when no entry of their type with a
     * finite RSSI is found. A network-IDs change or Wi-Fi being disabled also clears them.
     */
    private AccessPoint mCMCC;
    private AccessPoint mCMCC_EDU;
    private AccessPoint mCMCC_AUTO;

    /**
     * Starts as IDLE and becomes null once Wi-Fi is disabled. While it is null, addHandler sends
     * no supplicant-state replay and the RSSI path skips its per-AP refresh.
     */
    private NetworkInfo.DetailedState mLastState;
    private WifiInfo mLastWifiInfo;

    /**
     * max priority
     * */
    public static final int MAX_PRIORITY = 1000000;
    /**
     * Holds the highest saved priority found at the last rebuild. connect raises it by one for the
     * chosen network, so that network outranks every other config.
     */
    private int mLastPriority;
    /**
     * Both flags go back to false when Wi-Fi is disabled. This one turns true when scan results
     * arrive, and addApUpdateListener checks it before pushing the list.
     */
    private boolean fristScanResultsArrived;
    /**
     * Turns true after updateConnectionState runs with Wi-Fi on. addHandler and isEwalkConneced
     * use it to choose between cached state and a direct query.
     */
    private boolean fristConnUpdateCompleted;
    /**
     * Works as a one-shot switch. The first scan-results rebuild that finds at least one saved
     * config starts RemoveTask, and nothing sets this back to true.
     */
    private boolean needRemove = true;

    private AccessPoint mSelector;

    /**
     * connect sets this to true and enableNetworks clears it. While it is true, updateAccessPoints
     * shows DISABLED configs as CURRENT, and a CONNECTED, DISCONNECTED or FAILED state triggers a
     * rebuild and re-enabling.
     */
    private boolean mResetNetworks;

    /**
     * requireKeyStore records the config's network id here when it starts a credential unlock.
     */
    private int mKeyStoreNetworkId = -1;

    private NetworkManager(Context context) {
        mContext = context;
        mScanner = new Scanner();
        mListeners = new HashSet<Handler>();
        mAccessPoints = new ArrayList<AccessPoint>();

        mLastState = DetailedState.IDLE;

        mApListeners = new ArrayList<AccessPointsChangedListener>();

        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        mConnManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        mPriorNetworkStr = PreferencesUtils.getStringPreference(mContext, "wlantype");
        mPriorNetType = AccessPoint.APnetType.toEnum(mPriorNetworkStr);

    }

    /**
     * The method is synchronized, so concurrent first calls create only one instance. Later calls
     * ignore their context argument.
     */
    public synchronized static NetworkManager getNetworkManager(Context context) {
        if (mManager == null) {
            mManager = new NetworkManager(context);
        }
        return mManager;
    }

    /**
     * Replays the current Wi-Fi state to a new Handler. Once a connection update has completed
     * with Wi-Fi on, it also sends the active AP or the last state, so late registrants
     * catch up.
     */
    public void addHandler(Handler l) {
        if (l != null) {
            l.sendMessage(l.obtainMessage(G3wlanMessage.MSG_WIFI_STATE_CHANGED,
                    mWifiManager.getWifiState()));

            if (mWifiManager.isWifiEnabled() && fristConnUpdateCompleted) {
                if (mActiveAp == null) {
                    if (mLastState != null) {
                        l.sendMessage(l.obtainMessage(
                                G3wlanMessage.MSG_SUPP_STATE_CHANGED,
                                mLastState));
                    }
                } else {
                    l.sendMessage(l.obtainMessage(
                            G3wlanMessage.MSG_NETWORK_STATE_CHANGED, mActiveAp));
                }
            }

            // The Handler joins the set only after the replay messages are queued, so those
            // replays reach it before any later broadcast.
            mListeners.add(l);
        }
    }

    public void removeHandler(Handler l) {
        mListeners.remove(l);
    }

    /**
     * A null intent, or an action not matched below, does nothing.
     */
    public void onNewBroadcast(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                logger.d("Receiving the scan results . ");
                // Passing true marks that scan results have arrived and may start RemoveTask once.
                updateAccessPoints(true);

            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    logger.d("Receiving network state :  " + networkInfo.getDetailedState());
                    updateConnectionState(networkInfo.getDetailedState());
                }

            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // If the extra is missing, the default Integer.MAX_VALUE matches no branch in
                // updateWifiSate. Listeners still receive that value in MSG_WIFI_STATE_CHANGED.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, Integer.MAX_VALUE);
                logger.d("Receiving wifi state : " + wifiState);

                updateWifiSate(wifiState);
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState suppState = (SupplicantState) intent
                        .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                // WifiInfo.getDetailedStateOf maps the supplicant state onto a
                // NetworkInfo.DetailedState, so both broadcast kinds feed the same
                // updateConnectionState path.
                DetailedState newState = WifiInfo.getDetailedStateOf(suppState);

                logger.i("SDK INT : " + Build.VERSION.SDK_INT);

                // Below API 14 every supplicant change is applied. From API 14 on it is applied
                // only while ConnectivityManager does not report Wi-Fi as CONNECTED, so supplicant
                // noise cannot override an established connection.
                if (Build.VERSION.SDK_INT < 14) {
                    updateConnectionState(newState);
                } else {
                    NetworkInfo info = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    DetailedState state = info.getDetailedState();
                    if (state != DetailedState.CONNECTED) {
                        logger.d("Receiving supplicant state : " + suppState
                                + " , transform to :" + newState);
                        updateConnectionState(newState);
                    }
                }

            } else if (WifiManager.NETWORK_IDS_CHANGED_ACTION.equals(action)) {
                // should update ConfigureAccessPoint.
                if (mSelector != null) {
                    mSelector = null;
                }
                // The references are cleared so that the rebuild below sets them again only for
                // network types that are still present.
                mCMCC = null;
                mCMCC_EDU = null;
                mCMCC_AUTO = null;

                logger.i("Receiving network IDS changed action.");
                // Passing false rebuilds the list without marking scan arrival and without
                // starting RemoveTask.
                updateAccessPoints(false);

            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // A null state takes the refresh-only branch of updateConnectionState, which
                // leaves mLastState and mActiveAp unchanged.
                updateConnectionState(null);
            }
        }
    }

    /**
     * A new Message is obtained for each Handler because one Message instance can be queued only
     * once.
     */
    private void sendMessages(int what, Object obj) {
        if (!mListeners.isEmpty()) {
            for (Handler l : mListeners) {
                if (l != null) {
                    l.sendMessage(l.obtainMessage(what, obj));
                }
            }
        }
    }

    /**
     * Keeps the first open CMCC-WEB config and the first open CMCC-EDU config, in the order
     * getConfiguredNetworks returns them, and removes the later ones. For example, three open
     * CMCC-WEB configs give counts 0, 1 and 2, so the second and third are removed. It runs on a
     * RemoveTask thread.
     */
    private void removeEwalkConfigIfTooMuch() {
        logger.i("Removing cofig ...");

        // clear duplicated cmcc and cmcc-edu configs.
        boolean changed = false;

        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            logger.i("Configs size: " + configs.size());

            /**
             * only open networks are checked.
             */
            int cmcc = 0;
            int edu = 0;
            String ssid;
            int security;

            for (WifiConfiguration config : configs) {
                if (config == null)
                    continue;
                ssid = AccessPoint.removeDoubleQuotes(config.SSID);
                security = AccessPoint.getSecurity(config);
                if (security == 0) {
                    if ("CMCC-WEB".equals(ssid)) {
                        if (cmcc > 0) {
                            // removeNetwork is evaluated before the OR, so every duplicate is
                            // still attempted after an earlier success. changed stays true once
                            // any removal succeeds.
                            changed = mWifiManager.removeNetwork(config.networkId) || changed;
                            logger.d("Removing cmcc config : " + cmcc);
                        }
                        cmcc++;
                    } else if ("CMCC-EDU".equals(ssid)) {
                        if (edu > 0) {
                            changed = mWifiManager.removeNetwork(config.networkId) || changed;
                            logger.d("Removing cmcc-edu config : " + edu);
                        }
                        edu++;
                    }
                }
            }

            // The configuration is saved only if at least one removal reported success.
            if (changed) {
                mWifiManager.saveConfiguration();
            }
        }
    }

    private void updateWifiSate(int wifiState) {

        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            mActiveAp = null;
            mCMCC = null;
            mCMCC_AUTO = null;
            mCMCC_EDU = null;
            mLastWifiInfo = null;
            mLastState = null;

            // The list is cleared before notifying, so listeners receive an empty list.
            mAccessPoints.clear();

            notifyAccessPointsUpdate(false);
            // Resetting these flags stops addHandler from replaying stale state and stops
            // addApUpdateListener from pushing the list until new scan results arrive.
            fristConnUpdateCompleted = false;
            fristScanResultsArrived = false;

        } else if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
            // This persists and re-enables configs as Wi-Fi goes down. The list rebuild inside
            // saveNetworks is skipped once WifiManager no longer reports Wi-Fi as enabled.
            saveNetworks();

        } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            // Only a scan is requested here. The list is filled when the scan-results broadcast
            // arrives.
            mWifiManager.startScan();
        }

        // Every state is forwarded, including the MAX_VALUE default.
        sendMessages(G3wlanMessage.MSG_WIFI_STATE_CHANGED, wifiState);
    }

    /**
     * A networkId of -1 is ignored. For example, with mLastPriority at 5 the chosen config gets
     * priority 6.
     */
    public void connect(int networkId) {
        if (networkId != -1) {
            logger.i("connect to : " + networkId);

            // Once the counter passes MAX_PRIORITY, each config that appears in mAccessPoints is
            // reset to priority 0 and the counter restarts, so the chosen network then gets
            // priority 1.
            if (mLastPriority > MAX_PRIORITY) {
                for (int i = 0; i < mAccessPoints.size(); i++) {
                    AccessPoint ap = mAccessPoints.get(i);
                    if (ap.networkId != -1) {
                        WifiConfiguration cfg = new WifiConfiguration();
                        cfg.networkId = ap.networkId;
                        cfg.priority = 0;
                        mWifiManager.updateNetwork(cfg);
                    }
                }
                mLastPriority = 0;
            }

            // The WifiConfiguration passed to updateNetwork has only networkId and priority set.
            WifiConfiguration config = new WifiConfiguration();
            config.networkId = networkId;

            config.priority = ++mLastPriority;
            mWifiManager.updateNetwork(config);
            saveNetworks();

            // Passing true to enableNetwork disables every other config, so the supplicant
            // associates with this network before reconnect.
            mWifiManager.enableNetwork(networkId, true);
            mWifiManager.reconnect();

            // Setting this flag makes updateConnectionState re-enable the other configs once the
            // attempt reaches CONNECTED, DISCONNECTED or FAILED.
            mResetNetworks = true;
        }
    }

    public void disconnect(int networkId) {
        if (networkId != -1) {
            logger.i("disconnect :  networkId." + networkId);
            WifiConfiguration cfg = new WifiConfiguration();
            cfg.networkId = networkId;
            // cfg is newly constructed, so this check reads the object's own default priority.
            if (cfg.priority > 0) {
                cfg.priority--;
            }
            mWifiManager.updateNetwork(cfg);
            saveNetworks();
            // saveNetworks re-enables every config before this call, so only this network ends up
            // disabled.
            mWifiManager.disableNetwork(networkId);
        }
    }

    /**
     * The order matters: configs are re-enabled first, then persisted, then the list is rebuilt
     * from the saved state without counting it as a scan.
     */
    public void saveNetworks() {
        enableNetworks();
        mWifiManager.saveConfiguration();
        updateAccessPoints(false);
    }

    /**
     * Returns true and starts the credential unlock only when the config needs the keystore and
     * KeyStoreUtils.test() returns anything other than 1. In every other case it returns false and
     * leaves mKeyStoreNetworkId unchanged.
     */
    public boolean requireKeyStore(WifiConfiguration config) {
        boolean result = true;
        if (WifiConfigDialog.requireKeyStore(config)
                && KeyStoreUtils.getInstance().test() != 1) {

            mKeyStoreNetworkId = config.networkId;
            CredentialUtils.getInstance().unlock(mContext);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Ignored while Wi-Fi is off. For a non-null state, the first AP whose update returns non-null
     * becomes active. If none does, the active AP is cleared and MSG_SUPP_STATE_CHANGED is sent. Either way,
     * fristConnUpdateCompleted is set.
     */
    private void updateConnectionState(NetworkInfo.DetailedState state) {
        if (mWifiManager.isWifiEnabled()) {

            // Connection info is refreshed before any AP update, so each update compares against
            // the current WifiInfo.
            mLastWifiInfo = mWifiManager.getConnectionInfo();

            boolean result = false;
            if (state != null) {
                mLastState = state;
                boolean updated = false;

                logger.d("Updating last network state : " + state);

                if (mAccessPoints.size() > 0) {
                    for (int i = 0; i < mAccessPoints.size(); i++) {
                        // The loop stops at the first match, so APs after it are not updated with
                        // the new state in this pass.
                        AccessPoint ap = mAccessPoints.get(i).update(mLastWifiInfo, mLastState);
                        if (ap != null) {
                            onAPnetworkStateChanged(ap);
                            result = true;
                            break;
                        }
                    }

                    // When the state is CONNECTED but no listed AP matched, the saved configs are
                    // searched. This way a connection to a network missing from the scan list is
                    // still reported.
                    if (mLastState == DetailedState.CONNECTED && !result) {
                        result = updateNetworkInfoIntoConfigs();
                    }

                    updated = true;
                } else {
                    logger.i("scan result list null, update network state by config .");
                    // Before any list exists, the configs are searched for every state, not only
                    // CONNECTED.
                    result = updateNetworkInfoIntoConfigs();
                }

                if (mResetNetworks
                        && (state == DetailedState.CONNECTED || state == DetailedState.DISCONNECTED || state == DetailedState.FAILED)) {

                    // Rebuilding and then re-enabling undoes the disableOthers effect of connect
                    // once its attempt has an outcome. enableNetworks also clears mResetNetworks,
                    // so this runs once per connect.
                    updateAccessPoints(false);
                    enableNetworks();

                    updated = true;
                }

                if (!result) {
                    onAPnetworkStateChanged(null);
                }

                if (updated) {
                    notifyAccessPointsUpdate(false);
                }

            } else {
                // must be rssi change.
                logger.d("Updating connection access point RSSI...");

                // The per-AP refresh is skipped when mLastState is null, but listeners are
                // notified either way.
                if (mLastState != null) {
                    if (mAccessPoints.size() > 0) {
                        for (int i = 0; i < mAccessPoints.size(); i++) {
                            mAccessPoints.get(i).update(mLastWifiInfo, mLastState);
                        }
                    }
                }
                notifyAccessPointsUpdate(false);
            }

            fristConnUpdateCompleted = true;

        }
    }

    /**
     * Each saved config is wrapped in a temporary AccessPoint that is never added to
     * mAccessPoints. The first one whose update returns non-null becomes the active AP, and the
     * result tells whether any did.
     */
    private boolean updateNetworkInfoIntoConfigs() {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        boolean result = false;
        if (configs != null) {

            for (WifiConfiguration config : configs) {
                AccessPoint ap = new AccessPoint(config);

                if (ap.update(mLastWifiInfo, mLastState) != null) {
                    result = true;
                    onAPnetworkStateChanged(ap);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * The list is sorted in place and then passed as the same object to every listener. flag is
     * true only when the update comes from scan results.
     */
    private void notifyAccessPointsUpdate(boolean flag) {
        CommonUtils.sortApList(mAccessPoints, mContext);
        if (mApListeners.size() > 0) {
            for (AccessPointsChangedListener listener : mApListeners) {
                listener.onAccessPointsUpdate(mAccessPoints, flag);
            }
        }
    }

    public void forget(int networkId) {
        if (networkId != -1) {
            // saveNetworks then persists the removal and rebuilds the list without the network.
            mWifiManager.removeNetwork(networkId);
            saveNetworks();
        }
    }

    public boolean addNetwork(WifiConfiguration config) {
        boolean result = false;
        if (config != null) {
            // A return of -1 means the add failed, so the method returns false and nothing is
            // saved.
            int networkId = mWifiManager.addNetwork(config);
            if (networkId != -1) {
                // Passing false leaves the other configs enabled, so reconnect lets the supplicant
                // choose among all of them.
                mWifiManager.enableNetwork(networkId, false);
                saveNetworks();
                mWifiManager.reconnect();
                result = true;
            }
        }
        return result;
    }

    private void enableNetworks() {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config == null)
                    continue;
                // Every config whose status is not ENABLED is enabled, including one marked
                // CURRENT.
                if (config.status != Status.ENABLED) {
                    mWifiManager.enableNetwork(config.networkId, false);
                }
            }
        }
        mResetNetworks = false;
    }

    private void onAPnetworkStateChanged(AccessPoint ap) {
        // An AP whose state is null is handled like no AP: mActiveAp is cleared and mLastState is
        // sent instead.
        if (ap != null && ap.getState() != null) {
            mActiveAp = ap;

            sendMessages(G3wlanMessage.MSG_NETWORK_STATE_CHANGED, ap);
            logger.d("Access point network state changed , SSID : " + ap.ssid + " , state : "
                    + ap.getState());

        } else {
            mActiveAp = null;

            logger.d("Non access point network state : " + mLastState);

            sendMessages(G3wlanMessage.MSG_SUPP_STATE_CHANGED, mLastState);
        }

    }

    public AccessPoint getActiveAp() {
        return mActiveAp;
    }

    public NetworkInfo.DetailedState getLastNetworkState() {
        return mLastState;
    }

    private void updateAccessPoints(boolean isScanRequested) {
        if (mWifiManager.isWifiEnabled()) {

            logger.i("Updating access points ,scan result is arrive ? " + isScanRequested);

            List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();

            // RemoveTask starts at most once per instance, and only on a scan-results rebuild that
            // has saved configs.
            if (needRemove && isScanRequested && configs != null && configs.size() > 0) {
                needRemove = false;
                new RemoveTask().start();
            }

            if (isScanRequested) {
                fristScanResultsArrived = true;
            }

            List<AccessPoint> accessPoints = new ArrayList<AccessPoint>();

            /**
             * first, we really have configures networks ?
             * */
            if (configs != null) {
                // The highest saved priority is recomputed on each rebuild. For example,
                // priorities 3, 7 and 2 leave it at 7.
                mLastPriority = 0;
                for (WifiConfiguration config : configs) {
                    if (config.priority > mLastPriority) {
                        mLastPriority = config.priority;
                    }

                    // These status changes apply only to the config objects passed to AccessPoint
                    // below: CURRENT is shown as ENABLED, and while mResetNetworks is set,
                    // DISABLED is shown as CURRENT.
                    if (config.status == WifiConfiguration.Status.CURRENT) {
                        config.status = WifiConfiguration.Status.ENABLED;
                    } else if (mResetNetworks
                            && config.status == WifiConfiguration.Status.DISABLED) {
                        config.status = WifiConfiguration.Status.CURRENT;
                    }
                    AccessPoint ap = new AccessPoint(config);
                    ap.update(mLastWifiInfo, mLastState);
                    accessPoints.add(ap);
                }
            }

            // Each usable scan result is offered to every entry, and any entry whose update
            // returns true absorbs it. A result that no entry claims becomes a new AccessPoint.
            // Empty SSIDs, ad-hoc [IBSS] networks and CMCC-EASY are skipped.
            List<ScanResult> results = mWifiManager.getScanResults();
            if (results != null) {
                boolean added;

                for (ScanResult result : results) {
                    if (result.SSID == null || result.SSID.length() == 0
                            || result.capabilities.contains("[IBSS]")
                            || CMCC_EASY.equals(result.SSID)) {
                        continue;
                    }

                    added = false;
                    for (AccessPoint accessPoint : accessPoints) {
                        if (accessPoint.update(result)) {
                            added = true;
                        }
                    }

                    if (!added) {
                        accessPoints.add(new AccessPoint(mContext, result));
                    }
                }

                // The list is replaced only when getScanResults is not null. Otherwise the old
                // list and CMCC references stay in place and no one is notified.
                mAccessPoints.clear();

                boolean ewalk_foud = false;
                boolean edu_foud = false;
                boolean auto_foud = false;

                if (accessPoints.size() > 0) {
                    for (AccessPoint accessPoint : accessPoints) {
                        // Entries whose RSSI is still Integer.MAX_VALUE are left out of the list
                        // and cannot become a CMCC reference.
                        if (accessPoint.getRssi() != Integer.MAX_VALUE) {

                            // If several entries share a type, the last one in iteration order
                            // becomes the stored reference.
                            if (accessPoint.netType == APnetType.CMCC) {
                                ewalk_foud = true;
                                mCMCC = accessPoint;
                            } else if (accessPoint.netType == APnetType.CMCC_EDU) {
                                edu_foud = true;
                                mCMCC_EDU = accessPoint;
                            } else if (accessPoint.netType == APnetType.CMCC_AUTO) {
                                auto_foud = true;
                                mCMCC_AUTO = accessPoint;
                                // A disabled CMCC_AUTO config is reported with MSG_CMCC_AUTO_CONNECTION_FAILED on every
                                // list update in which it appears.
                                if (accessPoint.mConfig != null
                                        && accessPoint.mConfig.status == WifiConfiguration.Status.DISABLED) {
                                    sendMessages(G3wlanMessage.MSG_CMCC_AUTO_CONNECTION_FAILED,
                                            accessPoint);
                                }
                            }

                            mAccessPoints.add(accessPoint);
                        }
                    }
                }

                if (!ewalk_foud) {
                    mCMCC = null;
                }
                if (!edu_foud) {
                    mCMCC_EDU = null;
                }
                if (!auto_foud) {
                    mCMCC_AUTO = null;
                }

                notifyAccessPointsUpdate(isScanRequested);
            }
        }
    }

    public AccessPoint getCmccAp() {
        return mCMCC;
    }

    public AccessPoint getCmccEduAp() {
        return mCMCC_EDU;
    }

    public AccessPoint getCmccAutoAp() {
        return mCMCC_AUTO;
    }

    /**
     * Any type other than the three CMCC variants returns null.
     */
    public AccessPoint getEwalkAp(APnetType type) {
        if (type == APnetType.CMCC) {
            return mCMCC;
        } else if (type == APnetType.CMCC_EDU) {
            return mCMCC_EDU;
        } else if (type == APnetType.CMCC_AUTO) {
            return mCMCC_AUTO;
        }
        return null;
    }

    /**
     * Returns null for a prior type without a matching reference, or when that AP was not seen in
     * the last rebuild.
     */
    public AccessPoint getPriorAp() {
        AccessPoint ap = null;
        switch (mPriorNetType) {
            case CMCC:
                ap = mCMCC;
                break;
            case CMCC_EDU:
                ap = mCMCC_EDU;
                break;
            case CMCC_AUTO:
                ap = mCMCC_AUTO;
                break;
        }

        return ap;
    }

    /**
     * resume posts a scan message only if none is pending, so repeated calls do not stack scan
     * loops.
     */
    public void startScan() {
        mScanner.resume();
    }

    public void stopScan() {
        mScanner.pause();
    }

    /**
     * A new listener gets the current list right away only if scan results have arrived since
     * Wi-Fi was last disabled.
     */
    public void addApUpdateListener(AccessPointsChangedListener listener) {
        if (listener != null) {
            mApListeners.add(listener);
            if (fristScanResultsArrived) {
                notifyAccessPointsUpdate(true);
            }
        }
    }

    public void removeApUpdateListener(AccessPointsChangedListener listener) {
        mApListeners.remove(listener);
    }

    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs it, here
     * the thread that first called getNetworkManager. It scans every 10 seconds. Example: two
     * failures reschedule with mRetry at 1 and 2, and a third failure stops the loop until resume
     * is called again.
     */
    private class Scanner extends Handler {
        private int mRetry = 0;

        void resume() {
            if (!hasMessages(0)) {
                sendEmptyMessage(0);
            }
        }

        void pause() {
            mRetry = 0;
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                if (mWifiManager.startScan()) {
                    mRetry = 0;
                } else if (++mRetry >= 3) {
                    mRetry = 0;
                    return;
                }
                sendEmptyMessageDelayed(0, 10000L);
            }
        }
    }

    /**
     * Only the static reference is cleared. This instance's scanner, Handlers and listeners are
     * not touched here.
     */
    public static void release() {
        mManager = null;
    }

    public void setSelector(AccessPoint selector) {
        mSelector = selector;
    }

    public AccessPoint getSelector() {
        return mSelector;
    }

    /**
     * Returns the active AP only when its state is exactly CONNECTED. Any other state gives null.
     */
    public AccessPoint getConnectionAp() {

        return (mActiveAp == null || mActiveAp.getState() != DetailedState.CONNECTED ? null
                : mActiveAp);
    }

    /**
     * Passing true also marks scan arrival and may start RemoveTask, the same as a real
     * scan-results broadcast.
     */
    public void notifyUpdate(boolean isScanResultArrived) {
        updateAccessPoints(isScanResultArrived);
    }

    public String getPriorNetworkStr() {
        return mPriorNetworkStr;
    }

    public boolean isPriorNetwork(AccessPoint.APnetType type) {
        return mPriorNetType == type;
    }

    /**
     * Returns false for both a null and an empty preference string.
     */
    public boolean hasPriorNetwork() {
        return !TextUtils.isEmpty(mPriorNetworkStr);
    }

    /**
     * A null argument is ignored and the previous prior network is kept.
     */
    public void onPriorNetworkChanged(String str) {
        if (str != null) {
            mPriorNetworkStr = str;
            mPriorNetType = AccessPoint.APnetType.toEnum(str);
        }
    }

    /**
     * Until the first connection update completes, ConnectivityManager and WifiInfo are queried
     * directly, and the mapped SSID is compared with priorType. After that, the cached active AP
     * is used, and NON_EWALK never counts as connected.
     */
    public boolean isEwalkConneced(APnetType priorType) {
        boolean result = false;
        if (!fristConnUpdateCompleted) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            State wifiConn = netInfo.getState();
            if (wifiConn == State.CONNECTED) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                if (wifiInfo != null && wifiInfo.getNetworkId() != -1
                        && priorType == AccessPoint.APnetType.toEnum(wifiInfo.getSSID())) {
                    result = true;
                }
            }
        } else if (priorType != APnetType.NON_EWALK && mActiveAp != null
                && mActiveAp.getState() == DetailedState.CONNECTED && mActiveAp.netType == priorType) {
            result = true;
        }

        return result;
    }

    /**
     * Each start runs removeEwalkConfigIfTooMuch on a new thread. needRemove limits this to one
     * start per instance.
     */
    private final class RemoveTask extends Thread {
        @Override
        public void run() {
            removeEwalkConfigIfTooMuch();
        }
    }

}
