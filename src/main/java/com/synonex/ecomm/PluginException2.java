/*
 * Adds nothing to PluginException; both constructors pass straight through.
 */
package com.synonex.ecomm;

public class PluginException2
extends PluginException
{
	public PluginException2()
	{
		super();
	}
	
	public PluginException2( String message )
	{
		super( message );
	}
}
