package com.sylelor.tank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zentefen.unity.GameInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest
{
	private UnityMainActivity start()
	{
		return UnityHost.launch(null).get();
	}

	/** Unity asks for the prompt; returns the dialog it opened, or null. */
	private AlertDialog ask()
	{
		// Counts the dialogs first, so one left from an earlier ask is not taken as new.
		int before = ShadowDialog.getShownDialogs().size();
		GameInstance.postMessage(1, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getShownDialogs().size() > before ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	private void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every button is expected to close the dialog.
		assertFalse(dialog.isShowing());
	}

	private static SharedPreferences prefs()
	{
		return GameInstance.getSharedInstance().getSharedPreferences();
	}

	@Test
	public void rateStoresVersionOpensStoreAndAsksAgainOnlyForNewVersion()
	{
		UnityMainActivity unity = start();
		AlertDialog dialog = ask();
		assertTrue(dialog.isShowing());
		assertEquals("Rate now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Remind me later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("No, thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The flag key carries the version name, 1.0.0 here, so another version starts with no
		// flag.
		assertTrue(prefs().getBoolean("Rate1.0.0", false));
		Intent store = shadowOf(unity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.sylelor.tank.android", store.getDataString());
		assertEquals(null, ask());

		// Raising versionName and launching again gives a new key, so the prompt comes back.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.sylelor.tank.android").versionName = "1.0.1";
		start();
		assertNotNull(ask());
	}

	@Test
	public void laterWaitsADay()
	{
		start();
		click(ask(), AlertDialog.BUTTON_NEUTRAL);
		long stored = prefs().getLong("RateReminderRequestDate", 0);
		// Stored as wall-clock milliseconds, within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - stored) < 60000);
		assertEquals(null, ask());

		// Moves the stored time back 25 hours, 90,000,000 ms, past the day's wait.
		prefs().edit().putLong("RateReminderRequestDate", stored - 25L * 3600 * 1000).commit();
		assertNotNull(ask());
	}

	@Test
	public void declineIsFinal()
	{
		start();
		click(ask(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs().getBoolean("DeclinedToRate", false));
		assertEquals(null, ask());
	}
}
