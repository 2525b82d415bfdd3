// Stand-in for the Vungle SDK: the flipper that holds VungleAdvert's stage views.
package com.vungle.sdk;

import android.content.Context;
import android.widget.ViewFlipper;

final class m extends ViewFlipper {
  m(Context context) {
    super(context);
  }
}
