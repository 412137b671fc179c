/*
 * A lazily created singleton state machine that tracks the progress of an auto-authenticated CMCC
 * connection, starting in CONNECTED. Wifi state, found/not-found reports, per-AP network states,
 * AP-less network states and the exit methods all end in setNextState. setNextState records the
 * new state and notifies every registered listener. Most inputs pass through private dispatch
 * guards, which ignore the event while the state is WIFI_DIABLED or already equals the target, so
 * repeated events do not notify again. Wifi-disabled, SCANNING on wifi enable and the four exit
 * methods skip the guards and always notify.
 */
package com.zentezo.g3wlan.client.wifimanager;

import android.annotation.SuppressLint;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zentezo.g3wlan.client.util.LogUtils;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class CmccAutoStater {
	public static enum CmccAutoState {
		WIFI_DIABLED, SCANNING, CMCC_AUTO_NOT_FOUND, CONNECTING, CONNECTED, CONNECT_FEILED, DISCONNECTED, NON_CMCC_AUTO_CONNECTION, START_EXIT, EXIT_STATER, EXIT_FROM_NON_EWALK, EXIT_FROM_DISCONNECTED,
	};

	private static CmccAutoStater cmccAutoStater = null;
	public static final LogUtils logger = LogUtils.getLogger(CmccAutoStater.class.getSimpleName());
	private CmccAutoState currentState;
	private Set<EwalkStateIntefaces.CmccAutoStateListener> mListeners;

	private CmccAutoStater() {
		currentState = CmccAutoState.CONNECTED;
		mListeners = new HashSet<EwalkStateIntefaces.CmccAutoStateListener>();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; release clears it, so
	 * the next call builds a fresh one with no listeners.
	 */
	public static synchronized CmccAutoStater getStater() {
		if (cmccAutoStater == null) {
			cmccAutoStater = new CmccAutoStater();
		}
		return cmccAutoStater;

	}

	public static void release() {
		if(null != CmccAutoStater.cmccAutoStater)
			CmccAutoStater.cmccAutoStater = null;
	}

	public void addListener(EwalkStateIntefaces.CmccAutoStateListener listener) {
		if (listener != null) {
			// A new listener receives the current state immediately, before it is registered; the
			// set ignores duplicate registrations.
			listener.onNewCmccAutoState(currentState);
			mListeners.add(listener);
		}
	}

	public void removeLisener(EwalkStateIntefaces.CmccAutoStateListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}

	public CmccAutoState getCurrentState() {
		return currentState;
	}

	public void exitStater() {
		setNextState(CmccAutoState.EXIT_STATER);
	}


	public void exitFromDisconnect() {
		setNextState(CmccAutoState.EXIT_FROM_DISCONNECTED);
	}

	public void exitFromNonEwalk() {
		setNextState(CmccAutoState.EXIT_FROM_NON_EWALK);
	}
	
	public void startExit() {
		setNextState(CmccAutoState.START_EXIT);
	}

	/**
	 * Enabling wifi sets SCANNING with no guard. Apart from the exit methods, this is the only way
	 * out of WIFI_DIABLED, because every dispatch guard ignores that state.
	 */
	public void onNewWifiState(int state) {
		switch (state) {
		case WifiManager.WIFI_STATE_DISABLED:
		case WifiManager.WIFI_STATE_UNKNOWN:
			dispatchWifiDisabled();
			break;

		case WifiManager.WIFI_STATE_ENABLED: // scanning
			setNextState(CmccAutoState.SCANNING);
			break;

		default:
			break;
		}
	}

	/**
	 * A found report (true) changes nothing.
	 */
	public void onCmccAutoFoundState(boolean found) {
		if (!found) {
			dispatchCmccAutoNotFound();
		}
	}

	private void dispatchCmccAutoNotFound() {
		switch (currentState) {
		case WIFI_DIABLED:
			break;
		default:
			setNextState(CmccAutoState.CMCC_AUTO_NOT_FOUND);
			break;
		}

	}

	public void onNetworkState(AccessPoint ap) {
		if (null == ap) {
			return;
		}
		NetworkInfo.DetailedState state = ap.getState();
		if (state == null) {
			return;
		}

		// OBTAINING_IPADDR, CONNECTING and DISCONNECTED count only for CMCC_AUTO networks. FAILED,
		// SUSPENDED and BLOCKED count for any network, and CONNECTED on a non-CMCC_AUTO network
		// becomes NON_CMCC_AUTO_CONNECTION.
		switch (state) {
		case SCANNING:
			break;

		case DISCONNECTING:
			break;

		case OBTAINING_IPADDR:
			if (ap.netType == AccessPoint.APnetType.CMCC_AUTO) {
				dispatchConnecting();
			}
			break;

		case DISCONNECTED:
			if (ap.netType == AccessPoint.APnetType.CMCC_AUTO) {
				dispatchDisconnected();
			}
			break;

		case FAILED:
			dispatchConnectFeiled();
			break;

		case AUTHENTICATING:
			break;

		case CONNECTING:
			if (ap.netType == AccessPoint.APnetType.CMCC_AUTO) {
				dispatchConnecting();
			}
			break;

		case CONNECTED:
			if (ap.netType == AccessPoint.APnetType.CMCC_AUTO) {
				dispatchConnected();
			} else {
				dispatchNonEwalkConnected();
			}
			break;

		case SUSPENDED:
			dispatchConnectFeiled();
			break;

		case BLOCKED:
			dispatchConnectFeiled();
			break;

		default:
			break;
		}
	}

	private void dispatchNonEwalkConnected() {
		switch (currentState) {
		case WIFI_DIABLED:
		case NON_CMCC_AUTO_CONNECTION:
			break;

		default:
			setNextState(CmccAutoState.NON_CMCC_AUTO_CONNECTION);
			break;
		}

	}

	/**
	 * Handles states that are not tied to an access point: IDLE and DISCONNECTED go to the
	 * disconnected path, and SCANNING goes to the scanning path.
	 */
	public void onNonApNetworkState(NetworkInfo.DetailedState state) {
		switch (state) {
		case IDLE:
		case DISCONNECTED: {
			dispatchDisconnected();
		}
			break;
		case SCANNING:
			dispatchScanning();
			break;
		default:
			break;
		}
	}

	private void dispatchScanning() {
		// Scanning does not overwrite CONNECTED.
		switch (currentState) {
		case WIFI_DIABLED:
		case CONNECTED:
		case SCANNING:
			break;

		default:
			setNextState(CmccAutoState.SCANNING);
			break;
		}
	}

	private void dispatchDisconnected() {
		switch (currentState) {
		// A disconnect does not overwrite CMCC_AUTO_NOT_FOUND.
		case WIFI_DIABLED:
		case DISCONNECTED:
		case CMCC_AUTO_NOT_FOUND:
			break;

		default:
			setNextState(CmccAutoState.DISCONNECTED);
			break;
		}
	}

	private void dispatchConnectFeiled() {
		switch (currentState) {
		case WIFI_DIABLED:
		case CONNECT_FEILED:
			break;

		default:
			setNextState(CmccAutoState.CONNECT_FEILED);
			break;
		}
	}

	private void dispatchConnecting() {
		switch (currentState) {
		case WIFI_DIABLED:
		case CONNECTING:
			break;
		default:
			setNextState(CmccAutoState.CONNECTING);
			break;
		}
	}

	private void dispatchConnected() {
		switch (currentState) {
		case WIFI_DIABLED:
		case CONNECTED:
			break;

		default:
			setNextState(CmccAutoState.CONNECTED);
			break;
		}
	}

	/**
	 * Listeners are called in HashSet order, which is unspecified; they must not add or remove
	 * listeners during the callback, because the set is being iterated.
	 */
	private void setNextState(CmccAutoState state) {
		currentState = state;
		if (mListeners.size() > 0) {
			for (EwalkStateIntefaces.CmccAutoStateListener listener : mListeners) {
				listener.onNewCmccAutoState(state);
			}
		}
	}

	private void dispatchWifiDisabled() {
		setNextState(CmccAutoState.WIFI_DIABLED);
	}
}
