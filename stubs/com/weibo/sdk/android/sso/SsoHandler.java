// Stand-in for the Sina Weibo SDK's SsoHandler: a plain sign-in with no Weibo client and no server.
// authorize() answers the listener on the main looper with a stand-in session token valid for a day.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	private static final int AUTH_ACTIVITY_CODE = 32001;

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", "stand-in-token");
				values.putString("expires_in", "86400");
				listener.onComplete(values);
			}
		});
	}

	/** No sign-in activity is ever started, so there is no result to take. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	public int getAuthActivityCode() {
		return AUTH_ACTIVITY_CODE;
	}
}
