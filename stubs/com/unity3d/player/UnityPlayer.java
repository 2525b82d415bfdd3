// Stand-in for the Unity player (com.unity3d.player). There is no Unity engine here: the view is an
// empty black frame, and UnitySendMessage writes each message to the log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	private static final String TAG = "Unity";

	/** The activity hosting the player; set by UnityPlayerNativeActivity.onCreate. */
	public static Activity currentActivity;

	public UnityPlayer(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * Logs one line "object.method(arg)" under the tag "Unity", so a host program or a test can
	 * read what Unity was told.
	 */
	public static void UnitySendMessage(String object, String method, String arg) {
		Log.i(TAG, object + "." + method + "(" + arg + ")");
	}
}
