/*
 * Shows hotspots as tappable markers on a Baidu map. addHotspotList merges the previous and latest
 * hotspot batches, randomly trims them to at most 100, and turns each into an OverlayItem through
 * addPoint, while createItem and size expose mGeoList to the base overlay. Tapping a marker fills
 * and places the popup view held statically by HotspotMapActivity, pans the map, and posts
 * MAP_CLICK_HOTSPOT to the handler. mGeoList and hotspotList share indices, and onTap(int) relies
 * on that to look up the tapped hotspot's details.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotPojo;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 自定义控件
 *
 *
 */
class HotspotItemOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * map上显示的热点点列表
	 */
	private ArrayList<HotspotPojo> hotspotList = new ArrayList<HotspotPojo>();
	/**
	 * 存放前一批热点列表
	 */
	private ArrayList<HotspotPojo> hotspotList1 = new ArrayList<HotspotPojo>();
	/**
	 * 存放后一批热点列表
	 */
	private ArrayList<HotspotPojo> hotspotList2 = new ArrayList<HotspotPojo>();
	/**
	 * Items handed to the base overlay. Entry i is built from hotspotList entry i, so both lists
	 * must be rebuilt together.
	 */
	public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();

	private Context mContext;
	/**
	 * 默认显示的图标
	 */
	private Drawable mDefaultMarker;

	private Handler mHandler;

	/**
	 * Static, so it is shared by every overlay instance. onTap(GeoPoint, MapView) sets it to
	 * whether the popup was showing before that tap hid it, and onTap(int) then ignores a marker
	 * tap that only closes the popup.
	 */
	private static boolean isPopViewVisiable = false;

	public HotspotItemOverlay(Drawable icon, Context context, Handler handler) {
		super(HotspotItemOverlay.boundCenterBottom(icon));
		mContext = context;
		mHandler = handler;
		mDefaultMarker = icon;

		populate(); // createItem(int) is called for each item in OverlayItems

	}
	
	private List<Drawable> mDrawableList = null;
	
	public void setDrawableList(List<Drawable> drawableList)
	{
		mDrawableList = drawableList;
	}

	private void addPoint(String lati, String longi, String title,
			String snippet) {
		// A non-numeric string makes parseDouble throw NumberFormatException, which aborts the
		// rest of addHotspotList. Values become integer microdegrees truncated toward zero, so
		// "39.915" becomes 39915000.
		double d1 = Double.parseDouble(lati);
		double d2 = Double.parseDouble(longi);

		/**
		 * 这里需要将double转换成int型数值进行处理，所以设定d1*1e6 d2*1e6
		 */
		GeoPoint p1 = new GeoPoint((int) (d1 * 1e6), (int) (d2 * 1e6));

		OverlayItem item1 = new OverlayItem(p1, title, snippet);
		mGeoList.add(item1);
		
		// The k-th added item takes drawable k-1 from the custom list. Once there are more items
		// than drawables, the remaining items keep the constructor's default marker.
		if (mDrawableList != null)
		{
			if(mGeoList.size() <= mDrawableList.size())
			{
				item1.setMarker(mDrawableList.get(mGeoList.size()-1));
				boundCenterBottom(mDrawableList.get(mGeoList.size()-1));
			}
		}
		populate();
	}

	/**
	 * Keeps a two-batch window: the previous call's batch moves to hotspotList1, the new one goes
	 * to hotspotList2, and the map shows both. A new batch larger than 500 drops the previous one.
	 * For example, 30 then 40 hotspots give 70 candidates, but 30 then 600 give only the 600.
	 */
	public void addHotspotList(ArrayList<HotspotPojo> hotspotList) {
		hotspotList1.clear();
		if(hotspotList.size()>500){
			hotspotList2.clear();
		}
		hotspotList1.addAll(hotspotList2);
		hotspotList2.clear();
		hotspotList2.addAll(hotspotList);

		this.hotspotList.clear();
		this.hotspotList.addAll(hotspotList1);
		this.hotspotList.addAll(hotspotList2);

		mGeoList.clear();

		// Above 200 candidates, 100 are drawn one at a time without replacement. From 101 to 200,
		// random entries are removed until 100 remain, so 150 loses 50. The abs of the remainder
		// always lies in 0..size-1.
		int maxCount = 100;
		if (this.hotspotList.size() > maxCount) {
			Random random = new Random();

			if (this.hotspotList.size() - maxCount > maxCount) {
				ArrayList<HotspotPojo> tmpList = new ArrayList<HotspotPojo>();
				for (int i = 0; i < maxCount; i++) {
					int n = Math.abs(random.nextInt()
							% this.hotspotList.size());
					tmpList.add(this.hotspotList.get(n));
					this.hotspotList.remove(n);
				}

				this.hotspotList.clear();
				this.hotspotList = tmpList;
			} else {
				while (this.hotspotList.size() > maxCount) {
					int n = Math.abs(random.nextInt()
							% this.hotspotList.size());
					this.hotspotList.remove(n);
				}

			}

		}
		
		// Markers are added in hotspotList order, which keeps the index match that onTap(int)
		// depends on.
		for (int i = 0; i < this.hotspotList.size(); i++) {
			HotspotPojo tmp = this.hotspotList.get(i);
			addPoint(tmp.getLatitude(), tmp.getLongitude(), tmp.getHotname(),
					tmp.getAddress());
		}
	}

	public void clear() {
		mGeoList.clear();
		hotspotList.clear();
		hotspotList1.clear();
		hotspotList2.clear();
	}

	public void updateOverlay() {
		populate();
	}

	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapView,
			boolean shadow) {
		super.draw(canvas, mapView, shadow);
		HotspotItemOverlay.boundCenterBottom(mDefaultMarker);

	}

	@Override
	protected OverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	@Override
	public int size() {
		return (mGeoList.size());
	}

	/**
	 * Rejects out-of-range indices, and consumes the tap without showing anything if the popup was
	 * visible before this tap.
	 */
	protected boolean onTap(int index) {
		if (index < 0 || index >= mGeoList.size()) {
			return false;
		}

		if (isPopViewVisiable) {
			return true;
		}

		setFocus(mGeoList.get(index));
		MapController mapController = HotspotMapActivity.mMapView
				.getController();

		GeoPoint pt = mGeoList.get(index).getPoint();

		Point pt2 = new Point();
		Point pt3 = new Point();

		Projection projection = HotspotMapActivity.mMapView.getProjection();
		projection.toPixels(pt, pt3);

		// Lifts the popup anchor by the marker height minus 3 pixels, so the popup sits above the
		// icon rather than over it.
		if (mDefaultMarker != null) {
			pt3.y -= mDefaultMarker.getIntrinsicHeight() - 3;
		}

		GeoPoint pt4 = projection.fromPixels(pt3.x, pt3.y);
		HotspotMapActivity.mMapView.updateViewLayout(HotspotMapActivity.mPopView,
				new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, pt4,
						MapView.LayoutParams.BOTTOM_CENTER));
		HotspotMapActivity.mPopView.setVisibility(View.VISIBLE);
		TextView popText = (TextView) HotspotMapActivity.mPopView
				.findViewById(R.id.hotspot_poptext);
		popText.setText(hotspotList.get(index).getHotname());

		TextView addressText = (TextView) HotspotMapActivity.mPopView
				.findViewById(R.id.hotspot_pop_address);
		TextView coverareaText = (TextView) HotspotMapActivity.mPopView
				.findViewById(R.id.hotspot_pop_coverarea);

		addressText.setText(mContext.getResources().getString(
				R.string.hot_address)
				+ hotspotList.get(index).getAddress());
		coverareaText.setText(mContext.getResources().getString(
				R.string.hot_coverarea)
				+ hotspotList.get(index).getCoverarea());

		int w1 = HotspotMapActivity.mPopView.getWidth();
		int w2 = HotspotMapActivity.mMapView.getWidth();

		if (w1 > w2) {
			popText.setMaxWidth(w2 - 20);
			addressText.setMaxWidth(w2 - 20);
			coverareaText.setMaxWidth(w2 - 20);
		}

		int h1 = HotspotMapActivity.mPopView.getHeight();

		projection.toPixels(pt, pt2);
		// Centers the map half a popup height above the marker. A 200-pixel-high popup moves the
		// center up 100 pixels, keeping both the marker and the popup in view.
		pt2.y -= h1 / 2;
		GeoPoint mcenter = projection.fromPixels(pt2.x, pt2.y);

		mapController.animateTo(mcenter);
		HotspotMapActivity.mMapView.invalidate();

		Message msg = mHandler.obtainMessage(HotspotMapActivity.MAP_CLICK_HOTSPOT, index, index);
		mHandler.sendMessage(msg);

		return true;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		if (HotspotMapActivity.mPopView.getVisibility() == View.VISIBLE) {
			isPopViewVisiable = true;
		} else {
			isPopViewVisiable = false;
		}
		HotspotMapActivity.mPopView.setVisibility(View.GONE);
		return super.onTap(point, mapView);
	}

}
