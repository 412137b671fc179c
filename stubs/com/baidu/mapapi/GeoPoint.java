// Stand-in for the Baidu map SDK's GeoPoint: a latitude/longitude pair in micro-degrees.
package com.baidu.mapapi;

public class GeoPoint {
	private int mLat;
	private int mLon;

	public GeoPoint(int latE6, int lonE6) {
		mLat = latE6;
		mLon = lonE6;
	}

	public int getLatitudeE6() {
		return mLat;
	}

	public int getLongitudeE6() {
		return mLon;
	}

	public void setLatitudeE6(int latE6) {
		mLat = latE6;
	}

	public void setLongitudeE6(int lonE6) {
		mLon = lonE6;
	}
}
