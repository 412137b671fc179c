/*
 * Checks logging in, failed logins, logging out and a cancelled login on MainActivity's login
 * panel, each test starting from host.startToLoginPanel. Most tests use AppHost.login, which types
 * and waits; the local login helper only types and clicks so a test can act while the request is
 * still open. Results are read from the server's online account, the top screen's text and the
 * open dialog.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's login panel as a user drives it, beside a CMCC-WEB access point. */
@RunWith(AppTestRunner.class)
public class MainActivityLoginTest {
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

	/** Types the account and presses login, letting no time pass (AppHost.login waits). */
	private void login(String account, String password) {
		((EditText) host.top().findViewById(R.id.input_phone)).setText(account);
		((EditText) host.top().findViewById(R.id.input_password_cmcc)).setText(password);
		// No time passes after the click, so the progress dialog of the login is still the latest
		// dialog when this returns.
		host.top().findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void logsInAndShowsTheAccount() throws Exception {
		host.login("13800138000", "123456");
		assertEquals("13800138000", host.server.onlineAccount());
		assertTrue(host.screen(), host.screen().contains("账号：13800138000"));
		assertTrue(host.top().findViewById(R.id.disconnect_btn).isShown());
	}

	@Test
	public void showsThePortalsAnswerToAWrongPassword() throws Exception {
		host.login("13800138000", "wrong");
		assertTrue(host.dialogText(), host.dialogText().contains(host.app.getString(R.string.error_login_3)));
		assertTrue(host.dialogText(), host.dialogText().contains("账号或密码错误"));
		// A refused login clears the password field and leaves no account online.
		assertEquals("", ((EditText) host.top().findViewById(R.id.input_password_cmcc)).getText().toString());
		assertNull(host.server.onlineAccount());
	}

	@Test
	public void offersToChangeAPasswordThatThePortalWantsChanged() throws Exception {
		// simCard is called before logging in; for this account and password the test expects a
		// prompt whose positive button opens the password change screen.
		host.simCard();
		host.login("13800138002", "654321");
		assertTrue(host.dialogText(), host.dialogText().contains("修改密码"));
		Button modify = ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(host.app.getString(R.string.modification), modify.getText().toString());
		modify.performClick();
		host.run(500);
		assertEquals(host.screen(), ChangePasswordActivity.class, host.top().getClass());
	}

	@Test
	public void refusesAnEmptyPasswordItself() throws Exception {
		// An empty password is refused by the app before any request, so no account goes online.
		host.login("13800138000", "");
		assertTrue(host.dialogText(), host.dialogText().contains(host.app.getString(R.string.alert_pwd_empty)));
		assertNull(host.server.onlineAccount());
	}

	@Test
	public void logsOutBackToTheLoginPanel() throws Exception {
		host.login("13800138000", "123456");
		host.top().findViewById(R.id.disconnect_btn).performClick();
		host.run(1500);
		assertNull(host.server.onlineAccount());
		assertTrue(host.top().findViewById(R.id.btn_login).isShown());
	}

	@Test
	public void logsInAfterACancelledLogin() throws Exception {
		// The server is held so the login is still pending when cancel is pressed; released
		// afterwards, its late answer must not log the account in.
		host.server.hold();
		login("13800138000", "123456");
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.server.release();
		host.run(1500);
		assertNull(host.server.onlineAccount());
		assertNull(host.dialog());

		// The second attempt reuses the account and password still in the fields and logs in
		// normally.
		host.top().findViewById(R.id.btn_login).performClick();
		host.run(1500);
		assertEquals("13800138000", host.server.onlineAccount());
	}
}
