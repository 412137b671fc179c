/*
 * Runs as the app's background service. It passes each Wi-Fi broadcast to NetworkManager, which
 * reports back through mHandler and access-point listeners, and it routes every event to the state
 * holder that EwalkStater marks as current: LoginedStater while logged in, CmccAutoStater while
 * CMCC_AUTO mode is active, or InactiveStater otherwise. AuthenHelper's login and logout callbacks
 * start and stop a session timer thread, a traffic-counting thread and the foreground
 * notification, and the state listeners pause and resume them. Bound UI components register
 * handlers that receive MSG_TIMING and MSG_TRAFFIC updates. Start intents ask for an exit,
 * CMCC_AUTO activation, a portal connectivity check or a ten-second signal scan, and clearData
 * tears everything down once.
 */
package com.zentezo.g3wlan.client;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cmri.innovation.ewalklib.auth.AuthenPortal;

import com.zentezo.g3wlan.client.authen.AuthenHelper;
import com.zentezo.g3wlan.client.beans.ClientState;
import com.zentezo.g3wlan.client.beans.G3wlanMessage;
import com.zentezo.g3wlan.client.business.PkgUpdateUtils;
import com.zentezo.g3wlan.client.business.TagUtil;
import com.zentezo.g3wlan.client.business.TraceAccess;
import com.zentezo.g3wlan.client.business.WifiNotifyManager;
import com.zentezo.g3wlan.client.hotspotreminder.WifiConnReceiver;
import com.zentezo.g3wlan.client.hotspotupload.HotspotCollector;
import com.zentezo.g3wlan.client.hotspotupload.HotspotUploader;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtector;
import com.zentezo.g3wlan.client.ui.MainActivity;
import com.zentezo.g3wlan.client.update.UpdateWorker;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.util.TrafficStatsUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.AccessPointsChangedListener;
import com.zentezo.g3wlan.client.wifimanager.AccessPointsCounter;
import com.zentezo.g3wlan.client.wifimanager.CmccAutoStater;
import com.zentezo.g3wlan.client.wifimanager.EwalkStateIntefaces;
import com.zentezo.g3wlan.client.wifimanager.EwalkStater;
import com.zentezo.g3wlan.client.wifimanager.InactiveStater;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The timer and traffic start, stop, pause and resume helpers are synchronized on the service.
 * That makes the task fields they replace share one lock with TrafficTask's send block and
 * registTrafficHandler.
 */
@SuppressLint("NewApi")
public class G3WLANService extends Service {

    public static final String EXTRA_KEY_PAGE = "extra_key_page";

    public static final String EXTRA_KEY_RUNSTATE = "extra_key_runState.";

    public static final String ACTION_AUTORUN = "com.zentezo.g3wlan.client.action.AUTO_RUN";

    public static final String START_ACTION = "g3wlan.start.action";

    public static final String ACTION_EWALK_EVENT = "com.zentezo.g3wlan.client.action.EwalkEvent";

    public static final int PRODUCT_SET_DESC_FIELD_NUMBER = 4;

    public static final LogUtils logger = LogUtils.getLogger(G3WLANService.class.getSimpleName());

    private WifiManager mWifiManager;

    private PowerManager.WakeLock mWakeLock = null;

    private PowerManager mPowerManager;

    private IBinder mBinder = new G3ServiceBinder();

    private NetworkManager mNetworkManager;

    private LoginedStater mActiveState;

    private EwalkStater mStater;

    private ActiveListener mActiveListener;

    private AuthenPortal mAuthenPortal;

    private AuthenHelper.AuthenProcessListener mAuthenListener;

    private AuthenHelper mAuthener;

    private BroadcastReceiver mReceiver;

    private AccessPointsListener mApListener;

    private TimeTask mTimerTask;

    private CmccAutoListener mCmccAutoListener;

    private CmccAutoStater mAutoStater;

    private ConnectivityTask mConnectivityTask;

    /**
     * Static flag read by clearData: when it is true at teardown, Wi-Fi is switched off and the
     * flag is reset.
     */
    private static boolean isWifiChange = false;

    /**
     * Static, so it outlives a service instance; in the shown code only clearData resets it to
     * false.
     */
    private static  boolean mAutoEnableWifi = false;

    /**
     * Guards clearData so its teardown runs only once, even though both exit and onDestroy call
     * it.
     */
    private boolean isClearDataBeforeFinish = false;

    public static final String EXIT_ACTION = "g3wlan.exit.action";

    public final static String ACTION_SERVICE_DESTORY = "com.zentezo.g3wlan.client.action.destroy_service";

    /**
     * Action that turns on CMCC_AUTO mode when EXTRA_KEY_EWALKAUTO_ACTIVE is true;
     * EXTRA_CMCC_AUTO_TIME decides whether timing resumes from a saved start time.
     */
    public static final String EWALK_AUTO_ACTIVE = "com.zentezo.g3wlan.client.action.ewalk.auto.state";

    public static final String EXTRA_KEY_EWALKAUTO_ACTIVE = "extra_key_ewalk_active";

    public static final String EXTRA_CMCC_AUTO_TIME = "extra_need_load_time";

    public static final String EXTRA_EWALK_EVENT = "com.zentezo.extra.EwlakEvent";

	/**
	 * Loaded from the is_need_show_order_flowpaks preference in init, with true when the
	 * preference is unset; it is static, so other classes can read it without a service reference.
	 */
	public static boolean isNeedShowOrderFlowPaks = false;

    /**
     * Static page holder shared through getLastPage and setLastPage. Both logout callbacks set
     * loginPage, and clearData sets unKnown.
     */
    private static ClientState mClientState = new ClientState();

    /**
     * Handler registered by a UI component. Both timer threads send MSG_TIMING to it every 500 ms
     * for as long as it is non-null.
     */
    private Handler mTimeHandler;

    /**
     * startId of the latest START_ACTION. It stays Integer.MAX_VALUE until one arrives, so until
     * then every CheckCMCCSignal passes its comparison and calls stopSelfResult.
     */
    private int mCurrStartId = Integer.MAX_VALUE;

    /**
     * Receives MSG_TRAFFIC with the running byte total as a Long; it is replaced only while the
     * service lock is held.
     */
    private Handler mTrafficHandler;

    private TrafficTask mTrafficTask;

    /**
     * health login check.
     */
    private boolean mNeedCheckConnectivity = true;

    /**
     * Static setter. clearData reads this flag to decide whether to switch Wi-Fi off during
     * teardown.
     */
    public static void setWifiChanged(boolean isChange) {
        logger.d("setWifiChanged " + isChange);
        isWifiChange = isChange;
    }

    public static boolean isWifiChanged() {
        return isWifiChange;
    }

    public static void setAutoEnableWifi(boolean isAutoMode) {
        mAutoEnableWifi = isAutoMode;
    }

    public static boolean isAutoEnableWifi() {
        return mAutoEnableWifi;
    }

    /**
     * Replaces the handler that the timer threads read on each tick. Passing null stops the
     * MSG_TIMING messages but leaves the threads running.
     */
    public void registTimeHandler(Handler hanler) {
        mTimeHandler = hanler;
    }

    /**
     * Synchronized with the block in TrafficTask that sends the total, so swapping the handler
     * cannot race a send. A new handler gets the current total at once instead of waiting up to 10
     * s for the next tick. TrafficTask sends the same MSG_TRAFFIC.
     */
    public synchronized void registTrafficHandler(Handler hanler) {
        mTrafficHandler = hanler;
        if (mTrafficTask != null) {
            Message msg = new Message();
            msg.what = G3wlanMessage.MSG_TRAFFIC;
            msg.obj = mTrafficTask.mCurrTotalTraffic;
            mTrafficHandler.sendMessage(msg);
        }
    }

    /**
     * Returned from onBind, so a client bound in the same process can call the service's public
     * and package-private methods directly.
     */
    public class G3ServiceBinder extends Binder {
        public G3WLANService getService() {
            return G3WLANService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Calls init first, then records the app-start tag and trace event.
     */
    @Override
    public void onCreate() {
        logger.d(" G3WlanService onCreate... ");
        logger.d("Current version: " + CommonUtils.getVersionName(this));
        super.onCreate();
        init();

        TagUtil.tagStartApp(this);
        TraceAccess.onEvent(getApplicationContext(), TraceAccess.TraceTag.startApp, "");
    }

    /**
     * Builds the ongoing notification and makes the service foreground under the R.string.iconized
     * id. The icon shows whether a CMCC_AUTO access point is connected, and FLAG_NO_CLEAR stops
     * the user from clearing it. Each stopForeground(true) call in this class removes it.
     */
    private void setForeground() {
        WifiNotifyManager.TimeNotification notification = new WifiNotifyManager.TimeNotification();
        if (mNetworkManager.isEwalkConneced(AccessPoint.APnetType.CMCC_AUTO)) {
            notification.icon = R.drawable.ic_statebar_loaded;
        } else {
            notification.icon = R.drawable.ic_statebar_disable;
        }

        notification.flags |= Notification.FLAG_NO_CLEAR;

        notification.setLatestEventInfo(this, getText(R.string.app_name), "",
                WifiNotifyManager.getPendingIntent(this));

        startForeground(R.string.iconized, notification);
    }

    /**
     * Connects the service to the shared singletons: it adds listeners to LoginedStater,
     * NetworkManager and AuthenHelper, registers the Wi-Fi broadcast receiver and reads one
     * preference. clearData removes the same listeners, so anything added here needs a matching
     * removal there.
     */
    private void init() {
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        mNetworkManager = NetworkManager.getNetworkManager(getApplicationContext());

        mStater = EwalkStater.getStater();

        mAuthenPortal = new AuthenPortal(this);

        mActiveState = LoginedStater.getStater();

        mActiveListener = new ActiveListener();
        mActiveState.addListener(mActiveListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        // Every Wi-Fi broadcast goes to NetworkManager first, which turns it into mHandler
        // messages and access-point updates. A NETWORK_STATE_CHANGED that reaches CONNECTED also
        // triggers hotspot collection when the user_experience preference is true or unset.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    mNetworkManager.onNewBroadcast(intent);

                    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                        NetworkInfo netInfo = intent
                                .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (netInfo != null && netInfo.getDetailedState() == DetailedState.CONNECTED) {

                                if (PreferencesUtils.getPreferenceBoolean(context, "user_experience", true)) {
                                    HotspotCollector.getInstance((G3WlanApplication) getApplicationContext())
                                                     .catchHotsPot();
                                }
                        }
                    }
                }
            }
        };

        // The handler is added before the receiver is registered, so NetworkManager already has a
        // target when the first broadcast arrives.
        mNetworkManager.addHandler(mHandler);

        registerReceiver(mReceiver, intentFilter);

        mApListener = new AccessPointsListener();
        mNetworkManager.addApUpdateListener(mApListener);

        // Handles AuthenHelper's results. Login success and already-online start the session:
        // connected state, a timer from now, traffic counting, foreground, the online flag and an
        // optional wake lock. Logout success and logout failure undo the same steps.
        mAuthenListener = new AuthenHelper.AuthenProcessListener() {

            @Override
            public void onStartLogout(final String ssid) {
                // Tagging runs on a new thread, so the callback returns without waiting for it.
                new Thread() {
                    @Override
                    public void run() {
                        TagUtil.tagLogout(G3WLANService.this, ssid);
                        TraceAccess.onEvent(getApplicationContext(),
                                TraceAccess.TraceTag.logout, "");
                    }
                }.start();
            }

            @Override
            public void onStartLogin(final String loginSsid) {
                new Thread() {
                    @Override
                    public void run() {
                        TagUtil.tagLogin(G3WLANService.this, loginSsid);
                        TraceAccess.onEvent(getApplicationContext(), TraceAccess.TraceTag.login,
                                "");
                    }
                }.start();
            }

            @Override
            public void onLoginSucceed(String loginSsid) {

                mStater.onConnState();

                // The login instant is the current elapsed realtime. startTime does nothing while
                // a TimeTask already exists, so a repeated success keeps the earlier start.
                startTime(loginSsid, SystemClock.elapsedRealtime());

                startTraffic();

                setForeground();

                WifiConnReceiver.setOnlineState(getBaseContext(), true);

               keepScreenBrightIfNeed();
            }

            @Override
            public void onLoginFailed(String result, int resultCode, String ssid) {
            }

            @Override
            public void onLoginCancelling() {
            }

            @Override
            public void onLoginCancelled() {
            }

            @Override
            public void onLogoutSucceed() {
                // Unlike onLogoutFailed, this path also shows a logout toast. Both paths end with
                // the timers stopped, the state inactive and the foreground notification removed.
                setLastPage(ClientState.Page.loginPage);

                mStater.onInactiveState();

                stopTime();

                stopTraffic();

                stopForeground(true);

                WifiConnReceiver.setOnlineState(getBaseContext(), false);

                CommonUtils.showToast(getBaseContext(), R.string.logout_succeed_notifi);

                releaseBrightIfNeed();
            }

            @Override
            public void onLogoutFailed(String result, int resultCode) {
                stopTime();

                stopTraffic();

                mStater.onInactiveState();

                releaseBrightIfNeed();

                setLastPage(ClientState.Page.loginPage);

                stopForeground(true);

                WifiConnReceiver.setOnlineState(getBaseContext(), false);
            }

            // Handled the same way as onLoginSucceed: if no TimeTask exists yet, the session timer
            // counts from this moment.
            @Override
            public void onAlreadyOnline(String ssid) {

                mStater.onConnState();

                startTime(ssid, SystemClock.elapsedRealtime());

                startTraffic();

                setForeground();

                WifiConnReceiver.setOnlineState(getBaseContext(), true);

                keepScreenBrightIfNeed();
            }
        };
        // clearData fetches the same AuthenHelper again to remove this listener before calling
        // AuthenHelper.free.
        mAuthener = AuthenHelper.getAuthener(getApplicationContext());
        mAuthener.addListener(mAuthenListener);


        isNeedShowOrderFlowPaks = PreferencesUtils.getPreferenceBoolean(this,
                "is_need_show_order_flowpaks", true);
    }

    /**
     * Acts only on scan results. While logged in, it reports the ewalk network as lost in two
     * cases: a non-empty scan no longer holds the logged-in access point's type, or
     * AccessPointsCounter decides a run of empty scans is enough. While CMCC_AUTO mode is active,
     * it reports CMCC_AUTO as not found when needed.
     */
    private class AccessPointsListener implements AccessPointsChangedListener {
        private AccessPointsCounter mCounter = new AccessPointsCounter();

        @Override
        public void onAccessPointsUpdate(List<AccessPoint> aps, boolean isScanArrived) {
            if (isScanArrived) {
                if (mStater.isLogined()) {
                    if (aps.size() > 0) {
                        AccessPoint ssid = mAuthener.getLoginAp();
                        if (ssid != null
                                && mNetworkManager.getEwalkAp(ssid.netType) == null) {
                            mActiveState.onFoundStateChanged(false);
                        }

                        // A non-empty scan resets the empty-scan counter, so the count inside
                        // calculate starts again after every scan that found something.
                        mCounter.clearCount();
                    } else if (mCounter.calculate(aps.size())) {
                        mActiveState.onFoundStateChanged(false);
                    }
                } else if (mStater.isEwalkAutoActive()) {
                    AccessPoint activeAp = mNetworkManager.getActiveAp();

                    // Being connected to a CMCC_AUTO access point counts as found even when the
                    // scan lacks one. Not found is reported only when no access point is active or
                    // the active one is of another type.
                    if (mNetworkManager.getCmccAutoAp() == null) {
                        if (activeAp == null) {
                            mAutoStater.onCmccAutoFoundState(false);
                        } else if (activeAp.netType != AccessPoint.APnetType.CMCC_AUTO) {
                            mAutoStater.onCmccAutoFoundState(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes a WifiManager WIFI_STATE_* value to the current state holder. While logged in, online
     * protection stops as soon as Wi-Fi starts disabling, before LoginedStater sees the event.
     */
    private void updateWifiState(int state) {
        if (mStater.isLogined()) {

            if (state == WifiManager.WIFI_STATE_DISABLING) {
                OnlineProtector.getInstance().stopOnlineProtect();
            }

            mActiveState.onNewWifiEvent(state);
        } else if (mStater.isEwalkAutoActive()) {
            mAutoStater.onNewWifiState(state);
        } else if (mStater.isInactive()) {
            InactiveStater.getInstance().onNewWifiState(state);
        }
    }

    /**
     * Forwards only DISCONNECTED and IDLE, and only to the logged-in or CMCC_AUTO holder. Any
     * other state, or a null one, is logged and dropped.
     */
    private void updateNetworkState(DetailedState state) {
        logger.i("Reveice state : " + state);
        if (state != null) {
            switch (state) {
            case DISCONNECTED:
            case IDLE:
                if (mStater.isLogined()) {
                    mActiveState.onNonApNetworkState(state);
                } else if (mStater.isEwalkAutoActive()) {
                    mAutoStater.onNonApNetworkState(state);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Handles a new active access point. When it is a connected CMCC_AUTO or NON_EWALK network,
     * hotspots are uploaded if user_experience allows; the access point then goes to the current
     * state holder.
     */
    private void updateNetworkState(AccessPoint activeAp) {
        if (activeAp != null) {

            if (activeAp.isConnected()) {
                switch (activeAp.netType) {
                    case CMCC_AUTO:
                    case NON_EWALK:
                        if (PreferencesUtils.getPreferenceBoolean(getBaseContext(), "user_experience",
                                true)) {
                            new HotspotUploader(this).upload();
                        }
                        break;
                    default:
                        break;
                }
            }


            if (mStater.isLogined()) {
                // While logged in, a connected CMCC_AUTO access point saves its PEAP account and
                // calls onFinish(1). The FINISHED case in ActiveListener starts CMCC_AUTO mode
                // when getFinishReason() returns 1.
                if (activeAp.netType == AccessPoint.APnetType.CMCC_AUTO && activeAp.isConnected()) {
                    PreferencesUtils.setPreference(getApplicationContext(), "peap_account",
                                                   activeAp.peapAccount);
                    mActiveState.onFinish(1);
                } else {
                    mActiveState.onNewNetworkState(activeAp);
                }
            } else if (mStater.isEwalkAutoActive()) {
                mAutoStater.onNetworkState(activeAp);
            }
        }
    }

    /**
     * Releases and clears the screen wake lock if one is held. With none held it does nothing, so
     * every logout and teardown path can call it without a check.
     */
    private void releaseBrightIfNeed(){
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    
    /**
     * 屏幕显示设置持续亮屏
     */   
    private void keepScreenBrightIfNeed() {    	
        // Reads the screen_brightness default preference, which is false when unset. Any earlier
        // lock is released first, so repeated logins never hold two locks.
        boolean isKeepBright = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("screen_brightness", false);
        if (isKeepBright) {
            logger.d("Setting screen bright is true.");
            releaseBrightIfNeed();
            mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK keeps the screen on, at least dimmed, and ON_AFTER_RELEASE
            // keeps it lit briefly after release. The lock is held until releaseBrightIfNeed runs.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, G3WLANService.class.getSimpleName());
            mWakeLock.acquire();
        } else {
            logger.d("Setting screen bright is false.");
        }
    }

    /**
     * The type of msg.obj depends on msg.what, and each case casts to what its sender puts there.
     * MSG_CONNECTITY_STATE_CHANGED carries the Bundle sent by
     * ConnectivityTask.sendNetworkConnStateMsg.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case G3wlanMessage.MSG_WIFI_STATE_CHANGED:
                updateWifiState(((Integer) msg.obj).intValue());
                break;
            case G3wlanMessage.MSG_SUPP_STATE_CHANGED:
                updateNetworkState((DetailedState) msg.obj);
                break;
            case G3wlanMessage.MSG_NETWORK_STATE_CHANGED:
                updateNetworkState((AccessPoint) msg.obj);
                break;
            case G3wlanMessage.MSG_CONNECTITY_STATE_CHANGED:
                handleConnectityStateChanged(msg);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Handles a ConnectivityTask result. It first allows new check requests again, then drops the
     * result if the network disconnected after the check began or Wi-Fi is off. Only the logged-in
     * state acts on it, either confirming connectivity or prompting for relogin.
     */
    private void handleConnectityStateChanged(Message msg) {
        mNeedCheckConnectivity = true;

        // EWALK_DISCONNECTED sets this flag on the latest task, and checkNetworkConnectivity
        // clears it for every new task. So only a disconnect after the latest check started
        // discards the result.
        if (mConnectivityTask != null && mConnectivityTask.getIsDisconnected()) {
            logger.i("Ignoring connectivity result because the network disconnected.");
            return;
        }

        if (!mWifiManager.isWifiEnabled()) {
            logger.i("Ignoring connectivity result because the wifi closed.");
            return;
        }

        if (mStater.isLogined()) {
            Bundle data = (Bundle) msg.obj;
            if (data != null) {
                boolean isAvtive = data.getBoolean("Connectivity State");
                logger.d("connectity state : " + isAvtive);
                if (isAvtive) {
                    mActiveState.onConnectivityActive();
                } else {
                    mActiveState.onPromptForRelogin();
                }
            }
        }
    }

    /**
     * Maps each LoginedStater state to timer, traffic, online-protection and notification actions.
     * Most passing states freeze the displayed session time and the traffic count, and LOGINED
     * resumes both.
     */
    private class ActiveListener implements EwalkStateIntefaces.ActiveStateListener {
        @Override
        public void onNewActiveState(LoginedStater.LoginedState state) {
            logger.d("New active ewalk state arrived : " + state + ".");
            switch (state) {
            case LOGINED:
                // Resume affects only tasks that exist; a null task, as before any login, is
                // skipped.
                resumeTraffic();

                resumeTime();

                if (mActiveState.getLoginEvent() == 1) {
                    WifiNotifyManager.postNotification(G3WLANService.this, 6);
                }
                break;
            case WLAN_DISABLED:
                OnlineProtector.getInstance().stopOnlineProtect();

                pauseTraffic();
                WifiNotifyManager.postNotification(G3WLANService.this, 1);
                pauseTime();
                break;
            case SCANNING:
                pauseTime();
                break;
            case EWALK_OBTAINING_IP:
                pauseTime();
                break;
            case PROMPT_FOR_RELOGIN:
                pauseTraffic();
                pauseTime();
                break;
            case EWALK_CONNECTION_FAILED:
                pauseTime();
                break;
            case EWALK_UNDISCOVERED:
                OnlineProtector.getInstance().stopOnlineProtect();
                
                pauseTraffic();
                WifiNotifyManager.postNotification(G3WLANService.this, 2);
                pauseTime();
                break;
            case EWALK_DISCONNECTED:
                OnlineProtector.getInstance().stopOnlineProtect();

                pauseTraffic();
                WifiNotifyManager.postNotification(G3WLANService.this, 5);
                pauseTime();
                
                // Marks the running connectivity check as out of date, so
                // handleConnectityStateChanged ignores its result.
                if (mConnectivityTask != null) {
                    mConnectivityTask.setIsDisconnected(true);
                }
                break;
            case NONEWALK_CONNECTED:
                pauseTime();
                pauseTraffic();
               
                OnlineProtector.getInstance().stopOnlineProtect();

                WifiNotifyManager.postNotificationApConn(G3WLANService.this,
                        mActiveState.getActiveAp().ssid, mActiveState.getLoginedSsid());
                break;
            case EWALK_CONNECTED:
                // Starts a new check; its result comes back to handleConnectityStateChanged as
                // MSG_CONNECTITY_STATE_CHANGED.
                checkNetworkConnectivity();
                break;
            case RECOVERING:
                pauseTime();
                pauseTraffic();
                break;
            // FINISHED ends the login session completely. With finish reason 1 it switches to
            // CMCC_AUTO mode through startCmccAuto(false, false), which starts a CMCC_AUTO timer
            // from now and starts traffic counting after a 1 s delay.
            case FINISHED:
                OnlineProtector.getInstance().stopOnlineProtect();

                stopTime();

                stopTraffic();

                stopForeground(true);

                if (mActiveState.getFinishReason() == 1) {
                    WifiNotifyManager.postNotificationApConn(G3WLANService.this,
                            "CMCC", mActiveState.getLoginedSsid());
                    startCmccAuto(false, false);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs the CMCC_AUTO session from CmccAutoStater states. CONNECTED resumes the timer and
     * traffic, states that lose the network pause them and post a notification, and the three EXIT
     * states return to inactive, stop both tasks and release the stater.
     */
    private class CmccAutoListener implements EwalkStateIntefaces.CmccAutoStateListener {
        /**
         * Set once START_EXIT arrives. A DISCONNECTED that follows during the exit then neither
         * pauses again nor posts the disconnection notification; each startCmccAuto creates a new
         * listener with the flag false.
         */
        private boolean mExit = false;

        @Override
        public void onNewCmccAutoState(CmccAutoStater.CmccAutoState state) {
            logger.e("New cmcc auto state : " + state);
            switch (state) {
            case CONNECTED:
                resumeTraffic();
                resumeCmccAutoTime();

                // The package info update runs on the application's executor, not inside this
                // callback.
                G3WlanApplication app = (G3WlanApplication)getApplication();
                app.executeTask(new Runnable() {

                    @Override
                    public void run() {
                        PkgUpdateUtils.updatePkgInfo(G3WLANService.this);
                    }
                });
                break;

            case CMCC_AUTO_NOT_FOUND:
                pauseTraffic();
                pauseCmccAutoTimer();

                WifiNotifyManager.postNotification(G3WLANService.this, 2);
                break;
            case WIFI_DIABLED:
                pauseTraffic();
                pauseCmccAutoTimer();

                WifiNotifyManager.postNotification(G3WLANService.this, 1);
                break;
            case DISCONNECTED:
                if (!mExit) {
                    pauseTraffic();
                    pauseCmccAutoTimer();

                    WifiNotifyManager.postNotification(G3WLANService.this, 5);
                }
                break;
            case NON_CMCC_AUTO_CONNECTION:
                pauseTraffic();
                pauseCmccAutoTimer();

                AccessPoint ap = mNetworkManager.getActiveAp();
                if (ap != null) {
                    WifiNotifyManager.postNotificationApConn(G3WLANService.this, ap.ssid, "CMCC");
                }
                break;
            case EXIT_STATER:
                mStater.onInactiveState();

                // Zeroing the carried total makes the next CMCC_AUTO timer start from zero, unlike
                // EXIT_FROM_NON_EWALK, which keeps it.
                mCmccAutoTotalTime = 0;

                stopTraffic();

                stopCmccAutoTime();

                CmccAutoStater.release();

                stopForeground(true);

                WifiConnReceiver.setOnlineState(getBaseContext(), false);
                break;
            case START_EXIT:
                mExit = true;
                pauseTime();
                pauseCmccAutoTimer();
                break;
            case EXIT_FROM_NON_EWALK:
                mStater.onInactiveState();
                // The elapsed period is saved under the service lock before stopCmccAutoTime
                // discards the task. A later startCmccAutoTime passes it on as lastPeriod, so a
                // timer that showed 90000 ms resumes from 90000 ms. This path leaves the
                // foreground notification and the online flag unchanged.
                synchronized (G3WLANService.this) {
                    if (mCmccAutoTimer != null) {
                        mCmccAutoTotalTime = mCmccAutoTimer.getPeriod();
                    }
                }

                stopTraffic();

                stopCmccAutoTime();

                CmccAutoStater.release();

                break;
            case EXIT_FROM_DISCONNECTED:
                mStater.onInactiveState();

                mCmccAutoTotalTime = 0;

                stopTraffic();

                stopCmccAutoTime();

                CmccAutoStater.release();

                WifiNotifyManager.postNotification(G3WLANService.this, 10);

                stopForeground(true);

                WifiConnReceiver.setOnlineState(getBaseContext(), false);
                break;
            default:
                pauseTraffic();
                pauseCmccAutoTimer();
                break;
            }
        }
    }

    public static ClientState.Page getLastPage() {
        return mClientState.getPage();
    }

    public static void setLastPage(ClientState.Page page) {
        mClientState.setPage(page);
    }

    /**
     * Elapsed CMCC_AUTO time carried into the next CmccAutoTimeTask as its lastPeriod.
     * EXIT_FROM_NON_EWALK sets it, and the other two exits reset it to zero.
     */
    private long mCmccAutoTotalTime = 0;

    /**
     * All timer and traffic helpers take the service lock and skip a null task, so the state
     * callbacks can call them in any order.
     */
    synchronized void pauseCmccAutoTimer() {
        if (mCmccAutoTimer != null) {
            mCmccAutoTimer.pauseTime();
        }
    }

    synchronized void resumeCmccAutoTime() {
        if (mCmccAutoTimer != null) {
            mCmccAutoTimer.resumeTime();
        }
    }

    /**
     * Creates a task only when none exists. A second call keeps the running timer and ignores the
     * new start time.
     */
    synchronized void startCmccAutoTime(long preferenceTime) {
        if (mCmccAutoTimer == null) {
            mCmccAutoTimer = new CmccAutoTimeTask(preferenceTime, mCmccAutoTotalTime);
            mCmccAutoTimer.start();
        }
    }

    /**
     * stopTask only sets a flag; the thread leaves its loop at the next check, after its current
     * 500 ms sleep.
     */
    synchronized void stopCmccAutoTime() {
        if (mCmccAutoTimer != null) {
            mCmccAutoTimer.stopTask();
            mCmccAutoTimer = null;
        }
    }

    /**
     * Calls TimeTask.postTime, which freezes the period the task reports.
     */
    synchronized void pauseTime() {
        if (mTimerTask != null) {
            mTimerTask.postTime();
        }
    }

    synchronized void resumeTime() {
        if (mTimerTask != null) {
            mTimerTask.resumeTime();
        }
    }

    /**
     * Creates and starts a TrafficTask only when none exists, so repeated login or activation
     * callbacks share one counter and one total.
     */
    synchronized void startTraffic() {
        logger.i("Start traffic.");
        if (mTrafficTask == null) {
            mTrafficTask = new TrafficTask();
            mTrafficTask.start();
        }
    }

    synchronized void stopTraffic() {
        logger.i("stop traffic.");
        if (mTrafficTask != null) {
            mTrafficTask.stopTask();
            mTrafficTask = null;
        }
    }

    synchronized void pauseTraffic() {
        logger.i("pause traffic.");
        if (mTrafficTask != null) {
            mTrafficTask.pauseTask();
        }
    }

    synchronized void resumeTraffic() {
        logger.i("resume traffic.");
        if (mTrafficTask != null) {
            mTrafficTask.resumeTask();
        }
    }

    /**
     * loginTime is an elapsedRealtime value. A second call while a TimeTask exists is ignored and
     * keeps the first login time.
     */
    synchronized void startTime(String loginSSID, long loginTime) {
        if (mTimerTask == null) {
            mTimerTask = new TimeTask(loginSSID, loginTime);
            mTimerTask.start();
        }
    }

    synchronized void stopTime() {
        if (mTimerTask != null) {
            mTimerTask.stopTask();
            mTimerTask = null;
        }
    }

    private CmccAutoTimeTask mCmccAutoTimer;

    /**
     * Counts CMCC_AUTO connected time and sends it as MSG_TIMING every 500 ms. The value shown is
     * lastPeriod plus the time elapsed since offsetTime, where offsetTime is startTime moved
     * forward by all paused spans. While paused, the last computed value is reported unchanged.
     */
    private class CmccAutoTimeTask extends Thread {

        private final long startTime;

        private long offsetTime;

        /**
         * Elapsed-realtime instant of the first pause in the current paused span.
         */
        private long pauseTime;

        private long loginedPeriod;

        private long lastPeriod;

        private boolean timeAllow = true;

        /**
         * Sum of all completed paused spans, in ms.
         */
        private long totalIgnroTime = 0;

        private boolean isStop;

        /**
         * startTime is an elapsedRealtime instant, either now or a saved preference value.
         * lastPeriod is time carried over from an earlier task.
         */
        public CmccAutoTimeTask(long startTime, long lastPeriod) {
            this.startTime = startTime;
            this.offsetTime = startTime;
            this.lastPeriod = lastPeriod;
        }

        @Override
        public void run() {

            while (!isStop) {
                if (mTimeHandler != null) {
                    MainActivity.TimeUnit time = new MainActivity.TimeUnit(getTimePeriod());

                    Message msg = new Message();
                    msg.what = G3wlanMessage.MSG_TIMING;
                    msg.obj = time;
                    mTimeHandler.sendMessage(msg);
                }

                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopTask() {
            isStop = true;
        }

        /**
         * Example: start at 10000, pause at 15000, resume at 18000. totalIgnroTime becomes 3000
         * and offsetTime 13000, so at 20000 the period is 7000 plus lastPeriod. A resume without a
         * prior pause leaves the offsets unchanged.
         */
        public void resumeTime() {
            if (timeAllow == false) {
                totalIgnroTime += SystemClock.elapsedRealtime() - pauseTime;
                offsetTime = startTime + totalIgnroTime;
            }

            timeAllow = true;
        }

        /**
         * Only the first of repeated pauses records the instant, so a second pause cannot shorten
         * the span that is skipped.
         */
        public void pauseTime() {
            if (timeAllow) {
                pauseTime = SystemClock.elapsedRealtime();
            }

            timeAllow = false;
        }

        /**
         * A negative difference, such as from a saved start time later than now, is clamped to 0.
         */
        public long getTimePeriod() {
            if (timeAllow) {
                long period = SystemClock.elapsedRealtime() - offsetTime;
                if (period <= 0) {
                    period = 0;
                }

                loginedPeriod = period;
            }

            return loginedPeriod + lastPeriod;
        }

        /**
         * Returns the value getTimePeriod computed last, without reading the clock. While running,
         * it lags by at most one 500 ms tick.
         */
        public long getPeriod() {
            return loginedPeriod + lastPeriod;
        }
    }

    /**
     * Counts logged-in time from loginTime and sends it as MSG_TIMING every 500 ms, and refreshes
     * the time notification through mHandler. Pausing freezes the reported value; after a resume
     * the period is measured from loginTime again, including the paused span.
     */
    private class TimeTask extends Thread {
        private boolean timeAllow = true;

        private boolean isStop;

        private String loginSSID;

        private long loginTime;

        private long loginedPeriod;

        public TimeTask(String loginSSID, long loginTime) {
            this.loginSSID = loginSSID;
            this.loginTime = loginTime;
        }

        @Override
        public void run() {
            while (!isStop) {

                final MainActivity.TimeUnit time = new MainActivity.TimeUnit(getLoginedPeriod());

                if (mTimeHandler != null) {
                    Message msg = new Message();
                    msg.what = G3wlanMessage.MSG_TIMING;
                    msg.obj = time;
                    mTimeHandler.sendMessage(msg);
                }

                // The notification check runs on mHandler's thread and reads isLogined, isStop and
                // timeAllow again there, because they can change between the tick and the post.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStater.isLogined()) {
                            if (!isStop && timeAllow) {
                                // The notification is refreshed only when the TimeUnit's second
                                // field is a multiple of 20, for example 0, 20 or 40. With 500 ms
                                // ticks, this can happen on two ticks in the same second.
                                if (time.second % 20 == 0) {
                                    WifiNotifyManager.postNotificationTime(getBaseContext(),
                                                                           time, loginSSID);
                                }
                            }
                        }

                    }
                });

                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopTask() {
            isStop = true;
        }

        public void resumeTime() {
            timeAllow = true;
        }

        public void postTime() {
            timeAllow = false;
        }

        /**
         * Example: loginTime 5000 and now 65000 give 60000 ms; while paused, the last value
         * computed this way is returned.
         */
        public long getLoginedPeriod() {
            if (timeAllow) {
                long period = SystemClock.elapsedRealtime() - loginTime;
                if (period <= 0) {
                    period = 0;
                }

                loginedPeriod = period;
            }

            return loginedPeriod;
        }
    }

    /**
     * Every 10 s it reads the device-wide sent plus received bytes and adds the growth since the
     * previous reading to mCurrTotalTraffic. Readings taken while paused or just after a pause are
     * skipped. It sends the total as MSG_TRAFFIC and, in CMCC_AUTO mode, refreshes the traffic
     * notification.
     */
    private class TrafficTask extends Thread {

        private boolean isStop = false;

        private boolean isPause = false;

        /**
         * Bytes accumulated since the task started; registTrafficHandler reads it from another
         * thread.
         */
        private long mCurrTotalTraffic = 0;

        /**
         * Last device-wide sent plus received byte count seen; 0 means there is no usable reading
         * yet.
         */
        private long mLastSnapTraffic = 0;

        /**
         * Set while paused, so the first reading after a resume becomes a new baseline and the
         * bytes counted during the pause are left out.
         */
        private boolean isNeedReset = false;

        @Override
        public void run() {

            while (!isStop) {
                long txTraffic = TrafficStatsUtils.getTotalTxBytes();
                long rxTraffic = TrafficStatsUtils.getTotalRxBytes();
                long totalTraffic = txTraffic + rxTraffic;

                logger.d("totalBytes : " + totalTraffic);
                logger.d("mLastSnapTraffic :" + mLastSnapTraffic);

                if (!isPause) {
                    // A reading is used only when both counters are positive; otherwise the
                    // baseline stays as it is.
                    if (txTraffic > 0 && rxTraffic > 0) {
                        // The reading becomes a new baseline without adding anything when there is
                        // no baseline yet, after a pause, or when the counters went down. Example:
                        // a baseline of 1000000 and a reading of 1250000 add 250000; a drop to
                        // 400000 adds nothing and makes 400000 the baseline.
                        if (mLastSnapTraffic == 0 || isNeedReset || totalTraffic < mLastSnapTraffic) {
                            isNeedReset = false;
                        } else {
                            mCurrTotalTraffic += totalTraffic - mLastSnapTraffic;
                        }
                        mLastSnapTraffic = totalTraffic;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mStater.isEwalkAutoActive()) {
                                if (!isStop) {
                                    WifiNotifyManager.postNotificationTraffic(getBaseContext(),
                                                                              mCurrTotalTraffic,
                                                                              "CMCC");
                                }
                            }
                        }
                    });
                } else {
                    // A reset is marked only when a baseline exists, because a zero baseline
                    // already forces a new one.
                    if (mLastSnapTraffic > 0) {
                        isNeedReset = true;
                    }
                }

                // Sent on every cycle, paused or not, so the UI keeps receiving the total even
                // when it has not changed.
                synchronized (G3WLANService.this) {
                    if (mTrafficHandler != null) {
                        Message msg = new Message();
                        msg.what = G3wlanMessage.MSG_TRAFFIC;
                        msg.obj = mCurrTotalTraffic;
                        mTrafficHandler.sendMessage(msg);
                    }
                }
                logger.d("CurrTotalTraffic : " + mCurrTotalTraffic);
                try {
                    // 10 s interval; stopTask takes effect once the current sleep ends.
                    sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void pauseTask() {
            isPause = true;
        }

        public void stopTask() {
            isStop = true;
        }

        public void resumeTask() {
            isPause = false;
        }
    }

    /**
     * Acts on the intent's action. A non-null intent with an empty action exits the process, while
     * a null intent matches nothing and is only logged. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.d("startId " + startId);

        String action = null;

        if (intent != null) {
            action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                exit();
            }
        }

        logger.d(" Start service " + action);

        // Storing this startId lets each CheckCMCCSignal compare its own startId against it before
        // stopping the service.
        if (START_ACTION.equals(action)) {
            mCurrStartId = startId;
        } else if (EXIT_ACTION.equals(action)) {
            exit();
        } else if (EWALK_AUTO_ACTIVE.equals(action)) {
            boolean active = intent.getBooleanExtra(EXTRA_KEY_EWALKAUTO_ACTIVE, false);
            logger.d("Changed cmcc state : " + active);
            if (active) {
                // A true EXTRA_CMCC_AUTO_TIME resumes timing from the saved
                // cmcc_auto_connstion_time preference. Notify is true, so traffic counting starts
                // at once and notification 12 is posted. A false active extra does nothing.
                startCmccAuto(intent.getBooleanExtra(EXTRA_CMCC_AUTO_TIME, false), true);
            }
        } else if ("com.zentezo.g3wlan.action.request_conn".equals(action)) {
            // The request is skipped while a check is pending; handleConnectityStateChanged sets
            // the flag back once the result arrives.
            if (mNeedCheckConnectivity) {
                checkNetworkConnectivity();
            }
        } else if (ACTION_CHECK_CMCC_SIGMAL.equals(action)) {
            // Each request starts its own ten-second scan thread tied to this startId.
            new CheckCMCCSignal(startId).start();
        }

        return START_NOT_STICKY;
    }

    /**
     * clearData runs before the process is killed, so listeners, singletons, notifications and
     * Wi-Fi state are reset even if onDestroy never runs. Its guard keeps the teardown to one run.
     */
    private void exit() {
        clearData();

        stopSelf();

        MobclickAgent.onKillProcess(this);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Switches into CMCC_AUTO mode. It fetches the stater, marks EwalkStater as auto-active,
     * attaches a new CmccAutoListener, starts the timer and traffic counting, and goes foreground.
     * A listener is added on every call, and the start time is ignored if a timer is already
     * running.
     */
    private void startCmccAuto(boolean state, boolean isNotify) {
        mAutoStater = CmccAutoStater.getStater();

        mStater.onEwalkAutoActiveState();

        mCmccAutoListener = new CmccAutoListener();
        mAutoStater.addListener(mCmccAutoListener);

        // When state is true, timing continues from the saved connection time preference, or from
        // now if it is unset. Example: a saved 100000 with now at 160000 shows 60000 ms plus any
        // carried total.
        if (state) {
            startCmccAutoTime(PreferencesUtils.getPreferenceLong(this, "cmcc_auto_connstion_time",
                    SystemClock.elapsedRealtime()));
        } else {
            startCmccAutoTime(SystemClock.elapsedRealtime());
        }

        if (isNotify) {
            startTraffic();
            WifiNotifyManager.postNotification(G3WLANService.this, 12, false);
        } else {
            // 请勿删除
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTraffic();
                }
            }, 1000);

        }

        setForeground();

        WifiConnReceiver.setOnlineState(getBaseContext(), true);
    }

    /**
     * True only when the connected Wi-Fi network id matches one of the configurations
     * WifiConnReceiver returns from getCmccPeapWifiConfig. A network id of -1 means no network and
     * returns false.
     */
    boolean isCmccAutoConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netWorkInfo != null) {
            if (netWorkInfo.getState() == NetworkInfo.State.CONNECTED) {
                WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
                if (wifiinfo != null && wifiinfo.getNetworkId() != -1) {
                    int id = wifiinfo.getNetworkId();
                    for (WifiConfiguration cf : WifiConnReceiver.getCmccPeapWifiConfig(getBaseContext())) {
                        if (cf.networkId == id) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Clears the request flag and replaces mConnectivityTask with a new thread. An older thread
     * that is still running keeps its handler and can still deliver its own result.
     */
    private void checkNetworkConnectivity() {
        mNeedCheckConnectivity = false;

        mConnectivityTask = new ConnectivityTask(mHandler, mAuthenPortal);

        mConnectivityTask.clearDisconnection();

        mConnectivityTask.start();
    }

    /**
     * The broadcast receiver is unregistered only here; clearData, which can run earlier through
     * exit, does not unregister it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.d("onDestroy...");

        unregisterReceiver(mReceiver);

        clearData();
    }

    /**
     * Undoes init and every running session. It removes the listeners, releases the shared
     * singletons, stops all three worker tasks and the wake lock, leaves the foreground and resets
     * the static flags and page. It also switches Wi-Fi off when isWifiChanged is set and
     * broadcasts ACTION_SERVICE_DESTORY. The listener removals come before the singleton releases
     * that drop those instances.
     */
    private void clearData() {
        if (!isClearDataBeforeFinish) {
            isClearDataBeforeFinish = true;

            mActiveState.removeListener(mActiveListener);

            OnlineProtector.getInstance().stopOnlineProtect();

            AuthenHelper.getAuthener(getApplicationContext()).removeListener(mAuthenListener);
            AuthenHelper.free();

            mNetworkManager.removeHandler(mHandler);
            mNetworkManager.removeApUpdateListener(mApListener);

            HotspotCollector.finish();
            NetworkManager.release();
            CmccAutoStater.release();

            stopTime();
            stopCmccAutoTime();
            stopTraffic();
            releaseBrightIfNeed();
            stopForeground(true);

            WifiConnReceiver.setOnlineState(getBaseContext(), false);
            setLastPage(ClientState.Page.unKnown);

            // Turn wifi back off if this app switched it on
            if (isWifiChanged()) {
                setWifiChanged(false);
                mWifiManager.setWifiEnabled(false);
            }

            EwalkStater.free();
            LoginedStater.free();
            setAutoEnableWifi(false);
            MainActivity.reset();

            // Other components can listen for this broadcast to learn that the service is shutting
            // down.
            sendBroadcast(new Intent(ACTION_SERVICE_DESTORY));

            TagUtil.tagEndApp(this);
            WifiNotifyManager.cancelNotification(this);
            UpdateWorker.release();
            TraceAccess.onEvent(getApplicationContext(), TraceAccess.TraceTag.quitApp, "");
        }
    }

    /**
     * Waits 5 s, asks the portal whether the client is online, and posts the answer to the handler
     * as MSG_CONNECTITY_STATE_CHANGED inside a Bundle. Static, so it holds no reference to the
     * service.
     */
    private static class ConnectivityTask extends Thread {
        private Handler mConnHandler;

        private AuthenPortal mAuthen;

        /**
         * Set on the main thread when EWALK_DISCONNECTED arrives, and read there when the result
         * comes in.
         */
        private boolean mIsDisconnected = false;

        public ConnectivityTask(Handler handler, AuthenPortal authen) {
            mConnHandler = handler;
            mAuthen = authen;
        }

        public void setIsDisconnected(boolean isDisconnected) {
            mIsDisconnected = isDisconnected;
        }

        public boolean getIsDisconnected() {
            return mIsDisconnected;
        }

        public void clearDisconnection() {
            mIsDisconnected = false;
        }

        @Override
        public void run() {
            try {
                sleep(5 * 1000);
            } catch (InterruptedException e) {
                logger.i("Connectity thread sleep failed...,exception :", e);
            }

            logger.i("Start check connectivity...");
            // Blocking portal query, run on this thread after the 5 s wait. An interrupted sleep
            // is logged, and the check still runs.
            boolean isOnline = mAuthen.isOnline();
            sendNetworkConnStateMsg(isOnline);
        }

        private void sendNetworkConnStateMsg(boolean isOnline) {
            // obtainMessage takes a pooled Message that already targets the same handler.
            Message msg = mConnHandler.obtainMessage(G3wlanMessage.MSG_CONNECTITY_STATE_CHANGED);
            Bundle data = new Bundle();
            data.putBoolean("Connectivity State", isOnline);
            msg.obj = data;
            mConnHandler.sendMessage(msg);
        }
    }

    /**
     * Action handled by onStartCommand to start a CheckCMCCSignal scan.
     */
    public static final String ACTION_CHECK_CMCC_SIGMAL = "check.cmcc.signal";

    /**
     * Scans every 2 s for 10 s and collects the access points that NetworkManager reports after
     * each scan. It then switches to mHandler's thread, where it unregisters, clears the
     * notify.checking preference and posts a one-time found notification if the average signal is
     * strong enough. It may also stop the service for its startId.
     */
    class CheckCMCCSignal extends Thread implements AccessPointsChangedListener {
        static final int INTERVAL = 2 * 1000;

        static final int CHECK_PERIODS = 10 * 1000;

        private int mcurrTime = 0;

        private List<AccessPoint> mCmccApList = new ArrayList<AccessPoint>();

        private List<AccessPoint> mCmccAutoApList = new ArrayList<AccessPoint>();

        private int mStartId;

        private String cmccType = "";

        CheckCMCCSignal(int startId) {
            mStartId = startId;
            // Registers in the constructor, on the onStartCommand thread, so scan results that
            // arrive before start are collected too.
            mNetworkManager.addApUpdateListener(this);
            // wlantype decides which lists are filled. CMCC-WEB or CMCC fill both the CMCC list
            // and the CMCC_AUTO list; any other value fills only the first list, with the EDU
            // access point.
            cmccType = PreferencesUtils.getStringPreference(G3WLANService.this,
                    "wlantype");
        }

        @Override
        public void run() {
            // INTERVAL 2000 and CHECK_PERIODS 10000 give five scans, at elapsed 0, 2, 4, 6 and 8
            // s, before the result is judged.
            while (mcurrTime < CHECK_PERIODS) {
                mNetworkManager.startScan();
                mcurrTime += INTERVAL;
                try {
                    sleep(INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mNetworkManager.removeApUpdateListener(CheckCMCCSignal.this);
                    PreferencesUtils.setPreference(G3WLANService.this, "notify.checking", false);
                    if (mWifiManager.isWifiEnabled()) {
                        // The plain list is checked first and the CMCC_AUTO list only as a
                        // fallback; either one passing posts the same found notification. With
                        // Wi-Fi off, nothing is posted.
                        if (checkCmcc(mCmccApList)) {
                            postNotify(true);
                        } else if (checkCmcc(mCmccAutoApList)) {
                            postNotify(true);
                        } else {
                            postNotify(false);
                        }
                    }
                    // stopSelfResult stops the service only if mStartId is the newest start
                    // request. Example: with a START_ACTION at id 3 and a check at id 5, 5 < 3 is
                    // false, so the service keeps running.
                    if (mStartId < mCurrStartId) {
                        stopSelfResult(mStartId);
                    }
                }
            });

        }

        /**
         * Averages RSSI over the list; a null entry adds nothing but still counts in the size.
         * Example: -80 and -88 average -84, which passes the -85 threshold, while an empty list
         * always fails.
         */
        boolean checkCmcc(List<AccessPoint> cmccApList) {
            int count = 0;
            float total = 0f;
            for (AccessPoint result : cmccApList) {
                if (result != null) {
                    total += result.getRssi();
                }
            }

            count = cmccApList.size();

            return count > 0 && total / (float) count > -85 ? true : false;
        }

        /**
         * Notifies at most once across runs: the peap.notify.auto.enable flag is set after
         * posting. Nothing is posted while already online or connected to a CMCC PEAP network, and
         * a not-found result does nothing.
         */
        void postNotify(boolean isFound) {
            if (isFound) {
                boolean isHasNotified = PreferencesUtils.getPreferenceBoolean(G3WLANService.this,
                        "peap.notify.auto.enable", false);
                if (!isHasNotified) {
                    if (!WifiConnReceiver.getOnlineState() && !isCmccAutoConnected()) {
                        WifiNotifyManager.postAutoNotification(G3WLANService.this,
                                getString(R.string.cmcc_found_notifi));

                        PreferencesUtils.setPreference(G3WLANService.this,
                                "last.auto.notify.type", 100);
                        PreferencesUtils.setPreference(G3WLANService.this,
                                "peap.notify.auto.enable", true);
                    }
                }
            }
        }

        @Override
        public void onAccessPointsUpdate(List<AccessPoint> aps, boolean isScanArrived) {
            // The same access point can be added after every scan, so each list holds one entry
            // per scan that saw it, and checkCmcc averages over those entries.
            synchronized (this) {
                if (isScanArrived) {
                    if (cmccType.equals("CMCC-WEB") || cmccType.equals("CMCC")) {
                        if (mNetworkManager.getCmccAp() != null) {
                            mCmccApList.add(mNetworkManager.getCmccAp());
                        }

                        if (mNetworkManager.getCmccAutoAp() != null) {
                            mCmccAutoApList.add(mNetworkManager.getCmccAutoAp());
                        }
                    } else {
                        if (mNetworkManager.getCmccEduAp() != null) {
                            mCmccApList.add(mNetworkManager.getCmccEduAp());
                        }
                    }
                }
            }
        }
    }
}
