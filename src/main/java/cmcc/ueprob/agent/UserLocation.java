/*
 * Reads the device's last known location, asking GPS before the network provider, and gives null
 * when neither has a fix or access fails.
 */
package cmcc.ueprob.agent;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 用户位置：取系统最近一次已知位置，没有时为null
 */
public class UserLocation {
	private final Context context;

	public UserLocation(Context context) {
		this.context = context;
	}

	public Location GetLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return null;
		try {
			// A GPS fix wins whenever both providers have one.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null)
					return loc;
			}
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		}
		// Also reached after a missing permission or an unknown provider.
		return null;
	}
}
