/*
 * Wraps the platform's default X509 trust manager and passes every client check, server check and
 * accepted-issuer query straight to it, so chains are judged against the device's installed CA
 * certificates.
 */
package com.zentezo.g3wlan.client.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for BaseHttp's HTTPS connections: checks certificate chains against the
 * platform's trusted certificates.
 */
public class TrustManager implements X509TrustManager {
	private final X509TrustManager mPlatform;

	public TrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trusted certificates.
			factory.init((KeyStore) null);
			mPlatform = (X509TrustManager) factory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			// Checked algorithm or key store failures become unchecked, so construction needs no
			// try block but can still throw.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mPlatform.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mPlatform.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mPlatform.getAcceptedIssuers();
	}
}
