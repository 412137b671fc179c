// Stand-in for the Sina Weibo SDK's StatusesAPI: posting a status. Nothing is sent; the listener
// gets a plain JSON answer on the main looper.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

public class StatusesAPI {
	public StatusesAPI(Oauth2AccessToken token) {
	}

	public void update(String content, String lat, String lon, final RequestListener listener) {
		final String response = "{\"id\":1,\"text\":" + JSONObject.quote(content) + "}";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
