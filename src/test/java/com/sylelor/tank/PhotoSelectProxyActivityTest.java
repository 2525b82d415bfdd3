package com.sylelor.tank;

import static com.sylelor.tank.PhotoSelectProxyActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sylelor.unity.helpers.PhotoSelectProxyActivityTest.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectProxyActivityTest
{
	private Activity unity;

	@Before
	public void startUnity()
	{
		unity = UnityHost.start();
	}

	/** Starts the proxy for a result, plays the picker's answer and returns the proxy's result. */
	private Intent pickFor(int source, int result, Intent data)
	{
		return pickFor(source, result, data, result);
	}

	/** As above, the proxy's result code being expected. */
	private Intent pickFor(int source, int result, Intent data, int expected)
	{
		// "caller" is an arbitrary extra that must come back unchanged, while the source type must
		// be dropped from the result.
		Intent intent = new Intent(unity, PhotoSelectProxyActivity.class)
				.putExtra(PHOTO_UPLOAD_PROXY_SESSION_EXTRA, "S")
				.putExtra(PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA, source)
				.putExtra("caller", "x");
		unity.startActivityForResult(intent, 7);
		// The proxy is built from the very intent the caller started.
		Activity proxy = Robolectric.buildActivity(PhotoSelectProxyActivity.class,
				shadowOf(unity).getNextStartedActivityForResult().intent).setup().get();
		Intent picker = shadowOf(proxy).getNextStartedActivityForResult().intent;
		// Delivers the picker's answer straight to the proxy's onActivityResult.
		shadowOf(proxy).receiveResult(picker, result, data);
		Intent back = shadowOf(proxy).getResultIntent();
		assertEquals("S", back.getStringExtra(PHOTO_UPLOAD_PROXY_SESSION_EXTRA));
		assertEquals("x", back.getStringExtra("caller"));
		assertFalse(back.hasExtra(PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA));
		assertEquals(expected, shadowOf(proxy).getResultCode());
		return back;
	}

	private Bitmap albumPhoto(int width, int height) throws Exception
	{
		Intent data = new Intent().setData(Media.image(width, height));
		return pickFor(PHOTO_SOURCE_ALBUM, Activity.RESULT_OK, data).getParcelableExtra("photo");
	}

	@Test
	public void cameraPhotoComesBackWithTheCallersExtrasAndACancelledPickIsCanceled()
	{
		Bitmap taken = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		Intent back = pickFor(PHOTO_SOURCE_CAMERA, Activity.RESULT_OK,
				new Intent().putExtra("data", taken));
		// The camera's thumbnail in "data" comes back as "photo" itself.
		assertEquals(taken, back.getParcelableExtra("photo"));

		back = pickFor(PHOTO_SOURCE_ALBUM, Activity.RESULT_CANCELED, null);
		assertNull(back.getParcelableExtra("photo"));
	}

	@Test
	public void albumPickWithNoFileOrNoProviderIsCanceled() throws Exception
	{
		Uri image = Media.image(300, 300);
		// With no file path the picked image cannot be read, and an unknown provider fails the
		// same way; both end RESULT_CANCELED though the picker said OK.
		Media.path = null;
		for (Uri picked : List.of(image, Uri.parse("content://nobody/images/1"))) {
			Intent back = pickFor(PHOTO_SOURCE_ALBUM, Activity.RESULT_OK, new Intent().setData(picked), Activity.RESULT_CANCELED);
			assertNull(back.getParcelableExtra("photo"));
		}
	}

	@Test
	public void sampleSizeIs4For2000x1500And1Below512() throws Exception
	{
		// 2000x1500 read at a sample size of 4 gives 500x375; 511 wide keeps sample size 1 even at
		// 1500 high.
		Bitmap photo = albumPhoto(2000, 1500);
		assertEquals(500, photo.getWidth());
		assertEquals(375, photo.getHeight());
		photo = albumPhoto(511, 1500);
		assertEquals(511, photo.getWidth());
		assertEquals(1500, photo.getHeight());
	}
}
