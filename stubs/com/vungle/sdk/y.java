// Stand-in for the Vungle SDK: the video stage (stage 2). Nothing is decoded here: a black screen
// of the video's size runs the video's length on the clock while shown, and ends by itself or
// when tapped (or on back). The share watched goes into the open record (ay.d()).
package com.vungle.sdk;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

final class y extends v {
  private final s mListener;
  private final long mLength;
  private final FrameLayout mView;
  private final TextView mScreen;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private boolean mSound = true;
  private long mPlayed = 0;         // ms watched so far
  private long mPlayingSince = -1;  // elapsedRealtime when playing, else -1

  private final Runnable mEnd = new Runnable() {
    @Override
    public void run() {
      c();
      mPlayed = mLength;
      end();
    }
  };

  y(VungleAdvert advert, String url, int width, int height, s listener) throws v.a {
    super(advert, url);
    mListener = listener;
    aj ad = aj.e();
    mLength = (ad != null) ? ad.a.a() : 0;
    ay.d().b = mLength;

    mScreen = placeholder(advert, "");
    mView = new FrameLayout(advert) {
      @Override
      protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // shown while the activity is resumed: play
        if (mAdvert.i) {
          y.this.b();
        }
      }

      @Override
      protected void onDetachedFromWindow() {
        y.this.c();
        super.onDetachedFromWindow();
      }
    };
    mView.setBackgroundColor(Color.BLACK);
    mView.addView(mScreen, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        d();
      }
    });
    show();
  }

  /** Plays with sound or muted. */
  void a(boolean sound) {
    mSound = sound;
    show();
  }

  @Override
  View a() {
    return mView;
  }

  /** Plays from where the video stopped. */
  @Override
  void b() {
    if (mPlayingSince >= 0 || mPlayed >= mLength && mLength > 0) {
      return;
    }
    mPlayingSince = SystemClock.elapsedRealtime();
    ak.i = true;
    j record = ay.d();
    if (record.a == 0) {
      record.a = System.currentTimeMillis();
    }
    mHandler.postDelayed(mEnd, mLength - mPlayed);
    show();
  }

  /** Pauses. */
  @Override
  void c() {
    if (mPlayingSince < 0) {
      return;
    }
    mHandler.removeCallbacks(mEnd);
    mPlayed = Math.min(mLength, mPlayed + SystemClock.elapsedRealtime() - mPlayingSince);
    mPlayingSince = -1;
    show();
  }

  /** The viewer leaves the video before its end. */
  void d() {
    c();
    end();
  }

  private void end() {
    if (!finishOnce()) {
      return;
    }
    mHandler.removeCallbacks(mEnd);
    j record = ay.d();
    record.c = Math.max(record.c, mPlayed);
    mListener.a();
  }

  private void show() {
    mScreen.setText(String.format("Video%s\n%s\n%d / %d s", mSound ? "" : " (muted)", mUrl,
        mPlayed / 1000, mLength / 1000));
  }
}
