// Stand-in for the old Facebook SDK object (com.facebook.android.Facebook). It only holds the app
// id it is given; the login itself goes through com.facebook.Session.
package com.facebook.android;

public class Facebook {
	private String mAppId;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}
}
