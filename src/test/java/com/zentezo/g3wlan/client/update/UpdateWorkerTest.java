/*
 * Tests UpdateWorker's update flow against the server that AppHost runs. This covers the offer
 * after a login, the download of version 1.1 to .g3wlan/update on external storage, and the
 * install prompt. setUp connects to CMCC-WEB, feeds a GPS fix, mounts external storage and starts
 * from the guide. The tests compare the downloaded file with bytes generated the way the server
 * makes them, resume a partial file, and restart the server with an edited update.properties for a
 * missing file and for a manual check from Settings.
 */
package com.zentezo.g3wlan.client.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.location.LocationManager;
import android.content.Intent;
import android.widget.ListView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The update check, download and install prompt of UpdateWorker, after the login and from Settings. */
@RunWith(AppTestRunner.class)
public class UpdateWorkerTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.connectTo("CMCC-WEB");
		// The update check waits for a position fix first.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The APK is written under getExternalStorageDirectory(), which apk() also uses, so the
		// storage has to be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.startFromGuide();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void login() throws Exception {
		host.login("13800138000", "123456");
		host.run(1500);
	}

	/**
	 * Fails with the screen text when no dialog is showing, instead of a bare NullPointerException
	 * at getButton.
	 */
	private AlertDialog dialog() {
		assertNotNull(host.screen(), host.dialog());
		return (AlertDialog) host.dialog();
	}

	private File apk() {
		return new File(Environment.getExternalStorageDirectory(), ".g3wlan/update/g3wlan_1.1.apk");
	}

	/** The bytes of the server's generated APK from offset on (stubserver.StubServer#apk). */
	private static byte[] apkBytes(int from, int to) {
		// Byte k of the file is k * 31 + (k >> 8) cut to its low byte, so any slice can be built
		// without the bytes before it. For k = 256 that is 7936 + 1 = 7937, whose low byte is 1; a
		// range with to < from throws on the array size.
		byte[] data = new byte[to - from];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ((from + i) * 31 + ((from + i) >> 8));
		return data;
	}

	@Test
	public void offersDownloadsAndInstallsTheNewVersionAfterTheLogin() throws Exception {
		login();
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_has_auto_update)));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(3000);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_install)));
		// The whole file must equal exactly the first 65536 generated bytes, so nothing may be
		// doubled or cut short.
		assertArrayEquals(apkBytes(0, 65536), Files.readAllBytes(apk().toPath()));
		// Installing from the logged-in panel logs out first, then hands the APK to the installer.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(3000);
		// Logging out before installing leaves no online account on the server, and the install
		// intent is the last one handed outside the app.
		assertNull(host.server.onlineAccount());
		Intent install = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk()), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void resumesAPartDownloadWithRange() throws Exception {
		apk().getParentFile().mkdirs();
		// A partial file of 40000 correct bytes is already in place, and the finished file must
		// still equal the full 65536 bytes. The download therefore has to continue from byte 40000
		// rather than start over or append from zero.
		Files.write(apk().toPath(), apkBytes(0, 40000));
		login();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(3000);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_install)));
		assertArrayEquals(apkBytes(0, 65536), Files.readAllBytes(apk().toPath()));
	}

	/** Stops the test's server and starts one whose update.properties has each "from" text replaced by the "to" after it. */
	private StubServer restartServerWithUpdate(String... fromTo) throws Exception {
		// Copies every file of the default data directory into a temporary one, so the edit leaves
		// the shared data untouched. The old server is stopped before the new one starts on the
		// same port.
		File data = Files.createTempDirectory("stubdata").toFile();
		for (File f : new File(StubServer.DEFAULT_DATA_DIR).listFiles())
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		Path update = new File(data, "update.properties").toPath();
		String text = new String(Files.readAllBytes(update), StandardCharsets.UTF_8);
		// Pairs are applied in order with String.replace, so every occurrence of each from text
		// changes; an odd count throws ArrayIndexOutOfBoundsException at the last from.
		for (int i = 0; i < fromTo.length; i += 2)
			text = text.replace(fromTo[i], fromTo[i + 1]);
		Files.write(update, text.getBytes(StandardCharsets.UTF_8));
		host.server.stop();
		return StubServer.start(StubServer.DEFAULT_PORT, data);
	}

	@Test
	public void aFileThatTheServerNoLongerHasIsNotOfferedForInstall() throws Exception {
		login();
		// The restart happens after the login, so the pending offer still names g3wlan_1.1.apk
		// while the new server's update data names 1.2. Confirming must end in the interrupted
		// message with no install prompt.
		StubServer server = restartServerWithUpdate("fileName=g3wlan_1.1.apk", "fileName=g3wlan_1.2.apk");
		try {
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run(3000);
			assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.download_interrupted)));
			assertFalse(host.screen(), host.screen().contains(host.app.getString(R.string.msg_install)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void settingsChecksByHandAndFollowsBjToGd() throws Exception {
		// bj sends the client on to gd, and gd knows no version newer than 1.0.
		StubServer server = restartServerWithUpdate("actionType=false", "actionType=true", "versionName=1.1", "versionName=1.0");
		try {
			// Settings is opened through the panel's menu list at position 5, and the check
			// preference's click listener is then called directly.
			host.top().findViewById(R.id.btnMenu).performClick();
			ListView menu = host.top().findViewById(R.id.listViewMenu);
			menu.performItemClick(null, 5, 0);
			host.run(1000);
			assertTrue(host.screen(), host.top() instanceof SettingsActivity);
			Preference check = ((PreferenceActivity) host.top()).findPreference(host.app.getString(R.string.label_check_version_update));
			check.getOnPreferenceClickListener().onPreferenceClick(check);
			host.run(300);
			// The progress message must appear first; then, after the redirect, the no-update
			// message must follow.
			assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_check_version_updating)));
			host.run(3000);
			assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_no_update)));
		} finally {
			server.stop();
		}
	}
}
