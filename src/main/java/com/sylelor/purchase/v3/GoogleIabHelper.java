/*
 * Connects a Unity game to in-app purchasing through SylelorBilling and a proxy activity. Public
 * methods only post messages to a Handler on the main looper, so every SylelorBilling request and
 * state change runs on the main thread, whatever thread the caller is on. Each request carries a
 * reply Message whose what-code picks the next step. A purchase first asks for owned items and
 * reports the first one as pending if any exist. Otherwise it fetches a purchase PendingIntent and
 * launches it through HelperActivity, whose result goes to the shared listener. initialize must
 * come first, because only it creates mBilling.
 */
package com.sylelor.purchase.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class GoogleIabHelper {   
	private static final boolean DEBUG = true;

	/**
	 * Request code used when starting HelperActivity and again for the IntentSender it launches;
	 * HelperActivity.onActivityResult does not check it.
	 */
	private static final int GOOGLE_IAB_REQUEST_CODE = 9439518;
	
	/**
	 * Message what-codes for the handler below; they only need to differ from each other, and the
	 * initialize code reuses the request code value.
	 */
	private static final int PURCHASE_MESSAGE_IAB_INITIALIZE = GOOGLE_IAB_REQUEST_CODE;
	private static final int PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE = 26216734;
	private static final int PURCHASE_MESSAGE_IAB_INIT_GET_OWNED = 261097758;
	private static final int PURCHASE_MESSAGE_IAB_POST_PURCHASE = 244320542;
	private static final int PURCHASE_MESSAGE_IAB_CONSUME_START = 110102814;
	private static final int PURCHASE_MESSAGE_IAB_START_PURCHASE = 76548382;
	private static final int PURCHASE_MESSAGE_IAB_CONSUME_OK = 93325598;
	private static final int PURCHASE_MESSAGE_IAB_GET_DETAIL = 59771166;
	private static final int PURCHASE_MESSAGE_IAB_GET_OWNED = 42993950;	
	
	/**
	 * Carries a purchase request from startPurchase through the owned-items check; only productId
	 * and payload are stored, and the other two constructor arguments are not kept.
	 */
	private static final class AndroidPaymentParam {
		public String productId;
		public String payload;
		
		public AndroidPaymentParam(String paymentId, String price, String productId, String payload) {
			this.productId = productId;
			this.payload = payload;
		}
	}
	
	/**
	 * Created on the main thread when the initialize message is handled and reused afterwards;
	 * every other case uses it, so it is null until that message has run.
	 */
	private SylelorBilling mBilling;
	
	private Handler mHandler;
	/**
	 * Set by initialize and read both by the handler and by HelperActivity through the singleton;
	 * each callback is skipped while it is null.
	 */
	private GoogleIabListener mListener;
	
	public static final String PRODUCT_ID_EXTRA = "com.sylelor.purchase.v3.productid";
	public static final String PAYLOAD_EXTRA = "com.sylelor.purchase.v3.payload";
	
	public static interface GoogleIabListener {
		public void onInitialized();
		public void hasPendingPurchase(String data, String signature);
		public void onPurchaseFinished(int result, String data, String signature);
		public void onItemConsumed(String token);
	}
	
	/**
	 * Holder class, so the instance is built on the first getSharedInstance call, and class
	 * initialization makes that happen once.
	 */
	private static class Singleton {
		private static final GoogleIabHelper Instance = new GoogleIabHelper();
	}
	
	private GoogleIabHelper() {
		// Binding to the main looper makes handleMessage, and every listener callback issued from
		// it, run on the UI thread.
		mHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
	}
	
	public static GoogleIabHelper getSharedInstance() {
		return Singleton.Instance;
	}
	
	private class HandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case PURCHASE_MESSAGE_IAB_INITIALIZE:
				{
					if (mBilling == null) {
						mBilling = new SylelorBilling(UnityPlayer.currentActivity);
					}
					
					if (mListener != null) {
						mListener.onInitialized();
					}
				}
				break;
				
				case PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE:
				{
					AndroidPaymentParam param = (AndroidPaymentParam) msg.obj;
					// Owned in-app items are checked before buying; the param rides in the reply
					// message so the INIT_GET_OWNED case can read it back from result.obj.
					mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_INIT_GET_OWNED, param));
				}
				break;
					
				case PURCHASE_MESSAGE_IAB_START_PURCHASE:
				{
					SylelorBilling.PurchaseRequest request = (SylelorBilling.PurchaseRequest) msg.obj;
					GoogleIabHelper.Log(Log.DEBUG, String.format("starting purchase result = %d", msg.arg1));
					// arg1 holds the response code of the purchase-intent request; on 0 the
					// billing UI is launched through HelperActivity, so the billing result lands
					// in HelperActivity.onActivityResult.
					if (msg.arg1 == 0) { // ok
						try {
							Intent helper = new Intent(UnityPlayer.currentActivity, HelperActivity.class);
							helper.putExtra(HelperActivity.IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA, GOOGLE_IAB_REQUEST_CODE);
							helper.putExtra(HelperActivity.IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA, request.intent);
							UnityPlayer.currentActivity.startActivityForResult(helper, GOOGLE_IAB_REQUEST_CODE);
						} catch (Exception e) {
							GoogleIabHelper.Log(Log.ERROR, e.getLocalizedMessage());
						}
					} else if (msg.arg1 == 7) { // already sub/owned
						mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_GET_OWNED));
					} else {
						// Any other code is reported as a finished purchase with that code and
						// empty data and signature.
						if (mListener != null) {
							mListener.onPurchaseFinished(msg.arg1, "", "");
						}
					}
				}
				break;
				
				case PURCHASE_MESSAGE_IAB_INIT_GET_OWNED: 
				{
					// A non-zero response here ends the request with no listener call and no
					// purchase intent.
					if (msg.arg1 == 0) { // ok
						SylelorBilling.OwnedItemResult result = (SylelorBilling.OwnedItemResult) msg.obj;
						GoogleIabHelper.Log(Log.DEBUG, String.format("init get owned count = %d", result.items.size()));
						// Only the first owned item is reported, as pending, and no new purchase
						// starts; with two owned items, only items.get(0) reaches
						// hasPendingPurchase.
						if (result.items.size() > 0) {
							SylelorBilling.OwnedItem item = result.items.get(0);
							if (mListener != null) {
								mListener.hasPendingPurchase(item.data, item.signature);
							}
						} else {
							AndroidPaymentParam param = (AndroidPaymentParam)result.obj;
							mBilling.RequestPurchaseIntent(param.productId, "inapp", param.payload, mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_START_PURCHASE));
						}
					}
				}
				break;
				
				case PURCHASE_MESSAGE_IAB_GET_OWNED:
				{
					if (msg.arg1 == 0) { // ok
						SylelorBilling.OwnedItemResult result = (SylelorBilling.OwnedItemResult) msg.obj;
						GoogleIabHelper.Log(Log.DEBUG, String.format("get owned count = %d", result.items.size()));
						// The first owned item is forwarded only when arg2 is 0; an ok result with
						// no items reports nothing.
						if (result.items.size() > 0 && msg.arg2 == 0) {
							// Posted as a new message instead of calling the listener directly, so
							// the report happens on a later turn of the main looper.
							mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_POST_PURCHASE, result.items.get(0)).sendToTarget();
						}
					} else {
						if (mListener != null) {
							mListener.onPurchaseFinished(msg.arg1, "", "");
						}
					}
				}
				break;
				
				case PURCHASE_MESSAGE_IAB_POST_PURCHASE:
				{
					SylelorBilling.OwnedItem item = (SylelorBilling.OwnedItem) msg.obj;
					if (mListener != null) {
						// Code 0 is reported because this message is posted only from the
						// GET_OWNED case after an ok result.
						mListener.onPurchaseFinished(0, item.data, item.signature);
					}
				}
				break;
				
				case PURCHASE_MESSAGE_IAB_CONSUME_START:
				{
					String token = (String) msg.obj;
					// A null token stops here, so neither a consume request nor an onItemConsumed
					// callback follows.
					if (token != null) {
						mBilling.RequestConsumeItem(token, mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_CONSUME_OK, token));
					}
				}
				break;
				
				case PURCHASE_MESSAGE_IAB_CONSUME_OK:
				{
					SylelorBilling.ConsumeResult result = (SylelorBilling.ConsumeResult) msg.obj;
					if (mListener != null) {
						mListener.onItemConsumed(result.token);
					}
				}
				break;
				
				case PURCHASE_MESSAGE_IAB_GET_DETAIL:
				{
					if (msg.arg1 == 0) { //ok
						SylelorBilling.DetailResult result = (SylelorBilling.DetailResult) msg.obj;
						// Details are only logged; nothing is passed to the listener.
						for (SylelorBilling.SkuDetail item : result.items) {
							GoogleIabHelper.Log(Log.DEBUG, String.format("%s (%s) - %s %s - %s", item.title(), item.productId(), item.type(), item.price(), item.description()));
						}
					}
				}
				break;
			}
			
			// Returning true marks every message as handled, unknown codes included, so the
			// Handler's own handleMessage is not called.
			return true;
		}
		
	}
	
	public void initialize(GoogleIabListener listener) {
		mListener = listener;
		// The listener is stored at once, but mBilling is created only when this message runs;
		// messages posted right after this call queue behind it on the same looper, so they find
		// mBilling set.
		mHandler.sendEmptyMessage(PURCHASE_MESSAGE_IAB_INITIALIZE);
	}
	
	public void startPurchase(String productId, String payload) {
		// paymentId and price are passed as null because the param keeps only productId and
		// payload.
		mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE, new AndroidPaymentParam(null, null, productId, payload)).sendToTarget();
	}
	
	public void consumePurchase(String token) {
		Log(Log.DEBUG, String.format("consuming token = %s", token));
		// The token is checked for null on the main thread in the CONSUME_START case.
		mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_CONSUME_START, token).sendToTarget();
	}
	
	/**
	 * Calls mBilling on the calling thread without posting, which for HelperActivity is the main
	 * thread; initialize must already have been handled.
	 */
	protected void forceGetOwnedItem() {
		mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_GET_OWNED));
	}

	/**
	 * Launches the billing PendingIntent with startIntentSenderForResult, receives its result, and
	 * finishes after that one result.
	 */
	public static class HelperActivity extends Activity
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
				// An empty fill-in Intent with zero flag masks sends the PendingIntent's own
				// intent unchanged; a SendIntentException closes the activity without calling the
				// listener.
				startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			}
			catch (IntentSender.SendIntentException e)
			{
				finish();
			}
		}

	    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
	    	// The outcome comes from the RESPONSE_CODE extra, not resultCode; a missing extra
	    	// gives -1, and a null data intent reports nothing to the listener.
	    	if (data != null) {
	    		int result = data.getIntExtra("RESPONSE_CODE", -1);
				GoogleIabHelper.Log(Log.DEBUG, String.format("onActivityResult result = %d", result));
				// On 0 the purchase data and signature go straight to the listener; 7 re-reads
				// owned items so the owned purchase is reported via POST_PURCHASE; other codes
				// report failure with empty strings.
				if (result == 0) {
					String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
					String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					if (GoogleIabHelper.getSharedInstance().mListener != null) {
						GoogleIabHelper.getSharedInstance().mListener.onPurchaseFinished(result, purchase, signature);
					}
				} else if (result == 7) {
					GoogleIabHelper.getSharedInstance().forceGetOwnedItem();
				} else {
					if (GoogleIabHelper.getSharedInstance().mListener != null) {
						GoogleIabHelper.getSharedInstance().mListener.onPurchaseFinished(result, "", "");
					}
				}
	    	}

	    	// Runs for every result, so this activity closes after each purchase attempt.
	    	finish();
	    }
	}
	
	private static void Log(int level, String text) {
		// DEBUG is a compile-time constant; while it is true every message is printed under the
		// GoogleIabHelper tag at the given priority.
		if (DEBUG) Log.println(level, "GoogleIabHelper", text);
	}
}
