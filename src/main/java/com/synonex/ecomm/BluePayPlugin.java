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
   protected StringBuffer postData = null;

   protected String getHost()
   {
      return host;
   }

   protected String getPath()
   {
      return isTestMode() ? testPath : livePath;
   }
   
   private void appendField(String n, String v, boolean addAmp)
   {
      if(v == null || v.equals(""))
         return;
         
      postData.append((new StringBuffer(addAmp ? "&" : ""))
               .append(n)
               .append("=")
               .append(URLEncoder.encode(v)).toString());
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
         
         appendField("merchant", getMerchantId(), false);
         appendField("Amount", getFinalPrice(), true);
         appendField("CC_NUM", getCreditCardNumber(), true);
         appendField("CC_Expires", getExpiryDate(), true);
      
         String transactionType = getCaptureMode();
         
         if (transactionType.equalsIgnoreCase("AUTH_CAPTURE"))
            appendField("Transaction_Type", "SALE", true);
         else if (transactionType.equalsIgnoreCase("AUTH_ONLY"))
            appendField("Transaction_Type", "AUTH", true);
         else
            return new BluePayResponse(
                  formatErrorQuery("Unsupported transation type; must be AUTH_CAPTURE or AUTH_ONLY"));
                  
         transactionType = getCaptureMode();
      
         appendField("CVCCVV2", nullToEmpty(getRecurringEnd()), true);
         appendField("Order_id", getUserId(), true);
         appendField("Comment", getOrderId(), true);
         appendField("Name", (new StringBuffer(String.valueOf(getFirstName())))
               .append(" ")
               .append(getLastName())
               .toString(), true);

         appendField("Email", getEmail(), true);
         appendField("Addr1", getBankCode(), true);
         appendField("Addr2", "", true);
         appendField("City", getTaxAmount(), true);
         appendField("State", getShippingAmount(), true);
         appendField("ZipCode", getReferenceId(), true);

         appendField("Phone", nullToEmpty(getDuplicateWindow()), true);
         
         if(FMPluginBroker._debug)
            FMPluginBroker.debug(this, postData.toString().replaceAll("(CC_NUM|CC_Expires|CVCCVV2)=[^&]*", "$1=XXX"));
      }
      catch (Exception exception)
      {
         String str = formatErrorQuery((new StringBuffer("Error while creating BluePay Transaction:"))
                  .append(exception.getMessage()).toString());
                  
         System.out.println(str);
         return new BluePayResponse(str);
      }
      
      try
      {
         return new BluePayResponse(postOverSsl(getHost(), 443, getPath(), postData.toString()));
      }
      catch (Exception exception1)
      {
         System.out.println(exception1);
         return new BluePayResponse(formatErrorQuery((new StringBuffer("Exception thrown"))
               .append(exception1.getMessage())
               .toString()));
      }
   }

   private String postOverSsl(String host, int port, String path, String data) throws IOException
   {
      Object errorMessage = null;
      Object responseHeader = null;
      Object responseData = null;
      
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
         
         InputStreamReader input2 = new InputStreamReader(input);
         char buffer[] = new char[1024];
         int charsRead = 0;
         
         try
         {
            Object obj3 = null;
            
            while ((charsRead = input2.read(buffer, 0, buffer.length)) != -1)
            {
               FMPluginBroker.debug(this, (new StringBuffer(">>"))
                        .append(new String(buffer, 0, charsRead))
                        .toString());
                        
               response.append(new String(buffer, 0, charsRead));
            }
         }
         catch (SocketException socketexception)
         {
            if (!socketexception.getMessage().toLowerCase().endsWith("closed"))
            {
               System.out.println("Read exception");
               socketexception.printStackTrace();
            }
         }
         catch (IOException ioexception)
         {
            if (response.length() == 0)
            {
               System.out.println(ioexception.getMessage());
               return ioexception.getMessage();
            }
         }
      }
      catch (IOException ioexception)
      {
         if (!ioexception.getMessage().toLowerCase().endsWith("closed connection"))
            System.out.println(ioexception.getMessage());
         throw ioexception;
      }
      finally
      {
         try
         {
            if (sslSocket != null)
               sslSocket.close();
         }
         catch (IOException ioexception1){}
      }
      
      return response.toString();
   }

   /** Returns the text after the first blank line (the HTTP body), or the input if there is none. */
   private String stripHeaders(String response)
   {
      Object obj = null;
      if (response == null || response.length() == 0)
         return response;
      char chars[] = response.toCharArray();
      int i = chars.length - 1;
      boolean flag = false;
      for (int j = 0; j < i; j++)
      {
         if (chars[j] == '\r' && chars[j + 1] == '\n')
         {
            if (flag)
               return new String(chars, j + 2, (i - j) - 1);
            flag = true;
            j++;
         }
         else
         {
            flag = false;
         }
      }
      return response;
   }

   private String formatErrorQuery(String message)
   {
      return (new StringBuffer("?Result=ERROR&missing=")).append(message).append("\"").toString();
   }

   public String toString()
   {
      return "BluePay";
   }

}
