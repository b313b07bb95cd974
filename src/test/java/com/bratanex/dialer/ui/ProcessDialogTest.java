package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CallLog;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.extra.ProcessDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The bulk delete of a number's calls, and the incoming-call notice that records a missed call. */
@RunWith(RobolectricTestRunner.class)
public class ProcessDialogTest {

    @Test
    public void bulkDeleteRemovesOnlyThatNumbersCalls() throws Exception {
        UiTestSupport.setMode(null);
        FakeCallLogProvider calls = FakeCallLogProvider.install();
        long now = System.currentTimeMillis();
        calls.addCall("02087654321", CallLog.Calls.MISSED_TYPE, now - 1000, 0);
        calls.addCall("+862087654321", CallLog.Calls.INCOMING_TYPE, now - 2000, 40);
        calls.addCall("13800138000", CallLog.Calls.OUTGOING_TYPE, now - 3000, 5);

        Intent del = new Intent(UiTestSupport.ctx(), ProcessDialog.class).putExtra("act", "delcalls").putExtra("number", "02087654321");
        ProcessDialog dialog = Robolectric.buildActivity(ProcessDialog.class, del).setup().get();
        assertTrue(UiTestSupport.waitFor(3000, dialog::isFinishing));
        assertEquals(0, calls.count("number LIKE '%4321'"));
        assertEquals(1, calls.count(null));
    }

    @Test
    public void unansweredIncomingNoticeRecordsAMissedCall() throws Exception {
        UiTestSupport.setMode(null);
        FakeCallLogProvider calls = FakeCallLogProvider.install();
        Intent in = new Intent(UiTestSupport.ctx(), ProcessDialog.class).putExtra("act", "incoming").putExtra("number", "02087654321");
        ProcessDialog dialog = Robolectric.buildActivity(ProcessDialog.class, in).setup().visible().get();
        assertTrue(ProcessDialog.callActive);
        assertTrue(((TextView) dialog.findViewById(R.id.tvGoing)).getText().toString().endsWith("02087654321"));

        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertTrue(dialog.isFinishing());
        assertEquals(1, calls.count("type=" + CallLog.Calls.MISSED_TYPE + " AND number='02087654321'"));
    }
}
