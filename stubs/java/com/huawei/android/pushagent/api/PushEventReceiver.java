// Stand-in for the Huawei push SDK's PushEventReceiver: a BroadcastReceiver whose onReceive turns
// the push service's intents (see PushReceiver) into the callbacks an app overrides.
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

public abstract class PushEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		String action = intent.getAction();
		if (PushReceiver.ACTION_REGISTRATION.equals(action)) {
			byte[] token = extras.getByteArray(PushReceiver.EXTRA_TOKEN);
			if (token != null)
				onToken(context, new String(token), extras);
		} else if (PushReceiver.ACTION_RECEIVE.equals(action)) {
			byte[] msg = extras.getByteArray(PushReceiver.EXTRA_MSG);
			if (msg != null)
				onPushMsg(context, msg, extras);
		}
	}

	// the stand-in shows no notifications, so no opened/clicked event is ever sent
	public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
	}

	public abstract boolean onPushMsg(Context context, byte[] msg, Bundle bundle);

	public abstract void onToken(Context context, String token, Bundle bundle);
}
