package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.sylelor.tank.LocalHttpHost;
import com.sylelor.tank.android.R;
import com.zentefen.unity.GameInstance;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BigBannerWindowTest
{
	private static final String PREPARED = "Socket.OnBigBannerPrepared()";
	private LocalHttpHost mHost;
	private int mServed;
	private Activity mUnity;

	private static byte[] png(int size) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Before
	public void serveImagesAndStartUnity() throws Exception
	{
		mHost = new LocalHttpHost();
		mUnity = mHost.launch(null).get();
	}

	@After
	public void stopServer() throws Exception
	{
		mHost.close();
	}

	private static String told()
	{
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
	}

	/**
	 * Unity sets a banner up; returns what Unity heard once the image (/40.png, /10.png or, for any
	 * other path, text) was served and had a second to load.
	 */
	private String setup(String clickType, String path) throws Exception
	{
		mHost.body = path.endsWith(".png") ? png(Integer.parseInt(path.substring(1, 3))) : "no image".getBytes();
		GameInstance.postMessage(264, 0, 0, new String[] { "s1", clickType, "http://banner.example" + path, "http://x.example/click" });
		shadowOf(Looper.getMainLooper()).idle();
		mServed += mHost.next(path) == null ? 0 : 1;
		for (int i = 0; i < 20 && !told().contains(PREPARED); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return told();
	}

	private BigBannerWindow show()
	{
		GameInstance.postMessage(263, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		BigBannerWindow window = (BigBannerWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		return window;
	}

	@Test
	public void bannerImageTapTellsUnity() throws Exception
	{
		assertTrue(setup("3", "/40.png").contains(PREPARED));
		BigBannerWindow window = show();
		ImageView image = window.getContentView().findViewById(R.id.bigbanner_imageview);
		assertNotNull(image.getDrawable());
		image.performClick();
		assertFalse(window.isShowing());
		assertTrue(told().contains("Socket.OnBigBannerClicked({\"click_type\":3,\"serial\":\"s1\"})"));
	}

	@Test
	public void clickType7OpensBrowserThenBackOrCloseSendsNothing() throws Exception
	{
		setup("7", "/40.png");
		show().getContentView().findViewById(R.id.bigbanner_imageview).performClick();
		Intent browser = shadowOf(mUnity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://x.example/click", browser.getDataString());

		String before = told();
		BigBannerWindow window = show();
		View root = window.getContentView().getRootView();
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(window.isShowing());
		window = show();
		window.getContentView().findViewById(R.id.bigbanner_close_button).performClick();
		assertFalse(window.isShowing());
		assertEquals(before, told());
		assertNull(shadowOf(mUnity).getNextStartedActivity());
	}

	@Test
	public void smallOrNonImageNeverPrepared() throws Exception
	{
		// As on a device, bytes that are no image decode to nothing (legacy graphics fakes 100 px).
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertFalse(setup("3", "/10.png").contains(PREPARED));
		assertFalse(setup("3", "/text").contains(PREPARED));
		assertEquals(2, mServed);
	}
}
