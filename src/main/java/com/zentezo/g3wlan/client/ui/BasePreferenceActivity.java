/*
 * Base class for preference screens. It provides the app context, a DialogManager and the
 * WifiManager, tracks whether the screen is visible or destroyed, and finishes itself on the
 * destroy_service broadcast. While resumed and logged in, it listens for login-state changes. On
 * RECOVER_FAILED it shows the online-protect failure dialog. When that dialog is closed or
 * cancelled, MainActivity is notified if the user is still logged in.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zentezo.g3wlan.client.ui.component.DialogManager;
import com.zentezo.g3wlan.client.ui.component.OnlineProtectDialog;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.wifimanager.EwalkStateIntefaces;
import com.zentezo.g3wlan.client.wifimanager.EwalkStater;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater;
import com.umeng.analytics.MobclickAgent;

public class BasePreferenceActivity extends PreferenceActivity {
	protected static final int REQUEST_CODE = 1;
	protected Context mContext;
	protected DialogManager mDialogManager;
	protected WifiManager mWifiManager;
	/**
	 * Set by subclasses. It is dismissed in onDestroy and, on SDK levels below 16, shown again in
	 * onResume.
	 */
	protected AlertDialog mLastAlertDlg;
	private static int CurrSDKLevel = Build.VERSION.SDK_INT;
	LogUtils logger = LogUtils.getLogger(BasePreferenceActivity.class
			.getSimpleName());
	private EwalkStateIntefaces.ActiveStateListener mActiveStateListener;

	protected boolean isHide = false;
	protected boolean isFinished = false; // 被销毁
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context, not the activity, so dialogs are built with this instead.
		mContext = this.getApplicationContext();
		mDialogManager = new DialogManager(this);
		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zentezo.g3wlan.client.action.destroy_service");
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		isHide = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		isHide = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// On SDK levels below 16, any dialog still showing is dismissed and shown again on resume.
		if (CurrSDKLevel < 16) {
			resetAlertDlg(mDialogManager.getAlertDialog());
			resetAlertDlg(mDialogManager.getProgressDialog());
			resetAlertDlg(mLastAlertDlg);
		}
		// Added on resume and removed on pause, so the failure dialog only appears while the
		// screen is in the foreground.
		addActiveStateListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		removeActiveStateListener();
	}

	/**
	 * Does nothing for a null dialog or one not showing.
	 */
	private void resetAlertDlg(AlertDialog alertDlg) {
		if (alertDlg != null && alertDlg.isShowing()) {
			alertDlg.dismiss();
			alertDlg.show();
		}
	}

	@Override
	protected void onDestroy() {
		mDialogManager.dismissAlertDialog();
		mDialogManager.disMissSimpleProgressDialog();
		if (mLastAlertDlg != null && mLastAlertDlg.isShowing()) {
			mLastAlertDlg.dismiss();
		}
		unregisterReceiver(mReceiver);
		isFinished = true;
		super.onDestroy();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zentezo.g3wlan.client.action.destroy_service".equals(action)) {
				// The isFinishing check keeps a repeated broadcast from calling finish again.
				if (!BasePreferenceActivity.this.isFinishing()) {
					BasePreferenceActivity.this.finish();
				}
			}
		}
	};

	private void showKeepAliveFailedDialog() {
		if (!isFinishing()) {
			OnlineProtectDialog.showOnlineProtecFailedDialog(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setStaterFlag();
							dialog.dismiss();
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							setStaterFlag();
						}
					});
		}
	}

	protected void setStaterFlag() {
		// Checks login state at the moment the dialog is closed, not when it was shown.
		if (EwalkStater.getStater().isLogined()) {
			MainActivity.notifyOnlineProtectedFailed();
		}
	}

	private void addActiveStateListener() {
		// A listener is created only if the user is logged in at resume time.
		if (EwalkStater.getStater().isLogined()) {
			mActiveStateListener = new EwalkStateIntefaces.ActiveStateListener() {
				@Override
				public void onNewActiveState(LoginedStater.LoginedState newState) {
					if (newState == LoginedStater.LoginedState.RECOVER_FAILED) {
						showKeepAliveFailedDialog();
					}
				}
			};
			LoginedStater.getStater().addListener(mActiveStateListener);
		}
	}

	private void removeActiveStateListener() {
		LoginedStater.getStater().removeListener(mActiveStateListener);
	}
}
