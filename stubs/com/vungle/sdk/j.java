// Stand-in for the Vungle SDK: the record of one video play.
package com.vungle.sdk;

final class j {
  long a = 0; // wall clock time the video started, ms
  long b = 0; // video length, ms
  long c = 0; // furthest point watched, ms
}
