/*
 * Turns a DataCash client Response into the common GatewayResponse fields: approved if authorised,
 * otherwise declined, with the message, result and DataCash reference copied across.
 */
package com.synonex.ecomm;

import com.datacash.client.Response;

public class DataCashResult extends GatewayResponse {

	Response dataCashResponse = null;

    DataCashResult() {
	}

    public void parseResponse() {

		try {

			if (dataCashResponse == null) {
				// The native response object is used only when none was assigned directly, and a
				// missing one gives an error result instead of an exception.
				dataCashResponse = (Response) getNativeResponseObject();
			}

			if (dataCashResponse == null) {
				setResultCode(RESULT_ERROR);
				setResponseText("Internal error: No DataCash response object available.");
				return;
			}

	        if (dataCashResponse.isAuthorised()) {
		        setResultCode(RESULT_APPROVED);

	        } else {
				setResultCode(RESULT_DECLINED);
	        }


			setResponseText(dataCashResponse.getMessage());
			System.out.println("DataCash result: " + dataCashResponse.toString());

			setApprovalNumber(dataCashResponse.getResult());

            Long dataCashRef = dataCashResponse.getDataCashRef();
			if (dataCashRef != null) {
                setTransactionId(dataCashRef.toString());
            }
			else {
                // A missing DataCash reference yields an empty transaction ID rather than null.
                setTransactionId("");
            }

		} catch (Exception ex) {
			// Parse failures are only printed, so any fields set before the failure keep their
			// values.
			System.out.println("Error parsing DataCash response: " + ex.getMessage());
			ex.printStackTrace();
		}
    }

	public String toString() {
		return "DataCash Response";
	}

}
