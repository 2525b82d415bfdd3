// Stand-in for the Vungle SDK: small checks used before and after showing an ad.
package com.vungle.sdk;

import android.text.TextUtils;

final class ba {
  /** Why the ad cannot be shown, or null when it can. */
  static String f(aj ad) {
    if (ad == null) {
      return "no ad available";
    }
    if (TextUtils.isEmpty(ad.a.b())) {
      return "ad " + ad.b + " has no video";
    }
    return null;
  }

  static boolean e(String value) {
    return TextUtils.isEmpty(value);
  }
}
