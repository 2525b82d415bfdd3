package com.sylelor.hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.sylelor.tank.LocalHttpHost;
import com.sylelor.tank.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashManagerTest
{
	private static void write(File file, String text) throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Runs handleDumpFiles and waits for its upload threads. */
	private static void handle(Activity activity, File dir) throws Exception
	{
		NativeCrashManager.handleDumpFiles(activity, "APP1", dir.getPath());
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(NativeCrashManager.class.getName()))
				thread.join(10000);
	}

	@Test
	public void dumpsAreDescribedPostedAndDeletedAndAFailedPostKeepsThem() throws Exception
	{
		Activity unity = UnityHost.start();
		File dir = Files.createTempDirectory("dumps").toFile();
		write(new File(dir, "crash.dmp"), "MDMP-1");

		try (LocalHttpHost host = new LocalHttpHost()) {
			host.down();
			handle(unity, dir);
			String[] kept = dir.list((d, name) -> name.endsWith(".faketrace"));
			assertEquals(2, dir.list().length);
			assertTrue(new File(dir, "crash.dmp").exists());
			assertEquals(1, kept.length);
			new File(dir, kept[0]).delete();
		}

		write(new File(dir, "empty.dmp"), "");

		try (LocalHttpHost host = new LocalHttpHost()) {
			handle(unity, dir);
			LocalHttpHost.Request request = host.next("/api/2/apps/", 0);
			assertEquals("/api/2/apps/APP1/crashes/upload", request.uri());
			assertTrue(request.contentType().startsWith("multipart/form-data; boundary="));
			assertTrue(request.body().contains("name=\"attachment0\"; filename=\"crash.dmp\""));
			assertTrue(request.body().contains("\r\n\r\nMDMP-1\r\n"));
			assertTrue(request.body().matches("(?s).*name=\"log\"; filename=\"[-0-9a-f]{36}\\.faketrace\".*"));
			assertTrue(request.body().contains("\r\n\r\nPackage: com.sylelor.tank.android\nVersion: "));
			assertTrue(request.body().contains("\nAndroid: " + Build.VERSION.RELEASE + "\nManufacturer: "
					+ Build.MANUFACTURER + "\nModel: "));
			assertTrue(request.body().contains("\nDate: "));
			assertNull(host.next("/api/2/apps/", 0));
			assertEquals(0, dir.list().length);
		}
	}
}
