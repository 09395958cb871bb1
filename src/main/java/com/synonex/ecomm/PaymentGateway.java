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
 * Base class for the payment gateways.  It holds the data of a
 * transaction and offers the helpers that the gateways use to
 * send it over HTTPS.
 */
public abstract class PaymentGateway extends Thread
{
    protected final String  CRLF = "\r\n";

    /**
     * Login, amount and card number start out empty rather than null, so their getters return ""
     * until they are set.
     */
    protected String        fLogin            = "";
    protected String        fAmount           = "";
    protected String        fPassword         = null;
    /**
     * The default of "FALSE" keeps test mode off until setTestRequest is called.
     */
    protected String        fTest_req         = "FALSE";
    protected String        fCc               = "";
    protected String        fExp              = null;
    protected String        fStartDate        = null;
    protected String        fIssueNumber      = null;
    protected String        fCurrency         = null;
    protected String        fABA              = null;
    protected String        fBankAcct         = null;
    protected String        fBankAcctType     = null;
    protected String        fBankName         = null;
    protected String        fTransID          = null;
    protected String        fPayMethod        = null;
    protected String        fBankAuthCode     = null;
    protected String        fInvoice          = null;
    protected String        fCustomerID       = null;
    protected String        fFname            = null;
    protected String        fLname            = null;
    protected String        fDesc             = null;
    protected String        fType             = null;
    protected String        fAddress          = null;
    protected String        fEmail            = null;
    protected String        fEmailCustomer    = null;
    protected String        fEmailMerchant    = null;
    protected String        fCompany          = null;
    protected String        fCity             = null;
    protected String        fState            = null;
    protected String        fZip              = null;
    protected String        fCountry          = null;
    protected String        fPhone            = null;
    protected String        fFax              = null;
    protected String        fShipFirstName    = null;
    protected String        fShipLastName     = null;
    protected String        fShipCompany      = null;
    protected String        fShipAddress      = null;
    protected String        fShipCity         = null;
    protected String        fShipState        = null;
    protected String        fShipZip          = null;
    protected String        fShipCountry      = null;
    protected String        fTax              = null;
    protected String        fDuty             = null;
    protected String        fFreight          = null;
    protected String        fTaxExempt        = null;
    protected String        fPONum            = null;
    protected String        fAuthnetRefererURL = null;
    protected String        fPartnerID        = null;
    protected String        fVendor           = null;
    protected String        fCardVerificationValue = null;

    protected String        fSwipeString      = null;
    protected String        fEncryptionKey    = null;
    protected String        fAccountToken     = null;
    protected String        fMerchantId       = null;
    protected String        fLocationId       = null;

    protected String        fDriversLicState  = null;
    protected String        fCheckNumber      = null;
    protected String        fDriversLicense   = null;
    protected String        fCheckType        = null;
    protected String        fMicrNum          = null;
    protected String        fNameOnCheckAcct  = null;
    protected String        fSSNum            = null;
    protected String        fDOB              = null;
    protected String        fPayee            = null;
    /**
     * The timeout is held as text, starting at "45".
     */
    protected String        fTimeout          = "45";

    /**
     * Keys are stored upper case by addExtraParameter. A table passed to setExtraParametersTable
     * replaces this one.
     */
    protected Hashtable     ExtraParams       = new Hashtable();
    
    /**
     * This is a public static final string that defines a SALE (or 
     * authorization capture) transaction type.
     */
    public static final String TRANS_TYPE_SALE               = "AUTH_CAPTURE";
    
    /**
     * This is a public static final string that defines the void
     * transaction type.
     */
    public static final String TRANS_TYPE_VOID               = "VOID";
    
    /**
     * This is a public static final string that defines the delayed
     * capture transaction type.  This type of transaction
     * is used after an authonly has been done and now the credit card
     * transaction should take place so the money can be transferred 
     * out to the merchant.
     */
    public static final String TRANS_TYPE_DELAYED_CAPTURE    = "PRIOR_AUTH_CAPTURE";
    
    /**
     * This is a public static final string that defines the capture only
     * transaction type.
     */
    public static final String TRANS_TYPE_CAPTURE_ONLY       = "CAPTURE_ONLY";
    
    /**
     * This is a public static final string that defines the credit
     * transaction type.  This type of transaction is used to credit 
     * money back to a credit card from the merchant.
     */
    public static final String TRANS_TYPE_CREDIT             = "CREDIT";
    
    /**
     * This is a public static final string that defines the authorization
     * only transaction type.
     */
    public static final String TRANS_TYPE_AUTHONLY           = "AUTH_ONLY";

    /**
     * This is a public static final string that defines the payment
     * type of a credit card payment.
     */
    public static final String METHOD_CC                      = "CC";
    
    /**
     * This is a public static final string that defines the payment
     * type of an electronic check payment.
     */
    public static final String METHOD_ECHECK                 = "ECHECK";
    
    /**
     * This is a public static final string that defines the payment
     * type of an automated clearing house bank transfer payment.
     */
    public static final String METHOD_ACH                    = "ACH";
    
    /**
     * This is a public static final string that defines some of the valid 
     * credit card expiration date formats.
     */
    public static final String VALID_DATE_FORMATS = "MMYY, MMYYYY, MM/YY, MM/YYYY, MM-YY";

    /**
     * Does nothing here; the transaction is sent through sendTransaction().
     */
    public void run()
    {
    }

    public abstract PaymentResponse sendTransaction();

    /**
     * Adds an extra parameter for a specific payment processor.
     * The name is stored in upper case.
     *
     * @param name The name of the parameter, for example: X_driverNumber
     * @param value The value of the parameter
     */
    public void addExtraParameter(String name, String value)
    {
        // A null name is ignored. A null value is rejected by Hashtable with a
        // NullPointerException. Because the name is upper-cased, "x_driverNumber" and
        // "X_DRIVERNUMBER" share one entry.
        if(name != null)
            ExtraParams.put(name.toUpperCase(), value);
    }

    /**
     * Get an extra gateway specific parameter.  This might be a
     * parameter in the form of MY_PARAMETER or X_MY_PARAMETER
     *
     * @param name The name of the parameter
     *
     * @return String The value of the given parameter
     */

    public String getExtraParameter(String name)
    {
        String value = null;

        // The name must not be null. The lookup tries the upper-cased name first and then the name
        // with an "X_" prefix. For example, "driverNumber" finds a value stored as "DRIVERNUMBER"
        // or "X_DRIVERNUMBER".
        value = (String)ExtraParams.get(name.toUpperCase());
        if(value == null)
        {
            String prefixedName = new StringBuffer("X_").append(name).toString();
            value = (String)ExtraParams.get(prefixedName.toUpperCase());
        }
        return value;
    }

    /**
     * Sets the table that holds any extra information to pass
     * to the backend of the payment processor.
     *
     * @param table The table which holds the extra parameters/values
     * to pass to the payment processor.
     */
    public void setExtraParametersTable(Hashtable table)
    {
        // The given table is used as it is, not copied, so later changes to it are seen here. Its
        // keys skip the upper-casing in addExtraParameter, so getExtraParameter only finds keys
        // that are already upper case.
        if(table != null)
            ExtraParams = table;
    }

    /**
     * Sets the timeout value before the transaction times out.
     *
     * @param s The timeout.
     */
    public void setTimeout(String s)
    {
        fTimeout = s;
    }

    /**
     * Returns the timeout value for the transaction
     *
     * @return String The timeout
     */
    public String getTimeout()
    {
        return fTimeout;
    }

    /**
     * Sets the ParaData account token.
     *
     * @param s The account token
     */
    public void setParaDataAccountToken(String s)
    {
        fAccountToken = s;
    }

    /**
     * Gets the ParaData account token.
     */

    public String getParaDataAccountToken()
    {
        return fAccountToken;
    }

    /**
     * Returns true if an account token has been set.
     *
     * @return boolean true/false
     */
    public boolean hasParaDataAccountToken()
    {
        return fAccountToken != null;
    }

    /**
     * Gets the referer URL that is sent along with the request.
     *
     * @return String The referer URL
     */
    public String getAuthnetRefererURL()
    {
        return fAuthnetRefererURL;
    }

    /**
     * Sets the referer URL that is sent along with the request.
     * Null or empty values are ignored.
     *
     * @param s The URL
     */
    public void setAuthnetRefererURL(String s)
    {
        // Because null and empty values are ignored, a referer that has been set cannot be cleared
        // through this setter.
        if(s != null && s.length() > 0)
            fAuthnetRefererURL = s;
    }

    /**
     * Sets the check number
     *
     */
    public void setCheckNumber(String s)
    {
        fCheckNumber = s;
    }

    /**
     * Gets the check number
     * @return String
     */
    public String getCheckNumber()
    {
        return fCheckNumber;
    }

    /**
     * Sets the driver's license number
     *
     */
    public void setDriversLicense(String s)
    {
        fDriversLicense = s;
    }

    /**
     * Gets the driver's license number
     * @return String
     */
    public String getDriversLicense()
    {
        return fDriversLicense;
    }

    /**
     * Sets the payee.  The check must be written out to the payee.
     *
     */
    public void setPayee(String s)
    {
        fPayee = s;
    }

    /**
     * Gets the payee
     * @return String
     */
    public String getPayee()
    {
        return fPayee;
    }

    /**
     * Sets the MICR number string
     *
     */
    public void setMicrNum(String s)
    {
        fMicrNum = s;
    }

    /**
     * Gets the MICR number string
     * @return String
     */
    public String getMicrNum()
    {
        return fMicrNum;
    }

    /**
     * Sets the name on the account
     *
     */
    public void setNameOnAccount(String s)
    {
        fNameOnCheckAcct = s;
    }

    /**
     * Gets the name on the account
     * @return String
     */
    public String getNameOnAccount()
    {
        return fNameOnCheckAcct;
    }


    /**
     * Sets the SS number of the customer
     *
     */
    public void setSsNumber(String s)
    {
        fSSNum = s;
    }

    /**
     * Gets the SS number of the customer
     * @return String
     */
    public String getSsNumber()
    {
        return fSSNum;
    }

    /**
     * Sets the date of birth of the customer
     *
     */
    public void setDateOfBirth(String s)
    {
        fDOB = s;
    }

    /**
     * Gets the date of birth of the customer
     * @return String
     */
    public String getDateOfBirth()
    {
        return fDOB;
    }

    /**
     * Sets the login for the payment gateway.
     *
     * @param s The login name.
     */
    public void setLogin(String s)
    {
        fLogin = s;
    }

    /**
     * Gets the login for the payment gateway.
     *
     * @return String The login name.
     */
    public String getLogin()
    {
        return fLogin;
    }

    /**
     * Sets the sale method for the payment for example: credit card, eCheck.
     *
     * @param s The payment method
     */
    public void setPaymentMethod(String s)
    {
        fPayMethod = s;
    }

    /**
     * Gets the payment method type, or AUTH_CAPTURE if none was set.
     *
     * @return The payment method type
     */
    public String getPaymentMethod()
    {
        if(fPayMethod == null)
            return "AUTH_CAPTURE";
        else
            return fPayMethod;
    }

    /** 
     * Sets the password used to log into the payment gateway.
     *
     * @param s The password
     */
    public void setPassword(String s)
    {
        fPassword = s;
    }

    /**
     * Gets the password used to log into the payment gateway.
     *
     * @return String The password
     */
    public String getPassword()
    {
        return fPassword;
    }

    /**
     * Sets the amount of the sale.
     *
     * @param s The amount
     */
    public void setAmount(String s)
    {
        fAmount = s;
    }

    /**
     * Gets the amount of the sale.
     *
     * @return String The amount of the sale
     */
    public String getAmount()
    {
        return fAmount;
    }

    /**
     * Sets the currency in which the payment is being made.
     *
     * @param s The currency used for the transaction.
     */
    public void setCurrency(String s)
    {
        fCurrency = s;
    }

    /**
     * Gets the currency used for the transaction
     *
     * @return String The currency used for the transaction.
     */
    public String getCurrency()
    {
        return fCurrency;
    }

    /**
     * Sets the transactions to test transactions on/off.
     *
     * @param s true/false.
     */
    public void setTestRequest(String s)
    {
        fTest_req = s;
    }

    /**
     * Gets the setting that specifies whether the transactions are
     * test transactions or not.
     *
     * @return String true/false
     */
    public String getTestRequest()
    {
        return fTest_req;
    }

    /**
     * Sets the credit card or bank account number.  This method strips
     * out all non numeric characters from the number.
     *
     * @param s The credit card number or bank account number.
     */
    public void setCC(String s)
    {
        // Keeps only ASCII '0' to '9', e.g. "4111-1111 1111 1111" becomes "4111111111111111". A
        // null value stays null, and input with no digits becomes "".
        fCc = s;
        if(fCc == null)
        {
            return;
        }
        char chars[] = fCc.toCharArray();
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < chars.length; i++)
        {
            if(chars[i] < '0' || chars[i] > '9')
            {
                continue;
            }
            stringbuffer.append(chars[i]);
        }
        fCc = stringbuffer.toString();
    }

    /** 
     * Gets the credit card or bank account number.  
     * 
     * @return String The credit card or bank number.
     */

    public String getCC()
    {
        return fCc;
    }

    /**
     * Sets the expiration date of the credit card.  This
     * should be in one of the following formats:
     * MMYY, MMYYYY, MM/YY, MM/YYYY, MM-YY
     *
     * @param s The expiration date.
     */
    public void setExp(String s)
    {
        fExp = s;
    }

    /**
     * Gets the expiration date of the credit card.
     * 
     * @return String The expiration date.
     */
    public String getExp()
    {
        return fExp;
    }

    public void setStartDate(String s)
    {
        fStartDate = s;
    }

    public String getStartDate()
    {
        return fStartDate;
    }

    public void setIssueNumber(String s)
    {
        fIssueNumber = s;
    }

    public String getIssueNumber()
    {
        return fIssueNumber;
    }

    /**
     * Sets the invoice number of the transaction.
     *
     * @param s The invoice number of the transaction.
     */
    public void setInvoiceNum(String s)
    {
        fInvoice = s;
    }

    /** 
     * Gets the invoice number.
     *
     * @return String The invoice number.
     */
    public String getInvoiceNum()
    {
        return fInvoice;
    }

    /**
     * Sets the customer id.
     *
     * @param s The customer id.
     */
    public void setCustomerID(String s)
    {
        fCustomerID = s;
    }

    /** 
     * Gets the customerID.
     * 
     * @return String The customer ID.
     */
    public String getCustomerID()
    {
        return fCustomerID;
    }

    /**
     * Sets the first name of the customer.
     *
     * @param s The customer's first name.
     */
    public void setFirstName(String s)
    {
        fFname = s;
    }

    /**
     * Gets the first name.
     *
     * @return String The customer's first name.
     */
    public String getFirstName()
    {
        return fFname;
    }

    /**
     * Sets the last name of the customer.
     *
     * @param s The customer's last name.
     */
    public void setLastName(String s)
    {
        fLname = s;
    }

    /**
     * Gets the last name.
     *
     * @return String The customer's last name.
     */
    public String getLastName()
    {
        return fLname;
    }

    /**
     * Sets the company of the customer.
     *
     * @param s The customer's company.
     */
    public void setCompany(String s)
    {
        fCompany = s;
    }

    /**
     * Gets the company.
     *
     * @return String The company of the customer.
     */
    public String getCompany()
    {
        return fCompany;
    }

    /**
     * Sets the address of the customer.
     *
     * @param s The customer's address.
     */
    public void setAddress(String s)
    {
        fAddress = s;
    }

    /**
     * Gets the address of the customer.
     *
     * @return String The customer's address.
     */
    public String getAddress()
    {
        return fAddress;
    }

    /**
     * Set the transaction type, one of the TRANS_TYPE_ constants.
     * @param s
     */
    public void setType(String s)
    {
        fType = s;
    }

    /**
     * Gets the transaction type, or AUTH_CAPTURE if none was set.
     * @return String
     */
    public String getType()
    {
        if(fType == null)
            return TRANS_TYPE_SALE;
        else
            return fType;
    }

    /**
     * Sets the description of the invoice.
     *
     * @param s The description of the charge.
     */
    public void setDescription(String s)
    {
        fDesc = s;
    }

    /**
     * Get the description of the charge
     * @return String The description.
     */
    public String getDescription()
    {
        return fDesc;
    }

    /**
     * Sets the bank ABA code used for an echeck.
     *
     * @param s The ABA code for the bank routing.
     */
    public void setBankABACode(String s)
    {
        fABA = s;
    }

    /**
     * Gets the ABA code of the bank needed for the transfer.
     * @return String The ABA code of the bank.
     */
    public String getBankABACode()
    {
        return fABA;
    }

    public void setBankAccount(String s)
    {
        fBankAcct = s;
    }
    /** 
     * Gets the bank account number for an echeck.
     *
     * @return String bank account number
     */
    public String getBankAccount()
    {
        return fBankAcct;
    }
    
    /**
     * Sets the type of account for echecks.
     *
     * @param s The account type
     */
    public void setBankAccountType(String s)
    {
        fBankAcctType = s;
    }
    
    /**
     * Gets the bank account type.
     */
    public String getBankAccountType()
    {
        return fBankAcctType;
    }
    
    /**
     * Sets the bank name.
     *
     * @param s bank name
     */
    public void setBankName(String s)
    {
        fBankName = s;
    }
    
    /**
     * Gets the bank name for the specified account for 
     * echecks.
     *
     * @return String bank name
     */
    public String getBankName()
    {
        return fBankName;
    }

    /**
     * Sets the email address of the customer.
     *
     * @param s The customer email address.
     */
    public void setEmail(String s)
    {
        fEmail = s;
    }

    /**
     * Gets the email address of the customer.
     * @return String The customer's email address.
     */
    public String getEmail()
    {
        return fEmail;
    }

    public void setEmailCustomer(String s)
    {
        fEmailCustomer = s;
    }

    public String getEmailCustomer()
    {
        return fEmailCustomer;
    }

    public void setEmailMerchant(String s)
    {
        fEmailMerchant = s;
    }
    
    /**
     * Gets the email merchant setting.
     * @return String The merchant email setting.
     */
    public String getEmailMerchant()
    {
        return fEmailMerchant;
    }
    
    /**
     * Sets the city of the customer.
     *
     * @param s The city where the customer is located.
     */
    public void setCity(String s)
    {
        fCity = s;
    }
    
    /**
     * Gets the city of the customer for the bill to address.
     * @return String The city for the bill to address.
     */
    public String getCity()
    {
        return fCity;
    }
    
    /**
     * Sets the state of the customer.
     *
     * @param s The state where the customer is located.
     */
    public void setState(String s)
    {
        fState = s;
    }
    
    /**
     * Gets the state of the customer for the bill to address.
     *
     * @return String  The state for the bill to address.
     */
    public String getBillToState()
    {
        return fState;
    }
    
    /**
     * Sets the zip code of the customer.
     *
     * @param s The zip code where the customer is located.
     */
    public void setZIP(String s)
    {
        fZip = s;
    }
    
    /**
     * Gets the zip code of the customer for the bill to address.
     *
     * @return String  The zip code for the bill to address.
     */
    public String getZIP()
    {
        return fZip;
    }
    
    /**
     * Sets the country of the customer.
     *
     * @param s The country where the customer is located.
     */
    public void setCountry(String s)
    {
        fCountry = s;
    }
    
    /**
     * Gets the country of the customer for the bill to address.
     *
     * @return String  The country for the bill to address.
     */
    public String getCountry()
    {
        return fCountry;
    }
    
    /**
     * Sets the fax number of the customer.
     * 
     * @param s The fax number of the customer.
     */
    public void setFax(String s)
    {
        fFax = s;
    }
    
    /**
     * Gets the fax number of the customer.
     *
     * @return String The fax number of the customer
     */
    public String getFax()
    {
        return fFax;
    }
    
    /**
     * Sets the phone number of the customer.
     *
     * @param s The phone number of the customer.
     */
    public void setPhone(String s)
    {
        fPhone = s;
    }
    
    /**
     * Gets the phone number of the customer.
     *
     * @return String The phone number of the customer for the bill to address.
     */
    public String getPhone()
    {
        return fPhone;
    }
    
    /**
     * Sets the PO number on the invoice for the transaction.
     *
     * @param s The PO number of the invoice.
     */
    public void setPONum(String s)
    {
        fPONum = s;
    }
    
    /**
     * Gets the PO number of the invoice for the transaction.
     *
     * @return String The PO number of the transaction.
     */
    public String getPONum()
    {
        return fPONum;
    }
    
    /**
     * Sets the address of the person to ship the items to.
     *
     * @param s The ship to address.
     */
    public void setShiptoAddress(String s)
    {
        fShipAddress = s;
    }
    
    /**
     * Gets the address to ship the item to.
     *
     * @return String The ship to address.
     */
    public String getShipToAddress()
    {
        return fShipAddress;
    }

    /**
     * Sets the city of the address of the person to ship the items to.
     *
     * @param s The ship to city.
     */
    public void setShiptoCity(String s)
    {
        fShipCity = s;
    }
    
    /**
     * Gets the city to ship the item to.
     *
     * @return String The ship to city.
     */
    public String getShipToCity()
    {
        return fShipCity;
    }
    
    /**
     * Sets the state of the address of the person to ship the items to.
     *
     * @param s The ship to state.
     */
    public void setShiptoState(String s)
    {
        fShipState = s;
    }
    
    /**
     * Gets the state to ship the item to.
     *
     * @return String The ship to state.
     */
    public String getShipToState()
    {
        return fShipState;
    }
    
    /**
     * Sets the ZIP code of the address of the person to ship the items to.
     *
     * @param s The ship to ZIP code.
     */
    public void setShiptoZIP(String s)
    {
        fShipZip = s;
    }
    
    /**
     * Gets the ZIP to ship the item to.
     *
     * @return String The ship to ZIP code.
     */
    public String getShipToZIP()
    {
        return fShipZip;
    }
    
    /**
     * Sets the Country of the address of the person to ship the items to.
     *
     * @param s The ship to Country.
     */
    public void setShiptoCountry(String s)
    {
        fShipCountry = s;
    }
    
    /**
     * Gets the Country to ship the item to.
     *
     * @return String The ship to Country.
     */
    public String getShipToCountry()
    {
        return fShipCountry;
    }
    
    /**
     * Sets the first name of the person to ship the items to.
     *
     * @param s The ship to first name.
     */
    public void setShiptoFirstName(String s)
    {
        fShipFirstName = s;
    }
    
    /**
     * Gets the first name to ship the item to.
     *
     * @return String The ship to first name.
     */
    public String getShipToFirstName()
    {
        return fShipFirstName;
    }
    
    /**
     * Sets the last name of the person to ship the items to.
     *
     * @param s The ship to last name.
     */
    public void setShiptoLastName(String s)
    {
        fShipLastName = s;
    }
    
    /**
     * Gets the last name to ship the item to.
     *
     * @return String The ship to last name.
     */
    public String getShipToLastName()
    {
        return fShipLastName;
    }
    
    /**
     * Sets the Company of the person to ship the items to.
     *
     * @param s The ship to Company.
     */
    public void setShiptoCompany(String s)
    {
        fShipCompany = s;
    }
    
    /**
     * Gets the Company to ship the item to.
     *
     * @return String The ship to Company.
     */
    public String getShipToCompany()
    {
        return fShipCompany;
    }
    
    /**
     * Sets the Freight amount.
     *
     * @param s The freight amount.
     */
    public void setFreight(String s)
    {
        fFreight = s;
    }
    
    /**
     * Gets the freight amount for the charge
     *
     * @return String The freight amount
     */
    public String getFreight()
    {
        return fFreight;
    }
    
    /**
     * Sets the tax amount.
     *
     * @param s The tax amount.
     */
    public void setTax(String s)
    {
        fTax = s;
    }
    
    /**
     * Gets the tax amount for the charge
     *
     * @return String The tax amount
     */
    public String getTax()
    {
        return fTax;
    }

    /**
     * Sets the duty amount.
     *
     * @param s The duty amount.
     */
    public void setDuty(String s)
    {
        fDuty = s;
    }
    
    /**
     * Gets the duty amount for the charge
     *
     * @return String The duty amount
     */
    public String getDuty()
    {
        return fDuty;
    }
    
    /**
     * Sets the tax exemption for the sale.
     *
     * @param s The tax exemption.
     */
    public void setTaxExempt(String s)
    {
        fTaxExempt = s;
    }
    
    /**
     * Gets the tax exemption for the charge
     *
     * @return String The tax exemption
     */
    public String getTaxExempt()
    {
        return fTaxExempt;
    }
    
    /**
     * Sets the transaction ID, used to refer to an earlier transaction.
     *
     * @param s The transaction ID of the transaction.
     */
    public void setTransactionID(String s)
    {
        fTransID = s;
    }
    
    /**
     * Gets the transaction ID of the current transaction.
     * 
     * @return String The transaction ID
     */
    public String getTransactionId()
    {
        return fTransID;
    }
    
    /**
     * Sets the bank authorization code of the transaction.
     *
     * @param s The bank authorization code.
     */
    public void setBankAuthorizationCode(String s)
    {
        fBankAuthCode = s;
    }
    
    /**
     * Gets the bank authorization code of the transaction.
     * 
     * @return String The transaction authorization code
     */
    public String getBankAuthorizationCode()
    {
        return fBankAuthCode;
    }
    
    /**
     * Returns true unless the test request setting is empty or FALSE.
     * @return boolean
     */
    public boolean sendTestRequest()
    {
        // Anything other than null, "" or "false" in any case counts as a test request. For
        // example, "no" or "0" turns test mode on.
        if(fTest_req == null || fTest_req.equals(""))
            return false;

        if(fTest_req.equalsIgnoreCase("FALSE"))
            return false;
        else
            return true;
    }
    
    /**
     * Sets the encryption key of the account being used.
     * @param s String
     */
    public void setEncryptionKey(String s)
    {
        fEncryptionKey = s;
    }

    /**
     * Gets the encryption key of the account.
     * @return String
     */

    public String getEncryptionKey()
    {
        return fEncryptionKey;
    }

   /**
    * Sets the partner of the account, which some payment
    * gateways require.
    * @param s String
    */
    public void setPartner(String s)
    {
        fPartnerID = s;
    }

    /**
     * gets the partner from which the account was received
     * @return String
     */
    public String getPartner()
    {
        return fPartnerID;
    }

    /**
     * Some payment gateways require a CVV value.  This is
     * the code on the back of the card.
     *
     * @param s String
     */
    public void setCardVerificationValue(String s)
    {
        fCardVerificationValue = s;
    }

    /**
     * gets the CVV value from the card.
     * @return String
     */
    public String getCardVerificationValue()
    {
        return fCardVerificationValue;
    }

    public void setVendor(String s)
    {
        fVendor = s;
    }

    public String getVendor()
    {
        return fVendor;
    }

    public void setCheckType(String s)
    {
        fCheckType = s;
    }

    public String getCheckType()
    {
        return fCheckType;
    }

    /**
     * Sets the swipe string from the credit card
     * @param s String
     */
    public void setSwipeString(String s)
    {
        fSwipeString = s;
    }

    /**
     * Gets the swipe string from the credit card.
     * @return String
     */
    public String getSwipeString()
    {
        return fSwipeString;
    }

    /**
     * Some payment gateways require a merchant ID
     * @param s String
     */
    public void setMerchantID(String s)
    {
        fMerchantId = s;
    }

    /**
     * Gets the merchant ID.
     * @return String
     */
    public String getMerchantID()
    {
        return fMerchantId;
    }


    /**
     * Some payment gateways require a location ID
     * @param s String
     */
    public void setLocationID(String s)
    {
        fLocationId = s;
    }

    /**
     * Gets the location ID.
     * @return String
     */
    public String getLocationID()
    {
        return fLocationId;
    }

    /**
     * For checks some of the payment gateways require the drivers
     * licence state.
     * @param s
     */

    public void setDriversLicState(String s)
    {
       fDriversLicState = s;
    }

    /**
     * For checks some of the payment gateways require the drivers
     * license state.
     * @return String
     */
    public String getDriversLicState()
    {
        return fDriversLicState;
    }
    
    //------------------------------------------------------------------
    // Takes a String containing a date in one of the following
    // formats and extracts the year, returning it as a string;
    // years below 99 get 2000 added:
    // MMYY, MMYYYY, MM/YY, MM/YYYY, MM-YY
    //------------------------------------------------------------------
    public String yearFromDate(String s) throws PaymentException
    {
        String year = "";
        int    idx = -1;

        // The separator must come after at least one character. With a leading separator, such as
        // "/25", the date falls through to the length check and fails there. The input must not be
        // null.
        if((idx = s.indexOf('/')) > 0)
            year = s.substring(idx + 1);
        else if((idx = s.indexOf('/')) > 0)
            year = s.substring(idx + 1);
        else if((idx = s.indexOf('-')) > 0)
            year = s.substring(idx + 1);
        else
        {
            // Without a separator the year is everything after the first two characters. For
            // example, "0925" gives "25" and "092025" gives "2025". Any length other than 4 or 6
            // is rejected.
            int length = s.length();
            if(length == 4 || length == 6)
                year = s.substring(2);
            else
                throw new PaymentException(new StringBuffer("Invalid date format: ").append(s).append(". Please use one of: ").append(VALID_DATE_FORMATS).toString());
        }
        try
        {
            int yearNumber = Integer.parseInt(year);
            // Two-digit years are moved into the 2000s, e.g. 25 becomes 2025. Four-digit years
            // pass unchanged.
            if(yearNumber < 99)
                yearNumber += 2000;
            return String.valueOf(yearNumber);
        }
        catch(NumberFormatException numberformatexception)
        {
            // A year part with spaces or other non-digits, e.g. "09/2x", is reported as an invalid
            // date format.
            throw new PaymentException(new StringBuffer("Invalid date format: ").append(s).append(". Please use one of: ").append(VALID_DATE_FORMATS).toString());
        }
    }

    /**
     * Takes a String containing a date in one of the following
     * formats and extracts the month, returning it as a string:
     * MMYY, MMYYYY, MM/YY, MM/YYYY, MM-YY
     */
    public String monthFromDate(String s) throws PaymentException
    {
        int    idx = -1;
        // The month is the text before the separator, returned without parsing, range checking or
        // zero padding. For example, "9/25" gives "9". The input must not be null.
        if((idx = s.indexOf('/')) > 0)
            return s.substring(0, idx);
        if((idx = s.indexOf('/')) > 0)
            return s.substring(0, idx);
        if((idx = s.indexOf('-')) > 0)
            return s.substring(0, idx);

        int length = s.length();
        // Without a separator the month is the first two characters, e.g. "092025" gives "09". A
        // five-character value such as "92025" is rejected.
        if(length == 4 || length == 6)
            return s.substring(0, 2);
        throw new PaymentException(new StringBuffer("Invalid date format: ").append(s).append(". Please use one of: ").append(VALID_DATE_FORMATS).toString());
    }

    /**
     * Removes all non-letter, non-digit characters.
     */
    protected String makeAlphaNumeric(String s)
    {
        if(s == null)
            return s;
        // Character.isLetterOrDigit accepts any Unicode letter, so accented names keep their
        // letters. For example, "O'Brien" becomes "OBrien".
        int length = s.length();
        StringBuffer stringbuffer = new StringBuffer();
        for(int j = 0; j < length; j++)
        {
            if(!Character.isLetterOrDigit(s.charAt(j)))
                continue;
            stringbuffer.append(s.charAt(j));
        }

        return stringbuffer.toString();
    }

    /**
     * Removes all non-numbers.
     */
    protected String makeNumeric(String s)
    {
        if(s == null)
            return s;
        // Character.isDigit also accepts non-ASCII digits, so this can keep characters that setCC
        // drops.
        int length = s.length();
        StringBuffer stringbuffer = new StringBuffer();
        for(int j = 0; j < length; j++)
            if(Character.isDigit(s.charAt(j)))
                stringbuffer.append(s.charAt(j));
    
        return stringbuffer.toString();
    }
    
    /*--------------------------------------------------------------------------------------
    Returns the given string, or an empty string (zero-length) if it is null.
    --------------------------------------------------------------------------------------*/
    protected String getEmptyStringIfNull(String s)
    {
        if(s == null)
            return "";
        else
            return s;
    }

    /*--------------------------------------------------------------------------------------
    Checks to see if the string is empty (zero-length) or null.  
    --------------------------------------------------------------------------------------*/
    protected boolean isNullOrZeroLengthString(String s)
    {
        return s == null || s.length() == 0;
    }

    /*--------------------------------------------------------------------------------------
    Masks the credit card number, keeping only its last four characters.
    --------------------------------------------------------------------------------------*/
    protected String obfuscateCC(String s)
    {
        if(s == null)
            return s;
        int length = s.length();
        // Values shorter than four characters are returned unchanged. Longer ones always get three
        // masked groups, whatever their length. For example, "4111111111111111" and "12345" give
        // "XXXX-XXXX-XXXX-1111" and "XXXX-XXXX-XXXX-2345".
        if(length < 4)
            return s;

        return new StringBuffer("XXXX-XXXX-XXXX-").append(s.substring(length - 4)).toString();
    }

    /*--------------------------------------------------------------------------------------
     Strips commas from the amount and formats it with two decimals.  If the input is not
     a number, it is returned without the commas.
    --------------------------------------------------------------------------------------*/
    public String formatAmount(String s)
    {
        // The casts to DecimalFormat below rely on getCurrencyInstance returning a DecimalFormat
        // for the default locale.
        NumberFormat numberformat = NumberFormat.getCurrencyInstance();
        numberformat.setMaximumFractionDigits(2);
        numberformat.setMinimumFractionDigits(2);
        ((DecimalFormat)numberformat).setGroupingSize(0);
        ((DecimalFormat)numberformat).applyPattern("#0.00");
        // Commas are treated as grouping separators and dropped before parsing, e.g. "1,234.5"
        // becomes "1234.5". The input must not be null.
        if(s.indexOf(',') >= 0)
        {
            StringTokenizer stringtokenizer = new StringTokenizer(s, ",", false);
            StringBuffer stringbuffer = new StringBuffer();
            for(; stringtokenizer.hasMoreTokens(); stringbuffer.append(stringtokenizer.nextToken()));
            s = stringbuffer.toString();
        }
        try
        {
            // The "#0.00" pattern replaces the currency pattern, so the result has no symbol and
            // no grouping, e.g. "1234.5" becomes "1234.50" and "7" becomes "7.00". The decimal
            // separator comes from the JVM default locale.
            s = numberformat.format((new Double(s)).doubleValue());
        }
        catch(NumberFormatException numberformatexception) { }
        // Text that Double cannot parse, e.g. "12abc", is returned as given, minus any commas.
        return s;
    }

    /*--------------------------------------------------------------------------------------
     Sends the data to the given URL over HTTPS with the given request method and returns
     the response, one line per CRLF.
    --------------------------------------------------------------------------------------*/
    protected StringBuffer getHttpsConnection(String method, String urlString, String body, String referer) throws MalformedURLException, IOException, ProtocolException, EOFException
    {
        // The IAIK setup has to run before the URL is built. It sets java.protocol.handler.pkgs,
        // which decides which handler serves "https", and the cast to the IAIK HttpsURLConnection
        // two lines down only holds when that handler is in use. The JVM caches a protocol handler
        // once it has been resolved, so the property must be in place before the first https URL
        // in the process.
        if(!initialized)
            initialize();
        HttpsURLConnection httpsurlconnection = null;
        URL url = new URL(urlString);
        httpsurlconnection = (HttpsURLConnection)url.openConnection();
        // Each connection gets its own new SSL client context.
        httpsurlconnection.setSSLContext(new SSLClientContext());
        httpsurlconnection.setDoOutput(true);
        httpsurlconnection.setDoInput(true);
        httpsurlconnection.setRequestMethod(method);
        httpsurlconnection.setUseCaches(false);
        // The Referer header is only sent when a referer is given. A null referer sends none.
        if(referer != null)
            httpsurlconnection.setRequestProperty("Referer", referer);
        // getOutputStream is called even when there is no body, because it opens the connection.
        // setDoOutput(true) above is required for it to be allowed. The body is encoded with the
        // platform default charset.
        OutputStream outputstream = httpsurlconnection.getOutputStream();
        if(body != null && body.length() > 0)
        {
            outputstream.write(body.getBytes());
            outputstream.flush();
        }
        outputstream.close();
        StringBuffer stringbuffer = new StringBuffer();
        // Reading the input stream completes the request and fails with an IOException on
        // connection errors or error status codes. The response is decoded with the platform
        // default charset.
        InputStream inputstream = httpsurlconnection.getInputStream();
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
        String line = null;
        // The debug flag is read once per call. Turning it on while a response is being read takes
        // effect only from the next call.
        boolean debug = FMPluginBroker._debug;
        try
        {
            while((line = bufferedreader.readLine()) != null)
            {
                if(debug)
                    FMPluginBroker.debug(this,new StringBuffer(">> ").append(line).toString());
                // readLine drops the line terminators. Each line is re-ended with CRLF, so a
                // non-empty result always ends in CRLF, whatever endings the server used.
                stringbuffer.append(new StringBuffer(line).append(CRLF).toString());
            }
        }
        catch(EOFException eofexception)
        {
            // An EOF after some data has been read is treated as the end of the response, and the
            // partial text is returned. An EOF before any data is passed on to the caller.
            if(stringbuffer.length() != 0)
            {
            } else {
                throw eofexception;
            }
        }
        if(bufferedreader != null)
        {
            try
            {
                // A failure while closing is ignored so that a response already read is still
                // returned.
                bufferedreader.close();
            }
            catch(IOException ioexception) { }
        }
        httpsurlconnection.disconnect();

        return stringbuffer;
    }

    /*-------------------------------------------------------------------------------------
     Seeds the IAIK seed generator, registers the IAIK security provider and sets the
     IAIK https protocol handler.  This is done only once.
     -------------------------------------------------------------------------------------*/
    private static synchronized void initialize()
    {
        // The unsynchronized check in getHttpsConnection is only a shortcut. This recheck under
        // the class lock keeps the setup to a single run when several gateway threads connect at
        // the same time.
        if(initialized)
            return;

        // 1024 bytes from the platform SecureRandom seed the IAIK MetaSeedGenerator. Making it the
        // default seed generator means IAIK random sources created later seed from it.
        SecureRandom random    = new SecureRandom();
        byte seed[] = new byte[1024];
        random.nextBytes(seed);
        MetaSeedGenerator.setSeed(seed);
        SeedGenerator.setDefault(MetaSeedGenerator.class);
        // Security.addProvider appends the provider at the lowest preference. If a provider with
        // the same name is already registered, the call does nothing.
        Security.addProvider(new IAIK());
        // This replaces any existing value of java.protocol.handler.pkgs rather than adding to it,
        // and the change applies to the whole JVM.
        System.getProperties().put("java.protocol.handler.pkgs", "iaik.protocol");
        // Set last, so a thread that skips the setup on this flag finds it finished.
        initialized = true;
    }

    /**
     * Gets the preference properties, or the system properties if none are set.
     */
    protected Properties getPreferences()
    {
        // When no preference properties are set, the JVM system properties are used, and these
        // include the protocol handler setting made by initialize.
        if(AuthnetFM.properties == null)
            return System.getProperties();
        else
            return AuthnetFM.properties;
    }

    /**
     * Shared by every gateway instance. Once it is true it never goes back to false, so the setup
     * runs once per class loader.
     */
    private static volatile boolean initialized = false;
}
