/*
 * Holds a number-to-name whitelist read once from the "wlists_cn.db" asset into an
 * insertion-ordered map. loadWhiteLists must run before any other method, because entries is null
 * until then. lookupName serves exact-number lookups, collectMatches splits entries between full
 * and partial result maps using NumberFilter, and initUiDelayed parses every name once.
 */
package com.bratanex.dialer.contacts;

import android.content.Context;

import com.bratanex.util.LogUtil;
import com.bratanex.util.NameUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class WhiteLists {
	private static boolean loaded = false;
	private static boolean uiInitialized = false;
	/**
	 * Maps number to display name in file order. It is only created by loadWhiteLists.
	 */
	private static LinkedHashMap<String, String> entries;

	/**
	 * 按查询条件收集白名单中的匹配项
	 * 
	 * @return 0
	 */
	public static int collectMatches(String query, boolean matchType,
			LinkedHashMap<String, String> fullMatchesOut,
			LinkedHashMap<String, String> partialMatchesOut, boolean isZhEnv) {
		// Numbers already in fullMatchesOut are skipped. With matchType, a NumberFilter result of
		// 1 is a full match, 2 or more is partial, and anything else is dropped. The method always
		// returns 0.
		Object[] pnums = entries.keySet().toArray();
		for (int i = 0; i < pnums.length; i++) {
			String pno = (String) pnums[i];
			if (fullMatchesOut.containsKey(pno)) {
				continue;
			}

			String onam = entries.get(pno);
			if (onam == null) {
				LogUtil.logError("Whites", "pho=" + pno + ", nam=" + onam);
				continue;
			}

			if (matchType) {
				int match = NumberFilter.matchType(pno, onam, query, isZhEnv);
				if (match == 1)
					fullMatchesOut.put(pno, onam);
				else if (match >= 2)
					partialMatchesOut.put(pno, onam);
			} else if (NumberFilter.matchesName(pno, onam, query)) {
				fullMatchesOut.put(pno, onam);
			}
		}

		return 0;
	}

	public static String lookupName(String number) {
		// Only an exact key match is found, with no normalization of the number.
		String value = entries.get(number);
		if (value != null)
			value = trimSuffix(value);

		return value;
	}

	public static void initUiDelayed() {
		// The flag makes the name parsing run at most once per process. The elapsed time is
		// logged.
		if (!uiInitialized) {
			uiInitialized = true;

			long startTime = System.currentTimeMillis();

			// UNUSED
			int cnt = 0;
			Iterator<String> strings = entries.keySet().iterator();
			while (strings.hasNext()) {
				NameUtil.parseName(entries.get(strings.next()), null, true);
				cnt++;
			}

			LogUtil.logDebug("Acme.WhiteLists", "uiInitDelayed done. "
					+ (System.currentTimeMillis() - startTime) + "ms.");
		}
	}

	/**
	 * 从assets加载白名单
	 * 
	 * @param context
	 *            上下文
	 */
	public static void loadWhiteLists(Context context) {
		if (!loaded) {
			// loaded is set before reading, so an IOException, which is swallowed, leaves an empty
			// or partial map and no later retry.
			loaded = true;
			entries = new LinkedHashMap<String, String>();

			// Parse assets
			try {
				InputStream inps = null;
				inps = context.getResources().getAssets().open("wlists_cn.db");

				BufferedReader br = new BufferedReader(new InputStreamReader(inps));
				String line;
				while ((line = br.readLine()) != null) {
					// The key is the text before the first '/' and must be at least 3 characters
					// long. The value follows the last '/', so "12345/a/b" maps "12345" to "b".
					int posT = line.indexOf('/');
					int posM = line.lastIndexOf('/');

					if (posT > 2) {
						String key = line.substring(0, posT);
						String value;
						if (posM > posT)
							value = line.substring(posM + 1);
						else
							value = line.substring(posT + 1);
						entries.put(key, value);
					}
				}
				br.close();
			} catch (IOException e) {
			}
		}
	}

	private static String trimSuffix(String display) {
		int pos0 = display.indexOf('/');
		int pos1 = display.lastIndexOf('/');
		if (pos0 > 0) {
			if (pos0 >= display.length() - 1)
				display = display.substring(0, pos0);
			else {
				display = display.substring(pos0 + 1);
				if (display.length() > 0) {
					// 去掉以 /http:// 开头的后缀
					pos0 = display.indexOf("/");
					if (pos0 > 0 && display.startsWith("/http://", pos0)) {
						display = display.substring(0, pos0);
					}
				}
			}
		}

		return display;
	}
}
