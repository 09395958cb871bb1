/*
 * Checked exception whose message the gateways return unchanged as the response error text.
 */
package com.synonex.ecomm;

public class PluginException extends Exception {
	public PluginException() {
		super();
	}
	
	public PluginException(String msg) {
		super(msg);
	}
}
