package com.sylelor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.sylelor.tank.MainActivity;
import com.sylelor.tank.UnityMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GSAdMediationTest
{
	private Activity unity;
	private GSAdMediation ads = GSAdMediation.getSharedInstance();

	@Before
	public void startUnity()
	{
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		unity = Robolectric.buildActivity(UnityMainActivity.class, intent).setup().get();
		ads.onDestroy();
		ShadowLog.clear();
	}

	static List<String> told(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	private AdView banner(int size, int position)
	{
		ads.setupAdView(size, "unit" + size, false, position, "UI", "onAd");
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) unity.findViewById(android.R.id.content);
		return (AdView) content.getChildAt(content.getChildCount() - 1);
	}

	private int handle()
	{
		List<String> lines = told("Unity");
		String last = lines.get(lines.size() - 1);
		return Integer.parseInt(last.substring("UI.onAd(".length(), last.length() - 1));
	}

	@Test
	public void bannerIsAddedHiddenShownHiddenPausedResumedAndDestroyed()
	{
		ads.addTestDevice("DEV1");
		AdView view = banner(1, GSAdMediation.AD_POSITION_HCENTER_TOP);
		int handle = handle();
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
		assertTrue(told("AdView").contains("loaded unit1 with AdRequest(test devices [DEV1])"));

		ads.showAd(handle, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		ads.showAd(handle, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view.getVisibility());

		AdView other = banner(2, 1);
		ads.onPause();
		ads.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> log = told("AdView");
		assertTrue(log.contains("paused unit1") && log.contains("paused unit2"));
		assertTrue(log.contains("resumed unit1") && log.contains("resumed unit2"));

		ads.onDestroy();
		ads.showAd(handle, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, view.getChildCount());
		assertEquals(0, other.getChildCount());
	}

	@Test
	public void interstitialTellsLoadedShowsAndReloadsOnClose()
	{
		ads.setupAdView(0, "inter", true, 0, "UI", "onAd");
		shadowOf(Looper.getMainLooper()).idle();
		int handle = handle();
		assertEquals("UI.onAdLoaded(" + handle + ")", told("Unity").get(0));

		ads.showAd(handle, true);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> log = told("Unity");
		assertEquals("UI.onAdLoaded(" + handle + ")", log.get(log.size() - 2));
		assertEquals("UI.onAdClosed(" + handle + ")", log.get(log.size() - 1));
		assertTrue(told("InterstitialAd").contains("shown inter"));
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
		ads.showAd(handle(), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view.getVisibility());
		view.getAdListener().onAdLoaded();
		assertEquals(View.VISIBLE, view.getVisibility());
	}
}
