package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import android.content.Intent;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;

import android.widget.TextView;

import com.bratanex.desk.DeskDevice;
import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.SetupOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Call recordings and voicemails are listed on their tabs; a recording is played, deleted and exported. */
@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

    static void writeRecording(long time, String prefix) throws Exception {
        File dir = new File(SetupOptions.getDirectory(5), new SimpleDateFormat("yyyyMM").format(new Date(time)));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, prefix + time + ".amr"))) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.write(new byte[] {0x7C, 0x7C, 0x7C, 0x7C});                     // four no-data frames
        }
    }

    /** The recordings screen on its first page, once it lists one row, laid out. */
    private static RecordManagerActivity openWithOneRow() throws Exception {
        Intent open = new Intent(UiTestSupport.ctx(), RecordManagerActivity.class).putExtra("page", 0);
        RecordManagerActivity a = Robolectric.buildActivity(RecordManagerActivity.class, open).setup().visible().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycle_recs);
        assertTrue(UiTestSupport.waitFor(3000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        RecentsTest.layout(list);
        return a;
    }

    @Test
    public void recordingsAndVoicemailsListedByTab() throws Exception {
        UiTestSupport.setMode(null);
        FakeCallLogProvider calls = FakeCallLogProvider.install();
        long call = System.currentTimeMillis() - 3_600_000;
        long mail = System.currentTimeMillis() - 7_200_000;
        calls.addCall("02087654321", CallLog.Calls.INCOMING_TYPE, call, 42);
        calls.addCall("13800138000", CallLog.Calls.MISSED_TYPE, mail, 0);
        writeRecording(call, "");
        writeRecording(mail, "vo_");

        RecordManagerActivity a = openWithOneRow();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycle_recs);
        String number = ((TextView) list.getChildAt(0).findViewById(R.id.tvNumbr)).getText().toString();
        assertTrue(number, number.replace(" ", "").contains("02087654321"));     // matched to its call

        UiTestSupport.tap(a, R.id.tvMailRec);                                     // the voicemail tab: the vo_ file
        assertTrue(UiTestSupport.waitFor(3000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
    }

    @Test
    public void recordingPlayedThenDeleted() throws Exception {
        UiTestSupport.setMode(null);
        FakeCallLogProvider calls = FakeCallLogProvider.install();
        long call = System.currentTimeMillis() - 3_600_000;
        calls.addCall("02087654321", CallLog.Calls.INCOMING_TYPE, call, 42);
        writeRecording(call, "");
        File file = new File(new File(SetupOptions.getDirectory(5), new SimpleDateFormat("yyyyMM").format(new Date(call))), call + ".amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(UiTestSupport.ctx(), Uri.parse(file.getPath())),
                new ShadowMediaPlayer.MediaInfo(42_000, 0));

        RecordManagerActivity a = openWithOneRow();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycle_recs);

        list.getChildAt(0).performClick();                                       // a tap plays it
        UiTestSupport.idle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlPlayerBar).getVisibility());
        java.lang.reflect.Field player = RecordManagerActivity.class.getDeclaredField("recordPlayer");
        player.setAccessible(true);
        assertTrue(((com.bratanex.extra.VoicePlayer) player.get(a)).isPlaying());

        list.getChildAt(0).performLongClick();                                   // a long press: select; delete, confirm
        UiTestSupport.idle(50);
        assertEquals(View.GONE, a.findViewById(R.id.rlPlayerBar).getVisibility());
        UiTestSupport.tap(a, R.id.tvEdt2);
        Dialog confirm = ShadowDialog.getLatestDialog();
        RecentsTest.findText(confirm.getWindow().getDecorView(), a.getString(R.string.str_ok)).performClick();
        UiTestSupport.idle(100);
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void checkedRecordingExportedToARemovableCardInDeviceMode() throws Exception {
        File card = new File("/storage/7E57-0001");                             // a card as the device mounts it
        boolean madeStorage = !card.getParentFile().exists();
        assertTrue(card.mkdirs() || card.isDirectory());
        DeskDevice desk = DeskDevice.start(UiTestSupport.deviceDir());          // its system daemon makes the copies
        try {
            UiTestSupport.setMode(UiTestSupport.deviceDir());
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            FakeCallLogProvider calls = FakeCallLogProvider.install();
            long call = System.currentTimeMillis() - 3_600_000;
            calls.addCall("02087654321", CallLog.Calls.INCOMING_TYPE, call, 42);
            writeRecording(call, "");

            RecordManagerActivity a = openWithOneRow();
            RecyclerView list = (RecyclerView) a.findViewById(R.id.recycle_recs);
            list.getChildAt(0).performLongClick();                               // select it, then export
            UiTestSupport.idle(50);
            UiTestSupport.tap(a, R.id.tvEdt1);
            Intent picker = UiTestSupport.nextStarted(a, com.bratanex.extra.FileDialog.class.getName());
            assertEquals("/storage", picker.getStringExtra("START_PATH"));
            org.robolectric.Shadows.shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK,
                    new Intent().putExtra("RESULT_PATH", card.getPath()));

            File month = new File(card, "tele_records/" + new SimpleDateFormat("yyyyMM").format(new Date(call)));
            assertTrue(UiTestSupport.waitFor(5000, () -> month.list() != null && month.list().length == 1
                    && month.listFiles()[0].length() == 10));                    // all of it
            File copy = month.listFiles()[0];
            assertTrue(copy.getName(), copy.getName().startsWith(call + "_") && copy.getName().endsWith("_02087654321_42.amr"));
            assertTrue(UiTestSupport.waitFor(3000, () -> ShadowDialog.getLatestDialog() != null));   // "1 of 1 copied"
        } finally {
            desk.stop();
            UiTestSupport.setMode(null);
            for (File f : Files.walk(card.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
                f.delete();
            }
            if (madeStorage) card.getParentFile().delete();
        }
    }
}
