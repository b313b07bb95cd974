package cn.miberio.pospal.common.utils;

import com.bratanex.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	private static final String TAG = "BrataNex.PospalMD5";

	/**
	 * Returns the 32-character uppercase hex digest, or null if hashing fails.
	 */
	public static String encryptToMd5String(String src) {
		String ret = null;
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			md.update(src.getBytes("UTF-8"));
			byte[] results = md.digest();
			ret = parseByte2HexString(results);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.logException(TAG, e);
		} catch (UnsupportedEncodingException e) {
			LogUtil.logException(TAG, e);
		}
		return ret;
	}

	public static String encryptToMd5String(String src, String appKey) {
		// Both parts are trimmed and null counts as empty. The key is placed before the source.
		return encryptToMd5String(trimToEmpty(appKey) + trimToEmpty(src));
	}

	private static String parseByte2HexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking avoids the sign extension of negative bytes. -1 becomes "ff", and 0x0a is
			// padded to "0A".
			String temp = Integer.toHexString(bytes[i] & 0xff);
			if (temp.length() == 1) {
				temp = "0" + temp;
			}
			sb.append(temp.toUpperCase());
		}
		return sb.toString();
	}

	public static String trimToEmpty(String str) {
		return str == null ? "" : str.trim();
	}
}
