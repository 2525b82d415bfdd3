package com.sylelor.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zentefen.unity.GameInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void mainActivityOpensUnityMainActivity()
	{
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UnityMainActivity.class.getName(), intent.getComponent().getClassName());

		Robolectric.buildActivity(UnityMainActivity.class, intent).setup();
		assertEquals("com.sylelor.tank.android", GameInstance.getSharedInstance().getPackageName());
		assertFalse(GameInstance.getSharedInstance().getDeviceUUID().isEmpty());
	}
}
