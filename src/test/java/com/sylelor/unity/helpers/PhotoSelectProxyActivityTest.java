package com.sylelor.unity.helpers;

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

import com.sylelor.tank.MainActivity;
import com.sylelor.tank.UnityMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectProxyActivityTest
{
	/** The device's media store: names the file of every picked image. */
	public static class Media extends ContentProvider
	{
		public static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private Activity unity;
	private LocalUploadServer server;

	@Before
	public void startUnity()
	{
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		unity = Robolectric.buildActivity(UnityMainActivity.class, intent).setup().get();
		ShadowLog.clear();
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.close();
	}

	private PhotoSelectProxyActivity start(String session, Integer source)
	{
		Intent intent = new Intent(unity, PhotoSelectProxyActivity.class);
		if (session != null)
			intent.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_SESSION_EXTRA, session);
		if (source != null)
			intent.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA, source.intValue());
		intent.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_CALLBACK_OBJECT, "UI");
		intent.putExtra(PhotoSelectProxyActivity.PHOTO_UPLOAD_PROXY_CALLBACK_METHOD, "OnPhoto");
		unity.startActivity(intent);
		return Robolectric.buildActivity(PhotoSelectProxyActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
	}

	/** Plays the picker: checks what was asked for and hands back result and data. */
	private static void pick(Activity proxy, String action, int result, Intent data)
	{
		Intent picker = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(action, picker.getAction());
		shadowOf(proxy).receiveResult(picker, result, data);
		assertTrue(proxy.isFinishing());
	}

	/** The image in an upload, checked to be a 256x256 JPEG. */
	static void assertPhoto(LocalUploadServer.Request request, String session) throws Exception
	{
		assertTrue(request.uri, request.uri.startsWith("/personalpage/upload_pic.php?PSKEY=" + session + "&rand="));
		assertTrue(request.contentType.startsWith("multipart/form-data; boundary="));
		assertTrue(request.body.contains("name=\"photo\"; filename=\"iPhoneProfile.jpg\""));
		String part = request.body.substring(request.body.indexOf("\r\n\r\n") + 4, request.body.lastIndexOf("\r\n--"));
		byte[] jpeg = part.getBytes(StandardCharsets.ISO_8859_1);
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(256, image.getWidth());
		assertEquals(256, image.getHeight());
	}

	@Test
	public void cameraPhotoIsShrunkUploadedAndFinished() throws Exception
	{
		server = new LocalUploadServer(200, "/personalpage/upload_pic.php");
		PhotoSelectProxyActivity proxy = start("S1", PhotoSelectProxyActivity.PHOTO_SOURCE_CAMERA);
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		pick(proxy, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, data);
		assertPhoto(server.take(), "S1");
		assertEquals(List.of("UI.OnPhoto(Start)", "UI.OnPhoto(Finished)"), LocalUploadServer.unityTold(2));
	}

	@Test
	public void albumPickOfTheResolversFileIsUploadedAndAFailedAnswerIsAnError() throws Exception
	{
		File png = File.createTempFile("pick", ".png");
		ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", png);
		Media.path = png.getPath();
		Robolectric.setupContentProvider(Media.class, "media.test");
		server = new LocalUploadServer(500, "/personalpage/upload_pic.php");
		PhotoSelectProxyActivity proxy = start("S2", PhotoSelectProxyActivity.PHOTO_SOURCE_ALBUM);
		pick(proxy, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media.test/images/1")));
		assertPhoto(server.take(), "S2");
		assertEquals(List.of("UI.OnPhoto(Start)", "UI.OnPhoto(Error)"), LocalUploadServer.unityTold(2));
	}

	@Test
	public void noImageOrACancelledPickIsCancelled() throws Exception
	{
		pick(start("S3", PhotoSelectProxyActivity.PHOTO_SOURCE_CAMERA), MediaStore.ACTION_IMAGE_CAPTURE,
				Activity.RESULT_OK, new Intent());
		pick(start("S3", PhotoSelectProxyActivity.PHOTO_SOURCE_ALBUM), Intent.ACTION_GET_CONTENT,
				Activity.RESULT_CANCELED, null);
		assertEquals(List.of("UI.OnPhoto(Cancelled)", "UI.OnPhoto(Cancelled)"), LocalUploadServer.unityTold(2));
	}

	@Test
	public void missingSessionOrSourceFinishesWithNoCallback()
	{
		for (PhotoSelectProxyActivity proxy : List.of(start(null, 1), start("S4", null))) {
			assertTrue(proxy.isFinishing());
			assertNull(shadowOf(proxy).getNextStartedActivity());
		}
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}
}
