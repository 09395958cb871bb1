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

		FMPluginBroker.debug(this, "ResponseCode: " + ccr.getResponseCode());
		FMPluginBroker.debug(this, "ResponseText: " + ccr.getResponseCodeText());
		FMPluginBroker.debug(this, "Capture Ref ID: " + ccr.getCaptureReferenceId());
		FMPluginBroker.debug(this, "Transaction ID: " + ccr.getBankTransactionId());

  }

	public void parseResponse()
	{
		TransactionResponse tr = (TransactionResponse) getNativeResponseObject();
		if (tr == null)
		{
			setResponseText("ERR: Missing E-Select Network Response");
			setResultCode(RESULT_ERROR);
			return;
		}

		// copy ccr data to generic response, where appropriate

		if (tr instanceof CreditCardResponse) {
			CreditCardResponse ccr = (CreditCardResponse) tr;
			setApprovalNumber(ccr.getBankApprovalCode());
			setBatchId(ccr.getBatchId());
			setTransactionId(ccr.getBankTransactionId());
			setIsoCode(ccr.getIsoCode());
			setReferenceNumber(ccr.getCaptureReferenceId());
		}

    int responseCode = tr.getResponseCode();
		setNumericCode(responseCode);

		// translate the gateway code to a plug-in code

		switch (responseCode) {
			case 1:
				setResultCode(RESULT_APPROVED);
				break;
			case 100:
				setResultCode(RESULT_DECLINED);
				break;
			default:
				setResultCode(RESULT_ERROR);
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
