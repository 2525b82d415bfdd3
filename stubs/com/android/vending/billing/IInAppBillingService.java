// Stand-in for the Play Store in-app billing service interface (API 3). No store is installed here:
// Stub.asInterface hands out a binder's own local IInAppBillingService (a test may bind its own Stub
// subclass through Robolectric's ShadowApplication), and otherwise an object whose every call fails
// with DeadObjectException, as a binder to a missing store would, so nothing is ever paid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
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
		 * cannot be reached here) a service that cannot be reached.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder != null) {
				IInterface local = binder.queryLocalInterface(DESCRIPTOR);
				if (local instanceof IInAppBillingService) {
					return (IInAppBillingService)local;
				}
			}
			// A null or remote binder gives an object whose calls throw DeadObjectException. The
			// generated AIDL asInterface returns null for a null binder and a proxy for a remote
			// one.
			return new Unavailable(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** A device without the store: every call finds no live service behind the binder. */
	static final class Unavailable implements IInAppBillingService {
		private final IBinder mRemote;

		Unavailable(IBinder remote) {
			mRemote = remote;
		}

		@Override
		public IBinder asBinder() {
			return mRemote;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
				throws RemoteException {
			throw new DeadObjectException();
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
				throws RemoteException {
			throw new DeadObjectException();
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) throws RemoteException {
			throw new DeadObjectException();
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
				throws RemoteException {
			throw new DeadObjectException();
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
				throws RemoteException {
			throw new DeadObjectException();
		}
	}
}
