/*
 * Drains BehaviorHandle's two failure queues on a Looper-prepared thread, resending each entry
 * through CommuHandle and saving a first-time failure to mydatasecond.bin through
 * OffLineDataHandle. The loop ends once both queueFirstFail and queueSecondFail are empty, after
 * the matching cleanOfflineData calls have run. Whether cleanOfflineData(5) runs depends on hasST.
 */
package com.cmcc.mandroid.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmcc.mandroid.handle.BehaviorHandle;
import com.cmcc.mandroid.handle.CommuHandle;
import com.cmcc.mandroid.handle.OffLineDataHandle;
import com.cmcc.mandroid.tool.TLog;

import java.util.HashMap;
import java.util.Map;

public class BehFailedSendData implements Runnable{
	
	private boolean isRunning=false;
	private static boolean hasST = false;
	private OffLineDataHandle offdh;
	public static BehFailedSendData behFailedSendData = null;

	public static BehFailedSendData getInstance(Context context,boolean has_ST_){
		if(behFailedSendData==null){
			behFailedSendData = new BehFailedSendData(context);
		}
		// This is overwritten on every call, even when the instance already exists, so the latest
		// caller's flag applies to a run already in progress.
		hasST = has_ST_;
		return behFailedSendData;
	}
	private BehFailedSendData(Context context) {
		this.offdh = OffLineDataHandle.getInstance(context);
	}
	
	public synchronized void run() {
		try {
			if(isRunning) return;
			Looper.prepare();
			isRunning = true;
			while(isRunning){
				Map<String,String > mData = new HashMap<String,String>();
				mData = BehaviorHandle.getFromFailQueue();
				
				// A null map ends the run at once, and the finally block still resets isRunning
				// and shuts down the looper.
				if(mData==null){
					return;
				}
				String failTimesStr = mData.get("failTimes");
				String sendData = mData.get("sendData");
				// A missing entry, or the literal text "null", is not sent; the loop waits one
				// second and polls again.
				if(sendData==null || sendData.equalsIgnoreCase("null")){
					Thread.sleep(1000);
					continue;
				}			
				try {
					// A missing or non-numeric failTimes throws NumberFormatException here, which
					// the catch below logs before the loop moves on.
					sendOneFailBeh(sendData.trim(),Integer.parseInt(failTimesStr));					
					if(BehaviorHandle.queueSecondFail.size()==0 && hasST){
						offdh.cleanOfflineData(5);
					}
					if(BehaviorHandle.queueFirstFail.size()==0){
						offdh.cleanOfflineData(4);
					}
					if(BehaviorHandle.queueFirstFail.size()==0 && BehaviorHandle.queueSecondFail.size()==0){
						isRunning = false;
					}
					Thread.sleep(50);
				} catch (Throwable e) {
					TLog.log("BehFailedSendData.run 异常1", e);
				}
			}
		} catch (Throwable e) {
			TLog.log("BehFailedSendData.run 异常2", e);
		} finally {
			isRunning = false;
			final Looper looper = Looper.myLooper();
			// This posts a task that quits this thread's looper and then enters loop, which
			// returns once that task has run.
			new Handler(looper).post(new Runnable() {
				public void run() {
					looper.quit();
				}
			});
			Looper.loop();		
		}		
	}
	
	private void sendOneFailBeh(String sendData,int failTimes) {
		try{
			try{	
				
				String result = CommuHandle.getInstance().sendRequest(sendData);
				// Any reply other than exactly "0", null included, counts as a failure, and only
				// an entry with failTimes of 1 is saved here for another attempt.
				if (result==null || !result.equals("0")) {
					//failTimes how many times it has tried failed
					if(1==failTimes){
						offdh.saveOneBeh(sendData,"mydatasecond.bin");
					}
				}
			}catch(Exception e){
				TLog.log("BehFailedSendData.sendOneBeh", e);
			}
		}catch(Exception e){
			TLog.log("BehFailedSendData.sendOneBeh", e);
		}
	}
}
