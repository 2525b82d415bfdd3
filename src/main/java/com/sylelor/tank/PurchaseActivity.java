/*
 * Hosts a web store page in a WebView and connects it to native payment paths: Google in-app
 * billing through SylelorBilling, the MEASY client, PayPal device reference tokens, and SMS
 * composing or auto-reading. Page JavaScript calls the "zentefen" bridge with a JSON command. The
 * bridge posts a Message to mHandler, so most native work and every WebView load runs in
 * handleMessage on the main thread. Billing replies come back as further Messages whose arg1 is a
 * response code, chaining purchase, owned-item, consume and post-purchase steps, and
 * onActivityResult feeds external purchase screens into the same flow. The caller's result builds
 * up in mResultCode and mResultIntent and is only delivered by setResult when the exit-confirm
 * message runs.
 */
package com.sylelor.tank;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sylelor.purchase.v3.SylelorBilling;
import com.sylelor.purchase.v3.InAppBillingProxyActivity;
import com.sylelor.tank.android.R;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.ZenteFenSMSReceiver;
import com.sylelor.unity3d.widget.WebViewPopupLayout;
import com.zentefen.unity.GameInstance;
import com.paypal.android.MECL.PayPal;
import com.paypal.android.MECL.PayPalListener;
import com.walkgame.measy.client.MeasyClient;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Handler callback for mHandler, as the SMS observer that receives auto-read
 * verification messages, and as the PayPal listener that receives device reference token results.
 */
public class PurchaseActivity extends Activity implements Handler.Callback,
		ZenteFenSMSReceiver.ZenteFenSMSReceiverObserver, PayPalListener {
	/**
	 * Bits combined in getPaymentBits: with MEASY available the payment_bits field is 1 | 12 = 13,
	 * otherwise it is 1.
	 */
	private static final int PURCHASE_PAYMENT_GOOGLE_IAB = 1;
	private static final int PURCHASE_PAYMENT_MEASY = 12;

	/**
	 * Added to a purchase type to form the game field of the store URL; the default type 1 gives
	 * 501, and a post-purchase gives 501 for gold products and 500 for any other product.
	 */
	private static final int PURCHASE_TYPE_BASE = 500;

	/**
	 * The greedy lead-in makes the last run of six or more digits with whitespace on both sides
	 * win; group 1 keeps that whitespace, which getFetSMSVerifyCode trims, e.g. "Your code 123456
	 * is valid" yields "123456", while digits at the very end of the body with nothing after them
	 * do not match.
	 */
	private static final Pattern FET_SMS_PATTERN = Pattern
			.compile(
					"[\\s\\S]{0,}(\\s[0-9]{6,}\\s)[\\s\\S]{0,}");
	/**
	 * The whole developer payload must be one letter followed only by digits, e.g. "A1024" passes
	 * but "1024" or "AB1" fail, and iab returns null for anything else.
	 */
	private static final Pattern IAB_ORDER_PATTERN = Pattern
			.compile("\\p{Alpha}{1}([\\d]+)");

	private static final String PURCHASE_BASE_URL_DEFAULT = "http://www.game-billing.example/mobile/bill.php?";
	/**
	 * generatePurchaseUrl fills these fields in order; the base URL must already end in '?' or
	 * '&', and the final %s appends extra query text verbatim (empty on first load, signed
	 * purchase data after a purchase).
	 */
	private static final String PURCHASE_BASE_FORMAT = "%sgame=%d&drt=%s&go2Android=%s&bundleID=%s&version=%s&PSKEY=%s&deviceName=%s&payment_version=%d&payment_bits=%d&machineid=%s&lang=%s&rand=%d&%s";
	/**
	 * Filled with the fail URL, a random number so each load gets a different URL, and a
	 * URL-encoded message from getGooglePurchaseResponse.
	 */
	private static final String PURCHASE_FAILED_FORMAT = "%s?rnd=%d&success=0&msg=%s";

	private static final String PAYPAL_APPID = "YOUR_PAYPAL_APP_ID";
	private static final int PAYPAL_SERVER = 1;

	private static final String MEASY_ACCOUNT = "YOUR_MEASY_ACCOUNT";
	private static final String MEASY_SERVICE_CODE = "YOUR_MEASY_SERVICE_CODE";

	private static final String TAG = "PurchaseActivity";
	private static final boolean DEBUG_ENABLED = false;

	/**
	 * Message codes dispatched in handleMessage; for the IAB replies arg1 holds a billing response
	 * code where 0 means success.
	 */
	private static final int TANK_PURCHASE_MESSAGE_IAB_GET_DETAIL = 59771166;
	private static final int TANK_PURCHASE_MESSAGE_IAB_GET_OWNED = 42993950;
	private static final int TANK_PURCHASE_MESSAGE_IAB_START_PURCHASE = 76548382;
	private static final int TANK_PURCHASE_MESSAGE_IAB_INIT_GET_OWNED = 261097758;
	private static final int TANK_PURCHASE_MESSAGE_IAB_CONSUME_OK = 93325598;
	private static final int TANK_PURCHASE_MESSAGE_IAB_POST_PURCHASE = 244320542;

	private static final int TANK_PURCHASE_MESSAGE_PROGRESS_SHOW = 26216734;
	private static final int TANK_PURCHASE_MESSAGE_EXIT_CONFIRM = 9439518;

	private static final int TANK_PURCHASE_MESSAGE_JSCMD_BROWSER = 110102814;
	private static final int TANK_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT = 177211678;
	private static final int TANK_PURCHASE_MESSAGE_JSCMD_GOOGLE_IAB = 227543326;
	private static final int TANK_PURCHASE_MESSAGE_JSCMD_MEASY = 277874974;
	private static final int TANK_PURCHASE_MESSAGE_JSCMD_SMSAPP = 143657246;
	private static final int TANK_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE = 160434462;
	private static final int TANK_PURCHASE_MESSAGE_JSCMD_SET_MONEY = 126880030;
	private static final int TANK_PURCHASE_MESSAGE_JSCMD_GO_PLAY = 210766110;
	private static final int TANK_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS = 193988894;
	private static final int TANK_PURCHASE_MESSAGE_MEASY_RESULT = 294652190;

	/**
	 * Request codes given to startActivityForResult, which onActivityResult switches on.
	 */
	private static final int GOOGLE_IAB_REQUEST_CODE = 9439518;
	private static final int MEASY_IAB_REQUEST_CODE = 55968;

	/**
	 * Put on the proxy Intent by IAB_START_PURCHASE; handleGooglePurchaseResult reads the failed
	 * URL back from the result Intent.
	 */
	private static final String PURCHASE_SUCCESS_URL_EXTRA = "tank_purchase_successful_url_extra";
	private static final String PURCHASE_FAILED_URL_EXTRA = "tank_purchase_failed_url_extra";

	/**
	 * The first five keys are read in onCreate; the money, finish-bill and go-play keys are
	 * written into the result Intent returned to the caller.
	 */
	public static final String TANK_PURCHASE_SESSION_EXTRA = "sylelor_tank_purchase_session";
	public static final String TANK_PURCHASE_DRT_EXTRA = "sylelor_tank_purchase_drt";
	public static final String TANK_PURCHASE_RESULT_MONEY_EXTRA = "sylelor_tank_purchase_result_money";
	public static final String TANK_PURCHASE_TYPE_EXTRA = "sylelor_tank_purchase_type";
	public static final String TANK_PURCHASE_URL = "sylelor_tank_purchase_url";
	public static final String TANK_PURCHASE_MEASY_PARAM = "sylelor_tank_purchase_measy";
	public static final String TANK_PURCHASE_RESULT_FINISHBILL_EXTRA = "sylelor_tank_purchase_result_finishbill";
	public static final String TANK_PURCHASE_RESULT_PLAY_EXTRA = "sylelor_tank_purchase_result_goplay";

	/**
	 * Delivered together by setResult on exit; RESULT_CANCELED with an empty Intent until
	 * set_gmoney or finish_bill marks RESULT_OK.
	 */
	private Intent mResultIntent;
	private int mResultCode;
	private FrameLayout mContentView;
	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mAlertDialogBuilder;
	private Handler mHandler;
	/**
	 * 40 dp in pixels; popups use it as horizontal padding and half of it as vertical padding.
	 */
	private int mPadding;
	/**
	 * Gates initialize and the first-load owned-item check in onProgressChanged, so the start page
	 * is not loaded again on later resumes.
	 */
	private boolean mHasLoaded;

	private int mPurchaseType;
	/**
	 * When 1, a PayPal device reference token is fetched on request_drt and the drt URL field
	 * becomes "-1".
	 */
	private int mNeedDrt;

	private SylelorBilling mBilling;
	private String mSession;
	private String mLoadUrl;
	private String mMeasyParams;
	private String mDeviceReferenceToken;
	/**
	 * MEASY return URL, loaded with or without an err_msg suffix when the MEASY result arrives.
	 */
	private String mBillingSuccessCallback;
	private ZenteFenSMSReceiver mSMSReceiver;
	/**
	 * URL prefix to which an auto-read SMS verification code is appended; null when auto-fill is
	 * off.
	 */
	private String mFETSMSCallback;

	/**
	 * Non-null only while a popup window is shown over the content view.
	 */
	private WebViewPopupLayout mWebViewPopupLayout;

	private boolean mMEASYEnable = false;
	private MeasyClient mMeasyClient = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_main_layout);

		// Converts to pixels with the current screen density, so the popup inset looks the same
		// size on every screen.
		mPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		mContentView = (FrameLayout)findViewById(android.R.id.content);
		mWebView = (WebView)findViewById(R.id.tank_purchase_webview);

		WebSettings webSettings = mWebView.getSettings();
		// JavaScript and multiple-window support are needed because pages call the zentefen bridge
		// and open popups handled in onCreateWindow.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		// Bridge methods run on the WebView's own thread rather than the main thread, which is why
		// GSPurchaseJSInterface mostly hands commands to mHandler.
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "zentefen");

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(getString(R.string.app_dialog_loading));

		mAlertDialogBuilder = new AlertDialog.Builder(this);
		// Applies to every dialog created from this builder, so none closes by tapping outside or
		// pressing Back; only its buttons close it.
		mAlertDialogBuilder.setCancelable(false);

		mHandler = new Handler(this);
		mBilling = new SylelorBilling(this);
		mSMSReceiver = new ZenteFenSMSReceiver();

		CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);

		// Extras must be present, since a null bundle would throw here; the type defaults to 1 and
		// the DRT flag to 0 when missing.
		Bundle bundle = getIntent().getExtras();
		mSession = bundle.getString(TANK_PURCHASE_SESSION_EXTRA);
		mNeedDrt = bundle.getInt(TANK_PURCHASE_DRT_EXTRA);
		mPurchaseType = bundle.getInt(TANK_PURCHASE_TYPE_EXTRA, 1);

		mLoadUrl = bundle.getString(TANK_PURCHASE_URL);
		mMeasyParams = bundle.getString(TANK_PURCHASE_MEASY_PARAM);

		mDeviceReferenceToken = null;
		mFETSMSCallback = null;

		mHasLoaded = false;
		// A plain exit reports cancellation unless a page command later marks success.
		mResultCode = RESULT_CANCELED;
		mResultIntent = new Intent();

		checkMeasyEnable();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// WebView.onResume is reached through reflection and any failure is ignored, so the
		// activity keeps running where the call cannot be made.
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onResume")
					.invoke(mWebView, (Object[])null);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Called on every resume; initialize returns at once when mHasLoaded is already set.
		initialize();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onPause")
					.invoke(mWebView, (Object[])null);
		} catch (Exception e) {
		}

		// Dismissing while finishing keeps the progress dialog from staying attached to a window
		// that is going away.
		if (isFinishing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The WebView must not be used after destroy, so any message that loads a URL has to run
		// before this point.
		mWebView.setVisibility(View.GONE);
		mWebView.destroy();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mBilling is passed to unbindService, so it is the ServiceConnection for the billing
		// service. The SMS receiver is unregistered even if it was never registered, because
		// unregisterSMSReciever swallows that exception.
		unbindService(mBilling);
		unregisterSMSReciever();

		if (mMeasyClient != null) {
			mMeasyClient.release();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		int resultNum;
		String resultMsg;
		Intent resultData = intent;

		// MEASY results: any non-null Intent is mapped so that 200 becomes success (arg1 1, Intent
		// as obj) and every other code becomes a localized message, e.g. 201 gives the user-cancel
		// string with arg1 0.
		switch (requestCode) {
		case MEASY_IAB_REQUEST_CODE:
			resultNum = 0;
			resultMsg = null;

			if (resultData != null) {
				// result codes reported by the MEASY client
				switch (resultCode) {
				case 200:
					resultNum = 1;
					resultData = intent;
					break;
				case 101:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_op);
					break;
				case 201:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_userCancel);
					break;
				case 500:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_systemUnavailable);
					break;
				case 403:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_msisdnConfirm);
					break;
				case 104:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_userAuthorize);
					break;
				case 103:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_overCredit);
					break;
				case 404:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_emulator);
					break;
				case 405:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_country);
					break;
				case 402:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_network);
					break;
				case 100:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_trxExpired);
					break;
				case 400:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_paramInvalid);
					break;
				case 102:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_notSupport);
					break;
				default:
					resultMsg = getString(R.string.zentefen_purchase_measy_error_unknown);
					break;
				}

				mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_MEASY_RESULT, resultNum, 0,
						(resultNum == 1) ? resultData : resultMsg).sendToTarget();
			} else {
				// Without a result Intent the message carries arg1 0 and a null message.
				mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_MEASY_RESULT,
						0, 0, resultMsg).sendToTarget();
			}
			break;
		case GOOGLE_IAB_REQUEST_CODE:
			// The Google path reads extras from the Intent, so it needs the Intent to be non-null.
			handleGooglePurchaseResult(resultCode, intent);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open popup; only when none is open does it ask whether to leave.
		if (!closePopupWebView()) {
			onPurchaseCloseButton_Clicked(null);
		}
	}

	/**
	 * Also called with a null view from onBackPressed. OK sends the exit-confirm Message, which
	 * sets the built-up result and finishes; Cancel has no Message and only closes the dialog.
	 */
	public void onPurchaseCloseButton_Clicked(View view) {
		AlertDialog ad = mAlertDialogBuilder.create();
		ad.setMessage(getString(R.string.zentefen_purchase_leave_activity));
		ad.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				(Message)null);
		ad.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.ok),
				mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_EXIT_CONFIRM));
		ad.show();
	}

	/**
	 * MEASY is offered only when the SIM is ready and SDK_INT is above 10; mMEASYEnable is only
	 * ever set to true, so this check made in onCreate holds for the whole activity.
	 */
	private void checkMeasyEnable()	{
		// Check sim and API level
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Goes through the private Log, which prints only when DEBUG_ENABLED is true.
		Log(Log.ERROR, "Sim.State :"+ ((tm.getSimState()==TelephonyManager.SIM_STATE_READY) ? "YES" : "NO"));
		Log(Log.ERROR, "Build.VERSION > 10 :"+ ((Build.VERSION.SDK_INT > 10) ? "YES" : "NO"));
		if ( tm.getSimState() == TelephonyManager.SIM_STATE_READY && Build.VERSION.SDK_INT > 10) {
			mMEASYEnable=true;
		}
	}

	private int getPaymentBits() {
		// Bit 1 is always present; OR-ing in 12 gives 13 when MEASY is enabled.
		int paymentBits = 1;
		if (mMEASYEnable) {
			paymentBits |= PURCHASE_PAYMENT_MEASY;
		}
		return paymentBits;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Handled codes return true; the two MEASY cases break and reach return false, so Handler
		// also calls its own empty handleMessage.
		switch (msg.what) {
		case TANK_PURCHASE_MESSAGE_PROGRESS_SHOW:
			// arg1 nonzero shows the dialog and zero dismisses it; onProgressChanged posts the
			// zero form 500 ms after a later page finishes.
			if (msg.arg1 != 0) {
				mProgressDialog.show();
			} else {
				mProgressDialog.dismiss();
			}
			return true;
		case TANK_PURCHASE_MESSAGE_EXIT_CONFIRM: {
			setResult(mResultCode, mResultIntent);
			finish();
			return true;
		}
		case TANK_PURCHASE_MESSAGE_JSCMD_BROWSER:
			if (DEBUG_ENABLED) Log(Log.DEBUG, String.format(
					"TANK_PURCHASE_MESSAGE_JSCMD_BROWSER: %s", msg.obj));
			mWebView.loadUrl((String)msg.obj);
			return true;
		case TANK_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT: {
			// Runs 500 ms after request_drt shows the progress dialog. The token arrives later
			// through the PayPalListener callbacks, which only store it, so this URL uses whatever
			// mDeviceReferenceToken holds now, or an empty string when it is null. return_url must
			// end in '?' or '&' because fields are appended directly.
			String return_url = (String)msg.obj;
			Locale locale = getResources().getConfiguration().locale;

			if (mNeedDrt == 1 && mDeviceReferenceToken == null) {
				PayPal.fetchDeviceReferenceTokenWithAppID(
						this, PAYPAL_APPID, PAYPAL_SERVER, this);
				PayPal.getInstance().setLanguage(locale.toString());
			}

			if (return_url != null) {
				String packageName = getPackageName();
				String version = GameInstance.getSharedInstance().getVersionName();
				String return_url_with_param = String.format(Locale.ENGLISH,
						"%sdrt=%s&go2Android=%s&PSKEY=%s&bundleID=%s" +
						"&version=%s&lang=%s&rand=%d",
						return_url,
						(mDeviceReferenceToken == null ? "" : mDeviceReferenceToken),
						packageName,
						mSession,
						packageName,
						version,
						locale.getLanguage(),
						GameRandom.getIntRandomZeroTo(50000)
				);

				if (DEBUG_ENABLED) Log(Log.DEBUG, String.format(
						"TANK_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT: %s",
						return_url_with_param));

				mWebView.loadUrl(return_url_with_param);
			}
			return true;
		}
		case TANK_PURCHASE_MESSAGE_JSCMD_SET_MONEY:
			// Marks success right away; the amount is stored as the trimmed text the page sent,
			// not as a number.
			mResultCode = RESULT_OK;
			if (DEBUG_ENABLED) Log(Log.DEBUG, "jscmd_set_money = " + msg.obj);
			try {
				mResultIntent.putExtra(TANK_PURCHASE_RESULT_MONEY_EXTRA, (String)msg.obj);
			} catch(NumberFormatException e) {
				Log(Log.ERROR, "jscmd set_money error.");
			}
			return true;
		case TANK_PURCHASE_MESSAGE_MEASY_RESULT: {
			// On success (arg1 1) the return URL loads unchanged; otherwise "&err_msg=" and the
			// message are appended, and a null message is formatted as the text "null".
			String call_back_url = msg.arg1 == 1 ? mBillingSuccessCallback :
					String.format(Locale.ENGLISH, "%s&err_msg=%s",
							mBillingSuccessCallback, msg.obj);
			Log(Log.ERROR, call_back_url);
			mWebView.loadUrl(call_back_url);
			break;
		}
		case TANK_PURCHASE_MESSAGE_JSCMD_SMSAPP:
			try {
				// Opens an SMS composer; when no app handles ACTION_SENDTO, a not-supported dialog
				// appears instead.
				startActivity((Intent)msg.obj);
			} catch (ActivityNotFoundException e) {
				AlertDialog ad = mAlertDialogBuilder.create();
				ad.setMessage(getString(R.string.zentefen_purchase_sms_not_support));
				ad.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(android.R.string.ok),
						(Message)null);
				ad.show();
			}
			return true;
		case TANK_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS:
			// Stores the callback prefix and registers the receiver, allowing only senders that
			// hold BROADCAST_SMS; codes then arrive in onSMSReceived.
			mFETSMSCallback = (String)msg.obj;
			mSMSReceiver.setSMSReceiverObserver(this);
			registerReceiver(mSMSReceiver, ZenteFenSMSReceiver.INTENT_FILTER,
					"android.permission.BROADCAST_SMS", null);
			return true;
		case TANK_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE:
			// Turns auto-fill off: clears the callback and unregisters the receiver, which is
			// harmless if it was not registered.
			mFETSMSCallback = null;
			unregisterSMSReciever();
			return true;
		case TANK_PURCHASE_MESSAGE_JSCMD_GOOGLE_IAB: {
			// arg1 is the isBillingSupported result taken on the bridge thread. 0 requests a
			// purchase intent whose reply returns as IAB_START_PURCHASE, a PurchaseRequest
			// carrying this param as obj. Any other code loads the fail URL with that code's
			// message.
			AndroidPaymentParam param = (AndroidPaymentParam)msg.obj;
			if (msg.arg1 == 0) {
				mBilling.RequestPurchaseIntent(
						param.productId,
						"inapp",
						param.payload,
						mHandler.obtainMessage(
								TANK_PURCHASE_MESSAGE_IAB_START_PURCHASE,
								msg.obj));
			} else {
				handleInAppBillingWithWebView(param.failUrl, msg.arg1);
			}
			return true;
		}
		// Reply to the owned-item query made after the first page load finishes. If items exist,
		// only the first is offered, and its OK button posts it to IAB_POST_PURCHASE. mHasLoaded
		// is set and the progress dialog dismissed whatever arg1 is, so this query runs only once.
		case TANK_PURCHASE_MESSAGE_IAB_INIT_GET_OWNED: {
			if (msg.arg1 == 0) {
				SylelorBilling.OwnedItemResult result =
						(SylelorBilling.OwnedItemResult)msg.obj;
				if (result.items.size() > 0) {
					Message m = mHandler.obtainMessage(
							TANK_PURCHASE_MESSAGE_IAB_POST_PURCHASE,
							result.items.get(0));
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setTitle(R.string.zentefen_purchase_has_unfinished);
					ad.setButton(
							DialogInterface.BUTTON_POSITIVE,
							getString(android.R.string.ok),
							m);
					ad.show();
				}
			}
			mHasLoaded = true;
			mProgressDialog.dismiss();
			return true;
		}
		case TANK_PURCHASE_MESSAGE_IAB_START_PURCHASE: {
			SylelorBilling.PurchaseRequest request =
					(SylelorBilling.PurchaseRequest)msg.obj;
			AndroidPaymentParam param = (AndroidPaymentParam)request.obj;
			// Launches the proxy activity with the billing pending intent; its result returns to
			// onActivityResult under GOOGLE_IAB_REQUEST_CODE. A failure to start is only logged,
			// and Log prints nothing while debugging is off.
			if (msg.arg1 == 0) {
				try {
					Intent intent = new Intent(this,
							InAppBillingProxyActivity.class);
					intent.putExtra(
							InAppBillingProxyActivity.IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA,
							GOOGLE_IAB_REQUEST_CODE);
					intent.putExtra(
							InAppBillingProxyActivity.IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA,
							request.intent);
					intent.putExtra(PURCHASE_SUCCESS_URL_EXTRA,
							param.successUrl);
					intent.putExtra(PURCHASE_FAILED_URL_EXTRA,
							param.failUrl);
					startActivityForResult(intent, GOOGLE_IAB_REQUEST_CODE);
				} catch (Exception e) {
					Log(Log.ERROR, e.getLocalizedMessage());
				}
			} else {
				// 7: item already owned
				if (msg.arg1 == 7) {
					// The owned-items reply arrives with arg2 0, so IAB_GET_OWNED posts the first
					// owned item for server delivery.
					mBilling.RequestOwnedItems(
							"inapp",
							mHandler.obtainMessage(
									TANK_PURCHASE_MESSAGE_IAB_GET_OWNED));
				} else {
					handleInAppBillingWithWebView(param.failUrl, msg.arg1);
				}
			}
			return true;
		}
		// With arg2 0 the first owned item goes to post-purchase; with arg2 nonzero it is consumed
		// first, and the consume reply queries owned items again with the arg2 stored on its
		// Message. An empty list ends the chain quietly.
		case TANK_PURCHASE_MESSAGE_IAB_GET_OWNED: {
			if (msg.arg1 == 0) {
				SylelorBilling.OwnedItemResult result =
						(SylelorBilling.OwnedItemResult)msg.obj;
				if (result.items.size() > 0) {
					if (msg.arg2 == 0) {
						mHandler.obtainMessage(
								TANK_PURCHASE_MESSAGE_IAB_POST_PURCHASE,
								result.items.get(0)).sendToTarget();
					} else {
						SylelorBilling.OwnedItem item = result.items.get(0);
						mBilling.RequestConsumeItem(item.purchaseToken(),
								mHandler.obtainMessage(
										TANK_PURCHASE_MESSAGE_IAB_CONSUME_OK,
										0,
										msg.arg2));
					}
				}
			} else {
				// The error dialog's OK calls initialize.
				handleInAppBillingErrorWithDialog(msg.arg1);
			}
			return true;
		}
		// Details are only written to the debug log and nothing else uses them.
		case TANK_PURCHASE_MESSAGE_IAB_GET_DETAIL: {
			if (msg.arg1 == 0) {
				SylelorBilling.DetailResult result =
						(SylelorBilling.DetailResult)msg.obj;
				for (SylelorBilling.SkuDetail item : result.items) {
					if (DEBUG_ENABLED) Log(Log.DEBUG, String.format(
							"%s (%s) - %s %s - %s",
							item.title(), item.productId(), item.type(),
							item.price(), item.description()));
				}
			}
			return true;
		}
		case TANK_PURCHASE_MESSAGE_IAB_CONSUME_OK: {
			if (msg.arg1 == 0) {
				mBilling.RequestOwnedItems(
						"inapp",
						mHandler.obtainMessage(
								TANK_PURCHASE_MESSAGE_IAB_GET_OWNED,
								0,
								msg.arg2));
			}
			return true;
		}
		case TANK_PURCHASE_MESSAGE_IAB_POST_PURCHASE: {
			SylelorBilling.OwnedItem item = (SylelorBilling.OwnedItem)msg.obj;
			// iab returns null unless the payload matches IAB_ORDER_PATTERN; otherwise the signed
			// data becomes the extra query text of the billing URL.
			String billId = iab(item);
			if (billId != null) {
				String packageName = getPackageName();
				String version = GameInstance.getSharedInstance().getVersionName();
				String machineId = GameInstance.getSharedInstance().getDeviceUUID();
				// Game is 501 for product ids starting with "tank_android_gold" and 500 otherwise,
				// whatever mPurchaseType is; payment version is fixed at 5.
				String postPurchaseUrl = generatePurchaseUrl(
						PURCHASE_BASE_URL_DEFAULT,
						PURCHASE_TYPE_BASE + (item.item.startsWith("tank_android_gold") ? 1 : 0),
						mNeedDrt,
						packageName,
						version,
						mSession,
						5,
						getPaymentBits(),
						machineId,
						billId);

				if (DEBUG_ENABLED) {
					Log(Log.DEBUG, "post_purchase_url = " + postPurchaseUrl);
				}

				mWebView.loadUrl(postPurchaseUrl);
			} else {
				// A payload that fails the pattern is reported through the error dialog, whose
				// message falls to the unknown-response text.
				handleInAppBillingErrorWithDialog(Utility.GetCurrentLineNumber() + 1000000);
			}
			return true;
		}
		case TANK_PURCHASE_MESSAGE_JSCMD_MEASY:{
			// Keeps the return URL for MEASY_RESULT and starts the transaction; production 1
			// selects production mode, and any other value does not.
			MeasyPaymentParam param = (MeasyPaymentParam)msg.obj;
			mBillingSuccessCallback = param.mReturnUrl;
			boolean production = (param.mProduction == 1);

			mMeasyClient = new MeasyClient(MEASY_ACCOUNT, param.mAppKey,
					MEASY_SERVICE_CODE, this);
			mMeasyClient.isRequireUI(false);
			mMeasyClient.executeTrx(param.mTrxNo, param.mPrice,
					param.mProductName, production);
			break;
		}
		case TANK_PURCHASE_MESSAGE_JSCMD_GO_PLAY:{
			// The flag is set first, and exit goes through the handler so that setResult runs
			// after this message has finished.
			mResultIntent.putExtra(TANK_PURCHASE_RESULT_PLAY_EXTRA, true);
			mHandler.sendEmptyMessage(TANK_PURCHASE_MESSAGE_EXIT_CONFIRM);
			return true;
		}
		}
		return false;
	}

	@Override
	public void couldNotFetchDeviceReferenceToken() {
		mDeviceReferenceToken = null;
	}

	@Override
	public void receivedDeviceReferenceToken(String deviceReferenceToken) {
		mDeviceReferenceToken = deviceReferenceToken;
	}

	/**
	 * MEASY JSON from the Intent starts a transaction directly and loads no page; e.g. price "30"
	 * becomes 30.0. mHasLoaded is set before parsing, so malformed JSON leaves the activity with
	 * no page and no transaction.
	 */
	private void initialize() {
		if (!mHasLoaded) {
			if (mMeasyParams != null && mMeasyParams.length() > 0) {
				mHasLoaded = true;
				try {
					JSONObject obj = new JSONObject(mMeasyParams);
					String trxNo = obj.getString("trxNo");
					String productName = obj.getString("productName");
					String returnUrl = obj.getString("return_url");
					String appKey = obj.getString("appKey");
					int production = obj.getInt("production");
					double price = Double.parseDouble(obj.getString("price"));
					mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_JSCMD_MEASY,
							new MeasyPaymentParam(trxNo, productName, returnUrl, appKey, production, price))
							.sendToTarget();
				} catch (JSONException e) {

				}
			} else {
				webViewLoadURL();
			}
		}
	}

	@Override
	public void onSMSReceived(String smsJSON) {
		try {
			JSONArray smsJSONArray = new JSONArray(smsJSON);

			for (int i = 0;i < smsJSONArray.length(); ++i) {
				JSONObject obj = smsJSONArray.optJSONObject(i);

				if (obj == null) {
					continue;
				}

				String IAPCodeStr = getFetSMSVerifyCode(obj.optString("body"));

				if (IAPCodeStr != null) {
					if (DEBUG_ENABLED) {
						Log(Log.DEBUG, String.format("onSMSReceived: %s%s", mFETSMSCallback, IAPCodeStr));
					}

					mWebView.loadUrl(mFETSMSCallback + IAPCodeStr);
					return;
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * A URL given in the Intent wins and sets mHasLoaded at once, which skips the owned-item check
	 * in onProgressChanged. Otherwise the store URL uses game = type + 500 with empty extra text,
	 * and mHasLoaded stays false until the owned-item reply arrives. onCloseWindow also calls this
	 * to reload the page.
	 */
	private void webViewLoadURL() {
		String loadUrlStr;

		if (mLoadUrl != null && mLoadUrl.length() > 0) {
			loadUrlStr = mLoadUrl;
			mHasLoaded = true;
		} else {
			String packageName = getPackageName();
			String version = GameInstance.getSharedInstance().getVersionName();
			String machineId = GameInstance.getSharedInstance().getDeviceUUID();
			loadUrlStr = generatePurchaseUrl(
					PURCHASE_BASE_URL_DEFAULT,
					mPurchaseType + PURCHASE_TYPE_BASE,
					mNeedDrt,
					packageName,
					version,
					mSession,
					5,
					getPaymentBits(),
					machineId,
					"");
		}

		if (DEBUG_ENABLED) Log(Log.DEBUG, "webviewloadurl = " + loadUrlStr);
		mWebView.loadUrl(loadUrlStr);
	}

	/**
	 * The observer is cleared before unregistering; the IllegalArgumentException thrown for a
	 * receiver that was never registered is ignored.
	 */
	private void unregisterSMSReciever() {
		try {
			mSMSReceiver.setSMSReceiverObserver(null);
			unregisterReceiver(mSMSReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Returns true only when a popup was actually removed, which lets onBackPressed choose between
	 * closing it and asking to leave.
	 */
	private boolean closePopupWebView() {
		boolean reval = false;
		if (mWebViewPopupLayout != null) {
			mContentView.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			reval = true;
		}
		return reval;
	}

	/**
	 * Success needs both RESULT_OK and RESPONSE_CODE 0. A missing RESPONSE_CODE reads as -1 and
	 * takes the failure path with the unknown message. OwnedItem parses the purchase data and
	 * throws JSONException when it is malformed.
	 */
	private void handleGooglePurchaseResult(int resultCode, Intent intent) {
		int response_code = intent.getIntExtra(
				"RESPONSE_CODE", -1);
		String failed_url = intent.getStringExtra(PURCHASE_FAILED_URL_EXTRA);

		if (resultCode == RESULT_OK && response_code == 0) {
			String data = intent.getStringExtra(
					"INAPP_PURCHASE_DATA");
			String signature = intent.getStringExtra(
					"INAPP_DATA_SIGNATURE");

			try {
				mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_IAB_POST_PURCHASE,
						new SylelorBilling.OwnedItem(data, signature, null)).sendToTarget();
			} catch (JSONException e) {
				handleInAppBillingWithWebView(failed_url,
						Utility.GetCurrentLineNumber() + 1000000);
			}
		} else {
			handleInAppBillingWithWebView(failed_url, response_code);
		}
	}

	/**
	 * Both values are URL-encoded before joining them into "v3_signedData=...&v3_signature=...",
	 * ready to be appended to the billing URL query.
	 */
	private String iab(SylelorBilling.OwnedItem item) {
		String revel = null;
		Matcher matcher = IAB_ORDER_PATTERN.matcher(item.developerPayload());

		if (matcher.matches()) {
			String signedData = Utility.URLEncode(item.data);
			String signature = Utility.URLEncode(item.signature);

			revel = String.format(Locale.ENGLISH,
					"v3_signedData=%s&v3_signature=%s",
					signedData, signature);
		}

		return revel;
	}

	/**
	 * failedUrl is used as the base with "?rnd=" appended, so it must carry no query of its own.
	 */
	private void handleInAppBillingWithWebView(String failedUrl,
											   int response) {
		String url = String.format(Locale.ENGLISH,
				PURCHASE_FAILED_FORMAT,
				failedUrl,
				GameRandom.getIntRandomZeroTo(50000),
				getGooglePurchaseResponse(response));

		mWebView.loadUrl(url);
	}

	/**
	 * The message is decoded because getGooglePurchaseResponse returns URL-encoded text. OK calls
	 * initialize, which does nothing once mHasLoaded is true.
	 */
	private void handleInAppBillingErrorWithDialog(int response) {
		AlertDialog ad = mAlertDialogBuilder.create();
		ad.setTitle(R.string.zentefen_purchase_message_title);
		ad.setMessage(Utility.URLDecode(getGooglePurchaseResponse(response)));
		ad.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						initialize();
					}
				});
		ad.show();
	}

	private String getGooglePurchaseResponse(int response){
		String responseStr = null;
		// Google billing response codes: 1 user canceled, 3 service unavailable, 4 item unavailable
		switch (response) {
		case 1:
			responseStr = getString(R.string.zentefen_purchase_google_user_cancel);
			break;
		case 3:
			responseStr = getString(R.string.zentefen_purchase_google_unavailable);
			break;
		case 4:
			responseStr = getString(R.string.zentefen_purchase_google_item_unavailable);
			break;
		default:
			// Codes other than 1, 3 and 4 fill the number into the unknown-response string.
			responseStr = getString(R.string.zentefen_purchase_google_unknown, response);
			break;
		}
		// The message is encoded for use in a URL query; the dialog path decodes it again.
		return Utility.URLEncode(responseStr);
	}

	/**
	 * Returns the trimmed digit run or null; matches() must cover the whole body, which the
	 * open-ended lead-in and tail allow.
	 */
	private static String getFetSMSVerifyCode(String smsBody) {
		Matcher m = FET_SMS_PATTERN.matcher(smsBody);
		String reval = null;
		if (m.matches()) {
			reval = m.group(1);
		}
		return reval != null ? reval.trim() : null;
	}

	/**
	 * Prints only when DEBUG_ENABLED is true, so every call compiles to nothing useful while it is
	 * false.
	 */
	private static void Log(int priority, String message) {
		if (DEBUG_ENABLED) {
			android.util.Log.println(priority, TAG, message);
		}
	}

	/**
	 * drt 1 becomes "-1" and anything else becomes empty; the package name fills both go2Android
	 * and bundleID, and deviceName is always "Android". For example, type 1 and drt 0 give
	 * "game=501&drt=&...". The language comes from system resources, whereas REQUEST_DRT uses the
	 * app's configuration.
	 */
	private static String generatePurchaseUrl(
			String bastUrlStr,
			int game,
			int drt,
			String packageName,
			String versionName,
			String session,
			int paymentVersion,
			int paymentBits,
			String machineId,
			String postPurchaseParam) {
		String localeStr = Resources.getSystem().getConfiguration().locale.getLanguage();

		return String.format(Locale.ENGLISH, PURCHASE_BASE_FORMAT,
				bastUrlStr,
				game,
				drt == 1 ? "-1" : "",
				packageName,
				packageName,
				versionName,
				session,
				"Android",
				paymentVersion,
				paymentBits,
				machineId,
				localeStr,
				GameRandom.getIntRandomZeroTo(50000),
				postPurchaseParam);
	}

	private final class PurchaseWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int progress) {
			// At 100%, the first load starts the owned-item query, and its reply dismisses the
			// dialog; later loads dismiss it 500 ms later. Below 100% the dialog is shown if
			// hidden.
			if (progress == 100) {
				if (!mHasLoaded) {
					mBilling.RequestOwnedItems(
							"inapp",
							mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_IAB_INIT_GET_OWNED));
				} else {
					Message m = mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_PROGRESS_SHOW, 0, 0);
					mHandler.sendMessageDelayed(m, 500);
				}
			} else if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		/**
		 * Any open popup is replaced by a new full-screen layout, padded by mPadding, that
		 * receives the transport. Sending resultMsg lets the WebView attach the new window, and
		 * returning true accepts it.
		 */
		@Override
		public boolean onCreateWindow(
				WebView view,
				boolean isDialog,
				boolean isUserGesture,
				Message resultMsg) {
			closePopupWebView();

			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;

			mWebViewPopupLayout = new WebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(mPadding,
					mPadding/2, mPadding, mPadding/2);
			mWebViewPopupLayout.setWebViewTransport(transport,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closePopupWebView();
						}
					});
			mContentView.addView(mWebViewPopupLayout,
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

			resultMsg.sendToTarget();

			return true;
		}
		@Override
		public void onCloseWindow (WebView window) {
			// A page closing its window reloads the start page through webViewLoadURL.
			webViewLoadURL();
		}
	}

	private final class PurchaseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (DEBUG_ENABLED) Log(Log.DEBUG, "shouldOverrideUrlLoading = " + url);
			boolean handled = false;

			// URLs starting with the package name are app callbacks and are always consumed. Path
			// segments after the first are joined without separators and appended to the billing
			// host with the session and a random value. For example, segments [x, result.php] give
			// ".../result.php&PSKEY=...".
			if (url.startsWith(getPackageName())) {
				Uri uri = Uri.parse(url);

				if (uri != null) {
					List<String> params = uri.getPathSegments();
					StringBuilder sb = new StringBuilder();

					for(int i = 1; i < params.size(); ++i) {
						sb.append(params.get(i));
					}

					String callback = String.format(Locale.ENGLISH,
							"http://www.game-billing.example/%s" +
							"&PSKEY=%s" +
							"&rand=%d",
							sb.toString(),
							mSession,
							GameRandom.getIntRandomZeroTo(50000));

					if (DEBUG_ENABLED) Log(Log.DEBUG, "callback = " + callback);

					mWebView.loadUrl(callback);
				}

				handled = true;
			}

			return handled;
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load, so pages with certificate problems never display.
			handler.cancel();
		}
	}

	/**
	 * Commands are parsed here and mostly posted to mHandler. consume_purchase calls billing
	 * directly, and finish_bill sets mResultCode directly. Unknown commands and malformed or
	 * incomplete JSON are ignored.
	 */
	private final class GSPurchaseJSInterface {
		@JavascriptInterface
		@SuppressWarnings("unused")
		public void runOnAndroidJavaScript(String json) {
			if (DEBUG_ENABLED) Log(Log.DEBUG, json);
			try {
				JSONObject obj = new JSONObject(json);
				String cmd = obj.getString("cmd");

				if (cmd.equals("browser")) {
					String url = obj.getString("url");
					// The page URL must already contain a query, since the session and random
					// value are appended with '&'.
					String newUrl = String.format(Locale.ENGLISH,
							"%s" +
							"&PSKEY=%s" +
							"&rand=%d",
							url,
							mSession,
							GameRandom.getIntRandomZeroTo(50000));

					mHandler.obtainMessage(
							TANK_PURCHASE_MESSAGE_JSCMD_BROWSER,
							newUrl).sendToTarget();
				} else if (cmd.equals("set_gmoney")) {
					String moneyStr = obj.getString("gmoney").trim();

					mHandler.obtainMessage(
							TANK_PURCHASE_MESSAGE_JSCMD_SET_MONEY,
							moneyStr).sendToTarget();
				} else if (cmd.equals("smsapp")) {
					String body = obj.getString("body");
					String phone = obj.getString("phone");
					Intent it = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(String.format(Locale.ENGLISH,
									"smsto:%s", phone)));
					it.putExtra("sms_body", body);
					it.putExtra("compose_mode", true);

					mHandler.obtainMessage(
							TANK_PURCHASE_MESSAGE_JSCMD_SMSAPP,
							it).sendToTarget();
				} else if (cmd.equals("android_payment")) {
					AndroidPaymentParam param = new AndroidPaymentParam(
							obj.getString("ret_url"),
							obj.getString("fail_url"),
							obj.getString("productId"),
							obj.getString("payload"));
					// arg1 carries whether in-app billing is supported, a response code where 0
					// means supported.
					mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_JSCMD_GOOGLE_IAB,
							mBilling.isBillingSupported("inapp"),0,
							param).sendToTarget();
				} else if (cmd.equals("measy_payment")) {
					String trxNo = obj.getString("trxNo");
					String productName = obj.getString("productName");
					String returnUrl = obj.getString("return_url");
					String appKey = obj.getString("appKey");
					int production = obj.getInt("production");
					double price = Double.parseDouble(obj.getString("price"));

					mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_JSCMD_MEASY,
							new MeasyPaymentParam(trxNo, productName, returnUrl, appKey, production, price))
							.sendToTarget();
				} else if (cmd.equals("consume_purchase")) {
					String token = obj.getString("token");
					// The Message holds the token as obj and arg2 0, so a successful consume
					// queries owned items again and posts the first remaining one.
					mBilling.RequestConsumeItem(token,
							mHandler.obtainMessage(
									TANK_PURCHASE_MESSAGE_IAB_CONSUME_OK,
									token));
				} else if (cmd.equals("del_purchase")) {
					mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_JSCMD_DEL_PURCHASE).sendToTarget();
				} else if (cmd.equals("request_drt")) {
					String return_url = obj.getString("return");
					// The progress dialog appears at once and the DRT step runs 500 ms later.
					mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_PROGRESS_SHOW, 1, 0).sendToTarget();
					mHandler.sendMessageDelayed(mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_JSCMD_REQUEST_DRT, return_url), 500);
				} else if (cmd.equals("auto_fill_fetsms")) {
					String fet_callback = obj.getString("url");
					mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_JSCMD_AUTO_FETSMS, fet_callback).sendToTarget();
				} else if (cmd.equals("go_play")) {
					mHandler.obtainMessage(TANK_PURCHASE_MESSAGE_JSCMD_GO_PLAY).sendToTarget();
				} else if (cmd.equals("finish_bill")) {
					// Set here rather than in the handler; the raw command JSON goes back to the
					// caller, and exit follows through the handler.
					mResultCode = RESULT_OK;
					mResultIntent.putExtra(TANK_PURCHASE_RESULT_FINISHBILL_EXTRA, json);
					mHandler.sendEmptyMessage(TANK_PURCHASE_MESSAGE_EXIT_CONFIRM);
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Carries one android_payment request through the handler: the outcome URLs plus the product
	 * id and payload for the purchase request.
	 */
	private final static class AndroidPaymentParam {
		public String successUrl;
		public String failUrl;
		public String productId;
		public String payload;

		public AndroidPaymentParam(String successUrl,
								   String failUrl,
								   String productId,
								   String payload) {
			this.successUrl = successUrl;
			this.failUrl = failUrl;
			this.productId = productId;
			this.payload = payload;
		}
	}

	/**
	 * Values for one MEASY transaction, from a page command or the Intent JSON; mProduction 1
	 * selects production mode.
	 */
	private final static class MeasyPaymentParam {
		public String mTrxNo;
		public String mProductName;
		public String mReturnUrl;
		public String mAppKey;
		public int mProduction;
		public double mPrice;

		public MeasyPaymentParam(String trxNo, String productName, String returnUrl,
								 String appKey, int production, double price){
			mTrxNo = trxNo;
			mProductName = productName;
			mReturnUrl = returnUrl;
			mAppKey = appKey;
			mProduction = production;
			mPrice = price;
		}
	}
}
