/*
 * Builds the overlay for a page-opened window: a rounded, translucent dark panel holding a title
 * bar, a close button at top right, and a WebView below the title. setWebViewTransport hands that
 * WebView to the engine's new-window transport and wires the close button to the owner's listener.
 * The title bar shows each received page title as a looping marquee. Touches the children leave
 * unhandled stop at this layout, and detaching it destroys the WebView, so a removed instance
 * cannot be reused.
 */
package com.sylelor.unity3d.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebViewPopupLayout  extends FrameLayout {

	protected ImageView  mCloseImageView  = null;
	protected WebView    mWebView  = null;
	protected TextView   mTitleTextView  = null;
	
	public WebViewPopupLayout(Context context) {
		super(context);
		
		initialize( context );
	}

	public WebViewPopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize( context );
	}
	
	public WebViewPopupLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize( context );
	}

	@Override
	public void onDetachedFromWindow( ) {
		super.onDetachedFromWindow( );

		// After destroy the WebView is unusable, so adding this layout back later would show no
		// working content.
		mWebView.destroy(  );
	}
	
	/**
	 * Children such as the WebView and close button still get touches first; only unhandled ones
	 * stop here instead of reaching the main web view beneath.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent motion ) {
		//  Intercept all touch events from super dialog.
		return true;
	}
	
	/**
	 * Must run before the transport message is sent, because the engine reads the WebView from the
	 * transport at that point.
	 */
	public void   setWebViewTransport(  WebView.WebViewTransport transport, View.OnClickListener closeListener  ) {
		mCloseImageView.setOnClickListener( closeListener );
		transport.setWebView( mWebView );
	}
	
	protected void  initialize(  Context context  ) {
		DisplayMetrics  metrics  = context.getResources( ).getDisplayMetrics( );
		// Sizes in dp: 6 for panel padding and corner radius, 24 for title height and the close
		// button square, 4 for the title's left padding.
		int   margin       = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 6, metrics ) );
		int   closeLength  = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 24, metrics ) );
		int   marginWrap   = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 4, metrics ) );
		
		//  Create background view.
		RelativeLayout  background  = new RelativeLayout( context );
		GradientDrawable  gradient  = new GradientDrawable( );
		gradient.setColor( 0x99000000 );
		gradient.setCornerRadius( margin );
		background.setBackgroundDrawable( gradient );
		background.setPadding( margin, margin, margin, margin );
		
		RelativeLayout.LayoutParams  layoutParams  = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				closeLength
			);
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		
		//  Create title view.
		mTitleTextView = new TextView( context );
		// Right padding equal to the close button width keeps the title text out from under the
		// button.
		mTitleTextView.setPadding( marginWrap, 0, closeLength, 0 );
		mTitleTextView.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
		mTitleTextView.setBackgroundColor( 0xFF359AD6 );
		mTitleTextView.setSingleLine(  true );
		// A marquee only scrolls while the view is selected, which onReceivedTitle sets; a repeat
		// limit of -1 loops without end.
		mTitleTextView.setEllipsize( TextUtils.TruncateAt.MARQUEE );
		mTitleTextView.setMarqueeRepeatLimit( -1 );
		mTitleTextView.setTextSize( 14.0f );
		mTitleTextView.setTextColor( 0xFFFFFFFF );
		// The id lets the WebView's BELOW rule refer to the title; it must be unique among the
		// panel's children.
		mTitleTextView.setId( 1 );
		background.addView( mTitleTextView, ViewGroup.LayoutParams.MATCH_PARENT, closeLength );
		
		//  Create close image view.
		RelativeLayout.LayoutParams  closeLayoutParams  = new RelativeLayout.LayoutParams(
				closeLength,
				closeLength
			);
		closeLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		closeLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		
		mCloseImageView = new ImageView( context );
		mCloseImageView.setScaleType( ImageView.ScaleType.FIT_XY );
		mCloseImageView.setImageResource( android.R.drawable.btn_dialog );
		background.addView( mCloseImageView, closeLayoutParams );
		
		//  Create WebView
		RelativeLayout.LayoutParams  webViewLayoutParams  = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			);
		// Places the WebView under the title, so the 24dp title bar is never covered.
		webViewLayoutParams.addRule( RelativeLayout.BELOW, mTitleTextView.getId( ) );
		
		mWebView = new WebView( context );
		WebSettings  settings  = mWebView.getSettings( );
		// The same script and window options as the main dialog, without its cache mode and
		// viewport settings.
		settings.setBuiltInZoomControls( true );
		settings.setJavaScriptEnabled( true );
		settings.setJavaScriptCanOpenWindowsAutomatically( true );
		settings.setSupportMultipleWindows( true );
		settings.setSupportZoom( false );
		
		mWebView.setWebChromeClient(
				new WebChromeClient( ) {
					@Override
					public void onReceivedTitle( WebView view, String title ) {
						mTitleTextView.setText( title );
						mTitleTextView.setSelected( true );
					}
				} );
		// A plain WebViewClient makes links load inside this WebView instead of handing them to
		// another app.
		mWebView.setWebViewClient( new WebViewClient( ) );
		background.addView( mWebView, webViewLayoutParams );
		
		//  Set background as content view.
		this.addView( background, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
	}

}
