package com.zentefen.ToolBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import twitter.TwitterStandIn;
import twitter4j.conf.ConfigurationContext;

@RunWith(RobolectricTestRunner.class)
public class ZenteFenTwitterHelperTest
{
	private static final String CALLBACK = "com.sylelor.tank.android://twitter";
	private static final String POSTED = "Your tweet was posted.";
	private static final String FAILED = "Your tweet could not be posted.";

	private static TwitterStandIn sTwitter;

	/**
	 * Starts the Twitter stand-in for the app's consumer key where twitter4j's configuration
	 * (src/test/resources/twitter4j.properties) points.
	 */
	public static TwitterStandIn startTwitter() throws IOException
	{
		URL address = new URL(ConfigurationContext.getInstance().getOAuthRequestTokenURL());
		// Fails unless twitter4j points at the loopback address, so these tests never reach the
		// real service.
		assertEquals("127.0.0.1", address.getHost());
		// Listens on the port taken from the configured URL, where twitter4j will connect.
		return new TwitterStandIn("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET", address.getPort());
	}

	/** Idles the main looper until done holds; background tasks and twitter4j's threads run meanwhile. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		// Up to 1000 × 10 ms ≈ 10 s; the sleeps let other threads progress, and idling runs what
		// they posted to the main looper.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Waits for the Twitter dialog after before and returns its web view. */
	public static WebView awaitTwitterDialog(Dialog before) throws InterruptedException
	{
		// Waits for a dialog newer than before; pass null when none was shown yet.
		idleUntil(() -> ShadowDialog.getLatestDialog() != before);
		WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.zentefen_webdialog_webview);
		// The query is stripped so only the authorization address is compared, not the token it
		// carries.
		assertEquals(ConfigurationContext.getInstance().getOAuthAuthorizationURL(), shadowOf(web).getLastLoadedUrl().replaceAll("\\?.*", ""));
		return web;
	}

	/** Does what the user's tap on the page's "allow" or "deny" link does: returns where it redirects. */
	public static String choose(WebView web, String link) throws IOException
	{
		URL page = new URL(shadowOf(web).getLastLoadedUrl());
		String html;
		try (InputStream in = page.openStream())
		{
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The link is found by its id in the page HTML; if it is missing, group throws.
		Matcher m = Pattern.compile("id=\"" + link + "\" href=\"([^\"]*)\"").matcher(html);
		m.find();
		HttpURLConnection tap = (HttpURLConnection) new URL(page, m.group(1)).openConnection();
		// The redirect is not followed, so its Location, the callback the web view would be sent
		// to, can be returned.
		tap.setInstanceFollowRedirects(false);
		assertEquals(302, tap.getResponseCode());
		return tap.getHeaderField("Location");
	}

	@BeforeClass
	public static void start() throws IOException
	{
		sTwitter = startTwitter();
	}

	@AfterClass
	public static void stop()
	{
		sTwitter.stop();
	}

	private static String awaitAlert(int shownBefore) throws InterruptedException
	{
		idleUntil(() -> ShadowDialog.getShownDialogs().size() > shownBefore);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		return shadowOf((AlertDialog) shown.get(shown.size() - 1)).getMessage().toString();
	}

	private static ZenteFenTwitterHelper helper()
	{
		ZenteFenTwitterHelper helper = new ZenteFenTwitterHelper();
		helper.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		return helper;
	}

	@Test
	public void tweetWithoutSessionAsksForAuthorizationFirst() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ZenteFenTwitterHelper helper = helper();
		// The server is shared by every test in the class, so earlier posts are cleared first.
		sTwitter.posted().clear();
		helper.tweet(activity, CALLBACK, "first tweet");
		WebView web = awaitTwitterDialog(null);
		assertEquals(0, sTwitter.posted().size());

		int shown = ShadowDialog.getShownDialogs().size();
		// Passing the redirect to the client stands for the web view navigating to the callback.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, choose(web, "allow"));
		assertEquals(POSTED, awaitAlert(shown));
		// The tweet requested before authorization is posted once it completes.
		assertEquals(List.of("status first tweet"), sTwitter.posted());
	}

	@Test
	public void tweetWithImageAndDirectMessageReachTwitterAndFailuresAlert() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ZenteFenTwitterHelper helper = helper();
		// An array so the listener can hand the result back to the test.
		final Bundle[] signedIn = new Bundle[1];
		helper.authorize(activity, CALLBACK, new ZenteFenTwitterHelper.DialogListener()
		{
			public void onTwitterComplete(Bundle values) { signedIn[0] = values; }
			public void onTwitterError() {}
			public void onTwitterPageError() {}
			public void onTwitterCancel() {}
		});
		WebView web = awaitTwitterDialog(null);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, choose(web, "allow"));
		idleUntil(() -> signedIn[0] != null);
		sTwitter.posted().clear();

		try (OutputStream out = activity.openFileOutput("shot.png", Activity.MODE_PRIVATE))
		{
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		}
		int shown = ShadowDialog.getShownDialogs().size();
		helper.tweet(activity, CALLBACK, "my tank", "shot.png");
		assertEquals(POSTED, awaitAlert(shown));
		// The image file is deleted after it is sent.
		assertFalse(activity.getFileStreamPath("shot.png").exists());
		helper.sendDirectMessage("join me", 42L);
		// The direct message is sent in the background, so the test waits for the second entry.
		idleUntil(() -> sTwitter.posted().size() > 1);
		assertEquals(List.of("status my tank with media", "dm 42 join me"), sTwitter.posted());

		// A token Twitter never issued: the update is refused and the failure alert shows.
		helper.setOAuthAccessToken(TwitterStandIn.USER_ID + "-forged", "secret");
		shown = ShadowDialog.getShownDialogs().size();
		helper.tweet(activity, CALLBACK, "not mine");
		assertEquals(FAILED, awaitAlert(shown));
		shown = ShadowDialog.getShownDialogs().size();
		helper.sendDirectMessage("not mine", 42L);
		assertEquals(FAILED, awaitAlert(shown));
		// Refused calls added nothing on the server.
		assertEquals(2, sTwitter.posted().size());
	}

	private static ZenteFenTwitterHelper.DialogListener errors(final int[] count)
	{
		return new ZenteFenTwitterHelper.DialogListener()
		{
			public void onTwitterComplete(Bundle values) {}
			public void onTwitterError() { count[0]++; }
			public void onTwitterPageError() {}
			public void onTwitterCancel() {}
		};
	}

	@Test
	public void requestTokenFailureReportsAnError() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] errors = new int[1];
		// Stopped before authorize so the request-token step fails; restarted in finally because
		// later tests share the server.
		sTwitter.stop();
		try
		{
			helper().authorize(activity, CALLBACK, errors(errors));
			idleUntil(() -> errors[0] == 1);
		}
		finally
		{
			sTwitter = startTwitter();
		}
	}

	@Test
	public void accessTokenFailureReportsAnError() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] errors = new int[1];
		helper().authorize(activity, CALLBACK, errors(errors));
		WebView web = awaitTwitterDialog(null);
		// The allow link is read before stopping, since reading it needs the server.
		String allowed = choose(web, "allow");
		sTwitter.stop();
		try
		{
			// The callback now triggers an access-token request that cannot reach the server, so
			// onTwitterError fires once.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allowed);
			idleUntil(() -> errors[0] == 1);
		}
		finally
		{
			sTwitter = startTwitter();
		}
	}
}
