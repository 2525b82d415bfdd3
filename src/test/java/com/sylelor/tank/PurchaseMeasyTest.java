package com.sylelor.tank;

import static org.junit.Assert.assertEquals;

import com.sylelor.tank.android.R;
import com.walkgame.measy.client.MeasyClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseMeasyTest
{
	/**
	 * The trade fields both entry points send; Unity sends them as one JSON object, and the page's
	 * call adds cmd.
	 */
	private static final String TRX = "\"trxNo\":\"T1\",\"productName\":\"Gold\",\"return_url\":\"http://shop.example/measy?t=1\","
			+ "\"appKey\":\"k\",\"production\":0,\"price\":\"30\"";

	@Test
	public void unityMeasyPurchaseUnpaidLoadsReturnUrlWithError()
	{
		// With no result code set for the test, the expected outcome is the systemUnavailable
		// text.
		PurchaseHost host = new PurchaseHost().open(1610612737, 0, 0, "{" + TRX + "}");
		assertEquals("http://shop.example/measy?t=1&err_msg="
				+ host.purchase.getString(R.string.zentefen_purchase_measy_error_systemUnavailable), host.url());
	}

	@Test
	public void pageMeasyPaymentPaidLoadsReturnUrl() throws Exception
	{
		PurchaseHost host = PurchaseHost.bill(0);
		// Set before js, which runs the payment; the test expects 200 to load the return URL with
		// no error.
		MeasyClient.setNextResultCodeForTest(200);
		host.js("{\"cmd\":\"measy_payment\"," + TRX + "}");
		assertEquals("http://shop.example/measy?t=1", host.url());
	}

	@Test
	public void eachResultCodeGivesItsText() throws Exception
	{
		PurchaseHost host = PurchaseHost.bill(0);
		for (int[] code : PurchaseHost.MEASY_TEXTS)
		{
			// One screen runs every code in turn; each payment loads the return URL again, so url
			// shows the latest.
			MeasyClient.setNextResultCodeForTest(code[0]);
			host.js("{\"cmd\":\"measy_payment\"," + TRX + "}");
			assertEquals("code " + code[0], "http://shop.example/measy?t=1&err_msg=" + host.purchase.getString(code[1]), host.url());
		}
	}
}
