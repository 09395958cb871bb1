package com.synonex.ecomm;

import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class DirectOneResponse extends PaymentResponse implements 
                        BofAResponseFields {

    protected String fRespString = "";

    public DirectOneResponse() { }
    public DirectOneResponse(String resp) { 
       fRespString = resp;
       if( FMPluginBroker._debug )
	  dumpDirectOneResponse( fRespString );

       parse();
    }

    // Mark the response as an error with the given reason code and text
    public void setError(int code, String msg) {
	setResponseCode(RESP_ERROR);
	setResponseText(msg);
	setResponseReasonCode(code);
    }

    // Output what we got from DirectOne
    private void dumpDirectOneResponse(String s) {
        // Setup our string reader
        BufferedReader buff = new BufferedReader(new StringReader(fRespString));
        String line = "";
        try {
            while((line = buff.readLine()) != null)
                FMPluginBroker.debug(this, ">> " + line);
        } catch (IOException ioe) { }
    }

    // The actual parsing of the response fields and data:
    // Responses are sent back with key-value pairs:
    //         key=val\r\n key1=val1\r\n ...
    
    protected void parse() {
        BufferedReader buff = null;
        try {
            // Setup our string reader
            buff = new BufferedReader(new StringReader(fRespString));
            String line = "";

            try {
              // per each line of return data. Does not allow for ill-formed data
              // such as lacking the "=" key-value separator. 
              String key = "", val = "";
              boolean gotResponseText = false;
              while((line = buff.readLine()) != null) {
                  // Grab the key-value pair.
                  int end = line.indexOf('=');
                  key = line.substring(0, end);
                  val = line.substring(end + 1);

                  // Map the summary code onto our response codes
                  if (key.equalsIgnoreCase(SUMMARY_CODE_KEY)) {
                      if (val.equals("0")) {
                          setResponseCode(RESP_APPROVED); //  Success
                      } else if (val.equals("1")) {
                          setResponseCode(RESP_DECLINED); // Card declined
                      } else if (val.equals("2")) {
                          setResponseCode(RESP_DECLINED); // decline
                      } else if (val.equals("3")) {
                          setResponseCode(RESP_ERROR); // error
                      } else {
                          setResponseText("Unrecognized Summary Response code: " + val);
                          setResponseCode(RESP_ERROR); // error
                      }
                  } 
                  else if (key.equalsIgnoreCase(RESPONSE_CODE_KEY)) {
                      // Just stick this in the response subcode.
                      setResponseSubcode(Integer.parseInt(val));
                  }
                  else if (key.equalsIgnoreCase(RESPONSE_TEXT_KEY)) {
                      setResponseText(val);
                      gotResponseText = true;
                  }
                  else if (key.equalsIgnoreCase(PAYMENT_NUMBER_KEY)) {
                      setTransactionId(val);
                  }
                  else if (key.equalsIgnoreCase(PAYMENT_REFERENCE_KEY)) {
                      // Do nothing
                  }
                  else if (key.equalsIgnoreCase(BANK_REFERENCE_KEY)) {
                      setBankApprovalCode(val);
                  }
              }

              // Hard-pack AVS for DirectOne
              setAvsCode("N/A");

              // Fill in Response Text here if none was returned
              if (gotResponseText == false) {
                  setResponseText("No response text returned. Check the input parameters");
              }
          }
          catch (IOException ioe) {
              String err = "IO Exception while scanning DirectOne transaction response";
              setError(0, err);
              System.out.println(err);
              System.out.println(ioe.getMessage());
          }
        }
        catch (Exception e) {
            System.out.println("While parsing DirectOne response: " + e.getMessage());
            setError(0, "Plug-in Error: " + e.getMessage());
        }
    }
    public String toString() {
	return "DirectOne Response";
    }

}
