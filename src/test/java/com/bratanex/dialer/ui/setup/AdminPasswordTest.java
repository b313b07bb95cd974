package com.bratanex.dialer.ui.setup;

import static com.bratanex.dialer.ui.setup.SetupTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.bratanex.dialer.ui.WallpaperShadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings hub sets, changes, verifies and removes the admin password that guards its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class AdminPasswordTest {

    @After
    public void appMode() throws Exception {
        setDeviceMode(false);
    }

    private static View fill(String old, String pw, String pw2) {
        View pop = latestPopup().getContentView();
        if (old != null) type(pop, R.id.etEdit0, old);
        type(pop, R.id.etEdit, pw);
        if (pw2 != null) type(pop, R.id.etEdit2, pw2);
        tap(pop, R.id.btn_pos);
        return pop;
    }

    @Test
    public void setChangeVerifyAndRemove() throws Exception {
        setDeviceMode(true);
        DialtactsActivity a = openSettingsTab();
        TextView label = (TextView) a.findViewById(R.id.tvAdminPasswd);
        assertEquals(a.getString(R.string.str_set_admin_passwd), label.getText().toString());

        // set: too short first, then a good one
        tap(a, R.id.rlAdminPasswd);
        fill(null, "12", "12");
        assertEquals(a.getString(R.string.str_tips_passwd), ShadowToast.getTextOfLatestToast());
        assertNull(cacheValue(0, "admin"));
        fill(null, "1234", "1234");
        assertEquals(LogUtil.md5("1234"), cacheValue(0, "admin"));
        assertEquals(a.getString(R.string.str_change_admin_passwd), label.getText().toString());

        // change: a wrong old password is refused
        tap(a, R.id.rlAdminPasswd);
        assertEquals(View.VISIBLE, latestPopup().getContentView().findViewById(R.id.llOlder).getVisibility());
        fill("0000", "5678", "5678");
        assertEquals(a.getString(R.string.str_err_passwd), ShadowToast.getTextOfLatestToast());
        assertEquals(LogUtil.md5("1234"), cacheValue(0, "admin"));
        fill("1234", "5678", "5678");
        assertEquals(LogUtil.md5("5678"), cacheValue(0, "admin"));

        // a fresh start asks for it before a guarded screen opens
        DialtactsActivity b = openSettingsTab();
        tap(b, R.id.rlTelSetup);
        fill(null, "1234", null);
        assertEquals(b.getString(R.string.str_err_passwd), ShadowToast.getTextOfLatestToast());
        assertNull(startNext(b, TeleSetupActivity.class));
        fill(null, "5678", null);
        assertNotNull(startNext(b, TeleSetupActivity.class));

        // remove: old password right, both new fields empty, confirmed
        tap(b, R.id.rlAdminPasswd);
        fill("5678", "", "");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(20);
        assertEquals(b.getString(R.string.str_admin_passwd_removed), ShadowToast.getTextOfLatestToast());
        assertEquals("<NOT_USE_ADMIN_PASSWD>", cacheValue(0, "admin"));
        DialtactsActivity c = openSettingsTab();
        tap(c, R.id.rlAntiSpam);
        assertTrue(latestPopup() == null || !latestPopup().isShowing());
        assertNotNull(startNext(c, AntiSpamSetupActivity.class));
    }

    @Test
    public void passwordSetOnTheTelephonySettingsKeepsThemOpen() throws Exception {
        setDeviceMode(true);
        PstnConfig.setAreaCode(ctx(), "010");
        // opened as the first-run screen opens it: no password handed on and none stored yet
        TeleSetupActivity t = Robolectric.buildActivity(TeleSetupActivity.class,
                new Intent(ctx(), TeleSetupActivity.class)).setup().visible().get();
        idle(300);
        fill(null, "1234", "1234");
        assertEquals(LogUtil.md5("1234"), cacheValue(0, "admin"));
        assertFalse(t.isFinishing());
    }
}
