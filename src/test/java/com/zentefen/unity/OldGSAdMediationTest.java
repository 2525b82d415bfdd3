package com.zentefen.unity;

import static com.sylelor.tank.UnityHost.idle;
import static com.sylelor.tank.UnityHost.told;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.AdView;
import com.sylelor.tank.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OldGSAdMediationTest
{
	@Test
	public void bannerAndInterstitialThroughTheOlderSdk()
	{
		Activity unity = UnityHost.start();
		GSAdMediation ads = GSAdMediation.getSharedInstance();
		ads.setupAdView(4, "old", false, 3, "UI", "onAd");
		idle();
		ViewGroup content = (ViewGroup) unity.findViewById(android.R.id.content);
		// The new banner is the last child added to the content view.
		AdView view = (AdView) content.getChildAt(content.getChildCount() - 1);
		// The handle reported to Unity is the view's hashCode, and showAd takes that same number.
		assertEquals(List.of("UI.onAd(" + view.hashCode() + ")"), told("Unity", 1));
		// A banner starts hidden until showAd asks for it.
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
		assertEquals(250, view.getChildAt(0).getLayoutParams().height);
		ads.showAd(view.hashCode(), true);
		idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		ads.showAd(view.hashCode(), false);
		idle();
		assertEquals(View.GONE, view.getVisibility());

		ads.setupAdView(1, "oldinter", true, 0, "UI", "onAd");
		idle();
		String handle = told("Unity", 2).get(1);
		// The message reads "UI.onAd(<handle>)". substring(8, length - 1) strips the 8 characters
		// of "UI.onAd(" and the closing ")".
		ads.showAd(Integer.parseInt(handle.substring(8, handle.length() - 1)), true);
		idle();
		// Showing the interstitial loads the next one right away.
		assertEquals(List.of("loaded oldinter", "shown oldinter", "loaded oldinter"), told("InterstitialAd", 3));

		ads.onDestroy();
		// After onDestroy, showAd no longer shows the banner, and its children are gone.
		ads.showAd(view.hashCode(), true);
		idle();
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, view.getChildCount());
	}
}
