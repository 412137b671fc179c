/*
 * Holds an array of keywords and shows each one as a text row; updateData and clearData replace
 * the array and tell the list to redraw.
 */
package com.zentezo.g3wlan.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The keywords searched before, one text row each; getItem gives the keyword.
 */
public class HotspotSearchHistoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] mKeywords = new String[0];

	public HotspotSearchHistoryAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void updateData(String[] keywords) {
		// Null becomes an empty array, so getCount and getView never see null.
		mKeywords = keywords != null ? keywords : new String[0];
		notifyDataSetChanged();
	}

	public void clearData() {
		mKeywords = new String[0];
		notifyDataSetChanged();
	}

	public int getCount() {
		return mKeywords.length;
	}

	public Object getItem(int position) {
		return mKeywords[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root of simple_list_item_1 is a TextView, which makes the cast below hold; a
			// recycled row skips inflation.
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(mKeywords[position]);
		return convertView;
	}
}
