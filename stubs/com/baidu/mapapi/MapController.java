// Stand-in for the Baidu map SDK's MapController: moves and zooms its MapView at once (no animation).
package com.baidu.mapapi;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setZoom(int zoom) {
		mMapView.moveTo(mMapView.getMapCenter(), zoom);
	}

	public void zoomIn() {
		setZoom(mMapView.getZoomLevel() + 1);
	}

	public void zoomOut() {
		setZoom(mMapView.getZoomLevel() - 1);
	}

	/** Takes the closest zoom at which both spans (micro-degrees) fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (latSpanE6 > mMapView.getHeight() * Projection.scale(zoom)
				|| lonSpanE6 > mMapView.getWidth() * Projection.scale(zoom))) {
			zoom--;
		}
		setZoom(zoom);
	}
}
