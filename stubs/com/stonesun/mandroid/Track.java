// Stand-in for the Stonesun ad SDK's Track: keeps the ad monitor observers and tells them of the
// placeholder ads that Track4Recommend shows and of taps on them. It collects and sends nothing.
package com.stonesun.mandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class Track {
	private static final List<Observer> sObservers = new ArrayList<Observer>();

	/** What the observers get as update(null, event). */
	public static class Event {
		public static final int EXPOSE = 1;
		public static final int CLICK = 2;

		/** EXPOSE or CLICK. */
		public final int type;
		/** The ad's monitor URL. */
		public final String url;

		public Event(int type, String url) {
			this.type = type;
			this.url = url;
		}
	}

	public static void init(Context context) {
	}

	public static synchronized void addMoniterObs(Observer observer) {
		if (!sObservers.contains(observer)) {
			sObservers.add(observer);
		}
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/** Forgets the observers. */
	public static synchronized void onAppDestroy() {
		sObservers.clear();
	}

	/** Stand-in plumbing for Track4Recommend: tells every observer of an event. */
	public static void notifyMoniterObs(Event event) {
		List<Observer> observers;
		synchronized (Track.class) {
			observers = new ArrayList<Observer>(sObservers);
		}
		for (Observer observer : observers) {
			observer.update(null, event);
		}
	}
}
