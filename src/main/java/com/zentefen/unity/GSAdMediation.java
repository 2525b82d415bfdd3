package com.zentefen.unity;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Unity-facing singleton that creates AdMob banners and interstitials on the UI thread and
 * addresses each by an integer handle.
 */
public class GSAdMediation {
	
	public final static int AD_POSITION_LEFT_BOTTOM = 1;
	public final static int AD_POSITION_HCENTER_BOTTOM = 2;
	public final static int AD_POSITION_RIGHT_BOTTOM = 3;
	public final static int AD_POSITION_LEFT_VCENTER = 4;
	public final static int AD_POSITION_HCENTER_VCENTER = 5;
	public final static int AD_POSITION_RIGHT_VCENTER = 6;
	public final static int AD_POSITION_LEFT_TOP = 7;
	public final static int AD_POSITION_HCENTER_TOP = 8;
	public final static int AD_POSITION_RIGHT_TOP = 9;
	
	public final static int ADSIZE_BANNER = 1;
	public final static int ADSIZE_IAB_BANNER = 2;
	public final static int ADSIZE_IAB_LEADERBOARD = 3;
	public final static int ADSIZE_IAB_MRECT = 4;
	public final static int ADSIZE_SMART_BANNER = 5;
	
	// Singleton object.
	public static GSAdMediation getSharedInstance() {
		return Singleton.SharedInstance;
	}
	
	// Members.
	private final Hashtable<Integer, GSAd> mAds = new Hashtable<Integer, GSAd>();
	private final GSAdListener mListener = new GSAdListener();
	
	// Empty constructor.
	private GSAdMediation() {}
	
	/**
	 * Unknown size codes fall back to BANNER.
	 */
	private AdSize getAdSize(int adSize) {
		AdSize size;
		switch (adSize) {
			case ADSIZE_IAB_BANNER:
				size = AdSize.IAB_BANNER;
				break;
			case ADSIZE_IAB_LEADERBOARD:
				size = AdSize.IAB_LEADERBOARD;
				break;
			case ADSIZE_IAB_MRECT:
				size = AdSize.IAB_MRECT;
				break;
			case ADSIZE_SMART_BANNER:
				size = AdSize.SMART_BANNER;
				break;
			case ADSIZE_BANNER:
			default:
				size = AdSize.BANNER;
				break;
		}
		
		return size;
	}
	
	/**
	 * Unknown position codes give 0, with no gravity bits set.
	 */
	private int getGravity(int position) {
		int gravity;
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
				gravity = Gravity.CENTER;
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
			default:
				gravity = 0;
				break;
		}
		
		return gravity;
	}
	
	/**
	 * Setup a ad view with some parameters.
	 * @param adSize The size of the ad view.
	 * @param adUnitID The ad unit ID.
	 * @param isInterstitial To indicate whether the ad view is an interstitial (true) or a normal ad view (false).
	 * @param adPosition This is of no use when the ad view is an interstitial.
	 * @param targetObject The message will be sent to. 
	 * @param targetFunction The method callback when receiving a message.
	 */
	public void setupAdView(
			int adSize, 
			String adUnitID, 
			boolean isInterstitial, 
			int adPosition, 
			String targetObject, 
			String targetFunction) {
		// This runs later on the UI thread. The handle reaches Unity only through targetObject and
		// targetFunction, never as a return value.
		AdViewSetupRunnable setupRunnable = 
				new AdViewSetupRunnable(adSize, adUnitID, isInterstitial, adPosition, targetObject, targetFunction);
		
		// Setup the ad view on the UI thread.
		final Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(setupRunnable);
	}
	
	/**
	 * Show or hide an ad view.
	 * @param adHandle The ad handle represents the ad view.
	 * @param shouldShow Whether the ad view should be shown or not.
	 */
	public void showAd(int adHandle, boolean shouldShow) {
		AdViewShowRunnable showRunnable = new AdViewShowRunnable(adHandle, shouldShow);
		
		// Show or hide the ad view on the UI thread.
		final Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(showRunnable);
	}
	
	/**
	 * On destroy.
	 */
	public void onDestroy() {
		// Destroy all ad views.
		Collection<GSAd> adCollection = mAds.values();
		for (GSAd ad : adCollection) {
			if (ad != null) {
				ad.destroy();
			}
		}
		
		mAds.clear();
	}
	
	// Private wraper class for ad view.
	private class GSAd {
		
		private Ad mAd;
		/**
		 * Remembers a show request that arrives before the ad has loaded.
		 */
		private boolean mNeedShow;
		
		public GSAd(Ad ad) {
			mAd = ad;
			mNeedShow = false;
		}
		
		/**
		 * Acts only when a show was requested, so a banner appears only once it is both loaded and
		 * requested.
		 */
		private void show() {
			if (mNeedShow) {
				if (mAd instanceof AdView) {
					((AdView)mAd).setVisibility(View.VISIBLE);
				} else if (mAd instanceof InterstitialAd) {
					((InterstitialAd)mAd).show();
				}
			}
		}
		
		public void setShow(boolean shouldShow) {
			mNeedShow = shouldShow;
			if (mNeedShow) {
				// Interstitials are shown only here, and only if already loaded. onReceiveAd acts
				// on banner views alone, so an interstitial that finishes loading later is not
				// shown by it.
				if (mAd.isReady()) {
					show();
				}
			} else {
				if (mAd instanceof AdView) {
					((AdView)mAd).setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * Every ad has its loading stopped, but destroy is called only on banner views.
		 */
		public void destroy() {
			mAd.stopLoading();
			mNeedShow = false;
			
			if (mAd instanceof AdView) {
				final AdView view = (AdView)mAd;
				view.destroy();
			}
		}
		
	}
	
	// Private ad view listener class.
	private class GSAdListener implements AdListener {

		@Override
		public void onDismissScreen(Ad ad) {
			// Reloading after dismissal readies the interstitial for the next setShow(true).
			if (ad instanceof InterstitialAd) {
				// Only reload when the ad is dismissed.
				ad.loadAd(new AdRequest());
			}
		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode err) {
		}

		@Override
		public void onLeaveApplication(Ad ad) {
			// Not used.
		}

		@Override
		public void onPresentScreen(Ad ad) {
			// Not used.
		}

		@Override
		public void onReceiveAd(Ad ad) {
			// The lookup uses the same hashCode key that the setup runnable stored.
			if (ad instanceof AdView) {
				GSAd gsAd = 
						Singleton.SharedInstance.mAds.get(ad.hashCode());
				if (gsAd != null) {
					gsAd.show();
				}
			}
		}
		
	}

	// Runnable classes.
	private class AdViewSetupRunnable implements Runnable {
		
		private int mSize;
		private String mUnitId;
		private boolean mIsInterstitial;
		private int mPosition;
		private String mObjectName;
		private String mMethodName;
		
		public AdViewSetupRunnable(
				int adSize, 
				String adUnitID, 
				boolean isInterstitial, 
				int adPosition, 
				String targetObject, 
				String targetFunction) {
			mSize = adSize;
			mUnitId = adUnitID;
			mIsInterstitial = isInterstitial;
			mPosition = adPosition;
			mObjectName = targetObject;
			mMethodName = targetFunction;
		}

		@Override
		public void run() {
			final Activity activity = UnityPlayer.currentActivity;
			int handle = 0;
			
			Ad ad = null;
			
			// Setup a view based on the type.
			if (mIsInterstitial) {
				InterstitialAd adView = new InterstitialAd(activity, mUnitId);
				adView.setAdListener(mListener);
				
				ad = adView;
			} else {
				AdView adView = 
						new AdView(
								activity, 
								getAdSize(mSize), 
								mUnitId);
				// Banners start GONE and begin loading at once. They appear only after loading and
				// setShow(true).
				adView.setVisibility(View.GONE);
				adView.setAdListener(mListener);
				
				// The ad goes into the activity's content FrameLayout, so gravity positions it
				// within the screen content.
				final ViewGroup vg = 
						(ViewGroup)activity.findViewById(android.R.id.content);
				final FrameLayout.LayoutParams lp = 
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT, 
								FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = getGravity(mPosition);
				
				vg.addView(adView, lp);
				
				ad = adView;
			}
			
			// Request ad.
			if (ad != null) {
				GSAd gsAd = new GSAd(ad);
				
				// The handle is the ad's hashCode. It keys mAds, is sent to Unity, and may be
				// negative. Two ads with equal hash codes share one key, and the later replaces
				// the earlier.
				handle = ad.hashCode();
				mAds.put(handle, gsAd);
				
				ad.loadAd(new AdRequest());
			}
			
			// Send the message.
			if (mObjectName != null && 
					mMethodName != null && 
					mObjectName.length() > 0 && 
					mMethodName.length() > 0) {
				// The handle is sent as decimal text, and only when both names are non-empty.
				UnityPlayer.UnitySendMessage(mObjectName, mMethodName, Integer.toString(handle));
			}
		}
		
	}
	
	private class AdViewShowRunnable implements Runnable {
		
		private int mHandle;
		private boolean mIsShow;
		
		public AdViewShowRunnable(int adHandle, boolean shouldShow) {
			mHandle = adHandle;
			mIsShow = shouldShow;
		}

		@Override
		public void run() {
			// Unknown handles, including those cleared by onDestroy, are ignored.
			GSAd gsAd = mAds.get(mHandle);
			if (gsAd != null) {
				gsAd.setShow(mIsShow);
			}
		}

	}
	
	// Singleton class.
	private static class Singleton { 
		/**
		 * The JVM initializes this holder once, on the first getSharedInstance call.
		 */
		private static final GSAdMediation SharedInstance = new GSAdMediation();
	}

}
