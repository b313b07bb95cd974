package com.bratanex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;

public class LogUtil {
	public static int dipToPx(Context ctx, float dip) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		int pixels = (int) (dip * metrics.density + 0.5f);

		return pixels;
	}

	public static String cursorToString(Cursor c) {
		String line = "";
		for (int ix = 0; ix < c.getColumnCount(); ++ix) {
			int _type = c.getType(ix);
			if (_type != Cursor.FIELD_TYPE_INTEGER && _type != Cursor.FIELD_TYPE_STRING) {
				line += ix + "." + c.getColumnName(ix) + "=" + c.getType(ix) + ":[BLOB?], ";
			} else {
				line += ix + "." + c.getColumnName(ix) + "=" + c.getType(ix) + ":" + c.getString(ix) + ", ";
			}
		}

		return line;
	}

	public static String md5(String input) {
		String md5 = null;
		if (null == input)
			return null;

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuffer buffer = new StringBuffer();
			byte[] bts = digest.digest(input.getBytes("UTF-8"));

			for (byte b : bts) {
				int bt = b & 0xFF;
				buffer.append(Integer.toHexString((bt & 0xF0) >>> 4).toUpperCase());
				buffer.append(Integer.toHexString(bt & 0xF).toUpperCase());// 避免出现负数
			}

			md5 = buffer.toString();
		} catch (Exception ex) {
		}

		return md5;
	}

	public static void hideKeyboard(Activity svc) {
		InputMethodManager imm = (InputMethodManager) svc.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm.isActive()) {
			View vw = svc.getCurrentFocus();

			if (vw != null)
				imm.hideSoftInputFromWindow(vw.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static void setKeyboardVisible(Context context, View view, boolean bVisible) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm.isActive()) {
			if (bVisible) {
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			} else if (view.getWindowToken() != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			} else {
				LogUtil.logError("BrataNex.Util", "getWindowToken return null !!!");
			}
		}
	}
	//打开微信资料页
	public static void openWeChatProfile(Context ctx, long cid) {

		try {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.withAppendedPath(android.provider.ContactsContract.Data.CONTENT_URI, String.valueOf(cid));

			intent.setDataAndType(uri, "vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile");

			ctx.startActivity(intent);

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	//打开微信"微朋友圈"
	public static void openWeChatMoments(Context context, long cid) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.withAppendedPath(android.provider.ContactsContract.Data.CONTENT_URI, String.valueOf(cid));

			intent.setDataAndType(uri, "vnd.android.cursor.item/vnd.com.tencent.mm.plugin.sns.timeline");

			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	public static void logInfo(String tag, String string) {
		Log.i(tag, string == null ? "null" : string);
	}

	public static void logDebug(String tag, String string) {
		Log.d(tag, string == null ? "null" : string);
	}

	public static void logDebugThrowable(String tag, String string, Throwable e) {
		Log.d(tag, string == null ? "null" : string, e);
	}

	public static void logError(String tag, String string) {
		Log.e(tag, string == null ? "null" : string);
	}

	public static void logErrorThrowable(String tag, String string, Throwable e) {
		Log.e(tag, string == null ? "null" : string, e);
	}

	public static void logWarn(String tag, String string) {
		Log.w(tag, string == null ? "null" : string);
	}

	public static void logWarnThrowable(String tag, String string, Throwable e) {
		Log.w(tag, string == null ? "null" : string, e);
	}

	public static void logException(String tag, Throwable e) {
		Log.e(tag, "", e);
	}
}
