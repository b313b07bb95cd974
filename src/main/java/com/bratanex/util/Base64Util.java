package com.bratanex.util;

import android.util.Base64;

public class Base64Util {
	// Base64 text on one line (callers break lines themselves)
	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
