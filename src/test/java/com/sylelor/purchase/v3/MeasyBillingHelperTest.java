package com.sylelor.purchase.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.sylelor.tank.PurchaseHost;
import com.sylelor.tank.android.R;
import com.walkgame.measy.client.MeasyClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasyBillingHelperTest
{
	private final List<String> heard = new ArrayList<>();

	/** Unity initializes the helper and starts a purchase; returns the helper screen's intent. */
	private Intent startPurchase()
	{
		PurchaseHost host = new PurchaseHost();
		MeasyBillingHelper.getSharedInstance().initialize((code, text) -> heard.add(code + " " + text),
				"acc", "key", "svc", false);
		MeasyBillingHelper.getSharedInstance().startPurchase("T1", "Gold", 30.0, true);
		PurchaseHost.idle();
		return shadowOf(host.unity).getNextStartedActivity();
	}

	private String pay(Intent helper, Integer code)
	{
		MeasyClient.setNextResultCodeForTest(code);
		MeasyBillingHelper.HelperActivity screen = Robolectric.buildActivity(MeasyBillingHelper.HelperActivity.class, helper).setup().get();
		PurchaseHost.idle();
		assertTrue(screen.isFinishing());
		return heard.remove(0);
	}

	@Test
	public void unityPurchaseRunsInHelperThatReportsResultAndFinishes()
	{
		Intent helper = startPurchase();
		assertEquals(MeasyBillingHelper.HelperActivity.class.getName(), helper.getComponent().getClassName());
		Bundle data = helper.getBundleExtra("purchase_data");
		assertEquals("acc key svc T1 Gold 30.0 true false", String.join(" ", data.getString("account"),
				data.getString("appkey"), data.getString("servicecode"), data.getString("trx"), data.getString("product"),
				"" + data.getDouble("price"), "" + data.getBoolean("production"), "" + data.getBoolean("require_ui")));

		assertEquals("500 " + text(R.string.zentefen_purchase_measy_error_systemUnavailable), pay(helper, null));
		assertEquals("200 ", pay(helper, 200));
	}

	@Test
	public void eachResultCodeGivesItsText()
	{
		Intent helper = startPurchase();
		for (int[] code : PurchaseHost.MEASY_TEXTS)
		{
			assertEquals(code[0] + " " + text(code[1]), pay(helper, code[0]));
		}
	}

	private static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
