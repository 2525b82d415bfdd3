/*
 * Records install attribution from a referrer broadcast. After the base receiver handles the
 * broadcast, it URL-decodes the "referrer" extra, splits it on '&' into key=value pairs, and saves
 * the value of the first "enc" pair in the app's private preferences under the referral-URL key.
 */
package com.sylelor.tank;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sylelor.ReferrerReceiver;
import com.zentefen.unity.GameInstance;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GSReferrerReceiver extends ReferrerReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// Any exception from decoding, matching or saving is swallowed, so the broadcast ends
		// quietly with nothing saved.
		try {
			String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
			String[] referrerArray = referrer.split("&"); 
			// The key must be one or more non-blank characters, and the value may be empty.
			// Because the key group is greedy, "a=b=c" splits into key "a=b" and value "c", and
			// "enc=" stores an empty string.
			Pattern p = Pattern.compile("([\\S]+)=([\\S]*)");
			for (String installInfo : referrerArray) {
				Matcher m = p.matcher(installInfo);
				if (m.matches()) {
					String keyString = m.group(1);
					
					if (keyString.equals("enc")) {
						SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), 
								Context.MODE_PRIVATE);
						sp.edit().putString(GameInstance.REFERRAL_URL, m.group(2)).commit();
						// Only the first "enc" pair is saved. Any later pairs are never examined.
						break;
					}
				} 
			}
		} catch (Exception e) {}
	}
}
