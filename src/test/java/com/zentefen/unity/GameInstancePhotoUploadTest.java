package com.zentefen.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sylelor.tank.MainActivity;
import com.sylelor.tank.UnityMainActivity;
import com.sylelor.unity.helpers.LocalUploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameInstancePhotoUploadTest
{
	@Test
	public void uploadPostsTheBytesAndTellsUnityTheOutcome() throws Exception
	{
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		Robolectric.buildActivity(UnityMainActivity.class, intent).setup();
		ShadowLog.clear();
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		photo.write("JPEG-BYTES".getBytes("UTF-8"));

		try (LocalUploadServer server = new LocalUploadServer(200, "/personalpage/upload_pic.php")) {
			GameInstance.getSharedInstance().startUploadPhotoImage(photo, "K1");
			LocalUploadServer.Request request = server.take();
			assertTrue(request.uri, request.uri.startsWith("/personalpage/upload_pic.php?PSKEY=K1&rand="));
			assertTrue(request.body.contains("filename=\"iPhoneProfile.jpg\"\r\nContent-Length: 10\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\nJPEG-BYTES\r\n--"));
			assertEquals(List.of("UI.startSetUserImage()", "UI.setUserImage()"), LocalUploadServer.unityTold(2));
		}
		try (LocalUploadServer server = new LocalUploadServer(404, "/personalpage/upload_pic.php")) {
			GameInstance.getSharedInstance().startUploadPhotoImage(photo, "K1", "Profile");
			server.take();
			assertEquals("Profile.setUserImage(Error)", LocalUploadServer.unityTold(4).get(3));
		}
	}
}
