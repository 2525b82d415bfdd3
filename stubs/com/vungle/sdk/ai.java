// Stand-in for the Vungle SDK: where a cached ad's files are and how long its video runs.
package com.vungle.sdk;

final class ai {
  private final String mDir;
  private final long mVideoLength;

  ai(String dir, long videoLength) {
    mDir = dir;
    mVideoLength = videoLength;
  }

  /** Video length, ms. */
  long a() {
    return mVideoLength;
  }

  String b() {
    return mDir + "/video.mp4";
  }

  String c() {
    return mDir + "/index.html";
  }

  String d() {
    return mDir + "/endcard.html";
  }
}
