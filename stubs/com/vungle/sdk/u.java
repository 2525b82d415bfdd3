// Stand-in for the Vungle SDK: listens to the stage flipper's in-animation; once the new stage is
// in, the previous stage is paused and let go.
package com.vungle.sdk;

import android.view.animation.Animation;

final class u implements Animation.AnimationListener {
  private final VungleAdvert mAdvert;

  u(VungleAdvert advert) {
    mAdvert = advert;
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    v previous = mAdvert.b;
    if (previous != null) {
      previous.c();
      mAdvert.b = null;
    }
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
