package com.sylelor.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.zentefen.ToolBox.ZenteFenTwitterHelperTest;
import com.zentefen.unity.GameInstance;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTest
{
	private static TwitterStandIn sTwitter;

	@BeforeClass
	public static void startTwitter() throws Exception
	{
		// One local Twitter server serves every test in the class and is stopped after the last.
		sTwitter = ZenteFenTwitterHelperTest.startTwitter();
	}

	@AfterClass
	public static void stopTwitter()
	{
		sTwitter.stop();
	}

	/** Starts UnityMainActivity with nothing stored for Twitter and posts Twitter login. */
	private static WebView loginWithoutToken() throws Exception
	{
		UnityHost.launch(null);
		// Empties the stored pair, so the login needs the authorization dialog.
		GameInstance.getSharedInstance().commitTwitter("", "");
		// Passed on so awaitTwitterDialog waits for a different dialog than this one.
		Dialog before = ShadowDialog.getLatestDialog();
		GameInstance.postMessage(268435488, 0, 0, null);
		return ZenteFenTwitterHelperTest.awaitTwitterDialog(before);
	}

	private static String awaitTwitterString() throws Exception
	{
		// The answer comes from other threads; the isEmpty check keeps lastToldUnity from reading
		// an empty list.
		ZenteFenTwitterHelperTest.idleUntil(() -> !ShadowLog.getLogsForTag("Unity").isEmpty()
				&& lastToldUnity().contains("getTwitterString"));
		return lastToldUnity();
	}

	private static String lastToldUnity()
	{
		List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("Unity");
		// Throws if nothing has been logged under Unity.
		return told.get(told.size() - 1).msg;
	}

	@Test
	public void loginStoresTokenAnswersAtOnceNextTimeAndLogoutForgetsIt() throws Exception
	{
		WebView web = loginWithoutToken();
		String callback = ZenteFenTwitterHelperTest.choose(web, "allow");
		assertTrue(callback, callback.startsWith("com.sylelor.tank.android://twitter?oauth_token="));
		// Hands the callback URL to the client the way the page's redirect would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);

		String told = awaitTwitterString();
		SharedPreferences sp = GameInstance.getSharedInstance().getSharedPreferences();
		String token = sp.getString("tatt", "");
		assertTrue(token, token.startsWith(TwitterStandIn.USER_ID + "-"));
		// The answer is a JSON array of the two stored strings, tatt first, then tats.
		assertEquals("Socket.getTwitterString([\"" + token + "\",\"" + sp.getString("tats", "") + "\"])", told);

		// The stored token is valid: the next login answers at once, with no dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cleared so the wait below cannot match the first answer again.
		ShadowLog.clear();
		GameInstance.postMessage(268435488, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(told, awaitTwitterString());
		// The latest dialog is unchanged, so the second login opened none.
		assertSame(dialog, ShadowDialog.getLatestDialog());

		GameInstance.postMessage(268435489, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Logout stores empty strings; a removed key would give the null default instead.
		assertEquals("", sp.getString("tatt", null));
		assertEquals("", sp.getString("tats", null));
		// Forgotten: the next login asks for authorization again.
		GameInstance.postMessage(268435488, 0, 0, null);
		// A different WebView means a fresh dialog was opened.
		assertNotSame(web, ZenteFenTwitterHelperTest.awaitTwitterDialog(dialog));
	}

	@Test
	public void deniedOrPageErrorSendsEmptyString() throws Exception
	{
		WebView web = loginWithoutToken();
		String callback = ZenteFenTwitterHelperTest.choose(web, "deny");
		assertTrue(callback, callback.startsWith("com.sylelor.tank.android://twitter?denied="));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		// A denial answers with no argument.
		assertEquals("Socket.getTwitterString()", awaitTwitterString());

		// Cleared so the second wait sees only the second answer.
		ShadowLog.clear();
		web = loginWithoutToken();
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; a load error on the authorization page ends the
		// login with the same empty answer.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadedUrl());
		assertEquals("Socket.getTwitterString()", awaitTwitterString());
	}
}
