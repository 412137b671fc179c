/*
 * Checks the menu page of MainActivity, opened in setUp from the login panel. tap finds an item by
 * its displayed text, clicks it and peeks at the next started activity intent, which is null when
 * the app starts none. open also lets the started screen come up, records its class, finishes it
 * and waits so the next tap lands on the menu again. The tests cover each item's target screen,
 * the share chooser, the PEAP item's airplane-mode and WLAN checks, and exit.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.os.Process;
import android.widget.ListView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.MenuInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowProcess;

/** The menu page of MainActivity (ConnAutoActivity's exit: ConnAutoActivityTest), from the start. */
@RunWith(AppTestRunner.class)
public class MenuTest {
	private AppHost host;
	private ListView menu;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startToLoginPanel();
		host.top().findViewById(R.id.btnMenu).performClick();
		host.run(500);
		menu = host.top().findViewById(R.id.listViewMenu);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Taps the menu item with the given text and returns the activity intent the app starts. */
	private Intent tap(int name) {
		// Null items are skipped; names are compared with the resolved string, and an
		// AssertionError is thrown if no item matches.
		for (int i = 0; i < menu.getCount(); i++) {
			Object item = menu.getItemAtPosition(i);
			if (item != null && host.app.getString(name).equals(((MenuInfo) item).name)) {
				menu.performItemClick(null, i, 0);
				// Peeking leaves the intent in the queue, so the started activity can still come
				// up during the following run.
				return shadowOf(host.app).peekNextStartedActivity();
			}
		}
		throw new AssertionError("no menu item " + host.app.getString(name));
	}

	/** Taps the item, lets Android open what the app starts, and returns to the menu. */
	private String open(int name) throws Exception {
		tap(name);
		host.run(800);
		String opened = host.top().getClass().getName();
		// Finishing the opened screen brings MainActivity back in front, which the tests check
		// after the last open.
		host.top().finish();
		host.run(300);
		return opened;
	}

	@Test
	public void eachItemOpensItsScreenAndShareSendsTheChooser() throws Exception {
		assertEquals(HotspotActivity.class.getName(), open(R.string.menu_query_hotspot));
		assertEquals(AccountManagementActivity.class.getName(), open(R.string.menu_account_management));
		assertEquals(PeapAuthGuideActivity.class.getName(), open(R.string.label_peap_config_portal));
		assertEquals(SettingsActivity.class.getName(), open(R.string.menu_set));
		assertEquals(FeedbackActivity.class.getName(), open(R.string.feedback));
		assertEquals(HelpActivity.class.getName(), open(R.string.menu_help));
		assertTrue(host.top() instanceof MainActivity);
		Intent chooser = tap(R.string.menu_share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent in its EXTRA_INTENT extra, with the share
		// text as EXTRA_TEXT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(host.app.getString(R.string.msg_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void thePeapItemChecksAirplaneModeAndWlanFirst() throws Exception {
		String peap = host.app.getString(R.string.label_peap_config_portal);
		Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		// A null intent means no activity was started; the airplane-mode message names the PEAP
		// item.
		assertNull(tap(R.string.label_peap_config_portal));
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_airplane_mode_on, peap)));
		host.dialog().dismiss();
		// With airplane mode off but WLAN off, the same tap shows the WLAN-off message instead.
		Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertNull(tap(R.string.label_peap_config_portal));
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_wifi_mode_off, peap)));
	}

	@Test
	public void exitEndsTheApp() throws Exception {
		tap(R.string.menu_exit);
		host.run(1000);
		// Exit leaves no screen open and kills the app's own process.
		assertTrue(host.screens.isEmpty());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
