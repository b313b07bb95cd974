package com.bratanex.tele.pstn;

import com.bratanex.tele.TeleModes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.bratanex.desk.DeskDevice;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TcpClient;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.extra.DeviceListActivity;
import com.bratanex.extra.DeviceSerial;
import com.bratanex.tele.ICallControl;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.TeleSession;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.util.Crypto;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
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

/**
 * The app on the desk device (device mode), on the stand-in desk device of stubs/: the landline,
 * the line state, pairing a phone over TCP 7080, the phone's config fetch and LAN discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceModeTest {
    private static DeskDevice desk;
    private ServiceController<TeleService> controller;
    private TeleService service;
    private ICallControl call;

    @BeforeClass
    public static void startDesk() throws Exception {
        desk = DeskDevice.start(Files.createTempDirectory("desk").toFile());
    }

    @AfterClass
    public static void stopDesk() {
        desk.stop();
        System.clearProperty("tele.dev.dir");
        System.clearProperty("tele.relay.host");
        System.clearProperty("tele.lan.dest");
    }

    @Before
    public void startApp() throws Exception {
        TeleModes.forget();
        desk.setLineConnected(true);
        controller = Robolectric.buildService(TeleService.class).create();
        service = controller.get();
        service.setTimerInterval(200);
        call = ICallControl.Stub.asInterface(service.onBind(new Intent()));
        assertTrue(TeleConfig.isTeleAvailable());
    }

    @After
    public void stopApp() throws Exception {
        controller.destroy();
        TeleModes.forget();
    }

    private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    @Test
    public void landlineDialOutAndIncomingCall() throws Exception {
        call.dial("pstn:13800138000");
        waitFor("dialled, talking", () -> "TALKING".equals(desk.getState()) && call.getVolume() == 3);
        waitFor("LED: talking", () -> led()[1].equals("2"));
        assertTrue(desk.getDialled(), desk.getDialled().contains("13800138000"));
        call.dial("pstn:VTS12");
        waitFor("keys sent", () -> desk.getDialled().endsWith("12"));
        call.reset();
        waitFor("hung up", () -> "IDLE".equals(desk.getState()) && call.getVolume() <= 0);

        desk.ring("02088886666");
        waitFor("ringing", () -> call.getVolume() == 1 && led()[1].equals("1"));
        call.lookupCarrier("accept:pstn");
        waitFor("answered", () -> "TALKING".equals(desk.getState()) && call.getVolume() == 3);
        desk.remoteHangup();
        waitFor("remote hangup", () -> call.getVolume() <= 0 && led()[1].equals("0"));
    }

    /** the LED stand-in's state file (stubs/native/led.c): online flag, mode, brightness */
    private static String[] led() throws Exception {
        String f = System.getenv("LED_STATE_FILE");
        if (f == null || f.isEmpty()) {
            String tmp = System.getenv("TMPDIR");
            f = (tmp == null || tmp.isEmpty() ? "/tmp" : tmp) + "/led-state";
        }
        File file = new File(f);
        String[] state = file.exists() ? new String(Files.readAllBytes(file.toPath())).trim().split(" ") : new String[0];
        return state.length == 3 ? state : new String[] { "", "", "" };   // also while the stand-in rewrites the file
    }

    @Test
    public void lineStateFollowsTheLine() throws Exception {
        waitFor("online", () -> lastLineAction("CONNECTED") && led()[0].equals("1"));
        desk.setLineConnected(false);
        waitFor("offline", () -> lastLineAction("DISCONNECTED") && led()[0].equals("0"));
        // no line: a dial is refused by the line and the call ends
        call.dial("pstn:13800138000");
        waitFor("refused", () -> call.getVolume() <= 0 && "IDLE".equals(desk.getState()));
        // the idle service ticks every 30 s; the line is checked on each tick
        service.setTimerInterval(200);
        desk.setLineConnected(true);
        waitFor("online again", () -> lastLineAction("CONNECTED"));
        // a query that the line daemon leaves unanswered gives up instead of blocking
        java.util.concurrent.FutureTask<String> query = new java.util.concurrent.FutureTask<>(() -> call.lookupName("feed 9 0 200"));
        new Thread(query).start();
        assertEquals(null, query.get(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    private boolean lastLineAction(String status) {
        Intent last = null;
        for (Intent i : new java.util.ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if ("bratanex.tele.LINE_ACTION".equals(i.getAction())) {
                last = i;
            }
        }
        return last != null && status.equals(last.getStringExtra("status"));
    }

    @Test
    public void phonePairsByVerifyCode() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TcpClient phone = new TcpClient(ctx, new Handler(), "localhost", PstnConfig.getSipPortA());
        String serial = DeviceSerial.getSerial(ctx).toUpperCase();

        assertEquals("OK " + serial, phone.registerBundle("PHONE-A-0001", call.lookupName("code")));
        assertEquals("OK " + serial, phone.registerBundle("PHONE-B-0002", call.lookupName("code")));
        // a code is single use, even after a wrong one; a third phone is one too many
        String code = call.lookupName("code");
        assertEquals("FAILED " + serial, phone.registerBundle("PHONE-C-0003", code + "9"));
        assertEquals("FAILED " + serial, phone.registerBundle("PHONE-C-0003", code));
        assertEquals("TOOMANYS " + serial, phone.registerBundle("PHONE-C-0003", call.lookupName("code")));

        SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_MULTI_PROCESS);
        assertEquals("PHONE-A-0001", sp.getString("subId_0", null));
        assertNotNull(sp.getString("token_0", null));
        // removing a paired phone clears its token
        assertEquals("OK", TeleSession.resolveName(ctx, "PHONE-A-0001", null, null));
        assertEquals(null, sp.getString("token_0", null));
    }

    @Test
    public void phoneFetchesLandlineAndSipConfig() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PstnConfig.setAreaCode(ctx, "020");
        SipAccount.syncConfig(ctx, "{\"line\":\"sip1\",\"label\":\"Office\",\"username\":\"1001\","
                + "\"userid\":\"1001\",\"password\":\"secret\",\"domain\":\"127.0.0.1\"}");
        TcpClient phone = new TcpClient(ctx, new Handler(), "localhost", PstnConfig.getSipPortA());

        String pstn = phone.getPstnConfig();
        assertEquals(PstnConfig.toConfigString(), pstn);
        assertTrue(pstn, pstn.contains("\"area\":\"020\""));
        String sip = phone.getSipConfigs();
        assertTrue(sip, sip.contains("\"username\":\"1001\"") && sip.contains("\"domain\":\"127.0.0.1\""));

        // the SIP reply is readable only with the key of the asking end
        Socket s = new Socket("localhost", PstnConfig.getSipPortA());
        s.getOutputStream().write("{GET:SIP_CFGS}>>\n{END}\n".getBytes());
        byte[] raw = s.getInputStream().readAllBytes();
        s.close();
        assertEquals(null, Crypto.transform(raw, "/127:0:0:1:1", false));
    }

    @Test
    public void devicesFoundOnTheLan() throws Exception {
        System.setProperty("tele.lan.dest", "127.0.0.1");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rvDevices);
        waitFor("device listed", () -> rv.getAdapter().getItemCount() == 1);
        list.findViewById(R.id.tvSelectAll).performClick();
        Intent sync = shadowOf(list).getNextStartedActivity();
        assertEquals(null, sync);
        list.findViewById(R.id.btSend).performClick();
        sync = shadowOf(list).getNextStartedActivity();
        assertEquals("send", sync.getStringExtra("act"));
        assertEquals("127.0.0.1", sync.getStringExtra("svr"));

        // the enterprise directory files of the devices on the LAN, then one of them fetched
        Context ctx = RuntimeEnvironment.getApplication();
        Files.write(new File(SetupOptions.getDirectory(7), "Office_2026.irx").toPath(), "encrypted".getBytes());
        call.dial("ATENTIRZS");
        waitFor("files listed", () -> "127.0.0.1:Office_2026.irx".equals(lastTeleNotify("IRZ")));
        TcpClient phone = new TcpClient(ctx, new Handler(), "localhost", PstnConfig.getSipPortA());
        assertEquals("OK:9", phone.downloadFile("Office_2026.irx"));
        assertEquals("encrypted", new String(Files.readAllBytes(
                new File(SetupOptions.getDirectory(8), "Office_2026.ent").toPath())));
        assertEquals(null, phone.downloadFile("Nothing_2026.irx"));
    }

    private String lastTeleNotify(String act) {
        String msg = null;
        for (Intent i : new java.util.ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if ("bratanex.tele.TELE_NOTIFY".equals(i.getAction()) && act.equals(i.getStringExtra("act"))) {
                msg = i.getStringExtra("msg");
            }
        }
        return msg;
    }
}
