/*
 * Stores the online-protect on/off switch in preferences under pref_key_online_protect and tells
 * registered listeners each time it is set. One lazily created instance holds the listener set, so
 * each listener added through getInstance receives every later setOnlineProtect call, even when
 * the value did not change.
 */
package com.zentezo.g3wlan.client.onlineprotect;

import android.content.Context;

import com.zentezo.g3wlan.client.util.PreferencesUtils;

import java.util.HashSet;
import java.util.Iterator;

public class OnlineProtectSetting {

	private static OnlineProtectSetting mSingleton = null;

	/**
	 * A HashSet, so adding the same listener twice keeps one entry and it is notified only once.
	 */
	private HashSet<OnlineProtectSttingChangedListener> mListeners = new HashSet<OnlineProtectSttingChangedListener>();

	public static OnlineProtectSetting getInstance() {
		if (mSingleton == null) {
			mSingleton = new OnlineProtectSetting();
		}
		return mSingleton;
	}

	private OnlineProtectSetting() {
	}

	public void setOnlineProtect(Context ctx, boolean on) {
		PreferencesUtils.setPreference(ctx, "pref_key_online_protect", on);
		// Listeners are told after the write, so a listener that reads the preference sees the new
		// value.
		notifyListener(on);
	}

	public boolean getOnlineProtectEnable(Context ctx) {
		// Returns false when the preference has never been set.
		return PreferencesUtils.getPreferenceBoolean(ctx, "pref_key_online_protect", false);
	}

	private void notifyListener(boolean enbale) {
		if (!mListeners.isEmpty()) {
			for (Iterator<OnlineProtectSttingChangedListener> iterator = mListeners.iterator(); iterator.hasNext();) {
				OnlineProtectSttingChangedListener listener = iterator.next();
				if (listener != null) {
					listener.onSettingChanged(enbale);
				}
			}
		}
	}

	/**
	 * Returns false for null or for a listener that is already registered.
	 */
	public boolean addListener(OnlineProtectSttingChangedListener listener) {
		boolean added = false;
		if (listener != null) {
			added = mListeners.add(listener);
		}
		return added;
	}

	public boolean removeListener(OnlineProtectSttingChangedListener listener) {
		boolean removed = false;
		if (listener != null) {
			removed = mListeners.remove(listener);
		}
		return removed;
	}

	public interface OnlineProtectSttingChangedListener {
		void onSettingChanged(boolean enabled);
	}
}
