package com.zentefen.unity;

import static com.sylelor.tank.UnityHost.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylelor.tank.LocalHttpHost;
import com.sylelor.tank.UnityHost;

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

		try (LocalHttpHost host = new LocalHttpHost()) {
			GameInstance.getSharedInstance().startUploadPhotoImage(photo, "K1");
			LocalHttpHost.Request request = host.next("/personalpage/upload_pic.php");
			// Only the prefix is fixed; whatever follows rand= is not checked.
			assertTrue(request.uri(), request.uri().startsWith("http://www.photo-portal.example/personalpage/upload_pic.php?PSKEY=K1&rand="));
			// Content-Length 10 is the byte count of "JPEG-BYTES".
			assertTrue(request.body().contains("filename=\"iPhoneProfile.jpg\"\r\nContent-Length: 10\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\nJPEG-BYTES\r\n--"));
			assertEquals(List.of("UI.startSetUserImage()", "UI.setUserImage()"), told("Unity", 2));
		}
		try (LocalHttpHost host = new LocalHttpHost()) {
			host.status = 404;
			GameInstance.getSharedInstance().startUploadPhotoImage(photo, "K1", "Profile");
			host.next("/personalpage/upload_pic.php");
			// Index 3 is the fourth message. The first upload sent two to "UI", then the second
			// sent Profile.startSetUserImage() and this error.
			assertEquals("Profile.setUserImage(Error)", told("Unity", 4).get(3));
		}
	}
}
