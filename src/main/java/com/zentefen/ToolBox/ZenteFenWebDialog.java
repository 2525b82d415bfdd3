/*
 * Shows a web page or an HTML string in a full-screen translucent dialog with a title bar, a close
 * cross and a progress dialog while pages load. An optional ZenteFenWebDialogClient is called
 * first for page start, finish, error and navigation, after which the internal WebViewClient does
 * its own work. Without a client, each link the user follows leaves the dialog and opens in
 * whichever app handles the URL. Page errors, the cross and back all close the dialog, and the
 * title text follows the page title.
 */
package com.zentefen.ToolBox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class ZenteFenWebDialog extends Dialog {
	
	/**
	 * Optional hooks into page loading; the result of its shouldOverrideUrlLoading goes to the
	 * WebView unchanged, so returning false lets the dialog follow the link.
	 */
	public interface ZenteFenWebDialogClient{
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl);
		public void onPageStarted(WebView view,
				String url, Bitmap favicon);
		public void onPageFinished(WebView view, String url);
		
		public boolean shouldOverrideUrlLoading(WebView view, String url);
		
	}
	
	private class ZenteFenWebDialogWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (mClient != null)
				mClient.onPageStarted(view, url, favicon);
			mProgressDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mClient != null)
				mClient.onPageFinished(view, url);
			mProgressDialog.dismiss();
		}

		/**
		 * Without a client, the URL is sent out as an ACTION_VIEW intent and the dialog stays on
		 * its current page; if no app can handle it, nothing happens.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean overrided = false;
			if (mClient != null){
				overrided = mClient.shouldOverrideUrlLoading(view, url);
			}else{
				try {
					getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				overrided = true;
			}
			
			return overrided;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (mClient != null)
				mClient.onReceivedError(view, errorCode, description, failingUrl);
			ZenteFenWebDialog.this.dismiss();
		}

        @TargetApi(Build.VERSION_CODES.FROYO)
        public void onReceivedSslError(WebView view, SslErrorHandler handler, Object error) {
            handler.proceed();
        }
		
	}
	
	/**
	 * Keeps the title bar in step with the loaded page's title.
	 */
	private class ZenteFenWebDialogChromeClient extends WebChromeClient{
		@Override
		public void onReceivedTitle(WebView view, String title) {
			mTitleTextView.setText(title);
		}
	}

	private ZenteFenWebDialogClient mClient;

	private ProgressDialog mProgressDialog;
	private TextView mTitleTextView;
	private ImageView mCrossImageView;
	private WebView mWebView;
	
	public ZenteFenWebDialog(Context context,ZenteFenWebDialogClient client) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Back press only closes the dialog; no client callback is raised.
		setOnCancelListener(new Dialog.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				ZenteFenWebDialog.this.dismiss();
			}
		});

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zentefen_webdialog_layout);

        View webDialogView = findViewById(android.R.id.content);
        mWebView  = (WebView) webDialogView.findViewById(R.id.zentefen_webdialog_webview);
        mCrossImageView  = (ImageView) webDialogView.findViewById(R.id.zentefen_webdialog_cross_imageview);
        mTitleTextView = (TextView)webDialogView.findViewById(R.id.zentefen_webdialog_title_textview);

		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");

		mWebView.setWebViewClient(new ZenteFenWebDialogWebViewClient());
		mWebView.setWebChromeClient(new ZenteFenWebDialogChromeClient());
		
		mCrossImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZenteFenWebDialog.this.dismiss();					
			}
		});

		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgressDialog.setMessage(getContext().getResources().getString(R.string.zentefen_webdialog_loading));

		mClient = client;
	}

	/**
	 * Null input is ignored; clearView blanks the previous page so it is not shown while the new
	 * one loads.
	 */
	public void showWithUrl(String url) {
        if(url != null) {
            mWebView.clearView();
            mWebView.loadUrl(url);
            show();
        }
    }
	
	public void showWithContent(String data) {
        if(data != null) {
            mWebView.clearView();
            // With a null base URL the content loads as about:blank, so relative links in data
            // have nothing to resolve against.
            mWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            show();
        }
	}
	
	public void setTitleTextColor(int color,int backgroundColor) {
		mTitleTextView.setTextColor(color);
		mTitleTextView.setBackgroundColor(backgroundColor);
	}
	
	public void setWebViewBackgroundColor(int background) {
		mWebView.setBackgroundColor(background);
	}
	
	public void setHideTitle(boolean isHide) {
		mTitleTextView.setVisibility(isHide?View.GONE:View.VISIBLE);
	}
	
	/**
	 * Hands this dialog's WebView to the transport, for example to serve a new-window request from
	 * another WebView's WebChromeClient.onCreateWindow.
	 */
	public void setWebViewTransport(WebView.WebViewTransport t) {
		t.setWebView(mWebView);
	}

    /**
     * setLayerType is looked up by reflection and only on Honeycomb or later; on older versions,
     * or if the call throws, the layer type stays as it was. Passing false selects a software
     * layer.
     */
    public void setWebViewHardwareAcceleration(boolean bUseHardwareAcceleration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method mt = Class.forName("android.view.View").getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class});
                mt.invoke(mWebView, new Object[]{Integer.valueOf(bUseHardwareAcceleration?View.LAYER_TYPE_HARDWARE:View.LAYER_TYPE_SOFTWARE), null});
            } catch (Exception e) {
            }
        }
    }

    /**
     * The WebView is destroyed only when this dialog is garbage-collected, not on dismiss, so a
     * dismissed dialog can be shown again.
     */
    @Override
    protected void finalize() throws Throwable {
        mWebView.destroy();
        super.finalize();
    }
}
