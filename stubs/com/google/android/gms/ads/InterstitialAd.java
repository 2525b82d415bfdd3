// Stand-in for the Google Mobile Ads interstitial (com.google.android.gms.ads). loadAd loads at once
// on the calling thread and calls onAdLoaded; show() on a loaded ad uses it up and calls onAdOpened
// then onAdClosed without showing anything.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
	private static final String TAG = "InterstitialAd";

	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public AdListener getAdListener() {
		return mAdListener;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mAdUnitId == null) {
			throw new IllegalStateException("The ad unit id must be set before loadAd");
		}
		mLoaded = true;
		Log.i(TAG, "loaded " + mAdUnitId + " with " + request);
		if (mAdListener != null) {
			mAdListener.onAdLoaded();
		}
	}

	public void show() {
		if (!mLoaded) {
			Log.i(TAG, "show ignored, " + mAdUnitId + " is not loaded");
			return;
		}
		mLoaded = false;
		Log.i(TAG, "shown " + mAdUnitId);
		if (mAdListener != null) {
			mAdListener.onAdOpened();
			// Closing follows at once here; with the SDK it waits for the user.
			mAdListener.onAdClosed();
		}
	}
}
