// Stand-in for the Xiaomi push SDK's MiPushClient, with the push-service side of this device:
// registerPush makes (once) and keeps a registration id for the app and hands the "register"
// result to the app's PushMessageReceiver by broadcast; deliverPassThroughMessage is what the
// push service does when a message arrives for this app (used by a run or a test, since the push
// service itself is not rebuilt).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Collections;

public class MiPushClient {
	static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";
	static final String EXTRA_MESSAGE = "message";
	static final String EXTRA_COMMAND = "command";

	private static final String PREFS = "mipush_standin";

	public static void registerPush(Context context, String appId, String appKey) {
		MiPushCommandMessage result;
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
			result = new MiPushCommandMessage("register", null, 70000001L, "appId or appKey is empty");
		} else {
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String regId = sp.getString(appId, null);
			if (regId == null) {
				byte[] raw = new byte[33];
				new SecureRandom().nextBytes(raw);
				regId = Base64.encodeToString(raw, Base64.NO_WRAP | Base64.URL_SAFE);
				sp.edit().putString(appId, regId).commit();
			}
			result = new MiPushCommandMessage("register", Collections.singletonList(regId), 0L, null);
		}
		Intent intent = new Intent(result.getResultCode() == 0L ? ACTION_RECEIVE_MESSAGE : ACTION_ERROR);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_COMMAND, result);
		context.sendBroadcast(intent);
	}

	/** Hands a pass-through message to the app's receiver, the way the push service does. */
	public static void deliverPassThroughMessage(Context context, String content) {
		Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MESSAGE, new MiPushMessage(content));
		context.sendBroadcast(intent);
	}
}
