/*
 * Maps a result code to a localized description using two parallel string-array resources: the
 * code at index i maps to the description at index i. Both arrays are loaded on the first call and
 * cached statically, so later calls use the resources of that first Context. An unknown code
 * returns "".
 */
package com.zentezo.g3wlan.client.beans;

import android.content.Context;

import com.zentezo.g3wlan.client.R;

public class RetrievePswResInfo extends BaseResInfo {
	private static String[] errorCodes = null;
	private static String[] errorDsc = null;

	public static String transLocalErroStr(Context context, String code) {
		if (errorCodes == null) {
			errorCodes = context.getResources().getStringArray(
					R.array.retrieve_psw_error_code_mapping);
			errorDsc = context.getResources().getStringArray(
					R.array.retrieve_psw_error_dsc_mapping);
		}
		for (int i = 0; i < errorCodes.length; i++) {
			if (code.equals(errorCodes[i]))
				return errorDsc[i];
		}
		return "";
	}
}
