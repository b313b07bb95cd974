/*
 * Holds the dialer's telephone and device-binding settings in static fields shared across the
 * process, and stores them in a SharedPreferences file named after the package and opened with
 * MODE_MULTI_PROCESS. loadConfig overwrites the fields from storage; syncConfig, syncDevIp and
 * bindDevice all call it. Each setter updates its field and writes it through one of the save
 * helpers, usually only when the value changes. Telephone support comes from PstnConfig, and the
 * bound devId/devIp pair then decides whether the unit is standalone or online. A separate
 * one-shot four-digit verify code is generated and checked in memory only.
 */
package com.bratanex.dialer.tele;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

import java.io.File;
import java.security.SecureRandom;

/**
 * to save telephone configuration and device binding data.
 */
public class TeleConfig {
	private static final String LOG_TAG = "ZiTEL.TeleCfg";
	/**
	 * Shared generator for the verify codes produced by generateVerifyCode.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private static String devIp = "127.0.0.1";
	private static String pushToken = null;
	private static boolean keepFreeMB;

	private static String devId = null;
	/**
	 * -1 means not yet determined; isTeleAvailable fills it lazily and then keeps it for the
	 * process.
	 */
	private static int teleState = -1;	// 0 = non-telephone, 1 = available
	/**
	 * Set by the first syncConfig call so the IR2 loopback override runs only once per process.
	 */
	private static boolean devIpChecked = false;
	private static String inCallComponent;	// 拨号界面组件
	private static String hookupComponent;	// 事件界面组件

	private static boolean voiceMailEnable = false;
	private static boolean voWorkingOff = false;
	private static String voiceMailPath = null;
	/**
	 * Milliseconds; setVoMailDelay only accepts values strictly between 5000 and 60000.
	 */
	private static int voMailDelay = 25000;		// 转语音信箱延时
	private static boolean hookUpEnable = true;
	private static boolean hideInNumber = false;
	private static boolean dialOnlyWhiteList = false;
	/**
	 * Not written by any save helper, so it lives only as long as the process.
	 */
	public static boolean enabled = true;
	private static String verifyCode = null;
	/**
	 * -1 before any code is generated, so verifyCode reports TIMEOUT until generateVerifyCode has
	 * run.
	 */
	private static long verifyTime = -1;
	
	/**
	 * load udp server ip from preferences.
	 * @return		udp server ip.
	 */
	public static String loadUdpServer(Context context) {
		// Only devIp is reread; a stored value wins, and the current field is the fallback when
		// none is stored.
		loadDevIp(context);
		return getDevIp();
	}

	/**
	 * Returns "OK", "FAILED" or "TIMEOUT"; every call clears the stored code, so each code can be
	 * tried only once, right or wrong.
	 */
	public static String verifyCode(String code) {
		LogUtil.logWarn(LOG_TAG, "verify: code=" + code + ", time=" + verifyTime);
		String res = "FAILED";
		long now = System.currentTimeMillis();
		// The window is 120000 ms (two minutes) from generateVerifyCode; while verifyTime is still
		// -1 the difference is the whole current time, so this branch is taken.
		if (now - verifyTime > 120000) {	// time out
			LogUtil.logError(LOG_TAG, "verify code timeout. " + (now - verifyTime) + "ms");
			res = "TIMEOUT";
			verifyCode = null;
		}
		else {
			// A null code never matches, even when no code is stored.
			boolean yes = (code != null && code.equals(verifyCode));
			LogUtil.logWarn(LOG_TAG, "verify: code=" + code + ", time=" + verifyTime + " >> " + yes);
			verifyCode = null;
			if (yes)
				res = "OK";
		}

		return res;
	}

	public static void setVoMailDelay(Context context, int delay) {
		// Values outside the open range 5000..60000 ms, or equal to the current one, are ignored
		// without a write; e.g. 30000 is stored, 60000 is not.
		if (delay > 5000 && delay < 60000 && voMailDelay != delay) {
			voMailDelay = delay;
			saveInt(context, "voMailDelay", voMailDelay);
			LogUtil.logInfo(LOG_TAG, "set voMailDelay: " + voMailDelay + ", enable: " + voiceMailEnable);
		}
	}
	
	public static void syncConfig(Context context, String who) {
		// Preferences are reloaded first, then PstnConfig.init runs before isIr2Device is queried
		// below.
		loadConfig(context, who);
		PstnConfig.init(context, who);
		if (devIpChecked == false) {
			devIpChecked = true;
			if (PstnConfig.isIr2Device()) {	// IR2 must use 127.0.0.1
				// The loopback address is set in memory only and not written to preferences, so a
				// later loadConfig reads back the stored devIp.
				devIp = "127.0.0.1";
			}
		}
	}
	
	private static void saveInt(Context context, String name, int value) {
		// commit writes synchronously, so the value is on disk before the method returns.
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS).edit();
		editor.putInt(name, value);
		editor.commit();

		LogUtil.logDebug(LOG_TAG, "saveConfig: " + name + " = " + value);
	}
	
	public static void bindDevice(Context context, String svr, String id) {
		// Reloading first means that, when svr is null, the stored devIp is what gets written back
		// with the new devId.
		loadConfig(context, "devId");
		if (id == null && devId != null)
			LogUtil.logError(LOG_TAG, "Unbond, devId is erased!");

		// A null id unbinds the device; the server address is kept unless a new svr is given.
		devId = id;
		if (svr != null)
			devIp = svr;
		saveDevice(context, "devId");
	}

	private static void saveBoolean(Context context, String name, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(name, value);
		editor.commit();

		LogUtil.logDebug(LOG_TAG, "saveConfig: " + name + " = " + value);
	}

	public static void setVoiceMailEnable(Context context, boolean enable) {
		voiceMailEnable = enable;
		saveBoolean(context, "voiceMailEnable", voiceMailEnable);
	}

	public static boolean isTeleAvailable() {
		// Computed once and cached in teleState; only IR2 devices count as telephone-capable, and
		// on other devices the voice mail path is dropped from memory but not from storage.
		if (teleState == -1) {
			teleState = PstnConfig.isIr2Device() ? 1 : 0;
			if (teleState == 0)
				voiceMailPath = null;
		}

		return teleState > 0;
	}

	/**
	 * reload configuration and return udp server ip.
	 * @return		udp server ip.
	 */
	public static String syncDevIp(Context context) {
		// Unlike loadUdpServer, this reloads every setting, not just devIp.
		loadConfig(context, "sync");
		return getDevIp();
	}

	public static void setVoiceMail(Context context, String path) {
		// The path must end in .pcm and name an existing file, otherwise the previous path is
		// kept; hasVoiceMail still needs voiceMailEnable as well.
		if (path != null && path.endsWith(".pcm") && new File(path).exists()) {
			voiceMailPath = path;
			saveString(context, "voicemail", voiceMailPath);
			LogUtil.logInfo(LOG_TAG, "set VoiceMail: " + voiceMailEnable + ", record: " + path);
		}
		else {
			LogUtil.logError(LOG_TAG, "setVoiceMail record: " + path + " not exist!");
		}
	}
	
	public static void saveInCallComponent(Context context, String pkg, String cls) {
		// The write is skipped only when "pkg/cls" equals the value last cached by
		// getInCallComponent; this method does not update that cache.
		if ((pkg + '/' + cls).equals(inCallComponent) == false) {
			SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS).edit();
			editor.putString("InCallPackage", pkg);
			editor.putString("InCallActivity", cls);
			editor.commit();

			LogUtil.logDebug(LOG_TAG, "saveConfig: InCallActivity: " + pkg + ", " + cls);
		}
	}

	public static void setVoWorkingOff(Context context, boolean off) {
		if (voWorkingOff != off) {
			voWorkingOff = off;
			saveBoolean(context, "voWorkingOff", voWorkingOff);
		}
	}

	public static void setPushToken(Context context, String token) {
		// A null token is ignored, and an unchanged token neither writes nor broadcasts.
		if (token != null && token.equals(pushToken) == false) {
			pushToken = token;
			saveString(context, "pushToken", pushToken);

			// The extras carry only the action name "PUSHTOKEN", not the token itself.
			Bundle bundle = new Bundle();
			Intent tempIntent = new Intent("bratanex.dialer.ACTION");
			bundle.putString("act", "PUSHTOKEN");
			tempIntent.putExtras(bundle);
			SysUtil.sendDialerBroadcast(context, tempIntent);
		}
	}

	public static void saveHookupComponent(Context context, String pkg, String cls) {
		// Same change check as saveInCallComponent, against the value cached by
		// getHookupComponent.
		if ((pkg + '/' + cls).equals(hookupComponent) == false) {
			SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS).edit();
			editor.putString("HookupPackage", pkg);
			editor.putString("HookupActivity", cls);
			editor.commit();

			LogUtil.logDebug(LOG_TAG, "saveConfig: HookupActivity: " + pkg + ", " + cls);
		}
	}

	public static void setKeepFreeMB(Context context, boolean on) {
		if (on != keepFreeMB) {
			keepFreeMB = on;
			saveBoolean(context, "keepFreeMB", keepFreeMB);
		}
	}

	public static boolean isStandalone() {
		// Without telephone support the device is standalone when unbound or pointed at loopback,
		// and isOnline is then its exact opposite; with telephone support both return false.
		return !isTeleAvailable() && (devId == null || "127.0.0.1".equals(devIp));
	}
	
	public static String getInCallComponent(Context context) {
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		String pkg = sp.getString("InCallPackage", null);
		String cls = sp.getString("InCallActivity", null);
		// The cached string is set even when a part is missing (e.g. "null/Foo"), but null is
		// returned in that case.
		inCallComponent = pkg + "/" + cls;

		return pkg == null || cls == null ? null : inCallComponent;
	}
	
	public static boolean isOnline() {
		return !isTeleAvailable() && devId != null && !"127.0.0.1".equals(devIp);
	}

	public static String getDevIp() {
		// Falls back to loopback in memory only if devIp was cleared.
		if (devIp == null) {
			devIp = "127.0.0.1";
			LogUtil.logError(LOG_TAG, "getUdpSvr: is null! >> " + devIp);
		}
		return devIp;
	}

	public static String getHookupComponent(Context context) {
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		String pkg = sp.getString("HookupPackage", null);
		String cls = sp.getString("HookupActivity", null);
		hookupComponent = pkg + "/" + cls;

		return pkg == null || cls == null ? null : hookupComponent;
	}

	public static String getStoredValue(Context context, String key) {
		// Only keys longer than 8 characters are accepted; a null key or one like "devId" (5
		// characters) yields null.
		return key == null || key.length() <= 8 ? null : readString(context, key);
	}

	public static void storeValue(Context context, String key, String value) {
		// Keys of 8 characters or fewer, or null, are dropped without a write.
		if (key != null && key.length() > 8)
			saveString(context, key, value);
	}
	
	public static void setHookUpEnable(Context context, boolean on) {
		if (on != hookUpEnable) {
			hookUpEnable = on;
			saveBoolean(context, "hookUpEnable", on);
		}
	}
	
	/**
	 * get udp port number.
	 * @return int		15002
	 */
	public static int getUdpPort() {
		// Constant; not read from preferences.
		return 15002;
	}
	
	private static void loadDevIp(Context context) {
		devIp = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS).getString("devIp", devIp);
	}

	public static void loadConfig(Context context, String who) {
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		// devId, pushToken and voicemail are cleared when absent, and devIp, voMailDelay,
		// voWorkingOff and keepFreeMB keep their current values as defaults. voiceMailEnable,
		// hookUpEnable, hideInNumber and dialOnlyWhiteList reset to fixed defaults.
		devId = sp.getString("devId", null);
		devIp = sp.getString("devIp", devIp);
		pushToken = sp.getString("pushToken", null);
		voiceMailEnable = sp.getBoolean("voiceMailEnable", false);
		voiceMailPath = sp.getString("voicemail", null);
		voMailDelay = sp.getInt("voMailDelay", voMailDelay);
		voWorkingOff = sp.getBoolean("voWorkingOff", voWorkingOff);
		keepFreeMB = sp.getBoolean("keepFreeMB", keepFreeMB);
		hookUpEnable = sp.getBoolean("hookUpEnable", true);
		hideInNumber = sp.getBoolean("hideInNumber", false);
		dialOnlyWhiteList = sp.getBoolean("dialOnlyWhiteList", false);
	}

	private static void saveString(Context context, String name, String value) {
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(name, value);
		editor.commit();

		LogUtil.logDebug(LOG_TAG, "saveConfig: " + name + " = " + value);
	}

	public static void setHideInNumber(Context context, boolean on) {
		if (on != hideInNumber) {
			hideInNumber = on;
			saveBoolean(context, "hideInNumber", on);
		}
	}

	public static String getDevId() {
		return devId;
	}
	
	public static void setDevIp(Context context, String svr) {
		// A null server means loopback, and only a change is written.
		if (svr == null)
			svr = "127.0.0.1";
		if (devIp == null || devIp.equals(svr) == false) {
			devIp = svr;
			saveString(context, "devIp", svr);
		}
	}

	public static void setDialOnlyWhiteList(Context context, boolean on) {
		if (on != dialOnlyWhiteList) {
			dialOnlyWhiteList = on;
			saveBoolean(context, "dialOnlyWhiteList", on);
		}
	}

	private static String readString(Context context, String name) {
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		return sp.getString(name, null);
	}

	public static boolean hasVoiceMail() {
		// True only when the flag is on and a path has been set through setVoiceMail or loaded.
		return voiceMailEnable && voiceMailPath != null;
	}

	public static String getVoiceMail() {
		return voiceMailPath;
	}

	private static void saveDevice(Context context, String who) {
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		// devId and devIp go into one commit so the binding is stored as a pair.
		editor.putString("devId", devId);
		editor.putString("devIp", devIp);

		LogUtil.logDebug(LOG_TAG, "saveConfig(" + who + "): devId=" + devId + ", token=" + pushToken);
		editor.commit();
	}

	public static int getVoMailDelay() {
		return voMailDelay;
	}

	public static boolean isVoWorkingOff() {
		return voWorkingOff;
	}

	public static boolean isKeepFreeMB() {
		return keepFreeMB;
	}

	public static boolean isHookUpEnable() {
		return hookUpEnable;
	}

	public static boolean isHideInNumber() {
		return hideInNumber;
	}

	public static boolean isDialOnlyWhiteList() {
		return dialOnlyWhiteList;
	}

	public static String getPushToken() {
		return pushToken;
	}

	public static String generateVerifyCode() {
		// This timestamp starts the two-minute window checked by verifyCode.
		verifyTime = System.currentTimeMillis();
		// 4-digit code, zero padded
		verifyCode = "000" + Integer.toString(RANDOM.nextInt(10000));
		// Pad, then keep the last four characters: 42 gives "00042" then "0042", 9999 gives
		// "0009999" then "9999"; the prefix makes the string at least four long, so this always
		// trims.
		if (verifyCode.length() > 4)
			verifyCode = verifyCode.substring(verifyCode.length() - 4);
		LogUtil.logError(LOG_TAG, "genVerify: " + verifyTime);
		return verifyCode;
	}
}
