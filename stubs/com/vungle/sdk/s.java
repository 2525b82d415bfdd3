// Stand-in for the Vungle SDK: listener of the video stage; the ended video's record joins the play
// report and the ad moves on.
package com.vungle.sdk;

final class s {
  private final VungleAdvert mAdvert;

  s(VungleAdvert advert) {
    mAdvert = advert;
  }

  void a() {
    ay.c().d.add(VungleAdvert.access$2200());
    mAdvert.b();
    mAdvert.d();
  }
}
