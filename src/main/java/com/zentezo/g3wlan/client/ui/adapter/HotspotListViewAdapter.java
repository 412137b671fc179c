/*
 * Shows found hotspots as list rows, each with a rank icon, its name, its address and, when
 * enabled, its distance. The updateData methods copy the given hotspots into the adapter's own
 * list and sort them by getDistanceNum, nearest first. The two-argument form then drops every
 * entry beyond a maximum. getView reads that sorted list by position, so the first ten rows get
 * numbered icons and the rest share one generic icon. The distance, kilometer and meter strings
 * are loaded once in the constructor and combined for each row.
 */
package com.zentezo.g3wlan.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotPojo;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HotspotListViewAdapter extends BaseAdapter {
    private static final LogUtils logger = LogUtils.getLogger(HotspotListViewAdapter.class.getSimpleName());
	/**
	 * Owned by the adapter: both updateData methods clear it and addAll into it instead of keeping
	 * the caller's list, so getHotspotList returns this internal sorted copy.
	 */
	private ArrayList<HotspotPojo> mHotSpotList = new ArrayList<HotspotPojo>();
	private HotspotPojo mHotSpotModel = null;
	private RelativeLayout mRelativeLayout = null;
	private LayoutInflater mInflater = null;
	/**
	 * Resource format string with one placeholder; getView fills it with the number already joined
	 * to the kilometer or meter suffix.
	 */
	private String distance = null;
	private boolean showDistance = true;
	private String kilometer;
	private String meter;
	
	public HotspotListViewAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		distance = context.getResources().getString(R.string.distance);
		kilometer = context.getResources().getString(R.string.kilometer);
		meter = context.getResources().getString(R.string.meter);
	}

	public void setShowDistance(boolean showDistance) {
		this.showDistance = showDistance;
	}

	public ArrayList<HotspotPojo> getHotspotList() {
		return mHotSpotList;
	}
	
	@Override
	public int getCount() {
		return mHotSpotList.size();
	}

	@Override
	public Object getItem(int position) {
		return mHotSpotList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so every field below must be set again for each position
		// or it would keep the previous hotspot's values.
		if (convertView == null)
			mRelativeLayout = (RelativeLayout) mInflater.inflate(R.layout.hotspot_item, null);
		else
			mRelativeLayout = (RelativeLayout) convertView;
		TextView hotspot_name = (TextView) mRelativeLayout.findViewById(R.id.hotspot_name);
		TextView hotspot_address = (TextView) mRelativeLayout.findViewById(R.id.hotspot_address);
		TextView hotspot_radius = (TextView) mRelativeLayout.findViewById(R.id.hotspot_radius);
		ImageView imageView = (ImageView) mRelativeLayout.findViewById(R.id.location_icon);
		// Positions 0 to 9 map to numbered icons 1 to 10 in the distance-sorted order; position 10
		// and above fall to the default branch.
		switch (position) {
		case 0:
			imageView.setImageResource(R.drawable.list_number_1);
			break;
		case 1:
			imageView.setImageResource(R.drawable.list_number_2);
			break;
		case 2:
			imageView.setImageResource(R.drawable.list_number_3);
			break;
		case 3:
			imageView.setImageResource(R.drawable.list_number_4);
			break;
		case 4:
			imageView.setImageResource(R.drawable.list_number_5);
			break;
		case 5:
			imageView.setImageResource(R.drawable.list_number_6);
			break;
		case 6:
			imageView.setImageResource(R.drawable.list_number_7);
			break;
		case 7:
			imageView.setImageResource(R.drawable.list_number_8);
			break;
		case 8:
			imageView.setImageResource(R.drawable.list_number_9);
			break;
		case 9:
			imageView.setImageResource(R.drawable.list_number_10);
			break;
		default:
			imageView.setImageResource(R.drawable.location_item);
			break;
		}
		mHotSpotModel = mHotSpotList.get(position);
		hotspot_name.setText(mHotSpotModel.getHotname());
		hotspot_address.setText(mHotSpotModel.getAddress());
		// Cleared first so that a recycled row whose distance is hidden or fails to parse does not
		// keep the old hotspot's distance.
		hotspot_radius.setText("");
		// A negative getDistanceNum hides the distance; the text shown comes from the separate
		// string getDistince, not from this number.
		if (showDistance && mHotSpotModel.getDistanceNum() >= 0) {
			try {
				double d = Double.valueOf(mHotSpotModel.getDistince());
				// Above 1000 the value is shown in kilometers with two decimals, for example
				// "1530" becomes "1.53" plus the kilometer suffix; 1000 or less keeps the original
				// string, so "850" is shown with the meter suffix.
				if (d > (double) 1000) {
					d = d / (double) 1000;
					DecimalFormat df = new DecimalFormat("0.00");
					hotspot_radius.setText(String.format(distance, df.format(d) + kilometer));
				} else {
					hotspot_radius.setText(String.format(distance, mHotSpotModel.getDistince() + meter));
				}
			} catch (NumberFormatException e) {
			    logger.i(e.toString());
			}
		}
		return mRelativeLayout;
	}

	public void updateData(ArrayList<HotspotPojo> mHotSpotList){
		this.mHotSpotList.clear();
		this.mHotSpotList.addAll(mHotSpotList);
		Collections.sort(this.mHotSpotList, new sortByDistance());
		notifyDataSetChanged();
	}

	
	public void clearData() {
		if (null != mHotSpotList) {
			mHotSpotList.clear();
		}
	}
	
	public void updateData(ArrayList<HotspotPojo> hotspots, int maxDistance) {
		mHotSpotList.clear();
		mHotSpotList.addAll(hotspots);
		Collections.sort(mHotSpotList, new sortByDistance());
		// The list is sorted nearest first, so the loop walks back from the farthest entry and
		// stops at the first one within range. For example, distances 100, 400, 900 with
		// maxDistance 500 remove only 900.
		for (int i = mHotSpotList.size() - 1; i >= 0; i--) {
			if (mHotSpotList.get(i).getDistanceNum() > maxDistance) {
				mHotSpotList.remove(i);
				continue;
			}
			break;
		}

		notifyDataSetChanged();
	}
	private class sortByDistance implements Comparator<HotspotPojo>{

		@Override
		public int compare(HotspotPojo lhs, HotspotPojo rhs) {
			// Gives ascending order by getDistanceNum, so the smallest distance sorts first.
			return lhs.getDistanceNum() - rhs.getDistanceNum();
		}


	}
}
