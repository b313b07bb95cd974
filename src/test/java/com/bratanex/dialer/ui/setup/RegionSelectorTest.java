package com.bratanex.dialer.ui.setup;

import static com.bratanex.dialer.ui.setup.SetupTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.tele.pstn.PstnConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.bratanex.dialer.ui.WallpaperShadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The landline area code is picked from a country's regions, then its cities (the shipped locale.db). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class RegionSelectorTest {

    @After
    public void appMode() throws Exception {
        setDeviceMode(false);
    }

    private static RecyclerView laidOut(View root) {
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.recycler_regions);
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 1200);
        return rv;
    }

    private static View rowWith(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void areaCodePickedFromRegionThenCity() throws Exception {
        setDeviceMode(true);
        DialerDatabase pw = new DialerDatabase(ctx());
        pw.open();
        pw.addCache(0, "admin", "<NOT_USE_ADMIN_PASSWD>", null);
        pw.close();
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.rlTelSetup);
        TeleSetupActivity t = startNext(a, TeleSetupActivity.class).get();
        tap(t, R.id.llPstnSetup);
        ActivityController<PstnSetupActivity> pc = startNext(t, PstnSetupActivity.class);
        PstnSetupActivity p = pc.get();
        tap(p, R.id.rlAreacode);
        ActivityController<RegionSelectorActivity> rc = startNext(p, RegionSelectorActivity.class);
        android.content.Intent asked = lastStarted;
        RegionSelectorActivity r = rc.get();

        // no area code yet: Back is refused
        PstnConfig.setAreaCode(ctx(), null);
        r.onBackPressed();
        assertFalse(r.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        RecyclerView regions = laidOut(r.findViewById(android.R.id.content));
        rowWith(regions, "广东").performClick();
        idle(20);
        RecyclerView cities = laidOut(latestPopup().getContentView());
        assertEquals(3, cities.getAdapter().getItemCount());   // the shipped locale.db: 广州, 深圳, 佛山
        rowWith(cities, "深圳").performClick();
        idle(20);
        assertTrue(r.isFinishing());
        assertEquals("0755", PstnConfig.getAreaCode());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());

        shadowOf(p).receiveResult(asked, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        assertEquals("0755 深圳", ((TextView) p.findViewById(R.id.tvAreacode)).getText().toString());
        pc.destroy();
        assertEquals("0755", PstnConfig.getAreaCode());
    }

    @Test
    public void deviceFirstRunEndsWithAnAreaCodeChosen() throws Exception {
        setDeviceMode(true);
        PstnConfig.setAreaCode(ctx(), null);
        DialtactsActivity a = Robolectric.buildActivity(DialtactsActivity.class, launcherIntent()).setup().get();
        RegionSelectorActivity r = startNext(a, RegionSelectorActivity.class).get();
        assertTrue(lastStarted.getBooleanExtra("firstRun", false));
        // device mode writes the version at once: the next start is no first run
        assertEquals(VERSION, SetupOptions.getLastVersion(a));
        rowWith(laidOut(r.findViewById(android.R.id.content)), "江苏").performClick();
        idle(20);
        rowWith(laidOut(latestPopup().getContentView()), "苏州").performClick();
        idle(20);
        assertTrue(r.isFinishing());
        shadowOf(a).receiveResult(lastStarted, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        assertEquals("0512", PstnConfig.getAreaCode());
        assertFalse(a.isFinishing());
    }
}
