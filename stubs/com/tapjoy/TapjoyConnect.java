// Stand-in for the Tapjoy connect SDK (com.tapjoy). Nothing connects: the request is written to the
// log under the tag "TapjoyConnect" (the secret key is left out).
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public final class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";

	private TapjoyConnect() {}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i(TAG, "requestTapjoyConnect " + appId + " for " + context.getPackageName());
	}
}
