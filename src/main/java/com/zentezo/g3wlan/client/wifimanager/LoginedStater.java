/*
 * Tracks the connection after a login as LoginedState values, driven by login, network, Wi-Fi
 * radio, recovery and exit events. onLoginFirthTime sets things up: it records the login SSID and
 * its network type. Later network events are split into ewalk and non-ewalk by comparing an access
 * point's netType with that type. Each dispatch method checks the current state, and when the move
 * is allowed, setNextEwalkState updates it and notifies every registered listener. Callers can
 * also read back an exit flag and reason, a first-login flag and the last login event. One shared
 * instance comes from getStater until free drops it.
 */
package com.zentezo.g3wlan.client.wifimanager;

import android.annotation.SuppressLint;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zentezo.g3wlan.client.util.LogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 已登录状态下的状态机
 * 
 */
@SuppressLint("NewApi")
public class LoginedStater {
	
	public static final LogUtils logger = LogUtils.getLogger(LoginedStater.class.getSimpleName());
	
	public enum LoginedState {
		
		INIT,
		
		LOGINED,
		
		WLAN_DISABLED,
		
		SCANNING,
		
		EWALK_OBTAINING_IP,
		
		PROMPT_FOR_RELOGIN,
		
		EWALK_CONNECTION_FAILED,
		
		EWALK_UNDISCOVERED,
		
		EWALK_DISCONNECTED,
		
		NONEWALK_CONNECTED,
		
		EWALK_CONNECTED,
		
		RECOVERING,
		
		RECOVER_FAILED,
		
		FINISHED;
		
	}
	
	private static LoginedStater mSingleton;
	
	/**
	 * Null until onLoginFirthTime, so before a login an event takes the ewalk branch only when the
	 * access point's netType is also null.
	 */
	private AccessPoint.APnetType mLoginNetType;
	
	private LoginedState mCurrentState;
	
	/**
	 * A HashSet, so adding the same listener twice keeps one entry, and notification order is not
	 * defined.
	 */
	private Set<EwalkStateIntefaces.ActiveStateListener> mListeners;
	
	private AccessPoint mActiveAp;

	private String mLoginSsid;
	
	private boolean isLoginFirstTime = false;
	
	private boolean isExit = false;
	
	/**
	 * Stays -1 until the first onFinish that runs while the state is not FINISHED.
	 */
	private int exitReason = -1;
	
	/**
	 * -1 before any login; onLoginFirthTime sets EVENT_LOGIN, and onConnectivityActive sets
	 * EVENT_CONNECTIVITY_ACTIVE when it returns to LOGINED.
	 */
	private int loginEvent = -1;
	
	/** 用户主动退出 **/
	public static final int EXIT_REASON_USER_TRIGGERED = 0;
	
	/** 连接到了CMCC-AUTO **/
	public static final int EXIT_REASON_CMCC_AUTO_CONN = 1;
	
	/** 登陆事件 **/
	public static final int EVENT_LOGIN = 1;
	
	/** 恢复连接事件 **/
	public static final int EVENT_RECOVERED = 0;
	
	/** 与有效接入点连接激活事件 **/
	public static final int EVENT_CONNECTIVITY_ACTIVE = 2;
	
	
	private LoginedStater(){
		isLoginFirstTime = false;
		isExit = false;
		exitReason = -1;
		loginEvent = -1;
		mCurrentState = LoginedState.INIT;
		mListeners = new HashSet<EwalkStateIntefaces.ActiveStateListener>();
	}
	
	/**
	 * After free(), the next call builds a fresh instance in INIT with no listeners; listeners of
	 * the old instance are not carried over.
	 */
	public static synchronized LoginedStater getStater(){
		if(null==mSingleton){
			mSingleton = new LoginedStater();
		}
		return mSingleton;
	}
	
	/**
	 * 恢复失败
	 */
	public void onRecoverFailed() {
		dispatchOnRecoverFailed();
	}
	
	/**
	 * Only RECOVERING can become RECOVER_FAILED; from any other state the call does nothing.
	 */
	private void dispatchOnRecoverFailed(){
		switch (mCurrentState) {
		case RECOVERING:
			setNextEwalkState(LoginedState.RECOVER_FAILED);
			break;
		default:
			break;
		}
	}

	/**
	 * 网络变化
	 * @param ap 当前网络状态对应的接入点信息
	 */
	public void onNewNetworkState(AccessPoint ap) {
		// A null access point or a null detailed state is ignored.
		if(null!=ap){
			NetworkInfo.DetailedState state = ap.getState();

			logger.i("New network state arrived , ssid : " + ap.ssid + " , state : " + state);

			if (null != state) {
				switch (state) {

				case CONNECTED:
					// The active access point is updated even if dispatchConnected then refuses
					// the move.
					mActiveAp = ap;
					if (ap.netType == mLoginNetType) {
						dispatchConnected();
					} else {
						dispatchNonEwalkConnected();
					}
					break;

				case CONNECTING:
				case OBTAINING_IPADDR:
					mActiveAp = ap;
					if (ap.netType == mLoginNetType) {
						dispatchEwalkConnecting();
					}
					break;

				case FAILED:
				case SUSPENDED:
					// Failures of networks other than the login type are ignored and do not update
					// mActiveAp.
					if (ap.netType == mLoginNetType) {
						dispatchConnectFeiled();
					}
					break;

				case DISCONNECTED:
					// Handled the same whatever the access point's network type.
					dispatchDisconnected();
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * 恢复中
	 */
	public void onRecovering() {
		dispatchRecovering();
	}
	
	/**
	 * 登陆第一次执行
	 * @param ssid
	 */
	public void onLoginFirthTime(String ssid) {
		// A null ssid is ignored entirely; otherwise LOGINED is set from any state, FINISHED
		// included, and isExit is cleared so a new session starts.
		if(null!=ssid){
			mLoginNetType = AccessPoint.APnetType.toEnum(ssid);
			mLoginSsid = ssid;
			isExit = false;
			isLoginFirstTime = true;
			loginEvent = EVENT_LOGIN;
			setNextEwalkState(LoginedState.LOGINED);
		}
	}

	/**
	 * 需要提示用户进行登陆
	 */
	public void onPromptForRelogin() {
		switch (mCurrentState) {

		case EWALK_CONNECTED:
		case LOGINED:
			setNextEwalkState(LoginedState.PROMPT_FOR_RELOGIN);
			break;

		default:
			break;
		}
	}

	
	private void dispatchRecovering(){
		switch(mCurrentState){
		
		case EWALK_CONNECTED:
		case LOGINED:
			setNextEwalkState(LoginedState.RECOVERING);
			break;
			
		default:
			break;
		
		}
	}
	
	/**
	 * 获取当前连接的接入点信息
	 * @return
	 */
	public AccessPoint getActiveAp(){
		return mActiveAp;
	}
	
	/**
	 * 退出EWALK业务
	 */
	public void onFinish(int finishReason) {
		// isExit is set even when already FINISHED, but the reason is not: onFinish(0) then
		// onFinish(1) leaves exitReason at 0.
		isExit = true;
		switch (mCurrentState) {
		case FINISHED:
			break;
		default:
			exitReason = finishReason;
			setNextEwalkState(LoginedState.FINISHED);
			break;
		}
	}
	
	/**
	 * 是否已经调过退出操作
	 * @return
	 */
	public boolean isExit(){
		return isExit;
	}

	private void dispatchDisconnected() {

		switch (mCurrentState) {

		case EWALK_CONNECTED:
		case LOGINED:
		case EWALK_OBTAINING_IP:
		case NONEWALK_CONNECTED:
		case INIT:
			setNextEwalkState(LoginedState.EWALK_DISCONNECTED);
			break;

		default:
			break;

		}
	}

	/**
	 * A deny-list: from LOGINED a FAILED event gives EWALK_CONNECTION_FAILED, while from
	 * EWALK_OBTAINING_IP, SCANNING or EWALK_DISCONNECTED it is dropped.
	 */
	private void dispatchConnectFeiled() {

		switch (mCurrentState) {

		case EWALK_OBTAINING_IP:
		case SCANNING:
		case EWALK_DISCONNECTED:
			break;

		default:
			setNextEwalkState(LoginedState.EWALK_CONNECTION_FAILED);
			break;
		}
	}

	/**
	 * Moves to EWALK_OBTAINING_IP from every state except itself and WLAN_DISABLED, FINISHED
	 * included.
	 */
	private void dispatchEwalkConnecting() {

		switch (mCurrentState) {

		case EWALK_OBTAINING_IP:
		case WLAN_DISABLED:
			break;

		default:
			setNextEwalkState(LoginedState.EWALK_OBTAINING_IP);
			break;
		}
	}

	private void dispatchNonEwalkConnected() {

		switch (mCurrentState) {

		case RECOVERING:
		case EWALK_CONNECTED:
		case LOGINED:
		case EWALK_OBTAINING_IP:
		case INIT:
		case SCANNING:
		case EWALK_DISCONNECTED:
		case PROMPT_FOR_RELOGIN:
		case RECOVER_FAILED:
		case EWALK_CONNECTION_FAILED:
			setNextEwalkState(LoginedState.NONEWALK_CONNECTED);
			break;

		default:
			break;
		}
	}

	/**
	 * From LOGINED or RECOVERING a CONNECTED event is dropped, so a session already logged in
	 * stays LOGINED.
	 */
	private void dispatchConnected() {

		switch (mCurrentState) {

		case EWALK_OBTAINING_IP:
		case INIT:
		case SCANNING:
		case EWALK_DISCONNECTED:
			setNextEwalkState(LoginedState.EWALK_CONNECTED);
			break;

		default:
			break;
		}
	}

	/**
	 * 与有效接入点连接激活事件
	 */
	public void onConnectivityActive() {
		// Returns to LOGINED only from RECOVERING or EWALK_CONNECTED, recording
		// EVENT_CONNECTIVITY_ACTIVE before listeners are told, so they can read the event in the
		// callback.
		switch (mCurrentState) {
			case RECOVERING:
			case EWALK_CONNECTED:
				loginEvent = EVENT_CONNECTIVITY_ACTIVE;
				setNextEwalkState(LoginedState.LOGINED);
				break;
			default:
				break;
		}
	}

	/**
	 * 是否找到ewalk
	 */
	public void onFoundStateChanged(boolean isFound) {
		// A true value is ignored; only losing the ewalk network changes the state.
		if (!isFound) {
			dispatchEwalkUndiscoveredEvent();
		}
	}
	
	/**
	 * 网络连接状态变化
	 */
	public void onNonApNetworkState(NetworkInfo.DetailedState state) {
		logger.i("New network state arrived : " + state);
		// The switch dereferences state, so a null argument throws NullPointerException.
		switch (state) {
		
		case DISCONNECTED:
		case IDLE:
			dispatchDisconnected();
			break;
			
		case SCANNING:
			dispatchScanning();
			break;

		default:
			break;
		}
	}
	
	private void dispatchScanning(){
		switch (mCurrentState) {
		
		case RECOVERING:
		case FINISHED:
		case SCANNING:
		case WLAN_DISABLED:
		case PROMPT_FOR_RELOGIN:
		case RECOVER_FAILED:
			break;
			
		default:
			setNextEwalkState(LoginedState.SCANNING);
			break;
		
		}
	}
	
	/**
	 * Wifi变化
	 */
	public void onNewWifiEvent(int state) {
		switch (state) {
		
		case WifiManager.WIFI_STATE_DISABLED:
			dispatchWlanDisabledEvent();
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			dispatchWlanEnabledEvent();
			break;
		case WifiManager.WIFI_STATE_UNKNOWN:
			// 未知状态按WLAN关闭处理
			dispatchWlanDisabledEvent();
		// WIFI_STATE_UNKNOWN reaches here after being handled as disabled; this branch only
		// breaks.
		default:
			break;
		}
	}

	private void dispatchEwalkUndiscoveredEvent() {
		switch (mCurrentState) {
		
		case FINISHED:
		case WLAN_DISABLED:
		case PROMPT_FOR_RELOGIN:
		case RECOVER_FAILED:
		case EWALK_UNDISCOVERED:
			break;
			
		default:
			setNextEwalkState(LoginedState.EWALK_UNDISCOVERED);
			break;
		
		}
	}

	private void dispatchWlanEnabledEvent() {
		logger.i("Wifi enabled.");
		switch (mCurrentState) {

		// Re-enabling Wi-Fi goes to SCANNING, not to a connected state; later network events move
		// it on from there.
		case WLAN_DISABLED:
			setNextEwalkState(LoginedState.SCANNING);
			break;

		default:
			break;
		}
	}

	private void dispatchWlanDisabledEvent() {

		logger.i("Wifi diabled.");

		switch (mCurrentState) {

		case FINISHED:
		case PROMPT_FOR_RELOGIN:
		case RECOVER_FAILED:
			break;

		default:
			setNextEwalkState(LoginedState.WLAN_DISABLED);
			break;
		}
	}
	
	/**
	 * 状态发生变化
	 * @param activeState
	 */
	private void setNextEwalkState(LoginedState activeState) {
		// There is no same-state check here, so whether a repeated event notifies again is decided
		// by each dispatcher's switch.
		LoginedState lastState = mCurrentState;
		mCurrentState = activeState;
		logger.d("Active state changed :" + lastState + "---->" + mCurrentState);
		notifyStateChanged(activeState);
	}

	private void notifyStateChanged(LoginedState activeState) {
		if(!mListeners.isEmpty()){
			for(EwalkStateIntefaces.ActiveStateListener listner : mListeners){
				if(null!=listner){
					listner.onNewActiveState(activeState);
				}
			}
		}
	}
	
	/**
	 * 添加状态改变监听器
	 * @param l EwalkStateIntefaces.ActiveStateListener
	 */
	public void addListener(EwalkStateIntefaces.ActiveStateListener l){
		if(null!=l){
			// The current state is replayed before the add, so adding a listener that is already
			// registered notifies it again while the set still holds one copy.
			l.onNewActiveState(mCurrentState);
			mListeners.add(l);
			logger.i("add listener :" + mListeners.size());
		}
	}
	
	/**
	 * 移除状态改变监听器
	 * @param l
	 */
	public void removeListener(EwalkStateIntefaces.ActiveStateListener l){
		if(null!=l && mListeners.contains(l)){
			logger.i("remove listener : " + l);
			mListeners.remove(l);
		}
	}

	public LoginedState getCurrentState(){
		return mCurrentState;
	}
	
	/**
	 * 获取登陆成功的ssid
	 * @return
	 */
	public String getLoginedSsid(){
		return mLoginSsid;
	}

	/**
	 * 是否是首次进行登陆
	 * @return
	 */
	public boolean isLoginFirstTime(){
		return isLoginFirstTime;
	}
	
	public void disableLoginFirstTime(){
		isLoginFirstTime = false;
	}
	
	/**
	 * 获取当前登陆事件
	 * @return
	 */
	public int getLoginEvent(){
		return loginEvent;
	}
	
	public int getFinishReason(){
		return exitReason;
	}
	
	public static void free(){
		// Only clears the shared reference; code still holding the old instance keeps using it.
		mSingleton = null;
	}
	
}
