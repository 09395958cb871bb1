/*
 * Builds a URL-encoded charge request from the inherited payment fields and posts it over SSL to
 * the gateway, returning a ChargeItResponse built from the raw reply. charge() drives the flow: it
 * validates fields and appends parameters to the shared requestBody, starts a GoChargeItListener
 * on listenPort, calls postRequest, and stops the listener in a finally block. The remoteurl
 * parameter advertises this machine's address with that same port. listenPort is static, so the
 * properties file read at class load and the per-instance settings read in the constructor both
 * set it for every instance.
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
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class GoChargeItGateway 
extends PaymentGateway2 
implements Runnable {

	/**
	 * Test mode posts to testPath and live mode to livePath, both on this host at port 443; the
	 * host also forms RETURNURL.
	 */
	final String host = "www.gochargeit.com";
	final String testPath = "/cgi-bin/remotedemo.cgi";
	final String livePath = "/cgi-bin/remote.cgi";
	static final String LISTEN_PORT_PROPERTY = "plugin.CCAuth.gochargeit.listenport";
	/**
	 * Static and shared by every instance, so the last value set by the static block or any
	 * constructor wins; a missing or unparsable setting leaves 61355.
	 */
	static int listenPort = 61355;
	static boolean configLoaded = false;
	protected URL gatewayUrl;
	protected StringBuffer requestBody = null;
	protected StringBuffer debugRequest = null;
	private GoChargeItListener listener = null;

	static {
		// Runs once at class load; a missing property keeps the default, and a non-numeric value
		// throws NumberFormatException, which is caught and printed, leaving the port unchanged.
		try {
			String portStr = FMPluginBroker.JCGetProperties("CCAuthorize.properties")
					.getProperty(LISTEN_PORT_PROPERTY, null);
			if (portStr != null) {
				listenPort = Integer.parseInt(portStr);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Per-instance settings can replace the port read at class load, and because listenPort is
	 * static the new value applies to instances created earlier as well.
	 */
	public GoChargeItGateway() {
		try {
			if (!configLoaded){
				String portStr = this.getSettings().getProperty(LISTEN_PORT_PROPERTY, null);
				if (portStr != null) {
					listenPort = Integer.parseInt(portStr);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The field is cleared only when the listener was still alive; a finished listener stays
	 * referenced until the next charge replaces it.
	 */
	public void stopListener(){
		try {
			if (listener != null){
				if (listener.isAlive()){
					listener.stop();
					listener = null;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null or empty values are skipped entirely, so no empty pair is sent; e.g. name F_CCNAME,
	 * value "Ann Lee", separator true appends "&F_CCNAME=Ann+Lee".
	 */
	private void appendParam(String name, String value, boolean separator) {
		if ((value != null) && (!value.equals(""))) {
			requestBody.append((separator ? "&" : "") +
					URLEncoder.encode(name) + "=" + URLEncoder.encode(value));
		}
	}

	public void run() {
		charge();
	}

	public GatewayResponse execute() {
		return this.charge();
	}

	public ChargeItResponse errorResponse(String msg) {
		ChargeItResponse response = new ChargeItResponse();
		response.reportError(-1, msg);
		return response;
	}

	private boolean isNonEmpty(String s) {
		if ((s == null) || (s.length() == 0)) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Returns early with an error response on missing login, amount, expiry or card number;
	 * otherwise posts the body and wraps the reply or any exception text in a ChargeItResponse.
	 */
	public ChargeItResponse charge() {
		String responseText = "";
		int portNumber = listenPort;
		try {
			// Reset on every call; getRequestString reads this field, so it reflects the most
			// recent charge.
			requestBody = new StringBuffer();

			if (!isNonEmpty(login)) {
				return errorResponse("Invalid Login (ROUTE) parameter");
			}
			// ROUTE goes first with no separator; the login check above guarantees it is appended,
			// so the body never begins with "&".
			appendParam("ROUTE", login, false);

			if (!isNonEmpty(finalPrice)) {
				return errorResponse("Invalid charge amount");
			}
			appendParam("AMOUNT", finalPrice, true);

			if (!isNonEmpty(login)) {
				return errorResponse("Invalid Login (ROUTE) parameter");
			}
			appendParam("SID", customerId, true);
			appendParam("F_TICKET", invoiceNumber, true);
			appendParam("RETURNURL", "http://" + host+"/"+login+"/chargelink.htm?returning", true);
			// buildRemoteUrl returns "" when the local address cannot be found, and appendParam
			// then leaves remoteurl out.
			appendParam("remoteurl", buildRemoteUrl(portNumber), true);
			appendParam("TOTALLYREMOTE", "1", true);

			appendParam("F_CCADDR", address, true);
			appendParam("F_CCCITY", city, true);
			appendParam("F_CCSTATE", billToState, true);
			appendParam("F_CCZIP", zip, true);
			appendParam("F_DESC", getDescription(), true);
			appendParam("EXPIR", expiryDate, true);
			appendParam("F_CCNAME", firstName + " " + lastName, true);

			if (!isNonEmpty(expiryDate)) {
				return errorResponse("Missing credit card expiration");
			}

			if (!isNonEmpty(creditCardNumber)) {
				return errorResponse("Missing credit card account number");
			}

			// The debug copy is taken before CARD is appended, and "CARD=HIDDEN" stands in for the
			// number, so debug output in postRequest never shows the card.
			if (FMPluginBroker._debug) {
				debugRequest = new StringBuffer(requestBody.toString());
				debugRequest.append("&CARD=HIDDEN");
			}

			// CARD is appended last, only after every validation has passed.
			appendParam("CARD", creditCardNumber, true);
		}
		catch (Exception ex) {
			responseText = (
					"3,0,-1,Error while creating GoChargeIt URL:" + ex.getMessage() +
					"0,0,0");
			System.out.println(responseText);
			return new ChargeItResponse(responseText);
		}

		responseText = "";

		// The listener gets the same port that remoteurl advertised, is started before the POST,
		// and is stopped in finally on every outcome.
		listener = new GoChargeItListener(portNumber);
		listener.start();
		try {
			// The path is chosen per call from isTestMode(), so switching mode needs no new
			// instance.
			responseText = postRequest(host, 443, isTestMode() ? testPath : livePath, requestBody.toString());
			return new ChargeItResponse(responseText);
		}
		catch (Exception ex) {
			System.out.println(ex);
			return new ChargeItResponse("3,0,-1,Exception thrown" + ex.getMessage() + "0,0,0");
		} finally {
			try {
				stopListener();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private String buildRemoteUrl(int port){
		try {
			InetAddress addr = InetAddress.getLocalHost();
			String urlString = "http://" + addr.getHostAddress() + ":" +
			String.valueOf(port) + "/foo";
			System.out.println("remoteURL = " + urlString);
			return urlString;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Sends a hand-built HTTP/1.0 POST over an SSL socket and returns the whole raw reply, status
	 * line and headers included, not just the body.
	 */
	private String postRequest(String host, int port, String path, String data)
	throws IOException {
		InputStream in;
		OutputStream out;
		String response = "";
		SSLSocket socket = null;
		StringBuffer buffer = new StringBuffer();
		SSLContext sslContext = new SSLClientContext();

		// Only these two AES-CBC suites are enabled, so the handshake succeeds only if the server
		// offers one of them.
		sslContext.setEnabledCipherSuites(new CipherSuite[] {
				CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
				CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA });

		try {
			socket = new SSLSocket(host, port, sslContext);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			// Create and send the HTTP request header

			String command = "POST " + path + " HTTP/1.0\r\n" +
			"Host: " + host + "\r\n" +
			"Content-Length: " + data.length() + "\r\n" +
			"Content-Type: application/x-www-form-urlencoded" +
			"\r\n" + "Agent: JavaClient" + "\r\n\r\n";

			// Set only in debug mode by charge(), so the log shows the header with the masked body
			// instead of the real one.
			if (debugRequest != null) {
				FMPluginBroker.debug(this,command + debugRequest.toString() + "\r\n");
			}
			// Content-Length is data.length(), a char count; it equals the byte count because the
			// URL-encoded body is plain ASCII.
			out.write((command + data + "\r\n").getBytes());
			out.flush();
			Thread.yield();

			InputStreamReader isr = new InputStreamReader(in);
			// Read the whole HTTP response into the buffer
			char[] buff = new char[1024];
			int len;

			try {
				// Reads until end of stream, which an HTTP/1.0 server signals by closing the
				// connection after its reply.
				while ((len = isr.read(buff, 0, buff.length)) != -1) {
					buffer.append(new String(buff, 0, len));
				}
			}
			catch (SocketException e) {
				// A SocketException whose message ends in "closed" is treated as a normal end;
				// other socket errors are printed but not rethrown, and the text read so far is
				// returned.
				if (!e.getMessage().toLowerCase().endsWith("closed")) {
					System.out.println("Read exception");
					e.printStackTrace();
				}
			}
			catch (IOException ioe) {
				// Other read errors propagate only if nothing has been read; a partial reply is
				// kept and returned.
				if (buffer.length() == 0) {
					System.out.println(ioe.getMessage());
					throw ioe;
				}
			}

			if (FMPluginBroker._debug) {
				FMPluginBroker.debug(this,"Response:\r\n" + buffer.toString());
			}
		}
		catch (IOException e) {
			// A "closed connection" failure is swallowed and the buffer, possibly empty, is
			// returned; any other IOException reaches charge(), which turns it into an error
			// response.
			if (!e.getMessage().toLowerCase().endsWith("closed connection")) {
				System.out.println(e.getMessage());
				throw e;
			}
		}
		finally {
			// The socket is closed on every path, and a failure to close is ignored.
			if (socket != null) try { socket.close(); } catch (IOException ioe) {}
		}
		return buffer.toString();
	}

	/**
	 * Returns "" before any charge; after one it includes the unmasked CARD parameter.
	 */
	public String getRequestString() {
		return requestBody != null ? requestBody.toString() : "";
	}

	/**
	 * Splits the class path on ":" and prints one entry per line.
	 */
	private final void printClassPath() {
		StringTokenizer st;
		String userPath = System.getProperty("java.class.path");
		st = new StringTokenizer(userPath, ":");
		while (st.hasMoreTokens()) {
			System.out.println(st.nextToken());
		}
	}

	public String toString() {
		return "GoChargeIt";
	}

}
