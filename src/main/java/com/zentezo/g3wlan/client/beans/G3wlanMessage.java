/*
 * Groups int constants: message codes, then two sets of status values, one for product queries and
 * one for product submits. The MSG_ codes are all distinct from each other. The query and submit
 * statuses both reuse 0 to 3, which also overlaps MSG_SERVICE_BINDED, so a status value alone does
 * not tell which group it belongs to.
 */
package com.zentezo.g3wlan.client.beans;

public class G3wlanMessage {

	public static final int MSG_SERVICE_BINDED = 0;
	public static final int MSG_DOWNLOAD_REQUEST = 8;

	public static final int MSG_INSTALL_REQUEST = 9;
	public static final int MSG_END_PROGRESS = 4;
	public static final int MSG_UPDATE_FAILED = 15;
	public static final int MSG_SHOW_UPDATE_PROGRESS = 16;
	public static final int MSG_UPDATE_WLAN_STATE = 17;
	public static final int MSG_SMS_CZ_DELIVER = 18;
	public static final int MSG_SMS_CZ_FAILED = 19;
	public static final int MSG_SMS_XG_DELIVER = 20;
	public static final int MSG_SMS_XG_FAILED = 21;
	public static final int MSG_SMS_CX_DELIVER = 22;
	public static final int MSG_SMS_CX_FAILED = 23;
	public static final int MSG_WIFI_STATE_CHANGED = 24;
	/**
	 * These two codes are negative, unlike every other message code, so they cannot equal any of
	 * the positive codes.
	 */
	public static final int MSG_TIMING = -10000;
	public static final int MSG_TRAFFIC = -10001;
	public static final int MSG_TIME_OUT = 28;// 验证超时
	public static final int MSG_CONNECTITY_STATE_CHANGED = 29; // 用户上网情况改变状态
	public static final int MSG_PRODUCT_QUERY_STATE_CHANGED = 30; // 业务查询的状态
	public static final int MSG_PRODUCT_SUBMIT_STATE_CHANGED = 31; // 业务订购的状态
	public static final int MSG_INACTIVE_EWALK_STATE_CHANGED = 33; // 存在非活跃的ewalk热点
	public static final int MSG_NEW_WLAN_BORCAST_ARRIVED = 34; // 来个wlan广播
	public static final int MSG_ACCESS_POINT_UPDATE = 36; //更新账户出来
	public static final int MSG_NETWORK_STATE_CHANGED = 37; //网络状态变化
	public static final int MSG_TAG_TIMER_GET_PSW = 40; // 更新密码的消息
	public static final int MSG_TAG_TIMER_WIFI_EVENT = 41; // 更新wlan
															// auto的开关的消息
	public static final int MSG_CMCC_AUTO_CONNECTION_FAILED = 42; //cmcc_auto连接报错
	public static final int MSG_DISABLED_CMCC_AUTO = 43; //禁用cmcc_auto的post
															//消息
	public static final int MSG_SUPP_STATE_CHANGED = 44;	//网络连接状态改变
	
	/////////////用于autoLogin：//////////////////////////
	public static final int MSG_AUTO_LOGOUT = 1037;//自动登出
	public static final int MSG_LOGOUT_NOTIFICATION = 1038;//自动登出提示

	/** 查询的状态 */
	public static final int START_PRODUCT_QUERY = 0; // 开始查询
	public static final int END_PRODUCT_QUERY = 1; // 结束查询
	public static final int PRODUCT_QUERY_SUCCEED = 2; // 查询成功
	public static final int PRODUCT_QUERY_FAILED = 3; // 查询失败
	/** 订购业务的状态 */
	public static final int START_PRODUCT_SUBMIT = 0; // 开始订购
	public static final int END_PRODUCT_SUBMIT = 1; // 结束订购
	public static final int PRODUCT_SUBMIT_SUCCEED = 2; // 订购成功
	public static final int PRODUCT_SUBMIT_FAILED = 3; // 订购失败

}
