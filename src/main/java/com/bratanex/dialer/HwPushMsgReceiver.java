package com.bratanex.dialer;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.util.LogUtil;

/**
 * Handles Huawei push events, payload messages and token delivery.
 */
public class HwPushMsgReceiver extends PushEventReceiver {

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        if ((PushReceiver.Event.NOTIFICATION_OPENED.equals(event)) || (PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event))){
            // 0 is the default when the key is missing, so only a real id cancels the
            // notification.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String content = extras.getString("pushMsg");
            LogUtil.logDebug("ZiTEL.HuaweiRcvr", "onEvent：" + content);
        } else if (PushReceiver.Event.PLUGINRSP.equals(event))  {
            // -1 marks a missing type. Types other than 1 and 2 are logged with an empty label.
            final int type = extras.getInt("reportType", -1);
            final boolean isReportResult = extras
                    .getBoolean("isReportSuccess",false);
            String reportType = "";
            if (1 == type) {
                reportType = "LBS report result :";
            } else if (2 == type) {
                reportType = "TAG report result :";
            }

            LogUtil.logDebug("ZiTEL.HuaweiRcvr",  reportType + isReportResult);
        }

        // The base class sees every event, including those handled above.
        super.onEvent(context, event, extras);
    }

    @Override
    public boolean onPushMsg(Context context,  byte[] msg, Bundle bundle)  {
        try {
            // The payload is decoded as UTF-8 and handed to PushLauncher. Any failure is logged
            // and not rethrown, and the method always returns false.
            String content = new String(msg, "UTF-8");
            LogUtil.logInfo("ZiTEL.HuaweiRcvr", "onPushMsg：msg=" + content);
            PushLauncher.startPush(context, content);
        }
        catch (Exception e) {
            LogUtil.logException("ZiTEL.HuaweiRcvr", e);
        }
        return false;
    }

    @Override
    public void onToken(Context context, String token, Bundle bundle) {
        String belongId = bundle.getString("belongId");
        LogUtil.logDebug("ZiTEL.HuaweiRcvr", "onToken: token=" + token + ", belongId=" + belongId);
        // The "HW=" prefix tells this token apart from the "MI=" tokens stored by
        // MiPushMsgReceiver.
        TeleConfig.setPushToken(context, "HW=" + token);
    }
}
