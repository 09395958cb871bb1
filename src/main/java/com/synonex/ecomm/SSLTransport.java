/*
 * Static helpers for SSL setup: a static block keeps a Class reference only when getVmVersion
 * reports 1.2 or above, getVmVersion reads java.vm.version, and getJsseCertsStoreFile finds the CA
 * certificates file in the preferences directory.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.File;

public class SSLTransport
{
    static final String Version = "0.1" ;
    static final String MyClassName = "SSLTransport" ;
    static final boolean UseStaticInitializer = false ;
    static boolean Initialized = false ;
    
	static final String CACertsFileName = "jssecacerts";

	private static Class SSLEnablerClass = null;
	static {
		try {
		// Don't bother trying this for Java prior to JDK1.2
		if ( getVmVersion() >= 1.2 ) {
			SSLEnablerClass = Class.forName("com.synonex.ecomm.SSLTransport") ;
		}
		} catch ( ClassNotFoundException notFoundEx ) {
			// there is really nothing to do here
		} catch ( Exception e ) {
		}
	}
	
    static void initialize()
    {
  	}
	
    public SSLTransport()
    {
        initialize() ;
    }

	/**
	 * Returns null when there is no preferences directory, when the file does not exist, or after
	 * printing an exception.
	 */
	static File getJsseCertsStoreFile() {
		try {
			File keystoreDir = FMPluginBroker.getPreferencesDir();
			if ( keystoreDir == null ) return null;

			File storeFile = new File(keystoreDir, CACertsFileName);
			if ( storeFile.exists() ) return storeFile;
		} catch ( Exception e ) {
			e.printStackTrace() ;
		}

		return null;
	}
	
    public String toString()
    {
        return MyClassName;
    }

    public static double getVmVersion()
    {
		// Takes the first three characters and rounds to one decimal, so "1.2.2" gives "1.2" and
		// 1.2; a shorter or non-numeric value throws, which the static block catches.
		String verstr = System.getProperty("java.vm.version");
		// round to nearest tenth
		return java.lang.Math.round(new java.lang.Float(verstr.substring(0,3)).floatValue() * 10.0) / 10.0;
	}
	
	
}
