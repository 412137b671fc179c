package com.zentezo.g3wlan.client.beans;

/**
 * Request of PkgUpdateUtils for the package catalogue. last_down_time is the request_time of the
 * list kept locally, "" when there is none.
 */
public class PkgRequestInfo {
	private String app_name = "g3wlan";
	private String last_down_time = "";
	private String province = "";
	private int startIndex = 0;
	/** 0: no upper bound */
	private int endIndex = 0;

	public String getApp_name() {
		return app_name;
	}

	public String getLast_down_time() {
		return last_down_time;
	}

	public void setLast_down_time(String last_down_time) {
		this.last_down_time = last_down_time == null ? "" : last_down_time;
	}

	public String getProvince() {
		return province;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
}
