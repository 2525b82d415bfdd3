/*
 * Launches a PendingIntent taken from its extras with startIntentSenderForResult and relays the
 * outcome to the activity that started it, returning the launching intent's other extras plus the
 * returned data.
 */
package com.sylelor.purchase.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public class InAppBillingProxyActivity extends Activity
{
	public static final String IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA = "com.sylelor.purchase.v3.in_app_billing_proxy_request_code";
	public static final String IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA = "com.sylelor.purchase.v3.in_app_billing_proxy_pending_intent";

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		if (!extras.containsKey(IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA)) finish();
		if (!extras.containsKey(IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA)) finish();

		int requestCode = extras.getInt(IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA);

		PendingIntent pendingIntent = (PendingIntent)extras.getParcelable(IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA);
		try
		{
			startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Intent returnIntent = new Intent();

		Intent myIntent = getIntent();
		// The two proxy extras are removed so the caller gets back only its own extras; data's
		// extras are added afterwards, so they win on any shared key.
		myIntent.removeExtra(IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA);
		myIntent.removeExtra(IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA);

		returnIntent.putExtras(myIntent);
		if (data != null) returnIntent.putExtras(data);

		// The resultCode from the launched intent is passed back unchanged.
		setResult(resultCode, returnIntent);

		finish();
	}
}
