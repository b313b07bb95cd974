package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.widget.DialpadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** A number typed on the dial pad is dialled on the phone's SIM through the system dialer; a long press dials a slot. */
@RunWith(RobolectricTestRunner.class)
public class DialTest {

    /** Presses the pad's keys the way a finger does: down and up inside each key's square. */
    @SuppressWarnings("unchecked")
    static void type(DialpadView pad, String digits) throws Exception {
        pad.draw(new Canvas(Bitmap.createBitmap(Math.max(pad.getWidth(), 1), Math.max(pad.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        Field f = DialpadView.class.getDeclaredField("keyRects");
        f.setAccessible(true);
        List<Rect> keys = (List<Rect>) f.get(pad);
        for (char c : digits.toCharArray()) {
            Rect r = keys.get("123456789*0#".indexOf(c));
            long t = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
            UiTestSupport.idle(20);
        }
    }

    @Test
    public void typedNumberIsDialledOnTheSim() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        ComponentName dialer = UiTestSupport.simPhone();

        DialtactsActivity a = UiTestSupport.launch().get();
        DialpadView pad = (DialpadView) a.findViewById(R.id.dvDial);
        type(pad, "02087654321");
        // shown once the recents matching it are loaded
        assertTrue(UiTestSupport.waitFor(3000, () -> "02087654321".equals(((TextView) a.findViewById(R.id.etLabel)).getText().toString().replace(" ", ""))));

        a.findViewById(R.id.ivCall2).performClick();
        UiTestSupport.idle(200);
        Intent started = UiTestSupport.nextStarted(a, Intent.ACTION_CALL);
        assertNotNull(started);
        assertEquals("tel:02087654321", started.getDataString());
        assertEquals(dialer, started.getComponent());
    }

    @Test
    public void dialIntentWithAnEncodedPlusDialsIt() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        ComponentName dialer = UiTestSupport.simPhone();
        // another app's number as Uri.fromParts makes it: tel:%2B442071234567
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+442071234567", null));
        DialtactsActivity a = Robolectric.buildActivity(DialtactsActivity.class, dial.setClassName(UiTestSupport.ctx(), DialtactsActivity.class.getName())).setup().visible().get();
        assertTrue(UiTestSupport.waitFor(3000, () -> ((TextView) a.findViewById(R.id.etLabel)).getText().toString().replaceAll("[ -]", "").equals("+442071234567")));
        a.findViewById(R.id.ivCall2).performClick();
        UiTestSupport.idle(200);
        Intent started = UiTestSupport.nextStarted(a, Intent.ACTION_CALL);
        assertEquals("tel:+442071234567", started.getDataString());
        assertEquals(dialer, started.getComponent());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void longPressOnDigitDialsItsSpeedDialSlot() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        ComponentName dialer = UiTestSupport.simPhone();
        DialerDatabase db = new DialerDatabase(UiTestSupport.ctx());          // slot 2 as OnekeyDialActivity stores it
        db.open();
        db.addCache(6, "2", "-1//02011112222//Anna", null);
        db.close();

        DialtactsActivity a = UiTestSupport.launch().get();
        DialpadView pad = (DialpadView) a.findViewById(R.id.dvDial);
        type(pad, "");                                                         // lays the keys out
        Field f = DialpadView.class.getDeclaredField("keyRects");
        f.setAccessible(true);
        Rect r = ((List<Rect>) f.get(pad)).get(1);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));     // held past the long-press time
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        UiTestSupport.idle(200);
        Intent started = UiTestSupport.nextStarted(a, Intent.ACTION_CALL);
        assertNotNull(started);
        assertEquals("tel:02011112222", started.getDataString());
        assertEquals(dialer, started.getComponent());
    }
}
