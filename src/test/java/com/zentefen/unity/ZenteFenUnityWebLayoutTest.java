package com.zentefen.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.sylelor.tank.UnityHost;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZenteFenUnityWebLayoutTest
{
	private Activity unity;
	private ZenteFenUnityWebLayout layout;
	private WebView web;

	@Before
	public void addToUnityView()
	{
		UnityHost.launch(null);
		unity = UnityPlayer.currentActivity;
		layout = new ZenteFenUnityWebLayout(unity);
		// -1 is MATCH_PARENT for both width and height.
		unity.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
		web = (WebView) layout.findViewById(R.id.zentefen_unity_web_layout_webview);
	}

	private int[] frame()
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
		// The order is the left, top, right and bottom margins, then width and height.
		return new int[] { lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin, lp.width, lp.height };
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadsPlacesShowsAndHides()
	{
		layout.loadURL("http://example.test/a.html");
		assertEquals("http://example.test/a.html", shadowOf(web).getLastLoadedUrl());
		layout.loadContent("<p>hi</p>");
		assertEquals("<p>hi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

		layout.setWebViewMargins(1, 2, 3, 4);
		assertEquals("[1, 2, 3, 4, -1, -1]", java.util.Arrays.toString(frame()));
		layout.setWebViewFrames(10, 20, 300, 200);
		// Frames set left, top, width and height but keep the right and bottom margins (3 and 4)
		// from before.
		assertEquals("[10, 20, 3, 4, 300, 200]", java.util.Arrays.toString(frame()));

		layout.setIsVisible(View.VISIBLE);
		assertTrue(layout.isShown());
		layout.setIsVisible(View.GONE);
		assertFalse(layout.isShown());
	}

	@Test
	public void updateWebViewLoadsOnceUnlessAskedAgain()
	{
		layout.updateWebView("http://example.test/1", false, true, 5, 6, 7, 8);
		// updateWebView posts its work to the main looper, so nothing changes until the looper
		// idles.
		idle();
		assertEquals("http://example.test/1", shadowOf(web).getLastLoadedUrl());
		assertEquals("[5, 6, 7, 8, -1, -1]", java.util.Arrays.toString(frame()));
		assertTrue(layout.isShown());

		// Once a URL is loaded, a new one is not loaded unless the first flag is true. The second
		// flag sets whether the layout is visible.
		layout.updateWebView("http://example.test/2", false, false, 5, 6, 7, 8);
		idle();
		assertEquals("http://example.test/1", shadowOf(web).getLastLoadedUrl());
		assertFalse(layout.isShown());

		layout.updateWebView("http://example.test/2", true, false, 0, 0, 0, 0);
		idle();
		assertEquals("http://example.test/2", shadowOf(web).getLastLoadedUrl());
		assertEquals("[0, 0, 0, 0, -1, -1]", java.util.Arrays.toString(frame()));
	}

	@Test
	public void linksOpenDialogsTellUnityOrOpenABrowser()
	{
		WebViewClient client = shadowOf(web).getWebViewClient();
		// After the comma comes the percent-encoded message, which is shown decoded.
		assertTrue(client.shouldOverrideUrlLoading(web, "alert://,Hello%20there"));
		assertEquals("Hello there", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		assertTrue(client.shouldOverrideUrlLoading(web, "confirm://,Sure%3F,done()"));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure?", shadowOf(confirm).getMessage());
		// The positive button runs the third field as "javascript:" plus that text.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:done()", shadowOf(web).getLastLoadedUrl());

		assertTrue(client.shouldOverrideUrlLoading(web, "update://,score=3"));
		ShadowLog.LogItem told = ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1);
		// Other schemes go to Unity whole, through UI.setWebViewEventURL.
		assertEquals("UI.setWebViewEventURL(update://,score=3)", told.msg);

		// Drain earlier starts so the null check below sees only this call.
		while (shadowOf(unity).getNextStartedActivity() != null) { }
		client.shouldOverrideUrlLoading(web, "http://example.test/b");
		// Without the browser flag, http links stay in the web view and start no activity.
		assertNull(shadowOf(unity).getNextStartedActivity());
		layout.setIsLaunchURLWithBrowser(true);
		client.shouldOverrideUrlLoading(web, "http://example.test/b");
		Intent browser = shadowOf(unity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.test/b", browser.getDataString());
	}

	@Test
	public void pageMessageIsPolledOnce() throws Exception
	{
		assertNull(layout.pollWebViewMessage());
		final Object js = shadowOf(web).getJavascriptInterface("UnityInterface");
		final Method push = js.getClass().getMethod("pushMessage", String.class);
		// getMethod finds it, but the interface object's class need not be public, so access is
		// forced.
		push.setAccessible(true);
		// The page calls in on the WebView's JavaScript thread.
		Thread page = new Thread(() -> { try { push.invoke(js, "hello"); } catch (Exception e) { } });
		page.setDaemon(true);
		page.start();
		String got = null;
		// Polls for up to 500 × 10 ms = 5 s before giving up.
		for (int i = 0; i < 500 && got == null; i++)
		{
			got = layout.pollWebViewMessage();
			Thread.sleep(10);
		}
		page.join(1000);
		assertEquals("hello", got);
		// A polled message is consumed, so a second poll gets null.
		assertNull(layout.pollWebViewMessage());
	}

	@Test
	public void linkOpenedInTheBrowserIsNotLoadedHereTooAndOneNoAppHandlesIsDropped()
	{
		layout.setIsLaunchURLWithBrowser(true);
		// Returning true keeps the web view from loading the link itself as well.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.test/b"));
		shadowOf(unity).getNextStartedActivity();
		// From here, startActivity throws when no app takes the intent. The layout must swallow
		// that, still return true and start nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchapp://x"));
		assertNull(shadowOf(unity).getNextStartedActivity());
	}
}
