package com.bratanex.dialer.tele;

import org.robolectric.util.ReflectionHelpers;
import com.bratanex.tele.TeleModes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.ent.GroupHelper;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.FakeCallLogProvider;
import com.bratanex.dialer.widget.DialpadView;
import com.bratanex.tele.ICallControl;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.call.SipAccount;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * On the phone (app mode): an incoming call on the app's SIP line opens the in-call screen
 * through TeleService and TeleReceiver; it is answered, held and hung up there; a second number
 * is added to it as a conference, whose participants are saved as a meeting group at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {

    private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    private Application app;
    private SipCaller caller;
    private ServiceController<TeleService> controller;
    private ICallControl call;

    /** the app's SIP line registered with the caller; an incoming call from 300 opened on the in-call screen */
    private InCallWindow ringingCall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TeleModes.forget();
        ReflectionHelpers.setStaticField(DialHelper.class, "instance", null);
        InCallWindow.resetCallUI();
        caller = new SipCaller();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("sip1_userName", "200")
                .putString("sip1_domain", "127.0.0.1:" + caller.port()).putString("sip1_passwd", "secret").commit();
        controller = Robolectric.buildService(TeleService.class).create();
        TeleService service = controller.get();
        call = ICallControl.Stub.asInterface(service.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TeleService.class),
                service.onBind(new Intent("com.bratanex.tele.TeleService")));
        DialHelper helper = new DialHelper(app);
        helper.initialize("app", app);
        waitFor("client bound", helper::isServiceConnected);
        waitFor("line registered", caller::registered);

        caller.invite("300", "200");
        final Intent[] shown = new Intent[1];
        waitFor("in-call screen started", () -> (shown[0] = nextStarted(InCallWindow.class.getName())) != null);
        InCallWindow w = Robolectric.buildActivity(InCallWindow.class, shown[0]).setup().visible().get();
        TextView name = (TextView) w.findViewById(R.id.tvName);
        waitFor("caller shown", () -> w.findViewById(R.id.llCallIn).getVisibility() == View.VISIBLE
                && name.getText().toString().contains("300"));
        return w;
    }

    /** the next activity the app started of the given class, skipping others */
    private Intent nextStarted(String cls) {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedActivity();
        } while (i != null && !(i.getComponent() != null && cls.equals(i.getComponent().getClassName())));
        return i;
    }

    @After
    public void stopApp() throws Exception {
        // the account is removed, as its settings screen does, so the line lets go of its SIP port
        List<SipAccount> accounts = SipAccount.loadAccounts(app);
        for (SipAccount a : accounts) {
            a.setUserName(null);
            a.setDomain(null);
        }
        SipAccount.saveAccounts("test", app, accounts);
        shadowOf(Looper.getMainLooper()).idle();
        caller.close();
        controller.destroy();
    }

    @Test
    public void incomingSipCallOnTheInCallScreen() throws Exception {
        InCallWindow w = ringingCall();
        w.findViewById(R.id.ivAnswer).performClick();
        waitFor("answered", () -> caller.got("SIP/2.0 200") && call.getVolume() == 3);
        waitFor("call buttons shown", () -> w.findViewById(R.id.llAction).getVisibility() == View.VISIBLE);
        // hold: the far end is asked to stop sending (a re-INVITE), and the screen says so
        w.findViewById(R.id.tvFlash).performClick();
        waitFor("held", () -> caller.got("INVITE") && w.findViewById(R.id.tvHolding).getVisibility() == View.VISIBLE);
        w.findViewById(R.id.ivEndCall).performClick();
        waitFor("hung up", () -> caller.got("BYE") && call.getVolume() <= 0);
        waitFor("screen closed", w::isFinishing);
    }

    @Test
    public void callerWhoHangsUpFirstIsMissedAndNoticed() throws Exception {
        FakeCallLogProvider log = FakeCallLogProvider.install();
        InCallWindow w = ringingCall();
        caller.cancel();
        waitFor("saved as missed", () -> log.count("number='300' AND type=" + CallLog.Calls.MISSED_TYPE) == 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("noticed", () -> shadowOf(nm).getNotification(1) != null
                && "1 missed calls".equals(shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString()));
        waitFor("screen closed", w::isFinishing);
    }

    @Test
    public void conferenceSavedAsMeetingGroup() throws Exception {
        InCallWindow w = ringingCall();
        w.findViewById(R.id.ivAnswer).performClick();
        waitFor("answered", () -> call.getVolume() == 3);
        // the conference button, once the call is up, opens the dial pad for the number to add
        final Intent[] opened = new Intent[1];
        waitFor("dial pad opened", () -> {
            w.findViewById(R.id.tvContact).performClick();
            return (opened[0] = shadowOf(w).getNextStartedActivity()) != null;
        });
        Intent pad = opened[0];
        assertEquals("CONF", pad.getStringExtra("action"));
        // the number typed there and called comes back to the in-call screen, which adds it
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("lastVer", "3.3.9 (20181119)").commit();
        DialtactsActivity d = Robolectric.buildActivity(DialtactsActivity.class, pad).setup().visible().get();
        d.onWindowFocusChanged(true);
        DialpadView keys = (DialpadView) d.findViewById(R.id.dvDial);
        for (char c : "301".toCharArray()) pressKey(keys, c);
        // the typed number is shown once the recents matching it are loaded; a call before that hands back nothing
        waitFor("number shown", () -> ((TextView) d.findViewById(R.id.etLabel)).getText().toString().replace(" ", "").equals("301"));
        d.findViewById(R.id.ivCall2).performClick();
        final Intent[] add = new Intent[1];
        waitFor("number handed back", () -> (add[0] = nextStarted(InCallWindow.class.getName())) != null);
        assertEquals("SIP1:301", add[0].getStringExtra("ConfNumber"));
        InCallWindow conf = Robolectric.buildActivity(InCallWindow.class, add[0]).setup().visible().get();
        waitFor("301 called and joined", () -> caller.got("INVITE sip:301@"));
        // the screen turns into the conference: one icon per member
        View members = conf.findViewById(R.id.llConfs);
        waitFor("conference shown", () -> conf.getString(R.string.call_conference).equals(((TextView) conf.findViewById(R.id.tvName))
                .getText().toString()) && findText(members, "300") != null && findText(members, "301") != null);

        // at its end the participants are kept as a meeting group
        conf.findViewById(R.id.ivEndCall).performClick();
        final TextView[] save = new TextView[1];
        waitFor("save offered", () -> ShadowDialog.getLatestDialog() != null && (save[0] = findText(ShadowDialog
                .getLatestDialog().getWindow().getDecorView(), conf.getString(R.string.str_end_save_mgroup))) != null);
        save[0].performClick();
        waitFor("hung up", () -> caller.got("BYE") && call.getVolume() <= 0);
        assertNotNull(GroupHelper.findGroupByMembers(app, new String[] {"300", "301"}, false));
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
        shadowOf(Looper.getMainLooper()).idle();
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
}
