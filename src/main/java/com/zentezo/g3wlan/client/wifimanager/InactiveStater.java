/*
 * Tracks one Wi-Fi state for the period before login, stepping through InactiveState values as
 * radio and connection events arrive. Each public on... method may first store the access point it
 * is given. A private dispatch method then checks the current state against an allow-list, and if
 * the move is allowed it calls setNextState, which saves the prior state, logs, and sends the new
 * state with the stored access point to the single listener. start and stop overwrite the state
 * directly, with no notification and no change to the last state. All callers share one instance
 * obtained from getInstance.
 */
package com.zentezo.g3wlan.client.wifimanager;

import android.net.wifi.WifiManager;

import com.zentezo.g3wlan.client.util.LogUtils;

/**
 * 处于非活跃状态下的状态机
 * 
 */
public class InactiveStater {

	public static final LogUtils logger = LogUtils.getLogger(InactiveStater.class.getSimpleName());

	/**
	 * 非活跃状态
	 * 
	 */
	public enum InactiveState {

		INITIALIZATION,

		WLAN_ENABLING,

		WLAN_DISABLED,

		WLAN_ENABLED,

		WLAN_UNKNOW,

		WLAN_FAILED,

		SCANNING,

		OPEN_EWALK_CONNECTED,

		CMCC_AUTO_CONNECTED,

		NON_EWALK_CONNECTED,

		CONNECTION_FAILED,

		CONNECTING,

		NO_ACCESS_POINTS,

		IDLE,

		DISCONNECTED,
		
		STOP;
	}

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static InactiveStater mSingleton;

	private InactiveState mState = InactiveState.INITIALIZATION;

	private EwalkStateIntefaces.InactiveStateListener mListener;

	/**
	 * Set only by the on...(ap) methods, even when the following transition is refused; onIdle,
	 * onScanning and onNoAccessPoints therefore report whichever access point was stored before.
	 */
	private AccessPoint mActiveAp;

	/**
	 * The state before the most recent setNextState; null until the first transition, and
	 * untouched by start and stop.
	 */
	private InactiveState mLastState;

	private InactiveStater() {
	}

	public static synchronized InactiveStater getInstance() {
		if (null == mSingleton) {
			mSingleton = new InactiveStater();
		}

		return mSingleton;
	}

	/**
	 * The old state must be copied into mLastState before mState is overwritten; the listener runs
	 * afterwards on the caller's thread, so getCurrentState inside the callback already returns
	 * the new state.
	 */
	private void setNextState(InactiveState state) {
		logger.i("Change state : " + mState + "---->" + state);
		mLastState = mState;
		mState = state;
		notifyListener(state);
	}

	private void notifyListener(InactiveState state) {
		if (mListener != null) {
			mListener.onNewInactiveState(state, mActiveAp);
		}
	}

	public InactiveState getCurrentState() {
		return mState;
	}

	/**
	 * Only one listener is held, so this replaces any earlier one, then replays the current state
	 * at once so a late subscriber catches up; null is ignored and keeps the existing listener.
	 */
	public void setInactiveStateListener(EwalkStateIntefaces.InactiveStateListener listener) {
		if (null != listener) {
			mListener = listener;
			mListener.onNewInactiveState(mState, mActiveAp);
		}
	}
	
	/**
	 * Resets without notifying the listener, so a listener sees INITIALIZATION only through a
	 * later replay or transition.
	 */
	public void start(){
		mState = InactiveState.INITIALIZATION;
	}
	
	public void stop(){
		mState = InactiveState.STOP;
	}

	public void removeInactiveStateListener() {
		mListener = null;
	}

	public InactiveState getLastState() {
		return mLastState;
	}

	/**
	 * Only these four WifiManager constants are handled; any other value, such as
	 * WIFI_STATE_DISABLING, is logged and ignored.
	 */
	public void onNewWifiState(int state) {

		logger.d("on new wifi state : " + state);

		switch (state) {

		case WifiManager.WIFI_STATE_DISABLED:
			dispatchWifiDisabled();
			break;

		case WifiManager.WIFI_STATE_ENABLED:
			dispatchWifiEnabled();
			break;

		case WifiManager.WIFI_STATE_ENABLING:
			dispatchWifiEnabling();
			break;

		case WifiManager.WIFI_STATE_UNKNOWN:
			// Tests the state before the current one: for example ENABLING then ENABLED leaves
			// mLastState at WLAN_ENABLING, so an UNKNOWN event after that gives WLAN_FAILED rather
			// than WLAN_UNKNOW.
			if (mLastState == InactiveState.WLAN_ENABLING) {
				onWifiEnabledFailed();
			} else {
				dispatchWifiUnknown();
			}
			break;

		}
	}

	private void dispatchWifiUnknown() {
		setNextState(InactiveState.WLAN_UNKNOW);
	}

	/**
	 * Public and unconditional: moves to WLAN_FAILED from any state, STOP included.
	 */
	public void onWifiEnabledFailed() {
		setNextState(InactiveState.WLAN_FAILED);
	}

	/**
	 * Only a repeated WLAN_ENABLED is suppressed; every other state, including STOP and
	 * WLAN_FAILED, moves to WLAN_ENABLED.
	 */
	private void dispatchWifiEnabled() {
		switch (mState) {

		case WLAN_ENABLED:
			break;

		default:
			setNextState(InactiveState.WLAN_ENABLED);
			break;

		}
	}

	public AccessPoint getActiveAp() {
		return mActiveAp;
	}

	public void onOpenEwalkConnected(AccessPoint ap) {
		mActiveAp = ap;
		dispatchOpenEwalkConnected();
	}

	public void onNonEwalkConnected(AccessPoint ap) {
		mActiveAp = ap;
		dispatchNonEwalkConnected();
	}

	public void onCmccAutoConnected(AccessPoint ap) {
		mActiveAp = ap;
		dispatchCmccAutoConnected();
	}

	/**
	 * Refused from the radio states (WLAN_DISABLED, WLAN_ENABLING, WLAN_UNKNOW, WLAN_FAILED), from
	 * STOP and from CMCC_AUTO_CONNECTED itself, so a repeated event does not notify again.
	 */
	private void dispatchCmccAutoConnected() {
		switch (mState) {

		case WLAN_ENABLED:
		case INITIALIZATION:
		case CONNECTING:
		case NO_ACCESS_POINTS:
		case SCANNING:
		case NON_EWALK_CONNECTED:
		case IDLE:
		case CONNECTION_FAILED:
		case OPEN_EWALK_CONNECTED:
		case DISCONNECTED:
			setNextState(InactiveState.CMCC_AUTO_CONNECTED);
			break;

		default:
			break;
		}
	}

	public void onConnectionFailed(AccessPoint ap) {
		mActiveAp = ap;
		dispatchConnectionFailed();
	}

	public void onConnecting(AccessPoint ap) {
		mActiveAp = ap;
		dispatchConnecting();
	}

	public void onIdle() {
		dispatchIdle();
	}

	public void onScanning() {
		dispatchScanning();
	}

	public void onNoAccessPoints() {
		dispatchNoAccessPoints();
	}

	public void onDisconnected(AccessPoint ap) {
		mActiveAp = ap;
		dispatchDisconnected();
	}

	/**
	 * A deny-list, unlike most dispatchers here: from STOP or WLAN_FAILED a disconnect still moves
	 * to DISCONNECTED, while a repeated disconnect is dropped.
	 */
	private void dispatchDisconnected() {
		switch (mState) {

		case WLAN_DISABLED:
		case WLAN_ENABLING:
		case DISCONNECTED:
			break;

		default:
			setNextState(InactiveState.DISCONNECTED);
			break;

		}
	}

	private void dispatchConnectionFailed() {
		switch (mState) {

		case WLAN_ENABLED:
		case CMCC_AUTO_CONNECTED:
		case INITIALIZATION:
		case CONNECTING:
		case NO_ACCESS_POINTS:
		case SCANNING:
		case NON_EWALK_CONNECTED:
		case IDLE:
		case OPEN_EWALK_CONNECTED:
		case DISCONNECTED:
			setNextState(InactiveState.CONNECTION_FAILED);
			break;

		default:
			break;

		}
	}

	private void dispatchNoAccessPoints() {
		switch (mState) {

		case WLAN_ENABLED:
		case CMCC_AUTO_CONNECTED:
		case INITIALIZATION:
		case CONNECTING:
		case SCANNING:
		case NON_EWALK_CONNECTED:
		case IDLE:
		case CONNECTION_FAILED:
		case OPEN_EWALK_CONNECTED:
		case DISCONNECTED:
			setNextState(InactiveState.NO_ACCESS_POINTS);
			break;

		default:
			break;

		}
	}

	/**
	 * Scanning cannot interrupt any of the three connected states, and a second SCANNING event is
	 * dropped.
	 */
	private void dispatchScanning() {
		switch (mState) {

		case WLAN_ENABLED:
		case INITIALIZATION:
		case CONNECTING:
		case NO_ACCESS_POINTS:
		case IDLE:
		case CONNECTION_FAILED:
		case DISCONNECTED:
			setNextState(InactiveState.SCANNING);
			break;

		default:
			break;

		}
	}

	private void dispatchIdle() {
		switch (mState) {

		case WLAN_ENABLED:
		case CMCC_AUTO_CONNECTED:
		case INITIALIZATION:
		case CONNECTING:
		case NO_ACCESS_POINTS:
		case SCANNING:
		case NON_EWALK_CONNECTED:
		case CONNECTION_FAILED:
		case OPEN_EWALK_CONNECTED:
		case DISCONNECTED:
			setNextState(InactiveState.IDLE);
			break;

		default:
			break;

		}
	}

	/**
	 * CONNECTING is in its own list, so every repeated connecting event notifies again, carrying
	 * the newly stored access point.
	 */
	private void dispatchConnecting() {
		switch (mState) {

		case WLAN_ENABLED:
		case CMCC_AUTO_CONNECTED:
		case INITIALIZATION:
		case CONNECTING:
		case NO_ACCESS_POINTS:
		case SCANNING:
		case NON_EWALK_CONNECTED:
		case IDLE:
		case CONNECTION_FAILED:
		case OPEN_EWALK_CONNECTED:
		case DISCONNECTED:
			setNextState(InactiveState.CONNECTING);
			break;

		default:
			break;
		}
	}

	private void dispatchNonEwalkConnected() {
		switch (mState) {

		case WLAN_ENABLED:
		case CMCC_AUTO_CONNECTED:
		case INITIALIZATION:
		case CONNECTING:
		case NO_ACCESS_POINTS:
		case SCANNING:
		case IDLE:
		case CONNECTION_FAILED:
		case OPEN_EWALK_CONNECTED:
		case DISCONNECTED:
			setNextState(InactiveState.NON_EWALK_CONNECTED);
			break;

		default:
			break;
		}
	}

	/**
	 * OPEN_EWALK_CONNECTED also allows itself, so each call re-notifies with the access point just
	 * stored.
	 */
	private void dispatchOpenEwalkConnected() {
		switch (mState) {

		case WLAN_ENABLED:
		case CMCC_AUTO_CONNECTED:
		case INITIALIZATION:
		case CONNECTING:
		case NO_ACCESS_POINTS:
		case SCANNING:
		case NON_EWALK_CONNECTED:
		case IDLE:
		case CONNECTION_FAILED:
		case OPEN_EWALK_CONNECTED:
		case DISCONNECTED:
			setNextState(InactiveState.OPEN_EWALK_CONNECTED);
			break;

		default:
			break;
		}
	}

	/**
	 * Unlike the connection events, this is allowed from WLAN_DISABLED and WLAN_UNKNOW; it is
	 * refused from WLAN_ENABLING itself, WLAN_FAILED and STOP.
	 */
	private void dispatchWifiEnabling() {
		switch (mState) {

		case WLAN_ENABLED:
		case WLAN_DISABLED:
		case CMCC_AUTO_CONNECTED:
		case WLAN_UNKNOW:
		case INITIALIZATION:
		case CONNECTING:
		case NO_ACCESS_POINTS:
		case SCANNING:
		case NON_EWALK_CONNECTED:
		case IDLE:
		case CONNECTION_FAILED:
		case OPEN_EWALK_CONNECTED:
		case DISCONNECTED:
			setNextState(InactiveState.WLAN_ENABLING);
			break;

		default:
			break;
		}
	}

	/**
	 * Reached from every state except WLAN_DISABLED, WLAN_FAILED and STOP.
	 */
	private void dispatchWifiDisabled() {

		switch (mState) {

		case WLAN_ENABLED:
		case WLAN_ENABLING:
		case CMCC_AUTO_CONNECTED:
		case WLAN_UNKNOW:
		case INITIALIZATION:
		case CONNECTING:
		case NO_ACCESS_POINTS:
		case SCANNING:
		case NON_EWALK_CONNECTED:
		case IDLE:
		case CONNECTION_FAILED:
		case OPEN_EWALK_CONNECTED:
		case DISCONNECTED:
			setNextState(InactiveState.WLAN_DISABLED);
			break;

		default:
			break;
		}
	}
}
