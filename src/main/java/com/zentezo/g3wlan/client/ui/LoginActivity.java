package com.zentezo.g3wlan.client.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.auth.AuthManager;
import com.zentezo.g3wlan.client.auth.LoginCallback;
import com.zentezo.g3wlan.client.business.AccountStore;
import com.zentezo.g3wlan.client.business.PushManager;
import com.zentezo.g3wlan.client.business.StatsReporter;
import com.zentezo.g3wlan.client.model.PageId;
import com.zentezo.g3wlan.client.ui.adapter.ApAdapter;
import com.zentezo.g3wlan.client.ui.component.CustomViewFlipper;
import com.zentezo.g3wlan.client.ui.component.CustomViewGroup;
import com.zentezo.g3wlan.client.ui.component.LoginDialog;
import com.zentezo.g3wlan.client.ui.component.RefreshableView;
import com.zentezo.g3wlan.client.ui.component.TabNavigation;
import com.zentezo.g3wlan.client.update.UpdateFlags;
import com.zentezo.g3wlan.client.util.AirplaneMode;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.Logger;
import com.zentezo.g3wlan.client.util.SharedPrefs;
import com.zentezo.g3wlan.client.util.WifiConfigs;
import com.zentezo.g3wlan.client.wlan.AccessPoint;
import com.zentezo.g3wlan.client.wlan.ConnState;
import com.zentezo.g3wlan.client.wlan.ConnectionManager;
import com.zentezo.g3wlan.client.wlan.NetStateStore;
import com.zentezo.g3wlan.client.wlan.NetworkListener;
import com.zentezo.g3wlan.client.wlan.NetworkType;
import com.zentezo.g3wlan.client.wlan.ScanHelper;
import com.zentezo.g3wlan.client.wlan.WifiListener;

import java.util.List;

/**
 * 主界面：包含登陆界面、连接状态提示栏、无网络界面以及可用网络列表。
 */
public class LoginActivity extends AbstractActivity implements LoginCallback, NetworkListener, WifiListener {
	// 延时收起连接状态栏的消息
	private static final int MSG_CLOSE_CONN_STATE = 39;

	public static final Logger logger = Logger.getLogger(LoginActivity.class.getSimpleName());

	// 标记本界面是否处于前台
	public static boolean foreground = false;

	// 标记本轮是否为第一次启动
	private static boolean firstLaunch = true;

	// 本界面处于前台时的Handler（onResume()中设置，onPause()中置空）
	public static Handler currentHandler = null;

	// 是否已经尝试过自动连接
	private static boolean autoConnectDone = false;

	// 上次使用的网络类型
	NetworkType currentNetType;

	// 认证助手
	AuthManager loginHelper;

	/**
	 * Holds the dialog built by showDialogById(5), so a repeat first dismisses the old one;
	 * onResume passes it to restoreDialog.
	 */
	private AlertDialog errorDialog;

	// 可用网络列表
	private ListView apListView;

	// 点击可用网络列表时的响应
	private AdapterView.OnItemClickListener apItemClickListener;

	// 下拉刷新可用网络列表的布局
	private RefreshableView refreshView;

	/**
	 * Filled by onAccessPointsUpdated on every scan result, including results that arrive during a
	 * login or after destruction.
	 */
	ApAdapter apAdapter;

	// 菜单列表
	private ListView menuListView;

	// 连接状态提示栏
	CustomViewGroup bottomPanel;

	// Top-bar之文字
	private TextView topbarTitle;

	// Top-bar之按钮
	private Button topbarButton;

	// Top-bar之图标
	private ImageView topbarImage;

	// 刷新按钮
	private View refreshButton;

	// 搜索按钮
	private View searchButton;

	// 引导提示界面
	View hintView;

	/**
	 * Screen 0 is the one btnMenu and the Menu key select, and screen 1 the one btnWifi selects.
	 * Most panel code hides the bottom panel while screen 0 is showing.
	 */
	CustomViewFlipper viewFlipper;

	// 连接状态管理器
	ConnectionManager connManager;

	// 连接非ewalk接入点的对话框
	LoginDialog pendingDialog;

	// 正在连接的CMCC-AUTO接入点
	AccessPoint pendingAp;

	AccessPoint selectedAp;

	// 扫描帮助类
	private ScanHelper scanHelper;

	// 已连接的ewalk接入点
	AccessPoint inactiveAp;

	// 登陆按钮
	Button loginButton;

	// 退出按钮
	Button exitButton;

	// 手机号输入框
	EditText phoneInput;

	// 密码输入框
	EditText passwordInput;

	// CMCC专用密码输入框
	EditText cmccPasswordInput;

	// 记住密码勾选框
	CheckBox rememberPwdCheck;

	// 自动登陆勾选框
	CheckBox autoLoginCheck;

	// 获取用户帐号密码的文本
	private TextView applyMethodText;

	// 忘记密码按钮
	Button forgetPwdButton;

	// 用户类型（CMCC / CMCC-EDU）
	private TextView userTypeText;

	// 无网络可用界面
	private View noWifiView;

	// 无网络可用的图标
	private ImageView noWifiImage;

	// CMCC专用密码布局
	private View cmccPwdLayout;

	// 网络状态管理器
	NetStateStore netStateManager;

	// 是否需要重新登陆
	private Boolean reloginPending = false;

	// 是否需要显示连接状态提示栏
	private boolean showFlipper = true;

	// 登陆进行中标记
	boolean loginInProgress = false;

	// 推送管理类
	private PushManager pushManager = null;

	// 登陆成功但处于后台时，等待回到前台再切换界面
	private boolean pendingFinish = false;

	// 是否已销毁
	private boolean destroyed = false;

	boolean connectEnabled = false;

	// 是否处理连接状态变化
	boolean stateListenerActive = false;

	// 界面是否由特定Intent打开
	boolean fromIntent = false;

	boolean authTimeoutFlag = false;

	// 是否正在连接CMCC-AUTO
	boolean cmccAutoConnecting = false;

	long lastEventTime = -1L;

	// 是否未找到上次使用的ewalk网络
	boolean ewalkNotFound = false;

	boolean autoConnectAllowed = true;

	// 需要重新登陆的网络类型名称
	private String reloginAccount = null;

	// 是否显示引导
	private boolean showGuide = false;

	// 连接成功标记
	boolean connectedSuccess = false;

	// 首次进入时是否需要自动登陆
	private boolean autoLoginFirst = false;

	/**
	 * Handed to every LoginDialog; only the positive button has an effect, which is to set
	 * connectEnabled.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				connectEnabled = true;
			}
		}
	};

	/**
	 * Created on the thread that builds the activity. It is registered with NetStateStore in
	 * onCreate and published as currentHandler while the screen is resumed.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CLOSE_CONN_STATE:
				// Sent five seconds after the connected banner appears, so the banner closes by
				// itself.
				bottomPanel.hidePanel();
				break;
			default:
				// Any other message code is passed unchanged to the connection manager, which
				// interprets it.
				notifyConnManager(msg.what);
				break;
			}
		}

	};

	/**
	 * Reread from the user_experience preference, default true, on every resume.
	 */
	boolean userExperience = false;

	/**
	 * Set in onPause and cleared in onResume; needsAutoLogin refuses to fire while it is set.
	 */
	private boolean paused = false;

	/**
	 * 连接接入点
	 * 
	 * @param ap
	 * @param showTip
	 */
	private void connectAp(AccessPoint ap, boolean showTip) {
		// There are three paths. An access point with a saved configuration and a valid networkId
		// is joined by id. One with no configuration gets a new configuration through WifiManager,
		// except CMCC_AUTO, which goes to the PEAP guide. A null access point does nothing, and so
		// does one that has a configuration but a networkId of -1, because it matches neither
		// branch.
		if (ap != null) {
			logger.debug("connecte to : " + ap.ssid + " , configId : " + ap.networkId);
			// The attempt is recorded for statistics before anything is tried, so failed attempts
			// are counted as well.
			StatsReporter.recordConnection(this, ap.ssid);

			if (ap.getConfig() != null && ap.networkId != -1) {
				if (ap.type == NetworkType.CMCC_AUTO) {
					// The CMCC_AUTO_CONNECTED state clears this flag; the delayed check below
					// reads it to decide whether the connection timed out.
					cmccAutoConnecting = true;

					netStateManager.connect(ap.networkId);
					if (showTip)
						Toast.makeText(LoginActivity.this, getString(R.string.connectting, "CMCC-AUTO"), Toast.LENGTH_LONG).show();
					// Fifteen seconds later, if no CMCC_AUTO_CONNECTED state has cleared the flag
					// and the activity is not finishing, the flag is cleared and reconnect dialog
					// 5 is shown. Two quick calls post two checks, but the first check to run
					// clears the flag, so the dialog appears once.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 超时仍未连上CMCC-AUTO，提示重新连接
							if (cmccAutoConnecting && !isFinishing()) {
								cmccAutoConnecting = false;
								showDialogById(5);
							}
						}
					}, 15000L);
					pendingAp = ap;
				} else {
					netStateManager.connect(ap.networkId);
				}
			} else if (ap.getConfig() == null) {
				if (ap.type != NetworkType.CMCC_AUTO) {
					WifiConfiguration conf = WifiConfigs.createConfiguration(ap.ssid);
					// addNetwork returns -1 when the configuration is rejected; in that case no
					// connect is attempted and the user sees nothing.
					int netId = wifiManager.addNetwork(conf);
					if (netId != -1) {
						netStateManager.connect(netId);
					}
				} else {
					// A CMCC_AUTO point with no configuration cannot be joined this way; the
					// result of the guide comes back in onActivityResult.
					startPeapGuide();
				}
			}
		}
	}

	private void notifyConnManager(int event) {
		connManager.handleEvent(event);
	}

	private void reportStats(String event) {
		// Records the event together with three flags that say whether each special access point
		// is currently known to NetStateStore.
		StatsReporter.recordAction(context, event, netStateManager.getCmccAccessPoint() != null,
				netStateManager.getEduAccessPoint() != null, netStateManager.getCmccAutoAccessPoint() != null);
	}

	private void showAlert(String message, DialogInterface.OnDismissListener listener) {
        // Returns without showing anything while the activity is finishing, so no dialog is
        // attached to a closing window.
        if (isFinishing())
        	return;
        
        // Only one alert is shown at a time. Dismissing the previous one also runs its dismiss
        // listener, so its focus change still happens.
        if (alertDialog != null && alertDialog.isShowing()) {
        	alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
        		.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back dismisses the dialog directly and consumes the key, so no cancel
						// event is raised, but the OnDismissListener still runs and moves the
						// focus.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							return true;
						}
						return false;
					}
				})
				.create();
        alertDialog.setOnDismissListener(listener);
        // Touches outside the dialog are ignored, so only OK or Back closes it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
	}
	
	private void startAutoConnectService(String userName, boolean needLoadTime) {
		// 把peap账号存起来，以备在开启服务的时候读取
		SharedPrefs.putString(context, "peap_account", userName);
		G3WLANService.setCurrentPage(PageId.connAutoStatePage);

		Intent intent = new Intent(this, G3WLANService.class);
		intent.setAction("com.zentezo.g3wlan.client.action.ewalk.auto.state");
		intent.putExtra("extra_key_ewalk_active", true);

		intent.putExtra("extra_need_load_time", needLoadTime);
		startService(intent);

		// Brings ConnAutoActivity forward and closes this screen. The statements after finish()
		// still run, because finish() only schedules the close.
		Intent autoIntent = new Intent(this, ConnAutoActivity.class);
		autoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(autoIntent);
		finish();

		StatsReporter.reportState(context);

		BaseConnActivity.status = ServiceStatus.ready;

		// 标记不再是初次使用
		SharedPrefs.putBoolean(context, "show.set.first.net", false);
	}

	/**
	 * 根据连接状态更新界面
	 * 
	 * @param state
	 * @param ap
	 */
	final void handleStateChange(ConnState state, AccessPoint ap) {
		// Maps each ConnState to a screen layout. It is reached through onStateChanged, but only
		// after the first flipper animation and while no login runs, and directly from
		// onAccessPointsUpdated after the first auto-connect decision. Most cases set the two
		// buttons, then show the top bar and panel when the flipper is on the screen the case
		// checks, and hide the panel otherwise. Cases that test ewalkNotFound leave the not-found
		// banner alone while it is shown.
		logger.info("execute inactive state  : " + state);
		switch (state) {

		case OPEN_EWALK_CONNECTED:
			inactiveAp = ap;
			// 网络类型改变时，重新加载对应的帐号信息
			final String netName = ap.ssid.toUpperCase();
			// The form is reloaded only when the network name differs from the label. Repeated
			// connected events for the same network therefore do not overwrite what the user
			// typed.
			if (!userTypeText.getText().toString().equals(netName)) {
				userTypeText.setText(netName);

				if ("CMCC".equals(netName)) {
					// The form still holds the other network's values, so they are saved as the
					// EDU account before the CMCC values are loaded.
					saveEduAccount();
					// This flag is a one-shot notice: it is shown as a toast once and then
					// cleared.
					if (SharedPrefs.getBoolean(context, "remember_cmcc_account", false)) {
						SharedPrefs.putBoolean(context, "remember_cmcc_account", false);
						Toast.makeText(LoginActivity.this,
								getString(R.string.prompt_ewalk_account_changed_succeed, "CMCC"),
								Toast.LENGTH_LONG).show();
					}

					String phone = AccountStore.getCmccAccount(context);
					// When the import flag is set, the stored CMCC account is filled in.
					// Otherwise, if there is no CMCC account but an EDU account exists, that EDU
					// account is copied to the CMCC key, the import flag is set and the account is
					// filled in. For example, with an empty CMCC account and EDU account X, both
					// keys end up holding X.
					if (SharedPrefs.getBoolean(context, "need_import_account_info", false)) {
						fillPhoneNumber(phone);
					} else if (TextUtils.isEmpty(phone)) {
						String otherPhone = AccountStore.getEduAccount(context);
						if (!TextUtils.isEmpty(otherPhone)) {
							SharedPrefs.putString(context, "pref_cmcc_account", otherPhone);
							SharedPrefs.putBoolean(context, "need_import_account_info", true);

							fillPhoneNumber(otherPhone);
						}
					}
					cmccPasswordInput.setText(AccountStore.getCmccPassword(context));

					// Remember-password defaults to checked and auto-login to unchecked when
					// nothing has been stored for this network.
					rememberPwdCheck.setChecked(SharedPrefs.getBoolean(context, "remember_cmcc_pwd", true));
					autoLoginCheck.setChecked(SharedPrefs.getBoolean(context, "cmcc_need_auto_login", false));

					// 显示CMCC登陆界面布局
					showCmccPasswordField();
				} else {
					// The mirror image of the CMCC branch: the form is saved as the CMCC account
					// before the EDU values are loaded.
					saveCmccAccount();
					if (SharedPrefs.getBoolean(context, "remember_edu_account", false)) {
						SharedPrefs.putBoolean(context, "remember_edu_account", false);
						Toast.makeText(LoginActivity.this,
								getString(R.string.prompt_ewalk_account_changed_succeed, "CMCC-EDU"),
								Toast.LENGTH_LONG).show();
					}

					String phone = AccountStore.getEduAccount(context);
					// Same import rule as above, with the two accounts swapped; the CMCC account
					// is copied under pref_edu_account.
					if (SharedPrefs.getBoolean(context, "need_import_account_info", false)) {
						fillPhoneNumber(phone);
					} else if (TextUtils.isEmpty(phone)) {
						String otherPhone = AccountStore.getCmccAccount(context);
						if (!TextUtils.isEmpty(otherPhone)) {

							SharedPrefs.putString(context, "pref_edu_account", otherPhone);
							SharedPrefs.putBoolean(context, "need_import_account_info", true);

							fillPhoneNumber(otherPhone);
						}
					}
					passwordInput.setText(AccountStore.getEduPassword(context));

					rememberPwdCheck.setChecked(SharedPrefs.getBoolean(context, "remember_edu_pwd", true));
					autoLoginCheck.setChecked(SharedPrefs.getBoolean(context, "cmcc_edu_auto_login", false));

					// 显示教育网登陆界面布局
					showEduPasswordField();
				}
			}

			// 需要自动登陆
			if (needsAutoLogin(ap)) {
				// Auto-login fires while the connected state is handled, and the flag is cleared
				// right after. It can therefore fire at most once for each intent that asked for
				// it.
				submitLogin(ap);
			}
			clearAutoLogin();
			logger.debug("Set login btn true.");
			loginButton.setEnabled(true);
			exitButton.setEnabled(true);

			// showFlipper is false after a relogin or logout launch. In that case the first
			// connected banner is skipped and the flag is restored, so later connections show it
			// again.
			if (showFlipper) {
				if (!ewalkNotFound) {
					connectedSuccess = true;

					if (viewFlipper.getCurrentScreen() == 1) {
						topbarButton.setVisibility(View.GONE);
						refreshButton.setVisibility(View.GONE);
						searchButton.setVisibility(View.GONE);
						topbarImage.setEnabled(true);

						topbarTitle.setText(getString(R.string.ewalk_connect_successed, ap.ssid));
						bottomPanel.showPanel();

						// 连接成功的提示显示5秒后收起
						if (!uiHandler.hasMessages(MSG_CLOSE_CONN_STATE)) {
							uiHandler.sendEmptyMessageDelayed(MSG_CLOSE_CONN_STATE, 5000L);
						}
					} else {
						bottomPanel.hidePanel();
					}
				}
			} else {
				showFlipper = true;
			}
			break;

		// For networks that are not login networks, only the connecting text is shown. For CMCC
		// and CMCC_EDU, showFlipper is also restored and the success flag is reset, and the text
		// changes when auto-login will follow the connection.
		case CONNECTING:
			loginButton.setEnabled(false);
			exitButton.setEnabled(true);
			if (ap.type != NetworkType.CMCC && ap.type != NetworkType.CMCC_EDU) {
				if (!ewalkNotFound) {
					if (viewFlipper.getCurrentScreen() == 1) {
						topbarButton.setVisibility(View.GONE);
						refreshButton.setVisibility(View.GONE);
						searchButton.setVisibility(View.GONE);
						topbarImage.setEnabled(false);
						topbarTitle.setText(getString(R.string.connectting, ap.ssid));
						bottomPanel.showPanel();
					} else {
						bottomPanel.hidePanel();
					}
				}
			} else {
				showFlipper = true;
				connectedSuccess = false;
				if (!ewalkNotFound) {
					if (viewFlipper.getCurrentScreen() == 1) {
						topbarButton.setVisibility(View.GONE);
						refreshButton.setVisibility(View.GONE);
						searchButton.setVisibility(View.GONE);
						topbarImage.setEnabled(false);
						if (needsAutoLogin(ap)) {
							topbarTitle.setText(getString(R.string.connectting_ewalk_autologin, ap.ssid));
						} else {
							topbarTitle.setText(getString(R.string.connectting, ap.ssid));
						}
						bottomPanel.showPanel();
					} else {
						bottomPanel.hidePanel();
					}
				}
			}
			break;

		case WLAN_ENABLING:
			connectedSuccess = false;
			showWlanOpening();
			break;

		// The access-point list is replaced by the no-WiFi view, and the refresh and search
		// buttons are shown with their normal selectors so the user can start a new scan.
		case NO_ACCESS_POINTS:
			loginButton.setEnabled(false);
			exitButton.setEnabled(true);
			noWifiView.setVisibility(View.VISIBLE);
			noWifiImage.setImageResource(R.drawable.icon_no_wifi);
			refreshView.setVisibility(View.GONE);
			connectedSuccess = false;
			if (viewFlipper.getCurrentScreen() != 0) {
				topbarImage.setEnabled(false);
				topbarTitle.setText(R.string.no_any_network);
				topbarButton.setVisibility(View.GONE);
				searchButton.setBackgroundResource(R.drawable.search_btn_selector);
				refreshButton.setBackgroundResource(R.drawable.refresh_btn_selector);
				refreshButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.VISIBLE);
				bottomPanel.showPanel();
			} else {
				bottomPanel.hidePanel();
			}
			break;

		case WLAN_DISABLED:
			connectedSuccess = false;
			// The empty-scan tracking restarts once Wi-Fi comes back.
			scanHelper.reset();
			showWlanDisabled();
			break;

		case CONNECTION_FAILED:
			exitButton.setEnabled(true);
			loginButton.setEnabled(false);
			connectedSuccess = false;
			// A failed CMCC_AUTO attempt removes that saved network and shows no banner. For other
			// networks a null access point is shown with an empty name.
			if (ap != null && ap.type == NetworkType.CMCC_AUTO) {
				netStateManager.removeNetwork(ap.networkId);
				break;
			}
			if (!ewalkNotFound) {
				if (viewFlipper.getCurrentScreen() != 0) {
					topbarButton.setVisibility(View.GONE);
					refreshButton.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
					topbarImage.setEnabled(false);
					topbarTitle.setText(getString(R.string.network_busy, ap == null ? "" : ap.ssid));
					topbarButton.setVisibility(View.GONE);
					bottomPanel.showPanel();
				} else {
					bottomPanel.hidePanel();
				}
			}
			break;

		case NON_EWALK_CONNECTED:
			// No login form applies to this network, so any pending auto-login is dropped.
			clearAutoLogin();
			connectedSuccess = false;
			showConnectedSsid(ap.ssid);

			StatsReporter.reportState(context);
			break;

		case SCANNING:
			// A scan is started every time this state is handled, not only on entry.
			wifiManager.startScan();
			connectedSuccess = false;
			if (viewFlipper.getCurrentScreen() != 0) {
				topbarButton.setVisibility(View.GONE);
				refreshButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
				topbarImage.setEnabled(false);
				topbarTitle.setText(getString(R.string.scanning_ewalk));
				bottomPanel.showPanel();
			} else {
				bottomPanel.hidePanel();
			}
			break;

		case IDLE:
			loginButton.setEnabled(false);
			exitButton.setEnabled(true);
			connectedSuccess = false;
			if (!ewalkNotFound) {
				bottomPanel.hidePanel();
			}
			break;

		case DISCONNECTED:
			connectedSuccess = false;
			loginButton.setEnabled(false);
			exitButton.setEnabled(true);
			ConnState previousState = connManager.getPreviousState();
			// The panel is hidden only when the previous state was connecting or connected. A
			// banner left by an error or by an empty scan stays in place through the disconnect.
			if (!ewalkNotFound && (previousState == ConnState.CONNECTING
					|| previousState == ConnState.OPEN_EWALK_CONNECTED)) {
				bottomPanel.hidePanel();
			}
			break;

		case WLAN_FAILED:
			connectedSuccess = false;
			exitButton.setEnabled(true);
			loginButton.setEnabled(false);
			noWifiView.setVisibility(View.VISIBLE);
			noWifiImage.setImageResource(R.drawable.icon_no_wifi);
			refreshView.setVisibility(View.GONE);
			if (viewFlipper.getCurrentScreen() != 0) {
				refreshButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
				topbarImage.setEnabled(false);
				topbarTitle.setText(R.string.wlan_failed);
				topbarButton.setText(R.string.retry);
				// The Retry listener replaces whatever listener the top-bar button had before; the
				// WLAN-disabled layout installs its own listener the same way.
				topbarButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						wifiManager.setWifiEnabled(true);
					}
				});
				topbarButton.setVisibility(View.VISIBLE);
				bottomPanel.showPanel();
			} else {
				bottomPanel.hidePanel();
			}
			break;

		case WLAN_UNKNOW:
			connectedSuccess = false;
			exitButton.setEnabled(true);
			loginButton.setEnabled(false);
			noWifiView.setVisibility(View.VISIBLE);
			noWifiImage.setImageResource(R.drawable.icon_no_wifi);
			refreshView.setVisibility(View.GONE);
			// On a screen other than 0 the text is updated but the panel keeps whatever visibility
			// it already had.
			if (viewFlipper.getCurrentScreen() != 0) {
				refreshButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
				topbarImage.setEnabled(false);
				topbarTitle.setText(R.string.wlan_error);
				topbarButton.setVisibility(View.GONE);
			} else {
				bottomPanel.hidePanel();
			}
			break;

		case WLAN_ENABLED:
			loginButton.setEnabled(false);
			exitButton.setEnabled(true);
			topbarImage.setEnabled(false);
			refreshView.setVisibility(View.VISIBLE);
			// The connection manager decides the next state once Wi-Fi is on; this case only
			// resets the buttons and shows the list container.
			connManager.onWlanEnabled();
			break;

		case INITIALIZATION:
			loginButton.setEnabled(false);
			break;

		case CMCC_AUTO_CONNECTED:
			// Clearing cmccAutoConnecting silences the fifteen-second timeout check. Setting
			// autoConnectDone stops a later user scan from auto-connecting again. showGuide is
			// passed on as the service's load-time flag.
			SharedPrefs.putBoolean(context, "pref_need_auto_login", false);
			cmccAutoConnecting = false;
			if (ap != null) {
				autoConnectDone = true;
				startAutoConnectService(ap.peapAccount == null ? "" : ap.peapAccount, showGuide);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 用户点击网络列表中的接入点
	 * 
	 * @param ap
	 */
	private void onAccessPointClicked(AccessPoint ap) {
		// The selection is recorded first. CMCC and CMCC_EDU move to screen 1 and connect only if
		// they are not already connected. CMCC_AUTO needs a PEAP configuration, or the guide opens
		// instead. Every other type, NON_EWALK included, gets a LoginDialog, which replaces any
		// dialog already open.
		netStateManager.setSelected(ap);
		if (ap.type != NetworkType.NON_EWALK) {
			if (ap.type == NetworkType.CMCC || ap.type == NetworkType.CMCC_EDU) {
				if (ap.getState() == NetworkInfo.DetailedState.CONNECTED) {
					viewFlipper.showScreen(1);
					return;
				}
				viewFlipper.showScreen(1);
				connectAp(ap, true);
				return;
			}
			if (ap.type == NetworkType.CMCC_AUTO) {
				if (!ap.hasPeapConfig()) {
					startPeapGuide();
					return;
				}
				connectAp(ap, true);
				return;
			}
		}
		if (pendingDialog != null) {
			pendingDialog.dismiss();
		}
		pendingDialog = new LoginDialog(this, dialogClickListener, ap);
		pendingDialog.show();
	}

	/**
	 * 判断是否需要自动登陆：自动登陆标记为真、接入点已连接且为当前网络类型、
	 * 界面未暂停、勾选了自动登陆，并且手机号和密码都不为空
	 * 
	 * @param ap
	 * @return
	 */
	private boolean needsAutoLogin(AccessPoint ap) {
		// Returns false when currentNetType is still null. On the first onStart this is always the
		// case, because onResume has not yet set it. The password is read from whichever layout is
		// visible. For example, with the CMCC layout showing, a phone number entered and an empty
		// CMCC password, the result is false.
		if (autoLoginFirst && ap != null && ap.getState() == NetworkInfo.DetailedState.CONNECTED
				&& ap.type == currentNetType && !paused && autoLoginCheck.isChecked()) {
			String pwd = cmccPwdLayout.getVisibility() == View.VISIBLE ? cmccPasswordInput.getText().toString()
					: passwordInput.getText().toString();
			if (!TextUtils.isEmpty(phoneInput.getText().toString()) && !TextUtils.isEmpty(pwd)) {
				logger.debug("do auto-login");
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验输入的手机号和密码后提交登陆请求
	 * 
	 * @param ap
	 */
	private void submitLogin(AccessPoint ap) {
		// A second tap during a login is dropped. loginInProgress is cleared again by the
		// LoginCallback methods, by the error dialog's buttons and by the progress dialog's cancel
		// button.
		if (!loginInProgress) {
			final String phone = phoneInput.getText().toString().trim();

			// The visibility of the CMCC password layout is what decides which password field
			// belongs to the current network.
			final boolean isCmcc = cmccPwdLayout.getVisibility() == View.VISIBLE;
			final String pwd = isCmcc ? cmccPasswordInput.getText().toString().trim() : passwordInput.getText()
					.toString().trim();

			// The checks run in a fixed order: both fields empty, phone empty, password empty,
			// then phone format. Each failure shows an alert whose dismissal moves focus to the
			// field at fault. Only then is the access point checked.
			if ((phone == null || phone.length() == 0) && (pwd == null || pwd.length() == 0)) {
				// 手机号和密码都没有输入
				showAlert(getString(R.string.alert_phone_pwd_empty), new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (isCmcc)
							cmccPasswordInput.requestFocus();
						else
							passwordInput.requestFocus();
					}
				});
				return;
			} else if (phone.length() == 0) {
				// 手机号没有输入
				showAlert(getString(R.string.alert_phone_empty), new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						phoneInput.requestFocus();
					}
				});
				return;
			} else if (pwd == null || pwd.length() == 0) {
				// 密码没有输入
				showAlert(getString(R.string.alert_pwd_empty), new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (isCmcc)
							cmccPasswordInput.requestFocus();
						else
							passwordInput.requestFocus();
					}
				});
				return;
			} else {
				// 手机号校验失败
				if (!CommonUtils.isPhoneNumber(phone)) {
					showAlert(getString(R.string.alert_invalid_phone), new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							phoneInput.requestFocus();
						}
					});
					return;
				} else {
					// A null access point passes every check above and then sends nothing, with no
					// message to the user.
					if (ap != null) {
						// Both buttons are disabled before the request, so neither exit nor a
						// second login can interrupt it.
						loginInProgress = true;
						exitButton.setEnabled(false);
						loginButton.setEnabled(false);

						// 先保存本次登陆参数
						saveLoginPrefs();
                        
						loginHelper.login(phone, pwd, ap);
					}
				}
			}
		}
	}

	/**
	 * 连接到非ewalk网络后，显示连接的SSID
	 * 
	 * @param ssid
	 */
	private void showConnectedSsid(String ssid) {
		exitButton.setEnabled(true);
		loginButton.setEnabled(false);

		if (!ewalkNotFound) {
			if (viewFlipper.getCurrentScreen() == 1) {
				topbarButton.setVisibility(View.GONE);
				refreshButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
				topbarImage.setEnabled(false);

				// Long names are cut for the banner. A 25-character SSID becomes its first 20
				// characters plus "...", and a name of exactly 20 characters is left as it is.
				if (ssid != null && ssid.length() > 20) {
					ssid = ssid.substring(0, 20) + "...";
				}

				topbarTitle.setText(getString(R.string.conn_network_connected, ssid));
				topbarButton.setVisibility(View.GONE);

				bottomPanel.showPanel();
			} else {
				bottomPanel.hidePanel();
			}
		}
	}

	/**
	 * 把帐号填入手机号输入框
	 * 
	 * @param account
	 */
	private void fillPhoneNumber(String account) {
		// Replaces the whole content of the phone field with the account.
		phoneInput.getEditableText().clear();
		phoneInput.append(account);
	}

	/**
	 * 重置本轮的启动标记
	 */
	public static void resetFlags() {
		// These static flags outlive each activity instance for as long as the process runs.
		// Resetting them makes the next instance behave like a first launch, including a new
		// auto-connect attempt.
		firstLaunch = true;
		autoConnectDone = false;
	}

	/**
	 * 显示WLAN被关闭时的界面和提示
	 */
	private void showWlanDisabled() {
		dismissLoading();
		exitButton.setEnabled(true);
		loginButton.setEnabled(false);
		noWifiView.setVisibility(View.VISIBLE);
		noWifiImage.setImageResource(R.drawable.icon_no_wifi);

		// A pull-to-refresh still in progress is ended and the list is redrawn, so the spinner
		// does not stay on screen while Wi-Fi is off.
		if (refreshView.isRefreshing()) {
			refreshView.finishRefresh();
			apAdapter.refresh();
			apAdapter.notifyDataSetChanged();
		}
		refreshView.setVisibility(View.GONE);

		if (viewFlipper.getCurrentScreen() != 0) {
			refreshButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			topbarImage.setEnabled(false);

			topbarTitle.setText(R.string.wlan_disabled);
			// The top-bar button becomes a switch that turns Wi-Fi back on.
			topbarButton.setText(R.string.enable_wlan);
			topbarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					wifiManager.setWifiEnabled(true);
				}
			});

			topbarButton.setVisibility(View.VISIBLE);

			bottomPanel.showPanel();
		} else {
			bottomPanel.hidePanel();
		}
	}

	/**
	 * 显示WLAN打开过程
	 */
	private void showWlanOpening() {
		// On screen 0 the panel is left as it is; only the buttons change.
		if (viewFlipper.getCurrentScreen() != 0) {
			refreshButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			topbarButton.setVisibility(View.GONE);
			topbarImage.setEnabled(false);
			topbarTitle.setText(R.string.wlan_opening);
			bottomPanel.showPanel();
		}
		exitButton.setEnabled(true);
		loginButton.setEnabled(false);
	}

	/**
	 * 关闭加载框
	 */
	private void dismissLoading() {
		// The loading dialog is not touched while the activity is finishing.
		if (!isFinishing()) {
			dialogHelper.dismiss();
		}
	}

	/**
	 * 保存CMCC帐号，包括用户名、密码、记住密码标记和自动登陆标记
	 */
	private void saveCmccAccount() {
		final Context context = this.context;
		final String phoneNum = phoneInput.getText().toString();
		// When remember-password is unchecked, an empty password is stored, so a blank saved
		// password means that nothing was remembered. The phone number is always stored.
		final String pwd = rememberPwdCheck.isChecked() ? cmccPasswordInput.getText().toString() : "";

		if (phoneNum != null && pwd != null) { // 存储手机号码和密码
			SharedPrefs.putString(context, "pref_cmcc_account", phoneNum);
			SharedPrefs.putString(context, "pref_cmcc_pwd", pwd);
		}

		SharedPrefs.putBoolean(this.context, "remember_cmcc_pwd", rememberPwdCheck.isChecked());
		SharedPrefs.putBoolean(this.context, "cmcc_need_auto_login", autoLoginCheck.isChecked());
	}

	/**
	 * 保存教育网帐号，包括用户名、密码、记住密码标记和自动登陆标记
	 */
	private void saveEduAccount() {
		final Context context = this.context;
		final String phoneNum = phoneInput.getText().toString();
		// Same rule as the CMCC account, under the EDU keys and the EDU password field.
		final String pwd = rememberPwdCheck.isChecked() ? passwordInput.getText().toString() : "";

		if (phoneNum != null && pwd != null) { // 存储手机号码和密码
			SharedPrefs.putString(context, "pref_edu_account", phoneNum);
			SharedPrefs.putString(context, "pref_edu_pwd", pwd);
		}

		SharedPrefs.putBoolean(this.context, "remember_edu_pwd", rememberPwdCheck.isChecked());
		SharedPrefs.putBoolean(this.context, "cmcc_edu_auto_login", autoLoginCheck.isChecked());
	}

	/**
	 * 显示CMCC专用密码栏，隐藏普通密码栏
	 */
	private void showCmccPasswordField() {
		// The visibility of cmccPwdLayout is the switch that submitLogin, needsAutoLogin,
		// saveLoginPrefs, onLoginSucceed and onActivityResult read to tell which network the form
		// is for.
		passwordInput.setVisibility(View.GONE);
		cmccPwdLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏CMCC专用密码栏，显示普通密码栏
	 */
	private void showEduPasswordField() {
		cmccPwdLayout.setVisibility(View.GONE);
		passwordInput.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化推送（引导界面显示时不初始化）
	 */
	final void initPush() {
		// Skipped while the guide is showing; dispatchTouchEvent and onBackPressed call this again
		// after they hide the guide.
		if (hintView.getVisibility() == View.VISIBLE)
			return;
		try {
			// The manager is created once and started on every call, including on each resume.
			if (null == pushManager) {
				pushManager = new PushManager(this, this);
			}
			pushManager.start();
		} catch (Exception e) {
			// Any exception from push setup is logged and swallowed, so the login screen keeps
			// working without push.
			e.printStackTrace();
			logger.error("Gexin initial error!");
		}
	}

	/**
	 * 启动peap配置引导界面
	 */
	final void startPeapGuide() {
		Intent intent = new Intent(this, PeapAuthGuideActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The result comes back in onActivityResult, which reacts only to the result code and
		// ignores the request code 1.
		startActivityForResult(intent, 1);
	}

	/**
	 * 登陆成功，启动连接状态界面并关闭本界面
	 */
	private void startConnState() {
		// The current page is set before the activity switch, so the service already sees the new
		// page when ConnStateActivity starts.
		G3WLANService.setCurrentPage(PageId.connStatePage);
		Intent intent = new Intent(this, ConnStateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();

		BaseConnActivity.status = ServiceStatus.ready;
		// 标记不再是初次使用
		SharedPrefs.putBoolean(context, "show.set.first.net", false);
	}

	/**
	 * 保存当前的登陆设置
	 */
	private void saveLoginPrefs() {
		if (cmccPwdLayout.getVisibility() == View.VISIBLE) {
			saveCmccAccount();
		} else {
			saveEduAccount();
		}
		String netType = userTypeText.getText().toString();
		// An empty label is saved as "CMCC". onCreate reads this key again to choose which layout
		// to show on the next launch.
		SharedPrefs.putString(context, "pref_last_netType", "".equals(netType) ? "CMCC" : netType);
	}

	/**
	 * 清除首次自动登陆标记
	 */
	private void clearAutoLogin() {
		if (autoLoginFirst) {
			autoLoginFirst = false;
		}
	}

	protected final void showDialogById(int id) {
		switch (id) {
		// Dialog 5 offers to reconnect CMCC_AUTO. The access point is captured when the dialog is
		// built, and connectAp ignores it if it is null.
		case 5:
			if (errorDialog != null && errorDialog.isShowing()) {
				errorDialog.dismiss();
			}
			View dialogView = LayoutInflater.from(this).inflate(R.layout.conn_auto_error_dialog, null);

			final AccessPoint peapAp = netStateManager.getCmccAutoAccessPoint();
			errorDialog = new AlertDialog.Builder(this).setView(dialogView)
					.setTitle(R.string.connect_cmcc_auto_error)
					.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connectAp(peapAp, true);
						}
					}).setNegativeButton(R.string.cancel, null).show();
			break;
		// Dialog 7 offers to switch to the last-used network type. The access point is looked up
		// again when OK is pressed, and nothing happens if it has disappeared by then.
		case 7:
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(getString(R.string.promt_connect_ewalk, currentNetType.toString()))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AccessPoint ap = netStateManager.findAccessPoint(currentNetType);
							if (ap != null) {
								viewFlipper.showScreen(1);
								connectAp(ap, true);
							}
						}
					}).setNegativeButton(R.string.cancel, null).show()
					.setCanceledOnTouchOutside(false);
			break;
		default:
			break;
		}
	}

	protected final void onBaseNetworkChanged(NetworkInfo.DetailedState state) {
		logger.debug("base network status changed : " + state);

		// A null state is ignored. DISCONNECTED and IDLE reach the connection manager, and every
		// other state only disables login.
		if (state != null) {
			switch (state) {
			case DISCONNECTED:
				connManager.onDisconnected(null);
				break;
			case IDLE:
				connManager.onIdle();
				break;
			default:
				loginButton.setEnabled(false);
				break;
			}
		}
	}

	/**
	 * 接入点状态变化时，通知连接状态管理器
	 * 
	 * @param network
	 */
	protected final void onNetworkChanged(final AccessPoint network) {
		// Events are dropped while Wi-Fi is off.
		if (wifiManager.isWifiEnabled()) {
			final NetworkInfo.DetailedState state = network.getState();
			if (state != null) {
				// CONNECTING and OBTAINING_IPADDR both count as connecting. CONNECTED is routed by
				// network type, and SUSPENDED, BLOCKED and FAILED all count as failure.
				switch (state) {
				case CONNECTING:
				case OBTAINING_IPADDR:
					connManager.onConnecting(network);
					break;
				case CONNECTED:
					if (network.type == NetworkType.CMCC || network.type == NetworkType.CMCC_EDU)
						connManager.onEwalkConnected(network);
					else if (network.type == NetworkType.CMCC_AUTO)
						connManager.onCmccAutoConnected(network);
					else
						connManager.onNonEwalkConnected(network);
					break;
				case DISCONNECTED:
					connManager.onDisconnected(network);
					break;
				case SUSPENDED:
				case BLOCKED:
				case FAILED:
					connManager.onConnectionFailed(network);
					break;
				default:
					loginButton.setEnabled(false);
					break;
				}
			} else
				logger.debug("Can not update network state because state is null");
		} else {
			logger.debug("Can not update network state because WiFi enabled.");
		}
	}

	@Override
	public final void onIdle() {
	}

	/**
	 * 连接状态改变时更新界面
	 */
	@Override
	public final void onStateChanged(final ConnState state, final AccessPoint ap) {
		// Events are ignored until the first flipper animation ends and while a login runs, so the
		// progress screen is not redrawn. onLoginCancelled replays the current state afterwards.
		if (stateListenerActive && !loginInProgress) {
			handleStateChange(state, ap);
		}
	}

	@Override
	public final void onMessage(String message) {
	}

	/**
	 * 显示登陆错误对话框
	 * 
	 * @param message
	 *            错误提示信息
	 * @param errorCode
	 *            错误代码
	 * @param netType
	 *            用户类型（CMCC / CMCC-EDU）
	 */
	@Override
	public final void showErrorDialog(String message, int errorCode, String netType) {
		// By default OK only clears loginInProgress. Error code 3 also empties and focuses the
		// password field that matches netType. For a CMCC login, code 108 adds Cancel with the
		// plain listener and turns the positive button into a modify action that calls
		// requestVerifyCode.
		dismissLoading();

		final boolean cmcc = "CMCC".equals(netType);
		DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				loginInProgress = false;
				dialog.dismiss();
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message).create();
		int okStringId = R.string.ok;
		switch (errorCode) {
		case 3:
			if (cmcc) {
				cmccPasswordInput.setText("");
				cmccPasswordInput.requestFocus();
			} else {
				passwordInput.setText("");
				passwordInput.requestFocus();
			}
			break;
		case 108:
			if (cmcc) {
				okStringId = R.string.modification;
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
						onclickListener);
				onclickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginInProgress = false;
						requestVerifyCode(phoneInput.getText().toString(), cmccPasswordInput.getText().toString());
					}
				};
			}
			break;
		default:
			break;
		}

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(okStringId), onclickListener);
		// Cancelling with Back also clears loginInProgress, so every way out of the dialog
		// re-enables login.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				loginInProgress = false;
			}
		});
		// Stored in alertDialog so that the next showAlert dismisses it.
		alertDialog = dialog;

		alertDialog.show();
		a.a.a.b.a_2.a();
	}

	protected final void requestVerifyCode(String phoneNum, String pwd) {
		// A toast is shown and nothing else happens when Wi-Fi is off or the current access point
		// is not a connected CMCC point.
		if (!wifiManager.isWifiEnabled()) {
			CommonUtils.showToast(context, R.string.msg_warning_wifi_disable);
			return;
		}

		final AccessPoint current = netStateManager.getCurrentAccessPoint();
		// 当前处于CMCC连接状态
		if (current != null && current.getState() == NetworkInfo.DetailedState.CONNECTED
				&& current.type == NetworkType.CMCC) {

			// The phone must be non-empty and must pass isCmccPhoneNumber, not only the general
			// number check that submitLogin uses.
			if (TextUtils.isEmpty(phoneNum)) {
				CommonUtils.showToast(context, R.string.alert_phone_empty);
				return;
			} else if (!CommonUtils.isCmccPhoneNumber(phoneNum)) {
				CommonUtils.showToast(context, R.string.msg_invalid_phone_number);
				return;
			}
			// The button is disabled, and a background thread posts its re-enabling back to the UI
			// thread.
			forgetPwdButton.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							forgetPwdButton.setEnabled(true);
						}
					});
				}
			}).start();
		} else {
			CommonUtils.showToast(context, R.string.msg_warning_try_conn_cmcc);
		}
	}

	@Override
	public final void onAccessPointsUpdated(final List aplist, final boolean fromUser) {
		logger.info("Update access points.");
		// The adapter is refreshed before the guard below, so the list stays current even during a
		// login or after destruction.
		apAdapter.setItems(aplist);
		apAdapter.refresh();
		apAdapter.notifyDataSetChanged();

		if (!loginInProgress && !destroyed) {
			// For an empty result, checkEmpty(0) decides whether the manager is told there are no
			// access points. When it returns false, only the no-WiFi view is shown and the state
			// does not change.
			if (aplist.size() == 0) {
				if (scanHelper.checkEmpty(0)) {
					connManager.onNoAccessPoints();
				} else {
					refreshView.setVisibility(View.GONE);
					noWifiView.setVisibility(View.VISIBLE);
					noWifiImage.setImageResource(R.drawable.icon_no_wifi);
					connectedSuccess = false;
				}
			} else {
				// A non-empty result clears the no-access-points banner and restarts the
				// empty-scan tracking.
				if (connManager.getState() == ConnState.NO_ACCESS_POINTS)
					bottomPanel.hidePanel();
				scanHelper.reset();
			}

			// Ending the refresh, the single auto-connect and showing the list happen only for
			// scans the user started.
			if (fromUser) {

				if (refreshView.isRefreshing()) {
					refreshView.finishRefresh();
				}

				// autoConnectDone is static, so this decision is made once per process until
				// resetFlags or until a CMCC_AUTO connection sets the flag first.
				if (!autoConnectDone) {
					autoConnectDone = true;
					AccessPoint lastAp = netStateManager.findAccessPoint(currentNetType);

					// 根据上次使用的网络类型进行自动连接
					if (lastAp != null) {
						AccessPoint currentAp = netStateManager.getCurrentAccessPoint();

						// If a different, connected, non-CMCC_AUTO network is active, the user is
						// asked with dialog 7. Any other active network is left for the system to
						// handle. With no active network, the last-used type is joined without a
						// toast.
						if (currentAp != null) {
							// 已连接到其他网络时，询问用户是否连接
							if (currentAp.type != lastAp.type
									&& currentAp.getState() == NetworkInfo.DetailedState.CONNECTED
									&& currentAp.type != NetworkType.CMCC_AUTO)
								showDialogById(7);
							else
								logger.info("System auto connect.");
						} else {
							connectAp(lastAp, false);
						}
						// The screen is redrawn from the manager's state right away, without the
						// listener and login checks in onStateChanged.
						handleStateChange(connManager.getState(), connManager.getAccessPoint());
					}
					else if (!TextUtils.isEmpty(netStateManager.getLastEwalkName())) {
						// The last-used network is known but was not found in the scan. For five
						// seconds a not-found banner on screen 2 takes over, and the ewalkNotFound
						// checks keep other banners from replacing it. The search button or a
						// title click clears the flag earlier.
						ewalkNotFound = true;
						clearAutoLogin();

						viewFlipper.showScreen(2);

						topbarButton.setVisibility(View.GONE);
						refreshButton.setVisibility(View.GONE);
						searchButton.setBackgroundResource(R.drawable.search_btn1_selector);
						searchButton.setVisibility(View.VISIBLE);
						topbarImage.setEnabled(false);
						topbarTitle.setText(getString(R.string.ewalk_not_found, netStateManager.getLastEwalkName()));
						if (viewFlipper.getCurrentScreen() != 0)
							bottomPanel.showPanel();

						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (ewalkNotFound) {
									ewalkNotFound = false;
									bottomPanel.hidePanel();
								}
							}
						}, 5000L);
					} else {
						viewFlipper.showScreen(2);
					}
				}

				// The list replaces the no-WiFi view only on this user-scan path.
				if (aplist.size() > 0) {
					noWifiView.setVisibility(View.GONE);
					apListView.setVisibility(View.VISIBLE);
					refreshView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public final void onCancelLogin() {
		dismissLoading();
		dialogHelper.showMessage(R.string.cancel_login, Integer.MIN_VALUE, null);
	}

	/**
	 * 正在登陆中（弹出加载框）
	 */
	@Override
	public final void onLoggingIn(String account) {
		// The account name is shown upper-case; a null account shows as an empty string.
		final String message = getString(R.string.logining, (account == null ? "" : account.toUpperCase()));
		dialogHelper.showProgress(message, R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int button) {
				// Cancelling the progress dialog re-enables login at once, without waiting for a
				// callback from AuthManager.
				loginInProgress = false;
				dismissLoading();
			}
		});
	}

	@Override
	public final void onLoginCancelled() {
		logger.info("login cancelled!");
		dismissLoading();
		loginInProgress = false;

		// loginInProgress is already cleared at this point, so replaying the current state brings
		// back the layout for events dropped during the login.
		onStateChanged(connManager.getState(), connManager.getAccessPoint());
		a.a.a.b.a_2.a();
	}

	@Override
	public final void onPasswordChanged(String password) {
	}

	/**
	 * 登陆成功，启动连接状态界面
	 */
	@Override
	public final void onLoginSucceed(final String session) {
		// The phone number and the flags are stored under general keys. The password is stored as
		// empty unless remember-password is checked.
		SharedPrefs.putString(context, "phone_num", phoneInput.getText().toString());
		String pwd = cmccPwdLayout.getVisibility() == View.VISIBLE ? cmccPasswordInput.getText().toString()
				: passwordInput.getText().toString();
		SharedPrefs.putString(context, "password", rememberPwdCheck.isChecked() ? pwd : "");
		SharedPrefs.putBoolean(context, "remeber_pwd", rememberPwdCheck.isChecked());
		SharedPrefs.putBoolean(context, "pref_need_auto_login", autoLoginCheck.isChecked());
		dismissLoading();
		logger.info("login succeed!");
		loginInProgress = false;

		// While the activity is in the background the switch is postponed, and onStart performs it
		// through pendingFinish.
		if (!inBackground) {
			startConnState();
		} else {
			pendingFinish = true;
		}
	}

	/**
	 * 引导界面显示时，抬起手指即关闭引导界面
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While the guide is visible, every touch is consumed and none reaches the views below.
		boolean flag = true;
		if (hintView.getVisibility() == View.VISIBLE) {
			// Lifting the finger closes the guide. The state listener and the network listener are
			// registered at that moment, so updates start only once the guide is gone.
			if (event.getAction() == MotionEvent.ACTION_UP) {

				if ("CMCC-AUTO".equals(netStateManager.getLastEwalkName())) {
					viewFlipper.showScreen(2);
				}
				hintView.setVisibility(View.GONE);
				connManager.setListener(this);
				netStateManager.addNetworkListener((NetworkListener) this);
				initPush();
			}
		} else {
			flag = super.dispatchTouchEvent(event);
		}
		return flag;
	}

	@Override
	public final void onLoginFailed() {
		// Both buttons are disabled and the screen closes together with the service.
		loginButton.setEnabled(false);
		exitButton.setEnabled(false);
		exitService();
	}

	@Override
	public final void onAlreadyOnline(String session) {
		logger.info("Already online.");
		loginInProgress = false;
		dismissLoading();
		// Same deferral as onLoginSucceed, but nothing is saved to preferences.
		if (!inBackground) {
			startConnState();
		} else {
			pendingFinish = true;
		}
	}

	protected final void refreshPanel() {
		// Called when a flipper animation ends. It redraws from the manager's current state
		// instead of from an event; while the not-found banner is active, only the panel's
		// visibility is updated.
		if (ewalkNotFound) {
			if (viewFlipper.getCurrentScreen() != 0) {
				bottomPanel.showPanel();
			} else
				bottomPanel.hidePanel();
			return;
		}

		final ConnState currentState = connManager.getState();
		if (currentState != null) {
			final AccessPoint network = connManager.getAccessPoint();

			switch (currentState) {
			case OPEN_EWALK_CONNECTED:
				// The banner is shown again only after a successful connection on this screen.
				// Moving back to screen 1 shows it again and schedules another close after five
				// seconds.
				if (showFlipper && connectedSuccess) {
					if (viewFlipper.getCurrentScreen() == 1) {

						if (network != null) {
							topbarButton.setVisibility(View.GONE);
							refreshButton.setVisibility(View.GONE);
							searchButton.setVisibility(View.GONE);
							topbarImage.setEnabled(true);

							topbarTitle.setText(getString(R.string.ewalk_connect_successed, network.ssid));
							bottomPanel.showPanel();

							// 连接成功的提示显示5秒后收起
							if (!uiHandler.hasMessages(MSG_CLOSE_CONN_STATE)) {
								uiHandler.sendEmptyMessageDelayed(MSG_CLOSE_CONN_STATE, 5000L);
							}
						}
					} else
						bottomPanel.hidePanel();
				}
				break;

			case NON_EWALK_CONNECTED:
				showConnectedSsid(network.ssid);
				break;

			case CONNECTING:
				if (viewFlipper.getCurrentScreen() == 1) {

					topbarButton.setVisibility(View.GONE);
					refreshButton.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
					topbarImage.setEnabled(false);

					if (network == null)
						topbarTitle.setText(R.string.connecting_non);
					else
						topbarTitle.setText(getString(R.string.connectting, network.ssid));
					bottomPanel.showPanel();
				} else
					bottomPanel.hidePanel();
				break;

			case NO_ACCESS_POINTS:
				refreshView.setVisibility(View.GONE);
				noWifiView.setVisibility(View.VISIBLE);
				noWifiImage.setImageResource(R.drawable.icon_no_wifi);
				if (viewFlipper.getCurrentScreen() != 0) {
					topbarTitle.setText(R.string.no_any_network);
					topbarButton.setVisibility(View.GONE);

					refreshButton.setBackgroundResource(R.drawable.refresh_btn_selector);
					searchButton.setBackgroundResource(R.drawable.search_btn_selector);

					refreshButton.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);

					topbarImage.setEnabled(false);
					bottomPanel.showPanel();
				} else
					bottomPanel.hidePanel();
				break;

			case WLAN_DISABLED:
				showWlanDisabled();
				break;

			case WLAN_ENABLING:
				showWlanOpening();
				break;

			case CONNECTION_FAILED:
				// Same rule as handleStateChange: a failed CMCC_AUTO network is removed and gets
				// no banner.
				if (network != null && network.type == NetworkType.CMCC_AUTO) {
					netStateManager.removeNetwork(network.networkId);
				} else {
					if (viewFlipper.getCurrentScreen() != 0) {
						topbarButton.setVisibility(View.GONE);
						refreshButton.setVisibility(View.GONE);
						searchButton.setVisibility(View.GONE);
						topbarImage.setEnabled(false);

						topbarTitle.setText(getString(R.string.network_busy, network == null ? "" : network.ssid));
						topbarButton.setVisibility(View.GONE);
						bottomPanel.showPanel();
					} else
						bottomPanel.hidePanel();
				}

				break;

			case SCANNING:
				if (viewFlipper.getCurrentScreen() != 0) {
					topbarButton.setVisibility(View.GONE);
					refreshButton.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
					topbarImage.setEnabled(false);
					topbarTitle.setText(getString(R.string.scanning_ewalk));
					bottomPanel.showPanel();
				} else
					bottomPanel.hidePanel();

				break;

			case IDLE:
				bottomPanel.hidePanel();
				break;

			case DISCONNECTED:
				bottomPanel.hidePanel();
				break;

			case WLAN_FAILED:
				if (viewFlipper.getCurrentScreen() != 0) {
					refreshButton.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
					topbarImage.setEnabled(false);
					topbarTitle.setText(R.string.wlan_failed);
					topbarButton.setText(R.string.retry);
					topbarButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							wifiManager.setWifiEnabled(true);
						}
					});
					topbarButton.setVisibility(View.VISIBLE);
					bottomPanel.showPanel();
				} else
					bottomPanel.hidePanel();
				break;

			case WLAN_UNKNOW:
				if (viewFlipper.getCurrentScreen() != 0) {
					refreshButton.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
					topbarImage.setEnabled(false);
					topbarTitle.setText(R.string.wlan_error);
					topbarButton.setVisibility(View.GONE);
					bottomPanel.showPanel();
				} else
					bottomPanel.hidePanel();
				break;

			default:
				// For the remaining states the panel is hidden only on screen 0.
				if (viewFlipper.getCurrentScreen() == 0) {
					bottomPanel.hidePanel();
				}
				break;
			}
		}

	}

	protected final void exitService() {

		// The screen closes first, and then the service is asked to exit.
		finish();
		Intent intent = new Intent(this, G3WLANService.class);
		intent.setAction("g3wlan.exit.action");
		startService(intent);
	}

	/**
	 * peap配置完成后，重新连接CMCC-AUTO
	 */
	final void retryAfterWifi() {
		// Saves the configuration made in the PEAP guide. After half a second the access-point
		// list is updated and CMCC_AUTO is joined from the fresh list.
		wifiManager.saveConfiguration();
		viewFlipper.showScreen(2);

		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				netStateManager.update(false);
				connectAp(netStateManager.getCmccAutoAccessPoint(), true);
			}
		}, 500L);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("on Activity result : " + resultCode);
		// Only the result code matters. RESULT_OK retries CMCC_AUTO, -3 asks before connecting
		// (Cancel puts the manager back to idle), and -1031 refills the phone number from the
		// stored CMCC account when the CMCC layout is showing.
		if (resultCode == RESULT_OK) {
			retryAfterWifi();
		}

		else if (resultCode == -3) {
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.label_peap_config_portal)
					.setMessage(R.string.prompt_connect_cmcc_auto)
					.setPositiveButton(getString(R.string.connect_to, "CMCC-AUTO"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connectEnabled = true;
							wifiManager.saveConfiguration();
							connectAp(netStateManager.getCmccAutoAccessPoint(), true);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connManager.onIdle();
						}
					}).show();
			alertDialog.setCanceledOnTouchOutside(false);
		} else if (resultCode == -1031 && cmccPwdLayout.getVisibility() == View.VISIBLE) {
			fillPhoneNumber(AccountStore.getCmccAccount(context));
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the guide and registers the listeners, as dispatchTouchEvent does.
		// Away from screen 1 it returns to screen 1. Only on screen 1 does it finish; for example,
		// from the menu screen the first press goes to screen 1 and the second one finishes.
		if (hintView.getVisibility() == View.VISIBLE) {
			hintView.setVisibility(View.GONE);
			initPush();

			if ("CMCC-AUTO".equals(netStateManager.getLastEwalkName())) {
				viewFlipper.showScreen(2);
			}
			connManager.setListener(this);
			netStateManager.addNetworkListener((NetworkListener) this);
		} else if (viewFlipper.getCurrentScreen() != 1) {
			viewFlipper.showScreen(1);
			initPush();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle state) {
		logger.debug("onCreate : " + this);
		super.onCreate(state);

		destroyed = false;

		// This check runs once per process. If Wi-Fi is neither enabling, enabled nor in an
		// unknown state, it shows an airplane-mode notice, whose Back finishes the screen, or it
		// tries to turn Wi-Fi on and reports a refusal as a Wi-Fi failure.
		if (!G3WLANService.isStarted()) {
			G3WLANService.markStarted();

			int wifiState = wifiManager.getWifiState();
			if (wifiState != WifiManager.WIFI_STATE_ENABLING && wifiState != WifiManager.WIFI_STATE_ENABLED
					&& wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
				if (AirplaneMode.isAirplaneModeOn(context)) {
					alertDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
							.setMessage(getString(R.string.msg_airplane_mode_on, getString(R.string.enable_wlan)))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
										finish();
										return true;
									}
									return false;
								}
							}).show();
				} else {
					logger.debug("auto enable wifi ");
					if (!wifiManager.setWifiEnabled(true)) {
						ConnectionManager.getInstance().onWlanFailed();
					} else {
						G3WLANService.setWifiAutoEnabled(true);
					}
				}
			}
		}

		netStateManager = NetStateStore.getInstance(context);
		connManager = ConnectionManager.getInstance();

		// Once CMCC_AUTO is configured, a launch without the guide extra goes straight to the
		// auto-connect screen. The rest of onCreate still runs, because finish() only schedules
		// the close.
		if (netStateManager.isConfigured(NetworkType.CMCC_AUTO) && getIntent() != null) {
			if (!getIntent().getBooleanExtra("show.guide", false)) {
				clearAutoLogin();
				AccessPoint ap = netStateManager.getCmccAutoAccessPoint();
				if (null != ap) {
					autoConnectDone = true;
					startAutoConnectService(ap.peapAccount == null ? "" : ap.peapAccount, true);
				}
			} else {
				showGuide = true;
			}
		}
		
		// The relogin request is only recorded here and carried out in onResume, once the current
		// access point is known.
		if ("com.zentezo.g3wlan.action.RRLOGIN_ACTION".equals(getIntent().getAction())) {
			reloginPending = true;
			reloginAccount = getIntent().getStringExtra("com.zentezo.extra.needRelogin");
		}

		// Pan mode keeps the layout size fixed when the keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setContentView(R.layout.login_frame);
		viewFlipper = (CustomViewFlipper) findViewById(R.id.frameContent);
		ViewGroup group = (ViewGroup) findViewById(R.id.panelCenter);

		View content = LayoutInflater.from(this).inflate(R.layout.login, null);
		group.addView(content);
		bottomPanel = (CustomViewGroup) findViewById(R.id.CustomViewGroup3);

		topbarTitle = (TextView) findViewById(R.id.text_topbar);
		topbarButton = (Button) findViewById(R.id.button_topbar);
		topbarButton.setVisibility(View.GONE);

		topbarImage = (ImageView) findViewById(R.id.image_topbar);
		topbarImage.setEnabled(false);

		apListView = (ListView) findViewById(R.id.listViewAP);
		menuListView = (ListView) findViewById(R.id.listViewMenu);

		noWifiView = findViewById(R.id.noWifi);
		noWifiImage = (ImageView) findViewById(R.id.ImageView01);
		// The no-WiFi view starts with the Wi-Fi icon and the list stays hidden until the first
		// non-empty scan started by the user.
		noWifiImage.setImageResource(R.drawable.icon_wifi);
		noWifiView.setVisibility(View.VISIBLE);
		apListView.setVisibility(View.GONE);
		userTypeText = (TextView) findViewById(R.id.user_type);

		refreshButton = findViewById(R.id.button_refresh);
		searchButton = findViewById(R.id.button_search);

		cmccPasswordInput = (EditText) findViewById(R.id.input_password_cmcc);
		cmccPwdLayout = findViewById(R.id.cmcc_pwd_layout);

		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Ignored while Wi-Fi is off or a login runs; the results come back through
				// onAccessPointsUpdated.
				if (!wifiManager.isWifiEnabled()) {
					return;
				}

				if (!loginInProgress) {
					wifiManager.startScan();
				}
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!wifiManager.isWifiEnabled()) {
					return;
				}

				if (!loginInProgress) {
					// Searching also clears the not-found flag, so the next scan can show the
					// normal banners again.
					ewalkNotFound = false;
					wifiManager.startScan();
				}
			}
		});

		initMenu(menuListView);
		apAdapter = new ApAdapter(context);
		apListView.setAdapter(apAdapter);
		apItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AccessPoint ap = (AccessPoint) parent.getItemAtPosition(position);
				// Taps on rows without an item are ignored; statistics are recorded before the tap
				// is handled.
				if (ap != null) {
					reportStats(ap.ssid);
					onAccessPointClicked(ap);
				}
			}
		};
		apListView.setOnItemClickListener(apItemClickListener);

		final View btnWifi = findViewById(R.id.btnWifi);
		final View btnMenu = findViewById(R.id.btnMenu);
		final TextView title = (TextView) findViewById(R.id.title);

		final TabNavigation navigation = (TabNavigation) findViewById(R.id.tabNavi);

		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title goes back to screen 1 only while the not-found banner is active.
				if (ewalkNotFound)
					viewFlipper.showScreen(1);
			}
		});

		btnWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewFlipper.showScreen(1);
			}
		});

		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewFlipper.showScreen(0);
			}
		});

		viewFlipper.setOnViewChangedListener(new CustomViewFlipper.OnViewChangedListener() {

			@Override
			public void onViewChanged(int screen) {
				navigation.setPosition(screen);
				// The button for the screen already showing is disabled.
				btnMenu.setEnabled(screen != 0);
				btnWifi.setEnabled(screen != 1);
				title.setEnabled(screen != 0);
			}
		});

		loginButton = (Button) findViewById(R.id.btn_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses whatever access point is current at the moment of the tap; submitLogin
				// sends nothing when it is null.
				submitLogin(netStateManager.getCurrentAccessPoint());
			}
		});
		loginButton.setEnabled(false);

		exitButton = (Button) findViewById(R.id.btn_exit);
		phoneInput = (EditText) findViewById(R.id.input_phone);
		passwordInput = (EditText) findViewById(R.id.input_password);
		// The phone field accepts at most 35 characters.
		phoneInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(35) });

		final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		passwordInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Reacting only to key-up makes one Enter press hide the keyboard and submit once.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					loginButton.performClick();
					return true;
				}
				return false;
			}
		});

		cmccPasswordInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					loginButton.performClick();
					return true;
				}
				return false;
			}
		});

		rememberPwdCheck = (CheckBox) findViewById(R.id.check_remeber_pwd);
		autoLoginCheck = (CheckBox) findViewById(R.id.check_auto_login);
		applyMethodText = (TextView) findViewById(R.id.wlan_apply_method);

		applyMethodText.setText(Html.fromHtml("<u>" + getString(R.string.label_get_user_acc_psw) + "</u>"));

		applyMethodText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isFinishing()) {
					dialogHelper.showConfirm(R.string.app_name, getString(R.string.label_get_user_acc_psw),
							R.string.ok, null);
				}
			}
		});

		forgetPwdButton = (Button) findViewById(R.id.btnForgetPsw);
		forgetPwdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestVerifyCode(phoneInput.getText().toString(), cmccPasswordInput.getText().toString());
			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				connectedSuccess = false;
				exitService();
			}
		});
		
		rememberPwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The two boxes are linked: unchecking remember-password also unchecks auto-login,
				// and checking auto-login also checks remember-password, so auto-login never runs
				// without a stored password.
				if (!isChecked && autoLoginCheck.isChecked()) {
					autoLoginCheck.setChecked(false);
				}
			}
		});
		
		autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !rememberPwdCheck.isChecked()) {
					rememberPwdCheck.setChecked(true);
				}
			}
		});

		bottomPanel.setPanelListener(new CustomViewGroup.CustomViewGroupListener() {

			@Override
			public void onHidenView(View v1, View v2) {
				// The panel listener only swaps the two views it is given; a touch on the panel
				// sets connectEnabled.
				v1.setVisibility(View.GONE);
				v2.setVisibility(View.VISIBLE);
			}

			@Override
			public void onShowView(View v1, View v2) {
				v1.setVisibility(View.VISIBLE);
				v2.setVisibility(View.GONE);
			}

			@Override
			public void onTouch(View view) {
				connectEnabled = true;
			}
		});

		hintView = findViewById(R.id.viewHint);

		Intent intent = getIntent();
		if (intent != null) {
			// The guide is shown only when the intent asks for it with the show.guide extra.
			if (intent.getBooleanExtra("show.guide", false)) {
				hintView.setVisibility(View.VISIBLE);
			} else {
				hintView.setVisibility(View.GONE);
			}
		}

		Intent launchIntent = getIntent();
		// Screen 1 is the default. The launch action is examined only when the guide is hidden.
		viewFlipper.setScreen(1);
		if (launchIntent != null && hintView.getVisibility() == View.GONE) {

			String action = launchIntent.getAction();

			if ("com.zentezo.g3wlan.action.conn.peap.ACTOON".equals(action)) {
				viewFlipper.setScreen(2);
				fromIntent = true;

				// The PEAP configuration is saved and the list updated before CMCC_AUTO is joined,
				// so connectAp finds the new configuration.
				wifiManager.saveConfiguration();
				netStateManager.update(false);
				connectAp(netStateManager.getCmccAutoAccessPoint(), true);
			} else if ("com.zentezo.g3wlan.client.action.changed.panel".equals(action)) {

				viewFlipper.setScreen(2);
				fromIntent = true;
				if (launchIntent.getBooleanExtra("CMCC-AUTO", false)) {

					AccessPoint ap = netStateManager.getCurrentAccessPoint();
					if (ap != null) {
						String name = ap.ssid;
						// The prompt names the current access point, but Reconnect joins the
						// CMCC_AUTO access point.
						dialogHelper.showConfirm(R.string.app_name, getString(R.string.prompt_reconnect, name),
								R.string.reconnect, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d, int button) {
										connectAp(netStateManager.getCmccAutoAccessPoint(), true);
									}
								});
					}

				}
			} else if ("com.zentezo.g3wlan.action.RRLOGIN_ACTION".equals(action)) {
				
				// Relogin and logout launches turn off the next success banner and stay on screen
				// 1.
				showFlipper = false;
				viewFlipper.setScreen(1);
			}
			else if ("com.zentezo.g3wlan.action.form.logout".equals(action)) {
				
				showFlipper = false;
				viewFlipper.setScreen(1);
			}
			else if (NetworkType.CMCC_AUTO == netStateManager.getLastNetworkType() && firstLaunch) {
				firstLaunch = false;

				viewFlipper.setScreen(2);
				fromIntent = true;
			}
		}

		// firstLaunch is cleared after any first creation, so later instances in the same process
		// skip the CMCC_AUTO branch above.
		if (firstLaunch) {
			firstLaunch = false;
		}

		viewFlipper.setAnimationListener(new CustomViewFlipper.AnimationListener() {
			@Override
			public void onAnimationEnd(int screen) {
				// This is what turns on onStateChanged: no state update is drawn before the first
				// flipper animation ends.
				stateListenerActive = true;
				navigation.setPosition(screen);
				btnWifi.setEnabled(screen != 1);
				refreshPanel();
			}
		});

		// 下拉刷新
		refreshView = (RefreshableView) findViewById(R.id.refresh_root);
		refreshView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {

			@Override
			public void onRefresh() {
				// Pulling down starts a scan and, from screen 1, moves to screen 2.
				wifiManager.startScan();
				if (viewFlipper.getCurrentScreen() == 1)
					viewFlipper.showScreen(2);
			}
		});
		refreshView.setVisibility(View.GONE);

		// "CMCC" selects the CMCC layout and any other stored value selects the EDU layout.
		// Passwords are filled in only when their remember flag is set.
		String netTypeStr = SharedPrefs.getString(context, "pref_last_netType", "CMCC");
		userTypeText.setText(netTypeStr);
		if ("CMCC".equals(netTypeStr)) {
			phoneInput.setText(AccountStore.getCmccAccount(context));

			boolean remeberPwd = SharedPrefs.getBoolean(context, "remember_cmcc_pwd", true);
			rememberPwdCheck.setChecked(remeberPwd);
			if (remeberPwd) {
				cmccPasswordInput.setText(AccountStore.getCmccPassword(context));
			}
			autoLoginCheck.setChecked(SharedPrefs.getBoolean(context, "cmcc_need_auto_login", false));

			// 显示CMCC登陆界面布局
			showCmccPasswordField();
		} else {
			phoneInput.setText(AccountStore.getEduAccount(context));

			boolean remeberPwd = SharedPrefs.getBoolean(context, "remember_edu_pwd", true);
			rememberPwdCheck.setChecked(remeberPwd);
			if (remeberPwd) {
				passwordInput.setText(AccountStore.getEduPassword(context));
			}
			autoLoginCheck.setChecked(SharedPrefs.getBoolean(context, "cmcc_edu_auto_login", false));

			// 显示教育网登陆界面布局
			showEduPasswordField();
		}

		// Auto-login is allowed only when the launching intent asks for it, and clearAutoLogin
		// turns it off after the first chance.
		autoLoginFirst = getIntent().getBooleanExtra("need_auto_login_first", false);
		scanHelper = new ScanHelper();
		// The handler and the login callback registered here are removed in onDestroy.
		netStateManager.addHandler(uiHandler);
		loginHelper = AuthManager.getInstance(context);
		loginHelper.addCallback((LoginCallback) this);
		onCreateFinished();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy : " + this);
		// Setting destroyed stops the UI work in onAccessPointsUpdated for any scan results that
		// arrive late.
		destroyed = true;
		netStateManager.removeNetworkListener(this);
		netStateManager.pause();

		// The manager is reset and its singleton released, so the next instance gets a fresh one
		// from getInstance.
		connManager.reset();
        ConnectionManager.releaseInstance();

		netStateManager.removeHandler(uiHandler);

		loginHelper.removeCallback(this);

		// An open LoginDialog is closed so it does not outlive the window.
		if (pendingDialog != null) {
			pendingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// The Menu key opens screen 0 unless the guide is showing.
		if (keyCode == KeyEvent.KEYCODE_MENU && hintView.getVisibility() != View.VISIBLE) {
			viewFlipper.showScreen(0);
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		logger.debug("onNewIntent()");
		super.onNewIntent(intent);
		// Only this action moves the flipper. getIntent() still returns the intent used at
		// creation, because it is not replaced here.
		String action = intent.getAction();
		if (null != action && action.equals("ACTION_NEED_LOGIN_HOTSPOT"))
			viewFlipper.showScreen(1);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Clearing currentHandler stops other code that reads it from reaching this screen while
		// it is paused.
		foreground = false;
		currentHandler = null;
		logger.debug("On pause.");

		paused = true;

		// The form is saved on every pause, so typed credentials survive when the user leaves the
		// screen.
		saveLoginPrefs();
		netStateManager.pause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		logger.debug("on restore instanceState.");
		// After a restore, the service is started again with its start action.
		Intent intent = new Intent(this, G3WLANService.class);
		intent.setAction("g3wlan.start.action");
		startService(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.debug("onResume()");
		if (isFinishing())
			return;
		
		userExperience = SharedPrefs.getBoolean(context, "user_experience", true);
		// The list is refreshed before currentNetType is read, so the auto-login checks use the
		// latest network type.
		netStateManager.update(false);
		currentNetType = netStateManager.getLastNetworkType();
		paused = false;

		// The pending relogin is consumed on the first resume. It logs in only if the current
		// access point is connected and its type matches the stored name; otherwise it is dropped.
		if (reloginPending) {
			reloginPending = false;
			AccessPoint ap = netStateManager.getCurrentAccessPoint();
			if (ap != null && ap.getState() == NetworkInfo.DetailedState.CONNECTED) {
				if (reloginAccount != null
						&& NetworkType.fromName(reloginAccount) == ap.type) {
					submitLogin(ap);
				}
			}
		}
		
		// Shows the CMCC_AUTO error dialog again if one was open when the screen paused.
		restoreDialog(errorDialog);
		foreground = true;
		currentHandler = uiHandler;
		initPush();
		
		// 有已下载的安装包时进行安装
		if (UpdateFlags.apkReady) {
			String apkPath = SharedPrefs.getString(this, "apk_path", "");
			if (!apkPath.equals("")) {
				CommonUtils.installApk(this, apkPath);
				UpdateFlags.apkReady = false;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("onStart()");

		// Returning to an already-connected login network gives auto-login another chance; on the
		// first start currentNetType is still null, so needsAutoLogin returns false.
		if (!isFinishing() && connManager.getState() == ConnState.OPEN_EWALK_CONNECTED) {
			AccessPoint ap = netStateManager.getCurrentAccessPoint();

			if (needsAutoLogin(ap)) {
				submitLogin(ap);
			}
		}

		// A login that finished in the background switches screens now, but only if the service
		// still reports the login page; the flag is cleared either way.
		if (pendingFinish) {
			if (G3WLANService.getCurrentPage() == PageId.loginPage)
				startConnState();

			pendingFinish = false;
		}
	}

	@Override
	protected void onStop() {
		logger.debug("onStop!");
		// Marks the screen as no longer in the foreground before the base class stops.
		foreground = false;
		super.onStop();
	}
}
