package com.zentefen.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sylelor.tank.LocalHttpHost;
import com.sylelor.tank.UnityMainActivity;

import java.security.Security;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.harmony.security.provider.crypto.CryptoProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameInstanceCallsTest
{
	private LocalHttpHost mHost;
	private ActivityController<UnityMainActivity> mUnity;
	private final GameInstance mGame = GameInstance.getSharedInstance();

	@Before
	public void launch() throws Exception
	{
		Security.addProvider(new CryptoProvider());
		mHost = new LocalHttpHost();
		mUnity = mHost.launch(null);
	}

	@After
	public void close() throws Exception
	{
		mHost.close();
	}

	@Test
	public void flurryEventsWithGoodAndBadParameters()
	{
		mGame.flurryLogEvent("Battle", "{\"map\":\"desert\"}", true);
		mGame.flurryLogEvent("Shop", "not json", false);
		mGame.flurryEndTimedEvent("Battle");
		// Parameters that are not JSON are logged as plain "logEvent Shop" with no map. Valid JSON
		// shows up in HashMap form as {map=desert}.
		assertEquals(List.of("logEvent Battle {map=desert} timed", "logEvent Shop", "endTimedEvent Battle"),
				ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.toList()));
	}

	@Test
	public void purchaseDataRoundTripsAndEmptySavesBlank()
	{
		mGame.savePurchaseData("order 42;gem 100");
		// The stored value must not hold the plain text, yet loadPurchaseData must give it back
		// unchanged.
		assertFalse(mGame.getSharedPreferences().getString(GameInstance.SP_KEY_PURCHASE, "").contains("order"));
		assertEquals("order 42;gem 100", mGame.loadPurchaseData());
		mGame.savePurchaseData("");
		// An empty string is stored as "", not removed. A missing key would return the null
		// default here.
		assertEquals("", mGame.getSharedPreferences().getString(GameInstance.SP_KEY_PURCHASE, null));
		mGame.savePurchaseData("order 43");
		mGame.savePurchaseData(null);
		// Null is stored as "" too, and it replaces the earlier "order 43".
		assertEquals("", mGame.getSharedPreferences().getString(GameInstance.SP_KEY_PURCHASE, null));
	}

	@Test
	public void installedAppsScreenAndNotificationId()
	{
		assertTrue(mGame.getIsAppInstalled("com.sylelor.tank.android"));
		assertFalse(mGame.getIsAppInstalled("com.example.unknown"));
		assertFalse(mGame.getIsTablet());
		// 2 and 4 match Configuration.SCREENLAYOUT_SIZE_NORMAL and SCREENLAYOUT_SIZE_XLARGE, the
		// default and the xlarge qualifier.
		assertEquals(2, mGame.getScreenSize());
		mUnity.newIntent(new Intent().putExtra("GCM_NOTIFY_ID", "N5"));
		assertEquals("N5", mGame.getNotificationId());
		mGame.clearNotificationId();
		// Clearing leaves "", not null.
		assertEquals("", mGame.getNotificationId());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void xlargeScreenIsATablet()
	{
		assertTrue(mGame.getIsTablet());
		assertEquals(4, mGame.getScreenSize());
	}

	@Test
	public void messageBeforeTheCallbackWaitsForIt()
	{
		mGame.setHandlerCallback(null);
		GameInstance.postMessage(16777216, 1, 0, "<p>early</p>");
		// With no callback set, two looper turns must show nothing. The message has to be held
		// rather than dropped, so it appears once the callback is set and the looper idles.
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(null, ShadowDialog.getLatestDialog());
		mGame.setHandlerCallback(mUnity.get());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void placeholderMacGivesEachInstallItsOwnUuid() throws Exception
	{
		WifiManager wifi = (WifiManager) mUnity.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// 02:00:00:00:00:00 is the fixed MAC that newer Android hands every app. If the UUID came
		// from it alone, two installs would get the same one.
		shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:00");
		String[] uuids = new String[2];
		for (int i = 0; i < 2; i++)
		{
			// Clearing the preferences makes each launch a fresh install, so the UUID is made anew
			// rather than read back.
			mGame.getSharedPreferences().edit().clear().commit();
			mHost.launch(null);
			uuids[i] = mGame.getDeviceUUID();
		}
		assertFalse(uuids[0], uuids[0].equals(uuids[1]));
	}
}
