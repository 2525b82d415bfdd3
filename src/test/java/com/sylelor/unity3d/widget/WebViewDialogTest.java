package com.sylelor.unity3d.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylelor.tank.UnityHost;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest
{
	private final List<String> heard = new ArrayList<String>();
	private int answer;
	private WebViewDialog dialog;

	@Before
	public void showDialog()
	{
		// Launched first; the dialog below is built on UnityPlayer.currentActivity.
		UnityHost.launch(null);
		dialog = new WebViewDialog(UnityPlayer.currentActivity);
		dialog.setWebViewClientListener(new WebViewDialog.WebViewClientListener() {
			public void onHandleJavaScript(String name, String body) { heard.add(name + ":" + body); }
			// Each test sets answer to choose what the listener returns for a link.
			public int shouldOverrideUrlLoading(String url) { return answer; }
			public void onPageStarted(String url) { }
			public void onPageFinished(String url) { }
			public void onProgressChanged(int progress) { }
		});
		// Back presses go into the same list as page calls, so tests can tell whether a press
		// reached this listener.
		dialog.setBackKeyListener(() -> heard.add("back"));
		dialog.show();
	}

	@Test
	public void loadsPlacesAndPassesThePageScript() throws Exception
	{
		dialog.loadUrl("http://example.test/a");
		assertEquals("http://example.test/a", shadowOf(dialog.mWebView).getLastLoadedUrl());
		dialog.loadContent("<p>hi</p>");
		assertEquals("<p>hi</p>", shadowOf(dialog.mWebView).getLastLoadDataWithBaseURL().data);

		dialog.setLayoutRect(10, 20, 300, 200);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		// Checked as one string so a failure shows all five values together.
		assertEquals("10 20 300 200 " + (Gravity.TOP | Gravity.LEFT), p.x + " " + p.y + " " + p.width + " " + p.height + " " + p.gravity);

		dialog.addJavaScriptInterface("Tank");
		Object js = shadowOf(dialog.mWebView).getJavascriptInterface("Tank");
		// The method is called by reflection, by the name the page uses, because the interface
		// object's class is not known here.
		js.getClass().getMethod("runOnAndroidJavaScript", String.class).invoke(js, "buy(1)");
		assertEquals("[Tank:buy(1)]", heard.toString());
	}

	@Test
	public void listenerDecidesLinks()
	{
		// Only an answer of 1 makes the client take over the link; 0 and 2 both leave it to the
		// web view.
		WebViewClient client = shadowOf(dialog.mWebView).getWebViewClient();
		answer = 0;
		assertFalse(client.shouldOverrideUrlLoading(dialog.mWebView, "http://example.test/b"));
		answer = 1;
		assertTrue(client.shouldOverrideUrlLoading(dialog.mWebView, "http://example.test/b"));
		answer = 2;
		assertFalse(client.shouldOverrideUrlLoading(dialog.mWebView, "http://example.test/b"));
	}

	private WebViewPopupLayout openWindow()
	{
		final List<Message> sent = new ArrayList<Message>();
		// This handler only collects messages, so the test can count that the window result was
		// sent back exactly once.
		Handler target = new Handler(Looper.getMainLooper(), m -> sent.add(m));
		WebView.WebViewTransport transport = dialog.mWebView.new WebViewTransport();
		// Returning true accepts the new window; the message carries the transport the dialog must
		// fill in.
		assertTrue(shadowOf(dialog.mWebView).getWebChromeClient().onCreateWindow(dialog.mWebView, false, true, Message.obtain(target, 1, transport)));
		// The result message is sent through the main looper, so it only arrives after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sent.size());
		WebViewPopupLayout popup = dialog.mWebViewPopupLayout;
		// The popup's own web view goes back through the transport, so the new window's page loads
		// inside the popup.
		assertSame(popup.mWebView, transport.getWebView());
		assertSame(dialog.mContentView, popup.getParent());
		return popup;
	}

	@Test
	public void newWindowOpensPopupThatCloseOrBackRemoves()
	{
		WebViewPopupLayout popup = openWindow();
		popup.mCloseImageView.performClick();
		assertNull(popup.getParent());

		popup = openWindow();
		// The first back press closes the open popup and goes no further; only the second reaches
		// the back listener.
		dialog.onBackPressed();
		assertNull(popup.getParent());
		assertTrue(heard.isEmpty());
		dialog.onBackPressed();
		assertEquals("[back]", heard.toString());
	}

	@Test
	public void pauseHidesResumeShowsDismissBlanks()
	{
		// Pausing hides the dialog and pauses the web view; resuming reverses both.
		dialog.onApplicationPause(true);
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(dialog.mWebView).wasOnPauseCalled());
		dialog.onApplicationPause(false);
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog.mWebView).wasOnResumeCalled());

		openWindow();
		// Dismissing drops the popup and loads about:blank into the main web view.
		dialog.dismiss();
		assertFalse(dialog.isShowing());
		assertNull(dialog.mWebViewPopupLayout);
		assertEquals("about:blank", shadowOf(dialog.mWebView).getLastLoadedUrl());
	}
}
