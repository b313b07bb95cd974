package com.bratanex.dialer.ui;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.servers.ExampleHosts;
import com.bratanex.servers.FolderServer;
import com.bratanex.servers.SpamLookupServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A spam mark reported and looked up by another phone, and the avatar fallback, against the stand-in servers: spam-lookup.example and images.example. */
@RunWith(RobolectricTestRunner.class)
public class OnlineLookupTest {
    private ExampleHosts web;
    private FolderServer images;

    @Before
    public void startServers() throws Exception {
        images = new FolderServer(Files.createTempDirectory("images").toFile());
        web = ExampleHosts.start(0).route("spam-lookup.example", new SpamLookupServer())
                .route("images.example", images).pointJvmHere();
    }

    @After
    public void stopServers() {
        web.stop();
    }

    private static String ask(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void markReportedAndLookedUpByAnotherPhone() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        FakeCallLogProvider.install().addCall("02087654321", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 12);
        DialtactsActivity a = UiTestSupport.launch().get();
        RecyclerView list = RecentsTest.showRecents(a, 1);
        list.getChildAt(0).findViewById(R.id.rlItem).performLongClick();
        UiTestSupport.idle(100);
        Dialog menu = ShadowDialog.getLatestDialog();
        RecentsTest.findText(menu.getWindow().getDecorView(), a.getString(R.string.mark_number)).performClick();
        UiTestSupport.idle(100);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tvSpam2).performClick();
        // the report reaches the service
        assertTrue(UiTestSupport.waitFor(5000, () -> ask("http://spam-lookup.example/q.php?tel=02087654321").contains("\"type\":2")));
        a.finish();

        // a phone without this mark of its own: its recents ask the service and show the mark
        DialerDatabase db = new DialerDatabase(a);
        db.open();
        db.deleteCache(2, "02087654321");
        db.close();
        DialtactsActivity b = UiTestSupport.launch().get();
        RecyclerView list2 = RecentsTest.showRecents(b, 1);
        assertTrue(UiTestSupport.waitFor(5000, () -> {
            RecentsTest.layout(list2);
            return "Fraud".equals(((TextView) list2.getChildAt(0).findViewById(R.id.tvSpam)).getText().toString());
        }));
        db.open();
        android.database.Cursor c = db.queryCacheById(4, "02087654321");
        assertTrue(c.getString(4).startsWith("[SPAMCALL:2/1]Fraud//"));
        c.close();
        db.close();
        // numbers asked together: the marked one with its mark, the other unmarked
        String both = ask("http://spam-lookup.example/qbat.php?tels=02087654321,075512345678");
        assertTrue(both, both.startsWith("{\"return_code\":0,") && both.contains("{\"number\":\"075512345678\",\"type\":-1"));
    }

    @Test
    public void avatarOfANamedNumberFetched() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0x3366cc);
        new File(images.getDir(), "img").mkdirs();
        ImageIO.write(img, "png", new File(images.getDir(), "img/13800138000.png"));
        // a conversation opened (as recents open it) for a named number that is no contact of this phone
        UiTestSupport.launch();
        Intent open = new Intent(UiTestSupport.ctx(), ConversationActivity.class)
                .putExtra("number", "13800138000").putExtra("name", "Wang Wei");
        ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class, open).setup().visible().get();
        ImageView avatar = (ImageView) c.findViewById(R.id.ivIcon);
        assertTrue(UiTestSupport.waitFor(5000, () -> {
            // the image loader hands results over in batches, 200 ms apart on the app's clock
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return avatar.getDrawable() instanceof BitmapDrawable;
        }));
    }
}
