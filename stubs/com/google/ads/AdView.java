// Stand-in for the old AdMob SDK's banner (com.google.ads). It shows a grey placeholder with the
// text "Ad" at its size, and loadAd loads at once on the calling thread and calls onReceiveAd.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
	private static final String TAG = "AdView";

	private final String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		mAdUnitId = adUnitId;
		setBackgroundColor(Color.GRAY);
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.mWidth < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (adSize.mWidth * density);
		TextView text = new TextView(activity);
		text.setText("Ad");
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		addView(text, new FrameLayout.LayoutParams(width, (int) (adSize.mHeight * density)));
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
		// Every load succeeds here; the SDK may call onFailedToReceiveAd instead.
		mLoaded = true;
		Log.i(TAG, "loaded " + mAdUnitId);
		if (mAdListener != null) {
			mAdListener.onReceiveAd(this);
		}
	}

	/** Loads finish inside loadAd, so there is never one to stop. */
	@Override
	public void stopLoading() {}

	public void destroy() {
		mLoaded = false;
		mAdListener = null;
		removeAllViews();
	}
}
