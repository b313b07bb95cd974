package com.bratanex.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.extra.ProcessDialog;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.pstn.PstnConfig;
import com.huawei.android.pushagent.PushReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * At start the app registers with a push service and keeps the token; a pushed number
 * starts TeleService and shows the incoming-call notice; PSTNCFG fetches the bound device's line
 * settings over TCP 7080.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    private static Intent nextStarted(Application app, Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** the device's port, 7080 on loopback (waits a little if another run on this machine holds it) */
    private static ServerSocket devicePort() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new ServerSocket(PstnConfig.getSipPortA(), 1, InetAddress.getLoopbackAddress());
            } catch (java.net.BindException e) {
                if (i == 40) throw e;
                Thread.sleep(500);
            }
        }
    }

    @Test
    public void registeredTokenPushedCallNoticeAndConfigFetch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences(app.getPackageName(), Context.MODE_MULTI_PROCESS);
        // the phone is on Wi-Fi
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100000a;
        shadowOf(wm).setDhcpInfo(dhcp);
        // the app started (not on EMUI): Xiaomi push registered, its token kept
        waitFor("MI token", () -> sp.getString("pushToken", "").startsWith("MI="));
        assertTrue(sp.getString("pushToken", "").length() > 10);
        // on EMUI the Huawei service is asked instead
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1");
        app.onCreate();
        waitFor("HW token", () -> sp.getString("pushToken", "").startsWith("HW="));
        assertEquals(sp.getString("pushToken", null), TeleConfig.getPushToken());

        // a relayed call pushed: TeleService runs and the incoming-call notice shows the number
        PushReceiver.deliverPushMessage(app, "13800138000".getBytes("UTF-8"));
        Intent[] notice = new Intent[1];
        waitFor("notice", () -> (notice[0] = nextStarted(app, ProcessDialog.class)) != null);
        assertEquals("incoming", notice[0].getStringExtra("act"));
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && service.getStringExtra("tel") == null);
        assertEquals(TeleService.class.getName(), service.getComponent().getClassName());
        assertEquals("13800138000", service.getStringExtra("tel"));
        ProcessDialog dialog = Robolectric.buildActivity(ProcessDialog.class, notice[0]).setup().get();
        assertTrue(((TextView) dialog.findViewById(R.id.tvGoing)).getText().toString().endsWith("13800138000"));
        dialog.finish();

        // PSTNCFG: the bound device (here a loopback socket on 7080 answering as the device does)
        // is asked for its line settings, which the app takes
        sp.edit().putString("devIp", "localhost").commit();
        String[] asked = new String[1];
        try (ServerSocket device = devicePort()) {
            device.setSoTimeout(10000);
            Thread answer = new Thread(() -> {
                try (Socket s = device.accept()) {
                    StringBuilder req = new StringBuilder();
                    InputStream in = s.getInputStream();
                    for (int c; !req.toString().endsWith("{END}\n") && (c = in.read()) >= 0; ) req.append((char) c);
                    asked[0] = req.substring(0, 16);
                    OutputStream out = s.getOutputStream();
                    out.write("{\"country\":\"86\",\"area\":\"0755\",\"ext\":\"9\",\"inlen\":\"4\"}".getBytes("UTF-8"));
                    out.flush();
                } catch (Exception e) {
                    asked[0] = e.toString();
                }
            });
            answer.start();
            MiPushClient.deliverPassThroughMessage(app, "PSTNCFG");
            waitFor("device asked", () -> !answer.isAlive());
        }
        assertEquals("{GET:PSTN_CFG}>>", asked[0]);
        waitFor("settings taken", () -> "0755".equals(PstnConfig.getAreaCode()) && "9".equals(PstnConfig.getActiveExtNo())
                && PstnConfig.getInnerLength() == 4);
    }
}
