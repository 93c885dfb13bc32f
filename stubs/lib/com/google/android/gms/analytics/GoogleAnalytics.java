// Stand-in for the Google Analytics instance: one per process (getInstance), keeps the dispatch
// period, hands out one tracker per tracking id (newTracker) and dispatches their hits.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static final String TAG = "Analytics";
	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new LinkedHashMap<String, Tracker>();
	private int dispatchPeriod;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** Dispatch period in seconds. */
	public void setLocalDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}

	public synchronized Tracker newTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	/** Logs every tracker's pending hits and clears them; returns how many were dispatched. */
	public synchronized int dispatchLocalHits() {
		int count = 0;
		for (Tracker tracker : trackers.values()) {
			for (Map<String, String> hit : tracker.takeHits()) {
				Log.i(TAG, "dispatch " + hit);
				count++;
			}
		}
		return count;
	}
}
