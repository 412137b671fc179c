/*
 * Covers the app's first start on a phone connected to CMCC-WEB: setUp launches it, which shows
 * the add-shortcut dialog and then the guide pages. The tests accept the shortcut and page through
 * the guide, recreate the activity to check that the guide survives, toggle the usage-statistics
 * box, and order the standard package by SMS from the guide. The helpers swipe the guide pages and
 * read which drawable a page dot shows.
 */
package com.zentezo.g3wlan.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.AppHost;
import com.zentezo.g3wlan.client.AppTestRunner;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The first start: welcome, guide pages, usage statistics and ordering a package from the guide. */
@RunWith(AppTestRunner.class)
public class ReminderActivityTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.connectTo("CMCC-WEB");
		host.launch();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** A finger drags the pages from right to left. */
	private void swipeLeft(View v) throws Exception {
		// The drag runs at half height from 90% to 10% of the width: x = w * (0.9 - i * 0.1) falls
		// by a tenth on each of eight MOVE events 10 ms apart. For w = 480 that is DOWN at 432,
		// moves from 384 down to 48, and UP at 48 at 90 ms.
		int w = v.getWidth(), y = v.getHeight() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		host.run(800);
	}

	private int dot(int id) {
		// Reports which resource the dot's drawable was created from, so dot_true and dot_false
		// can be told apart without comparing bitmaps.
		return shadowOf(((ImageView) host.top().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void welcomesThenGuidesThroughItsPages() throws Exception {
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.msg_add_shortcut)));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(2500);
		// The shortcut is picked out of all broadcasts by the launcher's install action, and it
		// must launch ReminderActivity.
		Intent shortcut = shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		assertEquals(ReminderActivity.class.getName(),
				((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
		assertTrue(host.top().findViewById(R.id.frameContent).isShown());
		// Page 1 starts selected; after one swipe its dot turns off and page 2's dot turns on.
		assertEquals(R.drawable.dot_true, dot(R.id.page1));
		swipeLeft(host.top().findViewById(R.id.frameContent));
		assertEquals(R.drawable.dot_false, dot(R.id.page1));
		assertEquals(R.drawable.dot_true, dot(R.id.page2));
		host.top().findViewById(R.id.btnStart).performClick();
		host.run(1000);
		assertEquals(MainActivity.class, host.top().getClass());
	}

	/** Turning the phone on the guide keeps the guide on screen. */
	@Test
	public void keepsTheGuideWhenThePhoneTurns() throws Exception {
		host.run(2500);
		// recreate() on the first screen rebuilds it as a configuration change would; the guide
		// must still be shown and still lead to MainActivity.
		host.screens.get(0).recreate();
		host.run(2500);
		assertTrue(host.top().findViewById(R.id.frameContent).isShown());
		host.top().findViewById(R.id.btnStart).performClick();
		host.run(1000);
		assertEquals(MainActivity.class, host.top().getClass());
	}

	@Test
	public void keepsTheUsageStatisticsChoice() throws Exception {
		host.run(2500);
		CheckBox statistics = host.top().findViewById(R.id.user_experience);
		// The box starts checked and each click writes the preference at once; reading with the
		// opposite default each time proves that the value was really stored.
		assertTrue(statistics.isChecked());
		statistics.performClick();
		assertFalse(PreferencesUtils.getPreferenceBoolean(host.app, "user_experience", true));
		statistics.performClick();
		assertTrue(PreferencesUtils.getPreferenceBoolean(host.app, "user_experience", false));
	}

	@Test
	public void ordersAPackageFromTheGuide() throws Exception {
		host.simCard();
		host.run(2500);
		host.top().findViewById(R.id.btnOrderCmcc).performClick();
		host.run(1000);
		assertEquals(PkgSmsActivity.class, host.top().getClass());
		// From the guide, the catalogue opens titled as a request for account and password and
		// sends the standard package code KTWLANBZ; on success it returns to MainActivity rather
		// than account management.
		assertEquals(host.app.getString(R.string.label_get_user_acc_psw),
				((TextView) host.top().findViewById(R.id.title_text)).getText().toString());
		host.top().findViewById(R.id.btnSendSms).performClick();
		host.run(300);
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(300);
		assertEquals("KTWLANBZ", host.smsSent().getText());
		host.run(1000);
		assertEquals(host.app.getString(R.string.msg_submit_order_set_ok), host.toast());
		assertEquals(MainActivity.class, host.top().getClass());
	}
}
