/*
 * A lazily created shared instance starts KeyChain's install intent from any context, and a device
 * without that screen only logs the failure.
 */
package com.zentezo.g3wlan.client.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;

/**
 * Opens the platform's credential storage screen, where the user unlocks it or installs
 * certificates.
 */
public class CredentialUtils {

	private static final LogUtils logger = LogUtils.getLogger(CredentialUtils.class.getSimpleName());

	private static CredentialUtils mInstance;

	/**
	 * Synchronized, so racing first calls still end up sharing one instance.
	 */
	public static synchronized CredentialUtils getInstance() {
		if (mInstance == null) {
			mInstance = new CredentialUtils();
		}
		return mInstance;
	}

	public void unlock(Context context) {
		Intent intent = KeyChain.createInstallIntent();
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			logger.e("no credential storage screen", e);
		}
	}
}
