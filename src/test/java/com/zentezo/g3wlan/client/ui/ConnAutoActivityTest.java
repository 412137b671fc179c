/*
 * Every test first calls start(), which goes from the launcher through the welcome page, the
 * shortcut question and the guide to ConnAutoActivity on a PEAP-configured CMCC. It also declines
 * a start-up update offer when one is shown. Tests then read the views of the top activity, click
 * its buttons, menu, dialogs or bar link, and drop the network with host.disconnect. A drop after
 * the user's disconnect or exit completes that action; a drop on its own changes the screen to the
 * disconnected state.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.ui.component.CustomViewGroup;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowProcess;

/** ConnAutoActivity: the CMCC (PEAP) session that the app finds connected at its start. */
@RunWith(AppTestRunner.class)
public class ConnAutoActivityTest {
	private AppHost host;

	/** From the launcher through the welcome page and the guide, with the phone on a PEAP-configured CMCC. */
	private void start() throws Exception {
		// The host is made here and not in a constructor, so tearDown must allow for a test that
		// never reached start().
		host = new AppHost();
		host.connectToPeap("13800138000");
		host.launch();
		host.run(2500);
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.top().findViewById(R.id.btnStart).performClick();
		host.run(1000);
		// The tap after the guide moves on from the screen that follows it; ConnAutoActivity must
		// be on top 2 s later.
		host.tap();
		host.run(2000);
		assertTrue(host.screen(), host.top() instanceof ConnAutoActivity);
		// The update offer of the start (UpdateWorker's own test covers it).
		if (host.dialog() != null)
			((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@After
	public void tearDown() {
		if (host != null)
			host.stop();
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheSessionWithTimeAndTraffic() throws Exception {
		start();
		// The timer text read now must differ 1.5 s later, which shows the clock ticks; the
		// traffic is shown in KB.
		String time = text(R.id.timer);
		host.run(1500);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.label_connect_cmccauto_ok)));
		assertTrue(host.screen(), host.screen().contains("账号：13800138000"));
		assertNotEquals(time, text(R.id.timer));
		assertTrue(text(R.id.traffic), text(R.id.traffic).endsWith("KB"));
	}

	/** A top bar panel made in code lays out its content and hides it, as the inflated one starts. */
	@Test
	public void aPanelMadeInCodeLaysOutItsContent() throws Exception {
		start();
		CustomViewGroup panel = new CustomViewGroup(host.top());
		TextView content = new TextView(host.top());
		panel.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
		((ViewGroup) host.top().findViewById(android.R.id.content)).addView(panel,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
		host.run(300);
		// The content gets the 48 px given to it, and the panel is collapsed with a scroll of 48,
		// its full content height, which hides the content.
		assertEquals(48, content.getHeight());
		assertEquals(CustomViewGroup.ScrollState.collapsed, panel.getCurrState());
		assertEquals(48, panel.getScrollY());
	}

	@Test
	public void disconnectsBackToTheLoginPanel() throws Exception {
		start();
		// The disconnect button only shows the progress text; the app waits for the network to
		// drop, which host.disconnect then supplies, before returning to MainActivity with the
		// login button shown.
		host.top().findViewById(R.id.disconnect_btn).performClick();
		host.run(300);
		assertTrue(host.screen(), host.screen().contains("正在断开CMCC"));
		host.disconnect();
		host.run(2500);
		assertTrue(host.screen(), host.top() instanceof MainActivity);
		assertTrue(host.top().findViewById(R.id.btn_login).isShown());
	}

	@Test
	public void showsADropOfTheConnection() throws Exception {
		start();
		// A drop without the user's action keeps ConnAutoActivity and changes its state text, bar
		// text and both buttons to the disconnected wording.
		host.disconnect();
		host.run(1000);
		assertTrue(host.screen(), host.top() instanceof ConnAutoActivity);
		assertEquals(host.app.getString(R.string.promt_text_not_available), text(R.id.connect_state));
		assertEquals(host.app.getString(R.string.conn_ewalk_disconnected), text(R.id.text_topbar));
		assertEquals(host.app.getString(R.string.reconnect), text(R.id.button_topbar));
		assertEquals(host.app.getString(R.string.exit), text(R.id.disconnect_btn));
	}

	@Test
	public void disconnectsAndExitsFromTheMenu() throws Exception {
		start();
		ListView menu = host.top().findViewById(R.id.listViewMenu);
		// The last menu item is disconnect-and-exit; after confirming and the drop, no screen is
		// left and the process was killed.
		menu.performItemClick(null, menu.getCount() - 1, 0);
		host.run(300);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.remind_disconn_exit)));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.disconnect();
		host.run(2500);
		assertTrue(host.screens.isEmpty());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private void queryWith(String password) throws Exception {
		// Opens the package query dialog, types the PEAP password, confirms and waits 2 s for the
		// server's answer.
		host.top().findViewById(R.id.current_order).performClick();
		host.run(300);
		AlertDialog dialog = (AlertDialog) host.dialog();
		((EditText) dialog.findViewById(R.id.editTextPsw)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(2000);
	}

	@Test
	public void queriesThePeapPackageWithThePassword() throws Exception {
		start();
		queryWith("123456");
		assertTrue(host.screen(), host.screen().contains("您的套餐已用完，将按标准资费计费"));
		// A successful query also stores the password under peap_password.
		assertEquals("123456", PreferencesUtils.getStringPreference(host.app, "peap_password"));
	}

	@Test
	public void asksAgainForAnEmptyPassword() throws Exception {
		start();
		queryWith("");
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.label_input_peap_psw_prompt1)));
		// An empty password brings the prompt back and is stored as an empty string.
		assertEquals("", PreferencesUtils.getStringPreference(host.app, "peap_password"));
	}

	@Test
	public void offersAFlowPackageToATimePackage() throws Exception {
		start();
		queryWith("123456");
		// The guide bar to the preferred network comes first; the offer follows once it is closed.
		host.top().findViewById(R.id.ib_topbar_close).performClick();
		host.run(1000);
		TextView bar = host.top().findViewById(R.id.text_topbar);
		assertEquals(host.app.getString(R.string.redirect_order_flow_pkgs), bar.getText().toString());
		Spanned link = (Spanned) bar.getText();
		// The first clickable span of the bar text is the link; clicking it opens PkgSmsActivity
		// for traffic packages.
		link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(bar);
		host.run(1000);
		assertTrue(host.screen(), host.top() instanceof PkgSmsActivity);
		assertEquals("action.package.traffic", host.top().getIntent().getAction());
	}
}
