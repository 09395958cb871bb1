/*
 * A PluginException subtype that adds no state and only passes an optional message up.
 */
package com.synonex.ecomm;

public class PaymentException
	extends PluginException
{
	public PaymentException() {
	}

	public PaymentException(String message) {
		super(message);
	}

}
