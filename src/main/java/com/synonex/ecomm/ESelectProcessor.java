/*
 * Runs a credit-card transaction through the paygateway TransactionClient library. execute fills a
 * CreditCardRequest from the inherited order fields with populateRequest, which turns the
 * transaction type into a charge type through mapSaleType. It then sends the request under the
 * login, with or without an account token, and stores the library's reply as the native object of
 * an ESelectResponse2. Any exception instead leaves an error code and message on that same
 * response.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;
import com.paygateway.CreditCardRequest;
import com.paygateway.CreditCardResponse;
import com.paygateway.TransactionClient;
import com.paygateway.TransactionProtocolException;

public class ESelectProcessor extends PaymentGateway2 {

	/**
	 * Never throws. Any failure, including an unknown transaction type, comes back as result code 3
	 * with text "ERR: " plus the message.
	 */
	public GatewayResponse execute() {

		CreditCardRequest req = new CreditCardRequest();
        GatewayResponse res = new ESelectResponse2();
		CreditCardResponse cres = null;

		try {
			// Build the Request
			populateRequest(req);

            String acctToken = getAccountToken();

			// Send the request to the server
            String user = getLogin();
            // A null or empty login falls back to the user name "test".
            if (user == null || user.length() == 0) {
                user = "test";
            }

            // The token variant of doTransaction is used only for a non-empty token, and the debug
            // log shows "****" instead of the token.
            if (acctToken != null && acctToken.length() != 0) {
                FMPluginBroker.debug(this , "Contacting E-Select as user: " + user + ", Account Token: ****");
                cres = (CreditCardResponse) TransactionClient.doTransaction(user, req, acctToken);
            }
            else {
                FMPluginBroker.debug(this , "Contacting E-Select as user: " + user);
                cres = (CreditCardResponse) TransactionClient.doTransaction(user, req);
            }

			// Only the raw reply is stored on success; execute sets no result code or text itself
			// in that case.
			res.setNativeResponseObject( cres );

		} catch (Exception ex) {
            ex.printStackTrace();
			res.setResponseText("ERR: " + ex.getMessage());
			res.setResultCode(GatewayResponse.RESULT_ERROR);
		}

		return res;
	}

	/**
	 * Map sale type names to E-Select charge types.
	 * <table>
	 * <tr><td><B>Constant</B></td><td><B>E-Select Constant</B></td></tr>
	 * <tr><td>AUTH_CAPTURE</td><td>SALE</td></tr>
	 * <tr><td>VOID</td><td>VOID</td></tr>
	 * <tr><td>CREDIT</td><td>CREDIT</td></tr>
	 * <tr><td>PRIOR_AUTH_CAPTURE</td><td>CAPTURE</td></tr>
	 * <tr><td>AUTH_ONLY</td><td>AUTH</td></tr>
	 * <tr><td>CAPTURE_ONLY</td><td>CAPTURE</td></tr>
	 * </table>
	 */
	private String mapSaleType(String settleType) throws PluginException2 {

		// The result comes from getTransactionType(), not from the argument. A null transaction type maps
		// to SALE.
		String saleType = getTransactionType();

		// Matching ignores case, and both capture-only and prior-auth-capture map to CAPTURE.
		if (saleType == null ||
			saleType.equalsIgnoreCase(AUTH_CAPTURE_TYPE)) {
			return "SALE";
		} else if (saleType.equalsIgnoreCase(VOID_TYPE)) {
			return "VOID";
		} else if (saleType.equalsIgnoreCase(CREDIT_TYPE)) {
			return "CREDIT";
		} else if (saleType.equalsIgnoreCase(AUTH_ONLY_TYPE)) {
			return "AUTH";
		} else if (saleType.equalsIgnoreCase(CAPTURE_ONLY_TYPE) ||
				   saleType.equalsIgnoreCase(PRIOR_AUTH_CAPTURE_TYPE)) {
			return "CAPTURE";
		} else {
			throw new PluginException2("Invalid Sale Type for E-Select Payment Network {" + saleType + "}; please use one of: " +
				AUTH_CAPTURE_TYPE + ", " +
				VOID_TYPE + ", " +
				CREDIT_TYPE + ", " +
				PRIOR_AUTH_CAPTURE_TYPE + ", " +
				AUTH_ONLY_TYPE);
		}
	}

    /**
     * Each field is copied only when it is non-null, so unset order data never reaches the
     * request. The expiry string is split into month and year by the inherited helpers, and an
     * unmapped transaction type throws from mapSaleType out to execute's catch.
     */
    private void populateRequest(CreditCardRequest req) 
    	throws PluginException, TransactionProtocolException 
    {
		if (finalPrice != null) req.setChargeTotal(finalPrice);
        if (creditCardNumber != null) req.setCreditCardNumber(creditCardNumber);
        if (transactionId != null) req.setCaptureReferenceId(transactionId);
        if (expiryDate != null) {
            req.setExpireMonth(this.getExpiryMonth(expiryDate));
            req.setExpireYear(this.getExpiryYear(expiryDate));
        }
        if (invoiceNumber != null) req.setOrderId(invoiceNumber);
        if (customerId != null) req.setOrderUserId(customerId);
        if (firstName != null) req.setBillFirstName(firstName);
        if (lastName != null) req.setBillLastName(lastName);
        if (description != null) req.setOrderDescription(description);
        if (transactionType != null) req.setChargeType(this.mapSaleType(transactionType));
        if (address != null) req.setBillAddressOne(address);
        if (email != null) req.setBillEmail(email);
    }

	public String toString() {
	    return "eSelect";
	}

} // endclass
