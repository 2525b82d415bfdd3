// Stand-in for the Vungle SDK: the ad page stage (stage 1), a placeholder that goes on when tapped.
package com.vungle.sdk;

import android.view.View;
import android.widget.TextView;

final class x extends v {
  private final TextView mView;

  x(VungleAdvert advert, String url, final r listener) throws v.a {
    super(advert, url);
    mView = placeholder(advert, "Ad page\n" + url + "\n\nTap to continue");
    mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (finishOnce()) {
          listener.a();
        }
      }
    });
  }

  @Override
  View a() {
    return mView;
  }
}
