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

/**
 * LinkPoint PaymentGateway2 Interface.
 *
 */
public class LinkPointGateway2 extends PaymentGateway2 {

    final String stagingHost = "staging.linkpt.net";
    final String liveHost = "secure.linkpt.net";

    private int chargeType = 0;

    private final int certType = 1;
    private final int keyType = 2;

    public GatewayResponse execute ()
    {
        log("sendTransaction", "Creating LinkPoint Transaction", false);
        return authorize();
    }

    /**
     * Create the transaction and send it to Linkpoint.
     * @return LinkPointResponse Transaction Response Object
     */
    public LinkPointResponse2 authorize ( )
    {
        LinkPointResponse2 response = new LinkPointResponse2();

        try
        {
            chargeType = getTransactionCode();

            // Search for PEM and key files and create them if neccesary
            checkKeyFiles(getLogin());

            // Create request object
            JRequest req = createRequest();
            log("authorize", "Request created", false);
            JOrder order = createOrder();
            log("authorize", "Order created", false);

            //Assign the total to the request object if not voiding (9 = VOID).
            if (chargeType != 9)
            {
                req.setChargeTotal(parseAmount(getFinalPrice()));
                order.setSubtotal(req.getChargeTotal() - order.getTax() - order.getShipping());
            }

            // Add order item to the order
            JOrderItem oi = createOrderItem();
            order.addItems(oi);
            log("authorize", "Order Item created", false);

            dumpTransaction(req, order);

            // Create Payment Object
            JPayment payment = new JPayment();

            // Create Charge Object and send transaction
            JCharge charge = payment.processTransaction(req, order);

            log("authorize", "Response from LinkPoint server received: Result = " +
                    charge.getApproved() + " - " + charge.getError() + "; Order # = " + charge.getOrdernum(), false);

            response.setNativeResponseObject(charge);
        } catch (Exception e)
        {
            log("LinkPoint:authorize", e.getMessage(), true);
            response.setResultCode(GatewayResponse.RESULT_ERROR);
            response.setResponseText("Plugin Error: " + e.getMessage());
        }
        return response;
    }

    /**
     * Assemble the first part of a Linkpoint message.
     * @return LinkpointRequest Object
     */
    private JRequest createRequest( ) throws TransactionException
    {
        JRequest req = new JRequest();
        try
        {
            // MUST BE SET FIRST. This sets the transaction type to either
            // production or test credit card transactions.
            String storeId = getLogin();
            if (storeId == null || storeId.length() == 0)
            {
                throw new TransactionException("Missing merchant store ID (login id)");
            }
            storeId = storeId.trim();
            req.setConfigFile(storeId);
            req.setChargeType(getTransactionCode());

            String hostName = (isTestMode() ?
                    stagingHost :
                    liveHost);

            req.setHost(hostName);

            //If we are not doing Void, we want to add CCard Info.
            //VOIDs only need OrderNum and APPROVAL Code
            if (chargeType != 9)
            {
                req.setCardNumber(getCreditCardNumber());

                String expDate = getExpiryDate();
                req.setExpMonth(getExpiryMonth(expDate));

                expDate = getExpiryYear(getExpiryDate());

                //Handle format "YYYY"
                if (expDate.length() > 2)
                {
                		expDate = expDate.substring(2);
                }
                req.setExpYear(expDate);

                String refNum = getTransactionId(); //order ref
                if (refNum != null && refNum.length() > 0)
                		req.setReferenceNumber(refNum);

                req.setEmail(getEmail());
                req.setZip(getZip());
                req.setAddr(getAddress());

            }
            req.setCertfile(getMerchantFile(storeId, certType).getCanonicalPath());
            req.setKeyfile(getMerchantFile(storeId, keyType).getCanonicalPath());

        } catch (TransactionException te) {
            log("createJRequest", te.getMessage(), true);
            te.fillInStackTrace();
            throw te;
        } catch (PluginException e) {
            log("createJRequest", e.getMessage(), true);
            throw new TransactionException(e.getMessage());
        } catch (Exception e) {
            log("createJRequest", e.getMessage(), true);
            throw new TransactionException(e.getMessage());
        }

        return req;
    }

    private JOrder createOrder( ) throws TransactionException {
        JOrder order = new JOrder();
        try
        {
            // Set order number
            order.setOid(getInvoiceNumber());

            //If the trans is VOID, don't add CCHD information
            // VOIDs only need Order and APPROVAL numbers
            if (chargeType == 9)return order;

            order.setUserid(getCustomerId());
            order.setBname(getFirstName() + " " + getLastName());
            order.setBcompany(getCompanyName());
            order.setPhone(getPhone());
            order.setFax(getFax());
            order.setBaddr1(getAddress());
            order.setBcity(getCity());
            order.setBstate(getBillToState());
            order.setBzip(getZip());
            order.setBcountry(getCountry());
            order.setSname(getShipToFirstName() + " " + getShipToLastName());
            order.setSaddr1(getShipToAddress());
            order.setScity(getShipToCity());
            order.setSstate(getShipToState());
            order.setSzip(getShipToZip());
            order.setScountry(getShipToCountry());

            // Set order shipping, tax and VAT
            order.setShipping(parseAmount(getFreight()));
            order.setTax(parseAmount(getTax()));
            order.setVattax(parseAmount(getDuty()));

        } catch (Exception e)
        {
            log("createJOrder", e.getMessage(), true);
            throw new TransactionException(e.getMessage());
        }

        return order;
    }


    /*
     Sending minimal info to Linkpoint.
    */
    private JOrderItem createOrderItem( ) throws TransactionException
    {
        JOrderItem oi = new JOrderItem();
        try
        {
            oi.setItemNumber(1);
            oi.setItemID(getDescription());
            oi.setDescription(getDescription());

            // The price of the item is the full amount of the
            // transaction.  We send only one "lineitem" to Linkpoint.
            oi.setPrice(parseAmount(getFinalPrice()));
            oi.setQuantity(1);

        } catch (Exception ex)
        { /* NO-OP */ }
        return oi;
    }

    /**
     * Gets a file location for a LinkPoint key or certificate.
     * @param merchantId Merchant ID
     * @param type Either key or certificate
     * @return File object representing the location of the key or certificate
     */
    private File getMerchantFile(String merchantId, int type) throws TransactionException
    {
        String fileName = "";
        String message = "";
        File merch = null;
        String dir = System.getProperty("JavaCompanion.dir");
        File fmAppDir = dir == null ? FMPluginBroker.getPreferencesDir() : new File(dir);

        if (type == certType)
        {
            fileName = merchantId + "cert.der";
        }
        else
        {
            fileName = merchantId + "key.der";
        }
        merch = new File(fmAppDir, fileName);
        if (!merch.exists())
        {
            message = "LinkPoint key or certicate file not found (using name: " + fileName + ")";
            System.out.println(message);
            throw new TransactionException(message);
        }
        else
        {
            if (!merch.canRead())
            {
                message = "LinkPoint key or certicate file cannot be read (using name: " +
                    fileName + "). Check file permissions.";
                System.out.println(message);
                throw new TransactionException(message);
            }
        }
        try
        {
            log("getMerchantFile", "Filepath: " + merch.getName(), false);
            log("getMerchantFile", "Filepath: " + merch.getCanonicalPath(), false);
        }
        catch (IOException ioe)
        {
            log("getMerchantFileLocation", ioe.getMessage(), true);
            throw new TransactionException(ioe.getMessage());
        }

        return merch;
    }

    /**
     * Get the code used by LinkPoint for the transaction type.
     */
    private int getTransactionCode()
    {
        String transType = getTransactionType();

        if (transType.equals(AUTH_CAPTURE_TYPE))
            {return 0; } // sale
        else if (transType.equals(AUTH_ONLY_TYPE))
            {return 1; } // pre-authorization
        else if (transType.equals(CREDIT_TYPE))
            {return 3; } // credit
        else if (transType.equals(PRIOR_AUTH_CAPTURE_TYPE))
            {return 2; } // post-authorization
        else if (transType.equals(VOID_TYPE))
            {return 9; } // void
        else return 0;
    }

    /**
     * Method that accepts a string and converts to a double.
     * @param strValue The amount
     * @return The amount as a double value
     * @throws NumberFormatException
     */
    private double parseAmount(String strValue) throws NumberFormatException
    {

        if (strValue == null || strValue.length() == 0) strValue = "0.00";
        try
        {
            return (new Double(strValue)).doubleValue();
        }
        catch (NumberFormatException nfe)
        {
            throw new NumberFormatException("Unable to convert an amount for this transaction to numeric value");
        }
    }




    /**
     * Dumps transaction parameters if debugging is turned on.
     * @param req JRequest object
     * @param order JOrder object
     */
    private void dumpTransaction(JRequest req, JOrder order)
    {
        if (!FMPluginBroker._debug) return;
        FMPluginBroker.debug(this, "Dumping Linkpoint transaction:");
        // only the last four digits of the card number are logged
        String cardNumber = req.getCardNumber();
        FMPluginBroker.debug(this, "CC = " + (cardNumber != null && cardNumber.length() > 4 ?
                "XXXX-XXXX-XXXX-" + cardNumber.substring(cardNumber.length() - 4) : "XXXX"));
        FMPluginBroker.debug(this, "ExMon = " + req.getExpMonth());
        FMPluginBroker.debug(this, "ExYear = " + req.getExpYear());
        FMPluginBroker.debug(this, "Type = " + req.getChargeType());
        FMPluginBroker.debug(this, "RefNum = " + req.getReferenceNumber());
        FMPluginBroker.debug(this, "ConfigFile = " + req.getConfigFile());
        FMPluginBroker.debug(this, "Tax = " + order.getTax());
        FMPluginBroker.debug(this, "Shipping = " + order.getShipping());
        FMPluginBroker.debug(this, "Total = " + req.getChargeTotal());
        FMPluginBroker.debug(this, "Email = " + req.getEmail());
        FMPluginBroker.debug(this, "Zip = " + req.getZip());
        FMPluginBroker.debug(this, "Addrs = " + req.getAddr());
    }

    /**
	 * Conditional logging.
	 *
	 * @param methodName name of method or function to be written with log message
	 * @param logMessage message to be written to the log
	 * @param alwaysWrite boolean flag that indicates whether logMessage should be written even if DEBUG != true
	 */
	private void log(String methodName, String logMessage, boolean alwaysWrite) {
		try {
			if (alwaysWrite) {
                System.out.println (logMessage + " @ " + methodName);
            }
			else if (FMPluginBroker._debug) {
                FMPluginBroker.debug (this, logMessage + " @ " + methodName);
            }
		} catch (Exception e) {}
	}

    private void checkKeyFiles(String storeName) throws IOException
    {
        File merch = null;
        String fileName = null;
        File fileLoc = null;
        String dir = System.getProperty("JavaCompanion.dir");
        if (dir == null) {
            fileLoc = FMPluginBroker.getPreferencesDir();
        }
        else
        {
            fileLoc = new File(dir);
        }

        log("CheckPEMFile", "Searching for LinkPoint files in " + fileLoc.getCanonicalPath(), false);

        fileName = storeName + "key.der";

        merch = new File(fileLoc, fileName);
        if (merch.exists()) {
            log("CheckPEMFile", "Found key file for " + storeName, false);
            //now, check to see if certfile exists...
            merch = new File(fileLoc, storeName + "cert.der");
            if (merch.exists()) {
                log("CheckPEMFile", "Found Certificate file for " + storeName, false);
                return;
            }
        }
        else { //look for PEM.. if EXISTS, EXTRACT!
            merch = null;
            log("CheckPEMFile", "key file for " + storeName + " not found, looking for PEM file.", false);
            merch = new File(fileLoc, storeName + ".pem");
            if (!merch.exists()) {
                throw new IOException("Cannote find LinkPoint PEM file named " + storeName + ".pem" +
                    " in the FileMaker Java Extensions Directory");
            }
        }
        log("CheckPEMFile", "Found PEM file for " + storeName, false);

        PemConverter.convert(storeName, fileLoc); //split files

        return;
    }

    public String toString()
    {
        return "LinkPoint";
    }
}
