package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives incoming SMS and hands the observer a JSON array with one object per message
 * (address, body, time).
 */
public class ZenteFenSMSReceiver extends BroadcastReceiver {
	public static final IntentFilter INTENT_FILTER = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");

	public interface ZenteFenSMSReceiverObserver {
		void onSMSReceived(String json);
	}

	private ZenteFenSMSReceiverObserver mObserver;

	public void setSMSReceiverObserver(ZenteFenSMSReceiverObserver observer) {
		mObserver = observer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (mObserver == null || extras == null) {
			return;
		}

		Object[] pdus = (Object[]) extras.get("pdus");
		JSONArray messages = new JSONArray();
		if (pdus != null) {
			for (Object pdu : pdus) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
				if (sms == null) {
					continue;
				}
				try {
					JSONObject obj = new JSONObject();
					obj.put("address", sms.getOriginatingAddress());
					obj.put("body", sms.getMessageBody());
					obj.put("time", sms.getTimestampMillis());
					messages.put(obj);
				} catch (JSONException e) {
				}
			}
		}
		mObserver.onSMSReceived(messages.toString());
	}
}
