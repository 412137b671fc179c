/*
 * Tests the map of the Beijing search. setUp runs searchAroundMe, presses the map button and waits
 * until HotspotMapActivity is on top. Overlays are read by index: 0 holds the numbered hotspots, 1
 * the others, and 2 the user's position. The tests cover the markers, a tap on a marker, the zoom
 * buttons, and the searches that follow a move of the map or a new fix. at and e6 turn coordinates
 * into microdegree text so points compare as strings.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotMapOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** HotspotMapActivity from HotspotActivity's map button, after a search around me. */
@RunWith(AppTestRunner.class)
public class HotspotMapActivityTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		HotspotActivityTest.searchAroundMe(host);
		host.top().findViewById(R.id.btn_show_map).performClick();
		host.run(2500); // the markers come after 1 s, and a move searches again only 1 s after the last
		assertEquals("HotspotMapActivity", host.top().getClass().getSimpleName());
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private MapView map() {
		return (MapView) host.top().findViewById(R.id.map_View);
	}

	/** The numbered hotspots, the other hotspots, my position. */
	private HotspotItemOverlay numbered() {
		return (HotspotItemOverlay) map().getOverlays().get(0);
	}

	private HotspotItemOverlay others() {
		return (HotspotItemOverlay) map().getOverlays().get(1);
	}

	private HotspotMapOverlay me() {
		return (HotspotMapOverlay) map().getOverlays().get(2);
	}

	/**
	 * Scales degrees by 1e6 and cuts the result toward zero with the int cast, the unit GeoPoint
	 * takes.
	 */
	private static GeoPoint at(double lat, double lon) {
		return new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
	}

	/**
	 * Gives "lat,lon" in microdegrees, so a failed assertion shows both numbers of each point.
	 */
	private static String e6(GeoPoint p) {
		return p.getLatitudeE6() + "," + p.getLongitudeE6();
	}

	@Test
	public void showsTheFirstTenNumberedTheOthersAndMe() throws Exception {
		// Of eleven hits, the ten nearest get numbered markers and the eleventh goes to the others
		// overlay.
		assertEquals(10, numbered().size());
		int[] numbers = { R.drawable.hotspot_number_1, R.drawable.hotspot_number_2, R.drawable.hotspot_number_3,
				R.drawable.hotspot_number_4, R.drawable.hotspot_number_5, R.drawable.hotspot_number_6,
				R.drawable.hotspot_number_7, R.drawable.hotspot_number_8, R.drawable.hotspot_number_9,
				R.drawable.hotspot_number_10 };
		for (int i = 0; i < 10; i++) {
			// The marker drawable sits in the overlay item's private field mMarker, read by
			// reflection; the drawable must come from hotspot_number_(i+1).
			Drawable marker = ReflectionHelpers.getField(numbered().mGeoList.get(i), "mMarker");
			assertEquals("marker " + (i + 1), numbers[i], shadowOf(marker).getCreatedFromResId());
		}
		assertEquals(e6(at(39.9080, 116.4010)), e6(numbered().mGeoList.get(0).getPoint())); // the nearest
		assertEquals(1, others().size());
		assertEquals(e6(at(39.9240, 116.4340)), e6(others().mGeoList.get(0).getPoint())); // the 11th
		assertEquals(1, me().size());
		assertEquals(e6(at(HotspotActivityTest.LAT, HotspotActivityTest.LON)), e6(me().mGeoList.get(0).getPoint()));
		assertEquals(e6(at(HotspotActivityTest.LAT, HotspotActivityTest.LON)), e6(map().getMapCenter()));
	}

	@Test
	public void aTapOnAMarkerShowsItsNameAddressAndCoverage() throws Exception {
		Point p = map().getProjection().toPixels(numbered().mGeoList.get(1).getPoint(), null);
		// A down and an up at the same spot make one tap, 5 pixels above the projected point of
		// the second hotspot.
		map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		host.run(500);
		String screen = host.screen();
		assertTrue(screen, screen.contains("王府井大街\n  地址：北京市东城区王府井大街138号\n  覆盖范围：200"));
	}

	@Test
	public void zoomsInAndOutWithinTheMapsLimits() throws Exception {
		// The zoom starts at 16. Two steps in reach 18, where zoom_in is turned off; one step out
		// to 17 turns it on again.
		assertEquals(16, map().getZoomLevel());
		host.top().findViewById(R.id.zoom_in).performClick();
		host.run(300);
		host.top().findViewById(R.id.zoom_in).performClick();
		host.run(300);
		assertEquals(18, map().getZoomLevel());
		assertFalse(host.top().findViewById(R.id.zoom_in).isEnabled());
		host.top().findViewById(R.id.zoom_out).performClick();
		host.run(300);
		assertEquals(17, map().getZoomLevel());
		assertTrue(host.top().findViewById(R.id.zoom_in).isEnabled());
	}

	@Test
	public void searchesAgainAroundTheCentreAfterAMove() throws Exception {
		// Setting the centre acts as the drag. The expected result is six items in the others
		// overlay, with the nearest Guangzhou hotspot at index 1, while the ten numbered markers
		// stay.
		map().getController().setCenter(at(23.1255, 113.2695)); // dragged to Guangzhou
		host.run(2000);
		assertEquals(6, others().size());
		assertEquals(e6(at(23.1250, 113.2690)), e6(others().mGeoList.get(1).getPoint())); // the nearest there
		assertEquals(10, numbered().size());
	}

	@Test
	public void myPositionButtonCentresOnTheNewFixAndSearchesThere() throws Exception {
		// The button asks for a new fix and shows the locating text until the fix comes. That fix
		// must then set the map centre and the user's marker and add the hotspots around it.
		host.top().findViewById(R.id.my_location).performClick();
		host.run(300);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.locationing)));
		host.locateAt(23.1255, 113.2695);
		host.run(2000);
		assertEquals(e6(at(23.1255, 113.2695)), e6(map().getMapCenter()));
		assertEquals(e6(at(23.1255, 113.2695)), e6(me().mGeoList.get(0).getPoint()));
		StringBuilder points = new StringBuilder();
		for (OverlayItem item : others().mGeoList)
			points.append(e6(item.getPoint())).append(' ');
		assertTrue(points.toString(), points.toString().contains(e6(at(23.1250, 113.2690)))); // the nearest there
	}
}
