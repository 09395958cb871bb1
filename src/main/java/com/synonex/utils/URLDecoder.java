package com.synonex.utils;

/**
 * Form (x-www-form-urlencoded) decoding: %XX escapes and '+' for a space.
 */
public class URLDecoder {

  public static String decode(String s) {
    return com.synonex.regex.UrlCodec.decode(s);
  }
}
