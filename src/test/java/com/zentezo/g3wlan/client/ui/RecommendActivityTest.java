/*
 * Opens the recommended-apps screen from the login panel with an explicit intent and checks that
 * every name in recommend_app_name_list is shown. It then checks that clicking the second row
 * starts a VIEW intent for the matching entry of recommend_app_link_list.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The recommended apps: no menu item reaches the screen, so it opens by its intent. */
@RunWith(AppTestRunner.class)
public class RecommendActivityTest {
	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void opensTheLinkOfARecommendedApp() throws Exception {
		host = new AppHost();
		host.startToLoginPanel();
		host.top().startActivity(new Intent(host.top(), RecommendActivity.class));
		host.run(500);
		String[] names = host.app.getResources().getStringArray(R.array.recommend_app_name_list);
		for (String name : names)
			assertTrue(host.screen(), host.screen().contains(name));
		ListView list = host.top().findViewById(R.id.listView1);
		// Position 1 is compared with index 1 of the link array, so the test relies on the name
		// and link arrays being in the same order.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent link = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(host.app.getResources().getStringArray(R.array.recommend_app_link_list)[1], link.getDataString());
	}
}
