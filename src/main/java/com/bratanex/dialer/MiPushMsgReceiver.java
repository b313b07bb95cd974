package com.bratanex.dialer;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.util.LogUtil;

import java.util.List;

public class MiPushMsgReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {

    }

    /**
     * Passes the message text to PushLauncher. Exceptions are logged and not rethrown.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        String content = message.getContent();
        LogUtil.logInfo("ZiTEL.XiaomiRcvr", "onPassThroughMsg> msg=" + content);
        try {
            PushLauncher.startPush(context, content);
        }
        catch (Exception e) {
            LogUtil.logException("ZiTEL.XiaomiRcvr", e);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage result) {

    }

    @Override
    public void onReceiveRegisterResult(Context context,  MiPushCommandMessage result) {
        LogUtil.logDebug("ZiTEL.XiaomiRcvr", "onRegisterResult> " + result.toString());
        String cmd = result.getCommand();
        List<String> arguments = result.getCommandArguments();
        // Stays null when the argument list is null or empty, and string concatenation then stores
        // "MI=null".
        String token = null;
        if (arguments != null && arguments.size() > 0) {
            token = arguments.get(0);
        }
        if ("register".equals(cmd)) {
            // A token is stored only for the "register" command with a result code of 0L. Any
            // other outcome is only logged.
            if (result.getResultCode() == 0L) {
                TeleConfig.setPushToken(context, "MI=" + token);
            } else {
                LogUtil.logDebug("ZiTEL.XiaomiRcvr", context.getString(R.string.register_fail));
            }
        } else {
            LogUtil.logDebug("ZiTEL.XiaomiRcvr", result.getReason());
        }
        LogUtil.logDebug("ZiTEL.XiaomiRcvr", "onRegisterResult<");
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {

    }
}
