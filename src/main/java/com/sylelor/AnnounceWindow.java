/*
 * A full-screen popup that pages through announcements parsed from a JSON array string.
 * setupAnnounce turns each valid entry into an AnnounceParam and skips timed entries already
 * counted in the game's shared preferences; it records a view count per id and hands the resulting
 * list to the inner adapter. The adapter builds one page per entry: a WebView that loads a URL or
 * inline HTML, plus a time label. It also writes the current page's title into the title view
 * outside the pager. show rewinds to the first page, and the close button dismisses the window.
 */
package com.sylelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sylelor.tank.android.R;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.unity.GameInstance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用来顯示公告資訊
 */
public class AnnounceWindow extends PopupWindow implements View.OnClickListener {
	
	/**
	 * 寬度高度都是螢幕整體大小，外觀主體為一個標題，一個按鈕，以及中間的公告內容
	 */
	public AnnounceWindow(Context context) {
		super(context);
		View content_view = View.inflate(context, R.layout.announce_window_layout, null);
		setContentView(content_view);
		
		mContentView = content_view;
		mTitleTextView = (TextView) mContentView.findViewById(R.id.announce_title_textview);
		mCloseButton = (ImageButton) mContentView.findViewById(R.id.announce_close_button);
		mViewPager = (ViewPager) mContentView.findViewById(R.id.announce_content_viewpager);
		// Starts with a null list; getCount treats null as empty, so the pager has no pages until
		// setupAnnounce supplies a list.
		mAdapter = new AnnounceAdapter(null);
		
		mCloseButton.setOnClickListener(this);
		mViewPager.setAdapter(mAdapter);
		
		setAnimationStyle(com.zentefen.unity.R.style.zentefen_popupwindow_anim_style);
		setBackgroundDrawable(null);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Outside touches do not close the window; the close button's onClick is the dismissal
		// path shown here.
		setOutsideTouchable(false);
		setFocusable(false);
	}
	
	/**
	 * 設定公告內容，公告列表請使用{@link org.json.JSONArray#toString() JSONArray.toString()}方法轉換成字串，
	 * 每則公告為一個陣列：[時間, 標題, 內容, 編號]
	 * @param announcements 公告列表
	 * @see org.json.JSONArray#toString()
	 * @return 有顯示幾個公告
	 */
	public int setupAnnounce(String announcements) {
		// Built outside the try, so a string that is not a JSON array returns 0 and leaves the
		// adapter's previous list in place.
		List<AnnounceParam> announce_list = new ArrayList<AnnounceParam>();
		try {
			JSONArray json = new JSONArray(announcements);
			final SharedPreferences prefs = GameInstance.getSharedInstance().getSharedPreferences();
			int viewed_count = 0;
			for (int i = 0; i < json.length(); ++i) {
				AnnounceParam param;
				try {
					// An entry that is not an array, has fewer than four items or has a
					// non-numeric time is skipped; the remaining entries are still processed.
					param = new AnnounceParam(json.getJSONArray(i));
				} catch (JSONException e) {
					continue;
				}
				// 有時間的公告只顯示一次
				if (param.time > 0) {
					viewed_count = prefs.getInt(param.id, 0);
					if (viewed_count > 0)
						continue;
				}
				// commit writes synchronously, so the count is saved before the next entry is
				// checked.
				prefs.edit().putInt(param.id, viewed_count + 1).commit();
				announce_list.add(param);	
			}
			mAdapter.setList(announce_list);
			// Because getItemPosition returns POSITION_NONE, this makes the pager drop and rebuild
			// every page rather than reuse stale ones.
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
		}
		return announce_list.size();
	}
	
	/**
	 * 顯示公告視窗
	 * @param parent_view 用來當作依附視窗的parent view
	 */
	public void show(View parent_view) {
		// Jumps to page 0 without animation, so each showing starts at the first announcement.
		mViewPager.setCurrentItem(0, false);
		showAtLocation(parent_view, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		this.dismiss();
	}
	
	private View mContentView;
	private TextView mTitleTextView;
	private ImageButton mCloseButton;
	private ViewPager mViewPager;
	private AnnounceAdapter mAdapter;
	
	/**
	 * Time is in seconds (setTime multiplies by 1000), and id doubles as the preferences key for
	 * the view count.
	 */
	private static class AnnounceParam {
		public long time;
		public String title;
		public String content;
		public String id;
		
		public AnnounceParam(JSONArray json) throws JSONException {
			time = json.getLong(0);
			title = json.getString(1);
			content = json.getString(2);
			id = json.getString(3);
		}
	}
	
	/**
	 * The page key object is the AnnounceParam, not the view. isViewFromObject matches views back
	 * by id, and destroyItem finds them through the view id, which is set to the position.
	 */
	private class AnnounceAdapter extends PagerAdapter {

		private List<AnnounceParam> list;
		
		public AnnounceAdapter(List<AnnounceParam> list) {
			setList(list);
		}
		
		public void setList(List<AnnounceParam> list) {
			this.list = list;
		}
		
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if (object != null) {
				AnnounceParam param = (AnnounceParam) object;
				mTitleTextView.setText(param.title);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			AnnounceParam obj = list.get(position);
			Context context = mContentView.getContext();
			AnnounceContentLayout layout = new AnnounceContentLayout(context);
			layout.setAnnounceID(obj.id);
			layout.setTime(obj.time);
			// destroyItem depends on this view id to find the layout again with
			// findViewById(position).
			layout.setId(position);

			// Any content beginning with "http", including "https", is loaded as a URL; anything
			// else is rendered as an HTML string.
			if (obj.content.startsWith("http")) {
				layout.setWebViewURL(obj.content);
			} else {
				layout.setWebViewContent(obj.content);
			}
			
			container.addView(layout);
			return obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			AnnounceContentLayout layout = (AnnounceContentLayout) container.findViewById(position);
			container.removeView(layout);
			// The WebView is destroyed after removal; the layout is never reused once its page
			// goes away.
			layout.mWebView.removeAllViews();
			layout.mWebView.destroy();
		}
			
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			AnnounceParam param = (AnnounceParam) object;
			AnnounceContentLayout layout = (AnnounceContentLayout) view;
			// instantiateItem always sets the id before adding the view, so mAnnounceId is set by
			// the time the pager asks.
			return layout.compareAnnounceWithID(param.id);
		}
		
	}
	
	/**
	 * Page layout: a 14dp time strip at the top right, with a WebView filling the rest of the page
	 * below it.
	 */
	private static class AnnounceContentLayout extends FrameLayout {
		public AnnounceContentLayout(Context context) {
			super(context);
			initialize(context);
		}
		
		public AnnounceContentLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			initialize(context);
		}

		public AnnounceContentLayout(Context context, AttributeSet attrs, int defaultStyle) {
			super(context, attrs, defaultStyle);
			initialize(context);
		}
		
		private void initialize(Context context) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Converts 14dp to pixels (for example 28px at density 2.0); the same value is the
			// label height and the WebView top margin, so the content starts below the label.
			int textview_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, dm);
			LayoutParams time_params = new LayoutParams(LayoutParams.WRAP_CONTENT, textview_height);
			time_params.gravity = Gravity.RIGHT | Gravity.TOP;
			LayoutParams webview_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			webview_params.gravity = Gravity.BOTTOM;
			webview_params.topMargin = textview_height;
			mTimeTextView = new TextView(context);
			mTimeTextView.setTypeface(mTimeTextView.getTypeface(), Typeface.BOLD);
			mTimeTextView.setTextColor(0xFFFFFFFF);
			mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			mWebView = new WebView(context);
			// A transparent background lets the popup's own layout show behind the HTML.
			mWebView.setBackgroundColor(0x00000000);
			mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
			CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
			addView(mWebView, webview_params);
			addView(mTimeTextView, time_params);
		}
		
		public void setTime(long unix_time) {
			// A time of 0 or less means untimed: the label is hidden and the margin removed.
			if (unix_time <= 0) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
				lp.topMargin = 0;
				mWebView.setLayoutParams(lp);
				mTimeTextView.setVisibility(GONE);
			} else {
				mTimeTextView.setVisibility(VISIBLE);
				// Converts seconds to milliseconds (1700000000 becomes 1700000000000) and formats
				// the result in the device's default time zone and locale.
				String time_str = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(unix_time * 1000));
				mTimeTextView.setText(time_str);
			}
		}
		
		public void setWebViewContent(String content) {
			// With a null base URL the HTML is loaded as inline data, and the UTF-8 encoding is
			// stated explicitly.
			mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		}
		
		public void setWebViewURL(String url) {
			mWebView.loadUrl(url);
		}
		
		public void setAnnounceID(String announce_id) {
			mAnnounceId = announce_id;
		}
		
		public boolean compareAnnounceWithID(String other_announce_id) {
			return mAnnounceId.equals(other_announce_id);
		}
		
		private TextView mTimeTextView;
		private WebView mWebView;
		
		private String mAnnounceId;
	}
}
