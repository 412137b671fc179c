// Stand-in for the Baidu map SDK's MKSearch: there is no geocoding service behind it, so every
// reverse geocoding answers "no result" (null, nonzero error) on the main looper.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

public class MKSearch {
	private MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	public int reverseGeocode(GeoPoint point) {
		final MKSearchListener listener = mListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onGetAddrResult(null, 100);
				}
			});
		}
		return 0;
	}
}
