package com.sylelor.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.sylelor.tank.android.R;
import com.zentefen.unity.GameInstance;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest
{
	private static final String PKG = "com.sylelor.tank.android";

	@Test
	public void unityOpensBillPageThatAsksOwnedOnceAndPostsTheUnfinished() throws Exception
	{
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The page URL below is checked with the SIM in the ready state.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		PurchaseHost.Billing billing = new PurchaseHost.Billing().bind();
		billing.owned.add(PurchaseHost.purchaseData("tank_android_gold_100", "a123", "t1"));
		PurchaseHost host = new PurchaseHost().open(536870912, 2, 1, new String[] {"sess1", "x"});

		assertEquals("http://www.game-billing.example/mobile/bill.php?game=502&drt=-1&go2Android=" + PKG
				+ "&bundleID=" + PKG + "&version=1.0.0&PSKEY=sess1&deviceName=Android&payment_version=5"
				+ "&payment_bits=13&machineid=" + GameInstance.getSharedInstance().getDeviceUUID() + "&lang=en&rand=",
				host.url().replaceAll("rand=\\d+&$", "rand="));
		// Two finished page loads must ask for owned purchases only once; a second of idling lets
		// a delayed second query show.
		shadowOf(host.web).getWebChromeClient().onProgressChanged(host.web, 100);
		PurchaseHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(host.web).getWebChromeClient().onProgressChanged(host.web, 100);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, billing.ownedAsked);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.purchase.getString(R.string.zentefen_purchase_has_unfinished), shadowOf(dialog).getTitle());
		// Accepting the unfinished-purchase dialog posts the owned purchase to the bill page as
		// v3_signedData.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PurchaseHost.idle();
		assertTrue(host.url(), host.url().startsWith("http://www.game-billing.example/mobile/bill.php?game=501&"));
		assertTrue(host.url(), host.url().contains("&v3_signedData=%7B%22productId"));
	}

	@Test
	public void unityOpensGivenUrl()
	{
		PurchaseHost host = new PurchaseHost().open(1610612738, 0, 0, "http://shop.example/pay?a=1");
		assertEquals("http://shop.example/pay?a=1", host.url());
	}

	@Test
	public void browserCommandAndPackageLinksLoadWithSession() throws Exception
	{
		PurchaseHost host = PurchaseHost.bill(0);
		host.js("{\"cmd\":\"browser\",\"url\":\"http://shop.example/a?b=1\"}");
		// The given URL already has a query, so PSKEY and rand follow with "&".
		assertTrue(host.url(), host.url().matches("http://shop\\.example/a\\?b=1&PSKEY=sess1&rand=\\d+"));

		// A link starting with the package name goes to the billing host instead; true keeps the
		// WebView from loading it as given. The rest is kept as is, so PSKEY follows "done.php"
		// with "&".
		assertTrue(shadowOf(host.web).getWebViewClient().shouldOverrideUrlLoading(host.web, PKG + "/done.php"));
		assertTrue(host.url(), host.url().matches("http://www\\.game-billing\\.example/done\\.php&PSKEY=sess1&rand=\\d+"));
	}

	@Test
	public void requestDrtAsksPayPalFirstWhenDrtIsOne() throws Exception
	{
		PurchaseHost host = PurchaseHost.bill(1);
		host.js("{\"cmd\":\"request_drt\",\"return\":\"http://shop.example/r?\"}");
		// With drt 1 a dialog shows first; after 500 ms PayPal is logged and the return URL loads
		// with an empty drt.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(1, ShadowLog.getLogsForTag("PayPal").size());
		assertTrue(host.url(), host.url().matches("http://shop\\.example/r\\?drt=&go2Android=" + PKG
				+ "&PSKEY=sess1&bundleID=" + PKG + "&version=1\\.0\\.0&lang=en&rand=\\d+"));
	}

	@Test
	public void smsAppOpensComposerOrSaysSmsIsNotSupported() throws Exception
	{
		PurchaseHost host = PurchaseHost.bill(0);
		host.js("{\"cmd\":\"smsapp\",\"phone\":\"5550100\",\"body\":\"BUY 1\"}");
		Intent sms = shadowOf(host.purchase).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:5550100 BUY 1", sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));

		// Starting an activity that nothing resolves now fails, as on a device without an SMS app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		host.js("{\"cmd\":\"smsapp\",\"phone\":\"5550100\",\"body\":\"BUY 1\"}");
		assertEquals(host.purchase.getString(R.string.zentefen_purchase_sms_not_support),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void fetSmsCodeFillsUntilPurchaseIsDeleted() throws Exception
	{
		PurchaseHost host = PurchaseHost.bill(0);
		host.js("{\"cmd\":\"auto_fill_fetsms\",\"url\":\"http://shop.example/fet?code=\"}");
		// Each code is put after the given prefix, not added to an earlier one, so only the last
		// code remains.
		receiveSms("Your code is 4711 today");
		receiveSms("Your code is 123456 today");
		assertEquals("http://shop.example/fet?code=123456", host.url());

		host.js("{\"cmd\":\"del_purchase\"}");
		// After del_purchase no SMS changes the page.
		receiveSms("Your code is 654321 today");
		assertEquals("http://shop.example/fet?code=123456", host.url());
	}

	@Test
	public void finishBillAfterGoPlayTellsUnityAllThree() throws Exception
	{
		PurchaseHost host = PurchaseHost.bill(0);
		String bill = "{\"cmd\":\"finish_bill\",\"status\":\"ok\"}";
		// go_play comes before finish_bill, yet Unity hears finish_bill, success, then go-play, in
		// that order.
		host.js("{\"cmd\":\"go_play\"}");
		host.js(bill);
		assertEquals(Arrays.asList("Socket.OnPurchaseFinishBill(" + bill + ")",
				"Socket.OnPurchaseSuccessfully()", "Socket.OnPurchaseGoPlay(play)"),
				host.backToUnity());
	}

	@Test
	public void closeButtonAsksToLeaveAndOkReturnsTheMoney() throws Exception
	{
		PurchaseHost host = PurchaseHost.bill(0);
		// Spaces around the amount are trimmed: " 300 " comes back as "300".
		host.js("{\"cmd\":\"set_gmoney\",\"gmoney\":\" 300 \"}");
		host.purchase.findViewById(R.id.tank_purchase_close_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.purchase.getString(R.string.zentefen_purchase_leave_activity), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PurchaseHost.idle();

		assertEquals("300", shadowOf(host.purchase).getResultIntent().getStringExtra(PurchaseActivity.TANK_PURCHASE_RESULT_MONEY_EXTRA));
		assertEquals(Arrays.asList("Socket.OnPurchaseSuccessfully()"), host.backToUnity());
	}

	@Test
	public void popupWindowClosesOnBackThenBackAsksToLeave() throws Exception
	{
		PurchaseHost host = PurchaseHost.bill(0);
		Message created = Message.obtain(new Handler(Looper.getMainLooper()));
		// WebViewTransport is an inner class, so it is made on the page's WebView.
		created.obj = host.web.new WebViewTransport();
		assertTrue(shadowOf(host.web).getWebChromeClient().onCreateWindow(host.web, false, true, created));
		WebView popup = ((WebView.WebViewTransport) created.obj).getWebView();
		assertTrue(popup.isAttachedToWindow());

		// The first back only closes the popup, with no dialog; the second asks to leave, and
		// leaving this way tells Unity nothing.
		host.purchase.onBackPressed();
		assertFalse(popup.isAttachedToWindow());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		host.purchase.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PurchaseHost.idle();
		assertTrue(host.backToUnity().isEmpty());
	}

	/** An SMS arrives (GSM deliver PDU, UCS-2 text). */
	private static void receiveSms(String body)
	{
		// UTF-16BE takes two bytes per character: "Your code is 4711 today" has 23 characters, so
		// 46 bytes. That count goes in the last head byte, so a body must fit in what one byte
		// holds.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		byte[] head = {0, 4, 4, (byte) 0x81, 0x55, 0x05, 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length};
		byte[] pdu = Arrays.copyOf(head, head.length + text.length);
		System.arraycopy(text, 0, pdu, head.length, text.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {pdu});
		sms.putExtra("format", "3gpp");
		// the sender is the telephony service, which holds the permission the receiver asks for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BROADCAST_SMS");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		PurchaseHost.idle();
	}
}
