/*
 * Sends credit card transactions through the paygateway TransactionClient library rather than
 * building a wire request itself. sendTransaction creates a CreditCardRequest, and
 * setNetworkParameters copies each non-null inherited payment field onto it. The request is then
 * passed to doTransaction, with or without an account token, and the library's reply is stored on
 * an ESelectResponse. Any exception, including an unsupported transaction type, is caught and
 * turned into an error response, so the method always returns a response object.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;
import com.paygateway.CreditCardRequest;
import com.paygateway.CreditCardResponse;
import com.paygateway.TransactionClient;
import com.paygateway.TransactionProtocolException;

/** Sends credit card transactions through the E-Select TransactionClient
 */
public class ESelectGateway extends PaymentGateway
{
    public ESelectGateway()
        {
        }

    public PaymentResponse sendTransaction()
        {
        CreditCardRequest request = new CreditCardRequest();
        // Created before the call so the same object carries either the native reply or the error
        // text.
        PaymentResponse response = new ESelectResponse();

        com.paygateway.CreditCardResponse nativeResponse = null;

        try
            {
            setNetworkParameters(request);

            // prepare E-Select request
            String paydata =  getParaDataAccountToken();
            String user    =  getLogin();

            // An empty or missing login falls back to the user name test.
            if ((user==null) || (user.length()==0))  {
                user= "test";
            }
            // An account token selects the three-argument doTransaction, and the debug line masks
            // the token.
            if ((paydata!=null) && (paydata.length()!=0)) {
                FMPluginBroker.debug( this,
                                      "Contacting E-Select as user: "+user+", Account Token: XXX");
                nativeResponse = (com.paygateway.CreditCardResponse)TransactionClient.doTransaction(user, request, paydata);
            } else {
                FMPluginBroker.debug( this,
                                      "Contacting E-Select as user: "+user);
                nativeResponse =  (com.paygateway.CreditCardResponse)TransactionClient.doTransaction(user, request);
            }
            response.setNativeResponseObject(nativeResponse);
            }
        catch(Exception e)
            {
            e.printStackTrace();
            // Error responses carry ERR: plus the exception message, with RESP_ERROR as the code.
            response.setResponseText("ERR: " + e.getMessage());
            response.setResponseCode(PaymentResponse.RESP_ERROR);
            }

        return response;
        }

    /**
     * Maps the generic transaction type to the E-Select charge type. Both delayed capture and
     * capture-only become CAPTURE, and an unknown type throws ESelectException, which
     * sendTransaction reports as an error.
     */
    private String translateChargeType(String what) throws ESelectException
        {
        String result= "SALE";

        String action= getType();

        if ((action==null) || action.equalsIgnoreCase(TRANS_TYPE_SALE))
            {
            // a missing action is treated as a sale
            result= "SALE";
            }
        else if (action.equalsIgnoreCase(TRANS_TYPE_VOID))
            {
            result= "VOID";
            }
        else if (action.equalsIgnoreCase(TRANS_TYPE_CREDIT))
            {
            result= "CREDIT";
            }
        else if (action.equalsIgnoreCase(TRANS_TYPE_AUTHONLY))
            {
            result= "AUTH";
            }
        else if (action.equalsIgnoreCase(TRANS_TYPE_DELAYED_CAPTURE) || action.equalsIgnoreCase(TRANS_TYPE_CAPTURE_ONLY))
            {
            result= "CAPTURE";
            }
        else
            {
            throw new ESelectException("Invalid Sale Type for E-Select Payment Network {" + action + "}; please use one of: " + TRANS_TYPE_SALE + ", " + TRANS_TYPE_VOID + ", " + TRANS_TYPE_CREDIT + ", " + TRANS_TYPE_DELAYED_CAPTURE + ", " + TRANS_TYPE_AUTHONLY);
            }

        return result;
        }

    /** Copies the set payment fields onto the E-Select request
    */
    private void setNetworkParameters(CreditCardRequest request) throws PaymentException, TransactionProtocolException
        {
        // Each field is copied only when set, leaving the request's own defaults otherwise. fType
        // is mapped through translateChargeType, so an unsupported type stops the request here,
        // before any network call.
        if (fAmount!=null)  {
            request.setChargeTotal(fAmount);
        }
        if (fCc != null)  {
            request.setCreditCardNumber(fCc);
        }
        if (fTransID != null)  {
            request.setCaptureReferenceId(fTransID);
        }
        if (fExp != null) {
        // there may be no expiry date, e.g. on a capture of an offline authorization
            request.setExpireMonth(monthFromDate(fExp));
            request.setExpireYear(yearFromDate(fExp));
        }
        if (fInvoice != null)  {
            request.setOrderId(fInvoice);
        }
        if (fCustomerID != null) {
            request.setOrderUserId(fCustomerID);
        }
        if (fFname != null) {
            request.setBillFirstName(fFname);
        }
        if (fLname != null) {
            request.setBillLastName(fLname);
        }
        if (fDesc != null) {
            request.setOrderDescription(fDesc);
        }
        if (fType != null) {
            request.setChargeType(translateChargeType(fType));
        }
        if (fAddress != null) {
            request.setBillAddressOne(fAddress);
        }
        if (fEmail != null) {
            request.setBillEmail(fEmail);
        }
        }

    public String toString()
        {
        return "eSelect";
        }
}
