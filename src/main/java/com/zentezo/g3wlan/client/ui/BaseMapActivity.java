package com.zentezo.g3wlan.client.ui;

import android.os.Bundle;

import com.baidu.mapapi.MapActivity;
import com.zentezo.g3wlan.client.G3WlanApplication;

/**
 * Base of the map screens. Each screen counts as a user of the application's shared map engine
 * (G3WlanApplication.mBMapMan) from onCreate to onDestroy; the last user to leave destroys it, as
 * HotspotActivity and HotspotCollector do. Subclasses make the engine and call initMapActivity.
 */
public abstract class BaseMapActivity extends MapActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		G3WlanApplication.addBmapUser();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		G3WlanApplication.reduceBmapUser();
		if (G3WlanApplication.isNoUser()) {
			G3WlanApplication app = (G3WlanApplication) getApplication();
			if (app.mBMapMan != null) {
				app.mBMapMan.destroy();
				app.mBMapMan = null;
			}
		}
	}
}
