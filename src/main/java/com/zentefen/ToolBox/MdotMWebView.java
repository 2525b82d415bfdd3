/*
 * Sends a one-time app event report by loading a report URL in a zero-sized WebView, then reads
 * the result back from the loaded page. reportMdotMAppEvent loads the URL only while a
 * SharedPreferences flag is unset. When the page finishes, the view posts itself as a Runnable,
 * and run injects JavaScript that passes two form field values to the bridge. The bridge then
 * either schedules another read one second later or saves the flag and destroys the view.
 */
package com.zentefen.ToolBox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

public class MdotMWebView extends WebView 
	implements Runnable {
	
	// Constants.
	private static final String MDOTM_PREFERENCE_KEY = "MdM";
	private static final String MDOTM_INTERFACE_NAME = "MdotMInterface";
	private static final String MDOTM_REPORT_URL = 
			"https://ads.mdotm.com/ads/event.php?appid=%s&usertoken=%s&eventid=%s&transactionid=%s&deviceid=%s&imei=%s";
	/**
	 * %s is filled with the bridge name, so the page calls updateReportResult on the object
	 * registered in initializeView.
	 */
	private static final String REPORT_RESULT_PULLING_JS = 
			"javascript:window.%s.updateReportResult(document.getElementById('at').value, document.getElementById('bc').value);";
	
	// For logging.
	private static final String TAG = "MdotMWebView";
	private static void Log(int priority, String message) {
		Log.println(priority, TAG, message);
	}
	
	// JavaScript interface to get the reporting result.
	private class MdotMJavaScriptInterface {
		
		/**
		 * Counts empty reads for the current page and is reset to zero in onPageFinished.
		 */
		public int retryCount;
		
		@JavascriptInterface
		public void updateReportResult(String at, String bc) {
			int parsedAt = 0;
			int parsedBc = 0;
			
			// A null or non-numeric value leaves its number at 0; both are parsed in one try, so a
			// failure on at also skips bc.
			try {
				parsedAt = Integer.parseInt(at.trim());
				parsedBc = Integer.parseInt(bc.trim());
			} catch (NumberFormatException e) {}
			
			// Both being zero means the page has no result yet. Starting from 0, empty reads 1
			// through 9 each schedule another read, and the tenth empty read stops, so there are
			// at most ten reads per page load.
			if (parsedAt == 0 && parsedBc == 0) {
				if (++retryCount < 10) {
					handler.postDelayed(MdotMWebView.this, 1000);
				}
			} else {
				Context context = getContext().getApplicationContext();
				SharedPreferences preference = 
						context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				// commit writes synchronously, so the flag is stored before the view is torn down,
				// and later reportMdotMAppEvent calls skip reporting.
				preference.edit().putBoolean(MDOTM_PREFERENCE_KEY, true).commit();
				
				Log(Log.DEBUG, "report finished");
				
				// The page calls in on its own thread; the WebView is destroyed on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						destroy();
					}
				});
			}
		}
		
	}
	
	private Handler handler;
	private MdotMJavaScriptInterface jsInterface;
	
	public MdotMWebView(Context context) {
		super(context);
		
		initializeView();
	}
	
	public MdotMWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeView();
	}
	
	public MdotMWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initializeView();
	}
	
	private void initializeView() {
		// new Handler() binds to the constructing thread's looper, so the view must be built on a
		// looper thread, normally the UI thread, where run and destroy are then posted.
		handler = new Handler();
		jsInterface = new MdotMJavaScriptInterface();
		
		// Set 0 x 0 layout parameters to invisible the WebView.
		setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		getSettings().setJavaScriptEnabled(true);
		// Below API level 17 a page reaches every public method of the bridge, so it is added from 17 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			addJavascriptInterface(jsInterface, MDOTM_INTERFACE_NAME);
		}
		setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				jsInterface.retryCount = 0;
				handler.post(MdotMWebView.this);
			}
			
		});
	}
	
	public void reportMdotMAppEvent(boolean collectDeviceID, String mdotmID, String buttonToken, String eventID, String transactionID) {
		// Get the local storage to see whether the reporting has completed before.
		Context context = getContext().getApplicationContext();
		SharedPreferences preference = 
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		boolean mdotmReported = preference.getBoolean(MDOTM_PREFERENCE_KEY, false);
		
		// If haven't reported, then report now.
		if (!mdotmReported) {
			// When collectDeviceID is false, both values stay null and String.format writes them
			// as the text "null".
			String deviceID = null;
			String imeiID = null;
			
			if (collectDeviceID) {
				try {
					TelephonyManager tm = 
							(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					imeiID = tm.getDeviceId();
					// A failed lookup or a null result falls back to "0", so the URL always
					// carries a value when collection is on.
					if (imeiID == null) {
						imeiID = "0";
					}
				} catch (Exception e) {
					if (imeiID == null) {
						imeiID = "0";
					}
				}
				
				try {
					deviceID = 
							Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if (deviceID == null) {
						deviceID = "0";
					}
				} catch (Exception e) {
					if (deviceID == null) {
						deviceID = "0";
					}
				}
			}
			
			// An encoding failure, such as a null argument, or a loading failure is swallowed; the
			// flag stays false, so a later call tries again.
			try {
				String reportURL = 
						String.format(
								MDOTM_REPORT_URL, 
								URLEncoder.encode(mdotmID, "UTF-8"), 
								URLEncoder.encode(buttonToken, "UTF-8"), 
								URLEncoder.encode(eventID, "UTF-8"), 
								URLEncoder.encode(transactionID, "UTF-8"),
								deviceID,
								imeiID);
				
				// Load the reporting URL to start the reporting.
				loadUrl(reportURL);
			} catch (Exception e) {}
		}
	}

	@Override
	public void run() {
		String pullingJS = 
				String.format(REPORT_RESULT_PULLING_JS, MDOTM_INTERFACE_NAME);
		
		loadUrl(pullingJS);
	}

}
