/*
 * Starts a purchase through MeasyClient from Unity and reports a result code with a localized
 * message to one listener. initialize stores the account and service settings. Each startPurchase
 * copies them, along with the transaction details, into a Bundle and posts it to a main-looper
 * Handler, which opens HelperActivity with that Bundle. HelperActivity builds the client, runs the
 * transaction, maps the returned code to a string resource, calls the listener through the shared
 * instance, and finishes.
 */
package com.sylelor.purchase.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sylelor.tank.android.R;
import com.unity3d.player.UnityPlayer;
import com.walkgame.measy.client.MeasyClient;

public class MeasyBillingHelper {
    /**
     * The only message code handled; its value just has to match the switch below.
     */
    private static final int MEASY_MESSAGE_START_PURCHASE = 100;

    private Handler mHandler;
    /**
     * Set by initialize and read by HelperActivity through the singleton; onPurchaseFinished is
     * skipped when it is null.
     */
    private MeasyListener mListener;

    private String mAccount;
    private String mAppKey;
    private String mServiceCode;
    /**
     * Copied into every purchase Bundle, so a later initialize affects only purchases started
     * after it.
     */
    private boolean mRequireUI;

    public static interface MeasyListener {
        public void onPurchaseFinished(int result, String errorMessage);
    }

    private static class Singleton {
        private static final MeasyBillingHelper Instance = new MeasyBillingHelper();
    }

    private MeasyBillingHelper() {
        // The main looper lets HelperActivity be started from the UI thread even when
        // startPurchase is called from another thread.
        mHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
    }

    public static MeasyBillingHelper getSharedInstance() {
        return Singleton.Instance;
    }

    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MEASY_MESSAGE_START_PURCHASE: {
                    Bundle data = msg.getData();
                    // The whole Bundle travels as one extra, so HelperActivity reads back the same
                    // keys startPurchase wrote.
                    Intent helper = new Intent(UnityPlayer.currentActivity, HelperActivity.class);
                    helper.putExtra("purchase_data", data);
                    // The Unity activity gets no result from this launch; the purchase outcome
                    // reaches the listener from HelperActivity instead.
                    UnityPlayer.currentActivity.startActivity(helper);
                }
                    break;
            }

            return true;
        }

    }

    public void initialize(MeasyListener listener, String account, String app_key, String service_code, boolean require_ui) {
        mListener = listener;
        mAccount = account;
        mAppKey = app_key;
        mServiceCode = service_code;
        mRequireUI = require_ui;
    }

    /**
     * Reads the fields set by initialize at call time, so without an earlier initialize, account,
     * appkey and servicecode are sent as null.
     */
    public void startPurchase(String trx, String product, double price, boolean isProduction) {
        Message msg = mHandler.obtainMessage(MEASY_MESSAGE_START_PURCHASE);
        Bundle data = new Bundle();
        data.putString("account", mAccount);
        data.putString("appkey", mAppKey);
        data.putString("servicecode", mServiceCode);
        data.putBoolean("require_ui", mRequireUI);
        data.putString("trx", trx);
        data.putString("product", product);
        data.putDouble("price", price);
        data.putBoolean("production", isProduction);
        // setData attaches the Bundle and sendToTarget queues it on mHandler, so the Intent is
        // built later on the main thread.
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Holds the MeasyClient for one transaction and turns its activity result into a listener
     * call.
     */
    public static class HelperActivity extends Activity
    {
        private MeasyClient mClient;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Keys must match those written in startPurchase; getBoolean and getDouble return
            // false and 0 for absent keys.
            Bundle data = getIntent().getBundleExtra("purchase_data");
            String account = data.getString("account");
            String appkey = data.getString("appkey");
            String servicecode = data.getString("servicecode");
            boolean require_ui = data.getBoolean("require_ui");
            String trx = data.getString("trx");
            String product = data.getString("product");
            double price = data.getDouble("price");
            boolean production = data.getBoolean("production");

            // The client is tied to this activity and freed in onDestroy. The activity finishes
            // once the result has been handed to the listener.
            mClient = new MeasyClient(account, appkey, servicecode, this);
            mClient.isRequireUI(require_ui);
            mClient.executeTrx(trx, price, product, production);
        }

        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only results under this request code are handled; for any other code nothing is
            // reported and finish is not called here.
            if (requestCode == 55968) {
                String msg = "";
                // Each known code maps to its own string resource and any other code to the
                // unknown-error string; for example, 402 gives the network message and 999 gives
                // the unknown one.
                switch(resultCode) {
                    case 100:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_trxExpired);
                    }
                    break;

                    case 101:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_op);
                    }
                    break;

                    case 102:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_notSupport);
                    }
                    break;

                    case 103:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_overCredit);
                    }
                    break;

                    case 104:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_userAuthorize);
                    }
                    break;
//OK
                    case 200:
                    {
                    }
                    break;

                    case 201:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_userCancel);
                    }
                    break;

                    case 400:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_paramInvalid);
                    }
                    break;

                    case 402:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_network);
                    }
                    break;

                    case 403:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_msisdnConfirm);
                    }
                    break;

                    case 404:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_emulator);
                    }
                    break;

                    case 405:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_country);
                    }
                    break;

                    case 500:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_systemUnavailable);
                    }
                    break;

                    default:
                    {
                        msg = getString(R.string.zentefen_purchase_measy_error_unknown);
                    }
                    break;
                }

                // The raw resultCode goes to the listener, and success arrives as 200 with an
                // empty msg, so the code, not the message, tells success from failure.
                if (MeasyBillingHelper.getSharedInstance().mListener != null) {
                    MeasyBillingHelper.getSharedInstance().mListener.onPurchaseFinished(resultCode, msg);
                }
                // Finishing leads to onDestroy, which releases the client.
                finish();
            }
        }

        protected void onDestroy() {
            super.onDestroy();

            // The null check covers an activity destroyed before mClient was assigned in onCreate.
            if (mClient != null) {
                mClient.release();
            }
        }
    }
}
