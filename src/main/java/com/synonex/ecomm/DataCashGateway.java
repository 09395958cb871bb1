package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;
import com.datacash.client.Agent;
import com.datacash.client.AuthRequest;
import com.datacash.client.Card;
import com.datacash.client.Currency;
import com.datacash.client.FulfillRequest;
import com.datacash.client.Issuer;
import com.datacash.client.PreRequest;
import com.datacash.client.RefundRequest;
import com.datacash.client.Request;
import com.datacash.client.errors.BadAgent;
import com.datacash.client.errors.BadRequest;
import com.datacash.client.errors.NoSuchCurrency;
import com.datacash.errors.FailureReport;
import com.datacash.logging.LogListener;
import com.datacash.logging.Logger;

import cryptix.jce.provider.Cryptix;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Calendar;

public class DataCashGateway extends PaymentGateway implements LogListener {

    final String test_host = "testserver.datacash.com";
    final String live_host = "transaction.datacash.com";
    final int server_port = 9070;
    static Logger logger = null;
    private Agent agent = null;

    public DataCashGateway() { 
        // Initialize the Agent. Needed early 
        agent = new Agent();

        // Register the Cryptix JCE provider
        Security.addProvider(new Cryptix());

        // In debug mode, register as a log listener so that DataCash's
        // raw output and diagnostics are dumped to the screen.
        if (FMPluginBroker._debug && logger == null) {
            try {
                if (logger != null)
                    return;

                logger = new Logger();
                logger.addLogListener(this);
                logger.startListening();
            } catch (Exception e) {
                System.out.println("DataCash:startLogging @" + e.getMessage());
            }
        }
    }

    // This is the real call to submit a transaction from the outside
    public PaymentResponse sendTransaction() { 
	 return PaymentResponse.from(authorize());
    }

    //------------------------------------------------------------------
    // The real function to send data to DataCash for processing
    public DataCashResult authorize() {
	DataCashResult resp = new DataCashResult();

        String currStr = "";
        Currency curr = null;
        Request req = null;

	try {
            try {
                agent.setHost(
                    InetAddress.getByName(
                        sendTestRequest() ? test_host : live_host));
                agent.setPort(server_port);
            } catch (UnknownHostException ue) {
                debug("DataCash:authorize", ue.getMessage(), true);
                resp.setResultCode(GatewayResponse.RESULT_ERROR);
                resp.setResponseText("Plugin Error: " + ue.getMessage());
                return resp;
            }
            agent.setTimeout(constructTimeout());
            agent.setPassword(getPassword());
            agent.setMerchantId(new Integer(getLogin()));

            String encryptionKey = getEncryptionKey();
            if (encryptionKey == null)
                throw new ConfigurationException("Missing encryption DataCash key." );
            agent.setEncryptionKey(encryptionKey);
            
            // Do the verify
            BadAgent verifyErr = agent.verify();
            if (verifyErr != null)
                throw verifyErr;

            // Construct a card and do some data integrity checks
            Card card = new Card();
            try {
                card.setCardNumber(new BigInteger(getCC().trim()));
            } catch (Exception e) {
                throw new ConfigurationException("Credit card number invalid or contains non-numeric characters.");
            }

            // We use Java's calendar object for the expiration date.
            // Year and month are supplied; the day is set to the 10th.
            Calendar expiry = Calendar.getInstance();
            expiry.set(Calendar.MONTH, Integer.parseInt(monthFromDate(getExp())) - 1);
            expiry.set(Calendar.YEAR, Integer.parseInt(yearFromDate(getExp())));
            expiry.set(Calendar.DAY_OF_MONTH, 10);
            card.setExpiryDate(expiry);

            // Now check for required start date or issue number,
            // with clear error messages when they are missing.
            Issuer cardIssuer = card.getIssuer();
            if (cardIssuer == null)
                card.verifyCardNumber();  
            if (cardIssuer.mandatoryStartDate()) {
                Calendar start = Calendar.getInstance();
                String sDate = getStartDate();
                if (sDate == null || sDate.equals("")) 
                    throw new ConfigurationException("Card type requires start date to be provided.");
                start.set(Calendar.MONTH, Integer.parseInt(monthFromDate(sDate)) - 1);
                start.set(Calendar.YEAR, Integer.parseInt(yearFromDate(sDate)));
                start.set(Calendar.DAY_OF_MONTH, 10);
                card.setStartDate(start);
            } else {
                if (cardIssuer.numIssueNumberDigits() != 0) {
                    String iss = getIssueNumber();
                    if (iss == null || iss.equals(""))
                        throw new ConfigurationException("Card type requires an issue number be provided.");
                    card.setIssueNumber(Integer.parseInt(iss));
                }
            }

            // Set up the currency object from the three-letter code
            if ((currStr = getCurrency()) == null)
                throw new ConfigurationException("DataCash transactions require a " + 
                    "three-letter currency code (e.g., USD, GBP, EUR).");
                
            try {
                curr = Currency.getInstance(currStr);
            } catch (NoSuchCurrency ne) {
                throw new ConfigurationException("Invalid currency code: " + getCurrency());
            }

            String transType = getType();

            if (transType.equals(TRANS_TYPE_SALE)) {
                // Create an AuthRequest object
                AuthRequest ar = new AuthRequest();
                req = ar; // Our Request object
                ar.setCard(card);
                ar.setMerchantRef(sanitizeMerchantRef(getInvoiceNum()));
                req.setCurrency(curr); 
                req.setAmount(new Float(getAmount()).floatValue());
                // Verify it
                BadRequest err = ar.verify();
                if (err != null) {
                    throw err;
                }
            }
            else if (transType.equals(TRANS_TYPE_VOID)) {
                // DataCash supports crediting instead of voiding
                throw new ConfigurationException("Transaction type VOID is not supported " +
                    "by DataCash. Use CREDIT instead.");
            }
            else if (transType.equals(TRANS_TYPE_AUTHONLY)) {
                // Create a PreRequest object
                PreRequest ar = new PreRequest();
                req = ar; // Our Request object
                ar.setMerchantRef(sanitizeMerchantRef(getInvoiceNum()));
                ar.setCard(card);
                req.setCurrency(curr); 
                BadRequest err = ar.verify();
                if (err != null) {
                    throw err;
                } 
                req.setAmount(new Float(getAmount()).floatValue());
            }
            else if (transType.equals(TRANS_TYPE_CREDIT)) {
                // Create a RefundRequest object
                RefundRequest ar = new RefundRequest();
                req = ar; // Our Request object
                ar.setMerchantRef(sanitizeMerchantRef(getInvoiceNum()));
                ar.setCard(card);
                req.setCurrency(curr); 
                req.setAmount(new Float(getAmount()).floatValue());
                BadRequest err = ar.verify();
                if (err != null)
                    throw err;
            }
            else if (transType.equals(TRANS_TYPE_DELAYED_CAPTURE)) {
                // Create a FulfillRequest object
                FulfillRequest ar = new FulfillRequest();
                req = ar; // Our Request object
                String dcrefnum = getTransactionId();
                if (dcrefnum == null || dcrefnum.equals(""))
                    throw new ConfigurationException("Original Transaction ID required for Fulfillment requests");
                ar.setDataCashRef(new Long(dcrefnum));
                String authcode = getBankAuthorizationCode();
                if (authcode == null || authcode.equals(""))
                    throw new ConfigurationException("Original Bank Authorization Code required for Fulfillment requests");
                ar.setAuthCode(authcode);
                req.setCurrency(curr); 
                req.setAmount(new Float(getAmount()).floatValue());
                BadRequest err = ar.verify();
                if (err != null)
                    throw err;
            }
            debug("DataCash:authorize", "Sending transaction to DataCash", true);            
	    resp.setNativeResponseObject(agent.request(req, logger));
        } catch (FailureReport fre) {
            debug("DataCash:authorize", fre.getMessage(), true);            
            resp.setResultCode(GatewayResponse.RESULT_ERROR);
            resp.setResponseText(fre.getMessage());
	} catch(Exception e) {
            debug("DataCash:authorize", e.getMessage(), true);
	    resp.setResultCode(GatewayResponse.RESULT_ERROR);
	    resp.setResponseText("Plugin Error: " + e.getMessage());
	}
	return resp;
    }

    private long sanitizeMerchantRef(String in) {
        if (in == null)
            return 0;
        char[] inca = in.toCharArray();
        int len = (inca.length > 12) ? 12 : inca.length;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < len; i++)
            if (inca[i] < '0' || inca[i] > '9')
                continue;
            else
                sb.append(inca, i, 1);

        // Keep digits from at most the first 12 characters and pad to at least 6 digits
        int sblen = sb.length();
        String to_append = "";
        if (sblen < 6)
            for (int i = 0; i < (6 - sblen); i++)
                to_append = to_append + "0";
        return Long.parseLong(sb.toString() + to_append);	 	
    }

    /* construct time out from provided timeout in seconds.
     * DataCash expects in milliseconds. If no timeout is provided use default  
     */
    private int constructTimeout() {
        int def = 45000;
        try {
            String timeout = getTimeout(); 
            if (timeout == null)   
                return def;         
            int seconds = Integer.parseInt(timeout);
            return seconds * 1000;
        } catch (Exception e) {
            debug("DataCash:constructTimeout", e.getMessage(), true);
            return def;
        }
    }

    // Log DataCash's response to stdout
    public void log(String s) {
        System.out.print(s);
    }

    // Shim the debug logging to support stdout if configured
    // that way we can turn off debug logging and still get our
    // stack traces and error spits.
    private void debug(String caller, String msg, boolean force) {
        try {
            if (force == true) {
                System.out.println(msg + " @ " + caller);
                return;
            }
            if (FMPluginBroker._debug)
                FMPluginBroker.debug(this, msg + " @ " + caller);
        } catch (Exception e) { }
    }

   public String toString() { return "DataCash"; }
}
