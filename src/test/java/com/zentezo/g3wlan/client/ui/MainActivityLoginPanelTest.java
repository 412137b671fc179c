/*
 * Drives MainActivity under Robolectric from a first start and checks what the login panel, the
 * access-point list and the top bar show after each step a user takes. Each test sets up visible
 * access points or saved preferences, then calls start or launch, then alternates UI actions with
 * run, which advances time and redraws before any assertion looks at a view. The helpers look
 * views up on the topmost activity, so they follow whichever screen is in front after a step. Scan
 * counts come from the static AppHost.Wifi.scans counter, read before and after an action, and the
 * portal side is read through host.server.onlineAccount.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.ui.component.CustomViewFlipper;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * MainActivity's login panel as a user drives it from the start: the accounts of CMCC-WEB and CMCC-EDU, retrieving a
 * password, the way to an account, the access-point list, connecting, switching WLAN on and the preferred network.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AppHost.Wifi.class)
public class MainActivityLoginPanelTest {
	/**
	 * A new host is built in setUp for each test and stopped in tearDown, so no test sees
	 * another's screens.
	 */
	private AppHost host;
	private WifiManager wifi;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// Taken from the host's application so the tests switch WLAN and read the current
		// connection through the same service the app uses.
		wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The first start: the guide, its start button, a tap on the hint. */
	private void start() throws Exception {
		host.startFromGuide();
		// Lets the first start's queued and delayed work run for 500 ms and redraws before the
		// first assertion.
		run(500);
	}

	/** Beside CMCC-WEB (connected), CMCC-EDU, a WPA network "Home" and CMCC (PEAP). */
	private void startBesideAll() throws Exception {
		// Only CMCC-WEB is joined; the other three are merely visible. The capability strings
		// follow the platform's scan-result format: "[ESS]" alone is an open network, WPA2-PSK a
		// pre-shared key and WPA2-EAP an enterprise network.
		host.connectTo("CMCC-WEB");
		host.addAp("CMCC-EDU", "[ESS]");
		host.addAp("Home", "[WPA2-PSK-CCMP][ESS]");
		host.addAp("CMCC", "[WPA2-EAP-CCMP][ESS]");
		start();
	}

	private void run(long millis) throws Exception {
		host.run(millis);
		// Redraws after advancing time so that isShown and view text reflect what the handlers
		// just changed.
		host.draw();
	}

	private View view(int id) {
		// Returns null when the id is not in the activity now in front, so a later cast or call on
		// it fails the test.
		return host.top().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private int page() {
		// The tests expect index 1 for the login panel after an access point is picked and 2 for
		// the access-point list.
		return ((CustomViewFlipper) view(R.id.frameContent)).getVisiableChildIndex();
	}

	private ListView apList() throws Exception {
		// Opens the list through its button on every call and waits 1000 ms for it to fill.
		view(R.id.btnWifi).performClick();
		run(1000);
		return (ListView) view(R.id.listViewAP);
	}

	private AccessPoint ap(ListView list, String ssid) {
		// Linear search by SSID; null items are skipped, the first match wins and null means the
		// SSID is not listed.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AccessPoint ap = (AccessPoint) list.getAdapter().getItem(i);
			if (ap != null && ap.ssid.equals(ssid))
				return ap;
		}
		return null;
	}

	/** Taps the access point in the Wi-Fi list. */
	private void pick(String ssid) throws Exception {
		ListView list = apList();
		AccessPoint ap = ap(list, ssid);
		assertNotNull(ssid + " not listed", ap);
		// Finds the item's position by identity and clicks it with position and id both set to
		// that index; the view argument is null.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == ap)
				list.performItemClick(null, i, i);
		run(500);
	}

	private void press(int button) throws Exception {
		((AlertDialog) host.dialog()).getButton(button).performClick();
		run(500);
	}

	private String pref(String key) {
		return PreferencesUtils.getStringPreference(host.app, key);
	}

	// ---- CMCC-WEB and CMCC-EDU accounts (MultiAccountManager)

	@Test
	public void keepsTheWebAndEduAccountsApartAndLogsInByItself() throws Exception {
		startBesideAll();
		// The CMCC-WEB account is typed into the CMCC fields with auto-login on, before the panel
		// switches network.
		type(R.id.input_phone, "13800138000");
		type(R.id.input_password_cmcc, "123456");
		((CheckBox) view(R.id.check_auto_login)).setChecked(true);

		pick("CMCC-EDU");
		// The join is expected as soon as the item is tapped, before any time passes.
		assertEquals("CMCC-EDU", host.joinEnabled());
		run(1500);
		assertEquals("CMCC-EDU", text(R.id.user_type));
		assertTrue(view(R.id.input_password).isShown());
		// The CMCC-EDU panel starts with an empty password and auto-login off, so the CMCC-WEB
		// values must survive the switch elsewhere.
		assertEquals("", text(R.id.input_password));
		assertFalse(((CheckBox) view(R.id.check_auto_login)).isChecked());
		type(R.id.input_phone, "13900139000");
		type(R.id.input_password, "888888");

		pick("CMCC-WEB");
		host.joinEnabled();
		// Back on CMCC-WEB with auto-login on, the login happens within 2500 ms without pressing
		// the login button, and the CMCC-EDU values typed before are stored under their own keys.
		run(2500);
		assertEquals("13800138000", host.server.onlineAccount());
		assertTrue(host.screen(), host.screen().contains("账号：13800138000"));
		assertEquals("13900139000", pref("pref_edu_account"));
		assertEquals("888888", pref("pref_edu_pwd"));
		assertEquals("123456", pref("pref_cmcc_pwd"));
	}

	@Test
	public void forgetsThePasswordThatIsNotRemembered() throws Exception {
		startBesideAll();
		CheckBox remember = (CheckBox) view(R.id.check_remeber_pwd);
		CheckBox autoLogin = (CheckBox) view(R.id.check_auto_login);
		type(R.id.input_phone, "13800138000");
		type(R.id.input_password_cmcc, "123456");
		autoLogin.setChecked(true);
		assertTrue(remember.isChecked());
		// Unchecking remember also clears auto-login, so auto-login cannot stay on for a password
		// that is not kept.
		remember.setChecked(false);
		assertFalse(autoLogin.isChecked());

		pick("CMCC-EDU");
		host.joinEnabled();
		run(1500);
		pick("CMCC-WEB");
		host.joinEnabled();
		run(1500);
		assertEquals("CMCC-WEB", text(R.id.user_type));
		assertEquals("13800138000", text(R.id.input_phone));
		// After the round trip through CMCC-EDU the account is kept but the unremembered password
		// is gone, and no login took place.
		assertEquals("", text(R.id.input_password_cmcc));
		assertFalse(remember.isChecked());
		assertNull(host.server.onlineAccount());
	}

	@Test
	public void logsInAtStartWhenAutoLoginIsOn() throws Exception {
		// as an earlier run of this version left them: CMCC-WEB preferred, its account remembered with auto-login
		host.app.getSharedPreferences(PreferencesUtils.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString("version_code", "1").putString("wlantype", "CMCC-WEB")
				.putBoolean("pref_isloadOldAccountAndPwd", false).putString("pref_cmcc_account", "13800138000")
				.putString("pref_cmcc_pwd", "123456").putBoolean("cmcc_need_auto_login", true).commit();
		host.connectTo("CMCC-WEB");
		host.launch();
		// 4000 ms gives the launch time to find CMCC-WEB already joined and log in with the stored
		// account.
		run(4000);
		assertEquals("13800138000", host.server.onlineAccount());
		assertTrue(view(R.id.disconnect_btn).isShown());
	}

	// ---- retrieving a forgotten password (WlanGetPasswordReq)

	@Test
	public void retrievesAForgottenPassword() throws Exception {
		startBesideAll();
		type(R.id.input_phone, "13800138000");
		// An eleven-digit number passes the local check; success shows a toast and leaves no
		// dialog.
		view(R.id.btnForgetPsw).performClick();
		run(1500);
		assertEquals(host.app.getString(R.string.msg_retrieve_psw_ok), ShadowToast.getTextOfLatestToast());
		assertNull(host.dialog());
	}

	@Test
	public void showsWhyAPasswordCannotBeRetrieved() throws Exception {
		startBesideAll();
		// Seven digits are refused locally with a toast, so 500 ms is enough here.
		type(R.id.input_phone, "1380013");
		view(R.id.btnForgetPsw).performClick();
		run(500);
		assertEquals(host.app.getString(R.string.msg_invalid_phone_number), ShadowToast.getTextOfLatestToast());

		// the server refuses an unknown account with code 1
		type(R.id.input_phone, "13700000000");
		view(R.id.btnForgetPsw).performClick();
		run(1500);
		// For this refusal the test expects the entry at index 0 of the error mapping array in the
		// dialog text.
		String mapped = host.app.getResources().getStringArray(R.array.retrieve_psw_error_dsc_mapping)[0];
		assertTrue(host.dialogText(), host.dialogText().contains(host.app.getString(R.string.retrieve_pwd)));
		assertTrue(host.dialogText(), host.dialogText().contains(mapped));
		// The retrieve button is enabled again after the failed request.
		assertTrue(view(R.id.btnForgetPsw).isEnabled());
	}

	// ---- how to get an account

	@Test
	public void showsHowToGetAnAccount() throws Exception {
		startBesideAll();
		view(R.id.wlan_apply_method).performClick();
		run(1000);
		assertTrue(host.top() instanceof PkgSmsActivity);
		// The started activity carries the label name as its jumpTag extra.
		assertEquals("label_get_user_acc_psw", host.top().getIntent().getStringExtra("jumpTag"));
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.label_get_user_acc_psw)));
	}

	// ---- the access-point list

	@Test
	public void refreshesTheListWithTheRefreshButton() throws Exception {
		startBesideAll();
		ListView list = apList();
		// Page 2 of the flipper is the access-point list.
		assertEquals(2, page());
		assertNotNull(ap(list, "Home"));
		assertNull(ap(list, "Cafe"));
		host.addAp("Cafe", "[ESS]");
		int scans = AppHost.Wifi.scans;
		view(R.id.button_refresh).performClick();
		// The counter is checked before any time passes, so the refresh button starts its scan
		// within the click itself.
		assertEquals(scans + 1, AppHost.Wifi.scans);
		run(1000);
		// Cafe only appears after the run, when the list has read the new results.
		assertNotNull(ap(list, "Cafe"));
	}

	private void pullDown(View view) {
		// All events share one timestamp; the moves go from y 110 to 600 in steps of 10, 50 moves
		// in all, a 500 pixel drag downward from the press at y 100.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 110; y <= 600; y += 10)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** The platform's scan results arrive, and little time passes (the app rescans every 10 s by itself). */
	private void scanResults() {
		host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Only 500 ms pass, well short of the app's own 10 s rescan, so no further scan falls in
		// this window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		host.draw();
	}

	@Test
	public void refreshesTheListOnPullDownButScansNotTwiceWithinThreeSeconds() throws Exception {
		startBesideAll();
		ListView list = apList();
		host.addAp("Cafe", "[ESS]");
		View refresh = view(R.id.refresh_root);
		TextView hint = (TextView) view(R.id.refresh_hint);
		// Begin just after one of the app's own 10 s rescans, whose results would close the header, so none comes below.
		for (int s = AppHost.Wifi.scans, i = 0; AppHost.Wifi.scans == s && i < 120; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The loop above idles in 100 ms steps, at most 120 of them (12 s, more than one 10 s
		// period), and stops at the first change of the counter; this count is taken right after
		// that rescan.
		int scans = AppHost.Wifi.scans;
		pullDown(refresh);
		// The first pull scans at once and shows the refreshing label until scan results close the
		// header.
		assertEquals(scans + 1, AppHost.Wifi.scans);
		assertTrue(hint.isShown());
		assertEquals(host.app.getString(R.string.pull_to_refresh_refreshing_label), hint.getText().toString());
		scanResults();
		assertFalse(hint.isShown());
		assertNotNull(ap(list, "Cafe"));

		scans = AppHost.Wifi.scans;
		pullDown(refresh);
		// This pull comes within about half a second of the first, inside three seconds, so no
		// scan is counted.
		assertEquals(scans, AppHost.Wifi.scans);
		assertTrue(hint.isShown());
		// No scan: the header closes by itself after about 1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(hint.isShown());
		// 500 plus 700 ms is 1200 ms, past the header's self-closing delay of about 1 s, and still
		// no scan has been made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		host.draw();
		assertFalse(hint.isShown());
		assertEquals(scans, AppHost.Wifi.scans);
	}

	// ---- picking an access point and connecting

	@Test
	public void connectsAnOpenEduNetworkThenShowsTheLoginPanel() throws Exception {
		startBesideAll();
		pick("CMCC-EDU");
		// Picking an access point turns the flipper to page 1, the login panel.
		assertEquals(1, page());
		assertEquals("CMCC-EDU", host.joinEnabled());
		run(1500);
		assertEquals("CMCC-EDU", text(R.id.user_type));
		assertTrue(view(R.id.btn_login).isEnabled());
		// The platform wraps the SSID in double quotes, which are stripped before comparing.
		assertEquals("CMCC-EDU", wifi.getConnectionInfo().getSSID().replace("\"", ""));
	}

	@Test
	public void opensThePeapGuideForCmccNotConfigured() throws Exception {
		startBesideAll();
		pick("CMCC");
		assertTrue(host.top() instanceof PeapAuthGuideActivity);
		// The connection stays on CMCC-WEB; picking CMCC opens the guide instead of joining.
		assertEquals("CMCC-WEB", wifi.getConnectionInfo().getSSID().replace("\"", ""));
	}

	@Test
	public void connectsSavesAndForgetsAnotherNetworkInTheConfigDialog() throws Exception {
		startBesideAll();
		pick("Home");
		AlertDialog dialog = (AlertDialog) host.dialog();
		assertTrue(host.dialogText(), host.dialogText().contains("Home"));
		EditText key = findEdit(dialog.getWindow().getDecorView());
		// Five characters keep the positive button disabled; the nine characters of "secret123"
		// enable it.
		key.setText("short");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		key.setText("secret123");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Home", host.joinEnabled());
		run(1500);
		int id = wifi.getConnectionInfo().getNetworkId();
		WifiConfiguration saved = shadowOf(wifi).getWifiConfiguration(id);
		// The saved configuration holds SSID and key in double quotes, as the platform stores
		// them.
		assertEquals("\"Home\"", saved.SSID);
		assertEquals("\"secret123\"", saved.preSharedKey);
		assertEquals(host.app.getString(R.string.connectting, "Home"), ShadowToast.getTextOfLatestToast());

		// the saved network opens with "forget"
		pick("Home");
		assertTrue(host.dialogText(), host.dialogText().contains("忘记"));
		// For a saved network the neutral button forgets it, removing its configuration.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertNull(shadowOf(wifi).getWifiConfiguration(id));
	}

	/**
	 * Depth-first search for the first EditText that is shown, so hidden fields in the dialog are
	 * passed over; null if none is found.
	 */
	private static EditText findEdit(View v) {
		if (v instanceof EditText && v.isShown())
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	// ---- switching WLAN on

	@Test
	public void switchesWlanOnAtStartAndFromTheTopBar() throws Exception {
		wifi.setWifiEnabled(false);
		host.addAp("CMCC-WEB", "[ESS]");
		start();
		// WLAN switched off before the start is switched on by the start itself.
		assertTrue(wifi.isWifiEnabled());

		wifi.setWifiEnabled(false);
		run(1000);
		// Switched off later it stays off; the top bar reports it and offers a button to enable
		// it.
		assertEquals(host.app.getString(R.string.wlan_disabled), text(R.id.text_topbar));
		assertEquals(host.app.getString(R.string.enable_wlan), text(R.id.button_topbar));
		view(R.id.button_topbar).performClick();
		run(1000);
		assertTrue(wifi.isWifiEnabled());
		assertEquals(host.app.getString(R.string.scanning_ewalk), text(R.id.text_topbar));
	}

	@Test
	public void leavesWlanOffInAirplaneMode() throws Exception {
		// With airplane mode on, the start leaves WLAN off and explains why in a dialog built from
		// the enable-WLAN label.
		Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		wifi.setWifiEnabled(false);
		start();
		assertFalse(wifi.isWifiEnabled());
		String airplane = host.app.getString(R.string.msg_airplane_mode_on, host.app.getString(R.string.enable_wlan));
		assertTrue(host.dialogText(), host.dialogText().contains(airplane));
		press(DialogInterface.BUTTON_POSITIVE);

		// The top-bar button shows the same dialog again and still does not enable WLAN.
		view(R.id.button_topbar).performClick();
		run(500);
		assertTrue(host.dialogText(), host.dialogText().contains(airplane));
		assertFalse(wifi.isWifiEnabled());
	}

	// ---- the preferred network (pref wlantype)

	@Test
	public void connectsThePreferredNetworkOnTheFirstScan() throws Exception {
		// The preference is set before the start; Home is visible too, but only CMCC-WEB is
		// expected to be joined.
		PreferencesUtils.setPreference(host.app, "wlantype", "CMCC-WEB");
		wifi.setWifiEnabled(true);
		host.addAp("Home", "[ESS]");
		host.addAp("CMCC-WEB", "[ESS]");
		start();
		assertEquals("CMCC-WEB", host.joinEnabled());
		run(1500);
		assertEquals(host.app.getString(R.string.ewalk_connect_successed, "CMCC-WEB"), text(R.id.text_topbar));
		assertTrue(view(R.id.btn_login).isEnabled());
	}

	@Test
	public void asksBeforeLeavingAnotherNetworkForThePreferredOne() throws Exception {
		PreferencesUtils.setPreference(host.app, "wlantype", "CMCC-WEB");
		// Already on Home, the app asks before leaving it for the preferred CMCC-WEB.
		host.connectTo("Home");
		host.addAp("CMCC-WEB", "[ESS]");
		start();
		assertTrue(host.dialogText(), host.dialogText().contains(host.app.getString(R.string.promt_connect_ewalk, "CMCC-WEB")));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("CMCC-WEB", host.joinEnabled());
		run(1500);
		assertTrue(view(R.id.btn_login).isEnabled());
	}

	@Test
	public void showsThatThePreferredNetworkIsNotFound() throws Exception {
		PreferencesUtils.setPreference(host.app, "wlantype", "CMCC-EDU");
		host.connectTo("CMCC-WEB");
		start();
		// With the preferred CMCC-EDU absent, the list page is shown and the current CMCC-WEB
		// connection is left alone.
		assertEquals(2, page());
		assertEquals(host.app.getString(R.string.ewalk_not_found, "CMCC-EDU"), text(R.id.text_topbar));
		assertEquals("CMCC-WEB", wifi.getConnectionInfo().getSSID().replace("\"", ""));
	}
}
