// Stand-in for the Vungle SDK: opens a link of the ad in another app (browser or store); when no app
// takes it, the fallback link kept by f is tried.
package com.vungle.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vungle.sdk.a.a.f;

final class q implements Runnable {
  private static final String TAG = "Vungle";

  private final VungleAdvert mAdvert;
  private String mUrl;
  private String mFallback;

  q(VungleAdvert advert) {
    mAdvert = advert;
  }

  q a(String url) {
    mUrl = url;
    mFallback = f.b();
    return this;
  }

  @Override
  public void run() {
    if (!open(mUrl) && !TextUtils.isEmpty(mFallback)) {
      open(mFallback);
    }
  }

  private boolean open(String url) {
    if (TextUtils.isEmpty(url)) {
      return false;
    }
    try {
      mAdvert.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      return true;
    } catch (ActivityNotFoundException ex) {
      Log.w(TAG, "no app opens " + url);
      return false;
    }
  }
}
