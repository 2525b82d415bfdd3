// Stand-in for the Play Store in-app billing service interface (API 3). No store is installed here:
// Stub.asInterface hands out a binder's own local IInAppBillingService (a test may bind its own Stub
// subclass through Robolectric's ShadowApplication), and otherwise an object that answers every
// call with RESPONSE_CODE 3 (billing unavailable), so nothing is ever paid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The binder's local service when it has one; otherwise (no binder, or a remote one that
		 * cannot be reached here) a service that reports billing unavailable.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder != null) {
				IInterface local = binder.queryLocalInterface(DESCRIPTOR);
				if (local instanceof IInAppBillingService) {
					return (IInAppBillingService)local;
				}
			}
			return new Unavailable(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** The answer of a device without the store: every request gets BILLING_UNAVAILABLE. */
	static final class Unavailable implements IInAppBillingService {
		private static final int BILLING_UNAVAILABLE = 3;

		private final IBinder mRemote;

		Unavailable(IBinder remote) {
			mRemote = remote;
		}

		@Override
		public IBinder asBinder() {
			return mRemote;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			return unavailable();
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			return unavailable();
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			return unavailable();
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return BILLING_UNAVAILABLE;
		}

		private static Bundle unavailable() {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return bundle;
		}
	}
}
