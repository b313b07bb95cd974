package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.DssKeysSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the quick-key board shows its keys; a key dials, a prefix key types, a long press opens the editor. */
@RunWith(RobolectricTestRunner.class)
public class DssBoardTest {

    @Test
    public void keysShownPressedToDialAndSetUp() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        Context ctx = UiTestSupport.ctx();
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("hotelBoard", true)
                .putString("dssNumbers", "1:{DIAL>Front desk/8001@SIM1};2:{PREF>Outside/9};").commit();
        ComponentName dialer = UiTestSupport.simPhone();

        DialtactsActivity a = UiTestSupport.launch().get();
        ViewGroup board = (ViewGroup) a.findViewById(R.id.llQuickBoard);
        assertTrue(UiTestSupport.waitFor(2000, () -> board.getChildCount() == 2));
        TextView first = (TextView) board.getChildAt(0).findViewById(R.id.tvNumbr);
        TextView second = (TextView) board.getChildAt(1).findViewById(R.id.tvNumbr);
        assertEquals("Front desk", first.getText().toString());
        assertEquals("Outside", second.getText().toString());

        board.getChildAt(1).findViewById(R.id.rlDssItem).performClick();    // a prefix key types its digits
        UiTestSupport.idle(100);
        assertEquals("9", ((TextView) a.findViewById(R.id.etLabel)).getText().toString().trim());

        UiTestSupport.idle(900);                                            // taps within 800 ms count as a double tap
        board.getChildAt(0).findViewById(R.id.rlDssItem).performClick();    // a number key dials
        UiTestSupport.idle(100);
        Intent call = UiTestSupport.nextStarted(a, Intent.ACTION_CALL);
        assertNotNull(call);
        assertEquals("tel:8001", call.getDataString());
        assertEquals(dialer, call.getComponent());

        board.getChildAt(0).findViewById(R.id.rlDssItem).performLongClick(); // long press: the board editor
        assertNotNull(UiTestSupport.nextStarted(a, DssKeysSetupActivity.class.getName()));
    }
}
