/*
 * setUp opens the settings screen for each test (menu item 4 of the login panel), and the tests
 * click preferences through host.preference by key. The network list is picked by index in its
 * dialog: 1 is CMCC-EDU, and 2 is CMCC, which goes through the PEAP guide unless a CMCC enterprise
 * network is already saved. Other tests toggle start at boot, online protection and usage
 * statistics, and run the version check.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtectSetting;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The settings screen, opened from the menu of the login panel. */
@RunWith(AppTestRunner.class)
public class SettingsActivityTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startToLoginPanel();
		host.menu(4);
		host.run(500);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Opens the wlantype list dialog and clicks the entry at index, passing the index as both
	 * position and id and no row view.
	 */
	private void chooseNetwork(int index) throws Exception {
		host.preference("wlantype");
		host.run(300);
		((AlertDialog) host.dialog()).getListView().performItemClick(null, index, index);
		host.run(500);
	}

	@Test
	public void makesCmccEduThePreferredNetwork() throws Exception {
		chooseNetwork(1);
		assertEquals("CMCC-EDU", PreferencesUtils.getStringPreference(host.app, "wlantype"));
		assertTrue(host.screen(), host.screen().contains("CMCC-EDU"));
	}

	@Test
	public void cmccWithoutPeapConfigurationGoesThroughTheGuide() throws Exception {
		// CMCC is in range but has no saved EAP configuration, so choosing it leads through the
		// guide and the account screen, and only then back to settings with CMCC stored.
		host.addAp("CMCC", "[WPA2-EAP-CCMP][ESS]");
		chooseNetwork(2);
		assertEquals(host.screen(), PeapAuthGuideActivity.class, host.top().getClass());
		host.top().findViewById(R.id.btnPeapAuth).performClick();
		host.run(500);
		((EditText) host.top().findViewById(R.id.editTextName)).setText("13800138000");
		((EditText) host.top().findViewById(R.id.editTextPsw)).setText("123456");
		host.top().findViewById(R.id.btnOk).performClick();
		host.run(1000);
		assertEquals(host.screen(), SettingsActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.prompt_connect_cmcc_auto)));
		assertEquals("CMCC", PreferencesUtils.getStringPreference(host.app, "wlantype"));
	}

	@Test
	public void cmccWithASavedPeapConfigurationIsChosenAtOnce() throws Exception {
		// A saved WPA_EAP network with the quoted SSID counts as an existing configuration, so
		// CMCC is taken without leaving settings.
		WifiConfiguration cmcc = new WifiConfiguration();
		cmcc.SSID = "\"CMCC\"";
		cmcc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).addNetwork(cmcc);
		chooseNetwork(2);
		assertEquals(SettingsActivity.class, host.top().getClass());
		assertEquals("CMCC", PreferencesUtils.getStringPreference(host.app, "wlantype"));
	}

	@Test
	public void switchesStartAtBootOffAndOn() throws Exception {
		// Each call clicks the preference once, so start at boot goes from on to off and back on;
		// each read uses the opposite default to prove the stored value.
		host.preference("pref_auto_start");
		assertFalse(PreferencesUtils.getPreferenceBoolean(host.app, "pref_auto_start", true));
		host.preference("pref_auto_start");
		assertTrue(PreferencesUtils.getPreferenceBoolean(host.app, "pref_auto_start", false));
	}

	@Test
	public void switchesOnlineProtectionOnAndOff() throws Exception {
		// Online protection starts off here, so the first click turns it on; its key comes from a
		// string resource, not a literal.
		host.preference(host.app.getString(R.string.pref_key_online_protect));
		assertTrue(OnlineProtectSetting.getInstance().getOnlineProtectEnable(host.app));
		host.preference(host.app.getString(R.string.pref_key_online_protect));
		assertFalse(OnlineProtectSetting.getInstance().getOnlineProtectEnable(host.app));
	}

	@Test
	public void switchesUsageStatisticsOffAndOn() throws Exception {
		host.preference("user_experience");
		assertFalse(PreferencesUtils.getPreferenceBoolean(host.app, "user_experience", true));
		host.preference("user_experience");
		assertTrue(PreferencesUtils.getPreferenceBoolean(host.app, "user_experience", false));
	}

	@Test
	public void checksForAnUpdateNow() throws Exception {
		// The phone knows where it is, so the check sends its position without waiting for a fix.
		host.lastKnownAt(39.9, 116.4);
		// The result dialog must show the release note for version 1.1 from the server's update
		// data.
		host.preference(host.app.getString(R.string.label_check_version_update));
		host.run(3000);
		assertTrue(host.screen(), host.screen().contains("1.1: 修复了登录和热点搜索的问题"));
	}
}
