// Stand-in for the Vungle SDK: listener of the ad page stage; when the page is done the ad moves on.
package com.vungle.sdk;

final class r {
  private final VungleAdvert mAdvert;

  r(VungleAdvert advert) {
    mAdvert = advert;
  }

  void a() {
    mAdvert.b();
    mAdvert.d();
  }
}
