/*
 * Holds the dialer's app-wide settings as static fields shared by every caller and thread, loaded
 * from and saved to the package's multi-process SharedPreferences. init runs once: it starts a
 * background thread that resolves storage directories and fetches a WeChat open id, then syncs
 * TeleConfig, loads settings and resolves theme colors. getDirectory maps a type code to a folder
 * under appDir, creating folders one level at a time and refreshing the free-space counters.
 * saveSettings writes the fields, reloads them and broadcasts an action intent with act=SETUP.
 * Time windows are HHMM integers, so 2300 means 23:00 and 830 means 08:30.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.bratanex.dialer.R;
import com.bratanex.dialer.im.wechat.WeChatClient;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.DssKeys;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.contacts.WhiteLists;
import com.bratanex.extra.DeviceSerial;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SetupOptions {
	public static boolean ready = false;
	/**
	 * Set by init before any work, so later calls return at once.
	 */
	public static boolean initialized = false;
	/**
	 * Set by init; findTfCardDir reads it, so getDirectory(3) with recordSaveDirSel nonzero needs
	 * init to have run.
	 */
	private static Context appContext;

	/**
	 * Screen width in pixels, read by isTablet and getDialKeySize.
	 */
	public static int displayWidth = 0;
	public static int layoutWidth = 0;

	public static boolean showIcons = false;
	public static boolean quietMode = false;
	public static boolean mobileMode = true;
	public static boolean antiCheat = false;
	public static boolean antiDisturb = false;
	public static boolean antiAds = false;
	public static boolean antiFpdk = false;
	public static boolean antiFczj = false;
	public static boolean antiBxlc = false;
	public static boolean antiFlxr = false;
	public static boolean autoRecord = false;
	public static boolean sdAvailable = false;
	public static boolean otherLogon = false;
	public static boolean voipFirst = true;
	public static boolean pendingSetup = true;
	public static boolean settingsLoaded = true;
	public static boolean hotelBoard = false;
	public static boolean debugMode = false;

	public static int recordFileNameFormat = 0;

	public static int dialBackground = 0;
	public static int dialPadMode = 0;
	public static int dialPadHeight = 1;

	/**
	 * A start later than the end makes the window wrap past midnight; equal start and end make
	 * isQuietTime and isWorkingTime always false.
	 */
	public static int quietStartTime = 2300;
	public static int quietEndTime = 700;
	public static int workingStartTime = 830;
	public static int workingEndTime = 1800;
	public static int listPageSize = 50;
	public static int maxRecents = 200;
	public static int lastContactsEntry = 1;
	/**
	 * Color defaults that init replaces with values resolved from resources.
	 */
	public static int primaryColor = -65536;
	public static int primaryTextColor = -12303292;
	public static int dialTextColor = -16777216;
	public static int primaryColorRes = R.color.colorPrimary;
	public static int alphaOverlay = 239;
	public static int alphaLevel = 226;
	public static int recordFreeMb = 0;
	public static int tempFreeMb = 0;
	public static int optionValue;
	public static long lastSyncTime = 0L;
	public static long lastCheckTime = 0L;
	public static boolean playDialTone = true;
	public static boolean antiMistakeDial = true;
	public static String pendingTitle;
	public static String pendingText;
	public static int selectedIndex = -1;
	public static String wxOpenId;
	/**
	 * 0 keeps recordings under appDir/IR2CO; any other value first tries a card volume through
	 * findTfCardDir.
	 */
	public static int recordSaveDirSel = 1;

	/**
	 * Found lazily by getDirectory, and also assigned by the storage thread started in init.
	 */
	public static String appDir = null;
	public static String recordDir = null;
	public static String serverHost = null;

	public static int pendingCount = 0;
	public static String lastUser;
	// contact screen look (ContactActivity) and "my card" (saved from ContactActivity's selfinfo mode)
	public static int pressedBackground = R.color.colorPrimaryLight;
	public static int editTextColor = 0xFF212121;
	public static int dataTextColor = 0xFF212121;
	public static int descTextColor = 0xFF757575;
	public static int titleTextColor = 0xFF757575;
	public static int inputAlpha = 48;
	public static int popupAlpha = 239;
	public static long myContactId = -1;
	public static long myRawContactId = -1;
	public static String myName;
	public static String myNumber;
	public static boolean logEnabled;
	/**
	 * Quiet only when quietMode is on. With the default 2300 to 700, start exceeds end so the
	 * wrapping branch applies: 23:30 gives 2330 >= 2300 and 06:59 gives 659 < 700, both quiet,
	 * while 12:00 is not.
	 */
	public static boolean isQuietTime() {
		boolean bq = false;
		if (quietMode) {
			// Milliseconds since local midnight, taken from the zone's current offset including daylight saving.
			long utcNow = System.currentTimeMillis();
			long now = (utcNow + TimeZone.getDefault().getOffset(utcNow)) % 86400000L;
			// Turns milliseconds into HHMM: 29100000 ms is 8 hours and 5 minutes, giving 8 * 100 +
			// 5 = 805.
			int daytime = (int) (now / 3600000L) * 100 + (int) ((now % 3600000L) / 60000L);
			if (quietEndTime > quietStartTime) {
				if (daytime >= quietStartTime && daytime < quietEndTime) {
					bq = true;
				}
			} else if (quietStartTime > quietEndTime) {
				if (daytime >= quietStartTime || daytime < quietEndTime) {
					bq = true;
				}
			}
		}
		return bq;
	}

	public static boolean isWorkingTime() {
		boolean bw = false;
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		// Calendar fields 7, 11 and 12 are DAY_OF_WEEK, HOUR_OF_DAY and MINUTE; day values 1 and 7
		// are Sunday and Saturday, so weekends are never working time and are not logged.
		int dayOfWeek = cal.get(7);
		if (dayOfWeek != 1 && dayOfWeek != 7) {
			int nowTime = cal.get(11) * 100 + cal.get(12);
			if (workingEndTime > workingStartTime) {
				if (nowTime >= workingStartTime && nowTime < workingEndTime) {
					bw = true;
				}
			} else if (workingStartTime > workingEndTime) {
				if (nowTime >= workingStartTime || nowTime < workingEndTime) {
					bw = true;
				}
			}

			LogUtil.logDebug("Nimbo.Options", "isWorkingOff: " + nowTime + ", " + workingStartTime + "~" + workingEndTime + ", wtime=" + bw);
		}

		return bw;
	}

	//获取对应目录
	public static String getDirectory(int type) {
		// Types map to folders under appDir: 0 appDir itself, 1 IR2CO, 2 IR2CO/icons, 3
		// tele_records under recordDir, 4 IR2CO/tele_temp, 5 IR2CO/tele_records, 7
		// IR2CO/ent/seeds, 8 IR2CO/ent. Any other type, a missing appDir or a failed mkdir gives
		// null. Types 3 to 8 return paths with a trailing slash, types 0 to 2 without.
		String dir = null;
		// Fallback chain: detectStoragePath first, then the platform's external storage path.
		if (appDir == null) {
			appDir = detectStoragePath();
		}

		if (appDir == null) {
			appDir = Environment.getExternalStorageDirectory().getPath();
		}

		String tmpStr;
		if (!(new File(appDir)).exists()) {
			LogUtil.logError("Nimbo.Options", "getAppDir: return null!");
		} else if (type == 0) {
			dir = appDir;
		} else {
			// Every type but 0 needs IR2CO first, since mkdir creates only the last level of a
			// path.
			tmpStr = appDir + "/IR2CO";
			if (!(new File(tmpStr)).exists() && !(new File(tmpStr)).mkdir()) {
				LogUtil.logError("Nimbo.Options", "mkdir " + tmpStr + " failed!");
			} else if (type == 1) {
				dir = tmpStr;
			} else if (type == 2) {
				tmpStr = appDir + "/IR2CO/icons";
				if ((new File(tmpStr)).exists() || (new File(tmpStr)).mkdir()) {
					dir = tmpStr;
				}
			} else if (type == 3) {
				if(recordSaveDirSel != 0) {
					// Called for its side effect on recordDir; if TeleConfig reports no telephony,
					// recordDir keeps its previous value.
					findTfCardDir();
				} else {
					recordDir = null;
				}
				if (recordDir == null) {
					recordDir = appDir + "/IR2CO";
				}

				tmpStr = recordDir + "/tele_records/";
				if (!(new File(tmpStr)).exists() && !(new File(tmpStr)).mkdir()) {
					LogUtil.logError("Nimbo.Options", "mkdir " + tmpStr + " failed!");
				} else {
					// Refreshed on every type 3 call; -1 when StatFs fails.
					recordFreeMb = getFreeMegabytes(tmpStr);
					dir = tmpStr;
				}
			} else if (type == 4) {
				tmpStr = appDir + "/IR2CO/tele_temp/";
				if (!(new File(tmpStr)).exists() && !(new File(tmpStr)).mkdir()) {
					LogUtil.logError("Nimbo.Options", "mkdir " + tmpStr + " failed!");
				} else {
					tempFreeMb = getFreeMegabytes(tmpStr);
					dir = tmpStr;
				}
			} else if (type == 5) {
				tmpStr = appDir + "/IR2CO/tele_records/";
				if (!(new File(tmpStr)).exists() && !(new File(tmpStr)).mkdir()) {
					LogUtil.logError("Nimbo.Options", "mkdir " + tmpStr + " failed!");
				} else {
					dir = tmpStr;
				}
			} else if (type == 7 || type == 8) {
				tmpStr = appDir + "/IR2CO/ent/";
				if (!(new File(tmpStr)).exists() && !(new File(tmpStr)).mkdir()) {
					LogUtil.logError("Nimbo.Options", "mkdir " + tmpStr + " failed!");
				} else if (type == 8) {
					dir = tmpStr;
				} else {
					// The ent folder was made just above, so this single-level mkdir can succeed.
					tmpStr = appDir + "/IR2CO/ent/seeds/";
					if (!(new File(tmpStr)).exists() && !(new File(tmpStr)).mkdir()) {
						LogUtil.logError("Nimbo.Options", "mkdir " + tmpStr + " failed!");
					} else {
						dir = tmpStr;
					}
				}
			}
		}

		return dir;
	}

	//去掉公司名字
	public static String stripCompanyName(String name) {
		// Only names of 8 or more characters, or more than 12 bytes in the default charset, are
		// shortened, so a five-character Chinese name (15 bytes in UTF-8) qualifies while a short
		// one stays as given.
		if (name != null && (name.length() >= 8 || name.getBytes().length > 12)) {
			if (name.startsWith("中国")) {
				name = name.substring(2);
			}

			// Longer suffixes are removed before the shorter ones they contain, so 股份有限公司 goes
			// whole rather than leaving 股份有限 behind; each replace removes every occurrence.
			name = name.replace("股份有限公司", "").replace("有限公司", "").replace("公司", "").replace("经理", "").replace("董事长", "").replace("主任", "");
		}

		return name;
	}

	public static void init(Context context) {
		if (!initialized) {
			long startTime = System.currentTimeMillis();
			initialized = true;
			appContext = context;
			displayWidth = appContext.getResources().getDisplayMetrics().widthPixels;
			layoutWidth = appContext.getResources().getDisplayMetrics().widthPixels;
			//异步初始化存储
			initStorageAsync(context, startTime);
			PhoneNumberLocator.loadStrings(context);
			TeleConfig.syncConfig(context, "Options");
			if (TeleConfig.isTeleAvailable()) {
				SysUtil.disableUserRequired();
			} else {
				dialBackground = 0;
			}

			// Settings load before the colors below, since dialBackground decides primaryColorRes.
			loadSettings(context);
			if (dialBackground == 1) {
				primaryColorRes = R.color.colorCallBg;
			}

			primaryTextColor = context.getResources().getColor(R.color.colorPrimaryText);
			primaryColor = context.getResources().getColor(primaryColorRes);
			dialTextColor = context.getResources().getColor(R.color.colorPrimaryText);
		}
	}

	public static void release(Context context) {
	}

	public static void saveRingVolume(Context context, int volume) {
		// commit writes synchronously; this key is not read by loadSettings.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ringVolume", volume);
		editor.commit();
	}

	private static void initStorageAsync(final Context context, long startTime) {
		(new Thread(new Runnable() {
			public void run() {
				PhoneSpamLookup.init(context);
				WhiteLists.loadWhiteLists(context);
				//获取应用所在路径
				appDir = SetupOptions.detectStoragePath();
				// If IR2CO cannot be created under the detected path, appDir falls back to the
				// first removable volume, which may be null.
				if (SetupOptions.getDirectory(1) == null) {
					//获取应用所在路径
					appDir = SetupOptions.findStorageVolume(context, true);
					LogUtil.logError("Nimbo.Options", "getStoragePath: " + appDir);
				}

				// Calls for types 3 and 4 create the record and temp folders and fill recordFreeMb
				// and tempFreeMb; their results are discarded.
				SetupOptions.getDirectory(3);
				SetupOptions.getDirectory(4);
				// crash reports and log zips are written to IR2CO/temp
				String tempDir = SetupOptions.getDirectory(1);
				// A failed mkdir here is not reported.
				if (tempDir != null) new File(tempDir, "temp").mkdir();
				// Asks for an open id only on telephony devices that have none of at least 8
				// characters, and only when the device serial is longer than 8.
				if (TeleConfig.isTeleAvailable() && (SetupOptions.wxOpenId == null || SetupOptions.wxOpenId.length() < 8)) {
					String serial = DeviceSerial.getSerial(context);
					if (serial != null && serial.length() > 8) {
						WeChatClient client = new WeChatClient(context, "");
						client.fetchOpenId(serial, new WeChatClient.StringCallback() {
							@Override
							public void onResult(String openId) {
								// Ids shorter than 8 characters are dropped, so the stored id and
								// the broadcast are left untouched.
								if (openId == null || openId.length() < 8) {
									return;
								}

								SetupOptions.setWxOpenId(context, openId);
							}
						});
					}
				}
			}
		})).start();
	}

	public static void setWxOpenId(Context context, String openId) {
		// The field changes before the commit, so readers in this process see the id even if the
		// write fails.
		wxOpenId = openId;
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("wxOpenId", wxOpenId);
		editor.commit();
		Bundle bundle = new Bundle();
		Intent intent = new Intent("bratanex.dialer.ACTION");
		bundle.putString("act", "SETUP");
		intent.putExtras(bundle);
		SysUtil.sendDialerBroadcast(context, intent);
	}

	public static void setOtherLogon(Context context, boolean logon) {
		// Stored and broadcast the same way as setWxOpenId.
		otherLogon = logon;
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("otherLogon", otherLogon);
		editor.commit();
		Bundle bundle = new Bundle();
		Intent intent = new Intent("bratanex.dialer.ACTION");
		bundle.putString("act", "SETUP");
		intent.putExtras(bundle);
		SysUtil.sendDialerBroadcast(context, intent);
	}

	public static int getFreeMegabytes(String path) {
		try {
			StatFs stat = new StatFs(path);
			int freeMb;
			if (Build.VERSION.SDK_INT >= 18) {
				// The int block size is widened to long before multiplying so large volumes don't
				// overflow; >> 20 divides by 1048576, so 4096-byte blocks with 262144 available
				// give 1024 MB.
				freeMb = (int) ((long) stat.getBlockSize() * stat.getAvailableBlocksLong() >> 20);
			} else {
				freeMb = (int) ((long) stat.getBlockSize() * stat.getAvailableBlocks() >> 20);
			}

			return freeMb;
		} catch (Exception e) {
			LogUtil.logException("Nimbo.Options", e);
			// -1 also covers paths StatFs rejects, such as missing folders.
			return -1;
		}
	}

	static String findStorageVolume(Context context, boolean removable) {
		// Reaches StorageManager.getVolumeList and StorageVolume's getPath and isRemovable by
		// reflection; returns the first volume whose removable flag equals the argument, or null
		// when none matches or any reflective call throws.
		StorageManager storageManager = (StorageManager) context.getSystemService("storage");

		try {
			Class volumeClass = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
			Method getPath = volumeClass.getMethod("getPath");
			Method isRemovable = volumeClass.getMethod("isRemovable");
			Object volumes = getVolumeList.invoke(storageManager);
			int count = Array.getLength(volumes);

			for (int i = 0; i < count; ++i) {
				Object volume = Array.get(volumes, i);
				String path = (String) getPath.invoke(volume);
				if (removable == (Boolean) isRemovable.invoke(volume)) {
					LogUtil.logError("Nimbo.Options", "exPath: " + path);
					return path;
				}
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	public static void loadSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		// Most keys default to the field's current value, so a missing key keeps what the field
		// holds; recordFileNameFormat, hotelBoard, maxRecents, lastContactsEntry and wxOpenId fall
		// back to fixed values instead.
		showIcons = prefs.getBoolean("showIcons", showIcons);
		mobileMode = prefs.getBoolean("mobileMode", mobileMode);
		quietMode = prefs.getBoolean("quietMode", quietMode);
		playDialTone = prefs.getBoolean("playDialTone", playDialTone);
		autoRecord = prefs.getBoolean("autoRecord", autoRecord);
		antiMistakeDial = prefs.getBoolean("antiMistakeDial", antiMistakeDial);
		voipFirst = prefs.getBoolean("voipFirst", voipFirst);
		quietStartTime = prefs.getInt("quietStartTime", quietStartTime);
		quietEndTime = prefs.getInt("quietEndTime", quietEndTime);
		workingStartTime = prefs.getInt("workingStartTime", workingStartTime);
		workingEndTime = prefs.getInt("workingEndTime", workingEndTime);
		dialPadMode = prefs.getInt("dialPadMode", dialPadMode);
		dialPadHeight = prefs.getInt("dialPadHeight", dialPadHeight);
		recordFileNameFormat = prefs.getInt("recordFileNameFormat", 0);
		LogUtil.logDebug("Nimbo.Options", "recordFileNameFormat=" + recordFileNameFormat);
		dialBackground = prefs.getInt("dialBackground", dialBackground);
		settingsLoaded = true;
		// rows (dss_key_num) times columns, as DssKeys.load counts the keys
		DssKeys.keyCount = context.getResources().getDimensionPixelSize(R.dimen.dss_key_num)
				* context.getResources().getDimensionPixelSize(R.dimen.dss_key_col);
		hotelBoard = prefs.getBoolean("hotelBoard", false);
		maxRecents = prefs.getInt("maxRecents", 200);
		lastContactsEntry = prefs.getInt("lastContactsEntry", 0);
		antiCheat = prefs.getBoolean("antiCheat", antiCheat);
		antiDisturb = prefs.getBoolean("antiDisturb", antiDisturb);
		antiAds = prefs.getBoolean("antiAds", antiAds);
		antiFpdk = prefs.getBoolean("antiFpdk", antiFpdk);
		antiFczj = prefs.getBoolean("antiFczj", antiFczj);
		antiBxlc = prefs.getBoolean("antiBxlc", antiBxlc);
		antiFlxr = prefs.getBoolean("antiFlxr", antiFlxr);
		otherLogon = prefs.getBoolean("otherLogon", otherLogon);
		wxOpenId = prefs.getString("wxOpenId", "");
		// The key is spelled "recordSaveDirSEL" here and in saveSettings; both must change
		// together.
		recordSaveDirSel= prefs.getInt("recordSaveDirSEL",recordSaveDirSel);

	}

	private static int checkStorageSpace(String path) {
		// Returns -2 for paths outside /mnt/ and /storage/ or when StatFs throws, -1 for a
		// missing, non-directory or excluded path, and otherwise the free block count rather than
		// bytes. Callers test only > 0, so zero free blocks also counts as unusable.
		String[] excluded = new String[]{"/mnt/shell/emulated", "/storage/emulated/legacy", "/mnt/asec", "/mnt/obb", "/storage/usb", "/storage/enc_emulated"};
		if (path.startsWith("/mnt/") || path.startsWith("/storage/")) {
			// Keeps only the part before the first colon, so an environment value such as
			// "/storage/sdcard1:/other" is checked as "/storage/sdcard1".
			int index = path.indexOf(':');
			if (index > 0) {
				path = path.substring(0, index);
			}

			File dir = new File(path);
			if (!dir.exists() || !dir.isDirectory()) {
				return -1;
			}

			for (index = 0; index < excluded.length && !excluded[index].equals(path); ++index) {
			}

			if (index < excluded.length) {
				return -1;
			}

			try {
				StatFs stat = new StatFs(path);
				return stat.getAvailableBlocks();
			} catch (Exception e) {
				LogUtil.logException("Nimbo.Options", e);
			}
		}

		return -2;
	}

	public static String getLastVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		// null until saveLastVersion has run once.
		return prefs.getString("lastVer", (String) null);
	}

	public static boolean isTablet() {
		// displayWidth is in pixels; a tablet is 600 dp wide or more
		return displayWidth / Resources.getSystem().getDisplayMetrics().density >= 600;
	}

	public static int getDialKeySize() {
		int width = displayWidth;
		if (width == 768) {
			width = 600;
		}

		// Nine percent of the width, with integer division: 1080 gives 38880 / 400 = 97; a
		// 768-pixel width counts as 600 and gives 54.
		return width * 36 / 400;
	}

	public static void saveLastVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		// Stores a fixed version string that getLastVersion later returns.
		editor.putString("lastVer", "3.3.9 (20181119)");
		editor.commit();
	}

	public static String detectStoragePath() {
		// Search order: the first external candidate, other than the default path, that has free
		// blocks; the default path if it has them; then internal candidates; then the first
		// environment value naming a usable storage folder; otherwise the default path again.
		String[] externalPaths = new String[]{"/storage/sdcard1", "/storage/extSdCard", "/mnt/extSdCard", "/storage/ext_sd", "/mnt/sdcard2", "/mnt/extsd"};
		String[] internalPaths = new String[]{"/storage/emulated/0", "/storage/sdcard0", "/mnt/sdcard"};
		String path = Environment.getExternalStorageDirectory().getPath();

		int i;
		for (i = 0; i < externalPaths.length; ++i) {
			if (!externalPaths[i].equals(path)) {
				int space = checkStorageSpace(externalPaths[i]);
				if (space > 0) {
					path = externalPaths[i];
					return path;
				}
			}
		}
		//检测扩展存储设备
		if (checkStorageSpace(path) <= 0) {
			for (i = 0; i < internalPaths.length; ++i) {
				if (!internalPaths[i].equals(path) && checkStorageSpace(internalPaths[i]) > 0) {
					return internalPaths[i];
				}
			}
			//检测环境变量
			Map<String, String> env = System.getenv();
			String[] envValues = new String[env.values().size()];
			env.values().toArray(envValues);
			List<String> found = new ArrayList<>();

			for (int j = 0; j < envValues.length; ++j) {
				if (checkStorageSpace(envValues[j]) > 0) {
					found.add(envValues[j]);
				}
			}

			if (found.size() > 0) {
				path = found.get(0);
			} else {
				path = Environment.getExternalStorageDirectory().getPath();
			}
		}

		return path;
	}

	public static void saveSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("showIcons", showIcons);
		editor.putBoolean("mobileMode", mobileMode);
		editor.putBoolean("quietMode", quietMode);
		editor.putBoolean("autoRecord", autoRecord);
		editor.putBoolean("antiMistakeDial", antiMistakeDial);
		editor.putBoolean("voipFirst", voipFirst);
		editor.putBoolean("playDialTone", playDialTone);
		editor.putInt("quietStartTime", quietStartTime);
		editor.putInt("quietEndTime", quietEndTime);
		editor.putInt("workingStartTime", workingStartTime);
		editor.putInt("workingEndTime", workingEndTime);
		editor.putInt("dialPadMode", dialPadMode);
		editor.putInt("dialPadHeight", dialPadHeight);
		editor.putInt("dialBackground", dialBackground);
		editor.putInt("maxRecents", maxRecents);
		editor.putInt("recordFileNameFormat", recordFileNameFormat);
		editor.putBoolean("hotelBoard", hotelBoard);
		DssKeys.writeTo(editor);
		editor.putBoolean("antiCheat", antiCheat);
		editor.putBoolean("antiDisturb", antiDisturb);
		editor.putBoolean("antiAds", antiAds);
		editor.putBoolean("antiFpdk", antiFpdk);
		editor.putBoolean("antiFczj", antiFczj);
		editor.putBoolean("antiBxlc", antiBxlc);
		editor.putBoolean("antiFlxr", antiFlxr);
		editor.putInt("recordSaveDirSEL",recordSaveDirSel);
		editor.commit();
		// The reload recomputes DssKeys.keyCount and re-reads keys this method does not write,
		// such as lastContactsEntry, otherLogon and wxOpenId.
		loadSettings(context);
		Bundle bundle = new Bundle();
		Intent intent = new Intent("bratanex.dialer.ACTION");
		bundle.putString("act", "SETUP");
		intent.putExtras(bundle);
		SysUtil.sendDialerBroadcast(context, intent);
	}

	private static String findTfCardDir() {
		// Without telephony, recordDir is neither read nor changed and its current value is
		// returned.
		if (TeleConfig.isTeleAvailable()) {
			appContext.getExternalFilesDir((String) null);
			File dir = new File("/storage/");
			String[] names = dir.list();
			if (names == null) {
				LogUtil.logError("Nimbo.Options", "checkTfCard: fd.list() return null!");
			} else {
				for (int i = 0; i < names.length; ++i) {
					// volume ids look like "XXXX-XXXX"
					if (names[i].length() == 9 && names[i].charAt(4) == '-') {
						// Uses the first matching volume whose app files folder exists or can be
						// made in one mkdir; if none works, recordDir falls back to appDir/IR2CO.
						recordDir = "/storage/" + names[i] + "/Android/data/com.bratanex.dialer/files";
						dir = new File(recordDir);
						if (dir.exists()) {
							return recordDir;
						}

						if (dir.mkdir()) {
							return recordDir;
						}
					}
				}
			}

			recordDir = appDir + "/IR2CO";
		}

		return recordDir;
	}
}
