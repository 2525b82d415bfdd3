// Stand-in for the old AdMob SDK's listener (com.google.ads). This stand-in calls onReceiveAd,
// onPresentScreen and onDismissScreen; its loads never fail and nothing leaves the app.
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
