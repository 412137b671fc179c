package com.zentezo.g3wlan.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, under Robolectric: the replacement server, the Wi-Fi around the phone, and what Android does
 * for the app (starting the service it asks for, binding it, opening the activity it starts).
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final StubServer server;
	public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	public Service service;

	public AppHost() throws Exception {
		if (Boolean.getBoolean("apphost.log"))
			ShadowLog.stream = System.out;
		server = StubServer.start(StubServer.DEFAULT_PORT);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(StubServer.DEFAULT_PORT));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** Wi-Fi on, an open access point in range, and the phone connected to it. */
	public void connectTo(String ssid) throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		ScanResult ap = new ScanResult();
		ap.SSID = ssid;
		ap.BSSID = "00:11:22:33:44:55";
		ap.capabilities = "[ESS]";
		ap.level = -50;
		ap.frequency = 2412;
		List<ScanResult> results = new ArrayList<>();
		results.add(ap);
		shadowOf(wifi).setScanResults(results);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(wifi.addNetwork(config));
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(ap.BSSID);
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, network).putExtra(WifiManager.EXTRA_BSSID, ap.BSSID));
	}

	/** The launcher starts the app. */
	public Activity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(launcher);
	}

	private Activity open(Intent intent) {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent.getComponent());
		if (!screens.isEmpty())
			current().pause().stop();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c.get();
	}

	private ActivityController<? extends Activity> current() {
		return screens.get(screens.size() - 1);
	}

	public Activity top() {
		return current().get();
	}

	private static Class<?> classOf(ComponentName name) {
		try {
			return Class.forName(name.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets time pass on the main thread, then does what the app asked of Android meanwhile. */
	public void run(long millis) throws Exception {
		// Wi-Fi scans now and then while it is on.
		if (((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled())
			app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		long end = System.currentTimeMillis() + millis;
		long idled = 0;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			idled += 100;
			handOver();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end || idled < millis); // at least millis on both clocks, also on a busy machine
	}

	private void handOver() throws Exception {
		ShadowApplication shadowApp = shadowOf(app);
		Intent started;
		while ((started = shadowApp.getNextStartedService()) != null) {
			if (service == null) {
				service = (Service) Robolectric.buildService(classOf(started.getComponent()).asSubclass(Service.class), started).create().get();
				shadowApp.setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
			}
			// Robolectric lists the intents of bindService here too; the app starts its service only with an action.
			if (started.getAction() != null)
				service.onStartCommand(started, 0, 1);
		}
		while (!screens.isEmpty() && top().isFinishing()) {
			current().pause().stop().destroy();
			screens.remove(screens.size() - 1);
		}
		while ((started = shadowApp.getNextStartedActivity()) != null) {
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName()))
				reuseOrOpen(started);
			else
				outside.add(started);
		}
	}

	private void reuseOrOpen(Intent intent) {
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		for (int i = screens.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
			if (screens.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
				while (screens.size() > i + 1) {
					current().pause().stop().destroy();
					screens.remove(screens.size() - 1);
				}
				if (singleTop) {
					current().newIntent(intent).resume();
					return;
				}
			}
		}
		open(intent);
	}

	/** A tap on the screen on top (the first start's hint asks for one). */
	public void tap() {
		top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** The visible texts of the screen on top, and of a dialog over it. */
	public String screen() {
		StringBuilder sb = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
		texts(top().getWindow().getDecorView(), sb);
		Dialog dialog = dialog();
		if (dialog != null) {
			sb.append("-- dialog\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	/** The dialog showing over the screen on top, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			while (c instanceof ContextWrapper && c != top())
				c = ((ContextWrapper) c).getBaseContext();
			if (c == top() && shown.get(i).isShowing())
				return shown.get(i);
		}
		return null;
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append("  ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** As connectTo, beside the "CMCC" access point, with a PEAP configuration for the account saved and connected. */
	public void connectToPeap(String account) throws Exception {
		connectTo("CMCC");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ScanResult ap = wifi.getScanResults().get(0);
		ap.capabilities = "[WPA2-EAP-CCMP][ESS]";
		shadowOf(wifi).setScanResults(java.util.Collections.singletonList(ap));
		WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
		config.allowedKeyManagement.clear();
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		config.enterpriseConfig.setEapMethod(android.net.wifi.WifiEnterpriseConfig.Eap.PEAP);
		config.enterpriseConfig.setIdentity(account);
		wifi.updateNetwork(config);
	}

	/** What the platform reports when the phone leaves the network it was connected to. */
	public void dropWifi() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
	}

	/** The activity intents the app started for other apps (chooser, installer, ...), which run() hands to nobody. */
	public final List<Intent> outside = new ArrayList<>();
}
