package com.bratanex.dialer.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.CallLog;

import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.FakeCallLogProvider;
import com.bratanex.dialer.ui.RecordManagerActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.sim.SimHelper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Missed calls and voicemails counted by TeleService into the notification (opening the
 * recents or the voicemail page) and the launcher badge.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {

    /** the last broadcast with this action (and this "act", if given) */
    private static Intent last(Application app, String action, String act) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent b = sent.get(i);
            if (action.equals(b.getAction()) && (act == null || act.equals(b.getStringExtra("act")))) return b;
        }
        return null;
    }

    @Test
    public void missedCallsAndVoicemailNotifiedWithBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeCallLogProvider log = FakeCallLogProvider.install();
        AppStart.start(app);
        long now = System.currentTimeMillis();
        log.addCall("02087654321", CallLog.Calls.MISSED_TYPE, now - 60000, 0);
        log.addCall("13800138000", CallLog.Calls.MISSED_TYPE, now - 120000, 0);
        log.addCall("02087654321", CallLog.Calls.MISSED_TYPE, now - 180000, 0);
        log.addCall("075512345678", CallLog.Calls.INCOMING_TYPE, now - 240000, 30);   // answered: not counted
        assertTrue(new File(SetupOptions.getDirectory(3), "vo_" + (now - 300000) + ".amr").createNewFile());
        // a launcher that takes badge counts
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addReceiverIfNotPresent(launcher);
        pm.addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        ServiceController<TeleService> service = Robolectric.buildService(TeleService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("3 missed calls, 1 new voicemails", shadowOf(n).getContentTitle().toString());
        assertEquals("02087654321(2), 13800138000", shadowOf(n).getContentText().toString());
        assertEquals(DialtactsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent counts = last(app, "bratanex.tele.TELE_NOTIFY", "NEWNOTIFY");
        assertEquals(3, counts.getIntExtra("missed", -1));
        assertEquals(1, counts.getIntExtra("vomail", -1));
        assertEquals(4, last(app, "android.intent.action.BADGE_COUNT_UPDATE", null).getIntExtra("badge_count", -1));

        // the calls are seen: the call log changes, and only the voicemail is left, opening its page
        SimHelper.markCallsRead(app);
        shadowOf(Looper.getMainLooper()).idle();
        n = shadowOf(nm).getNotification(1);
        assertEquals("1 new voicemails", shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RecordManagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("page", -1));
        assertEquals("voicemail", open.getStringExtra("tabpage"));

        // nothing left: the notification goes
        for (File f : new File(SetupOptions.getDirectory(3)).listFiles()) f.delete();
        MissedCallNotifier.refreshNotification(app);
        assertNull(shadowOf(nm).getNotification(1));
        service.destroy();
    }
}
