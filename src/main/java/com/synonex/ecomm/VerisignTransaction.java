/*
 * Sends a payment through the PFProAPI library. Each sendTransaction makes sure the API object
 * exists, rewrites the certificate file once per JVM and sets the cert path. It then builds a
 * NAME=value request in requestBuffer through addRequestParam, reads proxy settings from
 * CCAuthorize.properties, opens a context, submits and stores the raw reply in a VerisignResponse.
 * Any exception along the way marks that response as an error rather than propagating, and the
 * context is destroyed in every case.
 */
package com.synonex.ecomm;

import com.Verisign.payment.PFProAPI;
import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class VerisignTransaction extends PaymentGateway2 {

    /**
     * isTestMode picks between the two hosts when sending; both use the same port.
     */
    final String testHost = "test-payflow.verisign.com";
    final String liveHost = "payflow.verisign.com";
    final int port = 443;
    protected URL url;
    /**
     * Recreated by each sendTransaction after the cert checks pass; addRequestParam appends to it.
     */
    protected StringBuffer requestBuffer = null;
    protected PFProAPI payflowApi = null;


    /**
     * A failure here is only printed. payflowApi stays null and sendTransaction creates it again.
     */
    public VerisignTransaction() {
        try {
            payflowApi = new PFProAPI();
            FMPluginBroker.debug(this, "Using PayFlow Pro API Version: " + payflowApi.Version());
        } catch (Exception e) {
            System.out.println("Error creating Verisign Context during initialization: " + e.getMessage());
        }
    }

    /**
     * Null or empty values add nothing. The ampersand flag is set for every parameter after the
     * first, e.g. ("AMT", "10.00", true) appends "&AMT=10.00". In the debug log the values of PWD,
     * ACCT, CVV2 and SWIPE are masked, and an error while logging is printed and does not stop the
     * request.
     */
    private void addRequestParam(String name, String value, boolean preceedWithAmpersand) {
        if (value == null || value.equals("")) {
            return;
        } else {
            String formattedParam = formatParam(name, value);
            requestBuffer.append((preceedWithAmpersand ? "&" : "") + formattedParam);
            try {
                if (FMPluginBroker._debug) {
                    if (name.equals("PWD") || name.equals("ACCT") || name.equals("CVV2") || name.equals("SWIPE"))
                        FMPluginBroker.debug(this, "Verisign30 Param: " + name + "=XXXXX");
                    else
                        FMPluginBroker.debug(this, "Verisign30 Param: " + formattedParam);
                }
            } catch (Exception e) {
                System.out.println("AddReqParam@Verisign30 Module: " + e.getMessage());
            }
        }
    }

    // values containing '&' or '=' are sent as NAME[length]=value
    private String formatParam(String name, String value) {
        // Values are sent without encoding. A value containing either separator carries its length
        // in the name, e.g. ("COMMENT1", "A&B") gives "COMMENT1[3]=A&B", while ("AMT", "5") gives
        // "AMT=5".
        String length = "";
        if (value == null) {
            return "";
        } else if (value.indexOf('&') < 0 && value.indexOf('=') < 0) {
            return name + "=" + value;
        } else {
            length = String.valueOf((value).length());
            name = name + "[" + length + "]";
            return name + "=" + value;
        }
    }

    public GatewayResponse execute() {
        return sendTransaction();
    }

    // Maps the transaction type to a PayFlow Pro TRXTYPE code.
    private String getTrxType() throws PluginException {
        String transactionType = getTransactionType();

        // A null transaction type is treated as a sale ("S").
        if (transactionType == null || transactionType.equalsIgnoreCase(AUTH_CAPTURE_TYPE)) {
            return "S";
        } else if (transactionType.equalsIgnoreCase(VOID_TYPE)) {
            return "V";
        } else if (transactionType.equalsIgnoreCase(AUTH_ONLY_TYPE)) {
            return "A";
        } else if (transactionType.equalsIgnoreCase(CREDIT_TYPE)) {
            return "C";
        } else if (transactionType.equalsIgnoreCase(CAPTURE_ONLY_TYPE)) {
            return "F";
        } else if (transactionType.equalsIgnoreCase(PRIOR_AUTH_CAPTURE_TYPE)) {
            return "D";
        } else {
            throw new PluginException("Invalid Sale Type for PayFlow Pro Payment Network {"
                    + transactionType + "}; please use one of: " +
                    AUTH_CAPTURE_TYPE + ", " + VOID_TYPE + ", " + PRIOR_AUTH_CAPTURE_TYPE + ", " + CREDIT_TYPE + ", " + AUTH_ONLY_TYPE);
        }
    }

    public VerisignResponse sendTransaction() {
        // Created before the try so the catch can write the error result into the same object that
        // is returned.
        VerisignResponse response = new VerisignResponse();
        try {

            // Covers the case where the constructor failed to create it.
            if (payflowApi == null) {
                payflowApi = new PFProAPI();
            }
            File certsDir = null;
            // The JavaCompanion.dir system property wins when set; otherwise the plugin
            // preferences directory is used, and in both cases the "certs" subdirectory below it.
            String verisignCompDir = System.getProperty("JavaCompanion.dir");
            if (verisignCompDir != null)
                certsDir = new File(verisignCompDir);
            else
                certsDir = FMPluginBroker.getPreferencesDir();

            certsDir = new File(certsDir, "certs");

            // The certs directory must exist before anything is sent; fixCertFile may also throw,
            // which aborts the request.
            if (certsDir.exists() && certsDir.isDirectory()) {
                fixCertFile(certsDir);
            } else {
                throw new PluginException("Missing 'certs' directory. Verisign PayFlow Pro 3.0 requires a certs directory with a specific file in it. This directory must be placed into the 'FileMaker Java Extensions' directory within your FileMaker directory");
            }

            payflowApi.SetCertPath(certsDir.getAbsolutePath());
            FMPluginBroker.debug(this, "Verisign3.0 Certs dir: " + certsDir.getAbsolutePath());
            requestBuffer = new StringBuffer();

            FMPluginBroker.debug(this, "Starting Versign Transaction");

            // Card tender by default. ECHECK maps to K and ACH to A. A null payment method keeps
            // C.
            String tenderType = "C";

            String paymentMethod = getPaymentMethod();
            if (paymentMethod != null) {
                FMPluginBroker.debug(this, "PAYMENT METHOD = " + paymentMethod);
                if (getPaymentMethod().equalsIgnoreCase(ECHECK_METHOD)) {
                    tenderType = "K";
                } else if (getPaymentMethod().equalsIgnoreCase(ACH_METHOD)) {
                    tenderType = "A";
                }
            }
            addRequestParam("USER", getLogin(), false);
            addRequestParam("VENDOR", getLogin(), true);
            addRequestParam("PWD", getTransactionKey(), true);
            addRequestParam("AMT", getFinalPrice(), true);
            // ACCT here carries the card number; for K or A tenders a second ACCT with bankAccount
            // is appended further down.
            addRequestParam("ACCT", getCreditCardNumber(), true);

            addRequestParam("EXPDATE", getExpiryDate(), true);

            // Throws for an unknown transaction type. That aborts the request with result code 3.
            addRequestParam("TRXTYPE", getTrxType(), true);
            addRequestParam("TENDER", tenderType, true);
            if (!isEmpty(getSwipeData())) {
                addRequestParam("SWIPE", getSwipeData(), true);
            }

            // ORIGID, like every other parameter here, is left out when its getter returns null or
            // an empty string.
            addRequestParam("ORIGID", getTransactionId(), true);
            addRequestParam("INVNUM", getInvoiceNumber(), true);
            addRequestParam("CUSTCODE", getCustomerId(), true);

            addRequestParam("FIRSTNAME", getFirstName(), true);
            addRequestParam("LASTNAME", getLastName(), true);
            addRequestParam("COMMENT1", getDescription(), true);
            addRequestParam("STREET", getAddress(), true);
            addRequestParam("EMAIL", getEmail(), true);

            addRequestParam("CITY", getCity(), true);
            addRequestParam("STATE", getBillToState(), true);
            addRequestParam("ZIP", getZip(), true);

            addRequestParam("CVV2", getCardVerificationValue(), true);

            if (!isEmpty(getTaxExempt())) {
                addRequestParam("TAXEXEMPT", getTaxExempt(), true);
            }
            if (!isEmpty(getFreight())) {
                addRequestParam("FREIGHTAMT", getFreight(), true);
            }
            if (!isEmpty(getTax())) {
                addRequestParam("TAXAMT", getTax(), true);
            }
            if (!isEmpty(getPoNumber())) {
                addRequestParam("PONUM", getPoNumber(), true);
            }

            // partner id, defaults to VeriSign
            String partner = getPartner();
            if (partner == null || partner.length() == 0)
                partner = "VeriSign";

            addRequestParam("PARTNER", partner, true);

            // Capture-only sends the bank authorization code and skips the check fields even for
            // non-card tenders; other non-card tenders add the bank and check fields.
            if (getTransactionType().equalsIgnoreCase(CAPTURE_ONLY_TYPE)) {
                addRequestParam("AUTHCODE", getBankAuthorizationCode(), true);
            } else if (!tenderType.equals("C")) {
                addRequestParam("ACCT", bankAccount, true);
                // "SAVINGS" in any case gives "S" and any other non-null type gives "C"; a null
                // type gives "", which addRequestParam drops.
                addRequestParam("ACCTTYPE", bankAccountType != null ? (bankAccountType.equalsIgnoreCase("SAVINGS") ? "S" : "C") : "", true);

                String fullName = getNameOnCheck();
                // Without a name on the check, the first and last name fields are joined with a
                // space, e.g. "Ann" and "Lee" give "Ann Lee".
                if (fullName == null)
                    fullName = firstName + " " + lastName;
                addRequestParam("NAME", fullName, true);

                addRequestParam("DOB", getDateOfBirth(), true);
                addRequestParam("SS", getSsNumber(), true);
                addRequestParam("DL", getDriversLicense(), true);
                addRequestParam("CHKTYPE", getCheckType(), true);

                // without a MICR line, build one from the bank fields
                String micrString = getMicrNumber();
                if (micrString == null || micrString.equals("")) {
                    String accountNumber = (bankAccount == null) ? "" : bankAccount;
                    String routingNumber = (bankABACode == null) ? "" : bankABACode;
                    String checkNumber = (getCheckNumber() == null) ? "" : getCheckNumber();
                    // Concatenated in the order routing number, account number, check number, with nulls taken as
                    // empty.
                    micrString = routingNumber + accountNumber + checkNumber;
                }
                addRequestParam("MICR", micrString, true);
                addRequestParam("CHKNUM", getCheckNumber(), true);
            }

            String host = isTestMode() ? testHost : liveHost;

            String proxyAddress = "";
            int proxyPort = 0;
            String proxyLogin = "";
            String proxyPassword = "";
            // Missing keys fall back to "" and port 0. If the port is not numeric, parseInt throws
            // after proxyAddress is read, so login and password stay "" and the send continues.
            Properties  properties = FMPluginBroker.JCGetProperties("CCAuthorize.properties");
            try {
                proxyAddress = properties.getProperty("verisign.proxyAddress", "");
                proxyPort = Integer.parseInt(properties.getProperty("verisign.proxyPort", "0"));
                proxyLogin = properties.getProperty("verisign.proxyLogin", "");
                proxyPassword = properties.getProperty("verisign.proxyPassword", "");
                FMPluginBroker.debug(this, "Proxy: " + proxyAddress);

            } catch (Exception e) {
                FMPluginBroker.debug(this, "Error retrieving Verisign proxy server info: " + e.getMessage());
            }
            FMPluginBroker.debug(this, "Contacting Verisign Network... "
                    + host + ":" + port + "; Timeout = " + getTimeout());

            // If getTimeout() is not numeric, new Integer throws and
            // the result code is 3.
            payflowApi.CreateContext(host, port, new Integer(getTimeout()), proxyAddress, proxyPort,
                    proxyLogin, proxyPassword);

            // The reply string is stored unparsed as the native response object; a null reply is
            // logged as "<missing>".
            String strResult = payflowApi.SubmitTransaction(requestBuffer.toString());
            FMPluginBroker.debug(this, "Verisign Response: " + (strResult == null ? "<missing>" : strResult));
            response.setNativeResponseObject(strResult);
        } catch (Exception e) {
            // Every failure from cert checks to submission lands here, so callers always get a
            // response object instead of an exception.
            e.printStackTrace();
            response.setResultCode(GatewayResponse.RESULT_ERROR);
            response.setResponseText("Error: " + e.getMessage());
        } finally {
            // Runs on every path where the API object exists, including failures before
            // CreateContext was reached.
            if (payflowApi != null)
                payflowApi.DestroyContext();
        }

        return response;
    }

    /**
     * Static, so it is shared by every instance in the JVM; it is set only after the move
     * succeeds, so a failed rewrite is tried again on the next send.
     */
    private static boolean certsFixed = false;

    // Rewrites the first file in the certs directory with \n line endings, once per run.
    private void fixCertFile(File certsDir) throws PluginException {
        String tempFileName = "tempCertFile";
        BufferedReader br = null;
        PrintWriter out = null;
        try {
            if (!certsFixed) {
                FMPluginBroker.debug(this, "Fixing Verisign3.0 Cert file...");
                // The file chosen is whichever name the directory listing returns first; a listing
                // error makes list return null, which ends in the catch below.
                String[] fileNames = certsDir.list();
                if (fileNames.length < 1) {
                    throw new PluginException("Missing Verisign3.0 cert file.");
                }
                File orig = new File(certsDir, fileNames[0]);
                File tempFile = new File(certsDir, tempFileName);
                // Removes a temp file left by an earlier run so FileWriter starts empty.
                if (tempFile.exists() && !tempFile.isDirectory())
                    tempFile.delete();

                br = new BufferedReader(new FileReader(orig));
                out = new PrintWriter(new FileWriter(tempFile));
                String line;
                // readLine strips "\r\n", "\r" or "\n", and each line is written back with "\n",
                // so "ABC\r\n" becomes "ABC\n".
                while ((line = br.readLine()) != null) {
                    out.print(line + "\n");
                }
                // Both files are closed before the move so the temp file's contents are complete
                // when it replaces the original; the second close in finally has no further
                // effect.
                out.flush();
                out.close();
                br.close();
                // The temp file replaces the original in one step; if that fails, the original
                // stays as it was.
                Files.move(tempFile.toPath(), orig.toPath(), StandardCopyOption.REPLACE_EXISTING);
                certsFixed = true;
            }
        } catch (Exception e) {
            System.out.println("Error while attempting to 'fix' Verisign3.0 cert file. "
                    + e.getMessage());
            // Rethrown so sendTransaction aborts before contacting the network.
            throw new PluginException(e.getMessage());
        } finally {
            // Closes the files, then removes the temp file whether the rewrite succeeded or failed.
            try {
                if (out != null)
                    out.close();
                if (br != null)
                    br.close();
                // After a successful move the temp file no longer exists, so this delete only acts
                // when the rewrite failed.
                File tempFile = new File(certsDir, tempFileName);
                if (tempFile.exists() && !tempFile.isDirectory())
                    tempFile.delete();
            } catch (Exception e) {
            }
        }
    }

    public String toString() {
        return "Verisign";
    }
}
