// Stand-in for the Google Analytics instance: one per process (a(Context)), keeps the dispatch
// period, hands out one tracker per tracking id (a(String)) and dispatches their hits (f()).
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class c {
	private static final String TAG = "Analytics";
	private static c instance;

	private final Map<String, g> trackers = new LinkedHashMap<String, g>();
	private int dispatchPeriod;

	private c() {
	}

	public static synchronized c a(Context context) {
		if (instance == null) {
			instance = new c();
		}
		return instance;
	}

	/** Dispatch period in seconds. */
	public void a(int seconds) {
		dispatchPeriod = seconds;
	}

	public synchronized g a(String trackingId) {
		g tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new g(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	/** Logs every tracker's pending hits and clears them; returns how many were dispatched. */
	public synchronized int f() {
		int count = 0;
		for (g tracker : trackers.values()) {
			for (Map<String, String> hit : tracker.takeHits()) {
				Log.i(TAG, "dispatch " + hit);
				count++;
			}
		}
		return count;
	}
}
