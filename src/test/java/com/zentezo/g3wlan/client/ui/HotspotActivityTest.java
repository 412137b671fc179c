/*
 * Tests the nearby-hotspot list opened from MainActivity's search button, where a fix from
 * host.locateAt starts a search within the chosen radius and the list shows the hits nearest
 * first. The static helpers openHotspots, searchButton, searchAroundMe and names are shared with
 * the detail, map and keyword tests, which all start from the same Beijing search. The other tests
 * cover the radius popup, refresh, cancelling, the prompt before searching over mobile data, and
 * the login the portal asks for first.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotPojo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** HotspotActivity from MainActivity's search button: the hotspots within the radius around my position. */
@RunWith(AppTestRunner.class)
public class HotspotActivityTest {
	/**
	 * Sent as the fix in each search here; within the default radius, eleven hotspots lie around
	 * it.
	 */
	static final double LAT = 39.9087, LON = 116.3975; // by Tian'anmen, Beijing
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** From the launcher to MainActivity, then its search button. */
	static void openHotspots(AppHost host) throws Exception {
		host.startFromGuide();
		searchButton(host);
	}

	/**
	 * Clicks the search button of whatever screen is on top, so the caller must have MainActivity
	 * there.
	 */
	static void searchButton(AppHost host) throws Exception {
		host.top().findViewById(R.id.button_search).performClick();
		host.run(1000);
	}

	/** Hotspots around me: opens the screen and sends it a fix. */
	static void searchAroundMe(AppHost host) throws Exception {
		// The wifi connection comes first; the mobile-data tests show the prompt only after
		// host.mobileDataOnly is called.
		host.connectTo("HomeNet");
		openHotspots(host);
		host.locateAt(LAT, LON);
		host.run(2000);
	}

	/**
	 * Joins the hotspot names of the adapter, each followed by a comma: two hits read "A,B," and
	 * an empty list gives "". Each item must be a HotspotPojo, or the cast fails.
	 */
	static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(((HotspotPojo) a.getItem(i)).getHotname()).append(',');
		return sb.toString();
	}

	private ListView list() {
		return (ListView) host.top().findViewById(android.R.id.list);
	}

	private String empty() {
		return ((TextView) host.top().findViewById(android.R.id.empty)).getText().toString();
	}

	/**
	 * Fails with the screen dump when no AlertDialog is showing, rather than with a
	 * ClassCastException at the cast.
	 */
	private AlertDialog alert() {
		assertTrue(host.screen(), host.dialog() instanceof AlertDialog);
		return (AlertDialog) host.dialog();
	}

	/** A fix comes in after the search was called off: no dialog, the list stays empty. */
	private void assertAFixFindsNothing() throws Exception {
		host.locateAt(LAT, LON);
		host.run(2000);
		assertNull(host.dialog());
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(host.app.getString(R.string.listview_empty_1), empty());
	}

	@Test
	public void findsTheHotspotsAroundMeNearestFirst() throws Exception {
		searchAroundMe(host);
		assertEquals("HotspotActivity", host.top().getClass().getSimpleName());
		assertEquals("天安门东,王府井大街,前门大街,东单路口,崇文门,西单商场,灯市口,北京站,东四,建国门,朝阳门,", names(list()));
		String screen = host.screen();
		// 5000米 is the radius shown by default; the first hit, 309 m away, shows in metres, and
		// the second, 1260 m away, shows as 1.26公里.
		assertTrue(screen, screen.contains("5000米") && screen.contains("距离：309米") && screen.contains("距离：1.26公里"));
		assertTrue(host.top().findViewById(R.id.btn_show_map).isEnabled());
		assertNull(host.dialog());
	}

	@Test
	public void aSmallerRadiusSearchesAgainAndIsKept() throws Exception {
		searchAroundMe(host);
		host.top().findViewById(R.id.hotspot_distance_button).performClick();
		ListView radii = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.hotspot_distance_lv);
		// Four radii are offered. Index 1 is 1000米, which keeps only 天安门东 at 309 m, since 王府井大街
		// lies 1.26 km away.
		assertEquals(4, radii.getAdapter().getCount());
		radii.performItemClick(null, 1, 1);
		host.run(2000);
		assertEquals("天安门东,", names(list()));
		assertTrue(host.screen(), host.screen().contains("1000米"));

		// The screen is closed and then searched again from MainActivity; the new search must
		// still use 1000米, so the chosen radius outlasts the activity.
		host.top().finish();
		host.run(500);
		searchButton(host);
		host.locateAt(LAT, LON);
		host.run(2000);
		assertTrue(host.screen(), host.screen().contains("1000米"));
		assertEquals("天安门东,", names(list()));
	}

	@Test
	public void aRadiusPickedBeforeTheFirstFixSearchesWhenTheFixComes() throws Exception {
		host.connectTo("HomeNet");
		openHotspots(host);
		host.top().findViewById(R.id.hotspot_distance_button).performClick();
		ListView radii = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.hotspot_distance_lv);
		// The radius is picked before any fix has come; the fix that follows must search with it
		// rather than with the default.
		radii.performItemClick(null, 1, 1);
		host.run(500);
		host.locateAt(LAT, LON);
		host.run(2000);
		assertEquals("天安门东,", names(list()));
	}

	@Test
	public void refreshSearchesAroundWhereIAmNow() throws Exception {
		searchAroundMe(host);
		// The fix moves to Guangzhou before refresh is pressed; the list must then follow the new
		// fix, not the Beijing one.
		host.locateAt(23.1255, 113.2695); // Guangzhou
		host.run(500);
		host.top().findViewById(R.id.hotspot_btn_refresh).performClick();
		host.run(2000);
		assertEquals("北京路步行街,公园前,海珠广场,农讲所,中山纪念堂,", names(list()));
	}

	@Test
	public void cancelWhileSearchingLeavesTheListEmpty() throws Exception {
		host.connectTo("HomeNet");
		openHotspots(host);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.searching)));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertAFixFindsNothing();
	}

	@Test
	public void asksBeforeSearchingOverMobileDataUnlessTheChoiceIsRemembered() throws Exception {
		host.connectTo("HomeNet");
		host.startFromGuide();
		host.mobileDataOnly();
		String all = "天安门东,王府井大街,前门大街,东单路口,崇文门,西单商场,灯市口,北京站,东四,建国门,朝阳门,";
		// On the first pass, remember is false: the box starts checked and is cleared. On the
		// second pass it starts cleared, as chosen last time, and is checked. After that pass the
		// prompt must not show at all.
		for (boolean remember : new boolean[] { false, true }) {
			searchButton(host);
			assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.gprs_do)));
			CheckBox box = (CheckBox) alert().findViewById(R.id.checkBoxRemember);
			assertEquals(!remember, box.isChecked()); // the last choice
			box.setChecked(remember);
			alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.locateAt(LAT, LON);
			host.run(2000);
			assertEquals(all, names(list()));
			host.top().finish();
			host.run(500);
		}
		searchButton(host);
		assertFalse(host.screen(), host.screen().contains(host.app.getString(R.string.gprs_do)));
		host.locateAt(LAT, LON);
		host.run(2000);
		assertEquals(all, names(list()));
	}

	@Test
	public void cancellingTheMobileDataPromptSearchesNothing() throws Exception {
		host.connectTo("HomeNet");
		host.startFromGuide();
		host.mobileDataOnly();
		searchButton(host);
		// Declining the mobile-data prompt leaves the screen open, but no search follows, even
		// when a fix comes.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertAFixFindsNothing();
	}

	@Test
	public void onThePortalBeforeLoginItOpensTheLoginPanelThenSearches() throws Exception {
		host.connectTo("CMCC-WEB");
		openHotspots(host);
		// On CMCC-WEB before any login, the search asks to log in first. Its positive button leads
		// to MainActivity's login panel, and after the login the same search finds all eleven
		// hotspots.
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.needlogin)));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(1000);
		assertEquals("MainActivity", host.top().getClass().getSimpleName());
		assertTrue(host.top().findViewById(R.id.btn_login).isShown());

		host.login("13800138000", "123456");
		assertEquals("13800138000", host.server.onlineAccount());
		searchButton(host);
		host.locateAt(LAT, LON);
		host.run(2000);
		assertEquals("HotspotActivity", host.top().getClass().getSimpleName());
		assertEquals(11, list().getAdapter().getCount());
	}
}
