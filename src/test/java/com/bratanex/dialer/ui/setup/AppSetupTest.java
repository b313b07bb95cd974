package com.bratanex.dialer.ui.setup;

import org.robolectric.util.ReflectionHelpers;

import static com.bratanex.dialer.ui.setup.SetupTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratanex.desk.DeskDevice;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.SelectPhonesActivity;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.DssKeys;
import com.bratanex.tele.TeleService;
import com.bratanex.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.bratanex.dialer.ui.WallpaperShadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** App preferences with the ringtone, one-key dial slots, quick-key (DSS) setup, bound phones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class AppSetupTest {

    private static ActivityController<AppSetupActivity> appSetup() throws Exception {
        setDeviceMode(false);
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.rlSetup);
        return startNext(a, AppSetupActivity.class);
    }

    @Test
    public void preferencesAndRingtoneSaved() throws Exception {
        ActivityController<AppSetupActivity> c = appSetup();
        AppSetupActivity s = c.get();
        boolean icons = SetupOptions.showIcons;
        tap(s, R.id.ivCallsIcon);
        ((Spinner) s.findViewById(R.id.spHistoryLimit)).setSelection(1);   // 100
        tap(s, R.id.ivPlayTone);
        ((EditText) s.findViewById(R.id.etDssItems)).setText("5");          // below 8: clamped, not refused

        tap(s, R.id.rlRing);
        Intent picker = shadowOf(s).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(s, RingtoneManager.TYPE_RINGTONE));

        tap(s, R.id.ivBack);
        c.destroy();
        assertEquals(!icons, SetupOptions.showIcons);
        assertEquals(100, SetupOptions.maxRecents);
        boolean setupUi = false;
        for (Intent i : shadowOf(s.getApplication()).getBroadcastIntents()) {
            if ("SETUPUI".equals(i.getStringExtra("act"))) setupUi = true;
        }
        assertTrue(setupUi);
        SetupOptions.initialized = false;
        SetupOptions.maxRecents = 0;
        SetupOptions.init(ctx());
        assertEquals(100, SetupOptions.maxRecents);
    }

    @Test
    public void oneKeySlotsPickedAndCleared() throws Exception {
        AppSetupActivity s = appSetup().get();
        tap(s, R.id.llOneKeyDial);
        OnekeyDialActivity o = startNext(s, OnekeyDialActivity.class).get();
        idle(100);
        tap(o, R.id.rlKey1);                       // key 1 is reserved: nothing opens
        assertNull(shadowOf(o).getNextStartedActivity());
        tap(o, R.id.rlKey2);
        Intent pick = shadowOf(o).getNextStartedActivity();
        assertEquals(SelectPhonesActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(3, pick.getIntExtra("mode", 0));
        shadowOf(o).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("name", "Alice").putExtra("number", "13800138000").putExtra("contact", -1L));
        assertEquals("-1//13800138000//Alice", cacheValue(6, "2"));
        assertEquals("Alice", ((android.widget.TextView) o.findViewById(R.id.tvOne2)).getText().toString());

        // long-press: delete mode; tapping the slot clears it
        o.findViewById(R.id.rlKey2).performLongClick();
        assertEquals(View.VISIBLE, o.findViewById(R.id.tvDone).getVisibility());
        tap(o, R.id.rlKey2);
        assertNull(cacheValue(6, "2"));
        tap(o, R.id.tvDone);
        assertEquals(View.GONE, o.findViewById(R.id.tvDone).getVisibility());
    }

    @Test
    public void quickKeysLoadedCheckedAndSaved() throws Exception {
        AppSetupActivity s = appSetup().get();
        SetupOptions.saveSettings(s.getApplicationContext());   // as a settings screen does when it is left
        tap(s, R.id.llDssMgr);
        ActivityController<DssKeysSetupActivity> dc = startNext(s, DssKeysSetupActivity.class);
        DssKeysSetupActivity d = dc.get();

        // load a key file
        File keys = new File(SetupOptions.getDirectory(1), "desk.dss");
        FileUtils.writeFile(keys.getPath(), "1:{DIAL>Home/13800138000@PSTN};2:{PREF>Out/9};3:{PREF>Intl/00};");
        tap(d, R.id.ivOptions);
        tap(latestPopup().getContentView(), R.id.tvLoadFr);
        Intent pick = shadowOf(d).getNextStartedActivity();
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", keys.getPath()));
        RecyclerView rv = (RecyclerView) d.findViewById(R.id.recycle_keys);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 2000);
        EditText label = (EditText) rv.getChildAt(0).findViewById(R.id.etLabel);
        assertEquals("Home", label.getText().toString());

        // a label with a reserved character keeps the screen open
        label.setText("Ho/me");
        tap(d, R.id.ivBack);
        assertTrue(!d.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // leaving through home does not store it either
        dc.pause();
        assertTrue(DssKeys.keyString, DssKeys.keyString == null || !DssKeys.keyString.contains("Ho/me"));
        dc.resume();
        label.setText("Office");
        tap(d, R.id.ivBack);
        assertTrue(d.isFinishing());
        dc.pause();
        assertTrue(DssKeys.keyString.contains("1:{DIAL>Office/13800138000@PSTN};"));
        assertTrue(DssKeys.keyString.contains("2:{PREF>Out/9};"));
        assertTrue(DssKeys.keyString, DssKeys.keyString.contains("3:{PREF>Intl/00};"));   // a settings save keeps all keys

        // save to a folder
        ActivityController<DssKeysSetupActivity> dc2 = org.robolectric.Robolectric.buildActivity(DssKeysSetupActivity.class).setup();
        DssKeysSetupActivity d2 = dc2.get();
        // an edit stored at a pause, then undone: the undone list is stored at the next pause
        RecyclerView rv2 = (RecyclerView) d2.findViewById(R.id.recycle_keys);
        rv2.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv2.layout(0, 0, 800, 2000);
        EditText label2 = (EditText) rv2.getChildAt(0).findViewById(R.id.etLabel);
        label2.setText("Shop");
        dc2.pause().resume();
        assertTrue(DssKeys.keyString.contains("1:{DIAL>Shop/"));
        label2.setText("Office");
        dc2.pause().resume();
        assertTrue(DssKeys.keyString, DssKeys.keyString.contains("1:{DIAL>Office/"));
        File dir = new File(SetupOptions.getDirectory(1), "dss");
        dir.mkdirs();
        tap(d2, R.id.ivOptions);
        tap(latestPopup().getContentView(), R.id.tvSaveTo);
        pick = shadowOf(d2).getNextStartedActivity();
        shadowOf(d2).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", dir.getPath()));
        File[] saved = dir.listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        assertTrue(FileUtils.readFile(saved[0].getPath()).contains("DIAL>Office/13800138000@PSTN"));
    }

    @Test
    public void boundPhonesListedAndRemoved() throws Exception {
        // the desk device (stand-in) with two phones paired to it, and the app's telephony service on it
        DeskDevice desk = DeskDevice.start(java.nio.file.Files.createTempDirectory("desk").toFile());
        try (java.net.DatagramSocket phone = new java.net.DatagramSocket()) {
            setDeviceMode(true);
            for (String user : new String[] {"201", "202"}) {
                byte[] msg = ("register " + user + " phone 1").getBytes("UTF-8");
                phone.send(new java.net.DatagramPacket(msg, msg.length, java.net.InetAddress.getByName("127.0.0.1"), DeskDevice.DAEMON_PORT));
            }
            ReflectionHelpers.setStaticField(com.bratanex.dialer.DialHelper.class, "instance", null);
            TeleService tele = org.robolectric.Robolectric.buildService(TeleService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(ctx(), TeleService.class), tele.onBind(new Intent("com.bratanex.tele.TeleService")));

            DialtactsActivity a = openSettingsTab();
            tap(a, R.id.rlSubMgr);
            View pop = latestPopup().getContentView();          // device mode: an admin password is set first
            type(pop, R.id.etEdit, "1234");
            type(pop, R.id.etEdit2, "1234");
            tap(pop, R.id.btn_pos);
            SubsetManageActivity m = startNext(a, SubsetManageActivity.class).get();
            RecyclerView rv = (RecyclerView) m.findViewById(R.id.recycle_subs);
            assertTrue(waitFor(5000, () -> rv.getAdapter().getItemCount() == 2));
            rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 800, 2000);
            assertEquals("201", ((TextView) rv.getChildAt(0).findViewById(R.id.tvUser)).getText().toString());
            assertEquals("phone", ((TextView) rv.getChildAt(0).findViewById(R.id.tvDesc)).getText().toString());

            // delete, first declined, then confirmed: the device forgets the phone and the list is reloaded
            rv.getChildAt(0).findViewById(R.id.ivDelem).performClick();
            idle(50);
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_neg);
            assertEquals(2, rv.getAdapter().getItemCount());
            rv.getChildAt(0).findViewById(R.id.ivDelem).performClick();
            idle(50);
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_pos);
            assertTrue(waitFor(5000, () -> rv.getAdapter().getItemCount() == 1));
            rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 800, 2000);
            assertEquals("202", ((TextView) rv.getChildAt(0).findViewById(R.id.tvUser)).getText().toString());
        } finally {
            desk.stop();
            System.clearProperty("tele.relay.host");
            setDeviceMode(false);
        }
    }
}
