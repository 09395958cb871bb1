/*
 * A PluginException subtype that adds no state and only passes an optional message up.
 */
package com.synonex.ecomm;

public class GatewayException
	extends PluginException
{
	public GatewayException() {
	}

	public GatewayException(String msg) {
		super(msg);
	}

}
