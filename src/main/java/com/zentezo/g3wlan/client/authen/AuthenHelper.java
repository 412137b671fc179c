package com.zentezo.g3wlan.client.authen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cmri.innovation.ewalklib.auth.AuthenPortal;
import cmri.innovation.ewalklib.util.AuthMessages;
import cmri.innovation.ewalklib.util.AuthPreferences;

import com.zentezo.g3wlan.client.business.MultiAccountManager;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtector;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's portal login layer over AuthenPortal. Login and logout run one at a time on a worker
 * thread; every listener call is made on the main thread. The ssid given to listeners is the net
 * type name ("CMCC-WEB" / "CMCC-EDU").
 */
public class AuthenHelper {

	private static final LogUtils logger = LogUtils.getLogger(AuthenHelper.class.getSimpleName());

	private static AuthenHelper mInstance;

	private final Context mContext;

	private final AuthenPortal mPortal;

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private final List<AuthenProcessListener> mListeners = new CopyOnWriteArrayList<AuthenProcessListener>();

	private volatile boolean mLoginRunning = false;

	private AccessPoint mLoginAp;

	public interface AuthenProcessListener {
		void onStartLogin(String ssid);

		void onStartLogout(String ssid);

		void onLoginSucceed(String ssid);

		void onLoginFailed(String result, int code, String ssid);

		void onLoginCancelling();

		void onLoginCancelled();

		void onLogoutSucceed();

		void onLogoutFailed(String result, int code);

		void onAlreadyOnline(String ssid);
	}

	public static synchronized AuthenHelper getAuthener(Context context) {
		if (mInstance == null) {
			mInstance = new AuthenHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	/** Drops the singleton; a request already running still finishes. */
	public static synchronized void free() {
		if (mInstance != null) {
			mInstance.mExecutor.shutdown();
			mInstance = null;
		}
	}

	private AuthenHelper(Context context) {
		mContext = context;
		mPortal = new AuthenPortal(context);
	}

	public void addListener(AuthenProcessListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(AuthenProcessListener listener) {
		mListeners.remove(listener);
	}

	public AccessPoint getLoginAp() {
		return mLoginAp;
	}

	/**
	 * @param retryTime tries per portal request; 0 or less keeps AuthenPortal's default
	 */
	public void requestLogin(final String user, final String pwd, AccessPoint ap,
			final boolean forceFlag, int retryTime) {
		mLoginAp = ap;
		final String netType = ap.netType.toString();
		if (retryTime > 0) {
			mPortal.setRetryTime(retryTime);
		}
		// A cancel of an earlier login must not cancel this one.
		mPortal.clearCancel();
		mLoginRunning = true;
		onMain(new Runnable() {
			@Override
			public void run() {
				for (AuthenProcessListener l : mListeners) {
					l.onStartLogin(netType);
				}
			}
		});
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final int code = mPortal.login(user, pwd, netType, forceFlag);
				mLoginRunning = false;
				logger.d("login result : " + code);
				// Persists what login staged (logout URL, description, selected net type).
				AuthPreferences.commit();
				final boolean online = code == AuthenPortal.RESULT_CODE_AUTH_SUCCEED
						|| code == AuthenPortal.RESULT_CODE_ALREADY_ONLINE;
				final String message = (online || code == AuthenPortal.RESULT_CODE_LOGIN_CANCELLED) ? null
						: AuthMessages.getLoginErrorMessage(code, mContext);
				if (online) {
					MultiAccountManager.setLastLoginedAccount(mContext, user);
					MultiAccountManager.setLastLoginPwd(mContext, pwd);
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (AuthenProcessListener l : mListeners) {
							if (code == AuthenPortal.RESULT_CODE_AUTH_SUCCEED) {
								l.onLoginSucceed(netType);
							} else if (code == AuthenPortal.RESULT_CODE_ALREADY_ONLINE) {
								l.onAlreadyOnline(netType);
							} else if (code == AuthenPortal.RESULT_CODE_LOGIN_CANCELLED) {
								l.onLoginCancelled();
							} else {
								l.onLoginFailed(message, code, netType);
							}
						}
						if (online) {
							// After the listeners, so the logged-in state is set; the protector
							// makes its Handler here, on the main thread.
							LoginParams params = new LoginParams();
							params.userName = user;
							params.password = pwd;
							params.loginSsid = netType;
							params.forceFlag = forceFlag;
							OnlineProtector.getInstance().enableIfNeed(mContext, params);
						}
					}
				});
			}
		});
	}

	/** Cancels a running login; its end is reported by onLoginCancelled or its real result. */
	public void cancelLogin() {
		if (mLoginRunning) {
			mPortal.cancelLogin();
			onMain(new Runnable() {
				@Override
				public void run() {
					for (AuthenProcessListener l : mListeners) {
						l.onLoginCancelling();
					}
				}
			});
		}
	}

	/**
	 * @param reason 0 from the user, -1 before an update install
	 */
	public void requestLogout(int reason, final String netType) {
		logger.d("logout, reason : " + reason);
		onMain(new Runnable() {
			@Override
			public void run() {
				for (AuthenProcessListener l : mListeners) {
					l.onStartLogout(netType);
				}
			}
		});
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final int code = mPortal.logout();
				logger.d("logout result : " + code);
				AuthPreferences.commit();
				final String message = code == AuthenPortal.RESULT_CODE_AUTH_SUCCEED ? null
						: AuthMessages.getLogoutErrorMessage(code, mContext);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (AuthenProcessListener l : mListeners) {
							if (message == null) {
								l.onLogoutSucceed();
							} else {
								l.onLogoutFailed(message, code);
							}
						}
					}
				});
			}
		});
	}

	private void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mMainHandler.post(r);
		}
	}
}
