// Stand-in for the Vungle SDK: the end page stage (stage 3), a placeholder that closes the ad when
// tapped; its "Download" line opens the ad's link first.
package com.vungle.sdk;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class w extends v {
  private final LinearLayout mView;

  w(VungleAdvert advert, String url, final t listener) throws v.a {
    super(advert, url);
    TextView page = placeholder(advert, "End page\n" + url + "\n\nTap to close");
    TextView download = placeholder(advert, "Download");

    mView = new LinearLayout(advert);
    mView.setOrientation(LinearLayout.VERTICAL);
    mView.addView(page, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    mView.addView(download, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    View.OnClickListener close = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (finishOnce()) {
          listener.a();
        }
      }
    };
    mView.setOnClickListener(close);
    page.setOnClickListener(close);
    download.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (finishOnce()) {
          listener.b();
        }
      }
    });
  }

  @Override
  View a() {
    return mView;
  }
}
