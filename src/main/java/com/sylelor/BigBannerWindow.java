/*
 * A full-screen popup that shows one banner image downloaded over HTTP and reports on dismissal
 * whether the image was tapped, along with the banner's serial, click type and click URL.
 * setupBanner stores those values and starts a thread that downloads and decodes the image. The
 * Bitmap is posted back through a Handler made in the constructor, where it is set on the
 * ImageView and the image-loaded listener is called. The PopupWindow dismiss callback is wired
 * once in the constructor to the class's own listener. The inherited setter is overridden as a
 * no-op, so that wiring cannot be replaced.
 */
package com.sylelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sylelor.tank.android.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * BigBannerWindow會顯示一個滿版大圖，可由此跳轉到任意網址。
 */
public class BigBannerWindow extends PopupWindow implements View.OnClickListener {
	
	/**
	 * 大圖片廣告的dismiss事件監聽器
	 */
	public interface OnDismissListener {
		/**
		 * 大圖片廣告被關閉的事件回呼
		 * @param clicked 是否因為點圖而被關閉
		 * @param serial 廣告的編號
		 * @param click_type 廣告的觸發動作
		 * @param click_url 點擊廣告後使用的網址
		 */
		public void onDismiss(boolean clicked, String serial, int click_type, String click_url);
	}
	
	/**
	 * 大圖片廣告內容讀取完成後的事件監聽器
	 */
	public interface OnImageLoadedListener {
		/**
		 * 圖片讀取完成時回呼
		 */
		public void onImageLoaded();
	}
	
	/**
	 * 建構子
	 * @param context 用來創造與宣告PopupWindow所需要的context
	 */
	public BigBannerWindow(Context context) {
		super(context);
		
		View content_view = View.inflate(context, R.layout.bigbanner_window_layout, null);
		setContentView(content_view);
		
		mImageView = (ImageView) content_view.findViewById(R.id.bigbanner_imageview);
		mCloseButton = (ImageButton) content_view.findViewById(R.id.bigbanner_close_button);
		
		mImageView.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		
		setAnimationStyle(com.zentefen.unity.R.style.zentefen_popupwindow_anim_style);
		setBackgroundDrawable(null);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setOutsideTouchable(false);
		setFocusable(true);
		
		// Calls super directly because this class's override of the same setter ignores its
		// argument.
		super.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if (mDismissListener != null)
					mDismissListener.onDismiss(mClicked, mSerial, mClickType, mClickUrl);
			}
		});
		mClicked = false;
		// Bound to the constructing thread's Looper, so the constructor must run on a thread that
		// has one; the decoded image is delivered there.
		mHandler = new Handler();
	}
	
	/**
	 * 設定廣告內容
	 * @param image_url 大圖片廣告的網址
	 * @param serial 廣告的編號
	 * @param click_url 點擊廣告後使用的網址
	 * @param click_type 廣告的觸發動作
	 */
	public void setupBanner(Object image_url, Object serial, Object click_url, Object click_type) {
		mSerial = (String) serial;
		mClickUrl = (String) click_url;
		// click_type must be a String holding an integer; otherwise the exception escapes here and
		// no fetch starts.
		mClickType = Integer.parseInt((String) click_type);
		try {
			// The URL is parsed on the calling thread in the runnable's constructor; a malformed
			// URL starts no thread, fires no listener and shows no image.
			new Thread(new FetchBannerRunnable((String) image_url)).start();
		} catch (MalformedURLException e) {
		}
	}
	
	/**
	 * 顯示大圖片廣告
	 * @param parent_view 用來當作依附視窗的parent view
	 */
	public void show(View parent_view) {
		// Resets the flag so a dismissal that does not come from a click reports clicked as false.
		mClicked = false;
		showAtLocation(parent_view, Gravity.CENTER, 0, 0);
	}
	
	@Override
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		//父類別的setOnDismissListener不使用，請使用子類別的同名方法
	}
	
	/**
	 * 設定dismiss監聽器
	 */
	public void setOnDismissListener(BigBannerWindow.OnDismissListener listener) {
		mDismissListener = listener;
	}
	
	/**
	 * 設定load完成監聽器
	 */
	public void setOnImageLoadedListener(OnImageLoadedListener listener) {
		mImageLoadedListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		// Tapping the image reports true and the close button reports false; the dismiss callback
		// reads this flag.
		mClicked = (v == mImageView);
		BigBannerWindow.this.dismiss();
	}
	
	private ImageView mImageView;
	private ImageButton mCloseButton;
	private BigBannerWindow.OnDismissListener mDismissListener;
	private OnImageLoadedListener mImageLoadedListener;
	private Handler mHandler;
	private String mSerial;
	private int mClickType;
	private String mClickUrl;
	private boolean mClicked;
	
	/**
	 * 用來抓取大圖片廣告並解碼成Bitmap
	 */
	private class FetchBannerRunnable implements Runnable {
		
		private URL mUrl;
		
		public FetchBannerRunnable(String url) throws MalformedURLException {
			mUrl = new URL(url);
		}
		
		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) mUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream input_stream = conn.getInputStream();
				byte[] buffer = new byte[16384];
				// 512 KB is only the starting capacity; the stream grows for larger images.
				ByteArrayOutputStream output_stream = new ByteArrayOutputStream(512 * 1024);
				int current_read;
				while ((current_read = input_stream.read(buffer)) >= 0) {
					output_stream.write(buffer, 0, current_read);
				}
				byte[] image_data = output_stream.toByteArray();
				BitmapFactory.Options check_opt = new BitmapFactory.Options();
				// The bounds-only pass reads the image size without allocating pixels. Undecodable
				// data or images 10px or smaller on a side are dropped, and the loaded listener
				// never fires for them.
				check_opt.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(image_data, 0, image_data.length, check_opt);
				if (check_opt.outWidth > 10 && check_opt.outHeight > 10) {
					Bitmap bm = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
					if (bm != null)
						mHandler.post(new SetImageRunnable(bm));
				}
			} catch (Exception e) {
				// Failures are only logged, and only when DEBUG_ENABLED is set; the ImageView
				// keeps whatever it showed before.
				Log(android.util.Log.ERROR, e.getLocalizedMessage());
			} finally {
				if (conn != null) conn.disconnect();
			}
		}
		
	}
	
	/**
	 * 將解碼好的Bitmap設定到PopupWindow顯示
	 */
	private class SetImageRunnable implements Runnable {
		
		private Bitmap mBitmap;
		
		public SetImageRunnable(Bitmap bm) {
			mBitmap = bm;
		}
		
		@Override
		public void run() {
			mImageView.setImageBitmap(mBitmap);
			if (mImageLoadedListener != null)
				mImageLoadedListener.onImageLoaded();
		}
		
	}
	
	private static final boolean DEBUG_ENABLED = false;
	private static void Log(int priority, String message) {
		if (DEBUG_ENABLED) android.util.Log.println(priority, "BigBannerWindow", message);
	}
}
