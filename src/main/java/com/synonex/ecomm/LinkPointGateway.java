/*
 * Builds a LinkPoint charge request from the transaction fields inherited from PaymentGateway and
 * submits it through the clearcommerce JPayment client. sendTransaction delegates to authorize.
 * authorize first maps the transaction type to a numeric charge type kept in fChargeType and makes
 * sure the merchant's .der certificate and key files exist, converting a .pem file when needed. It
 * then builds a JRequest, a JOrder and a single JOrderItem. createJRequest and createJOrder read
 * fChargeType to skip card, address and amount fields for VOID (type 9), so it must be set before
 * they run. The returned JCharge is stored unparsed in a LinkPointResponse.
 */
package com.synonex.ecomm;

import clearcommerce.ssl.JCharge;
import clearcommerce.ssl.JOrder;
import clearcommerce.ssl.JOrderItem;
import clearcommerce.ssl.JPayment;
import clearcommerce.ssl.JRequest;

import com.synonex.ecomm.pem.PemConverter;
import com.synonex.fm.FMPluginBroker;

import java.io.File;
import java.io.IOException;

public class LinkPointGateway extends PaymentGateway
{
    /**
     * createJRequest picks the host with sendTestRequest(): the staging host for test requests,
     * the secure host otherwise.
     */
    final String test_hostname = "staging.linkpt.net";
    final String live_hostname = "secure.linkpt.net";
    
    /**
     * Charge type code from translateChargeType, set at the start of each authorize call; 9 marks
     * a VOID.
     */
    private int fChargeType = 0;
    /**
     * Selectors for getMerchantFileLocation; any value other than CERTIFICATE_FILE yields the key
     * file.
     */
    private final int CERTIFICATE_FILE = 1;
    private final int KEY_FILE = 2;
    
    
    //----------------------------------------------------------------------
    public PaymentResponse sendTransaction()
    {
        LinkPointResponse response = null;
        
        debug("sendTransaction", "Creating LinkPoint Transaction", false);
        
        // Send transaction
        response = authorize();
        
        // Return transaction response
        return response;
    }
    
    //---------------------------------------------------------------------- 
    public LinkPointResponse authorize()
    {
        JPayment payment;
        JOrder   order;
        JOrderItem item;
        JRequest req;
        JCharge charge;
        LinkPointResponse response;
        
        // Created before the try so that a failure at any step still returns a response, marked
        // RESP_ERROR with the exception message.
        response = new LinkPointResponse();
        
        try
        {
            // Must come before createJRequest and createJOrder, which branch on fChargeType.
            fChargeType = translateChargeType();
            // Runs before the request is built so that any .pem conversion has already produced
            // the .der files that getMerchantFileLocation requires to exist and be readable.
            checkPemFile(getLogin() == null ? null : getLogin().trim());
            
            req  = createJRequest();
            debug("authorize", "Request created", false);
            
            order= createJOrder();
            debug("authorize", "Order created", false);

            // For VOID transactions (charge type 9), don't set the amount
            //
           	if( fChargeType != 9 )
            {
	            req.setChargeTotal(stringToDouble(getAmount()));
	            // Subtotal is the charge total less the tax and shipping that createJOrder already
	            // set on the order; e.g. amount 10.00, tax 0.80 and freight 1.20 give a subtotal
	            // of 8.00.
	            order.setSubtotal(req.getChargeTotal() - order.getTax() - order.getShipping());
            }
            // The single item is priced at the full amount with quantity 1, tax and shipping
            // included.
            item = createJOrderItem();
            order.addItems(item);
            debug("authorize", "Order Item created", false);
            
            // Logs nothing unless broker debugging is enabled.
            dumpTransaction(req, order);
            
            // Create a charge transaction
            payment = new JPayment();
            
            // Get returned charge type-object
            charge = payment.processTransaction(req,order);
            debug("authorize", "Response from LinkPoint server received: Result = "
                              +charge.getApproved()+" - "
                              +charge.getError()+"; Order # = "
                              +charge.getOrdernum(), false);
            
            // Set any extra information from Response object
            response.setNativeResponseObject(charge);
        }
        catch(Exception ex)
        {
            // Any failure ends here, including a TransactionException from the builders or an
            // IOException from the PEM check; the message is printed and copied into the response
            // text.
            debug("LinkPoint:authorize", ex.getMessage(), true);
            response.setResponseCode(PaymentResponse.RESP_ERROR);
            response.setResponseText("Plugin Error: " + ex.getMessage());
        }
        return response;
    }
    //---------------------------------------------------------------------- 
    private JRequest createJRequest() throws TransactionException
    {
        JRequest request;
        String storeID;
        
        request = new JRequest();
        
        try
        {
            // A null or empty login aborts with TransactionException. The trimmed login is the
            // store ID, used as the config file name and as the prefix of the certificate and key
            // file names.
            String login = getLogin();
            if (login == null || login.length() == 0)
                throw new TransactionException("Missing merchant store ID (login id)");

            storeID = login.trim();
            
            request.setConfigFile(storeID);
            request.setChargeType(translateChargeType());
	
            // Test or live host?
            
            request.setHost( sendTestRequest() ? test_hostname : live_hostname);
           
                
            
            // Extract some necessary data fields from order
            // For all but VOID transactions

            if( fChargeType != 9 )
            {
	            // For VOID the card, expiry, reference, email, ZIP and address fields stay unset.
	            request.setCardNumber(getCC());
	
	            request.setExpMonth(monthFromDate(getExp()));
	            
	            String yearFull = yearFromDate(getExp());
	            String shortYear = yearFull;

	            // Two-character years pass unchanged; longer ones lose their first two characters,
	            // so a four-digit year becomes its last two digits.
	            if(yearFull.length() > 2)
	               shortYear = yearFull.substring(2);
	
	            request.setExpYear(shortYear);
	            
	            // Reference number of a previous transaction, if any
	            String refNum = getTransactionId();
	            // A reference number is sent only when a previous transaction ID is present and
	            // non-empty.
	            if (refNum != null && refNum.length() > 0)
	                request.setReferenceNumber(refNum);
	                
	            request.setEmail(getEmail());
	            request.setZip(getZIP());
	            request.setAddr(getAddress());
            }
	
	        //  Locate certificate and key files
	        //
	        request.setCertfile(getMerchantFileLocation(storeID, CERTIFICATE_FILE).getCanonicalPath());
	        // Both paths are resolved from the store ID. A missing or unreadable file throws
	        // TransactionException, and an IOException from getCanonicalPath is wrapped by the
	        // generic catch below.
	        request.setKeyfile( getMerchantFileLocation(storeID, KEY_FILE).getCanonicalPath());
        
        }
        catch(TransactionException lpex)
        {
            debug("createJRequest", lpex.getMessage(), true);
            // A TransactionException is rethrown as it is. Any other exception is wrapped in a new
            // TransactionException that keeps only the message.
            lpex.fillInStackTrace();
            throw lpex;
        }
        catch(PaymentException pex)
        {
            debug("createJRequest", pex.getMessage(), true);
            throw new TransactionException(pex.getMessage());
        }
        catch(Exception ex)
        {
            debug("createJRequest", ex.getMessage(), true);
            throw new TransactionException(ex.getMessage());
        }
        
        return request;
    }
    
    //---------------------------------------------------------------------- 
    private JOrder createJOrder() throws TransactionException
    {
        JOrder order;
        
        order = new JOrder();
        
        try
        {
            // The invoice number is set for every charge type; for VOID it is the only order field
            // set here.
            order.setOid(getInvoiceNum());
	        
	        // For VOIDS we only need the invoice and transaction ID,
	        // everything else is optional
	       if( fChargeType != 9 )
	        {
	            order.setUserid( getCustomerID() );
	
	            // Combine first and last names
	            String full_name = getFirstName() + " " + getLastName();
	            
	            // The billing name is first and last name joined by one space; the ship-to name is
	            // built the same way.
	            order.setBname(full_name);
	            order.setBcompany(getCompany());
	            
	            order.setPhone(getPhone());
	            order.setFax(getFax());
	
	            order.setBaddr1(getAddress());
	            order.setBcity(getCity());
	            order.setBstate(getBillToState());
	            order.setBzip(getZIP());
	            order.setBcountry(getCountry());
	            
	            order.setSname(getShipToFirstName() + " " + getShipToLastName());
	            order.setSaddr1(getShipToAddress());
	            order.setScity(getShipToCity());
	            order.setSstate(getShipToState());
	            order.setSzip(getShipToZIP());
	            order.setScountry(getShipToCountry());
	            
	            // A blank amount counts as 0.0. Non-numeric text is rethrown as a
	            // TransactionException.
	            order.setShipping( stringToDouble(getFreight()) );
	            // Tax and duty go through the same conversion as shipping, and the tax and
	            // shipping values feed the subtotal computed in authorize.
	            order.setTax( stringToDouble(getTax()) );
	            order.setVattax( stringToDouble(getDuty()) );
	        }
        }
        catch(Exception pex)
        {
            debug("createJOrder", pex.getMessage(), true);
            // Any failure here, including an amount that does not convert, becomes a
            // TransactionException carrying the original message.
            throw new TransactionException(pex.getMessage());
        }
        
        return order;
    }
    //---------------------------------------------------------------------- 
    private JOrderItem createJOrderItem() throws TransactionException
    {
        JOrderItem item;
        
        item = new JOrderItem();
        
        // Exceptions while filling the item are swallowed, so an unconvertible amount leaves the
        // price unset and the item is still returned.
        try
        {
            item.setItemNumber(1);
            item.setItemID(getDescription());
            item.setDescription(getDescription());
            item.setPrice( stringToDouble(getAmount()) );
            item.setQuantity(1);
        }
        catch(Exception ex) {}
            
        return item;
    }
    
    //----------------------------------------------------------------------
    //  Grab the file and return it's path.
    //  Should be certificate or key file
    //  Use fileType = CERTIFICATE_FILE or KEY_FILE
    //----------------------------------------------------------------------
    private File getMerchantFileLocation(String id, int fileType) throws TransactionException
    {
        File certFile;
        // The file name is the store ID followed by cert.der or key.der, e.g. store ID store1
        // gives store1cert.der. It is resolved in the directory named by the JavaCompanion.dir
        // system property, or in the preferences directory when that property is unset.
        String fileName = "";
        
        // Which is certificate and which is key?
        if( fileType == CERTIFICATE_FILE )
            fileName = id + "cert.der";
        else
            fileName = id + "key.der";
            
        // File(<String dirname>, <String path/filename from dir>)
        certFile = new File(System.getProperty("JavaCompanion.dir", FMPluginBroker.getPreferencesDir().getPath()), fileName);
        
        // Check for file
        if( !certFile.exists() )
        {
            // Missing and unreadable files are reported on standard output and then thrown as
            // TransactionException, which createJRequest rethrows unchanged.
            String msg = "LinkPoint key or certicate file not found"
		                     +" (using name: "+fileName+")";
		        
            System.out.println(msg);
            
            // Throw messages all the way back to calling method
            throw new TransactionException(msg);
        }
        
        // Check permissions
        if( !certFile.canRead() )
        {
            String msg = "LinkPoint key or certicate file cannot be read"
		                     +" (using name: "+fileName+"). Check file permissions.";
		        
            System.out.println(msg);
            
            // Throw messages all the way back to calling method
            throw new TransactionException(msg);
        }
        try
        {
            // Debugging!
            debug("getMerchantFile", "Filepath: "+certFile.getName(), false);
            // getCanonicalPath can throw IOException, so it is called inside this try, which turns
            // that into a TransactionException before the path is used.
            debug("getMerchantFile", "Filepath: "+certFile.getCanonicalPath(), false);
        }
        catch(java.io.IOException ioex)
        {
            debug("getMerchantFileLocation", ioex.getMessage(), true);
            throw new TransactionException(ioex.getMessage());
        }
        
        return certFile;
    }
    //---------------------------------------------------------------------- 
    // Map the payment type to a LinkPoint charge type
    private int translateChargeType()
    {
        // Maps sale to 0, auth-only to 1, delayed capture to 2, credit to 3 and void to 9; any
        // other type falls back to 0, the sale code.
        String type = getType();
        
        if( type.equals(TRANS_TYPE_SALE) ) 
            return 0;
            
        else if( type.equals(TRANS_TYPE_AUTHONLY) )
            return 1;
            
        else if( type.equals(TRANS_TYPE_CREDIT) ) 
            return 3;
            
        else if( type.equals(TRANS_TYPE_DELAYED_CAPTURE) ) 
            return 2;
            
        else if( type.equals(TRANS_TYPE_VOID) )
            return 9;
            
        else
            return 0;
    }

    //---------------------------------------------------------------------- 
    private double stringToDouble(String s) throws NumberFormatException
    {
        try
        {
            // Treat a missing amount as zero
            if (s == null || s.length() == 0)
                s = "0.00";
                
            // E.g. "12.50" gives 12.5, and null or "" gives 0.0. Text such as "12,50" fails and is
            // rethrown with a fixed message that omits the offending value.
            return (new Double(s)).doubleValue();
            
        }
        catch(NumberFormatException nfex)
        {
            throw new NumberFormatException("Unable to convert an amount for"
                                +" this transaction to numeric value");
        }
    }
    //---------------------------------------------------------------------- 
    // Used to debug transaction
    private void dumpTransaction(JRequest request, JOrder order)
    {
        // Returns at once unless broker debugging is enabled, so no request fields are logged
        // otherwise.
        if (FMPluginBroker._debug == false)
            return;
            
        FMPluginBroker.debug(this, "Dumping Linkpoint transaction:");
        // Only the last four digits of the card number are logged
        String cc = request.getCardNumber();
        FMPluginBroker.debug(this, "CC = "+(cc == null || cc.length() <= 4 ? "****" : "****"+cc.substring(cc.length() - 4)));
        FMPluginBroker.debug(this, "ExMon = "+request.getExpMonth());
        FMPluginBroker.debug(this, "ExYear = "+request.getExpYear());
        FMPluginBroker.debug(this, "Type = "+request.getChargeType());
        FMPluginBroker.debug(this, "RefNum = "+request.getReferenceNumber());
        FMPluginBroker.debug(this, "ConfigFile = "+request.getConfigFile());
        FMPluginBroker.debug(this, "Tax = "+order.getTax());
        FMPluginBroker.debug(this, "Shipping = "+order.getShipping());
        FMPluginBroker.debug(this, "Total = "+request.getChargeTotal());
        FMPluginBroker.debug(this, "Email = "+request.getEmail());
        FMPluginBroker.debug(this, "Zip = "+request.getZip());
        FMPluginBroker.debug(this, "Addrs = "+request.getAddr());
    }
    
    // Used for debugging
    private void debug(String method, String msg, boolean isErrorMsg)
    {
        try
        {
            // Error messages always go to standard output; other messages reach the broker log
            // only when debugging is on. Any exception raised while logging is ignored.
            if (isErrorMsg)
                System.out.println(msg+" @ "+method);

            else if (FMPluginBroker._debug == true)
                FMPluginBroker.debug(this, msg+" @ "+method);
        }
        catch(Exception ex) {}
    }
    
    // Make sure the .der files exist, converting the .pem file if needed
    private void checkPemFile(String id) throws IOException
    {
       String classDir = null;
        File dir = null;
        
        // The JavaCompanion.dir system property, when set, overrides the preferences directory for
        // this check and for getMerchantFileLocation.
        classDir = System.getProperty("JavaCompanion.dir");
        
        // The directory is chosen the same way as in getMerchantFileLocation, so the files checked
        // here are the ones the request later points to.
        if (classDir == null)
            dir = FMPluginBroker.getPreferencesDir();
        else
            dir = new File(classDir);
        
        debug("CheckPEMFile",
        "Searching for LinkPoint files in "+dir.getCanonicalPath(), false);
        
        // Check for certificate & key .der files
        if( !(new File(dir, id+"key.der")).exists() )
        {
            // With no key.der, a .pem file must exist or an IOException stops the transaction.
            // With key.der present but no cert.der, the method also falls through to conversion.
            debug("CheckPEMFile", "key file for "+id+" not found, looking for PEM file.", false);

            // Next check for .PEM file
            if( !(new File(dir, id+".pem")).exists() )
                throw new IOException("Cannote find LinkPoint PEM file named "+id+
                                      ".pem"+
                                      " in the FileMaker Java Extensions Directory");
        }
        else
        {
            debug("CheckPEMFile", "Found key file for "+id, false);
            if( (new File(dir, id+"cert.der")).exists() )
            {
                debug("CheckPEMFile", "Found Certificate file for "+id, false);
                // Both .der files are present, so there is nothing to convert.
                return;
            }
        }
        
        debug("CheckPEMFile", "Found PEM file for "+id, false);
        // Conversion is handed to PemConverter with the store ID and the directory searched above.
        PemConverter.convert(id, dir);
    }

    public String
    toString()
    {
        return "LinkPoint";
    }
    
} //end class LinkPointGateway
