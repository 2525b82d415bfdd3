package com.zentefen.ToolBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sylelor.tank.LocalHttpHost;
import com.zentefen.unity.GameInstance;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final NotificationManager mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Android's delivery: the broadcast to the manifest's receiver, then the service it starts. */
	private void deliver(String action, Intent extras)
	{
		// Category and package are set to the app's own, so the manifest's receiver matches the
		// broadcast.
		mApp.sendBroadcast(new Intent(action).addCategory(mApp.getPackageName()).setPackage(mApp.getPackageName()).putExtras(extras));
		shadowOf(Looper.getMainLooper()).idle();
		// A started service is only recorded, not run, so it is built from that intent and given
		// one start command.
		Robolectric.buildService(ZenteFenGCM.GCMService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
		// Every looper is idled so work handed to background handlers finishes before the checks.
		for (Looper looper : ShadowLooper.getAllLoopers())
		{
			shadowOf(looper).idle();
		}
	}

	private void push(String serial, String key, String value)
	{
		// The serial becomes the notification id, "msg" its text, and notify_id what a tap on it
		// carries.
		deliver("com.google.android.c2dm.intent.RECEIVE", new Intent().putExtra("serial", serial).putExtra("msg", "Tanks ready").putExtra("notify_id", "N-" + serial).putExtra(key, value));
	}

	private Notification awaitNotification(int id) throws InterruptedException
	{
		// Polls for up to 500 × 20 ms = 10 s, because the image is fetched outside the idled
		// loopers.
		for (int i = 0; i < 500 && shadowOf(mNm).getNotification(id) == null; i++)
		{
			Thread.sleep(20);
		}
		return shadowOf(mNm).getNotification(id);
	}

	@Test
	public void plainPushesOpenTheAppWhichHandsEachItsOwnNotifyIdToGameInstance() throws Exception
	{
		push("7", "GGLink", null);
		Notification n = shadowOf(mNm).getNotification(7);
		assertEquals("Tank", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tanks ready", n.extras.getString(Notification.EXTRA_TEXT));
		// A second push before the first is checked shows each notification keeps its own
		// notify_id.
		push("8", "GGLink", null);
		assertEquals("N-7", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("GCM_NOTIFY_ID"));

		try (LocalHttpHost host = new LocalHttpHost())
		{
			host.launch(shadowOf(shadowOf(mNm).getNotification(8).contentIntent).getSavedIntent());
			assertEquals("N-8", GameInstance.getSharedInstance().getNotificationId());
		}
	}

	@Test
	public void linkPushWithNonNumericSerialOpensTheLinkUnderId0()
	{
		// A serial that is not a number is posted under id 0.
		push("x7", "GGLink", "http://news.example/event");
		Intent tap = shadowOf(shadowOf(mNm).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals(Uri.parse("http://news.example/event"), tap.getData());
	}

	@Test
	public void imagePushesUseRemoteViewsAndBigPicture() throws Exception
	{
		try (LocalHttpHost host = new LocalHttpHost())
		{
			// Real image bytes are served so the download decodes.
			host.body = Files.readAllBytes(Paths.get("src/main/res/drawable/bg_03.png"));
			push("8", "background_img", "http://img.example/bg.png");
			// This notification is already there once delivery returns; the big picture one below
			// arrives later, so it is awaited.
			assertEquals(R.layout.zentefen_gcm_remoteview, shadowOf(mNm).getNotification(8).contentView.getLayoutId());
			assertNotNull(host.next("http://img.example/bg.png"));

			push("9", "big_img", "http://img.example/big.png");
			Notification n = awaitNotification(9);
			assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
			assertNotNull(host.next("http://img.example/big.png"));
		}
	}

	@Test
	public void registrationStoresIdSoStartReturnsTrue() throws Exception
	{
		try (LocalHttpHost host = new LocalHttpHost())
		{
			Activity unity = host.launch(null).get();
			// start returns false until a registration id has been stored.
			assertFalse(ZenteFenGCM.start(unity));
			deliver("com.google.android.c2dm.intent.REGISTRATION", new Intent().putExtra("registration_id", "reg-42"));
			assertEquals("reg-42", GameInstance.getSharedInstance().getGCMRegistrationId());
			assertTrue(ZenteFenGCM.start(unity));
		}
	}

	@Test
	public void userDefaultNotifyFalsePostsNothing()
	{
		// With this preference off, a push posts no notification at all.
		mApp.getSharedPreferences("SYLELOR_PREFERENCES", 0).edit().putBoolean("UserDefaultNotify", false).commit();
		push("7", "GGLink", null);
		assertEquals(0, shadowOf(mNm).size());
	}
}
