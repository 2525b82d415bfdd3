// Stand-in for the Vungle SDK: one stage of an ad (ad page, video, end page) shown by VungleAdvert.
// Here each stage is a plain placeholder view that the viewer taps to go on.
package com.vungle.sdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

abstract class v {
  final VungleAdvert mAdvert;
  final String mUrl;
  private boolean mFinished = false;

  /** A stage needs something to show; without it the stage cannot be built. */
  v(VungleAdvert advert, String url) throws a {
    if (TextUtils.isEmpty(url)) {
      throw new a("stage has nothing to show");
    }
    mAdvert = advert;
    mUrl = url;
  }

  /** The stage's view. */
  abstract View a();

  /** The stage becomes visible to the viewer. */
  void b() {
  }

  /** The stage is hidden from the viewer. */
  void c() {
  }

  /** Marks the stage finished; false when it already was, so a stage moves the ad on only once. */
  final boolean finishOnce() {
    if (mFinished) {
      return false;
    }
    mFinished = true;
    return true;
  }

  static TextView placeholder(Context context, String text) {
    TextView view = new TextView(context);
    view.setGravity(Gravity.CENTER);
    view.setBackgroundColor(Color.BLACK);
    view.setTextColor(Color.WHITE);
    view.setText(text);
    return view;
  }

  /** A stage could not be built. */
  static final class a extends Exception {
    private static final long serialVersionUID = 1L;

    a(String message) {
      super(message);
    }
  }
}
