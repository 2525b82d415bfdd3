package com.sylelor.ad;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Bridge between Unity scripts and AdMob banners and interstitials. Every public entry point posts
 * its work to the UI thread, so mAds is only touched there.
 */
public class GSAdMediation {
	/* AdSize */
	public final static int ADSIZE_BANNER			= 1; /* 320x50, Banner for Phones and Tablets */
	public final static int ADSIZE_IAB_BANNER		= 2; /* 468x60, IAB Full-Size Banner for Tablets */
	public final static int ADSIZE_IAB_LEADERBOARD	= 3; /* 728x90, IAB Leaderboard for Tablets */
	public final static int ADSIZE_IAB_MRECT		= 4; /* 300x250,IAB Medium Rectangle of Phones and Tablets */
	/**
	 * Any size value not listed here, including 0 and 1, falls back to AdSize.BANNER in getAdSize.
	 */
	public final static int ADSIZE_SMART_BANNER		= 5;

	/* Align */
	public final static int AD_POSITION_LEFT_BOTTOM		= 1;
	/**
	 * Positions map to FrameLayout gravity in getGravity; a value outside 1 to 9 gives gravity 0.
	 */
	public final static int AD_POSITION_HCENTER_BOTTOM	= 2;
	public final static int AD_POSITION_RIGHT_BOTTOM	= 3;
	public final static int AD_POSITION_LEFT_VCENTER	= 4;
	public final static int AD_POSITION_HCENTER_VCENTER	= 5;
	public final static int AD_POSITION_RIGHT_VCENTER	= 6;
	public final static int AD_POSITION_LEFT_TOP		= 7;
	public final static int AD_POSITION_HCENTER_TOP		= 8;
	public final static int AD_POSITION_RIGHT_TOP		= 9;


	/*
	 * Singleton
	 */
	private static class Singleton {
		/**
		 * Built lazily by the JVM on first getSharedInstance call through the holder class, with
		 * no explicit locking.
		 */
		private static final GSAdMediation SharedInstance = new GSAdMediation();
	}
	public static GSAdMediation getSharedInstance() {
		return Singleton.SharedInstance;
	}

	/*
	 * [private] Members
	 */
	private final Hashtable<Integer, GSAd> mAds;

	private GSAdMediation() {
		mAds = new Hashtable<Integer, GSAd>();
	}

	/*
	 * get functions
	 */
	private AdSize getAdSize(int adId) {
		AdSize adSize = AdSize.BANNER;
		switch (adId) {
			case ADSIZE_IAB_BANNER:
				adSize = AdSize.FULL_BANNER;
				break;
			case ADSIZE_IAB_LEADERBOARD:
				adSize = AdSize.LEADERBOARD;
				break;
			case ADSIZE_IAB_MRECT:
				adSize = AdSize.MEDIUM_RECTANGLE;
				break;
			case ADSIZE_SMART_BANNER:
				adSize = AdSize.SMART_BANNER;
				break;
		}
		return adSize;
	}

	private int getGravity(int position) {
		int gravity = 0;
		switch (position) {
			case AD_POSITION_LEFT_BOTTOM:
				gravity = Gravity.LEFT | Gravity.BOTTOM;
				break;
			case AD_POSITION_HCENTER_BOTTOM:
				gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				break;
			case AD_POSITION_RIGHT_BOTTOM:
				gravity = Gravity.RIGHT | Gravity.BOTTOM;
				break;
			case AD_POSITION_LEFT_VCENTER:
				gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				break;
			case AD_POSITION_HCENTER_VCENTER:
				gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				break;
			case AD_POSITION_RIGHT_VCENTER:
				gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				break;
			case AD_POSITION_LEFT_TOP:
				gravity = Gravity.LEFT | Gravity.TOP;
				break;
			case AD_POSITION_HCENTER_TOP:
				gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				break;
			case AD_POSITION_RIGHT_TOP:
				gravity = Gravity.RIGHT | Gravity.TOP;
				break;
		}
		return gravity;
	}

	/*
	 * Interface to Unity
	 */
	public void setupAdView(int size,
							String unitId,
							boolean isInterstitial,
							int position,
							String objectName,
							String methodName) {
		// Returns before the ad exists; the handle reaches Unity later through UnitySendMessage to
		// objectName.methodName.
		UnityPlayer.currentActivity.runOnUiThread(
				new AdViewSetupRunnable(size, unitId, isInterstitial, position,
																objectName, methodName));
	}

	public void showAd(int handle, boolean showOrHide)
	{
		// A handle that is unknown or already destroyed is ignored silently.
		UnityPlayer.currentActivity.runOnUiThread(new AdViewShowRunnable(handle, showOrHide));
	}

	public void onResume()
	{
		UnityPlayer.currentActivity.runOnUiThread(new AdViewResumeRunnable());
	}

	public void onPause()
	{
		UnityPlayer.currentActivity.runOnUiThread(new AdViewPauseRunnable());
	}

	public void onDestroy()
	{
		// Destroys every registered ad and empties the map, so all earlier handles stop working.
		UnityPlayer.currentActivity.runOnUiThread(new AdViewDestroyRunnable());
	}

	/*
	 * [private] Classes
	 */
	private class AdViewSetupRunnable implements Runnable {
		private int mSize;
		private String mUnitId;
		private boolean mIsInterstitial;
		private int mPosition;
		private String mObjectName;
		private String mMethodName;

		public AdViewSetupRunnable(int size,
								   String unitId,
								   boolean isInterstitial,
								   int position,
								   String objectName,
								   String methodName) {
			mSize = size;
			mUnitId = unitId;
			mIsInterstitial = isInterstitial;
			mPosition = position;
			mObjectName = objectName;
			mMethodName = methodName;
		}

		@Override
		public void run() {
			// Create an ad
			GSAd ad = null;
			Activity activity = UnityPlayer.currentActivity;

			if (mIsInterstitial) // Interstitial
			{
				InterstitialAd interstitial = new InterstitialAd(activity);
				interstitial.setAdUnitId(mUnitId);

				ad = new GSAd(interstitial, mObjectName);
			}
			else // Banner
			{
				AdView adView = new AdView(activity);
				adView.setAdUnitId(mUnitId); // UnitId
				adView.setAdSize(getAdSize(mSize)); // AdSize
				// Banners start hidden; only setShow(true) makes them visible, once loaded.
				adView.setVisibility(View.GONE); // GSAd must NEVER be shown automatically

				// Add the ad to the view hierarchy
				ViewGroup vg = (ViewGroup)activity.findViewById(android.R.id.content);
				// WRAP_CONTENT plus gravity pins the banner to an edge or centre of the content
				// frame without resizing it.
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				fl.gravity = getGravity(mPosition);
				vg.addView(adView, fl);

				// Set ad callbacks
				ad = new GSAd(adView, mObjectName);
			}

			// Register the ad if needed
			int adHandle = 0;
			if (ad != null) {
				// The handle is the identity hash code of the GSAd. Two live ads with the same
				// hash would make put replace the older entry, which then can no longer be shown,
				// paused or destroyed.
				adHandle = ad.hashCode();
				mAds.put(adHandle, ad);
				// Registered before loading so that a show request arriving in the meantime finds
				// the ad and sets mNeedShow.
				ad.loadAd(createAdRequest()); // Load the ad with ad request

				// ad.mType is 1 for a banner and 2 for an interstitial.
				Log(Log.DEBUG, "Create a new gsad, handle = " + adHandle + ", type = " + ad.mType);
			}

			// Call to Unity if needed
			if (mObjectName != null && mMethodName != null &&
				mObjectName.length() > 0 && mMethodName.length() > 0) {
				// Unity receives the handle as a decimal string; 0 would mean no ad was created.
				UnityPlayer.UnitySendMessage(mObjectName, mMethodName, Integer.toString(adHandle));
			}
		}
	}

	private class AdViewShowRunnable implements Runnable {
		private int mHandle;
		private boolean mIsShow;

		public AdViewShowRunnable(int handle, boolean isShow) {
			mHandle = handle;
			mIsShow = isShow;
		}

		@Override
		public void run() {
			GSAd ad = mAds.get(mHandle);
			if (ad != null) {
				ad.setShow(mIsShow);
			}
		}
	}

	private class AdViewPauseRunnable implements Runnable {
		@Override
		public void run() {
			Collection<GSAd> values = mAds.values();
			for (GSAd value : values) {
				if (value != null) {
					value.pause();
				}
			}
		}
	}

	private class AdViewResumeRunnable implements Runnable {
		@Override
		public void run() {
			Collection<GSAd> values = mAds.values();
			for (GSAd value : values) {
				if (value != null) {
					value.resume();
				}
			}
		}
	}

	private class AdViewDestroyRunnable implements Runnable {
		@Override
		public void run() {
			Collection<GSAd> values = mAds.values();
			for (GSAd value : values) {
				if (value != null) {
					value.destroy();
				}
			}
			// Cleared after the loop so that iteration never runs over a map being modified.
			mAds.clear();
		}
	}

	/*
	 * [private] Debug logging
	 */
	private static final boolean DEBUG_ENABLED = false;
	private static final String TAG = "GSAdMediation";

	// Put additional log, only when debugging is enabled
	private static void Log(int severity, String message) {
		// DEBUG_ENABLED is a compile-time false, so every call returns here and nothing is logged.
		if (!DEBUG_ENABLED) {
			return;
		}
		switch (severity) {
			case Log.DEBUG:
				android.util.Log.d(TAG, message);
				break;

			case Log.INFO:
				android.util.Log.i(TAG, message);
				break;

			case Log.VERBOSE:
				android.util.Log.v(TAG, message);
				break;

			case Log.WARN:
				android.util.Log.w(TAG, message);
				break;

			case Log.ERROR:
				android.util.Log.e(TAG, message);
				break;

			default:
				break;
		}
	}


	/*
	 * [public] Helper for common admob request
	 */
	private final static ArrayList<String> TEST_DEVICES = new ArrayList<String>();

	public void addTestDevice(String device) {
		// Only requests built after this call include the device; ads already loaded keep their
		// old requests.
		synchronized (TEST_DEVICES) {
			TEST_DEVICES.add(device);
		}
	}

	/**
	 * Each call builds a fresh request from the current TEST_DEVICES list. It is also used to
	 * reload interstitials after they close.
	 */
	static AdRequest createAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();

		// Add test devices
		synchronized (TEST_DEVICES) {
			for (String device : TEST_DEVICES) {
				Log(Log.DEBUG, "Creating AdRequest with TestDevice " + device);
				builder.addTestDevice(device);
			}
		}

		// Build AdRequest with test devices
		return builder.build();
	}

	/*
	 * [static] Helper class for Unity3D call-back
	 */
	static class GSAdListener extends AdListener {

		/**
		 * Set true by onAdLoaded and false by onAdFailedToLoad. A shown interstitial is used up,
		 * so its close resets it until the reload loads.
		 */
		private boolean mIsLoaded;
		private boolean mIsOpened;
		/**
		 * Listener that was on the ad before wrapping; every callback is forwarded to it when it
		 * is not null.
		 */
		private AdListener mListener;

		public boolean isReady() {
			return mIsLoaded;
		}

		public boolean isOpened() {
			return mIsOpened;
		}

		public GSAdListener(AdListener listener) {
			mListener = listener;
			mIsLoaded = false;
			mIsOpened = false;
		}

		@Override
		public void onAdOpened() {
			Log(Log.DEBUG, "onAdOpened");

			// Update opening status
			mIsOpened = true;

			if (mListener != null) {
				mListener.onAdOpened();
			}
		}

		@Override
		public void onAdClosed() {
			Log(Log.DEBUG, "onAdClosed");

			// Update opening status
			mIsOpened = false;

			if (mListener != null) {
				mListener.onAdClosed();
			}
		}

		@Override
		public void onAdLoaded() {
			Log(Log.DEBUG, "onAdLoaded");

			// Update loading status
			mIsLoaded = true;

			if (mListener != null) {
				mListener.onAdLoaded();
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			Log(Log.DEBUG, "onAdFailedToLoad " + errorCode);

			// Update loading status
			mIsLoaded = false;

			if (mListener != null) {
				mListener.onAdFailedToLoad(errorCode);
			}
		}

		@Override
		public void onAdLeftApplication() {
			Log(Log.DEBUG, "onAdOLeftApplication");

			if (mListener != null) {
				mListener.onAdLeftApplication();
			}
		}
	}

	static class GSAd {

		private int mType;
		private InterstitialAd mInterstitialAd;
		private AdView mAdView;

		private GSAdListener mListener;
		boolean mNeedShow;

		String mUnityListener;

		public GSAd(Object obj, String unityListener) {
			// Listener back provider
			mType = 0;
			mInterstitialAd = null;
			mAdView = null;
			mUnityListener = unityListener;

			/* Setup listener */
			// AdView
			if (obj instanceof AdView) {
				mType = 1;
				mAdView = (AdView) obj;
				// Wraps the previous listener so that the ready state is tracked while existing
				// callbacks keep firing.
				mListener = new GSAdListener(mAdView.getAdListener()) {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();

						// GSAd may be show after getting loaded
						if (mNeedShow) {
							// Completes a show request that arrived before the banner had finished
							// loading.
							show(true);
						}
					}
				};
				mAdView.setAdListener(mListener);

			}

			// InterstitialAd
			else if (obj instanceof InterstitialAd) {
				mType = 2;
				mInterstitialAd = (InterstitialAd) obj;
				mListener = new GSAdListener(mInterstitialAd.getAdListener()) {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();

						// Unity object need to be updated with showability of the ad
						if (mUnityListener != null && mUnityListener.length() > 0) {
							// Lets Unity learn an interstitial can be shown; the argument is the
							// same handle that setup returned.
							UnityPlayer.UnitySendMessage(mUnityListener, "onAdLoaded",
																				String.valueOf(GSAd.this.hashCode()));
						}
					}

					@Override
					public void onAdClosed() {
						super.onAdClosed();
						super.mIsLoaded = false;

						// Ad should be auto reloaded upon closed
						loadAd(createAdRequest());

						// Unity object need to be updated with showability of the ad
						if (mUnityListener != null && mUnityListener.length() > 0) {
							UnityPlayer.UnitySendMessage(mUnityListener, "onAdClosed",
																				String.valueOf(GSAd.this.hashCode()));
						}
					}
				};
				mInterstitialAd.setAdListener(mListener);
			}

			mNeedShow = false;
		}

		/*
		 * [private]
		 */
		final void show(boolean state) {
			// Type 0, an object that is neither banner nor interstitial, does nothing here or in
			// loadAd.
			switch (mType) {
				case 1:
					Log(Log.DEBUG, "Sets AdView as visible: " + state);
					mAdView.setVisibility(state ? View.VISIBLE : View.GONE);
					break;

				case 2:
					// An interstitial cannot be hidden; show(false) leaves it as it is.
					if (state) {
						Log(Log.DEBUG, "Showing an interstitial ad");
						mInterstitialAd.show();
					}
					break;
			}
		}

		public void loadAd(AdRequest request) {
			switch (mType) {
				case 1:
					mAdView.loadAd(request);
					break;

				case 2:
					mInterstitialAd.loadAd(request);
					break;
			}
		}

		public void setShow(boolean show) {
			Log(Log.DEBUG, "Setting gsad " + hashCode() + " showing = " + show);

			mNeedShow = show;

			// Remarks: configured ad cannot be shown now since it may has not been loaded yet! It will be
			// shown in case of load in the listener
			if (mNeedShow) {
				// When the ad is not loaded yet, the request stays pending in mNeedShow until
				// onAdLoaded.
				if (mListener.isReady()) {
					show(true);
				}
			} else {
				show(false);
			}
		}

		public void pause() {
			// Only banners support pause, resume and destroy; interstitials are skipped.
			if (mAdView != null) {
				mAdView.pause();
			}
		}

		public void resume() {
			if (mAdView != null) {
				mAdView.resume();
			}
		}

		public void destroy() {
			// Reset the ad
			mNeedShow = false;

			// Destroy the ad
			if (mAdView != null) {
				mAdView.destroy();
			}
		}
	}
}
