/*
 * Draws a list of map points with one marker image, anchored at the bottom centre of the drawable.
 * Points are kept in mGeoList. Each add method converts degrees to integer micro-degrees, appends
 * an OverlayItem and calls populate, after which the base overlay reads the items back through
 * size and createItem. Tapping an item gives it focus.
 */
package com.zentezo.g3wlan.client.hotspotsearch;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于在地图上绘制点的类。
 * 
 * @see ItemizedOverlay
 */
public class HotspotMapOverlay extends ItemizedOverlay<OverlayItem>{

	//用于绘制的marker
	private Drawable marker = null; 

	//Overlay的存放数组
	public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	
	/**
	 * 构造函数。
	 * @param marker 在地图上将绘制该标志的点
	 */
	public HotspotMapOverlay(Drawable marker){
		//调用父类构造函数，默认绘制的点的形状为marker时，其底部居中剧于点
		super(boundCenterBottom(marker));
		
		this.marker = marker;
		//调用populate(),将item准备到Overlay中
		populate();
	}
	
	/**
	 * 添加地点
	 * @param location 地点
	 */
	public void addLocation(Location location){
		// Coordinates are scaled by one million and truncated, e.g. 22.5 degrees becomes 22500000.
		// The item's title and snippet are both the fixed text me.
		GeoPoint p1 = new GeoPoint((int)(location.getLatitude() * 1000000),
					   			   (int)(location.getLongitude() * 1000000));
		//生OverlayItem，以便放到mapView中
		OverlayItem item1 = new OverlayItem(p1, "me", "me");
		
		//将item加入到Overlay的数组中去
		mGeoList.add(item1);
		
		//调用populate(),将item准备到Overlay中
		populate();
	}
	
	/**
	 * 添加地点
	 * @param latitude 纬度
	 * @param longitude 经度
	 */
	public void addPoint(double latitude , double longitude){
		GeoPoint p = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
		OverlayItem item = new OverlayItem(p, "", "");
		
		mGeoList.add(item);
		populate();
	}
	
	/**
	 * 添加地点
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param title 热点名称
	 * @param address 地址
	 */
	public void addPoint(String latitude, String longitude,
			String title, String address) {
		// Both strings must parse as decimal degrees; a null or malformed value throws before
		// anything is added.
		double lat = Double.parseDouble(latitude);
		double lon = Double.parseDouble(longitude);
		GeoPoint geo = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
		OverlayItem item = new OverlayItem(geo, title, address);
		
		mGeoList.add(item);
		populate();
	}

	/**
	 * 清空标签
	 */
	public void clear(){
		// Unlike the add methods, this does not call populate, so updateOverlay should follow for
		// the overlay to be rebuilt from the empty list.
		mGeoList.clear();
	}
	
	/**
	 * 更新Overlay
	 */
	public void updateOverlay(){
		populate();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		super.draw(canvas, mapView, shadow); 
		
		// Bottom-centre bounds are applied to the marker again after each draw; the returned
		// drawable is not used.
		boundCenterBottom(marker);
	}
	
	@Override
	protected OverlayItem createItem(int i){
		return mGeoList.get(i);
	}

	@Override
	public int size(){
		return mGeoList.size();
	}
	
	@Override
	protected boolean onTap(int position){
		// The position indexes mGeoList directly, in the order items were added. Returning true
		// marks the tap as handled.
		setFocus(mGeoList.get(position));
		
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView){
		return super.onTap(p, mapView);
	}
}
