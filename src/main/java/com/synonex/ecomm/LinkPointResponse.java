/*
 * Turns the JCharge that LinkPointGateway stores as the native response object into the generic
 * PaymentResponse fields. parse reads that object and maps its approval text to a response code.
 * It then fills in the response text, AVS code, capture reference, transaction ID and bank
 * approval code. A null native object yields an error response instead.
 */
package com.synonex.ecomm;

import clearcommerce.ssl.JCharge;

import com.synonex.fm.FMPluginBroker;

public class LinkPointResponse extends PaymentResponse
{
    int transactionResult = 0;
    /**
     * Package-private, so instances are created only within com.synonex.ecomm, as
     * LinkPointGateway.authorize does.
     */
    LinkPointResponse()
    {
       super();
    }


    //----------------------------------------------------------------------
    private void debug(String method, String msg, boolean isErrorMsg)
    {
        try
        {
            // Non-error messages go to the broker without a check of its debug flag, and any
            // exception while logging is ignored.
            if (isErrorMsg)
                System.out.println(msg+" @ "+method);

            else
                FMPluginBroker.debug(this, msg+" @ "+method);
        }
        catch(Exception ex) {}
    }
    //----------------------------------------------------------------------
    private void dumpResponse(JCharge charge)
    {
        FMPluginBroker.debug(this, "Reference:\t"+charge.getRef());
        FMPluginBroker.debug(this, "Approved?:\t"+charge.getApproved());
        FMPluginBroker.debug(this, "Appr. Code:\t"+charge.getCode());
        FMPluginBroker.debug(this, "AVS Code:\t"+charge.getAVSCode());
        FMPluginBroker.debug(this, "Error:\t"+charge.getError());
        FMPluginBroker.debug(this, "Order Num:\t"+charge.getOrdernum());
    }
    //----------------------------------------------------------------------
    public void parse()
    {
        // Make sure receive the gateway response object
        debug("parse", "Parsing LinkPoint response", false);

        // The cast assumes the stored native object is a JCharge. A null object gets an error code
        // and text, and parsing stops.
        JCharge charge = (JCharge)getNativeResponseObject();
        if (charge == null)
        {
            System.out.println("WARNING! LinkPoint transaction response is null");
            setResponseCode(RESP_ERROR);
            setResponseText("Internal Error (null LinkPoint charge response)");
            return ;
        }

        // Show the response object
        dumpResponse(charge);

        // Get status: empty or "declined" = declined (2); "approved" = approved (1); else error (3)
        String status = charge.getApproved();
        // An empty approval string counts as declined, "approved" in any letter case approves, and
        // any other text is an error. For every non-approved result the response text is the
        // charge's error string.
        if (status.length() == 0 || status.equalsIgnoreCase("declined"))
            setResponseCode(RESP_DECLINED);
            
        else if (status.equalsIgnoreCase("approved"))
            setResponseCode(RESP_APPROVED);
            
        else
            setResponseCode(RESP_ERROR);

        // Set the human readable status message
        if (approved())
            setResponseText("Transaction approved");
            
        else
            setResponseText(charge.getError());

        // Get address verification code
        setAvsCode(charge.getAVSCode());

        // Set capture reference id
        setCaptureReferenceId(charge.getRef());

        // Set transaction id
        setTransactionId(charge.getRef());

        // Set bank approval code
        setBankApprovalCode(charge.getCode());
    }
    public String
    toString()
    {
        return "LinkPoint Response";
    }

} //end class LinkPointResponse
