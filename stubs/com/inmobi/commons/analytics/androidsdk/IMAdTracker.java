// Stand-in for the InMobi ad tracker (com.inmobi.commons.analytics.androidsdk). Nothing is sent:
// every call is written to the log under the tag "IMAdTracker".
package com.inmobi.commons.analytics.androidsdk;

import android.content.Context;
import android.util.Log;

public final class IMAdTracker {
	private static final String TAG = "IMAdTracker";
	private static final IMAdTracker INSTANCE = new IMAdTracker();

	private IMAdTracker() {}

	public static IMAdTracker getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String trackingId) {
		Log.i(TAG, "init " + trackingId + " for " + context.getPackageName());
	}

	public void reportAppDownloadGoal() {
		Log.i(TAG, "reportAppDownloadGoal");
	}
}
