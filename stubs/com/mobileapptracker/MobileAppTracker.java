// Stand-in for the MobileAppTracker SDK (com.mobileapptracker). Nothing is measured or sent: every
// call is written to the log under the tag "MobileAppTracker" (the conversion key is left out).
// getInstance returns null until init has been called.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class MobileAppTracker {
	private static final String TAG = "MobileAppTracker";

	private static volatile MobileAppTracker sInstance;

	private MobileAppTracker() {}

	public static synchronized void init(Context context, String advertiserId, String conversionKey) {
		Log.i(TAG, "init advertiser " + advertiserId + " for " + context.getPackageName());
		if (sInstance == null) {
			sInstance = new MobileAppTracker();
		}
	}

	public static MobileAppTracker getInstance() {
		return sInstance;
	}

	public void setReferralSources(Activity activity) {
		Log.i(TAG, "setReferralSources, calling package " + activity.getCallingPackage());
	}

	public void setAllowDuplicates(boolean allow) {
		Log.i(TAG, "setAllowDuplicates " + allow);
	}

	public void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public void setExistingUser(boolean existing) {
		Log.i(TAG, "setExistingUser " + existing);
	}

	public void measureSession() {
		Log.i(TAG, "measureSession");
	}

	public void setGoogleAdvertisingId(String adId, boolean limitAdTracking) {
		Log.i(TAG, "setGoogleAdvertisingId " + adId + " limitAdTracking " + limitAdTracking);
	}
}
