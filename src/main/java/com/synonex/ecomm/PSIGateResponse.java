/*
 * Reads the JCharge stored as the native response object, logs its fields through the plugin
 * broker, and maps its approval string onto the generic result code. The text, AVS, reference and
 * approval fields are then copied over. A null charge short-circuits to an internal error.
 */
package com.synonex.ecomm;

import clearcommerce.ssl.JCharge;

import com.synonex.fm.FMPluginBroker;

/**
 * Maps a PSIGate JCharge, held as the native response object, onto the generic result fields.
 */
public class PSIGateResponse extends GatewayResponse {
    
    int counter = 0;
    
    PSIGateResponse() {
    }
    
    /**
     * Exceptions from logging are swallowed so that a logging fault cannot break parsing;
     * forceConsole sends to stdout instead of the broker.
     */
    private void debugLog(String trace, String msg, boolean forceConsole) {
        
        try {
            if (forceConsole)
                System.out.println(msg + " @ " + trace);
            else
                FMPluginBroker.debug (this, msg + " @ " + trace);
        }
        catch (Exception e) {
        }
        
    }
    
    
    private void logCharge(JCharge charge) {
        
        FMPluginBroker.debug(this, "Reference:\t" + charge.getRef());
        FMPluginBroker.debug(this, "Approved?:\t" + charge.getApproved());
        FMPluginBroker.debug(this, "Appr. Code:\t" + charge.getCode());
        FMPluginBroker.debug(this, "AVS Code:\t" + charge.getAVSCode());
        FMPluginBroker.debug(this, "Error:\t" + charge.getError());
        FMPluginBroker.debug(this, "Order Num:\t" + charge.getOrdernum());
    }
    
    public void parseResponse() {
        debugLog("parse", "Parsing PSIGate response", false);
        
        JCharge charge = (JCharge) getNativeResponseObject();
        
        if (charge == null) {
            System.out.println("WARNING! PSIGate transaction response is null");
            setResultCode (RESULT_ERROR);
            setResponseText ( "Internal Error (null PSIGate charge response)" );
            return;
        }
        
        logCharge(charge);
        
        String approved = charge.getApproved();
        
        // An empty approval string counts as declined, just like "declined"; any unrecognised
        // non-empty value becomes an error.
        if (approved.length() == 0) {
            setResultCode (RESULT_DECLINED);
        }
        else if (approved.equalsIgnoreCase("declined")) {
            setResultCode (RESULT_DECLINED);
        }
        else if (approved.equalsIgnoreCase("approved")) {
            setResultCode (RESULT_APPROVED);
        }
        else {
            setResultCode (RESULT_ERROR);
        }
        
        // This depends on the result code set just above, so the two steps cannot be swapped.
        if (isApproved())
            setResponseText ( "Transaction approved" );
        else
            setResponseText(charge.getError());
        
        setAvsCode(charge.getAVSCode());
        // The same JCharge reference fills both the reference number and the transaction ID.
        setReferenceNumber(charge.getRef());
        
        setTransactionId(charge.getRef());
        setApprovalNumber(charge.getCode());
    }
}
