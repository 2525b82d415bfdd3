/*
 * Wraps the Play Store in-app billing service (API version 3) behind asynchronous requests that
 * report back through Android Message objects. The constructor only starts binding, and the
 * service stub becomes usable once onServiceConnected runs; before that, or after a disconnect,
 * requests find no service. Each Request method starts a new thread that calls the service, turns
 * the returned Bundle into a small result object and delivers it on the caller's Message. arg1
 * carries the response code, obj becomes the result, and the Message's original obj is kept in the
 * result's obj field.
 */
package com.sylelor.purchase.v3;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SylelorBilling implements ServiceConnection {
	/*************************************************
	 * for log info
	 *************************************************/
	private static final boolean DEBUG_ENABLED = false;
	private static final String TAG = "SylelorBilling";
	/**
	 * While DEBUG_ENABLED is false every call here does nothing.
	 */
	private static void Log(int level, String msg){
		if (DEBUG_ENABLED) Log.println(level, TAG, msg);
	}

	/*************************************************
	 * the billing service
	 *************************************************/
	private IInAppBillingService mService;
	/**
	 * Taken once in the constructor and passed with every service call to name the calling app.
	 */
	private final String mPackageName;

	public SylelorBilling(Context context) {
		mPackageName = context.getPackageName();
		Intent service_intent = new Intent(BILLING_SERVICE_BIND_INTENT);
		// Since Android 5.0, binding with an implicit service intent throws, so the store package
		// is set explicitly.
		service_intent.setPackage("com.android.vending");
		// The connection arrives later through onServiceConnected, so mService is still null when
		// the constructor returns.
		context.bindService(service_intent, this, Context.BIND_AUTO_CREATE);
		Log(Log.DEBUG, "start binding billing service, packagename = " + mPackageName);
	}

	/*************************************************
	 * the billing service success
	 *************************************************/
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// asInterface turns the raw binder into the interface proxy that every request below
		// calls.
		mService = IInAppBillingService.Stub.asInterface(service);
		Log(Log.DEBUG, "in app billing service connected");
	}

	/*************************************************
	 * the billing service disconnected
	 *************************************************/
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// With mService null, the request threads hit an exception inside their try blocks and
		// report -1, the UNKNOWN code.
		mService = null;
		Log(Log.DEBUG, "in app billing service disconnected");
	}

	/*************************************************
	 * get billing available status
	 *************************************************/
	public int isBillingSupported(String type) {
		// no billing service
		int response = BILLING_RESPONSE_RESULT_UNKNOWN;
		// Unlike the Request methods, this runs on the caller's thread and blocks for the binder
		// call. A RemoteException leaves the result at -1.
		try {
			int billing = 3;
			response = mService.isBillingSupported(billing, mPackageName, type);
		} catch (RemoteException e) {
			Log(Log.ERROR, e.toString());
		}

		return response;
	}

	/*************************************************
	 * send request to get item detail Parameters:
	 * 
	 * @param items
	 *            The product IDs of the items
	 * @param type
	 *            The type of item
	 * @param message
	 *            will return DetailResult(ArrayList<SkuDetail> items, Object in) obj
	 *            is in obj contains arg1: response code in Bundle {DETAILS_LIST
	 *            -> string array list} contain sku full detail
	 *************************************************/
	public void RequestItemDetail(ArrayList<String> items, String type, Message message) {
		// Returns at once, and the reply arrives later on the Message's handler. The same holds
		// for the other Request methods.
		new Thread(new GetItemDetailRunnable(items, type, message)).start();
	}

	/*************************************************
	 * send request to get owned items Parameters:
	 * 
	 * @param type
	 *            The type of item
	 * @param message
	 *            will return OwnedItemResult(ArrayList<OwnedItem> items, Object obj) is
	 *            in obj contains arg1: response code in Bundle {INAPP_PURCHASE_ITEM_LIST
	 *            ->string array list} {INAPP_PURCHASE_DATA_LIST -> string array list}
	 *            {INAPP_DATA_SIGNATURE_LIST -> string array list}
	 *************************************************/
	public void RequestOwnedItems(String type, Message message) {
		new Thread(new GetOwnedItemRunnable(type, message)).start();
	}

	/*************************************************
	 * send request to purchase item Parameters:
	 * 
	 * @param product_ID
	 *            The product ID of item
	 * @param type
	 *            The type of item
	 * @param payload
	 *            The payload will append on purchase token
	 * @param message
	 *            will return PurchaseRequest(PendingIntent intent, Object obj) obj is
	 *            in obj contains arg1: response code in Bundle {BUY_INTENT -> pending
	 *            intent with result code}
	 *************************************************/
	public void RequestPurchaseIntent(String product_ID, String type, String payload, Message message) {
		new Thread(new PurchaseItemRunnable(product_ID, type, payload, message)).start();
	}

	/*************************************************
	 * send request to consume item Parameters:
	 * 
	 * @param purchase_token
	 *            The purchase token just for consumable item
	 * @param message
	 *            will return obj is in obj contains ConsumeResult( String token,
	 *            Object obj) arg1: response code
	 *************************************************/
	public void RequestConsumeItem(String purchase_token, Message message) {
		new Thread(new ConsumeItemRunnable(purchase_token, message)).start();
	}

	private class GetItemDetailRunnable implements Runnable {
		private Message mMessage;
		private ArrayList<String> mItems;
		private String mType;

		public GetItemDetailRunnable(ArrayList<String> items, String type, Message message) {
			mItems = items;
			mMessage = message;
			mType = type;
		}

		@Override
		public void run() {
			int response_code = BILLING_RESPONSE_RESULT_UNKNOWN;
			DetailResult result = new DetailResult();
			result.items = new ArrayList<SkuDetail>();

			try {
				// get item detail
				// prepare data
				int version = 3;
				String packageName = mPackageName;
				String itemType = mType;
				Bundle available_items = new Bundle();
				// The product IDs travel in the request Bundle under ITEM_ID_LIST, the key the
				// service reads.
				available_items.putStringArrayList(BILLING_ITEM_ID_LIST, mItems);
				// get details
				Bundle details = mService.getSkuDetails(version, packageName, itemType, available_items);
				// get details response
				response_code = details.getInt(BILLING_RESPONSE_CODE, BILLING_RESPONSE_RESULT_UNKNOWN);
				// Only an OK reply is parsed. Any other code leaves items empty but is still
				// reported in arg1.
				if (response_code == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> skulist = details.getStringArrayList(BILLING_RESPONSE_DETAILS_LIST);
					for (String sku : skulist) {
						try {
							// An entry that is not valid JSON is skipped, so items can hold fewer
							// entries than were asked for.
							SkuDetail detail = new SkuDetail(sku);
							result.items.add(detail);
						} catch (JSONException e) {
							// error json skip
						}
					}
				}
			} catch (Exception e) {
				Log(Log.ERROR, e.toString());
			}

			Log(Log.DEBUG, "response = " + response_code + " got " + result.items.size() + " items detail.");
			// With a null message the result is built and dropped. Otherwise obj is saved into the
			// result before being replaced, so the handler can still read what the caller
			// attached.
			if (mMessage != null) {
				result.obj = mMessage.obj;
				mMessage.arg1 = response_code;
				mMessage.obj = result;
				mMessage.sendToTarget();
			}
		}
	}

	/*************************************************
	 * the message obj
	 * 
	 * @return arg1: response code
	 *************************************************/
	public static class DetailResult {
		public ArrayList<SkuDetail> items;
		public Object obj;// passed by message input
	}

	/**
	 * Keeps the raw JSON text in sku and a parsed copy. Each accessor uses optString, so a missing
	 * field reads as an empty string instead of throwing.
	 */
	public static class SkuDetail {
		private JSONObject mObj;
		public String sku;

		public SkuDetail(String sku) throws JSONException {
			mObj = new JSONObject(sku);
			this.sku = sku;
		}

		public String productId() {
			return mObj.optString("productId");
		}

		public String type() {
			return mObj.optString("type");
		}

		public String price() {
			return mObj.optString("price");
		}

		public String title() {
			return mObj.optString("title");
		}

		public String description() {
			return mObj.optString("description");
		}
	}

	private class GetOwnedItemRunnable implements Runnable {
		private Message mMessage;
		private String mType;

		public GetOwnedItemRunnable(String type, Message message) {
			mType = type;
			mMessage = message;
		}

		@Override
		public void run() {
			int response_code = BILLING_RESPONSE_RESULT_UNKNOWN;
			OwnedItemResult result = new OwnedItemResult();
			result.items = new ArrayList<OwnedItem>();

			String continuation_token = null;

			try {
				// prepare data
				int version = 3;
				String packageName = mPackageName;
				// get owned items
				do {

					// Pages through purchases. The first call passes a null token, and each OK
					// page supplies the token for the next call. The loop ends when a page returns
					// none, and items from all pages collect in result.items.
					Bundle owneditems = mService.getPurchases(version, packageName, mType, continuation_token);
					// Unlike the details request, no default is given, so an absent code reads as
					// 0, which is the OK value.
					response_code = owneditems.getInt(BILLING_RESPONSE_CODE);
					
					if (response_code == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> ids = owneditems.getStringArrayList(BILLING_RESPONSE_ITEM_LIST);
						ArrayList<String> datas = owneditems.getStringArrayList(BILLING_RESPONSE_DATA_LIST);
						ArrayList<String> sigs = owneditems.getStringArrayList(BILLING_RESPONSE_SIGNATURE_LIST);
						continuation_token = owneditems.getString(BILLING_RESPONSE_CONTINUATION_TOKEN);

						// The three lists are read at the same index, so entry i of each describes
						// one purchase. The data list sets how many are read, and a bad JSON entry
						// drops only that purchase.
						for (int i = 0; i < datas.size(); ++i) {
							try {
								OwnedItem item = new OwnedItem(datas.get(i), sigs.get(i), ids.get(i));
								result.items.add(item);
							} catch (JSONException e) {
								// error json skip
							}
						}
					}

				} while (continuation_token != null);
			} catch (Exception e) {
				Log(Log.ERROR, e.toString());
			}

			Log(Log.DEBUG, "response = " + response_code + " got " + result.items.size() + " owned items.");
			
			if (mMessage != null) {
				result.obj = mMessage.obj;
				mMessage.arg1 = response_code;
				mMessage.obj = result;
				mMessage.sendToTarget();
			}
		}

	}

	/*************************************************
	 * the message obj
	 * 
	 * @return arg1: response code
	 *************************************************/
	public static class OwnedItemResult {
		public ArrayList<OwnedItem> items;
		public Object obj;// passed by message input
	}

	/**
	 * data is the raw purchase JSON, signature its signature string, and item the product ID. When
	 * the service gives no ID, item falls back to the JSON's productId. Numeric accessors return 0
	 * for a missing field.
	 */
	public static class OwnedItem {
		public String signature;
		public String data;
		public String item;
		private JSONObject mObj;

		public OwnedItem(String data, String signature, String item) throws JSONException {
			mObj = new JSONObject(data);
			this.data = data;
			this.signature = signature;
			if (item != null)
				this.item = item;
			else
				this.item = mObj.optString("productId");
		}

		public String orderId() {
			return mObj.optString("orderId");
		}

		public String packageName() {
			return mObj.optString("packageName");
		}

		public String productId() {
			return mObj.optString("productId");
		}

		public long purchaseTime() {
			return mObj.optLong("purchaseTime");
		}

		public int purchaseState() {
			return mObj.optInt("purchaseState");
		}

		public String developerPayload() {
			return mObj.optString("developerPayload");
		}

		public String purchaseToken() {
			return mObj.optString("purchaseToken");
		}
	}

	private class PurchaseItemRunnable implements Runnable {
		private String mItem;
		private String mType;
		private String mPayload;
		private Message mMessage;

		public PurchaseItemRunnable(String product_ID, String type, String payload, Message message) {
			mItem = product_ID;
			mType = type;
			mPayload = payload;
			mMessage = message;
		}

		@Override
		public void run() {
			int response_code = BILLING_RESPONSE_RESULT_UNKNOWN;
			PurchaseRequest request = new PurchaseRequest();
			try {
				// buy intent
				Bundle buyIntentBundle = mService.getBuyIntent(3, mPackageName, mItem, mType, mPayload);
				response_code = buyIntentBundle.getInt(BILLING_RESPONSE_CODE);
				if (response_code == BILLING_RESPONSE_RESULT_OK) {
					// The buy intent is filled in only for an OK reply. Otherwise request.intent
					// stays null, so the handler should check arg1 before launching it.
					request.intent = (PendingIntent) buyIntentBundle.getParcelable(BILLING_RESPONSE_BUY_INTENT);
				}
			} catch (Exception e) {
				Log(Log.ERROR, e.toString());
			}

			Log(Log.DEBUG, "response = " + response_code + ", productID = " + mItem + ", type = " + mType
					+ ", payload = " + mPayload);
			if (mMessage != null) {
				request.obj = mMessage.obj;
				mMessage.arg1 = response_code;
				mMessage.obj = request;
				mMessage.sendToTarget();
			}
		}

	}

	/*************************************************
	 * the message obj
	 * 
	 * @return arg1: response code
	 *************************************************/
	public static class PurchaseRequest {
		public PendingIntent intent;
		public Object obj;// passed by message input
	}

	private class ConsumeItemRunnable implements Runnable {
		private String mToken;
		private Message mMessage;
		private int mDelay;

		public ConsumeItemRunnable(String token, Message message) {
			mToken = token;
			mMessage = message;
			// the reply is delivered one second later
			mDelay = 1 * 1000;
		}

		@Override
		public void run() {
			int response = BILLING_RESPONSE_RESULT_UNKNOWN;
			try {
				// consumePurchase returns the response code itself rather than a Bundle.
				response = mService.consumePurchase(3, mPackageName, mToken);
			} catch (Exception e) {
				Log(Log.ERROR, e.toString());
			}
			Log(Log.DEBUG, "response = " + response + " consumed token = " + mToken);
			if (mMessage != null) {
				ConsumeResult result = new ConsumeResult();
				result.token = mToken;
				result.obj = mMessage.obj;
				mMessage.arg1 = response;
				mMessage.obj = result;
				if (mDelay > 0) {
					// Posts to the Message's own target handler, so, as with sendToTarget, the
					// Message must have been obtained with a target.
					mMessage.getTarget().sendMessageDelayed(mMessage, mDelay);
				} else {
					mMessage.sendToTarget();
				}

			}
		}
	}

	/*************************************************
	 * the message obj
	 * 
	 * @return arg1: response code
	 *************************************************/
	public static class ConsumeResult {
		/**
		 * The token is echoed back so the handler can tell which purchase a reply concerns.
		 */
		public String token;
		// the input obj from message
		public Object obj;
	}

	/*************************************************
	 * billing request & response
	 *************************************************/
	public final static String BILLING_ITEM_TYPE_INAPP = "inapp";

	/**
	 * Values for the type argument of the request methods: "inapp" for one-time items, "subs" for
	 * subscriptions.
	 */
	public final static String BILLING_ITEM_TYPE_SUBS = "subs";

	public final static String BILLING_RESPONSE_CODE = "RESPONSE_CODE";

	public final static String BILLING_RESPONSE_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	public final static String BILLING_RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Not a service code; it marks a result never received from the service, such as a failed call
	 * or a missing connection.
	 */
	public final static int BILLING_RESPONSE_RESULT_UNKNOWN = -1;

	public final static int BILLING_RESPONSE_RESULT_OK = 0;

	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;

	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Keys read from the service's reply Bundles, which must match the service's names exactly.
	 */
	private final static String BILLING_RESPONSE_BUY_INTENT = "BUY_INTENT";

	private final static String BILLING_RESPONSE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

	private final static String BILLING_RESPONSE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	private final static String BILLING_RESPONSE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	private final static String BILLING_RESPONSE_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private final static String BILLING_RESPONSE_DETAILS_LIST = "DETAILS_LIST";

	private final static String BILLING_ITEM_ID_LIST = "ITEM_ID_LIST";

	private final static String BILLING_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	/**
	 * Action of the intent the constructor binds with.
	 */
	private final static String BILLING_SERVICE_BIND_INTENT = "com.android.vending.billing.InAppBillingService.BIND";
}
