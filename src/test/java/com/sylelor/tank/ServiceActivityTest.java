package com.sylelor.tank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylelor.tank.android.R;
import com.zentefen.unity.GameInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest
{
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestAlert()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void serviceScreenLoadsReportPageOnceAndAnswersLinks()
	{
		Activity unity = UnityHost.launch(null).get();
		// The session string sent as obj comes back as the PSKEY query parameter.
		GameInstance.postMessage(262, 0, 0, "sess123");
		idle();
		Intent started = shadowOf(unity).getNextStartedActivity();
		assertEquals(ServiceActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<ServiceActivity> controller = Robolectric.buildActivity(ServiceActivity.class, started).setup();
		ServiceActivity service = controller.get();
		WebView web = service.findViewById(R.id.tank_service_webview);
		Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("https", page.getScheme());
		assertEquals("/mobile/report_new.php", page.getPath());
		assertEquals("501", page.getQueryParameter("game"));
		assertEquals("1.0.0", page.getQueryParameter("client_ver"));
		assertEquals("sess123", page.getQueryParameter("PSKEY"));
		assertEquals("com.sylelor.tank.android", page.getQueryParameter("appid"));
		// device and lang depend on the runtime, so only their presence and length are checked.
		assertTrue(page.getQueryParameter("device").length() > 2);
		assertTrue(page.getQueryParameter("lang").length() > 1);

		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "alert://,Hello%20there"));
		idle();
		assertEquals("Hello there", shadowOf(latestAlert()).getMessage().toString());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(client.shouldOverrideUrlLoading(web, "confirm://,Sure%3F,doIt()"));
		idle();
		AlertDialog confirm = latestAlert();
		assertEquals("Sure?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:doIt()", shadowOf(web).getLastLoadedUrl());
		// Pausing and resuming must not reload the report page, so the last URL stays the script.
		controller.pause().resume();
		assertEquals("javascript:doIt()", shadowOf(web).getLastLoadedUrl());

		service.findViewById(R.id.tank_service_close_button).performClick();
		assertTrue(service.isFinishing());
	}

	@Test
	public void noSessionFinishesAtOnce()
	{
		// With no session in the intent, the screen finishes during setup and loads nothing.
		ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class, new Intent()).setup().get();
		assertTrue(service.isFinishing());
		assertNull(shadowOf((WebView) service.findViewById(R.id.tank_service_webview)).getLastLoadedUrl());
	}
}
