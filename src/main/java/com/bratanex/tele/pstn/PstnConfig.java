/*
 * Holds PSTN dialing settings in static fields shared by the whole process and mirrors them into
 * the package-named SharedPreferences opened with MODE_MULTI_PROCESS. init probes for the device
 * nodes, then load reads every stored key. The set methods change one field and commit it, most of
 * them only when the value differs. loadFromJson and toConfigString move the settings through a
 * flat "pstnCfg:{...}" text. A snapshot of that text lets a load with reason "init_recvr" raise a
 * one-shot setupChanged flag, which consumeSetupChanged reads and clears.
 */
package com.bratanex.tele.pstn;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.io.File;

public class PstnConfig {
	private static final String TAG = "ZiTEL.PstnCfg";
	private static String areaCode = null;
	private static String innerPrefix = null;
	private static String extNo = null;
	private static boolean stripInMobileZero = true;
	private static boolean stripIncomingPrefix = false;
	private static boolean ringingAfterNumber = false;
	private static boolean relayBind = true;
	private static boolean extReady = false;
	private static boolean extEnable = false;
	private static boolean notUsePstn = false;
	/**
	 * Stays -1 until probeDevice first runs, then becomes 1 when both device nodes exist and 0
	 * otherwise. A 0 is probed again later; a 1 never is.
	 */
	private static int deviceType = -1;
	/**
	 * probeCount counts actual probes, not calls. lastProbeTime holds System.currentTimeMillis and
	 * spaces out retries after a 0 result.
	 */
	private static long probeCount = 0, lastProbeTime = 0;
	private static int counter = 0;
	private static int innerLength = 4, flashTime = 300, dialTimeout = 800;
	/**
	 * The toConfigString text from the last load whose reason was not "init_recvr", or from the
	 * last detected change; checkSetupChanged compares against it.
	 */
	private static String lastSnapshot = null;
	private static boolean setupChanged = false;

	/**
	 * Finds a quoted value by position, not by parsing JSON. It locates the first occurrence of
	 * key, jumps two characters past the next ':' (the colon and the opening quote) and reads up
	 * to the next quote. For "area":"010" it returns "010", for "area":"" the empty string, and
	 * for "area":"null" it returns null.
	 */
	private static String extractValue(final String json, final String key) {
		final int idx = json.indexOf(key);
		if (idx < 0)
			return null;
		final int s = json.indexOf(':', idx) + 2;
		// indexOf gave -1, so s is 1: there is no colon after the key.
		if (s < 2)
			return null;
		final int e = json.indexOf('"', s);
		if (e < s)
			return null;
		if (e == s)
			return "";
		final String v = json.substring(s, e);
		return "null".equalsIgnoreCase(v) ? null : v;
	}

	public static void setFlashTime(final Context ctx, int ms) {
		if (ms != flashTime) {
			flashTime = ms;
			saveInt(ctx, "flashTime", flashTime);
		}
	}

	public static void init(Context ctx, String reason) {
		// The reason gets the prefix "init_", so init(ctx, "recvr") is the call that makes load
		// compare against the snapshot.
		probeDevice();
		load(ctx, "init_" + reason);
	}

	private static void saveInt(Context ctx, final String key, final int i) {
		// commit writes synchronously, so the value is stored before the call returns; saveString
		// and saveBoolean follow the same pattern.
		final SharedPreferences.Editor editor = ctx.getSharedPreferences(ctx.getPackageName(),
				Context.MODE_MULTI_PROCESS).edit();
		editor.putInt(key, i);
		editor.commit();
		LogUtil.logDebug(TAG, "saveConfig: " + key + "=" + i);
	}

	private static void saveString(Context ctx, final String key,
			final String val) {
		final SharedPreferences.Editor editor = ctx.getSharedPreferences(ctx.getPackageName(),
				Context.MODE_MULTI_PROCESS).edit();
		editor.putString(key, val);
		editor.commit();
		LogUtil.logDebug(TAG, "saveConfig: " + key + "=" + val);
	}

	private static void saveBoolean(Context ctx, final String key,
			final boolean val) {
		final SharedPreferences.Editor editor = ctx.getSharedPreferences(ctx.getPackageName(),
				Context.MODE_MULTI_PROCESS).edit();
		editor.putBoolean(key, val);
		editor.commit();
		LogUtil.logDebug(TAG, "saveConfig: " + key + "=" + val);
	}

	public static void setExtEnable(Context ctx, boolean enable) {
		if (extEnable != enable) {
			extEnable = enable;
			saveBoolean(ctx, "extEnable", extEnable);
		}
	}

	/**
	 * True after the first probe even when no device was found.
	 */
	public static boolean isDetected() {
		return deviceType != -1;
	}

	public static int getSipPortA() {
		return 7080;
	}

	public static void setInnerLength(Context ctx, int bits) {
		// Values outside 2..6 are ignored silently, keeping the old length.
		if (bits >= 2 && bits <= 6 && innerLength != bits) {
			innerLength = bits;
			saveInt(ctx, "innerLength", innerLength);
		}
	}

	public static void setExtNo(Context ctx, String no) {
		// Non-blank input is trimmed, e.g. " 9 " becomes "9,", while null or blank clears the
		// number. Unlike most setters this always commits, even when nothing changed.
		if (no != null && no.trim().length() >= 1) {
			extNo = no.trim();
			// the stored number always ends with a pause
			if (!extNo.endsWith(","))
				extNo += ",";
		} else
			extNo = null;
		if (extNo != null && extNo.length() == 0)
			extNo = null;
		saveString(ctx, "extNo", extNo);
	}

	public static void setNotUsePstn(Context ctx, boolean enable) {
		if (notUsePstn != enable) {
			notUsePstn = enable;
			saveBoolean(ctx, "notUsePstn", notUsePstn);
		}
	}

	public static int getSipPortB() {
		return 7777;
	}

	public static void setInnerPrefix(Context ctx, String prefix) {
		// Accepts one to four numeric characters after trimming, e.g. " 88 " becomes "88".
		// Anything else, such as "12345", clears the prefix, and the value is always committed.
		if (prefix != null) {
			prefix = prefix.trim();
			if (prefix.length() < 1 || prefix.length() > 4
					|| !StringUtil.isNumeric(prefix))
				prefix = null;
		}
		innerPrefix = prefix;
		saveString(ctx, "innerPrefix", innerPrefix);
	}

	public static void setStripInMobileZero(Context ctx, boolean strip) {
		if (stripInMobileZero != strip) {
			stripInMobileZero = strip;
			saveBoolean(ctx, "stripInMobileZero", stripInMobileZero);
		}
	}

	public static int getSipPortC() {
		return 8070;
	}

	public static void setAreaCode(Context ctx, String s) {
		// The two empty branches skip saving when the value is unchanged, for null-to-null as well
		// as equal strings. An empty string is stored as null.
		if (s == null && areaCode == null)
			;
		else if (areaCode != null && areaCode.equals(s))
			;
		else {
			areaCode = s;
			if (areaCode != null && areaCode.length() < 1)
				areaCode = null;
			saveString(ctx, "locNo", areaCode);
		}
	}

	public static void setStripIncomingPrefix(Context ctx, boolean strip) {
		if (stripIncomingPrefix != strip) {
			stripIncomingPrefix = strip;
			saveBoolean(ctx, "stripIncomingPrefix", stripIncomingPrefix);
		}
	}

	public static int getSipPortD() {
		return 8888;
	}

	/**
	 * Reads the settings from a "pstnCfg:{...}" string and saves them.
	 */
	public static void loadFromJson(Context ctx, String json) {
		// Missing keys reset area, ext and inprefix to null and the flags to their fallbacks
		// instead of keeping old values. Only inlen keeps its value when absent or not a single
		// digit.
		if (json == null)
			return;
		String count = extractValue(json, "country");
		// Handed to PhoneNumberLocator; save stores PhoneNumberLocator.countryPrefix as
		// "countryCode", not this raw value.
		PhoneNumberLocator.matchCountryCode(count);
		areaCode = extractValue(json, "area");
		extNo = extractValue(json, "ext");
		// The ext switch is derived, not read: any non-empty ext turns it on.
		extEnable = extNo != null && extNo.length() > 0; 
		String s = extractValue(json, "inlen");
		// Only a single digit is taken, so "10" or "x" leaves innerLength unchanged.
		if (s != null && s.length() == 1 && StringUtil.isNumeric(s))
			innerLength = Integer.parseInt(s);
		innerPrefix = extractValue(json, "inprefix");
		s = extractValue(json, "inMobileZero");
		// True unless the value is missing, "null" or "false", so "yes" also enables it. The next
		// two flags need exactly "true".
		stripInMobileZero = s != null && !s.equals("false");
		s = extractValue(json, "incomingPrefix");
		stripIncomingPrefix = s != null && s.equals("true");
		s = extractValue(json, "notUsePstn");
		notUsePstn = s != null && s.equals("true");
		save(ctx, "json");
	}

	public static void setRingingAfterNumber(Context ctx, boolean ringing) {
		if (ringingAfterNumber != ringing) {
			ringingAfterNumber = ringing;
			saveBoolean(ctx, "ringingAfterNumber", ringingAfterNumber);
		}
	}

	public static void load(Context ctx, String reason) {
		final SharedPreferences sp = ctx.getSharedPreferences(
				ctx.getPackageName(), Context.MODE_MULTI_PROCESS);
		PhoneNumberLocator.matchCountryCode(sp.getString("countryCode",
				"+86"));
		// areaCode, innerLength and flashTime fall back to their in-memory values when the key is
		// missing; the other settings fall back to fixed defaults.
		areaCode = sp.getString("locNo", areaCode);
		if (areaCode != null && areaCode.length() < 1)
			areaCode = null;
		extEnable = sp.getBoolean("extEnable", false);
		extNo = sp.getString("extNo", null);
		innerLength = sp.getInt("innerLength", innerLength);
		innerPrefix = sp.getString("innerPrefix", null);
		stripInMobileZero = sp.getBoolean("stripInMobileZero", true);
		stripIncomingPrefix = sp.getBoolean("stripIncomingPrefix", false);
		ringingAfterNumber = sp.getBoolean("ringingAfterNumber", false);
		notUsePstn = sp.getBoolean("notUsePstn", false);
		flashTime = sp.getInt("flashTime", flashTime);
		relayBind = sp.getBoolean("relayBind", true);
		// Only reason "init_recvr" compares against the previous snapshot. Every other reason
		// replaces the snapshot, so a later recvr load measures changes from this point.
		if ("init_recvr".equals(reason)) 
			checkSetupChanged(); 
		else
			lastSnapshot = toConfigString();
	}

	public static void setRelayBind(Context ctx, boolean bind) {
		if (bind != relayBind) {
			relayBind = bind; 
			saveBoolean(ctx, "relayBind", relayBind);
		}
	}

	public static boolean isIr2Device() {
		// Cheap once a device was found, because probeDevice then returns at once.
		probeDevice();
		return deviceType == 1;
	}

	public static int getCounter() {
		return counter;
	}

	private static void save(Context ctx, final String reason) {
		// Writes these settings in one commit. flashTime and relayBind are left out here; their
		// setters commit them directly.
		final SharedPreferences.Editor editor = ctx.getSharedPreferences(ctx.getPackageName(),
				Context.MODE_MULTI_PROCESS).edit();
		editor.putString("countryCode", PhoneNumberLocator.countryPrefix);
		editor.putString("locNo", areaCode);
		editor.putBoolean("extEnable", extEnable);
		editor.putString("extNo", extNo);
		editor.putInt("innerLength", innerLength);
		editor.putString("innerPrefix", innerPrefix);
		editor.putBoolean("stripInMobileZero", stripInMobileZero);
		editor.putBoolean("stripIncomingPrefix", stripIncomingPrefix);
		editor.putBoolean("ringingAfterNumber", ringingAfterNumber);
		editor.putBoolean("notUsePstn", notUsePstn); 
		LogUtil.logDebug(TAG, "saveConfig(" + reason + "): " + toConfigString());
		editor.commit();
	}

	public static int getFlashTime() {
		return flashTime;
	}

	public static boolean isExtEnabled() {
		return extEnable;
	}

	public static boolean isNotUsePstn() {
		return notUsePstn;
	}

	public static boolean isStripInMobileZero() {
		return stripInMobileZero;
	}

	public static boolean isStripIncomingPrefix() {
		return stripIncomingPrefix;
	}

	public static boolean isRingingAfterNumber() {
		return ringingAfterNumber;
	}

	public static String getExtNo() {
		return extNo;
	}

	/**
	 * Null whenever the ext switch is off, even if a number is stored.
	 */
	public static String getActiveExtNo() {
		return extEnable ? extNo : null;
	}

	public static int getInnerLength() {
		return innerLength;
	}

	public static String getInnerPrefix() {
		return innerPrefix;
	}

	public static boolean isExtReady() {
		return extReady && extNo != null;
	}

	public static String getAreaCode() {
		return areaCode;
	}

	public static boolean isRelayBind() {
		return relayBind;
	}

	/**
	 * A null field is written as null inside quotes, which extractValue maps back to null; with no
	 * area code the text holds "area":"null". ext shows a number only while enabled.
	 */
	public static String toConfigString() {
		StringBuilder sb = new StringBuilder();
		sb.append("pstnCfg:{\"country\":\"").append(PhoneNumberLocator.countryPrefix).append("\",\"area\":\"")
			.append(getAreaCode()).append("\",\"ext\":\"")
			.append(extEnable ? getActiveExtNo() : null).append("\",\"inlen\":\"")
			.append(getInnerLength()).append("\",\"inprefix\":\"")
			.append(getInnerPrefix()).append("\",\"inMobileZero\":\"")
			.append(isStripInMobileZero()).append("\",\"incomingPrefix\":\"")
			.append(isStripIncomingPrefix()).append("\",\"notUsePstn\":\"")
			.append(notUsePstn).append("\",\"flashtime\":\"")
			.append(getFlashTime()).append("\",\"ringAfterNumber\":\"")
			.append(isRingingAfterNumber()).append("\"}");
		return sb.toString();
	}

	/**
	 * Read-and-clear, so each detected change is reported once.
	 */
	public static boolean consumeSetupChanged() {
		boolean ret = setupChanged;
		setupChanged = false;
		return ret;
	}

	// probes again at most once a minute while no device was found
	private static void probeDevice() {
		// A found device (1) is never probed again. No device (0) is probed again only after more
		// than 60 seconds, so after a probe at 0 s a call at 30 s returns, while one at 61 s
		// probes.
		if (deviceType != -1) {
			if (deviceType != 0) // both OK
				return;
			if (System.currentTimeMillis() - lastProbeTime <= 60*1000)
				return;
		}
		++probeCount;
		// Both device files must exist.
		// The directory is a setting (system property "tele.dev.dir", default /dev), so a stand-in
		// desk device can provide the two nodes as plain files.
		String dir = System.getProperty("tele.dev.dir", "/dev");
		boolean i2ok = new File(dir, "tele-int").exists()
				&& new File(dir, "tele-pio").exists();
		if (i2ok) {
			deviceType = 1;
			LogUtil.logDebug(TAG, "Ir2 device. calls=" + probeCount);
		} else {
			deviceType = 0;
		}
		lastProbeTime = System.currentTimeMillis();
	}

	private static void checkSetupChanged() {
		// Nothing is flagged unless the device is Ir2 and a snapshot already exists. With no
		// snapshot, none is stored here either.
		if (isIr2Device()) {
			String json = toConfigString();
			if (lastSnapshot != null) {
				if (!lastSnapshot.equals(json)) {
					setupChanged = true;
					lastSnapshot = json;
					LogUtil.logDebug(TAG, "setupChanged: " + lastSnapshot);
				}
			}
		}
	}
}
