package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Mark a number from the recents menu and see the mark on its entry. */
@RunWith(RobolectricTestRunner.class)
public class SpamMarkTest {

    @Test
    public void markedNumberShowsItsLabel() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        FakeCallLogProvider.install().addCall("02087654321", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 12);
        DialtactsActivity a = UiTestSupport.launch().get();
        RecyclerView list = RecentsTest.showRecents(a, 1);

        list.getChildAt(0).findViewById(R.id.rlItem).performLongClick();
        UiTestSupport.idle(100);
        Dialog menu = ShadowDialog.getLatestDialog();
        RecentsTest.findText(menu.getWindow().getDecorView(), a.getString(R.string.mark_number)).performClick();
        UiTestSupport.idle(100);
        Dialog marks = ShadowDialog.getLatestDialog();
        TextView fraud = (TextView) marks.findViewById(R.id.tvSpam2);
        assertEquals("Fraud", fraud.getText().toString());
        fraud.performClick();
        UiTestSupport.idle(300);

        DialerDatabase db = new DialerDatabase(a);
        db.open();
        Cursor c = db.queryCache(2);
        assertTrue(c.moveToFirst());
        assertEquals("02087654321", c.getString(1));
        assertTrue(c.getString(4).startsWith("[SPAMCALL:2/1]Fraud//"));
        c.close();
        db.close();

        RecentsTest.layout(list);
        assertEquals("Fraud", ((TextView) list.getChildAt(0).findViewById(R.id.tvSpam)).getText().toString());
    }
}
