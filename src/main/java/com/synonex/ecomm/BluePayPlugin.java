/*
 * Builds a URL-encoded form from the payment fields inherited from PaymentGateway2 and posts it
 * over TLS with a hand-written HTTP/1.0 request. It wraps either the raw reply text or a locally
 * made error query string in a BluePayResponse. Both run and execute delegate to
 * processTransaction. processTransaction empties the shared postData buffer, fills it through
 * appendField in a fixed field order, then hands the finished text to postOverSsl on port 443.
 */
package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLEncoder;

public class BluePayPlugin extends PaymentGateway2 implements Runnable
{
   protected String host = "bluepay.onlinedatacorp.com";
   protected String testPath = "/test/bluepaylitetest.asp";
   protected String livePath = "/prod/bluepaylite.asp";
   /**
    * Body of the current request: null until the first processTransaction call, and replaced with
    * an empty buffer at the start of every call.
    */
   protected StringBuffer postData = null;

   protected String getHost()
   {
      return host;
   }

   protected String getPath()
   {
      return isTestMode() ? testPath : livePath;
   }
   
   /**
    * A null or empty value adds nothing, not even the name. For example, appendField("Amount",
    * "10.00", true) appends "&Amount=10.00", and URLEncoder turns a space in a value into "+".
    */
   private void appendField(String name, String value, boolean addAmp)
   {
      if(value == null || value.equals(""))
         return;
         
      postData.append((new StringBuffer(addAmp ? "&" : ""))
               .append(name)
               .append("=")
               .append(URLEncoder.encode(value)).toString());
   }

   public void run()
   {
      processTransaction();
   }

   public GatewayResponse execute()
   {
      return processTransaction();
   }
   
   public BluePayResponse processTransaction()
   {
      try
      {
         postData = new StringBuffer();
         
         // The merchant field is written first and is the only one without a leading ampersand.
         appendField("merchant", getLogin(), false);
         appendField("Amount", getFinalPrice(), true);
         appendField("CC_NUM", getCreditCardNumber(), true);
         appendField("CC_Expires", getExpiryDate(), true);
      
         String transactionType = getTransactionType();
         
         // AUTH_CAPTURE maps to SALE and AUTH_ONLY to AUTH, ignoring case; any other type returns
         // an error response before any network traffic, and a null type throws into the catch
         // below.
         if (transactionType.equalsIgnoreCase(AUTH_CAPTURE_TYPE))
            appendField("Transaction_Type", "SALE", true);
         else if (transactionType.equalsIgnoreCase(AUTH_ONLY_TYPE))
            appendField("Transaction_Type", "AUTH", true);
         else
            return new BluePayResponse(
                  formatErrorQuery("Unsupported transation type; must be AUTH_CAPTURE or AUTH_ONLY"));
                  
         transactionType = getTransactionType();
      
         // A missing CVV value is not sent, because appendField drops empty values.
         appendField("CVCCVV2", nullToEmpty(getCardVerificationValue()), true);
         appendField("Order_id", getInvoiceNumber(), true);
         appendField("Comment", getDescription(), true);
         // String.valueOf and StringBuffer.append render a null first or last name as the text
         // "null", so this field always has at least a space and is always sent.
         appendField("Name", (new StringBuffer(String.valueOf(getFirstName())))
               .append(" ")
               .append(getLastName())
               .toString(), true);

         appendField("Email", getEmail(), true);
         appendField("Addr1", getAddress(), true);
         // An empty value, so appendField never puts Addr2 into the body.
         appendField("Addr2", "", true);
         appendField("City", getCity(), true);
         appendField("State", getBillToState(), true);
         appendField("ZipCode", getZip(), true);

         appendField("Phone", nullToEmpty(getPhone()), true);
         
         // Masks card number, expiry and CVV before logging: "&CC_NUM=4111111111111111&" becomes
         // "&CC_NUM=XXX&".
         if(FMPluginBroker._debug)
            FMPluginBroker.debug(this, postData.toString().replaceAll("(CC_NUM|CC_Expires|CVCCVV2)=[^&]*", "$1=XXX"));
      }
      catch (Exception e)
      {
         // Any exception while building the body comes back as an error response instead of being
         // thrown.
         String message = formatErrorQuery((new StringBuffer("Error while creating BluePay Transaction:"))
                  .append(e.getMessage()).toString());
                  
         System.out.println(message);
         return new BluePayResponse(message);
      }
      
      try
      {
         return new BluePayResponse(postOverSsl(getHost(), 443, getPath(), postData.toString()));
      }
      catch (Exception e)
      {
         System.out.println(e);
         return new BluePayResponse(formatErrorQuery((new StringBuffer("Exception thrown"))
               .append(e.getMessage())
               .toString()));
      }
   }

   /**
    * Opens an IAIK SSL client socket limited to two RSA AES-CBC suites, sends one POST and reads
    * until end of stream. It returns the whole reply, HTTP headers included. Content-Length counts
    * characters, which matches the byte count because URL-encoded data is plain ASCII.
    */
   private String postOverSsl(String host, int port, String path, String data) throws IOException
   {
      SSLContext sslcontext = new SSLClientContext();
      sslcontext.setEnabledCipherSuites(new CipherSuite[] {
            CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
            CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA});

      StringBuffer response = new StringBuffer();
      SSLSocket sslSocket = null;
      
      try
      {
         sslSocket = new SSLSocket(
                  host, 
                  port,
                  sslcontext);
         
         InputStream input = sslSocket.getInputStream();
         OutputStream output = sslSocket.getOutputStream();
         
         output.write ((new StringBuffer("POST "))
                  .append(path)
                  .append(" HTTP/1.0\r\nHost: ")
                  .append(host).append("\r\n")
                  .append("Content-type: application/x-www-form-urlencoded")
                  .append("\r\n")
                  .append("Content-Length: ")
                  .append(data.length()).append("\r\n\r\n")
                  .append(data).toString()
                  .getBytes());
         
         output.flush();
         
         InputStreamReader reader = new InputStreamReader(input);
         char buffer[] = new char[1024];
         int charsRead = 0;
         
         try
         {
            // Each chunk goes to the debug log unmasked as well as into the response.
            while ((charsRead = reader.read(buffer, 0, buffer.length)) != -1)
            {
               FMPluginBroker.debug(this, (new StringBuffer(">>"))
                        .append(new String(buffer, 0, charsRead))
                        .toString());
                        
               response.append(new String(buffer, 0, charsRead));
            }
         }
         catch (SocketException e)
         {
            // A socket error whose message ends in "closed" counts as a normal end of reply.
            // Either way, the text read so far is returned.
            if (!e.getMessage().toLowerCase().endsWith("closed"))
            {
               System.out.println("Read exception");
               e.printStackTrace();
            }
         }
         catch (IOException e)
         {
            // Another read error with nothing read yet returns the error message itself as the
            // reply text; after partial data, the partial reply is kept.
            if (response.length() == 0)
            {
               System.out.println(e.getMessage());
               return e.getMessage();
            }
         }
      }
      catch (IOException e)
      {
         // Connect and write errors are rethrown and become an error response in
         // processTransaction.
         if (!e.getMessage().toLowerCase().endsWith("closed connection"))
            System.out.println(e.getMessage());
         throw e;
      }
      finally
      {
         try
         {
            // The socket is closed on every path, and errors from closing are ignored.
            if (sslSocket != null)
               sslSocket.close();
         }
         catch (IOException e){}
      }
      
      return response.toString();
   }

   /** Returns the text after the first blank line (the HTTP body), or the input if there is none. */
   private String stripHeaders(String response)
   {
      if (response == null || response.length() == 0)
         return response;
      char chars[] = response.toCharArray();
      int last = chars.length - 1;
      boolean eol = false;
      // Returns after the second CRLF in a row; any other character resets eol. For "A\r\n\r\nB",
      // the pairs at indexes 1 and 3 match, so it returns chars from index 5 with length
      // (5-3)-1=1, giving "B".
      for (int j = 0; j < last; j++)
      {
         if (chars[j] == '\r' && chars[j + 1] == '\n')
         {
            if (eol)
               return new String(chars, j + 2, (last - j) - 1);
            eol = true;
            j++;
         }
         else
         {
            eol = false;
         }
      }
      return response;
   }

   private String formatErrorQuery(String message)
   {
      // The message is not URL-encoded, and a closing double quote is appended: "x" gives
      // ?Result=ERROR&missing=x".
      return (new StringBuffer("?Result=ERROR&missing=")).append(message).append("\"").toString();
   }

   public String toString()
   {
      return "BluePay";
   }

}
