/*
 * Runs the client's main screen in two modes. While the client is inactive, it shows a login panel
 * with a Wi-Fi list, account and password entry, and login. Once logged in, it shows a connection
 * panel with a timer, traffic, package info and logout. onCreate picks the starting mode from
 * EwalkStater, or hands off to ConnAutoActivity when the auto-authenticating network is already
 * connected. Inactive-mode network messages reach mLoginHandler and InactiveStater, which calls
 * back into onNewInactiveState and updateInactiveStatus. Logged-in events arrive through
 * onNewActiveState and handleActiveStateChanged. Login and logout requests go to AuthenHelper and
 * finish in its listener callbacks, which swap modes with stopLoginState/startConnState or
 * exitConnState/startLoginState. Both state paths are ignored until the flipper's first layout
 * sets mFirstPanelReady, and mLogining and isLogouting hold back UI updates while a request is
 * running.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cmri.innovation.ewalklib.util.AuthLogger;
import cmri.innovation.ewalklib.util.AuthMessages;
import cmri.innovation.ewalklib.util.AuthPreferences;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.admonitor.AdNotifyMonitor;
import com.zentezo.g3wlan.client.authen.AuthenHelper;
import com.zentezo.g3wlan.client.beans.AllPkgInfos;
import com.zentezo.g3wlan.client.beans.ClientState;
import com.zentezo.g3wlan.client.beans.G3wlanMessage;
import com.zentezo.g3wlan.client.beans.RetrievePswResInfo;
import com.zentezo.g3wlan.client.business.FeedbackHelper;
import com.zentezo.g3wlan.client.business.GexinMsg;
import com.zentezo.g3wlan.client.business.MultiAccountManager;
import com.zentezo.g3wlan.client.business.PkgUpdateUtils;
import com.zentezo.g3wlan.client.business.PortalApiAccess;
import com.zentezo.g3wlan.client.business.TagUtil;
import com.zentezo.g3wlan.client.business.TraceAccess;
import com.zentezo.g3wlan.client.hotspotupload.HotspotUploader;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtectSetting;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtector;
import com.zentezo.g3wlan.client.ui.adapter.APListViewAdapter;
import com.zentezo.g3wlan.client.ui.adapter.AutoListAdapter;
import com.zentezo.g3wlan.client.ui.component.ConnTopBar;
import com.zentezo.g3wlan.client.ui.component.CustomViewFlipper;
import com.zentezo.g3wlan.client.ui.component.CustomViewGroup;
import com.zentezo.g3wlan.client.ui.component.OnlineProtectPopups;
import com.zentezo.g3wlan.client.ui.component.RefreshableView;
import com.zentezo.g3wlan.client.ui.component.TabNavigation;
import com.zentezo.g3wlan.client.ui.component.TopBar;
import com.zentezo.g3wlan.client.ui.component.WiFiConfigDialogListener;
import com.zentezo.g3wlan.client.ui.component.WifiConfigDialog;
import com.zentezo.g3wlan.client.update.UpdateWorker;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.util.WiFiConfigUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.AccessPointsChangedListener;
import com.zentezo.g3wlan.client.wifimanager.AccessPointsCounter;
import com.zentezo.g3wlan.client.wifimanager.EwalkStateIntefaces;
import com.zentezo.g3wlan.client.wifimanager.EwalkStater;
import com.zentezo.g3wlan.client.wifimanager.InactiveStater;
import com.zentezo.g3wlan.client.wifimanager.InactiveStater.InactiveState;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater.LoginedState;
import com.stonesun.mandroid.Track;
import com.stonesun.mandroid.recommend.Track4Recommend;

import java.util.List;

public class MainActivity extends BaseConnActivity implements
		AccessPointsChangedListener, EwalkStateIntefaces.InactiveStateListener,
		EwalkStateIntefaces.ActiveStateListener, AuthenHelper.AuthenProcessListener {
	/**
	 * Shared logger for the activity, tagged with the simple class name.
	 */
	public static final LogUtils logger = LogUtils.getLogger(MainActivity.class
			.getSimpleName());

	private View mImgViewHint;
	private ListView mListViewAp;
	private ListView mListViewMenu;
	private Button mExit_btn;
	private Button mLogin_btn;
	private EditText mPasswordEdu;
	private EditText mAccount;
	private CheckBox mRemeberPwd;
	private CheckBox mAutoLogin;
	private Button mRetrievePWD;
	private View mChildConnstate;
	private Button mDisconnectBtn;
	private TextView mConnSateView;
	private TextView mProductSetDesc_text;
	private TextView mPrompt_text;
	private TextView mPrompt_text1;
	private TextView mCurrent_order;
	private TextView mTimer;
	private TextView mTraffic;
	private Button mHideBtn;
	private TextView mAccountText;
	private RefreshableView mRefreshableView;
	private APListViewAdapter mAPListViewAdapter;
	private View mNoWifiView;
	private ImageView mImgViewIcon;
	private TextView mTextViewNetType;
	private EditText mPasswordCmcc;
	private View mCmccPwdLayout;
	private TextView mApplyWlanMethod;
	private CustomViewFlipper mFrameLayout;
	private TopBar mTopbar;
	private ConnTopBar mConnTopbar;
	private ViewGroup mPanelWifi;
	private View mChildLogin;
	private View mBtnWifi;
	private View mBtnMenu;

	/**
	 * Intent action asking the login mode to connect the auto-authenticating network;
	 * setVisibleChildViewIndex, startLoginState and exitConnState act on it.
	 */
	static public final String CONN_ACTION = "com.zentezo.g3wlan.action.conn.peap.ACTOON";
	/**
	 * Intent action asking for a fresh login. startLoginState re-logs in with it, and onNewIntent
	 * leaves the logged-in mode with it when EXTRA_RELOGIN is true.
	 */
	static public final String RELOGIN_ACTION = "com.zentezo.g3wlan.action.RRLOGIN_ACTION";

	private Dialog mLogoutAndExitDalog;
	// 登录
	private boolean mLogining = false;
	/**
	 * Created lazily by showGexinMsg the first time it is needed.
	 */
	private GexinMsg mGexinMsg = null;
	private EwalkStater mEwalkStater;
	private InactiveStater mInactiveStater;
	private LoginedStater mLoginedStater;
	private WifiConfigDialog mWifiDialog;
	/**
	 * Network reported by the OPEN_EWALK_CONNECTED state; the login button and the Enter key log
	 * in against it.
	 */
	private AccessPoint mConnectedEwalk;
	/**
	 * Network type captured by startConnState from getTypeWhileLogin. onAccessPointsUpdate
	 * compares it with "CMCC-WEB" or "CMCC-EDU" to pick which network to reconnect.
	 */
	private String mEwalkType;
	/**
	 * Set by the logged-in top-bar buttons. onAccessPointsUpdate clears it once the matching
	 * network is found and a connect is issued, so it retries on every update until then.
	 */
	private boolean mNeedConnect;
	/**
	 * Set by the 15 second watchdog in connectEwalk when it disconnects an auto network that has
	 * not connected yet.
	 */
	private boolean mDisabledCmccAuto = false;
	/**
	 * Set when connectEwalk starts an auto connection. The failure dialog appears only when this
	 * flag and mDisabledCmccAuto are both set, and both are then cleared.
	 */
	private boolean mResetCmccAuto = false;
	/**
	 * Last auto network passed to connectEwalk; the reconnect button falls back to it when the
	 * manager no longer reports one.
	 */
	private AccessPoint mLastConnAutoAP;
	private AlertDialog mLastCmccAutoDialog;

	// 上次手动刷新的时间，间隔内重复刷新不执行扫描
	private long mLastManualScanTime = -1;
	/**
	 * Set when the guide overlay is shown while the auto network is connected; passed on to the
	 * service in the CMCC_AUTO_CONNECTED case.
	 */
	private boolean mNeedLoadTime = false;
	private WiFiConfigDialogListener mWifiDialogOnClickListener;
	/**
	 * Seeded from the "need_auto_login_first" extra and read by needAutoLogin. cancelAutoLogin
	 * clears it, so it drives at most one automatic login.
	 */
	private boolean mIsNeedAutoLogin = false;
	/**
	 * Counts consecutive empty scan results before the inactive state machine is told there are no
	 * access points.
	 */
	private AccessPointsCounter mApListSizeCounter;
	/**
	 * True from a logout request until its success or failure callback. While set, logged-in state
	 * changes and non-scan list updates are ignored.
	 */
	private boolean isLogouting = false;
	/**
	 * Set by every exit or logout button. onRunLoginedTask then skips the first-login uploads.
	 */
	private boolean isLogoutAndExit = false;

	/**
	 * Result codes checked in onActivityResult; which branch handles each one depends on whether
	 * the client is inactive or logged in.
	 */
	public static final int RESULT_CODE_NEED_CONN_PEAP = -100;
	public static final int RESULT_CODE_NEED_LOGOUT = -10;
	public static final int RESULT_CODE_CMCC_ACCOUNT_CHANGED = -1031;
	public static final String EXTRA_LOGIN_STATE = "Login_state_extra";

	/**
	 * Events passed to exitConnState that choose what happens once the logged-in mode is left.
	 */
	public static final int EVENT_EXIT = 0;
	public static final int EVENT_LOGOUT = 1;
	public static final int EVENT_CMCC_OUT_CONN = 2;
	public static final int EVENT_NEED_CONN_CMCC_AUTO_ON_LOGIN_ACT = 3;
	public static final int EVENT_RELOGIN = 4;
	public static final int EVENT_ACT_DESTORY = 5;

	public static final String EXTRA_RELOGIN = "com.zentezo.extra.needRelogin";

	/**
	 * Dialog ids. showProgressDialog handles only 0. showErrorDialog(int) maps 0 to the
	 * airplane-mode retry prompt, 1 to the enable-WLAN failure and 2 to the relogin prompt.
	 * showAlertDialog handles 5 and 7.
	 */
	public static final int DIALOG_ID_LOGIN_CANCELING = 0;
	public static final int DIALOG_ID_LOGIN_PROGRESS = 1;
	public static final int DIALOG_ID_PRODUCT_RESULT = 2;
	private static final int DIALOG_ID_PROMPT_FOR_RELOGIN = 2;
	private static final int DIALOG_CONNECTED_CMCC_AUTO_ERROR = 5;
	private static final int DIALOG_PROMPT_CONNECT_EWALK = 7;

	/**
	 * Bytes per megabyte (1024 × 1024); refreshTraffic switches from KB to MB above this value.
	 */
	private static final float TRAFFIC_UNIT = 1048576F;
	private static final float TRAFFIC_UNIT_KB = 1024F;

	/**
	 * Message code on mLoginHandler that shows the push message; other code can post it through
	 * the static loginHandler while this screen is on top.
	 */
	public static final int SHOW_GEXIN_MSG = 100;
	/**
	 * Set true in onResume only in inactive mode, and cleared in onPause.
	 */
	public static boolean isActivityOnTop = false;
	/**
	 * Static so the automatic switch to the Wi-Fi list panel happens once per process; reset()
	 * arms it again.
	 */
	private static boolean needChangedPenalId = true;
	/**
	 * Minimum gap in milliseconds between two pull-down refreshes that really start a scan.
	 */
	private static final int INTERVAL_PULL_DOWN_REFRESH = 3000;

	// ---------------------------------- 上网保护相关 ----------------------------------------
	private final int MY_POPUP_X_OFFSET_DP = -143;
	private ImageView mOnlineProtector;
	private PopupWindow mOnlineProtectPopup;
	/**
	 * Marks that the online-protection popup is due but could not show yet because another panel
	 * was visible; panel 1 or the top-bar close button shows it later.
	 */
	private boolean showPopupOnPanelLoginID = false;
	private OnlineProtectSetting.OnlineProtectSttingChangedListener mOnlineProtectSettingListener;
	/**
	 * Set by the flipper's first-layout callback. Both state callbacks do nothing until then, and
	 * the callback replays the current state.
	 */
	private boolean mFirstPanelReady = false;
	/**
	 * Published in onResume and cleared in onPause, so outside code posts to this activity only
	 * while it is in the foreground.
	 */
	public static Handler loginHandler = null;
	/**
	 * Created lazily by uploadErrorLog or saveErrorLog.
	 */
	private FeedbackHelper mFeedbackHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Tracking is set up and the ad-notify observer registered before super.onCreate, then the
		// state singletons are fetched and the UI built.
		Log.d("test", "create mainactivity");
		Track.init(this);
		com.cmcc.mandroid.Track.init(this, CommonUtils.getConfigURL(this, "track_config"));
		com.cmcc.mandroid.Track.setTrackLocation(true, this);
		AdNotifyMonitor adNotifyMonitor = new AdNotifyMonitor(this);
		Track.addMoniterObs(adNotifyMonitor);
		super.onCreate(savedInstanceState);
		logger.e("onCreate..." + this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		mEwalkStater = EwalkStater.getStater();
		AuthenHelper.getAuthener(mAppContext).addListener(this);
		mInactiveStater = InactiveStater.getInstance();
		mLoginedStater = LoginedStater.getStater();
		createUI();
		mWifiDialogOnClickListener = new WiFiConfigDialogListener(
				mNetWorkManager, mAppContext);

		mApListSizeCounter = new AccessPointsCounter();
		// Three start paths: inactive shows the login mode, logged in shows the connection mode,
		// and any other state hands off to ConnAutoActivity if the auto network is known.
		if (mEwalkStater.isInactive()) {
			// connect cmcc auto

			if (mNetWorkManager
					.isEwalkConneced(AccessPoint.APnetType.CMCC_AUTO)
					&& getIntent() != null) {
				// Without the guide overlay the auto connection is taken over at once. With the
				// guide showing, the hand-off waits for the CMCC_AUTO_CONNECTED state after the
				// overlay is gone.
				if (!getIntent().getBooleanExtra("show.guide", false)) {
					cancelAutoLogin();
					AccessPoint cmccAutoAp = mNetWorkManager.getCmccAutoAp();
					if (cmccAutoAp != null) {
						// Marks the first scan as handled, so later instances skip the first-scan
						// connect prompt; startConnAutoActivity then finishes this activity.
						mFristScanResultArrived = true;
						startConnAutoActivity(
								cmccAutoAp.peapAccount == null ? ""
										: cmccAutoAp.peapAccount, true);
					}
				} else {
					// 需要加载时间
					mNeedLoadTime = true;
				}
			}

			// startConnAutoActivity above may already have finished the activity, so the login
			// mode is started only if it has not.
			if (!isFinishing()) {
				// Wi-Fi is switched on automatically once per service flag, and only when the
				// guide is hidden; otherwise dismissing the guide does it.
				if (mImgViewHint.getVisibility() == View.GONE
						&& !G3WLANService.isAutoEnableWifi()) {
					G3WLANService.setAutoEnableWifi(true);
					enableWifiAuto();
				}
				// Read here and consumed when an open network connects, through needAutoLogin in
				// updateInactiveStatus.
				mIsNeedAutoLogin = getIntent().getBooleanExtra(
						"need_auto_login_first", false);
				startLoginState(getIntent());

			}
		} else if (mEwalkStater.isLogined()) {
			// startConnState sets up the connection panel, or moves to the auto state if the
			// logged-in session already finished for reason 1.
			startConnState();
		} else {
			// connect cmcc auto.
			AccessPoint cmccAutoAp = mNetWorkManager.getCmccAutoAp();
			// Neither inactive nor logged in: hand off to ConnAutoActivity only when an auto
			// network exists; otherwise the activity stays on the bare layout.
			if (cmccAutoAp != null) {
				mFristScanResultArrived = true;
				startConnAutoActivity(
						cmccAutoAp.peapAccount == null ? ""
								: cmccAutoAp.peapAccount, true);
			}
		}

		// Runs last so an intent action or the first-run rule can override the panel chosen above.
		setVisibleChildViewIndex();
	}

	private void createUI() {
		// createLoginUI adds the inflated login and connect layouts to the window, so the
		// findViewById lookups in createConnStateUI must come after it.
		setContentView(R.layout.login_frame);
		createLoginUI();
		createConnStateUI();
	}

	/**
	 * 创建connStateUI
	 */
	private void createConnStateUI() {
		mDisconnectBtn = (Button) findViewById(R.id.disconnect_btn);
		mConnSateView = (TextView) findViewById(R.id.connect_state);// 已登录xxx
		// product_order
		mProductSetDesc_text = (TextView) findViewById(R.id.order_left);// 本月剩余流量
		mAccountText = (TextView) findViewById(R.id.account_text);
		mAccountText.setSingleLine();
		mHideBtn = (Button) findViewById(R.id.hide_btn);
		// Sends the user to the home screen instead of finishing, so the session and this activity
		// stay alive.
		mHideBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏程序
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			}
		});

		// Both buttons are disabled against repeat taps. A live LOGINED session is logged out
		// first and then returns to the login panel; any other state leaves the connection mode at
		// once.
		mDisconnectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHideBtn.setEnabled(false);
				mDisconnectBtn.setEnabled(false);
				isLogoutAndExit = true;
				if (mLoginedStater.getCurrentState() == LoginedStater.LoginedState.LOGINED) {
					doLogout(EVENT_LOGOUT);
				} else {
					exitConnState(EVENT_EXIT);
				}
			}
		});
		// 提示1
		mOnlineProtector = (ImageView) findViewById(R.id.online_protector);
		mPrompt_text = (TextView) findViewById(R.id.prompt_text);
		// 提示2
		mPrompt_text1 = (TextView) findViewById(R.id.prompt_text1);
		// 本次资费 的值
		mCurrent_order = (TextView) findViewById(R.id.current_order);
		mTimer = (TextView) findViewById(R.id.timer);

		mTraffic = (TextView) findViewById(R.id.traffic);
	}

	/**
	 * 初始化断开状态
	 */
	private void initConnViewState() {
		// Resets the deferred popup flag; onRunLoginedTask sets it again on a first login.
		showPopupOnPanelLoginID = false;
		// 更新按钮可用性
		mDisconnectBtn.setEnabled(true);
		mHideBtn.setEnabled(true);
		// 更新账号
		String loginAccount = MultiAccountManager
				.getLastLoginedAccount(mAppContext);
		// Shows the last logged-in account saved by MultiAccountManager.
		mAccountText.setText(getString(R.string.account_text, loginAccount));
		mCurrent_order.setText("");
		mProductSetDesc_text.setText("");
		mCurrent_order.setMaxLines(3);
		mProductSetDesc_text.setMaxLines(3);

		// 套餐使用提示用户
		final TextView prompt = (TextView) findViewById(R.id.prompt);
		prompt.setText("");
		// For "CMCC-EDU" the fee text comes from a cached preference. Other types fetch package
		// info asynchronously, and the callback skips work once the activity is finishing.
		String apName = getTypeWhileLogin();
		// 通过缓存获取资费信息
		if ("CMCC-EDU".equals(apName)) {
			String prodDsc = AuthPreferences.getStringPreference(mAppContext,
					"ewalk.product_set_desc");
			mCurrent_order.setText(prodDsc);
		} else {
			getLeftProdInfoAsyn(apName, new Callback() {

				@Override
				public void onSuccess(AllPkgInfos result) {
					if (!isFinishing()) {
						showLeftProdInfo(mCurrent_order, mProductSetDesc_text);
						// The prompt text depends on whether the displayed fee equals the
						// unknown-fee string.
						if (mCurrent_order.getText().equals(
								getString(R.string.set_desc_fee_unknown))) {
							prompt.setText(R.string.pormpt_prod_left_info2);
						} else {
							prompt.setText(R.string.pormpt_prod_left_info1);
						}
					}
				}
			});
		}

		// The protection icon starts hidden when the feature is off. The listener below keeps it
		// in sync, and stopConnState removes that listener.
		mOnlineProtector = (ImageView) findViewById(R.id.online_protector);
		final OnlineProtectSetting onLineProtectSet = OnlineProtectSetting
				.getInstance();
		if (!onLineProtectSet.getOnlineProtectEnable(mAppContext)) {
			mOnlineProtector.setVisibility(View.GONE);
		}

		mOnlineProtectSettingListener = new OnlineProtectSetting.OnlineProtectSttingChangedListener() {

			@Override
			public void onSettingChanged(boolean isEnable) {
				if (isEnable) {
					mOnlineProtector.setVisibility(View.VISIBLE);
				} else {
					mOnlineProtector.setVisibility(View.GONE);
				}
			}
		};
		onLineProtectSet.addListener(mOnlineProtectSettingListener);

		// The top-bar close button runs the same popup and guide-bar checks as switching to panel
		// 1.
		mConnTopbar.setOnCloseListner(new ConnTopBar.OnCloseListener() {

			@Override
			public void onColse() {
				// 关闭按钮触发的操作
				if (mEwalkStater.isLogined()) {
					if (showPopupOnPanelLoginID) {
						showOnlineProtectPopup();
					}

					if (mLoginedStater.getCurrentState() == LoginedState.LOGINED) {
						checkIfNeedShowGuideBar();
					}
				}
			}
		});
	}

	/**
	 * 创建登录panel中view
	 */
	private void createLoginUI() {
		mFrameLayout = (CustomViewFlipper) findViewById(R.id.frameContent);
		ViewGroup container = (ViewGroup) findViewById(R.id.panelCenter);
		// Login and connect layouts share one container; showLoginView and showConnView switch
		// which of them is visible.
		mChildLogin = LayoutInflater.from(this).inflate(R.layout.login, null);
		mChildConnstate = LayoutInflater.from(this).inflate(
				R.layout.connect, null);
		container.addView(mChildLogin);
		container.addView(mChildConnstate);
		CustomViewGroup floatPanelTitle = (CustomViewGroup) findViewById(R.id.CustomViewGroup3);
		// Both top bars are built on the same title view and share the refresh and search
		// listeners; the flipper callback picks which one receives page changes.
		mTopbar = new TopBar(floatPanelTitle, mAppContext);
		mConnTopbar = new ConnTopBar(floatPanelTitle, mAppContext);
		View.OnClickListener refreshBtnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a scan and moves the inactive state machine to SCANNING.
				mWifiManager.startScan();
				mInactiveStater.onScanning();
			}
		};
		mTopbar.setRefreshBtnListener(refreshBtnListener);
		mConnTopbar.setRefreshBtnListener(refreshBtnListener);
		View.OnClickListener searchBtnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Intent(MainActivity.this, HotspotActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(new Intent(MainActivity.this, HotspotActivity.class));
			}
		};
		mTopbar.setSearchBtnListener(searchBtnListener);
		mConnTopbar.setSearchBtnListener(searchBtnListener);
		
		// The list starts hidden behind the no-Wi-Fi view; the first non-empty scan in
		// onAccessPointsUpdate reveals it.
		mListViewAp = (ListView) findViewById(R.id.listViewAP);
		mListViewMenu = (ListView) findViewById(R.id.listViewMenu);
		mNoWifiView = findViewById(R.id.noWifi);
		mImgViewIcon = (ImageView) findViewById(R.id.ImageView01);
		mImgViewIcon.setImageResource(R.drawable.icon_wifi);
		mNoWifiView.setVisibility(View.VISIBLE);
		mListViewAp.setVisibility(View.GONE);
		mTextViewNetType = (TextView) findViewById(R.id.user_type);
		mPasswordCmcc = (EditText) findViewById(R.id.input_password_cmcc);
		mCmccPwdLayout = findViewById(R.id.cmcc_pwd_layout);
		mPanelWifi = (ViewGroup) findViewById(R.id.CustomViewGroup2);
		bindListViewMenu(mListViewMenu);
		bindListViewAP();

		// panel切换
		mBtnWifi = findViewById(R.id.btnWifi);
		mBtnMenu = findViewById(R.id.btnMenu);
		final TextView titleView = (TextView) findViewById(R.id.title);
		final TabNavigation navi = (TabNavigation) findViewById(R.id.tabNavi);
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFrameLayout.showChildView(1);
			}
		});
		mBtnWifi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFrameLayout.showChildView(2);
			}
		});

		mBtnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFrameLayout.showChildView(0);
			}
		});
		// Moves the tab indicator under the matching control and runs the mode-specific work for
		// the new page.
		mFrameLayout.setOnVisibleViewListener(new CustomViewFlipper.OnVisileViewListener() {

			@Override
			public void onChange(int index) {
				// 传入切换当前视图
				if (mEwalkStater.isInactive()) {
					mTopbar.onPageIdexChanged(index);
				} else {
					mConnTopbar.onPageIdexChanged(index);
				}

				switch (index) {
				// Leaving for the menu stops scanning in inactive mode and hides the protection
				// popup when logged in.
				case 0: {
					Rect rect = new Rect();
					mBtnMenu.getGlobalVisibleRect(rect);
					navi.moveTo(rect.centerX());

					if (mEwalkStater.isInactive()) {
						mNetWorkManager.stopScan();
					} else if (mEwalkStater.isLogined()) {
						dismissPopup();
					}
					break;
				}
				// 登录或连接状态
				case 1: {
					Rect rect = new Rect();
					titleView.getGlobalVisibleRect(rect);
					navi.moveTo(rect.centerX());
					if (mEwalkStater.isInactive()) {
						mNetWorkManager.stopScan();

						if (mAutoLoginAp != null && mAutoLogin.isChecked()) {
							// 已选择CMCC,EDU账号登录
							if (mAutoLoginAp.isLoginAble()
									&& mAutoLoginAp.isConnected()) {
								doLogin(false, false, mAutoLoginAp);
								mAutoLoginAp = null;
							}
						}
					} else if (mEwalkStater.isLogined()) {
						if (showPopupOnPanelLoginID) {
							showOnlineProtectPopup();
						}
						if (mLoginedStater.getCurrentState() == LoginedState.LOGINED) {
							checkIfNeedShowGuideBar();
						}
					}
					break;
				}
				// Showing the Wi-Fi list starts a new scan while inactive.
				case 2: {
					Rect rect = new Rect();
					mBtnWifi.getGlobalVisibleRect(rect);
					navi.moveTo(rect.centerX());
					if (mEwalkStater.isInactive()) {
						// 重新扫描
						mNetWorkManager.startScan();
					}
					break;
				}
				default:
					break;
				}
			}
		});

		// 登录activity
		mLogin_btn = (Button) findViewById(R.id.btn_login);
		// Logs in against mConnectedEwalk; the button stays disabled until an open network reports
		// connected.
		mLogin_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogin(false, false, mConnectedEwalk);
			}
		});

		mLogin_btn.setEnabled(false);
		mExit_btn = (Button) findViewById(R.id.btn_exit);

		mAccount = (EditText) findViewById(R.id.input_phone);

		mPasswordEdu = (EditText) findViewById(R.id.input_password);
		// Limits the account entry to 35 characters.
		mAccount.setFilters(new InputFilter[] { new InputFilter.LengthFilter(35) });

		// 登录后隐藏软键盘
		final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Enter hides the keyboard and logs in only while the login button is enabled. Once a
		// request starts, doLogin disables the button and sets mLogining, so a repeated Enter
		// event does nothing more.
		mPasswordEdu.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					inputManager.hideSoftInputFromWindow(
							mPasswordEdu.getWindowToken(), 0);

					if (mLogin_btn.isEnabled()) {
						doLogin(false, false, mConnectedEwalk);
					}
					handled = true;
				}
				return handled;
			}
		});
		mPasswordCmcc.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					inputManager.hideSoftInputFromWindow(
							mPasswordCmcc.getWindowToken(), 0);

					if (mLogin_btn.isEnabled()) {
						doLogin(false, false, mConnectedEwalk);
					}
					handled = true;
				}
				return handled;
			}
		});

		// The two checkboxes are coupled by the listeners below: auto-login ticked implies
		// remember-password ticked.
		mRemeberPwd = (CheckBox) findViewById(R.id.check_remeber_pwd);
		mAutoLogin = (CheckBox) findViewById(R.id.check_auto_login);
		mApplyWlanMethod = (TextView) findViewById(R.id.wlan_apply_method);
		// The label is underlined through HTML so it reads as a link to the package/SMS screen.
		mApplyWlanMethod.setText(Html.fromHtml("<u>"
				+ getString(R.string.label_get_user_acc_psw) + "</u>"));
		mApplyWlanMethod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 进入PkgSmsActivity
				Intent intent = new Intent(MainActivity.this,
						PkgSmsActivity.class);
				intent.putExtra("jumpTag", "label_get_user_acc_psw");
				startActivity(intent);
			}
		});
		mRetrievePWD = (Button) findViewById(R.id.btnForgetPsw);
		// Closes any open alert first and always asks for password retrieval on the "CMCC-WEB"
		// type, using the typed account.
		mRetrievePWD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLastAlertDlg != null) {
					mLastAlertDlg.dismiss();
				}
				String account = mAccount.getEditableText().toString();
				retrievePsw(account, "CMCC-WEB");
			}
		});
		// Ignored while a login is in progress; otherwise disables both buttons and exits the app.
		mExit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mLogining) {
					mLogin_btn.setEnabled(false);
					mExit_btn.setEnabled(false);
					exit();
				}
			}
		});
		// 记住密码
		mRemeberPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					mAutoLogin.setChecked(isChecked);
				}
			}
		});

		// 自动登录
		mAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// 但自动认证被勾选时,设置为勾选记住密码
				if (isChecked) {
					mRemeberPwd.setChecked(isChecked);
				}
			}
		});

		// Fires once the flipper is laid out. State changes before that were dropped, so the
		// current logged-in or inactive state is replayed here.
		CustomViewFlipper.OnFirstLayoutFinishedListener layoutListener = new CustomViewFlipper.OnFirstLayoutFinishedListener() {

			@Override
			public void finished() {
				mFirstPanelReady = true;
				if (mEwalkStater.isLogined()) {
					handleActiveStateChanged(mLoginedStater.getCurrentState());
				} else if (mEwalkStater.isInactive()) {
					if (mImgViewHint.getVisibility() == View.GONE) {
						// Posted to the handler so the inactive replay runs after the current
						// layout pass; skipped while the guide overlay is up.
						mLoginHandler.post(new Runnable() {

							@Override
							public void run() {
								onNewInactiveState(
										mInactiveStater.getCurrentState(),
										mInactiveStater.getActiveAp());
							}
						});
					}
				}
				// With the guide overlay showing, the list listener is added when the overlay is
				// dismissed instead.
				if (mImgViewHint.getVisibility() == View.GONE) {
					mNetWorkManager.addApUpdateListener(MainActivity.this);
				}
			}
		};

		mTopbar.setOnFirstlayoutFinishedListener(layoutListener);
		mImgViewHint = findViewById(R.id.viewHint);
		Intent intent = getIntent();
		if (intent != null) {
			// The "show.guide" extra decides whether the overlay starts visible; with no intent
			// the layout default stays.
			if (intent.getBooleanExtra("show.guide", false)) {
				mImgViewHint.setVisibility(View.VISIBLE);
			} else {
				mImgViewHint.setVisibility(View.GONE);
			}
		}

		// Throttles pull-to-refresh. The timestamp is updated on every pull, even throttled ones.
		// Example: pulls at 0 ms and 2000 ms scan only at 0, and the second just ends its spinner
		// after 1 s; a pull at 5500 ms scans again.
		mRefreshableView = (RefreshableView) findViewById(R.id.refresh_root);
		mRefreshableView.setRefreshListener(new RefreshableView.RefreshListener() {
			@Override
			public void onRefresh(RefreshableView view) {
				long currTime = SystemClock.elapsedRealtime();
				if (mLastManualScanTime == -1
						|| (currTime - mLastManualScanTime) > INTERVAL_PULL_DOWN_REFRESH) {
					mWifiManager.startScan();
					logger.d("start scan manually.");
				} else {
					mLoginHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mAPListViewAdapter.notifyRefreshingCompleted();
							mAPListViewAdapter.notifyDataSetChanged();
						}
					}, 1000);

				}
				mLastManualScanTime = currTime;
			}
		});
		// Ends the pull spinner when the adapter finishes or fails its refresh.
		mAPListViewAdapter.setAutoRefreshingListener(new AutoListAdapter.AutoRefreshingListener() {
			@Override
			public void onRefresh(boolean first) {
			}

			@Override
			public void onRefreshCompleted() {
				if (mRefreshableView.refreshing()) {
					mRefreshableView.finishRefresh();
				}
			}

			@Override
			public void onRefreshFailed() {
				onRefreshCompleted();
			}
		});

		// Hidden until the first scan with at least one result.
		mRefreshableView.setVisibility(View.GONE);

		// Fills the account fields last, once the type label and password views have been looked
		// up.
		initUserInfos();
	}

	/**
	 * Maps supplicant state: DISCONNECTED and IDLE go to the inactive state machine (with no
	 * network for DISCONNECTED); any other state only disables login.
	 */
	protected void updateBaseNetworkState(DetailedState baseState) {
		logger.d("base network status changed : " + baseState);
		if (baseState != null) {
			switch (baseState) {
			case DISCONNECTED:
				mInactiveStater.onDisconnected(null);
				break;
			case IDLE:
				mInactiveStater.onIdle();
				break;
			default:
				mLogin_btn.setEnabled(false);
				break;
			}
		}
	}

	/**
	 * Translates a network state change into an inactive-state event. activeAp must be non-null.
	 * CONNECTED is split by network type into open, auto-authenticating and other.
	 */
	protected void updateNetworkState(AccessPoint activeAp) {
		if (mWifiManager.isWifiEnabled()) {
			DetailedState state = activeAp.getState();

			if (state != null) {
				switch (state) {
				case DISCONNECTED:
					mInactiveStater.onDisconnected(activeAp);
					break;
				case CONNECTING:
				case OBTAINING_IPADDR:
					mInactiveStater.onConnecting(activeAp);
					break;
				case CONNECTED:
					if (activeAp.netType == AccessPoint.APnetType.CMCC
							|| activeAp.netType == AccessPoint.APnetType.CMCC_EDU) {
						mInactiveStater.onOpenEwalkConnected(activeAp);
					} else if (activeAp.netType == AccessPoint.APnetType.CMCC_AUTO) {
						mInactiveStater.onCmccAutoConnected(activeAp);
					} else {
						mInactiveStater.onNonEwalkConnected(activeAp);
					}
					break;
				case FAILED:
				case SUSPENDED:
				case BLOCKED:
					mInactiveStater.onConnectionFailed(activeAp);
					break;
				default:
					mLogin_btn.setEnabled(false);
					break;
				}
			} else {
				logger.d("Can not update network state because state is null");
			}
		} else {
			logger.d("Can not update network state because WiFi disable.");
		}
	}

	/**
	 * 更新UI状态为wlan 未启用
	 */
	private void refreshUI2WlanDisabled() {
		mExit_btn.setEnabled(true);
		mLogin_btn.setEnabled(false);
		mNoWifiView.setVisibility(View.VISIBLE);
		mImgViewIcon.setImageResource(R.drawable.icon_no_wifi);
		if (mRefreshableView.refreshing()) {
			mRefreshableView.finishRefresh();
			mAPListViewAdapter.notifyRefreshingCompleted();
			mAPListViewAdapter.notifyDataSetChanged();
		}
		mRefreshableView.setVisibility(View.GONE);
	}

	/**
	 * Handles only the canceling dialog; it is shown with Integer.MIN_VALUE and no button
	 * listener.
	 */
	private void showProgressDialog(int dialogId) {
		switch (dialogId) {
		case DIALOG_ID_LOGIN_CANCELING:
			mDialogManager.showSimpleProgressDialog(R.string.cancel_login,
					Integer.MIN_VALUE, null);
			break;

		default:
			break;
		}
	}

	private void disMissProgressDialog() {
		// Skipped once the activity is finishing.
		if (!isFinishing()) {
			mDialogManager.disMissSimpleProgressDialog();
		}
	}

	/**
	 * True only if the startup auto-login flag is set, the network is CONNECTED and is the
	 * preferred type, the activity is not paused, auto-login is ticked, and both the account and
	 * the visible password field are non-empty.
	 */
	private boolean needAutoLogin(AccessPoint connAp) {
		String acccount, pwd;
		if (mIsNeedAutoLogin && connAp != null) {
			DetailedState connectState = connAp.getState();
			if (connectState == DetailedState.CONNECTED
					&& mNetWorkManager.isPriorNetwork(connAp.netType) && !mOnPause) {
				if (mAutoLogin.isChecked()) {
					if (mCmccPwdLayout.getVisibility() == View.VISIBLE) {
						pwd = mPasswordCmcc.getText().toString();
					} else {
						pwd = mPasswordEdu.getText().toString();
					}
					acccount = mAccount.getText().toString();
					if (!TextUtils.isEmpty(acccount)
							&& !TextUtils.isEmpty(pwd)) {
						logger.d("do auto-login");
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 初始化记录的用户信息
	 */
	private void initUserInfos() {
		// Restores the last network type (default "CMCC-WEB") and the saved account, password and
		// checkboxes for that type. Anything other than "CMCC-WEB" uses the EDU fields and layout.
		String netType = PreferencesUtils.getStringPreference(mAppContext,
				"pref_last_netType", "CMCC-WEB");
		mTextViewNetType.setText(netType);
		if ("CMCC-WEB".equals(netType)) {
			mAccount.setText(MultiAccountManager.getCmccAccount(mAppContext));
			boolean remeberCmccPwd = MultiAccountManager
					.getIsRememberCmccPwd(mAppContext);
			mRemeberPwd.setChecked(remeberCmccPwd);
			if (remeberCmccPwd) {
				mPasswordCmcc.setText(MultiAccountManager
						.getCmccPwd(mAppContext));
			}
			mAutoLogin.setChecked(MultiAccountManager
					.getIsAutoLoginCmcc(mAppContext));
			showCmccLayout();
		} else {
			mAccount.setText(MultiAccountManager.getEduAccount(mAppContext));
			boolean remeberEduPwd = MultiAccountManager
					.getIsRememberEduPwd(mAppContext);
			mRemeberPwd.setChecked(remeberEduPwd);
			if (remeberEduPwd) {
				mPasswordEdu.setText(MultiAccountManager
						.getEduPwd(mAppContext));
			}
			mAutoLogin.setChecked(MultiAccountManager
					.getIsAutoLoginEdu(mAppContext));
			showCmccEduLayout();
		}
	}

	/**
	 * 设置当前的网络类型到界面和缓存
	 * 
	 * @param netType
	 *            SSID名称
	 */
	private void reSetNetTypeStrAndAccount(String netType) {
		// Works only when the type changes. The fields of the previous type are saved before being
		// overwritten, and any type other than "CMCC-WEB" is handled as EDU.
		String currentNetType = mTextViewNetType.getText().toString();
		if (!currentNetType.equals(netType)) {
			mTextViewNetType.setText(netType);
			if ("CMCC-WEB".equals(netType)) {
				saveEduUserInfos();
				// A one-shot toast armed by promptMultiAccountIfNeed after a login on the other
				// type.
				if (MultiAccountManager.isNeedPromptRememberCmccAccount(mAppContext)) {
					MultiAccountManager.setPromptRememberCmccAccount(mAppContext,
							false);
					Toast.makeText(
							this,
							getString(R.string.prompt_ewalk_account_changed_succeed,
									"CMCC-WEB"),
							Toast.LENGTH_LONG).show();
				}
				String cmccAccount = MultiAccountManager
						.getCmccAccount(mAppContext);
				// Once the imported flag is set, the stored account is shown as it is. Before
				// that, an empty account for this type is filled once from the other type's
				// account. Example: EDU "x", CMCC empty, switch to CMCC-WEB → CMCC becomes "x" and
				// the flag is set.
				if (MultiAccountManager.isImportedAccount(mAppContext)) {
					showAccount(cmccAccount);
				} else {
					if (TextUtils.isEmpty(cmccAccount)) {
						String eduAccount = MultiAccountManager
								.getEduAccount(mAppContext);
						if (!TextUtils.isEmpty(eduAccount)) {
							MultiAccountManager.setCmccAccount(mAppContext,
									eduAccount);
							MultiAccountManager.setImportedAccount(
									mAppContext, true);
							showAccount(eduAccount);
						}
					}
				}
				mPasswordCmcc.setText(MultiAccountManager
						.getCmccPwd(mAppContext));
				mRemeberPwd.setChecked(MultiAccountManager
						.getIsRememberCmccPwd(mAppContext));
				mAutoLogin.setChecked(MultiAccountManager
						.getIsAutoLoginCmcc(mAppContext));
				showCmccLayout();
			} else {
				saveCmccUserInfos();
				if (MultiAccountManager.isNeedPromptRememberEduAccount(mAppContext)) {
					MultiAccountManager.setPromptRememberEduAccount(mAppContext,
							false);
					Toast.makeText(
							this,
							getString(R.string.prompt_ewalk_account_changed_succeed,
									"CMCC-EDU"),
							Toast.LENGTH_LONG).show();
				}
				String eduAccount = MultiAccountManager
						.getEduAccount(mAppContext);
				if (MultiAccountManager.isImportedAccount(mAppContext)) {
					showAccount(eduAccount);
				} else {
					if (TextUtils.isEmpty(eduAccount)) {
						String cmccAccount = MultiAccountManager
								.getCmccAccount(mAppContext);
						if (!TextUtils.isEmpty(cmccAccount)) {
							MultiAccountManager.setEduAccount(mAppContext,
									cmccAccount);
							MultiAccountManager.setImportedAccount(
									mAppContext, true);
							showAccount(cmccAccount);
						}
					}
				}
				mPasswordEdu.setText(MultiAccountManager.getEduPwd(mAppContext));
				mRemeberPwd.setChecked(MultiAccountManager
						.getIsRememberEduPwd(mAppContext));
				mAutoLogin.setChecked(MultiAccountManager
						.getIsAutoLoginEdu(mAppContext));
				showCmccEduLayout();
			}
		}
	}

	/**
	 * Clears and appends rather than calling setText, which leaves the cursor at the end of the
	 * account.
	 */
	private void showAccount(String newAccount) {
		mAccount.getEditableText().clear();
		mAccount.append(newAccount);
	}

	/**
	 * 保存CMCC用户信息到本地配置中
	 */
	private void saveCmccUserInfos() {
		// The password is stored only when remember is ticked; otherwise an empty string replaces
		// it.
		MultiAccountManager.saveCmccAcountAndPwd(mAppContext,
				mAccount.getText().toString(),
				(mRemeberPwd.isChecked() ? mPasswordCmcc.getText().toString()
						: ""));
		MultiAccountManager.setRememberCmccPwd(mAppContext,
				mRemeberPwd.isChecked());
		MultiAccountManager.setIsAutoLoginCmcc(mAppContext,
				mAutoLogin.isChecked());
	}

	/**
	 * 保存EDU用户信息到本地配置中
	 */
	private void saveEduUserInfos() {
		MultiAccountManager.saveEduAcountAndPwd(mAppContext,
				mAccount.getText().toString(),
				(mRemeberPwd.isChecked() ? mPasswordEdu.getText().toString()
						: ""));
		MultiAccountManager.setRememberEduPwd(mAppContext,
				mRemeberPwd.isChecked());
		MultiAccountManager
				.setIsAutoLoginEdu(mAppContext, mAutoLogin.isChecked());
	}

	/**
	 * 显示CMCC输入面板
	 */
	private void showCmccLayout() {
		// Which password field is visible is how savePreferences, doLogin, needAutoLogin and
		// updateOldVersionUserInfo tell the current type.
		mPasswordEdu.setVisibility(View.GONE);
		mCmccPwdLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示CMCC-EDU输入面板
	 */
	private void showCmccEduLayout() {
		mCmccPwdLayout.setVisibility(View.GONE);
		mPasswordEdu.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the guide overlay is visible every touch is consumed. Lifting the finger dismisses
		// it and does the same setup as onBackPressed.
		boolean handled = true;

		if (mImgViewHint.getVisibility() == View.VISIBLE) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				// The list panel is shown when the auto network is preferred or no preferred
				// network is set.
				if (mNetWorkManager.isPriorNetwork(AccessPoint.APnetType.CMCC_AUTO)
						|| !mNetWorkManager.hasPriorNetwork()) {
					mFrameLayout.showChildView(2);
				}
				mImgViewHint.setVisibility(View.GONE);
				if (mEwalkStater.isInactive()) {
					mInactiveStater.setInactiveStateListener(this);
					mNetWorkManager.addApUpdateListener(this);
					if (!G3WLANService.isAutoEnableWifi()) {
						G3WLANService.setAutoEnableWifi(true);
						enableWifiAuto();
					}
				}
				// 点击后激活个信信息推送
				showGexinMsg();
			}
		} else {
			handled = super.dispatchTouchEvent(ev);
		}

		return handled;
	}

	/**
	 * Acts only when Wi-Fi is disabled or disabling. In airplane mode it just explains why; a
	 * refused enable is reported to the state machine, and success is flagged to the service.
	 */
	private void enableWifiAuto() {
		// 自动启动Wifi，先判断状态
		int wifiSate = mWifiManager.getWifiState();
		if (wifiSate != WifiManager.WIFI_STATE_ENABLED
				&& wifiSate != WifiManager.WIFI_STATE_ENABLING
				&& wifiSate != WifiManager.WIFI_STATE_UNKNOWN) {
			if (PhoneStateUtils.checkAirplaneMode(mAppContext)) {
				mLastAlertDlg = new AlertDialog.Builder(this).setTitle(R.string.app_name)
						.setMessage(
								getString(R.string.msg_airplane_mode_on,
										getString(R.string.enable_wlan)))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).setOnKeyListener(new DialogInterface.OnKeyListener() {
							// 屏蔽搜索键
							public boolean onKey(DialogInterface dialog, int keyCode,
									KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_SEARCH) {
									return true;
								} else {
									return false;
								}
							}
						}).show();

			} else {
				logger.d("auto enable wifi ");
				if (!mWifiManager.setWifiEnabled(true)) {
					mInactiveStater.onWifiEnabledFailed();
				} else {
					G3WLANService.setWifiChanged(true);
				}
			}
		}
	}

	/**
	 * Set when the push message dialog shows. The next tapped-network auto-login is skipped once
	 * and the flag cleared.
	 */
	private boolean isGxinMsgShow = false;

	/**
	 * Never shown over the guide overlay or during a login. A shown message cancels startup
	 * auto-login, and any exception from GexinMsg is logged and dropped.
	 */
	private void showGexinMsg() {
		if (mImgViewHint.getVisibility() != View.VISIBLE && !mLogining) {
			try {
				if (mGexinMsg == null) {
					mGexinMsg = new GexinMsg(this, this);
				}
				isGxinMsgShow = mGexinMsg.show();
				if (isGxinMsgShow) {
					cancelAutoLogin();
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.e("Gexin initial error!");
			}
		}
	}

	/**
	 * Set in onPause and cleared in onResume only in inactive mode; needAutoLogin refuses while it
	 * is set.
	 */
	private boolean mOnPause = false;

	@Override
	protected void onPause() {
		// Withdraws the published handler, stops scanning, and saves the login fields if still
		// inactive.
		super.onPause();
		Track.onPause(this);
		Log.d("test", "Mainactivity on onPause...");
		isActivityOnTop = false;
		loginHandler = null;
		mOnPause = true;
		mNetWorkManager.stopScan();
		if (mEwalkStater.isInactive()) {
			savePreferences();
		}
	}

	@Override
	protected void onStop() {
		logger.d("onStop!");
		if (mEwalkStater.isInactive()) {
			isActivityOnTop = false;
		}
		super.onStop();
	}

	/**
	 * Opens the PEAP setup guide; its result comes back in onActivityResult as the config-ok or
	 * need-connect codes.
	 */
	private void startPeapGuideActivity() {
		Intent intent = new Intent(MainActivity.this,
				PeapAuthGuideActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * start wlan state.
	 */
	private void startConnState() {
		// A finished session does not build the panel: reason 1 moves to the auto-state activity,
		// and any other reason leaves the screen as is.
		if (mLoginedStater.getCurrentState() == LoginedState.FINISHED) {
			if (mLoginedStater.getFinishReason() == 1) {
				exitConnState(EVENT_CMCC_OUT_CONN);
			}
		} else {
			mEwalkStater.onConnState();
			G3WLANService.setLastPage(ClientState.Page.connStatePage);

			// 获取登录的network type
			mEwalkType = getTypeWhileLogin();
			initConnViewState();

			// The listener, the conn handler and the protection listener added here are removed
			// again in stopConnState.
			mLoginedStater.addListener(this);
			// 注册处理定时器消息
			registerTimeHandler();
			// 注册处理流量消息
			registerTrafficHandler();

			mNetWorkManager.addHandler(mConnHandler);
			PreferencesUtils.setPreference(mAppContext, "show.set.first.net",
					false);
			showConnView();
			setMenuExitText(getString(R.string.menu_exit_logout));
			promptMultiAccountIfNeed();
			mFrameLayout.setVisibleChildView(1);
		}
	}

	/**
	 * Saves the PEAP account (empty if null), tells the service to enter the auto state, starts
	 * ConnAutoActivity, and finishes this activity.
	 */
	private void startConnAutoActivity(String peapAccount, boolean needLoadTime) {
		PreferencesUtils.setPreference(mAppContext,
				"peap_account", peapAccount);
		G3WLANService.setLastPage(ClientState.Page.connAutoStatePage);
		Intent seviceIntent = new Intent(this, G3WLANService.class);
		seviceIntent.setAction("com.zentezo.g3wlan.client.action.ewalk.auto.state");
		seviceIntent.putExtra("extra_key_ewalk_active", true);
		seviceIntent.putExtra("extra_need_load_time",
				needLoadTime);
		startService(seviceIntent);

		Intent intent3 = new Intent(this, ConnAutoActivity.class);
		intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent3);

		finish();
		mTaskSate = BaseConnActivity.TaskState.ready;
		PreferencesUtils.setPreference(mAppContext, "show.set.first.net", false);
	}

	@Override
	protected void onDestroy() {
		// Detaches every listener and handler registered in the login mode; stopConnState then
		// does the logged-in side and installs a pending update.
		super.onDestroy();
		Track.onAppDestroy();
		Log.d("test", "Mainactivity on Destory...");
		logger.d("onDestroy : " + this);
		AuthenHelper.getAuthener(mAppContext).removeListener(this);
		mNetWorkManager.stopScan();
		mNetWorkManager.removeApUpdateListener(this);
		mInactiveStater.removeInactiveStateListener();
		mNetWorkManager.removeHandler(mLoginHandler);
		if (mWifiDialog != null) {
			mWifiDialog.dismiss();
		}
		stopConnState();
	}

	/**
	 * Undoes startConnState's registrations and closes update alerts. It also installs a
	 * downloaded APK if one is flagged.
	 */
	private void stopConnState() {
		mNetWorkManager.removeHandler(mConnHandler);
		mLoginedStater.removeListener(this);
		OnlineProtectSetting.getInstance().removeListener(
				mOnlineProtectSettingListener);
		// 退出登陆状态，隐藏上网保护Popup
		dismissPopup();
		UpdateWorker.closeAlertDlg();
		installApkIfNeed();
	}

	@Override
	public void onBackPressed() {
		// Back dismisses the guide overlay first, then returns to panel 1 from another panel, and
		// finishes only from panel 1.
		if (mImgViewHint.getVisibility() == View.VISIBLE) {
			mImgViewHint.setVisibility(View.GONE);
			showGexinMsg();
			if (mNetWorkManager.isPriorNetwork(AccessPoint.APnetType.CMCC_AUTO)
					|| !mNetWorkManager.hasPriorNetwork()) {
				mFrameLayout.showChildView(2);
			}
			mInactiveStater.setInactiveStateListener(this);
			mNetWorkManager.addApUpdateListener(this);
			if (!G3WLANService.isAutoEnableWifi()) {
				G3WLANService.setAutoEnableWifi(true);
				enableWifiAuto();
			}
		} else if (mFrameLayout.getVisiableChildIndex() != 1) {
			mFrameLayout.showChildView(1);
			if (mEwalkStater.isInactive()) {
				showGexinMsg();
			}
		} else {
			finish();
		}
	}

	/**
	 * Taps on an entry of the same network type as the last tap run at most once per 1500 ms. A
	 * tap on a different type runs at once. Example: two taps on an open network 500 ms apart act
	 * once.
	 */
	private void bindListViewAP() {
		mAPListViewAdapter = new APListViewAdapter(mAppContext);
		mListViewAp.setAdapter(mAPListViewAdapter);
		mApListClickListener = new AdapterView.OnItemClickListener() {
			private AccessPoint selector;
			private boolean beAllowExcuteClickEvent = true;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击逻辑
				AccessPoint accessPoint = mAPListViewAdapter.getItem(
						position);

				if (accessPoint != null) {
					if (selector != null && selector.netType == accessPoint.netType) {
						if (beAllowExcuteClickEvent) {
							beAllowExcuteClickEvent = false;
							excuteItemClickEvent(accessPoint);
							mLoginHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									beAllowExcuteClickEvent = true;
								}
							}, 1500);
						}
					} else {
						excuteItemClickEvent(accessPoint);
					}

					selector = accessPoint;
				}
			}
		};

		mListViewAp.setOnItemClickListener(mApListClickListener);
	}

	/**
	 * Registers the selection with the network manager, then branches by type. CMCC/EDU entries
	 * arm mAutoLoginAp and show panel 1. Auto entries connect or open the guide. All others open
	 * the config dialog.
	 */
	private void excuteItemClickEvent(AccessPoint accessPoint) {
		// 选择当前ap
		mNetWorkManager.setSelector(accessPoint);
		if (accessPoint.netType == AccessPoint.APnetType.NON_EWALK) { // 非认证
			showWifiConfigDialog(accessPoint);
			mAutoLoginAp = null;
		} else if (accessPoint.netType == AccessPoint.APnetType.CMCC
				|| accessPoint.netType == AccessPoint.APnetType.CMCC_EDU) { // 认证
			// 点击后使用点击的AP登录
			mAutoLoginAp = accessPoint;
			// 若该AP已连接
			if (accessPoint.getState() == DetailedState.CONNECTED) {
				// 切换到登录Panel,然后等待用户登录
				mFrameLayout.showChildView(1);
			} else {
				// 切换到登录Panel,然后尝试连接点击的AP
				mFrameLayout.showChildView(1);
				connectEwalk(accessPoint, true);
			}
		} else if (accessPoint.netType == AccessPoint.APnetType.CMCC_AUTO) { // 自动认证
			if (!accessPoint.isConfiged()) {
				startPeapGuideActivity();
			} else {
				connectEwalk(accessPoint, true);
			}
			// 点击自动认证的Wi-Fi时，取消自动登录
			mAutoLoginAp = null;
		} else { // UNsupport
			showWifiConfigDialog(accessPoint);
			mAutoLoginAp = null;
		}
	}

	/**
	 * 选中的AP
	 */
	private AdapterView.OnItemClickListener mApListClickListener;
	/**
	 * 自动登录的AP
	 */
	private AccessPoint mAutoLoginAp;

	/**
	 * Keeps at most one config dialog open by dismissing the previous one.
	 */
	protected void showWifiConfigDialog(AccessPoint accessPoint) {
		if (mWifiDialog != null) {
			mWifiDialog.dismiss();
		}
		mWifiDialog = new WifiConfigDialog(this, mWifiDialogOnClickListener,
				accessPoint, false);
		mWifiDialog.show();
	}

	private void setVisibleChildViewIndex() {
		Intent intent = getIntent();
		// Panel 1 is the default. Intent actions are honoured only when the guide overlay is
		// hidden.
		mFrameLayout.setVisibleChildView(1);
		if (intent != null && mImgViewHint.getVisibility() == View.GONE) {
			String action = intent.getAction();
			if (action != null && CONN_ACTION.equals(action)) {
				mFrameLayout.setVisibleChildView(2);
				mWifiManager.saveConfiguration();
				mNetWorkManager.notifyUpdate(false);
				connectEwalk(mNetWorkManager.getCmccAutoAp(), true);
			} else if (action != null
					&& "com.zentezo.g3wlan.client.action.changed.panel".equals(action)) {
				mFrameLayout.setVisibleChildView(2);
				// The "CMCC" extra asks whether to reconnect, naming the currently active network.
				if (intent.getBooleanExtra("CMCC", false)) {
					AccessPoint ap = mNetWorkManager.getActiveAp();
					if (ap != null) {
						showCmccAuotReConnectDialog(ap.ssid);
					}
				}
			} else if (action != null
					&& RELOGIN_ACTION.equals(action)) {
				mFrameLayout.setVisibleChildView(1);
			} else if (mNetWorkManager.isPriorNetwork(AccessPoint.APnetType.CMCC_AUTO)
					|| !mNetWorkManager.hasPriorNetwork()) {
				// On a first creation with the auto network preferred, or with no preference, the
				// list panel is shown instead.
				if (needChangedPenalId) {
					needChangedPenalId = false;
					mFrameLayout.setVisibleChildView(2);
				}
			}
		}

		// Cleared on every call, so the automatic switch happens at most once until reset().
		if (needChangedPenalId) {
			needChangedPenalId = false;
		}
	}

	/**
	 * Installs only when UpdateWorker has flagged an install and a non-empty "apk_path" preference
	 * exists, then clears the flag.
	 */
	private void installApkIfNeed() {
		if (UpdateWorker.needInstall) {
			String path = PreferencesUtils.getStringPreference(this, "apk_path",
					"");
			if (!path.equals("")) {
				CommonUtils.installApk(this, path);
				UpdateWorker.needInstall = false;
			}
		}
	}

	/**
	 * Static so the first-scan connect decision in onAccessPointsUpdate runs once per process;
	 * reset() and several hand-off paths change it.
	 */
	private static boolean mFristScanResultArrived = false;

	private void showCmccAuotReConnectDialog(String connectedSsid) {
		// The auto network is looked up again when the button is pressed, so the connect uses the
		// current entry.
		mDialogManager.showBothButtonAlertDialog(R.string.app_name,
				getString(R.string.prompt_reconnect, connectedSsid),
				R.string.reconnect, R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AccessPoint ewalk = mNetWorkManager.getCmccAutoAp();
						if (ewalk != null) {
							connectEwalk(ewalk, true);
						}
					}
				}, null);
	}

	protected void showAlertDialog(int dialogId) {
		switch (dialogId) {
		// Replaces any visible auto-failure dialog. Reconnect uses the network known when the
		// dialog was built, or else mLastConnAutoAP, with no toast.
		case DIALOG_CONNECTED_CMCC_AUTO_ERROR:
			if (mLastCmccAutoDialog != null
					&& mLastCmccAutoDialog.isShowing()) {
				mLastCmccAutoDialog.dismiss();
			}
			final View contentView = LayoutInflater.from(this).inflate(
					R.layout.conn_auto_error_dialog, null);
			final AccessPoint cmccAutoAp = mNetWorkManager.getCmccAutoAp();
			mLastCmccAutoDialog = new AlertDialog.Builder(
					this)
					.setView(contentView)
					.setTitle(R.string.connect_cmcc_auto_error)
					.setPositiveButton(R.string.reconnect,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (cmccAutoAp != null) {
										connectEwalk(cmccAutoAp, false);
									} else if (mLastConnAutoAP != null) {
										connectEwalk(mLastConnAutoAP, false);
									}
								}
							}).setNegativeButton(R.string.cancel, null).show();
			break;

		case DIALOG_PROMPT_CONNECT_EWALK:
			// Skipped while the push message is showing. Otherwise it offers once to connect to
			// the preferred network and cannot be dismissed by an outside tap.
			if (!isGxinMsgShow) {
				// 连接到优先网络一次
				Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
						.setMessage(getString(R.string.promt_connect_ewalk, mNetWorkManager.getPriorNetworkStr()))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								connectEwalk(mNetWorkManager.getPriorAp(), true);
							}
						}).setNegativeButton(R.string.cancel, null).show();
				dialog.setCanceledOnTouchOutside(false);
			}
			break;

		default:
			break;
		}
	}

	protected void exit() {
		// Finishes first, then asks the service to run its exit action.
		finish();
		Intent exitIntent = new Intent(this, G3WLANService.class);
		exitIntent.setAction("g3wlan.exit.action");
		startService(exitIntent);
	}

	/**
	 * Saves the fields of the visible type and remembers the type label; an empty label is stored
	 * as "CMCC-WEB".
	 */
	protected void savePreferences() {
		if (mCmccPwdLayout.getVisibility() == View.VISIBLE) {
			saveCmccUserInfos();
		} else {
			saveEduUserInfos();
		}
		String netType = mTextViewNetType.getText().toString();
		PreferencesUtils.setPreference(mAppContext,
				"pref_last_netType",
				("".equals(netType) ? "CMCC-WEB"
						: netType));
	}

	/**
	 * Keeps a single alert in mLastAlertDlg. The alert is skipped once finishing, ignores outside
	 * taps, and swallows the search key.
	 */
	private void showErrorDialog(String message,
			DialogInterface.OnDismissListener onDismissListener) {
		if (!isFinishing()) {
			if (mLastAlertDlg != null && mLastAlertDlg.isShowing()) {
				mLastAlertDlg.dismiss();
			}
			mLastAlertDlg = new AlertDialog.Builder(
					this).setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(R.string.ok, null)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// 屏蔽搜索键
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							} else {
								return false;
							}
						}
					}).create();
			mLastAlertDlg.setOnDismissListener(onDismissListener);
			mLastAlertDlg.setCanceledOnTouchOutside(false);
			mLastAlertDlg.show();
		}
	}

	private void showErrorDialog(String message) {
		showErrorDialog(message, null);
	}

	/**
	 * isNeedForceFlag：是否需要带上强制登录参数
	 * */
	private void doLogin(boolean isRelogin, boolean isNeedForceFlag, AccessPoint ewlakAp) {
		// Does nothing during a login or outside inactive mode. Validation order is: both fields
		// empty, account empty, password empty, then account format.
		if (!mLogining && mEwalkStater.isInactive()) {
			String userName = mAccount.getText().toString().trim();
			final boolean isCmccPwd = mCmccPwdLayout.getVisibility() == View.VISIBLE;
			String pwd = (isCmccPwd ? mPasswordCmcc.getText().toString().trim()
					: mPasswordEdu.getText().toString().trim());
			if ((userName == null || userName.length() == 0)
					&& (pwd == null || pwd.length() == 0)) {
				showErrorDialog(getString(R.string.alert_phone_pwd_empty),
						new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								mAccount.requestFocus();
								mAccount.setText("");
								if (isCmccPwd) {
									mPasswordCmcc.setText("");
								} else {
									mPasswordEdu.setText("");
								}
							}
						});
				return;
			} else if (userName.length() == 0) {
				showErrorDialog(getString(R.string.alert_phone_empty), new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mAccount.setText("");
						mAccount.requestFocus();
					}
				});
				return;
			} else if (pwd == null || pwd.length() == 0) {
				showErrorDialog(getString(R.string.alert_pwd_empty), new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mPasswordEdu.requestFocus();
						if (isCmccPwd) {
							mPasswordCmcc.setText("");
						} else {
							mPasswordEdu.setText("");
						}
					}
				});
			} else if (!CommonUtils.checkLoginAcc(userName)) {
				showErrorDialog(getString(R.string.alert_invalid_phone), new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mAccount.requestFocus();
					}
				});
			} else if (ewlakAp != null) {
				// The request starts only with a target network. The flag and the disabled buttons
				// block repeats until an AuthenHelper callback or the failure dialog resets them.
				mLogining = true;
				mExit_btn.setEnabled(false);
				mLogin_btn.setEnabled(false);
				// 登录时保存记录
				savePreferences();

				AuthenHelper.getAuthener(mAppContext).requestLogin(userName, pwd, ewlakAp, isNeedForceFlag, -1);
			}
		}
	}

	/**
	 * Saves the Wi-Fi configuration and shows the list panel before the delayed refresh and auto
	 * connect.
	 */
	void doConnCmccAuto() {
		mWifiManager.saveConfiguration();
		mFrameLayout.showChildView(2);
		mLoginHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mNetWorkManager.notifyUpdate(false);
				connectEwalk(mNetWorkManager.getCmccAutoAp(), true);
			}
		}, 500);// 延时500毫秒再掉wifimanager刷新
	}

	private void cancelAutoLogin() {
		if (mIsNeedAutoLogin) {
			mIsNeedAutoLogin = false;
		}
	}

	@Override
	public void onAccessPointsUpdate(List<AccessPoint> accessPoints, boolean isScanArrived) {
		// In inactive mode the list is replaced and redrawn. Empty-list checks and first-scan
		// decisions wait while a login runs.
		if (mEwalkStater.isInactive()) {
			logger.i("Update access points.");
			// 更新wlan列表到界面
			mAPListViewAdapter.setDataSource(accessPoints);

			// 刷新状态改变
			mAPListViewAdapter.notifyRefreshingCompleted();
			// 更新AP列表
			mAPListViewAdapter.notifyDataSetChanged();

			if (!mLogining) {
				checkIsNoAccessPoints(accessPoints.size());

				if (isScanArrived) {
					if (mRefreshableView.refreshing()) {
						mRefreshableView.finishRefresh();
					}
					if (accessPoints.size() > 0) {
						mNoWifiView.setVisibility(View.GONE);
						mListViewAp.setVisibility(View.VISIBLE);
						mRefreshableView.setVisibility(View.VISIBLE);
						// First non-empty scan: offer to switch when a different, non-auto network
						// is connected; connect the preferred one silently when nothing is active;
						// report it missing when a preferred name exists but no network matches.
						if (!mFristScanResultArrived) {
							mFristScanResultArrived = true;
							AccessPoint priorAp = mNetWorkManager.getPriorAp();
							if (priorAp != null) {
								AccessPoint activeAp = mNetWorkManager.getActiveAp();
								if (activeAp != null) {
									if (activeAp.netType != priorAp.netType
											&& activeAp.getState() == DetailedState.CONNECTED
											&& activeAp.netType != AccessPoint.APnetType.CMCC_AUTO) {
										showAlertDialog(DIALOG_PROMPT_CONNECT_EWALK);
									} else {
										logger.i("System auto connect.");
									}
								} else {
									connectEwalk(priorAp, false);
								}
							} else if (!TextUtils.isEmpty(mNetWorkManager
									.getPriorNetworkStr())) {
								promptEwalkNotFound();
							}
						}
					}
				}
			}
		} else if (!isLogouting || isScanArrived) {
			if (mNeedConnect) { // 切换为未登录状态时，连接MOBILE/CMCC网络
				AccessPoint ap = null;
				if (mEwalkType.equals("CMCC-WEB")) {
					ap = mNetWorkManager.getCmccAp();
				} else if (mEwalkType.equals("CMCC-EDU")) {
					ap = mNetWorkManager.getCmccEduAp();
				}
				if (ap != null) {
					mNeedConnect = false;
					// An existing configuration is reused; otherwise an open configuration is
					// added, and a -1 network id from addNetwork means no connect.
					if (ap.getConfig() != null) {
						mNetWorkManager.connect(ap.networkId);
					} else {
						WifiConfiguration config = WiFiConfigUtils
								.createOpenConfig(ap.ssid);
						int networkId = mWifiManager.addNetwork(config);
						if (networkId != -1) {
							mNetWorkManager.connect(networkId);
						}
					}
				}
			}
		}
	}

	private void checkIsNoAccessPoints(int size) {
		// When AccessPointsCounter.calculate(0) returns true, the state machine hears
		// NO_ACCESS_POINTS unless a network is still active, in which case the count restarts.
		// Otherwise the no-Wi-Fi view is shown directly. A non-empty list restarts the count.
		if (size == 0) {
			if (mApListSizeCounter.calculate(0)) {
				if (!checkIsNetworkActive()) {
					mInactiveStater.onNoAccessPoints();
				} else {
					mApListSizeCounter.clearCount();
				}
			} else {
				mRefreshableView.setVisibility(View.GONE);
				mNoWifiView.setVisibility(View.VISIBLE);
				mImgViewIcon.setImageResource(R.drawable.icon_no_wifi);
			}
		} else {
			mApListSizeCounter.clearCount();
		}
	}

	/**
	 * 判断当前状态网络是否可用，可用返回true,否则返回false
	 * 
	 * @return
	 */
	public boolean checkIsNetworkActive() {
		// Counts CONNECTED, CONNECTING and OBTAINING_IPADDR as active, using the manager's last
		// state; null counts as inactive.
		boolean result = false;
		DetailedState state = mNetWorkManager.getLastNetworkState();
		if (state != null) {
			switch (state) {
			case CONNECTED:
			case CONNECTING:
			case OBTAINING_IPADDR:
				result = true;
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Cancels startup auto-login and shows the list panel with a top-bar notice naming the
	 * preferred network.
	 */
	private void promptEwalkNotFound() {
		cancelAutoLogin();
		mFrameLayout.showChildView(2);
		mTopbar.onCmccNotFound(mNetWorkManager.getPriorNetworkStr());
	}

	/**
	 * Tags and traces the attempt first. A network with a configuration but a network id of -1
	 * gets no connect call.
	 */
	private void connectEwalk(AccessPoint ewalk, boolean needToast) {
		if (ewalk != null) {
			TagUtil.tagConnCmcc(this, ewalk.getSsid());

			TraceAccess.onEvent(mAppContext, TraceAccess.TraceTag.connectCMCC, ewalk.ssid);

			if (ewalk.getConfig() != null && ewalk.networkId != -1) { // 有配置信息
				if (ewalk.netType == AccessPoint.APnetType.CMCC_AUTO) {
					// 连接cmcc_auto情况下，如果15秒后没有连接到cmcc-auto,则断开
					mResetCmccAuto = true;
					mNetWorkManager.connect(ewalk.networkId);
					if (needToast) {
						Toast.makeText(
								MainActivity.this,
								getString(R.string.connectting, "CMCC"),
								Toast.LENGTH_LONG).show();
					}
					mLoginHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							AccessPoint cmccAuto = mNetWorkManager.getCmccAutoAp();
							if (cmccAuto != null
									&& cmccAuto.networkId != -1
									&& cmccAuto.getState() != DetailedState.CONNECTED) {
								mDisabledCmccAuto = true;
								mNetWorkManager.disconnect(cmccAuto.networkId);
							}
						}
					}, 15 * 1000);
					mLastConnAutoAP = ewalk;
				} else { // 需要连接的网络配置信息存在直接连接
					mNetWorkManager.connect(ewalk.networkId);
				}
			} else if (ewalk.getConfig() == null) { // 没有配置信息
				// Without a configuration, open networks get one created. The auto network needs
				// PEAP credentials, so the setup guide opens instead.
				if (ewalk.netType != AccessPoint.APnetType.CMCC_AUTO) {
					// 创建配置信息并连接
					WifiConfiguration config = WiFiConfigUtils.createOpenConfig(ewalk.ssid);
					int networkId = mWifiManager.addNetwork(config);
					if (networkId != -1) {
						mNetWorkManager.connect(networkId);
					}
				} else {
					startPeapGuideActivity();
				}
			}
		}
	}

	@Override
	public void onNewInactiveState(InactiveState newState,
			AccessPoint activeAp) {
		// Dropped before the first layout and during a login; onLoginCancelled and the failure
		// dialog replay the current state afterwards.
		if (mFirstPanelReady) {
			if (!mLogining) {
				updateInactiveStatus(newState, activeAp);
			}
		}
	}

	@Override
	public void onMenuExit() {
		// Inactive mode exits at once. In logged-in mode a LOGINED session is logged out: the
		// reminder dialog shows while "need_remind_logout" is false, and once it is true the
		// logout runs directly.
		if (mEwalkStater.isInactive()) {
			mLogin_btn.setEnabled(false);
			mExit_btn.setEnabled(false);
			exit();
		} else if (mEwalkStater.isLogined()) {
			isLogoutAndExit = true;
			if (mLoginedStater.getCurrentState() != LoginedState.LOGINED) {
				exitConnState(EVENT_EXIT);
			} else {
				boolean needRemind = PreferencesUtils.getPreferenceBoolean(
						mAppContext,
						"need_remind_logout", false);
				if (!needRemind) {
					showLogoutAndExitDlg();
				} else {
					doLogout(EVENT_EXIT);
				}
			}
		}
	}

	/**
	 * Re-arms the once-per-process flags: the panel switch, the first-scan decision and the
	 * protection-failure flag.
	 */
	public static void reset() {
		needChangedPenalId = true;
		mFristScanResultArrived = false;
		mOnLineProtectFailed = false;
	}

	/**
	 * 找回密码 只通过cmcc账号找回
	 */
	protected void retrievePsw(final String account, final String apName) {
		// Needs Wi-Fi on, a CONNECTED "CMCC" network and a valid phone number; each failed check
		// only shows a toast.
		if (!mWifiManager.isWifiEnabled()) {
			CommonUtils.showToast(mAppContext, R.string.msg_warning_wifi_disable);
		} else {
			AccessPoint ap = mNetWorkManager.getActiveAp();
			if (ap == null || ap.getState() != DetailedState.CONNECTED
					|| ap.netType != AccessPoint.APnetType.CMCC) {
				CommonUtils.showToast(mAppContext, R.string.msg_warning_try_conn_cmcc);
			} else {
				// 手机号为空
				if (TextUtils.isEmpty(account)) {
					CommonUtils.showToast(mAppContext, R.string.alert_phone_empty);
				} else if (!CommonUtils.checkPhoneNumber(account)) {
					CommonUtils.showToast(mAppContext, R.string.msg_invalid_phone_number);
				} else {
					// The portal call runs on a worker thread, and its result is handled on the UI
					// thread unless the activity is finishing. Code "0" means success; the button
					// is disabled meanwhile.
					mRetrievePWD.setEnabled(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 调用找回密码
							final RetrievePswResInfo info = PortalApiAccess.retrieveLoginPsw(
									mAppContext, apName, account);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()) {
										if (info != null) {
											if ("0".equals(info.code)) {
												CommonUtils.showToast(mAppContext,
														R.string.msg_retrieve_psw_ok);
											} else {
												// A non-empty description selects the message
												// localized from the result code; otherwise, or with
												// no response, the generic error is shown.
												if (!TextUtils.isEmpty(info.dsc)) {
													mDialogManager
															.showSingleAlertDialog(
																	R.string.retrieve_pwd,
																	RetrievePswResInfo
																			.transLocalErroStr(
																					mAppContext,
																					info.code));
												} else {
													mDialogManager
															.showSingleAlertDialog(
																	R.string.retrieve_pwd,
																	getString(R.string.msg_retrieve_psw_error));
												}
											}
										} else {
											mDialogManager
													.showSingleAlertDialog(
															R.string.retrieve_pwd,
															getString(R.string.msg_retrieve_psw_error));
										}
										mRetrievePWD.setEnabled(true);
									}
								}
							});
						}
					}).start();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		logger.d("on restore instanceState.");
		// Asks the service to start again after the activity state is restored.
		Intent intent = new Intent(this, G3WLANService.class);
		intent.setAction("g3wlan.start.action");
		startService(intent);
	}

	private void updateInactiveStatus(InactiveState newState,
			AccessPoint activeAp) {
		logger.i("execute inactive state  : " + newState);
		// Each inactive state sets the login and exit buttons and the list views; the top bar is
		// updated at the end.
		switch (newState) {
		case IDLE:
			mLogin_btn.setEnabled(false);
			mExit_btn.setEnabled(true);
			break;
		// Stopping clears the network a tap had queued for auto-login.
		case STOP:
			mAutoLoginAp = null;
			break;
		case WLAN_ENABLED:
			mLogin_btn.setEnabled(false);
			mExit_btn.setEnabled(true);
			mRefreshableView.setVisibility(View.VISIBLE);
			// Moves the state machine straight on to SCANNING, whose case below starts the scan.
			mInactiveStater.onScanning();
			break;
		case INITIALIZATION:
			mLogin_btn.setEnabled(false);
			break;
		case WLAN_DISABLED:
			mApListSizeCounter.clearCount();
			refreshUI2WlanDisabled();
			// The top-bar button tries to enable Wi-Fi, explaining airplane mode instead when it
			// is on.
			mTopbar.setBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (PhoneStateUtils
							.checkAirplaneMode(mAppContext)) {
						showErrorDialog(getString(
								R.string.msg_airplane_mode_on,
								getString(R.string.enable_wlan)));
					} else {
						boolean isSucceed = mWifiManager.setWifiEnabled(true);
						if (!isSucceed) {
							mInactiveStater.onWifiEnabledFailed();
						}
					}
				}
			});
			// 关闭wlan清空自动认证状态
			mAutoLoginAp = null;
			break;
		case WLAN_FAILED:
			mExit_btn.setEnabled(true);
			mLogin_btn.setEnabled(false);
			mNoWifiView.setVisibility(View.VISIBLE);
			mImgViewIcon.setImageResource(R.drawable.icon_no_wifi);
			mRefreshableView.setVisibility(View.GONE);
			mTopbar.setBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (PhoneStateUtils.checkAirplaneMode(mAppContext)) {
						showErrorDialog(getString(
								R.string.msg_airplane_mode_on,
								getString(R.string.enable_wlan)));
					} else {
						boolean isSucceed = mWifiManager.setWifiEnabled(true);
						if (!isSucceed) {
							mInactiveStater.onWifiEnabledFailed();
						}
					}
				}
			});
			break;
		case WLAN_UNKNOW:
			mExit_btn.setEnabled(true);
			mLogin_btn.setEnabled(false);
			mNoWifiView.setVisibility(View.VISIBLE);
			mImgViewIcon.setImageResource(R.drawable.icon_no_wifi);
			mRefreshableView.setVisibility(View.GONE);
			break;
		case NON_EWALK_CONNECTED:
			cancelAutoLogin();
			mExit_btn.setEnabled(true);
			mLogin_btn.setEnabled(false);
			mAutoLoginAp = null;
			break;
		case OPEN_EWALK_CONNECTED:
			mConnectedEwalk = activeAp;
			// 取网络名称
			reSetNetTypeStrAndAccount(activeAp.ssid.toUpperCase());
			mLogin_btn.setEnabled(true);
			mExit_btn.setEnabled(true);
			// Startup auto-login wins. Otherwise a network tapped in the list logs in once its
			// type connects, unless the push message just showed; cancelAutoLogin then makes the
			// startup path one-shot.
			if (needAutoLogin(activeAp)) {
				doLogin(false, false, activeAp);
			} else if (mAutoLoginAp != null && mAutoLogin.isChecked()) {
				// 用户点击wifi列表中某项wifi后连接，当连接状态稳定到达OpenEwalkConnected后自动登录
				if (mAutoLoginAp.netType == activeAp.netType) {
					mAutoLoginAp = null;
					if (isGxinMsgShow) {
						isGxinMsgShow = false;
					} else {
						doLogin(false, false, activeAp);
					}
				}
			}
			cancelAutoLogin();
			break;
		case CONNECTING:
			mLogin_btn.setEnabled(false);
			mExit_btn.setEnabled(true);
			break;
		case CONNECTION_FAILED:
			mExit_btn.setEnabled(true);
			mLogin_btn.setEnabled(false);
			// A failed auto network is disconnected quietly. For other networks the top bar is
			// told here, which is why the shared update below skips this state.
			if (activeAp != null
					&& activeAp.netType == AccessPoint.APnetType.CMCC_AUTO) {
				mNetWorkManager.disconnect(activeAp.networkId);
			} else {
				mTopbar.onStateChanged(newState, (activeAp == null ? ""
						: activeAp.ssid));
			}
			break;
		case NO_ACCESS_POINTS:
			mLogin_btn.setEnabled(false);
			mExit_btn.setEnabled(true);
			mNoWifiView.setVisibility(View.VISIBLE);
			mImgViewIcon.setImageResource(R.drawable.icon_no_wifi);
			mRefreshableView.setVisibility(View.GONE);
			break;
		case DISCONNECTED:
			mLogin_btn.setEnabled(false);
			mExit_btn.setEnabled(true);

			break;
		case SCANNING:
			mWifiManager.startScan();
			break;
		// Turns off the stored auto-login setting and hands off to ConnAutoActivity, passing on
		// whether connection time must be loaded.
		case CMCC_AUTO_CONNECTED:
			MultiAccountManager.setIsNeedAutoLogin(mAppContext, false);
			if (activeAp != null) {
				mFristScanResultArrived = true;
				startConnAutoActivity(
						activeAp.peapAccount == null ? "" : activeAp.peapAccount,
						mNeedLoadTime);
			}
			break;
		default:
			break;
		}

		if (newState != InactiveState.CONNECTION_FAILED) {
			mTopbar.onStateChanged(newState, (activeAp == null ? ""
					: activeAp.ssid));
		}
	}

	@Override
	public void onStartLogin(String ssid) {
		String message = getString(R.string.logining, (ssid == null ? ""
				: ssid.toUpperCase()));
		mDialogManager.showSimpleProgressDialog(message,
				R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AuthenHelper.getAuthener(mAppContext).cancelLogin();
					}
				});
	}

	@Override
	public void onLoginCancelling() {
		disMissProgressDialog();
		showProgressDialog(DIALOG_ID_LOGIN_CANCELING);
	}

	@Override
	public void onLoginCancelled() {
		logger.i("login cancelled!");
		disMissProgressDialog();
		mLogining = false;
		onNewInactiveState(mInactiveStater.getCurrentState(),
				mInactiveStater.getActiveAp());
		AuthLogger.writeLog2File(mAppContext);
	}

	@Override
	public void onLoginSucceed(String loginSsid) {
		// 更新old version
		updateOldVersionUserInfo();
		disMissProgressDialog();
		logger.e("login succeed!");
		mLoginedStater.onLoginFirthTime(loginSsid);
		stopLoginState();
		mTaskSate = BaseConnActivity.TaskState.ready;
		startConnState();
		onRunLoginedTask();
		mLogining = false;
	}

	/**
	 * Mirrors the login fields into older preference keys; the password is kept only when remember
	 * is ticked.
	 */
	private void updateOldVersionUserInfo() {
		PreferencesUtils.setPreference(mAppContext,
				"phone_num", mAccount.getText().toString());
		String pwd = (mCmccPwdLayout.getVisibility() == View.VISIBLE ? mPasswordCmcc
				.getText().toString() : mPasswordEdu
				.getText().toString());
		PreferencesUtils.setPreference(mAppContext,
				"password", (mRemeberPwd.isChecked() ? pwd : ""));
		PreferencesUtils.setPreference(mAppContext,
				"remeber_pwd", mRemeberPwd.isChecked());
		PreferencesUtils.setPreference(mAppContext,
				"pref_need_auto_login", mAutoLogin.isChecked());

	}

	@Override
	public void onLoginFailed(String result, int resultCode, String loginSsid) {
		disMissProgressDialog();
		mLastAlertDlg = getDialogByLoginErrorCode(resultCode, result, loginSsid);
		mLastAlertDlg.show();
		AuthLogger.writeLog2File(mAppContext);
		saveErrorLog();
	}

	void showLoginView() {
		mBtnWifi.setVisibility(View.VISIBLE);
		mPanelWifi.setVisibility(View.VISIBLE);
		mChildConnstate.setVisibility(View.GONE);
		mChildLogin.setVisibility(View.VISIBLE);
	}

	/**
	 * Splits an elapsed time into hours, minutes and seconds, wrapping at 100 hours. Example:
	 * 3725000 ms gives 1 h 2 min 5 s. Zero or negative input leaves all fields 0.
	 */
	public static class TimeUnit {
		private static final long HOUR = 60 * 60L * 1000;
		private static final long MIN = 60 * 1000L;
		private static final long SEC = 1000L;
		private static final long MAX = 100 * 60 * 60 * 1000;
		private long millseconds;
		public int hour;
		public int minute;
		public int second;

		public TimeUnit(long ml) {
			if (ml > 0) {
				// Wrapping keeps hours at 99 or below, so refreshTimer's two-digit display fits;
				// 101 hours shows as 1.
				if (ml >= MAX) {
					ml = ml % MAX;
				}
				millseconds = ml;
				hour = (int) (ml / HOUR);
				minute = (int) ((ml - (hour * HOUR)) / MIN);
				second = (int) ((ml - (hour * HOUR) - (minute * MIN)) / SEC);
			}
		}

		public long getMillseconds() {
			return millseconds;
		}
	}

	void showConnView() {
		mBtnWifi.setVisibility(View.GONE);
		mPanelWifi.setVisibility(View.GONE);
		mChildConnstate.setVisibility(View.VISIBLE);
		mChildLogin.setVisibility(View.GONE);
	}

	/**
	 * The type is taken from the login SSID. Code 3 clears and focuses that type's password field
	 * as the dialog is built.
	 */
	private AlertDialog getDialogByLoginErrorCode(int code, String result,
			String loginSSid) {
		boolean isCmcc = "CMCC-WEB".equals(loginSSid);
		DialogInterface.OnClickListener mDefaulteBtnListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mLogining = false;
				updateInactiveStatus(mInactiveStater.getCurrentState(),
						mInactiveStater.getActiveAp());
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(
				this).setTitle(R.string.app_name)
				.setMessage(result).create();
		int positiveBtnTest = R.string.ok;
		if (code == 3) {
			// 密码、帐号错误
			if (isCmcc) {
				mPasswordCmcc.setText("");
				mPasswordCmcc.requestFocus();
			} else {
				mPasswordEdu.setText("");
				mPasswordEdu.requestFocus();
			}
		} else if (code == 108 && isCmcc) {
			// 提示修改密码
			positiveBtnTest = R.string.modification;
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel), mDefaulteBtnListener);
			mDefaulteBtnListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 弹出修改密码Activity
					if (CommonUtils.checkSimCard(MainActivity.this,
							getString(R.string.label_change_password), getString(R.string.account_prefrence_title_modifi))) {
						Intent intent = new Intent(MainActivity.this,
								ChangePasswordActivity.class);
						startActivity(intent);
					}
					mLogining = false;
					updateInactiveStatus(mInactiveStater.getCurrentState(),
							mInactiveStater.getActiveAp());
				}
			};
		}
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(positiveBtnTest), mDefaulteBtnListener);
		// Cancelling the dialog resets the login flag and replays state, as the buttons do.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mLogining = false;
				updateInactiveStatus(mInactiveStater.getCurrentState(),
						mInactiveStater.getActiveAp());
			}
		});
		return dialog;
	}

	@Override
	public void onAlreadyOnline(String loginSsid) {
		logger.i("Already online.");
		disMissProgressDialog();
		mLoginedStater.onLoginFirthTime(loginSsid);
		stopLoginState();
		mTaskSate = BaseConnActivity.TaskState.ready;
		startConnState();
		onRunLoginedTask();
		mLogining = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.d("onActivityResult : " + resultCode);
		// Inactive mode: a need-connect result connects the auto network, config-ok asks first,
		// and an account change refreshes the CMCC account field.
		if (mEwalkStater.isInactive()) {
			if (resultCode == RESULT_CODE_NEED_CONN_PEAP) {
				doConnCmccAuto();
			} else if (resultCode == PeapAuthActivity.RESULT_CODE_CONFIG_OK) {
				mLastAlertDlg = new AlertDialog.Builder(this).setTitle(R.string.label_peap_config_portal)
						.setMessage(R.string.prompt_connect_cmcc_auto)
						.setPositiveButton(getString(R.string.connect_to, "CMCC"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								doConnCmccAuto();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				mLastAlertDlg.setCanceledOnTouchOutside(false);
			} else if (resultCode == RESULT_CODE_CMCC_ACCOUNT_CHANGED) {
				if (mCmccPwdLayout.getVisibility() == View.VISIBLE) {
					showAccount(MultiAccountManager.getCmccAccount(mAppContext));
				}
			}
		} else if (mEwalkStater.isLogined()) {
			// Logged-in mode: connecting the auto network first leaves the session, by logout when
			// LOGINED or directly otherwise, then restarts the login mode with CONN_ACTION.
			if (resultCode == PeapAuthActivity.RESULT_CODE_CONFIG_OK) {
				mLastAlertDlg = new AlertDialog.Builder(this).setTitle(R.string.label_peap_config_portal)
						.setMessage(R.string.prompt_connect_cmcc_auto)
						.setPositiveButton(getString(R.string.connect_to, "CMCC"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (mLoginedStater.getCurrentState() == LoginedState.LOGINED) {
											doLogout(EVENT_NEED_CONN_CMCC_AUTO_ON_LOGIN_ACT);
										} else {
											exitConnState(EVENT_NEED_CONN_CMCC_AUTO_ON_LOGIN_ACT);
										}
									}
								}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Declining only refreshes the network manager.
										mNetWorkManager.notifyUpdate(false);
									}
								}).create();
				mLastAlertDlg.setCanceledOnTouchOutside(false);
				mLastAlertDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
					// 屏蔽搜索键
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							return true;
						} else {
							return false;
						}
					}
				});
				mLastAlertDlg.show();
			} else if (resultCode == RESULT_CODE_NEED_LOGOUT) {
				if (mLoginedStater.getCurrentState() == LoginedState.LOGINED) {
					doLogout(EVENT_NEED_CONN_CMCC_AUTO_ON_LOGIN_ACT);
				} else {
					exitConnState(EVENT_NEED_CONN_CMCC_AUTO_ON_LOGIN_ACT);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Track.onResume(this);
		Log.d("test", "Mainactivity on onResume...");
		// Inactive mode refreshes the networks, resets the auto-failure dialog, publishes the
		// handler and may show the push message or install an update.
		if (mEwalkStater.isInactive()) {
			mNetWorkManager.notifyUpdate(false);
			mOnPause = false;

			resetAlertDlg(mLastCmccAutoDialog);
			isActivityOnTop = true;
			loginHandler = mLoginHandler;
			showGexinMsg();
			installApkIfNeed();
		} else if (mEwalkStater.isLogined()) {
			// In logged-in mode a protection failure flagged while away returns to the login
			// panel. Otherwise protection runs one active check, or the service is asked to probe
			// connectivity.
			if (mOnLineProtectFailed) {
				mOnLineProtectFailed = false;
				// 认证失败直接进入登录界面
				exitConnState(EVENT_LOGOUT);
			} else {
				// 进入保护
				if (OnlineProtector.getInstance().isEnabled()) {
					OnlineProtector.getInstance().doOnceActiveProtect();
				} else {
					requestConnectivityDetection();
				}
			}
		}
	}

	/**
	 * 登录成功后的操作
	 */
	private void onRunLoginedTask() {
		Log.d("test", "login success");
		// 自动升级
		UpdateWorker.updateAuto(this, new UpdateWorker.IDialogShowListener() {

			@Override
			public void onShow(AlertDialog dialog) {
				mLastAlertDlg = dialog;
			}
		});

		// 统计信息推送
		if (mLoginedStater.getCurrentState() == LoginedState.LOGINED) {
			// The first-login work runs once per login: arm the protection popup, then upload the
			// auth log and hotspots unless the user is already exiting.
			if (mLoginedStater.isLoginFirstTime()) {
				showPopupOnPanelLoginID = true;
				// 异步上传
				if (!isLogoutAndExit) {
					new Thread() {
						@Override
						public void run() {
							AuthLogger.writeLog2File(mAppContext);
						}
					}.start();
					if (PreferencesUtils.getPreferenceBoolean(getBaseContext(),
							"user_experience", true)) {
						new HotspotUploader(mAppContext).upload();
					}
				}
				mLoginedStater.disableLoginFirstTime();
			}

			Track4Recommend.showRecommends(this, R.id.ma_ad, "YOUR_RECOMMEND_SLOT_ID", 54, "center");

			new Thread(new Runnable() {

				@Override
				public void run() {
					TagUtil.postTagTrackrecmendData(MainActivity.this);
				}
			}).start();
		}

		// 启动更新套餐信息线程
		mG3App.executeTask(new Runnable() {

			@Override
			public void run() {
				PkgUpdateUtils.updatePkgInfo(mAppContext);
			}
		});

		// 启动错误日志检测线程
		mG3App.executeTask(new Runnable() {

			@Override
			public void run() {
				uploadErrorLog();
			}
		});
	}

	/**
	 * 检测并且上传错误日志
	 */
	private void uploadErrorLog() {
		// Posts stored feedback content, if any, with an empty message.
		if (mFeedbackHelper == null) {
			mFeedbackHelper = new FeedbackHelper(mAppContext);
		}
		mFeedbackHelper.doPostContentIfNeed("", null, false);
	}

	/**
	 * 通知Service发送探测包
	 */
	private void requestConnectivityDetection() {
		// 启动Service向探针发送包
		Intent intent = new Intent(this, G3WLANService.class);
		intent.setAction("com.zentezo.g3wlan.action.request_conn");
		startService(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		logger.d("onNewIntent()...");
		super.onNewIntent(intent);
		// Inactive mode opens panel 1 for the hotspot login action. Logged-in mode leaves the
		// session for a relogin only when EXTRA_RELOGIN is true.
		if (mEwalkStater.isInactive()) {
			String action = intent.getAction();
			if (action != null && "ACTION_NEED_LOGIN_HOTSPOT".equals(action)) {
				mFrameLayout.showChildView(1);
			}
		} else if (mEwalkStater.isLogined()) {
			String action = intent.getAction();
			if (action != null && RELOGIN_ACTION.equals(action)) {
				boolean isNeedReLogin = intent.getBooleanExtra(EXTRA_RELOGIN,
						false);
				if (isNeedReLogin) {
					exitConnState(EVENT_RELOGIN);
				}
			}
		}
	}

	@Override
	public void onNewActiveState(LoginedState newState) {
		handleActiveStateChanged(newState);
	}

	protected void handleActiveStateChanged(LoginedState newState) {
		logger.d("Receiving open ewalk active state : " + newState);
		// Ignored before the first layout and during a logout. Otherwise the UI is refreshed for
		// the new state and the top bar redrawn.
		if (mFirstPanelReady) {
			if (!isLogouting) {
				switch (newState) {
				case LOGINED:
					// 显示登录成功界面
					showLoginedUI();
					break;
				case WLAN_DISABLED:
					refreshUI2WlanDisabledState();
					break;
				case EWALK_DISCONNECTED:
					refreshUI2EwalkDiconnected();
					break;
				case EWALK_UNDISCOVERED:
					refreshUI2ewalkUndiscovered();
					break;
				case SCANNING:
					refreshUI2ewalkScanningState();
					break;
				case NONEWALK_CONNECTED:
					refreshUI2NonEwalkConnected();
					break;
				case EWALK_OBTAINING_IP:
				case EWALK_CONNECTED:
					refreshUI2ewalkObtainingIPState();
					break;
				case EWALK_CONNECTION_FAILED:
					refreshUI2EwalkConnectionFailed();
					break;
				case PROMPT_FOR_RELOGIN:
					if (!isFinishing()) {
						showErrorDialog(DIALOG_ID_PROMPT_FOR_RELOGIN);
					}
					break;
				case RECOVERING:
					refreshRecoveringUI();
					break;
				case FINISHED:
					// Only finish reason 1 moves to the auto-state activity; any other reason
					// leaves the screen unchanged.
					if (mLoginedStater.getFinishReason() == 1) {
						exitConnState(EVENT_CMCC_OUT_CONN);
					}
					break;
				default:
					break;
				}

				mConnTopbar.onStateChanged();
			}
		}
	}

	/**
	 * Recovery looks like scanning: exit instead of logout, account hidden, prompts cleared.
	 */
	private void refreshRecoveringUI() {
		setMenuExitText(getString(R.string.exit));

		mAccountText.setVisibility(View.GONE);
		mDisconnectBtn.setText(R.string.exit);
		mConnSateView.setText(R.string.ewalk_wlan);
		mPrompt_text.setText("");
		mPrompt_text1.setText("");
		mPrompt_text1.setVisibility(View.VISIBLE);
		mPrompt_text.setVisibility(View.VISIBLE);
	}

	/**
	 * The top-bar button rescans and reports SCANNING without setting mNeedConnect, unlike the
	 * disconnected and non-ewalk cases.
	 */
	private void refreshUI2EwalkConnectionFailed() {
		setMenuExitText(getString(R.string.exit));

		mConnTopbar.setBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWifiManager.startScan();
				mLoginedStater
						.onNonApNetworkState(DetailedState.SCANNING);
				mConnTopbar.setTopBarBtnVisibility(View.GONE);
			}
		});
	}

	private void refreshUI2ewalkObtainingIPState() {
		setMenuExitText(getString(R.string.exit));
		// 隐藏用户信息
		mAccountText.setVisibility(View.GONE);
		mDisconnectBtn.setText(R.string.exit);
		// 设置当前状态：正在获取IP
		mConnSateView.setText(R.string.ewalk_wlan);
		mPrompt_text.setText("");
		mPrompt_text1.setText("");
		mPrompt_text1.setVisibility(View.VISIBLE);
		mPrompt_text.setVisibility(View.VISIBLE);
	}

	/**
	 * The button tries startScan up to three times, then sets mNeedConnect so the next list update
	 * reconnects the login network.
	 */
	private void refreshUI2NonEwalkConnected() {
		setMenuExitText(getString(R.string.exit));
		// 隐藏用户信息
		mAccountText.setVisibility(View.GONE);
		mDisconnectBtn.setText(R.string.exit);
		mConnTopbar.setBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginedStater
						.onNonApNetworkState(DetailedState.SCANNING);
				boolean succeed = false;
				int scanRetryCount = 3; // 试三次
				for (int i = 0; i < scanRetryCount; i++) {
					succeed = mWifiManager.startScan();
					if (succeed) {
						break;
					}
				}
				if (!succeed) {
					logger.e("scan failed");
				}
				mConnTopbar.setTopBarBtnVisibility(View.GONE);
				mNeedConnect = true;
			}
		});
		showLoginDisabledStatusPormptLayout();
	}

	/**
	 * The button rescans and requests a reconnect of the login network on the next list update.
	 */
	private void refreshUI2EwalkDiconnected() {
		setMenuExitText(getString(R.string.exit));
		// 隐藏用户信息
		mAccountText.setVisibility(View.GONE);
		mDisconnectBtn.setText(R.string.exit);
		mConnTopbar.setBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginedStater
						.onNonApNetworkState(DetailedState.SCANNING);
				mWifiManager.startScan();
				mConnTopbar.setTopBarBtnVisibility(View.GONE);
				mNeedConnect = true;
			}
		});
		showLoginDisabledStatusPormptLayout();
	}

	/**
	 * The only refresh that shows the account and switches the button to logout, naming the login
	 * type in the status.
	 */
	private void showLoginedUI() {
		// 设置菜单中的退出内容
		setMenuExitText(getString(R.string.exit_logout));
		// 显示用户信息
		mAccountText.setVisibility(View.VISIBLE);
		// 提示1全部消失,连接状态设置为已登录,提示2设置为隐藏
		mDisconnectBtn.setEnabled(true);
		mDisconnectBtn.setText(R.string.logout);
		// 设置当前状态：已登陆
		mConnSateView.setText(getString(R.string.login_succeed_ssid, mEwalkType));
		mPrompt_text.setVisibility(View.INVISIBLE);
		mPrompt_text1.setVisibility(View.GONE);
	}

	private void refreshUI2ewalkUndiscovered() {
		setMenuExitText(getString(R.string.exit));
		// 隐藏用户信息
		mAccountText.setVisibility(View.GONE);
		mDisconnectBtn.setText(R.string.exit);
		showLoginDisabledStatusPormptLayout();
	}

	private void refreshUI2ewalkScanningState() {
		setMenuExitText(getString(R.string.exit));
		// 隐藏用户信息
		mAccountText.setVisibility(View.GONE);
		mDisconnectBtn.setText(R.string.exit);
		mPrompt_text.setText("");
		mPrompt_text1.setText("");
		mPrompt_text.setVisibility(View.VISIBLE);
		mPrompt_text1.setVisibility(View.VISIBLE);
		mConnSateView.setText(R.string.ewalk_wlan);
	}

	/**
	 * Once Wi-Fi enabling is accepted, mNeedConnect makes the next list update reconnect. Airplane
	 * mode and a refused enable show dialogs that bring the button back.
	 */
	private void refreshUI2WlanDisabledState() {
		setMenuExitText(getString(R.string.exit));
		mConnTopbar.setBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PhoneStateUtils.checkAirplaneMode(mAppContext)) {
					showErrorDialog(DIALOG_ID_LOGIN_CANCELING);
				} else {
					boolean isSucceed = mWifiManager.setWifiEnabled(true);
					if (!isSucceed) {
						showErrorDialog(DIALOG_ID_LOGIN_PROGRESS);
					} else {
						mNeedConnect = true;
					}
				}
			}
		});
		// 隐藏用户信息
		mAccountText.setVisibility(View.GONE);
		mDisconnectBtn.setText(R.string.exit);
		showLoginDisabledStatusPormptLayout();
	}

	/**
	 * Ids 0 and 1 show single-button alerts that bring the top-bar button back. Id 2 asks to log
	 * in again: relogin restarts with RELOGIN_ACTION, and cancel or Back returns to the login
	 * panel.
	 */
	protected void showErrorDialog(int dialogId) {
		switch (dialogId) {
		case DIALOG_ID_LOGIN_CANCELING:
			mDialogManager.showSingleAlertDialog(R.string.app_name,
					getString(R.string.retry_airplane_disabled),
					R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							mConnTopbar.setTopBarBtnVisibility(View.VISIBLE);
						}
					});
			break;
		case DIALOG_ID_LOGIN_PROGRESS:
			mDialogManager.showSingleAlertDialog(R.string.app_name,
					getString(R.string.enable_wlan_failed),
					R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							mConnTopbar.setTopBarBtnVisibility(View.VISIBLE);
						}
					});
			break;
		case DIALOG_ID_PROMPT_FOR_RELOGIN:
			mDialogManager.showBothButtonAlertDialog(
					R.string.app_name, getString(R.string.dialog_act_login_again),
					R.string.reloging, R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							exitConnState(EVENT_RELOGIN);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							exitConnState(EVENT_LOGOUT);

						}
					}, new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {

							if (keyCode == KeyEvent.KEYCODE_BACK) {
								mDialogManager.dismissAlertDialog();
								exitConnState(EVENT_LOGOUT);
							}
							// 屏蔽其他按键
							return true;
						}
					});
			break;

		default:
			break;
		}
	}

	/**
	 * Shared text for states where the session cannot be used, naming the login type.
	 */
	private void showLoginDisabledStatusPormptLayout() {
		mConnSateView.setText(getString(R.string.conn_prompt_ewalk_disabled, mEwalkType));
		mPrompt_text.setText(R.string.conn_prompt_user_relogin);
		mPrompt_text1.setText(getString(R.string.prompt_if_exit_app, mEwalkType));
		mPrompt_text1.setVisibility(View.VISIBLE);
		mPrompt_text.setVisibility(View.VISIBLE);
	}

	/**
	 * Even after a failed logout, OK or Back continues with the event saved by doLogout.
	 */
	private void showLogoutFailedDlg(String message) {
		mDialogManager.showSingleAlertDialog(R.string.app_name, message,
				R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitConnState(mAfterLogout);
					}
				}, new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog,
							int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							mDialogManager.dismissAlertDialog();
							exitConnState(mAfterLogout);
						}
						// 屏蔽其他按键
						return true;
					}
				});
	}

	/**
	 * Detaches everything startLoginState attached and stops the inactive state machine.
	 */
	private void stopLoginState() {
		mNetWorkManager.stopScan();
		mInactiveStater.stop();
		mInactiveStater.removeInactiveStateListener();
		mNetWorkManager.removeHandler(mLoginHandler);
		if (mWifiDialog != null) {
			mWifiDialog.dismiss();
		}
	}

	private void startLoginState(Intent intent) {
		// 开始扫描 ，listview loading
		mEwalkStater.onInactiveState();
		G3WLANService.setLastPage(ClientState.Page.loginPage);
		mInactiveStater.start();
		checkOldApp();
		showLoginView();

		setMenuExitText(getString(R.string.exit));
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// A relogin runs only when the active network is CONNECTED and its type matches
				// the type from the last login.
				if (RELOGIN_ACTION.equals(action)) {
					mTopbar.disableConnShow();
					AccessPoint ap = mNetWorkManager.getActiveAp();
					if (ap != null && ap.getState() == DetailedState.CONNECTED) {
						String loginSsid = getTypeWhileLogin();
						if (loginSsid != null) {
							if (AccessPoint.APnetType.toEnum(loginSsid) == ap.netType) {
								doLogin(true, false, ap);
							}
						}
					}
				} else if (CONN_ACTION.equals(action)) { // 连接cmcc-auto
					mTopbar.disableConnShow();
					doConnCmccAuto();
				}
			}
		} else {
			mTopbar.disableConnShow();
		}

		mNetWorkManager.addHandler(mLoginHandler);
		// The inactive listener is attached only when the guide is hidden; dismissing the guide
		// attaches it otherwise.
		if (mImgViewHint.getVisibility() == View.GONE) {
			mInactiveStater.setInactiveStateListener(this);
		}

		mFrameLayout.setVisibleChildView(1);
	}

	/**
	 * 提示记住CMCC与EDU账号密码
	 */
	private void promptMultiAccountIfNeed() {
		// When both types have saved accounts and passwords, shows one toast and arms the matching
		// toast for the next switch to the other type.
		if (MultiAccountManager.checkIsNeedPrompt(mAppContext)) {
			String cmccAccount = MultiAccountManager
					.getCmccAccount(mAppContext);
			String eduAccount = MultiAccountManager
					.getEduAccount(mAppContext);
			if (!TextUtils.isEmpty(cmccAccount) && !TextUtils.isEmpty(eduAccount)) {
				String cmccPwd = MultiAccountManager.getCmccPwd(mAppContext);
				String eduPwd = MultiAccountManager.getEduPwd(mAppContext);
				if (!TextUtils.isEmpty(cmccPwd) && !TextUtils.isEmpty(eduPwd)) {
					MultiAccountManager.setPromptUserInfos(mAppContext, false);
					if ("CMCC-WEB".equals(mEwalkType)) {
						MultiAccountManager.setPromptRememberEduAccount(
								mAppContext, true);
					} else {
						MultiAccountManager.setPromptRememberCmccAccount(
								mAppContext, true);
					}
					Toast.makeText(this, getString(R.string.prompt_ewalk_account_remember),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	void showGuideFirstNetBar(CharSequence text,
			View.OnClickListener closeBtnclicked, View.OnClickListener textClicked) {
		mConnTopbar.showGuideFirstNetBar(text, closeBtnclicked, textClicked);
	}

	/**
	 * Binds only to hand mConnHandler to the service, then unbinds inside the callback.
	 * BIND_AUTO_CREATE starts the service if needed.
	 */
	private void registerTimeHandler() {
		Intent timeServiceIntent = new Intent(MainActivity.this,
				G3WLANService.class);
		bindService(timeServiceIntent, new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service instanceof G3WLANService.G3ServiceBinder) {
					G3WLANService mService = ((G3WLANService.G3ServiceBinder) service)
							.getService();

					mService.registTimeHandler(mConnHandler);
					logger.d("registerTimeHandler OK");
				}
				unbindService(this);
			}
		}, BIND_AUTO_CREATE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 刷新定时器
	 * 
	 * @param timeUnit
	 */
	protected void refreshTimer(TimeUnit timeUnit) {
		StringBuffer strBff = new StringBuffer();
		strBff.append(timeUnit.hour / 10)
				.append(timeUnit.hour % 10).append(" : ")
				.append(timeUnit.minute / 10)
				.append(timeUnit.minute % 10).append(" : ")
				.append(timeUnit.second / 10)
				.append(timeUnit.second % 10);
		mTimer.setText(strBff);
	}

	private void showLogoutAndExitDlg() {
		View contentView = getLayoutInflater().inflate(
				R.layout.logout_dialog, null);
		final CheckBox checkBox = (CheckBox) (contentView
				.findViewById(R.id.checkBoxRemember));
		// The checkbox starts ticked unless saved otherwise. Its state becomes
		// "need_remind_logout", which makes onMenuExit skip this dialog next time.
		checkBox.setChecked(PreferencesUtils.getPreferenceBoolean(mAppContext,
				"remind_check_box_status", true));
		mLogoutAndExitDalog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setView(contentView).setPositiveButton(R.string.reminder_iknow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// checkbox选中,下次不需要再次提示
						// checkbox未选中，下次提示
						mHideBtn.setEnabled(false);
						mDisconnectBtn.setEnabled(false);
						PreferencesUtils.setPreference(mAppContext,
								"need_remind_logout", checkBox.isChecked());
						PreferencesUtils.setPreference(mAppContext,
								"remind_check_box_status", checkBox.isChecked());
						doLogout(EVENT_EXIT);
					}
				})
				.create();
		mLogoutAndExitDalog.show();
	}

	private void dissmissLogoutAndExitDialog() {
		// Clears the reference only after dismissing a dialog that was showing.
		if (!isFinishing() && mLogoutAndExitDalog != null
				&& mLogoutAndExitDalog.isShowing()) {
			mLogoutAndExitDalog.dismiss();
			mLogoutAndExitDalog = null;
		}
	}

	protected void dismissPopup() {
		if (!isFinishing()) {
			if (mOnlineProtectPopup != null && mOnlineProtectPopup.isShowing()) {
				mOnlineProtectPopup.dismiss();
			}
		}
	}

	private void showOnlineProtectPopup() {
		if (mEwalkStater.isLogined()) {
			if (!isFinishing()) {
				// Shown only while the icon is visible and panel 1 is up; on another panel the
				// flag defers it. The popup closes itself after 3 s.
				if (mOnlineProtector.getVisibility() == View.VISIBLE) {
					if (mFrameLayout.getVisiableChildIndex() == 1) {
						// show OnlineProtectPopup on panel login id
						showPopupOnPanelLoginID = false;
						mOnlineProtectPopup = OnlineProtectPopups
								.make(MainActivity.this);
						final DisplayMetrics metrics = getResources()
								.getDisplayMetrics();
						// Scales the dp offset to pixels: at densityDpi 320 the ratio is 2, so the
						// offset is -286 px.
						final float ratio = (float) metrics.densityDpi
								/ DisplayMetrics.DENSITY_DEFAULT;
						int xOffsetPx = (int) (MY_POPUP_X_OFFSET_DP * ratio);

						mOnlineProtectPopup.showAsDropDown(mOnlineProtector,
								xOffsetPx, 0);

						mConnHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								dismissPopup();
							}
						}, 3000);
					} else {
						showPopupOnPanelLoginID = true;
					}
				} else {
					showPopupOnPanelLoginID = false;
				}
			}
		}
	}

	// 注销后要执行的事件
	private int mAfterLogout = EVENT_LOGOUT;

	private void doLogout(int afterLogout) {
		mHideBtn.setEnabled(false);
		mDisconnectBtn.setEnabled(false);
		// The latest event always replaces mAfterLogout, but only the first call while a logout
		// runs sends a request.
		this.mAfterLogout = afterLogout;
		if (!isLogouting) {
			isLogouting = true;
			AuthenHelper.getAuthener(mAppContext).requestLogout(0, getTypeWhileLogin());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The menu key opens the menu panel, except behind the guide overlay; logged in, it also
		// hides the popup first.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mEwalkStater.isInactive()) {
				if (mImgViewHint.getVisibility() != View.VISIBLE) {
					mFrameLayout.showChildView(0);
				}
			} else if (mEwalkStater.isLogined()) {
				dismissPopup();
				mFrameLayout.showChildView(0);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Receives timer and traffic updates from the service for the connection panel, ignoring them
	 * once finishing.
	 */
	private Handler mConnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				switch (msg.what) {
				case G3wlanMessage.MSG_TIMING:
					TimeUnit timeUnit = (TimeUnit) msg.obj;
					refreshTimer(timeUnit);
					break;
				case G3wlanMessage.MSG_TRAFFIC:
					Long traffic = (Long) msg.obj;
					refreshTraffic(traffic);
					break;
				default:
					break;
				}
			}
		}
	};

	private Handler mLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				logger.d("Ignoring new message because activity is finishing.");
			} else {
				switch (msg.what) {
				case G3wlanMessage.MSG_WIFI_STATE_CHANGED:
					logger.d("Update wifi state...");
					Integer wifiState = (Integer) msg.obj;
					mInactiveStater.onNewWifiState(wifiState);
					break;
				case G3wlanMessage.MSG_NETWORK_STATE_CHANGED:
					AccessPoint activeAp = (AccessPoint) msg.obj;
					updateNetworkState(activeAp);
					break;
				// The failure dialog appears only if this activity's watchdog disconnected the
				// auto network it was connecting.
				case G3wlanMessage.MSG_CMCC_AUTO_CONNECTION_FAILED:
					// 连接cmcc-auto超时被断开后提示
					if (mResetCmccAuto && mDisabledCmccAuto) {
						mResetCmccAuto = false;
						mDisabledCmccAuto = false;
						showAlertDialog(DIALOG_CONNECTED_CMCC_AUTO_ERROR);
					}
					break;
				case G3wlanMessage.MSG_SUPP_STATE_CHANGED:
					updateBaseNetworkState((DetailedState) msg.obj);
					break;
				case SHOW_GEXIN_MSG:
					showGexinMsg();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Hands mConnHandler to the service for traffic updates in the same bind-then-unbind way; an
	 * unbind exception is only logged.
	 */
	private void registerTrafficHandler() {
		Intent timeServiceIntent = new Intent(MainActivity.this,
				G3WLANService.class);
		bindService(timeServiceIntent, new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service instanceof G3WLANService.G3ServiceBinder) {
					G3WLANService mService = ((G3WLANService.G3ServiceBinder) service)
							.getService();
					mService.registTrafficHandler(mConnHandler);
					logger.d("registerTimeHandler OK");
				}
				try {
					unbindService(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, BIND_AUTO_CREATE);
	}

	/**
	 * Values up to 1048576 bytes show in KB, larger in MB, rounded to two decimals. Example:
	 * 524288 gives "512.0KB", 1572864 gives "1.5MB".
	 */
	private void refreshTraffic(long traffic) {
		StringBuffer sb = new StringBuffer();
		if (traffic <= TRAFFIC_UNIT) {
			sb.append(String.valueOf(Math.round(traffic / TRAFFIC_UNIT_KB * 100) / (float) 100))
					.append("KB");
		} else {
			sb.append(String.valueOf(Math.round(traffic / TRAFFIC_UNIT * 100) / (float) 100))
					.append("MB");
		}
		mTraffic.setText(sb.toString());
	}

	@Override
	public void onStartLogout(String ssid) {
		mDialogManager.showSimpleProgressDialog(
				getString(R.string.logouting, ssid), Integer.MIN_VALUE, null);
	}

	@Override
	public void onLogoutSucceed() {
		// The flag is cleared before exitConnState so state changes are handled again, then the
		// auth log is written off the UI thread.
		isLogouting = false;
		mDialogManager.disMissSimpleProgressDialog();
		exitConnState(mAfterLogout);
		new Thread() {
			@Override
			public void run() {
				AuthLogger.writeLog2File(mAppContext);
			}
		}.start();
	}

	@Override
	public void onLogoutFailed(String result, int resultCode) {
		// Re-enables the buttons and shows the failure; its dialog still runs the pending exit
		// event.
		isLogouting = false;
		mDisconnectBtn.setEnabled(true);
		mHideBtn.setEnabled(true);
		mDialogManager.disMissSimpleProgressDialog();
		showLogoutFailedDlg(result);

		new Thread() {
			@Override
			public void run() {
				AuthLogger.writeLog2File(mAppContext);
			}
		}.start();
		saveErrorLog();
	}

	/**
	 * 登陆或登出失败时，记录错误日志
	 * **/
	private void saveErrorLog() {
		// Saves only when AuthMessages reports an error, joining the first two error parts with
		// "|".
		if (AuthMessages.isError()) {
			if (mFeedbackHelper == null) {
				mFeedbackHelper = new FeedbackHelper(this);
			}
			logger.d("ready to start catchErrorLog!");
			mFeedbackHelper.doCatchErrorLog(
					AuthMessages.error1() + "|" + AuthMessages.error2(),
					String.valueOf(AuthMessages.error3()),
					AuthMessages.error_log());
		}
	}

	/**
	 * 退出登录状态
	 * 
	 * @param event
	 *            退出之后要执行的事件
	 */
	private void exitConnState(int event) {
		// Protection is stopped and the exit dialog closed for every event. Most events then
		// finish the session and either exit or restart the login mode with an intent action.
		OnlineProtector.getInstance().stopOnlineProtect();
		dissmissLogoutAndExitDialog();
		switch (event) {
		case EVENT_EXIT: // 退出
			mLoginedStater.onFinish(0);
			stopConnState();
			exit();
			break;
		case EVENT_LOGOUT: // 切换到登陆界面
			mLoginedStater.onFinish(0);
			stopConnState();
			startLoginState(null);
			break;
		// Moves to the auto-state screen and finishes without calling stopConnState here;
		// onDestroy does that when the activity is destroyed.
		case EVENT_CMCC_OUT_CONN:
			// 跳转界面到自动认证状态
			G3WLANService.setLastPage(ClientState.Page.connAutoStatePage);
			Intent intent1 = new Intent(this,
					ConnAutoActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent1.setAction("com.zentezo.g3wlan.action.show_conn_status");
			startActivity(intent1);
			finish();
			mTaskSate = BaseConnActivity.TaskState.ready;
			break;
		case EVENT_NEED_CONN_CMCC_AUTO_ON_LOGIN_ACT:
			mLoginedStater.onFinish(0);
			stopConnState();
			Intent intent2 = new Intent(CONN_ACTION);
			startLoginState(intent2);
			break;
		case EVENT_RELOGIN:
			mLoginedStater.onFinish(0);
			// 登陆界面重新初始化
			stopConnState();
			Intent intent = new Intent(RELOGIN_ACTION);
			startLoginState(intent);
			break;
		default:
			break;
		}

		mConnTopbar.close();
		disableNotifyGuideFlag();
	}

	/**
	 * 上网保护检测失败标志
	 */
	private static boolean mOnLineProtectFailed = false;

	/**
	 * Records a protection failure only while logged in; onResume then returns to the login panel.
	 */
	public static void notifyOnlineProtectedFailed() {
		if (EwalkStater.getStater().isLogined()) {
			mOnLineProtectFailed = true;
		}
	}

	/**
	 * Public entry for leaving the session into the login panel, skipped once finishing.
	 */
	public void requesExitConnState() {
		if (!isFinishing()) {
			exitConnState(EVENT_LOGOUT);
		}
	}
}
