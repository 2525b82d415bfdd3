package com.zentefen.unity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 with a selectable alphabet: setMapType(true) picks the URL-safe one ('-' and '_'),
 * false the standard one ('+' and '/'). Both pad with '='.
 */
public class Base64Coder
{
  private static boolean sUrlSafe = false;

  public static void setMapType(boolean urlSafe)
  {
    sUrlSafe = urlSafe;
  }

  public static String encodeString(String s)
  {
    return new String(encode(s.getBytes(StandardCharsets.UTF_8)));
  }

  public static String decodeString(String s)
  {
    return new String(decode(s), StandardCharsets.UTF_8);
  }

  public static char[] encode(byte[] in)
  {
    Base64.Encoder encoder = sUrlSafe ? Base64.getUrlEncoder() : Base64.getEncoder();
    return encoder.encodeToString(in).toCharArray();
  }

  public static byte[] decode(String s)
  {
    Base64.Decoder decoder = sUrlSafe ? Base64.getUrlDecoder() : Base64.getDecoder();
    return decoder.decode(s.trim());
  }
}
