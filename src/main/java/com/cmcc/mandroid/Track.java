/*
 * Exposes the SDK's static entry point, where init stores the context, reloads configuration and
 * starts the resend and timer machinery. After that, onExpose, onClick and onEvent each build a
 * Behavior and hand it to the shared BehaviorHandle, which decides whether to send it now or queue
 * it. All reporting and clearing methods first call isInitilized and catch every exception, so
 * failures reach only the log and never the caller.
 */
package com.cmcc.mandroid;

import android.content.Context;

import com.cmcc.mandroid.handle.BehaviorHandle;
import com.cmcc.mandroid.handle.ConfigHandle;
import com.cmcc.mandroid.handle.OffLineDataHandle;
import com.cmcc.mandroid.pojo.Behavior;
import com.cmcc.mandroid.thread.FailDataReSendTimer;
import com.cmcc.mandroid.thread.FailToSendThread;
import com.cmcc.mandroid.thread.NetForSendPerTimer;
import com.cmcc.mandroid.thread.OffLineDataThread;
import com.cmcc.mandroid.tool.AndroidUtils;
import com.cmcc.mandroid.tool.TLog;

/**
 * 监测SDK入口类，管理上下文对象
 */

public class Track extends TObject {
	
	private static Context contx = null;
	private static boolean isInited = false;
	private static boolean allowSdkGetLbs = false;
	
	public Track(){
		
	}

	/**
	 * sdk初始化
	 * 
	 * @param context  上下文对象
	 * @param updateUrl  配置文件地址
	 */
	public static void init(Context context,String updateUrl){
		try {
			// The flag is set before any other step, so later report calls pass the init check
			// even if a step below throws.
			isInited = true;
			// A null argument keeps the context stored by an earlier init call.
			if(null != context){
				contx = context;
			}
			AndroidUtils.getLbs(contx);
			ConfigHandle.getInstanceForceReNew(contx,updateUrl);
			BehaviorHandle.getInstance(contx);
			OffLineDataThread offLineThread = OffLineDataThread.getInstance(contx);
			// run() is called directly rather than through a Thread, so the offline-file attempt
			// executes on the caller's thread before init returns.
			offLineThread.run();	//作用:尝试发送离线文件
			FailToSendThread failToSendThread = FailToSendThread.getInstance(contx);
			failToSendThread.run();	//作用:尝试发送发送失败列表
			
			// Both timers read their periods after the forced config renewal above, so they use
			// the freshly loaded values.
			NetForSendPerTimer.getInstance(contx, ConfigHandle.net_check_per_time).timerForSend();
			FailDataReSendTimer.getInstance(contx, ConfigHandle.getFailDataPerTime()).timerForSend();
		} catch(Exception e) {
			TLog.log("初始化异常",e);
		}
	}
	
	/**高级设置**/
	/**捕获调用sdk者是否同意上传LBS信息**/
	public static boolean isAllowSdkGetLbs() {
		return allowSdkGetLbs;
	}

	/**捕获设置是否获取LBS信息**/
	public static void setTrackLocation(boolean flag , Context contx){
		try {
			// The flag is only read back through isAllowSdkGetLbs.
			allowSdkGetLbs = flag;
		} catch(Exception e) {
			TLog.log("捕获设置LBS开关异常",e);
		}
	}
	
	/*********从sdk初始化后反复调用的函数************/
	/**
	 * 初始化检查
	 */
	public static void isInitilized(){
		if(!isInited){
			TLog.log("没有进行初始化");
			// Every caller in this class catches this exception itself, so an uninitialized call
			// only produces log entries.
			throw new RuntimeException();
		}
	}
	
	/**
	 * 上报广告曝光行为
	 * 
	 * @param adUrl 广告源链接
	 */
	public static void onExpose(String adUrl){
		try {
			isInitilized();
			Behavior beh = new Behavior(contx, adUrl, "ONEXPOSE");
			BehaviorHandle behHandle = BehaviorHandle.getInstance(contx);
			behHandle.addBehavior(beh);
			// Passing false lets BehaviorHandle send this single record immediately when batching
			// is disabled.
			behHandle.endSendWaitEvent(false);
		} catch(Exception e) {
			TLog.log("捕获曝光异常", e);
		}
	}
	
	/**
	 * 上报广告点击行为
	 * @param adUrl 广告源链接
	 */
	public static void onClick(String adUrl){
		try {
			isInitilized();
			Behavior beh = new Behavior(contx, adUrl, "ONCLICK");
			BehaviorHandle behHandle = BehaviorHandle.getInstance(contx);
			behHandle.addBehavior(beh);
			behHandle.endSendWaitEvent(false);
		}catch(Exception e) {
			TLog.log("捕获监测点击异常", e);
		}
	}

	/**
	 * 上报广告自定义事件行为
	 * @param adUrl 广告源链接
	 * @param eventName 事件名
	 */
	public static void onEvent(String adUrl, String eventName){
		try {
			isInitilized();
			Behavior beh = new Behavior(contx, adUrl, eventName);
			BehaviorHandle behHandle = BehaviorHandle.getInstance(contx);
			behHandle.addBehavior(beh);
			behHandle.endSendWaitEvent(false);
		}catch(Exception e) {
			TLog.log("捕获自定义事件异常", e);
		}
	}
	
	/**
	 * 清空所有缓冲队列
	 */
	public static void clearAll(){
		try {
			isInitilized();
			OffLineDataHandle.getInstance(contx).cleanOfflineData(1);
			// clearAll empties the wait queue as well, while clearErrorList below touches only the
			// two failure queues.
			BehaviorHandle.queueForWait.clear();
			BehaviorHandle.queueFirstFail.clear();
			BehaviorHandle.queueSecondFail.clear();
		}catch(Exception e) {
			TLog.log("捕获清空所有队列异常", e);
		}
	}
	
	
	/**
	 * 清空重发缓冲队列
	 */
	public static void clearErrorList(){
		try {
			isInitilized();
			OffLineDataHandle.getInstance(contx).cleanOfflineData(2);
			BehaviorHandle.queueFirstFail.clear();
			BehaviorHandle.queueSecondFail.clear();
		}catch(Exception e) {
			TLog.log("捕获清空失败队列异常", e);
		}
	}
}
