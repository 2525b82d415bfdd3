/*
 * Registers the app with GCM and turns incoming push messages into status bar notifications. start
 * checks the device and the manifest, then asks GCMRegistrar to register with the resource sender
 * ids when no registration id is stored yet. GCMReceiver hands broadcasts to the nested
 * GCMService, which also supplies the same sender ids. onMessage reads the payload extras and
 * returns without posting when the "UserDefaultNotify" preference is off, or when the app's task
 * is frontmost with the screen on and no link was sent. Otherwise it builds a tap intent and posts
 * one of three notification kinds: a big-picture one from a background thread, a custom view with
 * a background image, or a plain one. The notification id comes from the "serial" extra, so
 * messages with the same serial replace each other.
 */
package com.zentefen.ToolBox;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Entry point and push receiver for GCM notifications. Sender ids come from a string-array
 * resource named by ZENTEFEN_GCM_SENDERIDS_RES_KEY, looked up at runtime.
 */
public final class ZenteFenGCM {
	private static final String TAG = "ZenteFenGCM";
	private static final String UNKNOWN_STRING = "(unknown)";
	/**
	 * getSenderIdsFromRes looks this name up with getIdentifier, so the app must declare a
	 * string-array with exactly this name.
	 */
	public static final String ZENTEFEN_GCM_SENDERIDS_RES_KEY = "_zentefen_gcm_senderids_res_key_";	
	/**
	 * Value is parsed as an int and used as the notification id; a missing or non-numeric value
	 * gives id 0.
	 */
	private static final String INTENT_SERIAL_EXTRA = "serial";   
	private static final String INTENT_GGMESSAGE_EXTRA = "msg";
	/**
	 * A non-empty value becomes an ACTION_VIEW intent and also stops onMessage from treating a
	 * foreground app as a reason to stay silent.
	 */
	private static final String INTENT_GGLINK_EXTRA = "GGLink";
	private static final String INTENT_BACKGROUND_IMAGE_EXTRA = "background_img";
	private static final String INTENT_BIG_IMAGE_EXTRA = "big_img";
	private static final String INTENT_ICON_IMAGE_EXTRA = "icon_img";
	private static final String INTENT_NOTIFY_ID = "notify_id";
	/**
	 * While this is false, the Log helper prints nothing and every IS_DEBUG branch is skipped.
	 */
	private static final boolean IS_DEBUG = false;
	
	private ZenteFenGCM() {}

	/**
	 * Returns true only when a registration id is already stored; a new registration request
	 * returns false because the id arrives later through the service. Any exception, such as an
	 * unsupported device, a bad manifest or a missing sender-id resource, is swallowed and also
	 * yields false.
	 */
	public static boolean start(Context context)
	{
		boolean ret = false;
		
		try{
			// GCMRegistrar.checkDevice checks that the device supports GCM.
			GCMRegistrar.checkDevice(context);
	
			// GCMRegistrar.checkManifest checks that the application manifest is set 
			// up correctly. 
			GCMRegistrar.checkManifest(context);
							
			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(context);
			
			// Read before the branch, so a missing resource makes start return false even when the
			// device is already registered.
			String[] senderids = getSenderIdsFromRes(context);

			// Check if regid already presents
			if ("".equals(regId)) {
				// Register with GCM
				GCMRegistrar.register(context, senderids);
			} else {
				// Device is already registered on GCM
				ret = true;
			}
		}
		catch(Exception e){
			Log(Log.ERROR, e.getLocalizedMessage());
		}
		
		return ret;
	}
	
	/**
	 * getIdentifier returns 0 when no array with that name exists, and getStringArray(0) then
	 * throws Resources.NotFoundException; start catches it, getSenderIds does not.
	 */
	private static String[] getSenderIdsFromRes(Context context)
	{
		Resources r = context.getResources();
		int res = r.getIdentifier( ZENTEFEN_GCM_SENDERIDS_RES_KEY, "array", context.getPackageName());

		return r.getStringArray(res);
	}
	
	public static class GCMReceiver extends GCMBroadcastReceiver {
		@Override
		protected String getGCMIntentServiceClassName(Context context)
		{
			// Binary name of the nested service class; it must be updated if GCMService is renamed
			// or moved.
			return "com.zentefen.ToolBox.ZenteFenGCM$GCMService";
		}
	}
	
	public static class GCMService extends GCMBaseIntentService {
	
		/**
		 * The registration id is not stored or sent anywhere by this class.
		 */
		@Override
		protected void onRegistered(Context context, String registrationId) {	
		}
	
		@Override
	    protected void onUnregistered(Context context, String registrationId) {
		}
		
		@Override
	    protected void onMessage(Context context, Intent intent) {
	    	
	    	String link = null;
	    	String message = null;
	    	String sn = null;
	    	String backgroundImageUrl = null;
	    	String bigImageUrl = null;
	    	String iconImageUrl = null;
	    	String notifyIDString = null;
	    	boolean isAppOnTop=false;
	    	String topClassName = null;
	    	String appName;
	    	
	    	// Pattern: start at once, then vibrate for 400 ms.
	    	final long[] vibrate = { 0, 400 };
	    	
	    	if(IS_DEBUG) Log(Log.DEBUG, "onMessage()");

	    	// The key defaults to true, so a missing preference still lets notifications through.
	    	SharedPreferences settings = context.getSharedPreferences("SYLELOR_PREFERENCES", 0);
	    	boolean needNotify = true;
	    	if(settings != null){
	    		needNotify = settings.getBoolean("UserDefaultNotify", true);
	    	}

	    	if(needNotify == false){
	    		if(IS_DEBUG) Log(Log.DEBUG, "Don't need notify message = " + intent.toString());
	    		return;
	    	}
	    	
	    	link = intent.getStringExtra(INTENT_GGLINK_EXTRA);
	    	message = intent.getStringExtra(INTENT_GGMESSAGE_EXTRA);
	        sn = intent.getStringExtra(INTENT_SERIAL_EXTRA);
	        backgroundImageUrl = intent.getStringExtra(INTENT_BACKGROUND_IMAGE_EXTRA);
	        bigImageUrl = intent.getStringExtra(INTENT_BIG_IMAGE_EXTRA);
	        iconImageUrl = intent.getStringExtra(INTENT_ICON_IMAGE_EXTRA);
	        notifyIDString = intent.getStringExtra(INTENT_NOTIFY_ID);

	        String packageName = context.getPackageName();
		    ActivityManager am;
		    try{
		    	am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE); 
		    	// The task list is ordered most recent first, so index 0 is the foreground task.
		    	// The loop stops at the first task whose base activity belongs to this package,
		    	// and it records that task's top activity so a tap can reopen it.
		    	List<ActivityManager.RunningTaskInfo> runningTaskList = am.getRunningTasks(Integer.MAX_VALUE);
		    	if(runningTaskList != null){
		    		for(int i = 0; i < runningTaskList.size(); ++i){
		    			ActivityManager.RunningTaskInfo info = runningTaskList.get(i);
		    			if(info.baseActivity.getPackageName().equals(packageName)){
		    				if(i == 0) isAppOnTop = true;
		    				else isAppOnTop = false;
		    				
		    				topClassName = info.topActivity.getClassName();		    			
		    				break;		    				
		    			}
		    		}
		    	}
		    	
		    }catch(Exception e){
		    }
		    
		    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    // With the screen off the user cannot see the app, so it never counts as on top.
		    if(pm.isScreenOn() == false) isAppOnTop=false;
		    
		    if(isAppOnTop && (link == null || link.length() <= 0)){
		        // Create dummy wake lock
		       try{
		          if (!(pm.isScreenOn())) {
		              @SuppressWarnings("deprecation")
					  PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake lock");
		              // The 10 ms timeout releases the lock by itself; ACQUIRE_CAUSES_WAKEUP makes
		              // acquiring it turn the screen on.
		              wl.acquire(10);
		          } 
		       } catch (IllegalArgumentException e) {
		    	   e.printStackTrace();
		       }
		       if(IS_DEBUG){
		    	   Log(Log.DEBUG, "No need to interrupt User");
		       }
		       return;	        
		    }
	        	       
	        ApplicationInfo ai = context.getApplicationInfo();
		    // A labelRes of 0 means the label is not a string resource, so the placeholder text is
		    // shown as the title.
		    if (ai.labelRes == 0) {
		    	appName = UNKNOWN_STRING;
		    } else {
		    	appName = context.getString(ai.labelRes);
		    }

		    // Final copies let the anonymous Runnable below capture these values.
		    final ApplicationInfo f_ai = ai;
	        final String f_appName = appName;
	        final GCMService f_this = this;

		    final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
		    Intent notificationIntent = null;
		    
		    // Tap target priority: the link, then the top activity of the app's existing task,
		    // then the package's launcher intent.
		    if (link != null && link.length() > 0) {
		    	    notificationIntent= new Intent(Intent.ACTION_VIEW);
		    	    notificationIntent.setData(Uri.parse(link));
		    }
		    else if(topClassName != null){
		    		notificationIntent = new Intent();
		    		// NEW_TASK is needed because the activity is started from a PendingIntent
		    		// outside any activity; RESET_TASK_IF_NEEDED brings an existing task forward.
		    		notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
		    		notificationIntent.setClassName(packageName, topClassName );            
			}
			else{
					notificationIntent = context.getPackageManager().getLaunchIntentForPackage( packageName );
			    	notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );	
			}
		    if(notifyIDString != null && notifyIDString.length() > 0){
		    	// The opened activity can read this extra to know which notify id was tapped.
		    	notificationIntent.putExtra("GCM_NOTIFY_ID", notifyIDString);
		    }
		    // Each notify id gets its own request code, so every tap carries its own GCM_NOTIFY_ID.
		    final int requestCode = notifyIDString == null ? 0 : notifyIDString.hashCode();
		    
	        // The big-picture path needs API 16 or higher and a non-empty big image URL; every
	        // other message takes the branch below.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigImageUrl != null && bigImageUrl.length() > 0) {
	        	final String f_bigImageUrl = bigImageUrl;
	        	final String f_iconImageUrl = iconImageUrl;
	        	final String f_message = message;
	        	final String f_sn = sn;
	        	final Context f_context = context;
	        	final Intent f_notificationIntent = notificationIntent;
	        	
	        	// Images are downloaded on a separate thread before the big picture notification is posted
	        	final Thread t = new Thread(new Runnable() {
	        		public void run() {
	        			try{
	        				// Downloads happen on this thread, off the main thread. Any exception,
	        				// such as a bad URL or an IO failure, is printed, and then no
	        				// notification is posted.
	        				URL url = new URL(f_bigImageUrl);
	        				
	        				Bitmap bigImage = BitmapFactory.decodeStream(url.openStream()); 
	        				
	        				Bitmap iconImage = null;
	        				if(f_iconImageUrl != null && f_iconImageUrl.length() > 0){
	        					url = new URL(f_iconImageUrl); 	        				        					
	        					iconImage = BitmapFactory.decodeStream(url.openStream()); 
	        				}
	        				
	        				android.support.v4.app.NotificationCompat.Builder nBuilder; 
	    	        		// The expanded view shows the downloaded image, with the app name as
	    	        		// its title and the message as its summary.
	    	        		NotificationCompat.BigPictureStyle nStyle = new NotificationCompat.BigPictureStyle().bigPicture(bigImage);
	    	        		nStyle.setBigContentTitle(f_appName);
	    	        		nStyle.setSummaryText(f_message);
	    	        		
	    	        		nBuilder = new NotificationCompat.Builder(f_this);
	    	        		
	    	        		nBuilder.setSmallIcon(f_ai.icon);
	    	        		nBuilder.setWhen(System.currentTimeMillis());
	    	        		nBuilder.setStyle(nStyle);
	    	        		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
	    	        		// with the same request code, so its GCM_NOTIFY_ID matches this
	    	        		// message.
	    	        		nBuilder.setContentIntent(PendingIntent.getActivity(f_context, requestCode, f_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	    	        		nBuilder.setAutoCancel(true);
	    	        		nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
	    	        		nBuilder.setVibrate(vibrate);
	    	        		
	    	        		// Collapsed custom view: it shows the downloaded icon when an icon URL
	    	        		// was given, and the app icon otherwise.
	    	        		RemoteViews remoteview = new RemoteViews(
	    			    			f_context.getPackageName(), R.layout.zentefen_gcm_remoteview);
	    			    				    			    			    	
						    if(f_iconImageUrl != null && f_iconImageUrl.length() > 0){
						    	remoteview.setImageViewBitmap(R.id.zentefen_gcm_icon, iconImage);
						    }
						    else
						    	remoteview.setImageViewResource(R.id.zentefen_gcm_icon, f_ai.icon);
						    remoteview.setTextViewText(R.id.zentefen_gcm_title, f_appName);
						    remoteview.setTextViewText(R.id.zentefen_gcm_contextText, f_message );
						    
						    nBuilder.setContent(remoteview);
						    
						    int serial = 0;
					        try{
					        	// Example: " 12 " is trimmed and parsed to 12, while "abc" throws
					        	// and leaves 0.
					        	serial = f_sn == null ? 0 : Integer.parseInt(f_sn.trim());
					        }catch(Exception e){}
					        
						    nm.notify(serial, nBuilder.build());
	        			}
	    	        	catch (MalformedURLException e) {
	    					e.printStackTrace();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
	    	        	catch (Exception e) {
	    					e.printStackTrace();
	    				}
	        		}
	        	});
	        	
	        	// onMessage does not wait for this thread, so the wake lock below can fire before
	        	// the notification appears.
	        	t.start();
	        }
	        else{
	        	Notification n;
	        	PendingIntent contentIntent;

	        	// Background-image path: builds the Notification by setting its fields directly,
	        	// and the image downloads run inside onMessage before posting.
	        	if(backgroundImageUrl != null && backgroundImageUrl.length() > 0){
	    			n = new Notification();
	    			n.flags |= Notification.FLAG_AUTO_CANCEL;  
	    			n.icon = ai.icon;
	    			n.tickerText = message;
	    			n.when = System.currentTimeMillis();
	    			n.defaults = Notification.DEFAULT_VIBRATE;
	    			n.vibrate = vibrate;
	    			
	    			
	    			RemoteViews remoteview = new RemoteViews(context.getPackageName(), R.layout.zentefen_gcm_remoteview);
	    			// The app icon is set only when no icon URL is given. If a given URL then
	    			// fails to download, the icon view keeps whatever the layout defines.
	    			if(iconImageUrl == null || iconImageUrl.length() <= 0){
	    				remoteview.setImageViewResource(R.id.zentefen_gcm_icon, ai.icon);
	    			}
	    			remoteview.setTextViewText(R.id.zentefen_gcm_title, appName);
	    			remoteview.setTextViewText(R.id.zentefen_gcm_contextText, message);
	    			
	    			try {	    				
	    				if(iconImageUrl != null && iconImageUrl.length() > 0){
	    					URL url = new URL(iconImageUrl);	    				
	    					Bitmap icon = BitmapFactory.decodeStream(url.openStream()); 
	    					remoteview.setImageViewBitmap(R.id.zentefen_gcm_icon, icon);	    					
	    				}
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
						
	    			try {
						Bitmap image = BitmapFactory.decodeStream(new URL(backgroundImageUrl).openStream());
						// Calls setImageBitmap on the layout's background view by method name. A
						// failed download leaves that view unchanged, but the notification is
						// still posted.
						remoteview.setBitmap(R.id.zentefen_gcm_backgroundImage, "setImageBitmap", image);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
    				catch (Exception e) {
						e.printStackTrace();
					}
					
	    			n.contentView = remoteview;
	    			contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    			n.contentIntent = contentIntent;
	    			
	        	}
	        	else{
	        		// Plain path: uses the legacy constructor and setLatestEventInfo, with the app
	        		// name as title and the message as text.
	        		n = new Notification(ai.icon, message, System.currentTimeMillis());
	        
	        		n.defaults = Notification.DEFAULT_VIBRATE;
	        		n.vibrate = vibrate;
	        		contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        		n.setLatestEventInfo(context , appName, message, contentIntent);	 
	        		n.flags |= Notification.FLAG_AUTO_CANCEL;
	        	}
	        	
		        int serial = 0;
		        if(sn == null)
		        	serial = 0;
		        else {
		        	try{
		        		serial = Integer.parseInt(sn.trim());
		        	}catch(Exception e){}
		        }
	        	
	        	// Posting under an existing serial replaces that notification instead of adding a
	        	// new one.
	        	nm.notify(serial, n);
	        }		        	
	        
	        // Create dummy wake lock
	        try{
	        	// Briefly turns the screen on after posting if it was off; the big-picture thread
	        	// may still be downloading at this point.
	        	if (!(pm.isScreenOn())) {
	        		@SuppressWarnings("deprecation")
	        		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake lock");
	        		wl.acquire(10);
	        	}
	        } catch (IllegalArgumentException e) {
	        	e.printStackTrace();
	        }
	    }     	        				

		@Override
		protected void onError(Context context, String errorId) {
			Log(Log.ERROR, "ZenteFenGCM error = " + errorId);
		}
		
		@Override
		protected String[] getSenderIds(Context context)
		{
			// The GCM library calls this for sender ids, so the same resource serves both
			// registration and message handling.
			return getSenderIdsFromRes(context); 
		}
	}
	
	/**
	 * Prints only when IS_DEBUG is true, so in this build it prints nothing.
	 */
	private static void Log(int priority, String msg){
		if(IS_DEBUG){
			Log.println(priority, TAG, msg);
		}
	}
}
