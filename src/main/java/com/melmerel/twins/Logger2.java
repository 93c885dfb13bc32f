/*
 * Static logging front end in which only error and errorMessage reach android.util.Log. Trace,
 * warn, info, debug and verbose discard their arguments.
 */
package com.melmerel.twins;

import android.util.Log;

public class Logger2 {

	public static void trace(String tag, String message) {
		// no-op
	}

	public static void warn(String tag, String message, Throwable t) {
		// no-op
	}

	public static void info(String tag, String message) {
		// no-op
	}

	/**
	 * Passing the throwable makes Log.e print its stack trace.
	 */
	public static void error(String tag, String message, Throwable t) {
		// always allowed
		Log.e(tag, message, t);
	}

	public static void debug(String tag, String message) {
		// no-op
	}
	
	public static void verbose(String tag, String message) {
		// no-op
	}

	public static void errorMessage(String tag, String message) {
		// always allowed
		Log.e(tag, message);
	}

}
