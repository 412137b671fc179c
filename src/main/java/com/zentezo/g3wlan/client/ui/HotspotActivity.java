/*
 * Finds Wi-Fi hotspots within a chosen radius of the device's location and lists them, with
 * buttons to refresh, pick the radius, open a keyword search, open a map and open a hotspot's
 * details. onCreate builds the views and marks a search as pending. onResume then checks the
 * network, and startCheckNetwork either searches at once with a known location or starts locating,
 * so that the MSG_LOCATION message triggers the search. SearchHotspotThread runs the lookup off
 * the main thread and posts MSG_SEARCH_HOTSPOT back to mHandler, whose handler fills the list. The
 * fields mState, mWaitingWork and mDialogState are read and written by all these paths and by the
 * dialog buttons, and they decide whether an arriving message leads to a search. One map manager
 * is shared through the application object and is counted per user, so it is destroyed only when
 * no user remains.
 */
package com.zentezo.g3wlan.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.G3WlanApplication;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotHelper;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotLocationManager;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotNetworkState;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotPojo;
import com.zentezo.g3wlan.client.ui.adapter.HotspotListViewAdapter;
import com.zentezo.g3wlan.client.ui.component.DialogManager;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.baidu.mapapi.BMapManager;

import java.util.ArrayList;

@SuppressLint("ParserError")
public class HotspotActivity extends AbstractActivity implements View.OnClickListener {
	
	/**
	 * Intent action sent to MainActivity when the user picks the login button in the need-login
	 * dialog.
	 */
	public static final String ACTION_NEED_LOGIN = "ACTION_NEED_LOGIN_HOTSPOT";
	
	/** Log */
	private static final LogUtils logger = LogUtils.getLogger(HotspotActivity.class.getSimpleName());
	
	/** Class */
	private static final Class<HotspotActivity> CLZ = HotspotActivity.class;
	
	/** Message */
	private static final int MSG_LOCATION = 102;
	/**
	 * MSG_LOCATION reaches mHandler through the location manager after setHandler. The search
	 * thread sends MSG_SEARCH_HOTSPOT with a HotspotHelper result code in arg1 and the hotspot
	 * list in obj.
	 */
	private static final int MSG_SEARCH_HOTSPOT = 103;
	
	/** Handler */
	private Handler mHandler = null;
	
	/** AlertDialog */
	private AlertDialog mAlertDialog = null;
	
	/** ProgressDialog */
	private ProgressDialog mProgressDialog = null;
	
	/** UIView */
	private Button mDistance_btn = null;
	/**
	 * Created on the first tap of the distance button and reused afterwards; the popup lists the
	 * labels in distanceType.
	 */
	private PopupWindow mPopupWindow = null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Radius labels from a string array resource. Each one must be digits followed by one trailing
	 * character, because every reader drops the last character and parses the rest, e.g. "500m"
	 * gives 500.
	 */
	private String [] distanceType = null;
	
	/** MAP */
	private int CurrSDKLevel = Build.VERSION.SDK_INT;
	/**
	 * Borrowed from G3WlanApplication.mBMapMan rather than owned. It stays null if creating it
	 * threw a SecurityException, which is why onPause checks it before calling stop().
	 */
	private BMapManager mMapManager = null;
	
	/** ListView */
	private ListView mHotspotListview = null;
	private HotspotListViewAdapter mHotspotAdapter = null;
	private ListView mHotspotDistanceListview = null;
	/**
	 * Built together with the popup on its first showing; later showings only call
	 * notifyDataSetChanged so the highlighted row follows the button text.
	 */
	private HotspotDistanceLvAdapter mHotspotDistanceLvAdapter = null;
	
	/** ProgressDialog Type */
	private static final byte IDEL_DIALOG = 0; 
	private static final byte LOCATIONING = 1;
	private static final byte SEARCHING = 2;
	/**
	 * Records which progress dialog is up. showAlertDialog also stores its own alert type
	 * constants here, so this one field carries values from both constant groups.
	 */
	private byte mDialogState = IDEL_DIALOG;
	
	/** AlertDialog Type */
	private static final byte DIALOG_NEEDLOGIN = 4; // 需要登录
	private static final byte DIALOG_GPRS_DO = 5; // GPRS环境下的提醒
	private static final byte DIALOG_NETWORK_NO = 6; // 联网失败
	private static final byte DIALOG_NETWORK_ERROR = 7; // 网络链接错误
	private static final byte DIALOG_SEARCH_ERROR = 3; // 搜索错误
	private static final byte DIALOG_NEED_POSITION = 8; //需要定位
	/**
	 * Set true only when the user continues on mobile data with the remember box ticked.
	 */
	private static final String HOTSPOT_IS_GPRS_DO = "hotspot_is_need_GPRS_warn";
	/**
	 * Remembered state of the remember box in the mobile-data dialog; it is read with a default of
	 * true.
	 */
	public static final String HOTSPOT_CHECK_BOX = "hotspot_is_check_box_true";
	/**
	 * Stores the chosen radius label. It is written in onStop and read in onCreate.
	 */
	private static final String HOTSPOT_DISTANCE = "hotspot_distance";
	/**
	 * Set true whenever the user continues on mobile data, and reset to false in onDestroy.
	 */
	private static final String HOTSPOT_GPRS_YES = "hotspot_is_GPRS_yes";
	
	/**
	 * Holds a copy of the latest successful result. A no-data result empties it.
	 */
	ArrayList<HotspotPojo> mHotspotList = null;
	
	/** Hotspot 状态 */
	private static final int STATE_INIT = 0; // 刚创建状态
	private static final int STATE_NETWORK_CHECKING = 1; // 正在检测网络状态
	private static final int STATE_SEARCHING = 2; // 正在搜索需要功能
	private static final int STATE_LOCATING = 3; // 正在搜索定位状态
	private static final int STATE_READY = 4; // 网络连接正常的状态
	private static final int STATE_CANCEL_SEARCH = 5; // 搜索取消状态
	
	/** Hotspot 将要执行的工作 */
	private static final int WAITING_NULL = 21;
	private static final int WAITING_SEARCH = 22;
	
	/**
	 * Current phase of the network check, locate and search flow. A location message starts a
	 * search only while this is STATE_LOCATING.
	 */
	private int mState = STATE_INIT;
	/**
	 * WAITING_SEARCH means a search should run once a location is available. Paths that start or
	 * cancel a search set it back to WAITING_NULL, so a late location message does nothing.
	 */
	private int mWaitingWork = WAITING_NULL;
	
	/** HotspotNetworkState */
	private HotspotNetworkState mNetworkStateManager = null;
	private HotspotLocationManager mLocationManager = null;
	/**
	 * The most recently started search thread. Dialog cancellation and onDestroy act on this
	 * reference.
	 */
	private SearchHotspotThread mSearchHotspotThread = null;
	
	/** 防护快速点击 */
	private boolean canClick = true;
	
	/** 防护快速点击地图，创建多个地图 */
	private boolean showMapClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.d("onCreate()");
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView, so this call
		// must come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.hotspot);
		
		ImageButton mRefreshButton = (ImageButton) findViewById(R.id.hotspot_btn_refresh);
		mRefreshButton.setOnClickListener(this);
		
		mHotspotAdapter = new HotspotListViewAdapter(this);
		mHotspotListview = (ListView) findViewById(android.R.id.list);
		mHotspotListview.setAdapter(mHotspotAdapter);
		// The empty view's text is cleared so nothing shows until a network or search step sets a
		// message.
		mHotspotListview.setEmptyView(findViewById(android.R.id.empty));
		((TextView) findViewById(android.R.id.empty)).setText(null);
		
		mDistance_btn = (Button) findViewById(R.id.hotspot_distance_button);
		distanceType = getResources().getStringArray(R.array.hotspot_distance_lv);
		// Restores the last saved radius label; with none saved, the last entry of the array is
		// used.
		mDistance_btn.setText(PreferencesUtils.getStringPreference(this, HOTSPOT_DISTANCE, distanceType[distanceType.length - 1]));
		mDistance_btn.setOnClickListener(this);
		
		/** 查看地图 */
		Button mShowMap = (Button) findViewById(R.id.btn_show_map);
		mShowMap.setOnClickListener(this);
		// Stays disabled until a search returns at least one hotspot.
		mShowMap.setEnabled(false);
		
		/** Hotspot SearchBox */
		EditText editText = (EditText) findViewById(R.id.hotspot_keyword);
		editText.setOnClickListener(this);
		
		/** other */
		mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mHotspotList = new ArrayList<HotspotPojo>();
		
		/** WIFI */
		mNetworkStateManager = HotspotNetworkState.getInstance(mAppContext);
		mLocationManager = HotspotLocationManager.getInstance();
	
		/** MAP */
		try {
			G3WlanApplication app = (G3WlanApplication) getApplication();
			// Creates the shared map manager only when the application does not hold one yet;
			// otherwise this activity reuses the existing instance.
			if (app.mBMapMan == null) {
				app.mBMapMan = new BMapManager(mAppContext);
				app.mBMapMan.init("YOUR_BAIDU_MAP_KEY", new G3WlanApplication.MyGeneralListener());
			} 
			mMapManager=app.mBMapMan;
		} catch (SecurityException e) {
			LogUtils.writeLog(e.toString());
			Toast.makeText(mAppContext, R.string.notice_hotspot_search_unavaliable, Toast.LENGTH_SHORT).show();
		}
		initHandler();
		initListViewAction();
		// Marks a search as pending, so the following onResume begins the network check.
		mWaitingWork =  WAITING_SEARCH;
	}

	@Override
	protected void onResume() {
		logger.d("onResume()");
		super.onResume();
		
		try {
			G3WlanApplication app = (G3WlanApplication) getApplication();
			// Recreated here as well, because onDestroy sets the application's instance to null
			// once the user count drops to none.
			if (app.mBMapMan == null) {
				app.mBMapMan = new BMapManager(mAppContext);
				app.mBMapMan.init("YOUR_BAIDU_MAP_KEY", new G3WlanApplication.MyGeneralListener());
			} 
			mMapManager = app.mBMapMan;
			// Init and handler registration are repeated on every resume, so location results are
			// delivered to this activity's handler.
			mLocationManager.init(mMapManager);
			mLocationManager.setHandler(mHandler,MSG_LOCATION);
			
			// Only a pending search triggers the check. onPause clears mWaitingWork, so later
			// resumes just restart locating.
			if(mWaitingWork == WAITING_SEARCH){
				/** 打开定位功能 */
				mLocationManager.setNotifyLocationChanged(true);
				startCheckNetwork();
			}
			
			// Locating runs on every resume, so a location is often already cached when the user
			// taps refresh or changes the radius.
			mLocationManager.startLocating();
			
			/** MAP */
			mMapManager.start();
			// Counts this activity as a map user. onDestroy lowers the count and destroys the
			// manager once isNoUser reports none.
			G3WlanApplication.addBmapUser();
		} catch (SecurityException e) {
			LogUtils.writeLog(e.toString());
			Toast.makeText(mAppContext, R.string.notice_hotspot_search_unavaliable, Toast.LENGTH_SHORT).show();
		}

		// Below SDK level 16, an alert still showing on resume is dismissed and shown again
		// through resertDialog.
		if(CurrSDKLevel < 16){	
			resertDialog();//重绘对话框
		}
		showMapClicked = false;
	}
	
	@Override
	protected void onPause() {
		logger.d("onPause()");
		super.onPause();
		// Dropping the pending search here means a location result delivered after pausing will
		// not start a search.
		mWaitingWork = WAITING_NULL;
		
		/** 关闭定位功能 */
		mLocationManager.setNotifyLocationChanged(false);
		
		if (mMapManager != null) {
			mMapManager.stop();
		}
	}
	
	private void initHandler() {
		logger.d("onCreate()----initHandler()");
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive while the activity is finishing are ignored, so no dialog
				// or toast is shown on a closing screen.
				if (isFinishing()) {
					return;
				}
				
				switch (msg.what)
				{
				case MSG_LOCATION: // 定位结果消息
					logger.d("location finished");
	
					logger.d("mWaitingWork=" + mWaitingWork);
					logger.d("mState=" + mState);
					/** 定位成功的时候 */
					if (mWaitingWork == WAITING_SEARCH && mState == STATE_LOCATING) {
						mState = STATE_READY;
						String distance = mDistance_btn.getText().toString();
						Location mMyLocation = mLocationManager.getLocation();
						if (mMyLocation != null) {
							// The pending flag and notifications are cleared before searching, so
							// a further location update cannot start a second search.
							mWaitingWork = WAITING_NULL;
							/** 取消定位功能 */
							mLocationManager.setNotifyLocationChanged(false);
							
							// The radius comes from the button label with its last character
							// dropped, e.g. "1000m" gives 1000.
							startSearchHotSpotThread(mMyLocation,Integer.parseInt(distance.substring(0, distance.length() - 1)));
							logger.d("LOCATE_SUCCESS");
						} else {
							// Without a location fix, the searching dialog is closed and a
							// network-error toast is shown.
							mState = STATE_READY;		
							/** 消息提示框"正在搜索热点"取消 */
							showProgressDialog(IDEL_DIALOG);
							Toast.makeText(mAppContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
							logger.d("LOCATE_FAIL");
						}
						
					}else{
						logger.d("do not search");
					}
					break;
					
				case MSG_SEARCH_HOTSPOT:
					logger.d("msg comes:MSG_SEARCH_HOTSPOT:" + msg.arg1);
					// Every search result, whatever its code, ends the pending search.
					mWaitingWork = WAITING_NULL;
					if (msg.arg1 == HotspotHelper.HOTSPOTLIST_NETWORK_ERROR) {
						mState = STATE_READY;
						/** 消息提示框"正在搜索热点"取消 */
						showProgressDialog(IDEL_DIALOG);
						Toast.makeText(mAppContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == HotspotHelper.HOTSPOTLIST_NODATA) {
						mState = STATE_READY;
						/** 消息提示框"正在搜索热点"取消 */
						showProgressDialog(IDEL_DIALOG);
						((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty);
						// A no-data result empties the stored list and the adapter and disables
						// the map button.
						mHotspotList.clear();
						((Button) findViewById(R.id.btn_show_map)).setEnabled(false);
						mHotspotAdapter.clearData();
						mHotspotAdapter.notifyDataSetChanged();
						Toast.makeText(mAppContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == HotspotHelper.HOTSPOTLIST_OK) {
						mState = STATE_READY;
						/** 消息提示框"正在搜索热点"取消 */
						showProgressDialog(IDEL_DIALOG);
						
						// obj is the search thread's own list; its contents are copied into
						// mHotspotList and passed to the adapter.
						ArrayList<HotspotPojo> hotspotList = (ArrayList<HotspotPojo>) msg.obj;
						
						if (hotspotList != null)
						{
							mHotspotList.clear();
							String distance = mDistance_btn.getText().toString();	
							// The radius is parsed again from the current label and handed to the
							// adapter together with the list.
							int d = Integer.parseInt(distance.substring(0, distance.length() - 1));
							mHotspotList.addAll(hotspotList);
							
							// The map button is enabled only when the list is non-empty.
							if(hotspotList.size() > 0)
							{
								((Button) findViewById(R.id.btn_show_map)).setEnabled(true);
							}
							mHotspotAdapter.updateData(hotspotList,d);
							mHotspotAdapter.notifyDataSetChanged();
						}
						// Shows the empty-list message when the result was null or had no entries.
						if(hotspotList == null)
						{
							((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty);
						}else if(hotspotList.size() == 0){
							((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty);
						}
					} else if (msg.arg1 == HotspotHelper.HOTSPOTLIST_XML_ERROR) {
						mState = STATE_READY;
						/** 消息提示框"正在搜索热点"取消 */
						showProgressDialog(IDEL_DIALOG);
						Toast.makeText(mAppContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
					
					break;
				}
			}
		};
	}
	
	private void initListViewAction() {
		logger.d("onCreate()----initListViewAction()");
		// Opens the detail screen with the tapped hotspot. The device's latitude and longitude
		// under "myLat" and "myLon" are added only when a location is known.
		mHotspotListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HotspotPojo hotspot;
				hotspot = (HotspotPojo) mHotspotAdapter.getItem(position);
				if (hotspot != null) {
					Intent intent = new Intent(HotspotActivity.this, HotspotDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("hotspot", hotspot);
					if (mLocationManager.getLocation() != null) {
						bundle.putDouble("myLat", mLocationManager.getLocation().getLatitude());
						bundle.putDouble("myLon", mLocationManager.getLocation().getLongitude());
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Registers the handler again and sets STATE_LOCATING before locating starts; MSG_LOCATION
	 * searches only in that state.
	 */
	private void startLocation() {
		/** 打开定位功能 */
		mLocationManager.setHandler(mHandler,MSG_LOCATION);
		mLocationManager.setNotifyLocationChanged(true);
		mState = STATE_LOCATING;		
		mLocationManager.startLocating();
	}
	
	/**
	 * Decides the next step from the network state. When it is usable and a search is pending, it
	 * searches with a cached location or locates first. The need-login state and the mobile-data
	 * state each get their own dialog, and any other state gets a toast.
	 */
	private void startCheckNetwork() {			
		/** WIFI 网络状态检測 */
		mState = STATE_NETWORK_CHECKING;
		// The searching dialog appears only if a search is pending, so a plain resume shows no
		// dialog.
		if(mWaitingWork == WAITING_SEARCH){
			showProgressDialog(SEARCHING);
		}
		
		((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1);
		
		if (mNetworkStateManager.isNetworkOK()) {
			
			((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty);
			if(mWaitingWork == WAITING_SEARCH){
				Location mMyLocation = mLocationManager.getLocation();
				if (mMyLocation != null) {
					logger.d("location ok, search the hotspot");
					
					String distance = mDistance_btn.getText().toString();
					// Cleared before searching, so a location message that arrives later does not
					// start a second search.
					mWaitingWork = WAITING_NULL;			
					startSearchHotSpotThread(mMyLocation,Integer.parseInt(distance.substring(0, distance.length() - 1)));				
				} else	{
					/** 定位 ,定位返回的时候显示搜索提示框*/
					logger.d("wait for location");
					/** 网络正常，消息提示框"正在搜索热点" */	
					 showProgressDialog(SEARCHING);
					 // Leaves mWaitingWork at WAITING_SEARCH, so the MSG_LOCATION handler runs the
					 // search once a fix arrives.
					 startLocation();
					 /** 定位完成之后执行搜索功能 */
				}
			}
			
		} else if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_NEED_LOGIN) {
			/** 提示-网络连接有但是需要登录 */ 
			/** 消息提示框"正在搜索热点"取消 */
			showProgressDialog(IDEL_DIALOG);
			// The progress dialog is closed first, so only the login prompt stays on screen.
			showAlertDialog(DIALOG_NEEDLOGIN);
			
		/** 网络为手机网络，提示 */
		} else if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_GPRS_NO) {
			/** 消息提示框"正在搜索热点"取消 */
			showProgressDialog(IDEL_DIALOG);
			// Mobile-data case: the user is asked before searching; continuing reruns this check.
			showAlertDialog(DIALOG_GPRS_DO);
		}else {
			/** 消息提示框"正在搜索热点"取消 */
			showProgressDialog(IDEL_DIALOG);
			Toast.makeText(mAppContext, getResources().getString(R.string.network_none), Toast.LENGTH_SHORT).show();
		}
		// If no branch moved the state on (to locating or searching), the check ends in
		// STATE_READY.
		if(mState == STATE_NETWORK_CHECKING)
			mState = STATE_READY;
	}
	
	/**
	 * Checks the network once more before starting work. When it is not usable, nothing is shown
	 * and only a STATE_SEARCHING state is reset. Otherwise a new thread is created for every call,
	 * and mSearchHotspotThread points to the newest one.
	 */
	private void startSearchHotSpotThread(Location location, int distance) {
		/** 检测网络状态 */
		if (!mNetworkStateManager.isNetworkOK()) {
			if(mState == STATE_SEARCHING){
				mState = STATE_READY;
			}
		} else /** 显示进度框--正在搜索热点之前显示 */
		{
			// Called while a searching dialog is already up, this only resets its text through the
			// first branch of showProgressDialog.
			showProgressDialog(SEARCHING);
			mSearchHotspotThread = new SearchHotspotThread(mHandler);
			mSearchHotspotThread.setmLocation(location, distance);
			mState = STATE_SEARCHING;
			mSearchHotspotThread.start();
			logger.d("----startSearchHotSpot-----");
		}
	}
	
	/**
	 * Three cases. SEARCHING while a searching dialog is showing only updates the message, so
	 * repeated calls do not stack dialogs. IDEL_DIALOG dismisses and drops a showing dialog. Any
	 * other case builds a new dialog, e.g. LOCATIONING, or SEARCHING when none is showing.
	 */
	private void showProgressDialog(byte mDialogType) {
		/** 当正在在搜索对话框显示的时候，从新搜索替换对话框文字 */
		if (mDialogState == SEARCHING && mDialogType == SEARCHING && mProgressDialog != null && mProgressDialog.isShowing()) { 
			mProgressDialog.setMessage(getResources().getString(R.string.searching));
			logger.d("----showProgressDialog()----SEARCHING");
			mDialogState = SEARCHING;
		} else if (mDialogType == IDEL_DIALOG) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
				mDialogState = IDEL_DIALOG;
			}
		}else {
			// The new dialog replaces the field without dismissing an earlier one; callers first
			// close any dialog with IDEL_DIALOG.
			mProgressDialog = new DialogManager.CustomProgressDialog(this);
		    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    if (mDialogType == LOCATIONING) {
				mProgressDialog.setMessage(getResources().getString(R.string.locationing));
				logger.d("----showProgressDialog()----LOCATION");
				mDialogState = LOCATIONING;
			} else if (mDialogType == SEARCHING) {
				mProgressDialog.setMessage(getResources().getString(R.string.searching));
				logger.d("----showProgressDialog()----SEARCHING");
				mDialogState = SEARCHING;
			}
		    // Cancel stops the flow, sets the state to READY and clears the pending search. The
		    // thread is cancelled and queued results are removed while holding the CLZ lock, which
		    // the thread also holds while posting. So either the result is already queued and
		    // removeMessages drops it, or the thread sees the flag and never posts.
		    mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1); 
					dialog.dismiss();
					mState = STATE_READY;
					mWaitingWork = WAITING_NULL;
					if (mSearchHotspotThread != null){
						synchronized (CLZ) {
							logger.d("mProgressDialog:cancel search thread");
							mSearchHotspotThread.cancel();
							mHandler.removeMessages(MSG_SEARCH_HOTSPOT);
						}
					}
					if (mDialogState == LOCATIONING) {
						logger.d("mProgressDialog----isLocationing----cancel");
					} else if (mDialogState == SEARCHING) {
						// Cancelling a search ends in STATE_CANCEL_SEARCH, while cancelling a
						// locate stays at STATE_READY.
						mState = STATE_CANCEL_SEARCH;
						logger.d("mProgressDialog----isWorking----cancel");
					}
					mDialogState = IDEL_DIALOG;		
				}
			});
		    
		    // The back key gets the same cancel handling as the button, without the lock.
		    // Returning false leaves the key for the default handling.
		    mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK){
						((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1); 
						dialog.dismiss();
						mState = STATE_READY;
						mWaitingWork = WAITING_NULL;
						if (mSearchHotspotThread != null){
							logger.d("mProgressDialog-KEYCODE_BACK:cancel search thread");
							mSearchHotspotThread.cancel();
							mHandler.removeMessages(MSG_SEARCH_HOTSPOT);
						}
						
						if (mDialogState == LOCATIONING) {
							logger.d("mProgressDialog----isLocationing----cancel");
						} else if (mDialogState == SEARCHING) {
							mState = STATE_CANCEL_SEARCH;
							logger.d("mProgressDialog----isWorking----cancel");
						}
						mDialogState = IDEL_DIALOG;
					}
					return false;
				}
			});
		    // Touches outside the dialog do not close it, so only cancel or back end the wait.
		    mProgressDialog.setCanceledOnTouchOutside(false);
		    mProgressDialog.show();
		}
	}
		    
	/**
	 * Shows one alert of the given type. A showing alert is dismissed first, so only one exists at
	 * a time. Each type stores its own value in mDialogState and sets its own buttons.
	 */
	private void showAlertDialog(byte mDialogType) {
		final byte dialogType = mDialogType;
		
		if (mAlertDialog != null && mAlertDialog.isShowing())
		{
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(R.string.menu_query_hotspot);
		if (mDialogType == DIALOG_NEEDLOGIN) {
			mDialogState = DIALOG_NEEDLOGIN;
			mAlertDialog.setMessage(getResources().getString(R.string.needlogin));
			// Login goes to MainActivity with ACTION_NEED_LOGIN. CLEAR_TOP with SINGLE_TOP brings
			// an existing MainActivity forward instead of stacking a new one, and this activity
			// then finishes.
			mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.login), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(ACTION_NEED_LOGIN, null, HotspotActivity.this,
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			});
			mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1); 
				}
			});
		} else if (mDialogType == DIALOG_GPRS_DO) {							
			mDialogState = DIALOG_GPRS_DO;
			View contentView = getLayoutInflater().inflate(R.layout.logout_dialog, null);
			final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.checkBoxRemember);
			// The remember box starts checked unless the user unticked it last time.
			checkBox.setChecked(PreferencesUtils.getPreferenceBoolean(mAppContext, HOTSPOT_CHECK_BOX, true));
			mAlertDialog.setView(contentView);		
			((TextView)contentView.findViewById(R.id.textView1)).setText(R.string.gprs_do);
			
			// Continuing saves the choices and reruns the network check. Whether the search then
			// goes ahead depends on what mNetworkStateManager reports.
			mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.go_on), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mState = STATE_READY;
					if(checkBox.isChecked()){
						PreferencesUtils.setPreference(HotspotActivity.this, HOTSPOT_IS_GPRS_DO, true);
						PreferencesUtils.setPreference(HotspotActivity.this, HOTSPOT_CHECK_BOX, true);
						logger.d("GPRS_DO alertDialog----PreferencesUtils----HOTSPOT_IS_GPRS_DO");
					}else{
						PreferencesUtils.setPreference(HotspotActivity.this, HOTSPOT_CHECK_BOX, false);
					}
					PreferencesUtils.setPreference(HotspotActivity.this, HOTSPOT_GPRS_YES, true);
			
					/** 进入GPRS的搜索功能 */
					startCheckNetwork();
				}
			});
			// Cancelling drops the pending search, so a later location message does nothing.
			mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mState = STATE_READY;
					mWaitingWork = WAITING_NULL;
					((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1); 
				}
			});
		} else if (mDialogType == DIALOG_NETWORK_NO) {
			mDialogState = DIALOG_NETWORK_NO;
			mAlertDialog.setMessage(getResources().getString(R.string.network_no));
			mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mDialogState = IDEL_DIALOG;
					((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1); 
				}
			});
		} else if (mDialogType == DIALOG_NETWORK_ERROR) {
			mDialogState = DIALOG_NETWORK_ERROR;
			mAlertDialog.setMessage(getResources().getString(R.string.network_error));
			mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mDialogState = IDEL_DIALOG;
					((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1); 
				}
			});
			logger.d("NETWORK_ERROR alertDialog----show");
		} else if (mDialogType == DIALOG_SEARCH_ERROR) {
			mDialogState = DIALOG_SEARCH_ERROR;
			mAlertDialog.setMessage(getResources().getString(R.string.search_error));
			mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mDialogState = IDEL_DIALOG;
					((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1); 
				}
			});
			logger.d("SEARCH_ERROR alertDialog----show");
		}else if(mDialogType == DIALOG_NEED_POSITION){
			mDialogState = DIALOG_SEARCH_ERROR;
			mAlertDialog.setMessage(getResources().getString(R.string.need_position));
			mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mDialogState = IDEL_DIALOG;
					((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1); 
				}
			});
			// OK starts a locate-then-search when the network is usable: a locating dialog, a
			// pending search and startLocation. Otherwise only a no-network toast is shown.
			mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((TextView) findViewById(android.R.id.empty)).setText(R.string.listview_empty_1); 
					if(mNetworkStateManager.isNetworkOK()){
						/** 消息提示框"正在定位" */
						showProgressDialog(LOCATIONING);
						mWaitingWork = WAITING_SEARCH;
						startLocation();
						}else{
							Toast.makeText(mAppContext, getResources().getString(R.string.network_none), Toast.LENGTH_SHORT).show();
					}
				}
			});
			logger.d("NEED_POSITION alertDialog----show");
		}
		// Back dismisses the alert. Returning false leaves the key for the default handling.
		mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					dialog.dismiss();
					if((dialogType == DIALOG_NETWORK_ERROR) || (dialogType == DIALOG_SEARCH_ERROR))
					{
					}else{
					}
				}
				return false;
			}
		});
		mAlertDialog.setCanceledOnTouchOutside(false);
	    mAlertDialog.show();
	}
	
	/**
	 * Dismisses a showing alert and shows it again, so its window is rebuilt for the resumed
	 * activity.
	 */
	private void resertDialog(){
		if (mAlertDialog != null && mAlertDialog.isShowing())
		{
			logger.d("onResume()----need resert Dialog");
			
			mAlertDialog.dismiss();
			mAlertDialog.show();
		}
	}

	
	/**
	 * Shows the radius list as a dropdown under the given view. The popup and its list are built
	 * only once; later calls refresh the adapter.
	 */
	private void showHotspotDistanceLv(View parent) {
		if (mPopupWindow == null) {
			logger.d("showHotspotDistanceLv----mPopupWindow == null");
			
			View view = mLayoutInflater.inflate(R.layout.hotspot_distance_lv, null);
			mHotspotDistanceListview = (ListView) view.findViewById(R.id.hotspot_distance_lv);
			mHotspotDistanceLvAdapter = new HotspotDistanceLvAdapter();
			mHotspotDistanceListview.setAdapter(mHotspotDistanceLvAdapter);
			
			/** 距离选择列表UI-宽高 */
			DisplayMetrics metric = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metric);
		    
			// Width matches the distance button. Height is 152 dp converted to pixels, e.g.
			// densityDpi 240 gives 240 * 152 / 160 = 228 px.
			mPopupWindow = new PopupWindow(view, mDistance_btn.getWidth(), (int) (metric.densityDpi * 152 / 160.0));
			 
			mHotspotDistanceListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position indexes distanceType directly, because the adapter lists the array
					// in order.
					mDistance_btn.setText(distanceType[position]);
					if (mPopupWindow != null) {
						mPopupWindow.dismiss();
					}
					
					// A new search starts at once only when both a location and a working network
					// are available. With network but no location, it locates first and searches
					// when the fix arrives. Otherwise the same network prompts as refresh are shown.
					mWaitingWork = WAITING_SEARCH;
					Location mMyLocation;
					mMyLocation = mLocationManager.getLocation();
					if (mMyLocation != null && mNetworkStateManager.isNetworkOK() )
					{
						String distance = mDistance_btn.getText().toString();					
						startSearchHotSpotThread(mMyLocation,Integer.parseInt(distance.substring(0, distance.length() - 1)));
					} 					
					else if (mNetworkStateManager.isNetworkOK()) {
						/** 定位 ,定位返回的时候显示搜索提示框*/
						showProgressDialog(SEARCHING);
						startLocation();
					} else {
						if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_NEED_LOGIN) {
							mState = STATE_READY;
							/** 消息提示框"正在搜索热点"取消 */
							showProgressDialog(IDEL_DIALOG);
							showAlertDialog(DIALOG_NEEDLOGIN);
						} else if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_GPRS_NO) {
							mState = STATE_READY;
							/** 消息提示框"正在搜索热点"取消 */
							showProgressDialog(IDEL_DIALOG);
							showAlertDialog(DIALOG_GPRS_DO);
						}else {
							mState = STATE_READY;
							/** 消息提示框"正在搜索热点"取消 */
							showProgressDialog(IDEL_DIALOG);
							Toast.makeText(mAppContext, getResources().getString(R.string.network_none), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			// Closing the popup by any route returns the distance button to its normal background.
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					setDistanceButtonPressed(false);
				}
			});
		} else {
			if (mHotspotDistanceLvAdapter != null) {
				logger.d("showHotspotDistanceLv----mHotspotDistanceLvAdapter != null");
				mHotspotDistanceLvAdapter.notifyDataSetChanged();
			}
		}
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A background drawable goes with outside-touchable, so a tap outside closes the popup.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAsDropDown(parent);
	}
	
	private void setDistanceButtonPressed(Boolean isPressed) {
		if (isPressed) {
			mDistance_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.hotspot_distance_btn_pressed));
		} else {
			mDistance_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.hotspot_distance_btn));
		}
	}
	
	/**
	 * Adapter over distanceType for the radius popup. getView highlights the row whose label
	 * equals the button's current text.
	 */
	private class HotspotDistanceLvAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return distanceType.length;
		}

		@Override
		public Object getItem(int position) {
			return distanceType[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.hotspot_distance_lv_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.hotspot_distance_lv_item);
			tv.setText(distanceType[position]);
			
			String temp = (String) mDistance_btn.getText();
			if (temp != null && temp.equals(distanceType[position])) {
				tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.hotspot_distance_lv_pressed));
			}
			
			return convertView;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.hotspot_btn_refresh:
			// Debounce: a refresh tap is ignored for 2000 ms after the previous accepted one.
			if (canClick)
			{
				canClick = false;
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						canClick = true;
					}
				}, 2000);
				logger.d("onClick()----refresh");
				
				String distance = mDistance_btn.getText().toString();
				int radius = Integer.parseInt(distance.substring(0, distance.length() - 1));
				Location mMyLocation;
				mMyLocation = mLocationManager.getLocation();
				// Same decision order as a radius change: search now when both a location and the
				// network are available, or locate and then search when only the network is.
				// Otherwise the need-login dialog, the mobile-data dialog or a no-network toast is
				// shown.
				if (mMyLocation != null && mNetworkStateManager.isNetworkOK()) {
					mState = STATE_SEARCHING;		
					startSearchHotSpotThread(mMyLocation,radius);		
				} else if(mNetworkStateManager.isNetworkOK()){
						/** 定位 ,定位返回的时候显示搜索提示框*/
						mState = STATE_LOCATING;
						 showProgressDialog(SEARCHING);
						 startLocation();
						 // Setting this after startLocation is enough, because mHandler runs on
						 // this thread and handles a location message only after this method
						 // returns.
						 mWaitingWork = WAITING_SEARCH;
				 }else if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_NEED_LOGIN) {
					 	mState = STATE_READY;		
						/** 消息提示框"正在定位"取消 */
						showProgressDialog(IDEL_DIALOG);
						showAlertDialog(DIALOG_NEEDLOGIN);
					} else if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_GPRS_NO) {
						/** 消息提示框"正在定位"取消 */
						mState = STATE_READY;
						showProgressDialog(IDEL_DIALOG);
						/** "正在定位"取消 , 选择GPRS提示框*/
						showAlertDialog(DIALOG_GPRS_DO);
					}else {
						mState = STATE_READY;
						/** 消息提示框"正在定位"取消 */
						showProgressDialog(IDEL_DIALOG);
						Toast.makeText(mAppContext, getResources().getString(R.string.network_none), Toast.LENGTH_SHORT).show();
					}
			}
			break;
		case R.id.hotspot_keyword:
			Intent in = new Intent(this, HotspotSearchActivity.class);
			startActivity(in);
			break;
		case R.id.hotspot_distance_button:
			showHotspotDistanceLv(v);
			setDistanceButtonPressed(true);
			break;
		case R.id.btn_show_map:
			// Blocks repeated map launches until onResume resets the flag.
			if(!showMapClicked)
			{
				showMapClicked = true;
				Intent intent = new Intent(this, HotspotMapActivity.class);
				Bundle bundle = new Bundle();
				// Hands the map the adapter's current hotspot list.
				bundle.putParcelableArrayList("hotspot", mHotspotAdapter.getHotspotList());
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		logger.d("onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		logger.d("onStop()");
		super.onStop();
		
		String temp = (String) mDistance_btn.getText();
		// The label is saved only when it differs from the stored value; "500" is the default used
		// when nothing is stored.
		if (!PreferencesUtils.getStringPreference(this, HOTSPOT_DISTANCE, "500").equals(temp)) {
			logger.d("onStop()---need to store the HOTSPOT_DISTANCE");
			PreferencesUtils.setPreference(this, HOTSPOT_DISTANCE, temp);
		}
	}

	@Override
	protected void onDestroy() {
		logger.d("onDestroy()");
		super.onDestroy();
		
		// Teardown: stop locating, close any progress dialog, reset the mobile-data choice, cancel
		// the last search and release the shared map manager.
		mLocationManager.stopLocation();
		
		mDialogState = IDEL_DIALOG;
		mHotspotAdapter.clearData();
		showProgressDialog(IDEL_DIALOG);
		
		// Reset here, so this flag never stays set after the activity is destroyed.
		PreferencesUtils.setPreference(this, HOTSPOT_GPRS_YES, false);
		if (mSearchHotspotThread != null) {
			mSearchHotspotThread.cancel();
			// cancel() stops a later post, and clear() empties the list that the thread fills and
			// sends in its message.
			mSearchHotspotThread.clear();
		}
		
		// 释放MapManager
		mMapManager = null;
		// Lowers the shared map user count; the manager is destroyed and released only when no
		// user remains.
		G3WlanApplication.reduceBmapUser();
		if(G3WlanApplication.isNoUser())
		{
			G3WlanApplication app = (G3WlanApplication) getApplication();
			if (app.mBMapMan != null) {
				logger.d("app.mBMapMan.destroy() start");
				LogUtils.writeLog("app.mBMapMan.destroy() start");
				app.mBMapMan.destroy();
				logger.d("app.mBMapMan.destroy() end");
				LogUtils.writeLog("app.mBMapMan.destroy() end");
				app.mBMapMan = null;
			}
		}
	}
		
	/**
	 * Runs one radius search off the main thread. The location and radius must be set with
	 * setmLocation before start(). The result code and hotSpotList are posted to the handler
	 * unless cancel() was called, and the check and the send happen under the CLZ lock.
	 */
	private class SearchHotspotThread extends Thread {
		
		/**
		 * The handler passed in; it hides the activity's field of the same name inside this class.
		 */
		Handler mHandler = null;
		Location mLocation = null;
		int distance = 0;
		/**
		 * Read in run() while holding CLZ, which the dialog's cancel button also holds while
		 * calling cancel().
		 */
		private boolean cancel = false;
		
		//add hotspot
		HotspotHelper mHotspotHelper;
		ArrayList<HotspotPojo> hotSpotList;
		public SearchHotspotThread(Handler handler)
		{
			mHandler = handler;
			mHotspotHelper = new HotspotHelper(mAppContext);
			hotSpotList = new ArrayList<HotspotPojo>();
		}
		
		public void setmLocation(Location location , int distance) {
			this.mLocation = location;
			this.distance = distance;
		}
		
		public void cancel() {
			cancel = true;
			logger.d("cancel search");
		}
		
		@Override
		public void run() {
			// Blocks until HotspotHelper returns a code and fills hotSpotList; the handler
			// branches on this code.
			int ret  =  mHotspotHelper.searchHotspotByRadius(mLocation, distance, hotSpotList);
			
			logger.d("hotspot search result is:" + ret);
			
			Message msg = mHandler.obtainMessage(MSG_SEARCH_HOTSPOT);
			msg.arg1 = ret;
			// The thread's list object itself goes into the message, so clear() later empties the
			// same object.
			msg.obj = hotSpotList;
			
			synchronized (CLZ) {
				if (!cancel){
					mHandler.sendMessage(msg);
				}else{
					logger.d("search is cancelled");
				}
			}
		} 
		
		/**
		 * Empties this thread's result list; onDestroy calls it after cancel().
		 */
		private void clear() {
			if(hotSpotList != null){
				hotSpotList.clear();
			}
		}
	}

}
