package com.bratanex.dialer;

import android.content.Context;

import com.xiaomi.mipush.sdk.c;
import com.xiaomi.mipush.sdk.d;
import com.xiaomi.mipush.sdk.g;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.util.LogUtil;

import java.util.List;

public class MiPushMsgReceiver extends g {

    @Override
    public void b(Context context, d message) {

    }

    /**
     * Passes the message text to PushLauncher. Exceptions are logged and not rethrown.
     */
    @Override
    public void a(Context context, d message) {
        String content = message.c();
        LogUtil.logInfo("ZiTEL.XiaomiRcvr", "onPassThroughMsg> msg=" + content);
        try {
            PushLauncher.startPush(context, content);
        }
        catch (Exception e) {
            LogUtil.logException("ZiTEL.XiaomiRcvr", e);
        }
    }

    @Override
    public void b(Context context, c result) {

    }

    @Override
    public void a(Context context,  c result) {
        LogUtil.logDebug("ZiTEL.XiaomiRcvr", "onRegisterResult> " + result.toString());
        String cmd = result.a();
        List<String> arguments = result.b();
        // Stays null when the argument list is null or empty, and string concatenation then stores
        // "MI=null".
        String token = null;
        if (arguments != null && arguments.size() > 0) {
            token = arguments.get(0);
        }
        if ("register".equals(cmd)) {
            // A token is stored only for the "register" command with a result code of 0L. Any
            // other outcome is only logged.
            if (result.c() == 0L) {
                TeleConfig.setPushToken(context, "MI=" + token);
            } else {
                LogUtil.logDebug("ZiTEL.XiaomiRcvr", context.getString(R.string.register_fail));
            }
        } else {
            LogUtil.logDebug("ZiTEL.XiaomiRcvr", result.d());
        }
        LogUtil.logDebug("ZiTEL.XiaomiRcvr", "onRegisterResult<");
    }

    @Override
    public void c(Context context, d message) {

    }
}
