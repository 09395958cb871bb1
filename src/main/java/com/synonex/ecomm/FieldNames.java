/*
 * Constants naming the request fields a payment plug-in accepts, shared by the classes that
 * implement this interface. Each value is X_ followed by the constant's name without the FIELD_
 * prefix; for example, FIELD_AMOUNT is X_AMOUNT, so keeping that pattern lets a field name be
 * written from its constant. Interface fields are implicitly public, static and final even where
 * that is not stated.
 */
package com.synonex.ecomm;

// Common request field names.
public interface FieldNames
{
	public final static String FIELD_LOGIN = "X_LOGIN";				// MERCHANT ID
	public final static String FIELD_PARADATA_ACCOUNT_TOKEN = "X_PARADATA_ACCOUNT_TOKEN";
	public final static String FIELD_PASSWORD = "X_PASSWORD";		// MERCHANT PASSWORD
	public final static String FIELD_AMOUNT = "X_AMOUNT";
	/**
	 * These values must match exactly what callers send, so changing a value breaks every request
	 * that uses the old spelling.
	 */
	public final static String FIELD_TEST_REQUEST = "X_TEST_REQUEST";
	public final static String FIELD_CARD_NUM = "X_CARD_NUM";
	public final static String FIELD_EXP_DATE = "X_EXP_DATE";
	public final static String FIELD_INVOICE_NUM = "X_INVOICE_NUM";
	public final static String FIELD_CUST_ID = "X_CUST_ID";
	public final static String FIELD_DESCRIPTION = "X_DESCRIPTION";
	public final static String FIELD_TYPE = "X_TYPE";				// transaction type
	public final static String FIELD_FIRST_NAME = "X_FIRST_NAME";
	public final static String FIELD_LAST_NAME = "X_LAST_NAME";
	public final static String FIELD_ADDRESS = "X_ADDRESS";
	public final static String FIELD_BANK_ABA_CODE = "X_BANK_ABA_CODE";
	public final static String FIELD_BANK_ACCT_NUM = "X_BANK_ACCT_NUM";
	public final static String FIELD_BANK_ACCT_TYPE = "X_BANK_ACCT_TYPE";
	public final static String FIELD_BANK_NAME = "X_BANK_NAME";
	public final static String FIELD_METHOD = "X_METHOD";			// payment method, e.g. CC
	public final static String FIELD_CITY = "X_CITY";
	public final static String FIELD_STATE = "X_STATE";
	public final static String FIELD_COMPANY = "X_COMPANY";
	public final static String FIELD_ZIP = "X_ZIP";
	public final static String FIELD_COUNTRY = "X_COUNTRY";
	public final static String FIELD_EMAIL = "X_EMAIL";
	public final static String FIELD_EMAIL_CUSTOMER = "X_EMAIL_CUSTOMER";
	public final static String FIELD_EMAIL_MERCHANT= "X_EMAIL_MERCHANT";
	public final static String FIELD_FAX = "X_FAX";
	public final static String FIELD_PHONE = "X_PHONE";
	public final static String FIELD_PO_NUM = "X_PO_NUM";
	/**
	 * The ship-to fields mirror the billing address fields above, but FIRSTNAME and LASTNAME have
	 * no underscore, unlike FIRST_NAME and LAST_NAME, so X_SHIPTO_FIRSTNAME is the exact spelling.
	 */
	public final static String FIELD_SHIPTO_ADDRESS = "X_SHIPTO_ADDRESS";
	public final static String FIELD_SHIPTO_CITY = "X_SHIPTO_CITY";
	public final static String FIELD_SHIPTO_STATE = "X_SHIPTO_STATE";
	public final static String FIELD_SHIPTO_ZIP= "X_SHIPTO_ZIP";
	public final static String FIELD_SHIPTO_COUNTRY = "X_SHIPTO_COUNTRY";
	public final static String FIELD_SHIPTO_FIRSTNAME = "X_SHIPTO_FIRSTNAME";
	public final static String FIELD_SHIPTO_LASTNAME = "X_SHIPTO_LASTNAME";
	public final static String FIELD_SHIPTO_COMPANY = "X_SHIPTO_COMPANY";
	/**
	 * Freight, tax, duty and tax-exempt fields sit together after the ship-to group.
	 */
	public final static String FIELD_FREIGHT = "X_FREIGHT";
	public final static String FIELD_TAX = "X_TAX";
	public final static String FIELD_DUTY = "X_DUTY";
	public final static String FIELD_TAX_EXEMPT = "X_TAX_EXEMPT";
	public final static String FIELD_TRANS_ID = "X_TRANS_ID";		// If applicable
	public final static String FIELD_COMMENTS = "X_COMMENTS";
	/**
	 * Line-item names exist only for item 1: quantity, id, description and price.
	 */
	public final static String FIELD_ITEM1_QTY = "X_ITEM1_QTY";
	public final static String FIELD_ITEM1_ID = "X_ITEM1_ID";
	public final static String FIELD_ITEM1_DESCRIPTION = "X_ITEM1_DESCRIPTION";
	public final static String FIELD_ITEM1_PRICE = "X_ITEM1_PRICE";
	public final static String FIELD_REFERRER_URL = "X_REFERRER_URL";
	
	/**
	 * The fields after the blank line name check details and personal identifiers such as driver's
	 * licence, social security number and date of birth.
	 */
	public final static String FIELD_CHECK_NUMBER = "X_CHECK_NUMBER";
	public final static String FIELD_DRIVERS_LICENSE = "X_DRIVERS_LICENSE";
	public final static String FIELD_MICR_NUMBER = "X_MICR_NUMBER";
	public final static String FIELD_NAME_ON_CHECK = "X_NAME_ON_CHECK";
	public final static String FIELD_SS_NUMBER = "X_SS_NUMBER";
	public final static String FIELD_DOB = "X_DOB";

	/**
	 * Payment network stands alone after another blank line and still follows the X_ pattern.
	 */
	public final static String FIELD_PAYMENT_NETWORK = "X_PAYMENT_NETWORK";
}
