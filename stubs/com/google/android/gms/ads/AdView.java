// Stand-in for the Google Mobile Ads banner (com.google.android.gms.ads). It shows a grey
// placeholder with the text "Ad" at its size, and loadAd loads at once on the calling thread and
// calls the listener's onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private static final String TAG = "AdView";

	private String mAdUnitId;
	private AdSize mAdSize;
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.mWidth < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (adSize.mWidth * density);
		TextView text = new TextView(getContext());
		text.setText("Ad");
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		// A second size replaces the first here; the SDK throws IllegalStateException instead.
		removeAllViews();
		addView(text, new FrameLayout.LayoutParams(width, (int) (adSize.mHeight * density)));
	}

	public AdListener getAdListener() {
		return mAdListener;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mAdUnitId == null || mAdSize == null) {
			throw new IllegalStateException("The ad unit id and ad size must be set before loadAd");
		}
		Log.i(TAG, "loaded " + mAdUnitId + " with " + request);
		if (mAdListener != null) {
			// Every load succeeds here; the SDK may call onAdFailedToLoad.
			mAdListener.onAdLoaded();
		}
	}

	/** Nothing refreshes in the background here, so pause and resume only log. */
	public void pause() {
		Log.i(TAG, "paused " + mAdUnitId);
	}

	public void resume() {
		Log.i(TAG, "resumed " + mAdUnitId);
	}

	public void destroy() {
		mAdListener = null;
		removeAllViews();
	}
}
