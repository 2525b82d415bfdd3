package com.zentefen.unity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zentefen.ToolBox.CodeUtility;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.concurrent.SynchronousQueue;

/**
 * Layout holding a WebView and progress bar for Unity. It loads pages and turns alert, confirm and
 * update links into dialogs or Unity messages. It also hands messages from page scripts to Unity.
 */
public class ZenteFenUnityWebLayout extends RelativeLayout {

    // Constants.
    private static final String JS_INTERFACE_NAME = "UnityInterface";

    // For logging.
    private static void Log(String message) {
        Log.println(Log.DEBUG, "ZenteFenUnityWebLayout", message);
    }

    private class ZenteFenUnityJSInterface {
        /**
         * A SynchronousQueue holds nothing. put blocks the page's bridge thread until
         * pollWebViewMessage takes the message, and poll returns null unless a put is waiting.
         */
        public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();

        @JavascriptInterface
        public void pushMessage(String message) {
            try {
                mMessageQueue.put(message);

                Log(String.format("push message : %s", message));
            } catch (InterruptedException e) {
                // On interrupt the message is dropped, and only the log keeps it.
                Log(String.format("push message fail : %s ", message));
            }
        }
    }

    /**
     * Built on the caller's thread and run on the view's thread through post(), so Unity can call
     * updateWebView from its own thread.
     */
    private class UpdateWebViewRunnable implements Runnable {

        private String url;
        private boolean loadRequest;
        private boolean visibility;
        private int left;
        private int top;
        private int right;
        private int bottom;

        public UpdateWebViewRunnable(String lastRequestedUrl, boolean loadRequest, boolean visibility,
                                     int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
            this.url = lastRequestedUrl;
            this.loadRequest = loadRequest;
            this.visibility = visibility;
            this.left = leftMargin;
            this.top = topMargin;
            this.right = rightMargin;
            this.bottom = bottomMargin;
        }

        @Override
        public void run() {
            // A null url never loads. Otherwise it loads when asked, or when this runnable has
            // never loaded one. loadURL and loadContent leave mHasLoaded unchanged.
            if (url != null && (loadRequest || !mHasLoaded)) {
                mWebView.clearView();
                mWebView.loadUrl(url);

                mHasLoaded = true;
            }

            // Update margins.
            if (left != mMargins[0] || top != mMargins[1] ||
                    right != mMargins[2] || bottom != mMargins[3]) {
                // mMargins caches the last margins set here and starts at zeros. setWebViewMargins
                // and setWebViewFrames bypass it, so an update equal to the cache changes nothing
                // even after those moved the view.
                mMargins[0] = left;
                mMargins[1] = top;
                mMargins[2] = right;
                mMargins[3] = bottom;

                LayoutParams lp = (LayoutParams) mWebView.getLayoutParams();
                lp.setMargins(left, top, right, bottom);
                mWebView.setLayoutParams(lp);
            }

            // Update visibility.
            if (visibility !=
                    (getVisibility() == View.VISIBLE)) {
                // Only VISIBLE counts as shown. A layout that is INVISIBLE is left as is when
                // asked to hide.
                if (visibility) {
                    setVisibility(View.VISIBLE);
                    mWebView.requestFocus();
                } else {
                    setVisibility(View.GONE);
                }
            }
        }

    }

    private class ZenteFenUnityWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mProgressBar.setProgress(newProgress);
        }
    }

    private class ZenteFenUnityWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(VISIBLE);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(GONE);

            super.onPageFinished(view, url);
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, so such a page never shows.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handle = true;
            Resources res = getContext().getResources();

            // Markers are matched anywhere in the URL, not only at the start, and replace removes
            // every occurrence before decoding.
            if (url.indexOf("alert://,") >= 0) {
                // Alert dialog.
                String aurl = url.replace("alert://,", "");
                // Decoding without a charset uses the platform default.
                String msg = URLDecoder.decode(aurl);

                AlertDialog ad = mAlertDialogBuilder.create();
                ad.setMessage(msg);
                ad.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(android.R.string.ok), (Message) null);

                ad.show();
            } else if (url.indexOf("confirm://,") >= 0) {
                final String[] splitString = url.split(",", 3);

                // With fewer than three parts no dialog shows, yet the URL still counts as
                // handled.
                if (splitString.length > 2) {
                    String msg = URLDecoder.decode(splitString[1]);

                    AlertDialog ad = mAlertDialogBuilder.create();
                    ad.setMessage(msg);
                    ad.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(android.R.string.cancel), (Message) null);
                    ad.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK runs the third part as script in the same page.
                            view.loadUrl(String.format("javascript:%s", splitString[2]));
                        }
                    });

                    ad.show();
                }
            } else if (url.indexOf("update://,") >= 0) {
                // The whole URL goes to Unity object "UI", and the WebView does not load it.
                UnityPlayer.UnitySendMessage("UI", "setWebViewEventURL", url);
            } else {
                // If no activity handles the URL it is dropped, and it is still not loaded here.
                if (mIsLaunchURLWithBrowser) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                // Returning true stops the WebView from loading. The base client returns false, so
                // with the flag off the WebView loads the URL itself.
                handle = mIsLaunchURLWithBrowser || super.shouldOverrideUrlLoading(view, url);
            }

            return handle;
        }
    }

    private ZenteFenUnityWebChromeClient mWebChromeClient;
    private ZenteFenUnityWebViewClient mWebViewClient;
    private ZenteFenUnityJSInterface mJSInterface;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private AlertDialog.Builder mAlertDialogBuilder;
    private boolean mHasLoaded;
    private final int mMargins[] = new int[4];
    private boolean mIsLaunchURLWithBrowser;

    public ZenteFenUnityWebLayout(Context context) {
        super(context);
        initialize();
    }

    public ZenteFenUnityWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ZenteFenUnityWebLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        LayoutInflater li =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.zentefen_unity_web_layout, this);

        // Get views.
        mWebView =
                (WebView) findViewById(R.id.zentefen_unity_web_layout_webview);
        mProgressBar =
                (ProgressBar) findViewById(R.id.zentefen_unity_web_layout_progressbar);

        // Setup the alert dialog builder.
        mAlertDialogBuilder = new AlertDialog.Builder(getContext());
        // Dialogs close only through their buttons.
        mAlertDialogBuilder.setCancelable(false);

        // Setup WebView.
        WebSettings ws = mWebView.getSettings();
        ws.setSupportZoom(false);
        ws.setJavaScriptEnabled(true);
        ws.setPluginsEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSupportMultipleWindows(true);

        // Set web view and chrome clients.
        mJSInterface = new ZenteFenUnityJSInterface();
        mWebChromeClient = new ZenteFenUnityWebChromeClient();
        mWebViewClient = new ZenteFenUnityWebViewClient();

        // Color 0 is fully transparent, so whatever lies behind the layout shows through.
        mWebView.setBackgroundColor(0);
        // Below API level 17 a page reaches every public method of the bridge, so it is added from 17 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.addJavascriptInterface(mJSInterface, JS_INTERFACE_NAME);
        }
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);

        // Turn off hardware acceleration for the WebView.
        CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);

        // Default visibility is GONE.
        setVisibility(View.GONE);

        // Set some flags.
        mHasLoaded = false;
        mIsLaunchURLWithBrowser = false;
    }

    /**
     * For handling on destroy event.
     */
    public void onDestroy() {
        mWebView.destroy();
    }

    /**
     * Load an URL to show remotely.
     *
     * @param url The URL.
     */
    public void loadURL(String url) {
        mWebView.clearView();
        mWebView.loadUrl(url);
    }

    /**
     * Load an HTML string to show.
     *
     * @param content The HTML string.
     */
    public void loadContent(String content) {
        mWebView.clearView();
        mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    /**
     * Set whether we launch URL with a browser or not.
     *
     * @param var Launch with a browser (true) or not (false).
     */
    public void setIsLaunchURLWithBrowser(boolean var) {
        mIsLaunchURLWithBrowser = var;
    }

    /**
     * Set the margins of the WebView with pixel values.
     *
     * @param top    The top margin.
     * @param left   The left margin.
     * @param right  The right margin.
     * @param bottom The bottom margin.
     */
    public void setWebViewMargins(float left, float top, float right, float bottom) {
        LayoutParams lp = (LayoutParams) mWebView.getLayoutParams();
        lp.setMargins((int) left, (int) top, (int) right, (int) bottom);

        mWebView.setLayoutParams(lp);
    }

    /**
     * Resize the form of WebView.
     *
     * @param x      The left position of the form.
     * @param y      The top position of the form.
     * @param width  The width of the form.
     * @param height The height of the form.
     */
    public void setWebViewFrames(int x, int y, int width, int height) {
        // Only width, height, left and top change. The right and bottom margins keep their earlier
        // values.
        LayoutParams lp = (LayoutParams) mWebView.getLayoutParams();
        lp.width = width;
        lp.height = height;

        lp.leftMargin = x;
        lp.topMargin = y;

        mWebView.setLayoutParams(lp);
    }

    /**
     * Set the visibility of the whole layout.
     *
     * @param visibility The visibility value.
     */
    public void setIsVisible(int visibility) {
        setVisibility(visibility);
        // VISIBLE is 0, INVISIBLE 4 and GONE 8, so the layout is enabled only while VISIBLE.
        setEnabled(visibility <= 0);
    }

    /**
     * Update the web view with some parameters.
     * @param lastRequestedUrl The last requested URL.
     * @param loadRequest Will request loading URL or not.
     * @param visibility The visibility.
     * @param leftMargin The left magin to the outer web layout.
     * @param topMargin The top margin to the outer web layout.
     * @param rightMargin The right margin to the outer web layout.
     * @param bottomMargin The bottom margin to the outer web layout.
     */
    public void updateWebView(String lastRequestedUrl, boolean loadRequest,
                              boolean visibility, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        post(new UpdateWebViewRunnable(
                lastRequestedUrl, loadRequest, visibility,
                leftMargin, topMargin, rightMargin, bottomMargin));
    }

    /**
     * Pull a message if there is one sent from JavaScript side.
     *
     * @return The message content.
     */
    public String pollWebViewMessage() {
        // Returns null when no message is waiting. Each call takes at most one message and
        // unblocks the pushMessage that sent it.
        return mJSInterface.mMessageQueue.poll();
    }

}
