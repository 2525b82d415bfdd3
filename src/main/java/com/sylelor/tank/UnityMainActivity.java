/*
 * Hosts the Unity player and acts as the bridge between the game and Android features. Unity
 * requests reach handleMessage as Handler messages, because onCreate registers this activity with
 * GameInstance. Those requests open dialogs, windows, activities, alarms and social logins.
 * Replies go back to Unity through UnitySendMessage on the "Socket" object, either at once or
 * later from result and listener callbacks. onCreate must build every window, dialog and helper
 * before any message arrives, and the rating prompt keeps its state in GameInstance's shared
 * preferences.
 */
package com.sylelor.tank;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.DatePicker;

import com.facebook.Session;
import com.facebook.SessionState;
import com.sylelor.AnnounceWindow;
import com.sylelor.BigBannerWindow;
import com.sylelor.GSFunnel;
import com.sylelor.tank.android.R;
import com.zentefen.GameCenter.GameCenterActivity;
import com.zentefen.ToolBox.ZenteFenGCM;
import com.zentefen.ToolBox.ZenteFenTwitterHelper;
import com.zentefen.ToolBox.ZenteFenWebDialog;
import com.zentefen.unity.GameInstance;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.inmobi.commons.analytics.androidsdk.IMAdTracker;
import com.localytics.android.LocalyticsSession;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of its own dialogs, windows and helpers, so each callback
 * lands on this one activity instance and is forwarded to Unity; onCreate passes `this` to the
 * date picker, web dialog, big banner and Twitter helper for that reason.
 */
public class UnityMainActivity extends UnityPlayerNativeActivity implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener, Handler.Callback, BigBannerWindow.OnDismissListener, BigBannerWindow.OnImageLoadedListener,
    ZenteFenTwitterHelper.DialogListener, ZenteFenWebDialog.ZenteFenWebDialogClient
{
    public static final int GAME_VERSION2 = 501;

    /**
     * 유니티에서 SendMessage의 Recevier
     */
    private static final String UNITY_MESSAGE_RECEIVER_SOCKET = "Socket";

    /**
     * Facebook의 앱 id.
     */
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * facebook에서 로그인할 때 요구하는 권한.
     */
    private static final String[] FB_PERMISSIONS = { "user_birthday", "user_friends" };

    /**
     * twitter 서비스의 konsumer key.
     */
    private static final String TWITTER_KEY = "YOUR_TWITTER_CONSUMER_KEY";

    /**
     * twitter 서비스의 konsumer secret.
     */
    private static final String TWITTER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * 트위터에서 앱으로 콜백을 보내기 위해 사용하는 callback url.
     */
    private static final String TWITTER_CALLBACK_URL = "com.sylelor.tank.android://twitter";

    /**
     * flurry analytics에 등록한 앱의 id.
     */
    private static final String FLURRY_APP_ID = "YOUR_FLURRY_APP_ID";

    /**
     * MobileAppTracker에 등록된 advertiser id.
     */
    private static final String MOBILEAPPTRACKER_ADVERTISER_ID = "YOUR_MAT_ADVERTISER_ID";

    /**
     * MobileApptracker의 SDK key.
     */
    private static final String MOBILEAPPTRACKER_KEY = "YOUR_MAT_KEY";

    /**
     * INMOBI Analytics에 등록된 account ID
     */
    private static final String INMOBI_TRACKING_ID = "YOUR_INMOBI_TRACKING_ID";

    /**
     * 웹뷰를 보여줄 다이얼로그.
     */
    private ZenteFenWebDialog mWebDialog;

    /**
     * Kept as one builder, and create() is called each time the rating prompt is due, so every
     * prompt is a fresh dialog that inherits the non-cancelable setting; the user can leave it
     * only through one of the three buttons, which onClick records.
     */
    private AlertDialog.Builder mAlertDialogBuilder;
    /**
     * Built once in onCreate with today's date; handleMessage moves it to the date Unity sends
     * before each show, and onDateSet reports the chosen day back.
     */
    private DatePickerDialog mDatePickerDialog;

    /**
     * 트위터 처리에 사용될 helper객체.
     */
    private ZenteFenTwitterHelper mTwitterHelper;

    /**
     * Prepared by one Unity message (setupAnnounce) and shown over the Unity view by another.
     */
    private AnnounceWindow mAnnounceWindow;
    /**
     * Reports a loaded image through onImageLoaded and its closing through onDismiss, both
     * implemented below.
     */
    private BigBannerWindow mBigBannerWindow;

    /**
     * Taken from the library singleton right after init; onResume calls measureSession on it,
     * which relies on onCreate having run first.
     */
    private MobileAppTracker mMobileAppTracker;

    /**
     * Opened in onCreate and on every onResume, and closed in onPause, with an upload after each
     * step.
     */
    private LocalyticsSession mLocalyticsSession;

    /*========================================================================
     * collection of the core method
     *========================================================================*/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must come first, because the Unity base activity sets up mUnityPlayer there, and
        // registerForContextMenu and the windows' show calls use that view.
        super.onCreate(savedInstanceState);

        // 메인 쓰레드에서 네트워크 작업을 허용하도록 쓰레드 폴리시 설정
        if (Build.VERSION.SDK_INT > 8)
        {
            // StrictMode exists only from API level 9, hence the SDK_INT > 8 guard; a fresh
            // builder starts with no rules, so the policy set here replaces the thread's current
            // one and only permits network access.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }

        /*
         * 가장 먼저 singleton  객체를 한번은 참조시켜 생성하도록 한다.
         */
        GameInstance.getSharedInstance().initialize(this);
        /*
         * UnitySendMessage를 수행하기 위해 핸들러를 등록한다.
         */
        GameInstance.getSharedInstance().readNotificationId(getIntent());
        // From here on, Unity requests posted through GameInstance are dispatched to
        // handleMessage; readNotificationId above reads only the launch intent, and later intents
        // are read in onNewIntent.
        GameInstance.getSharedInstance().setHandlerCallback(this);
        // The same app id is handed to the game center activity in handleMessage.
        GameInstance.getSharedInstance().getFacebook().setAppId(FACEBOOK_APP_ID);

        // 유니티 플레이어 뷰를 context menu에 등록한다.
        registerForContextMenu(mUnityPlayer);

        // Google Cloud Message가 동작하도록 service를 활성화 시킨다.
        ZenteFenGCM.start(this);

        /*
         * Dislpay큰 배너를 위한 창.
         */
        mBigBannerWindow = new BigBannerWindow(this);
        // Listeners are attached before any banner is set up, so OnBigBannerPrepared and the click
        // reports always have a receiver.
        mBigBannerWindow.setOnImageLoadedListener(this);
        mBigBannerWindow.setOnDismissListener(this);

        /*
         * announce를 보여주기 위한 창.
         */
        mAnnounceWindow = new AnnounceWindow(this);

        /*
         * 고객센터와 각종 페이지를 보여주기 위한 다이얼로그.
         */
        mWebDialog = new ZenteFenWebDialog(this, this);
        // 웹뷰의 하드웨어 가속을 비활성화 한다.
        mWebDialog.setWebViewHardwareAcceleration(false);
        // In these ARGB values, 0xFFFFFFFF is opaque white and 0 is fully transparent, so the web
        // view has no background colour of its own.
        mWebDialog.setHideTitle(true);
        mWebDialog.setTitleTextColor(0xFFFFFFFF, 0);
        mWebDialog.setWebViewBackgroundColor(0);

        /*
         * 게임 평가권유창.
         */
        mAlertDialogBuilder = new AlertDialog.Builder(this);
        mAlertDialogBuilder.setCancelable(false);

        /*
         * 생일정보 설정
         */
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the value is
        // passed through unchanged.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        mDatePickerDialog = new DatePickerDialog(this, this, year, month, day)
        {
            // 선택 가능한 날짜를 100년 전부터 오늘까지로 제한한다.
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                // The bounds are rebuilt on each change so that "today" follows the clock; min is
                // today's month and day one hundred years earlier, and all three calendars keep
                // the current time of day.
                Calendar max = Calendar.getInstance();
                Calendar min = Calendar.getInstance();
                min.set(max.get(Calendar.YEAR) - 100, max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH));

                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                // Calendar.compareTo returns -1, 0 or 1 here, so only dates strictly before min or
                // after max are caught; re-initialising the view with this dialog as its listener
                // moves the wheels back to that bound.
                if (c.compareTo(min) == -1)
                {
                    view.init(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH), this);
                }
                else if (c.compareTo(max) == 1)
                {
                    view.init(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH), this);
                }
            }
        };

        /*
         * twitter helper를 생성하고 키 설정을 마친다.
         */
        mTwitterHelper = new ZenteFenTwitterHelper();
        // Only the consumer keys are set here; the TWITTER_LOGIN case adds the stored access token
        // before it checks the session.
        mTwitterHelper.setOAuthConsumer(TWITTER_KEY, TWITTER_SECRET);
        
        /*
         * Tapjoy 초기화
         */
        TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        
        /*
         * MobileAppTracker 초기화
         */
        MobileAppTracker.init(this, MOBILEAPPTRACKER_ADVERTISER_ID, MOBILEAPPTRACKER_KEY);
        // Configured once, right after init, so every measureSession call in onResume uses these
        // settings.
        mMobileAppTracker = MobileAppTracker.getInstance();
        mMobileAppTracker.setReferralSources(this);
        mMobileAppTracker.setAllowDuplicates(false);
        mMobileAppTracker.setDebugMode(false);
        mMobileAppTracker.setExistingUser(false);
        
        // Google Play Advertising ID 세팅
        new Thread(new SetGoogleAdvertisingIdRunnable(this)).start();

        /*
         * Inmobi Anlaytics 초기화
         */
        IMAdTracker.getInstance().init(getApplicationContext(), INMOBI_TRACKING_ID);
        // Runs on every onCreate, not only on the first launch.
        IMAdTracker.getInstance().reportAppDownloadGoal();

        // Localytics 세션 시작
        mLocalyticsSession = new LocalyticsSession(getApplicationContext());
        // onResume follows onCreate and opens and uploads again, so a fresh start does both steps
        // twice.
        mLocalyticsSession.open();
        mLocalyticsSession.upload();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent)
    {
        super.onNewIntent(intent);

        // Only the item-notification click is reported to the server, and its extras must carry
        // both keys read below; any other intent goes to GameInstance, as the launch intent does
        // in onCreate.
        if (ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION.equals(intent.getAction()))
        {
            // 아이템 notification을 클릭하여 앱을 실행한 경우라면, 이를 서버에 보고한다.
            Bundle bundle = intent.getExtras();
            String account = bundle.getString("notification_owner");
            String id = bundle.getString("notification_id");
            ItemAlarmReceiver.SendItemHttpRequest(2, account, id);
        }
        else
        {
            GameInstance.getSharedInstance().readNotificationId(intent);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with onEndSession in onStop using the same device UUID, so each period in which
        // the activity is started counts as one session.
        GSFunnel.onStartSession(this, GameInstance.getSharedInstance().getDeviceUUID());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mMobileAppTracker.measureSession(); //MAT setting
    	// Reopens the session that onPause closed.
    	mLocalyticsSession.open();
    	mLocalyticsSession.upload();

    }

    @Override
    protected void onPause()
    {
    	// The session is closed and uploaded before super.onPause runs.
    	mLocalyticsSession.close();
    	mLocalyticsSession.upload();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GSFunnel.onEndSession(this, GameInstance.getSharedInstance().getDeviceUUID());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request codes come from the startActivityForResult calls in handleMessage and from
        // the Facebook SDK's login activity; results for any other code, such as the service
        // screen's option code, are ignored.
        switch (requestCode)
        {
        // 게임센터에서 돌아온 경우 유니티에 그 정보를 전달한다.
        case GameInstance.ACTIVITY_GAMECENTER_REQUEST_CODE:
            // Sent on every return from the game center, whatever the result code.
            UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "CloseGGCenter", "bye-gamecenter");
            break;
        case GameInstance.ACTIVITY_PURCHASE_REQUEST_CODE:
            // purchase 팝업에서 돌아온 결과를 처리한다.
            if (resultCode == RESULT_OK)
            {
                // With RESULT_OK the intent carries PurchaseActivity's extras, and a missing play
                // flag counts as false. Unity receives the finish-bill text first when present,
                // then the success message, then the go-play message when the flag is set.
                boolean go_play = data.getBooleanExtra(PurchaseActivity.TANK_PURCHASE_RESULT_PLAY_EXTRA, false);
                // finish bill 값이 있다면 같이 Send한다.
                String pc_status_str = data.getStringExtra(PurchaseActivity.TANK_PURCHASE_RESULT_FINISHBILL_EXTRA);
                if (null != pc_status_str)
                {
                    UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "OnPurchaseFinishBill", pc_status_str);
                }
                UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "OnPurchaseSuccessfully", "");
                if( go_play == true )
                {
                    // Purchase 성공이면, 게임씬으로 이동할수 있는 기회를 준다.
                    UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "OnPurchaseGoPlay", "play");
                }
            }
            break;
        case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
            // 페이스북 호출에 대한 callback을 처리한다.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Each listed case sets this to true, and only unknown message codes return false, which
        // lets the Handler treat them as unhandled.
        boolean bResult = false;

        switch( msg.what )
        {
        /*
         * 게임 평가를 요청하는 창 보여주는 메시지.
         */
        case GameInstance.UNITY_MESSAGE_GAME_SHOW_RATING_DIALOG:
            {
                bResult = true;

                SharedPreferences sp = GameInstance.getSharedInstance().getSharedPreferences();

                /*
                 * 이미 과거의 어느 시점에 사용자가 평가권유창을 거절했는지 체크한다.
                 * 거절했다면 이 창은 다시는 사용자에게 보여주지 않는다.
                 */
                boolean bDeclinedToRate = sp.getBoolean("DeclinedToRate", false);

                /*
                 * 현재 버전에 대해 평가버튼을 이미 눌렀는지 확인하기 위해 현재 버전의 이름으로 조회한다.
                 * 버전이 바뀌면 평가권유창을 다시 보여주게 된다.
                 */
                String this_rate_str = String.format("Rate%s", GameInstance.getSharedInstance().getVersionName());
                // The key carries the version name, so a version name "1.2.0" gives "Rate1.2.0";
                // onClick writes this same key when the rate button is chosen.
                boolean bThisVersionRated = sp.getBoolean(this_rate_str, false);

                /*
                 * 과거의 평가권유창에서 사용자가 나중에 알림 버튼을 누른 경우
                 * 그 뒤로 충분한 시간이 지났는지 확인한다.
                 */
                long nReminderRequestDate = sp.getLong("RateReminderRequestDate", 0);

                long nNow = System.currentTimeMillis();
                long nTimeSinceReminderRequest = nNow - nReminderRequestDate;
                // The wait is 86,400,000 ms. With no reminder stored the date is 0, the gap is the
                // whole epoch time, and the check passes. After "remind me" at time T, a request
                // at T plus 23 hours gives 82,800,000, which is not above the wait, so it is
                // skipped; at T plus 25 hours the dialog shows.
                long nTimeUntilReminder = 1000 * 60 * 60 * 24;  // reminder는 24시간 지나야 한다.

                if (true == bDeclinedToRate || true == bThisVersionRated)
                {
                    // 아무것도 하지 않음.
                }
                else if (nTimeSinceReminderRequest <= nTimeUntilReminder)
                {
                    // 아무것도 하지 않음.
                }
                else
                {
                    /*
                     * 평가권유창을 띄운다.
                     */
                    AlertDialog ad = mAlertDialogBuilder.create();
                    // All three buttons use this activity as their listener, and onClick stores
                    // the choice under the keys read above.
                    ad.setMessage(getString(R.string.tank_game_rating_dialog_message));
                    ad.setButton(AlertDialog.BUTTON_POSITIVE,
                            getString(R.string.tank_game_rating_dialog_start_rating),
                            this);
                    ad.setButton(AlertDialog.BUTTON_NEUTRAL,
                            getString(R.string.tank_game_rating_dialog_remind_me),
                            this);
                    ad.setButton(AlertDialog.BUTTON_NEGATIVE,
                            getString(R.string.tank_game_rating_dialog_no_thanks),
                            this);
                    ad.show();
                }
            }
            break;
        /*
         * 생일정보 설정창 출력
         */
        case GameInstance.UNITY_MESSAGE_GAME_SHOW_DATE_DIALOG:
            {
                bResult = true;

                // msg.obj holds whole seconds since the epoch as decimal text and is turned into
                // milliseconds; for example "86400" becomes 86,400,000 ms, one day after the
                // epoch. Text that is not a number makes parseLong throw NumberFormatException.
                String data = (String)msg.obj;
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(data) * 1000);
                // The date is moved before show so the picker opens on Unity's value; the
                // hundred-year limits apply only when the user turns the wheels.
                mDatePickerDialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                mDatePickerDialog.show();
            }
            break;
        /*
         * 서비스 세션을 넘겨 서비스 화면을 띄운다.
         */
        case GameInstance.UNITY_MESSAGE_GAME_SHOW_SERVICE:
            {
                bResult = true;
                // A null session does nothing, but the message still counts as handled.
                String serv_ses = (String)msg.obj;
                if (serv_ses != null)
                {
                    Intent intent = new Intent(this, ServiceActivity.class);
                    intent.putExtra(ServiceActivity.SERVICE_SESSION_EXTRA, serv_ses);
                    startActivityForResult(intent, GameInstance.ACTIVITY_OPTION_REQUEST_CODE);
                }
            }
            break;
        /*
         * 결제를 위한 작업.
         * 여기서는 비용 결제에 필요한 정보를 묶어서 결제창만 띄워준다.
         */
        case GameInstance.UNITY_MESSAGE_PURCHASE_START:
        	{
                bResult = true;
                // At least two entries are required, though only the first, the session string, is
                // read; arg1 and arg2 travel as extras.
                Object[] data_array = (Object[])msg.obj;
                if(data_array != null && data_array.length > 1)
                {
                    String serv_ses = (String)data_array[0];
                    Intent intent = new Intent(this, PurchaseActivity.class);
                    // 서비스 세션
                    intent.putExtra(PurchaseActivity.TANK_PURCHASE_SESSION_EXTRA, serv_ses);
                    // 팝업 기종
                    intent.putExtra(PurchaseActivity.TANK_PURCHASE_TYPE_EXTRA, msg.arg1);
                    // Object Round Trip값
                    intent.putExtra(PurchaseActivity.TANK_PURCHASE_DRT_EXTRA, msg.arg2);
                    // 결제 팝업을 띄워준다.(결재 성공시 콜백'OnPurchaseSuccessfully'을 받음)
                    startActivityForResult(intent, GameInstance.ACTIVITY_PURCHASE_REQUEST_CODE);
                }
        	}
        	break;
        case GameInstance.UNITY_MESSAGE_GAME_SHOW_ANNOUNCE:
            mAnnounceWindow.show(mUnityPlayer);
            bResult = true;
            break;
        case GameInstance.UNITY_MESSAGE_GAME_SETUP_ANNOUNCE:
            {
                // The integer returned by setupAnnounce is sent to Unity as decimal text.
                int res = mAnnounceWindow.setupAnnounce((String)msg.obj);
                UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "OnAnnouncePrepared", Integer.toString(res));
            }
            bResult = true;
            break;
        case GameInstance.UNITY_MESSAGE_GAME_SHOW_BIGBANNER:
            mBigBannerWindow.show(mUnityPlayer);
            bResult = true;
            break;
        case GameInstance.UNITY_MESSAGE_GAME_SETUP_BIGBANNER:
            {
            	Object[] rArray = (Object[])msg.obj;
            	if( rArray != null && rArray.length > 3 )
            	{
            		// Needs at least four entries and passes them in the order 2, 0, 3, 1; Unity
            		// learns that the image is ready later, through onImageLoaded.
            		mBigBannerWindow.setupBanner(rArray[2], rArray[0], rArray[3], rArray[1]);
            	}
            }
        	bResult = true;
            break;
        case GameInstance.UNITY_MESSAGE_GAME_SET_ITEM_ALARM:
            {
                int time = msg.arg1;
                // [0] : notification_owner
                // [1] : notification_id(serial)
                // [2] : notification_msg
                // [3] : notification_title
                Object[] rArray = (Object[])msg.obj;
                if( rArray != null && rArray.length > 3 )
                {
                    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                    long current_time = SystemClock.elapsedRealtime();
                    // Each entry is converted with toString, so objects that are not strings are
                    // accepted too.
                    String owner = rArray[0].toString();
                    String nid = rArray[1].toString();
                    String message = rArray[2].toString();
                    String title = rArray[3].toString();
                    // An empty title falls back to the app name, so the notification always has a
                    // title.
                    if (null == title || true == title.isEmpty())
                    {
                        title = getString(R.string.app_name);
                    }
                    // interval 이 후에 broadcast하게 되는 인텐트를 생성한다.
                    // 아이템 알람의 reception을 위해 action을 정의해야 한다.
                    Intent intent = new Intent(this, ItemAlarmReceiver.class);
                    intent.setAction(ItemAlarmReceiver.ITEM_ALARM_ACTION);
                    intent.putExtra("notification_owner", owner);
                    intent.putExtra("notification_id", nid);
                    intent.putExtra("notification_msg", message);
                    intent.putExtra("notification_title", title);
                    // The serial's hash is the request code, so each serial has its own pending
                    // intent; FLAG_CANCEL_CURRENT cancels an earlier one for the same serial, so
                    // the old alarm no longer fires and the new extras are used.
                    PendingIntent pending_intent = PendingIntent.getBroadcast(this, nid.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    // The delay arrives in seconds in arg1 and is added to elapsed time since
                    // boot, so wall-clock changes do not move it; for example, 3600 fires one hour
                    // after this call.
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time * 1000L + current_time, pending_intent);
                }
            }
            bResult = true;
            break;
        case GameInstance.UNITY_MESSAGE_GAME_CANCEL_ITEM_ALARM:
            {
                // 아이템 알람을 취소한다.
                String nid = (String)msg.obj;
                Intent intent = new Intent(this, ItemAlarmReceiver.class);
                intent.setAction(ItemAlarmReceiver.ITEM_ALARM_ACTION);
                // Rebuilding the intent with the same class, action and request code matches the
                // scheduled one, because extras are ignored when pending intents are compared;
                // am.cancel then removes the alarm.
                PendingIntent pending_intent = PendingIntent.getBroadcast(this, nid.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // AlarmManager의 알람과 NotificationManager의 이미 전달된 알람을 같이 취소해준다.
                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                am.cancel(pending_intent);
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // Removes a notification already shown only if it was posted with the serial as
                // its tag and the serial's hash as its id.
                nm.cancel(nid, nid.hashCode());
            }
            bResult = true;
            break;
        /*
         * facebook 로그인
         */
        case GameInstance.UNITY_MESSAGE_FACEBOOK_LOGIN:
            // The true flag lets the SDK show its login screen; the result comes back through
            // onActivityResult and is reported to Unity by FacebookStatusCallback.
            Session.openActiveSession(this, true, Arrays.asList(FB_PERMISSIONS), new FacebookStatusCallback());
            bResult = true;
            break;
        /*
         * facebook 로그아웃
         */
        case GameInstance.UNITY_MESSAGE_FACEBOOK_LOGOUT:
            {
                // The stored Facebook data is cleared even when no session is open.
                GameInstance.getSharedInstance().commitFacebook(null, 0L);
                Session openSession = Session.getActiveSession();
                if (openSession != null && openSession.isOpened())
                {
                    openSession.closeAndClearTokenInformation();
                }
            }
            bResult = true;
            break;
        /*
         * twitter 로그인. 저장된 토큰이 유효하면 그대로 전달하고, 아니면 인증을 요청한다.
         */
        case GameInstance.UNITY_MESSAGE_TWITTER_LOGIN:
            {
                String token = GameInstance.getSharedInstance().getTwitterToken();
                String secret = GameInstance.getSharedInstance().getTwitterSecret();
                // The stored values can be empty, since TWITTER_LOGOUT saves empty strings; an
                // invalid session leads to authorize below.
                mTwitterHelper.setOAuthAccessToken(token, secret);
                if (mTwitterHelper.isSessionValid())
                {
                    // The reply is a two-element JSON-style array, so a token "abc" and a secret
                    // "xyz" give ["abc","xyz"], the same format onTwitterComplete sends.
                    UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "getTwitterString", String.format("[\"%s\",\"%s\"]", token, secret));
                }
                else
                {
                    // The outcome arrives in onTwitterComplete, onTwitterError, onTwitterPageError
                    // or onTwitterCancel.
                    mTwitterHelper.authorize(this, TWITTER_CALLBACK_URL, this);
                }
            }
            bResult = true;
            break;
        /*
         * twitter 로그아웃
         */
        case GameInstance.UNITY_MESSAGE_TWITTER_LOGOUT:
            GameInstance.getSharedInstance().commitTwitter("", "");
            mTwitterHelper.logout(this);
            bResult = true;
            break;
        case GameInstance.UNITY_MESSAGE_ZENTEFEN_GAMECENTER_SHOW:
            // 게임센터를 팝업시킨다.
            {
            	String url = (String)msg.obj;
                // Reads the device-wide configuration from the system resources, whose locale text
                // looks like "ko_KR".
                Locale locale = Resources.getSystem().getConfiguration().locale;
                Intent intent = new Intent(this, GameCenterActivity.class);
                intent.putExtra("gamecenter_pskey", url);
                intent.putExtra("gamecenter_packagename", GameInstance.getSharedInstance().getPackageName()); // app package name string
                intent.putExtra("gamecenter_clientver", GameInstance.getSharedInstance().getVersionName()); // app version string
                intent.putExtra("gamecenter_facebook", FACEBOOK_APP_ID); // facebook app id string
                intent.putExtra("gamecenter_twitter", new String[] {TWITTER_KEY, TWITTER_SECRET}); // twitter consume key, consumer scret
                intent.putExtra("gamecenter_language", locale.toString());
                // arg1 picks the starting page; closing the game center returns through
                // onActivityResult with the game-center request code.
                intent.putExtra("gamecenter_initpage", msg.arg1);
                startActivityForResult(intent, GameInstance.ACTIVITY_GAMECENTER_REQUEST_CODE);
            }
            bResult = true;
            break;
        /*
         * 인앱 결제를 위한 작업.
         * 여기서는 비용 결제에 필요한 정보를 묶어서 결제창만 띄워준다.
         */
        case GameInstance.UNITY_MESSAGE_PURCHASE_2_MEASY:
            // Null or empty parameters open nothing; all three purchase paths share one request
            // code, so their results are handled the same way.
            bResult = true;
            String measy_params = (String)msg.obj;
            if(measy_params != null && measy_params.length() > 0)
            {
                Intent intent = new Intent(this, PurchaseActivity.class);
                // 서비스 세션
                intent.putExtra(PurchaseActivity.TANK_PURCHASE_MEASY_PARAM, measy_params);
                // 결제 팝업을 띄워준다.(결재 성공시 콜백'OnPurchaseSuccessfully'을 받음)
                startActivityForResult(intent, GameInstance.ACTIVITY_PURCHASE_REQUEST_CODE);
            }
             break;

        case GameInstance.UNITY_MESSAGE_PURCHASE_2_WEB:
            // 주어진 url로 결제 팝업을 띄운다.
            bResult = true;
            String url = (String)msg.obj;
            if(url != null && url.length() > 0)
            {
                Intent intent = new Intent(this, PurchaseActivity.class);
                // BodyRequest Url
                intent.putExtra(PurchaseActivity.TANK_PURCHASE_URL, url);
                // 결제 팝업을 띄워준다.(결재 성공시 콜백'OnPurchaseSuccessfully'을 받음)
                startActivityForResult(intent, GameInstance.ACTIVITY_PURCHASE_REQUEST_CODE);
            }
            break;
        /*
         * 웹페이지를 팝업으로 띄워 화면에 표시한다.
         */
        case GameInstance.UNITY_MESSAGE_WEBVIEW_REFRESH:
            // 웹뷰 관련 창을 처리한다.
            // 이 메시지 처리에 대한 요청은 다음과 같이 온다.
            // arg1 : 웹주소를 로드할 것인지 컨텐츠를 로드할 것인지에 대한 의미를 담는다.
            //        0은 웹주소, 1은 컨텐츠이다.
            // obj : 웹주소 또는 컨텐츠를 담는다.
            bResult = true;
            // Any arg1 other than 0 or 1 shows nothing but still counts as handled.
            switch (msg.arg1)
            {
            case 0: // 웹주소문자열
                mWebDialog.showWithUrl((String)msg.obj);
                break;
            case 1: // 컨텐츠
                mWebDialog.showWithContent((String)msg.obj);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        return bResult;
    }

    /*========================================================================
     * collection of private sub class
     *========================================================================*/
    // facebook과의 대화중 요청할 callback method.
    private static class FacebookStatusCallback implements Session.StatusCallback
    {
        /**
         * Static, so it holds no reference to the activity. Open states send the access token,
         * closed states send an empty string, and other states send nothing.
         */
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            switch (state)
            {
            case OPENED:
            case CREATED_TOKEN_LOADED:
            case OPENED_TOKEN_UPDATED:
                UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "getFBString", session.getAccessToken());
                break;
            case CLOSED_LOGIN_FAILED:
            case CLOSED:
                UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "getFBString", "");
                break;
            default:
                break;
            }
        }
    }

    // Twitter callback을 받기위한 callback method.
    @Override
    public void onTwitterComplete(Bundle values)
    {
        // The pair is saved before it is sent, so the next TWITTER_LOGIN finds it and can reply
        // without asking for authorization again.
        String key = values.getString(ZenteFenTwitterHelper.ACCESSTOKEN_TOKEN);
        String secret = values.getString(ZenteFenTwitterHelper.ACCESSTOKEN_SECRET);
        GameInstance.getSharedInstance().commitTwitter(key, secret);
        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "getTwitterString", String.format("[\"%s\",\"%s\"]", key, secret));
    }

    @Override
    public void onTwitterError()
    {
        // Every failure callback sends an empty string to the same Unity method that receives the
        // token pair on success.
        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "getTwitterString", "");
    }

    @Override
    public void onTwitterPageError()
    {
        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "getTwitterString", "");
    }

    @Override
    public void onTwitterCancel()
    {
        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "getTwitterString", "");
    }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Each choice is saved with commit before the method returns, under the same keys the
		// rating case in handleMessage reads.
		SharedPreferences sp = GameInstance.getSharedInstance().getSharedPreferences();

        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
            // 게임 평가를 선택한 경우
            sp.edit().putBoolean(String.format("Rate%s", GameInstance.getSharedInstance().getVersionName()), true).commit();
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format("market://details?id=%s", GameInstance.getSharedInstance().getPackageName()))));
            break;

        case DialogInterface.BUTTON_NEUTRAL:
            // 나중에 평가하기를 선택한 경우
            sp.edit().putLong("RateReminderRequestDate", System.currentTimeMillis()).commit();
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            // 평가 거절을 선택한 경우
            sp.edit().putBoolean("DeclinedToRate", true).commit();
            break;

        default:
            break;
        }
	}
	
	@Override
	public void onImageLoaded()
	{
	    // Lets Unity know it can now ask for the banner to be shown.
	    UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "OnBigBannerPrepared", "");
	}

    @Override
    public void onDismiss(boolean isBannerClicked, String serial, int clickType, String clickUrl)
    {
        if (isBannerClicked)
        {
            // Nothing is sent when the banner closes without a click. Click type 7 opens clickUrl
            // in an external viewer; any other type goes to Unity as JSON, for example
            // {"click_type":3,"serial":"s1"}.
            if (7 == clickType)
            {
                // 배너의 url을 외부 브라우저로 연다.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                startActivity(intent);
            }
            else
            {
                try
                {
                    JSONObject obj = new JSONObject();
                    obj.put("click_type", clickType);
                    obj.put("serial", serial);
                    UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "OnBigBannerClicked", obj.toString());
                }
                catch (JSONException e)
                {
                }
            }
        }
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {

    }

    @Override
    public void onPageFinished(WebView view, String url)
    {

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning false lets the WebView load every URL itself; the other web callbacks do
        // nothing.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // set() leaves the time of day at the current time, so the reported value includes it;
        // dividing by 1000 drops the milliseconds to give whole seconds.
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);

        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_RECEIVER_SOCKET, "getDatePickerString", Long.toString(c.getTimeInMillis() / 1000));
    }

    /*
     * Google Play Service의 광고 ID를 가져와 MobileAppTracker에 설정하는 Runnable
     */
    private static class SetGoogleAdvertisingIdRunnable implements Runnable {

        /**
         * The application context is kept, so the background thread holds no reference to the
         * activity.
         */
        private Context mAppContext;

        public SetGoogleAdvertisingIdRunnable(Context context) {
            mAppContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            try {
                // getAdvertisingIdInfo blocks and must not run on the main thread, which is why
                // onCreate starts this on its own thread; any exception is swallowed, and the id
                // is then not set.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppContext);
                MobileAppTracker.getInstance().setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
            } catch (Exception e) {
            }
        }
    }
}
