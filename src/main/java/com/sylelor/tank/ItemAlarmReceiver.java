/*
 * Turns an alarm broadcast into a status-bar notification when the app's task is not in front,
 * then reports the delivery to a server. onReceive scans the running tasks to find the app's task
 * and its top activity. It builds a click intent that reopens that activity, or the launch
 * activity if the task was not found, and posts a notification keyed by the notification id. It
 * then calls SendItemHttpRequest with act 1. The nested runnable sends one GET carrying the act,
 * account, id and a random number on its own thread.
 */
package com.sylelor.tank;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zentefen.ToolBox.GameRandom;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ItemAlarmReceiver extends BroadcastReceiver {

	public static final String ITEM_ALARM_ACTION = "com.sylelor.tank.ITEM_ALARM_ACTION";
	/**
	 * Action placed on the notification's click intent, together with the owner and id extras.
	 */
	public static final String ITEM_NOTIFICATION_CLICK_ACTION = "com.sylelor.tank.ITEM_NOTIFICATION_CLICK_ACTION";
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		String package_name = context.getPackageName();
		boolean is_app_ontop = false;
		String top_classname = null;
		
		try {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// The list comes most recent first, so index 0 is the foreground task.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
			if (tasks != null) {
				for (int i = 0; i < tasks.size(); i++) {
					ActivityManager.RunningTaskInfo info = tasks.get(i);
					if (info.baseActivity.getPackageName().equals(package_name)) {
						// The app counts as on top only when its task is entry 0. If it is found
						// at index 2, a notification is still shown, but top_classname is recorded
						// so that activity can be reopened.
						is_app_ontop = i == 0;
						top_classname = info.topActivity.getClassName();
						break;
					}
				}
			}
		} catch (Exception e) {}
		
		
		// While the app is in front, nothing happens: no notification is posted and no report is
		// sent.
		if (!is_app_ontop) {
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			ApplicationInfo ai = context.getApplicationInfo();
			
			Intent notification_intent;
			NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
			
			// The id extra must be non-null, because its hashCode is used below as the
			// notification number and the pending-intent request code.
			Bundle bundle = intent.getExtras();
			String account = bundle.getString("notification_owner");
			String id = bundle.getString("notification_id");
			String msg = bundle.getString("notification_msg");
			String title = bundle.getString("notification_title");
			
			// A null class name means the task lookup failed or found no task, so the package's
			// launch intent is used instead.
			if (top_classname == null) {
				notification_intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
				notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
			} else {
				notification_intent = new Intent();
				notification_intent.setClassName(package_name, top_classname);
				notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			
			notification_intent.setAction(ITEM_NOTIFICATION_CLICK_ACTION);
			notification_intent.putExtra("notification_owner", account);
			notification_intent.putExtra("notification_id", id);

			nb.setSmallIcon(ai.icon);
			nb.setWhen(System.currentTimeMillis());
			nb.setAutoCancel(true);
			nb.setContentText(msg);
			nb.setContentTitle(title);
			
			// Using the id's hash as the request code gives each id its own pending intent.
			// FLAG_CANCEL_CURRENT replaces an earlier one for the same id, so the new extras are
			// used.
			nb.setContentIntent(PendingIntent.getActivity(context, id.hashCode(), 
					notification_intent, PendingIntent.FLAG_CANCEL_CURRENT));
			
			// Cancelling and then notifying with the same tag and number replaces any notification
			// already showing for this id.
			nm.cancel(id, id.hashCode());
			nm.notify(id, id.hashCode(), nb.build());
			
			SendItemHttpRequest(1, account, id);
		}
	}
	
	/**
	 * Runs the report on a new thread so the caller never waits on the network. The act value is
	 * passed through unchanged.
	 */
	public static void SendItemHttpRequest(int act, String account, String id) {
		Thread thread = new Thread(new ItemNotificationResponseRunnable(act, account, id));
		thread.start();
	}
	
	private static class ItemNotificationResponseRunnable implements Runnable
	{
		private static final String[] RESPONSE_URL = {
			/**
			 * @param #0 act
			 * @param #1 userid
			 * @param #2 id
			 * @param #3 rand
			 */
			"http://www.game-studio.example/tank/push.php?act=%d&userid=%s&id=%s&rand=%d",
		};
		
		private int mActType;
		private String mAccount;
		private String mId;
		
		public ItemNotificationResponseRunnable(int act, String account, String id) {
			mActType = act;
			mAccount = account;
			mId = id;
		}
		
		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				// The random number makes each request URL differ. Together with caches being
				// turned off, this keeps repeated reports from being served from a cache.
				URL url = new URL(String.format(RESPONSE_URL[0], 
						mActType, mAccount, mId, GameRandom.getIntRandomZeroTo(10000)));
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setUseCaches(false);
				conn.setRequestMethod("GET");
				// Reading the response code sends the request and waits for the reply. The body is
				// never read, errors are ignored, and the connection is always disconnected.
				conn.getResponseCode();
			} catch (Exception e) {
			} finally {
				if (conn != null) conn.disconnect();
			}
		}
	}
}
