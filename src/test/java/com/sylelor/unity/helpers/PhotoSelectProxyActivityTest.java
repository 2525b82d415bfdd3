package com.sylelor.unity.helpers;

import static com.sylelor.tank.UnityHost.told;
import static com.sylelor.unity.helpers.PhotoSelectProxyActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.sylelor.tank.LocalHttpHost;
import com.sylelor.tank.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectProxyActivityTest
{
	/** The device's media store: names the file of every picked image, or with no path no file at all. */
	public static class Media extends ContentProvider
	{
		/**
		 * Static so the provider instance Robolectric creates reads what image set; null makes
		 * query give only a display name.
		 */
		public static String path;

		/** Puts a width x height image on the device; returns the Uri a picker gives for it. */
		public static Uri image(int width, int height) throws IOException
		{
			File png = File.createTempFile("pick", ".png");
			// A real PNG on disk of the given size.
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
			path = png.getPath();
			// Registers the provider under the authority of the Uri returned below.
			Robolectric.setupContentProvider(Media.class, "media.test");
			return Uri.parse("content://media.test/images/1");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Every query gets one row: the file path under DATA, or with no path only
			// DISPLAY_NAME, so no file can be found.
			MatrixCursor cursor = new MatrixCursor(new String[] { path == null ? MediaStore.Images.Media.DISPLAY_NAME : MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path == null ? "pick.png" : path });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private Activity unity;
	private LocalHttpHost host;

	@Before
	public void startUnity()
	{
		unity = UnityHost.start();
	}

	@After
	public void stopServer() throws Exception
	{
		// Only the upload tests create a server.
		if (host != null)
			host.close();
	}

	private PhotoSelectProxyActivity start(String session, Integer source)
	{
		Intent intent = new Intent(unity, PhotoSelectProxyActivity.class);
		// A null argument leaves the extra out, for the missing-extra test.
		if (session != null)
			intent.putExtra(PHOTO_UPLOAD_PROXY_SESSION_EXTRA, session);
		if (source != null)
			intent.putExtra(PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA, source.intValue());
		intent.putExtra(PHOTO_UPLOAD_PROXY_CALLBACK_OBJECT, "UI");
		intent.putExtra(PHOTO_UPLOAD_PROXY_CALLBACK_METHOD, "OnPhoto");
		// Started through Unity's activity so the intent is recorded, then built from that
		// recorded intent.
		unity.startActivity(intent);
		return Robolectric.buildActivity(PhotoSelectProxyActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
	}

	/** Plays the picker: checks what was asked for and hands back result and data. */
	private static void pick(Activity proxy, String action, int result, Intent data)
	{
		Intent picker = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(action, picker.getAction());
		shadowOf(proxy).receiveResult(picker, result, data);
		// The proxy is expected to finish on every pick result.
		assertTrue(proxy.isFinishing());
	}

	/** The image in an upload, checked to be a 256x256 JPEG. */
	static void assertPhoto(LocalHttpHost.Request request, String session) throws Exception
	{
		assertTrue(request.uri(), request.uri().startsWith("/personalpage/upload_pic.php?PSKEY=" + session + "&rand="));
		assertTrue(request.contentType().startsWith("multipart/form-data; boundary="));
		assertTrue(request.body().contains("name=\"photo\"; filename=\"iPhoneProfile.jpg\""));
		// The image part runs from the first blank line to the last boundary, so the body must
		// hold one part.
		String jpeg = request.body().substring(request.body().indexOf("\r\n\r\n") + 4, request.body().lastIndexOf("\r\n--"));
		// FF D8 is the JPEG start-of-image marker.
		assertTrue(jpeg.startsWith("\u00ff\u00d8"));
		// ISO-8859-1 turns each char from 0 to 255 back into the same byte.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg.getBytes(StandardCharsets.ISO_8859_1)));
		// A 640x480 camera frame and a 1200x900 album image both end up 256x256.
		assertEquals(256, image.getWidth());
		assertEquals(256, image.getHeight());
	}

	@Test
	public void cameraPhotoIsShrunkUploadedAndFinished() throws Exception
	{
		host = new LocalHttpHost();
		PhotoSelectProxyActivity proxy = start("S1", PHOTO_SOURCE_CAMERA);
		// The camera result carries its frame as the "data" extra bitmap, not as a file.
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		pick(proxy, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, data);
		assertPhoto(host.next("/personalpage/upload_pic.php"), "S1");
		assertEquals(List.of("UI.OnPhoto(Start)", "UI.OnPhoto(Finished)"), told("Unity", 2));
	}

	@Test
	public void albumPickOfTheResolversFileIsUploadedAndAFailedAnswerIsAnError() throws Exception
	{
		host = new LocalHttpHost();
		// A 500 answer to the upload is expected to give Error after Start.
		host.status = 500;
		PhotoSelectProxyActivity proxy = start("S2", PHOTO_SOURCE_ALBUM);
		pick(proxy, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Media.image(1200, 900)));
		assertPhoto(host.next("/personalpage/upload_pic.php"), "S2");
		assertEquals(List.of("UI.OnPhoto(Start)", "UI.OnPhoto(Error)"), told("Unity", 2));
	}

	@Test
	public void noImageOrACancelledPickIsCancelled() throws Exception
	{
		// A camera result with no data extra counts as cancelled.
		pick(start("S3", PHOTO_SOURCE_CAMERA), MediaStore.ACTION_IMAGE_CAPTURE,
				Activity.RESULT_OK, new Intent());
		pick(start("S3", PHOTO_SOURCE_ALBUM), Intent.ACTION_GET_CONTENT,
				Activity.RESULT_CANCELED, null);
		assertEquals(List.of("UI.OnPhoto(Cancelled)", "UI.OnPhoto(Cancelled)"), told("Unity", 2));
	}

	@Test
	public void albumPickWithNoFileOrNoProviderIsCancelled() throws Exception
	{
		Uri image = Media.image(300, 300);
		// The provider now answers without a file path.
		Media.path = null;
		pick(start("S5", PHOTO_SOURCE_ALBUM), Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(image));
		// No provider is registered for this authority.
		pick(start("S5", PHOTO_SOURCE_ALBUM), Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/images/1")));
		assertEquals(List.of("UI.OnPhoto(Cancelled)", "UI.OnPhoto(Cancelled)"), told("Unity", 2));
	}

	@Test
	public void missingSessionOrSourceFinishesWithNoCallback()
	{
		// Either missing extra finishes the proxy during setup without starting a picker.
		for (PhotoSelectProxyActivity proxy : List.of(start(null, 1), start("S4", null))) {
			assertTrue(proxy.isFinishing());
			assertNull(shadowOf(proxy).getNextStartedActivity());
		}
		// A count of 0 returns at once; UnityHost.start cleared the log, so any line here came
		// from these proxies.
		assertTrue(told("Unity", 0).isEmpty());
	}
}
