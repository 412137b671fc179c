/*
 * Shows the details of one hotspot passed in the intent, with a Baidu map marking the hotspot and,
 * when the caller's position is known, the user too. A position of exactly (0, 0) counts as
 * unknown throughout. onResume restarts the map manager, centres the map between the two points
 * and, 500 ms later, zooms to their span and starts a Handler loop that zooms out until both
 * markers lie inside the map's margins. onPause stops the manager and cancels pending work. The
 * screen also finishes on a destroy broadcast and, while logged in, shows a dialog when the login
 * state reports RECOVER_FAILED.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.G3WlanApplication;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotMapOverlay;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotNetworkState;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotPojo;
import com.zentezo.g3wlan.client.ui.component.OnlineProtectDialog;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.wifimanager.EwalkStateIntefaces;
import com.zentezo.g3wlan.client.wifimanager.EwalkStater;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

import java.text.DecimalFormat;
import java.util.List;

public class HotspotDetailActivity extends BaseMapActivity {
	private static final LogUtils logger = 
		LogUtils.getLogger(HotspotDetailActivity.class.getSimpleName());
	/**
	 * Static, so it holds the map view of the most recently created instance.
	 */
	static MapView mMapView = null;
	private BMapManager mapManager = null;
	/**
	 * The caller's latitude and longitude; both 0 means the position is unknown.
	 */
	private double mylatitude;
	private double mylongitude;
	private HotspotPojo mHotspot = null;
	private Handler mHandler = null;
	private Runnable runnable;
	/**
	 * MSG_CHECK_POSITION starts the fit check and MSG_CHECK_POSITION + 1 repeats it; both are
	 * handled in initHandler.
	 */
	private static final int MSG_CHECK_POSITION = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotspot_detail);
		TextView name = (TextView) findViewById(R.id.hot_name);
		TextView city = (TextView) findViewById(R.id.hot_city);
		TextView address = (TextView) findViewById(R.id.hot_address);
		TextView coverarea = (TextView) findViewById(R.id.hot_coverarea);
		TextView distace = (TextView) findViewById(R.id.hot_distance);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zentezo.g3wlan.client.action.destroy_service");
		// Registered here and unregistered in onDestroy, so the pair spans the whole activity
		// lifetime.
		registerReceiver(mReceiver, intentFilter);

		// get intent data
		Intent intent = getIntent();
		mylatitude = intent.getDoubleExtra("myLat", 0);
		mylongitude = intent.getDoubleExtra("myLon", 0);
		HotspotPojo hotspot = intent.getParcelableExtra("hotspot");
		// An empty HotspotPojo gives the view setters below an object to read when no hotspot was
		// passed.
		if (hotspot == null) {
			hotspot = new HotspotPojo();
		}
		
		name.setText(hotspot.getHotname());
		city.setText(hotspot.getCity());
		address.setText(hotspot.getAddress());
		coverarea.setText(hotspot.getCoverarea());

		String distance = hotspot.getDistince();
		String meter = getString(R.string.meter);
		// Shown in metres at first; initBaiduMap may replace it with a computed or kilometre
		// value.
		distace.setText(distance + meter);
		((TextView) findViewById(R.id.title_hotname)).setText(hotspot.getHotname());

		this.mHotspot = hotspot;
		
		G3WlanApplication app = (G3WlanApplication) getApplication();
		// The map manager is created once and stored on the application, so later map screens
		// reuse it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init("YOUR_BAIDU_MAP_KEY",
					new G3WlanApplication.MyGeneralListener());
			app.mBMapMan.getLocationManager().setNotifyInternal(5, 2);
		}

		// Must follow the assignment of mHotspot above, which initBaiduMap reads; the handler must
		// exist before onResume posts to it.
		initBaiduMap();
		initHandler();

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void initBaiduMap() {
		logger.d("onCreate()----initBaiduMap()");
		G3WlanApplication app = (G3WlanApplication) getApplication();
		mapManager = app.mBMapMan;
		super.initMapActivity(mapManager);

		mMapView = (MapView) findViewById(R.id.map_View_detail);
		mMapView.getController().setZoom(18);
		List<Overlay> list = mMapView.getOverlays();
		Drawable marker = this.getResources().getDrawable(R.drawable.iconmarka);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		HotspotMapOverlay overlay = new HotspotMapOverlay(marker);
		// The hotspot marker is added only when both coordinate strings are non-empty.
		if (this.mHotspot.getLatitude().length() > 0
				&& this.mHotspot.getLongitude().length() > 0) {
			overlay.addPoint(this.mHotspot.getLatitude(),
					this.mHotspot.getLongitude(), this.mHotspot.getHotname(),
					this.mHotspot.getAddress());
		}
		Drawable marker_me = this.getResources().getDrawable(R.drawable.me);
		marker_me.setBounds(0, 0, marker_me.getIntrinsicWidth(),
				marker_me.getIntrinsicHeight());
		HotspotMapOverlay overlay_me = new HotspotMapOverlay(marker_me);
		overlay_me.addPoint(this.mylatitude, this.mylongitude);

		list.add(overlay);
		// The user's marker and distance are added only when the user's position is known and the
		// hotspot has coordinates.
		if ((this.mylatitude != 0 || this.mylongitude != 0)
				&& (this.mHotspot.getLatitude().length() > 0 && this.mHotspot
						.getLongitude().length() > 0)) {
			// 鉴于选定点与“我”有重合的地方将需要同时显示
			list.add(overlay_me);
			double lat = Double.parseDouble(this.mHotspot.getLatitude());
			double lon = Double.parseDouble(this.mHotspot.getLongitude());
			TextView distace = (TextView) findViewById(R.id.hot_distance);
			String distance = this.mHotspot.getDistince();
			// With no stored distance, the straight-line distance is computed and truncated to
			// whole metres.
			if (distance.length() == 0)
				distance = String.valueOf((int) CommonUtils.getLongDistance(
						this.mylongitude, this.mylatitude, lon, lat));
			double d = Double.valueOf(distance);
			// Values above 1000 switch to kilometres with two decimals: 2345 becomes "2.35", while
			// 1000 and 800 stay in metres.
			if (d > 1000) {
				d = d / 1000;
				distance = new DecimalFormat("0.00").format(d);
				String meter = getString(R.string.kilometer);
				distace.setText(distance + meter);
			} else {
				String meter = getString(R.string.meter);
				distace.setText(distance + meter);
			}
		}

		mMapView.invalidate();
	}

	private void initHandler() {
		runnable = new Runnable() {

			@Override
			public void run() {
				setupDetailMapInfo();
				mHandler.sendEmptyMessageDelayed(MSG_CHECK_POSITION, 500);

			}

		};
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// On each message the map is recentred on the pixel midpoint of the two points,
				// raised by half the marker height so the marker image drawn above its point is
				// centred: p1 (100, 400), p2 (300, 200) and a 40 px marker give (200, 280).
				if (!isFinishing()) {
					boolean isChange = false;
					int w, h = 0;
					Point p1 = new Point();
					Point p2 = new Point();
					Drawable marker = getResources().getDrawable(
							R.drawable.iconmarka);
					int height = marker.getIntrinsicHeight();

					// MAKE SURE BOTH POINTS WILL BE ON THE SCREEN
					MapController mapController = mMapView.getController();
					double lat = Double.parseDouble(mHotspot.getLatitude());
					double lon = Double.parseDouble(mHotspot.getLongitude());
					// GeoPoint takes microdegrees, so 39.9 becomes 39900000.
					GeoPoint point = new GeoPoint((int) (lat * 1E6),
							(int) (lon * 1E6));
					GeoPoint myPoint = new GeoPoint((int) (mylatitude * 1E6),
							(int) (mylongitude * 1E6));
					Projection projection = mMapView.getProjection();
					projection.toPixels(point, p1);
					projection.toPixels(myPoint, p2);
					// point is based on the center
					Point p3 = new Point((p1.x + p2.x) / 2,
							(p1.y + p2.y) / 2);
					p3.y -= marker.getIntrinsicHeight() / 2;
					GeoPoint g3 = projection.fromPixels(p3.x, p3.y);
					mapController.animateTo(g3);
					switch (msg.what) {
					case MSG_CHECK_POSITION:
						if (mylatitude != 0 || mylongitude != 0) {
							w = mMapView.getWidth();
							h = mMapView.getHeight();
							// The first check uses the marker height as the top margin and 20 px
							// elsewhere; on a 480 px wide map each x must lie between 20 and 460.
							// If either point falls outside, the map zooms out and rechecks after
							// 1 second.
							if (p1.x < 20 || p1.x > w - 20 || p1.y < height || p1.y > h
									- 20 || p2.x < 20 || p2.x > w - 20
									|| p2.y < height || p2.y > h - 20) {
								isChange = true;
							}
							if (isChange) {
								mapController.zoomOut();
								sendEmptyMessageDelayed(MSG_CHECK_POSITION + 1, 1000);
							}
						}
						mMapView.invalidate();
						break;
					case MSG_CHECK_POSITION + 1:
						// IF ANYONE IS NOT IN THE SCREEN
						if (mylatitude != 0 || mylongitude != 0) {
							w = mMapView.getWidth();
							h = mMapView.getHeight();
							// Later checks use a 20 px margin on every side and keep zooming out
							// each second until both points fit.
							if (p1.x < 20 || p1.x > w - 20 || p1.y < 20 || p1.y > h
									- 20 || p2.x < 20 || p2.x > w - 20
									|| p2.y < 20 || p2.y > h - 20) {
								isChange = true;
							}
							if (isChange) {
								mapController.zoomOut();
								sendEmptyMessageDelayed(MSG_CHECK_POSITION + 1, 1000);
							}
						}
						mMapView.invalidate();
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}
			}
		};
	}

	private void setupDetailMapInfo() {
		MapController mapController = mMapView.getController();
		double lat = Double.parseDouble(this.mHotspot.getLatitude());
		double lon = Double.parseDouble(this.mHotspot.getLongitude());
		if (mylatitude != 0 || mylongitude != 0) {
			// zoomToSpan takes the absolute coordinate differences in microdegrees; a latitude gap
			// of 0.01 gives 10000.
			double latSpan = Math.abs(lat - mylatitude);
			double lonSpan = Math.abs(lon - mylongitude);
			int latSpanE6 = (int) (latSpan * 1E6);
			int lonSpanE6 = (int) (lonSpan * 1E6);

			mapController.zoomToSpan(latSpanE6, lonSpanE6);
		}
		mMapView.invalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.d("onResume()");
		// 只有正常启动才需要启动百度地图
		// 在方法中捕获异常
		try {
			if (mapManager != null) {
				// Stopping before starting restarts the manager even when it is still running; a
				// SecurityException here is caught below and reported with a toast.
				mapManager.stop();
				mapManager.start();
				if (this.mHotspot.getLatitude().length() > 0
						&& this.mHotspot.getLongitude().length() > 0) {

				Point p1 = new Point();
				Point p2 = new Point();

				MapController mapController = mMapView.getController();
				mMapView.getController().setZoom(18);
				double lat = Double.parseDouble(this.mHotspot.getLatitude());
				double lon = Double.parseDouble(this.mHotspot.getLongitude());
				GeoPoint point = new GeoPoint((int) (lat * 1E6),
						(int) (lon * 1E6));
				GeoPoint myPoint = new GeoPoint((int) (mylatitude * 1E6),
						(int) (mylongitude * 1E6));
				// if "I" in the air, only move to hotspot
				if (mylatitude == 0 && mylongitude == 0) {
					mapController.animateTo(point);
				} else {
					// MAKE SURE BOTH POINTS WILL BE ON THE SCREEN
					Projection projection = mMapView.getProjection();
					projection.toPixels(point, p1);
					projection.toPixels(myPoint, p2);
					// point is based on the center
					Point p3 = new Point((p1.x + p2.x) / 2,
							(p1.y + p2.y) / 2);
					Drawable marker = this.getResources().getDrawable(
							R.drawable.iconmarka);
					p3.y -= marker.getIntrinsicHeight() / 2;
					GeoPoint g3 = projection.fromPixels(p3.x, p3.y);
					mapController.animateTo(g3);
				}
				// The runnable is queued only when the hotspot has coordinates, since it parses
				// them.
				mHandler.postDelayed(runnable, 500);
				}
			}
			startCheckNetwork();
		} catch (SecurityException e) {
			LogUtils.writeLog(e.toString());
			Toast.makeText(this, R.string.notice_hotspot_search_unavaliable,
					Toast.LENGTH_SHORT).show();
		}
		addActiveStateListener();
	}

	@Override
	protected void onPause() {
		if (mapManager != null) {
			mapManager.stop();
		}
		// Cancels the queued runnable and queued MSG_CHECK_POSITION messages when leaving the
		// screen.
		mHandler.removeCallbacks(runnable);
		mHandler.removeMessages(MSG_CHECK_POSITION);
		super.onPause();
		// Pairs with addActiveStateListener in onResume.
		removeActiveStateListener();
	}

	@Override
	protected void onStop() {
		logger.d("onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		logger.d("onDestroy()");
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void startCheckNetwork() {
		HotspotNetworkState mNetworkStateManager = HotspotNetworkState
				.getInstance(getApplicationContext());
		// Only warns about a missing network; the screen stays open.
		if (!mNetworkStateManager.isNetworkOK()) {
			Toast
					.makeText(getApplicationContext(),
							getResources().getString(R.string.network_none),
							Toast.LENGTH_SHORT).show();
		}
	}

	private void showKeepAliveFailedDialog() {
		if (!isFinishing()) {
			// Both pressing the button and cancelling the dialog call setStaterFlag.
			OnlineProtectDialog.showOnlineProtecFailedDialog(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setStaterFlag();
							dialog.dismiss();
						}

					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							setStaterFlag();
						}
					});
		}
	}
	
	protected void setStaterFlag() {
		// MainActivity is notified only if the user is still logged in when the dialog closes.
		if (EwalkStater.getStater().isLogined()) {
			MainActivity.notifyOnlineProtectedFailed();
		}
	}
	
	private EwalkStateIntefaces.ActiveStateListener mActiveStateListener;
    
    private void addActiveStateListener(){
        // A listener is created and registered only while logged in; it reacts solely to
        // RECOVER_FAILED.
        if (EwalkStater.getStater().isLogined()) {
            mActiveStateListener = new EwalkStateIntefaces.ActiveStateListener(){
                @Override
                public void onNewActiveState(LoginedStater.LoginedState newState) {
                    if(newState == LoginedStater.LoginedState.RECOVER_FAILED){
                        showKeepAliveFailedDialog();
                    }                    
                }};
            LoginedStater.getStater().addListener(mActiveStateListener);
        }
    }
    
    private void removeActiveStateListener(){
        // Removes the listener stored by the last addActiveStateListener call.
        LoginedStater.getStater().removeListener(mActiveStateListener);
    }
    
	/**
	 * 有退出广播时应立即关闭本activity
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Matches the action registered in onCreate; an activity already finishing is left
			// alone.
			if ("com.zentezo.g3wlan.client.action.destroy_service".equals(action)) {
				if (!isFinishing()) {
					finish();
				}
				
			}
		}
	};

}
