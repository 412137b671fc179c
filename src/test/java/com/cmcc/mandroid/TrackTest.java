/*
 * Checks Track's ad reporting. With a network, Track fetches its config from the given URL and
 * sends click reports to the ad URL with os and event parameters, which a StubServer receives.
 * With no active network, it stores each report encoded in a file on external storage until
 * clearAll empties that file. await is borrowed from UEProbAgentTest.
 */
package com.cmcc.mandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.cmcc.mandroid.handle.ConfigHandle;
import com.cmcc.mandroid.tool.Enc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cmcc.ueprob.agent.UEProbAgentTest;
import stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	private StubServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	@Test
	public void fetchesItsConfigAndReports() throws Exception {
		server = StubServer.start(StubServer.DEFAULT_PORT);
		Track.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:18080/track_config");
		// The stub's config key shows the fetch has finished before any report is made.
		UEProbAgentTest.await(() -> "STUBKEY".equals(ConfigHandle.cfgData.get("paramKey")));

		Track.onClick("http://127.0.0.1:18080/admonitor/ad1");
		UEProbAgentTest.await(() -> !server.received("ad").isEmpty());
		String report = server.received("ad").get(0);
		assertTrue(report, report.contains("/admonitor/ad1?os=0"));
		assertTrue(report, report.contains("&event=ONCLICK"));
	}

	@Test
	public void keepsReportsOfflineUntilCleared() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A null active network sends the report to the offline file.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Track.init(context, "http://127.0.0.1:1/config");
		Track.onExpose("http://127.0.0.1:1/ad");

		File pending = new File(Environment.getExternalStorageDirectory(), "MMaCache/mydata.bin");
		// The file is read without await, so the offline write has to be done by the time onExpose
		// returns. The line is encoded, so the event name only shows after Enc.decode.
		String line = Files.readAllLines(pending.toPath(), StandardCharsets.UTF_8).get(0);
		assertFalse(line.contains("ONEXPOSE"));
		String report = Enc.decode(line);
		assertTrue(report, report.startsWith("http://127.0.0.1:1/ad?os=0"));
		assertTrue(report, report.contains("&event=ONEXPOSE"));

		Track.clearAll();
		assertEquals(0, pending.length());
	}
}
