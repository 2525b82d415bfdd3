package com.sylelor.ad;

import static com.sylelor.tank.UnityHost.idle;
import static com.sylelor.tank.UnityHost.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.sylelor.tank.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GSAdMediationTest
{
	private Activity unity;
	private GSAdMediation ads = GSAdMediation.getSharedInstance();

	@Before
	public void startUnity()
	{
		unity = UnityHost.start();
		ads.onDestroy();
	}

	private AdView banner(int size, int position)
	{
		ads.setupAdView(size, "unit" + size, false, position, "UI", "onAd");
		idle();
		ViewGroup content = (ViewGroup) unity.findViewById(android.R.id.content);
		return (AdView) content.getChildAt(content.getChildCount() - 1);
	}

	/** The handle in Unity's last onAd message. */
	private static int handle()
	{
		List<String> lines = told("Unity", 1);
		String last = lines.get(lines.size() - 1);
		return Integer.parseInt(last.substring("UI.onAd(".length(), last.length() - 1));
	}

	private void show(int handle, boolean show)
	{
		ads.showAd(handle, show);
		idle();
	}

	@Test
	public void bannerIsAddedHiddenShownHiddenPausedResumedAndDestroyed()
	{
		ads.addTestDevice("DEV1");
		AdView view = banner(1, GSAdMediation.AD_POSITION_HCENTER_TOP);
		int handle = handle();
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
		assertTrue(told("AdView", 1).contains("loaded unit1 with AdRequest(test devices [DEV1])"));
		show(handle, true);
		assertEquals(View.VISIBLE, view.getVisibility());
		show(handle, false);
		assertEquals(View.GONE, view.getVisibility());

		AdView other = banner(2, 1);
		ads.onPause();
		ads.onResume();
		idle();
		assertTrue(told("AdView", 1).containsAll(List.of("paused unit1", "paused unit2", "resumed unit1", "resumed unit2")));
		ads.onDestroy();
		show(handle, true);
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, view.getChildCount());
		assertEquals(0, other.getChildCount());
	}

	@Test
	public void interstitialTellsLoadedShowsAndReloadsOnClose()
	{
		ads.setupAdView(0, "inter", true, 0, "UI", "onAd");
		idle();
		int handle = handle();
		show(handle, true);
		String h = "(" + handle + ")";
		assertEquals(List.of("UI.onAdLoaded" + h, "UI.onAd" + h, "UI.onAdLoaded" + h, "UI.onAdClosed" + h), told("Unity", 4));
		assertEquals(List.of("loaded inter with AdRequest(test devices [])", "shown inter",
				"loaded inter with AdRequest(test devices [])"), told("InterstitialAd", 3));
	}

	@Test
	public void sizesMapToAdSizes()
	{
		int[][] sizes = { {2, 468, 60}, {3, 728, 90}, {4, 300, 250}, {5, -1, 50}, {7, 320, 50} };
		for (int[] size : sizes) {
			ViewGroup.LayoutParams lp = banner(size[0], 5).getChildAt(0).getLayoutParams();
			assertEquals(size[1], lp.width);
			assertEquals(size[2], lp.height);
		}
	}

	@Test
	public void showRequestBeforeLoadShowsOnLoad()
	{
		AdView view = banner(1, 1);
		view.getAdListener().onAdFailedToLoad(2);
		show(handle(), true);
		assertEquals(View.GONE, view.getVisibility());
		view.getAdListener().onAdLoaded();
		assertEquals(View.VISIBLE, view.getVisibility());
	}
}
