package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens the right first screen (device mode: RegionSelectorTest), and the bottom tabs switch pages. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @After
    public void appMode() throws Exception {
        UiTestSupport.setMode(null);
    }

    @Test
    public void firstRunInPhoneModeOpensSplash() throws Exception {
        UiTestSupport.setMode(null);
        DialtactsActivity a = UiTestSupport.launch().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void normalStartShowsDialPadAndTabsSwitch() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        final DialtactsActivity a = UiTestSupport.launch().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        final ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        final DialerFragment dialer = UiTestSupport.dialer(a);
        assertNotNull(dialer);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(dialer.isInCallsMode());

        UiTestSupport.tap(a, R.id.tvAct1);   // recents
        assertTrue(UiTestSupport.waitFor(3000, () -> !dialer.isLoading() && dialer.isInCallsMode()));
        assertEquals(0, pager.getCurrentItem());
        UiTestSupport.tap(a, R.id.tvAct2);   // contacts
        assertEquals(1, pager.getCurrentItem());
        UiTestSupport.tap(a, R.id.tvAct3);   // settings
        assertEquals(2, pager.getCurrentItem());
        UiTestSupport.tap(a, R.id.tvAct0);   // back to the dial pad
        assertEquals(0, pager.getCurrentItem());
        assertFalse(dialer.isInCallsMode());
    }
}
