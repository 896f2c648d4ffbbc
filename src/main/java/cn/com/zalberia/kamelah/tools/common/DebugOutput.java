/*
 * Sends messages to the log at debug level through one shared instance, under the tag KameLah or a
 * tag the caller gives.
 */
package cn.com.zalberia.kamelah.tools.common;

import android.util.Log;

/**
 * Writes the app's debug messages to the log.
 */
public class DebugOutput {
	private static final String TAG = "KameLah";
	private static final DebugOutput instance = new DebugOutput();

	public static DebugOutput getInstance() {
		return instance;
	}

	public void output(String message) {
		Log.d(TAG, message);
	}

	public void output(String tag, String message) {
		Log.d(tag, message);
	}
}
