// Stand-in for the Vungle SDK: keeps the fallback link to try when an ad's link cannot be opened.
package com.vungle.sdk.a.a;

public final class f {
  private static String sFallback = null;

  private f() {
  }

  /** Starts a new link: any earlier fallback is forgotten. */
  public static void a() {
    sFallback = null;
  }

  public static void a(String fallback) {
    sFallback = fallback;
  }

  /** Takes the fallback link (null when none). */
  public static String b() {
    String fallback = sFallback;
    sFallback = null;
    return fallback;
  }
}
