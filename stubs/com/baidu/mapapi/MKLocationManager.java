// Stand-in for the Baidu map SDK's MKLocationManager: takes fixes from android.location.LocationManager
// (GPS and network providers) and hands them on to its listeners on the main looper.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MKLocationManager {
	private final LocationManager mManager;
	private boolean mGps;
	private boolean mNetwork;
	private long mMinTime;
	private float mMinDistance;
	private final Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** 0 is GPS, 1 is network. */
	public void enableProvider(int provider) {
		if (provider == 0) {
			mGps = true;
		} else if (provider == 1) {
			mNetwork = true;
		}
	}

	public void setNotifyInternal(int seconds, int metres) {
		mMinTime = seconds * 1000L;
		mMinDistance = metres;
	}

	public void requestLocationUpdates(final LocationListener listener) {
		removeUpdates(listener);
		android.location.LocationListener l = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		mListeners.put(listener, l);
		if (mGps) {
			request(LocationManager.GPS_PROVIDER, l);
		}
		if (mNetwork) {
			request(LocationManager.NETWORK_PROVIDER, l);
		}
	}

	private void request(String provider, android.location.LocationListener l) {
		if (mManager != null && mManager.getAllProviders().contains(provider)) {
			mManager.requestLocationUpdates(provider, mMinTime, mMinDistance, l, Looper.getMainLooper());
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener l = mListeners.remove(listener);
		if (l != null && mManager != null) {
			mManager.removeUpdates(l);
		}
	}
}
