// Stand-in for Unity's native activity (com.unity3d.player). onCreate makes the player view, shows
// it and records this activity as UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}
}
