/*
 * Runs the connected-state screen: it shows the session timer, traffic, account and order details,
 * and a slide-down top bar whose text and button change with each connection state. StateManager,
 * the connection manager, AuthManager and OnlineProtectManager push events in through the listener
 * interfaces and the handler, and updateForState turns each state into view changes once
 * stateReady is set and no logout is running. A logout runs in two steps: startLogout records a
 * mode in connMode and asks AuthManager to log out, and when onIdle later arrives navigateTo uses
 * that mode to pick the next screen. Listeners registered in onCreate are removed again in
 * onDestroy.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.auth.AuthManager;
import com.zentezo.g3wlan.client.auth.LoginCallback;
import com.zentezo.g3wlan.client.business.AccountStore;
import com.zentezo.g3wlan.client.business.ErrorLogUploader;
import com.zentezo.g3wlan.client.business.StatsReporter;
import com.zentezo.g3wlan.client.business.UploadSchedule;
import com.zentezo.g3wlan.client.network.AccessPoint;
import com.zentezo.g3wlan.client.network.ConnState;
import com.zentezo.g3wlan.client.network.NetworkListener;
import com.zentezo.g3wlan.client.network.StateListener;
import com.zentezo.g3wlan.client.network.StateManager;
import com.zentezo.g3wlan.client.online.OnlineProtectListener;
import com.zentezo.g3wlan.client.online.OnlineProtectManager;
import com.zentezo.g3wlan.client.online.SessionRecovery;
import com.zentezo.g3wlan.client.page.PageId;
import com.zentezo.g3wlan.client.ui.component.CustomViewFlipper;
import com.zentezo.g3wlan.client.ui.component.CustomViewGroup;
import com.zentezo.g3wlan.client.ui.component.ProtectorPopup;
import com.zentezo.g3wlan.client.ui.component.TabNavigation;
import com.zentezo.g3wlan.client.util.Logger;
import com.zentezo.g3wlan.client.util.SharedPrefs;
import com.zentezo.g3wlan.client.util.WifiConfigs;

import common.app.config.store.ConfigStore;

import java.util.List;

/**
 * The main activity that will show user connection state and provide the menu
 * for connecting user to various pages.
 */
public class ConnStateActivity extends BaseConnActivity implements LoginCallback,
		NetworkListener, StateListener {
	private final int dropdownOffset = -143;
	/**
	 * Shared by every instance; used only for debug traces of lifecycle and state events.
	 */
	static final Logger logger = Logger.getLogger(ConnStateActivity.class
			.getSimpleName());
	/**
	 * Static so that requestLogoutOnResume can set it without an instance; the next onResume of
	 * any instance clears it and returns to the login page.
	 */
	private static boolean logoutOnResumeRequested = false;
	/**
	 * Set from each state passed to updateForState; decides whether a -10 result logs out first
	 * and which exit title the options menu shows.
	 */
	boolean loggedIn;
	private ListView menuList;
	PopupWindow popupWindow;
	CustomViewGroup slidePanel;
	CustomViewFlipper viewFlipper;
	private String netType;
	/**
	 * Set through markPendingWifiConnect; connectPreferredAp connects only while it is true and
	 * clears it once an access point is found.
	 */
	boolean pendingWifiConnect;
	ImageView onlineProtector;
	StateManager stateManager;
	Button disconnectBtn;
	Button hideBtn;
	private TextView timerText;
	TextView trafficText;
	TextView currentOrderText;
	TextView orderLeftText;
	private TextView accountText;
	private TextView connectStateText;
	private TextView promptText;
	private TextView promptText1;
	private ImageView topbarImage;
	private ImageButton topbarCloseButton;
	/**
	 * Guards against a second logout request while one is in progress; showErrorMessage resets it
	 * when logout fails.
	 */
	private boolean loggingOut = false;
	boolean logoutRequested = false;
	private OnlineProtectListener networkListener;
	/**
	 * True when the protector tip or a relogin check is waiting for the main screen to be shown.
	 */
	boolean relaunchPending = false;
	Button topbarButton;
	private TextView topbarText;

	/**
	 * Mode handed to navigateTo when onIdle fires; startLogout overwrites it, so the default 1
	 * (login page) applies only if no logout set another mode.
	 */
	int connMode = 1;
	private boolean firstResume = false;
	/**
	 * Stays false until markStateReady runs; until then updateForState records loggedIn but leaves
	 * the views alone.
	 */
	boolean stateReady = false;
	Handler handler = new ConnStateHandler(this);

	/**
	 * Static bridge to the private startLogout, taking the navigation mode that onIdle will use
	 * after logout.
	 */
	static void requestLogout(ConnStateActivity activity, int mode) {
		activity.startLogout(mode);
	}

	/**
	 * Values up to 1,048,576 bytes (1 MB) are shown in KB, larger ones in MB, both rounded to two
	 * decimals. For example, 1536 bytes gives 1536/1024 = 1.5, then 150 after scaling, so "1.5KB";
	 * 3,000,000 bytes gives 2.861, rounded 286, so "2.86MB".
	 */
	static void showTraffic(ConnStateActivity activity, long bytes) {
		StringBuffer sb = new StringBuffer();
		if (bytes <= 1.048576E06F) {
			sb.append(String.valueOf(Math.round(bytes / 1024.0F * 100.0F) / 100.0F)).append("KB");
		} else {
			sb.append(String.valueOf(Math.round(bytes / 1.048576E06F * 100.0F) / 100.0F)).append("MB");
		}
		activity.trafficText.setText(sb.toString());
	}

	// Shows the online protector popup below its icon, or marks it as pending
	// while the main screen is not displayed.
	static void showOnlineProtectorTip(ConnStateActivity activity) {
		if (!activity.isFinishing() && activity.onlineProtector.getVisibility() == View.VISIBLE) {
			if (activity.viewFlipper.getCurrentScreen() == 1) {
				activity.relaunchPending = false;
				activity.popupWindow = ProtectorPopup.create(activity);
				// Scales the -143 dp offset to pixels; at densityDpi 240 this is 1.5 * -143 =
				// -214.5, cast to -214.
				int offset = (int) (activity.getResources().getDisplayMetrics().densityDpi / 160.0F * -143.0F);
				activity.popupWindow.showAsDropDown(activity.onlineProtector, offset, 0);
				// Posts DismissPopupTask on the activity handler to run 3 seconds after the tip
				// appears.
				activity.handler.postDelayed(new DismissPopupTask(activity), 3000L);
			} else {
				// Not on the main screen, so the tip is only remembered as pending.
				activity.relaunchPending = true;
			}
		} else {
			activity.relaunchPending = false;
		}
	}

	static void navigate(ConnStateActivity activity, int mode) {
		activity.navigateTo(mode);
	}

	/**
	 * Each mark helper sets one flag and always returns true.
	 */
	static boolean markPendingWifiConnect(ConnStateActivity activity) {
		activity.pendingWifiConnect = true;
		return true;
	}

	static boolean markLogoutRequested(ConnStateActivity activity) {
		activity.logoutRequested = true;
		return true;
	}

	static boolean markStateReady(ConnStateActivity activity) {
		activity.stateReady = true;
		return true;
	}

	/**
	 * The buttons are disabled and connMode updated on every call, but AuthManager is asked to log
	 * out only once until loggingOut is reset.
	 */
	private void startLogout(int mode) {
		hideBtn.setEnabled(false);
		disconnectBtn.setEnabled(false);
		connMode = mode;
		if (!loggingOut) {
			loggingOut = true;
			AuthManager.getInstance(context).logout(getLoginNetType().toString());
		}
	}

	// 0: exit the app, 1/3/4: back to the login page, 2: auto connection page.
	private void navigateTo(int mode) {
		switch (mode) {
		case 0: {
			stateManager.setConnectMode(0);
			Intent intent = new Intent(this, G3WLANService.class);
			intent.setAction("g3wlan.exit.action");
			startService(intent);
			finish();
			break;
		}
		case 1:
		case 3:
		case 4: {
			stateManager.setConnectMode(0);
			finish();
			G3WLANService.setCurrentPage(PageId.loginPage);
			Intent intent = new Intent(this, LoginActivity.class);
			// The action tells LoginActivity why the user came back; mode 4 also passes the
			// current net type under the relogin extra.
			switch (mode) {
			case 1:
				intent.setAction("com.zentezo.g3wlan.action.form.logout");
				break;
			case 3:
				intent.setAction("com.zentezo.g3wlan.action.conn.peap.ACTOON");
				break;
			case 4:
				intent.setAction("com.zentezo.g3wlan.action.RRLOGIN_ACTION");
				intent.putExtra("com.zentezo.extra.needRelogin", netType);
				break;
			default:
				break;
			}
			// CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity instead of stacking a new
			// one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			resetState();
			break;
		}
		case 2: {
			G3WLANService.setCurrentPage(PageId.connAutoStatePage);
			Intent intent = new Intent(this, ConnAutoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction("com.zentezo.g3wlan.action.show_conn_status");
			startActivity(intent);
			finish();
			StatsReporter.scheduleUpload(context);
			// Unlike the login cases, this path leaves the connect mode as it is and marks the
			// service ready.
			BaseConnActivity.serviceStatus = ServiceStatus.ready;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Each field is split into tens and units so it always shows at least two digits; 5 h 7 min 42
	 * s becomes "05 : 07 : 42", while 123 hours would still print "123".
	 */
	protected final void showTimer(TimeValue time) {
		StringBuffer sb = new StringBuffer();
		sb.append(time.hours / 10).append(time.hours % 10).append(" : ").append(
				time.minutes / 10).append(time.minutes % 10).append(" : ")
				.append(time.seconds / 10).append(time.seconds % 10);
		timerText.setText(sb);
	}

	@Override
	final void setTopbarAction(CharSequence content,
			View.OnClickListener onImageClickListener,
			final View.OnClickListener onTextClickListener) {
		// Ignored on the menu screen (0); elsewhere the close button replaces the image and
		// button, and both listeners are wrapped before the panel expands.
		if (viewFlipper.getCurrentScreen() != 0) {
			topbarImage.setVisibility(View.GONE);
			topbarButton.setVisibility(View.GONE);
			topbarCloseButton.setVisibility(View.VISIBLE);
			topbarCloseButton.setOnClickListener(new TopbarCloseClickListener(this,
					onImageClickListener));
			topbarText.setOnClickListener(new TopbarTextClickListener(this,
					onTextClickListener));
			topbarText.setText(content);
			slidePanel.expand();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult : " + resultCode);
		// -1 is Activity.RESULT_OK; only an "action" extra equal to "b" leads back to the login
		// page.
		if (resultCode == -1) {
			if (data != null && data.getStringExtra("action").equals("b")) {
				navigateTo(1);
			}
		} else if (resultCode == -3) {
			cmccAutoDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.label_peap_config_portal)
					.setMessage(R.string.prompt_connect_cmcc_auto).setPositiveButton(
							getString(R.string.connect_to, "CMCC-AUTO"),
							new ConnectCmccAutoListener(this))
					.setNegativeButton(R.string.cancel, new CancelCmccAutoListener(this)).create();
			// The dialog cannot be dismissed by touching outside it, so the user must answer
			// through a button or the key listener.
			cmccAutoDialog.setCanceledOnTouchOutside(false);
			cmccAutoDialog.setOnKeyListener(new CmccAutoKeyListener(this));
			cmccAutoDialog.show();
		} else if (resultCode == -10) {
			// When logged in, the logout runs first with mode 3, and onIdle then opens the login
			// page with the PEAP action; otherwise the page is opened at once.
			if (loggedIn) {
				startLogout(3);
			} else {
				navigateTo(3);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the menu or any other screen returns to the main screen (1); only on the main
		// screen does it close the activity.
		if (viewFlipper.getCurrentScreen() != 1) {
			viewFlipper.showScreen(1);
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate....");

		stateManager = StateManager.getInstance();
		// When the session has already finished, no layout or listeners are set up; finish action
		// 1 goes straight to the auto-connection page.
		if (stateManager.getState() == ConnState.FINISHED) {
			if (stateManager.getFinishAction() == 1) {
				navigateTo(2);
			}
			return;
		}

		netType = ConfigStore.getString(context, "ewalk.prefer_key_login_selected_netType");
		G3WLANService.setUiDetached(false);
		setContentView(R.layout.conn_frame);
		viewFlipper = (CustomViewFlipper) findViewById(R.id.frameContent);
		ViewGroup g3wlanGroup = (ViewGroup) findViewById(R.id.panelCenter);
		View slideView = LayoutInflater.from(this).inflate(
				R.layout.connect, null);
		g3wlanGroup.addView(slideView);
		slidePanel = (CustomViewGroup) findViewById(R.id.CustomViewGroup3);

		topbarImage = (ImageView) findViewById(R.id.image_topbar);
		topbarImage.setEnabled(false);
		topbarCloseButton = (ImageButton) slidePanel
				.findViewById(R.id.ib_topbar_close);
		menuList = (ListView) this.findViewById(R.id.listViewMenu);

		initMenu(menuList);
		// Screen 1 is the main connection view; screen 0 holds the menu list.
		viewFlipper.setInitialScreen(1);

		final ImageButton menuButton = (ImageButton) findViewById(R.id.btnMenu);
		menuButton.setOnClickListener(new MenuButtonClickListener(this));

		((TextView) findViewById(R.id.peap_help)).setVisibility(View.GONE);

		final TabNavigation tabs = (TabNavigation) findViewById(R.id.tabNavi);
		final TextView menuCaption = (TextView) findViewById(R.id.title);
		menuCaption.setOnClickListener(new TitleClickListener(this));
		viewFlipper.setOnScreenChangeListener(new FlipperChangeListener(this, menuButton, tabs, menuCaption));
		disconnectBtn = (Button) findViewById(R.id.disconnect_btn);
		connectStateText = (TextView) findViewById(R.id.connect_state);
		connectStateText.setText(getString(R.string.login_succeed_ssid,
				netType));
		orderLeftText = (TextView) findViewById(R.id.order_left);
		accountText = (TextView) findViewById(R.id.account_text);
		accountText.setSingleLine();
		String account = AccountStore.getDisplayAccount(context);
		accountText.setText(getString(R.string.account_text, account));
		hideBtn = (Button) findViewById(R.id.hide_btn);
		hideBtn.setOnClickListener(new HideClickListener(this));
		disconnectBtn.setOnClickListener(new DisconnectClickListener(this));

		topbarButton = (Button) findViewById(R.id.button_topbar);
		topbarText = (TextView) findViewById(R.id.text_topbar);
		promptText = (TextView) findViewById(R.id.prompt_text);
		promptText1 = (TextView) findViewById(R.id.prompt_text1);
		currentOrderText = (TextView) findViewById(R.id.current_order);
		slidePanel.setOnSlideListener(new SlidePanelListener(this));

		timerText = (TextView) findViewById(R.id.timer);
		trafficText = (TextView) findViewById(R.id.traffic);
		currentOrderText.setText("");
		orderLeftText.setText("");
		currentOrderText.setMaxLines(3);
		orderLeftText.setMaxLines(3);
		final TextView prompt = (TextView) findViewById(R.id.prompt);
		prompt.setText("");
		String loginNetType = getLoginNetType();
		// CMCC-EDU shows the stored product description; other net types fetch order details
		// through dialogNearEwalkSignal, which reports to OrderInfoCallback.
		if ("CMCC-EDU".equals(loginNetType)) {
			String productDesc = ConfigStore.getString(context, "ewalk.product_set_desc");
			currentOrderText.setText(productDesc);
		} else {
			dialogNearEwalkSignal(loginNetType, new OrderInfoCallback(this, prompt));
		}

		onlineProtector = (ImageView) findViewById(R.id.online_protector);
		OnlineProtectManager protectManager = OnlineProtectManager.getInstance();
		// The protector icon is hidden unless the online-protect preference is on, but the
		// listener is registered either way.
		if (!SharedPrefs.getBoolean(context, "pref_key_online_protect",
				false)) {
			onlineProtector.setVisibility(View.GONE);
		}

		networkListener = new OnlineProtectStateListener(this);
		protectManager.addListener(networkListener);

		stateManager.addListener(this);
		// Two separate bindings to the same service, one delivering state and one delivering timer
		// updates.
		bindService(new Intent(this, G3WLANService.class), new ServiceStateConnection(this),
				BIND_AUTO_CREATE);

		bindService(new Intent(this, G3WLANService.class), new ServiceTimerConnection(this),
				BIND_AUTO_CREATE);
		connManager.addHandler(handler);
		connManager.addListener((NetworkListener) this);
		AuthManager.getInstance(context).addCallback((LoginCallback) this);
		// Tell the user once that both saved accounts will be remembered.
		if (SharedPrefs.getBoolean(context, "is_need_prompt_save_user_info", true)) {
			String username = AccountStore.getFirstUsername(context);
			String pwd = AccountStore.getFirstPassword(context);
			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)) {
				String secondUsername = AccountStore.getSecondUsername(context);
				String secondPwd = AccountStore.getSecondPassword(context);
				if (!TextUtils.isEmpty(secondUsername) && !TextUtils.isEmpty(secondPwd)) {
					SharedPrefs.putBoolean(context, "is_need_prompt_save_user_info", false);
					// The remember flag is set for the other net type than the one now in use.
					if ("CMCC".equals(netType)) {
						SharedPrefs.putBoolean(context, "remember_edu_account", true);
					} else {
						SharedPrefs.putBoolean(context, "remember_cmcc_account", true);
					}
					Toast.makeText(this, getString(R.string.prompt_ewalk_account_remember), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy....");
		super.onDestroy();
		// Marks the UI as detached before listeners are removed, undoing the setUiDetached(false)
		// in onCreate.
		G3WLANService.setUiDetached(true);
		connManager.removeHandler(handler);
		stateManager.removeListener(this);
		connManager.removeListener(this);
		AuthManager.getInstance(context).removeCallback(this);
		OnlineProtectManager.getInstance().removeListener(networkListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// The hardware menu key closes any protector popup and slides to the menu screen,
		// consuming the event.
		case KeyEvent.KEYCODE_MENU:
			dismissPopup();
			viewFlipper.showScreen(0);
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		logger.debug("onNewIntent()...");
		super.onNewIntent(intent);

		String action = intent.getAction();
		if (action == null)
			return;
		// Only a relogin action whose needRelogin extra is true triggers navigation (mode 4);
		// every other action is ignored.
		if ("com.zentezo.g3wlan.action.RRLOGIN_ACTION".equals(action)) {
			if (intent.getBooleanExtra("com.zentezo.extra.needRelogin", false))
				navigateTo(4);
			return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (loggedIn) {
			// The last item of the menu is taken as the exit entry, so the menu must hold at least
			// one item.
			menu.getItem(menu.size() - 1).setTitle(R.string.exit);
		} else {
			menu.getItem(menu.size() - 1).setTitle(R.string.exit_logout);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While logged in, resuming either schedules a relogin check after 5 seconds, resumes a
		// pending session recovery, or asks the service for a connection, in that priority order.
		if (stateManager.getState() == ConnState.LOGINED) {
			if (stateManager.isReloginPending()) {
				relaunchPending = true;
				handler.postDelayed(new ResumeCheckTask(this), 5000L);
				// The relogin flag is cleared right after the check is scheduled so the next
				// resume does not schedule it again.
				stateManager.clearReloginPending();
			} else if (SessionRecovery.getInstance().isPending()) {
				SessionRecovery.getInstance().resume();
			} else {
				Intent intent = new Intent(this, G3WLANService.class);
				intent.setAction("com.zentezo.g3wlan.action.request_conn");
				startService(intent);
			}
		}

		// Stats scheduling, the due upload and the error log re-upload run only on the first
		// resume of this instance.
		if (!firstResume) {
			firstResume = true;

			StatsReporter.scheduleUpload(context);

			if (UploadSchedule.isDue(context)) {
				new UploadThread(this).start();
			}

			boolean isNeedReUploadErrorLog = SharedPrefs
					.getBoolean(context, "NEED_REUPLOAD_ERRORLOG", false);
			logger.debug("SharePreference isNeedReUploadErrorLog:"
					+ isNeedReUploadErrorLog);
			if (isNeedReUploadErrorLog) {
				ErrorLogUploader upload = new ErrorLogUploader(context, true);
				upload.start();
			}
		}

		// Checked last, so the resume work above has already started before the page switches to
		// login.
		if (logoutOnResumeRequested) {
			logoutOnResumeRequested = false;
			navigateTo(1);
		}
	}

	public static void requestLogoutOnResume() {
		logoutOnResumeRequested = true;
	}

	protected final void dismissPopup() {
		if (!isFinishing() && popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * On the menu screen a click just folds the panel; on the main screen it redraws the panel for
	 * the current state.
	 */
	protected final void onTopbarClick() {
		if (viewFlipper.getCurrentScreen() == 0) {
			slidePanel.collapse();
		} else if (viewFlipper.getCurrentScreen() == 1) {
			if (stateManager.getState() != ConnState.LOGINED) {
				updateForState(stateManager.getState());
			} else {
				showLoggedInState();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart...");
	}

	@Override
	public void onStop() {
		super.onStop();
		logger.debug("onStop...");
	}

	protected final void showErrorDialog(int error) {
		switch (error) {
		// Errors 0 and 1 show a message only; error 2 offers a relogin choice with a remind
		// checkbox.
		case 0: {
			String message = getString(R.string.retry_airplane_disabled);
			new AirplaneRetryListener(this);
			dialogHelper.showMessage(R.string.app_name, message);
			break;
		}
		case 1: {
			String message = getString(R.string.enable_wlan_failed);
			new EnableWlanFailedListener(this);
			dialogHelper.showMessage(R.string.app_name, message);
			break;
		}
		case 2:
			dialogHelper.showChoice(R.string.app_name,
					getString(R.string.dialog_act_login_again),
					R.string.reloging, new ReloginClickListener(this), new ReloginCancelListener(this),
					new RemindCheckListener(this));
			break;
		default:
			break;
		}
	}

	@Override
	public final void connectPreferredAp(List results, boolean manualSignal) {
		// Scan results are ignored during a logout unless they come from a manual request.
		if (loggingOut && !manualSignal) {
			return;
		}
		// Only connect when a connection was requested.
		if (!pendingWifiConnect) {
			return;
		}
		AccessPoint preferredAp = null;
		boolean isCmcc = netType.equals("CMCC");
		// Only the CMCC and CMCC-EDU net types have a preferred access point; any other type
		// returns without connecting.
		if (!isCmcc && !netType.equals("CMCC-EDU")) {
			return;
		}
		if (netType.equals("CMCC")) {
			preferredAp = connManager.findCmccAccessPoint();
		} else if (netType.equals("CMCC-EDU")) {
			preferredAp = connManager.findCmccEduAccessPoint();
		}
		// When no matching access point is in the results, pendingWifiConnect stays true so a
		// later scan can try again.
		if (preferredAp == null) {
			return;
		}
		pendingWifiConnect = false;
		// A known access point is joined by its saved network id; otherwise a new configuration is
		// added, and a returned -1 means it was not added, so no connect happens.
		if (preferredAp.getConfiguration() != null) {
			connManager.connect(preferredAp.networkId);
		} else {
			WifiConfiguration wifiConfig = WifiConfigs.createConfig(preferredAp.ssid);
			int netId = this.wifiManager.addNetwork(wifiConfig);
			if (netId != -1) {
				connManager.connect(netId);
			}
		}
	}

	/**
	 * The connection, message and session callbacks below are required by the listener interfaces
	 * and do nothing on this screen.
	 */
	@Override
	public final void onDisconnected() {
	}

	@Override
	public final void onMessage(String msg) {
	}

	@Override
	public final void onConnected() {
	}

	@Override
	public final void onNotify(String message) {
	}

	@Override
	public final void onLoginProgress(String step) {
	}

	@Override
	public final void onSessionInfo(String userName, int assignedTotalTime, String userProduct) {
	}

	@Override
	public final void showLogoutProgress(String promt) {
		dialogHelper.showProgress(getString(R.string.logouting, promt),
				Integer.MIN_VALUE, null);
	}

	@Override
	public final void confirmLogout() {
		logoutRequested = true;
		if (!SharedPrefs.getBoolean(context, "need_remind_logout", false)) {
			View view = getLayoutInflater().inflate(R.layout.logout_dialog, null);
			CheckBox rememberBox = (CheckBox) view.findViewById(R.id.checkBoxRemember);
			rememberBox.setChecked(SharedPrefs.getBoolean(context, "remind_check_box_status", true));
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setView(view)
					.setPositiveButton(R.string.reminder_iknow, new LogoutReminderListener(this, rememberBox))
					.create().show();
		} else {
			startLogout(0);
		}
	}

	@Override
	public final void showErrorMessage(final String msg) {
		loggingOut = false;
		disconnectBtn.setEnabled(true);
		hideBtn.setEnabled(true);

		dialogHelper.dismiss();

		dialogHelper.showConfirm(R.string.app_name, msg, new ErrorDialogOkListener(this), new ErrorDialogCloseListener(this));

		new DisconnectThread(this).start();
	}

	@Override
	public final void onStateChanged(final ConnState state) {
		updateForState(state);
	}

	@Override
	public final void onIdle() {
		new ReconnectThread(this).start();
		dialogHelper.dismiss();
		final int connectM = connMode;
		navigateTo(connectM);
	}

	/**
	 * loggedIn is updated before the guard, so it stays current even while view updates are held
	 * back by stateReady or a running logout.
	 */
	protected final void updateForState(final ConnState state) {
		logger.debug("Receiving open ewalk active state : " + state);
		if (state == ConnState.LOGINED) {
			loggedIn = true;
		} else {
			loggedIn = false;
		}
		if (!stateReady || loggingOut)
			return;

		// Clears the close button and text click handler left by setTopbarAction, so each state
		// starts from the plain top bar.
		topbarCloseButton.setVisibility(View.GONE);
		topbarText.setOnClickListener(null);

		switch (state) {
		case LOGINED:
			setExitMenuTitle(getString(R.string.exit_logout));
			// Login type 1 shows a welcome on the main screen and sends message 39 after 3
			// seconds; type 2 sends it after 1 second without the welcome.
			switch (stateManager.getLoginType()) {
			case 1:
				if (viewFlipper.getCurrentScreen() == 1) {
					topbarImage.setEnabled(true);
					topbarImage.setVisibility(View.VISIBLE);
					topbarText.setText(R.string.ewalk_wlan_welcome);
					slidePanel.expand();
					handler.sendEmptyMessageDelayed(39, 3000L);
				}
				break;
			case 2:
				handler.sendEmptyMessageDelayed(39, 1000L);
				break;
			default:
				break;
			}
			accountText.setVisibility(View.VISIBLE);
			topbarButton.setVisibility(View.GONE);
			disconnectBtn.setEnabled(true);
			disconnectBtn.setText(R.string.logout);
			connectStateText.setText(getString(R.string.login_succeed_ssid, netType));
			promptText.setVisibility(View.INVISIBLE);
			promptText1.setVisibility(View.GONE);
			break;

		case NONEWALK_CONNECTED:
			setExitMenuTitle(getString(R.string.exit));
			accountText.setVisibility(View.GONE);
			String ssid = stateManager.getCurrentAccessPoint().ssid;

			// SSIDs longer than 10 characters are cut to 9 plus "..."; "CoffeeShopGuest" (15)
			// shows as "CoffeeSho...", while a 10-character name is kept whole.
			if (ssid == null)
				ssid = "";
			else if (ssid.length() > 10)
				ssid = ssid.substring(0, 9) + "...";
			topbarText
					.setText(getString(R.string.conn_non_ewalk_connected, ssid));
			disconnectBtn.setText(R.string.exit);
			showEwalkDisabledPrompt();
			if (viewFlipper.getCurrentScreen() == 1) {
				topbarImage.setEnabled(false);
				topbarImage.setVisibility(View.VISIBLE);
				topbarButton
						.setText(R.string.reconnect_to_cmcc_network);
				topbarButton
						.setOnClickListener(new NonEwalkReconnectClickListener(this));
				topbarButton.setVisibility(View.VISIBLE);
				slidePanel.expand();
			}

			break;
		case EWALK_CONNECTED:
		case EWALK_OBTAINING_IP:
			setExitMenuTitle(getString(R.string.exit));
			if (viewFlipper.getCurrentScreen() == 1) {
				topbarImage.setEnabled(false);
				topbarButton.setVisibility(View.GONE);
				topbarText.setText(R.string.ewalk_logining);
				slidePanel.expand();
			}
			accountText.setVisibility(View.GONE);
			disconnectBtn.setText(R.string.exit);
			connectStateText.setText(R.string.ewalk_wlan);
			promptText.setText("");
			promptText1.setText("");
			promptText1.setVisibility(View.VISIBLE);
			promptText.setVisibility(View.VISIBLE);

			break;

		case SCANNING:
			setExitMenuTitle(getString(R.string.exit));
			if (viewFlipper.getCurrentScreen() == 1) {
				topbarImage.setEnabled(false);
				topbarImage.setVisibility(View.VISIBLE);
				topbarButton.setVisibility(View.GONE);
				topbarText.setText(getString(R.string.scanning_cmcc));
				slidePanel.expand();
			}
			accountText.setVisibility(View.GONE);
			disconnectBtn.setText(R.string.exit);
			promptText.setText("");
			promptText1.setText("");
			promptText.setVisibility(View.VISIBLE);
			promptText1.setVisibility(View.VISIBLE);
			connectStateText.setText(R.string.ewalk_wlan);
			break;

		case EWALK_DISCONNECTED:
			// Forces loggedIn back to true after the assignment above, so a -10 result still runs
			// a logout before leaving and the menu shows the exit title.
			loggedIn = true;
			setExitMenuTitle(getString(R.string.exit));
			accountText.setVisibility(View.GONE);
			disconnectBtn.setText(R.string.exit);
			showEwalkDisabledPrompt();
			if (viewFlipper.getCurrentScreen() == 1) {
				topbarImage.setEnabled(false);
				topbarImage.setVisibility(View.VISIBLE);
				topbarText
						.setText(R.string.conn_ewalk_disconnected);
				topbarButton
						.setText(R.string.reconnect_to_cmcc_network);
				topbarButton.setOnClickListener(new ReconnectClickListener(this));
				topbarButton.setVisibility(View.VISIBLE);
				slidePanel.expand();
			}
			break;

		case FINISHED:
			// Same rule as in onCreate: only finish action 1 moves on to the auto-connection page.
			if (stateManager.getFinishAction() == 1) {
				navigateTo(2);
			}
			break;

		case PROMPT_FOR_RELOGIN:
			// The relogin dialog is skipped while the activity is finishing.
			if (!isFinishing())
				showErrorDialog(2);
			break;

		case EWALK_CONNECTION_FAILED:
			setExitMenuTitle(getString(R.string.exit));
			if (viewFlipper.getCurrentScreen() == 1) {
				topbarImage.setEnabled(false);
				topbarText.setText(R.string.ewalk_busy);
				topbarButton
						.setOnClickListener(new EwalkBusyClickListener(this));
				topbarButton.setVisibility(View.VISIBLE);
				slidePanel.expand();
			}
			break;

		case WLAN_DISABLED:
			setExitMenuTitle(getString(R.string.exit));

			if (viewFlipper.getCurrentScreen() == 1) {
				topbarImage.setEnabled(false);
				topbarImage.setVisibility(View.VISIBLE);
				topbarButton.setText(R.string.enable_wlan);
				topbarButton.setOnClickListener(new EnableWlanClickListener(this));
				topbarButton.setVisibility(View.VISIBLE);
				slidePanel.expand();
			}
			accountText.setVisibility(View.GONE);
			disconnectBtn.setText(R.string.exit);
			topbarText.setText(R.string.conn_wlan_disabled);
			showEwalkDisabledPrompt();
			break;

		case EWALK_UNDISCOVERED:
			setExitMenuTitle(getString(R.string.exit));
			if (viewFlipper.getCurrentScreen() == 1) {
				topbarImage.setEnabled(false);
				topbarImage.setVisibility(View.VISIBLE);
				topbarButton.setVisibility(View.GONE);
				topbarText.setText(getString(R.string.beyond_ewalk_range, netType));
				slidePanel.expand();
			}
			accountText.setVisibility(View.GONE);
			disconnectBtn.setText(R.string.exit);
			showEwalkDisabledPrompt();
			break;

		case RECOVERING:
			setExitMenuTitle(getString(R.string.exit));
			if (viewFlipper.getCurrentScreen() == 1) {
				topbarImage.setEnabled(false);
				topbarButton.setVisibility(View.GONE);
				topbarText.setText(R.string.network_recovering);
				slidePanel.expand();
			}
			accountText.setVisibility(View.GONE);
			disconnectBtn.setText(R.string.exit);
			connectStateText.setText(R.string.ewalk_wlan);
			promptText.setText("");
			promptText1.setText("");
			promptText1.setVisibility(View.VISIBLE);
			promptText.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * Fills the status and both prompt lines with the net type and makes both prompts visible;
	 * shared by the states where the network is not usable.
	 */
	private void showEwalkDisabledPrompt() {
		connectStateText.setText(getString(R.string.conn_prompt_ewalk_disabled,
				netType));
		promptText.setText(R.string.conn_prompt_user_relogin);
		promptText1.setText(getString(R.string.prompt_if_exit_app, netType));
		promptText1.setVisibility(View.VISIBLE);
		promptText.setVisibility(View.VISIBLE);
	}

	/**
	 * Public way back to the login page using the form-logout action, without calling AuthManager.
	 */
	public final void logout() {
		navigateTo(1);
	}
}
