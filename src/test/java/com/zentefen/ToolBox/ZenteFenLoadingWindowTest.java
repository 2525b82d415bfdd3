package com.zentefen.ToolBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylelor.tank.UnityHost;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenteFenLoadingWindowTest
{
	private final List<Integer> sent = new ArrayList<Integer>();
	private Handler handler;
	private View unityView;
	private ZenteFenLoadingWindow window;

	@Before
	public void startUnity()
	{
		UnityHost.launch(null);
		Activity unity = UnityPlayer.currentActivity;
		unityView = unity.findViewById(android.R.id.content);
		// Records only each message's what, so tests can check which message was sent and when.
		handler = new Handler(Looper.getMainLooper(), m -> sent.add(m.what));
		window = new ZenteFenLoadingWindow(unity);
	}

	private ImageView image(int id)
	{
		return (ImageView) window.getContentView().findViewById(id);
	}

	@Test
	public void showsAnimatesAndTimesOutWithTheMessage()
	{
		window.setImages(com.sylelor.tank.android.R.drawable.zentefen_circle, com.sylelor.tank.android.R.drawable.zentefen_coin,
				com.sylelor.tank.android.R.drawable.zentefen_money_anim);
		// Pins the view each of the first two images lands in.
		assertEquals(com.sylelor.tank.android.R.drawable.zentefen_circle,
				shadowOf(image(R.id.zentefen_loading_window_coin_imageview_2).getDrawable()).getCreatedFromResId());
		assertEquals(com.sylelor.tank.android.R.drawable.zentefen_coin,
				shadowOf(image(R.id.zentefen_loading_window_circle_imageview_).getDrawable()).getCreatedFromResId());

		// Seconds: nothing is sent at 2 s, and the message is sent at 4 s.
		window.setTimeout(3);
		// The message is sent when the timeout fires, and the window closes.
		window.show(unityView, "Loading", handler.obtainMessage(7));
		assertTrue(window.isShowing());
		assertEquals("Loading", ((TextView) window.getContentView().findViewById(R.id.zentefen_loading_window_message_textview_)).getText().toString());
		assertNotNull(image(R.id.zentefen_loading_window_circle_imageview_).getAnimation());
		assertNotNull(image(R.id.zentefen_loading_window_coin_imageview_0).getAnimation());
		assertTrue(((AnimationDrawable) image(R.id.zentefen_loading_window_moneyanim_imageview_).getDrawable()).isRunning());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(window.isShowing());
		assertTrue(sent.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("[7]", sent.toString());
		assertFalse(window.isShowing());
	}

	@Test
	public void dismissBeforeTheTimeoutSendsNothing()
	{
		window.setTimeout(3);
		window.show(unityView, "Loading", handler.obtainMessage(7));
		// Dismissing cancels the pending timeout, so idling past it sends nothing, and it clears
		// the circle's animation.
		window.dismiss();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(sent.isEmpty());
		assertFalse(window.isShowing());
		assertEquals(null, image(R.id.zentefen_loading_window_circle_imageview_).getAnimation());
	}
}
