package com.zentefen.unity;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 with a selectable alphabet: setMapType(true) picks the URL-safe one ('-' and '_'),
 * false the standard one ('+' and '/'). Both pad with '='.
 */
public class Base64Coder
{
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  private static boolean sUrlSafe = false;

  public static void setMapType(boolean urlSafe)
  {
    sUrlSafe = urlSafe;
  }

  public static String encodeString(String s)
  {
    return new String(encode(s.getBytes(UTF_8)));
  }

  public static String decodeString(String s)
  {
    return new String(decode(s), UTF_8);
  }

  public static char[] encode(byte[] in)
  {
    return Base64.encodeToString(in, flags()).toCharArray();
  }

  public static byte[] decode(String s)
  {
    return Base64.decode(s, flags());
  }

  private static int flags()
  {
    return sUrlSafe ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP;
  }
}
