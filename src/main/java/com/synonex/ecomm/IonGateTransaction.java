/*
 * Builds a URL-encoded form body for a sale from the inherited payment fields and POSTs it over
 * HTTPS to the host and path returned by the getters, wrapping the reply text in an
 * IongateResponse. run and execute both lead to sendTransaction, so the same object can run on a
 * thread or be called directly. The body lives in the requestBody field, which sendTransaction
 * recreates on each call and appendParam fills in order. A failure while building or sending
 * returns a response made from errorResponse's text instead of throwing.
 */
package com.synonex.ecomm;

import com.synonex.ecomm.card.CardValidator;
import com.synonex.fm.FMPluginBroker;

import java.net.URLEncoder;

public class IonGateTransaction extends PaymentGateway2 implements Runnable {

    protected String gatewayUrl = "https://secure.iongate.com/iongate.asp";
    protected String gatewayHost = "secure.iongate.com";
    protected String gatewayPath = "/iongate.asp";

    protected String getGatewayHost() {
    	return gatewayHost;
    }

    protected String getGatewayPath() {
    	return gatewayPath;
    }

    /**
     * Null until the first send; sendTransaction replaces it at the start of every call before any
     * appendParam runs.
     */
    protected StringBuffer requestBody = null;
    
	/**
	 * Null or empty values add nothing, so an absent field leaves no key in the body. isMore
	 * prefixes "&" for every parameter after the first, and the value is URL-encoded with the
	 * platform default charset; for example appendParam("AMOUNT", "10.00", true) appends
	 * "&AMOUNT=10.00".
	 */
	private void appendParam(String name, String value, boolean isMore) {
		if(value == null || value.equals("") ) {
			return;
		} else {
            requestBody.append((isMore ? "&" : "")+name+"="+URLEncoder.encode(value));
		}
	}

	public void run() {
		sendTransaction();
	}
	
	public GatewayResponse execute() {
		return sendTransaction();
	}
	
    public IongateResponse sendTransaction() {
	    try {
	    	
	        requestBody = new StringBuffer();

	        // Any other type throws here, and the catch below turns it into an error response
	        // without contacting the network; a null type also ends in that catch.
	        if(!getTransactionType().equalsIgnoreCase(AUTH_CAPTURE_TYPE)) {
	        	throw new Exception("IONGate only supports SALE transactions. You specified: "+getTransactionType());
	        } else {

	        	appendParam("LOGIN", getLogin(), false);
	        	appendParam("RECEIPTURL", "DISPLAY", true);
	        	appendParam("RETURNALLERRORS", "YES", true);
	        	appendParam("AMOUNT", getFinalPrice(), true);
	        	appendParam("CARDNUM", getCreditCardNumber(), true);
	        	String exp = "";
	        	try {
	        		
	        		// Month then year, both derived from the same expiry date by the inherited
	        		// helpers; if either throws, the unformatted date is sent.
	        		exp = getExpiryMonth(getExpiryDate()); 
	        		exp += getExpiryYear(getExpiryDate());
	        		
	        	} catch (Exception ex) {
	        		// fall back to the expiry date as given
	        		exp = getExpiryDate();
	        	}
	        	appendParam("EXPIRES", exp, true);
	        	
	        	getTransactionType();
	        	
	        	String cvv2 = getCardVerificationValue();
	        	appendParam("CVV2NUM", cvv2, true);
	        	appendParam("CVV2IND", isEmpty(cvv2)?"0":cvv2, true);
	        	appendParam("CUSTNO", getCustomerId(), true);
	        	appendParam("INVOICENO", this.getInvoiceNumber(), true);
	        	appendParam("CARDNAME", getFirstName() + " " +getLastName(), true);
	        	appendParam("DESCRIPTION", getDescription(), true);
	        	
	        	// Maps the validator's card name to the gateway's card code; any name not matched
	        	// here, Visa included, stays "VISA".
	        	String type = CardValidator.getCardType(getCreditCardNumber());
	        	String cardType = "VISA"; 
	        	if (type.equals("MasterCard")) {
	        		cardType = "MASTERCARD";
	        	} else if (type.equals("Diner's Club")) {
	        		cardType = "DINERS";
	        	} else if (type.equals("Discover")) {
	        		cardType = "DISCOVER";
	        	} else if (type.equals("American Express")) {
	        		cardType = "AMEX";
	        	}
	            appendParam("CARDTYPE", cardType, true);
	            appendParam("ADDRESS", getAddress(), true);
	            appendParam("EMAIL", getEmail(), true);
	            // When a merchant email is present this yields "", which appendParam drops, so
	            // MERCHEMAIL is omitted.
	            appendParam("MERCHEMAIL", isEmpty(getMerchantEmail()) ? "NO" : "", true);
	            appendParam("CITY", getCity(), true);
	            appendParam("STATE", getBillToState(), true);
	            appendParam("ZIP", getZip(), true);
	            appendParam("COUNTRY", getCountry(), true);
	            appendParam("PHONE", getPhone(), true); 
	            
	            // The logged copy masks the card number and both CVV2 fields, e.g.
	            // "CARDNUM=1234&CVV2NUM=999" becomes "CARDNUM=XXXXX&CVV2NUM=XXXXX".
	            if (FMPluginBroker._debug) 
	            	FMPluginBroker.debug(this, requestBody.toString().replaceAll("(CARDNUM|CVV2NUM|CVV2IND)=[^&]*", "$1=XXXXX"));
	            
	        }
	        
	      } catch (Exception e) {
	        String errResp = errorResponse( "Error while creating IONGate Transaction:"+e.getMessage());
	        System.out.println(errResp);
	        return new IongateResponse(errResp);
	      }
	      
	      try {
	        
	        // The inherited sendHttpsRequest result is turned into text and handed to
	        // IongateResponse; any exception from the request becomes an error response.
	        return new IongateResponse(sendHttpsRequest("POST", "https://"+getGatewayHost()+":443"+getGatewayPath(), requestBody.toString(), null).toString());

	      } catch (Exception e) {
	          System.out.println(e);
	          return new IongateResponse(errorResponse("Exception thrown"+e.getMessage()));
	      }
	      
    }
    
    /**
     * Lays the message out as <BR>-separated NAME=value pairs with empty codes and the text in
     * AUTHRESPONSE, so failures go through the same IongateResponse constructor as a gateway
     * reply.
     */
    private String errorResponse(String err) {
	      return "<BR>"+"RESPONSECODE=<BR>"+
	                    "APPROVALCODE=<BR>"+
	                    "REPLYCODE=400<BR>"+
	                    "AUTHRESPONSE="+err+"<BR>";
    }


	public String toString() {
		return "Iongate";
	}
	
}
