package com.sylelor.tank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;
import com.zentefen.unity.GameInstance;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest
{
	private Activity mUnity;

	/** Posts Facebook login and answers the login screen it asks for with the given result. */
	private void login(int resultCode, Intent answer)
	{
		mUnity = UnityHost.launch(null).get();
		GameInstance.postMessage(268435456, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult request = shadowOf(mUnity).getNextStartedActivityForResult();
		assertEquals("com.facebook.LOGIN", request.intent.getAction());
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, request.requestCode);
		assertArrayEquals(new String[] { "user_birthday", "user_friends" }, request.intent.getStringArrayExtra("permissions"));
		shadowOf(mUnity).receiveResult(request.intent, resultCode, answer);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastToldUnity()
	{
		List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("Unity");
		return told.get(told.size() - 1).msg;
	}

	@Test
	public void loginSendsTokenAndLogoutClearsIt()
	{
		login(Activity.RESULT_OK, new Intent().putExtra("access_token", "EAAtoken"));
		assertEquals("Socket.getFBString(EAAtoken)", lastToldUnity());

		GameInstance.getSharedInstance().commitFacebook("EAAtoken", 99L);
		GameInstance.postMessage(268435457, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A null token leaves no stored value.
		assertNull(GameInstance.getSharedInstance().getFacebookToken());
		assertFalse(GameInstance.getSharedInstance().getSharedPreferences().contains("facebookToken"));
		assertEquals(0L, GameInstance.getSharedInstance().getSharedPreferences().getLong("facebookExpire", 99L));
		assertEquals("Socket.getFBString()", lastToldUnity());
	}

	@Test
	public void cancelledLoginSendsEmptyString()
	{
		login(Activity.RESULT_CANCELED, null);
		assertEquals("Socket.getFBString()", lastToldUnity());
	}
}
