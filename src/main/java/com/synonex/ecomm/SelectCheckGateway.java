/*
 * Sends a bank-account check payment as a single GET request and wraps the reply in a
 * SelectCheckResponse. sendPayment, reached through run or execute, rebuilds queryString from
 * values inherited from PaymentGateway2. Each required field passes through requireValue, which
 * throws PluginException when the value is empty; that turns into an error response, and no
 * request is sent. errorResponse writes failures as the same ret_ lines the response parser reads,
 * so every path of sendPayment returns a SelectCheckResponse.
 */
package com.synonex.ecomm;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public class SelectCheckGateway
	extends PaymentGateway2
	implements Runnable, GatewayFields
{

	// Select Check gateway server paths
	final String gatewayUrl  = "https://secure.selectpayment.com/GW2/GW2S1.asp";
	final String gatewayHost = "secure.selectpayment.com";
	final String gatewayPath = "/GW2/GW2S1.asp";
	final String gatewayPathAlt = "/GW2/GW2S1.asp";

	/**
	* Stores the https url
	*/
	protected URL url;

	/**
	* contains the parameters for the request
	*/
	protected StringBuffer queryString = null;

	/**
	* form body of the request
	*/
	protected StringBuffer formBody = null;


	/**
	 * Leaves out null or empty values entirely, so optional fields are absent from the query.
	 * addAmp is false only for the first parameter. For example ("gw_Amount", "12.50", true)
	 * appends "&gw_Amount=12.50", with name and value encoded by the one-argument
	 * URLEncoder.encode.
	 */
	private void appendParam(String name, String value, boolean addAmp)
	{
		if (value == null || value.equals(""))
		  return;
		queryString.append(
			(addAmp ? "&" : "")
			+ URLEncoder.encode(name)
			+ "="
			+ URLEncoder.encode(value)
		);
	}

	/**
	 * Runs the payment request.
	 */
	public void run()
	{
		// The response is discarded here; use execute to get it.
		sendPayment();
	}

	public GatewayResponse execute() {
		return sendPayment();
	}

	public SelectCheckResponse sendPayment()
	{
		// The outer catch turns any other exception thrown while the fields are read into a
		// "Plug-in Error:" response.
		try {
			// initialize query parameters
			queryString = new StringBuffer();

			try {
				// add all query params
				appendParam("Action", "New", false);
				appendParam("gw_PaymentMethodID", "100", true);
				// The first missing required field stops the build, and its message becomes the
				// response's reason.
				appendParam("gw_MerchantID", requireValue(getMerchantId(), "Missing Merchant ID"), true);
				appendParam("gw_LocationID", requireValue(getLocationId(), "Missing Location ID"), true);
				appendParam("gw_Login", requireValue(getLogin(), "Missing Login ID"), true);
				appendParam("gw_Password", requireValue(getTransactionKey(), "Missing Password"), true);
				appendParam("gw_Invoice", requireValue(getInvoiceNumber(), "Missing Invoice Number"), true);
				appendParam("gw_Amount", requireValue(getFinalPrice(), "Missing payment amount"), true);
				// A non-empty literal, so this check always passes.
				appendParam("gw_HoldForApproval", requireValue("False", "Missing HoldForApproval Value"), true);

				// When a company name is present, the customer is flagged as a company and the
				// name goes in the last-name field; first and last name are then not required.
				if (hasValue(getCompanyName())) {
					appendParam("gw_CustIsCompany", "True", true);
					appendParam("gw_CustLastName", getCompanyName(), true);
				}
				else {
					appendParam("gw_CustIsCompany", "False", true);
					appendParam("gw_CustLastName", requireValue(getLastName(), "Missing Last Name"), true);
					appendParam("gw_CustFirstName", requireValue(getFirstName(), "Missing First Name"), true);
				}

				// Optional fields are sent only when non-empty.
				appendParam("gw_CustSSN", getSsNumber(), true);
				appendParam("gw_CustAddress1", requireValue(getAddress(), "Missing Street Address"), true);
				appendParam("gw_CustCity", requireValue(getCity(), "Missing City"), true);
				appendParam("gw_CustState", requireValue(getBillToState(), "Missing State"), true);
				appendParam("gw_CustPostalCode", requireValue(getZip(), "Missing Postal Code"), true);
				appendParam("gw_CustDayPhone", requireValue(getPhone(), "Missing Daytime Phone"), true);

				appendParam("gw_CustAccountType", requireValue(getBankAccountType(), "Missing Account type [Checking or Savings]"), true);
				appendParam("gw_CustRoutingNumber", requireValue(getBankABACode(), "Missing Bank Routing Number"), true);
				appendParam("gw_CustAccountNum", requireValue(getBankAccount(), "Missing Bank Account Number"), true);
				appendParam("gw_CustBankName", requireValue(getBankName(), "Missing Bank Name"), true);

				appendParam("gw_CustPayeeID", getCustomerId(), true);
				appendParam("gw_CustCountry", getCountry(), true);
				appendParam("gw_CustDLState", getDriversLicenseState(), true);
				appendParam("gw_CustDLNumber", getDriversLicense(), true);

				appendParam("gw_CustEmail", getEmail(), true);
				appendParam("gw_CustCheckNumber", getCheckNumber(), true);

			}
			catch (PluginException pe) {
				return errorResponse(pe.getMessage());
			}
		}
		catch (Exception e) {
			String msg = "Plug-in Error: " + e.getMessage();
			System.out.println(msg);
			return errorResponse(msg);
		}

		StringBuffer response;
		try {
			// Every parameter goes in the query string after "?", and the request body is empty.
			String fullUrl = gatewayUrl + "?" + queryString.toString();
			response = sendHttpsRequest("GET", fullUrl, "", null);
			// The reply text is parsed at once by the SelectCheckResponse constructor.
			return new SelectCheckResponse(response.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return errorResponse(e.getMessage());
		} catch (ProtocolException e) {
			e.printStackTrace();
			return errorResponse(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return errorResponse(e.getMessage());
		}
	}

	/**
	 * For "Missing City" this builds "ret_Reason=Missing City\r\nret_Success=False\r\n", which the
	 * parser reads as a declined result with that reason.
	 */
	private SelectCheckResponse errorResponse(String errorMsg) {
		StringBuffer b = new StringBuffer();
		b.append("ret_Reason=" + errorMsg + "\r\n");
		b.append("ret_Success=False\r\n");
		return new SelectCheckResponse(b.toString());
	}

	/**
	 * Throws PluginException carrying errorMsg for null or empty input; otherwise it returns the
	 * value unchanged so it can be used inline.
	 */
	private String requireValue(String value, String errorMsg)
		throws PluginException
	{
		if (value == null || value.equals(""))
			throw new PluginException(errorMsg);
		return value;
	}

	private boolean hasValue(String value)
	{
		return value != null && !value.equals("");
	}

	/**
	* returns a string representation of this object.
	**/
	public String toString() {
		return "SelectCheck";
	}

}
