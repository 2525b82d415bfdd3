// Stand-in for the PayPal MECL SDK. No PayPal server can be reached here, so a fetch of the device
// reference token answers couldNotFetchDeviceReferenceToken, unless a test has handed in a token
// with setNextDeviceReferenceTokenForTest.
package com.paypal.android.MECL;

import android.content.Context;
import android.util.Log;

public class PayPal {
	private static final String TAG = "PayPal";

	private static PayPal sInstance;
	private static String sNextToken;

	private String mLanguage;

	private PayPal() {
	}

	public static synchronized PayPal getInstance() {
		if (sInstance == null) {
			sInstance = new PayPal();
		}
		return sInstance;
	}

	/**
	 * Answers the listener at once, on the calling thread. The token set by a test is given out
	 * once; without it the fetch fails.
	 */
	public static void fetchDeviceReferenceTokenWithAppID(Context context, String appId, int server,
			PayPalListener listener) {
		String token;
		synchronized (PayPal.class) {
			token = sNextToken;
			sNextToken = null;
		}

		if (token != null) {
			listener.receivedDeviceReferenceToken(token);
		} else {
			Log.w(TAG, "no device reference token for app " + appId + " (server " + server + ")");
			listener.couldNotFetchDeviceReferenceToken();
		}
	}

	/** Test-only: the token the next fetchDeviceReferenceTokenWithAppID answers with (null clears it). */
	public static synchronized void setNextDeviceReferenceTokenForTest(String token) {
		sNextToken = token;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}
}
