/*
 * Tests MainActivity's logged-in panel. Each test connects to an access point, starts from the
 * guide, and logs in through the panel's own fields with login. menu presses the menu key and
 * clicks the side-menu row whose MenuInfo id matches; dialogWith picks a showing dialog by its
 * message, since more than one may be open. The tests cover the timer and traffic, the package
 * left, hiding, logging out and exiting, a session the portal ended, reconnecting after a
 * disconnect or from another network, the online protection icon, the guide bar, the update check,
 * the uploads after login, the old client, push messages and the switch to a PEAP network.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cmri.innovation.ewalklib.util.AuthMessages;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.MenuInfo;
import com.zentezo.g3wlan.client.business.PkgUpdateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

/** MainActivity's logged-in panel as a user drives it, after logging in beside a CMCC-WEB access point. */
@RunWith(AppTestRunner.class)
public class MainActivityLoggedInTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** From the launcher through the guide to the login panel beside the access point ssid. */
	private void start(String ssid) throws Exception {
		host.connectTo(ssid);
		host.startFromGuide();
	}

	/**
	 * Types the account, then the password: into input_password_cmcc when that field shows, and
	 * into input_password otherwise. It then presses login and runs for 2000 so the login request
	 * can finish.
	 */
	private void login(String account, String password) throws Exception {
		((EditText) host.top().findViewById(R.id.input_phone)).setText(account);
		EditText pwd = (EditText) host.top().findViewById(R.id.input_password_cmcc);
		if (!pwd.isShown())
			pwd = (EditText) host.top().findViewById(R.id.input_password);
		pwd.setText(password);
		host.top().findViewById(R.id.btn_login).performClick();
		host.run(2000);
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** Opens the side menu with the menu key and picks the item of that id. */
	private void menu(int id) {
		// The key event goes straight to onKeyDown of the screen on top. The rows are then matched
		// by MenuInfo id, not by position, and null rows are skipped; an id no row has fails the
		// test.
		host.top().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ListView list = (ListView) host.top().findViewById(R.id.listViewMenu);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MenuInfo item = (MenuInfo) list.getAdapter().getItem(i);
			if (item != null && item.id == id) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + id);
	}

	/** The showing dialog of the screen on top whose message is that text (an update offer may show over it). */
	private AlertDialog dialogWith(String message) {
		// Scans all dialogs shown so far, in order, and returns the first one still showing whose
		// message equals the text exactly; no match fails the test with the screen dump.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView m = (TextView) d.findViewById(android.R.id.message);
			if (d.isShowing() && m != null && m.getText().toString().equals(message))
				return (AlertDialog) d;
		}
		throw new AssertionError("no dialog " + message + "\n" + host.screen());
	}

	@Test
	public void showsOnlineTimeAndTrafficFromTheService() throws Exception {
		// The counters start at 1000000 sent and 2000000 received. After login they grow by 512 KB
		// and 1024 KB, and the panel must show the 1536 KB gained since login as 1.5MB.
		ShadowTrafficStats.setTotalTxBytes(1000000);
		ShadowTrafficStats.setTotalRxBytes(2000000);
		start("CMCC-WEB");
		login("13800138000", "123456");
		ShadowTrafficStats.setTotalTxBytes(1000000 + 512 * 1024);
		ShadowTrafficStats.setTotalRxBytes(2000000 + 1024 * 1024);
		host.run(11000);
		// The timer must match HH : MM : SS and no longer read zero after the 11000 run.
		assertTrue(text(R.id.timer), text(R.id.timer).matches("\\d\\d : \\d\\d : \\d\\d") && !text(R.id.timer).equals("00 : 00 : 00"));
		assertEquals("1.5MB", text(R.id.traffic));
	}

	@Test
	public void showsTheRemainingPackageOfTheAccount() throws Exception {
		start("CMCC-WEB");
		login("13800138001", "wlan2012");
		host.run(1000);
		assertTrue(text(R.id.current_order), text(R.id.current_order).contains("WLAN包月20元"));
		assertTrue(text(R.id.order_left), text(R.id.order_left).contains("20"));
		assertEquals(host.app.getString(R.string.pormpt_prod_left_info1), text(R.id.prompt));
		// Online protection is off until the user turns it on: no icon.
		assertFalse(host.top().findViewById(R.id.online_protector).isShown());
	}

	@Test
	public void showsTheTrafficLeftOfAFlowPackage() throws Exception {
		start("CMCC-WEB");
		login("13900139000", "888888");
		host.run(1000);
		assertTrue(text(R.id.current_order), text(R.id.current_order).contains("WLAN流量5元"));
		// For a flow package, the line must end with set_desc_month_left_time followed by the
		// traffic left, here 300MB.
		assertTrue(text(R.id.order_left), text(R.id.order_left).endsWith(host.app.getString(R.string.set_desc_month_left_time) + "300MB"));
	}

	@Test
	public void showsThePortalsProductTextOnCmccEdu() throws Exception {
		start("CMCC-EDU");
		login("13800138000", "123456");
		assertEquals("13800138000", host.server.onlineAccount());
		// On CMCC-EDU the product line must carry the per-minute price text.
		assertTrue(text(R.id.current_order), text(R.id.current_order).contains("0.05元/分钟"));
	}

	@Test
	public void hidesAndStaysOnline() throws Exception {
		start("CMCC-WEB");
		login("13800138000", "123456");
		// Hiding starts an intent with CATEGORY_HOME; the account must still be online at the
		// server afterwards.
		host.top().findViewById(R.id.hide_btn).performClick();
		Intent home = shadowOf(host.app).getNextStartedActivity();
		assertTrue(home.toString(), home.hasCategory(Intent.CATEGORY_HOME));
		host.run(500);
		assertEquals("13800138000", host.server.onlineAccount());
	}

	@Test
	public void logsOutAndExitsAfterTheReminderThatCanBeSwitchedOff() throws Exception {
		start("CMCC-WEB");
		login("13800138000", "123456");
		// Menu id 8 brings up the logout reminder, whose remember box starts checked.
		menu(8);
		host.run(300);
		AlertDialog reminder = (AlertDialog) host.dialog();
		assertNotNull(host.screen(), reminder);
		assertTrue(((CheckBox) reminder.findViewById(R.id.checkBoxRemember)).isChecked());
		reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(1500);
		// After confirming, the server has no online account and either no screens are left or
		// MainActivity is no longer on top.
		assertNull(host.server.onlineAccount());
		assertTrue(host.screens.isEmpty() || !(host.top() instanceof MainActivity));
		// Kept checked, the box switches the reminder off for the next exit.
		assertTrue(PreferencesUtils.getPreferenceBoolean(host.app, "need_remind_logout", false));
	}

	@Test
	public void promptsForReloginWhenThePortalEndedTheSessionAndLogsInAgain() throws Exception {
		start("CMCC-WEB");
		login("13800138000", "123456");
		host.server.endSession();
		// The user leaves the app and comes back: the panel asks the service for a connectivity check.
		host.screens.get(host.screens.size() - 1).pause().resume();
		// endSession ends the session only at the server; the relogin prompt is expected once the
		// check that follows resume has run within 7000.
		host.run(7000);
		AlertDialog prompt = dialogWith(host.app.getString(R.string.dialog_act_login_again));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(2000);
		// Accepting the prompt logs the same account in again, and the panel shows its disconnect
		// button.
		assertEquals("13800138000", host.server.onlineAccount());
		assertTrue(host.top().findViewById(R.id.disconnect_btn).isShown());
	}

	@Test
	public void reconnectsAfterADisconnect() throws Exception {
		start("CMCC-WEB");
		login("13800138000", "123456");
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		// The id of the saved network in use, which the reconnect must enable again.
		int network = wifi.getConnectionInfo().getNetworkId();
		// As from API 29, the app cannot rewrite the saved network (Robolectric would keep its bare copy).
		shadowOf(wifi).setUpdateNetworkPermission(network, false);
		host.disconnect();
		host.run(1000);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.conn_ewalk_disconnected)));
		host.top().findViewById(R.id.button_topbar).performClick();
		host.run(1500);
		// first of the pair is the id of the last network the app enabled.
		assertEquals(network, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		// Android joins the network the app asked for; the session at the portal is still on.
		host.connectTo("CMCC-WEB");
		// After the device joins again, the panel must report a login on CMCC-WEB for the same
		// account without any new login.
		host.run(8000);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.login_succeed_ssid, "CMCC-WEB")));
		assertTrue(host.screen(), host.screen().contains("账号：13800138000"));
	}

	@Test
	public void showsTheOnlineProtectionIconAndItsPopup() throws Exception {
		// Online protection is switched on in the preferences before start, so the icon shows
		// after login.
		PreferencesUtils.setPreference(host.app, "pref_key_online_protect", true);
		start("CMCC-WEB");
		login("13800138000", "123456");
		assertTrue(host.top().findViewById(R.id.online_protector).isShown());
		// The welcome bar closes after 3 s, then the popup points at the icon for 3 s.
		host.run(3000);
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertNotNull(popup);
		// After 3000 a popup window has been made, but it is not showing.
		assertFalse(popup.isShowing());
	}

	@Test
	public void guideBarOpensThePreferredNetworkSetting() throws Exception {
		start("CMCC-WEB");
		login("13800138000", "123456");
		host.run(1500);
		// The guide bar names the ssid; a tap on it opens SetFirstNetGuideActivity.
		String bar = host.app.getString(R.string.label_guide_first_net_set1, "CMCC-WEB");
		assertEquals(bar, text(R.id.text_topbar));
		host.top().findViewById(R.id.text_topbar).performClick();
		host.run(500);
		assertTrue(host.top() instanceof SetFirstNetGuideActivity);
	}

	@Test
	public void checksForAnUpdateAfterLogin() throws Exception {
		// A last known position is set before start; after login the update offer must show the
		// text of version 1.1.
		host.lastKnownAt(39.9137, 116.4108);
		start("CMCC-WEB");
		login("13800138000", "123456");
		host.run(2000);
		assertTrue(host.screen(), host.screen().contains("1.1: 修复了登录和热点搜索的问题"));
	}

	@Test
	public void uploadsAndReportsAfterLogin() throws Exception {
		start("CMCC-WEB");
		// A failed login leaves an error log, and an earlier failed feedback left the upload flag on.
		login("13800138000", "wrong");
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(300);
		// The flag is set after the failed login; the next login must then send a feedback record
		// of type 2.
		PreferencesUtils.setPreference(host.app, "NEED_REUPLOAD_ERRORLOG", true);
		login("13800138000", "123456");
		host.run(2000);
		// The uploaded hotspot record must carry the encoded ssid below.
		assertFalse(host.server.received("hotspot_upload").isEmpty());
		assertTrue(host.server.received("hotspot_upload").get(0), host.server.received("hotspot_upload").get(0).contains("Q01DQy1XRUI=")); // CMCC-WEB
		assertTrue(host.server.received("feedback").toString(), host.server.received("feedback").get(0).contains("\"feedbackType\":\"2\""));
		// The package catalogue was checked against pkg_update (no change since the shipped list) and the day recorded.
		assertFalse(PreferencesUtils.getStringPreference(host.app, PkgUpdateUtils.PACKAGE_UPDATE_DATE).isEmpty());
		// The recommendation is shown and its exposure reported to the tag server and the ad monitor.
		assertTrue(host.screen(), host.screen().contains("推荐"));
		assertFalse(host.server.received("trackrecomend").isEmpty());
		assertFalse(host.server.received("onexpose").isEmpty());
		assertTrue(host.server.received("ad").toString(), host.server.received("ad").get(0).startsWith("/admonitor/recommend/"));
	}

	@Test
	public void offersOnceToRemoveTheOldClient() throws Exception {
		// Installs a package under that name; on start the panel must offer its removal with the
		// msg_conflict_package_title dialog.
		android.content.pm.PackageInfo old = new android.content.pm.PackageInfo();
		old.packageName = "cmri.innovation.ewalk";
		shadowOf(host.app.getPackageManager()).installPackage(old);
		start("CMCC-WEB");
		String title = host.app.getString(R.string.msg_conflict_package_title);
		assertTrue(host.screen(), host.screen().contains(title));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declined once, the offer must not show again after a login and a disconnect in the same
		// run.
		login("13800138000", "123456");
		host.top().findViewById(R.id.disconnect_btn).performClick();
		host.run(1500);
		assertTrue(host.top().findViewById(R.id.btn_login).isShown());
		assertFalse(host.screen(), host.screen().contains(title));
	}

	@Test
	public void showsAPushMessage() throws Exception {
		start("CMCC-WEB");
		// An action number and a "|"-separated payload go to GexinMsgReceiver; the test only
		// expects the payload's last field on screen.
		android.os.Bundle extras = new android.os.Bundle();
		extras.putInt("action", 10001);
		extras.putByteArray("payload", "0|2|0|http://127.0.0.1:18080/apk/g3wlan_1.1.apk|2|新版本上线".getBytes());
		host.app.sendBroadcast(new Intent(host.app, com.zentezo.g3wlan.client.business.GexinMsgReceiver.class).putExtras(extras));
		host.run(1000);
		assertTrue(host.screen(), host.screen().contains("新版本上线"));
	}

	@Test
	public void switchesToCmccAutoAfterPeapIsConfigured() throws Exception {
		start("CMCC-WEB");
		// An EAP access point named CMCC is in range before the login.
		host.addAp("CMCC", "[WPA2-EAP-CCMP][ESS]");
		login("13800138000", "123456");
		// Menu id 3 opens the PEAP guide, whose button leads to PeapAuthActivity.
		menu(3);
		host.run(500);
		assertTrue(host.top() instanceof PeapAuthGuideActivity);
		host.top().findViewById(R.id.btnPeapAuth).performClick();
		host.run(500);
		assertTrue(host.top() instanceof PeapAuthActivity);
		((EditText) host.top().findViewById(R.id.editTextName)).setText("13800138000");
		((EditText) host.top().findViewById(R.id.editTextPsw)).setText("peap123");
		host.top().findViewById(R.id.btnOk).performClick();
		// The result intent carries the id of the PEAP network that was saved; -1 means the extra
		// is missing.
		int peap = shadowOf(host.top()).getResultIntent().getIntExtra(PeapAuthActivity.EXTRA_PEAP_ID, -1);
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setUpdateNetworkPermission(peap, false); // as from API 29 (see reconnectsAfterADisconnect)
		host.run(300);
		// Asked to connect to CMCC, the panel logs out of the portal first, then joins the PEAP network.
		AlertDialog ask = dialogWith(host.app.getString(R.string.prompt_connect_cmcc_auto));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(2000);
		// Confirming the prompt logs the account out at the portal and then enables the PEAP
		// network.
		assertNull(host.server.onlineAccount());
		assertEquals(peap, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}

	@Test
	public void reconnectsFromAForeignAccessPoint() throws Exception {
		start("CMCC-WEB");
		login("13800138000", "123456");
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		// The id of the CMCC-WEB network, which the top bar button must enable again once the
		// device is on Cafe and CMCC-WEB is in range.
		int cmccWeb = wifi.getConnectionInfo().getNetworkId();
		shadowOf(wifi).setUpdateNetworkPermission(cmccWeb, false); // as from API 29 (see reconnectsAfterADisconnect)
		host.connectTo("Cafe");
		host.addAp("CMCC-WEB", "[ESS]");
		host.run(1000);
		// On a network that is not the operator's, the top bar names that ssid.
		assertEquals(host.app.getString(R.string.conn_non_ewalk_connected, "Cafe"), text(R.id.text_topbar));
		host.top().findViewById(R.id.button_topbar).performClick();
		host.run(1500);
		assertEquals(cmccWeb, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}

	@Test
	public void reloginPromptCancelledReturnsToTheLoginPanel() throws Exception {
		start("CMCC-WEB");
		login("13800138000", "123456");
		host.server.endSession();
		host.screens.get(host.screens.size() - 1).pause().resume();
		host.run(7000);
		// Declining the relogin prompt returns to the login panel and leaves no account online.
		dialogWith(host.app.getString(R.string.dialog_act_login_again)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(1000);
		assertTrue(host.top().findViewById(R.id.btn_login).isShown());
		assertNull(host.server.onlineAccount());
	}

	@Test
	public void logoutRefusedByThePortalShowsWhyThenTheLoginPanel() throws Exception {
		start("CMCC-WEB");
		login("13800138000", "123456");
		// The portal ended the session without the app knowing: it refuses the logout.
		host.server.endSession();
		// Because the session is already over at the server, the logout is refused; the dialog
		// must show the message AuthMessages gives for 1, and its button must lead back to the
		// login panel.
		host.top().findViewById(R.id.disconnect_btn).performClick();
		host.run(1500);
		AlertDialog failed = dialogWith(AuthMessages.getLogoutErrorMessage(1, host.app));
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(500);
		assertTrue(host.top().findViewById(R.id.btn_login).isShown());
	}
}
