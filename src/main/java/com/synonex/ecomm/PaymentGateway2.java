package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import iaik.protocol.https.HttpsURLConnection;
import iaik.security.provider.IAIK;
import iaik.security.random.MetaSeedGenerator;
import iaik.security.random.SeedGenerator;
import iaik.security.ssl.SSLClientContext;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Base for card gateways. Request data is held as strings in the fields below, and each subclass
 * builds and sends its own request in execute(). The Thread run() here does nothing.
 */
public abstract class PaymentGateway2 extends Thread {

    protected final String CRLF = "\r\n";

    protected String merchantId = "";

    protected String finalPrice = "";

    protected String transactionKey = null;

    protected String testMode = "FALSE";

    protected String creditCardNumber = "";

    protected String expiryDate = null;

    protected String cardVerificationCode = null;

    protected String bankAccount = null;

    protected String address = null;

    protected String city = null;

    protected String phone = null;

    protected String postalCode = null;

    protected String country = null;

    protected String description = null;

    protected String transactionType = null;

    protected String customerId = null;

    protected String userId = null;

    protected String currency = null;

    protected String firstName = null;

    protected String lastName = null;

    protected String orderId = null;

    protected String captureMode = null;

    protected String bankCode = null;

    protected String email = null;

    protected String ipAddress = null;

    protected String purchaseOrder = null;

    protected String companyName = null;

    protected String taxAmount = null;

    protected String shippingAmount = null;

    protected String referenceId = null;

    protected String productDescription = null;

    protected String duplicateWindow = null;

    protected String merchantReference = null;

    protected String transactionLabel = null;

    protected String voidReference = null;

    protected String memo = null;

    protected String authorizationCode = null;

    protected String lineItems = null;

    protected String ticketNumber = null;

    protected String fax = null;

    protected String mobilePhone = null;

    protected String deliveryMethod = null;

    protected String notes = null;

    protected String recipient = null;

    protected String subscriberId = null;

    protected String accountName = null;

    protected String productCode = null;

    protected String recurringStart = null;

    protected String cardBrand = null;

    protected String recurringEnd = null;

    protected String billingCountry = null;

    protected String gatewayUser = null;

    protected String invoiceNumber = null;

    protected String billingPostcode = null;

    protected String billingState = null;

    protected String billingPhone = null;

    protected String customerAddress = null;

    protected String paymentMethod = null;

    protected String billingCity = null;

    protected String secondaryEmail = null;

    protected String shippingAddress = null;

    protected String cardLastFour = null;

    protected String shippingPostcode = null;

    protected String billingStreet = null;

    protected String delimiter = "45";

    /**
     * setParameter stores keys upper-cased. A table passed to setParameters keeps its own keys, so
     * only its upper-case keys can be found by getParameter.
     */
    protected Hashtable parameters = new Hashtable();

    /**
     * Transaction Type:
     * Authorise and capture online card transaction.
     */
    public static final String AUTH_CAPTURE_TYPE = "AUTH_CAPTURE";

    /**
     * Transaction Type:
     * Void previous online card transaction.
     */
    public static final String VOID_TYPE = "VOID";

    /**
     * Transaction Type:
     * Finalise on an existing authorised payment.
     */
    public static final String PRIOR_AUTH_CAPTURE_TYPE = "PRIOR_AUTH_CAPTURE";

    /**
     * Transaction Type:
     * Capture only card transaction.
     */
    public static final String CAPTURE_ONLY_TYPE = "CAPTURE_ONLY";

    /**
     * Transaction Type:
     * Credit transaction.
     */
    public static final String CREDIT_TYPE = "CREDIT";

    /**
     * Transaction Type:
     * Authorize only card transaction.
     */
    public static final String AUTH_ONLY_TYPE = "AUTH_ONLY";

    /**
     * Payment Method:
     * Credit Card.
     */
    public static final String CC_METHOD = "CC";

    /**
     * Payment Method:
     * Electronic Cheque.
     */
    public static final String ECHECK_METHOD = "ECHECK";

    /**
     * Payment Method:
     * Automated Clearing House.
     */
    public static final String ACH_METHOD = "ACH";

    /**
     * Text of the error raised when getExpiryYear or getExpiryMonth cannot split a date.
     */
    public static final String EXPIRY_FORMATS = "MMYY, MMYYYY, MM/YY, MM/YYYY, MM-YY";

    public void run() {
    }

    public abstract GatewayResponse execute();

    /**
     * Keys are upper-cased so lookups ignore case. A null name is ignored, but a null value makes
     * Hashtable.put throw NullPointerException.
     */
    public void setParameter (String name,
                              String aValue) {
        if (null != name) {
            parameters.put(name.toUpperCase(),
            aValue);
        }

        return;
    }

    /**
     * Tries the name upper-cased, then with an "X_" prefix: "bank" looks up "BANK", then "X_BANK".
     * A null name throws NullPointerException.
     */
    public String getParameter (String name) {
        String str = null;

        str = (String)parameters.get(name.toUpperCase());

        if (str == null) {
            name = (new StringBuffer()).append("X_").append(name).toString();

            str = (String)parameters.get(name.toUpperCase());
        }

        return str;
    }

    /**
     * Replaces the table by reference rather than merging into it; null keeps the current table.
     */
    public void setParameters (Hashtable aValue) {
        if (null != aValue) {
            parameters = aValue;
        }

        return;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public void setInvoiceNumber(String aValue) {
        invoiceNumber = aValue;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public boolean hasInvoiceNumber () {
        return (null != invoiceNumber);
    }

    public String getProductCode() {
        return this.productCode;
    }

    /**
     * Null or empty input is ignored and the previous code is kept.
     */
    public void setProductCode(String aValue) {
        if ((aValue != null)
            && (aValue.length() > 0)
        ) {
            this.productCode = aValue;
        }

        return;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public String getCustomerAddress() {
        return this.customerAddress;
    }

    public void setPaymentMethod2(String aValue) {
        paymentMethod = aValue;
    }

    public String getPaymentMethod2 () {
        return paymentMethod;
    }

    public void setBillingStreet(String aValue) {
        billingStreet = aValue;
    }

    public String getBillingStreet () {
        return billingStreet;
    }

    public void setSecondaryEmail(String aValue) {
        secondaryEmail = aValue;
    }

    public String getSecondaryEmail() {
        return secondaryEmail;
    }

    public void setShippingAddress(String aValue) {
        shippingAddress = aValue;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    public void setCardLastFour(String cardLastFour) {
        this.cardLastFour = cardLastFour;
    }

    public String getCardLastFour() {
        return this.cardLastFour;
    }

    public void setShippingPostcode(String shippingPostcode) {
        this.shippingPostcode = shippingPostcode;
    }

    public String getShippingPostcode() {
        return this.shippingPostcode;
    }

    public void setMerchantId (String aValue) {
        merchantId = aValue;

        return;
    }

    public String getMerchantId () {
        return merchantId;
    }

    public void setTransactionType(String aValue) {
        transactionType = aValue;

        return;
    }

    /**
     * An unset type is reported as AUTH_CAPTURE.
     */
    public String getTransactionType () {
        if (null == transactionType) {
            return AUTH_CAPTURE_TYPE;
        } else {
            return transactionType;
        }
    }

    public void setTransactionKey(String aValue) {
        transactionKey = aValue;

        return;
    }

    public String getTransactionKey () {
        return transactionKey;
    }

    public void setFinalPrice(String finalPrice) {
        this.finalPrice = finalPrice;
    }

    public String getFinalPrice () {
        return finalPrice;
    }

    public void setAddress2(String address) {
        this.address = address;
    }

    public String getAddress2 () {
        return address;
    }

    public void setTestMode (String testMode) {
        this.testMode = testMode;

        return;
    }

    public String getTestMode () {
        return testMode;
    }

    /**
     * Keeps only ASCII digits, so "4111 1111-1111 1111" is stored as "4111111111111111". Null is
     * stored as null.
     */
    public void setCreditCardNumber (String aValue) {
        creditCardNumber = aValue;

        if (creditCardNumber == null) {
            return;
        }

        char[] buffer = creditCardNumber.toCharArray();

        StringBuffer destBuffer = new StringBuffer();
        int i = 0;

        for (i = 0; i < buffer.length; i++) {
            if ('0' <= buffer[i] && buffer[i] <= '9') {
                destBuffer.append(buffer[i]);
            }
        }

        creditCardNumber = destBuffer.toString();

        return;
    }

    public String getCreditCardNumber () {
        return creditCardNumber;
    }

    public void setExpiryDate(String aValue) {
        expiryDate = aValue;

        return;
    }

    public String getExpiryDate () {
        return expiryDate;
    }

    public void setCardVerificationCode(String aValue) {
        cardVerificationCode = aValue;

        return;
    }

    public String getCardVerificationCode () {
        return cardVerificationCode;
    }

    public void setBankAccount2 (String aValue) {
        bankAccount = aValue;

        return;
    }

    public String getBankAccount2 () {
        return bankAccount;
    }

    public void setUserId(String aValue) {
        userId = aValue;

        return;
    }

    public String getUserId () {
        return userId;
    }

    public void setCurrency2(String aValue) {
        currency = aValue;

        return;
    }

    public String getCurrency2 () {
        return currency;
    }

    public void setFirstName(String aValue) {
        firstName = aValue;

        return;
    }

    public String getFirstName () {
        return firstName;
    }

    public void setLastName(String aValue) {
        lastName = aValue;

        return;
    }

    public String getLastName () {
        return lastName;
    }

    public void setCompanyName(String aValue) {
        companyName = aValue;

        return;
    }

    public String getCompanyName () {
        return companyName;
    }

    public void setBankCode (String aValue) {
        bankCode = aValue;

        return;
    }

    public String getBankCode () {
        return bankCode;
    }

    public void setCaptureMode(String aValue) {
        captureMode = aValue;

        return;
    }

    /**
     * An unset mode is reported as AUTH_CAPTURE.
     */
    public String getCaptureMode () {
        if (null == captureMode) {
            return AUTH_CAPTURE_TYPE;
        } else {
            return captureMode;
        }
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public void setCity2(String aValue) {
        city = aValue;
    }

    public String getCity2 () {
        return city;
    }

    public void setPhone2(String aValue) {
        phone = aValue;

        return;
    }

    public String getPhone2 () {
        return phone;
    }

    public void setPostalCode(String aValue) {
        postalCode = aValue;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public void setCountry2(String aValue) {
        country = aValue;

        return;
    }

    public String getCountry2 () {
        return country;
    }

    public void setEmail(String aValue) {
        email = aValue;

        return;
    }

    public String getEmail () {
        return email;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    public String getPurchaseOrder() {
        return this.purchaseOrder;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTaxAmount() {
        return this.taxAmount;
    }

    public void setShippingAmount(String shippingAmount) {
        this.shippingAmount = shippingAmount;
    }

    public String getShippingAmount() {
        return this.shippingAmount;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getReferenceId() {
        return this.referenceId;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductDescription() {
        return this.productDescription;
    }

    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    public String getMerchantReference() {
        return this.merchantReference;
    }

    public void setDuplicateWindow(String duplicateWindow) {
        this.duplicateWindow = duplicateWindow;
    }

    public String getDuplicateWindow() {
        return this.duplicateWindow;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public void setAuthorizationCode(String aValue) {
        authorizationCode = aValue;
    }

    public String getAuthorizationCode () {
        return authorizationCode;
    }

    public void setLineItems(String aValue) {
        lineItems = aValue;

        return;
    }

    public String getLineItems () {
        return lineItems;
    }

    public void setTicketNumber(String aValue) {
        ticketNumber = aValue;

        return;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setFax2(String aValue) {
        fax = aValue;

        return;
    }

    public String getFax2 () {
        return fax;
    }

    public void setMobilePhone(String aValue) {
        mobilePhone = aValue;

        return;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setTransactionLabel(String aValue) {
        transactionLabel = aValue;

        return;
    }

    public String getTransactionLabel() {
        return transactionLabel;
    }


    public void setVoidReference(String aValue) {
        voidReference = aValue;

        return;
    }

    public String getVoidReference() {
        return voidReference;
    }

    public void setMemo(String aValue) {
        memo = aValue;

        return;
    }

    public String getMemo() {
        return memo;
    }

    public void setRecipient(String aValue) {
        recipient = aValue;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setDeliveryMethod(String aValue) {
        deliveryMethod = aValue;
    }

    public String getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setNotes(String aValue) {
        notes = aValue;

        return;
    }

    public String getNotes() {
        return notes;
    }

    public void setSubscriberId(String aValue) {
        subscriberId = aValue;

        return;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setDescription2(String aValue) {
        description = aValue;

        return;
    }

    public String getDescription2() {
        return description;
    }

    public void setCustomerId(String aValue) {
        customerId = aValue;

        return;
    }

    public String getCustomerId () {
        return customerId;
    }

    /**
     * Null, empty or "false" in any case means live. Any other text, including "no" or "0", means
     * test.
     */
    public boolean isTestMode () {
        if (null != testMode && !testMode.equals("")) {
            if (testMode.equalsIgnoreCase("FALSE")) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public void setGatewayUser(String user) {
        gatewayUser = user;
    }

    public String getGatewayUser() {
        return gatewayUser;
    }

    public void setRecurringStart(String aValue) {
        recurringStart = aValue;
    }

    public String getRecurringStart () {
        return recurringStart;
    }

    public void setRecurringEnd(String aValue) {
        recurringEnd = aValue;
    }

    public String getRecurringEnd () {
        return recurringEnd;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getCardBrand() {
        return this.cardBrand;
    }

    public void setBillingCity(String billingCity) {
        this.billingCity = billingCity;
    }

    public String getBillingCity() {
        return this.billingCity;
    }

    public void setBillingCountry(String aValue) {
        billingCountry = aValue;
    }

    public String getBillingCountry() {
        return this.billingCountry;
    }

    public void setBillingPostcode(String aValue) {
        billingPostcode = aValue;
    }

    public String getBillingPostcode() {
        return billingPostcode;
    }

    public void setBillingState(String aValue) {
        billingState = aValue;
    }

    public String getBillingState() {
        return billingState;
    }

    public void setBillingPhone(String billingPhone) {
        this.billingPhone = billingPhone;
    }

    public String getBillingPhone() {
        return this.billingPhone;
    }

    /**
     * Splits at the first '/' or '-' after position 0. Otherwise it takes everything after the
     * month from a 4- or 6-character value. Null input throws NullPointerException.
     */
    public String getExpiryYear(String expiryDate) throws PluginException {
        String year = "";
        int index = 0;
        int length = 0;

        index = expiryDate.indexOf('/');

        if ((index = expiryDate.indexOf('/')) > 0) {
            year = expiryDate.substring(index + 1);
        } else if ((index = expiryDate.indexOf('-')) > 0) {
            year = expiryDate.substring(index + 1);
        } else {
            length = expiryDate.length();

            if (length == 4
                || length == 6
            ) {
                year = expiryDate.substring(2);
            } else {
                throw new PluginException((new StringBuffer()).append("Invalid date format: ").append(expiryDate).append(". Please use one of: ").append(EXPIRY_FORMATS).toString());
            }
        }

        try {
            // The variable is reused to hold the year. "12/25" gives 25, which becomes 2025, and
            // "052030" gives 2030, which is kept as is.
            length = Integer.parseInt(year);

            if (length < 99) {
                length += 2000;
            }
        } catch (NumberFormatException e) {
            throw new PluginException((new StringBuffer()).append("Invalid date format: ").append(expiryDate).append(". Please use one of: ").append(EXPIRY_FORMATS).toString());
        }

        return String.valueOf(length);
    }

    /**
     * The month is returned as text and is not checked as a number: "5/26" gives "5", while "0526"
     * gives "05".
     */
    public String getExpiryMonth(String expiry) throws PluginException {
        String month = "";
        int index = 0;

        if ((index = expiry.indexOf('/')) > 0) {
            month = expiry.substring(0, index);
        } else if ((index = expiry.indexOf('-')) > 0) {
            month = expiry.substring(0, index);
        } else {
            int length = expiry.length();

            if (length == 4
                || length == 6
            ) {
                month = expiry.substring(0, 2);
            } else {
                throw new PluginException((new StringBuffer()).append("Invalid date format: ").append(expiry).append(". Please use one of: ").append(EXPIRY_FORMATS).toString());
            }
        }

        return month;
    }

    /**
     * Character.isLetterOrDigit also keeps non-ASCII letters and digits. Null is returned as null.
     */
    protected String stripNonAlphanumeric (String input) {
        if (null == input)   return input;

        int length = input.length();
        StringBuffer result = new StringBuffer();

        for (int i=0; i < length; i++) {
            if (Character.isLetterOrDigit(input.charAt(i))) {
                result.append(input.charAt(i));
            }
        }

        return result.toString();
    }

    /**
     * Character.isDigit accepts any Unicode digit, unlike the ASCII range test in
     * setCreditCardNumber.
     */
    protected String stripNonDigits (String input) {
        if (null == input)   return input;

        int length = input.length();
        StringBuffer result = new StringBuffer();

        for (int i=0; i < length; i++) {
            if (Character.isDigit(input.charAt(i))) {
                result.append(input.charAt(i));
            }
        }

        return result.toString();
    }

    protected String nullToEmpty (String input) {
        return null != input ? input : "";
    }

    protected boolean isEmpty (String input) {
        if (null == input || input.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Values shorter than four characters come back unmasked. Otherwise the same fixed prefix is
     * used whatever the length: "4111111111111111" gives "XXXX-XXXX-XXXX-1111".
     */
    protected String maskCardNumber (String ccn) {
        if (ccn == null)  return ccn;

        final int ccnLen  = ccn.length();

        if (ccnLen < 4) return ccn;

        StringBuffer result = new StringBuffer();
        result.append("XXXX-XXXX-XXXX-")
              .append(ccn.substring(ccnLen - 4));

        return result.toString();
    }

    /**
     * Every comma is dropped as a grouping mark before parsing, so "1,234.5" gives "1234.50" and
     * "1.234,50" gives "1.23". Unparseable input is returned with its commas removed. Null input
     * throws NullPointerException.
     */
    public String formatAmount (String amount) {
        Double number = null;
        String result = "";
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        // formatter and dec are the same object, so the pattern below replaces the currency
        // pattern and no symbol is printed. The decimal separator still comes from the default
        // locale.
        DecimalFormat dec = (DecimalFormat)formatter;
        dec.setGroupingSize(0);
        dec.applyPattern("#0.00");

        int commaIndex = amount.indexOf(',');

        if (commaIndex >= 0) {
            StringTokenizer commaToks = new StringTokenizer(amount, ",", false);
            StringBuffer sb = new StringBuffer();

            while (commaToks.hasMoreTokens()) {
                sb.append(commaToks.nextToken());
            }

            amount = sb.toString();
        }

        try {
            number = new Double(amount);

            result = formatter.format(number.doubleValue());
        } catch (NumberFormatException e) {
            result = amount;
        }

        return result;
    }

    /**
     * Sends params as the request body and returns the reply lines, each ending in CRLF.
     */
    protected StringBuffer sendHttpsRequest (String method,
                                             String targetUrl,
                                             String params,
                                             String referer) throws MalformedURLException, IOException, ProtocolException, EOFException {

        // Unlocked fast check. initializeSsl checks the flag again under its lock.
        if (!sslInitialized) {
            initializeSsl();
        }

        URL url = null;
        HttpsURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        BufferedReader br = null;
        StringBuffer response = new StringBuffer();
        String line = "";
        String debugPrefix = ">> ";
        boolean isDebugOn = FMPluginBroker._debug;

        url = new URL(targetUrl);
        // The cast depends on the protocol handler package set in initializeSsl being in effect
        // before the first https URL is created.
        connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLContext(new SSLClientContext());
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);

        if (referer != null)
        {
            connection.setRequestProperty("Referer", referer);
        }

        os = connection.getOutputStream();

        if (params != null && params.length() > 0) {
            // Encoded with the platform default charset.
            os.write(params.getBytes());
            os.flush();
        }
        os.close();

        is = connection.getInputStream();
        br = new BufferedReader(new InputStreamReader(is));

        line = null;

        try {
            while ((line = br.readLine()) != null) {
                if (isDebugOn)   FMPluginBroker.debug(this, (new StringBuffer()).append(debugPrefix).append(line).toString());

                // Line ends are rewritten as CRLF, including after the last line, whatever the
                // server sent.
                response.append((new StringBuffer()).append(line).append(CRLF).toString());
            }
        } catch (EOFException e) {
            // A partial response is kept; only an empty one is an error.
            if (response.length() == 0) {
                throw e;
            }
        }

        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
            }
        }

        connection.disconnect();

        return response;
    }

    private static volatile boolean sslInitialized = false;

    /**
     * Runs once per class loader. The flag is set only after the work, so a thread that sees it
     * set finds the provider and the handler package in place.
     */
    private static synchronized void initializeSsl() {
        if (sslInitialized) {
            return;
        }

        // The meta seed generator is seeded with 1024 bytes from SecureRandom before it is made
        // the default.
        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[1024];
        random.nextBytes(randomBytes);

        MetaSeedGenerator.setSeed(randomBytes);
        // The class object is looked up once and cached in metaSeedGeneratorClass.
        SeedGenerator.setDefault(
                metaSeedGeneratorClass == null ?
                    (metaSeedGeneratorClass = loadClassByName("iaik.security.random.MetaSeedGenerator")) : metaSeedGeneratorClass);

        // Security.addProvider appends IAIK at the lowest preference and does nothing if a
        // provider of that name is already installed.
        Security.addProvider(new IAIK());

        Properties p = System.getProperties ();
        // Overwrites any existing value of this property. URL caches a handler per protocol, so
        // this must happen before https is first used in the JVM.
        p.put("java.protocol.handler.pkgs", "iaik.protocol");

        sslInitialized = true;
    }

    private static Class metaSeedGeneratorClass;

    /**
     * Turns the checked ClassNotFoundException into an error so the lookup can be used inside an
     * expression.
     */
    private static Class loadClassByName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The object returned is shared, not copied; without AuthnetFM.properties it is the live JVM
     * system properties.
     */
    protected Properties getSettings() {
        Properties props = null;
        props = AuthnetFM.properties;

        if (props == null) {
            props = System.getProperties();
        }

        return props;
    }

}
