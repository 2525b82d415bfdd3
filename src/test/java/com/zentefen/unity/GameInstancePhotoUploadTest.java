package com.zentefen.unity;

import static com.sylelor.tank.UnityHost.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylelor.tank.UnityHost;
import com.sylelor.unity.helpers.LocalUploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameInstancePhotoUploadTest
{
	@Test
	public void uploadPostsTheBytesAndTellsUnityTheOutcome() throws Exception
	{
		UnityHost.start();
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		photo.write("JPEG-BYTES".getBytes("UTF-8"));

		try (LocalUploadServer server = new LocalUploadServer(200, "/personalpage/upload_pic.php")) {
			GameInstance.getSharedInstance().startUploadPhotoImage(photo, "K1");
			LocalUploadServer.Request request = server.take();
			assertTrue(request.uri(), request.uri().startsWith("/personalpage/upload_pic.php?PSKEY=K1&rand="));
			assertTrue(request.body().contains("filename=\"iPhoneProfile.jpg\"\r\nContent-Length: 10\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\nJPEG-BYTES\r\n--"));
			assertEquals(List.of("UI.startSetUserImage()", "UI.setUserImage()"), told("Unity", 2));
		}
		try (LocalUploadServer server = new LocalUploadServer(404, "/personalpage/upload_pic.php")) {
			GameInstance.getSharedInstance().startUploadPhotoImage(photo, "K1", "Profile");
			server.take();
			assertEquals("Profile.setUserImage(Error)", told("Unity", 4).get(3));
		}
	}
}
