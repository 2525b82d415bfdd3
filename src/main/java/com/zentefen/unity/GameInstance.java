/*
 * Keeps one process-wide object that connects the Android side of the game to the Unity player and
 * holds state loaded from a preferences file named after the package. initialize must run first
 * with a non-null context: it stores the application context, reads screen flags, version and
 * installed packages, and loads the device UUID, login blob, social tokens and sound flags in
 * getPlayerInfo, then starts two threads that send device details in HTTP GET requests. Purchase
 * and login data are AES-encrypted with a key derived from the stored device UUID, so encryption
 * only works once getPlayerInfo has run. Messages sent through postMessage are passed to the
 * callback set by setHandlerCallback. Photo uploads go out as a multipart POST, and analytics
 * events go to Flurry.
 */
package com.zentefen.unity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.zentefen.ToolBox.GameRandom;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Implements Handler.Callback so that the single mHandler below passes each message it dispatches
 * to handleMessage.
 */
@SuppressLint("DefaultLocale")
public class GameInstance implements Handler.Callback
{
  /**
   * This is the shared-preferences key that getPlayerInfo reads into enc.
   */
  public static final String REFERRAL_URL = "InstallReferral";
  /**
   * Activity Request Code
   */
  public static final int ACTIVITY_PURCHASE_REQUEST_CODE = 0x40404040;
  public static final int ACTIVITY_FACEBOOK_REQUEST_CODE = 0x0FACEBC0;
  public static final int ACTIVITY_GAMECENTER_REQUEST_CODE = 0x01010101;
  public static final int ACTIVITY_ACHIEVEMENT_REQUEST_CODE = 0x30303030;
  public static final int ACTIVITY_OPTION_REQUEST_CODE = 0x50505050;
  public static final int ACTIVITY_REGISTER_REQUEST_CODE = 0x20202020;
  public static final int ACTIVITY_ALBUM_REQUEST_CODE = 0x0A1BA1B0;
  public static final int ACTIVITY_CAMERA_REQUEST_CODE = 0x0CACACA0;
  /**
   * Unity Message
   */
  public static final int UNITY_MESSAGE_LAUNCH_APP = 0x30000000;
  /**
   * These codes are meant as Message.what values for postMessage; this class does not branch on
   * them and hands every message unchanged to the registered callback.
   */
  public static final int UNITY_MESSAGE_PURCHASE_START = 0x20000000;
  public static final int UNITY_MESSAGE_GAME_SHOW_DIALOG = 0x00000000;
  public static final int UNITY_MESSAGE_GAME_SHOW_RATING_DIALOG = 0x00000001;
  public static final int UNITY_MESSAGE_GAME_SHOW_PHOTOUPLOAD_MENU = 0x00000002;
  public static final int UNITY_MESSAGE_GAME_SHOW_EXITGAME_DIALOG = 0x00000003;
  public static final int UNITY_MESSAGE_GAME_SHOW_DATE_DIALOG = 0x00000004;
  public static final int UNITY_MESSAGE_GAME_SHOW_LOGOUT_DIALOG = 0x00000005;
  public static final int UNITY_MESSAGE_FACEBOOK_LOGIN = 0x10000000;
  public static final int UNITY_MESSAGE_FACEBOOK_LOGOUT = 0x10000001;
  public static final int UNITY_MESSAGE_YAHOO_LOGIN = 0x10000010;
  public static final int UNITY_MESSAGE_TWITTER_LOGIN = 0x10000020;
  public static final int UNITY_MESSAGE_TWITTER_LOGOUT = 0x10000021;
  public static final int UNITY_MESSAGE_TWITTER_AUTH = 0x10000022;
  public static final int UNITY_MESSAGE_TAPJOY_QUICKPLAY = 0x50000000;
  public static final int UNITY_MESSAGE_WEBVIEW_REFRESH = 0x01000000;
  public static final int UNITY_MESSAGE_WEBVIEW_SET_VISIBILITY = 0x01000001;
  public static final int UNITY_MESSAGE_WEBVIEW_SET_MARGINS = 0x01000002;
  public static final int UNITY_MESSAGE_WEBVIEW_SET_FRAMES = 0x01000003;
  public static final int UNITY_MESSAGE_PURCHASE_2_WEB = 0x60000002;
  public static final int UNITY_MESSAGE_PURCHASE_2_MEASY = 0x60000001;
  public static final int UNITY_MESSAGE_ZENTEFEN_GAMECENTER_SHOW = 0x40000000;
  public static final int UNITY_MESSAGE_GAME_SHOW_SERVICE = 0x106;
  public static final int UNITY_MESSAGE_GAME_EXITGAME_CONFIRM = 0x103;
  public static final int UNITY_MESSAGE_GAME_LOGOUT_CONFIRM = 0x105;
  public static final int UNITY_MESSAGE_GAME_SHOW_BIGBANNER = 0x107;
  public static final int UNITY_MESSAGE_GAME_SETUP_BIGBANNER = 0x108;
  public static final int UNITY_MESSAGE_GAME_SHOW_ANNOUNCE = 0x109;
  public static final int UNITY_MESSAGE_GAME_SETUP_ANNOUNCE = 0x10a;
  public static final int UNITY_MESSAGE_GAME_SET_ITEM_ALARM = 0x10b;
  public static final int UNITY_MESSAGE_GAME_CANCEL_ITEM_ALARM = 0x10c;
  public static final int UNITY_MESSAGE_TALKINGDATA_TRACKING = 0x50000001;
  /**
   * Unity Message Object Name
   */
  public static final String UNITY_FACEBOOK_OBJECT_NAME = "UI";
  /**
   * All four object names are the same string, so UnitySendMessage calls made with any of them
   * reach one Unity object.
   */
  public static final String UNITY_YAHOO_OBJECT_NAME = "UI";
  public static final String UNITY_BILLING_OBJECT_NAME = "UI";
  public static final String UNITY_MAIN_OBJECT_NAME = "UI";
  /**
   * Device Information
   */
  public static final String DEVICE_STRING = "Android";
  /**
   * Built once when the class loads, for example manufacturer "M", model "X1" and release "9" give
   * "M X1 9"; callers URL-encode it before putting it in a query string.
   */
  public static final String DEVICE_INFO = String.format("%s %s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
  /**
   * Game Preference Key
   */
  public static final String SP_KEY_MUSIC = "music";
  public static final String SP_KEY_EFFECT = "effect";
  public static final String SP_KEY_VOICE = "voice";
  public static final String SP_KEY_PURCHASE = "p";
  /**
   * The value stored under this key is the Base64Coder encoding of a UUID string; getPlayerInfo
   * replaces it when it is missing or does not parse.
   */
  private static final String SP_KEY_UUID = "u";
  /**
   * The value under this key decrypts to deviceUUIDBase64 followed by the account and then the
   * password, separated by a tab; it is reset to empty whenever the UUID is regenerated or the
   * value fails to decrypt or match.
   */
  private static final String SP_KEY_CIPHER = "c";
  private static final String SP_KEY_HTML = "h";
  private static final String SP_KEY_FACEBOOK_TOKEN = "facebookToken";
  private static final String SP_KEY_FACEBOOK_EXPIRE = "facebookExpire";
  public static final String SP_KEY_TWITTER_TOKEN = "tatt";
  public static final String SP_KEY_TWITTER_SECRET = "tats";
  private static final String SP_KEY_REMEMBER = "r";
  private static final String TAG = "GameInstance";
  /**
   * Receives every message; while it is null, handleMessage puts messages back in the queue.
   */
  private Handler.Callback mHandlerCallback = null;
  /**
   * Stays null until setAppContext receives a non-null context, and getSharedPreferences and the
   * static device helpers dereference it.
   */
  private Context mAppContext = null;
  private String mPackageName = null;
  private String mVersionName = null;
  /**
   * Push notification
   */
  private String mNotificationId = "";
  /**
   * Promotion
   */
  private String enc = null; //推廣碼

  /**
   * Facebook
   */
  private String facebookToken;
  private long facebookExpireTime;
  private Facebook mFacebook = new Facebook("");
  /**
   * Twitter
   */
  private String twitterToken;
  private String twitterSecret;
  /**
   * Flag
   */
  private boolean mIsTablet;
  private int mScreenSize;
  /**
   * new Handler(this) binds to the looper of the thread that first triggers creation of the
   * singleton, so that first call has to come from a thread that has a looper.
   */
  private Handler mHandler = new Handler(this);
  /**
   * Used as a set of installed package names, with each key equal to its value, filled once in
   * setAppContext; Hashtable throws NullPointerException on a null key passed to containsKey.
   */
  private Hashtable<String, String> mAppTable = new Hashtable<String, String>();
  /**
   * Base64Coder form of the device UUID as stored under key u; it is hashed to build the AES key
   * and must also appear as the prefix of the decrypted login blob.
   */
  private String deviceUUIDBase64;
  /**
   * Filled from the decrypted login blob, from the text after the UUID prefix, kept exactly as
   * stored.
   */
  private String accountBase64;
  private String passwordBase64;
  private boolean isMusicEnabled;
  private boolean isEffectEnabled;
  private boolean isVoiceEnabled;
  private boolean isRememberPassword;
  /**
   * Server addresses
   */
  private static final String PREGET_URL = "http://www.device-stats.example/main/pregetdevice.php?uuid=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&androidID=%s&enc=%s&rand=%d&ram=%d&isGooglePlay=%d";
  private static final String PREGET_ADID_URL = "http://www.device-stats.example/main/preget_adID.php?uuid=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&AD_ID=%s&rand=%d";
  private static final String PHOTO_UPLOAD_URL = "http://www.photo-portal.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d";
  /**
   * Singleton holder
   */
  private static class InstanceHolder
  {
    /**
     * Built on first access to InstanceHolder, and the JVM's class initialization makes that
     * happen only once even when several threads race.
     */
    private static final GameInstance SharedInstance = new GameInstance();
  }

  public static GameInstance getSharedInstance()
  {
    return InstanceHolder.SharedInstance;
  }

  /**
   * Log function interface
   */
  public static void Log(int priority, String message)
  {
    // With DEBUG_LOG false nothing is printed, but callers still build their message strings
    // before calling.
    if (DEBUG_LOG)
    {
      Log.println(priority, TAG, message);
    }
  }

  public static final boolean DEBUG_LOG = false;

  /**
   * Can be called from any thread, because obtainMessage targets mHandler and handleMessage then
   * runs later on that handler's looper thread.
   */
  public static void postMessage(int what, int arg1, int arg2, Object obj)
  {
    getSharedInstance().mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
  }

  /**
   * private constructor (Singleton)
   */
  private GameInstance()
  {
  }

  /**
   * public initialization
   */
  public void initialize(Context context)
  {
    // Has to come before the threads start, because both read state that setAppContext and
    // getPlayerInfo load here.
    setAppContext(context);

    //上傳Android的硬體資訊
    new Thread(new PreGetDeviceRunnable()).start();
    // The UUID and enc are captured now on this thread, while PreGetDeviceRunnable reads its
    // values later; with a null context the PreGetAdIdRunnable constructor throws.
    new Thread(new PreGetAdIdRunnable(context, getDeviceUUID(), URLEncoder.encode(DEVICE_INFO), getEnc())).start();
  }

  public void readNotificationId(Intent intent)
  {
    if (intent != null)
    {
      //從push來源開啟
      Bundle b = intent.getExtras();
      // With no intent or no extras the previous id is kept; with extras that lack the key,
      // getString returns null and the id becomes null rather than empty.
      if (b != null)
      {
        mNotificationId = b.getString("GCM_NOTIFY_ID");
      }
    }
  }

  public void setHandlerCallback(Handler.Callback callback)
  {
    mHandlerCallback = callback;
  }

  public String getPackageName()
  {
    return mPackageName;
  }

  public String getVersionName()
  {
    return mVersionName;
  }

  public String getFacebookToken()
  {
    return facebookToken;
  }

  public long getFacebookExpireTime()
  {
    return facebookExpireTime;
  }

  public String getTwitterToken()
  {
    return twitterToken;
  }

  public String getTwitterSecret()
  {
    return twitterSecret;
  }

  public final Facebook getFacebook()
  {
    return mFacebook;
  }

  public boolean getIsTablet()
  {
    return mIsTablet;
  }

  public int getScreenSize()
  {
    return mScreenSize;
  }

  public String getNotificationId()
  {
    return mNotificationId;
  }

  public void clearNotificationId()
  {
    mNotificationId = "";
  }

  /**
   * Returns "" in place of null, because String.format would otherwise put the text "null" into
   * the request URLs.
   */
  public String getEnc()
  {
    if (enc == null)
    {
      return "";
    }
    return enc;
  }

  /**
   * Updates the fields first, then saves both values in one synchronous commit that getPlayerInfo
   * reads back on the next start.
   */
  public void commitFacebook(String token, long expireTime)
  {
    facebookToken = token;
    facebookExpireTime = expireTime;
    getSharedPreferences().edit().putString(SP_KEY_FACEBOOK_TOKEN, facebookToken).putLong(SP_KEY_FACEBOOK_EXPIRE, facebookExpireTime).commit();
  }

  public void commitTwitter(String token, String secret)
  {
    twitterToken = token;
    twitterSecret = secret;
    getSharedPreferences().edit().putString(SP_KEY_TWITTER_TOKEN, twitterToken).putString(SP_KEY_TWITTER_SECRET, twitterSecret).commit();
  }

  /**
   * private initialization set application context
   */
  private void setAppContext(Context context)
  {
    if (context != null)
    {
      mAppContext = context.getApplicationContext();
      if (mAppContext != null)
      {
        mIsTablet = mAppContext.getResources().getBoolean(R.bool.zentefen_constant_is_tablet);
        mScreenSize = mAppContext.getResources().getInteger(R.integer.zentefen_constant_device_screen_size);
        mPackageName = mAppContext.getPackageName();
        try
        {
          PackageInfo pInfo = mAppContext.getPackageManager().getPackageInfo(mPackageName, 0);
          // If the lookup fails, mVersionName stays null; there is no default here, unlike the
          // "1.0" that PreGetAdIdRunnable uses.
          mVersionName = pInfo.versionName;
        }
        catch (NameNotFoundException e)
        {
        }
        // A snapshot taken at initialization, so getIsAppInstalled does not see packages installed
        // or removed after this point.
        List<ApplicationInfo> packages = mAppContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        String packageName;

        for (ApplicationInfo pInfo : packages)
        {
          packageName = pInfo.packageName;
          mAppTable.put(packageName, packageName);
        }
      }
      // Runs for any non-null context and loads the UUID, login blob, tokens and sound flags
      // through getSharedPreferences.
      getPlayerInfo();
    }
  }

  public SharedPreferences getSharedPreferences()
  {
    // Needs mAppContext and mPackageName, which are set only in setAppContext.
    return mAppContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
  }

  public String getGCMRegistrationId()
  {
    return GCMRegistrar.getRegistrationId(mAppContext);
  }

  public Handler getHandler()
  {
    return mHandler;
  }

  /**
   * Holds this object's lock while switching Base64Coder's static map type to true and back to
   * false, like the other synchronized methods here that switch it; returns "" before
   * getPlayerInfo has set deviceUUIDBase64.
   */
  public synchronized String getDeviceUUID()
  {
    String uuid = "";
    if (deviceUUIDBase64 != null)
    {
      Base64Coder.setMapType(true);
      uuid = Base64Coder.decodeString(deviceUUIDBase64);
      Base64Coder.setMapType(false);
    }
    return uuid;
  }

  public boolean getIsAppInstalled(String packageName)
  {
    return mAppTable.containsKey(packageName);
  }

  /**
   * Builds the key by hashing the bytes of deviceUUIDBase64 with SHA-1, seeding a SHA1PRNG from
   * the "Crypto" provider with that digest, and letting KeyGenerator draw an AES key from it;
   * decryptString repeats these steps to rebuild the same key. The input is Base64Coder-encoded
   * before encryption and the ciphertext is encoded again. Returns null when no UUID is loaded,
   * and getInstance throws NoSuchProviderException where the "Crypto" provider is absent.
   */
  private String encryptString(String string) throws Exception
  {
    String base64String = null;
    if (deviceUUIDBase64 != null && deviceUUIDBase64.length() != 0)
    {
      byte[] rawKey = deviceUUIDBase64.getBytes();
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(rawKey);
      rawKey = md.digest();
      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
      KeyGenerator kg = KeyGenerator.getInstance("AES");

      sr.setSeed(rawKey);
      kg.init(sr);

      SecretKey skey = kg.generateKey();
      Cipher cipher = Cipher.getInstance("AES");
      byte[] encryptedData;

      cipher.init(Cipher.ENCRYPT_MODE, skey);

      encryptedData = cipher.doFinal(Base64Coder.encodeString(string).getBytes());

      base64String = new String(Base64Coder.encode(encryptedData));
    }
    return base64String;
  }

  /**
   * Reverses encryptString: Base64Coder-decode, AES-decrypt, then Base64Coder-decode the
   * plaintext; a wrong key or damaged input shows up as an exception from doFinal, which every
   * caller here catches.
   */
  private String decryptString(String string) throws Exception
  {
    String originalString = null;

    if (deviceUUIDBase64 != null && deviceUUIDBase64.length() != 0)
    {
      byte[] rawKey = deviceUUIDBase64.getBytes();
      MessageDigest md = MessageDigest.getInstance("SHA-1");

      md.update(rawKey);

      rawKey = md.digest();

      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
      KeyGenerator kg = KeyGenerator.getInstance("AES");

      sr.setSeed(rawKey);
      kg.init(sr);

      SecretKey skey = kg.generateKey();
      Cipher cipher = Cipher.getInstance("AES");
      byte[] decryptedData;

      cipher.init(Cipher.DECRYPT_MODE, skey);
      decryptedData = Base64Coder.decode(string);
      decryptedData = cipher.doFinal(decryptedData);

      originalString = Base64Coder.decodeString(new String(decryptedData));
    }
    return originalString;
  }

  /**
   * Undoes the two layers of encoding applied on save: savePurchaseData turns "abc" into E1,
   * encryptString encodes E1 into E2 and encrypts it, decryptString here gives back E1, and the
   * decode below turns it back into "abc". Any exception on the way gives null.
   */
  public synchronized String loadPurchaseData()
  {
    SharedPreferences sp = getSharedPreferences();
    String base64String = sp.getString(SP_KEY_PURCHASE, null);
    String string = null;

    try
    {
      Base64Coder.setMapType(true);

      string = decryptString(base64String);
      if (string != null)
      {
        string = Base64Coder.decodeString(string);
      }
    }
    catch (Exception e)
    {
      string = null;
    }
    finally
    {
      // Restores the map type even when decryption throws, so later Base64Coder users see the
      // default.
      Base64Coder.setMapType(false);
    }
    Log(Log.DEBUG, String.format("loadPurchaseData : %s", string));
    return string;
  }

  public synchronized void savePurchaseData(String string)
  {
    SharedPreferences sp = getSharedPreferences();
    String base64String;

    // Null or empty input is stored as an empty string without being encrypted.
    if (string == null || string.length() == 0)
    {
      sp.edit().putString(SP_KEY_PURCHASE, "").commit();
      return;
    }

    Base64Coder.setMapType(true);
    base64String = Base64Coder.encodeString(string);
    try
    {
      base64String = encryptString(base64String);
    }
    catch (Exception e)
    {
      // When encryption fails, null is written, and SharedPreferences treats putString with null
      // as removing the key.
      base64String = null;
    }
    Base64Coder.setMapType(false);

    sp.edit().putString(SP_KEY_PURCHASE, base64String).commit();
    Log(Log.DEBUG, String.format("savePurchaseData : %s", string));
  }

  /**
   * Takes the first identifier it can get, in order the Wi-Fi MAC, the telephony device ID, then a
   * random UUID, and runs it through UUID.nameUUIDFromBytes, an MD5-based version 3 UUID, so the
   * result is always in UUID form; only the random fallback differs between calls.
   */
  private String getUniqueString()
  {
    WifiManager wm = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);
    TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
    String string;

    string = null;

    if (wm != null)
    {
      string = wm.getConnectionInfo().getMacAddress();
    }
    // Newer systems hide the MAC address behind the same placeholder on every device.
    if (string == null || string.equals("02:00:00:00:00:00"))
    {
      if (tm != null)
      {
        string = tm.getDeviceId();
        if (string == null)
        {
          string = UUID.randomUUID().toString();
        }
      }
      else
      {
        string = UUID.randomUUID().toString();
      }
    }
    // For example, a 17-character MAC string becomes a 36-character string in 8-4-4-4-12 form, and
    // the same input always gives the same output.
    string = UUID.nameUUIDFromBytes(string.getBytes()).toString();
    return string;
  }

  /**
   * A stored UUID that is absent, empty, or does not decode and parse is regenerated, and the
   * cipher blob is wiped with it, since that blob was encrypted under a key derived from the old
   * UUID.
   */
  private synchronized void getPlayerInfo()
  {
    SharedPreferences sp = getSharedPreferences();
    UUID uuid;
    String uuidString = sp.getString(SP_KEY_UUID, null);
    Base64Coder.setMapType(true);
    try
    {
      if (uuidString != null && uuidString.length() != 0)
      {
        String decodeUUID = Base64Coder.decodeString(uuidString);

        uuid = UUID.fromString(decodeUUID);
      }
      else
      {
        throw new Exception();
      }
    }
    catch (Exception e)
    {
      uuidString = Base64Coder.encodeString(getUniqueString());
      sp.edit().putString(SP_KEY_UUID, uuidString).commit();
      sp.edit().putString(SP_KEY_CIPHER, "").commit();
    }
    // From here encryptString and decryptString have a key; the map type stays true while the blob
    // is decrypted below.
    deviceUUIDBase64 = uuidString;
    // Set to true on every load; no stored value is read for it.
    isRememberPassword = true;
    String cipher = sp.getString(SP_KEY_CIPHER, null);
    if (cipher != null && cipher.length() > 0)
    {
      try
      {
        cipher = decryptString(cipher);
        // The decrypted text must start with exactly the current deviceUUIDBase64; a shorter text
        // makes substring throw, and both that and a mismatch end in the catch that clears the
        // blob. Example: prefix + "QQ\tQg" gives account "QQ" and password "Qg"; prefix + "QQ\t"
        // gives only the account, because split drops trailing empty strings.
        String cipherUUID = cipher.substring(0, deviceUUIDBase64.length());
        if (cipherUUID.compareTo(deviceUUIDBase64) != 0)
        {
          throw new Exception();
        }
        String[] list = cipher.substring(deviceUUIDBase64.length()).split("\t");
        if (list != null)
        {
          if (list.length > 0)
          {
            accountBase64 = list[0];
          }
          if (list.length > 1)
          {
            passwordBase64 = list[1];
          }
        }
      }
      catch (Exception e)
      {
        sp.edit().putString(SP_KEY_CIPHER, "").commit();
      }
    }
    // Missing keys give null tokens, an expiry of 0, and sound flags that default to enabled.
    facebookToken = sp.getString(SP_KEY_FACEBOOK_TOKEN, null);
    facebookExpireTime = sp.getLong(SP_KEY_FACEBOOK_EXPIRE, 0);
    twitterToken = sp.getString(SP_KEY_TWITTER_TOKEN, null);
    twitterSecret = sp.getString(SP_KEY_TWITTER_SECRET, null);
    enc = sp.getString(REFERRAL_URL, null);
    isMusicEnabled = sp.getBoolean(SP_KEY_MUSIC, true);
    isEffectEnabled = sp.getBoolean(SP_KEY_EFFECT, true);
    isVoiceEnabled = sp.getBoolean(SP_KEY_VOICE, true);
    Base64Coder.setMapType(false);
  }

  public void startUploadPhotoImage(final ByteArrayOutputStream baos, final String PSKey)
  {
    // Sends both Unity callbacks to UNITY_MAIN_OBJECT_NAME.
    startUploadPhotoImage(baos, PSKey, UNITY_MAIN_OBJECT_NAME);
  }

  /**
   * functionName is used as the Unity object name: it gets startSetUserImage at once, and
   * setUserImage when the upload thread ends, with "" on HTTP 200 and "Error" otherwise.
   */
  public void startUploadPhotoImage(final ByteArrayOutputStream baos, final String PSKey, final String functionName)
  {
    // The bytes are taken from baos now, on the caller's thread, so the upload sends the stream's
    // content as it is at this call.
    final byte[] bitmapByteArray = new byte[baos.toByteArray().length];
    int buffer_size = bitmapByteArray.length;

    System.arraycopy(baos.toByteArray(), 0, bitmapByteArray, 0, buffer_size);

    UnityPlayer.UnitySendMessage(functionName, "startSetUserImage", "");

    new Thread(new Runnable()
    {
      public void run()
      {
        String result = "Error";
        HttpURLConnection conn = null;

        try
        {
          // Each random number is zero-padded to at least seven digits, so 5 becomes "0000005"
          // while numbers of up to ten digits are kept whole, and the boundary length varies
          // between uploads.
          String boundaryString = String.format(Locale.ENGLISH, "%07d%07d%07d%07d", GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE), GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
              GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE), GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE));
          String boundary = String.format("---------------------------%s", boundaryString);
          String contentType = String.format("multipart/form-data; boundary=%s", boundary);
          String url = String.format(PHOTO_UPLOAD_URL, PSKey, GameRandom.getIntRandomZeroTo(1000));
          OutputStream os = null;
          PrintWriter writer = null;
          conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setDoOutput(true);
          conn.setRequestMethod("POST");
          conn.setConnectTimeout(10000);
          conn.setUseCaches(false);
          conn.setRequestProperty("Content-Type", contentType);
          os = conn.getOutputStream();
          // The writer and the raw stream share os, so each header append is flushed before
          // os.write to keep the headers ahead of the image bytes, and the closing boundary is
          // written after them.
          writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
          writer.append(String.format("\r\n--%s\r\n", boundary));
          writer.append("Content-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"\r\n");
          writer.append(String.format("Content-Length: %d\r\n", bitmapByteArray.length));
          writer.append("Content-Type: application/octet-stream\r\n\r\n").flush();
          os.write(bitmapByteArray);
          os.flush();
          writer.append(String.format("\r\n--%s--\r\n", boundary)).flush();
          writer.close();

          int responseCode = conn.getResponseCode();
          // Only exactly 200 counts as success; any other status leaves result as "Error".
          if (responseCode == 200)
          {
            result = "";
          }
        }
        catch (Exception e)
        {

        }
        finally
        {
          if (conn != null) conn.disconnect();
        }

        // Reached on every outcome, after the connection is closed, and sent from this background
        // thread.
        UnityPlayer.UnitySendMessage(functionName, "setUserImage", result);
      }
    }).start();
  }

  /**
   * parameters must be a JSON object string; each value is turned into a string with optString, so
   * {"level":3} becomes level = "3". Invalid or null JSON, or an empty object, logs the event
   * without parameters.
   */
  public void flurryLogEvent(String eventName, String parameters, boolean isTimeditEvent)
  {
    Map<String, String> params = null;
    try
    {
      JSONObject jo = new JSONObject(parameters);
      Iterator<?> keys = jo.keys();
      params = new HashMap<String, String>();

      while (keys.hasNext())
      {
        String currentKey = (String) keys.next();
        String value = jo.optString(currentKey);
        params.put(currentKey, value);
      }
    }
    catch (Exception e)
    {
    }

    if (params == null || params.isEmpty())
    {
      FlurryAgent.logEvent(eventName, isTimeditEvent);
    }
    else
    {
      FlurryAgent.logEvent(eventName, params, isTimeditEvent);
    }
  }

  public void flurryEndTimedEvent(String eventName)
  {
    // Ends an event that was started with isTimeditEvent set to true.
    FlurryAgent.endTimedEvent(eventName);
  }

  @Override
  public boolean handleMessage(Message msg)
  {
    if (mHandlerCallback == null)
    {
      // Not handled yet: a copy waits in the queue, since msg is in use until this dispatch ends.
      Message.obtain(msg).sendToTarget();
      // The copy is sent back to the queue straight away, so a message keeps going round the
      // looper until a callback is registered, and false is returned each time.
      return false;
    }
    return mHandlerCallback.handleMessage(msg);
  }

  /**
   * Reads all its values from the singleton when it runs, so initialize must already have set
   * mAppContext; the response body is never read, and any failure or non-200 status is dropped
   * silently.
   */
  private static class PreGetDeviceRunnable implements Runnable
  {
    public void run()
    {
      HttpURLConnection conn = null;
      try
      {
        String uuid = getSharedInstance().getDeviceUUID();
        String bundleID = getSharedInstance().getPackageName();
        String version = getSharedInstance().getVersionName();
        String deviceInfo = URLEncoder.encode(DEVICE_INFO);
        String enc = getSharedInstance().getEnc();
        String androidID = Secure.getString(getSharedInstance().mAppContext.getContentResolver(), Secure.ANDROID_ID);
        long ram = getAvailableMemorySize();
        int isGooglePlay = isDownloadFromStore();
        // A null Locale means no localization, so the %d values come out as ASCII digits whatever
        // the device locale.
        String url = String.format((Locale) null, PREGET_URL, uuid, bundleID, version, deviceInfo, androidID, enc, GameRandom.getIntRandomZeroTo(10000), ram, isGooglePlay);
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("GET");
        conn.setUseCaches(false);
        conn.connect();
        int retCode = conn.getResponseCode();
        if (retCode == 200)
        {
          Log(Log.DEBUG, "Sending pregetdevice ok");
        }
      }
      catch (Exception e)
      {

      }
      finally
      {
        if (conn != null) conn.disconnect();
      }
    }
  }

  private static long getAvailableMemorySize()
  {
    final MemoryInfo mi = new MemoryInfo();
    ActivityManager am = (ActivityManager) getSharedInstance().mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
    am.getMemoryInfo(mi);
    // Converts bytes to whole megabytes, for example 1,610,612,736 bytes divided by 1,048,576
    // gives 1536.
    return mi.availMem / 1048576L;
  }

  private static int isDownloadFromStore()
  {
    final Context context = getSharedInstance().mAppContext;
    final PackageManager pm = context.getPackageManager();
    // The 1 or 0 returned below fills the isGooglePlay placeholder; it is 1 only when the
    // installer is exactly the Play Store package.
    String installer = pm.getInstallerPackageName(getSharedInstance().getPackageName());

    // installer is null when the app was not installed through a store
    return "com.android.vending".equals(installer) ? 1 : 0;
  }

  /**
   * Gathers its values in the constructor on the calling thread and asks for the advertising ID
   * only in run, because AdvertisingIdClient.getAdvertisingIdInfo throws when called on the main
   * thread.
   */
  private static class PreGetAdIdRunnable implements Runnable
  {
    private Context mAppContext;

    private String mUUId;
    private String mPackageName;
    private String mVersionName;
    private String mDeviceDetail;
    private String mAndroidId;
    private String mEnc;

    public PreGetAdIdRunnable(Context context, String uuid, String device_detail, String enc)
    {
      this.mAppContext = context.getApplicationContext();
      this.mUUId = uuid;
      this.mDeviceDetail = device_detail;
      this.mEnc = enc;
      this.mPackageName = mAppContext.getPackageName();
      try
      {
        PackageInfo pInfo = mAppContext.getPackageManager().getPackageInfo(mPackageName, 0);
        mVersionName = pInfo.versionName;
      }
      catch (NameNotFoundException e)
      {
        // Unlike mVersionName in setAppContext, this falls back to "1.0" when the package lookup
        // fails.
        mVersionName = "1.0";
      }
      this.mAndroidId = Secure.getString(mAppContext.getContentResolver(), Secure.ANDROID_ID);
    }

    public void run()
    {
      try
      {
        AdvertisingIdClient.Info adinfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppContext);
        String adid = adinfo.getId();
        // A request is sent only when a non-empty advertising ID is available; otherwise run ends
        // without any network call.
        if (adid != null && adid.length() > 0)
        {
          // Here enc comes before androidID, the reverse of the order in PREGET_URL, and the
          // placeholders follow PREGET_ADID_URL.
          String url = String.format((Locale) null, PREGET_ADID_URL, mUUId, mPackageName, mVersionName, mDeviceDetail, mEnc, mAndroidId, adid, GameRandom.getIntRandomZeroTo(10000));
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setDoInput(true);
          conn.setDoOutput(true);
          conn.setConnectTimeout(10000);
          conn.setReadTimeout(10000);
          conn.setRequestMethod("GET");
          conn.setUseCaches(false);
          conn.connect();
          int retCode = conn.getResponseCode();
          if (retCode == 200)
          {
            Log(Log.DEBUG, "Sending pregetdevice_adid ok");
          }
          conn.disconnect();
        }
      }
      catch (Exception ignored)
      { }
    }
  }
}
