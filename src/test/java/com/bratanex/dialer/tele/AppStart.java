package com.bratanex.dialer.tele;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bratanex.dialer.contacts.WhiteLists;
import com.bratanex.dialer.ui.setup.SetupOptions;

import java.lang.reflect.Field;

/** The app's start-up as its screens and TeleService run it (SetupOptions.init), on this test's storage. */
final class AppStart {
    private AppStart() {
    }

    static void start(Context ctx) throws Exception {
        SetupOptions.appDir = null;      // each test has its own storage
        SetupOptions.recordDir = null;
        SetupOptions.init(ctx);
        // the start-up thread loads what the name look-ups read
        Field f = WhiteLists.class.getDeclaredField("entries");
        f.setAccessible(true);
        for (int i = 0; i < 100 && f.get(null) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
