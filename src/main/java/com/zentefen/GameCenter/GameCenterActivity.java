package com.zentefen.GameCenter;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentefen.ToolBox.R;

/**
 * The game center screen: a WebView showing the page the caller passes as gamecenter_pskey.
 * Closing it (back) finishes it, and the caller hears of it through onActivityResult.
 */
public class GameCenterActivity extends Activity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zentefen_gamecenter_webview);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());

		String url = getIntent().getStringExtra("gamecenter_pskey");
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}
}
