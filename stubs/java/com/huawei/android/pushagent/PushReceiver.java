// Stand-in for the Huawei push SDK (no registry serves it): the push-service side of this device.
// It holds the event kinds the app's receiver checks and the intents the push service sends the
// app's receiver; deliverPushMessage is what the push service does when a message arrives for
// this app (used by a run or a test, since the push service itself is not rebuilt).
package com.huawei.android.pushagent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class PushReceiver {

	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
	}

	public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
	public static final String EXTRA_TOKEN = "device_token";
	public static final String EXTRA_MSG = "msg_data";

	private static final String PREFS = "hwpush_standin";

	/** Hands a pushed payload to the app's receiver, unless normal messages were turned off. */
	public static void deliverPushMessage(Context context, byte[] payload) {
		if (!prefs(context).getBoolean("normalMsg", true))
			return;
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MSG, payload);
		context.sendBroadcast(intent);
	}

	public static void register(Context context) {
		String token = getToken(context);
		if (token == null) {
			// the token is made here once and kept, as the service keeps one token per app
			byte[] raw = new byte[32];
			new SecureRandom().nextBytes(raw);
			StringBuilder sb = new StringBuilder();
			for (byte b : raw)
				sb.append(String.format("%02x", b & 0xff));
			token = sb.toString();
			prefs(context).edit().putString("token", token).commit();
		}
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_TOKEN, token.getBytes());
		intent.putExtra("belongId", context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void setNormalMsg(Context context, boolean enable) {
		prefs(context).edit().putBoolean("normalMsg", enable).commit();
	}

	private static String getToken(Context context) {
		return prefs(context).getString("token", null);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
