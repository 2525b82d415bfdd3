// Stand-in for the old AdMob SDK's common ad interface (com.google.ads), shared by AdView and
// InterstitialAd.
package com.google.ads;

public interface Ad {
	boolean isReady();

	void loadAd(AdRequest request);

	void stopLoading();
}
