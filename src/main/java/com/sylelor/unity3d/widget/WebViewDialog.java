/*
 * Shows web content in a translucent, non-cancelable dialog: a full-size WebView plus a thin
 * progress bar, placed on screen through setLayoutRect. The nested client classes drive the
 * progress bar and forward page events to an optional WebViewClientListener, which may also decide
 * URL overriding and receives calls from the named JavaScript bridge. When a page opens a new
 * window, a WebViewPopupLayout is stacked over the main view. The back key and dismiss close that
 * popup first. onApplicationPause is meant to be called with true, then false, to hide the dialog
 * and later restore it while pausing and resuming the WebView.
 */
package com.sylelor.unity3d.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Method;

public class WebViewDialog extends Dialog {
	
	/**
	 * With this constant false, the Log helper prints nothing.
	 */
	private static final  boolean  DEBUG  = false;
	
	/**
	 * Both sizes are converted from dp to pixels once, at class load, with the system display
	 * metrics.
	 */
	protected static final  int  POPUP_WEBLAYOUT_MARGIN  = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 40, Resources.getSystem( ).getDisplayMetrics( ) ) );
	protected static final  int  PROGRESS_BAR_HEIGHT     = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 4,  Resources.getSystem( ).getDisplayMetrics( ) ) );
	
	protected static final  Method  WEBVIEW_ONPAUSE_METHOD;
	protected static final  Method  WEBVIEW_ONRESUME_METHOD;
	
	//  WebView.onPause/onResume are looked up by reflection.
	static {
		Method  onPause   = null;
		Method  onResume  = null;
		
		// If the onPause lookup throws, onResume is never looked up, so both stay null; the
		// finally block assigns both so the finals are always set.
		try {
			onPause  = WebView.class.getMethod( "onPause" );
			onResume = WebView.class.getMethod( "onResume" );
		}
		catch ( Exception e ) {  }
		finally {
			WEBVIEW_ONPAUSE_METHOD  = onPause;
			WEBVIEW_ONRESUME_METHOD = onResume;
		}
	}
	
	protected FrameLayout  mContentView  = null;
	protected ProgressBar  mProgressBar  = null;
	
	protected WebView  mWebView  = null;
	protected WebViewPopupLayout  mWebViewPopupLayout  = null;
	
	protected WebViewClientListener  mWebViewClientListener  = null;
	
	protected OnBackKeyPressListener  mBackKeyListener  = null;
	
	protected AlertDialog.Builder  mAlertDialogBuilder  = null;
	
	/**
	 * Records whether the dialog was showing at pause, so resume only re-shows a dialog that was
	 * visible.
	 */
	protected boolean  mNeedShowAfterResume  = false;
	
	public WebViewDialog( Context context ) {
		super( context, android.R.style.Theme_Translucent_NoTitleBar );
		
		// These go to super because the overrides below are no-ops.
		super.setCancelable( false );
		super.setCanceledOnTouchOutside( false );
		
		Window  window  = this.getWindow( );
		
		// NOT_TOUCH_MODAL lets touches outside the dialog window reach the window behind it;
		// LAYOUT_NO_LIMITS lets the window extend past the screen edges.
		window.addFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );
		
		// One non-cancelable builder is shared by both alert helpers; each call creates a new
		// dialog from it.
		mAlertDialogBuilder = new AlertDialog.Builder( context );
		mAlertDialogBuilder.setCancelable( false );
		
		//  Create empty WebView.
		mContentView = (FrameLayout)( findViewById( android.R.id.content ) );
		mContentView.setBackgroundColor( Color.TRANSPARENT );
		
		mWebView = new WebView( context );
		mWebView.setLayoutParams( new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.TOP ) );

		mWebView.setBackgroundColor( Color.TRANSPARENT );
		// Protected hooks called from the constructor, so a subclass override runs before the
		// subclass's own fields are initialized.
		setWebViewClient( );
		setWebSettings( );
		
		//  Create progress bar.
		mProgressBar = new ProgressBar( context, null, android.R.attr.progressBarStyleHorizontal );
		mProgressBar.setLayoutParams( new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				PROGRESS_BAR_HEIGHT,
				Gravity.TOP ) );
		mProgressBar.setMax( 100 );
		mProgressBar.setIndeterminate( false );
		mProgressBar.setVisibility( View.GONE );
		
		//  Add to ContentView.
		mContentView.addView( mWebView );
		mContentView.addView( mProgressBar );
		
		mNeedShowAfterResume  = false;
	}
	
	protected void setWebViewClient( ) {
		mWebView.setWebViewClient( new GSWebViewClient( ) );
		mWebView.setWebChromeClient( new GSWebChromeClient( ) );
	}
	
	protected void setWebSettings( ) {
		WebSettings  settings  = mWebView.getSettings( );
		
		// JavaScript window opening and multiple-window support together make pages trigger
		// onCreateWindow in GSWebChromeClient.
		settings.setJavaScriptEnabled( true );
		settings.setJavaScriptCanOpenWindowsAutomatically( true );
		settings.setSupportMultipleWindows( true );
		settings.setSupportZoom( false );
		
		settings.setBuiltInZoomControls( true );
		settings.setLoadWithOverviewMode( true );
		settings.setUseWideViewPort( true );
		
		// Every load skips the HTTP cache.
		settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
	}
	
	/**
	 * Returns true only if a popup existed. Removing it detaches the popup, whose
	 * onDetachedFromWindow destroys its WebView.
	 */
	protected boolean  closeWebViewPopupLayout( ) {
		boolean  closed  = false;
		
		if ( mWebViewPopupLayout != null ) {
			mContentView.removeView( mWebViewPopupLayout );
			mWebViewPopupLayout = null;
			
			closed = true;
		}
		
		return closed;
	}
	
	protected void  createAlertDialog( String message ) {
		Resources     resource  = this.getContext( ).getResources( );
		AlertDialog  dialog  = mAlertDialogBuilder.create( );
		
		dialog.setMessage( message );
		// The null Message means OK only closes the alert.
		dialog.setButton( AlertDialog.BUTTON_POSITIVE, resource.getString( android.R.string.ok ), (Message)( null ) );
		dialog.show( ); 
	}
	
	protected void  createRedirectDialog( String message, String url ) {
		Resources    resource  = this.getContext( ).getResources( );
		AlertDialog  dialog    = mAlertDialogBuilder.create( );
		
		dialog.setMessage( message );
		// OK loads the url in the main WebView through the listener class; Cancel only closes.
		dialog.setButton( AlertDialog.BUTTON_POSITIVE, resource.getString( android.R.string.ok ), new OverrideUrlLoadingDialogListener( url ) );
		dialog.setButton( AlertDialog.BUTTON_NEGATIVE, resource.getString( android.R.string.cancel ), (Message)( null ) );
		dialog.show( ); 
	}
	
	/**
	 * Both overrides ignore callers, so the dialog stays non-cancelable as set in the constructor.
	 */
	@Override
	public void setCancelable(  boolean  cancelable ) {
		//  Do nothing.
	}
	
	@Override
	public void setCanceledOnTouchOutside(  boolean  cancelable ) {
		//  Do nothing.
	}
	
	public void setBackKeyListener( OnBackKeyPressListener listener ) {
		mBackKeyListener = listener;
	}
	
	public void setWebViewClientListener(  WebViewClientListener listener  ) {
		mWebViewClientListener = listener;
	}
	
	public void    addJavaScriptInterface(  String  name  ) {
		// The bridge is only added from API level 17 on: below it a page reaches every public method of the bridge.
		if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && name != null && name.length(  ) > 0  )
			mWebView.addJavascriptInterface( new WebViewJavaScriptWrapper( name ), name );
	}
	
	public void    removeJavaScriptInterface(  String  name  ) {
		// Removal runs on SDK levels above GINGERBREAD_MR1, a wider range than the one where
		// addJavaScriptInterface adds the bridge.
		if (  Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && name != null && name.length(  ) > 0  )
			mWebView.removeJavascriptInterface( name );
	}
	
	public void    loadUrl( String  url  ) {
		mWebView.loadUrl( url );
	}
	
	public void    loadContent( String  html  ) {
		// A null base URL and MIME type leave both to WebView defaults; only the encoding is
		// fixed.
		mWebView.loadDataWithBaseURL( null, html, null, "UTF-8", null );
	}
	
	public void    setLayoutRect( int x, int y, int width, int height ) {
		Window              window  = this.getWindow( );
		WindowManager.LayoutParams  params  = window.getAttributes( );
		
		params.x      = x;
		params.y      = y;
		params.width  = width;
		params.height = height;
		// TOP|LEFT gravity makes x and y offsets from the top-left corner; dimAmount 0 stops the
		// area behind from being darkened.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		
		params.dimAmount = 0;
		window.setAttributes( params );
	}
	
	/**
	 * Pausing hides the dialog through super.dismiss, which bypasses this class's dismiss, so the
	 * page and any popup survive until resume shows the dialog again.
	 */
	public void  onApplicationPause( boolean  paused ) {
		if (  paused  ) {
			mNeedShowAfterResume = this.isShowing(  );
			
			if (  mNeedShowAfterResume  )
				super.dismiss(  );
			
			try {
				// A null Method makes invoke throw, and the catch swallows it, so pause and resume
				// still work without the reflected calls.
				WEBVIEW_ONPAUSE_METHOD.invoke( mWebView );
			}
			catch(  Exception e  ) {  }
		}
		else {
			if (  mNeedShowAfterResume  )
				this.show( );
			
			try {
				WEBVIEW_ONRESUME_METHOD.invoke( mWebView );
			}
			catch(  Exception e  ) {  }
		}
	}
	
	@Override
	public void onBackPressed( ) {
		// An open popup takes the back key first. Otherwise the key goes to the listener, and with
		// no listener back does nothing, since super is not called.
		if ( !closeWebViewPopupLayout( ) ) {
			if ( mBackKeyListener != null )
				mBackKeyListener.onBackKeyPressed( );
		}
	}
	
	@Override
	public void dismiss( ) {
		closeWebViewPopupLayout( );
		
		// Blanks the page before hiding, so a later show starts empty unless a new URL is loaded.
		loadUrl( "about:blank" );
		
		super.dismiss( );
	}
	
	protected static void Log( int priority, String msg ) {
		if ( DEBUG )
			android.util.Log.println( priority, "WebViewDialog", msg );
	}
	
	public static interface  WebViewClientListener {
		public void  onHandleJavaScript( String name, String body );
		
		/**
		 * 0 lets the WebView load the URL, 1 marks it handled by the app, and any other value
		 * defers to the default WebViewClient behaviour.
		 */
		public int   shouldOverrideUrlLoading( String url );
		
		public void  onPageStarted( String url );
		
		public void  onPageFinished( String url );
		
		public void  onProgressChanged( int progress );
	}
	
	public static interface OnBackKeyPressListener {
		public void onBackKeyPressed( );
	}
	
	/**
	 * A page calls runOnAndroidJavaScript on the object registered under mName. The call arrives
	 * on the WebView's JavaScript thread, not the UI thread, and the listener runs on that thread.
	 */
	private class  WebViewJavaScriptWrapper {
		private String  mName  = null;
		
		public WebViewJavaScriptWrapper( String name ) {
			mName = name;
		}
		
		@JavascriptInterface
		public void runOnAndroidJavaScript( final String  body ) {
			if ( mWebViewClientListener != null )
				mWebViewClientListener.onHandleJavaScript( mName, body );
		}
	}
	
	protected class  GSWebViewClient  extends WebViewClient {
		@Override
		public void onReceivedSslError( WebView webview, SslErrorHandler sslHandle, SslError error ) {
			//  Reject pages with SSL errors.
			sslHandle.cancel( );
		}
		
		@Override
		public void onPageStarted( WebView view, String url, Bitmap bitmap ) {
			// The bar stays indeterminate until GSWebChromeClient reports the first positive
			// progress.
			mProgressBar.setProgress(  0  );
			mProgressBar.setIndeterminate(  true  );
			mProgressBar.setVisibility(  View.VISIBLE  );
			
			super.onPageStarted( view, url, bitmap );
			
			if ( mWebViewClientListener != null )
				mWebViewClientListener.onPageStarted( url );
		}
		
		@Override
		public void onPageFinished( WebView view, String url ) {
			mProgressBar.setVisibility( View.GONE );
			
			super.onPageFinished( view, url );
			
			if ( mWebViewClientListener != null )
				mWebViewClientListener.onPageFinished( url );
		}
		
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			if ( mWebViewClientListener != null ) {
				switch( mWebViewClientListener.shouldOverrideUrlLoading( url ) ) {
					case 0:
						return false;
					case 1:
						return true;
				}
			}
			
			return super.shouldOverrideUrlLoading( view, url );
		}
	}
	
	protected class  GSWebChromeClient  extends WebChromeClient {
		@Override
		public void onProgressChanged( WebView view, int newProgress ) {
			// Switches to a determinate bar once the first non-zero value arrives after
			// onPageStarted reset progress to 0.
			if (  mProgressBar.getProgress( ) == 0  &&  newProgress > 0  )
				mProgressBar.setIndeterminate( false );
			
			mProgressBar.setProgress( newProgress );
			
			if ( mWebViewClientListener != null )
				mWebViewClientListener.onProgressChanged( newProgress );
		}

		@Override
		public boolean onCreateWindow(  WebView view, boolean  isDialog, boolean  isUserGesture, Message resultMsg  ) {
			// Any earlier popup is replaced, so at most one popup layout exists at a time.
			closeWebViewPopupLayout( );
			
			//  Create transport and popup layout
			android.widget.FrameLayout.LayoutParams  params  = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.TOP );
			
			WebView.WebViewTransport  transport  = (WebView.WebViewTransport)( resultMsg.obj );
			mWebViewPopupLayout = new WebViewPopupLayout( view.getContext(  ) );
			mWebViewPopupLayout.setWebViewTransport( transport, new WebViewPopupLayoutCloseListener( ) );
			mWebViewPopupLayout.setLayoutParams( params );
			mContentView.addView( mWebViewPopupLayout );
			
			// Sending the message after setWebView hands the popup's WebView back to the engine to
			// load the new window; returning true claims the window.
			resultMsg.sendToTarget( );
			
			return true;
		}
		
		@Override
		public void onCloseWindow( WebView view ) {
			Log( android.util.Log.DEBUG, "WebViewPopupLayout onCloseWindow" );
		}
	}
	
	private class  OverrideUrlLoadingDialogListener      implements  android.content.DialogInterface.OnClickListener {
		
		private String   mUrl  = null;
		
		public OverrideUrlLoadingDialogListener( String url ) {
			super( );
			
			mUrl = url;
		}

		@Override
		public void onClick( DialogInterface dialog, int which ) {
			mWebView.loadUrl( mUrl );
		}
	}
	
	/**
	 * Wired to the popup's close image in onCreateWindow.
	 */
	private class  WebViewPopupLayoutCloseListener      implements  View.OnClickListener {
		
		@Override
		public void onClick( View v ) {
			closeWebViewPopupLayout( );
		}
		
	}
}
