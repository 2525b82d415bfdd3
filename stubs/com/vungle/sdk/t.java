// Stand-in for the Vungle SDK: listener of the end page stage; closing (or following the ad's
// link, which opens it first) moves the ad on to its end.
package com.vungle.sdk;

final class t {
  private final VungleAdvert mAdvert;

  t(VungleAdvert advert) {
    mAdvert = advert;
  }

  /** Closed. */
  void a() {
    mAdvert.b();
    mAdvert.d();
  }

  /** Download: opens the ad's link (the settings give it), then closes. */
  void b() {
    VungleAdvert.access$2400(mAdvert, null);
    a();
  }
}
