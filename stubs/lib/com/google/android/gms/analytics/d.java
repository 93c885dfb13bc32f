// Stand-in for the Google Analytics hit builders: d_2 builds a screen-view hit (with custom
// dimensions), a_2 an event hit (category, action, label, value); a() returns the hit's fields.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class d {
	private d() {
	}

	public static class d_2 {
		private final Map<String, String> map = new LinkedHashMap<String, String>();

		public d_2() {
			map.put("type", "screenview");
		}

		/** Custom dimension index (1-based) and its value. */
		public d_2 a(int index, String value) {
			map.put("dimension" + index, value);
			return this;
		}

		public Map<String, String> a() {
			return new LinkedHashMap<String, String>(map);
		}
	}

	public static class a_2 {
		private final Map<String, String> map = new LinkedHashMap<String, String>();

		public a_2() {
			map.put("type", "event");
		}

		public a_2 a(String category) {
			map.put("category", category);
			return this;
		}

		public a_2 b(String action) {
			map.put("action", action);
			return this;
		}

		public a_2 c(String label) {
			map.put("label", label);
			return this;
		}

		public a_2 a(long value) {
			map.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> a() {
			return new LinkedHashMap<String, String>(map);
		}
	}
}
