// Stand-in for the Google Analytics hit builders: ScreenViewBuilder builds a screen-view hit (with
// custom dimensions), EventBuilder an event hit (category, action, label, value); build() returns
// the hit's fields.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
	private HitBuilders() {
	}

	public static class ScreenViewBuilder {
		private final Map<String, String> map = new LinkedHashMap<String, String>();

		public ScreenViewBuilder() {
			map.put("type", "screenview");
		}

		/** Custom dimension index (1-based) and its value. */
		public ScreenViewBuilder setCustomDimension(int index, String value) {
			map.put("dimension" + index, value);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(map);
		}
	}

	public static class EventBuilder {
		private final Map<String, String> map = new LinkedHashMap<String, String>();

		public EventBuilder() {
			map.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			map.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			map.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			map.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(map);
		}
	}
}
