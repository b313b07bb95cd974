package com.bratanex.dialer.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.TcpServer;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.Crypto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The enterprise tab's sync: the desk device on the LAN (its TcpServer, answering the discovery
 * scan on loopback) lists its published directory files; the newer one is downloaded over TCP,
 * replaces the older local copy and opens with its password.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorySyncTest {
    private TcpServer desk;

    @After
    public void tearDown() {
        if (desk != null) desk.stop();
        System.clearProperty("tele.lan.dest");
    }

    @Test
    public void newerFileDownloadedFromDeskAndOpened() throws Exception {
        EntTestSupport.appMode();
        System.setProperty("tele.lan.dest", "127.0.0.1");      // the LAN scan goes to this machine
        TeleService tele = EntTestSupport.simPhone();
        // the desk device's own publish (its seeds) and the older copy this phone has
        File v2 = EntTestSupport.storageFile("v2.csv", EntDirectoryTest.CSV.replace("20240501", "20240601")
                + "Eve Xu,8005,13800138005,13900139005,eve@acme.example,Beijing,Sales,Trainee\n");
        Crypto.encryptFile(v2.getPath(), SetupOptions.getDirectory(7) + "AcmeSales_20240601.irx", "s3cret");
        File v1 = EntTestSupport.storageFile("v1.csv", EntDirectoryTest.CSV);
        File old = new File(SetupOptions.getDirectory(8) + "AcmeSales_20240501.ent");
        Crypto.encryptFile(v1.getPath(), old.getPath(), "s3cret");
        desk = new TcpServer(tele, new Handler(Looper.getMainLooper()));
        desk.startServer(PstnConfig.getSipPortA());

        DialtactsActivity home = EntTestSupport.launch();
        home.switchToPage(1);
        EntTestSupport.idle(100);
        home.findViewById(R.id.tvEntrprise).performClick();
        home.findViewById(R.id.tvFab).performClick();            // the tab's sync button
        File fresh = new File(SetupOptions.getDirectory(8) + "AcmeSales_20240601.ent");
        for (int i = 0; i < 150 && (!fresh.exists() || old.exists()); i++) EntTestSupport.idle(40);
        assertTrue(fresh.exists());
        assertFalse(old.exists());

        // the drawer (opened after the download) lists it; picking it asks for its password
        ListView drawer = (ListView) home.findViewById(R.id.entrRoot).findViewById(R.id.lvEntries);
        for (int i = 0; i < 150 && drawer.getAdapter() == null; i++) EntTestSupport.idle(40);   // set once the download ends
        assertEquals(1, drawer.getAdapter().getCount());
        drawer.getAdapter().getView(0, null, drawer).performClick();
        EntTestSupport.idle(50);
        PopupWindow pop = EntTestSupport.latestPopup();
        ((EditText) pop.getContentView().findViewById(R.id.etEdit)).setText("s3cret");
        pop.getContentView().findViewById(R.id.btn_pos).performClick();
        EntTestSupport.idle(50);
        assertEquals("Eve Xu", EntAdapter.findNameByNumber("13800138005"));
        assertEquals("AcmeSales/20240601", EntAdapter.getHeaderSummary().substring(10));
    }
}
