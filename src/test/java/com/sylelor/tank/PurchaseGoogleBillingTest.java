package com.sylelor.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.sylelor.purchase.v3.InAppBillingProxyActivity;
import com.sylelor.tank.android.R;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGoogleBillingTest
{
	private static final String FAIL = "http://shop.example/fail";

	private static String payment(String product, String payload)
	{
		return "{\"cmd\":\"android_payment\",\"ret_url\":\"http://shop.example/ok\",\"fail_url\":\"" + FAIL
				+ "\",\"productId\":\"" + product + "\",\"payload\":\"" + payload + "\"}";
	}

	private static String failMessage(PurchaseHost host, int id, Object... args) throws Exception
	{
		// Encoded as the message appears in the fail URL; args fill the string's placeholders,
		// such as -1 for the response code.
		return URLEncoder.encode(host.purchase.getString(id, args), "UTF-8");
	}

	@Test
	public void unpaidLoadsFailUrlWithUnknownResponse() throws Exception
	{
		// With no billing service bound, the response is -1 and the fail URL carries the
		// unknown-response message.
		PurchaseHost host = PurchaseHost.bill(0);
		host.js(payment("tank_android_gold_100", "a123"));
		PurchaseHost.await(() -> host.url().startsWith(FAIL));
		// rnd changes on every load, so it is set to N before comparing.
		assertEquals(FAIL + "?rnd=N&success=0&msg=" + failMessage(host, R.string.zentefen_purchase_google_unknown, -1),
				host.url().replaceFirst("rnd=\\d+", "rnd=N"));
	}

	@Test
	public void paidThroughProxyPostsSignedDataToBillPage() throws Exception
	{
		new PurchaseHost.Billing().bind();
		PurchaseHost host = PurchaseHost.bill(0);
		host.js(payment("tank_android_gold_100", "a123"));
		// The payment starts off the calling thread, so the proxy's start is awaited.
		PurchaseHost.await(() -> shadowOf(host.purchase).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult proxyStart = shadowOf(host.purchase).getNextStartedActivityForResult();
		assertEquals(InAppBillingProxyActivity.class.getName(), proxyStart.intent.getComponent().getClassName());

		Activity proxy = Robolectric.buildActivity(InAppBillingProxyActivity.class, proxyStart.intent).setup().get();
		String data = PurchaseHost.purchaseData("tank_android_gold_100", "a123", "t1");
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", "sig/1=");
		// Plays the billing screen returning code 0 with the purchase, under the request code the
		// proxy used for its IntentSender.
		shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, paid);
		Intent result = shadowOf(proxy).getResultIntent();
		// The proxy's own extras are dropped from its result, while the fail URL passes through.
		assertFalse(result.hasExtra(InAppBillingProxyActivity.IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA));
		assertFalse(result.hasExtra(InAppBillingProxyActivity.IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA));
		assertEquals(FAIL, result.getStringExtra("tank_purchase_failed_url_extra"));

		shadowOf(host.purchase).receiveResult(proxyStart.intent, shadowOf(proxy).getResultCode(), result);
		PurchaseHost.idle();
		assertTrue(host.url(), host.url().startsWith("http://www.game-billing.example/mobile/bill.php?game=501&"));
		// "sig/1=" URL-encodes to sig%2F1%3D.
		assertTrue(host.url(), host.url().endsWith("&v3_signedData=" + URLEncoder.encode(data, "UTF-8")
				+ "&v3_signature=sig%2F1%3D"));
	}

	@Test
	public void billingErrorsLoadFailUrlWithTheirMessages() throws Exception
	{
		PurchaseHost.Billing billing = new PurchaseHost.Billing().bind();
		PurchaseHost host = PurchaseHost.bill(0);
		// Each case holds the supported answer, the buy answer and the expected message; answer 3
		// to the supported check fails even though buy would be 0.
		int[][] cases = {{0, 1, R.string.zentefen_purchase_google_user_cancel},
				{3, 0, R.string.zentefen_purchase_google_unavailable},
				{0, 4, R.string.zentefen_purchase_google_item_unavailable}};
		for (int[] c : cases)
		{
			billing.supported = c[0];
			billing.buy = c[1];
			host.js(payment("gem_10", "a1"));
			String msg = "&success=0&msg=" + failMessage(host, c[2]);
			PurchaseHost.await(() -> host.url().endsWith(msg));
			// Clears the page so the next case cannot match the previous URL.
			host.web.loadUrl("about:blank");
		}
	}

	@Test
	public void alreadyOwnedPostsTheOwnedPurchase() throws Exception
	{
		PurchaseHost.Billing billing = new PurchaseHost.Billing().bind();
		// A buy answer of 7 for a product already owned posts that owned purchase instead of
		// failing.
		billing.buy = 7;
		billing.owned.add(PurchaseHost.purchaseData("gem_10", "b77", "t7"));
		PurchaseHost host = PurchaseHost.bill(0);
		host.js(payment("gem_10", "b77"));
		PurchaseHost.await(() -> host.url().contains("v3_signedData="));
		assertTrue(host.url(), host.url().startsWith("http://www.game-billing.example/mobile/bill.php?game=500&"));
	}

	@Test
	public void consumePurchasePostsWhatIsStillOwnedASecondLater() throws Exception
	{
		PurchaseHost.Billing billing = new PurchaseHost.Billing().bind();
		billing.owned.add(PurchaseHost.purchaseData("gem_10", "b1", "t1"));
		billing.owned.add(PurchaseHost.purchaseData("gem_20", "b2", "t2"));
		PurchaseHost host = PurchaseHost.bill(0);
		String before = host.url();
		host.js("{\"cmd\":\"consume_purchase\",\"token\":\"t1\"}");
		// Consuming does not reload the page at once; only as time passes is the purchase still
		// owned, gem_20, posted.
		PurchaseHost.await(() -> billing.consumed.contains("t1"));
		assertEquals(before, host.url());
		PurchaseHost.awaitAdvancing(() -> host.url().contains("v3_signedData="));
		assertTrue(host.url(), host.url().contains("%22gem_20%22"));
	}

	@Test
	public void payloadNotLikeAnOrderShowsErrorDialog() throws Exception
	{
		// The payload "no-order" does not look like an order, so accepting the unfinished dialog
		// ends in an error with response 1.
		new PurchaseHost.Billing().bind().owned.add(PurchaseHost.purchaseData("gem_10", "no-order", "t1"));
		PurchaseHost host = PurchaseHost.bill(0);
		shadowOf(host.web).getWebChromeClient().onProgressChanged(host.web, 100);
		PurchaseHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		PurchaseHost.idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.purchase.getString(R.string.zentefen_purchase_message_title), shadowOf(error).getTitle());
		assertTrue(shadowOf(error).getMessage().toString().startsWith("The purchase failed (response 1"));
	}
}
