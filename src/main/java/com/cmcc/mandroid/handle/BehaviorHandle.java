/*
 * Turns each Behavior into a GET URL, persists it to "mydata.bin" and, when batching is
 * configured, adds it to a bounded wait queue. endSendWaitEvent then either starts a thread for
 * the single record or starts a batch sender once the queue reaches the configured length. The
 * three static queues are shared with Track and the send threads, and failed records are drained
 * with second-time failures ahead of first-time ones. The sendData field carries the latest record
 * from addBehavior to endSendWaitEvent, so the two must be called in that order on the singleton.
 */
package com.cmcc.mandroid.handle;

import android.content.Context;

import com.cmcc.mandroid.TObject;
import com.cmcc.mandroid.pojo.Behavior;
import com.cmcc.mandroid.thread.BehFailedSendData;
import com.cmcc.mandroid.thread.BehSendDataThread;
import com.cmcc.mandroid.thread.BehWaitSendDataThread;
import com.cmcc.mandroid.tool.AndroidUtils;
import com.cmcc.mandroid.tool.TLog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 监测行为对象类，负责把行为及一系列数据放到具体结构中，然后提交处理
 */

public class BehaviorHandle extends TObject {

	/**
	 * Created lazily without locking; the context of the first getInstance call is kept and later
	 * contexts are ignored.
	 */
	protected static BehaviorHandle instance;
	public static Queue<String> queueForWait = new ConcurrentLinkedQueue<String>();
	public static Queue<String> queueFirstFail = new ConcurrentLinkedQueue<String>();
	public static Queue<String> queueSecondFail = new ConcurrentLinkedQueue<String>();
	private String sendData = null;

	private Context context;

	public BehaviorHandle(Context context) {
		this.context = context;
	}

	public static BehaviorHandle getInstance(Context context) {
		if (instance == null)
			instance = new BehaviorHandle(context);
		return instance;
	}
	
	// 把一次事件拼接成可用数据放入文件，队列长度配置大于0时再放入等待队列
	public void addBehavior(Behavior beh) {
	
		String data = montageTheSendData(beh);
		// An empty string means building the URL threw, in which case nothing is saved or queued.
		if (!"".equals(data)) {
			sendData = data;
			OffLineDataHandle.getInstance(this.context).saveOneBeh(sendData,"mydata.bin");
			if (ConfigHandle.getMAX_LENGTH() > 0) {
				// The strict comparison lets the queue hold one more than the limit: with
				// MAX_ELE_IN_QUEUE 100, size 100 grows to 101, and from then on each new record
				// drops the oldest and keeps it at 101.
				if (queueForWait.size() > ConfigHandle.MAX_ELE_IN_QUEUE) {
					getFromWaitQueue();
					queueForWait.offer(sendData);
				} else {
					queueForWait.offer(sendData);
				}
			} 
		}

	}

	// 取出等待队列中的一条数据
	public static String getFromWaitQueue() {
		return queueForWait.poll();
	}

	/**
	 * Returns null when both failure queues are empty, so callers must check before reading
	 * failTimes or sendData.
	 */
	public static Map<String, String> getFromFailQueue() {
		Map<String, String> m = new HashMap<String, String>();
		if (queueSecondFail.size() > 0) {
			m.put("failTimes", "2");
			m.put("sendData", queueSecondFail.poll());
		} else if (queueFirstFail.size() > 0) {
			m.put("failTimes", "1");
			m.put("sendData", queueFirstFail.poll());
		} else {
			m = null;
		}
		return m;
	}

	// 拼接sendData
	private String montageTheSendData(Behavior beh) {
		// Stays empty if any getter or encoding throws, which addBehavior treats as a record to
		// skip.
		String s = "";
		try {
			StringBuffer s1 = new StringBuffer();
			s1.append(beh.getUrl());
			s1.append("?os=" + beh.getOS());
			s1.append("&imei=" + beh.getIMEI());
			s1.append("&mac=" + beh.getMAC());
			s1.append("&mac1=" + beh.getMAC1());
			s1.append("&idfa=" + beh.getIDFA());
			s1.append("&aaid=" + beh.getAAID());
			s1.append("&openudid=" + beh.getOpenUDID());
			s1.append("&androidid=" + beh.getAndroidID());
			s1.append("&androidid1=" + beh.getAndroidID1());
			s1.append("&udid=" + beh.getUDID());
			s1.append("&odin=" + beh.getODIN());
			s1.append("&duid=" + beh.getUDID());
			s1.append("&ua=" + beh.getUA());
			s1.append("&ts=" + beh.getTS());
			s1.append("&ip=" + beh.getIP());
			s1.append("&event=" + beh.getEVNT());
			s1.append("&muds=" + beh.getMUDS());
			s1.append("&muid=" + beh.getMUID());
			s1.append("&lbs=" + beh.getLBS());
			// Only osvs, term, akey, aname and token are URL-encoded; the other values are
			// appended as returned by Behavior.
			s1.append("&osvs=" + URLEncoder.encode(beh.getOSVS(), "UTF-8"));
			s1.append("&term=" + URLEncoder.encode(beh.getTERM(), "UTF-8"));
			s1.append("&wifi=" + beh.getWIFI());
			s1.append("&scwh=" + beh.getSCWH());
			s1.append("&adwh=" + beh.getADWH());
			s1.append("&akey=" + URLEncoder.encode(beh.getAKEY(), "UTF-8"));
			s1.append("&aname=" + URLEncoder.encode(beh.getANAME(), "UTF-8"));
			s1.append("&sdkvs=" + beh.getSDKVS());
			s1.append("&token=" + URLEncoder.encode(beh.getSIGN(),"UTF-8"));
			s = s1.toString().trim();
		} catch (Exception e) {
			TLog.log("拼接字符串错误异常:::::" + e);
		}
		return s;
	}

	// 结束监测事件的方法，发送队列中的动作
	public void endSendWaitEvent(boolean in) {
		// 联网判断 联网则发送数据 否则放弃整个操作转入离线模式
		String netInfo = AndroidUtils.getNettype(this.context);
		// A null result or the literal text "null" is treated as offline, and then nothing is
		// sent, though the record is already in the file.
		if (netInfo != null && !netInfo.equalsIgnoreCase("null")
				&& !netInfo.equals("NULL")) {

			// With batching off and in false, only the record from the last addBehavior is sent.
			// Otherwise, with MAX_LENGTH 5, the fifth queued record starts the batch thread; with
			// batching off and in true, the size check always passes and any queued record
			// triggers it.
			if (ConfigHandle.getMAX_LENGTH() <= 0 && !in) {
				if (sendData != null && !sendData.equals("")) {
					new Thread(BehSendDataThread.getInstance(this.context,sendData)).start();
				}
			} else {
				if (queueForWait.size() >= ConfigHandle.getMAX_LENGTH()) {
					if (queueForWait.size() > 0) {
						new Thread(new BehWaitSendDataThread(this.context)).start();
					}
				}
			}
		}
		// Cleared even when offline, so a later call without addBehavior never resends an old
		// record.
		sendData = null;
	}

	// 结束发送失败队列中的数据(有一条就发送一条)
	public void endSendFailEvent(boolean flag) {
		// 联网判断 联网则发送数据 否则放弃整个操作转入离线模式
		String netInfo = AndroidUtils.getNettype(this.context);
		if (netInfo != null && !netInfo.equalsIgnoreCase("null")
				&& !netInfo.equals("NULL")) {
			// A thread is started only when there is at least one failed record to retry.
			if (queueFirstFail.size() > 0 || queueSecondFail.size() > 0) {
				new Thread(BehFailedSendData.getInstance(this.context, flag))
						.start();
			}
		}
	}

}
