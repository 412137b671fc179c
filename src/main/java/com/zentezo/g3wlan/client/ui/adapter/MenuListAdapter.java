/*
 * Feeds a menu list in which each MenuInfo becomes a row with a name, an icon, an optional "new"
 * marker and a background, and each null entry becomes a divider. getItemViewType decides the row
 * kind from whether getItem returns null. getView inflates the matching layout only when no
 * recycled view is passed in. Together with getViewTypeCount, this keeps the list from handing a
 * divider view to a content row.
 */
package com.zentezo.g3wlan.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.MenuInfo;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<MenuInfo> mMenuList = new ArrayList<MenuInfo>();
	
	private static final int ITEM_VIEW_TYPE_SEPERATOR = 0;
	private static final int ITEM_VIEW_TYPE_CONTENT = ITEM_VIEW_TYPE_SEPERATOR + 1;
	private static final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_CONTENT + 1;
	
	
	public MenuListAdapter(Context context) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the given list itself, not a copy, and does not call notifyDataSetChanged, so a list
	 * already on screen refreshes only when the caller notifies it.
	 */
	public void setDataSource(ArrayList<MenuInfo> data) {
		this.mMenuList = data;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup root) {
		
		
		// The recycled convertView always has the same view type as this position, because
		// getViewTypeCount reports two types; that is why it can be reused without checking which
		// layout it came from.
		switch (getItemViewType(pos)) {
		case ITEM_VIEW_TYPE_CONTENT:
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.menu_list_item, null);
			} 
			
			MenuInfo item = getItem(pos);
			
			TextView txtView = (TextView) convertView.findViewById(R.id.textViewMenuName);
			txtView.setText(item.name);
			
			ImageView imgView = (ImageView) convertView.findViewById(R.id.imageViewMenuIcon);
			imgView.setImageResource(item.iconResId);
			
			ImageView newIconView = (ImageView) convertView.findViewById(R.id.imageViewNewIcon);
			if (item.isNew) {
				newIconView.setVisibility(View.VISIBLE);
			} else {
				newIconView.setVisibility(View.GONE);
			}
			
			View view = convertView.findViewById(R.id.contentViewGroup);
			view.setBackgroundResource(item.bgResId);
			
			break;
			
		case ITEM_VIEW_TYPE_SEPERATOR:
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.menu_list_divider, null);
			} 
			
			break;
			
		default:
			break;
		}
		
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		return mMenuList.size();
	}

	@Override
	public MenuInfo getItem(int position) {
		// Returns null for an empty list, and also for null entries, which the adapter treats as
		// separators.
		return mMenuList.isEmpty()? null : mMenuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		
		return ITEM_VIEW_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		// A null item, meaning a null entry in the data, is the only thing that marks a divider
		// row.
		return getItem(position) == null? ITEM_VIEW_TYPE_SEPERATOR : ITEM_VIEW_TYPE_CONTENT;
	}

}
