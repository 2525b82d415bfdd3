// Stand-in for the Facebook SDK's Session (com.facebook). openActiveSession starts a login activity
// for result: action "com.facebook.LOGIN", String[] extra "permissions", request code
// DEFAULT_AUTHORIZE_ACTIVITY_CODE. The answer, handed to onActivityResult, opens the session when it
// is RESULT_OK with a non-empty String extra "access_token"; anything else fails the login.
package com.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class Session {
	private static final String TAG = "FacebookSession";
	private static final String LOGIN_ACTION = "com.facebook.LOGIN";
	private static final String EXTRA_PERMISSIONS = "permissions";
	private static final String EXTRA_ACCESS_TOKEN = "access_token";

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xFACE;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;

	private final StatusCallback mCallback;
	private SessionState mState = SessionState.OPENING;
	private String mAccessToken;

	private Session(StatusCallback callback) {
		mCallback = callback;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/**
	 * Makes a new active session. No token is cached between sessions, so without the login UI
	 * there is nothing to open and null is returned.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session(callback);
		sActiveSession = session;

		Intent intent = new Intent(LOGIN_ACTION);
		intent.putExtra(EXTRA_PERMISSIONS, permissions.toArray(new String[permissions.size()]));
		Log.i(TAG, "login requested, permissions " + permissions);
		try {
			activity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		} catch (ActivityNotFoundException e) {
			session.changeState(SessionState.CLOSED_LOGIN_FAILED, null, e);
		}
		return session;
	}

	/** Returns false when the result is not for the login activity. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			return false;
		}
		String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (resultCode == Activity.RESULT_OK && token != null && token.length() > 0) {
			changeState(SessionState.OPENED, token, null);
		} else {
			changeState(SessionState.CLOSED_LOGIN_FAILED, null,
					new Exception("login failed, result code " + resultCode));
		}
		return true;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void closeAndClearTokenInformation() {
		changeState(SessionState.CLOSED, null, null);
	}

	private void changeState(SessionState state, String token, Exception exception) {
		mState = state;
		mAccessToken = token;
		Log.i(TAG, "state " + state);
		if (mCallback != null) {
			mCallback.call(this, state, exception);
		}
	}
}
