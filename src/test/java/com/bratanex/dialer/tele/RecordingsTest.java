package com.bratanex.dialer.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratanex.dialer.ui.FakeCallLogProvider;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Recordings and voicemails listed from the record files and the rows TeleReceiver keeps
 * for them in dialer.db (type 10 recording, 11 voicemail), newest first, as the recordings page
 * and the web console read them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    @Test
    public void recordingsAndVoicemailsFromFilesAndDatabase() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FakeCallLogProvider.install();
        AppStart.start(ctx);
        String dir = SetupOptions.getDirectory(5);
        long mail = System.currentTimeMillis() - 7_200_000;
        long rec = System.currentTimeMillis() - 3_600_000;
        // a voicemail, renamed to vo_ after recording; a recording in its month folder; a file nothing names
        assertTrue(new File(dir, "vo_" + mail + ".amr").createNewFile());
        File month = new File(dir, TimeUtils.formatDate(rec, false).substring(0, 6));
        assertTrue(month.mkdirs());
        assertTrue(new File(month, rec + ".amr").createNewFile());
        assertTrue(new File(dir, (rec - 1000) + ".amr").createNewFile());
        DialerDatabase db = new DialerDatabase(ctx).open();
        db.addCache(11, "13800138000", "5300," + dir + mail + ".amr", null);
        db.addCache(10, "02087654321", "61000," + dir + rec + ".amr", null);
        db.close();

        List<CallRecord> all = new ArrayList<CallRecord>();
        new RecordingLoader(ctx).loadRecords(all, -1);
        assertEquals(3, all.size());
        CallRecord r = all.get(0);
        assertEquals("02087654321", r.phoneNumber);
        assertEquals(10, r.type);
        assertEquals(61, r.duration);
        assertFalse(r.isNew);
        assertEquals(month.getPath() + "/" + rec + ".amr", r.filePath);
        CallRecord v = all.get(1);
        assertEquals("13800138000", v.phoneNumber);
        assertEquals(5, v.duration);      // 5300 ms, rounded
        assertTrue(v.isNew);
        assertEquals(dir + "vo_" + mail + ".amr", v.filePath);
        assertTrue(v.toJson(true), v.toJson(true).contains("\"tel\":\"13800138000\",\"name\":\"null\",\"time\":" + mail + ",\"dura\":5,"));
        assertTrue(v.toJson(true).endsWith("\"new\":1,\"type\":1,\"tf\":0}]"));
        // the file that no call names comes last, without a number
        assertEquals("---", all.get(2).phoneNumber);
        assertEquals(rec - 1000, all.get(2).time);

        // the recordings tab alone leaves the voicemail out
        List<CallRecord> recs = new ArrayList<CallRecord>();
        new RecordingLoader(ctx).loadRecords(recs, 10);
        assertEquals(2, recs.size());
        assertEquals(rec, recs.get(0).time);
        assertEquals("---", recs.get(1).phoneNumber);
    }
}
