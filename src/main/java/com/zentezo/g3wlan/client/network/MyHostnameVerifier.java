package com.zentezo.g3wlan.client.network;

import android.net.Uri;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts only the host it was made for (given as a host name or a whole URL), and only when the
 * platform's verifier also accepts the session.
 */
public class MyHostnameVerifier implements HostnameVerifier {
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
			HttpsURLConnection.getDefaultHostnameVerifier();
	private String hostname;

	public MyHostnameVerifier(String hostOrUrl) {
		String host = Uri.parse(hostOrUrl).getHost();
		this.hostname = host != null ? host : hostOrUrl;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return this.hostname.equalsIgnoreCase(hostname)
				&& PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
	}
}
