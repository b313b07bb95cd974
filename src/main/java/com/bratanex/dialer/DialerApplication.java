package com.bratanex.dialer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushManager;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.util.LogUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class DialerApplication extends Application {

    /**
     * Stays null until onCreate has run.
     */
    public static Context appContext;
    public static long startTime;
    public static Thread.UncaughtExceptionHandler defaultHandler;

    public static Context getAppContext() {
        return appContext;
    }

    private void enableComponent(PackageManager pm, String para) {
        try {
            pm.setComponentEnabledSetting(
                    new ComponentName(getApplicationContext(),
                            para),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            LogUtil.logErrorThrowable("BrataNex.DialerApp", "enableComponentService", e);
        }
    }

    /**
     * False also when the process name cannot be found, since equals(null) is false.
     */
    public static boolean isMainProcess(Context context) {
        String packName = context.getPackageName();
        String processName = getCurrentProcessName(context);
        return packName.equals(processName);
    }

    /**
     * Reads the "ro.build.version.emui" system property through reflection. Returns null when it
     * is empty or cannot be read. onCreate uses a non-null result to choose the Huawei push path.
     */
    public static String getEmuiVersion() {
        String strEmui = null;
        Class<?> classType;
        try {
            classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            strEmui = (String) getMethod.invoke(classType, "ro.build.version.emui");
            LogUtil.logDebug("BrataNex.DialerApp", "EMUI version: " + strEmui);

            if (!TextUtils.isEmpty(strEmui))
                return strEmui;
        } catch (ClassNotFoundException | LinkageError | NoSuchMethodException | NullPointerException e) {
            LogUtil.logError("BrataNex.DialerApp", "getEmuiVersion");
        } catch (Exception e) {
            LogUtil.logError("BrataNex.DialerApp", "getEmuiVersion");
        }

        return null;
    }

    /**
     * Returns null when the process list is unavailable or has no entry with this pid.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        if (l == null)
            return null;
        Iterator i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) i.next();
            if (info.pid == pid && info.processName != null) {
                processName = info.processName;
                return processName;
            }
        }
        return processName;
    }

    /**
     * Any failure is ignored without logging.
     */
    private void disableComponent(PackageManager pm, String para) {
        try {
            pm.setComponentEnabledSetting(
                    new ComponentName(getApplicationContext(),
                            para),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when this pid's process name equals the package name.
     */
    private boolean isRunningInThisProcess () {
        ActivityManager m = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = m.getRunningAppProcesses();

        String myPkgName = getPackageName();
        int myPid = android.os.Process.myPid();
        for(ActivityManager.RunningAppProcessInfo info : l) {
            if(info.pid == myPid && myPkgName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        // startTime is taken before super.onCreate, so it includes base initialisation.
        startTime = System.currentTimeMillis();
        super.onCreate();
        appContext = this;
        // The previous handler must be saved before CrashHandler replaces it, because it cannot be
        // retrieved afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        final PackageManager pm = getPackageManager();
        // Push setup and DialHelper creation happen only when TeleConfig reports tele as
        // unavailable. DialHelper is created once, and only in the main process.
        if (!TeleConfig.isTeleAvailable()) {
            if (isMainProcess(DialerApplication.this) && DialHelper.getInstance() == null) {
                new DialHelper(DialerApplication.this).initialize("app", DialerApplication.this);
            }
            // With an EMUI version present, the Xiaomi push service is disabled and a Huawei token
            // is requested. Otherwise the Huawei push service is disabled, and the Xiaomi service
            // is enabled unless the manufacturer is Xiaomi.
            if (getEmuiVersion() != null) {
                disableComponent(pm, "com.xiaomi.push.service.XMPushService");
                PushManager.requestToken(getApplicationContext());
            } else {
                if (!"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
                    enableComponent(pm, "com.xiaomi.push.service.XMPushService");

                {
                    disableComponent(pm, "com.huawei.android.pushagent.PushService");
                    // The SDK call below runs only in the process named after the package.
                    if (isRunningInThisProcess()) {
                        com.xiaomi.mipush.sdk.MiPushClient.registerPush(DialerApplication.this, "YOUR_MIPUSH_APP_ID",
                                "YOUR_MIPUSH_APP_KEY");
                    }
                }
            }
        }
    }

}
