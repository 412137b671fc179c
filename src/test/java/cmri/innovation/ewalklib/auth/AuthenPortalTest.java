/*
 * Runs AuthenPortal's login against a StubServer standing in for the portal. The JVM's HTTP proxy
 * properties route the requests to the stub, which records the online account. Each test gets a
 * fresh server and portal, and tearDown clears the proxy settings so later tests connect directly.
 */
package cmri.innovation.ewalklib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenPortalTest {
	private StubServer server;
	private AuthenPortal portal;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.DEFAULT_PORT);
		// These are set before the portal is built, so its very first request already goes through
		// the stub.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(StubServer.DEFAULT_PORT));
		Context context = RuntimeEnvironment.getApplication();
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		portal = new AuthenPortal(context);
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	@Test
	public void logsInWithAnAccountOfThePortal() {
		assertFalse(portal.isOnline());
		assertEquals(AuthenPortal.RESULT_CODE_AUTH_SUCCEED, portal.login("13800138000", "123456", "CMCC-WEB", false));
		assertEquals("13800138000", server.onlineAccount());
		assertTrue(portal.isOnline());
	}

	@Test
	public void refusesAWrongPasswordAndAnOtherNetwork() {
		// Each refusal returns its own code, and none of them leaves an account online at the stub
		// or the portal online.
		assertEquals(3, portal.login("13800138000", "wrong", "CMCC-WEB", false));
		assertEquals(108, portal.login("13800138002", "654321", "CMCC-EDU", false));
		assertEquals(AuthenPortal.ERROR_CODE_PARAM_NETTYPE, portal.login("13800138000", "123456", "CMCC", false));
		assertNull(server.onlineAccount());
		assertFalse(portal.isOnline());
	}
}
