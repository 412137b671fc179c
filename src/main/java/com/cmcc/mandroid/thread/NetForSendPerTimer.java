/*
 * Keeps one shared instance whose static timer, once timerForSend has created it, calls
 * OffLineDataThread.run on the timer's thread. The context and period come from the first
 * getInstance call.
 */
package com.cmcc.mandroid.thread;

import android.content.Context;

import com.cmcc.mandroid.tool.TLog;

import java.util.Timer;
import java.util.TimerTask;

// Periodically sends stored offline data, starting one minute after scheduling.

public class NetForSendPerTimer extends Timer{
	
	protected static NetForSendPerTimer netPerTimer = null;
	/**
	 * Because the timer is static, a timer started by any instance stops timerForSend from
	 * creating another one.
	 */
	private static Timer timer = null;
	private int period = 0;
	private Context context;
	
	NetForSendPerTimer(Context context,int period){
		this.period = period;
		this.context = context;
	}
	public static NetForSendPerTimer getInstance(Context context,int period) {
		if( netPerTimer == null){
			netPerTimer = new NetForSendPerTimer(context,period);
		}
		return netPerTimer;
	}
	public void timerForSend(){
		try {
			if( timer == null){
				timer= new Timer();
				// With a period of 60, runs happen at 60000 ms and then every 60000 ms. A period
				// of zero or less throws, and the catch logs it.
				timer.schedule(new TimerTask(){
					public void run(){
						OffLineDataThread.getInstance(context).run();
					}
				},60*1000, period*1000);
			}
		} catch (Exception e) {
			TLog.log("NetForSendPerTimer", e);
		}
	}
}
