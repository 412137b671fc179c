package com.zentezo.g3wlan.client.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the app's public key, read from the asset rsa_public_key.pem (an X.509
 * SubjectPublicKeyInfo in Base64, PEM header lines allowed).
 */
public class RSA {

	private static final LogUtils logger = LogUtils.getLogger(RSA.class.getSimpleName());

	private static final String KEY_ASSET = "rsa_public_key.pem";

	/**
	 * @return the PKCS#1 v1.5 cipher text, or an empty array when there is no usable key
	 */
	public static byte[] encrypt(Context context, byte[] data) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(KEY_ASSET), "US-ASCII"));
			StringBuilder key = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("-----")) {
					key.append(line.trim());
				}
			}
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(android.util.Base64.decode(key.toString(), android.util.Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			logger.e("RSA encrypt failed", e);
			return new byte[0];
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
