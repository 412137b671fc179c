package cmri.innovation.ewalklib.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Decoder {
	/** UTF-8 text of the Base64 string; line breaks are allowed */
	public static String decode(String str) {
		try {
			return new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
