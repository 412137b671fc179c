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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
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
		int id = wifi.addNetwork(config);
		app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		join(id, ssid, ap.BSSID);
	}

	/** The phone is connected to the saved network id: its connection info, the active network and the broadcast. */
	private void join(int networkId, String ssid, String bssid) throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setSSID(ssid);
		if (bssid != null)
			shadowOf(info).setBSSID(bssid);
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo network = networkInfo(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, network).putExtra(WifiManager.EXTRA_BSSID, info.getBSSID()));
	}

	/** A network of that type and state, named as the platform names it (the app reads the name). */
	private static NetworkInfo networkInfo(NetworkInfo.DetailedState state, int type, String typeName) {
		NetworkInfo network = ShadowNetworkInfo.newInstance(state, type, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(network, "mTypeName", typeName);
		return network;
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
			Activity done = top();
			current().pause().stop().destroy();
			screens.remove(screens.size() - 1);
			if (screens.isEmpty() || top().isFinishing())
				continue;
			try { // the result goes back to the screen that asked for one
				shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			} catch (NullPointerException e) { // Robolectric's answer when it was not started for a result
				if (!String.valueOf(e.getMessage()).startsWith("No intent matches"))
					throw e;
			}
			if (shadowApp.peekNextStartedActivity() == null)
				current().restart().resume();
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

	/** A China Mobile SIM card in the phone (ready, IMSI 46000...). */
	public void simCard() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId("460001234567890");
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

	/** The phone leaves the access point it is connected to; Wi-Fi stays on and the access point stays in range. */
	public void disconnect() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		NetworkInfo network = networkInfo(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
	}

	/** An access point in range besides those already there, e.g. ("Home", "[WPA2-PSK-CCMP][ESS]"). */
	public void addAp(String ssid, String capabilities) {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = new ArrayList<>();
		if (wifi.getScanResults() != null)
			results.addAll(wifi.getScanResults());
		ScanResult ap = new ScanResult();
		ap.SSID = ssid;
		ap.BSSID = String.format("00:11:22:33:44:%02x", results.size() + 0x56);
		ap.capabilities = capabilities;
		ap.level = -60;
		ap.frequency = 2437;
		results.add(ap);
		shadowOf(wifi).setScanResults(results);
	}

	/** The phone joins the network that the app last asked to connect to (enableNetwork); gives its name. */
	public String joinEnabled() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		int id = shadowOf(wifi).getLastEnabledNetwork().first;
		String ssid = shadowOf(wifi).getWifiConfiguration(id).SSID.replace("\"", "");
		String bssid = null;
		for (ScanResult r : wifi.getScanResults())
			if (r.SSID.equals(ssid))
				bssid = r.BSSID;
		join(id, ssid, bssid);
		return ssid;
	}

	/**
	 * The platform's part of WifiManager that Robolectric's shadow leaves out: a switch is told by a broadcast, an
	 * update changes only the fields given (the app updates a network's priority alone), and scans are counted.
	 * Use with @Config(shadows = AppHost.Wifi.class).
	 */
	@Implements(WifiManager.class)
	public static class Wifi extends ShadowWifiManager {
		public static int scans;

		@Implementation
		protected boolean setWifiEnabled(boolean enabled) {
			boolean done = super.setWifiEnabled(enabled);
			RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState()));
			return done;
		}

		@Implementation
		protected int updateNetwork(WifiConfiguration config) {
			WifiConfiguration saved = config.SSID == null ? getWifiConfiguration(config.networkId) : null;
			if (saved != null)
				saved.priority = config.priority;
			return super.updateNetwork(saved != null ? saved : config);
		}

		@Implementation
		protected boolean startScan() {
			scans++;
			return super.startScan();
		}
	}

	/** Draws the screen on top once, as the display does each frame: views finish their scrolling as they draw. */
	public void draw() {
		View decor = top().getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The user opens the menu panel of the screen on top and taps the item with that menu id. */
	public void menu(int id) {
		top().findViewById(R.id.btnMenu).performClick();
		ListView list = top().findViewById(R.id.listViewMenu);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && ReflectionHelpers.<Integer>getField(item, "id") == id) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + id);
	}

	/** The user taps the preference with that key on the preference screen on top. */
	public void preference(String key) {
		ListView list = ((PreferenceActivity) top()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** The text of the last toast, or null. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The last text message the app sent, or null; the system then reports it as sent. */
	public ShadowSmsManager.TextSmsParams smsSent() throws Exception {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		if (sms != null && sms.getSentIntent() != null)
			sms.getSentIntent().send(app, Activity.RESULT_OK, null);
		return sms;
	}

	/** The screen under a finished one comes back, with the finished one's result if it was started for one. */
	/** Launches the app beside a CMCC-WEB access point and goes on from the guide to the login panel. */
	public void startToLoginPanel() throws Exception {
		connectTo("CMCC-WEB");
		startFromGuide();
	}

	/** Logs in on the login panel. */
	public void login(String account, String password) throws Exception {
		((TextView) top().findViewById(R.id.input_phone)).setText(account);
		((TextView) top().findViewById(R.id.input_password_cmcc)).setText(password);
		top().findViewById(R.id.btn_login).performClick();
		run(1500);
	}

	/** Location on (GPS and network) with the phone at the given place; 5 s on, a fix goes to the listeners too. */
	public void locateAt(double lat, double lon) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER }) {
			android.location.Location fix = new android.location.Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, fix);
			shadowOf(lm).simulateLocation(fix);
		}
	}

	/** Wi-Fi off; the active network is mobile data (APN cmnet). */
	public void mobileDataOnly() {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		NetworkInfo network = networkInfo(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, "MOBILE");
		ReflectionHelpers.setField(network, "mExtraInfo", "cmnet"); // the APN
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
	}

	/** The activity intents the app started for other apps (chooser, installer, ...), which run() hands to nobody. */
	public final List<Intent> outside = new ArrayList<>();

	/** Launches the app (the Wi-Fi as the test set it) and goes on from the guide to the login panel. */
	public void startFromGuide() throws Exception {
		launch();
		run(2500);
		top().findViewById(R.id.btnStart).performClick();
		run(1000);
		tap();
		run(500);
	}

	/** The visible texts of the dialog over the screen on top; fails when there is none. */
	public String dialogText() {
		org.junit.Assert.assertNotNull("no dialog", dialog());
		return screen().substring(screen().indexOf("-- dialog"));
	}

	/** GPS on, its last known position at the given place (no fix sent to listeners). */
	public void lastKnownAt(double lat, double lon) {
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
	}
}
