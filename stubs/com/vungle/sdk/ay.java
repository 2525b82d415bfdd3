// Stand-in for the Vungle SDK: holds the playback settings, the open video record and the report
// of the current ad play.
package com.vungle.sdk;

import android.util.Log;

final class ay {
  private static final String TAG = "Vungle";

  private static final ay sInstance = new ay();
  private static j sRecord = new j();
  private static i sReport = new i();

  final a_2 e_2 = new a_2(); // playback settings

  static ay a() {
    return sInstance;
  }

  static j d() {
    return sRecord;
  }

  static void a(j record) {
    sRecord = record;
  }

  static i c() {
    return sReport;
  }

  static void a(i report) {
    sReport = report;
  }

  static void a(Throwable error) {
    Log.e(TAG, "ad playback failed", error);
  }
}
