package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.tele.TeleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The overlay for a ringing SIM call shows the caller and the spam tag, offers answer and deny, and closes on a
 * tap; from TeleService's receiver, a tap answers or rejects the call, and a blacklisted caller is rejected unasked.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallPopupTest {

    @Test
    public void overlayShowsCallerAndCloses() throws Exception {
        UiTestSupport.setMode(null);
        Context ctx = UiTestSupport.ctx();
        InCallPopup popup = new InCallPopup(ctx);
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View overlay = views.get(views.size() - 1);
        assertEquals(View.GONE, overlay.getVisibility());

        popup.setCallerInfo("Alice", "020 8765 4321", "Guangzhou", "2Fraud");
        popup.setShowing(true);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Alice", ((TextView) overlay.findViewById(R.id.tvName)).getText().toString());
        assertEquals("020 8765 4321", ((TextView) overlay.findViewById(R.id.tvNumbr)).getText().toString());
        TextView tag = (TextView) overlay.findViewById(R.id.tvTips);
        assertEquals("Fraud", tag.getText().toString());
        assertEquals(ctx.getResources().getColor(R.color.colorPrimaryRed), tag.getCurrentTextColor());
        assertTrue(overlay.findViewById(R.id.tvAnswer).isShown());
        assertTrue(overlay.findViewById(R.id.tvDeny).isShown());

        overlay.findViewById(R.id.llBox).performClick();           // a tap (not a drag) closes the overlay
        assertEquals(View.GONE, overlay.getVisibility());
    }

    private static void phoneState(Context ctx, int state, String extraState, String number) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state, number);
        ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        UiTestSupport.idle(100);
    }

    @Test
    @Config(shadows = SimTelephonyShadow.class)
    public void ringingSimCallAnsweredOrRejectedFromTheOverlay() throws Exception {
        UiTestSupport.setMode(null);
        Context ctx = UiTestSupport.ctx();
        new DialerDatabase(ctx).open().addCache(5, "0755", "", null);             // a blacklisted prefix
        Robolectric.buildService(TeleService.class).create();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View overlay = views.get(views.size() - 1);

        phoneState(ctx, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "02087654321");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.findViewById(R.id.tvAnswer).performClick();
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, tm.getCallState());
        phoneState(ctx, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(View.GONE, overlay.getVisibility());

        phoneState(ctx, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "02087654321");
        overlay.findViewById(R.id.tvDeny).performClick();
        assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.getCallState());
        phoneState(ctx, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);

        phoneState(ctx, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "075512345678");
        assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.getCallState());            // rejected with no tap
    }
}
