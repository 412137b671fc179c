/*
 * Backs a city picker with a letter index. updateData sorts cities by pinyin, inserts a header
 * item before each group that shares a first pinyin character, and builds alphaIndexer, which maps
 * index characters to list positions. getPositionForSection answers from that map. Header items
 * carry a non-empty TAG, are drawn in uppercase and cannot be selected, while city items show
 * cityName.
 */
package com.zentezo.g3wlan.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.CityItem;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class HotspotCityListAdapter extends BaseAdapter implements SectionIndexer {
    
    private static final LogUtils logger = LogUtils.getLogger(HotspotCityListAdapter.class.getSimpleName());

	private LayoutInflater mInflater = null;
	private Context mContext = null;
	private RelativeLayout mRelativeLayout = null;
	
	private ArrayList<CityItem> mCityList;
	
	/**
	 * Index characters in order: '!' for the top, '@' for the group whose header shows
	 * R.string.remen_city, A to Z, and '#' for the end. updateIndex depends on 'A' being at index
	 * 2.
	 */
	private char[] key;
	private HashMap<String, Integer> alphaIndexer;
	public HotspotCityListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mCityList = new ArrayList<CityItem>();

		key = new char[] { '!', '@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
				'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
				'U', 'V', 'W', 'X', 'Y','Z', '#' };
		
	}

	public int getCount() {
		return mCityList.size();
	}

	public boolean isEnabled(int position) {
		// Items with an empty TAG are cities and can be clicked; header items are disabled.
		if (mCityList.get(position).TAG.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object getItem(int position) {		
		return mCityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mRelativeLayout = (RelativeLayout) mInflater.inflate(R.layout.hotspot_city_item, null);
		} else {
			mRelativeLayout = (RelativeLayout) convertView;
		}
		
		TextView city_name = (TextView) mRelativeLayout.findViewById(R.id.cityname);
		TextView tagText = (TextView) mRelativeLayout.findViewById(R.id.TAG);
		
		CityItem city = mCityList.get(position);
		
		// A city name takes precedence; only an item with an empty name and a non-empty TAG is
		// drawn as a header. An item with both empty keeps whatever visibility the recycled row
		// had.
		if (city.cityName.length() > 0) {
			city_name.setText(city.cityName);
			city_name.setVisibility(View.VISIBLE);
			tagText.setVisibility(View.GONE);
		} else if (city.TAG.length() > 0){
			city_name.setVisibility(View.GONE);
			tagText.setText(city.TAG.toUpperCase());
			tagText.setVisibility(View.VISIBLE);
		}
		

		return mRelativeLayout;
	}
	
	public void updateData(ArrayList<CityItem> cityList ){
		// The caller's list is copied, so later changes to it show only when updateData runs
		// again.
		mCityList.clear();
		
		mCityList.addAll(cityList);
		
		// Sorting has to come first, because the header pass assumes that equal first characters
		// are adjacent.
		Collections.sort(mCityList, new sortByPinyin());  
		
		// Insert a tag item before each group of cities sharing a first letter
		String tag = "";
		for (int i = 0; i < mCityList.size(); i++) {	
			if (mCityList.get(i).cityNamePinyin.substring(0, 1).compareTo(tag) != 0 ) {
				tag = mCityList.get(i).cityNamePinyin.substring(0, 1);
				CityItem tagItem = new CityItem();
				tagItem.TAG = tag;
				// The '@' group's header shows the R.string.remen_city text instead of the
				// character.
				if (tag.compareTo("@") == 0) {
					tagItem.TAG = mContext.getString(R.string.remen_city);
				} 				
				// Inserting at i pushes the city to i + 1. The extra step plus the loop's own step
				// land on the next city, so header items are never compared. For example, sorted
				// pinyin {"baoding", "beijing", "chengdu"} becomes b, baoding, beijing, c,
				// chengdu.
				mCityList.add(i, tagItem);
				i++;
			}		
		} 
		
		alphaIndexer = new HashMap<String, Integer>();
		
		int size = mCityList.size();
		String s = String.valueOf('?');
		// These two seed calls set every key from '@' onward to position 0 before the real entries
		// are added.
		updateIndex(s, 0);
		  s = String.valueOf('@');
		updateIndex(s, 0);
		for (int x = 0; x < size; x++) {
			CityItem gc = mCityList.get(x);
			// Each call sets every key after ch to x, and later calls overwrite earlier ones. A
			// key therefore ends at the last position whose first character sorts before it. Items
			// with a null or empty pinyin are skipped.
			if (gc.cityNamePinyin == null || gc.cityNamePinyin.length() < 1)
				continue;
			String ch = gc.cityNamePinyin.substring(0, 1);
			ch = ch.toUpperCase();
			
			updateIndex(ch, x);

		}
		
		
		notifyDataSetChanged();
	}
	
	private void updateIndex(String s, int x){
		char ch = (s.charAt(0));
		// ch - 64 + 2 is the index in key just after ch; for 'A' (65) it is 3, so updating starts
		// at 'B'.
		for (int i = (ch - 64 + 2); i < key.length; i++) {
			alphaIndexer.put(String.valueOf(key[i]), x);
		}
		// '!' and '#' are reset on every call, so they stay at the top and at the current list
		// size.
		alphaIndexer.put("!", 0);
		alphaIndexer.put("#", mCityList.size());
	}
	
	public void clearData(){
		if (mCityList != null) {
			mCityList.clear();
		}
	}
	
	private class sortByPinyin implements Comparator<CityItem>{
        
	    @Override  
	    public int compare(CityItem lhs, CityItem rhs) {			     
	        // Plain String.compareTo on the pinyin, so '@' (64) and uppercase letters sort before
	        // lowercase ones.
	        return lhs.cityNamePinyin.compareTo(rhs.cityNamePinyin);  
	    }  
	  
	}

	public int getPositionForSection(int section) {
		int ret = 0;
		// section is compared as a character code; '!' and '#' are answered without the map.
		if (section == '!') {
			ret = 0;
		} else if (section == '#') {
			ret = mCityList.size();
		} else {
			char ch = (char) section;
			String key = String.valueOf(ch);
			logger.d("key:" + key);
			ret = alphaIndexer.get(key);
			// Positions outside the list fall back to the top.
			if (ret < 0 || ret >= mCityList.size()) {
				ret = 0;
			}
		}
		return ret;
	}
	
	public int getSectionForPosition(int position) {
		return 0;
	}

	public Object[] getSections() {
		return null;
	}
}
