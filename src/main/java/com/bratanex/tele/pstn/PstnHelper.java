/*
 * Rewrites phone numbers between the form the user works with and the form dialed over the PSTN
 * line, using the settings held in PstnConfig. transNumber adds the ext number and, with China
 * dialing, qualifies the number through AreaCodes. stripExtPrefix, normalizeNumber and
 * stripInnerPrefix work the other way on numbers: they remove ext, pauses, inner-extension
 * prefixes and a leading zero before a mobile number.
 */
package com.bratanex.tele.pstn;

import android.content.Context;

import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.number.AreaCodes;
import com.bratanex.util.LogUtil;

public class PstnHelper {

	public static String toDialNumber(final Context ctx, final String hq) {
		return transNumber(ctx, hq, false);
	}

	/**
	 * Returns the number to dial, prefixed with the active ext number.
	 */
	public static String transNumber(final Context ctx, final String hp,
			final boolean trimEN) {
		String ext = PstnConfig.isExtEnabled() ? PstnConfig.getActiveExtNo() : null;
		String loc = PstnConfig.getAreaCode();
		LogUtil.logInfo("ZiTEL.PstnHelper", "transNumber: " + hp + ", " + loc + ", ext=" + ext);
		if (hp == null || hp.length() < "1".length())
			return "";
		// A number whose first character sorts below '+' or at or above 'A' is returned untouched,
		// e.g. "*123" and "#21", since '*' and '#' come before '+'.
		if (hp.charAt(0) >= 'A' || hp.charAt(0) < '+')
			return hp;
		if (ext != null) {
			if (hp.startsWith(ext))
				return hp;
			String iPrefix = PstnConfig.getInnerPrefix();
			// An inner extension written as prefix plus innerLength digits, e.g. "88" + "1234"
			// with length 4, is dialed as "1234" without ext.
			if (iPrefix != null
					&& hp.length() == PstnConfig.getInnerLength()
							+ iPrefix.length() && hp.startsWith(iPrefix))
				return hp.substring(iPrefix.length());
			if (PhoneSpamLookup.isWhiteListed(hp))
				return hp;
		}
		if (ext == null)
			ext = "";
		String dn;
		if (PhoneNumberLocator.chinaDialing) {
			dn = AreaCodes.qualifyNumber(ctx, hp, loc);
			// With ext "10,", a qualified number that starts with '0' and is shorter than ten
			// characters is dialed without ext.
			if ("10,".equals(ext) && dn.charAt(0) == '0' && dn.length() < 10)
				return dn;
		} else
			dn = hp.charAt(0) == '+' ? "00" + hp.substring(1) : hp;
		if (trimEN) {
			String area = PstnConfig.getAreaCode();
			if (area != null && dn.startsWith(area))
				dn = dn.substring(area.length());
		}
		LogUtil.logError("ZiTEL.PstnHelper", "transNumber: >> " + ext + dn);
		return ext + dn;
	}

	/**
	 * Removes the active ext number, following pauses and a leading zero
	 * before a mobile number.
	 */
	public static String stripExtPrefix(final String hp) {
		if (hp == null || hp.length() < 2)
			return hp;
		String ext = PstnConfig.isExtEnabled() ? PstnConfig.getActiveExtNo() : null;
		if (ext == null)
			return hp;
		int p = 0;
		if (hp.startsWith(ext))
			p += ext.length();
		// Skips pauses but stops before the last character, so the result is never empty.
		for (; p < hp.length() - 1 && hp.charAt(p) == ','; ++p)
			;
		// Drops the leading zero only when exactly twelve characters remain, e.g.
		// "9,,013812345678" with ext "9," gives "13812345678".
		if (hp.startsWith("01", p) && hp.length() - p == 12
				&& "34578".indexOf(hp.charAt(p + 2)) >= 0)
			++p;
		return hp.substring(p);
	}

	/**
	 * Keeps only dial characters and strips ext and inner prefixes.
	 */
	public static String normalizeNumber(String hp, boolean ext2MobileConv) {
		if (hp == null || hp.length() < 1)
			return hp;
		StringBuffer sbdf = new StringBuffer();
		for (int i = 0; i < hp.length(); i++) {
			if (("1234567890*#,".indexOf(hp.charAt(i))) >= 0)
				sbdf.append(hp.charAt(i));
		}
		hp = sbdf.toString();
		String ext = PstnConfig.isExtEnabled() ? PstnConfig.getActiveExtNo() : null;
		if (ext == null)
			;
		else if (hp.startsWith(ext)) {
			hp = stripExtPrefix(hp);
		} else if (ext2MobileConv && hp.length() > 0 && hp.charAt(0) == ext.charAt(0)) {
			hp = hp.substring(1);
		} else {
			String iPrefix = PstnConfig.getInnerPrefix();
			if (iPrefix != null
					&& hp.length() == iPrefix.length()
							+ PstnConfig.getInnerLength()
					&& hp.startsWith(iPrefix))
				return hp.substring(iPrefix.length());
		}
		// China dialing drops the zero from "01" followed by 3, 4, 5, 7 or 8 when at least ten
		// characters remain. Inner extensions returned above skip this step.
		if (hp != null && PhoneNumberLocator.chinaDialing && hp.length() >= 10
				&& hp.startsWith("01")
				&& "34578".indexOf(hp.charAt(2)) >= 0)
			hp = hp.substring(1);
		return hp;
	}

	public static String stripInnerPrefix(String hp) {
		if (!PstnConfig.isExtEnabled()
				|| PstnConfig.getActiveExtNo() == null)
			return hp;
		String p = PstnConfig.getInnerPrefix();
		if (p != null && hp.length() == p.length() + PstnConfig.getInnerLength() && hp.startsWith(p))
			hp = hp.substring(p.length());
		return hp;
	}
}
