// Stand-in for the GCM client library's intent service (com.google.android.gcm). It dispatches the
// intents GCMBroadcastReceiver hands it: RECEIVE goes to onMessage; REGISTRATION goes to onError
// when it has an "error" extra, to onUnregistered when it has an "unregistered" extra, otherwise to
// onRegistered with its "registration_id" extra, which is stored for GCMRegistrar.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
	private static final String TAG = "GCMBaseIntentService";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Lets a subclass name its senders. This stand-in never registers again by itself, so it does
	 * not ask.
	 */
	protected String[] getSenderIds(Context context) {
		// Returns an empty array here; the library throws IllegalStateException when no sender ids
		// were given.
		return new String[0];
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else if (ACTION_REGISTRATION.equals(action)) {
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			String regId = intent.getStringExtra("registration_id");
			if (error != null) {
				Log.i(TAG, "registration error " + error);
				onError(context, error);
			} else if (unregistered != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				Log.i(TAG, "unregistered " + oldId);
				onUnregistered(context, oldId);
			} else if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				Log.i(TAG, "registered " + regId);
				onRegistered(context, regId);
			}
		}
	}
}
