package com.bratanex.dialer.tele;

import org.robolectric.util.ReflectionHelpers;
import com.bratanex.tele.TeleModes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bratanex.desk.DeskDevice;
import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.RecentsTest;
import com.bratanex.dialer.ui.RecordManagerActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.DialpadView;
import com.bratanex.tele.ICallControl;
import com.bratanex.tele.TeleJobsTest;
import com.bratanex.tele.TeleService;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A landline call on the desk device (the stand-in of stubs/) opens the in-call
 * screen through TeleService and TeleReceiver; its buttons drive the call; the call bar over other
 * apps returns to it; the device's behaviour settings apply to calls; landline calls are recorded
 * (auto-record or the Record button) and listed on the recordings screen. The app's telephony client
 * (DialHelper) is bound to the running TeleService.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    private static DeskDevice desk;
    private ServiceController<TeleService> controller;
    private TeleService service;
    private ICallControl call;      // the service's call state, as bound clients read it
    private Application app;

    @BeforeClass
    public static void startDesk() throws Exception {
        desk = DeskDevice.start(Files.createTempDirectory("desk").toFile());
    }

    @AfterClass
    public static void stopDesk() {
        desk.stop();
        System.clearProperty("tele.dev.dir");
        System.clearProperty("tele.relay.host");
    }

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TeleModes.forget();     // the mode is found once per process
        ReflectionHelpers.setStaticField(DialHelper.class, "instance", null);
        InCallWindow.resetCallUI();
        controller = Robolectric.buildService(TeleService.class).create();
        service = controller.get();
        service.setTimerInterval(200);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TeleService.class),
                service.onBind(new Intent("com.bratanex.tele.TeleService")));
        call = ICallControl.Stub.asInterface(service.onBind(new Intent()));
        assertTrue(TeleConfig.isTeleAvailable());
        // the app's telephony client, bound as the app binds it at start
        DialHelper helper = new DialHelper(app);
        helper.initialize("app", app);
        waitFor("client bound", helper::isServiceConnected);
    }

    @After
    public void stopApp() throws Exception {
        if (!"IDLE".equals(desk.getState())) desk.remoteHangup();
        controller.destroy();
        TeleModes.forget();
    }

    private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** the next activity of class cls the app started, skipping other activities */
    private Intent nextStarted(String cls) {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedActivity();
        } while (i != null && !(i.getComponent() != null && cls.equals(i.getComponent().getClassName())));
        return i;
    }

    private Intent nextInCallIntent() {
        return nextStarted(InCallWindow.class.getName());
    }

    /** a landline call rings: the in-call screen the app opened for it, offering answer and decline */
    private InCallWindow ringingCall(String caller) throws Exception {
        desk.ring(caller);
        final Intent[] shown = new Intent[1];
        waitFor("in-call screen started", () -> (shown[0] = nextInCallIntent()) != null);
        InCallWindow w = Robolectric.buildActivity(InCallWindow.class, shown[0]).setup().visible().get();
        waitFor("answer shown", () -> w.findViewById(R.id.llCallIn).getVisibility() == View.VISIBLE);
        return w;
    }

    private InCallWindow answeredCall(String caller) throws Exception {
        InCallWindow w = ringingCall(caller);
        w.findViewById(R.id.ivAnswer).performClick();
        waitFor("answered", () -> "TALKING".equals(desk.getState()) && call.getVolume() == 3);
        return w;
    }

    private static void pressKey(DialpadView pad, char key) throws Exception {
        pad.draw(new Canvas(Bitmap.createBitmap(Math.max(pad.getWidth(), 1), Math.max(pad.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        Field f = DialpadView.class.getDeclaredField("keyRects");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Rect r = ((List<Rect>) f.get(pad)).get("123456789*0#".indexOf(key));
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
    }

    /** a phone paired with the desk device registers itself there, as a transfer target */
    private static void pairPhone(String user) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] msg = ("register " + user + " phone 1").getBytes("UTF-8");
            s.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("127.0.0.1"), DeskDevice.DAEMON_PORT));
        }
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void landlineCallOnTheInCallScreen() throws Exception {
        pairPhone("201");
        InCallWindow w = answeredCall("02088886666");
        // the caller's number and its place
        TextView name = (TextView) w.findViewById(R.id.tvName);
        TextView place = (TextView) w.findViewById(R.id.tvNumbr);
        waitFor("caller shown", () -> "02088886666".equals(name.getText().toString().replaceAll("[ -]", ""))
                && "广州".equals(place.getText().toString()));
        waitFor("call buttons shown", () -> w.findViewById(R.id.llAction).getVisibility() == View.VISIBLE);

        w.findViewById(R.id.tvMute).performClick();
        waitFor("muted", () -> call.blockNumber("mute_state"));
        w.findViewById(R.id.tvMute).performClick();
        waitFor("unmuted", () -> !call.blockNumber("mute_state"));
        w.findViewById(R.id.tvRecord).performClick();
        waitFor("recording", () -> call.blockNumber("rec_state"));
        TextView speaker = (TextView) w.findViewById(R.id.tvHandfree);
        speaker.performClick();
        assertEquals(R.drawable.hands_free_on, shadowOf(speaker.getCompoundDrawables()[1]).getCreatedFromResId());

        // the keypad sends the keys down the line
        w.findViewById(R.id.tvPad).performClick();
        DialpadView pad = (DialpadView) w.findViewById(R.id.dialPad);
        assertEquals(View.VISIBLE, pad.getVisibility());
        pressKey(pad, '5');
        pressKey(pad, '#');
        waitFor("keys sent", () -> desk.getDialled().endsWith("5#"));
        w.findViewById(R.id.tvPad).performClick();

        // transfer to the paired phone, picked from the desk's list
        TextView transfer = (TextView) w.findViewById(R.id.tvTransfer);
        transfer.performClick();
        final TextView[] target = new TextView[1];
        waitFor("transfer targets offered", () -> ShadowDialog.getLatestDialog() != null
                && (target[0] = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "201")) != null);
        target[0].performClick();
        waitFor("transferring", () -> w.getString(R.string.call_transfering).equals(transfer.getText().toString()));

        w.findViewById(R.id.ivEndCall).performClick();
        waitFor("hung up", () -> "IDLE".equals(desk.getState()));
        waitFor("screen closed", w::isFinishing);

        // the next caller is declined
        InCallWindow next = ringingCall("075512345678");
        TextView nextPlace = (TextView) next.findViewById(R.id.tvNumbr);
        waitFor("next caller's place", () -> "深圳".equals(nextPlace.getText().toString()));
        next.findViewById(R.id.ivDeny).performClick();
        waitFor("declined", () -> "IDLE".equals(desk.getState()) && call.getVolume() <= 0);
    }

    @Test
    public void landlineCallsAreRecorded() throws Exception {
        TeleJobsTest.installAmrEncoder();
        SetupOptions.autoRecord = true;
        try {
            answeredCall("075512345678");
            Thread.sleep(1500);
            desk.remoteHangup();
            waitFor("incoming call ended", () -> call.getVolume() <= 0);
            call.dial("pstn:13912345678");
            waitFor("outgoing call talking", () -> "TALKING".equals(desk.getState()) && call.getVolume() == 3);
            Thread.sleep(1500);
            desk.remoteHangup();
            waitFor("outgoing call ended", () -> call.getVolume() <= 0);
        } finally {
            SetupOptions.autoRecord = false;
        }
        InCallWindow w = answeredCall("02088886666");
        w.findViewById(R.id.tvRecord).performClick();
        waitFor("recording", () -> call.blockNumber("rec_state"));
        Thread.sleep(1500);
        w.findViewById(R.id.ivEndCall).performClick();
        waitFor("hung up", () -> "IDLE".equals(desk.getState()) && call.getVolume() <= 0);

        Intent open = new Intent(app, RecordManagerActivity.class).putExtra("page", 0);
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(RecordManagerActivity.class, open).setup().visible().get()
                .findViewById(R.id.recycle_recs);
        waitFor("three recordings listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        RecentsTest.layout(list);
        String[] numbers = { "02088886666", "13912345678", "075512345678" };     // newest first
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(numbers[i], ((TextView) row.findViewById(R.id.tvNumbr)).getText().toString().replace(" ", ""));
            String secs = ((TextView) row.findViewById(R.id.tvSecs)).getText().toString();
            assertTrue(secs, secs.matches("00:0[1-9]"));
        }
    }

    @Test
    public void callBarReturnsToTheCall() throws Exception {
        InCallWindow w = answeredCall("13800138000");
        // leaving the screen for the contacts puts the call bar over the other apps
        w.findViewById(R.id.tvContact).performClick();
        Intent contacts = nextStarted("com.bratanex.dialer.ui.ContactsActivity");
        // the name it starts is the launcher's contacts entry, which opens the contacts page
        assertNotNull(app.getPackageManager().resolveActivity(contacts, 0));
        DialtactsActivity page = Robolectric.buildActivity(DialtactsActivity.class, contacts).setup().get();
        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager)).getCurrentItem());
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        final View[] bar = new View[1];
        waitFor("call bar shown", () -> {
            for (View v : wm.getViews()) if (v.findViewById(R.id.rlInCallBar) != null) bar[0] = v;
            return bar[0] != null;
        });
        TextView time = (TextView) bar[0].findViewById(R.id.tvTime);
        waitFor("call time on the bar", () -> time.getText().length() > 0);

        while (nextInCallIntent() != null) { }
        long t = SystemClock.uptimeMillis();
        View strip = bar[0].findViewById(R.id.rlInCallBar);
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent back = nextInCallIntent();
        assertNotNull(back);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(!wm.getViews().contains(bar[0]));
        w.findViewById(R.id.ivEndCall).performClick();
        waitFor("hung up", () -> "IDLE".equals(desk.getState()));
    }

    @Test
    public void deviceSettingsReadByTheTelephony() throws Exception {
        try {
            // hidden caller numbers on the in-call screen
            TeleConfig.setHideInNumber(app, true);
            TextView name = (TextView) ringingCall("13800138000").findViewById(R.id.tvName);
            waitFor("hidden number shown", () -> "138****8000".equals(name.getText().toString()));
            desk.remoteHangup();
            waitFor("ended", () -> call.getVolume() <= 0);

            // only white-listed numbers may be dialled
            TeleConfig.setDialOnlyWhiteList(app, true);
            call.dial("pstn:13900139000");
            waitFor("dial refused", () -> {
                for (Intent i : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                    if ("DIALONLYWLIST".equals(i.getStringExtra("msg"))) return true;
                }
                return false;
            });
            assertTrue(desk.getDialled(), !desk.getDialled().contains("13900139000"));

            // the settings are kept: the service reads them back when it starts
            TeleConfig.loadConfig(app, "test");
            assertTrue(TeleConfig.isHideInNumber() && TeleConfig.isDialOnlyWhiteList());
            // a new push token is announced once
            int sent = shadowOf(app).getBroadcastIntents().size();
            String token = "token-" + System.nanoTime();
            TeleConfig.setPushToken(app, token);
            TeleConfig.setPushToken(app, token);
            // a copy: the service's threads add to the sent list while it is read
            List<Intent> all = new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents());
            int announced = 0;
            for (Intent i : all.subList(sent, all.size())) {
                if ("PUSHTOKEN".equals(i.getStringExtra("act"))) announced++;
            }
            assertEquals(1, announced);
        } finally {
            TeleConfig.setHideInNumber(app, false);
            TeleConfig.setDialOnlyWhiteList(app, false);
        }
    }

    @Test
    public void callIntentDialsOnTheLine() throws Exception {
        Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:pstn:13800138000"));
        // another app's CALL goes where the manifest routes it
        assertEquals(InCallWindow.class.getName(), app.getPackageManager().resolveActivity(dial, 0).activityInfo.name);
        InCallWindow w = Robolectric.buildActivity(InCallWindow.class, dial).create().get();
        waitFor("dialled", () -> desk.getDialled().contains("13800138000") && "TALKING".equals(desk.getState()));
        assertTrue(w.isFinishing());
        // the call then has its own in-call screen
        waitFor("in-call screen started", () -> nextInCallIntent() != null);
        desk.remoteHangup();
        waitFor("ended", () -> call.getVolume() <= 0);
    }
}
