package com.sylelor.tank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the host steps (MainActivity opens UnityMainActivity) and what the log was told. */
public final class UnityHost
{
	/** MainActivity started with the given intent (null: the launcher's), then the activity it opens. */
	public static ActivityController<UnityMainActivity> launch(Intent intent)
	{
		Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Set up from the intent MainActivity started, as the platform would start it.
		return Robolectric.buildActivity(UnityMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Starts MainActivity, follows it to UnityMainActivity and clears the log. */
	public static Activity start()
	{
		Activity unity = launch(null).get();
		// Cleared so later reads see only lines logged after the launch.
		ShadowLog.clear();
		return unity;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The lines logged under tag, waiting up to 10 s for at least count of them from other threads. */
	public static List<String> told(String tag, int count)
	{
		List<String> lines = new ArrayList<String>();
		// Up to 100 rounds of 100 ms, about 10 s; returns what was logged even if fewer than
		// count, and at once if count is 0.
		for (int i = 0; i < 100; i++) {
			lines.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
				lines.add(item.msg);
			if (lines.size() >= count)
				break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and returns the lines so far.
				break;
			}
		}
		return lines;
	}
}
