package com.sylelor.ad;

import com.unity3d.player.UnityPlayer;
import com.vungle.sdk.VunglePub;

/**
 * Forwards Vungle playback events to a Unity object by name; nothing is sent when no listener name
 * was given.
 */
public class VungleEvent implements VunglePub.EventListener {
	private String mListener;

	public VungleEvent(String listener) {
		super();
		mListener = listener;
	}

	@Override
	public void onVungleAdStart() {
		if(mListener != null) {
			UnityPlayer.UnitySendMessage(mListener, "OnVungleAdStart", "");
		}
	}

	@Override
	public void onVungleAdEnd() {
		if(mListener != null) {
			UnityPlayer.UnitySendMessage(mListener, "OnVungleAdEnd", "");
		}		
	}

	@Override
	public void onVungleView(double watched, double length) {
		if(mListener != null) {
			// Percentage watched, truncated toward zero; for example, 7.5 of 30 seconds gives 25.
			int p = (int)(watched / length * 100);
			UnityPlayer.UnitySendMessage(mListener, "OnVungleView", String.valueOf(p));
		}		
	}
}
