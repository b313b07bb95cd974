// Stand-in for the Huawei push SDK's api.PushManager: requests the token and turns delivery of
// normal (pass-through) messages on or off, through the stand-in push service (PushReceiver).
package com.huawei.android.pushagent.api;

import android.content.Context;

public class PushManager {

	public static void requestToken(Context context) {
		com.huawei.android.pushagent.PushManager.requestToken(context);
	}

	public static void enableReceiveNormalMsg(Context context, boolean enable) {
		com.huawei.android.pushagent.PushReceiver.setNormalMsg(context, enable);
	}
}
