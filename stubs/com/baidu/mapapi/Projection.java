// Stand-in for the Baidu map SDK's Projection: a plain linear mapping between GeoPoints and the map
// view's pixels around its centre, the scale set by the zoom level (no real map projection).
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private final int mCenterLat;
	private final int mCenterLon;
	private final double mScale;
	private final int mWidth;
	private final int mHeight;

	Projection(GeoPoint center, int zoom, int width, int height) {
		mCenterLat = center.getLatitudeE6();
		mCenterLon = center.getLongitudeE6();
		mScale = scale(zoom);
		mWidth = width;
		mHeight = height;
	}

	/** Micro-degrees per pixel at a zoom level: 360 degrees over 256 * 2^zoom pixels. */
	static double scale(int zoom) {
		return 360e6 / (256.0 * (1 << zoom));
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = mWidth / 2 + (int) Math.round((point.getLongitudeE6() - mCenterLon) / mScale);
		out.y = mHeight / 2 - (int) Math.round((point.getLatitudeE6() - mCenterLat) / mScale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint(mCenterLat - (int) Math.round((y - mHeight / 2) * mScale),
				mCenterLon + (int) Math.round((x - mWidth / 2) * mScale));
	}
}
