/*
 * Each test starts at the login panel, opens item 2 of its menu and lands on account management,
 * then works through the preference entries keyed modifi_pwd, reset_pwd and disable_product.
 * host.simCard() comes first wherever an SMS must go out; without it, password change stops with
 * the SIM card message. Results are read back through host.smsSent for the message the app sent,
 * host.toast for the outcome, and host.screen for dialogs and notes. Each step is followed by
 * host.run, so that dialogs and activities can appear before they are read.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;

/** Account management, opened from the menu of the login panel, and the screens it opens. */
@RunWith(AppTestRunner.class)
public class AccountManagementTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startToLoginPanel();
		// Menu item 2 opens AccountManagementActivity, which every test here starts from.
		host.menu(2);
		host.run(500);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	private void button(int which) throws Exception {
		((AlertDialog) host.dialog()).getButton(which).performClick();
		host.run(500);
	}

	private void changePassword(String old, String password, String again) throws Exception {
		// Opens ChangePasswordActivity, fills in the old password, the new one and its repetition,
		// then submits.
		host.preference("modifi_pwd");
		host.run(500);
		((EditText) host.top().findViewById(R.id.old_password_editer)).setText(old);
		((EditText) host.top().findViewById(R.id.new_password_editer)).setText(password);
		((EditText) host.top().findViewById(R.id.again_password_editer)).setText(again);
		host.top().findViewById(R.id.positive_button).performClick();
		host.run(500);
	}

	@Test
	public void changesThePasswordBySms() throws Exception {
		host.simCard();
		changePassword("123456", "abc123", "abc123");
		ShadowSmsManager.TextSmsParams sms = host.smsSent();
		assertEquals("10086", sms.getDestinationAddress());
		// The SMS goes to 10086 as "XGMM old new"; after its success toast the user is back on
		// account management.
		assertEquals("XGMM 123456 abc123", sms.getText());
		host.run(500);
		assertEquals(text(R.string.sms_xg_succeed), host.toast());
		assertEquals(AccountManagementActivity.class, host.top().getClass());
	}

	@Test
	public void refusesAShortOrUnrepeatedNewPassword() throws Exception {
		host.simCard();
		// Five characters are refused with the too-short message; after that is dismissed, a
		// repetition that differs is refused too, and neither attempt sends an SMS.
		changePassword("123456", "abc12", "abc12");
		assertTrue(host.screen(), host.screen().contains(text(R.string.msg_password_not_enough)));
		button(DialogInterface.BUTTON_POSITIVE);
		((EditText) host.top().findViewById(R.id.new_password_editer)).setText("abc123");
		((EditText) host.top().findViewById(R.id.again_password_editer)).setText("abc124");
		host.top().findViewById(R.id.positive_button).performClick();
		host.run(500);
		assertTrue(host.screen(), host.screen().contains(text(R.string.msg_invalid_repeat_input)));
		assertNull(host.smsSent());
	}

	/** The note under the new password as the user types it, then leaves the field. */
	private String note(String password) throws Exception {
		// Focus moves to the repeat field only after the text is set, because leaving the field is
		// what shows the note; a hidden note counts as no note.
		EditText field = (EditText) host.top().findViewById(R.id.new_password_editer);
		field.requestFocus();
		field.setText(password);
		host.top().findViewById(R.id.again_password_editer).requestFocus();
		host.run(100);
		TextView note = (TextView) host.top().findViewById(R.id.txtViewPswNotes);
		return note.isShown() ? note.getText().toString() : "";
	}

	private void assertNote(String password, String rule) throws Exception {
		String note = note(password);
		assertTrue(note, note.contains(rule));
	}

	@Test
	public void notesTheRuleThatANewPasswordBreaks() throws Exception {
		host.simCard();
		host.preference("modifi_pwd");
		host.run(500);
		// The examples: a hyphen breaks the letters-and-digits rule, 202406 is too simple, and
		// four characters miss the six-character length; bc7xy2 breaks none, so no note is shown.
		assertNote("bc7-xy", "只能包含字母和数字");
		assertNote("202406", "过于简单");
		assertNote("bc77", "6位");
		assertEquals("", note("bc7xy2"));
	}

	@Test
	public void changingThePasswordNeedsAChinaMobileSimCard() throws Exception {
		host.preference("modifi_pwd");
		host.run(500);
		// Without a China Mobile SIM the screen stays put, and the message names the
		// change-password entry as the refused action.
		assertEquals(AccountManagementActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_invalid_simcard_no_chinamobile, text(R.string.account_prefrence_title_modifi))));
	}

	private void phoneNumber(String number) throws Exception {
		((EditText) host.dialog().findViewById(R.id.editTextPhone)).setText(number);
		button(DialogInterface.BUTTON_POSITIVE);
		// After the confirm, 1.5 s more is let pass for the server's answer.
		host.run(1500);
	}

	@Test
	public void hasThePasswordSentAgainAfterAskingForTheNumber() throws Exception {
		host.preference("reset_pwd");
		host.run(500);
		// Reset first shows the error10 message and asks for the number; a valid number gets the
		// success toast.
		assertTrue(host.screen(), host.screen().contains(text(R.string.msg_retrieve_psw_error10)));
		phoneNumber("13800138000");
		assertEquals(text(R.string.msg_retrieve_psw_ok), host.toast());
	}

	@Test
	public void asksAgainForAWrongNumberAndShowsTheServersRefusal() throws Exception {
		host.preference("reset_pwd");
		host.run(500);
		// "12345" is refused locally and the number is asked for again; 13912345678 gets the
		// server's refusal, shown as the first entry of the error mapping array, and no toast.
		phoneNumber("12345");
		assertTrue(host.screen(), host.screen().contains(text(R.string.msg_invalid_phone_number)));
		phoneNumber("13912345678");
		assertTrue(host.screen(), host.screen().contains(host.app.getResources().getStringArray(R.array.retrieve_psw_error_dsc_mapping)[0]));
		assertNull(host.toast());
	}

	@Test
	public void cancelsAllPackagesBySms() throws Exception {
		host.simCard();
		// disable_product opens the package screen; cancelling all packages warns first, and only
		// after the confirm does the app send QXWLAN to 10086.
		host.preference("disable_product");
		host.run(500);
		host.preference("disable_cmcc");
		host.run(300);
		assertTrue(host.screen(), host.screen().contains(text(R.string.msg_disable_business_warning)));
		button(DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = host.smsSent();
		assertEquals("10086", sms.getDestinationAddress());
		assertEquals("QXWLAN", sms.getText());
		host.run(500);
		assertEquals(text(R.string.msg_send_sms_ok02), host.toast());
	}

	@Test
	public void cancelsTimeAndTrafficPackagesBySmsOnlyAfterConfirming() throws Exception {
		host.simCard();
		host.preference("disable_product");
		host.run(500);
		host.preference("disable_traffic_cmcc");
		host.run(300);
		assertTrue(host.screen(), host.screen().contains(text(R.string.msg_disable_traffic_business_warning)));
		// Declining the traffic warning sends nothing; confirming the time warning sends QXWLANTC.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNull(host.smsSent());
		host.preference("disable_time_cmcc");
		host.run(300);
		assertTrue(host.screen(), host.screen().contains(text(R.string.msg_disable_time_business_warning)));
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("QXWLANTC", host.smsSent().getText());
		host.run(500);
		assertEquals(text(R.string.msg_send_sms_ok02), host.toast());
	}
}
