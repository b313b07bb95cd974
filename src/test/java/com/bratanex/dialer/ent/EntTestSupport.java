package com.bratanex.dialer.ent;

import org.robolectric.util.ReflectionHelpers;
import com.bratanex.tele.TeleModes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.PopupWindow;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.sim.SimHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Start-up of the launcher on this test's storage, a one-SIM phone, waiting, and the inputs the jobs read. */
final class EntTestSupport {
    private EntTestSupport() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static Object getField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** App mode (no desk device nodes), the current version stored, fresh storage and static lists. */
    static void appMode() throws Exception {
        System.clearProperty("tele.dev.dir");
        TeleModes.forget();
        ReflectionHelpers.setStaticField(SetupOptions.class, "initialized", false);
        SetupOptions.appDir = null;
        SetupOptions.recordDir = null;
        for (String f : new String[] {"entries", "loadedFileName", "currentFileName", "title", "subtitle", "date", "url"})
            ReflectionHelpers.setStaticField(EntAdapter.class, f, null);
        ctx().getSharedPreferences(ctx().getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("lastVer", "3.3.9 (20181119)").commit();
    }

    /** A one-SIM phone whose system dialer takes ACTION_CALL tel:, with the app's TeleService bound. */
    static TeleService simPhone() throws Exception {
        Application app = (Application) ctx();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("89860012345678901234");
        ReflectionHelpers.setStaticField(SimHelper.class, "initialized", false);
        SimHelper.init(app);
        ComponentName dialer = new ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);
        ReflectionHelpers.setStaticField(DialHelper.class, "instance", null);
        TeleService tele = Robolectric.buildService(TeleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TeleService.class),
                tele.onBind(new Intent("com.bratanex.tele.TeleService")));
        return tele;
    }

    static DialtactsActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main.setClassName(ctx(), DialtactsActivity.class.getName());
        DialtactsActivity a = Robolectric.buildActivity(DialtactsActivity.class, main).setup().visible().get();
        a.onWindowFocusChanged(true);
        idle(300);
        return a;
    }

    /** Runs the main looper, its clock moving on, and lets background threads work, for about ms milliseconds. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** The next activity started by a with the given action or component class, skipping others. */
    static Intent nextStarted(Activity a, String actionOrClass) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && !actionOrClass.equals(i.getAction())
                && !(i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())));
        return i;
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A text file (UTF-8) in external storage. */
    static File storageFile(String name, String text) throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        File f = new File(root, name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
        return f;
    }
}
