package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.sylelor.tank.MainActivity;
import com.sylelor.tank.UnityMainActivity;
import com.sylelor.tank.android.R;
import com.zentefen.unity.GameInstance;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BigBannerWindowTest
{
	private static final String PREPARED = "Socket.OnBigBannerPrepared()";
	private HttpServer mServer;
	private final AtomicInteger mServed = new AtomicInteger();
	private Activity mUnity;

	private static byte[] png(int size) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Serves /40.png, /10.png and, for any other path, text. */
	@Before
	public void serveImagesAndStartUnity() throws Exception
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			try
			{
				body = png(Integer.parseInt(path.substring(1, 3)));
			}
			catch (Exception e)
			{
				body = "no image".getBytes();
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			mServed.incrementAndGet();
		});
		mServer.start();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		mUnity = Robolectric.buildActivity(UnityMainActivity.class, intent).setup().get();
	}

	@After
	public void stopServer()
	{
		mServer.stop(0);
	}

	private static String told()
	{
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
	}

	/** Unity sets a banner up; returns what Unity heard once the image was served and had a second to load. */
	private String setup(String clickType, String path) throws Exception
	{
		int served = mServed.get();
		String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
		GameInstance.postMessage(264, 0, 0, new String[] { "s1", clickType, url, "http://x.example/click" });
		for (int i = 0; i < 500 && mServed.get() == served; i++)
		{
			Thread.sleep(20);
		}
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
	public void clickType7OpensBrowserAndCloseSendsNothing() throws Exception
	{
		setup("7", "/40.png");
		show().getContentView().findViewById(R.id.bigbanner_imageview).performClick();
		Intent browser = shadowOf(mUnity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://x.example/click", browser.getDataString());

		String before = told();
		BigBannerWindow window = show();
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
		assertEquals(2, mServed.get());
	}
}
