/*
 * Tests keyword search for hotspots, each time starting from the Beijing search and its keyword
 * box. pickCity goes through HotspotSelectCityActivity, filters the cities by the typed text and
 * takes the first city under its tag. search types a keyword and presses search, which opens
 * HotspotSearchResultActivity. The tests check the results and their distance from the user, the
 * demand for a city, the keyword history, refresh, the map of the results, the city filter and the
 * letter bar.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * HotspotSearchActivity from HotspotActivity's keyword box, with HotspotSelectCityActivity for the city and
 * HotspotSearchResultActivity for the results. The map stand-in finds no city for my position, so the user picks one.
 */
@RunWith(AppTestRunner.class)
public class HotspotSearchTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		HotspotActivityTest.searchAroundMe(host); // in Beijing
		host.top().findViewById(R.id.hotspot_keyword).performClick();
		host.run(500);
		assertEquals("HotspotSearchActivity", host.top().getClass().getSimpleName());
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private ListView list(int id) {
		return (ListView) host.top().findViewById(id);
	}

	private void openCities() throws Exception {
		host.top().findViewById(R.id.SelectCity).performClick();
		host.run(1000);
		assertEquals("HotspotSelectCityActivity", host.top().getClass().getSimpleName());
	}

	private void typeCity(String text) throws Exception {
		((EditText) host.top().findViewById(R.id.hotspot_city_keyword)).setText(text);
		host.run(300);
	}

	/** The rows of the city list: group tags in brackets. */
	private String cities() {
		ListView list = list(R.id.hotspot_city_list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			com.zentezo.g3wlan.client.hotspotsearch.CityItem item = (com.zentezo.g3wlan.client.hotspotsearch.CityItem) list.getItemAtPosition(i);
			// A row with an empty city name is a group tag, shown as its TAG in brackets, so the
			// rows read like "[n],南京,".
			sb.append(item.cityName.isEmpty() ? "[" + item.TAG + "]" : item.cityName).append(',');
		}
		return sb.toString();
	}

	private void pickCity(String name) throws Exception {
		openCities();
		typeCity(name);
		// Position 0 is the tag row, so position 1 is the first city that matches the typed name.
		list(R.id.hotspot_city_list).performItemClick(null, 1, 1); // the first city, under its tag
		host.run(500);
		assertEquals("HotspotSearchActivity", host.top().getClass().getSimpleName());
	}

	private void search(String keyword) throws Exception {
		((EditText) host.top().findViewById(R.id.editText_keyword)).setText(keyword);
		host.top().findViewById(R.id.search).performClick();
		host.run(1500);
	}

	/**
	 * Joins the history items as text, each followed by a comma.
	 */
	private String history() {
		ListView list = list(R.id.hotspot_search_history);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(list.getAdapter().getItem(i)).append(',');
		return sb.toString();
	}

	@Test
	public void findsHotspotsByKeywordInTheChosenCityNearestFirst() throws Exception {
		pickCity("广州");
		assertTrue(host.screen(), host.screen().contains("广州"));
		search("路");
		assertEquals("HotspotSearchResultActivity", host.top().getClass().getSimpleName());
		// sorted by their distance from me, in Beijing
		assertEquals("天河城,中山纪念堂,农讲所,公园前,北京路步行街,", HotspotActivityTest.names(list(R.id.search_result_list)));
		// 天河城 is the first hit, 1887.55 km from the Beijing fix, with its distance shown above its
		// name.
		assertTrue(host.screen(), host.screen().contains("距离：1887.55公里\n  天河城"));
	}

	@Test
	public void asksForACityFirstAndSaysWhenNothingMatches() throws Exception {
		// With no city chosen, the search stays on this screen and only toasts selectCityNotice.
		search("路");
		assertEquals("HotspotSearchActivity", host.top().getClass().getSimpleName());
		assertEquals(host.app.getString(R.string.selectCityNotice), ShadowToast.getTextOfLatestToast());

		pickCity("广州");
		search("王府井"); // in Beijing only
		assertEquals(0, list(R.id.search_result_list).getAdapter().getCount());
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.listview_empty_search_result)));
		// With no results, the map button is turned off.
		assertFalse(host.top().findViewById(R.id.btn_show_map).isEnabled());
	}

	@Test
	public void keepsTheLastFiveKeywordsNewestFirst() throws Exception {
		pickCity("广州");
		// Seven searches with six distinct keywords. The history keeps five, newest first: the
		// repeated 中山 moves to the front, and the oldest, 天河, is dropped.
		for (String keyword : new String[] { "天河", "中山", "北京", "广场", "公园", "路", "中山" }) {
			search(keyword);
			host.top().finish();
			host.run(500);
		}
		assertEquals("中山,", history()); // the ones that start as the keyword typed
		((EditText) host.top().findViewById(R.id.editText_keyword)).setText("");
		// With the box cleared, the whole history shows.
		assertEquals("中山,路,公园,广场,北京,", history());
		// Position 3 is 广场; tapping it searches again, and in 广州 only 海珠广场 matches.
		list(R.id.hotspot_search_history).performItemClick(null, 3, 3);
		host.run(1500);
		assertEquals("海珠广场,", HotspotActivityTest.names(list(R.id.search_result_list)));
	}

	@Test
	public void refreshMeasuresTheDistancesFromWhereIAmNow() throws Exception {
		pickCity("广州");
		search("路");
		// With the fix in Guangzhou the order turns round: 北京路步行街, 75 m away, comes first and 天河城
		// comes last.
		host.locateAt(23.1255, 113.2695); // now in Guangzhou
		host.top().findViewById(R.id.hotspot_btn_refresh).performClick();
		host.run(1500);
		assertEquals("北京路步行街,公园前,农讲所,中山纪念堂,天河城,", HotspotActivityTest.names(list(R.id.search_result_list)));
		assertTrue(host.screen(), host.screen().contains("距离：75米\n  北京路步行街"));
	}

	@Test
	public void showsTheResultsOnTheMapAroundTheFirst() throws Exception {
		pickCity("广州");
		search("路");
		host.top().findViewById(R.id.btn_show_map).performClick();
		host.run(1500);
		assertEquals("HotspotMapActivity", host.top().getClass().getSimpleName());
		MapView map = (MapView) host.top().findViewById(R.id.map_View);
		assertEquals(5, ((HotspotItemOverlay) map.getOverlays().get(0)).size());
		// The map opens at zoom 13, centred on the first result, 天河城, the one nearest the Beijing
		// fix.
		assertEquals(13, map.getZoomLevel());
		assertEquals(23133000, map.getMapCenter().getLatitudeE6()); // 天河城
		assertEquals(113324000, map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void filtersTheCitiesByNamePinyinOrInitials() throws Exception {
		openCities();
		// The hot cities come first, then one group per initial, so a city can show twice: under
		// 热门城市 and under its letter.
		assertEquals("[热门城市],北京,广州,[b],北京,[d],东莞,[g],广州,[h],杭州,[n],南京,宁波,[s],深圳,苏州,[w],无锡,", cities());
		// Cities match by their characters (南), by pinyin typed in capitals (HANG) or by initials
		// (sz).
		typeCity("南");
		assertEquals("[n],南京,", cities());
		typeCity("HANG");
		assertEquals("[h],杭州,", cities());
		typeCity("sz");
		assertEquals("[s],深圳,苏州,", cities());
		// Under the filter "sz", position 0 is [s], 1 is 深圳 and 2 is 苏州.
		list(R.id.hotspot_city_list).performItemClick(null, 2, 2);
		host.run(500);
		assertEquals("HotspotSearchActivity", host.top().getClass().getSimpleName());
		assertTrue(host.screen(), host.screen().contains("苏州"));
		search("路");
		assertEquals(0, list(R.id.search_result_list).getAdapter().getCount()); // no hotspot there
	}

	@Test
	public void theLetterBarScrollsToTheLettersCities() throws Exception {
		openCities();
		assertFalse(host.screen(), host.screen().contains("无锡"));
		View bar = host.top().findViewById(R.id.sideBar);
		// The bar holds 29 rows: "!", "@", A to Z, and "#". Index 24 is W, 22 letters after A plus
		// the two signs, and y lands in the middle of that row. For example, a height of 580 gives
		// a row of 20 and y of 490.
		int row = bar.getMeasuredHeight() / 29, y = row * 24 + row / 2; // 'W' of "!@A…Z#"
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		host.run(300);
		// While the bar is pressed, the activity's private field mKeyText shows the letter
		// touched.
		assertEquals("W", ((TextView) ReflectionHelpers.getField(host.top(), "mKeyText")).getText().toString());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		host.run(300);
		// After release, the list has scrolled so that the W tag and 无锡 are in view.
		assertTrue(host.screen(), host.screen().contains("W\n  无锡"));
	}
}
