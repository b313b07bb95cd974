package com.bratanex.dialer.ui.setup;

import static com.bratanex.dialer.ui.setup.SetupTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.util.FileUtils;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.bratanex.dialer.ui.WallpaperShadow;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Anti-spam switches and quiet hours; black and white lists with add, delete, .txt import and export. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class AntiSpamTest {

    private static void pickTime(AntiSpamSetupActivity s, int row, int hour, int minute) {
        tap(s, row);
        TimePickerDialog picker = (TimePickerDialog) s.getFragmentManager().findFragmentByTag("Timepickerdialog");
        assertNotNull(picker);
        s.onTimeSet(picker, hour, minute, 0);
        picker.dismiss();
    }

    private static void addNumber(BlacklistMgrActivity b, String number) {
        tap(b, R.id.tvEdt1);
        View pop = latestPopup().getContentView();
        type(pop, R.id.etEdit, number);
        tap(pop, R.id.btn_pos);
    }

    /** The black list, laid out so its rows can be tapped. */
    private static RecyclerView blackList(BlacklistMgrActivity b) {
        RecyclerView rv = (RecyclerView) b.findViewById(R.id.recycle_lists);
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 1200);
        return rv;
    }

    @Test
    public void switchesQuietHoursAndLists() throws Exception {
        setDeviceMode(false);
        DialtactsActivity a = openSettingsTab();
        tap(a, R.id.rlAntiSpam);
        ActivityController<AntiSpamSetupActivity> sc = startNext(a, AntiSpamSetupActivity.class);
        AntiSpamSetupActivity s = sc.get();
        tap(s, R.id.ivAntiCheat);
        tap(s, R.id.ivAntiAds);
        tap(s, R.id.ivSilenceMode);
        assertEquals(View.VISIBLE, s.findViewById(R.id.llSilenceTime).getVisibility());
        pickTime(s, R.id.rlStartTime, 22, 0);
        pickTime(s, R.id.rlEndTime, 7, 30);

        tap(s, R.id.llBlackMgr);
        ActivityController<BlacklistMgrActivity> bc = startNext(s, BlacklistMgrActivity.class);
        BlacklistMgrActivity b = bc.get();
        addNumber(b, "hello");          // not a number: dropped
        addNumber(b, "13800138000");
        RecyclerView black = blackList(b);
        assertEquals(1, black.getAdapter().getItemCount());

        // import a .txt: one number a line, other lines skipped
        File txt = new File(SetupOptions.getDirectory(1), "numbers.txt");
        FileUtils.writeFile(txt.getPath(), "13900139000\r\nnot a number\r\n02012345678\r\n13800138000\r\n");
        tap(b, R.id.tvEdt2);
        Intent pick = shadowOf(b).getNextStartedActivity();
        shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", txt.getPath()));
        assertEquals(3, black.getAdapter().getItemCount());

        // delete: long-press enters select mode with that row checked, Delete removes it
        black = blackList(b);
        black.getChildAt(0).performLongClick();
        idle(20);
        tap(b, R.id.tvEdt2);
        assertEquals(2, black.getAdapter().getItemCount());
        tap(b, R.id.tvEdt0);

        // export into a folder
        File dir = new File(SetupOptions.getDirectory(1), "export");
        dir.mkdirs();
        tap(b, R.id.tvEdt3);
        pick = shadowOf(b).getNextStartedActivity();
        shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", dir.getPath()));
        File[] out = dir.listFiles();
        assertEquals(1, out.length);
        assertTrue(out[0].getName().startsWith("BLACKLIST_") && out[0].getName().endsWith(".txt"));
        String text = FileUtils.readFile(out[0].getPath());
        assertTrue(text.contains("13900139000") && text.contains("02012345678"));
        assertFalse(text.contains("13800138000"));

        // white list tab
        ((ViewPager) b.findViewById(R.id.vpager)).setCurrentItem(1);
        idle(20);
        addNumber(b, "075512345678");
        bc.pause().stop().destroy();
        assertNull(cacheValue(5, "13800138000"));
        assertNotNull(cacheValue(5, "13900139000"));
        assertNotNull(cacheValue(9, "075512345678"));

        sc.destroy();
        assertTrue(SetupOptions.antiCheat);
        assertTrue(SetupOptions.antiAds);
        assertTrue(SetupOptions.quietMode);
        assertEquals(2200, SetupOptions.quietStartTime);
        assertEquals(730, SetupOptions.quietEndTime);
        SetupOptions.initialized = false;
        SetupOptions.quietEndTime = 0;
        SetupOptions.init(ctx());
        assertEquals(730, SetupOptions.quietEndTime);
    }
}
