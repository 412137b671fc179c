// Stand-in for the Baidu map SDK's MKGeneralListener: engine state callbacks (the stand-in never calls them).
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
