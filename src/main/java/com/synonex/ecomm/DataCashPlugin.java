/*
 * Sends one card transaction per call through the DataCash client library. authorize configures
 * the instance's Agent (test or live host, port 9070, timeout, password, merchant id, encryption
 * key) and builds a Card from the number, the expiry and any start date or issue number the issuer
 * requires. It then picks a request class by transaction type and stores the library's reply in a
 * DataCashResult. Configuration problems, library verification failures and parse errors all
 * become RESULT_ERROR results with a message, not thrown exceptions. A static Logger, set up once
 * in debug mode, feeds library log text to log().
 */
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

public class DataCashPlugin extends PaymentGateway2 implements LogListener
{
   final String testHost = "testserver.datacash.com";
   final String liveHost = "transaction.datacash.com";
   final int port = 9070;
   /**
    * Shared by all instances and passed to agent.request. It stays null unless debug mode was on
    * when an instance was constructed.
    */
   static Logger logger = null;

   /**
    * One Agent per plugin instance, reconfigured on every authorize call.
    */
   private Agent agent = new Agent();
   
   public DataCashPlugin()
   {
      // Runs on every construction; Security.addProvider has no effect when a provider of the same
      // name is already installed.
      Security.addProvider(new Cryptix());
      
      // Only the first instance built while debug is on sets up the logger; the check inside the
      // try repeats the null test.
      if (!FMPluginBroker._debug || logger != null)
        return;
        
      try
      {
         if (logger != null)
           return;

           logger = new Logger();
           // The instance that creates the logger is its only listener; later instances are not
           // registered.
           logger.addLogListener(this);
           logger.startListening();
      }
      catch (Exception e)
      {
         System.out.println((new StringBuffer("DataCash:startLogging @"))
                  .append(e.getMessage()).toString());
      }
   }
   
   public GatewayResponse execute()
   {
      return authorize();
   }
   
   public DataCashResult authorize()
   {
      DataCashResult result = new DataCashResult();
      
      try
      {
         try
         {
            String hostName = (isTestMode()) ? testHost : liveHost;
            // An unresolvable host returns an error result at once, prefixed "Plugin Error: ".
            InetAddress hostAddr = InetAddress.getByName(hostName);
            agent.setHost(hostAddr);
            agent.setPort(port);
         }
         catch (UnknownHostException e)
         {
           logMessage("DataCash:authorize", e.getMessage(), true);
            result.setResultCode(GatewayResponse.RESULT_ERROR);
            result.setResponseText((new StringBuffer("Plugin Error: "))
                     .append(e.getMessage()).toString());
            return result;
         }
         
         agent.setTimeout(getTimeoutMillis());
         agent.setPassword(getTransactionKey());
         // A non-numeric login throws NumberFormatException, which the general catch reports as a
         // plugin error.
         agent.setMerchantId(new Integer(getLogin()));
         String encryptionKey = getEncryptionKey();
         
         // Only null is rejected here; an empty key is passed to the agent.
         if (encryptionKey != null)
           agent.setEncryptionKey(encryptionKey);
         else
            throw new ConfigurationException("Missing encryption DataCash key.");

         // verify returns a BadAgent rather than throwing it; throwing it here lets the catch
         // blocks turn it into an error result.
         BadAgent badAgent = agent.verify();
         
         if (badAgent != null)
            throw badAgent;
            
         Card card = new Card();
         
         try
         {
           // Only outer whitespace is trimmed, so " 4111111111111111 " parses but "4111 1111 1111
           // 1111" is reported as invalid.
           card.setCardNumber(new BigInteger(getCreditCardNumber().trim()));
         }
         catch (Exception exc)
         {
            throw new ConfigurationException("Credit card number invalid or contains non-numeric characters.");
         }

         Calendar calendar = Calendar.getInstance();
         
         // Calendar months count from zero, so a month of "05" becomes 4 (May); the day is fixed
         // at 10 and the time fields stay at the current time.
         calendar.set(Calendar.MONTH, Integer.parseInt(getExpiryMonth(getExpiryDate())) - 1);
         calendar.set(Calendar.YEAR, Integer.parseInt(getExpiryYear(getExpiryDate())));
         calendar.set(Calendar.DAY_OF_MONTH, 10);
         card.setExpiryDate(calendar);
         Issuer issuer = card.getIssuer();
         
         if(issuer == null)
            card.verifyCardNumber();
            
         // A card gets a start date when its issuer requires one; otherwise it gets an issue
         // number when the issuer uses issue-number digits. It never gets both. The start date is
         // split with the same month and year helpers as the expiry.
         if (issuer.mandatoryStartDate()) 
         {
           calendar = Calendar.getInstance();
           String startDate = getStartDate();
           
           if(startDate == null || startDate.equals(""))
               throw new ConfigurationException(
                        "Card type requires start date to be provided.");
           
            calendar.set(Calendar.MONTH, Integer.parseInt(getExpiryMonth(startDate)) - 1);
            calendar.set(Calendar.YEAR, Integer.parseInt(getExpiryYear(startDate)));
            calendar.set(Calendar.DAY_OF_MONTH, 10);
            card.setStartDate(calendar);
         }          
         else if (issuer.numIssueNumberDigits() != 0) 
         {
           String issueNumber = getIssueNumber();
           
           if(issueNumber == null || issueNumber.equals(""))
              throw new ConfigurationException(
                        "Card type requires an issue number be provided.");
                        
            // A non-numeric issue number throws NumberFormatException, caught by the general
            // catch.
            card.setIssueNumber(Integer.parseInt(issueNumber));
         }
         
         Request request = null;

         String currencyCode = getCurrency();
         
         // A null code and an unknown code are both configuration errors; the unknown case names
         // the code in the message.
         if (currencyCode == null)
            throw new ConfigurationException(
                     "DataCash transactions require a three-letter currency code (e.g., USD, GBP, EUR).");
               
         Currency currency = null;
         
         try
         {
            currency = Currency.getInstance(currencyCode);
         }
         catch (NoSuchCurrency e)
         {
            throw new ConfigurationException((new StringBuffer("Invalid currency code: "))
                     .append(getCurrency()).toString());
         }
         
         String transactionType = getTransactionType();
         
         // Types are compared with case-sensitive equals. AUTH_CAPTURE sends an AuthRequest,
         // AUTH_ONLY a PreRequest, CREDIT a RefundRequest and PRIOR_AUTH_CAPTURE a FulfillRequest;
         // VOID is rejected.
         if(transactionType.equals(AUTH_CAPTURE_TYPE))
         {
            AuthRequest ar = new AuthRequest();
            request = ar;
            ar.setCard(card);
            ar.setMerchantRef(toMerchantRef(getInvoiceNumber()));
            request.setCurrency(currency);
            // The final price is parsed as a float, for example "12.50" becomes 12.5f; a
            // non-numeric price throws NumberFormatException.
            request.setAmount((new Float(getFinalPrice())).floatValue());
            BadRequest badRequest = ar.verify();
            
            if (badRequest != null) 
              throw badRequest;
         }  
         else if (transactionType.equals(VOID_TYPE))
         {
            throw new ConfigurationException(
                     "Transaction type VOID is not supported by DataCash. Use CREDIT instead.");
         }
         else if(transactionType.equals(AUTH_ONLY_TYPE))
         {
            PreRequest pr = new PreRequest();
            request = pr;
            pr.setMerchantRef(toMerchantRef(getInvoiceNumber()));
            pr.setCard(card);
            request.setCurrency(currency);
            BadRequest badRequest = pr.verify();
            
            if (badRequest != null)
              throw badRequest;
              
            request.setAmount((new Float(getFinalPrice())).floatValue());
         }
         else if (transactionType.equals(CREDIT_TYPE))
         {
            RefundRequest refundRequest = new RefundRequest();
            request = refundRequest;
            refundRequest.setMerchantRef(toMerchantRef(getInvoiceNumber()));
            refundRequest.setCard(card);
            request.setCurrency(currency);
            request.setAmount((new Float(getFinalPrice())).floatValue());
            BadRequest badRequest = refundRequest.verify();
            
            if (badRequest != null) 
              throw badRequest;
         }
         else if (transactionType.equals(PRIOR_AUTH_CAPTURE_TYPE))
         {
            // A fulfillment refers to the earlier transaction by its DataCash reference and bank
            // authorization code; the card built above is not attached to it.
            FulfillRequest fr = new FulfillRequest();
            request = fr;
            String originalTransactionId = getTransactionId();
            
            if (originalTransactionId == null || originalTransactionId.equals(""))
               throw new ConfigurationException(
                        "Original Transaction ID required for Fulfillment requests");
                        
            // A non-numeric transaction ID throws NumberFormatException, caught by the general
            // catch.
            fr.setDataCashRef(new Long(originalTransactionId));
            String authCode = getBankAuthorizationCode();
            
            if (authCode == null || authCode.equals(""))
               throw new ConfigurationException(
                        "Original Bank Authorization Code required for Fulfillment requests");
                        
            fr.setAuthCode(authCode);
            request.setCurrency(currency);
            request.setAmount((new Float(getFinalPrice())).floatValue());
            BadRequest badRequest = fr.verify();
            if(badRequest != null)
               throw badRequest;
         }

         logMessage("DataCash:authorize",
                  "Sending transaction to DataCash",
                  true);

         // The library's reply object is stored on the result as the native response.
         result.setNativeResponseObject(agent.request(request, logger));
      }
      catch (FailureReport e)
      {
        logMessage("DataCash:authorize", e.getMessage(), true);
         // Library failure reports keep their own message, while other exceptions below get the
         // "Plugin Error: " prefix.
         result.setResultCode(GatewayResponse.RESULT_ERROR);
         result.setResponseText(e.getMessage());
      }
      catch (Exception e)
      {
         logMessage("DataCash:authorize", e.getMessage(), true);
         result.setResultCode(GatewayResponse.RESULT_ERROR);
         result.setResponseText((new StringBuffer("Plugin Error: "))
                  .append(e.getMessage()).toString());
      }
      
      return result;
   }

   /** Builds a numeric merchant reference from the digits of the first 12 characters, padded to 6 digits. */
   private long toMerchantRef(String value)
   {
      if(value == null)
         return 0L;
         
      char chars[] = value.toCharArray();
      int i = chars.length <= 12 ? chars.length : 12;
      StringBuffer digits = new StringBuffer();
      int j = 0;
      
      for (; j < i; j++)
         if (chars[j] >= '0' && chars[j] <= '9')
           digits.append(chars, j, 1);
         
      int digitCount = digits.length();
      String padding = "";
      
      if(digitCount < 6) 
      {
        for (int l = 0; l < 6 - digitCount; l++)
           padding = (new StringBuffer(String.valueOf(padding))).append("0")
                    .toString();

      }

      return Long.parseLong((new StringBuffer(String.valueOf(digits.toString())))
            .append(padding).toString());
   }

   private int getTimeoutMillis()
   {
      // Default of 45 seconds. A configured value counts seconds, so "30" becomes 30000.
      int timeout = 45000;
      
      try
      {
         String delim = getTimeout();
         if(delim == null)
            return timeout;
            
         timeout = Integer.parseInt(delim) * 1000;
      }
      catch(Exception e)
      {
         // A parse failure is logged and the default stays in effect, because timeout is assigned
         // only after a successful parse.
         logMessage("DataCash:constructTimeout", e.getMessage(),
                  true);
      }
      
      return timeout;
   }
   
   /**
    * LogListener callback for library log text, printed without adding a newline.
    */
   public void log(String s)
   {
      System.out.print(s);
   }

   /**
    * True prints to standard output; false logs only when debug is on. Every call in this class
    * passes true, and any exception while logging is swallowed.
    */
   private void logMessage(String label, String msg, boolean showOnSystemOutStream)
   {
      try
      {
         if(showOnSystemOutStream)
            System.out.println((new StringBuffer(String.valueOf(msg)))
               .append(" @ ").append(label).toString());
         else
         if(FMPluginBroker._debug)
            FMPluginBroker.debug(this, (new StringBuffer(String.valueOf(msg)))
               .append(" @ ").append(label).toString());
      }
      catch(Exception e) 
      {
      }
   }

   public String toString()
   {
      return "DataCash";
   }

}
