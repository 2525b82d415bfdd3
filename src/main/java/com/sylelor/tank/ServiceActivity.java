package com.sylelor.tank;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylelor.GSFunnel;
import com.sylelor.tank.android.R;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.unity.GameInstance;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public class ServiceActivity extends Activity
{
	public static final String SERVICE_SESSION_EXTRA = "tank_service_session_extra";
	
	private static final boolean DEBUG_ENABLED = false;
	private static final String TAG = "ServiceActivity";
	private static final String SERVICE_URL = "https://www.game-portal.example/mobile/report_new.php?game=501&client_ver=%s&os=Android&dev=%s&PSKEY=%s&appid=%s&device=%s&lang=%s&rand=%d";
	/**
	 * Built once when the class loads: manufacturer, model and OS release are joined by spaces and
	 * URL-encoded for the device parameter.
	 */
	private static final String DEVICE_INFO = URLEncoder.encode(
			String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE) );
	
	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mAlertDialogBuilder;
	private String mSession;
	/**
	 * True means initialize must not load anything. It becomes true after the single load, or
	 * straight away when there is no session.
	 */
	private boolean mHasLoaded;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.service_main_layout);
		
		findViewById(android.R.id.content).setBackgroundColor(
				0xAA000000);
		
		mWebView = (WebView) findViewById(R.id.tank_service_webview);
		mWebView.setBackgroundColor(0);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new ServiceWebViewClient());
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.app_dialog_loading));
		
		mAlertDialogBuilder = new AlertDialog.Builder(this);
		mAlertDialogBuilder.setCancelable(false);

		mSession = getIntent().getStringExtra(SERVICE_SESSION_EXTRA);
		// Without a session there is nothing to show. Setting the flag first keeps the finishing
		// activity from ever loading a page.
		if (mSession == null) {
			mHasLoaded = true;
			finish();
		} else {
			mHasLoaded = false;
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GSFunnel.onStartSession(this, GameInstance.getSharedInstance().getDeviceUUID());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GSFunnel.onEndSession(this, GameInstance.getSharedInstance().getDeviceUUID());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mWebView.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// The load runs here, after the WebView was resumed in onResume. Later resumes do not
		// reload, because of mHasLoaded.
		initialize();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mWebView.onPause();
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mWebView.destroy();
	}

	public void onServiceCloseButton_Clicked(View view) {
		finish();
	}
	
	private void initialize() {
		if (!mHasLoaded) {
			String version = GameInstance.getSharedInstance().getVersionName();
			String packageName = getPackageName();
			// Locale.ENGLISH keeps the %d output in ASCII digits on any device. The arguments fill
			// client_ver, dev, PSKEY, appid, device, lang (the system locale, such as "en_US") and
			// rand, in that order.
			String url = String.format(Locale.ENGLISH, SERVICE_URL, version, "Android",
					mSession, packageName, DEVICE_INFO, 
					Resources.getSystem().getConfiguration().locale.toString(), 
					GameRandom.getIntRandomZeroTo(10000));
			
			Log(android.util.Log.DEBUG, String.format("service url = %s", url));
			mWebView.clearView();
			mWebView.loadUrl(url);
			mHasLoaded = true;
		}
	}
	
	/**
	 * Prints only when DEBUG_ENABLED is true. With it false, every call does nothing.
	 */
	private static void Log(int priority, String msg) {
		if (DEBUG_ENABLED)
			android.util.Log.println(priority, TAG, msg);
	}
	
	private class ServiceWebViewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The dialog shown here is dismissed when the page finishes or reports an error.
			mProgressDialog.show();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressDialog.dismiss();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mProgressDialog.dismiss();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean override = false;

			if (url.indexOf("alert://,") >= 0) {
				// This is alert message.
				String message = URLDecoder.decode(url.replace("alert://,", ""));

				AlertDialog ad = mAlertDialogBuilder.create();
				ad.setMessage(message);
				ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (Message) null);
				ad.show();

				override = true;
			} else if (url.indexOf("confirm://,") >= 0) {
				// This is confirm message.
				// confirm://,<MESSAGE_BODY>,<RESPONSE_JS>
				String [] splitString = url.split(",", 3);

				// With fewer than three parts no dialog appears, but the URL is still consumed,
				// because override is set to true below.
				if( splitString.length > 2 ) {
					String message = URLDecoder.decode(splitString[1]);

					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(message);
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (Message) null);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							view.loadUrl(String.format("javascript:%s", splitString[2]));
						}});
					ad.show();
				}

				override = true;
			} else {
				// Any other URL falls back to the default handling, which returns false and lets
				// the WebView load it.
				override = super.shouldOverrideUrlLoading(view, url);
			}

			return override;
		}
	}
}
