package com.bratanex.dialer.ui.setup;

import static com.bratanex.dialer.ui.setup.SetupTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.bratanex.dialer.ui.WallpaperShadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

/** Telephony settings, and the voicemail greeting recorded and played back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class TeleSetupTest {

    @Before
    public void deviceWithoutPassword() throws Exception {
        setDeviceMode(true);
        DialerDatabase db = new DialerDatabase(ctx());
        db.open();
        db.addCache(0, "admin", "<NOT_USE_ADMIN_PASSWD>", null);
        db.close();
    }

    @After
    public void appMode() throws Exception {
        ShadowAudioRecord.clearSource();
        setDeviceMode(false);
    }

    private static ActivityController<TeleSetupActivity> openTeleSetup() {
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.rlTelSetup);
        return startNext(a, TeleSetupActivity.class);
    }

    private static void pickTime(TeleSetupActivity t, int row, int hour, int minute) {
        tap(t, row);
        TimePickerDialog picker = (TimePickerDialog) t.getFragmentManager().findFragmentByTag("Timepickerdialog");
        assertNotNull(picker);
        t.onTimeSet(picker, hour, minute, 0);
        picker.dismiss();
    }

    @Test
    public void settingsSavedOnLeaving() throws Exception {
        ActivityController<TeleSetupActivity> c = openTeleSetup();
        TeleSetupActivity t = c.get();
        boolean hookUp = TeleConfig.isHookUpEnable(), hideNumber = TeleConfig.isHideInNumber();
        type(t.findViewById(android.R.id.content), R.id.etVomailDelay, "5");   // below the 10 s minimum
        tap(t, R.id.llWorkingOff);
        assertEquals(View.VISIBLE, t.findViewById(R.id.llWorkingTime).getVisibility());
        pickTime(t, R.id.rlStartTime, 8, 30);
        pickTime(t, R.id.rlEndTime, 18, 5);
        assertEquals("18:05", ((TextView) t.findViewById(R.id.tvEndTime)).getText().toString());
        tap(t, R.id.llRecSet);
        tap(t, R.id.ivHookUp);
        tap(t, R.id.ivHideNum);
        tap(t, R.id.ivBack);
        c.destroy();

        assertEquals(10000, TeleConfig.getVoMailDelay());
        assertTrue(TeleConfig.isVoWorkingOff());
        assertEquals(!hookUp, TeleConfig.isHookUpEnable());
        assertEquals(!hideNumber, TeleConfig.isHideInNumber());
        // written to the prefs: a fresh load sees them
        SetupOptions.initialized = false;
        SetupOptions.workingStartTime = 0;
        SetupOptions.init(ctx());
        assertEquals(830, SetupOptions.workingStartTime);
        assertEquals(1805, SetupOptions.workingEndTime);
        assertTrue(SetupOptions.autoRecord);
    }

    @Test
    public void greetingRecordedPlayedAndKept() throws Exception {
        ActivityController<TeleSetupActivity> c = openTeleSetup();
        TeleSetupActivity t = c.get();
        tap(t, R.id.ivVoicemail);
        ActivityController<VoiceRecorderActivity> rc = startNext(t, VoiceRecorderActivity.class);
        android.content.Intent recorderIntent = lastStarted;
        final VoiceRecorderActivity r = rc.get();
        // a microphone that hears a 440 Hz tone, 1/4 s of audio per read, up to limit[0] samples
        final int[] limit = {16000};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                int len = Math.min(size, Math.max(0, Math.min(2000, limit[0] - n)));
                for (int i = 0; i < len; i++, n++) buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
        final File work = new File(SetupOptions.getDirectory(1), "tmprec01.pcm");

        // too short (2 s, under 3 s): no Done
        tap(r, R.id.tvRecord);
        assertTrue(waitFor(3000, () -> work.length() >= 16000));
        tap(r, R.id.tvStop);
        idle(100);
        assertEquals(View.GONE, r.findViewById(R.id.tvDone).getVisibility());

        limit[0] = Integer.MAX_VALUE;
        tap(r, R.id.tvRecord);
        assertTrue(waitFor(5000, () -> work.length() >= 72000));
        tap(r, R.id.tvStop);
        idle(100);
        assertEquals(View.VISIBLE, r.findViewById(R.id.tvDone).getVisibility());

        // playback reads the whole file, then the controls come back
        r.findViewById(R.id.tvPlay).performClick();
        assertTrue(waitFor(3000, () -> r.findViewById(R.id.llStop).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, r.findViewById(R.id.llBotm).getVisibility());

        tap(r, R.id.tvDone);
        assertTrue(r.isFinishing());
        File greeting = new File(SetupOptions.getDirectory(1), "voicemail.pcm");
        assertEquals(work.length(), greeting.length());
        shadowOf(t).receiveResult(recorderIntent, Activity.RESULT_CANCELED, null);
        c.destroy();
        assertTrue(TeleConfig.hasVoiceMail());
    }
}
