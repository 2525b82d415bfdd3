// Stand-in for the Vungle SDK: the ad session ready to be shown. One cached ad (a 30 second video
// with its ad page and end page) is always at hand here.
package com.vungle.sdk;

final class aj {
  private static aj sCurrent = new aj("vungle-ad-1", new ai("/vungle/cache/ad-1", 30 * 1000));

  final String b; // ad id
  final ai a;     // the ad's files
  int c = 0;      // status of the last play report
  int d = 0;      // times played

  aj(String id, ai files) {
    b = id;
    a = files;
  }

  static aj e() {
    return sCurrent;
  }
}
