// Stand-in for the PayPal MECL SDK: the callback that hears how a device reference token fetch ended.
package com.paypal.android.MECL;

public interface PayPalListener {
	public void receivedDeviceReferenceToken(String deviceReferenceToken);

	public void couldNotFetchDeviceReferenceToken();
}
