package com.zentezo.g3wlan.client;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.zentezo.g3wlan.client.business.TraceAccess;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class G3WlanApplication extends Application {

	private static final LogUtils logger = LogUtils.getLogger(G3WlanApplication.class.getSimpleName());

	private static G3WlanApplication mInstance;

	/** Screens and HotspotCollector that use mBMapMan; it is destroyed when none is left. */
	private static int mBmapUsers = 0;

	/** The shared map engine, made by whichever user needs it first. */
	public BMapManager mBMapMan = null;

	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// Configures the probe before its first upload.
		TraceAccess.initProb(this);
	}

	/** The running application, for code that has no Context; null before onCreate. */
	public static G3WlanApplication getInstance() {
		return mInstance;
	}

	public void executeTask(Runnable task) {
		mExecutor.execute(task);
	}

	public static synchronized void addBmapUser() {
		mBmapUsers++;
	}

	public static synchronized void reduceBmapUser() {
		if (mBmapUsers > 0) {
			mBmapUsers--;
		}
	}

	public static synchronized boolean isNoUser() {
		return mBmapUsers == 0;
	}

	/** Reports map engine network and key errors. */
	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int error) {
			logger.e("Baidu map network error : " + error);
		}

		@Override
		public void onGetPermissionState(int error) {
			logger.e("Baidu map key error : " + error);
		}
	}
}
