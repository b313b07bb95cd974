/*
 * Turns headset media-button events into a "com.bratanex.tele.HOOK_CTRL" broadcast carrying
 * mediabutton = 1, which TeleService's receiver listens for. Only receivers holding
 * READ_PHONE_STATE get it.
 */
package com.bratanex.tele;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.bratanex.util.LogUtil;

public class MediaButtonReceiver extends BroadcastReceiver {
    private static String TAG = "ZiTEL.MediaButtonRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent ev = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            LogUtil.logDebug(TAG, intent.getAction() + ": KeyEvent=" + ev.toString());

            // Only the key release is forwarded, so one press and release yields a single
            // broadcast rather than two.
            if (KeyEvent.ACTION_UP == ev.getAction()) {
                Intent hookIntent = new Intent("com.bratanex.tele.HOOK_CTRL");
                hookIntent.putExtra("mediabutton", 1);
                context.sendBroadcast(hookIntent, Manifest.permission.READ_PHONE_STATE);
            }
        }
    }
}
