/*
 * Schedules OffLineDataHandle.sendOfflineData(false) on a background Timer every period seconds,
 * with the first run after one period. The single shared instance keeps the context and period
 * from the first getInstance call. timerForSend creates that instance's timer only once.
 */
package com.cmcc.mandroid.thread;

import android.content.Context;

import com.cmcc.mandroid.handle.OffLineDataHandle;
import com.cmcc.mandroid.tool.TLog;

import java.util.Timer;
import java.util.TimerTask;

public class FailDataReSendTimer extends Timer{
	
	protected static FailDataReSendTimer netPerTimer = null;
	private Timer timer = null;
	private OffLineDataHandle offdh;
	private int period = 0;
	private Context context;
	
	FailDataReSendTimer(Context context,int period){
		this.period = period;
		this.context = context;
	}
	public static FailDataReSendTimer getInstance(Context context,int period) {
		if( netPerTimer == null){
			netPerTimer = new FailDataReSendTimer(context,period);
		}
		return netPerTimer;
	}
	public void timerForSend(){
		try {
			if( timer == null){
				timer= new Timer();
				offdh = OffLineDataHandle.getInstance(context);
				// The period is in seconds, so 30 gives a first run at 30000 ms and then one every
				// 30000 ms. A period of zero or less makes schedule throw
				// IllegalArgumentException, which the catch logs.
				timer.schedule(new TimerTask(){
					public void run(){
						offdh.sendOfflineData(false);						
					}
				},period*1000, period*1000);	
			}			
		} catch (Exception e) {
			TLog.log("FailDataReSendTimer", e);
		}
	}
	
}
