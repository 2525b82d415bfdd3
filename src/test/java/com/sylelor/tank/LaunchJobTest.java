package com.sylelor.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sylelor.GSFunnel;
import com.zentefen.unity.GameInstance;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void launchKeepsDeviceUuidSendsReportsAndRegistersForPush() throws Exception
	{
		// A fixed ANDROID_ID lets the report be matched exactly.
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		try (LocalHttpHost host = new LocalHttpHost())
		{
			host.launch(null);
			GameInstance game = GameInstance.getSharedInstance();
			SharedPreferences prefs = mApp.getSharedPreferences("com.sylelor.tank.android", Context.MODE_PRIVATE);
			// The UUID is kept under "u" as Base64url text; parsing it again checks it is a
			// canonical UUID.
			String uuid = new String(Base64.getUrlDecoder().decode(prefs.getString("u", "")));
			assertEquals(UUID.fromString(uuid).toString(), game.getDeviceUUID());
			assertEquals("com.sylelor.tank.android", game.getPackageName());
			assertEquals("1.0.0", game.getVersionName());

			String device = host.next("/main/pregetdevice.php").toString();
			assertTrue(device, device.contains("?uuid=" + uuid + "&bundleID=com.sylelor.tank.android&client_ver=1.0.0&os=Android&device="));
			// enc is empty because no referrer came; rand and ram vary per run, so only digits are
			// required. (?s) lets .* cross the newline before the body.
			assertTrue(device, device.matches("(?s).*&androidID=a1b2c3&enc=&rand=\\d+&ram=\\d+&isGooglePlay=0\\s*"));
			String adId = AdvertisingIdClient.getAdvertisingIdInfo(mApp).getId();
			assertTrue(host.next("/main/preget_adID.php").toString().contains("&AD_ID=" + adId + "&"));
			// The first GCMRegistrar line shows that registration ran at launch for the app's
			// package.
			assertEquals("register com.sylelor.tank.android for senders [000000000000]", ShadowLog.getLogsForTag("GCMRegistrar").get(0).msg);

			// A second launch must reuse the stored UUID, not make a new one.
			host.launch(null);
			assertEquals(uuid, game.getDeviceUUID());
			assertTrue(host.next("/main/pregetdevice.php").toString().contains("?uuid=" + uuid + "&"));
		}
	}

	@Test
	public void funnelKeepsFirstTimesSavesOnStopAndPostsSavedNodes() throws Exception
	{
		SharedPreferences funnel = mApp.getSharedPreferences("GSFunnel", Context.MODE_PRIVATE);
		// A node time saved by an earlier run; it is posted at launch and must survive a later
		// logEvent(3).
		funnel.edit().putString("GSFunnel", "{\"3\":100}").commit();
		try (LocalHttpHost host = new LocalHttpHost())
		{
			ActivityController<UnityMainActivity> unity = host.launch(null);
			String uuid = GameInstance.getSharedInstance().getDeviceUUID();
			assertTrue(host.next("tank_funnel.php").toString().endsWith("&node=" + URLEncoder.encode("{\"3\":100}", UTF_8)));

			GSFunnel.setUserId("tanker");
			GSFunnel.setMemorySize(512);
			GSFunnel.logEvent(3);
			GSFunnel.logEvent(4);
			unity.pause().stop();
			JSONObject saved = new JSONObject(funnel.getString("GSFunnel", ""));
			assertEquals(100, saved.getLong("3"));
			// Event 4 is new and stamped in seconds; 5 s of slack covers the run.
			assertEquals(System.currentTimeMillis() / 1000, saved.getLong("4"), 5);
			String post = "machineID=" + uuid + "&userID=tanker&mem=512&bundleID=com.sylelor.tank.android&version=1.0.0&node=" + URLEncoder.encode(saved.toString(), UTF_8);
			String sent = host.next("tank_funnel.php").toString();
			// Stopping both saves the funnel and posts it, with the form fields as the body after
			// the request line.
			assertTrue(sent, sent.startsWith("POST /tank/tank_funnel.php?rand=") && sent.endsWith("\n" + post));
			unity.start();
			// Starting again posts the same saved nodes once more.
			assertTrue(host.next("tank_funnel.php").toString().endsWith("\n" + post));
		}
	}

	@Test
	public void funnelPostsNothingWithoutNodes() throws Exception
	{
		try (LocalHttpHost host = new LocalHttpHost())
		{
			ActivityController<UnityMainActivity> unity = host.launch(null);
			// If this first stop posted anything, next would return that request first and the
			// check for node 5 would fail.
			unity.pause().stop().restart();
			GSFunnel.logEvent(5);
			unity.stop();
			assertTrue(host.next("tank_funnel.php").toString().contains("&node=" + URLEncoder.encode("{\"5\":", UTF_8)));
		}
	}
}
