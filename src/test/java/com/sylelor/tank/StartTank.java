package com.sylelor.tank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.zentefen.unity.GameInstance;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.List;
import java.util.Set;

import org.apache.harmony.security.provider.crypto.CryptoProvider;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's start (mvn -q test -Dtest=StartTank): launches MainActivity under Robolectric,
 * follows it to UnityMainActivity, then plays Unity's part from a calls file (-Dcalls=FILE,
 * default examples/unity-calls.txt), one "WHAT ARG1 ARG2 OBJ" per line, posted through
 * GameInstance.postMessage. It prints what Unity was told and each activity, dialog and window
 * that opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTank
{
	/** The messages whose obj is an array (the big banner, the item alarm and the purchase). */
	private static final Set<Integer> ARRAY_MESSAGES = Set.of(264, 267, 536870912);

	private int mUnityLinesSeen;
	private int mDialogsSeen;
	private PopupWindow mLastWindow;

	@Test
	public void start() throws Exception
	{
		// The old platform's "Crypto" provider, which GameInstance's purchase data asks for.
		Security.addProvider(new CryptoProvider());

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity only forwards; the intent it started is used to build UnityMainActivity.
		Intent intent = shadowOf(main).getNextStartedActivity();
		System.out.println("activity " + intent.getComponent().getClassName());
		Activity unity = Robolectric.buildActivity(UnityMainActivity.class, intent).setup().get();
		report(unity);

		String file = System.getProperty("calls", "examples/unity-calls.txt");
		for (String line : Files.readAllLines(Paths.get(file)))
		{
			line = line.trim();
			// Blank lines and lines starting with # are skipped.
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			// At most four parts, so OBJ may itself hold spaces, as a JSON array can.
			String[] part = line.split(" ", 4);
			// A field that is not a number throws and ends the run.
			int what = Integer.parseInt(part[0]);
			// A line with three fields posts a null obj.
			Object obj = part.length > 3 ? part[3] : null;
			// For these messages OBJ is a JSON array of strings, posted as String[]: ["a","b"]
			// becomes {"a", "b"}.
			if (obj != null && ARRAY_MESSAGES.contains(what))
			{
				JSONArray array = new JSONArray(part[3]);
				String[] strings = new String[array.length()];
				for (int i = 0; i < strings.length; i++)
				{
					strings[i] = array.getString(i);
				}
				obj = strings;
			}
			System.out.println("> " + line);
			GameInstance.postMessage(what, Integer.parseInt(part[1]), Integer.parseInt(part[2]), obj);
			// Runs what the message posted before reporting what it did.
			shadowOf(Looper.getMainLooper()).idle();
			report(unity);
		}
	}

	private void report(Activity unity)
	{
		List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("Unity");
		// The counter persists across reports, so each Unity line prints once.
		for (; mUnityLinesSeen < told.size(); mUnityLinesSeen++)
		{
			System.out.println("Unity told: " + told.get(mUnityLinesSeen).msg);
		}
		Application app = RuntimeEnvironment.getApplication();
		// Drains starts from both the activity and the application, the activity's first.
		for (Intent started; (started = shadowOf(unity).getNextStartedActivity()) != null
				|| (started = shadowOf(app).getNextStartedActivity()) != null; )
		{
			System.out.println("activity " + started);
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; mDialogsSeen < dialogs.size(); mDialogsSeen++)
		{
			Dialog dialog = dialogs.get(mDialogsSeen);
			CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
			System.out.println("dialog " + dialog.getClass().getName() + (message != null ? ": " + message : ""));
		}
		// Only the latest popup window is checked; mLastWindow keeps the same window from printing
		// again on later reports.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (window != null && window != mLastWindow && window.isShowing())
		{
			System.out.println("window " + window.getClass().getName());
			mLastWindow = window;
		}
	}
}
