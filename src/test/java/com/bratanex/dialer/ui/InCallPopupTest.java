package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bratanex.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Job 9: the overlay for a ringing SIM call shows the caller and the spam tag, offers answer and deny, and closes on a tap. */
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

        overlay.findViewById(R.id.tvDeny).performClick();          // the hidden telephony calls fail quietly here
        overlay.findViewById(R.id.llBox).performClick();           // a tap (not a drag) closes the overlay
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
