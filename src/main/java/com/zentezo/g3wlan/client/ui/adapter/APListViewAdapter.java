/*
 * Feeds a list of AccessPoint objects into rows that show a lock icon, signal level, SSID and a
 * state summary. AutoListAdapter's getView calls getItemView here. Paging requests are ignored,
 * and refresh requests are forwarded to an optional OnRequestRefreshListener. Each row keeps a
 * Holder in its view tag, so a recycled row skips the findViewById lookups.
 */
package com.zentezo.g3wlan.client.ui.adapter;

import android.content.Context;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;

import java.util.ArrayList;
import java.util.List;

public class APListViewAdapter extends AutoListAdapter {
    
    /**
     * Holds the list passed to setDataSource; may be null, which getCount and getItem treat as
     * empty.
     */
    private List<AccessPoint> mAccessPoints;
    private LayoutInflater mInflater;
    private Context mContext;
    private OnRequestRefreshListener mRequestRefreshListener;
    
    public APListViewAdapter(Context context) {
        super();
        mContext = context;
        mAccessPoints = new ArrayList<AccessPoint>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDataSource(List<AccessPoint> datas) {
        // Stores the caller's list itself. Nothing here calls notifyDataSetChanged, so the caller
        // triggers the redraw.
        mAccessPoints = datas;
    }

    @Override
    public int getCount() {
        return mAccessPoints == null ? 0 : mAccessPoints.size();
    }

    @Override
    public AccessPoint getItem(int position) {
        // Returns null instead of throwing when the list is null or the index is outside it.
        return mAccessPoints != null && position > -1 && position < mAccessPoints.size() ? mAccessPoints.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position - 1;
    }

    @Override
    public void onLoadRequested(int page) {

    }

    public static abstract interface OnRequestRefreshListener {
        public void onDoRefresh();
    }

    public void setOnRequesRefreshListener(OnRequestRefreshListener l) {
        mRequestRefreshListener = l;
    }

    @Override
    protected void onRefreshRequested(boolean first) {
        if (mRequestRefreshListener != null) {
            mRequestRefreshListener.onDoRefresh();
        }
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        AccessPoint ap = getItem(position);
        if (ap == null) {
            return null;
        }
        
        View v = convertView;
        if (v == null) {
            // For a new row, the four views are looked up once, filled, and then kept in a Holder
            // tag for reuse.
            v = mInflater.inflate(R.layout.aplistview_item, null);
            ImageView security = (ImageView) v.findViewById(R.id.imgViewApLock);
            ImageView signal = (ImageView) v.findViewById(R.id.imgViewSignal);
            TextView ssid = (TextView) v.findViewById(R.id.txtViewWifiName);
            TextView summary = (TextView) v.findViewById(R.id.txtViewWifiState);
            setViewContent(ap, signal, security, ssid, summary);
            
            v.setTag(new Holder(signal, security, ssid, summary));
        } else {
            // A recycled view may come without a holder tag
            Holder viewHolder = (Holder) v.getTag();
            if (viewHolder != null) {
                setViewContent(ap,viewHolder.signal,viewHolder.security, viewHolder.ssid, viewHolder.summary);
            }
        }
        
        return v;
    }
    
    private void setViewContent(AccessPoint ap, ImageView signal, ImageView security, TextView ssid, TextView summary) {
        // Secured access points show a lock; open ones have the image cleared, which also resets a
        // recycled row.
        if (!ap.isOpen()) {
            security.setImageResource(R.drawable.icon_lock);
        } else {
            security.setImageBitmap(null);
        }
        
        // The signal drawable is set again on each call, so a recycled row whose image was cleared
        // for level -1 gets it back. A level of -1 leaves no signal icon, and any other level
        // selects that level of the drawable.
        signal.setImageResource(R.drawable.wifi_signal);
        if (ap.getLevel() == -1 ) { 
            signal.setImageBitmap( null); 
        }else{ 
            signal.setImageLevel( ap.getLevel()); 
        }
        ssid.setText(ap.ssid);
        summary.setText(ap.getSummary(mContext));
        
        // Only a fully CONNECTED state gets the connected color; every other state, connecting
        // included, uses the normal color.
        if (ap.getState() == NetworkInfo.DetailedState.CONNECTED) {
            summary.setTextColor(mContext.getResources().getColor(R.color.color_wifi_state_conn));
        } else {
            summary.setTextColor(mContext.getResources().getColor(R.color.color_wifi_state));
        }
    }

    private static final class Holder {
        ImageView signal;
        TextView ssid;
        TextView summary;
        ImageView security;

        public Holder(ImageView signal, ImageView security, TextView ssid, TextView summary ) {
            this.signal = signal;
            this.ssid = ssid;
            this.summary = summary;
            this.security = security;
        }
    }
}
