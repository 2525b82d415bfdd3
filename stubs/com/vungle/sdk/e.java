// Stand-in for the Vungle SDK: hands the ad's events to the publisher's VunglePub.EventListener,
// on the calling thread.
package com.vungle.sdk;

final class e {
  static String t = ""; // name of the last event handed out

  /** The video was watched up to watched of length seconds. */
  static void a(double watched, double length) {
    t = "view";
    VunglePub.EventListener listener = VunglePub.a();
    if (listener != null) {
      listener.onVungleView(watched, length);
    }
  }

  /** The ad started. */
  static void b() {
    t = "start";
    VunglePub.EventListener listener = VunglePub.a();
    if (listener != null) {
      listener.onVungleAdStart();
    }
  }

  /** The ad ended. */
  static void c() {
    t = "end";
    VunglePub.EventListener listener = VunglePub.a();
    if (listener != null) {
      listener.onVungleAdEnd();
    }
  }
}
