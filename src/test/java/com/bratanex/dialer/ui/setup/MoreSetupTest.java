package com.bratanex.dialer.ui.setup;

import static com.bratanex.dialer.ui.setup.SetupTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactsSyncActivity;
import com.bratanex.dialer.contacts.FakeContactsProvider;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.WebviewActivity;
import com.bratanex.dialer.widget.DialpadView;
import com.bratanex.util.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.bratanex.dialer.ui.WallpaperShadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/** Contacts sync, help and licence pages, self test, first-run screens (update check and logs are in OnlineSetupTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class MoreSetupTest {

    @After
    public void appMode() throws Exception {
        ShadowAudioRecord.clearSource();
        setDeviceMode(false);
    }

    private static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void contactsImportedAndExportedAsVcf() throws Exception {
        setDeviceMode(false);
        FakeContactsProvider.install();
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.rlContacts);
        ContactsSyncActivity sync = startNext(a, ContactsSyncActivity.class).get();

        // export with no contacts yet: nothing is written
        File dir = new File(SetupOptions.getDirectory(1), "vcf");
        dir.mkdirs();
        tap(sync, R.id.rlToVcf);
        Intent pick = shadowOf(sync).getNextStartedActivity();
        shadowOf(sync).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", dir.getPath()));
        final MobileSyncActivity out0 = startNext(sync, MobileSyncActivity.class).get();
        idle(500);
        assertEquals(0, dir.listFiles().length);
        out0.finish();

        File vcf = new File(SetupOptions.getDirectory(1), "backup.vcf");
        FileUtils.writeFile(vcf.getPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Alice Wang\r\nN:Wang;Alice;;;\r\nTEL;TYPE=CELL:13800138000\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Li\r\nN:Li;Bob;;;\r\nTEL;TYPE=WORK:02012345678\r\nEND:VCARD\r\n");
        tap(sync, R.id.rlFromVcf);
        pick = shadowOf(sync).getNextStartedActivity();
        shadowOf(sync).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", vcf.getPath()));
        final MobileSyncActivity in = startNext(sync, MobileSyncActivity.class).get();
        assertTrue(waitFor(5000, () -> in.getString(R.string.str_sending_done).replace("#1", "2")
                .equals(((TextView) in.findViewById(R.id.tvGoing)).getText().toString())));
        Cursor c = ctx().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + "=?", new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
        assertEquals(2, c.getCount());
        c.close();

        tap(sync, R.id.rlToVcf);
        pick = shadowOf(sync).getNextStartedActivity();
        shadowOf(sync).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", dir.getPath()));
        startNext(sync, MobileSyncActivity.class);
        // the file is there before it is all written
        assertTrue(waitFor(5000, () -> dir.listFiles().length == 1 && FileUtils.readFile(dir.listFiles()[0].getPath()).contains("13800138000")
                && FileUtils.readFile(dir.listFiles()[0].getPath()).contains("02012345678")));
    }

    @Test
    public void helpAndLicencePages() throws Exception {
        setDeviceMode(false);
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.rlHelp);
        WebviewActivity help = startNext(a, WebviewActivity.class).get();
        assertEquals("file:///android_asset/html/helpus.htm", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        help.finish();

        tap(a, R.id.rlAbout);
        AboutAppActivity about = startNext(a, AboutAppActivity.class).get();
        assertEquals(VERSION, ((TextView) about.findViewById(R.id.tvVer)).getText().toString());
        tap(about, R.id.tvLicense);
        WebviewActivity licence = startNext(about, WebviewActivity.class).get();
        assertEquals("file:///android_asset/html/license.htm", shadowOf((WebView) licence.findViewById(R.id.webView)).getLastLoadedUrl());
        // both pages are in the app's assets
        assertTrue(new String(readAll(ctx().getAssets().open("html/helpus.htm")), "UTF-8").contains("<html"));
        assertTrue(new String(readAll(ctx().getAssets().open("html/license.htm")), "UTF-8").contains("<html"));
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        byte[] b = in.readAllBytes();
        in.close();
        return b;
    }

    @SuppressWarnings("unchecked")
    private static void press(DialpadView pad, String keys) throws Exception {
        pad.draw(new Canvas(Bitmap.createBitmap(Math.max(pad.getWidth(), 1), Math.max(pad.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        Field f = DialpadView.class.getDeclaredField("keyRects");
        f.setAccessible(true);
        List<Rect> rects = (List<Rect>) f.get(pad);
        for (char ch : keys.toCharArray()) {
            Rect r = rects.get("123456789*0#".indexOf(ch));
            long t = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
            idle(10);
        }
    }

    @Test
    public void selfTestOpensByDialCode() throws Exception {
        setDeviceMode(true);
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.tvAct0);     // back to the dial pad
        WifiManager wifi = (WifiManager) ctx().getSystemService(Context.WIFI_SERVICE);
        ScanResult office = new ScanResult();
        office.SSID = "Office-WiFi";
        office.level = -40;
        shadowOf(wifi).setScanResults(Collections.singletonList(office));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buf[off + i] = (short) (i % 2 == 0 ? 6000 : -6000);
                return size;
            }
        });

        // the first system tone the test plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx(), Uri.parse("content://media/internal/audio/media/101")),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        DialpadView pad = (DialpadView) a.findViewById(R.id.dvDial);
        press(pad, "*#*#2468#*#*");
        ActivityController<SelfTestActivity> tc = startNext(a, SelfTestActivity.class);
        assertNotNull(tc);
        SelfTestActivity t = tc.get();
        assertTrue(sent("SELF_TEST", true));
        ctx().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(50);
        ListView list = (ListView) t.findViewById(R.id.lvWifi);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("Office-WiFi"));
        tap(t, R.id.ivMute);     // tones off
        tap(t, R.id.ivTele);     // stops the mic, dials the test number on the line
        tap(t, R.id.ivBack);
        tc.pause().stop().destroy();
        assertTrue(sent("SELF_TEST", false));
    }

    private static boolean sent(String act, boolean status) {
        for (Intent i : shadowOf((android.app.Application) ctx()).getBroadcastIntents()) {
            if (act.equals(i.getStringExtra("act")) && i.getBooleanExtra("status", !status) == status) return true;
        }
        return false;
    }

    @Test
    public void firstRunShowsSplashThenVendorShortcuts() throws Exception {
        setDeviceMode(false);
        ctx().getSharedPreferences(ctx().getPackageName(), Context.MODE_PRIVATE).edit().remove("lastVer").commit();
        DialtactsActivity a = Robolectric.buildActivity(DialtactsActivity.class, launcherIntent()).setup().get();
        ActivityController<SplashActivity> sc = startNext(a, SplashActivity.class);
        assertNotNull(sc);
        advance(1700);
        assertTrue(sc.get().isFinishing());
        ActivityController<FirstrunSetActivity> fc = startNext(sc.get(), FirstrunSetActivity.class);
        FirstrunSetActivity f = fc.get();
        // no vendor security app on this phone: the buttons do nothing
        tap(f, R.id.tvSetAutorun);
        assertNull(shadowOf(f).getNextStartedActivity());
        f.finish();
        fc.pause().stop().destroy();
        assertEquals(VERSION, SetupOptions.getLastVersion(ctx()));

        // a phone with the vendor's autostart screen
        ComponentName startup = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        shadowOf(ctx().getPackageManager()).addActivityIfNotPresent(startup);
        FirstrunSetActivity f2 = Robolectric.buildActivity(FirstrunSetActivity.class).setup().get();
        tap(f2, R.id.tvSetAutorun);
        Intent opened = shadowOf(f2).getNextStartedActivity();
        assertEquals(startup, opened.getComponent());
    }
}
