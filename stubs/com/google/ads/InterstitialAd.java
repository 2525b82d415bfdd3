// Stand-in for the old AdMob SDK's interstitial (com.google.ads). loadAd loads at once on the
// calling thread and calls onReceiveAd; show() on a loaded ad uses it up and calls onPresentScreen
// then onDismissScreen without showing anything.
package com.google.ads;

import android.app.Activity;
import android.util.Log;

public class InterstitialAd implements Ad {
	private static final String TAG = "InterstitialAd";

	private final String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Activity activity, String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	@Override
	public boolean isReady() {
		return mLoaded;
	}

	@Override
	public void loadAd(AdRequest request) {
		mLoaded = true;
		Log.i(TAG, "loaded " + mAdUnitId);
		if (mAdListener != null) {
			mAdListener.onReceiveAd(this);
		}
	}

	/** Loads finish inside loadAd, so there is never one to stop. */
	@Override
	public void stopLoading() {}

	public void show() {
		if (!mLoaded) {
			Log.i(TAG, "show ignored, " + mAdUnitId + " is not loaded");
			return;
		}
		mLoaded = false;
		Log.i(TAG, "shown " + mAdUnitId);
		if (mAdListener != null) {
			mAdListener.onPresentScreen(this);
			// Dismissal follows at once here; with the SDK it waits for the user.
			mAdListener.onDismissScreen(this);
		}
	}
}
