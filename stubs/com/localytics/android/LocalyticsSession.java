// Stand-in for the Localytics session (com.localytics.android). Nothing is recorded or uploaded:
// every call is written to the log under the tag "LocalyticsSession".
package com.localytics.android;

import android.content.Context;
import android.util.Log;

public class LocalyticsSession {
	private static final String TAG = "LocalyticsSession";

	public LocalyticsSession(Context context) {
		Log.i(TAG, "new session for " + context.getPackageName());
	}

	public void open() {
		Log.i(TAG, "open");
	}

	public void close() {
		Log.i(TAG, "close");
	}

	public void upload() {
		Log.i(TAG, "upload");
	}
}
