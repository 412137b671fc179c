/*
 * Singleton that decides when the online-protect executor runs and turns its state reports into
 * calls on LoginedStater. Protection starts from enableIfNeed when the stored preference is on. It
 * also starts from the setting listener when the switch is turned on while EwalkStater reports
 * logged in and LoginedStater is LOGINED and not exited; turning the switch off stops it. Each
 * start stops the previous executor and builds a new one from the current context and login
 * params, so setContext and setLoginParams take effect only on the next start.
 */
package com.zentezo.g3wlan.client.onlineprotect;

import android.content.Context;

import com.zentezo.g3wlan.client.authen.LoginParams;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtectExecutor.OnLineProtectState;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtectExecutor.OnlineProtectListener;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtectSetting.OnlineProtectSttingChangedListener;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.wifimanager.EwalkStater;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater.LoginedState;

public class OnlineProtector {

	private static OnlineProtector mSingleton;
	private static final LogUtils logger = LogUtils.getLogger(OnlineProtector.class.getSimpleName());
	/**
	 * Static; cleared on every start and set only by setDialogShowed.
	 */
	public static boolean isDialogBeShowed = false;
	
	private OnlineProtectExecutor mOnlineProtector;
	private android.content.Context mContext;
	private LoginParams mLoginParams;
	private boolean isEnabled = false;
	private OnlineProtectSetting mOnlineProtectSetting = OnlineProtectSetting.getInstance();
	private OnlineProtectSttingChangedListener mSettingListener = new OnlineProtectSttingChangedListener() {
		@Override
		public void onSettingChanged(boolean enabled) {
			if (enabled) {
				if (EwalkStater.getStater().isLogined()) {
					LoginedStater stater = LoginedStater.getStater();
					if (!stater.isExit()) {
						LoginedState current = stater.getCurrentState();
						if (current == LoginedState.LOGINED) {
							startOnlineProtect();
						}
					}
				}
			} else {
				logger.e(" onlineProtectSetting disabled");
				stopOnlineProtect();
			}
		}
	};

	public static OnlineProtector getInstance() {
		if (mSingleton == null) {
			mSingleton = new OnlineProtector();
		}
		return mSingleton;
	}

	private OnlineProtector() {
		// Registered once when the singleton is created and never removed, so it receives every
		// later setting change.
		mOnlineProtectSetting.addListener(mSettingListener);
	}

	public void setContext(android.content.Context context) {
		this.mContext = context;
	}

	public void setLoginParams(LoginParams loginParms) {
		this.mLoginParams = loginParms;
	}

	public void enableIfNeed(android.content.Context context, LoginParams loginParams) {
		this.mContext = context;
		this.mLoginParams = loginParams;
		// The preference is read with the context assigned just above, so that assignment must
		// come first.
		if (needOnlineProtect()) {
			startOnlineProtect();
		} else{
			isEnabled = false;
		}
	}


	public static void setDialogShowed(){
		isDialogBeShowed = true;
	}
	
	public void stopOnlineProtect() {
		logger.e("stop Online Protect");
		isEnabled = false;
		// Stopping only clears flags and cancels the timer; the executor object is kept until the
		// next start replaces it.
		if (mOnlineProtector != null)
			mOnlineProtector.stop();
	}

	private void startOnlineProtect() {
		// Stopping first clears the shared static isProtected and cancels the old timer before the
		// new executor starts.
		stopOnlineProtect();
		isDialogBeShowed = false;
		logger.e("start Online Protect");
		isEnabled = true;
		mOnlineProtector = new OnlineProtectExecutor(mContext, mLoginParams);
		mOnlineProtector.setListener(new OnlineProtectListener() {
			@Override
			public void onProtectStatusChanged(OnLineProtectState newState) {
				logger.e("Online protect status changed : " + newState);
				// When EwalkStater is not logged in, no branch runs, so even TIME_OUT does not
				// stop the executor.
				if (EwalkStater.getStater().isLogined()) {
					LoginedStater stater0 = LoginedStater.getStater();
					switch (newState) {
					case PROTECTTING:
						break;
					case PROTECT_FAILED:
						logger.e("protect failed!");
						// Stopped before LoginedStater is told, so no further check runs after a
						// failed recovery.
						stopOnlineProtect();
						stater0.onRecoverFailed();
						break;
					case RECOVERING:
						stater0.onRecovering();
						break;
					case RECOVER_SUCCEED:
						stater0.onConnectivityActive();
						break;
					case TIME_OUT:
						isEnabled = false;
						stopOnlineProtect();
						break;
					}
				}
			}
		});
		mOnlineProtector.start();
	}

	private boolean needOnlineProtect(){
		// Uses the same key and default as OnlineProtectSetting.getOnlineProtectEnable.
		return PreferencesUtils.getPreferenceBoolean(mContext, "pref_key_online_protect", false);
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public void doOnceActiveProtect(){
		logger.e("Do once active protect.");
		// Does nothing until a start has happened; the executor also skips the request if a check
		// is running or protection is off.
		if(isEnabled && mOnlineProtector != null)
			mOnlineProtector.submitActiveProtectTask();
	}
}
