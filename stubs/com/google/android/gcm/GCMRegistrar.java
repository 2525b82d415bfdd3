// Stand-in for the GCM client library's registrar (com.google.android.gcm). Nothing answers a
// registration here: register only logs the request. The registration id is kept in the app's
// SharedPreferences file "gcm_registrar"; GCMBaseIntentService stores it there when a REGISTRATION
// intent carries one.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFS_NAME = "gcm_registrar";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {}

	/** GCM needs API level 8 (Froyo) or later. */
	public static void checkDevice(Context context) {
		// The library also throws when the services framework is absent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("GCM needs API level 8, device has " + Build.VERSION.SDK_INT);
		}
	}

	/** The app must declare a receiver for the RECEIVE and REGISTRATION actions. */
	public static void checkManifest(Context context) {
		// Only receivers are checked here; the library also checks the app's permissions.
		checkReceiver(context, GCMBaseIntentService.ACTION_RECEIVE);
		checkReceiver(context, GCMBaseIntentService.ACTION_REGISTRATION);
	}

	private static void checkReceiver(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + action + " in " + context.getPackageName());
		}
	}

	/** Returns "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Log.i(TAG, "register " + context.getPackageName() + " for senders " + Arrays.toString(senderIds));
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
