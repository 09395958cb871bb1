package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;
import com.paygateway.CreditCardResponse;
import com.paygateway.TransactionResponse;

public class ESelectResponse2 extends GatewayResponse
{
  /**
   * The constructor does no parsing; parseResponse reads the native response and must be called on
   * its own.
   */
  ESelectResponse2() {
  }

  private void logResponse() {
		// The cast throws ClassCastException if the native response is some other TransactionResponse type.
		CreditCardResponse ccr = (CreditCardResponse) getNativeResponseObject();
		if (ccr == null)
		{
			System.out.println("WARNING: Native E-select response object not found!");
			return;
		}

		FMPluginBroker.debug(this, "ResponseCode: " + ((TransactionResponse) ccr).getResponseCode());
		FMPluginBroker.debug(this, "ResponseText: " + ((TransactionResponse) ccr).getResponseCodeText());
		FMPluginBroker.debug(this, "Capture Ref ID: " + ccr.getCaptureReferenceId());
		FMPluginBroker.debug(this, "Transaction ID: " + ccr.getBankTransactionId());

  }

	public void parseResponse()
	{
		TransactionResponse tr = (TransactionResponse) getNativeResponseObject();
		if (tr == null)
		{
			setResponseText("ERR: Missing E-Select Network Response");
			setResultCode(3);
			return;
		}

		// copy ccr data to generic response, where appropriate

		if (tr instanceof CreditCardResponse) {
			CreditCardResponse ccr = (CreditCardResponse) tr;
			setApprovalNumber(ccr.getBankApprovalCode());
			setMerchantOrderId(ccr.getBatchId());
			setTransactionId(ccr.getBankTransactionId());
			setDetailMessage(ccr.getIsoCode());
			setReferenceNumber(ccr.getCaptureReferenceId());
		}

    int responseCode = tr.getResponseCode();
		setNumericCode(responseCode);

		// translate the gateway code to a plug-in code

		switch (responseCode) {
			case 1:
				setResultCode(1);
				break;
			case 100:
				setResultCode(2);
				break;
			default:
				setResultCode(3);
		}

		setResponseText(tr.getResponseCodeText());
		setRetryRecommended(tr.getRetryRecommended());
	}

  /**
  * returns a string representation of this object
  */
  public String toString() {
    return "eSelect Response";
  }
}
