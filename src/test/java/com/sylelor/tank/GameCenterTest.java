package com.sylelor.tank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zentefen.GameCenter.GameCenterActivity;
import com.zentefen.ToolBox.R;
import com.zentefen.unity.GameInstance;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest
{
	@Test
	public void gameCenterShowsPageAndUnityHearsItClose()
	{
		Activity unity = UnityHost.launch(null).get();
		GameInstance.postMessage(1073741824, 2, 0, "http://x.example/gc");
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(unity).getNextStartedActivity();
		assertEquals(GameCenterActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://x.example/gc", started.getStringExtra("gamecenter_pskey"));
		assertEquals("com.sylelor.tank.android", started.getStringExtra("gamecenter_packagename"));
		assertEquals("1.0.0", started.getStringExtra("gamecenter_clientver"));
		assertEquals(2, started.getIntExtra("gamecenter_initpage", -1));

		Activity center = Robolectric.buildActivity(GameCenterActivity.class, started).setup().get();
		WebView web = center.findViewById(R.id.webview);
		assertEquals("http://x.example/gc", shadowOf(web).getLastLoadedUrl());

		center.finish();
		shadowOf(unity).receiveResult(started, Activity.RESULT_CANCELED, null);
		List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("Unity");
		assertEquals("Socket.CloseGGCenter(bye-gamecenter)", told.get(told.size() - 1).msg);
	}
}
