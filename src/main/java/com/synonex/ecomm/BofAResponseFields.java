/*
 * Declares string key names for payment and bank references, summary and response codes, and
 * response text.
 */
package com.synonex.ecomm;

public interface BofAResponseFields {

    String PAYMENT_NUMBER_KEY    = "payment_number";
    String PAYMENT_REFERENCE_KEY = "payment_reference";
    String BANK_REFERENCE_KEY    = "bank_reference";
    String SUMMARY_CODE_KEY      = "summary_code";
    String RESPONSE_CODE_KEY     = "response_code";
    String RESPONSE_TEXT_KEY     = "response_text";

}
