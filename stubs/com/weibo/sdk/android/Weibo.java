// Stand-in for the Sina Weibo SDK's Weibo: the app's key and redirect address, handed to SsoHandler.
package com.weibo.sdk.android;

public class Weibo {
	private Weibo() {
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo();
	}
}
