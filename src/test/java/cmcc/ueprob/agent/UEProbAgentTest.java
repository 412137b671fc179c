package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UEProbAgentTest {

	static void await(Callable<Boolean> condition) throws Exception {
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
		await(() -> state.getLong("start_millis", -1L) > 0);
		String session = state.getString("session_id", null);
		assertNotNull(session);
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

	private static JSONObject cachedBody(Context context) {
		JSONObject body = Util_JsonTools.CreateBodyJson(context);
		return body == null ? new JSONObject() : body;
	}
}
