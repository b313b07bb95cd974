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
import com.bratanex.extra.DeviceSerial;
import com.bratanex.servers.ExampleHosts;
import com.bratanex.servers.WeChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import android.os.Build;
import org.robolectric.util.ReflectionHelpers;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/** The desk device's pairing QR screen; clearing the WeChat binding asks the binding server and forgets the open id. */
@RunWith(RobolectricTestRunner.class)
public class QrShowTest {

    @Test
    public void clearWechatBondAsksTheServerAndForgetsTheOpenId() throws Exception {
        // the desk device (stand-in) this screen runs on, with the app's telephony service
        DeskDevice desk = DeskDevice.start(Files.createTempDirectory("desk").toFile());
        UiTestSupport.setMode(new File(System.getProperty("tele.dev.dir")));
        // the binding server (stand-in), with this device bound to a WeChat user through its OAuth page
        WeChatServer wechat = new WeChatServer();
        ExampleHosts web = ExampleHosts.start(0).route("yun.vendor.example", wechat).pointJvmHere();
        try {
            UiTestSupport.bindTeleService();
            Context ctx = UiTestSupport.ctx();
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", "IR2CO0A1B2C3D4E");
            String serial = DeviceSerial.getSerial(ctx);
            try (InputStream in = new URL("http://yun.vendor.example/oauth.php?code=071abcDEF&state="
                    + URLEncoder.encode(serial, "UTF-8")).openStream()) {
                in.readAllBytes();
            }
            SetupOptions.setWxOpenId(ctx, wechat.getBond(serial));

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
            assertNull(wechat.getBond(serial));                     // the server forgot the binding
            assertNull(ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getString("wxOpenId", null));
            assertTrue(SetupOptions.wxOpenId == null || SetupOptions.wxOpenId.isEmpty());
        } finally {
            web.stop();
            desk.stop();
            System.clearProperty("tele.relay.host");
            UiTestSupport.setMode(null);
        }
    }
}
