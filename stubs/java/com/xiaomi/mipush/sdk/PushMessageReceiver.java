// Stand-in for the Xiaomi push SDK's PushMessageReceiver: a BroadcastReceiver whose onReceive
// turns the push service's broadcasts (see MiPushClient) into the callbacks an app overrides.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE);
		MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(MiPushClient.EXTRA_COMMAND);
		if (message != null) {
			onReceivePassThroughMessage(context, message);
		} else if (command != null) {
			if ("register".equals(command.getCommand()))
				onReceiveRegisterResult(context, command);
			else
				onCommandResult(context, command);
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	// the stand-in shows no notifications, so these two are never called by it
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}
}
