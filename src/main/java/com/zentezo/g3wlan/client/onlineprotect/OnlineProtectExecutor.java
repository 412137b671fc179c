/*
 * Runs a periodic keep-alive check: while protection is on, it asks AuthenPortal whether the
 * device is online and, if not, logs in again with the stored LoginParams. start sets the static
 * isProtected flag and schedules a Timer that ticks once a minute. Each tick does one of three
 * things: it reports TIME_OUT after mDuration ticks, it skips when protection is off or a check is
 * running, or it runs a check. Checks can also be requested on a new thread through
 * submitActiveProtectTask, and both paths go through doOnceProtectSync. Each state change is
 * stored in mState and posted through the Handler to the listener.
 */
package com.zentezo.g3wlan.client.onlineprotect;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

import cmri.innovation.ewalklib.auth.AuthenPortal;

import com.zentezo.g3wlan.client.authen.LoginParams;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class OnlineProtectExecutor{

	private static final LogUtils logger = LogUtils
			.getLogger(OnlineProtectExecutor.class.getSimpleName());
	
	public static enum OnLineProtectState{
		PROTECTTING,
		RECOVERING,
		RECOVER_SUCCEED,
		TIME_OUT,
		PROTECT_FAILED
	}
	
	/**
	 * One minute in milliseconds, used as both the first delay and the interval, so runCount
	 * counts elapsed minutes.
	 */
	private final static long PERIOD = 1 * 60 * 1000;
	
	public static final int DURATION_DISABLED = 0;
	public static final int DURATION_30_MIN = 1;
	public static final int DURATION_60_MIN = 2;
	public static final int DURATION_90_MIN = 3;
	public static final int DURATION_120_MIN = 4;

	/**
	 * Maps the DURATION_* codes to minutes; static, so every instance shares it.
	 */
	private static SparseIntArray mDuartionMap = new SparseIntArray();
	/**
	 * Static, so stop on one executor turns protection off for every instance, including one whose
	 * timer is still ticking.
	 */
	private static boolean isProtected = false;
	private OnLineProtectState mState;
	
	public interface OnlineProtectListener{
		void onProtectStatusChanged(OnLineProtectState newState);
	}
	static {
		mDuartionMap.put(DURATION_DISABLED, 0);
		mDuartionMap.put(DURATION_30_MIN, 30);
		mDuartionMap.put(DURATION_60_MIN, 60);
		mDuartionMap.put(DURATION_90_MIN, 90);
		mDuartionMap.put(DURATION_120_MIN, 120);
	}

	/**
	 * Defaults to 60 minutes: with one tick per minute, runCount reaches 60 on the 60th tick,
	 * about an hour after start, and TIME_OUT is reported.
	 */
	private int mDuration = mDuartionMap.get(DURATION_60_MIN);// minutes
	private int runCount = 0;
	private android.content.Context mContext;
	private LoginParams mLoginParams;
	private Timer scheduledExecutor;
	private Handler mHandler;
	private OnlineProtectListener mKeepAliveListener;
	private boolean onRunningTask = false;

	OnlineProtectExecutor(android.content.Context context,
			LoginParams loginParams) {
		logger.d("new onlineProtector" + toString());
		mContext = context;
		// A Handler built without a Looper argument binds to the constructing thread's Looper, so
		// the constructor must run on a thread that has one; listener callbacks run on that
		// thread.
		mHandler = new Handler();
		this.mLoginParams = loginParams;
	}

	protected void setListener(OnlineProtectListener listener) {
		this.mKeepAliveListener = listener;
	}

	private void execte() {
		// A duration of 0 (DURATION_DISABLED) schedules no timer at all.
		if (mDuration != mDuartionMap.get(DURATION_DISABLED)) {
			logger.e("start online protect ....");
			reTime();
			// Cancelling the earlier Timer keeps a second execte call from leaving two timers
			// ticking.
			if (scheduledExecutor != null) {
				scheduledExecutor.cancel();
				logger.i("shut down last scheduled executor.");
			}
			scheduledExecutor = new Timer();
			scheduledExecutor.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					logger.i("Before excute online protect...");
					runCount++;
					try {
						// The timer is not cancelled here, so every later tick posts TIME_OUT
						// again until stop cancels it.
						if (runCount >= mDuration) {
							mState = OnLineProtectState.TIME_OUT;
							notifyOnlineProtectStatusChanged();
						} else if (!isProtected || onRunningTask) {
							//do nothing while not protected.
						} else {
							doOnceProtectSync();
						}
					} catch (Exception e) {
						// Catching here keeps an exception from ending the Timer's thread, which
						// would stop all later ticks.
						e.printStackTrace();
					}
				}
			}, PERIOD, PERIOD);
		}
	}

	protected void doOnceProtectSync() {
		// The lock is the class object, so timer checks and active requests from any instance run
		// one at a time. The flags are checked again inside the lock to skip a run if another
		// thread started a check or protection was turned off meanwhile.
		synchronized (OnlineProtectExecutor.class) {
			if (isProtected && !onRunningTask) {
				doOnceProtect();
			}
		}
	}

	private void doOnceProtect() {
		// Set before the network calls and cleared in finally, so a thrown exception cannot leave
		// the flag set and block every later check.
		onRunningTask = true;
		try {
		AuthenPortal portal = new AuthenPortal(mContext);
		logger.e("check connectivity...");
		boolean onLine = portal.isOnline();
		// Checked again after isOnline, since stop may have run during that network call.
		if (!isProtected) {
			logger.e("Online protect task return because it is disabled.");
		} else {
			// Recovery runs only when offline and login params exist; an online result posts no
			// state at all.
			if (!onLine && mLoginParams != null) {
				logger.e("recovering...");
				mState = OnLineProtectState.RECOVERING;
				notifyOnlineProtectStatusChanged();
				int result = portal.login(mLoginParams.userName,
						mLoginParams.password, mLoginParams.loginSsid, mLoginParams.forceFlag);
				logger.e("result:" + result);
				// Success and already online count as recovered; any other result ends in
				// PROTECT_FAILED.
				switch (result) {
				case AuthenPortal.RESULT_CODE_ALREADY_ONLINE:
				case AuthenPortal.RESULT_CODE_AUTH_SUCCEED:
					mState = OnLineProtectState.RECOVER_SUCCEED;
					notifyOnlineProtectStatusChanged();
					break;
				default:
					mState = OnLineProtectState.PROTECT_FAILED;
					notifyOnlineProtectStatusChanged();
					break;
				}
			}
		}
		} finally {
			onRunningTask = false;
		}
	}
	
	protected void start() {
		// Set before execte so the first tick already finds protection on.
		isProtected = true;
		execte();
	}
	
	protected void stop() {
		isProtected = false;
		if(scheduledExecutor != null){
			// Only the timer is cancelled; runCount and mState keep their last values.
			scheduledExecutor.cancel();
		}
	}
	
	protected void submitActiveProtectTask() {
		// A quick check without the lock; doOnceProtectSync repeats it under the lock before doing
		// any work.
		if((!onRunningTask) && isProtected)
		new Thread(new Runnable() {
			@Override
			public void run() {
				doOnceProtectSync();
			}
		}).start();
	}
	
	private void notifyOnlineProtectStatusChanged(){
		// mState is read when the runnable runs, not when it is posted, so two quick changes can
		// both deliver the later state.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mKeepAliveListener != null){
					mKeepAliveListener.onProtectStatusChanged(mState);
					logger.e("completed.");
				}
			}
		});
	}
	
	protected boolean isProtectting(){
		return isProtected;
	}

	private void reTime() {
		// Resets the elapsed minutes so each start gets a full duration.
		runCount = 0;
	}
	
	protected OnLineProtectState getCurrentState(){
		return mState;
	}
}
