package com.synonex.ecomm;

/**
* Transaction codes specifying the type of transaction to process.
*/
public interface TransactionCodes
{
	/**
	 * Two-letter codes that select the transaction type. Interface constants are implicitly
	 * public, static and final.
	 */
	final String checkCode = "CK";				// eCheck transaction code.
	final String authSaleCode = "AS";			// Credit Card charge transaction code.
	final String eSelectCode = "ES";			// eSelect transaction code.
	final String eVerifyCode = "EV";			// eVerify transaction code.
	final String authVoidCode = "AV";			// void credit card charge code.
	final String debitSaleCode = "DS";			// new debit card charge
	final String creditCode = "CR";				// credit transaction for debit cards
	final String debitVoidCode = "DV";			// void debit transaction code
	final String debitDeferredCode = "DD";		// deferred debit charge code
	final String debitCreditCode = "DC";		// debit credit charge code

	/**
	 * Three-letter codes, kept apart from the two-letter transaction codes above.
	 */
	final String webCode = "WEB";
	final String prepaidDebitCode = "PPD";
	final String telephoneCode = "TEL";
}
