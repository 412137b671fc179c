/*
 * Logs in and checks that the bar above the logged-in panel offers CMCC-WEB as the preferred
 * network. Tapping the bar opens SetFirstNetGuideActivity, and confirming there must store
 * CMCC-WEB in wlantype, show the confirming toast and return to MainActivity.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** After a login, the bar over the logged-in panel offers to make the network just used the preferred one. */
@RunWith(AppTestRunner.class)
public class SetFirstNetGuideTest {
	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void makesTheNetworkJustUsedThePreferredOne() throws Exception {
		host = new AppHost();
		host.startToLoginPanel();
		host.login("13800138000", "123456");
		host.run(8000);
		// The offer is looked for only after host.run(8000), much longer than any other step in
		// these tests waits.
		String offer = host.app.getString(R.string.label_guide_first_net_set1, "CMCC-WEB");
		assertTrue(host.screen(), host.screen().contains(offer));
		host.top().findViewById(R.id.text_topbar).performClick();
		host.run(500);
		assertEquals(host.screen(), SetFirstNetGuideActivity.class, host.top().getClass());
		host.top().findViewById(R.id.btnOk2).performClick();
		host.run(500);
		assertEquals("CMCC-WEB", PreferencesUtils.getStringPreference(host.app, "wlantype"));
		assertEquals(host.app.getString(R.string.label_guide_first_net_set, "CMCC-WEB"), host.toast());
		assertEquals(MainActivity.class, host.top().getClass());
	}
}
