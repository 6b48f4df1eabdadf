/*
 * Sends error messages to the Android error log; debug calls write nothing.
 */
package com.renvivex.commons.utils;

import android.util.Log;

public final class ConsoleLog {

	// Debug output is disabled
	public static void debug(String tag, String message){
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}
}
