package com.zentezo.g3wlan.client.util;

import java.security.KeyStore;

/**
 * The state of the device credential store, which EAP networks with certificates need.
 */
public class KeyStoreUtils {

	private static KeyStoreUtils mInstance;

	public static synchronized KeyStoreUtils getInstance() {
		if (mInstance == null) {
			mInstance = new KeyStoreUtils();
		}
		return mInstance;
	}

	/**
	 * @return 1 when the platform key store opens and is usable, 3 (uninitialised) when it does
	 *         not
	 */
	public int test() {
		try {
			KeyStore.getInstance("AndroidKeyStore").load(null);
			return 1;
		} catch (Exception e) {
			return 3;
		}
	}
}
