/*
 * Stores named string values with the time each last changed, in insertion order, and flags
 * entries changed since markAllSaved. Serialized "value,date" strings come in through parseAndPut,
 * which overwrites on any difference, or parseAndMerge, which keeps the later-dated value;
 * toProperties then exports the flagged "user." entries. Lookups scan the list linearly, and
 * putEntry and mergeEntry keep keys unique.
 */
package com.melmerel.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Keeps user properties as values with the date of their last change, and tracks which of them
 * changed since they were last marked as saved. Serialized values have the form
 * "value,yyyy-MM-dd HH:mm:ss".
 */
public class UserProperties {

	/**
	 * Every new entry starts flagged as changed, so entries loaded from storage are exported until
	 * markAllSaved clears them.
	 */
	public class Entry {

		private String key;
		private String value;
		private Date date;
		private boolean changed;

		public Entry(String key, String value, Date date) {
			this.key = key;
			this.value = value;
			this.date = date;
			this.changed = true;
		}

		public String getKey() {
			return key;
		}

		public void setValue(String value) {
			this.value = value;
			this.changed = true;
		}

		public void setDate(Date date) {
			this.date = date;
			this.changed = true;
		}

		public String getValue() {
			return value;
		}

		public Date getDate() {
			return date;
		}

		public boolean isChanged() {
			return changed;
		}

		public void clearChanged() {
			this.changed = false;
		}

		public String serialize() {
			// Writes the form parseAndPut reads back; an empty value gives a string starting with
			// a comma.
			return value + "," + DATE_FORMAT.format(date);
		}

	}

	/**
	 * Returns defaultValue when the key is absent or not an integer, e.g. "42" gives 42 and "4x"
	 * gives defaultValue.
	 */
	public int getInt(String name, int defaultValue) {
		String value = getValue(name);
		try {
			if (value != null)
				return Integer.parseInt(value);
			else
				return defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static final Logger LOG = Logger.getLogger(UserProperties.class.getSimpleName());

	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private List<Entry> entries = new ArrayList<Entry>();

	public Entry getEntry(int index) {
		return entries.get(index);
	}

	public void clear() {
		entries.clear();
	}

	public void parseAndPut(final String key, final String value) {
		StringTokenizer st = new StringTokenizer(value, ",");
		// an empty value, as serialize() writes it, leaves the date as the only token
		if (st.countTokens() == 2 || (st.countTokens() == 1 && value.startsWith(","))) {
			// Example: "5,<date>" gives two tokens and value "5"; ",<date>" gives one token,
			// because empty tokens are skipped, and value ""; a value with its own comma gives
			// three tokens and is only logged.
			String truePropertyValue = (st.countTokens() == 1 ? "" : st.nextToken());
			String dateString = st.nextToken();
			try {
				Date propertyDate = DATE_FORMAT.parse(dateString);
				// Passes overwriteAlways false, so an equal stored value keeps its old date.
				putEntry(key, truePropertyValue, propertyDate, false);
			} catch (ParseException e) {
				LOG.warning("UserProperties unable to parse '" + key + "=" + value
						+ "' - invalid date format");
			}
		} else
			LOG.warning("UserProperties unable to parse '" + key + "=" + value + "'");
	}

	public void mergeEntry(final String key, String value, Date date) {
		Entry entry = findEntry(key);
		if (entry == null) {
			entries.add(new Entry(key, value, date));
			LOG.config("merge added UserProperty " + key + " " + value);
		} else {
			// When values differ the entry is flagged changed even if the incoming date is older,
			// so the local value is sent again; equal values clear the flag whatever the dates.
			if (!entry.getValue().equals(value)) {
				// Only a strictly later date replaces the stored value; an equal date keeps it.
				if (date.after(entry.getDate())) {
					entry.setValue(value);
					entry.setDate(date);
					LOG.config("merge newer UserProperty " + key + " " + value);
				} else
					LOG.config("merge older UserProperty " + key + " " + value);
				entry.changed = true;
			} else {
				LOG.config("merge unchanged UserProperty " + key + " " + value);
				entry.changed = false;
			}
		}
	}

	public void putEntry(String key, String value, Date date, boolean overwriteAlways) {
		Entry entry = findEntry(key);
		if (entry == null) {
			entries.add(new Entry(key, value, date));
			LOG.config("added UserProperty " + key + " " + value);
		} else {
			if (overwriteAlways) {
				entry.setValue(value);
				entry.setDate(date);
				LOG.config("forced UserProperty " + key + " " + value);
			} else {
				// Without overwriteAlways, an equal value leaves both the date and the changed
				// flag untouched.
				if (!entry.getValue().equals(value)) {
					entry.setValue(value);
					entry.setDate(date);
					LOG.config("updated UserProperty " + key + " " + value);
				} else
					LOG.config("unchanged UserProperty " + key + " " + value);
			}
		}
	}

	public boolean hasEntry(String key) {
		return findEntry(key) != null;
	}

	public int size() {
		return entries.size();
	}

	public void removeEntry(String key) {
		// Removes every entry with the key, through the iterator so removal during the loop does
		// not throw ConcurrentModificationException.
		Iterator<Entry> it = entries.iterator();
		while (it.hasNext()) {
			Entry entry = it.next();
			if (entry.getKey().equals(key)) {
				LOG.config("removed UserProperty " + key + " ");
				it.remove();
			}
		}
	}

	public void parseAndMerge(final String key, final String value) {
		StringTokenizer st = new StringTokenizer(value, ",");
		// Unlike parseAndPut, exactly two tokens are required, so a serialized empty value is
		// logged as unparsable rather than merged.
		if (st.countTokens() == 2) {
			String truePropertyValue = st.nextToken();
			String dateString = st.nextToken();
			try {
				Date propertyDate = DATE_FORMAT.parse(dateString);
				mergeEntry(key, truePropertyValue, propertyDate);
			} catch (ParseException e) {
				LOG.warning("UserProperties unable to parse '" + key + "=" + value
						+ "' - invalid date format");
			}
		} else
			LOG.warning("UserProperties unable to parse '" + key + "=" + value + "'");
	}

	public Entry findEntry(String key) {
		for (Entry entry : entries) {
			if (entry.getKey().equals(key))
				return entry;
		}
		return null;
	}

	public void markAllSaved() {
		for (int i = 0; i < entries.size(); ++i) {
			entries.get(i).clearChanged();
		}
	}

	public String getValue(String key) {
		for (Entry entry : entries) {
			if (entry.getKey().equals(key))
				return entry.getValue();
		}
		return null;
	}

	/**
	 * Builds a fresh Properties each call; dates are dropped, so only plain values go out.
	 */
	public Properties toProperties() {
		Properties p = new Properties();
		for (int i = 0; i < entries.size(); ++i) {
			Entry entry = entries.get(i);
			// only put modified user properties
			if (entry.isChanged() && entry.getKey().startsWith("user.")) {
				p.setProperty(entry.getKey(), entry.getValue());
			}
		}
		return p;
	}

}
