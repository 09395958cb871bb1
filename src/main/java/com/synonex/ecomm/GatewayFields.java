package com.synonex.ecomm;

/**
 * GatewayFields defines the standard keys for GatewayRequest data.
 * The GW_ fields are fixed names for fields headed TO the gateway.
 * The RET_ fields are fixed names for fields headed FROM the gateway.
 */
public interface GatewayFields {

  // Commands to process
  String ACTION = "Action";

  // keys required by gateway for authorization
  String MERCHANT_ID = "gw_MerchantID";
  String LOCATION_ID = "gw_LocationID";
  String LOGIN = "gw_Login";
  String PASSWORD = "gw_Password";

  // info about payment information
  String PAYMENT_METHOD_ID = "gw_PaymentMethodID";
  String INVOICE = "gw_Invoice";
  String AMOUNT = "gw_Amount";
  String HOLD_FOR_APPROVAL = "gw_HoldForApproval";

  // customer identity information
  String CUST_PAYEE_ID = "gw_CustPayeeID";
  String CUST_IS_COMPANY = "gw_CustIsCompany";
  String CUST_FIRST_NAME = "gw_CustFirstName";
  String CUST_LAST_NAME = "gw_CustLastName";
  String CUST_ADDRESS1 = "gw_CustAddress1";
  String CUST_ADDRESS2 = "gw_CustAddress2";
  String CUST_CITY = "gw_CustCity";
  String CUST_STATE = "gw_CustState";
  String CUST_POSTAL_CODE = "gw_CustPostalCode";
  String CUST_COUNTRY = "gw_CustCountry";

  String CUST_DAY_PHONE = "gw_CustDayPhone";
  String CUST_EVE_PHONE = "gw_CustEvePhone";
  String CUST_SSN = "gw_CustSSN";

  String CUST_DL_STATE = "gw_CustDLState";
  String CUST_DL_NUMBER = "gw_CustDLNumber";

  String CUST_EMAIL = "gw_CustEmail";

  // bank account information
  String CUST_BANK_NAME = "gw_CustBankName";
  String CUST_ACCOUNT_TYPE = "gw_CustAccountType";
  String CUST_ROUTING_NUMBER = "gw_CustRoutingNumber";
  String CUST_CHECK_NUMBER = "gw_CustCheckNumber";
  String CUST_ACCOUNT_NUM = "gw_CustAccountNum";

  // info about recurring payment
  String RECURR_TYPE = "gw_RecurrType";
  String RECURR_FREQ1 = "gw_RecurrFreq1";
  String RECURR_NUM_PAYMENTS = "gw_RecurrNumPayments";
  String RECURR_AMOUNT = "gw_RecurrAmount";

  // return values
  String RET_SUCCESS = "ret_Success";
  String RET_REASON = "ret_Reason";
  String RET_CONFIRMATION = "ret_Confirmation";
  String RET_RAW_VERIFICATION = "ret_RAWVerification";
}
