// Stand-in for the Sina Weibo SDK's Oauth2AccessToken: a session token and when it expires.
package com.weibo.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {
	private String mToken;
	private String mRefreshToken;
	private long mExpiresTime;

	public Oauth2AccessToken() {
	}

	public Oauth2AccessToken(String token, String expiresIn) {
		setToken(token);
		setExpiresIn(expiresIn);
	}

	/** True while there is a token and its expiry time lies ahead. */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	/** expiresIn: seconds from now. */
	public void setExpiresIn(String expiresIn) {
		try {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			mExpiresTime = 0;
		}
	}

	/** Expiry as System.currentTimeMillis() time. */
	public long getExpiresTime() {
		return mExpiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}

	public void setRefreshToken(String refreshToken) {
		mRefreshToken = refreshToken;
	}
}
