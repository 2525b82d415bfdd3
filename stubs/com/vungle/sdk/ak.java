// Stand-in for the Vungle SDK: the play state of the ad being shown and the publisher's playback
// options.
package com.vungle.sdk;

final class ak {
  static boolean F = true;  // the video plays with sound
  static boolean i = false; // the current ad has played its video
  static boolean k = false; // an ad has ended
  static boolean t = true;  // back may leave a video
  static boolean u = false; // back may leave an incentivized video
  static boolean D = false; // the current ad is incentivized

  private static boolean sPlaying = false;

  /** Marks an ad as showing or not; the first start of an ad is reported to the publisher. */
  static void a(boolean playing) {
    if (playing && !sPlaying) {
      sPlaying = true;
      i = false;
      k = false;
      e.b();
    } else if (!playing) {
      sPlaying = false;
    }
  }

  /** The ad to be shown. */
  static aj e() {
    return aj.e();
  }
}
