package com.bratanex.dialer.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bratanex.dialer.R;
import com.bratanex.desk.DeskDevice;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

/** Job 10 (device side): the desk device's pairing QR screen; clearing the WeChat binding asks the binding server and forgets the open id. */
@RunWith(RobolectricTestRunner.class)
public class QrShowTest {

    @Test
    public void clearWechatBondAsksTheServerAndForgetsTheOpenId() throws Exception {
        // the desk device (stand-in) this screen runs on, with the app's telephony service
        DeskDevice desk = DeskDevice.start(Files.createTempDirectory("desk").toFile());
        UiTestSupport.setMode(new File(System.getProperty("tele.dev.dir")));
        // a binding server on loopback, which answers an unbind with OK
        AtomicReference<String> asked = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.set(exchange.getRequestURI().toString());
            byte[] body = "OK".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            UiTestSupport.bindTeleService();
            Context ctx = UiTestSupport.ctx();
            ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit()
                    .putString("wechatServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
            SetupOptions.setWxOpenId(ctx, "oWx_0123456789abcdef");

            UiTestSupport.launch();                                   // the launcher is up (its settings tab opens this screen)
            QRCodeShowActivity a = Robolectric.buildActivity(QRCodeShowActivity.class).setup().visible().get();
            ViewGroup pager = (ViewGroup) a.findViewById(R.id.vp_qrcode);
            View clear = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View b = pager.getChildAt(i).findViewById(R.id.tvClearWechatBond);
                if (b.getVisibility() == View.VISIBLE) clear = b;
            }
            assertNotNull(clear);                                   // only the WeChat page offers it
            clear.performClick();
            View button = clear;
            assertTrue(UiTestSupport.waitFor(5000, () -> button.getVisibility() == View.GONE));
            assertTrue(asked.get(), asked.get().startsWith("/unbind.php?state="));
            assertTrue(asked.get().contains("openid=oWx_0123456789abcdef"));
            assertNull(ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getString("wxOpenId", null));
            assertTrue(SetupOptions.wxOpenId == null || SetupOptions.wxOpenId.isEmpty());
        } finally {
            server.stop(0);
            desk.stop();
            System.clearProperty("tele.relay.host");
            UiTestSupport.setMode(null);
        }
    }
}
