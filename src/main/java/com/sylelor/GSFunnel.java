/*
 * Records the first time, in UNIX seconds, that each numbered funnel node is reached. The times
 * are kept in a static JSONObject, saved to SharedPreferences and POSTed to a fixed URL.
 * onStartSession sends the saved JSON on a new thread and makes a fresh parse of it the live Data,
 * or an empty object if nothing valid is stored. onEndSession writes Data back and sends it again.
 * logEvent and onEndSession use Data with no null check, so onStartSession must run first. The
 * user id is captured when a send is created, while MemSize is read when the request is built.
 */
package com.sylelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 統計使用者行為經過的節點
 * 
 * <p>記錄使用者第一次經過各節點的時間（UNIX timestamp），資料保存在SharedPreferences，
 * 並在{@link #onStartSession(android.content.Context, String)}與{@link #onEndSession(android.content.Context, String)}時上傳到伺服器。
 */
public class GSFunnel {
	private static final boolean DEBUG = false;
	private static void Log(int priority, String message) {
        if (!DEBUG) return;
        android.util.Log.println(priority, "GSFunnel", message);
    }
	
	/**
	 * %d gets a random 0–9999 on every send, so each request URL differs.
	 */
	private static final String FUNNEL_URL = "https://www.studio.example/tank/tank_funnel.php?rand=%d";
	private static final String PREFS_NAME = "GSFunnel";
	private static final Random RAND = new Random();
	private static JSONObject Data;
	private static int MemSize;
	private static String UserId;
	
	static {
		MemSize = 0;
	}
	
	/**
	 * 開始記錄使用者行為，並上傳上次保存的資料
	 * @param context 為該App中的任何一個{@link android.content.Context Context}
	 * @param machine_id 裝置的唯一識別碼
	 */
	public static void onStartSession(Context context, String machine_id) {
		Log(android.util.Log.DEBUG, "onStartSession");
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final String pkg_name = context.getPackageName();
		final String version = getVersion(context);
		JSONObject data;
		
		String serialized_data = prefs.getString("GSFunnel", null);
		try {
			// On first run the stored value is null, and after a reset it is "", so parsing throws
			// and the catch starts an empty object.
			data = new JSONObject(serialized_data);
			new Thread(new GSFunnelSendRunnable(data, pkg_name, version, machine_id, UserId)).start();
			// The loaded data is kept rather than cleared, so earlier first-seen times are still
			// there and are sent again at later session ends. It is parsed again so the send
			// thread keeps its own object while logEvent changes Data.
			Data = new JSONObject(serialized_data);
		} catch (Exception e) {
			Data = new JSONObject();
			// Replaces unreadable saved data with "", which the next onStartSession also treats as
			// empty.
			prefs.edit().putString("GSFunnel", "").commit();
		}
	}
	
	/**
	 * 結束、暫存、上傳遊戲使用者行為
	 * @param machine_id 裝置的唯一識別碼
	 */
	public static void onEndSession(Context context, String machine_id) {
		Log(android.util.Log.DEBUG, "onEndSession");
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final String pkg_name = context.getPackageName();
		final String version = getVersion(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		// Serialized once, so the saved string and the uploaded copy are the same snapshot.
		String serialized_data = Data.toString();
		editor.putString("GSFunnel", serialized_data).commit();
		
		try {
			JSONObject data = new JSONObject(serialized_data);
			new Thread(new GSFunnelSendRunnable(data, pkg_name, version, machine_id, UserId)).start();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 設定上傳時附帶的使用者編號
	 * @param user_id 通常是現在使用者的帳號
	 */
	public static void setUserId(String user_id) {
		UserId = user_id;
	}
	
	/**
	 * 設定上傳時附帶的記憶體大小
	 * @param memsize 記憶體大小
	 */
	public static void setMemorySize(int memsize) {
		MemSize = memsize;
	}
	
	/**
	 * 在使用者行為的各個關鍵節點呼叫此方法，只記錄第一次經過該節點的時間
	 * @param node_id 用來識別使用者行為節點的編號
	 */
	public static void logEvent(int node_id) {
		String id_str = Integer.toString(node_id);
		// Only the first time per node is kept: logEvent(3) at 100s and again at 200s leaves
		// "3":100.
		if (!Data.has(id_str)) {
			long unix_time = System.currentTimeMillis() / 1000L;
			try {
				Data.put(id_str, unix_time);
				Log(android.util.Log.DEBUG, "Record node #" + id_str + ", timestamp = " + unix_time);
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * 取得當前App的版本號碼
	 * @param context 為該App中的任何一個{@link android.content.Context Context}
	 * @return 當前App的版本號碼
	 */
	private static String getVersion(Context context) {
		String version = "1.0";
		final String pkg_name = context.getPackageName();
		try {
			version = context.getPackageManager().getPackageInfo(pkg_name, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return version;
	}
	
	private static class GSFunnelSendRunnable implements Runnable {
		
		private JSONObject mData;
		private String mPackageName;
		private String mVersion;
		private String mUUID;
		private String mUserId;

		public GSFunnelSendRunnable(JSONObject data, String pkg_name, String version, String machine_id, String user_id) throws JSONException {
			mData = data;
			mPackageName = pkg_name;
			mVersion = version;
			mUUID = machine_id;
			// A user id that was never set is sent as an empty string.
			mUserId = user_id == null ? "" : user_id;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				Log(android.util.Log.DEBUG, "Sending funnel to server...");
				// An empty object sends nothing, so a session with no recorded nodes makes no
				// request.
				if (mData.length() > 0) {
					// The ENGLISH locale keeps the formatted numbers in ASCII digits.
					final String url_str = String.format(Locale.ENGLISH, FUNNEL_URL, RAND.nextInt(10000));
					// Values are URL encoded as form fields.
					final String http_post_param = String.format(
							Locale.ENGLISH, 
							"machineID=%s&userID=%s&mem=%d&bundleID=%s&version=%s&node=%s", 
							URLEncoder.encode(mUUID, "UTF-8"), 
							URLEncoder.encode(mUserId, "UTF-8"),
							MemSize, 
							URLEncoder.encode(mPackageName, "UTF-8"), 
							URLEncoder.encode(mVersion, "UTF-8"), 
							URLEncoder.encode(mData.toString(), "UTF-8"));
					
					URL url = new URL(url_str);
					conn = (HttpURLConnection) url.openConnection();
					
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					
					OutputStream ostream = conn.getOutputStream();
					ostream.write(http_post_param.getBytes());
					ostream.flush();
					ostream.close();
					
					// The status is only logged; the data stays in preferences whether or not the
					// server accepted it.
					int http_response = conn.getResponseCode();
					if (http_response == 200) {
						Log(android.util.Log.DEBUG, "Sending funnel to server complete");
					} else {
						Log(android.util.Log.DEBUG, "Sending funnel to server failed, code = " + http_response);
					}
				}
			} catch (Exception e) {
				Log(android.util.Log.ERROR, "Error while sending funnel to server " + e.toString());
			} finally {
				if (conn != null) conn.disconnect();
			}
		}

	}
}
