package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The actions menu opens the scanner; a contact card opens the contact editor, a device code asks for Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    private static Intent lastScan;

    static QRCodeScanActivity scanFromMenu(DialtactsActivity a) {
        UiTestSupport.tap(a, R.id.tvAct2);                                // to contacts and back to the dial pad
        UiTestSupport.tap(a, R.id.tvAct0);
        a.findViewById(R.id.llIcos).performClick();                      // the actions menu (dial pad shown)
        UiTestSupport.idle(50);
        android.widget.PopupWindow menu = shadowOf((android.app.Application) UiTestSupport.ctx()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tvScanQRCode).performClick();
        Intent scan = UiTestSupport.nextStarted(a, QRCodeScanActivity.class.getName());
        assertNotNull(scan);
        lastScan = scan;
        return Robolectric.buildActivity(QRCodeScanActivity.class, scan).setup().get();
    }

    @Test
    public void scannedCodesAreDispatched() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        // a phone on silent: the scanner vibrates instead of beeping
        ((AudioManager) UiTestSupport.ctx().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        WifiManager wifi = (WifiManager) UiTestSupport.ctx().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);                                   // Wi-Fi off, no address
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        DialtactsActivity a = UiTestSupport.launch().get();

        QRCodeScanActivity scanner = scanFromMenu(a);
        String card = "BEGIN:VCARD\nVERSION:3.0\nFN:Alice\nTEL:02087654321\nEND:VCARD";
        scanner.handleDecode(new Result(card, null, null, BarcodeFormat.QR_CODE), null);
        Intent edit = UiTestSupport.nextStarted(scanner, ContactActivity.class.getName());
        assertEquals("scanvcard", edit.getStringExtra("action"));
        assertEquals(card, edit.getStringExtra("vcard"));

        scanner = scanFromMenu(a);
        scanner.handleDecode(new Result("device://Z1=A1B2C3D4E5:4711@192.0.2.10", null, null, BarcodeFormat.QR_CODE), null);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(a).receiveResult(lastScan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        UiTestSupport.idle(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.str_error_wifi_off), shadowOf(dialog).getMessage().toString());
    }
}
