package com.bratanex.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

// String, digit and charset helpers shared by the app's files.
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	public static boolean isDigitChar(char c) {
		return isDigit(c);
	}

	// true for a non-empty string of ASCII digits only
	public static boolean isDigits(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (!isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}

	public static boolean isAllDigits(String s) {
		return isDigits(s);
	}

	// callers follow it with Integer.parseInt / Long.parseLong: an optional '-' and digits
	public static boolean isNumeric(String s) {
		if (s == null || s.length() == 0)
			return false;
		return isDigits(s.charAt(0) == '-' ? s.substring(1) : s);
	}

	// a phone-number-like string: digits with an optional leading '+'
	public static boolean isNumericString(String s) {
		if (s == null || s.length() == 0)
			return false;
		return isDigits(s.charAt(0) == '+' ? s.substring(1) : s);
	}

	// a millisecond timestamp as used in file names: 13 digits
	public static boolean isTimestamp(String s) {
		return s != null && s.length() == 13 && isDigits(s);
	}

	// a dial prefix: digits, '*' and '#'
	public static boolean isValidPrefix(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!isDigit(c) && c != '*' && c != '#')
				return false;
		}
		return true;
	}

	// a character of a serial number: letters and digits
	public static boolean isSerialChar(char c) {
		return isDigit(c) || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	public static boolean isAsciiChar(char c) {
		return c < 0x80;
	}

	// a status word such as "BUSYING" or "ATHENABLE" (upper-case letters, digits, '_', first a
	// letter), as opposed to a number
	public static boolean isErrorCode(String s) {
		if (s == null || s.length() == 0 || s.charAt(0) < 'A' || s.charAt(0) > 'Z')
			return false;
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= 'A' && c <= 'Z') && !isDigit(c) && c != '_')
				return false;
		}
		return true;
	}

	// splits at each separator and keeps empty fields (also trailing ones)
	public static String[] split(String s, char sep) {
		return split(s, String.valueOf(sep));
	}

	public static String[] split(String s, String sep) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int idx;
		while ((idx = s.indexOf(sep, start)) >= 0) {
			parts.add(s.substring(start, idx));
			start = idx + sep.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	// a numeric key of a string, used for header ids: 0 for an empty string
	public static long sortValue(String s) {
		long v = 0;
		for (int i = 0; i < s.length(); i++)
			v = (v * 31 + (s.charAt(i) & 0xFFFF)) & 0x7FFFFFFFL;
		return v;
	}

	// turns "\\u4e2d" sequences into their characters; anything else stays
	public static String unescapeUnicode(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
				try {
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	public static String decodeUnicode(String s) {
		return unescapeUnicode(s);
	}

	public static String toHex(byte b) {
		return String.format("%02x", b & 0xFF);
	}

	public static String encode(byte[] bytes, int off, int len, boolean upperCase) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
			sb.append(String.format(upperCase ? "%02X" : "%02x", bytes[i] & 0xFF));
		return sb.toString();
	}

	public static String dumpBytes(byte[] bytes, int len) {
		StringBuilder sb = new StringBuilder(len * 3);
		for (int i = 0; i < len && i < bytes.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	// masks an id for logs: keeps its first and last 2 characters
	public static String idForLog(String id) {
		if (id == null || id.length() <= 4)
			return id;
		return id.substring(0, 2) + "***" + id.substring(id.length() - 2);
	}

	// a token is never logged, only its length
	public static String tokenForLog(String token) {
		return token == null ? "null" : "<" + token.length() + " chars>";
	}

	// the charset of the first len bytes: a BOM, else "utf-8" if they decode as UTF-8, else "GBK"
	public static String decodeBytes(byte[] bytes, int len) {
		if (len >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF)
			return "utf-8";
		if (len >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)
			return "UTF-16LE";
		if (len >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)
			return "UTF-16BE";
		// a multi-byte sequence cut by the end of the sample is not counted as an error
		int end = len;
		for (int back = 1; back <= 3 && len - back >= 0; back++) {
			int b = bytes[len - back] & 0xFF;
			if (b >= 0xC0) {
				int need = b >= 0xF0 ? 4 : (b >= 0xE0 ? 3 : 2);
				if (need > back)
					end = len - back;
				break;
			}
			if (b < 0x80)
				break;
		}
		try {
			Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes, 0, end));
			return "utf-8";
		} catch (CharacterCodingException e) {
			return "GBK";
		}
	}

	public static String detectCharset(byte[] bytes, int len) {
		return decodeBytes(bytes, len);
	}

	public static String detectCharset(String path) {
		return FileUtils.detectEncoding(path);
	}

	public static String getFileCharset(String path) {
		return FileUtils.detectEncoding(path);
	}

	// copies text to the clipboard under the given label and says so
	public static void copyText(Context context, String text, String label) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(label, text));
		Toast.makeText(context, label + ": " + text, Toast.LENGTH_SHORT).show();
	}

	public static void copyToClipboard(Context context, String text, String label) {
		copyText(context, text, label);
	}
}
