/*
 * Builds a digit string from an ICCID that starts with "8986" by copying fixed character positions
 * and mapping some of them through two prefix tables and fixed character-to-block switches.
 * convertIccid is the only entry point. It calls lookupZoneA or lookupZoneB for table lookups, and
 * in the 898601 branch it also reads the extra string lac and asks AreaCodes through
 * lookupAreaCode. Every non-null result begins with ICCID characters 2-5, and null means the input
 * or sub-prefix is not handled.
 */
package com.bratanex.tele.iccid;

import android.content.Context;

import com.bratanex.dialer.tele.number.AreaCodes;

/**
 * Derives a number prefix from an ICCID starting with "8986".
 */
public class IccidConverter {
	/**
	 * Each entry is a two-character key followed by a three-character value. lookupZoneA matches
	 * the key against ICCID characters 8-9, so key "03" yields "311" from "03311".
	 */
	private static final String[] zoneCodesA = {
			"01010", "02022", "03311", "04351", "05471", "06024", "07411",
			"08451", "09020", "10025", "11571", "12551", "13591", "14791",
			"15531", "16371", "17027", "18731", "19020", "20771", "21898",
			"22028", "23851", "24871", "25000", "26029", "27931", "28971",
			"29951", "30991", "31023" };
	/**
	 * Same key and value layout as zoneCodesA, searched by lookupZoneB with a key the 898601
	 * branch takes from the ICCID.
	 */
	private static final String[] zoneCodesB = {
			"10471", "11010", "13022", "17531", "19351",
			"30551", "31021", "34025", "36571", "38591", "50898", "51020",
			"59771", "70971", "71027", "74731", "75791", "76371", "79891",
			"81028", "83023", "84029", "85851", "86871", "87931", "88951",
			"89991", "90431", "91024", "97451" };

	// two-digit area codes get a leading zero
	private static String lookupAreaCode(final Context ctx, String lac) {
		// Null passes through, so convertIccid can fall back to characters of lac. Results of any
		// length other than two are left unchanged.
		final String areaCode = AreaCodes.findAreaCode(ctx, lac);
		if (areaCode == null || areaCode.length() != 2)
			return areaCode;
		return "0" + areaCode;
	}

	public static String convertIccid(final Context ctx, final String ss, String lac) {
		// Twelve characters cover the reads up to index 11 done by the 898600, 898601 and 898602
		// branches.
		if (ss == null || ss.length() < 12)
			return null;
		if (!ss.startsWith("8986"))
			return null;
		final StringBuilder sb = new StringBuilder(20);
		// Characters 2-5 open the result, e.g. "8600" for an ICCID beginning "898600".
		sb.append(ss.substring(2, 6));
		// For 898600 the output is the prefix, three characters from lookupZoneA, a block chosen
		// by character 6 (a digit or a-e in either case; any other character adds nothing), then
		// character 7 as is.
		if (ss.startsWith("898600")) {
			sb.append(lookupZoneA(ss));
			switch (ss.charAt(6)) {
			case '0':
				sb.append("159");
				break;
			case '1':
				sb.append("158");
				break;
			case '2':
				sb.append("150");
				break;
			case '3':
				sb.append("151");
				break;
			case '4':
				sb.append("134");
				break;
			case '5':
				sb.append("135");
				break;
			case '6':
				sb.append("136");
				break;
			case '7':
				sb.append("137");
				break;
			case '8':
				sb.append("138");
				break;
			case '9':
				sb.append("139");
				break;
			case 'a':
			case 'A':
				sb.append("157");
				break;
			case 'b':
			case 'B':
				sb.append("188");
				break;
			case 'c':
			case 'C':
				sb.append("152");
				break;
			case 'd':
			case 'D':
				sb.append("187");
				break;
			case 'e':
			case 'E':
				sb.append("147");
				break;
			}
			sb.append(ss.charAt(7));
		} else if (ss.startsWith("898602")) {
			// Same steps and same character-to-block table as the 898600 branch.
			sb.append(lookupZoneA(ss));
			switch (ss.charAt(6)) {
			case '0':
				sb.append("159");
				break;
			case '1':
				sb.append("158");
				break;
			case '2':
				sb.append("150");
				break;
			case '3':
				sb.append("151");
				break;
			case '4':
				sb.append("134");
				break;
			case '5':
				sb.append("135");
				break;
			case '6':
				sb.append("136");
				break;
			case '7':
				sb.append("137");
				break;
			case '8':
				sb.append("138");
				break;
			case '9':
				sb.append("139");
				break;
			case 'a':
			case 'A':
				sb.append("157");
				break;
			case 'b':
			case 'B':
				sb.append("188");
				break;
			case 'c':
			case 'C':
				sb.append("152");
				break;
			case 'd':
			case 'D':
				sb.append("187");
				break;
			case 'e':
			case 'E':
				sb.append("147");
				break;
			}
			sb.append(ss.charAt(7));
		} else if (ss.startsWith("898601")) {
			// Character 8 selects the key. '7' reads characters 10-11 and '8' reads 9-10, both
			// through lookupZoneB; anything else copies characters 9-11 directly.
			if (ss.charAt(8) == '7')
				sb.append(lookupZoneB(ss.substring(10, 12)));
			else if (ss.charAt(8) == '8')
				sb.append(lookupZoneB(ss.substring(9, 11)));
			else
				sb.append(ss.substring(9, 12));
			// Without a lac of at least ten characters the result ends after the zone part, e.g.
			// "8601" plus three characters.
			if (lac == null || lac.length() <= 9)
				return sb.toString();
			// lac character 9 picks a block. '5', '8', '9' and non-digits add nothing, yet lac
			// character 8 is still appended.
			switch (lac.charAt(9)) {
			case '0':
				sb.append("130");
				break;
			case '1':
				sb.append("131");
				break;
			case '2':
				sb.append("132");
				break;
			case '3':
				sb.append("156");
				break;
			case '4':
				sb.append("134");
				break;
			case '6':
				sb.append("186");
				break;
			case '7':
				sb.append("145");
				break;
			}
			sb.append(lac.charAt(8));
			// The AreaCodes key is everything built so far minus its first three characters, then
			// lac characters 5-7. With sb "8601311130x" and lacPart "abc" the key is
			// "1311130xabc".
			final String lacPart = lac.substring(5, 8);
			final String areaSF = lookupAreaCode(ctx, (sb.toString() + lacPart)
					.substring(3));
			if (areaSF != null)
				sb.append(areaSF);
			else {
				sb.append(lac.substring(6, 8));
			}
			// The last five characters of lac close the result; lac is longer than nine here, so
			// the substring stays in range.
			sb.append(lac.substring(lac.length() - "95533".length()));
		} else
			if (ss.startsWith("898603")) {
				// 898603 and 898611 append only ICCID characters 10-12.
				sb.append(ss.substring(10, 13));
		} else if (ss.startsWith("898606")) {
			// 898606, like any 8986 sub-prefix not listed, yields null.
			return null;
		} else if (ss.startsWith("898611")) { 
			sb.append(ss.substring(10, 13));
		} else
			return null;
		return sb.toString();
	}

	private static String lookupZoneA(final String ss) {
		// Scans in array order and returns the last three characters of the first entry whose
		// first two equal ICCID characters 8-9. If nothing matches it returns "000".
		final String part = ss.substring(8, 10);
		for (int i = 0; i < zoneCodesA.length; ++i)
			if (zoneCodesA[i].startsWith(part))
				return zoneCodesA[i].substring(2);
		return "000";
	}

	private static String lookupZoneB(final String str) {
		// Same scan as lookupZoneA but over zoneCodesB with the caller's key; a key absent from
		// the table gives "000".
		for (int i = 0; i < zoneCodesB.length; ++i)
			if (zoneCodesB[i].startsWith(str))
				return zoneCodesB[i].substring(2);
		return "000";
	}
}
