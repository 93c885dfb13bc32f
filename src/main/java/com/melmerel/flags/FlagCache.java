package com.melmerel.flags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Cache system for country flag images.
 *
 * The table of country codes is read from the resource
 * /com/melmerel/flags/countries.properties.
 *
 * Individual flag GIF images are read from the resource directory
 * /com/melmerel/flags/images/, named by the upper-case country code.
 */
public class FlagCache {
	private Properties countries;
	private Hashtable<String, Bitmap> bitmaps;

    private static FlagCache instance = null;

	/**
	 * Private constructor
	 *
	 * Reads the list of country codes from the resource "countries.properties".
	 */
	private FlagCache() {
		bitmaps = new Hashtable<String, Bitmap>();
		countries = new Properties();
		// A read failure leaves the country table empty or partly loaded, and construction still
		// succeeds.
		try {
		    InputStream in = getClass().getResourceAsStream("/com/melmerel/flags/countries.properties");
		    if (in != null) {
		    	try {
			        countries.load(in);
		    	}
		    	finally {
		    		in.close();
		    	}
		    }
		}
		catch (IOException e) {
		    // Do nothing
		}
	}

	/**
	 * Returns the shared instance of this class, creating it on first use.
	 *
	 * @return flag loader object
	 */
	public static FlagCache getInstance() {
		if (instance == null) {
			instance = new FlagCache();
		}
		return instance;
	}

	/**
	 * Retrieves a bitmap image for the given two-letter country code.
	 *
	 * Caches the flags if successfully loaded.
	 *
	 * @param natcode Two-letter country code
	 *
	 * @return Flag bitmap or null
	 */

	public Bitmap getFlag(String natcode) {
		Bitmap bm = null;

		// Null or any length other than two returns null without touching the cache or the
		// resources.
		if (natcode == null || natcode.length() != 2)
			return null;

		bm = bitmaps.get(natcode);
		if (bm == null) {
			// For example "de" loads /com/melmerel/flags/images/DE.gif.
			String resource = "/com/melmerel/flags/images/"+natcode.toUpperCase()+".gif";
			InputStream in = getClass().getResourceAsStream(resource);
			if (in != null) {
				try {
					bm = BitmapFactory.decodeStream(in);
				}
				finally {
					try {in.close();} catch (IOException ignore) {}
				}
			}
			// Only decoded bitmaps are cached, so a code with no image resource is looked up again
			// on every call.
			if (bm != null)
				bitmaps.put(natcode.toUpperCase(), bm);
		}
		return bm;
	}
}
