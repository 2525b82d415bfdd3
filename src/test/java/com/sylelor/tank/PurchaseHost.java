package com.sylelor.tank;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.sylelor.tank.android.R;
import com.zentefen.unity.GameInstance;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Test host for the purchase screen: Unity's side, the page's side, and a billing service of the test's own. */
public class PurchaseHost
{
	public final Activity unity;
	public Intent request;
	public PurchaseActivity purchase;
	public WebView web;

	public PurchaseHost()
	{
		unity = UnityHost.launch(null).get();
		// Drains every start queued during the launch, so the next start that open reads is the
		// one its own message caused.
		while (shadowOf(unity).getNextStartedActivityForResult() != null)
		{
			// the launch's own starts are not the purchase's
		}
	}

	/** Unity posts the message, and the purchase screen it asks for opens. */
	public PurchaseHost open(int what, int arg1, int arg2, Object obj)
	{
		GameInstance.postMessage(what, arg1, arg2, obj);
		idle();
		// Throws NullPointerException if the posted message started no activity for a result.
		request = shadowOf(unity).getNextStartedActivityForResult().intent;
		// Built from the very intent Unity started, so backToUnity can return the result against
		// the same request.
		purchase = Robolectric.buildActivity(PurchaseActivity.class, request).setup().get();
		web = purchase.findViewById(R.id.tank_purchase_webview);
		// Lets what the screen posted while setting up, such as its first page load, run before a
		// test reads url.
		idle();
		return this;
	}

	/** Unity opens the bill page, type 1, for session sess1. */
	public static PurchaseHost bill(int drt)
	{
		// The obj is a String[], the form StartTank also gives this message.
		return new PurchaseHost().open(536870912, 1, drt, new String[] {"sess1", "x"});
	}

	public String url()
	{
		// Null until the WebView has loaded a URL.
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The page calls its JavaScript bridge. */
	public void js(String json) throws Exception
	{
		// Looks the bridge up by the name the page uses; setAccessible lets the call work even if
		// the bridge's class is not public.
		Object bridge = shadowOf(web).getJavascriptInterface("zentefen");
		Method run = bridge.getClass().getMethod("runOnAndroidJavaScript", String.class);
		run.setAccessible(true);
		run.invoke(bridge, json);
		idle();
	}

	/** The finished screen's result goes back to UnityMainActivity; returns all Unity was told. */
	public List<String> backToUnity()
	{
		// The result is only handed back once the screen has finished.
		assertTrue(purchase.isFinishing());
		shadowOf(unity).receiveResult(request, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
		List<String> told = new ArrayList<>();
		// Collects every line logged under Unity since the log was last cleared, not only those
		// from this purchase.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			told.add(item.msg);
		}
		return told;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds: billing requests answer from threads of their own. */
	public static void await(BooleanSupplier done) throws InterruptedException
	{
		// At most 500 rounds of 10 ms, about 5 s, before the final assert fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** MEASY result codes and their texts; 777 is one the code does not list. */
	public static final int[][] MEASY_TEXTS = {{100, R.string.zentefen_purchase_measy_error_trxExpired},
			{101, R.string.zentefen_purchase_measy_error_op}, {102, R.string.zentefen_purchase_measy_error_notSupport},
			{103, R.string.zentefen_purchase_measy_error_overCredit}, {104, R.string.zentefen_purchase_measy_error_userAuthorize},
			{201, R.string.zentefen_purchase_measy_error_userCancel}, {400, R.string.zentefen_purchase_measy_error_paramInvalid},
			{402, R.string.zentefen_purchase_measy_error_network}, {403, R.string.zentefen_purchase_measy_error_msisdnConfirm},
			{404, R.string.zentefen_purchase_measy_error_emulator}, {405, R.string.zentefen_purchase_measy_error_country},
			{500, R.string.zentefen_purchase_measy_error_systemUnavailable}, {777, R.string.zentefen_purchase_measy_error_unknown}};

	/** As await, with the clock moving on: replies the billing code sends with a delay come due. */
	public static void awaitAdvancing(BooleanSupplier done) throws InterruptedException
	{
		await(() -> {
			// Each check moves the main looper's clock on by 20 ms, so 500 rounds let up to about
			// 10 s of delayed replies come due.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return done.getAsBoolean();
		});
	}

	public static String purchaseData(String product, String payload, String token) throws Exception
	{
		return new JSONObject().put("productId", product).put("developerPayload", payload)
				.put("purchaseToken", token).toString();
	}

	/** The store's billing service as a test plays it: it answers what the test sets. */
	public static class Billing extends IInAppBillingService.Stub
	{
		/**
		 * Volatile because the billing threads read these codes while the test sets them.
		 */
		public volatile int supported;
		public volatile int buy;
		public volatile int ownedAsked;
		/**
		 * Copy-on-write because the service iterates and changes these lists on other threads
		 * while the test reads them.
		 */
		public final List<String> owned = new CopyOnWriteArrayList<>();
		public final List<String> consumed = new CopyOnWriteArrayList<>();

		public Billing bind()
		{
			// Binding to the store's billing component now yields this stub.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName("com.android.vending", "InAppBillingService"), this);
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return supported;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
		{
			return new Bundle();
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", buy);
			// FLAG_IMMUTABLE is required for a PendingIntent on newer platform levels.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuation)
		{
			// Counts calls, so a test can tell whether owned purchases were asked for.
			ownedAsked++;
			ArrayList<String> ids = new ArrayList<>();
			ArrayList<String> sigs = new ArrayList<>();
			for (String data : owned)
			{
				// Pulls productId out of the JSON text as purchaseData writes it, with no spaces;
				// text without a match is kept whole.
				ids.add(data.replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
				// Signatures run sig0, sig1, ... in the order of owned; nothing here signs the
				// data.
				sigs.add("sig" + sigs.size());
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String token)
		{
			consumed.add(token);
			// Drops every owned entry holding the token in quotes; an unknown token removes
			// nothing but is still recorded and answered with 0.
			owned.removeIf(data -> data.contains("\"" + token + "\""));
			return 0;
		}
	}
}
