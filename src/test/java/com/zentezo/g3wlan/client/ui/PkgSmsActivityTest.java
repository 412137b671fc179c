/*
 * Drives the package catalogue reached from account management (menu item 2, then the
 * order_product preference), starting each test at the login panel. The helpers open the
 * catalogue, switch its type tabs and click a package row by its displayed name. The tests check
 * which packages each tab lists, refreshing the list online and offline, and ordering a package by
 * SMS after a confirmation dialog.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;

/** The package catalogue, opened from account management's "order a package". */
@RunWith(AppTestRunner.class)
public class PkgSmsActivityTest {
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

	private void openCatalogue() throws Exception {
		host.menu(2);
		host.run(500);
		host.preference("order_product");
		host.run(1000);
		assertEquals(PkgSmsActivity.class, host.top().getClass());
	}

	/**
	 * Clicks a tab button on the top screen and then calls host.run(300) before the caller reads
	 * the screen.
	 */
	private void tab(int id) throws Exception {
		host.top().findViewById(id).performClick();
		host.run(300);
	}

	/**
	 * Looks only at rows the ListView has created as children, so a package scrolled out of view
	 * is not found; rows without a name view are skipped. With no match it fails with the whole
	 * screen text.
	 */
	private void choose(String name) throws Exception {
		ListView list = host.top().findViewById(R.id.productsList);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = row.findViewById(R.id.name);
			if (text != null && text.getText().toString().equals(name)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no package " + name + " in\n" + host.screen());
	}

	@Test
	public void showsTheCatalogueByType() throws Exception {
		openCatalogue();
		// The default tab shows only the standard tariff; the time and traffic tabs each list
		// their own packages and hide those of the other tabs.
		assertTrue(host.screen(), host.screen().contains("WLAN标准资费"));
		assertFalse(host.screen(), host.screen().contains("WLAN 20元套餐"));
		tab(R.id.btn_package_time);
		assertTrue(host.screen(), host.screen().contains("WLAN 5元套餐") && host.screen().contains("WLAN 20元套餐"));
		assertFalse(host.screen(), host.screen().contains("WLAN标准资费"));
		tab(R.id.btn_package_traffic);
		assertTrue(host.screen(), host.screen().contains("WLAN流量包 10元") && host.screen().contains("WLAN流量包 30元"));
		assertFalse(host.screen(), host.screen().contains("WLAN 20元套餐"));
	}

	@Test
	public void refreshesTheCatalogueFromTheServer() throws Exception {
		// Logging in first lets the refresh reach the server, and the traffic tab then lists
		// different packages (5 and 20 yuan) than the built-in ones (10 and 30 yuan).
		host.login("13800138000", "123456");
		openCatalogue();
		host.top().findViewById(R.id.btn_resfresh_list).performClick();
		host.run(2000);
		assertEquals(host.app.getString(R.string.pkg_list_updated), host.toast());
		tab(R.id.btn_package_traffic);
		assertTrue(host.screen(), host.screen().contains("WLAN流量5元") && host.screen().contains("WLAN流量20元"));
	}

	@Test
	public void refreshingOfflineSaysTheNetworkIsNotAvailable() throws Exception {
		openCatalogue();
		host.top().findViewById(R.id.btn_resfresh_list).performClick();
		host.run(2000);
		assertEquals(host.app.getString(R.string.networkIsNotAvailable), host.toast());
		// A failed refresh leaves the built-in list on screen.
		assertTrue(host.screen(), host.screen().contains("WLAN标准资费"));
	}

	@Test
	public void ordersAPackageBySmsAfterConfirming() throws Exception {
		host.simCard();
		openCatalogue();
		tab(R.id.btn_package_time);
		choose("WLAN 20元套餐");
		host.top().findViewById(R.id.btnSendSms).performClick();
		host.run(300);
		// The confirmation names the chosen package; the SMS goes out only after its positive
		// button is clicked.
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_send_free_sms_alert_order, "WLAN 20元套餐")));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(300);
		assertEquals(host.app.getString(R.string.sms_dialog_title_sending), host.toast());
		ShadowSmsManager.TextSmsParams sms = host.smsSent();
		// The order goes to 10086 with the package code as the text; once it succeeds, the
		// catalogue closes back to account management.
		assertEquals("10086", sms.getDestinationAddress());
		assertEquals("KTWLAN20", sms.getText());
		host.run(500);
		assertEquals(host.app.getString(R.string.msg_submit_order_set_ok), host.toast());
		assertEquals(AccountManagementActivity.class, host.top().getClass());
	}
}
