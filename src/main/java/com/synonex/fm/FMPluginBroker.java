package com.synonex.fm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * What the plug-ins share of their host: the debug switch, the preferences folder
 * ("FileMaker Java Extensions") and the properties files kept in it.
 */
public class FMPluginBroker {

  /** Global debug switch; debug() prints only while it is on **/
  public static boolean _debug = false;

  /** Property naming the preferences folder; by default "FileMaker Java Extensions" in the home folder **/
  public static final String prefsDirProperty = "fm.prefsDir";

  public static void debug(Object src, String msg) {
    if (_debug)
      System.err.println("[" + src + "] " + msg);
  }

  /** The folder that holds the plug-ins' key, properties, certificates and merchant files **/
  public static File getPreferencesDir() {
    String dir = System.getProperty(prefsDirProperty);
    if (dir == null)
      return new File(System.getProperty("user.home"), "FileMaker Java Extensions");
    return new File(dir);
  }

  /** Loads the named properties file from the preferences folder; null when it can't be read **/
  public static Properties JCGetProperties(String file) {
    try (InputStream in = new FileInputStream(new File(getPreferencesDir(), file))) {
      Properties p = new Properties();
      p.load(in);
      return p;
    } catch (Exception e) {
      debug("FMPluginBroker", "No properties " + file + ": " + e);
      return null;
    }
  }
}
