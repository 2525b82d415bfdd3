package com.zentefen.unity;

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

import com.google.ads.AdView;
import com.sylelor.tank.MainActivity;
import com.sylelor.tank.UnityMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OldGSAdMediationTest
{
	private static String last(String tag)
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void bannerAndInterstitialThroughTheOlderSdk()
	{
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		Activity unity = Robolectric.buildActivity(UnityMainActivity.class, intent).setup().get();
		GSAdMediation ads = GSAdMediation.getSharedInstance();

		ads.setupAdView(4, "old", false, 3, "UI", "onAd");
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) unity.findViewById(android.R.id.content);
		AdView view = (AdView) content.getChildAt(content.getChildCount() - 1);
		assertEquals("UI.onAd(" + view.hashCode() + ")", last("Unity"));
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
		assertEquals(250, view.getChildAt(0).getLayoutParams().height);
		ads.showAd(view.hashCode(), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		ads.showAd(view.hashCode(), false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view.getVisibility());

		ads.setupAdView(1, "oldinter", true, 0, "UI", "onAd");
		shadowOf(Looper.getMainLooper()).idle();
		String told = last("Unity");
		ads.showAd(Integer.parseInt(told.substring(8, told.length() - 1)), true);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd"))
			log.add(item.msg);
		assertEquals(List.of("loaded oldinter", "shown oldinter", "loaded oldinter"), log);

		ads.onDestroy();
		ads.showAd(view.hashCode(), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, view.getChildCount());
	}
}
