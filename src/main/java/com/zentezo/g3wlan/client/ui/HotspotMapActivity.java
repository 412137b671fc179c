/*
 * Shows Wi-Fi hotspots on a Baidu map and keeps them updated as the user moves, zooms or asks for
 * their own position. The hotspot list passed in the launching intent is split: its first ten
 * entries become numbered big markers and the rest become small markers. Position fixes from the
 * shared location manager and results from background search threads all reach the single
 * main-thread handler, which recenters the map, queues further searches and draws new small
 * markers. Map moves run through a one-per-second throttle that shows or hides the small-marker
 * layer by zoom level and starts a search around the new center. The lifecycle methods save the
 * view center and zoom to preferences on pause and restore them on resume.
 */
package com.zentezo.g3wlan.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.G3WlanApplication;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotHelper;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotLocationManager;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotMapOverlay;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotNetworkState;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotPojo;
import com.zentezo.g3wlan.client.ui.component.DialogManager;
import com.zentezo.g3wlan.client.ui.component.OnlineProtectDialog;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.wifimanager.EwalkStateIntefaces;
import com.zentezo.g3wlan.client.wifimanager.EwalkStater;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKMapViewListener;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 热点地图
 */
@SuppressLint("ParserError")
public class HotspotMapActivity extends BaseMapActivity implements View.OnClickListener, MKMapViewListener {
	
    private static final LogUtils logger = LogUtils.getLogger(HotspotMapActivity.class.getSimpleName());
    /** 进入登录activity的action */
    public static final String ACTION_NEED_LOGIN = "ACTION_NEED_LOGIN_HOTSPOT";
    /** 初始化百度地图控件 */
    static View mPopView = null;
    /**
     * Static, so each new instance of the activity overwrites it in initBaiduMap. The handler
     * code, click handling and pause logic all read the map through this field.
     */
    static MapView mMapView = null;

    // 其他状态
    /**IDEL_DIALOG  定位搜索对话框状态：0无对话框；1定位对话框 */
    private static final byte IDEL_DIALOG = 0;                                    // 无对话框状态
    /**LOCATIONING  定位搜索对话框状态：0无对话框；1定位对话框 */
    private static final byte LOCATIONING = 1;
    /**SEARCHING  定位搜索对话框状态：0无对话框；2搜索对话框 */
    private static final byte SEARCHING = 2;

    //对话框的类型
    /**用户未登录 */
    private static final byte DIALOG_NEEDLOGIN = 4;                               //用户未登录
    /**GPAS支持 */
    private static final byte DIALOG_GPRS_DO = 5;                                 //GPAS支持
    /**当前无热点*/
    private static final byte DIALOG_NETWORK_NO = 6;                               //当前无热点
    /**网络异常*/
    private static final byte DIALOG_NETWORK_ERROR = 7;                            //网络异常
    /**无法定位当前位置*/
    private static final byte DIALOG_NEED_POSITION = 8;                            //无法定位当前位置
    /**搜索异常*/
    private static final byte DIALOG_SEARCH_ERROR = 3;                            //搜索异常
    //是否显示GPRS状态警报
    /**已经登录用户，并且手机的网络状态为GRPS状态的生成时，是否显示GPRS状态告警*/
    private static final String HOTSPOT_IS_GPRS_DO = "hotspot_is_need_GPRS_warn";

    // 主要线程
    private Context mContext = null;
    /**
     * Built in initHandler, which onCreate calls on the main thread, so its messages run on the UI
     * thread. The location manager, both marker overlays and every SearchHotspotThread post to it,
     * so the state fields below only change on that thread.
     */
    private Handler mHandler = null;                                            // 主线程
    // 对话框
    private AlertDialog mAlertDialog = null;
    private ProgressDialog mProgressDialog = null;

    /**
     * Read only in onResume: below level 16, an alert dialog that is still showing is dismissed
     * and shown again.
     */
    private int CurrSDKLevel = Build.VERSION.SDK_INT;

    //百度地图初始化
    /**BMapManager 是引擎的管理类，只做引擎的循环执行、分发***/
    private BMapManager mapManager = null;
    //搜索
    /**获取网络接口*/
    private HotspotNetworkState mNetworkStateManager = null;
    /**获取位置信息接口*/
    private HotspotLocationManager mLocationManager = null;
    /**搜索热点的线程队列*/
    private ArrayList<SearchHotspotThread> mSearchHotspotThreadList = null;
    /**表示当时时刻提示框的状态*/
    private byte mDialogState = IDEL_DIALOG;
    
    /**大热点最多显示个数*/
    private static final int MAX_BIG_HOTSPOT = 10;
    /**大热点*/
    ArrayList<HotspotPojo> mBigHotspotList = null;
    /**附近热点*/
    ArrayList<HotspotPojo> mSmallHotspotList = null;
    
    // handler
    /**搜索热点返回*/
    private static final int MSG_SEARCH_HOTSPOT_LIST = 101;
    /**定位结果*/
    private static final int MSG_LOCATION = 104;
    /**热点地图点击*/
    public static final int MAP_CLICK_HOTSPOT = 109;
    // 系统相关
    /**显示小热点的最小Zoom level*/
    private int MINIMAL_ZOOMLEVEL = 10;
    //热点item总覆盖层
    /**用于显示大热点的覆盖物*/
    private HotspotItemOverlay bigIconOverLay = null;
    /**用于显示小热点的覆盖物*/
    private HotspotItemOverlay smallIconOverLay = null;
    /**当前位置的覆盖物*/
    private HotspotMapOverlay myPositionOverlay = null;
    
    //各种标志
    /**当前状态的标志：0;//初始*/
    private int mState = 0;//初始
    /**是否为搜索结果的标志*/
    private boolean isSearchResult = false;
    /**地图刚完全显示第一次显示状态的标志*/
    boolean isFirst = true;
    /**当频繁点击时，提供时间限制标志*/
    private boolean canClick = true;
    
    // 当前可视区域标志
    /**当前显示区域的坐标*/
    private GeoPoint currentRegion[] = new GeoPoint[2];
    /**
     * Values for mState. The initial value 0 equals STATE_INIT, and no state uses 1. The field is
     * written in many places but read only in startSearchHotSpotThread, which moves a SEARCHING
     * state back to READY when the network is down.
     */
    private static final int STATE_INIT = 0;//初始
    private static final int STATE_SEARCHING = 2;//正在搜索
    private static final int STATE_LOCATING = 3;//正在定位
    private static final int STATE_READY = 4;//等待
    private static final int STATE_CANCEL_SEARCH = 5;//取消搜索
    // 执行搜索热点操作线程
    /**最大线程个数*/
    private static final int MAX_NUMBER_OF_THREAD=2;//最大数
    /**
     * Registered in onCreate and unregistered in onDestroy. The only thing it does is finish the
     * activity when the destroy-service broadcast arrives, and only if it is not already
     * finishing.
     */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentezo.g3wlan.client.action.destroy_service".equals(action)) {
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    };
    /**
     * Holds the overlay-refresh task most recently posted by onMapMoveFinish, so that a later move
     * can remove it if it has not run yet.
     */
    private Runnable runnable = null;
    /**
     * Gate for onMapMoveFinish. A handled move sets it to false and timeRunnable sets it back to
     * true 1000 ms later, so moves that arrive in that second are dropped, not deferred.
     */
    private boolean MapMoveOK = true;
    /**
     * Posted with a 1000 ms delay after each handled move. It reopens the MapMoveOK gate unless
     * the activity is finishing.
     */
    private Runnable timeRunnable = new Runnable() {

        @Override
        public void run() {
            if(!isFinishing()){
            MapMoveOK = true;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.d("onCreate()");
        super.onCreate(savedInstanceState);
        // This has to come before setContentView; Android throws if a window feature is requested
        // after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hotspotmap);

    	/*
    	 * 获取上下文应用的对象
    	 * */
        mContext = getApplicationContext();
        Intent intent = getIntent();
        // When true, the first onResume zooms to 13 and centers on the first big hotspot instead
        // of the user's position.
        isSearchResult = intent.getBooleanExtra("isSearchResult", false);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zentezo.g3wlan.client.action.destroy_service");
        registerReceiver(mReceiver, intentFilter);
        //obtain singletons
        mSearchHotspotThreadList = new ArrayList<SearchHotspotThread>();
        mNetworkStateManager = HotspotNetworkState.getInstance(mContext);
        mBigHotspotList = new ArrayList<HotspotPojo>();
        // The caller must supply the "hotspot" extra, because its size is read straight away. The
        // two loops split it in place: with 14 entries, entries 0–9 are copied to the big list and
        // then 10 removals from the front leave 4 small ones. With 3 entries, all 3 are copied and
        // the removal loop stops once the list is empty.
        mSmallHotspotList = intent.getParcelableArrayListExtra("hotspot");
        for (int i = 0; i < MAX_BIG_HOTSPOT && i< mSmallHotspotList.size(); ++i) {
        	mBigHotspotList.add(mSmallHotspotList.get(i));
        }
        for(int i=0; i< MAX_BIG_HOTSPOT && mSmallHotspotList.size()>0; i++){
            mSmallHotspotList.remove(0);
        }
    	// The map manager is kept on the application object, so it is created and initialised once
    	// and reused by later instances. If a SecurityException is thrown, mapManager stays null
    	// and only a toast is shown; onPause checks for that null.
    	try {
            G3WlanApplication app = (G3WlanApplication) this.getApplication();
            if ( app.mBMapMan == null ) {
            	app.mBMapMan = new BMapManager(mContext);
                //init方法的第一个参数需填入申请的API Key
                app.mBMapMan.init("YOUR_BAIDU_MAP_KEY",
                        new G3WlanApplication.MyGeneralListener());
            }
            mapManager = app.mBMapMan;
        } catch (SecurityException e) {
        	LogUtils.writeLog(e.toString());
        	Toast.makeText(mContext, R.string.notice_hotspot_search_unavaliable, Toast.LENGTH_SHORT)
        			.show();
        }
        // The handler has to exist before initBaiduMap, because that method passes mHandler to the
        // location manager and to both marker overlays.
        initButtons();
        //初始化主线程handler
        initHandler();
        try {
            initBaiduMap();
        } catch (SecurityException e) {
        	LogUtils.writeLog(e.toString());
        	Toast.makeText(mContext, R.string.notice_hotspot_search_unavaliable, Toast.LENGTH_SHORT)
			.show();
        }
    }
    /**
     * <p>
     * 监听层缩放按钮
     * </p>
     */
    private void initButtons() {
       // All three buttons share this activity as their listener, and onClick tells them apart by
       // view id.
       ImageButton myLocationBtn=(ImageButton)findViewById(R.id.my_location);
       ImageButton zoom_in= (ImageButton)findViewById(R.id.zoom_in);
       ImageButton zoom_out= (ImageButton)findViewById(R.id.zoom_out);
       zoom_in.setOnClickListener(this);
       zoom_out.setOnClickListener(this);
       myLocationBtn.setOnClickListener(this);

    }
    /**
     * <p>
     * 主线程的handler
     * </p>
     */
    private void initHandler() {
    	logger.d("onCreate()----initHandler()");
        //主线程和Ui有关， 所以用主线程handler
    	mHandler = new Handler() {
        	// Index 0 of the queue is always the thread whose result has just been handled. It is
        	// removed, and the next waiting thread, if any, is started. For example, [A,B] becomes
        	// [B] and B starts with the state set to SEARCHING, while [A] simply becomes empty.
        	private void checkAndStartHotspotThread() {
        		if (mSearchHotspotThreadList.size() > 0) {
        			mSearchHotspotThreadList.remove(0);
        		}
        		if (mSearchHotspotThreadList.size() > 0) {
        			mState = STATE_SEARCHING;
        			mSearchHotspotThreadList.get(0).start();
        		}
        	}
            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive after finish() are ignored, including results from threads
                // still running.
                if (!isFinishing()) {
                    switch (msg.what) {
                        case MSG_LOCATION: {
                            // This is the manager's last fix. It is used below only when the
                            // message itself carries no Location.
                            Location mMyLocation = mLocationManager.getLocation();                            
                            //更新我的位置
                            if (mLocationManager.getLocation() != null) {
                                // The my-position marker is refreshed on every fix, including the
                                // background updates enabled by setNotifyLocationChanged(true).
                                myPositionOverlay.clear();
                                myPositionOverlay.addLocation(mLocationManager.getLocation());
                            }
                            logger.d("LOCATE_SUCCESS");
                            mState = STATE_READY;
                              // The map is recentered and a search started only while the locating
                              // progress dialog is open, which is the case after the my-location
                              // button. Background fixes only move the marker.
                              if (mDialogState == LOCATIONING) {
                                showProgressDialog(IDEL_DIALOG);
                              // A Location carried in the message is preferred; otherwise the code
                              // falls back to the manager's last fix.
                              if (msg.obj != null) {
                                mMyLocation = (Location) msg.obj;
                                MapController mapController = mMapView.getController();
                                // 跳转到当前地理位置处
                                GeoPoint p = new GeoPoint((int) (mMyLocation.getLatitude() * 1E6),
                                        (int) (mMyLocation.getLongitude() * 1E6));
                                mapController.setCenter(p);
                                // updateHotspot reads the map center just set here, so the search
                                // runs around the user's position.
                                updateHotspot();

                                logger.d("Location: " + mMyLocation.getLongitude()
                                        + "|" + mMyLocation.getLatitude());
                                LogUtils.writeLog("Location: " + mMyLocation.getLongitude()
                                        + "|" + mMyLocation.getLatitude());
                            } else {
                                mState = STATE_READY;
                                if (mMyLocation != null) {
                                    mState = STATE_READY;
                                    showProgressDialog(IDEL_DIALOG);
                                    MapController mapController = mMapView.getController();
                                    // 跳转到当前地理位置处
                                    GeoPoint p = new GeoPoint(
                                            (int) (mMyLocation.getLatitude() * 1E6),
                                            (int) (mMyLocation.getLongitude() * 1E6));
                                    mapController.setCenter(p);
                                    updateHotspot();
                                    logger.d("Location: " + mMyLocation.getLongitude()
                                            + "|" + mMyLocation.getLatitude());
                                    LogUtils.writeLog("Location: " + mMyLocation.getLongitude()
                                            + "|" + mMyLocation.getLatitude());
                                } else {
                                    // There is no fix from either source. The dialog is closed and
                                    // a toast appears only when the network is down; otherwise the
                                    // user is left where they were without a message.
                                    mState = STATE_READY;
                                    showProgressDialog(IDEL_DIALOG);
                                    if (!mNetworkStateManager.isNetworkOK()) {
                                        Toast.makeText(
                                                mContext,
                                                getResources().getString(R.string.network_error),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            }
                            break;
                        }
                        case MSG_SEARCH_HOTSPOT_LIST:
                            // arg1 is the result code that SearchHotspotThread got from
                            // HotspotHelper. A code matching none of the four branches leaves the
                            // queue and state as they are.
                            if (msg.arg1 == HotspotHelper.HOTSPOTLIST_NETWORK_ERROR) {
                                // 网络连接错误
                                logger.d("SEARCH HOTSPOTLIST:HOTSPOTLIST_NETWORK_ERROR");
                                mState = STATE_READY;
                                if (mSearchHotspotThreadList.size() > 0) {
                                    // On a network error the newest queued request is retried and
                                    // everything else is dropped. For example, if [A,B] gets an
                                    // error from A, B's location and distance are copied, the
                                    // queue is cleared and a fresh thread C starts alone, so B
                                    // never runs. If the network is now down,
                                    // startSearchHotSpotThread adds nothing and the retries stop.
                                    int index = mSearchHotspotThreadList.size();
                                    Location location = mSearchHotspotThreadList.get(index - 1).mLocation;
                                    int distance = mSearchHotspotThreadList.get(index - 1).distance;
                                    mSearchHotspotThreadList.clear();
                                    startSearchHotSpotThread(location, distance);
                                }
                            } else if (msg.arg1 == HotspotHelper.HOTSPOTLIST_NODATA) {
                                // 无数据
                                 logger.d("SEARCH HOTSPOTLIST:HOTSPOTLIST_NODATA");
                                mState = STATE_READY;
                                checkAndStartHotspotThread();
                            } else if (msg.arg1 == HotspotHelper.HOTSPOTLIST_OK) {
                                // 搜索成功后，在新的点需要重新搜热点
                                logger.d("SEARCH HOTSPOTLIST:HOTSPOTLIST_OK");
                                mState = STATE_READY;	
                                // This is the running thread's own hotSpotList. showHotSpotOnMap
                                // removes entries from it in place.
                                ArrayList<HotspotPojo> arrayList = (ArrayList<HotspotPojo>) msg.obj;
                                if (arrayList != null) {
                                	showHotSpotOnMap(arrayList);
                                    logger.d("Handler-----HOTSPOTLIST_SHOW----mHotSpotAdapter.notifyDataSetChanged");
                                }
                                checkAndStartHotspotThread();
                            } else if (msg.arg1 == HotspotHelper.HOTSPOTLIST_XML_ERROR) {
                                //解析异常
                                logger.d("SEARCH HOTSPOTLIST:HOTSPOTLIST_XML_ERROR");
                                mState = STATE_READY;
                                checkAndStartHotspotThread();
                            }
                            break;
                    	// The overlays are built with mHandler, and this public code is handled
                    	// here. After 2000 ms it runs the same refresh as a map move, subject to
                    	// the one-per-second gate.
                    	case  MAP_CLICK_HOTSPOT: {
                    		mHandler.postDelayed( new Runnable() {
                    			public void run() {
                    				 if(!isFinishing()){
                    				onMapMoveFinish();
                    			 	}
                    			}
                    		}, 2000);
                    		break;
                    	}
                    
                    }
                }
            }
        };
    }
    /**
     * <p>
     * 	 覆盖物初始化：包括大热点覆盖物、小热点覆盖物，我的位置覆盖物
     * </p>
     */
    private void initBaiduMap() {
        logger.d("onCreate()----initBaiduMap()");
        // Hands the shared map manager to the base map activity before the map view below is
        // configured.
        super.initMapActivity(mapManager);
        //调用单例模式获得实例对象，初始化位置信息接口
        mLocationManager = HotspotLocationManager.getInstance();
        mLocationManager.init(mapManager);
        mLocationManager.setHandler(mHandler, MSG_LOCATION);
        // 常驻返回当前位置
        mLocationManager.setNotifyLocationChanged(true);
        // 获取地图控件引用
        mMapView = (MapView) findViewById(R.id.map_View);
        // 加载热点弹出视图
        mPopView = super.getLayoutInflater().inflate(R.layout.hotspot_popview, null);
        // The popup is attached at the top-left with no geo point and hidden straight away. The
        // network checks and the my-location button hide it again.
        mMapView.addView(mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.TOP_LEFT));
        // Registering this activity as the listener is what makes the map call onMapMoveFinish.
        mMapView.regMapViewListener(mapManager , this);
        // 关闭内置缩放控制条
        mMapView.setBuiltInZoomControls(false);
       
        // 禁用双击放大
        mMapView.setDoubleClickZooming(false);
        // 缩放时也绘制覆盖物
        mMapView.setDrawOverlayWhenZooming(true);
        mPopView.setVisibility(View.GONE);
        // 设置缩放级别
        mMapView.getController().setZoom(16);
        // 配置我的位置覆盖物
        Drawable marker = getResources().getDrawable(R.drawable.me);
        // A drawable with empty bounds draws nothing, so the marker gets its intrinsic size first.
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        // 传入Overlay控制类
        myPositionOverlay = new HotspotMapOverlay(marker);
        // The big overlay gets ten numbered drawables, one for each of the up to MAX_BIG_HOTSPOT
        // entries in mBigHotspotList. The null checks mean the overlays are built only once per
        // instance.
        if (bigIconOverLay == null) {
            bigIconOverLay = new HotspotItemOverlay(getResources().getDrawable(
                    R.drawable.hotspot_number_1), getApplicationContext(), mHandler);
            List<Drawable> drawableList = new ArrayList<Drawable>();
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_1));
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_2));
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_3));
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_4));
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_5));
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_6));
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_7));
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_8));
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_9));
            drawableList.add(getResources().getDrawable(R.drawable.hotspot_number_10));
            bigIconOverLay.setDrawableList(drawableList);
        }
        if ( smallIconOverLay == null ) {
            smallIconOverLay = new HotspotItemOverlay(getResources().getDrawable(
                    R.drawable.hotspot_number_s), getApplicationContext(), mHandler);
        }
      
           
        // 覆盖物添加到覆盖物图层
        List<Overlay> list = mMapView.getOverlays();
        // List.add appends, so the three layers go in this order. When onMapMoveFinish or
        // showHotSpotOnMap re-adds the small overlay, it lands at the end, after the position
        // layer.
        list.add( bigIconOverLay );
        list.add( smallIconOverLay );
        list.add( myPositionOverlay );
        mapManager.start();
        // The markers from the intent are filled in 1000 ms after the manager is started, together
        // with the current fix if there is one, and the manager is then started again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (mLocationManager.getLocation() != null) {
                        myPositionOverlay.clear();
                        myPositionOverlay.addLocation(mLocationManager.getLocation());
                    }
                    bigIconOverLay.addHotspotList(mBigHotspotList);
                    smallIconOverLay.addHotspotList(mSmallHotspotList);
                    mMapView.invalidate();
                    mapManager.start();
                }
            }
        }, 1000);
    }
    @Override
    protected void onResume() {
        logger.d("onResume()");
        super.onResume();
        try {
        	//检查网络状态
            startCheckNetwork();
            // After 500 ms the camera is restored. On the first resume, if there is already a fix,
            // the map animates to it and keeps zoom 16; otherwise the saved zoom and center from
            // onPause are applied.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        int zoom = PreferencesUtils.getPreferenceInt(mContext, "zoomLevel", 16);
                        MapController mapController = mMapView.getController();
                        int lat;
                        int lon;
                        if (isFirst && mLocationManager.getLocation() != null) {
                            lat = (int) (mLocationManager.getLocation().getLatitude() * 1E6);
                            lon = (int) (mLocationManager.getLocation().getLongitude() * 1E6);
                            mapController.animateTo(new GeoPoint(lat, lon));
                        } else {
                            lat = PreferencesUtils.getPreferenceInt(mContext, "currentLocation_lat",
                                    0);
                            lon = PreferencesUtils.getPreferenceInt(mContext, "currentLocation_lon",
                                    0);
                            // 跳转到原有的地理位置
                            mapController.setZoom(zoom);
                            // A saved center of exactly (0,0) is treated as nothing saved, so the
                            // map is not moved.
                            if (lat != 0 || lon != 0) {
                                mapController.animateTo(new GeoPoint(lat, lon));
                            }
                        }
                        // 热点定位
                        if (isFirst && isSearchResult && mBigHotspotList != null
                                && mBigHotspotList.size() > 0) {
                            zoom = 13;
                            mapController.setZoom(zoom);
                            String latitude = mBigHotspotList.get(0).getLatitude();
                            String longitude = mBigHotspotList.get(0).getLongitude();
                            lat = (int) (Double.parseDouble(latitude) * 1E6);
                            lon = (int) (Double.parseDouble(longitude) * 1E6);
                            mapController.animateTo(new GeoPoint(lat, lon));
                        }
                        mMapView.invalidate();
                        // Later resumes always take the saved-center branch.
                        isFirst = false;
                    }
                }
            }, 500);
            if (CurrSDKLevel < 16) {
                // 重新显示对话框
                resertDialog();
            }
            //开始定位
            mLocationManager.startLocating();
            mapManager.start();
        } catch (SecurityException e) {
        	LogUtils.writeLog(e.toString());
        	Toast.makeText(this, R.string.notice_hotspot_search_unavaliable, Toast.LENGTH_SHORT)
			.show();
        }
        // This call sits outside the try, so the listener is registered even when map setup threw
        // a SecurityException.
        addActiveStateListener();
    }

	//在线保护
    private EwalkStateIntefaces.ActiveStateListener mActiveStateListener;
    /**
     * A listener is created only when the user is logged in at resume time. It shows the
     * keep-alive failure dialog when the logged-in state becomes RECOVER_FAILED, and onPause
     * removes it.
     */
    private void addActiveStateListener() {
        if ( EwalkStater.getStater().isLogined() ) {
           mActiveStateListener = new EwalkStateIntefaces.ActiveStateListener() {
				@Override
				public void onNewActiveState(LoginedStater.LoginedState newState) {
					//保活失败
					if (newState == LoginedStater.LoginedState.RECOVER_FAILED){
						showKeepAliveFailedDialog();
					}
				}
			};
			LoginedStater.getStater().addListener(mActiveStateListener);
        }
    }
    
    private void removeActiveStateListener() {
    	LoginedStater.getStater().removeListener(mActiveStateListener);
    }

    @Override
    protected void onPause() {
        logger.d("onPause()");
        // 离开程序时保存当前地理位置，停止位置更新
        try {
            // Saves the user's fix under the mylocation keys, and the map center and zoom under
            // the keys that onResume reads back.
            GeoPoint cPoint = mMapView.getMapCenter();
            int zoom = mMapView.getZoomLevel();
            Location mMyLocation = mLocationManager.getLocation();
            if (mMyLocation != null) {
                int lat = (int) (mMyLocation.getLatitude() * 1E6);
                int lon = (int) (mMyLocation.getLongitude() * 1E6);
                PreferencesUtils.setPreference(mContext, "mylocation_lat", lat);
                PreferencesUtils.setPreference(mContext, "mylocation_lon", lon);
            }

            PreferencesUtils.setPreference(mContext, "zoomLevel", zoom);
            PreferencesUtils.setPreference(mContext, "currentLocation_lat", cPoint.getLatitudeE6());
            PreferencesUtils.setPreference(mContext, "currentLocation_lon", cPoint.getLongitudeE6());
            // Background fixes stop while the activity is paused, so the position marker does not
            // move.
            mLocationManager.setNotifyLocationChanged(false);
        } catch (Exception e) {
            logger.d(e.getMessage());
        }
        // mapManager is null when onCreate caught a SecurityException while creating it.
        if (mapManager != null) {
            mapManager.stop();
        }
        super.onPause();
   	    removeActiveStateListener();
    }
    //开始位置搜索
    protected void startLocation() {
        mState = STATE_LOCATING;
        // The handler is set again because the location manager is a shared singleton. This way
        // fixes reach this instance's handler whatever was set on it before.
        mLocationManager.setHandler(mHandler, MSG_LOCATION);
        mLocationManager.setNotifyLocationChanged(true);
        mLocationManager.startLocating();
    }

    /**
     * Each of the four branches ends with mState at READY. Only the need-login and GPRS cases open
     * an alert. The offline case shows a toast, unless CommonUtils.isFastDoubleClick() returns
     * true.
     */
    private void startCheckNetwork() {
        if (mNetworkStateManager.isNetworkOK()) {
            mState = STATE_READY;
            mState = STATE_READY;
        // 需要登录
        }  else if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_NEED_LOGIN) {
            mState = STATE_READY;
            mPopView.setVisibility(View.GONE);
            //关闭进度对话框
            showProgressDialog(IDEL_DIALOG);
            showAlertDialog(DIALOG_NEEDLOGIN);
            // GPRS网络
        } else if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_GPRS_NO) {
            mState = STATE_READY;
            mPopView.setVisibility(View.GONE);
            showProgressDialog(IDEL_DIALOG);
            showAlertDialog(DIALOG_GPRS_DO);
            // 无网络
        } else {
            mPopView.setVisibility(View.GONE);
            mState = STATE_READY;
            showProgressDialog(IDEL_DIALOG);
            if( !CommonUtils.isFastDoubleClick() ) {
                Toast.makeText(mContext, getResources().getString(R.string.network_none), 
                        Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * 用于在点击开始搜索的时候，启动一个搜索热点的线程
     */
    private void startSearchHotSpotThread(Location location, int distance) {
        // 如果网络状态不正常，则退出
        if (!mNetworkStateManager.isNetworkOK()) {
            // When the network is down the request is dropped and nothing is queued.
            if (mState == STATE_SEARCHING) {
                mState = STATE_READY;
            }
        } else {
            logger.d("----startSearchHotSpotThread()-----");
            // 当前没有线程时直接启动
            if (mSearchHotspotThreadList.size() == 0) {
                SearchHotspotThread mSearchHotspotThread = new SearchHotspotThread(mHandler);
                mSearchHotspotThread.setmLocation(location, distance);
                mSearchHotspotThreadList.add(mSearchHotspotThread);
                mState = STATE_SEARCHING;
                mSearchHotspotThread.start();
                logger.d("----startSearchHotSpot-----");
                // 未达到最大线程数时加入队列
            } else if (mSearchHotspotThreadList.size() < MAX_NUMBER_OF_THREAD) {
                SearchHotspotThread mSearchHotspotThread = new SearchHotspotThread(mHandler);
                mSearchHotspotThread.setmLocation(location, distance);
                mSearchHotspotThreadList.add(mSearchHotspotThread);
                logger.d("----add SearchHotSpotThread()-----");
                // 队列已满时替换等待中的线程
            } else if (mSearchHotspotThreadList.size() == 2) {
                SearchHotspotThread mSearchHotspotThread = new SearchHotspotThread(mHandler);
                mSearchHotspotThread.setmLocation(location, distance);
                
                mSearchHotspotThreadList.add(1, mSearchHotspotThread);
                logger.d("----add SearchHotSpotThread()-----");
            }
        }
    }

    // 对话框显示
    private void showProgressDialog(byte mDialogType) {
        // 当前活跃的线程状态为搜索，且请求为搜索
        if (mDialogState == SEARCHING && mDialogType == SEARCHING && mProgressDialog != null
                && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getResources().getString(R.string.searching));
            logger.d("----showProgressDialog()----SEARCHING");
            mDialogState = SEARCHING;
        } else if (mDialogType == IDEL_DIALOG) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                mDialogState = IDEL_DIALOG;
            }
        } else {
            // A LOCATIONING or SEARCHING request builds a new spinner dialog. Its positive button
            // is labelled cancel.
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
            mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling a search flags the running thread so its result is never
                            // posted, empties its list and drops all waiting threads, which are
                            // never started. The network request itself still runs to its end.
                            // Cancelling while locating only resets state; fixes keep arriving but
                            // no longer recenter the map.
                            dialog.dismiss();
                            mState = STATE_READY;
                            if (mDialogState == LOCATIONING) {
                                logger.d("mProgressDialog----isLocationing----cancel");
                            } else if (mDialogState == SEARCHING) {
                                mState = STATE_CANCEL_SEARCH;
                                if (mSearchHotspotThreadList.size() > 0) {
                                    mSearchHotspotThreadList.get(0).isCancel = true;
                                    mSearchHotspotThreadList.get(0).clear();
                                    mSearchHotspotThreadList.clear();
                                }
                                logger.d("mProgressDialog----isWorking----cancel");
                            }
                            mDialogState = IDEL_DIALOG;
                        }
                    });
            // Same clean-up as the cancel button, for the back key. Returning false leaves the key
            // unconsumed, so the dialog's own back handling still runs.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        mState = STATE_READY;
                        if (mDialogState == LOCATIONING) {
                            logger.d("mProgressDialog----isLocationing----cancel");
                        } else if (mDialogState == SEARCHING) {
                            mState = STATE_CANCEL_SEARCH;
                            if (mSearchHotspotThreadList.size() > 0) {
                                mSearchHotspotThreadList.get(0).isCancel = true;
                                mSearchHotspotThreadList.get(0).clear();
                                mSearchHotspotThreadList.clear();
                            }
                            logger.d("mProgressDialog----isWorking----cancel");
                        }
                        mDialogState = IDEL_DIALOG;
                    }
                    return false;
                }
            });
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    private void showAlertDialog(byte mDialogType) {
        final byte dialogType = mDialogType;
        // Only one alert exists at a time: a dialog that is showing is dismissed before the new
        // one is built.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setTitle(R.string.menu_query_hotspot);
        if (mDialogType == DIALOG_NEEDLOGIN) {
            // The alert types use byte values 3–8 and the progress states use 0–2, so checks such
            // as mDialogState == LOCATIONING cannot match an alert.
            mDialogState = DIALOG_NEEDLOGIN;
            mAlertDialog.setMessage(getResources().getString(R.string.needlogin));

            mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.login),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity
                            // forward with this intent instead of stacking a new one. This screen
                            // then finishes.
                            Intent intent = new Intent(ACTION_NEED_LOGIN, null,
                                    HotspotMapActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
            // The cancel button leaves mDialogState at DIALOG_NEEDLOGIN, so onMapMoveFinish's
            // offline toast, which needs IDEL_DIALOG, stays silent afterwards.
            mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        } else if (mDialogType == DIALOG_GPRS_DO) {
            mDialogState = DIALOG_GPRS_DO;
            View
                    contentView = getLayoutInflater().inflate(R.layout.logout_dialog,
                            null);
            final CheckBox checkBox = (CheckBox) contentView
                    .findViewById(R.id.checkBoxRemember);
            // The checkbox starts from its last saved state, which is checked the first time.
            checkBox.setChecked(PreferencesUtils.getPreferenceBoolean(mContext,
                    "hotspot_is_check_box_true", true));
            mAlertDialog.setView(contentView);
            TextView tv = (TextView) contentView.findViewById(R.id.textView1);
            tv.setText(R.string.gprs_do);
            mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.go_on),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mState = STATE_READY;
                            // Continuing with the box checked stores the GPRS-warning key as true.
                            // Either way, the checkbox state is saved for next time.
                            if (checkBox.isChecked()) {
                                PreferencesUtils.setPreference(mContext, HOTSPOT_IS_GPRS_DO, true);
                                PreferencesUtils.setPreference(mContext, "hotspot_is_check_box_true",
                                        true);
                              logger.d("GPRS_DO alertDialog----PreferencesUtils----HOTSPOT_IS_GPRS_DO");
                            } else {
                                PreferencesUtils.setPreference(mContext,
                                        "hotspot_is_check_box_true", false);
                            }
                        }
                    });
            mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mState = STATE_READY;
                        }
                    });
        } else if (mDialogType == DIALOG_NETWORK_NO) {
            mDialogState = DIALOG_NETWORK_NO;
            mAlertDialog.setMessage(getResources().getString(R.string.network_no));
            mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mDialogState = IDEL_DIALOG;
                        }
                    });
        } else if (mDialogType == DIALOG_NETWORK_ERROR) {
            mDialogState = DIALOG_NETWORK_ERROR;
            mAlertDialog.setMessage(getResources().getString(R.string.network_error));
            mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mDialogState = IDEL_DIALOG;
                        }
                    });
            logger.d("NETWORK_ERROR alertDialog----show");
        } else if (mDialogType == DIALOG_SEARCH_ERROR) {
            mDialogState = DIALOG_SEARCH_ERROR;
            mAlertDialog.setMessage(getResources().getString(R.string.search_error));
            mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mDialogState = IDEL_DIALOG;
                        }
                    });
            logger.d("SEARCH_ERROR alertDialog----show");
        } else if (mDialogType == DIALOG_NEED_POSITION) {
            // This branch records DIALOG_SEARCH_ERROR as the dialog state.
            mDialogState = DIALOG_SEARCH_ERROR;
            mAlertDialog.setMessage(getResources().getString(R.string.need_position));
            mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mDialogState = IDEL_DIALOG;
                        }
                    });
            
            mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // need to confirm the Network
                            if ( mNetworkStateManager.isNetworkOK() ) {
                                showProgressDialog(LOCATIONING);
                                startLocation();
                            } else {
                                Toast.makeText(getApplicationContext(), 
                                        getResources().getString(R.string.network_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            logger.d("NEED_POSITION alertDialog----show");
        }
        // Back dismisses every alert type the same way. Returning false lets the default dialog
        // handling run as well.
        mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    if (dialogType != DIALOG_NETWORK_ERROR && dialogType != DIALOG_SEARCH_ERROR) {

                    }
                }
                return false;
            }
        });
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    /**
     * A dialog that is still showing is dismissed and shown again on the same object. onResume
     * calls this only below SDK level 16.
     */
    private void resertDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            logger.d("onResume()----need resert Dialog");
            mAlertDialog.dismiss();
            mAlertDialog.show();
        }
    }

    // 按键事件监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        	//监听定位按钮
            case R.id.my_location:
                // The popup is hidden on every tap, including taps ignored by the gate below.
                mPopView.setVisibility(View.GONE);
                // canClick drops any tap within 2000 ms of the last one that was handled.
                if ( canClick ) {
                    canClick = false;
                    //2秒后恢复可点击
                    mHandler.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            if ( !isFinishing() ) {
                                canClick = true;
                            }
                        }
                    }, 2000);
                    //监听网络情况，如果有网络则开始位置搜索热点，
                    if (mNetworkStateManager.isNetworkOK()) {
                        mState = STATE_LOCATING;
                        showProgressDialog(LOCATIONING);
                        startLocation();
                    } else if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_NEED_LOGIN) {
                        mState = STATE_READY;
                        showProgressDialog(IDEL_DIALOG);
                        showAlertDialog(DIALOG_NEEDLOGIN);
                    } else if (mNetworkStateManager.getNetworkState() == HotspotNetworkState.NETWORK_GPRS_NO) {
                        mState = STATE_READY;
                        showProgressDialog(IDEL_DIALOG);
                        showAlertDialog(DIALOG_GPRS_DO);
                    } else {
                        mState = STATE_READY;
                        showProgressDialog(IDEL_DIALOG);
                        Toast.makeText(mContext, getResources().getString(R.string.network_error), 
                                        Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.zoom_out:
                ImageButton zoom_in= (ImageButton)findViewById(R.id.zoom_in);
                ImageButton zoom_out= (ImageButton)findViewById(R.id.zoom_out);
            zoom_in.setEnabled(true);
            zoom_out.setEnabled(true);
            // The level is read before zooming. Pressing at 4 disables the button and the map then
            // goes to 3, the same lower limit that onMapMoveFinish checks.
            if(mMapView.getZoomLevel() == 4){
                zoom_out.setEnabled(false);
            }
                mMapView.getController().zoomOut();
                break;
            case R.id.zoom_in:
                 zoom_in= (ImageButton)findViewById(R.id.zoom_in);
                 zoom_out= (ImageButton)findViewById(R.id.zoom_out);
                 zoom_in.setEnabled(true);
                 zoom_out.setEnabled(true);
                 // Pressing at 17 disables the button and the map then goes to 18, the same upper
                 // limit that onMapMoveFinish checks.
                 if(mMapView.getZoomLevel() == 17){
                    zoom_in.setEnabled(false);
                }
                mMapView.getController().zoomIn();
                break;
        }
    }

    /**
     * 获取当前地图中心位置，搜索附近热点
     */
    private void updateHotspot() {
        int level = mMapView.getZoomLevel();
        // No search runs below zoom 10. At exactly 10 a search still runs, although
        // onMapMoveFinish hides small markers at that level.
        if (level >= MINIMAL_ZOOMLEVEL) {
            // 获取提供一个位置信息需要搜索在新的地点
            GeoPoint cPoint = mMapView.getMapCenter();
            GeoPoint p1 = new GeoPoint(0, 0);
            GeoPoint p2 = new GeoPoint(0, 0);
            Location location = new Location("center");
            double latitude = cPoint.getLatitudeE6() / 1E6;
            double longitude = cPoint.getLongitudeE6() / 1E6;
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // p1 and p2 are the south-west and north-east corners of the visible area. For
            // example, a latitude span of 20000 microdegrees puts the corners 10000 above and
            // below the center's latitude.
            p1.setLatitudeE6(cPoint.getLatitudeE6() - mMapView.getLatitudeSpan() / 2);
            p1.setLongitudeE6(cPoint.getLongitudeE6() - mMapView.getLongitudeSpan() / 2);
            p2.setLatitudeE6(cPoint.getLatitudeE6() + mMapView.getLatitudeSpan() / 2);
            p2.setLongitudeE6(cPoint.getLongitudeE6() + mMapView.getLongitudeSpan() / 2);
            currentRegion[0] = p1;
            currentRegion[1] = p2;
            logger.w("LatSpan:"+ mMapView.getLatitudeSpan());
            logger.w("LonSpan:"+ mMapView.getLongitudeSpan());
            double lat2 = p2.getLatitudeE6() * 1.0 / 1E6;
            double lon2 = p2.getLongitudeE6() * 1.0 / 1E6;
            double lat1 = p1.getLatitudeE6() * 1.0 / 1E6;
            // The arguments are longitude then latitude for each corner. dis is half the diagonal
            // between the two corners.
            double distance = CommonUtils.getLongDistance(p1.getLongitudeE6() * 1.0 / 1E6, lat1, lon2, lat2);
            logger.w("distance:" + distance);
            int dis = (int)distance/2;
            LogUtils.writeLog("updateHotspot:" + location.toString() + "|" + dis);
            
            // The search radius passed on is always 2000; the half-diagonal computed above only
            // goes to the log.
            dis = 2000;
            if (mNetworkStateManager.isNetworkOK()) {
                startSearchHotSpotThread(location, dis);
            }
        }
    }
    /**
     * 显示保活失败的对话框
     */
    private void showKeepAliveFailedDialog() {
		// Both confirming and cancelling the dialog go through setStaterFlag. Nothing is shown
		// while the activity is finishing.
		if (!isFinishing()){
			OnlineProtectDialog.showOnlineProtecFailedDialog(this,
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {
					setStaterFlag();
					dialog.dismiss();
				}
			},
			new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(
						DialogInterface dialog) {
					setStaterFlag();
				}
			});
		}
    }
    protected void setStaterFlag(){
		// MainActivity is told about the failure only if the user is still logged in when the
		// dialog closes.
		if (EwalkStater.getStater().isLogined()){
			MainActivity.notifyOnlineProtectedFailed();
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
    }

    @Override
    protected void onDestroy() {
        logger.d("onDestroy()");

        super.onDestroy();

        // The dialog state is reset first so that the dismissal below is the only dialog work
        // left.
        mDialogState = IDEL_DIALOG;
        unregisterReceiver(mReceiver);
        showProgressDialog(IDEL_DIALOG);
        //中断热点搜索业务
        for (int i = 0; i < mSearchHotspotThreadList.size(); i++) {
            SearchHotspotThread mSearchHotspotThread = mSearchHotspotThreadList.get(i);
            if (mSearchHotspotThread != null && 
                    mSearchHotspotThread.getState() != Thread.State.TERMINATED) {
                mSearchHotspotThread.cancel();
                try {
                    mSearchHotspotThread.clear();
                } catch (Exception e) {
                    logger.e("interrupt the thead exception:SearchHotspotThread");
                    e.printStackTrace();
                }
            }
        }
        mSearchHotspotThreadList.clear();
    }

    // ======显示和热点地图==============
    /**
     * <p>
     * 添加更多的热点信息到地图上，如果地图没有可用的，新添加的覆盖物添加到地图上
     * </p>
     * @param arrayList 显示的热点列表       
     */
    protected void showHotSpotOnMap(ArrayList<HotspotPojo> arrayList) {
        // An empty or null result changes nothing on the map.
        if (arrayList == null || arrayList.size() == 0) {
            return;
        }
        // The small overlay is built here only if initBaiduMap did not build it.
        if (smallIconOverLay == null) {
            Drawable marker = getResources().getDrawable(R.drawable.hotspot_number_s);
            marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
            smallIconOverLay = new HotspotItemOverlay(marker, getApplicationContext(), mHandler);
        }
        // remove hotspots that are already shown as big hotspots
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            for (int j = 0; j < mBigHotspotList.size(); j++) {
                if ( arrayList.get(i).getHotname()
                        .compareTo(mBigHotspotList.get(j).getHotname()) == 0 ) {
                    arrayList.remove(i);
                    break;
                }
            }
        }
        smallIconOverLay.addHotspotList(arrayList);
       // 添加到地图覆盖物
        List<Overlay> list = mMapView.getOverlays();
        // The small overlay is put back on the map if a zoomed-out move had removed it, whatever
        // the current zoom level.
        if(list.isEmpty() || list.indexOf(smallIconOverLay) < 0){
            list.add( smallIconOverLay );
        }
        mMapView.invalidate();
    }

    /**
     * One thread serves one search request and is started at most once. Its fields are read by the
     * handler for retries and clean-up.
     */
    private class SearchHotspotThread extends Thread {
        private Handler mHandler = null;
        private Location mLocation = null;
        private int distance = 0;
        private boolean isCancel = false;
        private HotspotHelper mHotspotHelper;
        private ArrayList<HotspotPojo> hotSpotList;

        public SearchHotspotThread(Handler mHandler) {
            super();
            this.mHandler = mHandler;
            // Each thread gets its own helper and result list, so a cancelled thread's list can be
            // cleared without touching another search.
            mHotspotHelper = new HotspotHelper(getApplicationContext());
            hotSpotList = new ArrayList<HotspotPojo>();

        }

        public void setmLocation(Location mLocation, int distance) {
            this.mLocation = mLocation;
            this.distance = distance;
        }
        
        @Override
        public void run() {
            // This blocking call fills hotSpotList and returns one of HotspotHelper's result
            // codes.
            int resultCode = mHotspotHelper.searchHotspotByRadius(mLocation, distance,
                    hotSpotList);
            Message msg = mHandler.obtainMessage(MSG_SEARCH_HOTSPOT_LIST);
            msg.arg1 = resultCode;
            msg.obj = hotSpotList;
            // Cancellation is checked only after the search returns. A message is obtained either
            // way, but a cancelled thread never sends it.
            if (!isCancel) {
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Empties the result list. If a message carrying that same list has already been posted,
         * the handler then sees it empty.
         */
        private void clear() {
            if (hotSpotList != null) {
                hotSpotList.clear();
            }
        }
        
        public void cancel() {
            isCancel = true;
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Tells the map base class that no route is shown on this map.
        return false;
    }

    /**
     * <p>
     *  地图中心点改变后做的处理
     *  1.更新Zoom缩放按钮
     *  2.根据缩放的层级来显示消失小热点
     * </p>
     */
    @Override
    public void onMapMoveFinish() {
        // Runs both for the map's own move callback and for the delayed MAP_CLICK_HOTSPOT message.
        // Buttons are enabled and then disabled at levels 18 and 3.
        if ( !isFinishing() ) {
            ImageButton zoom_in=(ImageButton)findViewById(R.id.zoom_in);
            ImageButton zoom_out=(ImageButton)findViewById(R.id.zoom_out);
            zoom_in.setEnabled(true);
            zoom_out.setEnabled(true);
            if (mMapView.getZoomLevel()==18) {
                zoom_in.setEnabled(false);
            }
            if (mMapView.getZoomLevel()==3) {
                zoom_out.setEnabled(false);
            }
            if ( MapMoveOK ) {
                // 1秒内只处理一次
                MapMoveOK = false;
                    // Offline with no dialog open, a move only shows a toast and reopens the gate
                    // after 1 s. Any other case, including offline with a dialog open, goes on to
                    // the refresh.
                    if ( !mNetworkStateManager.isNetworkOK() && mDialogState == IDEL_DIALOG) {
                    if ( !CommonUtils.isFastDoubleClick() ) {
                        Toast.makeText(mContext, getResources().getString(R.string.network_none), 
                                Toast.LENGTH_SHORT).show();
                    }
                    mHandler.postDelayed(timeRunnable, 1000);
                    } else {
                        // A refresh that has not run yet is removed, so only the newest move's
                        // refresh runs.
                        if ( runnable != null ) {
                            mHandler.removeCallbacks(runnable);
                            runnable = null;
                        }
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                if(!isFinishing()){
                                int zoom = mMapView.getZoomLevel();
                                List<Overlay> list = mMapView.getOverlays();
                                // 隐藏所有小热点
                                if (zoom <= MINIMAL_ZOOMLEVEL) {
                                    if (!list.isEmpty()
                                            && list.indexOf(smallIconOverLay) >= 0) {
                                        list.remove(smallIconOverLay);
                                    }
                                    mMapView.invalidate();
                                    // 显示所有小热点
                                } else {
                                    if (smallIconOverLay != null
                                            && (list.isEmpty() || list
                                                    .indexOf(smallIconOverLay) < 0)) {
                                        list.add(smallIconOverLay);
                                    }
                                    mMapView.invalidate();
                                    updateHotspot();
                                }
                                }
                            };
                        };
                        mHandler.post(runnable);
                        mHandler.postDelayed(timeRunnable, 1000);
                }
            }
        }
    }
}
