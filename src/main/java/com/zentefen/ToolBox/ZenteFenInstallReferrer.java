/*
 * Captures the install referrer broadcast, relays it to other receivers named in this receiver's
 * manifest meta-data, and stores the raw referrer text in shared preferences.
 * getInstallReferrerString returns the stored text unchanged, or empty when none is stored, while
 * getInstallReferrerValues URL-decodes it and splits it into key/value pairs.
 */
package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ZenteFenInstallReferrer extends BroadcastReceiver {

	/**
	 * onReceive writes this preference file and key, and the two static getters read them.
	 */
	static final String INSTALL_PREFERENCE = "InstallReferrer"; 
	static final String REFERRAL_URL = "InstallReferral";
	
	/**
	 * Example: the stored text "a%3D1%26b%3D2" decodes to "a=1&b=2" and yields {a=1, b=2}. Parts
	 * without a value are dropped, a repeated key keeps its last value, and for "k=x=y" only "x"
	 * is kept. A malformed escape throws before the loop, which returns an empty map.
	 */
	public static HashMap<String, String> getInstallReferrerValues(Context context) {
		
		HashMap<String, String> refs = new HashMap<String, String>();
		
		try {
			SharedPreferences settings = context.getSharedPreferences(INSTALL_PREFERENCE, 0);
			String referrer = settings.getString(REFERRAL_URL, "");
			
			String[] parameters = URLDecoder.decode(referrer, "UTF-8").split("&");
			for (String arg : parameters) {
				String[] kv = arg.split("=");
				if (kv.length > 1) {
					refs.put(kv[0], kv[1]);
				}
			}
			return refs;
		} catch (Exception e) {
			return refs;
		}
	}

	public static String getInstallReferrerString(Context context) {

			SharedPreferences settings = context.getSharedPreferences(INSTALL_PREFERENCE, 0);
			String referrer = settings.getString(REFERRAL_URL, "");
				
			return referrer;
	}
	
	@Override 
	public void onReceive(Context context, Intent intent) { 

		try {
			// Reads the meta-data of this receiver's own manifest entry.
			ComponentName comp = new ComponentName(context, getClass()); 
			ActivityInfo ai = context.getPackageManager().getReceiverInfo(comp, PackageManager.GET_META_DATA); 

			Bundle metaData = ai.metaData; 

			if (metaData != null) { 

				Set<String> keys = metaData.keySet(); 
				Iterator<String> keyIter = keys.iterator(); 

				// Forward the broadcast to every receiver listed under a "forward." meta-data key
				while (keyIter.hasNext()) {

					String key = keyIter.next(); 
					// Each "forward." key names a receiver class. It is created through its
					// no-argument constructor and called at once with the same intent; failures
					// are skipped silently, and the order follows the Bundle's key set.
					if (key.startsWith("forward.")) {

						String receiverName = metaData.getString(key); 

						try {

							Class<?> receiverClass = Class.forName(receiverName); 
							BroadcastReceiver receiver = (BroadcastReceiver) receiverClass.newInstance(); 

							receiver.onReceive(context, intent); 

						} catch (Exception e) { 

						} 
					} 
				} 
			}

			// Runs after forwarding; a later referrer overwrites the stored one, and commit writes
			// synchronously. If getReceiverInfo throws, the outer catch skips this step too.
			if (intent.hasExtra("referrer")) {
				String referrer = intent.getStringExtra("referrer");
				SharedPreferences settings = context.getSharedPreferences(INSTALL_PREFERENCE, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(REFERRAL_URL, referrer);
				editor.commit();

			}
		} catch (Exception e) {
			
		}

	} 
}
