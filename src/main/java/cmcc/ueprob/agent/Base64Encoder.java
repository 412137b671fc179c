/*
 * Returns Base64 of the UTF-8 bytes of the string given to the constructor; source must not be
 * null.
 */
package cmcc.ueprob.agent;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 将字符串按UTF-8编码后进行Base64编码（不换行）
 */
public class Base64Encoder {
	private final String source;

	public Base64Encoder(String source) {
		this.source = source;
	}

	public String processString() {
		try {
			return Base64.encodeToString(source.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this empty result is not expected.
			return "";
		}
	}
}
