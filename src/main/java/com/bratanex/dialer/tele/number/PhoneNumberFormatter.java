/*
 * Declares the phone number operations a region-specific formatter supplies: name lookup, display
 * formatting, a region test, and conversion to normalized, dialable and international forms.
 */
package com.bratanex.dialer.tele.number;

import android.content.Context;

/**
 * Provide phone number formatter interface
 */
public interface PhoneNumberFormatter {
	String resolveName(Context context, String number);
	String formatNumber(Context context, String number, char separator, boolean regionCode);

	boolean isUsNumber(String number);
	String normalizeNumber(String number);
	String toDialable(String number);
	String toInternational(String number);
}
