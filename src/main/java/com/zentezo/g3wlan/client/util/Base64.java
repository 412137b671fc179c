package com.zentezo.g3wlan.client.util;

/**
 * Base64 text in one line, over android.util.Base64.
 */
public final class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/** accepts line breaks */
	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}
}
