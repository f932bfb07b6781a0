/*
 * Thin wrappers over android.util.Log that tag every message with "MLFBase", at info, debug,
 * warning or error level, so the app's logs can be filtered by one tag.
 */
package de.rennemex.mlfbase.utility;

import android.util.Log;

public class Logger {
	private static final String TAG = "MLFBase";

	public static void Log(String message) {
		Log.i(TAG, message);
	}

	public static void LogDebug(String message) {
		Log.d(TAG, message);
	}

	public static void LogWarning(String message) {
		Log.w(TAG, message);
	}

	public static void LogError(String message) {
		Log.e(TAG, message);
	}
}
