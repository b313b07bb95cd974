package com.bratanex.dialer.ui.setup;

import static com.bratanex.dialer.ui.setup.SetupTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.WallpaperShadow;
import com.bratanex.servers.ExampleHosts;
import com.bratanex.servers.FolderServer;
import com.bratanex.servers.UploadServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Against the stand-in servers: update check and download from vendor.example, logs posted to logs.example. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class OnlineSetupTest {
    private ExampleHosts web;
    private FolderServer vendor;
    private UploadServer logs;

    @Before
    public void startServers() throws Exception {
        setDeviceMode(false);
        File root = Files.createTempDirectory("web").toFile();
        vendor = new FolderServer(new File(root, "vendor"));
        logs = new UploadServer(new File(root, "logs"));
        web = ExampleHosts.start(0).route("vendor.example", vendor).route("logs.example", logs).pointJvmHere();
    }

    @After
    public void stopServers() {
        web.stop();
    }

    private void publish(String release) throws Exception {
        Files.write(new File(vendor.getDir(), "hbapp_android_ver.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<app-info><release>" + release + "</release><url>http://vendor.example/apk/dialer-340.apk</url>"
                + "<description>Quicker search</description></app-info>\n").getBytes("UTF-8"));
    }

    @Test
    public void theStartChecksForAnUpdate() throws Exception {
        UpdateChecker.downloadUrl = null;
        publish("3.4.0 (20190301)");
        new File(SetupOptions.getDirectory(1), "app_ver.xml").delete();
        Robolectric.buildActivity(DialtactsActivity.class, launcherIntent()).setup();
        assertTrue(waitFor(5000, () -> "http://vendor.example/apk/dialer-340.apk".equals(UpdateChecker.downloadUrl)));
        UpdateChecker.downloadUrl = null;
    }

    @Test
    public void updateCheckOffersOnlyANewerVersionAndDownloadsIt() throws Exception {
        UpdateChecker.downloadUrl = null;
        publish(VERSION);
        byte[] apk = "PK-new-dialer-apk".getBytes("UTF-8");
        new File(vendor.getDir(), "apk").mkdirs();
        Files.write(new File(vendor.getDir(), "apk/dialer-340.apk").toPath(), apk);
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.rlAbout);
        AboutAppActivity about = startNext(a, AboutAppActivity.class).get();

        // the same version as this one: "up to date", nothing offered
        tap(about, R.id.rlCheckVer);
        assertTrue(waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(about.getString(R.string.str_is_update),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, about.findViewById(R.id.tvNew).getVisibility());

        // a newer release published: offered, and its APK is what the download fetches
        publish("3.4.0 (20190301)");
        tap(about, R.id.rlCheckVer);
        assertTrue(waitFor(5000, () -> about.findViewById(R.id.tvNew).getVisibility() == View.VISIBLE));
        tap(about, R.id.rlCheckVer);
        View pop = latestPopup().getContentView();
        assertTrue(((TextView) pop.findViewById(R.id.tvDesc)).getText().toString().contains("Quicker search"));
        tap(pop, R.id.btn_pos);
        DownloadManager dm = (DownloadManager) ctx().getSystemService(Context.DOWNLOAD_SERVICE);
        String uri = shadowOf(shadowOf(dm).getRequest(UpdateChecker.downloadId)).getUri().toString();
        assertEquals("http://vendor.example/apk/dialer-340.apk", uri);
        // the download service's part: fetch what the request names
        try (InputStream in = new URL(uri).openStream()) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        UpdateChecker.downloadUrl = null;
    }

    @Test
    public void logsArePostedAndStored() throws Exception {
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.rlPostLog);
        PostLogsActivity post = startNext(a, PostLogsActivity.class).get();
        ((EditText) post.findViewById(R.id.etBugDesc)).setText("Calls drop after 10 s");
        tap(post, R.id.tvPostLog);
        assertTrue(waitFor(8000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(post.getString(R.string.str_post_done), shadowOf(done).getMessage().toString());

        File[] stored = logs.getDir().listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName(), stored[0].getName().matches("Dialer_3\\.3\\.9-20181119_logs_.*\\.zip"));
        try (ZipFile zip = new ZipFile(stored[0])) {
            String text = new String(zip.getInputStream(zip.getEntry("description.txt")).readAllBytes(), "UTF-8");
            assertTrue(text, text.startsWith("Calls drop after 10 s") && text.contains("AppVer: "));
        }
        // the local zip is gone
        File[] temp = new File(SetupOptions.getDirectory(1), "temp").listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(0, temp.length);
    }
}
