package com.bratanex.dialer.tele.number;

import android.content.Context;

import com.bratanex.dialer.tele.PhoneNumberLocator;

/**
 * PhoneNumberFormatter for China (+86, 0086), with the area-code tables of China and of the
 * United States that the dial pad, the number locator, the region picker and the ICCID converter
 * look up. Area codes are written without the trunk '0' in the tables ("755"); a local area code
 * as configured (PstnConfig.getAreaCode) carries it ("0755").
 */
public class AreaCodes implements PhoneNumberFormatter {

	// two-digit area codes of China
	public static final String[] primaryCodes = { "10", "20", "21", "22", "23", "24", "25", "27", "28", "29" };

	// three-digit area codes of China (the larger cities)
	public static final String[] secondaryCodes = { "311", "351", "371", "431", "451", "471", "512", "531",
			"532", "551", "571", "574", "591", "592", "731", "755", "756", "757", "760", "769", "771", "791",
			"851", "871", "898", "931", "951", "971", "991" };

	// mobile number prefixes of China
	public static final String[] prefixes = { "130", "131", "132", "133", "134", "135", "136", "137", "138",
			"139", "145", "147", "150", "151", "152", "153", "155", "156", "157", "158", "159", "166", "170",
			"171", "173", "175", "176", "177", "178", "180", "181", "182", "183", "184", "185", "186", "187",
			"188", "189", "191", "198", "199" };

	// city of each code, in the order of primaryCodes then secondaryCodes
	private static final String[] cities = { "北京", "广州", "上海", "天津", "重庆", "沈阳", "南京", "武汉", "成都",
			"西安", "石家庄", "太原", "郑州", "长春", "哈尔滨", "呼和浩特", "苏州", "济南", "青岛", "合肥", "杭州", "宁波",
			"福州", "厦门", "长沙", "深圳", "珠海", "佛山", "中山", "东莞", "南宁", "南昌", "贵阳", "昆明", "海口", "兰州",
			"银川", "西宁", "乌鲁木齐" };

	// United States area codes and their places
	private static final String[][] usAreas = { { "201", "New Jersey" }, { "202", "Washington, DC" },
			{ "206", "Seattle, WA" }, { "212", "New York, NY" }, { "213", "Los Angeles, CA" },
			{ "215", "Philadelphia, PA" }, { "303", "Denver, CO" }, { "305", "Miami, FL" },
			{ "310", "Los Angeles, CA" }, { "312", "Chicago, IL" }, { "404", "Atlanta, GA" },
			{ "408", "San Jose, CA" }, { "415", "San Francisco, CA" }, { "512", "Austin, TX" },
			{ "602", "Phoenix, AZ" }, { "617", "Boston, MA" }, { "646", "New York, NY" },
			{ "702", "Las Vegas, NV" }, { "713", "Houston, TX" }, { "718", "New York, NY" } };

	// ---- PhoneNumberFormatter (China) ----

	@Override
	public String resolveName(Context context, String number) {
		String national = stripCountry(number);
		if (national != null && !isMobile(national)) {
			String city = cityOf(codeOf(national));
			if (city != null)
				return city;
		}
		return PhoneNumberLocator.lookupByPrefix(context, number);
	}

	// "+86 138 1234 5678", "0755-1234 5678", "138 1234 5678": separator between the area
	// code and the number, spaces inside the number
	@Override
	public String formatNumber(Context context, String number, char separator, boolean regionCode) {
		if (number == null || number.length() < 4)
			return number;
		String national = stripCountry(number);
		String head = "";
		if (national != null) {
			head = "+86 ";
		} else {
			national = number;
		}
		String rest;
		StringBuilder sb = new StringBuilder(head);
		if (isMobile(national)) {
			sb.append(national.substring(0, 3)).append(' ');
			rest = national.substring(3);
		} else {
			boolean trunk = national.charAt(0) == '0';
			String code = codeOf(trunk ? national.substring(1) : national);
			if (code == null || (!trunk && head.length() == 0))
				return number;
			// a national number keeps its trunk '0'; after +86 it has none
			sb.append(head.length() == 0 ? "0" : "").append(code).append(separator);
			rest = national.substring(code.length() + (trunk ? 1 : 0));
		}
		int len = rest.length();
		if (len == 8) {
			sb.append(rest.substring(0, 4)).append(' ').append(rest.substring(4));
		} else {
			sb.append(rest);
		}
		return sb.toString();
	}

	@Override
	public boolean isUsNumber(String number) {
		return number.startsWith("+86") || number.startsWith("0086");
	}

	// an international +86 / 0086 number in its domestic form; others unchanged
	@Override
	public String normalizeNumber(String number) {
		return toLocalNumber(null, number, null, false);
	}

	// digits only, as dialled at home
	@Override
	public String toDialable(String number) {
		if (number == null)
			return null;
		return number.replace(" ", "").replace("-", "");
	}

	// the key under which a number's place is kept: "0086" and the mobile segment (7 digits) or
	// the area code
	@Override
	public String toInternational(String number) {
		if (number == null)
			return null;
		String national = stripCountry(number);
		if (national == null)
			national = number.startsWith("0") ? number.substring(1) : number;
		if (isMobile(national))
			return "0086" + national.substring(0, Math.min(7, national.length()));
		String code = codeOf(national);
		if (code == null)
			code = national.substring(0, Math.min(3, national.length()));
		return "0086" + code;
	}

	// ---- look-ups ----

	// "0086755..." / "+86755..." to "0755...", "0086138..." to "138..."; when stripArea is set,
	// a number in localArea ("0755") loses it
	public static String toLocalNumber(Context context, String number, String localArea, boolean stripArea) {
		if (number == null)
			return null;
		String national = stripCountry(number);
		String local = national == null ? number : (isMobile(national) || national.length() < 3 ? national : "0" + national);
		if (stripArea && localArea != null && localArea.length() > 1 && local.startsWith(localArea)
				&& local.length() > localArea.length())
			local = local.substring(localArea.length());
		return local;
	}

	// the city of a domestic number "0<area code>...", null if the code is unknown
	public static String lookupDomesticLocation(Context context, String number) {
		if (number == null || number.length() < 3 || number.charAt(0) != '0')
			return null;
		return cityOf(codeOf(number.substring(1)));
	}

	// the area code (without '0', "755") that starts a number ("0755...", "755...", "+86755...",
	// "0086755..."); null if none
	public static String findAreaCode(Context context, String number) {
		if (number == null)
			return null;
		String national = stripCountry(number);
		if (national == null)
			national = number.startsWith("0") ? number.substring(1) : number;
		return codeOf(national);
	}

	// "1" + a ten-digit US number: its area code, if known
	public static String findUsAreaCode(Context context, String number) {
		if (number == null || number.length() < 4 || number.charAt(0) != '1')
			return null;
		String code = number.substring(1, 4);
		for (String[] area : usAreas) {
			if (area[0].equals(code))
				return code;
		}
		return null;
	}

	public static String getUsAreaLocation(Context context, String number) {
		String code = findUsAreaCode(context, number);
		if (code == null)
			return null;
		for (String[] area : usAreas) {
			if (area[0].equals(code))
				return area[1];
		}
		return null;
	}

	// keeps the first 3 and last 4 characters: "13812345678" gives "138****5678"
	public static String formatHiddenNumber(String number) {
		if (number == null || number.length() < 7)
			return number;
		StringBuilder sb = new StringBuilder(number.substring(0, 3));
		for (int i = 3; i < number.length() - 4; i++)
			sb.append('*');
		return sb.append(number.substring(number.length() - 4)).toString();
	}

	// a number worth a spam look-up: at least 7 digits, an optional leading '+'
	public static boolean canLookup(String number) {
		if (number == null || number.length() < 7)
			return false;
		for (int i = number.charAt(0) == '+' ? 1 : 0; i < number.length(); i++) {
			if (number.charAt(i) < '0' || number.charAt(i) > '9')
				return false;
		}
		return true;
	}

	// a long-distance number typed without its trunk '0': a known area code of another area
	// followed by a 7 or 8 digit number
	public static boolean needsTrunkPrefix(Context context, String number, String localArea) {
		if (number == null || number.length() < 9 || number.charAt(0) == '0' || number.charAt(0) == '+'
				|| isMobile(number))
			return false;
		String code = codeOf(number);
		if (code == null)
			return false;
		int rest = number.length() - code.length();
		if (rest < 7 || rest > 8)
			return false;
		return localArea == null || !localArea.equals("0" + code);
	}

	// a local number (7 or 8 digits, not starting with '0', '1' or '+') gets the area code
	// ("0755" or "755") in front
	public static String applyAreaCode(Context context, String number, String areaCode) {
		if (number == null || areaCode == null || areaCode.length() < 2)
			return number;
		if (number.length() < 7 || number.length() > 8 || number.charAt(0) == '0' || number.charAt(0) == '1'
				|| number.charAt(0) == '+')
			return number;
		return (areaCode.charAt(0) == '0' ? areaCode : "0" + areaCode) + number;
	}

	// the number to dial from a line in area localArea ("0755"): +86 numbers in domestic form,
	// other international numbers with "00", local numbers with the area code
	public static String qualifyNumber(Context context, String number, String localArea) {
		if (number == null || number.length() < 1)
			return number;
		if (stripCountry(number) != null)
			return toLocalNumber(context, number, null, false);
		if (number.charAt(0) == '+')
			return "00" + number.substring(1);
		return applyAreaCode(context, number, localArea);
	}

	// ---- helpers ----

	// the national part of a +86 / 0086 number, null for any other number
	private static String stripCountry(String number) {
		if (number.startsWith("+86"))
			return number.substring(3);
		if (number.startsWith("0086"))
			return number.substring(4);
		return null;
	}

	private static boolean isMobile(String national) {
		if (national.length() < 3)
			return false;
		String head = national.substring(0, 3);
		for (String p : prefixes) {
			if (p.equals(head))
				return true;
		}
		return false;
	}

	private static String codeOf(String national) {
		if (national == null)
			return null;
		for (String code : primaryCodes) {
			if (national.startsWith(code))
				return code;
		}
		for (String code : secondaryCodes) {
			if (national.startsWith(code))
				return code;
		}
		return null;
	}

	private static String cityOf(String code) {
		if (code == null)
			return null;
		for (int i = 0; i < primaryCodes.length; i++) {
			if (primaryCodes[i].equals(code))
				return cities[i];
		}
		for (int i = 0; i < secondaryCodes.length; i++) {
			if (secondaryCodes[i].equals(code))
				return cities[primaryCodes.length + i];
		}
		return null;
	}
}
