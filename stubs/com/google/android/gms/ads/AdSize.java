// Stand-in for the Google Mobile Ads banner sizes (com.google.android.gms.ads), in dp. A width of
// -1 (smart banner) means the full width of the screen.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	/**
	 * The SDK sizes a smart banner's height to the screen; here it is always 50.
	 */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int mWidth;
	final int mHeight;

	private AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
