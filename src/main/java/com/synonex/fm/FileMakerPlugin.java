package com.synonex.fm;

import java.util.Vector;

/**
 * Base of a FileMaker Java plug-in. Each public method jcName(String) is the external function
 * PREFIX-Name: FileMaker hands it the function's one text argument and shows what it returns.
 */
public abstract class FileMakerPlugin {

  /**
   * Splits the one FileMaker argument on the separator into a Vector of strings. With trim, each
   * token is trimmed and empty ones are dropped. An empty or null argument gives an empty Vector.
   */
  public Vector parseParameters(String arg, String sep, boolean trim) {
    Vector v = new Vector();
    if (arg == null)
      return v;
    int start = 0, end;
    do {
      end = arg.indexOf(sep, start);
      String token = arg.substring(start, end < 0 ? arg.length() : end);
      if (trim)
        token = token.trim();
      if (!trim || token.length() > 0)
        v.addElement(token);
      start = end + sep.length();
    } while (end >= 0);
    return v;
  }

  public void debug(Object src, String msg) {
    FMPluginBroker.debug(src, msg);
  }

  /** The host's progress dialog; this base only logs its messages **/
  public void OpenProgressDialog(short kind, String msg, String caption) {
    debug(this, caption + ": " + msg);
  }

  /** Throws when the user has canceled the dialog **/
  public void UpdateProgressDialog(String msg, String msg2, long progress) throws UserCanceledException {
    debug(this, msg);
  }

  public void CloseProgressDialog() {
  }

  public abstract String getPluginURL();

  /** Called when the host unloads the plug-in **/
  public abstract void unload();

  public abstract void doShutdown();
}
