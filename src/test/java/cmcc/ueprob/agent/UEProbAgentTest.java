/*
 * Drives UEProbAgent under Robolectric and checks what it leaves in three places: the session
 * fields in the state preferences from Util_SPTools, the cached JSON body from Util_JsonTools, and
 * the uploads a StubServer receives. The agent does its work off the test thread, so each check
 * polls with await until the expected value appears.
 */
package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UEProbAgentTest {
	private StubServer server;

	/**
	 * Only the upload test starts a server; the other tests leave the field null.
	 */
	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * Polls the condition every 20 ms, and fails with "timed out" once it is still false after 10
	 * s; other test classes reuse it.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void timesASessionAndItsScreens() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final SharedPreferences state = Util_SPTools.GetAppStatement(activity);
		UEProbAgent.onResume(activity);
		// A missing key reads as -1 and fails here. The check after onPause uses 0 as its default
		// for the same reason, since -1 is the value it waits for.
		await(() -> state.getLong("start_millis", -1L) > 0);
		String session = state.getString("session_id", null);
		assertNotNull(session);
		// Sleeping 30 ms gives the session a duration of at least 30.
		Thread.sleep(30);
		UEProbAgent.onPause(activity);
		await(() -> state.getLong("start_millis", 0L) == -1L);
		assertTrue(state.getLong("duration", 0L) >= 30);
		assertTrue(state.getString("activities", "").startsWith("[" + Activity.class.getName() + ","));
		// A quick return to the app goes on with the same session.
		UEProbAgent.onResume(activity);
		await(() -> state.getLong("start_millis", -1L) > 0);
		assertEquals(session, state.getString("session_id", null));
	}

	@Test
	public void recordsAnEventIntoTheCache() throws Exception {
		final Context context = Robolectric.buildActivity(Activity.class).setup().get();
		UEProbAgent.onEvent(context, "hotSearch", "attr", "label");
		await(() -> cachedBody(context).has("event"));
		JSONArray events = cachedBody(context).getJSONArray("event");
		JSONObject event = events.getJSONObject(events.length() - 1);
		assertEquals("hotSearch", event.getString("tag"));
		assertEquals("attr", event.getString("attribute"));
		assertEquals("label", event.getString("label"));
		assertEquals(1, event.getInt("acc"));
	}

	/**
	 * A null body becomes an empty object, so has() reads false and await keeps polling instead of
	 * throwing.
	 */
	private static JSONObject cachedBody(Context context) {
		JSONObject body = Util_JsonTools.CreateBodyJson(context);
		return body == null ? new JSONObject() : body;
	}

	@Test
	public void uploadsANewSessionToTheTraceServer() throws Exception {
		server = StubServer.start(StubServer.DEFAULT_PORT);
		JSONObject config = new JSONObject();
		// The URL must reach the stub on its default port, or no trace upload ever arrives.
		config.put("service_api", "http://127.0.0.1:18080/TRACEProbeService/accept");
		config.put("upload_policy", 29);
		config.put("batch_policy", 11);
		assertTrue(UEProbAgent.InitialConfig(config));
		final Context context = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is made the active network, giving the agent one to upload
		// over.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		UEProbAgent.onResume(context);
		await(() -> !server.received("trace").isEmpty());
		JSONObject upload = new JSONObject(server.received("trace").get(0));
		assertTrue(upload.getJSONObject("body").has("launch"));
		assertEquals("g3wlan_client", upload.getJSONObject("header").getString("appkey"));
		// Delivered: the cache is cleared.
		await(() -> !cachedBody(context).has("launch"));
	}
}
