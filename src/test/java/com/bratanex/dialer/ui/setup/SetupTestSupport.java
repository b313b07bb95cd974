package com.bratanex.dialer.ui.setup;

import org.robolectric.util.ReflectionHelpers;
import com.bratanex.tele.TeleModes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Start-up and tapping helpers of the settings-screen tests. */
final class SetupTestSupport {
    static final String VERSION = "3.3.9 (20181119)";

    private SetupTestSupport() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Device mode (the two device nodes exist) or app mode; clears the cached probes. */
    static void setDeviceMode(boolean device) throws Exception {
        if (device) {
            File dir = new File(ctx().getCacheDir(), "dev");
            dir.mkdirs();
            new File(dir, "tele-int").createNewFile();
            new File(dir, "tele-pio").createNewFile();
            System.setProperty("tele.dev.dir", dir.getPath());
        } else {
            System.clearProperty("tele.dev.dir");
        }
        TeleModes.forget();
        ReflectionHelpers.setStaticField(SetupOptions.class, "initialized", false);
    }

    /** The intent Android starts the launcher with (MAIN/LAUNCHER). */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(ctx(), DialtactsActivity.class.getName());
    }

    /** Opens the launcher past its first-run screens and switches to the settings tab. */
    static DialtactsActivity openSettingsTab() {
        // a crash on another thread is printed here instead of ending the test run through the app's crash handler
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        ctx().getSharedPreferences(ctx().getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("lastVer", VERSION).commit();
        if (TeleConfig.isTeleAvailable()) PstnConfig.setAreaCode(ctx(), "010");
        // a fresh copy of the version file: the launcher's update check reads it instead of asking the server
        File ver = new File(SetupOptions.getDirectory(1), "app_ver.xml");
        if (!ver.exists()) FileUtils.writeFile(ver.getPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<app-info><release>"
                + VERSION + "</release><url>http://vendor.example/dialer.apk</url><description>-</description></app-info>\n");
        ActivityController<DialtactsActivity> c = Robolectric.buildActivity(DialtactsActivity.class, launcherIntent());
        c.setup().visible();
        c.get().onWindowFocusChanged(true);
        idle(300);
        tap(c.get(), R.id.tvAct3);
        idle(100);
        if (((ViewPager) c.get().findViewById(R.id.viewpager)).getCurrentItem() != 2)
            throw new AssertionError("settings tab not shown");
        while (shadowOf(c.get()).getNextStartedActivity() != null) {
            // drop what the start-up opened
        }
        return c.get();
    }

    /** The intent startNext used last. */
    static Intent lastStarted;

    /** Starts, as the system would, the next activity of class cls that a asked for; null when none. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> startNext(Activity a, Class<T> cls) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && (i.getComponent() == null || !cls.getName().equals(i.getComponent().getClassName())));
        if (i == null) return null;
        lastStarted = i;
        ActivityController<T> c = Robolectric.buildActivity(cls, i);
        c.setup().visible();
        idle(50);
        return c;
    }

    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The value of a dialer.db cache entry, or null. */
    static String cacheValue(int type, String key) {
        DialerDatabase db = new DialerDatabase(ctx());
        db.open();
        Cursor c = db.queryCacheById(type, key);
        String v = null;
        if (c != null) {
            v = c.getString(4);
            c.close();
        }
        db.close();
        return v;
    }

    /** Lets about ms pass, on the main looper's clock and for worker threads. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
    }
}
