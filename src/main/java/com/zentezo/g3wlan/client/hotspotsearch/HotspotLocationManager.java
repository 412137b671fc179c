/*
 * Keeps one shared instance that receives location fixes from the map SDK and turns each fix into
 * an asynchronous reverse-geocode request. init must first be given the map manager: it registers
 * this object for location updates and binds the address search to it. Each non-null fix is
 * stored, optionally forwarded to a Handler, sent for reverse geocoding and reported to the
 * registered listener. The address arrives later in onGetAddrResult and is cached. Until then,
 * getLocation and getAddress return null.
 */
package com.zentezo.g3wlan.client.hotspotsearch;

import android.location.Location;
import android.os.Handler;

import com.zentezo.g3wlan.client.util.LogUtils;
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

/**
 * 用于获得地理位置信息。
 * 
 * @see LocationListener
 */
public class HotspotLocationManager implements LocationListener, MKSearchListener{

	private static final LogUtils logger = LogUtils.getLogger(HotspotLocationManager.class.getSimpleName());
	/**
	 * Created lazily by getInstance. Every caller shares this object's handler, listener, cached
	 * location and cached address.
	 */
	private static HotspotLocationManager instance = null;
	private static MKSearch mAddressSearch = null;
	
	private BMapManager mMapManager;
	
	private Location mMyLocation = null;
	private Handler mHandler = null;
	
	private AddressInfo mMyAddress = null;
	
	/** 定位结果改变时传递过来的消息id*/
	private int msgId = 0;
	private boolean isNotify = false;

	private HotspotLocationManager(){
		// The search object is static but created here, so it exists from the first getInstance
		// call. It is bound to a map manager and this listener only in init.
		mAddressSearch = new MKSearch();
	}
	
	public static HotspotLocationManager getInstance(){
		if(instance == null){
			instance = new HotspotLocationManager();
		}
		return instance;
	}
	
	public void init(BMapManager mapManager){
		//保存全局的BMapManager
		mMapManager = mapManager;
		if(mMapManager != null) {
			MKLocationManager mkLocationManager = mMapManager.getLocationManager();
			if(mkLocationManager != null){
				mkLocationManager.enableProvider(1);//开启网络定位
				mkLocationManager.enableProvider(0);//开启GPS定位
				mkLocationManager.setNotifyInternal(5, 2);//手工设置5秒或距离2米刷新一次坐标
		    	mkLocationManager.requestLocationUpdates(this);//设置定位监听者
			}
			
			//初始化地址搜索组件
			mAddressSearch.init(mMapManager, this);
		}
	}
	
	public void startLocating(){
		logger.d("start locating");
		// Re-registers for updates with the same providers and rates as init, but does nothing if
		// init got no map manager. The address search is not re-initialised here.
		if(mMapManager != null){
			logger.d("start locating");
			MKLocationManager mkLocationManager = mMapManager.getLocationManager();
			if(mkLocationManager != null){
				mkLocationManager.enableProvider(1);//开启网络定位
				mkLocationManager.enableProvider(0);//开启GPS定位
				mkLocationManager.setNotifyInternal(5, 2);//手工设置5秒或距离2米刷新一次坐标
				mkLocationManager.requestLocationUpdates(this);//设置定位监听者
			}
		}
	}
	
	/**
	 * 停止定位，并清除已保存的位置。
	 */
	public void stopLocation(){
		if(mMapManager != null){
			MKLocationManager mkLocationManager = mMapManager.getLocationManager();
			if(mkLocationManager != null){
				mkLocationManager.removeUpdates(this);
			}
			// Only the location is cleared; the last address stays cached. Nothing is cleared when
			// no map manager was set.
			mMyLocation = null;
		}
	}
	
	/**
	 * 设置消息处理类及消息id
	 * @param handler 消息处理类
	 * @param msg 消息id
	 */
	public void setHandler(Handler handler, int msg){
		mHandler = handler;
		msgId = msg;
	}
	
	/**
	 * 获取用户位置
	 * @return 用户当前位置，若不存在，返回null
	 */
	public Location getLocation(){
		return mMyLocation;
	}
	
	/**
	 * 获取用户地址（逆向地址编码）
	 * @return 用户地址，若不存在，返回null
	 */
	public AddressInfo getAddress(){
		return mMyAddress;
	}
	
	/**
	 * 设置定位结果改变 isNotify，True表示向消息处理类发消息；False反之
	 * @param isNotify 消息结果
	 */
	public void setNotifyLocationChanged(boolean isNotify){
		this.isNotify = isNotify;
	}

	@Override
	public void onLocationChanged(Location location) {
		logger.d("onLocationChanged");
		if(location != null){
			// The last non-null fix is kept, and a later null fix leaves it in place.
			mMyLocation = location;
			//发送location
			if(mHandler != null && isNotify){
				// Messages go out only after setHandler and setNotifyLocationChanged(true). The
				// fix travels as the message object under the caller's msgId.
				mHandler.sendMessage(mHandler.obtainMessage(msgId, location));
			}
			// The SDK point uses integer micro-degrees, truncated toward zero: latitude 30.5 and
			// longitude 114.25 become 30500000 and 114250000.
			mAddressSearch.reverseGeocode(new GeoPoint(
					(int)(location.getLatitude()*1E6),
					(int)(location.getLongitude()*1E6)));
			
			//通知监听器位置信息有效
			notifyLocationChanged();
		}else{
			//发送location
			if(mHandler != null && isNotify){
				// A null fix is still forwarded, so handlers must accept a null message object. No
				// geocode request or listener callback follows it.
				mHandler.sendMessage(mHandler.obtainMessage(msgId, location));
			}
		}
	}

	//通知状态
	public interface LocationChangedListener{
		/**
		 * 地理位置改变
		 */
		public void onLocationChanged();
	}
	//通知
	private LocationChangedListener mListener;
	//给用户回调的接口
	public void setLocationChangedListener(LocationChangedListener listener){
		mListener = listener;
	}
	//通知函数
	private void notifyLocationChanged()
	{
		if(mListener !=null)
			mListener.onLocationChanged();
	}
	
	@Override
	public void onGetAddrResult(MKAddrInfo res, int error) {
		// Only error code 0 updates the address; otherwise the previous address, or null, is kept.
		// One AddressInfo object is overwritten in place, so references from getAddress see each
		// change.
		if(error == 0){
			if(mMyAddress == null){
				mMyAddress = new AddressInfo();
			}
			// A trailing "市" or "省" suffix is dropped, e.g. "北京市" becomes
			// "北京".
			mMyAddress.city = stripSuffix(res.addressComponents.city);
			mMyAddress.district = res.addressComponents.district;
			mMyAddress.province = stripSuffix(res.addressComponents.province);
			mMyAddress.street = res.addressComponents.street;
			mMyAddress.streetNumber = res.addressComponents.streetNumber;
			
			logger.i("city="+mMyAddress.city);
			logger.i("province:"+mMyAddress.province);
		}
	}

	private static String stripSuffix(String name){
		// Exactly one trailing character is removed, and null or unsuffixed names pass through
		// unchanged. A name that is only the suffix becomes an empty string.
		if(name != null && (name.endsWith("市") || name.endsWith("省"))){
			return name.substring(0, name.length()-1);
		}
		return name;
	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {}

	@Override
	public void onGetPoiDetailSearchResult(int arg0, int arg1) {}

	@Override
	public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {}

	@Override
	public void onGetRGCShareUrlResult(String arg0, int arg1) {}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {}

}
