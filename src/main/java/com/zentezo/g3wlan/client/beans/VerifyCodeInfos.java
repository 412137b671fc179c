/*
 * Pairs a verification-code image with its cookie string.
 */
package com.zentezo.g3wlan.client.beans;

import android.graphics.Bitmap;

//验证码
public class VerifyCodeInfos {
	public String verifyCookie;
	public Bitmap verifyCodeImage;
}
