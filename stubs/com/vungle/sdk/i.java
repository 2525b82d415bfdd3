// Stand-in for the Vungle SDK: the report of one ad play: time on screen, video records and the
// viewer's actions.
package com.vungle.sdk;

import java.util.ArrayList;

final class i {
  long b = 0; // time the ad was on screen, ms
  final ArrayList<j> d = new ArrayList<j>(); // finished video records
  final ArrayList<String> f = new ArrayList<String>(); // viewer actions, e.g. "back"

  void a(String action) {
    f.add(action);
  }

  /** Moves the open record into this report when it holds a video, and gives a fresh one. */
  j a() {
    j open = ay.d();
    if (open.b > 0 && !d.contains(open)) {
      d.add(open);
    }
    return new j();
  }
}
