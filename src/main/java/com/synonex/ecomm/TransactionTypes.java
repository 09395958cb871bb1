/*
 * Names the credit card transaction types as fixed strings; implementing classes can use them
 * unqualified because interface fields are implicitly static and final.
 */
package com.synonex.ecomm;

public interface TransactionTypes
{
	// KNOWN TRANSACTION TYPES
	public static final String TYPE_CHARGE = "CreditCardCharge";
	public static final String TYPE_SETTLE = "CreditCardSettle";
	public static final String TYPE_AUTHORIZE = "CreditCardAuthorize";
	public static final String TYPE_CREDIT = "CreditCardCredit";
	public static final String TYPE_REFUND = "CreditCardRefund";
	public static final String TYPE_VOICE_AUTHORIZE = "CreditCardVoiceAuthorize";
}
