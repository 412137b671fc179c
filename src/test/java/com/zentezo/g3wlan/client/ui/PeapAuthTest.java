/*
 * Drives the CMCC PEAP account flow from the login panel: menu item 3 opens the guide, the guide's
 * button opens the account screen, and OK saves the account. Each test gets a fresh AppHost in
 * setUp and stops it in tearDown, so no test sees another's Wi-Fi networks or preferences. The
 * tests check the saved Wi-Fi configuration and preferences, what happens when a configuration
 * already exists, the refusals for a missing CMCC network or empty fields, and the
 * forgotten-password request.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.util.WiFiConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The CMCC (PEAP) account, from the menu of the login panel: the guide and the account screen. */
@RunWith(AppTestRunner.class)
public class PeapAuthTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startToLoginPanel();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Types into the name and password fields of whatever screen is on top, so the account screen
	 * must already be showing; on another screen findViewById gives null and setText throws.
	 */
	private void account(String name, String password) {
		((EditText) host.top().findViewById(R.id.editTextName)).setText(name);
		((EditText) host.top().findViewById(R.id.editTextPsw)).setText(password);
	}

	/**
	 * Each step asserts the screen class with host.screen() as the message, so a failure shows
	 * what was actually displayed. The guide only appears while no CMCC enterprise configuration
	 * is saved; with one, menu item 3 opens the account screen directly, as the second test shows.
	 */
	private void openAccountThroughTheGuide() throws Exception {
		host.menu(3);
		host.run(500);
		assertEquals(host.screen(), PeapAuthGuideActivity.class, host.top().getClass());
		host.top().findViewById(R.id.btnPeapAuth).performClick();
		host.run(500);
		assertEquals(host.screen(), PeapAuthActivity.class, host.top().getClass());
	}

	@Test
	public void configuresTheCmccAccount() throws Exception {
		// The CMCC access point with an EAP capability string has to be visible before OK,
		// otherwise the account is refused as undiscovered (see the third test).
		host.addAp("CMCC", "[WPA2-EAP-CCMP][ESS]");
		host.run(500);
		openAccountThroughTheGuide();
		account("13800138000", "123456");
		host.top().findViewById(R.id.btnOk).performClick();
		host.run(1000);
		assertEquals(host.screen(), MainActivity.class, host.top().getClass());
		assertTrue(WiFiConfigUtils.getInstance(host.app).isConfigExist("CMCC"));
		assertEquals("13800138000", PreferencesUtils.getStringPreference(host.app, "peap_account"));
		assertEquals("123456", PreferencesUtils.getStringPreference(host.app, "peap_password"));
		// Checks that the account reaches the enterprise part of the saved network, not only the
		// preferences.
		WifiEnterpriseConfig saved = WiFiConfigUtils.getInstance(host.app).getCmccPeapWifiConfig().enterpriseConfig;
		assertEquals(WifiEnterpriseConfig.Eap.PEAP, saved.getEapMethod());
		assertEquals("13800138000", saved.getIdentity());
		assertEquals("123456", saved.getPassword());
		// With the configuration now saved, menu item 3 skips the guide, and the account screen
		// shows the stored name.
		host.menu(3);
		host.run(500);
		assertEquals(host.screen(), PeapAuthActivity.class, host.top().getClass());
		assertEquals("13800138000", ((EditText) host.top().findViewById(R.id.editTextName)).getText().toString());
	}

	@Test
	public void withASavedConfigurationTheMenuOpensTheAccountAtOnce() throws Exception {
		WifiConfiguration cmcc = new WifiConfiguration();
		// Android keeps a plain SSID in double quotes, so the value includes them; WPA_EAP marks
		// the network as enterprise, which is enough for the menu to skip the guide.
		cmcc.SSID = "\"CMCC\"";
		cmcc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).addNetwork(cmcc);
		host.menu(3);
		host.run(500);
		assertEquals(host.screen(), PeapAuthActivity.class, host.top().getClass());
	}

	@Test
	public void refusesAnEmptyAccountAndNeedsTheCmccNetworkInRange() throws Exception {
		openAccountThroughTheGuide();
		account("13800138000", "123456");
		host.top().findViewById(R.id.btnOk).performClick();
		host.run(500);
		// No CMCC access point has been added yet, so even a valid account is refused with the
		// undiscovered prompt.
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.promt_cmcc_auto_undiscovered)));
		host.addAp("CMCC", "[WPA2-EAP-CCMP][ESS]");
		host.run(500);
		// Once CMCC is in range, the empty fields are the only reason left for the refusal, and no
		// configuration may be written.
		account("", "");
		host.top().findViewById(R.id.btnOk).performClick();
		host.run(500);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.alert_phone_pwd_empty_peap)));
		assertFalse(WiFiConfigUtils.getInstance(host.app).isConfigExist("CMCC"));
	}

	@Test
	public void hasTheForgottenPasswordSent() throws Exception {
		openAccountThroughTheGuide();
		// An 11-digit number with an empty password field is enough for the forgotten-password
		// request to succeed.
		account("13800138000", "");
		host.top().findViewById(R.id.btnForgetPsw).performClick();
		host.run(1500);
		assertEquals(host.app.getString(R.string.msg_retrieve_psw_ok), host.toast());
	}

	@Test
	public void refusesAWrongNumberForTheForgottenPassword() throws Exception {
		openAccountThroughTheGuide();
		// A five-digit number is rejected with the invalid-number toast.
		account("12345", "");
		host.top().findViewById(R.id.btnForgetPsw).performClick();
		host.run(1000);
		assertEquals(host.app.getString(R.string.msg_invalid_phone_number), host.toast());
	}
}
