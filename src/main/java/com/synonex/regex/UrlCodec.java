package com.synonex.regex;

/**
 * Form (x-www-form-urlencoded) decoding: %XX escapes and '+' for a space.
 */
public class UrlCodec {

  public static String decode(String s) {
    return java.net.URLDecoder.decode(s, java.nio.charset.StandardCharsets.ISO_8859_1);
  }
}
