// Stand-in for the MEASY carrier billing client. No carrier billing service exists here, so every
// transaction ends unpaid: its result reaches the owning activity's onActivityResult under request
// code 55968 with result code 500 (system unavailable). Only a test's own call to
// setNextResultCodeForTest(200) makes the next transaction pay.
package com.walkgame.measy.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MeasyClient {
	private static final String TAG = "MeasyClient";

	public static final int REQUEST_CODE = 55968;
	public static final int RESULT_PAID = 200;
	public static final int RESULT_SYSTEM_UNAVAILABLE = 500;

	private static Integer sNextResultCode;

	private final String mAccount;
	private final String mServiceCode;
	private Activity mActivity;
	private boolean mRequireUI = true;

	public MeasyClient(String account, String appKey, String serviceCode, Activity activity) {
		mAccount = account;
		mServiceCode = serviceCode;
		mActivity = activity;
	}

	public void isRequireUI(boolean requireUI) {
		mRequireUI = requireUI;
	}

	/**
	 * Starts a transaction. Its result is posted to the main looper and handed to the activity's
	 * onActivityResult, with an Intent holding "trxNo" and "resultCode".
	 */
	public void executeTrx(String trxNo, double price, String productName, boolean production) {
		final int resultCode;
		synchronized (MeasyClient.class) {
			resultCode = (sNextResultCode != null) ? sNextResultCode : RESULT_SYSTEM_UNAVAILABLE;
			sNextResultCode = null;
		}
		Log.i(TAG, String.format("trx %s: %s %.2f (account %s, service %s, production %b, ui %b) -> %d",
				trxNo, productName, price, mAccount, mServiceCode, production, mRequireUI, resultCode));

		final Intent data = new Intent();
		data.putExtra("trxNo", trxNo);
		data.putExtra("resultCode", resultCode);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliverResult(resultCode, data);
			}
		});
	}

	public void release() {
		mActivity = null;
	}

	/** Test-only: the result code the next executeTrx ends with (200 pays; null gives the default 500). */
	public static synchronized void setNextResultCodeForTest(Integer resultCode) {
		sNextResultCode = resultCode;
	}

	private void deliverResult(int resultCode, Intent data) {
		Activity activity = mActivity;
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Log.w(TAG, "transaction result dropped, no activity");
			return;
		}
		try {
			// onActivityResult is protected; the client calls it the way the framework would.
			Method onResult = Activity.class.getDeclaredMethod("onActivityResult",
					int.class, int.class, Intent.class);
			onResult.setAccessible(true);
			onResult.invoke(activity, REQUEST_CODE, resultCode, data);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw (cause instanceof RuntimeException) ? (RuntimeException)cause : new RuntimeException(cause);
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "could not deliver transaction result", e);
		}
	}
}
