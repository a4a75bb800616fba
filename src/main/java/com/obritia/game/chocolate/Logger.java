/*
 * Wraps android.util.Log so error and debug messages are written only when BuildConfig.DEBUG is
 * true.
 */
package com.obritia.game.chocolate;

import android.util.Log;

public class Logger {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	public static void e(String tag, String text) {
		if (DEBUG) {
			Log.e(tag, text);
		}
	}

	public static void d(String tag, String text) {
		if (DEBUG) {
			Log.d(tag, text);
		}
	}
}
