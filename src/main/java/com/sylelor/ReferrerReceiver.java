/*
 * Forwards a received broadcast to every receiver class named in its own manifest meta-data under
 * keys starting with "forward.". It reads that meta-data through PackageManager, creates each
 * class by reflection with its no-argument constructor, and calls its onReceive with the same
 * Context and Intent. The order follows the Bundle's key set, not the numeric suffix.
 */
package com.sylelor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Set;

/**
 * 此類別會將收到的廣播轉送給其他BroadcastReceiver。
 * 
 * 要轉送的類別設定於此receiver的Manifest Meta-data，名稱以「forward.」開頭，值為類別名稱。
 * 設定方法如下：
 * <pre>
{@code 
<receiver android:name="com.sylelor.ReferrerReceiver"
    android:exported="true">
    <intent-filter>
        <action android:name="com.android.vending.INSTALL_REFERRER" />
    </intent-filter>
    <!-- 以下為轉送廣播的類別，可以有任意個forward. -->
    <meta-data
        android:name="forward.0"
        android:value="com.sylelor.BroadcastReceiverA" />
    <meta-data
        android:name="forward.1"
        android:value="com.sylelor.BroadcastReceiverB" />
</receiver>
}
</pre>
 */
public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// getClass() makes a subclass look up its own manifest entry.
			ComponentName comp = new ComponentName(context, getClass());
			ActivityInfo ai = context.getPackageManager().getReceiverInfo(comp, PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				Set<String> keys = bundle.keySet();
				for (String key : keys) {
					if (key.startsWith("forward.")) {
						String klass = bundle.getString(key);
						// One failing class (missing, not a BroadcastReceiver, or throwing in
						// onReceive) is ignored, so the remaining receivers still run.
						try {
							BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(klass).newInstance();
							receiver.onReceive(context, intent);
						} catch (Exception e) {
							
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

}
