/*
 * Sends one behaviour record once, on the thread that calls run, through CommuHandle, and saves it
 * to mydataone.bin through OffLineDataHandle when the reply is not "0". When
 * BehaviorHandle.queueForWait is empty after the send, it also calls cleanOfflineData(3).
 */
package com.cmcc.mandroid.thread;

import android.content.Context;
import android.os.Looper;

import com.cmcc.mandroid.handle.BehaviorHandle;
import com.cmcc.mandroid.handle.CommuHandle;
import com.cmcc.mandroid.handle.OffLineDataHandle;
import com.cmcc.mandroid.tool.TLog;

public class BehSendDataThread implements Runnable {
	
	public static BehSendDataThread behSendDateThread = null;
	private String sendData = "";
	private OffLineDataHandle offdh;

	/**
	 * Each call creates a new instance holding its own sendData, so run sends the value that was
	 * passed to the getInstance call that created it.
	 */
	public static BehSendDataThread getInstance(Context context, String sendDataf) {
		behSendDateThread = new BehSendDataThread(context, sendDataf);
		return behSendDateThread;
	}

	private BehSendDataThread(Context context,String sendDataf){
		this.offdh = OffLineDataHandle.getInstance(context);
		this.sendData = sendDataf;
	}
	
	public void run() {
		try {
			sendOneBeh(sendData);			
		} catch (Throwable e) {
			TLog.log("BehSendThread.run 异常2", e);
		}		
	}
	
	
	
	private void sendOneBeh(String sendData) {
		try{
			try{
				// A Looper is prepared only if the thread has none, and only that one is quit
				// afterwards, so a caller's own looper keeps running.
				boolean prepared = Looper.myLooper() == null;
				if (prepared) {
					Looper.prepare();
				}
				
				String result = CommuHandle.getInstance().sendRequest(sendData);
				// This check runs before the result is examined, so the cleanup happens whether or
				// not the send succeeded.
				if(BehaviorHandle.queueForWait.size()==0){
					offdh.cleanOfflineData(3);
				}
				
				if (result==null || !result.equals("0")) {
					offdh.saveOneBeh(sendData,"mydataone.bin");
				}
				if (prepared) {
					Looper.myLooper().quit();
				}
			}catch(Exception e){
				TLog.log("BehSendThread.sendOneBeh", e);
			}
		}catch(Exception e){
			TLog.log("BehSendThread.sendOneBeh", e);
		}
	}
	
}
