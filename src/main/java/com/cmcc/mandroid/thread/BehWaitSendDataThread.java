/*
 * Drains BehaviorHandle's wait queue on a Looper-prepared thread, sending each record through
 * CommuHandle and saving any record whose reply is not "0" to mydataone.bin. When a send leaves
 * queueForWait empty, it calls cleanOfflineData(3) and the loop stops. All callers share the
 * instance from getInstance, and run is synchronized on it.
 */
package com.cmcc.mandroid.thread;

import android.content.Context;
import android.os.Looper;

import com.cmcc.mandroid.handle.BehaviorHandle;
import com.cmcc.mandroid.handle.CommuHandle;
import com.cmcc.mandroid.handle.OffLineDataHandle;
import com.cmcc.mandroid.tool.TLog;

public class BehWaitSendDataThread implements Runnable{
	
	private boolean isRunning=false;
	private OffLineDataHandle offdh;
	public static BehWaitSendDataThread behWaitSendDateThread = null;

	public static BehWaitSendDataThread getInstance(Context context){
		if(behWaitSendDateThread==null){
			behWaitSendDateThread = new BehWaitSendDataThread(context);
		}
		return behWaitSendDateThread;
	}
	
	public BehWaitSendDataThread(Context context) {
		this.offdh = OffLineDataHandle.getInstance(context);
	}

	public synchronized void run() {
		try {
			if(isRunning) return;
			Looper.prepare();
			isRunning = true;
			while(isRunning){
				String sendData = BehaviorHandle.getFromWaitQueue();
				// A null or "null" entry means there is nothing to send yet, so the thread sleeps
				// a second and polls again. The loop ends only after a send empties the queue or
				// an error escapes the inner try.
				if(sendData==null || sendData.equalsIgnoreCase("null")){
					try {
						Thread.sleep(1000);					
					} catch (Throwable e) {
					}
					continue;
				}
				
				try {
					sendOneBeh(sendData);
					if(BehaviorHandle.queueForWait.size()==0){
						offdh.cleanOfflineData(3);
						isRunning = false;
					}
					// The 50 ms pause spaces out consecutive sends.
					Thread.sleep(50);
				} catch (Throwable e) {
					TLog.log("BehWaitSendDataThread.run 异常1", e);
				}
			}
		} catch (Throwable e) {
			TLog.log("BehWaitSendDataThread.run 异常2", e);
		} finally {
			Looper looper = Looper.myLooper();
			// quit is called only when this thread has a looper at this point.
			if(looper != null) looper.quit();
		}		
	}
	
	private void sendOneBeh(String sendData) {
		try{
			String result = CommuHandle.getInstance().sendRequest(sendData);
			if (result==null || !result.equals("0")) {
				offdh.saveOneBeh(sendData,"mydataone.bin");
			}
		}catch(Exception e){
			TLog.log("BehWaitSendDataThread.sendOneBeh", e);
		}
	}
}
