package cmri.innovation.ewalklib.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Encoder {
	/** Base64 of the UTF-8 text, in one line */
	public static String encode(String str) {
		try {
			return Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
