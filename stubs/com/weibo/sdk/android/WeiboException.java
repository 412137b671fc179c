// Stand-in for the Sina Weibo SDK's WeiboException: a failed call, with its HTTP status and API error code.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private final int mStatusCode;
	private final int mErrorCode;

	public WeiboException(String message, int statusCode, int errorCode) {
		super(message);
		mStatusCode = statusCode;
		mErrorCode = errorCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
