/*
 * Looks up com.synonex.ecomm.SSLTransport by name once, in a static initializer, when the VM
 * version reads as 1.2 or later. If the lookup fails, the stored class stays null. It also locates
 * an optional "jssecacerts" file in the plugin preferences directory.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.File;

public class SSLTransport2
{
   static final String versionNumber = "0.1";
   static final String className = "SSLTransport";
   static final boolean debugEnabled = false;
   static boolean initialized = false;
   static final String certFileName = "jssecacerts";
   private static Class transportClass = null;

   static
   {
      try
      {
         // A lookup failure, or a version string that does not parse, is swallowed and leaves
         // transportClass null.
         if (getJavaVersion() >= 1.2d)
           transportClass = Class.forName("com.synonex.ecomm.SSLTransport");
      }
      catch(ClassNotFoundException e)
      {
      }
      catch(Exception e)
      {
      }
   }

   static void initialize()
   {
   }

   public SSLTransport2()
   {
      initialize();
   }

   /**
    * Returns null when there is no preferences directory, when the file is absent, or after
    * printing an exception.
    */
   static File getCertFile()
   {
      try
      {
         File preferencesDir = FMPluginBroker.getPreferencesDir();
         if(preferencesDir == null)
            return null;
            
         File file = new File(preferencesDir, certFileName);
         if(file.exists())
           return file;
      }
      catch(Exception exception)
      {
         exception.printStackTrace();
      }
      
      return null;
   }

   public String toString()
   {
      return className;
   }

   public static double getJavaVersion()
   {
      String version = System.getProperty("java.vm.version");
      // Keeps the first three characters and rounds to one decimal: "1.4.2_05" gives "1.4", and
      // 1.4f*10 rounds to 14, giving 1.4.
      return Math.round((new Float(version.substring(0, 3))).floatValue() * 10.0D) / 10d;
   }
}
