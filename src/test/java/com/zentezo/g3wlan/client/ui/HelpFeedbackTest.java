/*
 * Drives the help, about and feedback screens through AppHost, with each test starting at the
 * login panel and stopping the host afterwards. The help tests open the help list with
 * host.menu(7) and reach the about text through openAbout, which clicks the list's last group and
 * then looks up the text view holding "版本" with find. The feedback tests go through sendFeedback,
 * which opens the form with host.menu(6), fills it and posts it. They then check the toast, the
 * screen on top and what the server recorded under "feedback".
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.weibo.AccessTokenKeeper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Help and feedback, from the menu of the login panel. */
@RunWith(AppTestRunner.class)
public class HelpFeedbackTest {
	/**
	 * A new host for each test, built in setUp and stopped in tearDown, so no screen, login or
	 * server record carries over from one test to the next.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startToLoginPanel();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Clicks the last group of the help list and returns the first text view under the list that
	 * contains "版本", or null when there is none. The flat position also counts the rows of any
	 * expanded groups above it: with five groups and none open, last is 4 and flat is 4.
	 */
	private TextView openAbout() throws Exception {
		ExpandableListView list = host.top().findViewById(R.id.expandableListView1);
		int last = list.getExpandableListAdapter().getGroupCount() - 1;
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(last));
		list.performItemClick(list.getChildAt(flat), flat, flat);
		host.run(500);
		return find(list, "版本");
	}

	/**
	 * Searches depth-first in child order, checking the view itself before its children, and
	 * returns the first match. A view that is neither a matching TextView nor a ViewGroup ends its
	 * branch with null.
	 */
	private static TextView find(View v, String part) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(part))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = find(((ViewGroup) v).getChildAt(i), part);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void showsTheHelpListAndTheAboutTextWithTheVersion() throws Exception {
		host.menu(7);
		host.run(500);
		String[] types = host.app.getResources().getStringArray(R.array.help_type_list);
		String[] texts = host.app.getResources().getStringArray(R.array.help_text_list);
		for (String type : types)
			assertTrue(host.screen(), host.screen().contains(type));
		// Only the first entry of help_text_list is expected on screen; the other texts are not
		// checked.
		assertTrue(host.screen(), host.screen().contains(texts[0]));
		TextView about = openAbout();
		// The null check comes first, so a missing about text fails the assertion with the screen
		// dump instead of throwing a NullPointerException.
		assertTrue(host.screen(), about != null && about.isShown() && about.getText().toString().contains("版本：1.0"));
	}

	@Test
	public void followsTheAppsWeiboAccount() throws Exception {
		host.menu(7);
		host.run(500);
		TextView about = openAbout();
		Spanned text = (Spanned) about.getText();
		// Takes the first clickable span in the about text; the test expects it to cover exactly
		// the words "关注我".
		ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		assertEquals("关注我", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
		link.onClick(about);
		host.run(1000);
		assertEquals(host.app.getString(R.string.weibo_follow_success), host.toast());
		// Following must also leave a valid session in the token that AccessTokenKeeper stores.
		assertTrue(AccessTokenKeeper.getAccessToken(host.app).isSessionValid());
	}

	/**
	 * Opens the form, sets its text and the Weibo box, and posts it; the 3500 run gives the post
	 * and its toast time to happen before the caller checks them.
	 */
	private void sendFeedback(String text, boolean weibo) throws Exception {
		host.menu(6);
		host.run(500);
		((EditText) host.top().findViewById(R.id.feedback_content)).setText(text);
		((CheckBox) host.top().findViewById(R.id.checkBox_weibo)).setChecked(weibo);
		host.top().findViewById(R.id.feedback_post).performClick();
		host.run(3500);
	}

	@Test
	public void sendsFeedbackThatTheServerStores() throws Exception {
		host.login("13800138000", "123456");
		sendFeedback("登录\n很快\n", false); // line breaks are dropped as they are typed
		assertEquals(host.app.getString(R.string.feedback_postok), host.toast());
		assertEquals(MainActivity.class, host.top().getClass());
		// Exactly one record, so one post must produce only one request.
		assertEquals(1, host.server.received("feedback").size());
		assertTrue(host.server.received("feedback").get(0).contains("登录很快"));
	}

	@Test
	public void keepsFeedbackSentOfflineAndSendsItAfterTheNextLogin() throws Exception {
		// Without a login the post fails: the error toast shows, the form stays on top and the
		// server receives nothing.
		sendFeedback("离线反馈", false);
		assertEquals(host.app.getString(R.string.feedback_error_dialog), host.toast());
		assertEquals(FeedbackActivity.class, host.top().getClass());
		assertTrue(host.server.received("feedback").isEmpty());
		// Back out of the form and log in; the feedback kept from before must then reach the
		// server as the only record.
		host.top().onBackPressed();
		host.run(500);
		host.login("13800138000", "123456");
		host.run(2000);
		assertEquals(1, host.server.received("feedback").size());
		assertTrue(host.server.received("feedback").get(0).contains("离线反馈"));
	}

	@Test
	public void postsFeedbackOnWeiboAsWell() throws Exception {
		host.login("13800138000", "123456");
		sendFeedback("也发微博", true);
		assertEquals(host.app.getString(R.string.weibo_send_success), host.toast());
		assertEquals(MainActivity.class, host.top().getClass());
		assertTrue(host.server.received("feedback").get(0).contains("也发微博"));
	}

	@Test
	public void refusesEmptyFeedback() throws Exception {
		// Empty text is refused on the form itself with feedback_contenterror, and no request is
		// sent.
		sendFeedback("", false);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.feedback_contenterror)));
		assertTrue(host.server.received("feedback").isEmpty());
	}
}
