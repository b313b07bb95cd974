// Stand-in for the Huawei push SDK's PushManager (the one in com.huawei.android.pushagent):
// asks the push service (PushReceiver, this stand-in) for this app's token.
package com.huawei.android.pushagent;

import android.content.Context;

public class PushManager {

	public static void requestToken(Context context) {
		PushReceiver.register(context);
	}
}
