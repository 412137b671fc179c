package com.zentezo.g3wlan.client.admonitor;

import android.content.Context;

import com.stonesun.mandroid.Track;
import com.zentezo.g3wlan.client.business.TagUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * The observer given to the ad SDK (Track.addMoniterObs). It reports each shown or tapped
 * recommendation to the tag server and to the ad monitor, off the calling thread.
 */
public class AdNotifyMonitor implements Observer {

	private final Context mContext;

	public AdNotifyMonitor(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (!(data instanceof Track.Event)) {
			return;
		}
		final Track.Event event = (Track.Event) data;
		new Thread() {
			@Override
			public void run() {
				if (event.type == Track.Event.EXPOSE) {
					TagUtil.tagadonexpose(mContext);
					TagUtil.postTagOnexposeData(mContext);
					com.cmcc.mandroid.Track.onExpose(event.url);
				} else if (event.type == Track.Event.CLICK) {
					TagUtil.tagadonclick(mContext);
					TagUtil.postTagOnclickData(mContext);
					com.cmcc.mandroid.Track.onClick(event.url);
				}
			}
		}.start();
	}
}
