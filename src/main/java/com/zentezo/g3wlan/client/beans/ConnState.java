package com.zentezo.g3wlan.client.beans;

import com.zentezo.g3wlan.client.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnState {

	public static final LogUtils logger = LogUtils.getLogger(ConnState.class.getSimpleName());

	public static final String EXTRA_KEY_CONNECTIVITY = "Connectivity State";

	private boolean connectivity = false;

	private long loginTime = 0;
	private long logoutTime = 0;
	/**
	 * 在线时长
	 */
	private long loginedPeriod;

	public boolean getConnectivity() {
		return connectivity;
	}

	public void setConnectity(boolean isValid) {
		this.connectivity = isValid;
		logger.d("Set connectity is valid :" + connectivity);
	}

	public String getLoginTime() {
		return formatTime(loginTime);

	}

	/**
	 * While connected, the period is recomputed as the current epoch time minus loginTime and clamped at
	 * 0. For example, login at 5000 ms and now 65000 ms gives 60000 ms. When disconnected, the
	 * last computed value is returned.
	 */
	public long getLoginedPeriod() {
		if(connectivity){
			loginedPeriod = System.currentTimeMillis() - loginTime;
			if(loginedPeriod<=0)
				loginedPeriod = 0;
		}
		return loginedPeriod;
	}

	public long getLoginTimeLong() {
		return loginTime;
	}

	public long getLogoutTimeLong() {
		return logoutTime;
	}

	public void setLoginTime(long time) {
		loginTime = time;
	}

	public String getLogoutTime() {
		return formatTime(logoutTime);
	}

	public void setLogoutTime(long time) {
		logoutTime = time;
	}

	/**
	 * Treats time as epoch milliseconds in the default time zone.
	 */
	public static String formatTime(long time) {
		Date date = new Date(time);
		// A new formatter is made per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String dateStr = df.format(date);
		return dateStr;
	}

}
