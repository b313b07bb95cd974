package com.bratanex.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.servers.ExampleHosts;
import com.bratanex.servers.UploadServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** An uncaught exception is written to IR2CO/temp, uploaded to crash-reports.example and removed. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashReportWrittenAndUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UploadServer crashes = new UploadServer(Files.createTempDirectory("crash").toFile());
        ExampleHosts web = ExampleHosts.start(0).route("crash-reports.example", crashes).pointJvmHere();
        try {
            // the app's storage, as its screens and service prepare it at start
            SetupOptions.appDir = null;
            SetupOptions.init(app);
            File temp = new File(SetupOptions.getDirectory(1), "temp");
            for (int i = 0; i < 100 && !temp.isDirectory(); i++) Thread.sleep(50);
            // a worker process of the app: killed at once (the main process would wait, then exit)
            ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(
                    app.getPackageName() + ":push", android.os.Process.myPid(), null);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(me));

            Thread worker = new Thread(() -> {
                throw new IllegalStateException("dial queue broken");
            });
            worker.start();
            worker.join();
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

            for (int i = 0; i < 100 && (crashes.getDir().list().length == 0 || temp.list().length > 0); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            File[] stored = crashes.getDir().listFiles();
            assertEquals(1, stored.length);
            assertTrue(stored[0].getName(), stored[0].getName().matches("Dialer_3\\.3\\.9_\\(20181119\\)_1\\d+\\.txt"));
            String report = new String(Files.readAllBytes(stored[0].toPath()), "UTF-8");
            assertTrue(report, report.contains("AppVer: 3.3.9 (20181119)_") && report.contains("Model : ")
                    && report.contains("IllegalStateException: dial queue broken"));
            assertEquals(0, temp.list().length);
        } finally {
            web.stop();
        }
    }
}
