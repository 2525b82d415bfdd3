package com.sylelor.purchase.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.sylelor.tank.PurchaseHost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleIabHelperTest
{
	private final List<String> heard = new CopyOnWriteArrayList<>();

	private final GoogleIabHelper.GoogleIabListener listener = new GoogleIabHelper.GoogleIabListener()
	{
		public void onInitialized() { heard.add("initialized"); }
		public void hasPendingPurchase(String data, String signature) { heard.add("pending " + data + " " + signature); }
		public void onPurchaseFinished(int result, String data, String sig) { heard.add("finished " + result + " " + data + " " + sig); }
		public void onItemConsumed(String token) { heard.add("consumed " + token); }
	};

	/** The helper is a process singleton that binds once, so its whole flow runs in one test. */
	@Test
	public void unityInitializesFindsPendingConsumesAndBuys() throws Exception
	{
		PurchaseHost.Billing billing = new PurchaseHost.Billing().bind();
		String owned = PurchaseHost.purchaseData("gem_10", "a1", "t1");
		billing.owned.add(owned);
		PurchaseHost host = new PurchaseHost();
		GoogleIabHelper iab = GoogleIabHelper.getSharedInstance();
		iab.initialize(listener);
		PurchaseHost.idle();
		assertEquals(Arrays.asList("initialized"), heard);

		iab.startPurchase("gem_20", "a2");
		PurchaseHost.await(() -> heard.size() == 2);
		assertEquals("pending " + owned + " sig0", heard.get(1));
		assertNull(shadowOf(host.unity).peekNextStartedActivityForResult());

		long asked = SystemClock.uptimeMillis();
		iab.consumePurchase("t1");
		PurchaseHost.awaitAdvancing(() -> heard.size() == 3);
		assertEquals("consumed t1", heard.get(2));
		assertTrue(billing.consumed.contains("t1") && SystemClock.uptimeMillis() - asked >= 1000);

		iab.startPurchase("gem_20", "a2");
		PurchaseHost.await(() -> shadowOf(host.unity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult start = shadowOf(host.unity).getNextStartedActivityForResult();
		Activity helper = Robolectric.buildActivity(GoogleIabHelper.HelperActivity.class, start.intent).setup().get();
		String data = PurchaseHost.purchaseData("gem_20", "a2", "t2");
		shadowOf(helper).callOnActivityResult(shadowOf(helper).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
						.putExtra("INAPP_DATA_SIGNATURE", "sig2"));
		assertEquals("finished 0 " + data + " sig2", heard.get(3));
	}
}
