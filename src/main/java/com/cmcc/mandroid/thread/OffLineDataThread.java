/*
 * Calls OffLineDataHandle.sendOfflineData(true) directly on the thread that invokes run, using the
 * Context saved by the first getInstance call. NetForSendPerTimer calls it from its timer thread.
 */
package com.cmcc.mandroid.thread;

import android.content.Context;

import com.cmcc.mandroid.handle.OffLineDataHandle;

public class OffLineDataThread {
	
	public static OffLineDataThread offLineDateThread = null;
	private Context context;

	public static OffLineDataThread getInstance(Context context) {
		if (offLineDateThread == null) {
			offLineDateThread = new OffLineDataThread(context);
		}
		return offLineDateThread;
	}

	private OffLineDataThread(Context context){
		this.context = context;
	}
	
	public void run() {
		OffLineDataHandle offdh = OffLineDataHandle.getInstance(context);
		offdh.sendOfflineData(true);
	}
}
