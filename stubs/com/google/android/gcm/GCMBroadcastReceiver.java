// Stand-in for the GCM client library's receiver (com.google.android.gcm). It passes every intent
// it receives on to the intent service named by getGCMIntentServiceClassName.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		// No wake lock is taken here, unlike the library.
		context.startService(service);
	}

	/** Class name of the app's GCMBaseIntentService subclass; override when it is elsewhere. */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
