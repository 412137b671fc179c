package com.zentezo.g3wlan.client.wifimanager;

import java.util.List;

/**
 * Notified with the whole access point list after each refresh.
 */
public interface AccessPointsChangedListener {
	/**
	 * Called when the access point list is updated.
	 */
	void onAccessPointsUpdate(List<AccessPoint> apList, boolean updateBound);
}
