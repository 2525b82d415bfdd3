// Stand-in for the Vungle SDK: reports the end of an ad play: records it in the ad session and tells
// the publisher the ad ended.
package com.vungle.sdk;

import android.util.Log;

final class al {
  private static final String TAG = "Vungle";

  private final aj mAd;
  String b; // id of the reported ad
  int c = 0; // status to report

  al(aj ad) {
    mAd = ad;
    b = (ad != null) ? ad.b : null;
  }

  /** Nothing to report. */
  void a() {
    Log.w(TAG, "no ad to report");
  }

  /** The ad ended. */
  void b() {
    e.c();
  }

  /** Records the play with status c in the ad session. */
  void c() {
    mAd.c = c;
    mAd.d += 1;
    Log.i(TAG, "ad " + b + " played, status " + c + ", plays " + mAd.d);
  }
}
