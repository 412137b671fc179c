/*
 * Opens the detail screen of the second hotspot in the Beijing search and checks its text and its
 * map. The map must hold two overlays, the hotspot and the user, and both points must project to
 * pixels inside the map view. onMap reads the first item of the given overlay and converts it with
 * the map's projection.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.widget.ListView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotMapOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** HotspotDetailActivity from a tap on a row of HotspotActivity's list. */
@RunWith(AppTestRunner.class)
public class HotspotDetailActivityTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Where the point of an overlay is on the map, in pixels. */
	static Point onMap(MapView map, int overlay) {
		// Only the first item counts; the overlay must be a HotspotMapOverlay holding at least one
		// item.
		GeoPoint p = ((HotspotMapOverlay) map.getOverlays().get(overlay)).mGeoList.get(0).getPoint();
		return map.getProjection().toPixels(p, null);
	}

	@Test
	public void showsTheHotspotAndWhereItIsFromMe() throws Exception {
		HotspotActivityTest.searchAroundMe(host);
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		// Row 1 is 王府井大街, the second nearest, 1.26公里 from the fix.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.run(3000);
		assertEquals("HotspotDetailActivity", host.top().getClass().getSimpleName());
		String screen = host.screen();
		assertTrue(screen, screen.contains("王府井大街\n  王府井大街\n  北京\n  北京市东城区王府井大街138号\n  200\n  1.26公里"));

		MapView map = (MapView) host.top().findViewById(R.id.map_View_detail);
		assertEquals(2, map.getOverlays().size()); // the hotspot, then me
		assertEquals(39913700, ((HotspotMapOverlay) map.getOverlays().get(0)).mGeoList.get(0).getPoint().getLatitudeE6());
		// The user's point is LAT, 39.9087, in microdegrees.
		assertEquals(39908700, ((HotspotMapOverlay) map.getOverlays().get(1)).mGeoList.get(0).getPoint().getLatitudeE6());
		for (int i = 0; i < 2; i++) { // both in sight
			Point p = onMap(map, i);
			assertTrue(p.toString(), p.x >= 0 && p.x < map.getWidth() && p.y >= 0 && p.y < map.getHeight());
		}
	}
}
