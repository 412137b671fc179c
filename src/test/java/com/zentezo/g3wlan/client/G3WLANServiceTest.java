/*
 * Drives G3WLANService and the app's receivers through AppHost, either from a started app or from
 * a broadcast sent the way the platform would send it. Each test puts the phone on a network, goes
 * past the guide and logs in where needed, then lets time pass with host.run or with the
 * wall-clock loop in awaitNotification. It then checks what came out: the notification text, the
 * latest toast, the rows of the hotspot provider, or what host.server holds and received.
 * AppTestRunner gives each test its own sandbox, and tearDown stops the host, so no test inherits
 * another's statics or running work.
 */
package com.zentezo.g3wlan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zentezo.g3wlan.client.business.GexinMsgReceiver;
import com.zentezo.g3wlan.client.ui.ChangePasswordActivity;
import com.zentezo.g3wlan.client.ui.ConnAutoActivity;
import com.zentezo.g3wlan.client.util.Constant;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** G3WLANService and the receivers, from the start or from the broadcast that the platform delivers. */
@RunWith(AppTestRunner.class)
public class G3WLANServiceTest {
	/**
	 * Built in the constructor; JUnit makes a new instance for every test, so each test gets its
	 * own host, and tearDown stops it.
	 */
	private final AppHost host;

	public G3WLANServiceTest() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void login() throws Exception {
		// Fixed test account; the assert below confirms the server holds it as online, so later
		// steps can count on a live session.
		host.login("13800138000", "123456");
		assertEquals("13800138000", host.server.onlineAccount());
	}

	/** The text of the app's notification with this id, or null. */
	private String notification(int id) {
		// Reads the notification the app posted under this id from the NotificationManager shadow.
		Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		if (n == null)
			return null;
		// A notification without a custom layout carries only its ticker text.
		if (n.contentView == null)
			return String.valueOf(n.tickerText);
		// A custom layout is inflated against the app so that the text of txtViewText can be read,
		// which is where the app writes its status line.
		return ((TextView) n.contentView.apply(host.app, null).findViewById(R.id.txtViewText)).getText().toString();
	}

	/** Lets time pass at the pace of the wall clock (run() is faster), until the notification says what. */
	private void awaitNotification(int id, String what, long millis) throws Exception {
		// The deadline is in wall-clock time: each pass moves the main looper 50 ms of shadow time
		// and also sleeps 50 ms, so work that waits on real time can progress as well.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && (notification(id) == null || !notification(id).contains(what))) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// The last text seen is the assertion message, so a timeout reports what the notification
		// said instead.
		assertTrue(notification(id), notification(id) != null && notification(id).contains(what));
	}

	@Test
	public void countsTheOnlineTimeInTheStatusBar() throws Exception {
		host.connectTo("CMCC-WEB");
		host.startFromGuide();
		login();
		awaitNotification(R.string.iconized, host.app.getString(R.string.online_time_desp_statusbar), 25000);
		// A session shorter than a minute reads as "不足1分钟", followed by the SSID in parentheses.
		assertEquals("在线时长：不足1分钟(CMCC-WEB)", notification(R.string.iconized));
	}

	@Test
	public void countsThePeapTrafficOnScreenAndInTheStatusBar() throws Exception {
		// Baseline counters of 1000 bytes each; the figure shown is the growth from this point.
		ShadowTrafficStats.setTotalTxBytes(1000);
		ShadowTrafficStats.setTotalRxBytes(1000);
		host.connectToPeap("13800138000");
		host.startFromGuide();
		assertTrue(host.screen(), host.top() instanceof ConnAutoActivity);
		// Receiving grows by 2 * 1024 * 1024 = 2,097,152 bytes, which the app shows as 2.0MB both
		// in the status bar and on screen.
		ShadowTrafficStats.setTotalRxBytes(1000 + 2 * 1024 * 1024);
		awaitNotification(R.string.iconized, host.app.getString(R.string.traffic_desp_statusbar) + "2.0MB(CMCC)", 15000);
		host.run(500);
		assertEquals("2.0MB", ((TextView) host.top().findViewById(R.id.traffic)).getText().toString());
	}

	@Test
	public void onlineProtectionLogsInAgainWhenTheSessionIsGone() throws Exception {
		host.connectTo("CMCC-WEB");
		PreferencesUtils.setPreference(host.app, "pref_key_online_protect", true);
		host.startFromGuide();
		login();
		// The portal ends the session; the user comes back to the app.
		ReflectionHelpers.setField(host.server, "onlineAccount", null);
		host.launch();
		host.run(3000);
		assertEquals("13800138000", host.server.onlineAccount());
	}

	/** Beside the preferred CMCC-WEB, not connected, without the app running; the platform scans now and then. */
	private void besideCmccWeb(int level) throws Exception {
		// Connecting and then dropping leaves the CMCC-WEB scan result in place, so it can be
		// reused with a new signal level.
		host.connectTo("CMCC-WEB");
		host.disconnect();
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		ScanResult ap = wifi.getScanResults().get(0);
		ap.level = level;
		shadowOf(wifi).setScanResults(Collections.singletonList(ap));
		// Names CMCC-WEB as the preferred network, the one whose presence the check looks for.
		PreferencesUtils.setPreference(host.app, "wlantype", "CMCC-WEB");
		// The receiver starts the service's check, which samples the signal for 10 s.
		for (int i = 0; i < 15 && notification(R.string.app_name) == null; i++)
			host.run(1000);
	}

	@Test
	public void remindsOfCmccInRange() throws Exception {
		// At -60 the signal is strong enough, and the found notification appears.
		besideCmccWeb(-60);
		assertEquals(host.app.getString(R.string.cmcc_found_notifi), notification(R.string.app_name));
		assertTrue(host.service instanceof G3WLANService);
	}

	@Test
	public void remindsOfNoCmccWithAWeakSignal() throws Exception {
		// At -90 no notification appears, so the loop in besideCmccWeb runs all 15 seconds; the
		// service must still have been started.
		besideCmccWeb(-90);
		assertTrue(host.service instanceof G3WLANService);
		assertNull(notification(R.string.app_name));
	}

	@Test
	public void toastsTheResultOfThePasswordSms() throws Exception {
		host.connectTo("CMCC-WEB");
		host.startFromGuide();
		host.top().startActivity(new Intent(host.top(), ChangePasswordActivity.class));
		host.run(500);
		((EditText) host.top().findViewById(R.id.old_password_editer)).setText("123456");
		((EditText) host.top().findViewById(R.id.new_password_editer)).setText("654321");
		((EditText) host.top().findViewById(R.id.again_password_editer)).setText("654321");
		host.top().findViewById(R.id.positive_button).performClick();
		// The last SMS sent holds the PendingIntent that the app wants back; its saved intent is
		// the broadcast to replay.
		Intent sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
		// The platform reports the sending with the result code of the sent PendingIntent.
		host.app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
		host.run(300);
		assertEquals(host.app.getString(R.string.sms_xg_succeed), ShadowToast.getTextOfLatestToast());
		// The same intent with a failure code must turn the toast into the failure text.
		host.app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		host.run(300);
		assertEquals(host.app.getString(R.string.sms_xg_failed), ShadowToast.getTextOfLatestToast());
	}

	/** The SSIDs (Base64, as stored) of the hotspots collected. */
	private String collected() {
		StringBuilder ssids = new StringBuilder();
		// The rows as stored; each SSID is trimmed and followed by one space, so one collected
		// hotspot gives exactly "value ".
		try (Cursor c = host.app.getContentResolver().query(Constant.HotspotsTable.URI, null, null, null, null)) {
			while (c != null && c.moveToNext())
				ssids.append(c.getString(c.getColumnIndex("ssid")).trim()).append(' ');
		}
		return ssids.toString();
	}

	@Test
	public void collectsTheHotspotOnConnectAndUploadsItFromAnotherNetwork() throws Exception {
		host.connectToPeap("13800138000");
		host.startFromGuide();
		// Polls once a second for up to 15 s until the connect has stored a hotspot.
		for (int i = 0; i < 15 && collected().isEmpty(); i++)
			host.run(1000);
		assertEquals("Q01DQw== ", collected());
		// Dropping the PEAP network and joining HomeWifi, a network other than the one collected,
		// is what makes the app upload; the server must have received the stored SSID.
		host.disconnect();
		host.run(500);
		host.connectTo("HomeWifi");
		host.run(2000);
		assertTrue(host.server.received("hotspot_upload").toString(), host.server.received("hotspot_upload").toString().contains("Q01DQw=="));
	}

	private void push(String payload) {
		// Action 10001 with a pipe-separated payload, sent straight to GexinMsgReceiver by
		// component, as the push library would deliver it.
		Bundle extras = new Bundle();
		extras.putInt("action", 10001);
		extras.putByteArray("payload", payload.getBytes());
		host.app.sendBroadcast(new Intent().setComponent(new ComponentName(host.app, GexinMsgReceiver.class)).putExtras(extras));
	}

	@Test
	public void showsAPushMessageOfANewerVersionInTheStatusBar() throws Exception {
		// The two pushes differ in their fifth field, 1 and then 2; only the second posts a
		// notification under the id R.drawable.push.
		push("0|1|0|http://127.0.0.1:18080/|1|旧版本消息");
		host.run(300);
		assertNull(notification(R.drawable.push));
		push("0|1|0|http://127.0.0.1:18080/|2|新版本上线");
		host.run(300);
		assertEquals("新版本上线", notification(R.drawable.push));
	}

	@Test
	public void promptsAnUrgentUpdateFromAPushMessage() throws Exception {
		host.connectTo("CMCC-WEB");
		host.startFromGuide();
		// A second field of 2 with an APK link must open the urgent upgrade dialog, whose title
		// and body text then appear in the screen dump.
		push("0|2|0|http://127.0.0.1:18080/apk/g3wlan_1.1.apk|2|重要更新内容");
		host.run(1000);
		assertTrue(host.screen(), host.screen().contains("-- dialog\n  " + host.app.getString(R.string.label_urgent_upgrade)));
		assertTrue(host.screen(), host.screen().contains("重要更新内容"));
	}
}
