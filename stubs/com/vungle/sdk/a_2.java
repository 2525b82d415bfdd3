// Stand-in for the Vungle SDK: playback settings.
package com.vungle.sdk;

final class a_2 {
  String c = "http://www.vungle.com/"; // page opened when the ad has no link of its own
  String d = null;                     // the ad's call-to-action link
  int k = 360;                         // video height, px
  int l = 640;                         // video width, px
}
