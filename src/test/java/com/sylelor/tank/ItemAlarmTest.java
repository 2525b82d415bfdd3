package com.sylelor.tank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.zentefen.unity.GameInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ItemAlarmTest
{
	private LocalHttpHost mHost;
	private ActivityController<UnityMainActivity> mUnity;
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Alarms the app schedules stay here until a test fires them by hand.
	 */
	private final ShadowAlarmManager mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
	private final NotificationManager mNotifications = mApp.getSystemService(NotificationManager.class);

	/** HTTP goes to a local host, which notes each request and answers 200. */
	@Before
	public void recordReportsAndStartUnity() throws Exception
	{
		mHost = new LocalHttpHost();
		mUnity = mHost.launch(null);
	}

	@After
	public void restore() throws Exception
	{
		mHost.close();
	}

	/**
	 * Messages go in as the game sends them; idling the main looper makes their effects visible
	 * before the next line.
	 */
	private static void post(int what, int arg1, Object obj)
	{
		GameInstance.postMessage(what, arg1, 0, obj);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The running tasks: another app's first, then the app's own (top UnityMainActivity) at index. */
	private Notification fire(int index, String id)
	{
		// The loop runs index + 1 times: index 0 gives only the app's own task, and index -1 gives
		// no tasks at all.
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (int i = 0; i <= index; i++)
		{
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			String pkg = i == index ? mApp.getPackageName() : "com.other.app";
			task.baseActivity = new ComponentName(pkg, "Base");
			task.topActivity = new ComponentName(pkg, UnityMainActivity.class.getName());
			tasks.add(task);
		}
		shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(tasks);
		mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// Notifications are posted under tag id and number id.hashCode(), so a lookup needs both.
		return shadowOf(mNotifications).getNotification(id, id.hashCode());
	}

	@Test
	public void thirtyDayAlarmNotifiesReportsAndClickReachesOnNewIntentAfterASecond() throws Exception
	{
		// 2592000 s is 30 days, so the alarm is due 2592000000 ms after now on the elapsed clock.
		post(267, 2592000, new String[] { "owner1", "item7", "Your item is ready", "Item" });
		ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 2592000000L, alarm.triggerAtTime);
		Intent set = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ItemAlarmReceiver.class.getName(), set.getComponent().getClassName());
		assertEquals(ItemAlarmReceiver.ITEM_ALARM_ACTION, set.getAction());

		Notification shown = fire(1, "item7");
		assertEquals("Item", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your item is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// act=1 is the request sent once the notification is shown; act=2 below follows its click.
		assertNotNull(mHost.next("/tank/push.php?act=1&userid=owner1&id=item7&"));
		// A second item is scheduled and shown before the first is clicked; the click below must
		// still report item7.
		post(267, 60, new String[] { "owner1", "item9", "Another item", "Item" });
		assertNotNull(fire(1, "item9"));

		Intent click = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(UnityMainActivity.class.getName(), click.getComponent().getClassName());
		assertEquals(ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION, click.getAction());
		// singleTask is what routes the click to the running activity's onNewIntent instead of a
		// fresh instance, which mUnity.newIntent plays out here.
		ActivityInfo info = mApp.getPackageManager().getActivityInfo(click.getComponent(), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
		shown.contentIntent.send();
		mUnity.newIntent(shadowOf(mApp).getNextStartedActivity());
		assertNotNull(mHost.next("/tank/push.php?act=2&userid=owner1&id=item7&"));

		// Message 268 with the item id removes both its alarm and its notification.
		post(268, 0, "item7");
		assertTrue(mAlarms.getScheduledAlarms().isEmpty());
		assertNull(shadowOf(mNotifications).getNotification("item7", "item7".hashCode()));
	}

	@Test
	public void onTopNothingNoTaskLauncherEmptyTitleAppName()
	{
		String[] alarm = { "owner1", "item8", "Ready", "" };
		post(267, 5, alarm);
		// With the app's own task on top, the alarm shows nothing.
		assertNull(fire(0, "item8"));

		post(267, 5, alarm);
		// With no task of the app running, an empty title falls back to the app name and the click
		// opens MainActivity instead.
		Notification shown = fire(-1, "item8");
		assertEquals("Tank", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent click = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
		assertEquals(ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION, click.getAction());
	}
}
