// Stand-in for the Vungle SDK: the publisher's entry point. Unity hands in an EventListener with
// setEventListener; the ad's start, the share of the video watched and its end reach it (via e).
package com.vungle.sdk;

import android.util.Log;

public class VunglePub {
  private static final String TAG = "VunglePub";

  private static EventListener sListener = null;

  public interface EventListener {
    public void onVungleAdStart();

    public void onVungleAdEnd();

    public void onVungleView(double watched, double length);
  }

  public static void setEventListener(EventListener listener) {
    sListener = listener;
  }

  static EventListener a() {
    return sListener;
  }

  public static void onResume() {
    Log.d(TAG, "onResume");
  }

  public static void onPause() {
    Log.d(TAG, "onPause");
  }
}
