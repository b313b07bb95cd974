package com.bratanex.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.bratanex.desk.DeskDevice;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.extra.DeviceSerial;
import com.bratanex.servers.ExampleHosts;
import com.bratanex.servers.WeChatServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * The desk device against the WeChat binding server stand-in: the user who bound the device by its QR
 * code gets a missed call as a WeChat notice. (The Pospal look-up on a call: dialer/ent/PospalLookupTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceOnlineTest {
    private static DeskDevice desk;
    private ExampleHosts web;
    private WeChatServer wechat;
    private ServiceController<TeleService> controller;
    private Context ctx;

    private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** before the app starts, so that it starts on the device */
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
    public void start() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        desk.setLineConnected(true);
        TeleModes.forget();
        wechat = new WeChatServer();
        web = ExampleHosts.start(0).route("yun.vendor.example", wechat).pointJvmHere();
    }

    private ICallControl startService() throws Exception {
        controller = Robolectric.buildService(TeleService.class).create();
        assertTrue(TeleConfig.isTeleAvailable());
        return ICallControl.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    @After
    public void stop() throws Exception {
        if (controller != null) controller.destroy();
        web.stop();
        TeleModes.forget();
    }

    /** a call comes in on the landline once the app has joined the line daemon */
    private void ring(ICallControl call, String number) throws Exception {
        for (int i = 0; i < 40 && call.getVolume() != 1; i++) {
            desk.ring(number);
            for (int j = 0; j < 5 && call.getVolume() != 1; j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        assertEquals(1, call.getVolume());
    }

    @Test
    public void boundWeChatUserGetsTheMissedCall() throws Exception {
        // the WeChat user scans the device's QR code: WeChat sends them to oauth.php with the serial as state
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "IR2CO0A1B2C3D4E");     // this device's serial
        String serial = DeviceSerial.getSerial(ctx);
        try (InputStream in = new URL("http://yun.vendor.example/oauth.php?code=071abcDEF&state="
                + URLEncoder.encode(serial, "UTF-8")).openStream()) {
            in.readAllBytes();
        }
        String openId = wechat.getBond(serial);
        assertNotNull(openId);
        // the device starts and learns who is bound
        ReflectionHelpers.setStaticField(SetupOptions.class, "initialized", false);
        SetupOptions.wxOpenId = null;
        ICallControl call = startService();
        waitFor("open id", () -> openId.equals(SetupOptions.wxOpenId));

        ring(call, "02088886666");
        desk.remoteHangup();
        waitFor("notice sent", () -> wechat.getNotices(openId).size() == 1);
        List<String> notices = wechat.getNotices(openId);
        assertTrue(notices.get(0), notices.get(0).contains("|02088886666|"));
    }
}
