/*
 * A process-wide singleton gathers a position from every enabled location provider.
 * requestLocation first publishes the newest last known fix, then registers mListener on each
 * provider. The first fresh fix or the 30 s timeout, whichever comes first, calls stop, which
 * clears mLocating and unregisters everything. mLocating keeps a second request from registering
 * again while one is running. The fix is a volatile field that is replaced whole, so
 * getLocationInfo can be read from any thread.
 */
package com.zentezo.g3wlan.client.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zentezo.g3wlan.client.G3WlanApplication;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.util.List;

/**
 * The app's position for the update check, from the platform's location providers. A request
 * takes the newest last known fix at once, then listens for a fresh one for up to 30 s.
 */
public class LocationManager {

	private static final LogUtils logger = LogUtils.getLogger(LocationManager.class.getSimpleName());

	private static final long LOCATE_TIMEOUT = 30000L;

	private static LocationManager mInstance;

	private android.location.LocationManager mManager;

	/**
	 * This handler is bound to the main looper, like the listener registrations, so the timeout
	 * and the location callbacks run on the same thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private volatile LocationInfo mLocationInfo;

	private volatile boolean mLocating = false;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setLocation(location);
			stop();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			logger.d("location timeout");
			stop();
		}
	};

	public static synchronized LocationManager getInstance() {
		if (mInstance == null) {
			mInstance = new LocationManager();
		}
		return mInstance;
	}

	private LocationManager() {
		// Without an application instance mManager stays null and every request returns at once.
		Context context = G3WlanApplication.getInstance();
		if (context != null) {
			mManager = (android.location.LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}
	}

	public synchronized void requestLocation() {
		if (mManager == null || mLocating) {
			return;
		}
		try {
			List<String> providers = mManager.getProviders(true);
			Location last = null;
			for (String provider : providers) {
				Location location = mManager.getLastKnownLocation(provider);
				// The newest fix by time wins: a network fix from 10 s ago beats a GPS fix from 5
				// min ago.
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			if (last != null) {
				setLocation(last);
			}
			// With no enabled provider nothing is registered and mLocating stays false, so a later
			// call can try again.
			if (!providers.isEmpty()) {
				mLocating = true;
				for (String provider : providers) {
					mManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
				}
				mHandler.postDelayed(mTimeout, LOCATE_TIMEOUT);
			}
		} catch (Exception e) {
			// SecurityException without a location permission.
			logger.e("request location failed", e);
			stop();
		}
	}

	public boolean isLocating() {
		return mLocating;
	}

	/** The last fix, or null until one arrives. */
	public LocationInfo getLocationInfo() {
		return mLocationInfo;
	}

	private void setLocation(Location location) {
		mLocationInfo = new LocationInfo(location.getLatitude(), location.getLongitude());
	}

	/**
	 * The listener, the timeout and the failure path all call this; removeUpdates also drops the
	 * registrations on providers that never answered.
	 */
	private synchronized void stop() {
		mLocating = false;
		mHandler.removeCallbacks(mTimeout);
		try {
			mManager.removeUpdates(mListener);
		} catch (Exception e) {
			logger.e("remove location updates failed", e);
		}
	}
}
