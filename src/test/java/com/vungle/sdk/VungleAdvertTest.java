package com.vungle.sdk;

import static com.sylelor.tank.UnityHost.idle;
import static com.sylelor.tank.UnityHost.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.sylelor.ad.VungleEvent;
import com.sylelor.tank.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VungleAdvertTest
{
	private Activity unity;

	@Before
	public void startUnity()
	{
		unity = UnityHost.start();
		// Messages sent to Unity carry this "UI" prefix, as the expected lists show.
		VunglePub.setEventListener(new VungleEvent("UI"));
	}

	private VungleAdvert play()
	{
		unity.startActivity(new Intent(unity, VungleAdvert.class));
		// The activity is built from the intent actually started, so it gets the same extras the
		// app passes.
		return Robolectric.buildActivity(VungleAdvert.class, shadowOf(unity).getNextStartedActivity()).setup().get();
	}

	/** The viewer taps the stage on screen. */
	private static void tap(VungleAdvert advert)
	{
		ViewGroup content = (ViewGroup) advert.findViewById(android.R.id.content);
		((ViewFlipper) content.getChildAt(0)).getCurrentView().performClick();
		// Work posted by the click only runs once the main looper is idled.
		idle();
	}

	private static void wait(int ms)
	{
		// Moves the main looper's clock forward by ms, running every delayed task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void stagesGoOnAsTheViewerTapsAndUnityHearsStartViewAndEnd()
	{
		VungleAdvert advert = play();
		assertEquals(1, advert.g);
		tap(advert);
		assertEquals(2, advert.g);
		wait(7500);
		tap(advert);
		assertEquals(3, advert.g);
		tap(advert);
		assertTrue(advert.isFinishing());
		// With these timings the view value follows the wait: 3000 ms gives 10, 7500 ms gives 25
		// and 30000 ms gives 100.
		assertEquals(List.of("UI.OnVungleAdStart()", "UI.OnVungleView(25)", "UI.OnVungleAdEnd()"), told("Unity", 3));
	}

	@Test
	public void backDuringTheVideoIsSwallowedOrEndsItAsTheFlagsSay()
	{
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		ak.D = true; // incentivized, and back may not leave one
		try {
			VungleAdvert advert = play();
			tap(advert);
			advert.dispatchKeyEvent(back);
			assertEquals(2, advert.g);
			// No tap is needed here; the wait alone moves it on.
			wait(30000);
			assertEquals(3, advert.g);
			tap(advert);
		} finally {
			// Reset in finally so a failed assertion cannot leave it set for the run below or for
			// other tests.
			ak.D = false;
		}
		VungleAdvert advert = play();
		tap(advert);
		wait(3000);
		// With the flag off, back after 3000 ms ends it early, and the reported value is 10.
		advert.dispatchKeyEvent(back);
		assertEquals(3, advert.g);
		tap(advert);
		assertEquals(List.of("UI.OnVungleAdStart()", "UI.OnVungleView(100)", "UI.OnVungleAdEnd()",
				"UI.OnVungleAdStart()", "UI.OnVungleView(10)", "UI.OnVungleAdEnd()"), told("Unity", 6));
	}
}
