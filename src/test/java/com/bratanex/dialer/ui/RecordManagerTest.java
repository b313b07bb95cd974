package com.bratanex.dialer.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;

import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.SetupOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Job 11: call recordings and voicemails are listed on their tabs. */
@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

    static void writeRecording(long time, String prefix) throws Exception {
        File dir = new File(SetupOptions.getDirectory(5), new SimpleDateFormat("yyyyMM").format(new Date(time)));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, prefix + time + ".amr"))) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
        }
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

        Intent open = new Intent(UiTestSupport.ctx(), RecordManagerActivity.class).putExtra("page", 0);
        RecordManagerActivity a = Robolectric.buildActivity(RecordManagerActivity.class, open).setup().visible().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycle_recs);
        assertTrue(UiTestSupport.waitFor(3000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        RecentsTest.layout(list);
        String number = ((TextView) list.getChildAt(0).findViewById(R.id.tvNumbr)).getText().toString();
        assertTrue(number, number.replace(" ", "").contains("02087654321"));     // matched to its call

        UiTestSupport.tap(a, R.id.tvMailRec);                                     // the voicemail tab: the vo_ file
        assertTrue(UiTestSupport.waitFor(3000, () -> list.getAdapter().getItemCount() == 1));
    }
}
