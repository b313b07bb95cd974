package com.bratanex.dialer.ui;

import org.robolectric.util.ReflectionHelpers;
import com.bratanex.tele.TeleModes;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bratanex.tele.sim.SimHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.Callable;

/** Start-up helpers shared by the launcher tests: app mode or device mode, the stored version, waiting. */
final class UiTestSupport {
    static final String VERSION = "3.3.9 (20181119)";

    private UiTestSupport() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Device mode when dir holds the two device nodes, app mode when dir is null. Clears the cached probe. */
    static void setMode(File devDir) throws Exception {
        if (devDir == null) System.clearProperty("tele.dev.dir");
        else System.setProperty("tele.dev.dir", devDir.getPath());
        TeleModes.forget();
        ReflectionHelpers.setStaticField(com.bratanex.dialer.ui.setup.SetupOptions.class, "initialized", false);
        com.bratanex.dialer.ui.setup.SetupOptions.appDir = null;     // storage differs per test
        com.bratanex.dialer.ui.setup.SetupOptions.recordDir = null;
    }

    static File deviceDir() throws Exception {
        File dir = new File(ctx().getCacheDir(), "dev");
        dir.mkdirs();
        new File(dir, "tele-int").createNewFile();
        new File(dir, "tele-pio").createNewFile();
        return dir;
    }

    static void setLastVersion(String version) {
        ctx().getSharedPreferences(ctx().getPackageName(), Context.MODE_PRIVATE).edit().putString("lastVer", version).commit();
    }

    /** A phone with one SIM and the system dialer that answers ACTION_CALL tel:; returns the dialer. */
    static ComponentName simPhone() throws Exception {
        Application app = (Application) ctx();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("89860012345678901234");
        ReflectionHelpers.setStaticField(SimHelper.class, "initialized", false);
        SimHelper.init(app);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName dialer = new ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        pm.addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        pm.addIntentFilterForActivity(dialer, call);
        bindTeleService();
        return dialer;
    }

    /** The app's own telephony service, bound the way DialHelper binds it. */
    static void bindTeleService() throws Exception {
        Application app = (Application) ctx();
        ReflectionHelpers.setStaticField(com.bratanex.dialer.DialHelper.class, "instance", null);
        com.bratanex.tele.TeleService tele = Robolectric.buildService(com.bratanex.tele.TeleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, com.bratanex.tele.TeleService.class),
                tele.onBind(new Intent("com.bratanex.tele.TeleService")));
    }

    /** The next ACTION_CALL the app (any of its contexts) started. */
    static Intent nextCall(Activity a) {
        Intent i = nextStarted(a, Intent.ACTION_CALL);
        if (i == null) {
            do {
                i = shadowOf((Application) ctx()).getNextStartedActivity();
            } while (i != null && !Intent.ACTION_CALL.equals(i.getAction()));
        }
        return i;
    }

    /** The next activity started by a with the given action (or component class name), skipping others. */
    static Intent nextStarted(Activity a, String actionOrClass) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && !actionOrClass.equals(i.getAction())
                && !(i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())));
        return i;
    }

    static ActivityController<DialtactsActivity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main.setClassName(ctx(), DialtactsActivity.class.getName());
        ActivityController<DialtactsActivity> c = Robolectric.buildActivity(DialtactsActivity.class, main);
        c.setup().visible();
        c.get().onWindowFocusChanged(true);
        idle(300);
        for (int i = 0; i < 100 && com.bratanex.dialer.contacts.PhoneSpamLookup.requestQueue == null; i++) idle(50);   // made by the start's storage thread
        return c;
    }

    static DialerFragment dialer(FragmentActivity a) {
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialerFragment) return (DialerFragment) f;
        }
        return null;
    }

    /** Runs the main looper (and lets background threads work) for about ms milliseconds. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Idles until the condition holds or about ms milliseconds pass; returns the last result. */
    static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
