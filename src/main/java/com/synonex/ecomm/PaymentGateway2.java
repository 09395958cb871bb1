/*
 * Abstract base for payment gateways that holds one transaction's data as plain string fields
 * behind setters and getters, plus a case-insensitive table of extra parameters. Subclasses read
 * these while building a request in execute and use the shared helpers that split card expiry
 * dates, strip or mask characters, format amounts to two decimals and post to an HTTPS URL through
 * the IAIK library. sendHttpsRequest depends on initializeSsl, which runs once per class loader
 * and registers the IAIK provider and URL handler package before the first connection. The class
 * extends Thread with an empty run, so a subclass supplies any threaded work.
 */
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

public abstract class PaymentGateway2 extends Thread {

    /**
     * Appended after each line sendHttpsRequest reads, so responses come back with CRLF line ends
     * whatever the server sent.
     */
    protected final String CRLF = "\r\n";

    /**
     * Sent by subclasses as the merchant identifier; EMattersGateway posts it as MerchantID.
     */
    protected String login = "";

    protected String finalPrice = "";

    protected String transactionKey = null;

    /**
     * Stored as text and interpreted by isTestMode; the FALSE default means live.
     */
    protected String testMode = "FALSE";

    /**
     * Holds digits only when set through setCreditCardNumber; a direct field write skips that
     * filtering.
     */
    protected String creditCardNumber = "";

    protected String expiryDate = null;

    protected String startDate = null;

    protected String issueNumber = null;

    protected String currency = null;

    protected String bankABACode = null;

    protected String bankAccount = null;

    protected String bankAccountType = null;

    protected String bankName = null;

    protected String transactionId = null;

    protected String paymentMethod = null;

    protected String bankAuthorizationCode = null;

    protected String invoiceNumber = null;

    protected String customerId = null;

    protected String firstName = null;

    protected String lastName = null;

    protected String description = null;

    protected String transactionType = null;

    protected String address = null;

    protected String email = null;

    protected String customerEmail = null;

    protected String merchantEmail = null;

    protected String companyName = null;

    protected String city = null;

    protected String billToState = null;

    protected String zip = null;

    protected String country = null;

    protected String phone = null;

    protected String fax = null;

    protected String shipToFirstName = null;

    protected String shipToLastName = null;

    protected String shipToCompany = null;

    protected String shipToAddress = null;

    protected String shipToCity = null;

    protected String shipToState = null;

    protected String shipToZip = null;

    protected String shipToCountry = null;

    protected String tax = null;

    protected String duty = null;

    protected String freight = null;

    protected String taxExempt = null;

    protected String poNumber = null;

    protected String referrerUrl = null;

    protected String partner = null;

    protected String vendor = null;

    protected String cardVerificationValue = null;

    protected String swipeData = null;

    protected String encryptionKey = null;

    protected String accountToken = null;

    protected String merchantId = null;

    protected String locationId = null;

    protected String driversLicenseState = null;

    protected String checkNumber = null;

    protected String driversLicense = null;

    protected String checkType = null;

    protected String micrNumber = null;

    protected String nameOnCheck = null;

    protected String ssNumber = null;

    protected String dateOfBirth = null;

    protected String payee = null;

    protected String timeout = "45";

    /**
     * Keys are stored upper-cased by setParameter; setParameters can replace the whole table.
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
     * Quoted in the PluginException messages of getExpiryYear and getExpiryMonth.
     */
    public static final String EXPIRY_FORMATS = "MMYY, MMYYYY, MM/YY, MM/YYYY, MM-YY";

    /**
     * Does nothing; a subclass overrides it to do work when started as a thread.
     */
    public void run() {
    }

    /**
     * Each subclass builds and sends its own request here and returns the reply.
     */
    public abstract GatewayResponse execute();

    /**
     * Upper-cases the key so lookups ignore case; a null name is ignored, while a null value makes
     * Hashtable throw NullPointerException.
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
     * Tries the upper-cased name, then X_ plus the name. Example: Bank looks up BANK, then X_BANK.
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
     * Keeps a reference to the given table rather than copying it, and its keys are not
     * upper-cased, so getParameter finds only keys already in upper case. A null table leaves the
     * current one in place.
     */
    public void setParameters (Hashtable aValue) {
        if (null != aValue) {
            parameters = aValue;
        }

        return;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getTimeout() {
        return this.timeout;
    }

    public void setAccountToken(String aValue) {
        accountToken = aValue;
    }

    public String getAccountToken() {
        return accountToken;
    }

    public boolean hasInvoiceNumber () {
        return (null != accountToken);
    }

    public String getReferrerUrl() {
        return this.referrerUrl;
    }

    /**
     * Null or empty input is ignored and the previous URL is kept.
     */
    public void setReferrerUrl(String aValue) {
        if ((aValue != null)
            && (aValue.length() > 0)
        ) {
            this.referrerUrl = aValue;
        }

        return;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getCheckNumber() {
        return this.checkNumber;
    }

    public void setDriversLicense(String aValue) {
        driversLicense = aValue;
    }

    public String getDriversLicense () {
        return driversLicense;
    }

    public void setPayee(String aValue) {
        payee = aValue;
    }

    public String getPayee () {
        return payee;
    }

    public void setMicrNumber(String aValue) {
        micrNumber = aValue;
    }

    public String getMicrNumber() {
        return micrNumber;
    }

    public void setNameOnCheck(String aValue) {
        nameOnCheck = aValue;
    }

    public String getNameOnCheck() {
        return nameOnCheck;
    }

    public void setSsNumber(String ssNumber) {
        this.ssNumber = ssNumber;
    }

    public String getSsNumber() {
        return this.ssNumber;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getDateOfBirth() {
        return this.dateOfBirth;
    }

    public void setLogin (String aValue) {
        login = aValue;

        return;
    }

    public String getLogin () {
        return login;
    }

    public void setPaymentMethod(String aValue) {
        paymentMethod = aValue;

        return;
    }

    /**
     * An unset method is reported as AUTH_CAPTURE.
     */
    public String getPaymentMethod () {
        if (null == paymentMethod) {
            return AUTH_CAPTURE_TYPE;
        } else {
            return paymentMethod;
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

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency () {
        return currency;
    }

    public void setTestMode (String testMode) {
        this.testMode = testMode;

        return;
    }

    public String getTestMode () {
        return testMode;
    }

    /**
     * Keeps only ASCII digits 0 to 9. Example: 4111-1111 1111 1111 is stored as 4111111111111111.
     * A null input is stored as null.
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

    public void setStartDate(String aValue) {
        startDate = aValue;

        return;
    }

    public String getStartDate () {
        return startDate;
    }

    public void setIssueNumber (String aValue) {
        issueNumber = aValue;

        return;
    }

    public String getIssueNumber () {
        return issueNumber;
    }

    public void setInvoiceNumber(String aValue) {
        invoiceNumber = aValue;

        return;
    }

    public String getInvoiceNumber () {
        return invoiceNumber;
    }

    public void setCustomerId(String aValue) {
        customerId = aValue;

        return;
    }

    public String getCustomerId () {
        return customerId;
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

    public void setAddress (String aValue) {
        address = aValue;

        return;
    }

    public String getAddress () {
        return address;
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

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setBankABACode(String aValue) {
        bankABACode = aValue;
    }

    public String getBankABACode () {
        return bankABACode;
    }

    public void setBankAccount(String aValue) {
        bankAccount = aValue;

        return;
    }

    public String getBankAccount () {
        return bankAccount;
    }

    public void setBankAccountType(String aValue) {
        bankAccountType = aValue;
    }

    public String getBankAccountType() {
        return this.bankAccountType;
    }

    public void setBankName(String aValue) {
        bankName = aValue;

        return;
    }

    public String getBankName () {
        return bankName;
    }

    public void setEmail(String aValue) {
        email = aValue;

        return;
    }

    public String getEmail () {
        return email;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerEmail() {
        return this.customerEmail;
    }

    public void setMerchantEmail(String merchantEmail) {
        this.merchantEmail = merchantEmail;
    }

    public String getMerchantEmail() {
        return this.merchantEmail;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return this.city;
    }

    public void setBillToState(String billToState) {
        this.billToState = billToState;
    }

    public String getBillToState() {
        return this.billToState;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getZip() {
        return this.zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return this.country;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFax() {
        return this.fax;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPoNumber(String poNumber) {
        this.poNumber = poNumber;
    }

    public String getPoNumber() {
        return this.poNumber;
    }

    public void setShipToAddress(String aValue) {
        shipToAddress = aValue;
    }

    public String getShipToAddress () {
        return shipToAddress;
    }

    public void setShipToCity(String aValue) {
        shipToCity = aValue;

        return;
    }

    public String getShipToCity () {
        return shipToCity;
    }

    public void setShipToState(String aValue) {
        shipToState = aValue;

        return;
    }

    public String getShipToState() {
        return shipToState;
    }

    public void setShipToZip(String aValue) {
        shipToZip = aValue;

        return;
    }

    public String getShipToZip () {
        return shipToZip;
    }

    public void setShipToCountry(String aValue) {
        shipToCountry = aValue;

        return;
    }

    public String getShipToCountry() {
        return shipToCountry;
    }

    public void setShipToFirstName(String aValue) {
        shipToFirstName = aValue;

        return;
    }

    public String getShipToFirstName() {
        return shipToFirstName;
    }


    public void setShipToLastName(String aValue) {
        shipToLastName = aValue;

        return;
    }

    public String getShipToLastName() {
        return shipToLastName;
    }

    public void setShipToCompany(String aValue) {
        shipToCompany = aValue;

        return;
    }

    public String getShipToCompany() {
        return shipToCompany;
    }

    public void setFreight(String aValue) {
        freight = aValue;
    }

    public String getFreight() {
        return freight;
    }

    public void setTax(String aValue) {
        tax = aValue;
    }

    public String getTax() {
        return tax;
    }

    public void setDuty(String aValue) {
        duty = aValue;

        return;
    }

    public String getDuty() {
        return duty;
    }

    public void setTaxExempt(String aValue) {
        taxExempt = aValue;

        return;
    }

    public String getTaxExempt() {
        return taxExempt;
    }

    public void setTransactionId(String aValue) {
        transactionId = aValue;

        return;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setBankAuthorizationCode(String aValue) {
        bankAuthorizationCode = aValue;

        return;
    }

    public String getBankAuthorizationCode () {
        return bankAuthorizationCode;
    }

    /**
     * Only null, empty or FALSE in any case mean live; any other text, including no or 0, means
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

    public void setEncryptionKey(String aValue) {
        encryptionKey = aValue;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setPartner(String aValue) {
        partner = aValue;
    }

    public String getPartner () {
        return partner;
    }

    public void setCardVerificationValue(String aValue) {
        cardVerificationValue = aValue;
    }

    public String getCardVerificationValue () {
        return cardVerificationValue;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor() {
        return this.vendor;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getCheckType() {
        return this.checkType;
    }

    public void setSwipeData(String aValue) {
        swipeData = aValue;
    }

    public String getSwipeData() {
        return this.swipeData;
    }

    public void setMerchantId(String aValue) {
        merchantId = aValue;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setLocationId(String aValue) {
        locationId = aValue;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setDriversLicenseState(String driversLicenseState) {
        this.driversLicenseState = driversLicenseState;
    }

    public String getDriversLicenseState() {
        return this.driversLicenseState;
    }

    /**
     * Takes the text after the first / or -, or, with no separator, drops the first two characters
     * of a 4 or 6 character date, then parses it and adds 2000 to values below 99. Example: 12/25
     * gives 25 and then 2025; 122027 gives 2027 unchanged. A separator in position 0 does not
     * count as one. A null date throws NullPointerException.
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
                // MMYY or MMYYYY: the year is everything after the two month digits.
                year = expiryDate.substring(2);
            } else {
                throw new PluginException((new StringBuffer()).append("Invalid date format: ").append(expiryDate).append(". Please use one of: ").append(EXPIRY_FORMATS).toString());
            }
        }

        try {
            // length is reused here to hold the parsed year.
            length = Integer.parseInt(year);

            if (length < 99) {
                length += 2000;
            }
        } catch (NumberFormatException e) {
            // Non-numeric year text, such as after 12/2a, is reported with the same message as a
            // bad layout.
            throw new PluginException((new StringBuffer()).append("Invalid date format: ").append(expiryDate).append(". Please use one of: ").append(EXPIRY_FORMATS).toString());
        }

        return String.valueOf(length);
    }

    /**
     * Splits like getExpiryYear but returns the text before the separator as is, without range
     * checking or padding. Example: 1/25 gives 1, 0525 gives 05. A null date throws
     * NullPointerException.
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

    protected String stripNonAlphanumeric (String input) {
        if (null == input)   return input;

        int length = input.length();
        StringBuffer result = new StringBuffer();

        for (int i=0; i < length; i++) {
            // Character.isLetterOrDigit accepts letters and digits of any script, not only ASCII.
            if (Character.isLetterOrDigit(input.charAt(i))) {
                result.append(input.charAt(i));
            }
        }

        return result.toString();
    }

    protected String stripNonDigits (String input) {
        if (null == input)   return input;

        int length = input.length();
        StringBuffer result = new StringBuffer();

        for (int i=0; i < length; i++) {
            // Character.isDigit accepts Unicode digits, unlike the ASCII-only check in
            // setCreditCardNumber.
            if (Character.isDigit(input.charAt(i))) {
                result.append(input.charAt(i));
            }
        }

        return result.toString();
    }

    protected String nullToEmpty (String input) {
        return null != input ? input : "";
    }

    /**
     * Treats null and zero length alike; whitespace counts as content.
     */
    protected boolean isEmpty (String input) {
        if (null == input || input.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows only the last four characters behind a fixed mask, whatever the length. Example:
     * 4111111111111111 gives XXXX-XXXX-XXXX-1111; input shorter than 4 is returned unchanged.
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
     * Removes every comma, parses the rest as a double and formats it with two decimals. Example:
     * 1,234.5 gives 1234.50. A decimal comma is removed too, so 12,50 gives 1250.00. Text that
     * does not parse is returned with its commas removed; a null amount throws
     * NullPointerException.
     */
    public String formatAmount (String amount) {
        Double number = null;
        String result = "";
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        DecimalFormat dec = (DecimalFormat)formatter;
        dec.setGroupingSize(0);
        // The pattern replaces the locale currency pattern, so no currency sign or grouping
        // appears in the output.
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
            // new Double also accepts forms such as 1e3, which formats as 1000.00.
            number = new Double(amount);

            result = formatter.format(number.doubleValue());
        } catch (NumberFormatException e) {
            result = amount;
        }

        return result;
    }

    /**
     * Sends params as the request body with the given method and returns the reply lines, each
     * ended by CRLF. Exceptions from opening, writing or reading reach the caller, except an
     * EOFException after some text was read.
     */
    protected StringBuffer sendHttpsRequest (String method,
                                             String targetUrl,
                                             String params,
                                             String referer) throws MalformedURLException, IOException, ProtocolException, EOFException {

        // The unlocked check skips the synchronized call once setup is done; initializeSsl checks
        // again under its lock.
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
        // The cast to the IAIK connection class relies on initializeSsl having registered
        // iaik.protocol as the URL handler package.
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

        // The output stream is opened and closed even with no params, so the request goes out with
        // an empty body.
        if (params != null && params.length() > 0) {
            os.write(params.getBytes());
            os.flush();
        }
        os.close();

        is = connection.getInputStream();
        br = new BufferedReader(new InputStreamReader(is));

        line = null;

        try {
            while ((line = br.readLine()) != null) {
                // The debug flag was read once before the loop, so a change during the read has no
                // effect.
                if (isDebugOn)   FMPluginBroker.debug(this, (new StringBuffer()).append(debugPrefix).append(line).toString());

                response.append((new StringBuffer()).append(line).append(CRLF).toString());
            }
        } catch (EOFException e) {
            // A partial response is kept; only an empty one is an error.
            if (response.length() == 0) {
                throw e;
            }
        }

        // The reader is closed quietly; a close failure does not lose the response already
        // gathered.
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
            }
        }

        connection.disconnect();

        return response;
    }

    /**
     * volatile so a thread reading it outside the lock sees the value set by initializeSsl.
     */
    private static volatile boolean sslInitialized = false;

    /**
     * Runs once per class loader. The flag is set only after the work, so a thread that sees it
     * set finds the provider and the handler package in place.
     */
    private static synchronized void initializeSsl() {
        // Second check under the lock: a thread that waited while another ran the setup returns
        // here.
        if (sslInitialized) {
            return;
        }

        // 1024 random bytes from the JDK SecureRandom seed the IAIK MetaSeedGenerator before it
        // becomes the default seed generator.
        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[1024];
        random.nextBytes(randomBytes);

        MetaSeedGenerator.setSeed(randomBytes);
        // The Class object is looked up once and cached in metaSeedGeneratorClass.
        SeedGenerator.setDefault(
                metaSeedGeneratorClass == null ?
                    (metaSeedGeneratorClass = loadClassByName("iaik.security.random.MetaSeedGenerator")) : metaSeedGeneratorClass);

        // Security.addProvider appends at the end of the provider list and does nothing if a
        // provider of that name is already installed.
        Security.addProvider(new IAIK());

        Properties p = System.getProperties ();
        // Makes java.net.URL look for protocol handlers under iaik.protocol, which is how
        // sendHttpsRequest gets an IAIK connection for https URLs.
        p.put("java.protocol.handler.pkgs", "iaik.protocol");

        sslInitialized = true;
    }

    private static Class metaSeedGeneratorClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so initializeSsl needs
     * no throws clause.
     */
    private static Class loadClassByName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Prefers the static properties of AuthnetFM and falls back to the system properties when they
     * are null; the returned object is shared, not a copy.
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
