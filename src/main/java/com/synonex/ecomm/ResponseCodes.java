/*
 * String constants for implementing types: one-letter codes for approved, declined and error, and
 * numeric codes 10 to 15 and 20 to 25.
 */
package com.synonex.ecomm;

public interface ResponseCodes
{
	final String codeApproved = "A";
	final String codeDeclined = "D";
	final String codeError = "E";

	final String code10 = "10";
	final String code11 = "11";
	final String code12 = "12";
	final String code13 = "13";
	final String code14 = "14";
	final String code15 = "15";

	final String code20="20";
	final String code21="21";
	final String code22="22";
	final String code23="23";
	final String code24="24";
	final String code25="25";

}
