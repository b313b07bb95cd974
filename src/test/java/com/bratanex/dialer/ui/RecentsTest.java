package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.extra.ProcessDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The call log listed by tab, and the long-press menu on an entry. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    private FakeCallLogProvider calls;

    @Before
    public void setUp() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        calls = FakeCallLogProvider.install();
        long now = System.currentTimeMillis();
        calls.addCall("02087654321", CallLog.Calls.MISSED_TYPE, now - 60_000, 0);
        calls.addCall("13800138000", CallLog.Calls.OUTGOING_TYPE, now - 3_600_000, 65);
    }

    static RecyclerView showRecents(DialtactsActivity a, int expected) throws Exception {
        final DialerFragment dialer = UiTestSupport.dialer(a);
        UiTestSupport.tap(a, R.id.tvAct1);
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_calls);
        assertTrue(UiTestSupport.waitFor(5000, () -> !dialer.isLoading() && list.getAdapter() != null
                && list.getAdapter().getItemCount() == expected));
        layout(list);
        return list;
    }

    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
    }

    static String rowText(RecyclerView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.tvTitle)).getText().toString().replace(" ", "");
    }

    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static List<String> texts(Dialog d) {
        List<String> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void callLogListedByTabWithActions() throws Exception {
        DialtactsActivity a = UiTestSupport.launch().get();
        RecyclerView list = showRecents(a, 2);
        assertTrue(rowText(list, 0).contains("02087654321"));      // newest first
        assertTrue(rowText(list, 1).contains("13800138000"));

        UiTestSupport.tap(a, R.id.tvCallMissed);                   // the missed tab keeps the missed call only
        final DialerFragment dialer = UiTestSupport.dialer(a);
        boolean missedOnly = UiTestSupport.waitFor(5000, () -> !dialer.isLoading() && list.getAdapter() != null
                && list.getAdapter().getItemCount() == 1);
        assertTrue("loading=" + dialer.isLoading() + ", rows=" + (list.getAdapter() == null ? "none" : list.getAdapter().getItemCount()), missedOnly);
        layout(list);
        assertTrue(rowText(list, 0).contains("02087654321"));

        // a long press offers the actions; delete asks, then hands the number to the bulk delete
        list.getChildAt(0).findViewById(R.id.rlItem).performLongClick();
        UiTestSupport.idle(100);
        Dialog menu = ShadowDialog.getLatestDialog();
        List<String> items = texts(menu);
        assertTrue(items.toString(), items.contains(a.getString(R.string.mark_number)));
        assertTrue(items.contains(a.getString(R.string.str_menu_new_contact)));
        findText(menu.getWindow().getDecorView(), a.getString(R.string.del_call_history)).performClick();
        UiTestSupport.idle(100);
        Dialog confirm = ShadowDialog.getLatestDialog();
        findText(confirm.getWindow().getDecorView(), a.getString(R.string.str_ok)).performClick();
        UiTestSupport.idle(100);
        Intent started = shadowOf(a).getNextStartedActivity();
        while (started != null && !ProcessDialog.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals("delcalls", started.getStringExtra("act"));
        assertEquals("02087654321", started.getStringExtra("number"));
    }
}
