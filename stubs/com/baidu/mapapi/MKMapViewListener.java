// Stand-in for the Baidu map SDK's MKMapViewListener: told when the map's centre or zoom has changed.
package com.baidu.mapapi;

public interface MKMapViewListener {
	void onMapMoveFinish();
}
