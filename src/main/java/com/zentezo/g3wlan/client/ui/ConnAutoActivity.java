/*
 * Shows the CMCC auto-connection status screen: a flipper with a menu page (index 0) and a status
 * page (index 1), and a sliding title panel that mirrors the state held by the CmccAutoStater
 * singleton. Timer and traffic readouts are fed by G3WLANService through mHandler. onCreate builds
 * the views, hands mHandler to the service through short bind-then-unbind calls, and starts
 * listening to access point updates. Each new state goes through onNewCmccAutoState, which either
 * redraws the status page through a refreshUI2* method or leaves for MainActivity or exits. The
 * flags mDisconnect, mDisAndExit and mNeedConnect hold a user's disconnect, exit or reconnect
 * request until the matching state or scan result arrives.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.AllPkgInfos;
import com.zentezo.g3wlan.client.beans.ClientState;
import com.zentezo.g3wlan.client.beans.G3wlanMessage;
import com.zentezo.g3wlan.client.ui.component.CustomViewFlipper;
import com.zentezo.g3wlan.client.ui.component.CustomViewGroup;
import com.zentezo.g3wlan.client.ui.component.TabNavigation;
import com.zentezo.g3wlan.client.update.UpdateWorker;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.AccessPointsChangedListener;
import com.zentezo.g3wlan.client.wifimanager.CmccAutoStater;
import com.zentezo.g3wlan.client.wifimanager.EwalkStateIntefaces;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;

import java.util.List;

/**
 * Listens both to CmccAutoStater state changes and to NetworkManager access point updates; both
 * listeners are removed in onDestroy.
 */
public class ConnAutoActivity extends BaseConnActivity implements EwalkStateIntefaces.CmccAutoStateListener,AccessPointsChangedListener{
	
	private static final LogUtils logger=LogUtils.getLogger(ConnAutoActivity.class.getSimpleName());
	
	/**
	 * When the launching intent carries this action, isShowConnStatusBar is set, so the CONNECTED
	 * state shows a closable connected bar in the title panel.
	 */
	public static final String ACTION_SHOW_CONN_STATUS = "com.zentezo.g3wlan.action.show_conn_status";
	/**
	 * Action sent to MainActivity by startLoginAct whenever this screen hands control back to the
	 * login page.
	 */
	public static final String ACTION_CHANGED_PANEL="com.zentezo.g3wlan.client.action.changed.panel";
	/**
	 * Flipper index 0 is the page opened by the menu button and the menu key; showGuideFirstNetBar
	 * draws nothing while this page shows.
	 */
	public final static int VIEW_INDEX_STATE = 0;

	/**
	 * Connect Button
	 */
	public static final int BUTTON_INDEX_CONNECT = 1;

	/**
	 * Disconnect/exit Button
	 */
	public static final int BUTTON_INDEX_DISCONNECT = 0;
	
	/**
	 * Traffic at or below TRAFFIC_UNIT (1024 * 1024 = 1048576) is shown in KB, and larger values
	 * in MB.
	 */
	private static final float TRAFFIC_UNIT_KB=1024;
	private static final float TRAFFIC_UNIT=TRAFFIC_UNIT_KB*TRAFFIC_UNIT_KB;
	
	private CustomViewFlipper mFrameLayout;
	
	// 断开按钮
	private Button mDisconnectBtn;

	//'隐藏按钮'
	private Button mHideBtn;
	
	//连接状态文本
	private TextView mConnSateView;
	
	// 用户帐号
	private TextView mAccountText;
	
	private TextView mPrompt_text;

	private TextView mPrompt_text1;
	
	private TextView mTop_bar_text;
	
	private Button mTopBar_Btn;
	
	private ImageView mTitleImage;
	
	private TextView mCurrent_order;
	
	private TextView mProductSetDesc_text;
	
	private ListView mListViewMenu;
	
	private	CustomViewGroup mFloatPanelTitle;
	
	private TextView mTimer;
	
	private TextView mTraffic;

	private ImageButton mTopBar_imbClose;
	
	private TextView mTxtViewPromt; 
	
	private TextView mtxtViewInputPswDlgNote;//输入对话框内里的注释文本，用于提示提示用户输入密码什么的。
	private EditText mEditPsw;
	private AlertDialog mInputPswDlg;
	

	/**
	 * Set by disconnect(). When the non-auto or disconnected state later arrives, the screen
	 * returns to the login page with the CMCC extra false instead of exiting.
	 */
	private boolean mDisconnect = false;
	public int recLen = 0;
	/**
	 * Copied from the launch action in onCreate and cleared when the user closes the connected
	 * bar.
	 */
	private boolean isShowConnStatusBar = false;
	
	/**
	 * Last package info from the remaining-product lookup. It stays null until the callback
	 * succeeds, and ShowOrderMessageByPkginfo accepts null.
	 */
	private AllPkgInfos mProdInfoData;
	
	/**
	 * Created on the main thread and given to G3WLANService for traffic and timing messages;
	 * messages are dropped while the activity is finishing.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			if (!isFinishing())
			{
				switch (msg.what)
				{
				case G3wlanMessage.MSG_TRAFFIC:
					// msg.obj must be a Long for MSG_TRAFFIC and a MainActivity.TimeUnit for
					// MSG_TIMING, or the casts throw.
					refreshTraffic((Long) msg.obj);
					break;
				case G3wlanMessage.MSG_TIMING:
					refreshTimer((MainActivity.TimeUnit)msg.obj);
					break;
				default:
					break;
				}
			}
		};
	}; // handler 
	
	/**
	 * getLeftProdInfoAsyn calls this with the remaining package info; it fills the order texts,
	 * stores the data and picks the prompt text.
	 */
	Callback mGetProdInfoCallback=new Callback() {
		
		@Override
		public void onSuccess(AllPkgInfos info) {
			if (isFinishing()) {
				return ;
			}
				// The prompt choice below reads whatever text mCurrent_order holds after this
				// call.
				showLeftProdInfo(mCurrent_order,mProductSetDesc_text);
				mProdInfoData=info;
				// The order-flow hint is offered only while the title panel is collapsed or
				// collapsing, so it does not replace a bar already shown.
				if(mFloatPanelTitle.getCurrState()==CustomViewGroup.ScrollState.collapsed||mFloatPanelTitle.getCurrState()==CustomViewGroup.ScrollState.collapsing)
					ShowOrderMessageByPkginfo(info);
				
				mCurrent_order.setTextColor(getResources().getColor(R.color.peap_cmcc_auto_connected_dialog_bg));
				String str = mCurrent_order.getText().toString();
				// An unknown-fee text selects the second prompt; any other text selects the first.
				if(str.equals(getString(R.string.set_desc_fee_unknown))){
					mTxtViewPromt.setText(R.string.pormpt_prod_left_info2);
				}else{
					mTxtViewPromt.setText(R.string.pormpt_prod_left_info1);
				}
				
				
		}
	};
	/**
	 * Set by the reconnect button in the DISCONNECTED title bar; the next receiver-driven access
	 * point update consumes it and tries to connect.
	 */
	private boolean mNeedConnect=false;

	/**
	 * Set when the user chose disconnect-and-exit from the menu or the exit dialog; the later
	 * non-auto or DISCONNECTED state then exits the app instead of showing the login page.
	 */
	private boolean mDisAndExit=false;

	// 更新时间显示
	protected void refreshTimer(MainActivity.TimeUnit time)
	{
		// Each field is written as tens digit then units digit, so hour 5, minute 7, second 42
		// gives "05 : 07 : 42".
		StringBuffer strBff = new StringBuffer();
		strBff.append(time.hour / 10).append(time.hour % 10)
				.append(" : ").append(time.minute / 10)
				.append(time.minute % 10).append(" : ")
				.append(time.second / 10).append(time.second % 10);
		mTimer.setText(strBff.toString());
	}
	
	/**
	 * Binds to G3WLANService only long enough to register mHandler for timing messages, then
	 * unbinds inside onServiceConnected.
	 */
	private void registerTimeHandler(){
		
		this.bindService(new Intent(this, G3WLANService.class), new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
				// Only the service's own binder type exposes getService; any other binder is
				// skipped, but the connection is still unbound.
				if(service instanceof G3WLANService.G3ServiceBinder){
					G3WLANService mService=((G3WLANService.G3ServiceBinder) service).getService();
					mService.registTimeHandler(mHandler);
					logger.d("registerTimeHandler OK");
				}
				unbindService(this);
			}
		}, BIND_AUTO_CREATE);
	}
	
	/**
	 * Values at or below 1048576 are divided by 1024 and end in KB; larger ones are divided by
	 * 1048576 and end in MB. Both are rounded to two decimals, so 1536 gives "1.5KB" and 3145728
	 * gives "3.0MB".
	 */
	private void refreshTraffic(long traffic){
		StringBuffer sb=new StringBuffer();
		if(traffic<=TRAFFIC_UNIT){
			sb.append(String.valueOf(Math.round(traffic/TRAFFIC_UNIT_KB*100)/(float)100)).append("KB");
		}else{
			sb.append(String.valueOf(Math.round(traffic/TRAFFIC_UNIT*100)/(float)100)).append("MB");
		}
		mTraffic.setText(sb.toString());
	}

	/**
	 * 刷新界面至连接失败
	 */
	private void refreshUI2EwalkConnectionFailed(){
		// A failed connection changes only the title panel; the status texts keep whatever the
		// previous state left.
		refreshPanelTitleWithState();
	}
	
	/**
	 * 刷新界面至连接中
	 */
	private void refreshUI2ewalkObtainingIPState(){
		// While connecting, the disconnect button reads Exit, so its click listener calls exit()
		// rather than disconnect().
		refreshPanelTitleWithState();
		
		mAccountText.setVisibility(View.INVISIBLE);
		mDisconnectBtn.setText(R.string.exit);
		mConnSateView.setText(R.string.ewalk_wlan);
		mPrompt_text.setVisibility(View.INVISIBLE);
		mPrompt_text1.setVisibility(View.GONE);
		
		setMenuExitText(getString(R.string.exit));
	}
	/**
	 * 刷新界面至未连接
	 */
	private void refreshUI2EwalkDiconnected(){
		// The account is hidden and both prompt lines are shown; the second line suggests
		// reconnecting.
		refreshPanelTitleWithState();
		
		mAccountText.setVisibility(View.GONE);
		mConnSateView.setText(R.string.promt_text_not_available);
		mDisconnectBtn.setText(R.string.exit);
		mPrompt_text.setText(R.string.promt_text_stop);
		mPrompt_text.setVisibility(View.VISIBLE);
		mPrompt_text1.setText(R.string.promt_reconnect);
		mPrompt_text1.setVisibility(View.VISIBLE);
		
		setMenuExitText(getString(R.string.exit));
	}
	/**
	 * 刷新界面至已连接
	 */
	private void refreshUI2ConnectedState(){
		// Only the connected state labels the button as disconnect, which makes its click call
		// disconnect() instead of exit(). The menu exit entry reads disconnect-and-exit to match.
		refreshPanelTitleWithState();
		
		mAccountText.setVisibility(View.VISIBLE);
		mTopBar_Btn.setVisibility(View.GONE);
		mDisconnectBtn.setText(R.string.label_disconnect);
		mConnSateView.setText(R.string.label_connect_cmccauto_ok);
		mPrompt_text.setVisibility(View.INVISIBLE);
		mPrompt_text1.setVisibility(View.GONE);
		
		setMenuExitText(getString(R.string.disconnect_exit));
	}
	/**
	 * 刷新界面至eWalk未发现
	 */
	private void refreshUI2ewalkUndiscovered(){
		refreshPanelTitleWithState();
		
		// Same layout as the disconnected state, except the second prompt is promt_move.
		mAccountText.setVisibility(View.GONE);
		mConnSateView.setText(R.string.promt_text_not_available);
		mDisconnectBtn.setText(R.string.exit);
		mPrompt_text.setText(R.string.promt_text_stop);
		mPrompt_text.setVisibility(View.VISIBLE);
		mPrompt_text1.setText(R.string.promt_move);
		mPrompt_text1.setVisibility(View.VISIBLE);
		
		setMenuExitText(getString(R.string.exit));
	}
	/**
	 * 刷新界面至扫描中
	 */
	private void refreshUI2ewalkScanningState(){
		refreshPanelTitleWithState();
		
		// Same texts as the connecting state.
		mAccountText.setVisibility(View.INVISIBLE);
		mDisconnectBtn.setText(R.string.exit);
		mConnSateView.setText(R.string.ewalk_wlan);
		mPrompt_text.setVisibility(View.INVISIBLE);
		mPrompt_text1.setVisibility(View.GONE);
		
		setMenuExitText(getString(R.string.exit));
	}
	
	/**
	 * 刷新界面至 wifi无效的状态
	 */
	private void refreshUI2WlanDisabledState(){
		refreshPanelTitleWithState();
		
		// Same layout as the disconnected state, except the second prompt reports that WLAN is
		// disabled.
		mAccountText.setVisibility(View.GONE);
		mDisconnectBtn.setText(R.string.exit);
		mConnSateView.setText(R.string.promt_text_not_available);
		mPrompt_text.setText(R.string.promt_text_stop);
		mPrompt_text.setVisibility(View.VISIBLE);
		mPrompt_text1.setText(R.string.promt_wlan_disabled);
		mPrompt_text1.setVisibility(View.VISIBLE);
		
		setMenuExitText(getString(R.string.exit));
	}
	
	/**
	 * Both are singletons fetched in onCreate; this activity adds itself as a listener to each and
	 * removes itself in onDestroy.
	 */
	private NetworkManager mNetworkManager;
	private CmccAutoStater mStater;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logger.d("onCreate....");
		// The stater is read first because an existing non-auto state sends the user straight to
		// MainActivity.
		mStater=CmccAutoStater.getStater();
		
		// startLoginAct finishes this activity, but onCreate still goes on to build the UI and
		// register the handlers.
		if (mStater.getCurrentState()==CmccAutoStater.CmccAutoState.NON_CMCC_AUTO_CONNECTION) {
			mStater.exitFromNonEwalk();
			startLoginAct(ACTION_CHANGED_PANEL, true);
		}
		
		mNetworkManager=NetworkManager.getNetworkManager(mAppContext);
		
		String acction = getIntent().getAction();
		if(ACTION_SHOW_CONN_STATUS.equals(acction)){
			this.isShowConnStatusBar = true;
		}
		// createUI runs first so that mTimer and mTraffic exist before any service message reaches
		// mHandler.
		createUI();
		registerTrafficHandler();
		registerTimeHandler();
		// Any dialog shown by the automatic update check is kept in mLastAlertDlg, a field
		// inherited from the base activity.
		UpdateWorker.updateAuto(this, new UpdateWorker.IDialogShowListener() {
			@Override
			public void onShow(AlertDialog dialog) {
				mLastAlertDlg = dialog;
			}
		});
		
		// Access point updates feed onAccessPointsUpdate, which completes a pending reconnect.
		mNetworkManager.addApUpdateListener(this);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Same bind, register and unbind pattern as registerTimeHandler, here for traffic messages; a
	 * failure of unbindService is only printed.
	 */
	private void registerTrafficHandler(){
		
		this.bindService(new Intent(this,G3WLANService.class), new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if(service instanceof G3WLANService.G3ServiceBinder){
					G3WLANService mService=((G3WLANService.G3ServiceBinder) service).getService();
					mService.registTrafficHandler(mHandler);
					logger.d("registerTimeHandler OK");
				}
				try{
					unbindService(this);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, BIND_AUTO_CREATE);
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		logger.d("onStart...");

	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		logger.d("onStop...");
	}
	
	@Override
	protected void onDestroy() {
		logger.d("onDestroy....");
		// Undoes both listener registrations; the stater listener was added after the title
		// panel's first layout.
		mNetworkManager.removeApUpdateListener(this);
		mStater.removeLisener(this);
		
		super.onDestroy();
	}
	/**
	 * Resets the stater, finishes the screen and sends the exit action to G3WLANService through
	 * startService.
	 */
	private void exit(){
		
		mStater.exitStater();
		finish();
	    Intent exitIntent=new Intent(ConnAutoActivity.this,G3WLANService.class);
	    exitIntent.setAction("g3wlan.exit.action");
	    startService(exitIntent);
	}

	/**
	 * Inflates the frame and puts the connect layout into the center panel, then wires the
	 * flipper, buttons and title panel. It starts the remaining-product lookup only when a PEAP
	 * password is stored.
	 */
	private void createUI() {
		setContentView(R.layout.conn_frame);
		
		mFrameLayout = (CustomViewFlipper) findViewById(R.id.frameContent);
		
		ViewGroup container=(ViewGroup) findViewById(R.id.panelCenter);
		View childView=LayoutInflater.from(this).inflate(R.layout.connect, null);
		container.addView(childView);
		
		final ImageButton btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		mFloatPanelTitle=(CustomViewGroup) findViewById(R.id.CustomViewGroup3);
		
		mTitleImage=(ImageView) findViewById(R.id.image_topbar);
		mTitleImage.setEnabled(false);
		// State callbacks open and close this panel, so registering the listener here keeps them
		// from acting on it before it has been laid out.
		mFloatPanelTitle.setOnFirstlayoutFinishedListener(new CustomViewFlipper.OnFirstLayoutFinishedListener() {
			
			@Override
			public void finished() {
				// 标题面板首次布局完成后才注册状态监听
				mStater.addListener(ConnAutoActivity.this);
			}
		});
		mListViewMenu=(ListView) findViewById(R.id.listViewMenu);

		bindListViewMenu(mListViewMenu);
		
		//默认显示索引为1的子视图
		mFrameLayout.setVisibleChildView(1);
		
		final TabNavigation navi = (TabNavigation) findViewById(R.id.tabNavi);
		final TextView titleView = (TextView) findViewById(R.id.title);
		
		titleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFrameLayout.showChildView(1);
			}
		});
		
		// On every page change, the tab indicator moves under the centre of the matching control
		// (menu button for page 0, title for page 1). The title panel is then redrawn, which
		// closes it on any page other than 1.
		mFrameLayout.setOnVisibleViewListener(new CustomViewFlipper.OnVisileViewListener() {
			public void onChange(int index) { 
				
				switch (index) {
				case 0:{
					
					Rect rect = new Rect(); 
					btnMenu.getGlobalVisibleRect(rect);
					navi.moveTo(rect.centerX());
					refreshPanelTitleWithState();
					break;
				}
					
				case 1:{
					Rect rect = new Rect(); 
					titleView.getGlobalVisibleRect(rect);
					navi.moveTo(rect.centerX());
					refreshPanelTitleWithState();
					break;
				}
				default:
					break;
				} 
		
			}
		});
		
		btnMenu.setOnClickListener(new View.OnClickListener() {

			

			public void onClick(View v) {
				mFrameLayout.showChildView(0);
			}
		});
		
		mDisconnectBtn= (Button) findViewById(R.id.disconnect_btn);
		
		//连接状态文本
		mConnSateView=(TextView) findViewById(R.id.connect_state);
		mConnSateView.setText(R.string.label_connect_cmccauto_ok);
		
				// 用户帐号
		mAccountText = (TextView) findViewById(R.id.account_text);
		mAccountText.setSingleLine();
			// The stored peap_account preference is used as the format argument of the account
			// text.
			String peapAccount=PreferencesUtils.getStringPreference(mAppContext, "peap_account");
			mAccountText.setText(getString(R.string.account_text,peapAccount));

		mHideBtn = (Button) findViewById(R.id.hide_btn);
		// Both buttons are disabled first so that a second tap cannot act while the screen
		// finishes.
		mHideBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDisconnectBtn.setEnabled(false);
				mHideBtn.setEnabled(false);
				finish();
				minimize();
			}
		});
		mDisconnectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHideBtn.setEnabled(false);
				mDisconnectBtn.setEnabled(false);
				// The action follows the label set by the refreshUI2* methods: an Exit label quits
				// the app, and any other label disconnects.
				if (mDisconnectBtn.getText().toString().equals(getString(R.string.exit))) {
					exit();
				} else {
					disconnect();
				}
			}
		});
		mTopBar_Btn= (Button) findViewById(R.id.button_topbar);
		mTop_bar_text= (TextView) findViewById(R.id.text_topbar);
		
		mPrompt_text= (TextView) findViewById(R.id.prompt_text);
		mPrompt_text1 = (TextView) findViewById(R.id.prompt_text1);
		mCurrent_order = (TextView) findViewById(R.id.current_order);
		mCurrent_order.setText("");
		mCurrent_order.setMaxLines(3);
		mProductSetDesc_text=(TextView) findViewById(R.id.order_left);
		mProductSetDesc_text.setText("");
		mProductSetDesc_text.setMaxLines(2);
		mTimer=(TextView) findViewById(R.id.timer);
		mTraffic=(TextView) findViewById(R.id.traffic);
		// The close button is looked up inside the title panel, not in the whole window.
		mTopBar_imbClose=(ImageButton) mFloatPanelTitle.findViewById(R.id.ib_topbar_close);
		
		mTxtViewPromt=(TextView) findViewById(R.id.prompt);
		mTxtViewPromt.setText("");
		
		String peapPsw=PreferencesUtils.getStringPreference(this, "peap_password");
		// With a stored PEAP password, the product lookup starts at once. Without one,
		// mCurrent_order becomes an underlined link that opens the password dialog.
		if (!TextUtils.isEmpty(peapPsw)) {
			getLeftProdInfoAsyn("CMCC" , mGetProdInfoCallback);
		}else{
			bindTextViewClickListener();
			mTxtViewPromt.setText(R.string.pormpt_prod_left_info2);
		}
		
		findViewById(R.id.online_protector).setVisibility(View.GONE);
	}
	
	/**
	 * Turns mCurrent_order into underlined clickable text; a click opens the password dialog and
	 * sets its note.
	 */
	void bindTextViewClickListener(){
		mCurrent_order.setText(Html.fromHtml("<u>" + getString(R.string.set_desc_common_string3) + "</u>"));
		mCurrent_order.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector));
		mCurrent_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputPswDlg();
				// The note is set after showInputPswDlg because that call creates
				// mtxtViewInputPswDlgNote on first use.
				mtxtViewInputPswDlgNote.setText(R.string.label_input_peap_psw_prompt);
			}
		});
		mTxtViewPromt.setText(R.string.pormpt_prod_left_info1);
	}
	
	
	/**
	 * Builds the password dialog once and reuses it; the password field is cleared before every
	 * show.
	 */
	void showInputPswDlg(){
		if (mInputPswDlg==null) {
			View view=LayoutInflater.from(this).inflate(R.layout.dialog_psw_input, null);
			mtxtViewInputPswDlgNote=(TextView) view.findViewById(R.id.textViewText);
			TextView txtViewAcc=(TextView) view.findViewById(R.id.textViewAcc);
			String peapAccount=PreferencesUtils.getStringPreference(mAppContext, "peap_account");
			txtViewAcc.setText(peapAccount);
			mEditPsw=(EditText) view.findViewById(R.id.editTextPsw);
			mInputPswDlg=new AlertDialog.Builder(this)
			.setTitle(R.string.set_desc_common_string3)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String peapPsw=mEditPsw.getEditableText().toString().trim();
					// An empty password reopens the dialog with a different note. The reopen is
					// posted to mHandler so it runs after the button click has dismissed the
					// dialog.
					if (TextUtils.isEmpty(peapPsw)) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mtxtViewInputPswDlgNote.setText(R.string.label_input_peap_psw_prompt1);
								showInputPswDlg();
							}
						});
						
					}else{
						// The password is saved, and a finished lookup task is reset to ready so
						// it can run again. The link and text are cleared from mCurrent_order
						// while the new lookup runs.
						PreferencesUtils.setPreference(mAppContext, "peap_password", peapPsw);
						if (mTaskSate==TaskState.finish) {
							mTaskSate=TaskState.ready;
						}
						getLeftProdInfoAsyn("CMCC", mGetProdInfoCallback);
						mCurrent_order.setOnClickListener(null);
						mCurrent_order.setText("");
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
		}
		mEditPsw.getEditableText().clear();
		mInputPswDlg.show();
	}
	
	/**
	 * With an active CMCC_AUTO network that has a valid id, the stater is told an exit is
	 * starting, the network is dropped, and a progress dialog waits for the next state. Otherwise
	 * the stater is reset and the login page opens at once. Either way mDisconnect is set, so
	 * onResume and onNewCmccAutoState take the disconnect branch.
	 */
	private void disconnect() {
		AccessPoint activeAp = mNetworkManager.getActiveAp();
		if (activeAp!=null&&activeAp.netType==AccessPoint.APnetType.CMCC_AUTO&&activeAp.networkId!=-1) {
			mStater.startExit();
			mNetworkManager.disconnect(activeAp.networkId);
			mDialogManager.showSimpleProgressDialog(getString(R.string.disconnetting, "CMCC"), Integer.MIN_VALUE, null);
		} else {
			mStater.exitStater();
			startLoginAct(ACTION_CHANGED_PANEL, false);
		}
		mDisconnect = true ;
	}
	
	/**
	 * Finishes this screen, records the login page as the last page, and brings MainActivity
	 * forward with the given action and a boolean extra under "CMCC". CLEAR_TOP with SINGLE_TOP
	 * reuses a MainActivity already in the task instead of stacking a new one.
	 */
	private void startLoginAct(String action,boolean isPEAP){
		finish();
		G3WLANService.setLastPage(ClientState.Page.loginPage);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(action);
		boolean extra=isPEAP;
		intent.putExtra("CMCC", extra);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back first returns to the status page from any other page; only on the status page does
		// it close the screen.
		if (mFrameLayout.getVisiableChildIndex() != 1) {
			mFrameLayout.showChildView(1);
			return;
		} else {
			
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // The menu key opens page 0 and is consumed; other keys get the default handling.
		 if (keyCode == KeyEvent.KEYCODE_MENU) {
			 mFrameLayout.showChildView(0);
				return true;
		 }

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a non-auto state reached earlier is still acted on. The
		// branches match the NON_CMCC_AUTO_CONNECTION case of onNewCmccAutoState, but they call
		// exitStater instead of exitFromNonEwalk.
		if (mStater.getCurrentState()==CmccAutoStater.CmccAutoState.NON_CMCC_AUTO_CONNECTION) {
			if (mDisconnect) {
				mStater.exitStater();
				mDialogManager.disMissSimpleProgressDialog();
				startLoginAct(ACTION_CHANGED_PANEL, false);
			}else if(mDisAndExit){
				mDialogManager.disMissSimpleProgressDialog();
				exit();
			}else {
				mStater.exitStater();
				startLoginAct(ACTION_CHANGED_PANEL, true);
			}
		}
		
	}

	private void ShowOrderMessageByPkginfo(AllPkgInfos info){
		// The order-flow hint shows only when info has at least one current time package, no
		// current flow package, and the service flag still asks for it. Null info shows nothing.
		if(info!=null&&info.currTimePkgs.size()>0&&info.currFlowPkgs.size()<=0&&G3WLANService.isNeedShowOrderFlowPaks){
			showOrderFlowMessage();
		}
	}
	
	
	private void showOrderFlowMessage(){	
		mTitleImage.setVisibility(View.GONE);
		mTopBar_Btn.setVisibility(View.GONE);
		mTopBar_imbClose.setVisibility(View.VISIBLE);
		String str=getString(R.string.redirect_order_flow_pkgs);
		SpannableString sp=new SpannableString(str);
		// Only the last six characters of the string are made clickable; a string shorter than six
		// characters would give a negative start and setSpan would throw.
		sp.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Tapping the link opens PkgSmsActivity, clears the service flag and closes the
				// panel. The close button below also stores the choice in preferences.
				startActivity(new Intent("action.package.traffic",null,ConnAutoActivity.this,PkgSmsActivity.class));
				G3WLANService.isNeedShowOrderFlowPaks=false;
				mFloatPanelTitle.close();
			}
		},str.length()-6, str.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTop_bar_text.setOnClickListener(null);
		// LinkMovementMethod is what lets the ClickableSpan receive taps.
		mTop_bar_text.setMovementMethod(LinkMovementMethod.getInstance());
		mTop_bar_text.setText(sp);
		mTopBar_imbClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFloatPanelTitle.close();
				G3WLANService.isNeedShowOrderFlowPaks=false;
				PreferencesUtils.setPreference(mAppContext, "is_need_show_order_flowpaks", false);
			}
		});
		// The panel opens only while the status page is showing.
		if (mFrameLayout.getVisiableChildIndex()==1) {
			mFloatPanelTitle.open();
		}
	}	
	
	/**
	 * Drops null states and states that arrive while finishing. The non-auto and DISCONNECTED
	 * states act on the pending request flags; every other state redraws the status page.
	 */
	@Override
	public void onNewCmccAutoState(CmccAutoStater.CmccAutoState newState) {
		logger.i("New cmcc-auto state arrived : "+newState);
		
		if (isFinishing()) {
			logger.d("Ignoring new state because activity is finishing.");
			return;
		}
		if (isFinishing()) {
			logger.d("Ignoring new state because activity on destroy.");
			return;
		}
		if (newState==null) {
			return ;
		}
		
		switch (newState) {
		case NON_CMCC_AUTO_CONNECTION:
			if (mDisconnect) {
				mDialogManager.disMissSimpleProgressDialog();
				mStater.exitFromNonEwalk();
				startLoginAct(ACTION_CHANGED_PANEL, false);
			}else if (mDisAndExit) {
				mDialogManager.disMissSimpleProgressDialog();
				exit();
			}else {
				mStater.exitFromNonEwalk();
				startLoginAct(ACTION_CHANGED_PANEL, true);
			}
			break;
		case CMCC_AUTO_NOT_FOUND:
			refreshUI2ewalkUndiscovered();
			break;
			
		case DISCONNECTED:
			if (mDisconnect) {
				logger.e("onDisconnected.");
				// After a one-second delay, mDisconnect returns to the login page with false,
				// while mDisAndExit exits the app.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mStater.exitFromDisconnect();
						mDialogManager.disMissSimpleProgressDialog();
						startLoginAct(ACTION_CHANGED_PANEL, false);
					}
				}, 1000);
			} else if (mDisAndExit) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mDialogManager.disMissSimpleProgressDialog();
						exit();
					}
				}, 1000);
			} else {
				// Without a pending request, the disconnected state is shown on screen and the
				// user can reconnect from the title panel.
				refreshUI2EwalkDiconnected();
			}
			break;
		case SCANNING:
			refreshUI2ewalkScanningState();
			break;
		case  CONNECT_FEILED:
			refreshUI2EwalkConnectionFailed();
			break;
		case CONNECTING:
			refreshUI2ewalkObtainingIPState();
			break;
		case WIFI_DIABLED:
			refreshUI2WlanDisabledState();
			break;
		case CONNECTED:
			refreshUI2ConnectedState();
			break;

		default:
			break;
		}
	}

	//关于wifi的状态信息在TitleLayout显示
	private void refreshPanelTitleWithState(){
		// Every redraw first hides the close button and clears the text click listener, so a bar
		// from an earlier state or guide does not keep its handlers.
		mTopBar_imbClose.setVisibility(View.GONE);
		mTop_bar_text.setOnClickListener(null);
		// The panel content follows the state only on the status page; on any other page the panel
		// is closed.
		if (mFrameLayout.getVisiableChildIndex()==1) {
			CmccAutoStater.CmccAutoState state=mStater.getCurrentState();
			if (mTitleImage.getVisibility()==View.GONE) {
				mTitleImage.setVisibility(View.VISIBLE);
			}
			if (state!=null) {
				switch (state) {
				
				case CONNECTED:
					mFloatPanelTitle.close();
					// When opened with ACTION_SHOW_CONN_STATUS, the connected state shows a
					// closable bar until the user closes it. After that, the guide bar or the
					// order-flow hint may use the panel instead.
					if (isShowConnStatusBar) {
						mTitleImage.setEnabled(true);
						mTitleImage.setVisibility(View.VISIBLE);
						mTopBar_Btn.setVisibility(View.GONE);
						mTop_bar_text.setText(getString(R.string.conn_network_connected, "CMCC"));
						mTopBar_imbClose.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								isShowConnStatusBar = false;
								mFloatPanelTitle.close();
							}
						});
						mTopBar_imbClose.setVisibility(View.VISIBLE);
						mFloatPanelTitle.open();
						break;
					}else {
						// checkIfNeedShowGuideBar is asked first; the order-flow hint is offered
						// only when it returns false.
						if (!checkIfNeedShowGuideBar()) {
							ShowOrderMessageByPkginfo(mProdInfoData);
						}
						break;
					}
				case CONNECTING:
					mTitleImage.setEnabled(false);
					mTopBar_Btn.setVisibility(View.GONE);
					mTop_bar_text.setText(getString(R.string.connectting, "CMCC"));
					mFloatPanelTitle.open();
					break;
				
				case CONNECT_FEILED:
					mTitleImage.setEnabled(false);
					
					mTop_bar_text.setText(R.string.ewalk_busy);
					// The retry button feeds a SCANNING state into the stater and then hides
					// itself.
					mTopBar_Btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//触发一次扫描
							mStater.onNonApNetworkState(NetworkInfo.DetailedState.SCANNING);
							mTopBar_Btn.setVisibility(View.GONE);
						}
					});
					mTopBar_Btn.setVisibility(View.VISIBLE);
					
					mFloatPanelTitle.open();
					break;
				case SCANNING:
					// A Wi-Fi scan starts each time the panel is redrawn in the SCANNING state,
					// including on page changes.
					mWifiManager.startScan();
					mTitleImage.setEnabled(false);
					mTopBar_Btn.setVisibility(View.GONE);
					mTop_bar_text.setText(getString(R.string.scanning_cmcc));
					mFloatPanelTitle.open();
					break;
				case CMCC_AUTO_NOT_FOUND:
					mTitleImage.setEnabled(false);
					mTopBar_Btn.setVisibility(View.GONE);
					mTop_bar_text.setText(getString(R.string.beyond_ewalk_range, "CMCC"));
					mFloatPanelTitle.open();
					break;
			
				case DISCONNECTED:
					mTitleImage.setEnabled(false);
					mTopBar_Btn.setText(R.string.reconnect);
					// Reconnect starts a scan and sets mNeedConnect; the connect itself happens in
					// onAccessPointsUpdate when the scan results arrive.
					mTopBar_Btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//触发一次扫描，扫描结果返回后再连接
							mStater.onNonApNetworkState(NetworkInfo.DetailedState.SCANNING);
							mNeedConnect=true;
							mTopBar_Btn.setVisibility(View.GONE);
						}
					});
					mTopBar_Btn.setVisibility(View.VISIBLE);
					mTop_bar_text.setText(R.string.conn_ewalk_disconnected);
					
					mFloatPanelTitle.open();
					break;
					
				case WIFI_DIABLED:
					mTitleImage.setEnabled(false);
					mTopBar_Btn.setText(R.string.enable_wlan);
					mTopBar_Btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// In airplane mode, Wi-Fi is not switched on and an alert explains
							// why; its OK button shows the enable button again.
							if (PhoneStateUtils.checkAirplaneMode(mAppContext)) {
								mDialogManager.showSingleAlertDialog(R.string.app_name, getString(R.string.retry_airplane_disabled), R.string.ok, 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												mTopBar_Btn.setVisibility(View.VISIBLE);
											}
										});
								return;
							}
							// If setWifiEnabled returns false, an alert is shown. On success the
							// panel closes and the button stays hidden until a new state redraws
							// it.
							if (!mWifiManager.setWifiEnabled(true)) {
								mDialogManager.showSingleAlertDialog(R.string.app_name, getString(R.string.enable_wlan_failed), R.string.ok, 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												mTopBar_Btn.setVisibility(View.VISIBLE);
											}
										});
							}else {
								mFloatPanelTitle.close();
								mTopBar_Btn.setVisibility(View.GONE);
							}
						}
					});
					mTop_bar_text.setText(R.string.conn_wlan_disabled);
					mTopBar_Btn.setVisibility(View.VISIBLE);
					mFloatPanelTitle.open();
					break;
				
				default:
					mTitleImage.setEnabled(false);
					break;
				}
			}
		}else {
			mFloatPanelTitle.close();
		}
	}


	@Override
	public void onAccessPointsUpdate(List<AccessPoint> apList,
			boolean isFromReceiver) {
		// Only updates from the receiver complete a pending reconnect. The flag is cleared before
		// the attempt, so one scan result gives one attempt.
		if (isFromReceiver) {
			if (mNeedConnect) {
				mNeedConnect=false;
				AccessPoint peap = mNetworkManager.getCmccAutoAp();
				if (peap!=null) {
					// A CMCC auto network with a saved config and a valid id is connected
					// directly; one without them goes to MainActivity with the PEAP connect
					// action. When no such network is found, the stater is told it was not found.
					if (peap.getConfig()!=null&&peap.networkId!=-1) {
						mNetworkManager.connect(peap.networkId);
					}else {
						mStater.exitStater();
						startLoginAct("com.zentezo.g3wlan.action.conn.peap.ACTOON", true);
					}	
				}else {
					mStater.onCmccAutoFoundState(false);
				}
			}
		}
	}

	@Override
	public void onMenuExit() {
		// When not connected, the menu exit quits at once. When connected and need_remind_disconn
		// is false, the reminder dialog is shown. When it is true, the network is dropped and the
		// app exits after the state change.
		if (mStater.getCurrentState()!=CmccAutoStater.CmccAutoState.CONNECTED) {
			exit();
		}else {
			if (!PreferencesUtils.getPreferenceBoolean(mAppContext,
					"need_remind_disconn", false)) {
				showExitDialog();
			} else {
				// has connected AP
				mHideBtn.setEnabled(false);
				mDisconnectBtn.setEnabled(false);
				AccessPoint activeAp = mNetworkManager.getActiveAp();
				if (activeAp!=null&&activeAp.netType==AccessPoint.APnetType.CMCC_AUTO&&activeAp.networkId!=-1) {
					mStater.startExit();
					mNetworkManager.disconnect(activeAp.networkId);
					mDialogManager.showSimpleProgressDialog(getString(R.string.disconnetting, "CMCC"), Integer.MIN_VALUE, null);
					mDisAndExit=true;
				} else {
					exit();
				}
			}
		}
	}
	
	/**
	 * The checkbox starts checked, and its value is saved to need_remind_disconn, so leaving it
	 * checked skips this dialog on later exits. The positive button then runs the same
	 * disconnect-and-exit path as onMenuExit.
	 */
	private void showExitDialog() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View contentView = layoutInflater.inflate(R.layout.logout_dialog, null);
		TextView textView = (TextView) contentView
				.findViewById(R.id.textView1);
		textView.setText(R.string.remind_disconn_exit);
		final CheckBox checkBox = (CheckBox) contentView
				.findViewById(R.id.checkBoxRemember);
		checkBox.setChecked(true);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setView(contentView)
				.setPositiveButton(R.string.reminder_iknow,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mHideBtn.setEnabled(false);
								mDisconnectBtn.setEnabled(false);
								PreferencesUtils.setPreference(
										mAppContext,
										"need_remind_disconn",
										checkBox.isChecked());
					AccessPoint activeAp = mNetworkManager.getActiveAp();
					if (activeAp!=null&&activeAp.netType==AccessPoint.APnetType.CMCC_AUTO&&activeAp.networkId!=-1) {
						mStater.startExit();
						mNetworkManager.disconnect(activeAp.networkId);
						mDialogManager.showSimpleProgressDialog(getString(R.string.disconnetting, "CMCC"), Integer.MIN_VALUE, null);
						mDisAndExit=true;
					} else {
						exit();
					}
							}
						}).create();

		dialog.show();
	}

	@Override
	void showGuideFirstNetBar(CharSequence text, final View.OnClickListener closeBtnclicked,
			final View.OnClickListener textClicked) {
		// Draws nothing while page 0 shows. Closing the bar or tapping its text closes the panel
		// and runs the given listener if it is not null. After 500 ms the order-flow hint is
		// offered.
		if ((mFrameLayout.getVisiableChildIndex()!=VIEW_INDEX_STATE)) {
			mTitleImage.setVisibility(View.GONE);
			mTopBar_Btn.setVisibility(View.GONE);
			mTopBar_imbClose.setVisibility(View.VISIBLE);
			mTopBar_imbClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mFloatPanelTitle.close();
					if (closeBtnclicked != null) {
						closeBtnclicked.onClick(v);
					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ShowOrderMessageByPkginfo(mProdInfoData);
						}
					}, 500);
				}
			});
			mTop_bar_text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (textClicked != null) {
						textClicked.onClick(v);	
					}
					mFloatPanelTitle.close();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ShowOrderMessageByPkginfo(mProdInfoData);
						}
					}, 500);
				}
			});
			mTop_bar_text.setText(text);
			mFloatPanelTitle.open();
		}
	}
}
