package com.bratanex.dialer.ui.setup;

import static com.bratanex.dialer.ui.setup.SetupTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.tele.pstn.PstnConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.bratanex.dialer.ui.WallpaperShadow;
import org.robolectric.android.controller.ActivityController;

/** Landline and extension dialing settings, and a SIP account, reached from Telephony settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class LineSetupTest {

    @Before
    public void deviceWithoutPassword() throws Exception {
        setDeviceMode(true);
        DialerDatabase db = new DialerDatabase(ctx());
        db.open();
        db.addCache(0, "admin", "<NOT_USE_ADMIN_PASSWD>", null);
        db.close();
    }

    @After
    public void appMode() throws Exception {
        setDeviceMode(false);
    }

    private static TeleSetupActivity teleSetup() {
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.rlTelSetup);
        return startNext(a, TeleSetupActivity.class).get();
    }

    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        idle(50);
    }

    @Test
    public void landlineAndExtensionSaved() throws Exception {
        TeleSetupActivity t = teleSetup();
        tap(t, R.id.llPstnSetup);
        ActivityController<PstnSetupActivity> pc = startNext(t, PstnSetupActivity.class);
        PstnSetupActivity p = pc.get();

        tap(p, R.id.llExtSet);
        ActivityController<ExtensionSetupActivity> ec = startNext(p, ExtensionSetupActivity.class);
        Intent extIntent = lastStarted;
        ExtensionSetupActivity e = ec.get();
        tap(e, R.id.ivExtSet);
        assertEquals(View.VISIBLE, e.findViewById(R.id.llExtBox).getVisibility());
        // the custom prefix slot: left empty first (nothing changes), then "55"
        select(e, R.id.etExtPrefix, 11);
        View pop = latestPopup().getContentView();
        type(pop, R.id.etEdit, "  ");
        tap(pop, R.id.btn_pos);
        assertEquals(e.getString(R.string.str_other), ((Spinner) e.findViewById(R.id.etExtPrefix)).getSelectedItem());
        select(e, R.id.etExtPrefix, 0);
        select(e, R.id.etExtPrefix, 11);
        pop = latestPopup().getContentView();
        type(pop, R.id.etEdit, "55");
        tap(pop, R.id.btn_pos);
        assertEquals("55", ((Spinner) e.findViewById(R.id.etExtPrefix)).getSelectedItem());
        select(e, R.id.etInnerLen, 4);   // 5 digits
        select(e, R.id.etInnerPrefix, 1);
        tap(e, R.id.ivIncomingExt);
        tap(e, R.id.ivBack);
        ec.pause().stop().destroy();
        assertTrue(PstnConfig.isExtEnabled());
        assertEquals("55,", PstnConfig.getExtNo());   // stored with the dial pause
        assertEquals(5, PstnConfig.getInnerLength());
        assertEquals("6", PstnConfig.getInnerPrefix());
        assertTrue(PstnConfig.isStripIncomingPrefix());

        shadowOf(p).receiveResult(extIntent, Activity.RESULT_CANCELED, null);
        boolean strip = PstnConfig.isStripInMobileZero(), ringAfter = PstnConfig.isRingingAfterNumber();
        tap(p, R.id.ivStripMobileZero);
        tap(p, R.id.ivRingAfter);
        select(p, R.id.etFlashTime, 2);
        tap(p, R.id.ivBack);
        pc.destroy();
        assertEquals(!strip, PstnConfig.isStripInMobileZero());
        assertEquals(!ringAfter, PstnConfig.isRingingAfterNumber());
        assertEquals(180, PstnConfig.getFlashTime());
        assertEquals("010", PstnConfig.getAreaCode());
    }

    @Test
    public void sipAccountSavedAndAnnounced() throws Exception {
        TeleSetupActivity t = teleSetup();
        tap(t, R.id.llSipAccount);
        ActivityController<SipAccountSetupActivity> sc = startNext(t, SipAccountSetupActivity.class);
        SipAccountSetupActivity s = sc.get();
        View root = s.findViewById(android.R.id.content);
        type(root, R.id.etSipLabel, "Office");
        type(root, R.id.etSipUser, "1001");
        type(root, R.id.etSipUserId, "1001");
        type(root, R.id.etSipPasswd, "secret");
        type(root, R.id.etSipDomain, "pbx.example");
        type(root, R.id.etExpires, "20");   // 30 s or less is ignored
        select(s, R.id.spSipTransport, 1);
        tap(s, R.id.ivAutoAnswer);
        // the video size shown is the one the line uses: 640x480 for a new line
        assertEquals("640x480", ((android.widget.Spinner) s.findViewById(R.id.spSipVideoSize)).getSelectedItem());

        // the codec list: switch the first codec and close the popup
        String before = ((TextView) s.findViewById(R.id.tvSipCodec)).getText().toString();
        tap(s, R.id.rlSipCodec);
        RecyclerView codecs = (RecyclerView) latestPopup().getContentView().findViewById(R.id.rvCodecs);
        codecs.measure(0, 0);
        codecs.layout(0, 0, 600, 2000);
        codecs.getChildAt(0).performClick();
        latestPopup().dismiss();
        String after = ((TextView) s.findViewById(R.id.tvSipCodec)).getText().toString();
        assertFalse(before.equals(after));

        tap(s, R.id.ivBack);
        sc.destroy();
        SharedPreferences sp = ctx().getSharedPreferences(ctx().getPackageName(), Context.MODE_PRIVATE);
        assertEquals("Office", sp.getString("sip1_label", null));
        assertEquals("1001", sp.getString("sip1_userName", null));
        assertEquals("secret", sp.getString("sip1_passwd", null));
        assertEquals("pbx.example", sp.getString("sip1_domain", null));
        assertEquals(1, sp.getInt("sip1_transport", -1));
        assertEquals(3600, sp.getInt("sip1_expires", -1));
        assertTrue(sp.getBoolean("sip1_autoAnswer", false));
        assertEquals(after, sp.getString("sip1_audioPayloads", null));
        boolean announced = false;
        for (Intent i : shadowOf(s.getApplication()).getBroadcastIntents()) {
            if ("bratanex.dialer.ACTION".equals(i.getAction()) && "SIPACC".equals(i.getStringExtra("act"))) announced = true;
        }
        assertTrue(announced);
    }
}
