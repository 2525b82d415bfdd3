/*
 * Runs the Twitter OAuth sign-in and posts tweets through a twitter4j AsyncTwitter client held in
 * one field. authorize fetches a request token in a background task and shows the login page in
 * TwitterDialog. The dialog's callback-URL result then passes through an inner listener that swaps
 * the verifier for an access token before the caller hears of it. setOAuthConsumer must run before
 * authorize, because the background task rebuilds the client from the stored key and secret.
 * Tweets go out directly when a session is valid and otherwise after authorization, and
 * TwitterListenerHelper reports the outcome in an alert.
 */
package com.zentefen.ToolBox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterListener;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

@SuppressLint("SetJavaScriptEnabled")
public class ZenteFenTwitterHelper {
	private static final String TAG = "ZenteFenTwitterHelper";

	public static final String ACCESSTOKEN_TOKEN = "accesstoken_token";
	public static final String ACCESSTOKEN_SECRET = "accesstoken_secret";
	private static final String DENIED = "denied";
	private static final String OAUTH_VERIFIER = "oauth_verifier";
    private static final String URL_PREFIX_API = "https://api.twitter.com/";

	private String consumer_key;
	private String consumer_secret;
	private TwitterListener mTwitterListener;

    private final int IDS_PER_REQUEST=100;

    /**
     * Receives the outcome of authorize, called on the UI thread once the dialog or the token
     * exchange finishes.
     */
    public interface DialogListener {

		/**
		 * Called when a Twitter authorization was successfully completed.
		 * 
		 * @param values
		 *            Key-value string pairs extracted from the response.
		 */
		public void onTwitterComplete(Bundle values);

		/**
		 * Called when a Twitter authorization  error has occurred.
		 */
		public void onTwitterError();

        /**
         * Called when the authorization page fails to load in the dialog; the dialog closes right
         * after.
         */
        public void onTwitterPageError();

		/**
		 * Called when a Twitter authorization was canceled.
		 */
		public void onTwitterCancel();

	}

	/**
	 * Receives the result of GetTokenAsyncTask on the UI thread: a RequestToken or an AccessToken,
	 * depending on the TokenType requested, or null when the Twitter call threw.
	 */
	public interface GetTokenFinishedListener {

		public void getTokenFinished(Object token);
	}

	/**
	 * Starts with a default-configured client; authorize later replaces it with one built from the
	 * consumer key and secret.
	 */
	public ZenteFenTwitterHelper() {
		mTwitter = new AsyncTwitterFactory().getInstance();
	}

	private AsyncTwitter mTwitter;

	/**
	 * Caller's listener for the authorization in progress; it is set only once the request token
	 * arrives, just before the dialog opens, so the inner listener always forwards to the latest
	 * authorize caller.
	 */
	private DialogListener mAuthDialogListener;
	/**
	 * Sits between TwitterDialog and the caller: cancel and errors pass straight through, while
	 * completion first exchanges the verifier for an access token.
	 */
	private final DialogListener mInnerDialogListener = new DialogListener() {
		
		public void onTwitterPageError() {
			mAuthDialogListener.onTwitterPageError();			
		}
		
		
		@Override
		public void onTwitterError() {
			mAuthDialogListener.onTwitterError();

		}

		@Override
		public void onTwitterComplete(final Bundle values) {
			// The exchange runs on mTwitter, which still holds the request token fetched in
			// authorize, so that instance must not be replaced in between; a null result (failed
			// exchange) is reported as an error.
			new GetTokenAsyncTask(new GetTokenFinishedListener() {

				@Override
				public void getTokenFinished(Object token) {
					AccessToken accessToken = (AccessToken) token;
					if (accessToken == null) {
						mAuthDialogListener.onTwitterError();
						return;
					}
					mTwitter.setOAuthAccessToken(accessToken);

					// The same bundle goes back to the caller, now carrying the token and secret
					// so they can later be passed to setOAuthAccessToken(String, String); the
					// verifier is single-use and is dropped.
					values.putString(ACCESSTOKEN_TOKEN, accessToken.getToken());
					values.putString(ACCESSTOKEN_SECRET, accessToken.getTokenSecret());
					values.remove(OAUTH_VERIFIER);

					mAuthDialogListener.onTwitterComplete(values);
				}
			}).execute(values.getString(OAUTH_VERIFIER), TokenType.AccessToken);
		}

		@Override
		public void onTwitterCancel() {
			mAuthDialogListener.onTwitterCancel();

		}
	};

	/**
	 * 
	 * @param key
	 *            :twitter application' consumer key
	 * @param secret
	 *            :twitter application' consumer secret
	 */
	public void setOAuthConsumer(String key, String secret) {
		// The key and secret are also kept in fields because GetTokenAsyncTask builds a new client
		// from them.
		consumer_key = key;
		consumer_secret = secret;
		mTwitter.setOAuthConsumer(consumer_key, consumer_secret);

	}

	/**
	 * 
	 * @param token
	 *            :twitter application' access token
	 * @param secret
	 *            :twitter application' access secret
	 */
	public void setOAuthAccessToken(String token, String secret) {
		// A null or empty token or secret leaves the current access token untouched.
		if (token != null && token.length() > 0 && secret != null && secret.length() > 0) {
			AccessToken accessToken = null;
			try {
				accessToken = new AccessToken(token, secret);
			} catch (Exception e) {

			}
			mTwitter.setOAuthAccessToken(accessToken);
		}
	}

	/**
	 * 
	 * @param oauth_verifier
	 *            twitter application' oauth_verifier
	 */
	public void setOAuthAccessToken(String oauth_verifier) {
		// Exchanges the verifier synchronously on the calling thread, the same call
		// GetTokenAsyncTask makes in the background; a null or empty verifier does nothing.
		if (oauth_verifier != null && oauth_verifier.length() > 0) {
			AccessToken accessToken = null;
			try {
				accessToken = mTwitter.getOAuthAccessToken(oauth_verifier);
			} catch (TwitterException e) {
			}
			mTwitter.setOAuthAccessToken(accessToken);
		}
	}

	/**
	 * A session counts as valid only when the client yields an access token whose user id is not
	 * -1; any exception while asking yields false.
	 */
	public boolean isSessionValid() {
		AccessToken accessToken = null;

		try {
			accessToken = mTwitter.getOAuthAccessToken();
		} catch (Exception e) {

		}

		return accessToken != null && accessToken.getUserId() != -1;
	}

	/**
	 * Fetches a request token in the background for callbackUrl, then shows TwitterDialog at its
	 * authorization URL. A failed fetch calls listener.onTwitterError and shows nothing; otherwise
	 * the dialog reports through mInnerDialogListener, which completes the access-token step
	 * before calling listener.
	 */
	public void authorize(final Context context, final String callbackUrl,
			final DialogListener listener) {
		try {
			new GetTokenAsyncTask(new GetTokenFinishedListener() {

				@Override
				public void getTokenFinished(Object token) {
					RequestToken requestToken = (RequestToken) token;
					if (requestToken == null) {
						listener.onTwitterError();
						return;
					}
					String url = requestToken.getAuthorizationURL();
					mAuthDialogListener = listener;
					new TwitterDialog(context, url, callbackUrl, mInnerDialogListener).show();
				}
			}).execute(callbackUrl, TokenType.RequestToken);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Only clears the client's access token, so isSessionValid turns false; the context is not
	 * used.
	 */
	public void logout(Context context) {
		mTwitter.setOAuthAccessToken(null);
	}

    public long[][] getFollowerIDs() throws TwitterException
   {

        return null;
    }

    /**
     * Asynchronous; a failure reaches TwitterListenerHelper.onException once a tweet has
     * registered that listener.
     */
    public void sendDirectMessage(String msg,long id){
        mTwitter.sendDirectMessage(id, msg);
    }

	public void tweet(final Context context, final String callbackUrl, final String msg) {
		sendTweet(context, callbackUrl, msg, null);
	}

	public void tweet(final Context context, final String callbackUrl, final String msg,
			final String fileName) {
		sendTweet(context, callbackUrl, msg, fileName);
	}

	/**
	 * Posts msg, optionally with an image read from the app-private file fileName, which is
	 * deleted after the update is queued. Without a valid session it runs authorize first and
	 * posts only on completion; authorization errors and cancellation are dropped silently.
	 */
	private void sendTweet(final Context context, final String callbackUrl, final String msg,
			final String fileName) {
		// The alert listener is registered once, with the first context passed in; later calls
		// reuse it, so alerts use that first context, which must be an Activity.
		if (mTwitterListener == null) {
			mTwitterListener = new TwitterListenerHelper(context);
			mTwitter.addListener(mTwitterListener);
		}

		if (isSessionValid()) {
			try {
				if (fileName == null) {
					mTwitter.updateStatus(msg);
				} else {
					InputStream pict = context.openFileInput(fileName);
					StatusUpdate update = new StatusUpdate(msg);
					update.setMedia("upload", pict);
					mTwitter.updateStatus(update);
					context.deleteFile(fileName);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			ZenteFenTwitterHelper.this.authorize(context, callbackUrl, new DialogListener() {

				@Override
				public void onTwitterError() {

				}

                public void onTwitterPageError() {

                }

				@Override
				public void onTwitterCancel() {

				}

				@Override
				public void onTwitterComplete(Bundle values) {
					try {
						if (fileName == null) {
							mTwitter.updateStatus(msg);
						} else {
							InputStream pict = context.openFileInput(fileName);
							StatusUpdate update = new StatusUpdate(msg);
							update.setMedia("upload", pict);
							mTwitter.updateStatus(update);
							context.deleteFile(fileName);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

			});
		}

	}

	/**
	 * Selects which token GetTokenAsyncTask fetches and how it reads its first parameter.
	 */
	enum TokenType {
		RequestToken, AccessToken
	}

	/**
	 * Runs a token call off the UI thread. params[0] is the callback URL for RequestToken or the
	 * verifier for AccessToken, and params[1] is the TokenType. A TwitterException leaves the
	 * result null, and onPostExecute hands whatever came back to the listener on the UI thread.
	 */
	class GetTokenAsyncTask extends AsyncTask<Object, Void, Object> {
		private GetTokenFinishedListener listener = null;

		public GetTokenAsyncTask(GetTokenFinishedListener listener) {
			this.listener = listener;
		}

		@Override
		protected Object doInBackground(Object... params) {
			String requestString = (String) params[0];
			TokenType type = (TokenType) params[1];
			Object object = null;
			if (type == TokenType.RequestToken) {
				try {
					// A fresh client built from the stored consumer key and secret replaces
					// mTwitter, dropping any access token set earlier; the tweet listener is
					// attached again so results still raise alerts.
					ConfigurationBuilder cb = new ConfigurationBuilder();
					cb.setOAuthConsumerKey(consumer_key);
					cb.setOAuthConsumerSecret(consumer_secret);
					AsyncTwitterFactory tf = new AsyncTwitterFactory(cb.build());
					mTwitter = tf.getInstance();
					mTwitter.addListener(mTwitterListener);
					object = mTwitter.getOAuthRequestToken(requestString);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			} else if (type == TokenType.AccessToken) {
				try {
					// Works only because mTwitter is still the instance that fetched the request
					// token.
					object = mTwitter.getOAuthAccessToken(requestString);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}

			return object;

		}

		protected void onPostExecute(Object result) {
			listener.getTokenFinished(result);
		}

	}

	/**
	 * Dialog that shows the Twitter login page and watches the WebView's navigation for the
	 * callback URL to learn the outcome.
	 */
	private static class TwitterDialog extends Dialog implements DialogInterface.OnCancelListener,
			View.OnClickListener {

		private static final int TWITTER_BLUE = 0xFF4099FF;

		private ProgressDialog mProgressDialog;
		private String mUrl;
		private DialogListener mListener;
		private TextView mTitleTextView;
		private ImageView mCrossImageView;
		private WebView mWebView;
		private ViewGroup mContentLayout;
		private String mCallbackUrl;

		public TwitterDialog(Context context, String url, String callbackUrl,
				DialogListener listener) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setOnCancelListener(this);
			
			/* Create layout and look up its views */
			setContentView(R.layout.zentefen_webdialog_layout);
	        mContentLayout = (ViewGroup) findViewById(R.id.zentefen_webdialog_content_layout);
	        mWebView = (WebView) mContentLayout.findViewById(R.id.zentefen_webdialog_webview);
	        mCrossImageView = (ImageView) mContentLayout.findViewById(R.id.zentefen_webdialog_cross_imageview);
	        mTitleTextView = (TextView) mContentLayout.findViewById(R.id.zentefen_webdialog_title_textview);
			
			mTitleTextView.setBackgroundColor(TWITTER_BLUE);
			mTitleTextView.setTextColor(Color.WHITE);			
			mCrossImageView.setOnClickListener(this);
			CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
			final WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultTextEncodingName("UTF-8");

			mWebView.setWebViewClient(new TwitterWebViewClient());
					
	        // The content stays hidden behind the progress dialog until a page has finished
	        // loading.
	        mContentLayout.setVisibility(View.INVISIBLE);
		       

			mProgressDialog = new ProgressDialog(getContext());
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage("Loading...");

			mUrl = url;
			mCallbackUrl = callbackUrl;
			mListener = listener;

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);			
			// Loading starts on the first show, since onCreate runs then and not at construction.
			mWebView.loadUrl(mUrl);
		}

		private class TwitterWebViewClient extends WebViewClient {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mProgressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mTitleTextView.setText(view.getTitle());
		        mContentLayout.setVisibility(View.VISIBLE);
				mProgressDialog.dismiss();
			}
			
			/**
			 * Returning true means the URL was handled here. A callback URL ends the flow: a
			 * denied parameter reports cancel, an oauth_verifier reports completion, anything else
			 * is only logged, and the dialog closes in each case. For example, a callback URL
			 * ending in ?oauth_token=a&oauth_verifier=v yields a bundle holding oauth_verifier=v.
			 * URLs under the API host are left to the WebView, and any other URL is loaded into
			 * the same WebView explicitly.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean overrided = true;
				if (url.startsWith(mCallbackUrl)) {

					Uri uri = Uri.parse(url);
					if(uri.getQueryParameter(DENIED) !=null){
						mListener.onTwitterCancel();
					}else{
						String oauth_verifier = uri.getQueryParameter(OAUTH_VERIFIER);
						if (oauth_verifier != null) {
							Bundle bundle = new Bundle();
							bundle.putString(OAUTH_VERIFIER, oauth_verifier);
							mListener.onTwitterComplete(bundle);
						} else {
							Log.d(TAG, "callback with = " + url);
						}
					}
					TwitterDialog.this.dismiss();
					overrided = true;
				}else if(url.startsWith(URL_PREFIX_API)){
                    overrided = false;
                }
                else {
					mWebView.loadUrl(url);
				}
			    return overrided;
			}
			
			
		       /**
		        * Tells the listener and closes the dialog; dismiss does not trigger onCancel, so
		        * no cancel is reported as well.
		        */
		       @Override
               public void onReceivedError(WebView view, int errorCode, String description,
                               String failingUrl) {
                       super.onReceivedError(view, errorCode, description, failingUrl);
                       mListener.onTwitterPageError();
                       TwitterDialog.this.dismiss();

               }
			
	        @TargetApi(Build.VERSION_CODES.FROYO)
	        public void onReceivedSslError(WebView view, SslErrorHandler handler, Object error) {
	            handler.proceed();
	        }			
		}

		/**
		 * Runs on back press and from the cross button, through onClick with a null dialog; the
		 * listener hears cancel before the dialog closes.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			mListener.onTwitterCancel();
			dismiss();
		}

        /**
         * Destroys the WebView once the dialog leaves the window, so this dialog's WebView cannot
         * be used again afterwards.
         */
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            mWebView.destroy();
        }
		
		public void onClick(View v) {
			onCancel(null);
		}
		
	}

	/**
	 * Reports the results of asynchronous client calls with an alert. The callbacks arrive on a
	 * client worker thread, so the alert is posted to the UI thread of the context, which must be
	 * an Activity. onException fires for any failed call on the client it is attached to, so a
	 * failed direct message also shows the tweet-failed text.
	 */
	public  class TwitterListenerHelper extends TwitterAdapter {

		private Context mContext;

		public TwitterListenerHelper(Context context) {
			mContext = context;
		}

		@Override
		public void updatedStatus(Status status) {
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setMessage(mContext.getResources().getText(R.string.twitter_tweet_successed));
					alert.setPositiveButton("ok", null);
					alert.create().show();
				}
			});
			super.updatedStatus(status);
		}

		@Override
		public void onException(TwitterException te, TwitterMethod method) {
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setMessage(mContext.getResources().getText(R.string.twitter_tweet_failed));
					alert.setPositiveButton("ok", null);
					alert.create().show();
				}
			});
			super.onException(te, method);
		}

	}

}
