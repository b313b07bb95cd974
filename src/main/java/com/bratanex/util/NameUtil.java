package com.bratanex.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.HashMap;
import java.util.Map;

/**
 * Pinyin forms of contact names, kept in a cache by name.
 * A name becomes "initials, Pinyin", both parts holding one capital per character of the name so
 * that positions map back to it: before ", " each Chinese character stands as the capital initial
 * of its pinyin and other characters stay as they are; after ", " each Chinese character's pinyin
 * is capitalised and other characters are upper-cased.
 * "张三" gives "ZS, ZhangSan", "Ann Lee" gives "Ann Lee, ANN LEE". Null or empty names give null.
 */
public class NameUtil {
	private static final Map<String, String> cache = new HashMap<String, String>();
	private static HanyuPinyinOutputFormat format;

	// sortKey: a contacts-provider sort key such as "ZHANG 张 SAN 三" (its readings win for
	// characters with several), or null / "" for none; store: keep the result in the cache
	public static String parseName(String name, String sortKey, boolean store) {
		if (name == null || name.length() == 0)
			return null;
		Map<Character, String> readings = readingsOf(sortKey);
		String result = null;
		if (readings.isEmpty()) {
			synchronized (cache) {
				result = cache.get(name);
			}
		}
		if (result != null)
			return result;
		StringBuilder initials = new StringBuilder();
		StringBuilder pinyin = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String py = readings.get(c);
			if (py == null)
				py = pinyinOf(c);
			if (py != null && py.length() > 0) {
				initials.append(Character.toUpperCase(py.charAt(0)));
				pinyin.append(Character.toUpperCase(py.charAt(0))).append(py.substring(1).toLowerCase());
			} else {
				initials.append(c);
				pinyin.append(Character.toUpperCase(c));
			}
		}
		result = initials + ", " + pinyin;
		if (store) {
			synchronized (cache) {
				cache.put(name, result);
			}
		}
		return result;
	}

	// the first reading pinyin4j gives, lower case without tone; null if c is not Chinese
	private static String pinyinOf(char c) {
		if (c < 0x3400)
			return null;
		try {
			if (format == null) {
				HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
				f.setCaseType(HanyuPinyinCaseType.LOWERCASE);
				f.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
				f.setVCharType(HanyuPinyinVCharType.WITH_V);
				format = f;
			}
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
			return all == null || all.length == 0 ? null : all[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}

	// "ZHANG 张 SAN 三": each one-character Chinese token takes the letters token before it
	private static Map<Character, String> readingsOf(String sortKey) {
		Map<Character, String> readings = new HashMap<Character, String>();
		if (sortKey == null || sortKey.length() == 0)
			return readings;
		String[] tokens = sortKey.split(" ");
		for (int i = 1; i < tokens.length; i++) {
			String t = tokens[i];
			String prev = tokens[i - 1];
			if (t.length() == 1 && t.charAt(0) >= 0x3400 && prev.length() > 0 && prev.matches("[A-Za-z]+"))
				readings.put(t.charAt(0), prev.toLowerCase());
		}
		return readings;
	}
}
