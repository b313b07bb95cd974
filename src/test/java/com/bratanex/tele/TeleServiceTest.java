package com.bratanex.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.tele.BootReceiver;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The telephony engine as the app runs it: TeleService started the way BootReceiver starts it,
 * bound by DialHelper, a SIP call against a registrar/callee on loopback (LocalSipPeer) through the
 * native stand-ins of stubs/native, and the third-party control that needs a licence token.
 */
@RunWith(RobolectricTestRunner.class)
public class TeleServiceTest {
    private ServiceController<TeleService> controller;
    private LocalSipPeer peer;

    /** companion mode (no desk device): the mode is found once per process, so find it anew */
    @Before
    public void resetMode() throws Exception {
        System.clearProperty("tele.dev.dir");
        TeleModes.forget();
    }

    private TeleService startService() {
        controller = Robolectric.buildService(TeleService.class).create().startCommand(0, 1);
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // releases the SIP agents (and their sockets) through the SIPACC broadcast
            controller.get().getSession().getSipLine().clearAccounts();
            shadowOf(Looper.getMainLooper()).idle();
            controller.destroy();
        }
        if (peer != null) {
            peer.close();
        }
        resetDialHelper();
        System.clearProperty("tele.dev.dir");
    }

    @Test
    public void bootStartsServiceAndDialHelperBindsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TeleService.class.getName(), started.getComponent().getClassName());

        TeleService service = startService();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TeleService.class),
                service.onBind(new Intent("com.bratanex.tele.TeleService")));
        resetDialHelper();
        DialHelper helper = new DialHelper(app);
        helper.initialize("app", app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(helper.isServiceConnected());
        assertEquals(service.getSession().getStatus(), helper.refreshCallStatus());
        // "missed" runs in the service and answers "<missed>/<voicemails>"
        assertEquals("0/0", helper.getMissedCalls());
    }

    @Test
    public void sipCallRunsThroughItsStates() throws Exception {
        peer = new LocalSipPeer();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor pref = app.getSharedPreferences(app.getPackageName(), 0).edit();
        pref.putString("sip1_userName", "200").putString("sip1_domain", "127.0.0.1:" + peer.port())
                .putString("sip1_passwd", "secret").putInt("sip1_dtmfType", 1).commit();
        TeleSession session = startService().getSession();
        ICallControl call = ICallControl.Stub.asInterface(controller.get().onBind(new Intent()));

        waitFor(() -> session.getLineStatus("sip1") == 0);
        assertTrue(peer.received("REGISTER"));

        call.dial("sip1:100");
        waitFor(() -> session.getStatus() == 3);
        assertTrue(peer.received("INVITE"));
        assertTrue(call.isConnected());

        // recording during the call writes the stream's audio to the first temp record file
        assertTrue(call.blockNumber("rec_on") || waitRecording(call));
        java.io.File pcm = new java.io.File(SetupOptions.getDirectory(4) + "tmprec1.pcm");
        waitFor(() -> pcm.length() > 0);
        assertTrue(call.blockNumber("rec_off"));

        call.reset();    // DialHelper.hangup
        waitFor(() -> session.getStatus() <= 0);
        waitFor(() -> peer.received("BYE"));
        assertFalse(call.isConnected());
    }

    @Test
    public void hookControlWithoutValidTokenIsRefused() throws Exception {
        TeleService service = startService();
        boolean hookUp = TeleConfig.isHookUpEnable();
        Intent hook = new Intent("com.bratanex.tele.HOOK_CTRL");
        hook.putExtra("package", "com.example.callui");
        hook.putExtra("auth", "0123456789abcdef");
        hook.putExtra("hookCtrl", hookUp ? 0 : 1);
        hook.putExtra("autorec", SetupOptions.autoRecord ? "0" : "1");
        boolean autoRecord = SetupOptions.autoRecord;
        service.sendBroadcast(hook);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hookUp, TeleConfig.isHookUpEnable());
        assertEquals(autoRecord, SetupOptions.autoRecord);

        ICallControl call = ICallControl.Stub.asInterface(service.onBind(new Intent()));
        assertFalse(call.blockNumber("{\"auth\":\"0123456789abcdef\",\"action\":\"autorec\",\"autorec\":" + !autoRecord + "}"));
        assertEquals(autoRecord, SetupOptions.autoRecord);
    }

    @Test
    public void commandsParseTheirLinePrefix() throws Exception {
        TeleSession session = startService().getSession();
        Application app = RuntimeEnvironment.getApplication();
        // "sip2:" selects line sip2, which has no account: the dial is refused for that line
        CommandHandler.runCommand(session, "sip2:100");
        Intent atd = lastBroadcast(app, "bratanex.tele.TELE_NOTIFY");
        assertEquals("ATD", atd.getStringExtra("act"));
        assertEquals("ERROR", atd.getStringExtra("msg"));
        assertEquals("SIP2", atd.getStringExtra("dev"));
        // unknown conditions, empty ones and settings without a token are all "not met"
        assertFalse(CommandHandler.isConditionMet(app, session, ""));
        assertEquals(-1, CommandHandler.evaluateCondition(app, session, "no_such_condition"));
        assertEquals(0, CommandHandler.evaluateCondition(app, session, "{\"action\":\"statusbar\",\"hide\":true}"));
        assertEquals(0, CommandHandler.evaluateCondition(app, session, "hook_state"));
        // the dialer's line ids: SIM slots below 90, PSTN 90, sipN 90+N
        assertEquals(90, DialHelper.lineIdOf("pstn"));
        assertEquals(93, DialHelper.lineIdOf("SIP3"));
        assertEquals(-1, DialHelper.lineIdOf("line1"));
    }

    @Test
    public void screeningListsFollowSpamMarksAndClearing() throws Exception {
        TeleService service = startService();
        TeleReceiver receiver = (TeleReceiver) field(service, "receiver");
        Application app = RuntimeEnvironment.getApplication();
        service.sendBroadcast(spam("0201234", "[SPAMCALL:B/fraud]"));
        service.sendBroadcast(spam("0309999", "[SPAMCALL:C/friend]"));
        shadowOf(Looper.getMainLooper()).idle();
        // a black-list entry is a prefix: it blocks every number that starts with it
        assertTrue(receiver.isBlacklisted("02012345678"));
        assertFalse(receiver.isBlacklisted("0301234"));
        assertTrue(receiver.isWhitelisted("0309999"));
        // marking the same number as a contact moves it from the black list to the white list
        service.sendBroadcast(spam("0201234", "[SPAMCALL:C/friend]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(receiver.isBlacklisted("02012345678"));
        assertTrue(receiver.isWhitelisted("0201234"));

        // clearing the white list in the database also empties the receiver's list
        new com.bratanex.dialer.tele.DialerDatabase(app).open().addCache(9, "0309999", "", null);
        assertTrue(service.getSession().clearLists(9));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(receiver.isWhitelisted("0309999"));
    }

    @Test
    public void ledFollowsTheScreenOnTheDeskDevice() throws Exception {
        // the desk device is found by its two device nodes (here plain files)
        java.io.File dev = java.nio.file.Files.createTempDirectory("dev").toFile();
        new java.io.File(dev, "tele-int").createNewFile();
        new java.io.File(dev, "tele-pio").createNewFile();
        System.setProperty("tele.dev.dir", dev.getPath());
        TeleService service = startService();
        assertTrue(TeleConfig.isTeleAvailable());
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ledState().endsWith(" 0 31"));
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ledState().endsWith(" 0 255"));
    }

    /** what the LED stand-in shows: "<online> <mode> <brightness>" */
    private static String ledState() {
        String tmp = System.getenv("TMPDIR");
        java.io.File f = new java.io.File(System.getenv().getOrDefault("LED_STATE_FILE",
                (tmp == null || tmp.isEmpty() ? "/tmp" : tmp) + "/led-state"));
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath())).trim();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static Intent spam(String number, String info) {
        Intent i = new Intent("bratanex.dialer.ACTION");
        i.putExtra("act", "SPAM");
        i.putExtra("tel", number);
        i.putExtra("msg", info);
        return i;
    }

    private static Intent lastBroadcast(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    private static boolean waitRecording(ICallControl call) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (call.blockNumber("rec_state")) {
                return true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void resetDialHelper() throws Exception {
        Field f = DialHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
