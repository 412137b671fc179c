/*
 * Calls OffLineDataHandle.sendOfflineData(false) directly on the thread that invokes run, without
 * implementing Runnable, using the Context saved by the first getInstance call.
 */
package com.cmcc.mandroid.thread;

import android.content.Context;

import com.cmcc.mandroid.handle.OffLineDataHandle;

public class FailToSendThread {
	
	public static FailToSendThread failToSendThread = null;
	private Context context;

	public static FailToSendThread getInstance(Context context) {
		if (failToSendThread == null) {
			failToSendThread = new FailToSendThread(context);
		}
		return failToSendThread;
	}

	private FailToSendThread(Context context){
		this.context = context;
	}
	
	public void run() {
		OffLineDataHandle offdh = OffLineDataHandle.getInstance(context);
		offdh.sendOfflineData(false);
	}
}
