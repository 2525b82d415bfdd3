package com.sylelor.tank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.zentefen.ToolBox.R;
import com.zentefen.ToolBox.ZenteFenWebDialog;
import com.zentefen.unity.GameInstance;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebDialogTest
{
	@Before
	public void startUnity()
	{
		UnityHost.launch(null);
	}

	private static Dialog post(int arg1, String obj)
	{
		// arg1 picks the content: 0 a URL, 1 HTML; the tests below expect other values to show
		// nothing.
		GameInstance.postMessage(16777216, arg1, 0, obj);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void urlLoadsAndCrossCloses()
	{
		Dialog dialog = post(0, "http://x.example/page");
		assertTrue(dialog instanceof ZenteFenWebDialog && dialog.isShowing());
		WebView web = dialog.findViewById(R.id.zentefen_webdialog_webview);
		assertEquals("http://x.example/page", shadowOf(web).getLastLoadedUrl());

		dialog.findViewById(R.id.zentefen_webdialog_cross_imageview).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void htmlLoadsContentOtherArgShowsNothing()
	{
		Dialog dialog = post(1, "<h1>Hello</h1>");
		assertTrue(dialog.isShowing());
		WebView web = dialog.findViewById(R.id.zentefen_webdialog_webview);
		assertEquals("<h1>Hello</h1>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		dialog.dismiss();

		// The latest dialog stays the dismissed one, and the shown count stays at 1.
		post(5, "nothing");
		assertFalse(dialog.isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void linkNoAppHandlesIsDroppedWithoutAClient()
	{
		// Built directly, not through a Unity message.
		ZenteFenWebDialog dialog = new ZenteFenWebDialog(UnityPlayer.currentActivity, null);
		dialog.showWithContent("<a href=\"nosuchapp://x\">x</a>");
		WebView web = dialog.findViewById(R.id.zentefen_webdialog_webview);
		// With checkActivities on, starting an intent no activity handles throws; the link must
		// still be consumed without throwing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchapp://x"));
	}
}
