/*
 * Single-method callback interface through which an AccessPoint is handed to a listener.
 */
package com.zentezo.g3wlan.client.wifimanager;

public interface APnetworkStateListener 
{
	void onAPnetworkStateChanged(AccessPoint activeAp);
}
