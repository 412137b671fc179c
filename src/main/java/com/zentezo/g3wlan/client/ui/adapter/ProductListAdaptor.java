/*
 * Lists product packages as single-choice rows, with a radio image showing the chosen one. The
 * selection is kept as both a position (currItemPosition) and a product id (id). getView marks the
 * row whose product id matches the stored id. Every radio image that getView inflates is
 * remembered in radioButtonList, so clicks can reset them all before marking the chosen one. A row
 * click, or onItemClick, updates both the position and the id, and getSelectedItem reads the item
 * at the stored position.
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
import com.zentezo.g3wlan.client.beans.PkgInfo;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdaptor extends BaseAdapter {
	private Context mContext = null;
	private List<PkgInfo> mProdList = new ArrayList<PkgInfo>();
	/**
	 * Id of the selected product; getView compares each row's product id against it, so the mark
	 * follows the product rather than the row view.
	 */
	private int id;
	private ArrayList<View> radioButtonList = new ArrayList<View>();
	private int currItemPosition = 0;
	private boolean isEnabled = true;

	public ProductListAdaptor(Context mContext, List<PkgInfo> list) {
		this.mContext = mContext;
		this.mProdList = list;
	}

	/**
	 * Replaces the list and selects the first item; on an empty list setSelectPosition ignores 0,
	 * and the old id and position stay.
	 */
	public void setProductListAdatpor(List<PkgInfo> list) {
		mProdList = list;
		setSelectPosition(0);
	}
	
	public void setSelectPosition(int position) {
		// Positions outside 0..getCount()-1 are ignored; a null item still moves the position but
		// keeps the previous id.
		if (position >= 0 && position <= getCount() - 1) {
			PkgInfo prod = mProdList.get(position);
			if (prod != null) {
				id = prod.getId();
			}
			currItemPosition = position;
		}
	}

	@Override
	public int getCount() {
		return mProdList.size();
	}

	public PkgInfo getSelectedItem() {
		return this.getItem(currItemPosition);
	}

	@Override
	public PkgInfo getItem(int position) {
		PkgInfo info = null;
		// An out-of-range position, or any other failure reading the list, yields null instead of
		// an exception; getSelectedItem relies on this.
		try {
			info = mProdList.get(position);
		} catch (Exception e) {
		}
		return info;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void onItemClick(View contentView) {

		View radio_Btn = contentView.findViewById(R.id.radio_order);

		// Compares each tracked radio with the clicked row's radio: all others show unchecked, and
		// the match shows checked and takes its position from the tag set in getView.
		for (int i = 0; i < radioButtonList.size(); i++) {
			ImageView radio = (ImageView) radioButtonList.get(i);
			if (!radio_Btn.equals(radio)) {
				radio.setImageResource(R.drawable.ic_radio_false);
			} else {
				radio.setImageResource(R.drawable.ic_radio_true);
				// the radio tag holds the item position set in getView
				currItemPosition = (Integer) radio.getTag();
				PkgInfo prod = getItem(currItemPosition);
				id = prod.getId();
			}
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PkgInfo pkgInfo = getItem(position);
		// A view whose id is the ordertitle layout id is not reused; new rows get the
		// product_list_item layout id as their view id, which marks them as reusable here.
		if (convertView == null || convertView.getId() == R.layout.ordertitle) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.product_list_item, null);
			convertView.setId(R.layout.product_list_item);
			final View radio_Btn = convertView.findViewById(R.id.radio_order);
			// Recorded only when a row is inflated, since recycled rows already have their radio
			// in the list; clearRadio and onItemClick reset every radio in it.
			radioButtonList.add(radio_Btn);
		}
		convertView.setEnabled(isEnabled);
		final TextView nameView = (TextView) convertView.findViewById(R.id.name);
		final TextView desc = (TextView) convertView.findViewById(R.id.desc);
		nameView.setText(pkgInfo.getName());
		desc.setText(pkgInfo.getSummary());
		nameView.setEnabled(isEnabled);
		desc.setEnabled(isEnabled);
		final ImageView radio = (ImageView) convertView.findViewById(R.id.radio_order);
		// The checked state comes from the stored id, so after scrolling a recycled row shows
		// checked only if it now holds the selected product.
		if (id == pkgInfo.getId()) {
			nameView.setEnabled(true);
			desc.setEnabled(true);
			radio.setImageResource(R.drawable.ic_radio_true);
		} else {
			radio.setImageResource(R.drawable.ic_radio_false);
		}
		// The tag is updated on every bind, so a recycled radio reports its current position when
		// clicked.
		radio.setTag(position);
		// The listener captures this bind's radio and pkgInfo, and is replaced on each rebind so a
		// recycled row selects its current product.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clearRadio();
				radio.setImageResource(R.drawable.ic_radio_true);
				id = pkgInfo.getId();
				currItemPosition = (Integer) radio.getTag();
			}
		});
		
		return convertView;
	}

	private void clearRadio() {
		for (int i = 0; i < radioButtonList.size(); i++) {
			ImageView radio = (ImageView) radioButtonList.get(i);
			radio.setImageResource(R.drawable.ic_radio_false);
		}
	}

}
