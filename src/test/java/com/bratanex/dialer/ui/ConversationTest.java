package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.FakeContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: a number's conversation opened from recents lists its calls; selected calls are deleted. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    @Test
    public void conversationListsTheNumbersCallsAndDeletesThem() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        FakeContactsProvider.install();
        FakeCallLogProvider calls = FakeCallLogProvider.install();
        long now = System.currentTimeMillis();
        calls.addCall("02087654321", CallLog.Calls.INCOMING_TYPE, now - 60_000, 30);
        calls.addCall("13800138000", CallLog.Calls.OUTGOING_TYPE, now - 120_000, 5);
        calls.addCall("02087654321", CallLog.Calls.MISSED_TYPE, now - 180_000, 0);

        DialtactsActivity a = UiTestSupport.launch().get();
        RecyclerView list = RecentsTest.showRecents(a, 3);
        // a tap right of the separator (the icon area) opens the conversation
        View row = list.getChildAt(0).findViewById(R.id.rlItem);
        View spr = row.findViewById(R.id.ivSpr);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, spr.getRight() + 5, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_CANCEL, spr.getRight() + 5, 10, 0));
        row.performClick();
        UiTestSupport.idle(100);
        Intent open = UiTestSupport.nextStarted(a, ConversationActivity.class.getName());
        assertNotNull(open);
        assertEquals("02087654321", open.getStringExtra("number"));

        ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class, open).setup().visible().get();
        RecyclerView history = (RecyclerView) c.findViewById(R.id.recycle_calls);
        assertTrue(UiTestSupport.waitFor(3000, () -> history.getAdapter() != null && history.getAdapter().getItemCount() == 2));
        String header = ((TextView) c.findViewById(R.id.tvTitle)).getText() + "|" + ((TextView) c.findViewById(R.id.tvSub)).getText();
        assertTrue(header, header.replace(" ", "").contains("02087654321"));

        // a long press starts the multi-select; select all, delete, confirm: the number's calls leave the call log
        RecentsTest.layout(history);
        history.getChildAt(0).findViewById(R.id.rlItem).performLongClick();
        UiTestSupport.idle(50);
        c.findViewById(R.id.tvEdt3).performClick();
        c.findViewById(R.id.tvEdt2).performClick();
        UiTestSupport.idle(50);
        Dialog confirm = ShadowDialog.getLatestDialog();
        RecentsTest.findText(confirm.getWindow().getDecorView(), c.getString(R.string.str_ok)).performClick();
        UiTestSupport.idle(100);
        assertEquals(0, calls.count("number='02087654321'"));
        assertEquals(1, calls.count(null));
        assertEquals(0, history.getAdapter().getItemCount());
    }
}
