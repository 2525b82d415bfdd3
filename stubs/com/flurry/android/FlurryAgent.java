// Stand-in for the Flurry analytics agent (com.flurry.android). Nothing is sent anywhere: every
// event is written to the log under the tag "FlurryAgent".
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {}

	public static void logEvent(String eventName, boolean timed) {
		Log.i(TAG, "logEvent " + eventName + (timed ? " timed" : ""));
	}

	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent " + eventName + " " + parameters + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String eventName) {
		Log.i(TAG, "endTimedEvent " + eventName);
	}
}
