/*
 * Turns the native response object from the paygateway library into the common PaymentResponse
 * fields. parse reads the object stored with setNativeResponseObject. When that object is a credit
 * card response, parse copies the bank approval, batch, transaction, ISO and capture reference
 * values. It then maps the numeric code to approved, declined or error. With no native object
 * stored, parse records an error instead.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;
import com.paygateway.CreditCardResponse;
import com.paygateway.TransactionResponse;

/** Wraps the native E-Select transaction response
  */
public class ESelectResponse extends PaymentResponse
{
    /**
     * Package-private, so only classes in this package create it.
     */
    ESelectResponse()
        {
        }

    private void debug()
        {
        CreditCardResponse response= (CreditCardResponse) getNativeResponseObject();
        if (response == null)
            {
            System.out.println("WARNING: Native E-select response object not found!");
            return;
            }
        FMPluginBroker.debug(this, "ResponseCode: "+response.getResponseCode());
        FMPluginBroker.debug(this, "ResponseText: "+response.getResponseCodeText());
        FMPluginBroker.debug(this, "Capture Ref ID: "+response.getCaptureReferenceId());
        FMPluginBroker.debug(this, "Transaction ID: "+response.getBankTransactionId());
        }

    /** Initiate valuation of response contained herein.
      * Set our visible response values from those extracted
      */
    public void parse()
        {
        // -------------------------------------------------------------------------------
        //
        // Get E-select native response object and parse
        //
        com.paygateway.TransactionResponse response= (com.paygateway.TransactionResponse) getNativeResponseObject();

        if (response == null)
            {
            setResponseText("ERR: Missing E-Select Network Response");
            setResponseCode(RESP_ERROR);
            return;
            }

            if (response instanceof com.paygateway.CreditCardResponse)  {
                com.paygateway.CreditCardResponse re=(com.paygateway.CreditCardResponse)response;
                setBankApprovalCode(re.getBankApprovalCode());
                setBatchId(re.getBatchId());
                setTransactionId(re.getBankTransactionId());
                setIsoCode(re.getIsoCode());
                setCaptureReferenceId(re.getCaptureReferenceId());
            }

            // The raw code is kept as the reason code; 1 approves, 100 declines, and every other
            // value, such as 0, is an error.
            int response_code = response.getResponseCode();
             // set the reason code
             setResponseReasonCode(response_code);
             // set the response code
             switch(response_code)
                 {
                 case 1 :
                     setResponseCode(RESP_APPROVED);
                 break;
                 case 100 :
                    setResponseCode(RESP_DECLINED);
                 break;
                 default :
                     setResponseCode(RESP_ERROR);
                 }

            // Text and retry advice come from the library for every outcome, declines included.
            setResponseText(response.getResponseCodeText());
            setRetryRecommended(response.getRetryRecommended());
        }

    public String toString()
        {
        return "eSelect Response";
        }
}
