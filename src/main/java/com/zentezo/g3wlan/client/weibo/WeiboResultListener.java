/*
 * Callback for Weibo actions: onFail gets a reason and error code.
 */
package com.zentezo.g3wlan.client.weibo;

public interface WeiboResultListener {
	void onFail(String reason, int errCode);

	void onSuccess(String result);
}
