package com.sylelor.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zentefen.ToolBox.ZenteFenInstallReferrer;
import com.zentefen.unity.GameInstance;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Sends to this package only, then runs the main looper so the receiver has stored the
	 * referrer before the asserts read it.
	 */
	private void sendReferrer(String referrer)
	{
		mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(mApp.getPackageName()).putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void referrerStoresEncForwardsAndReachesPregetdevice() throws Exception
	{
		// The referrer comes URL-encoded once: "%3D" and "%26" stand for "=" and "&", giving
		// utm_source=ad and enc=ABC123.
		sendReferrer("utm_source%3Dad%26enc%3DABC123");
		assertEquals("ABC123", mApp.getSharedPreferences(mApp.getPackageName(), Context.MODE_PRIVATE).getString("InstallReferral", null));
		assertEquals(Map.of("utm_source", "ad", "enc", "ABC123"), ZenteFenInstallReferrer.getInstallReferrerValues(mApp));

		try (LocalHttpHost host = new LocalHttpHost())
		{
			host.launch(null);
			assertEquals("ABC123", GameInstance.getSharedInstance().getEnc());
			// The ampersands on both sides make the match exact, so a value that only starts with
			// ABC123 fails.
			assertTrue(host.next("pregetdevice.php").toString().contains("&enc=ABC123&"));
		}
	}

	@Test
	public void referrerWithoutEncStoresNoEnc()
	{
		sendReferrer("utm_source%3Dad%26utm_medium%3Dbanner");
		// Without an enc key nothing is written under "InstallReferral", yet the other values stay
		// readable.
		assertFalse(mApp.getSharedPreferences(mApp.getPackageName(), Context.MODE_PRIVATE).contains("InstallReferral"));
		assertEquals("ad", ZenteFenInstallReferrer.getInstallReferrerValues(mApp).get("utm_source"));
	}
}
