package com.synonex.fm;

/**
 * Thrown by the progress dialog when the user cancels it.
 */
public class UserCanceledException extends Exception {

  public UserCanceledException(String msg) {
    super(msg);
  }
}
