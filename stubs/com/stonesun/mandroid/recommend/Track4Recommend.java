// Stand-in for the Stonesun ad SDK's Track4Recommend: instead of fetched recommendations it puts one
// plain placeholder text into the container view and reports its exposure and taps through Track.
package com.stonesun.mandroid.recommend;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stonesun.mandroid.Track;

public class Track4Recommend {
	private static final String TAG = "stand-in-recommend";

	public static void showRecommends(Activity activity, int viewId, String slotId, int n, String gravity) {
		View container = activity.findViewById(viewId);
		if (!(container instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup) container;
		View old = group.findViewWithTag(TAG);
		if (old != null) {
			group.removeView(old);
		}
		// The ad-monitoring address of the placeholder: the replacement server (stubs/stubserver) takes its reports.
		final String url = "http://127.0.0.1:18080/admonitor/recommend/" + slotId;
		TextView placeholder = new TextView(activity);
		placeholder.setTag(TAG);
		placeholder.setText("推荐");
		if ("center".equals(gravity)) {
			placeholder.setGravity(Gravity.CENTER);
		}
		placeholder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Track.notifyMoniterObs(new Track.Event(Track.Event.CLICK, url));
			}
		});
		group.addView(placeholder);
		Track.notifyMoniterObs(new Track.Event(Track.Event.EXPOSE, url));
	}
}
