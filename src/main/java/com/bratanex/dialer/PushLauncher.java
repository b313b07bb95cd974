/*
 * Runs push handling on a new thread. It starts the tele service with the push value, then passes
 * the value to the DialHelper singleton, creating and initializing one with source push if none
 * exists yet.
 */
package com.bratanex.dialer;

import android.content.Context;

import com.bratanex.dialer.tele.BootReceiver;
import com.bratanex.util.LogUtil;

public class PushLauncher {

    static void startPush(final Context context, final String pushValue) {

        new Thread(new Runnable() {
            public void run() {

                BootReceiver.startTeleService(context, "tel", pushValue);
                DialHelper dialerHelper = DialHelper.getInstance();
                if (dialerHelper == null) {
                    LogUtil.logDebug("Acme.PushAct", "DialerHelper is null, loading ...");
                    dialerHelper = new DialHelper(context);
                    dialerHelper.initialize("push", context);
                }
                dialerHelper.handleIncomingCommand(context, pushValue);
            }
        }).start();
    }
}
