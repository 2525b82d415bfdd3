/*
 * Finds native crash dumps (files ending in .dmp) in a directory the caller names and uploads each
 * one on its own background thread. Each upload is a multipart POST that carries the dump together
 * with a newly written text log about the app and device. handleDumpFiles stores the directory in
 * a static field that every other method reads, so it must run before createLogFile or
 * uploadDumpAndLog is called directly. For each dump, createLogFile writes a log and returns its
 * name, and only a non-null name leads to uploadDumpAndLog, which deletes both files once the
 * request completes.
 */
package com.sylelor.hockey;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class NativeCrashManager {
	private static final String TAG = "GSHockeyCrashManager";

	private static final boolean IS_DEBUG = false;

	/**
	 * Shared by every method, including the upload threads, which read it when they run. A later
	 * handleDumpFiles call with another path therefore changes where a thread that has not yet
	 * started looks for its files.
	 */
	private static String filePathString;

	public static void handleDumpFiles(Activity activity, String hockeyAppId, String filePath) {
		filePathString = filePath;
		
		// A null path, or a directory that can be neither created nor found, gives an empty array,
		// so no upload starts.
		String[] dumpFilenames = searchForDumpFiles();
		for (String dumpFilename : dumpFilenames) {
            // Each dump gets its own log, so three dumps produce three log files and three upload
            // threads.
            String logFilename = createLogFile(activity);
			if (logFilename != null) {
				uploadDumpAndLog(activity, hockeyAppId, dumpFilename, logFilename);
			}
		}
	}

	/**
	 * Writes the log into the dump directory under a random UUID name with the .faketrace suffix.
	 * It returns only that bare file name, not the full path. The log lists package name, version
	 * code, OS release, manufacturer, display model and the current date, followed by a fixed
	 * marker line.
	 */
	public static String createLogFile(Activity activity) {
		Date now = new Date();
		String logFilename = null;
		ApplicationInfo applicationInfo = activity.getApplicationInfo();
		BufferedWriter logFile = null;
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// UUID
			String uuidString = UUID.randomUUID().toString();
			// Callers rebuild the path from this bare name and filePathString, so the directory
			// must not change between writing and uploading.
			logFilename = uuidString + ".faketrace";
			final String kLogFilePath = filePathString + "/" + uuidString + ".faketrace";
			
			logFile = new BufferedWriter(new FileWriter(kLogFilePath));
			logFile.write("Package: " + applicationInfo.packageName + "\n");
			logFile.write("Version: " + packageInfo.versionCode + "\n");
			logFile.write("Android: " + android.os.Build.VERSION.RELEASE + "\n");
			logFile.write("Manufacturer: " + android.os.Build.MANUFACTURER + "\n");
			// getDeviceName merges manufacturer and model, e.g. "samsung" and "SM-G900" become
			// "Samsung SM-G900".
			logFile.write("Model: " + getDeviceName() + "\n");
			logFile.write("Date: " + now + "\n");
			logFile.write("\n");
			logFile.write("MinidumpContainer");
			logFile.flush();
			logFile.close();
		} catch (Exception e) {
			// Any failure, such as a missing package entry or a write error, gives null, so the
			// caller starts no upload for that dump. A partly written file is closed and deleted.
			if (logFile != null) {
				try { logFile.close(); } catch (IOException ioe) {}
				new File(filePathString, logFilename).delete();
			}
			logFilename = null;
		}
		return logFilename;
	}

	/**
	 * Starts one thread that sends the dump as part "attachment0" and the log as part "log". If
	 * any step throws, the exception is printed and the delete calls are skipped. The dump then
	 * stays on disk and is found by the next search.
	 */
	public static void uploadDumpAndLog(final Activity activity, final String hockeyAppId, final String dumpFilename,
			final String logFilename) {
	    new Thread() {
			@Override
			public void run() {
		        try {
		            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		            File dumpFile = new File(filePathString, dumpFilename);
		            FileBody dumpBody = new FileBody(dumpFile);
		            builder.addPart("attachment0", dumpBody);
		            
		            File logFile = new File(filePathString, logFilename);
		            FileBody logBody = new FileBody(logFile);
		            builder.addPart("log", logBody);

		            // A zero-length dump is not sent, but it still reaches the deletes below, so
		            // both files are removed anyway.
		            if (dumpFile.length() != 0) {
			            Log(String.format("File Name=%s Size=%d", dumpFilename, dumpFile.length()));
			            Log(readFileAsString(logFile));

			            DefaultHttpClient httpClient = new DefaultHttpClient();

						String urlString = "https://rink.hockeyapp.net/api/2/apps/"
								+ hockeyAppId + "/crashes/upload";

						if (IS_DEBUG) Log("Transmitting crash data to: " + urlString);
						
						HttpPost httpPost = new HttpPost(urlString);

			            httpPost.setEntity(builder.build());

			            try {
			            	// The response is not inspected, so any request that returns, whatever
			            	// its HTTP status, leads to both files being deleted.
			            	httpClient.execute(httpPost);
			            } finally {
			            	// Closing in finally releases the client even when execute throws. The
			            	// exception still reaches the outer catch, so the files are kept.
			            	httpClient.close();
			            }

		            } else {
		                if (IS_DEBUG) Log("File length 0");
		            }

	                dumpFile.delete();
	                logFile.delete();

	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
	    }.start();
	}
	

    /**
     * With IS_DEBUG false this does nothing, yet its arguments are still built, so
     * readFileAsString still runs in the upload path.
     */
    private static void Log(String msg) {
		if (IS_DEBUG) Log.d(TAG, msg);
	}
	
	private static String[] searchForDumpFiles() {
		String[] array = null;
		if (filePathString != null) {
			File dir = new File(filePathString + "/");
			// mkdir returns false when the directory already exists, so exists() is checked too
			// before listing.
			boolean mkdirResult = dir.mkdir();
			if (mkdirResult || dir.exists()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".dmp");
					}
				};

				array = dir.list(filter);
			} else {
				array = new String[0];
			}
		} else {
			Log("Can't search for exception as file path is null.");
			array = new String[0];
		}
		return array;
	}

	/**
	 * Reads one byte at a time and turns each into one char, so it suits single-byte text such as
	 * the log from createLogFile. A missing file gives an empty string, and a read error returns
	 * whatever was read before it.
	 */
	private static String readFileAsString(File file) {
		String fileAsString = "";
	    if (file.exists()) {
	        FileInputStream fileInputStream = null;
	    	try {
	    		fileInputStream = new FileInputStream(file);
	    		while(fileInputStream.available() > 0) {
	    			char readedChar = (char) fileInputStream.read();
	    			fileAsString += String.valueOf(readedChar);
				}
	        } catch (Exception e) {
	        	Log(e.toString());
	        } finally {
	        	if (fileInputStream != null) {
	        	   try { fileInputStream.close(); } catch (IOException e) {}
	        	}
	        }
	    }
	    return fileAsString;
	}

	private static String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // Avoids repeating the brand: manufacturer "HTC" with model "HTC One" gives "HTC One", not
	    // "HTC HTC One".
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}

	/**
	 * Uppercases only the first character, so "lge" becomes "Lge". Null or empty input gives "".
	 */
	private static String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 

	/**
	 * Declared native, so its body comes from a native library at run time.
	 */
	public native static void nativeCrash();

	public native static void setUpBreakpad(String applicationFilesDir);
}
