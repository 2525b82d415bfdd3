package com.zentefen.ToolBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sylelor.tank.UnityHost;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MdotMWebViewTest
{
	/**
	 * The exact load the view makes to read the page's two fields; newView counts these as polls
	 * and every other load as a report.
	 */
	private static final String POLL = "javascript:window.MdotMInterface.updateReportResult(document.getElementById('at').value, document.getElementById('bc').value);";

	private Activity unity;
	private int polls;
	private int reports;
	private Thread destroyedOn;

	@Before
	public void startUnity()
	{
		UnityHost.launch(null);
		unity = UnityPlayer.currentActivity;
		// Cleared so the once-only report is not skipped because of an answer stored earlier.
		unity.getSharedPreferences(unity.getPackageName(), Context.MODE_PRIVATE).edit().remove("MdM").commit();
	}

	private MdotMWebView newView()
	{
		// Counts loads by kind and records which thread destroy runs on.
		return new MdotMWebView(unity) {
			@Override
			public void loadUrl(String url)
			{
				if (url.equals(POLL))
					polls++;
				else
					reports++;
				super.loadUrl(url);
			}

			@Override
			public void destroy()
			{
				destroyedOn = Thread.currentThread();
				super.destroy();
			}
		};
	}

	// The page answers the poll through the interface the view added.
	private void pageAnswers(MdotMWebView view, String at, String bc) throws Exception
	{
		Object js = shadowOf(view).getJavascriptInterface("MdotMInterface");
		Method m = js.getClass().getMethod("updateReportResult", String.class, String.class);
		// setAccessible lets the call through even when the declaring class is not public.
		m.setAccessible(true);
		m.invoke(js, at, bc);
		// Lets any follow-up poll or destroy that the answer posted to the main looper run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void reportsOnceAndStoresTheAnswer() throws Exception
	{
		shadowOf((TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		MdotMWebView view = newView();
		view.reportMdotMAppEvent(true, "app 1", "tok&en", "t/1", "s=2");
		// Each argument is URL-encoded in order: "app 1" becomes app+1, "&" becomes %26, "/"
		// becomes %2F and "=" becomes %3D. deviceid is ANDROID_ID and imei is the telephony device
		// id.
		assertEquals("https://ads.mdotm.com/ads/event.php?appid=app+1&usertoken=tok%26en&eventid=t%2F1&transactionid=s%3D2&deviceid=a1b2&imei=356938035643809",
				shadowOf(view).getLastLoadedUrl());

		// Page load finishing starts the first poll.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, polls);
		// An answer of "1","0" stores MdM and ends polling, so the count stays 1.
		pageAnswers(view, "1", "0");
		assertTrue(unity.getSharedPreferences(unity.getPackageName(), Context.MODE_PRIVATE).getBoolean("MdM", false));
		assertEquals(1, polls);

		MdotMWebView later = newView();
		// Once MdM is stored, a new view loads nothing and the report count stays 1.
		later.reportMdotMAppEvent(true, "app 1", "tok", "t", "s");
		assertEquals(1, reports);
	}

	@Test
	public void unknownIdsSendZeroAndZeroAnswersPollTenTimes() throws Exception
	{
		MdotMWebView view = newView();
		view.reportMdotMAppEvent(true, "a", "b", "c", "d");
		// With neither id set, both are sent as 0.
		assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().endsWith("&deviceid=0&imei=0"));

		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		// Each poll is answered as it comes; the cap of 20 makes a view that never stops polling
		// fail instead of looping.
		for (int answered = 0; answered < polls && answered < 20; answered++)
			pageAnswers(view, " 0", "0 ");
		// Answers with stray spaces don't count as success; polling gives up after 10.
		assertEquals(10, polls);
		assertEquals(1, reports);
		assertEquals(false, unity.getSharedPreferences(unity.getPackageName(), Context.MODE_PRIVATE).getBoolean("MdM", false));
	}

	@Test
	public void answerOnThePageThreadDestroysOnTheMainThread() throws Exception
	{
		MdotMWebView view = newView();
		view.reportMdotMAppEvent(false, "a", "b", "c", "d");
		final Object js = shadowOf(view).getJavascriptInterface("MdotMInterface");
		final Method m = js.getClass().getMethod("updateReportResult", String.class, String.class);
		m.setAccessible(true);
		// Called off the main thread, as the page's script bridge would be; a failure shows up in
		// the destroyedOn check below.
		Thread page = new Thread(() -> { try { m.invoke(js, "1", "0"); } catch (Exception e) { } });
		page.start();
		page.join(5000);
		// The destroy posted to the main looper runs here, on the test thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Thread.currentThread(), destroyedOn);
	}
}
