package com.zentezo.g3wlan.client;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app as its users launch it, under Robolectric as the host, with the replacement server and the
 * HTTP proxy in place. It prints each screen it reaches. Run: mvn -q test -Dtest=AppStart (README)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		try {
			host.connectTo("CMCC-WEB");
			host.launch();
			System.out.print(host.screen());
			host.run(2500);
			System.out.print(host.screen());
			// The first start asks about a shortcut, then waits at the guide until the user goes on.
			((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			host.top().findViewById(R.id.btnStart).performClick();
			host.run(3000);
			System.out.print(host.screen());
		} finally {
			host.stop();
		}
	}
}
