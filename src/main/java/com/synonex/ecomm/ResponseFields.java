/*
 * Shared string constants: the upper-case names of reply fields and a few short status codes that
 * implementing classes compare against.
 */
package com.synonex.ecomm;

public interface ResponseFields {
	public static final String approvalCodeField = "APPROVALCODE";
	public static final String replyCodeField = "REPLYCODE";
	public static final String responseCodeField = "RESPONSECODE";
	public static final String transDateField = "TRANSDATE";
	public static final String transTimeField = "TRANSTIME";
	public static final String avsResponseField = "AVSRESPONSE";
	public static final String authResponseField = "AUTHRESPONSE";
	public static final String cvv2ResponseField = "CVV2RESPONSE";
	
	public static final String avsAddressMatchCode = "AA";
	public static final String noCheckCode = "NC";
	/**
	 * All six noDataCode constants hold ND, so a comparison with any one of them also matches the
	 * others.
	 */
	public static final String noDataCodeU = "ND";
	public static final String noDataCodeP = "ND";
	public static final String noDataCodeG = "ND";
	public static final String noDataCodeI = "ND";
	public static final String noDataCodeH = "ND";
	public static final String noDataCodeM = "ND";
	public static final String noRetryCode = "NR";
}
