// Stand-in for the Sina Weibo SDK's FriendshipsAPI: following a user. Nothing is sent; the listener
// gets a plain JSON answer on the main looper.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

public class FriendshipsAPI {
	public FriendshipsAPI(Oauth2AccessToken token) {
	}

	public void create(long uid, String screenName, final RequestListener listener) {
		final String response = "{\"id\":" + uid + ",\"screen_name\":" + JSONObject.quote(screenName)
				+ ",\"following\":true}";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
