// Stand-in for the Google Analytics tracker: keeps its two flags and the screen name, and holds
// each sent hit (the screen name and tracking id added) in memory until the instance dispatches.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private boolean flagA;
	private boolean flagB;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void a(boolean enabled) {
		flagA = enabled;
	}

	public void b(boolean enabled) {
		flagB = enabled;
	}

	/** Screen name sent with every later hit. */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>(params);
		hit.put("trackingId", trackingId);
		if (screenName != null) {
			hit.put("screen", screenName);
		}
		hits.add(hit);
	}

	/** Hits sent and not yet dispatched, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}

	synchronized List<Map<String, String>> takeHits() {
		List<Map<String, String>> taken = new ArrayList<Map<String, String>>(hits);
		hits.clear();
		return taken;
	}

	public boolean getFlagA() {
		return flagA;
	}

	public boolean getFlagB() {
		return flagB;
	}

	public String getScreenName() {
		return screenName;
	}
}
