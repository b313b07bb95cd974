/*
 * Implements the formatter for numbers written with +1 or 001. Names come from PhoneNumberLocator
 * by prefix and formatNumber groups digits for display, while the normalize and dialable
 * conversions return their input unchanged.
 */
package com.bratanex.dialer.tele.number;

import android.content.Context;

import com.bratanex.dialer.tele.PhoneNumberLocator;

/**
 * PhoneNumberFormatter implementation for United States of America.
 */
public class UsPhoneNumberFormatter implements PhoneNumberFormatter {
	@Override
	public String resolveName(Context context, String number) {
		return PhoneNumberLocator.lookupByPrefix(context, number);
	}

	@Override
	public String formatNumber(Context context, String phoneNumber, char sep, boolean noCode) {
		// A leading '+' is taken as "+1" and both characters skipped. Next come a bracketed
		// 3-digit group, a 3-digit group and a dash, then the rest in 4-digit groups split by
		// spaces; e.g. "+12125551234" gives "+1 (212) 555-1234". Null input and strings shorter
		// than two characters are returned as they are.
		if (phoneNumber != null) {
			int len = phoneNumber.length();
			if (len >= 2) {
				int start = 0;
				StringBuilder sb = new StringBuilder();
				if (phoneNumber.charAt(0) == '+') {
					sb.append("+1 ");
					start = 2;
				}
				else if (phoneNumber.startsWith("001")) {
					sb.append("001 ");
					start = 3;
				}

				if (len - start >= 3) {
					sb.append('(');
					sb.append(phoneNumber.substring(start, start + 3));
					sb.append(") ");
					start += 3;
				}
				if (len - start >= 3) {
					sb.append(phoneNumber.substring(start, start + 3));
					start += 3;
				}
				if (len - start > 0)
					sb.append('-');
				while (len - start >= 4) {
					sb.append(phoneNumber.substring(start, start + 4));
					start += 4;
					if (len - start > 0)
						sb.append(' ');
				}
				if (len - start > 0) {
					sb.append(phoneNumber.substring(start));
				}

				phoneNumber = sb.toString();
			}
		}

		return phoneNumber;
	}

	@Override
	public boolean isUsNumber(String number) {
		// Expects a non-null number; after "001" the next digit must be 2 or higher, so "0012..."
		// counts while "0011..." or "001" alone does not.
		return number.startsWith("+1")
				|| (number.startsWith("001") && number.length() >= 4 && number.charAt(3) >= '2');
	}

	@Override
	public String normalizeNumber(String number) {
		return number;
	}

	@Override
	public String toDialable(String number) {
		return number;
	}

	@Override
	public String toInternational(String number) {
		// A null number is returned as null.
		if (number != null) {
			int start = 0;
			int len = number.length();
			StringBuilder sb = new StringBuilder();
			sb.append("001");
			boolean included = false;
			if (number.startsWith("+1")) {
				start = 2;
				included = true;
			}
			else if (number.startsWith("001")) {
				start = 3;
				included = true;
			}
			if (included) {
				if (len - start > 3)
					sb.append(number.substring(start, start + 3));
				else
					sb.append(number.substring(start));
			}

			number = sb.toString();
		}

		return number;
	}
}
