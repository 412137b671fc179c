/*
 * Records the Wi-Fi network the device is connected to as a row in the hotspot content provider,
 * adding the cell ID, internet reachability and, when online, a position and address from the
 * Baidu map library. Work runs on a private HandlerThread: catchHotsPot reads the connection,
 * skips networks already stored, and either saves at once when offline or hands off to the
 * main-thread handler to start the map manager. Location and reverse-geocode callbacks post their
 * updates back to the worker. A save message, sent on map failure or when the location window
 * closes, triggers the final insert. One instance is shared through getInstance and cleared by
 * finish.
 */
package com.zentezo.g3wlan.client.hotspotupload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zentezo.g3wlan.client.G3WlanApplication;
import com.zentezo.g3wlan.client.beans.Hotspot;
import android.util.Base64;
import com.zentezo.g3wlan.client.util.Constant;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.util.WiFiConfigUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HotspotCollector {

	private  static final LogUtils logger = LogUtils.getLogger(HotspotCollector.class
			.getSimpleName());

	private G3WlanApplication mContext;
 

	private WifiManager mWifiManager;

	private Handler mSubThreadHandler;
	
	private Handler mUiThreadHandler;

	private HandlerThread mHandlerThread;

	private static HotspotCollector mInstance;

	/**
	 * Last hotspot handed in by catchNativeConfigHotspot; catchBaseInfo uses it only to copy a
	 * password.
	 */
	private static Hotspot mCacheHotspot;

	/**
	 * Message codes for the worker handler; both lead to the same save, one after map startup
	 * fails, the other when location collection ends.
	 */
	private final int MSG_INIT_FALIED = 0;

	private final int MSG_SEARCH_TIME_OUT = 1;

	private HotspotCollector(G3WlanApplication app) {
		mContext = (G3WlanApplication) app.getApplicationContext();

		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);

		mHandlerThread = new HandlerThread("Hotspot colletor");

		mHandlerThread.start();
		Looper looper = mHandlerThread.getLooper();
		
		// Runs on the worker thread, so the provider query and insert in saveHotspot stay off the
		// caller's thread.
		mSubThreadHandler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				if (msg != null) {
					switch (msg.what) {
					case 0:
					case 1:
						saveHotspot((Hotspot) msg.obj);
						break;
					default:
						break;
					}
				}
			}
		};
		
		// Bound to the looper of the thread that constructs the collector; the first getInstance
		// call must come from a thread with a Looper, or this constructor throws.
		mUiThreadHandler=new Handler();

	}

	public final static synchronized HotspotCollector getInstance(
			G3WlanApplication app) {
		if (mInstance == null) {
			mInstance = new HotspotCollector(app);
		}
		return mInstance;
	}

	public static void catchNativeConfigHotspot(Context context, Hotspot hotspot) {
		// Caching is skipped when the user_experience preference is false (it defaults to true),
		// and a null hotspot never clears an existing cache.
		if (PreferencesUtils.getPreferenceBoolean(context,
				"user_experience", true)) {
			if (hotspot != null) {
				mCacheHotspot = hotspot;
			}
		}
	}

	public void catchHotsPot() {
		
		mSubThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Delays the read by one second on the worker; the sleep also holds back every
					// message queued behind it, including pending saves.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Hotspot hotspot = catchBaseInfo();
				// Stops early when no configured network is connected or an identical row exists.
				// The online branch does not save here; the row is written later by the message
				// that ends the map lookup.
				if (hotspot != null&& !checkHasSame(hotspot)) {

					hotspot.setCellid(getCellId());
					if (isOnline()) {
						hotspot.setSupportInternet("1");
						initBmapOnUiThread(hotspot);
					} else {
						hotspot.setSupportInternet("0");
						 
						saveHotspot(hotspot);
					}

				}
			}
		});

	}

	//获取当前的基站ID
	private String getCellId() {
		String result = null;
		CellIDInfo infos = CellIdHelper.getCellIDInfo(mContext);
		// A missing cell or the default -1 CID leaves the cell ID null, which getEncodeVaules then
		// stores as an empty string.
		if (infos != null && infos.CID != -1) {
			result = String.valueOf(infos.CID);
		}
		return result;
	}

	// 查询不到结果时也按已存在处理
	private boolean checkHasSame(Hotspot hotspot) {
		ContentResolver resolver = mContext.getContentResolver();
		String selection = "ssid = ? and bssid = ? and security = ? and password = ?";
		// Arguments are Base64-encoded the same way getContentVaules writes them, so the
		// comparison matches stored rows; a null password encodes to empty and matches rows saved
		// without one.
		String[] selectArgs = new String[] {
				getEncodeVaules(hotspot.getSsid()),
				getEncodeVaules(hotspot.getBssid()),
				getEncodeVaules(hotspot.getSecurity()),
				getEncodeVaules(hotspot.getPassword()) };
		Cursor mCursor = null;
		int count = 0;
		boolean result = true;
		try {
			mCursor =  resolver.query(Constant.HotspotsTable.COUNT_QUERY_URI,null, selection, selectArgs, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				// Reads the single value of the count query; a count of zero is the only path that
				// returns false.
				count = mCursor.getInt(0);
				result = count >= 1 ? true : false;
			}
		} finally {
			if (mCursor != null)
				mCursor.close();
		
			
		}
		return result;
	}

	private void saveHotspot(Hotspot hotspot) {
		// Re-checks for a duplicate under the lock because a save can arrive seconds after
		// catchHotsPot's check; insert failures are only printed, leaving no row.
		synchronized (this) {
			if (mContext != null && !checkHasSame(hotspot)) {
				ContentResolver resolver = mContext.getContentResolver();
				try {
					ContentValues vaules = getContentVaules(hotspot);
					resolver.insert(Constant.HotspotsTable.URI, vaules);

				} catch (Exception e) {
					 
					e.printStackTrace();
				}
			}
		}

	}

	protected ContentValues getContentVaules(Hotspot hotspot) throws Exception {
		// Identifying and location fields go through getEncodeVaules (Base64, empty for null or
		// empty input); descriptive fields go through getSavableValue, which stores null as an
		// empty string.
		ContentValues result = new ContentValues();
		result.put("ssid",
				getEncodeVaules(hotspot.getSsid()));
		result.put("cellid",
				getEncodeVaules(hotspot.getCellid()));
		result.put("security",
				getEncodeVaules(hotspot.getSecurity()));
		result.put("bssid",
				getEncodeVaules(hotspot.getBssid()));
		result.put("address",
				getEncodeVaules(hotspot.getAddress()));
		result.put("area", getSavableValue(hotspot.getArea()));
		result.put("acname",
				getSavableValue(hotspot.getAcname()));
		result.put("latitude",
				getEncodeVaules(hotspot.getLatitude()));
		result.put("longitude",
				getEncodeVaules(hotspot.getLongitude()));
		result.put("name", getSavableValue(hotspot.getName()));
		result.put("password",
				getEncodeVaules(hotspot.getPassword()));
		result.put("province",
				getEncodeVaules(hotspot.getProvince()));
		result.put("status",
				getSavableValue(hotspot.getStatus()));
		result.put("nasid",
				getSavableValue(hotspot.getNasid()));
		result.put("city",
				getEncodeVaules(hotspot.getCity()));
		result.put("type", getSavableValue(hotspot.getType()));
		result.put("supportInternet",
				getSavableValue(hotspot.getSupportInternet()));
 
		// uploaded 默认为未上传
		result.put("uploaded",
				Integer.valueOf(0));

		return result;
	}

	private String getSavableValue(String vaule) {
		if (vaule != null) {
			return vaule;
		} else {
			return "";
		}
	}

	/**
	 * Removes the final character, so "abc" becomes "ab". Null and empty strings come back
	 * unchanged, so a missing province or city stays missing.
	 */
	private String dropLastChar(String value) {
		if (TextUtils.isEmpty(value)) {
			return value;
		}
		return value.substring(0, value.length() - 1);
	}

	private String getEncodeVaules(String value) {
		String result = "";
		if (!TextUtils.isEmpty(value)) {
			try {
				// Flag 0 is Base64.DEFAULT; if the UTF-8 conversion fails, the result stays an
				// empty string.
				result = Base64.encodeToString(value.getBytes("UTF-8"),
						0);
			} catch (UnsupportedEncodingException e) {
				logger.e(Log.getStackTraceString(e));
			}
		}
		return result;
	}

	private void initBmapOnUiThread(final Hotspot hotspot) {

		mUiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				boolean succeed = false;
				try {
					// The map manager lives on the application object so other users share it; it
					// is created and initialised only when absent.
					if (mContext.mBMapMan == null) {
						mContext.mBMapMan = new BMapManager(
								mContext.getApplicationContext());
						mContext.mBMapMan.init(
								"YOUR_BMAP_KEY",
								new G3WlanApplication.MyGeneralListener());
					}

					BMapManager bMap = mContext.mBMapMan;
					if (bMap != null) {
						succeed = bMap.start();
					}
					// Each successful start registers a user, balanced by reduceBmapUser in the
					// timeout task. If start fails, the hotspot is queued for saving at once,
					// without position or address.
					if (succeed) {
						G3WlanApplication.addBmapUser();
						searchLoaction(bMap, hotspot);
					} else {
						mSubThreadHandler.sendMessage(mSubThreadHandler
								.obtainMessage(MSG_INIT_FALIED, hotspot));
					}
				} catch (Exception e) {
					logger.e(Log.getStackTraceString(e));
				}
			}
		});
	}

	private void searchLoaction(final BMapManager bMap, final Hotspot hotspot) {
		 
		final MKLocationManager lcationManager = bMap.getLocationManager();
		if (lcationManager != null) {
			lcationManager
					.enableProvider(1);
			lcationManager
					.enableProvider(0);
			lcationManager.setNotifyInternal(5, 2);
		}
		final MKSearch addressSearch = new MKSearch();
		addressSearch.init(bMap,new MKSearchListener() {

					@Override
					public void onGetWalkingRouteResult(
							MKWalkingRouteResult arg0, int arg1) {
					}

					@Override
					public void onGetTransitRouteResult(
							MKTransitRouteResult arg0, int arg1) {
					}

					@Override
					public void onGetSuggestionResult(
							MKSuggestionResult arg0, int arg1) {
					}

					@Override
					public void onGetRGCShareUrlResult(String arg0,
							int arg1) {
					}

					@Override
					public void onGetPoiResult(MKPoiResult arg0, int arg1,
							int arg2) {
					}

					@Override
					public void onGetPoiDetailSearchResult(int arg0,
							int arg1) {
					}

					@Override
					public void onGetDrivingRouteResult(
							MKDrivingRouteResult arg0, int arg1) {
					}

					@Override
					public void onGetBusDetailResult(MKBusLineResult arg0,
							int arg1) {
					}

					@Override
					public void onGetAddrResult(final MKAddrInfo res, int code) {
						// Only a successful result (code 0) updates the hotspot, and the update
						// runs on the worker thread like every other write to it.
						if (code == 0 && res != null) {
							mSubThreadHandler.post(new Runnable() {

								@Override
								public void run() {
									logger.i("on new address arrived...");
									hotspot.setProvince(dropLastChar(res.addressComponents.province));
									hotspot.setCity(dropLastChar(res.addressComponents.city));
									StringBuffer buff = new StringBuffer();
									// Joins district, street and street number with no separator,
									// each null part treated as empty; parts "A", null, "9" give
									// "A9".
									buff.append(
													getSavableValue(res.addressComponents.district))
											.append(getSavableValue(res.addressComponents.street))
											.append(getSavableValue(res.addressComponents.streetNumber));
									hotspot.setAddress(buff.toString());
									logger.i("address : "
											+ hotspot.getProvince()
											+ hotspot.getCity()
											+ hotspot.getAddress());
								}
							});

						}
					}
				});
		 
		final LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				logger.i("on new location : " + location );
				if (location != null) {
					mSubThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							// Every location update overwrites the coordinates and starts a new
							// reverse geocode, so the last fix before the timeout wins.
							String longitude = String.valueOf(location.getLongitude());
							hotspot.setLongitude(longitude);
							String latitude = String.valueOf(location.getLatitude());
									
							hotspot.setLatitude(latitude);
							// GeoPoint takes microdegrees: a latitude of 39.9 becomes 39900000,
							// and the cast truncates toward zero.
							addressSearch.reverseGeocode(new GeoPoint(
									(int) (location.getLatitude() * 1E6),
									(int) (location.getLongitude() * 1E6)));
						}

					});
				}
			}
		};
		if(lcationManager!=null){
			lcationManager.requestLocationUpdates(listener);
		}
		//10秒后超时
		mUiThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Ends the collection window. It stops updates, releases this user and tears down
				// the shared map manager only when no other user remains, then queues the save.
				// Address results posted after the save message reach the hotspot only after its
				// row is written.
				if(lcationManager!=null){
					lcationManager.removeUpdates(listener);	
				}
				
				try {
					G3WlanApplication.reduceBmapUser();
					if (G3WlanApplication.isNoUser() && bMap != null) {
						bMap.stop();
						bMap.destroy();
						mContext.mBMapMan = null;
					}
				} catch (Exception e) {
					logger.e(Log.getStackTraceString(e));
				}
				mSubThreadHandler.sendMessage(mSubThreadHandler
						.obtainMessage(MSG_SEARCH_TIME_OUT, hotspot));
			}
		}, 10 * 1000);
	}

	private Hotspot catchBaseInfo() {
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			
			int netId = wifiInfo.getNetworkId();
			// A network ID of -1 means no configured network is connected, so nothing is recorded.
			if(netId != -1){
				WifiConfiguration curConfig = getConfigById(wifiInfo
						.getNetworkId());
				if (curConfig != null && curConfig.SSID != null &&
						wifiInfo.getBSSID() !=null ) {
					Hotspot cache = mCacheHotspot;
					Hotspot hotspot =  new Hotspot();
					// Stored SSIDs carry surrounding quotes, which are stripped so the saved name
					// matches the plain network name.
					hotspot.setSsid(AccessPoint.removeDoubleQuotes(curConfig.SSID));
					hotspot.setSecurity(WiFiConfigUtils
							.getSecurityStr(curConfig));
					hotspot.setBssid(wifiInfo.getBSSID());
					// 与缓存的热点一致且允许保存密码时,使用缓存的密码
					if (cache != null && hotspot.compare(cache)
							&& cache.isAllowPwd()) {
						hotspot.setPassword(cache.getPassword());
					}
					return hotspot;
				}
			}
			 
		}
		return null;
	}

	private WifiConfiguration getConfigById(int netId) {
		WifiConfiguration result = null;
		if (netId != -1) {

			List<WifiConfiguration> configList = mWifiManager
					.getConfiguredNetworks();
			// Linear scan of configured networks; returns the first entry whose networkId matches,
			// else null.
			for (WifiConfiguration config : configList) {
				if (config != null && netId == config.networkId) {
					result = config;
					return result;
				}
			}
		}
		return result;
	}
 

	boolean isOnline() {
		boolean result = false;
		URL url = null;
		HttpURLConnection urlConnection = null;
		
		try {
			url = new URL("http://www.baidu.com");
			urlConnection = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so a 302 comes back as the response itself and counts as
			// offline. 4xx and 5xx responses make getInputStream throw and also give false, as
			// does any connection error.
			urlConnection.setInstanceFollowRedirects(false);
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			int code = urlConnection.getResponseCode();
			if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
				result = false;
			} else {
				result = true;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}

	 
	 

	public static void finish() {
		 
		// Drops the shared reference only; the next getInstance builds a new collector with a new
		// worker thread.
		mInstance = null;
	}

}
