/*
 * Checks an account number's final check digit with the mod-10 (Luhn) formula and labels a card
 * type by its leading digits; the two static methods are independent and share no state.
 */
package com.synonex.ecomm.card;

public class CardValidator {

	public static boolean isValidLuhn(String acctNumber) {
		// does the mod10 check (Luhn formula) on a string of digits
		char[] acctdigs = acctNumber.toCharArray();
		int alen = acctdigs.length;

		char checkDigit = acctdigs[alen - 1];
		int sum = 0;
		int temp;

		for (int j = 1; j < alen; j++) {
			// Walking right to left from the digit before the check digit, odd j doubles the
			// digit; for example 7 at j=1 gives 14, added as 5.
			temp = ((acctdigs[alen - j - 1] - '0') * (1 + (j % 2)));
			if (temp < 10) {
				sum += temp;
			} else {
				sum += (temp - 9);
			}
		}

		// A sum of 37 needs check digit 3; a sum of 30 needs 0, from the outer % 10.
		if ((checkDigit - '0') == ((10 - sum % 10) % 10)) {
			return true;
		} else {
			return false;
		}
	}

	public static String getCardType(String accountNumber) {
		// identification by the leading digits of the account number
		if (accountNumber.length() < 14) {
			return "ERR: Invalid credit card account number: "
					+ accountNumber;
		}

		char firstDigit;
		firstDigit = accountNumber.charAt(0);
		if ((firstDigit == '3') && (accountNumber.charAt(1) == '7')) {
			return "American Express";
		}
		if (firstDigit == '4') {
			return "Visa";
		}
		// Two-digit prefixes are tested before the single-digit cases they would otherwise fall
		// into.
		if ((firstDigit == '5') && (accountNumber.charAt(1) == '6')) {
			return "BankCard";
		}
		if (firstDigit == '5') {
			return "MasterCard";
		}
		if (firstDigit == '3') {
			return "Diner's Club";
		}
		if (firstDigit == '6') {
			return "Discover";
		}
		return "Unknown";
	}

}
