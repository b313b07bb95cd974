package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.DssKeysSetupActivity;
import com.bratanex.extra.FileDialog;
import com.bratanex.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The quick-key board shows its keys; a key dials, a prefix key types, a long press opens the editor,
 * whose board is saved to and loaded from a .dss file. */
@RunWith(RobolectricTestRunner.class)
public class DssBoardTest {

    @Test
    public void keysShownPressedToDialAndSetUp() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        Context ctx = UiTestSupport.ctx();
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("hotelBoard", true)
                .putString("dssNumbers", "1:{DIAL>Front desk/8001@SIM1};2:{PREF>Outside/9};").commit();
        ComponentName dialer = UiTestSupport.simPhone();

        DialtactsActivity a = UiTestSupport.launch().get();
        ViewGroup board = (ViewGroup) a.findViewById(R.id.llQuickBoard);
        assertTrue(UiTestSupport.waitFor(2000, () -> board.getChildCount() == 2));
        TextView first = (TextView) board.getChildAt(0).findViewById(R.id.tvNumbr);
        TextView second = (TextView) board.getChildAt(1).findViewById(R.id.tvNumbr);
        assertEquals("Front desk", first.getText().toString());
        assertEquals("Outside", second.getText().toString());

        board.getChildAt(1).findViewById(R.id.rlDssItem).performClick();    // a prefix key types its digits
        UiTestSupport.idle(100);
        assertEquals("9", ((TextView) a.findViewById(R.id.etLabel)).getText().toString().trim());

        UiTestSupport.idle(900);                                            // taps within 800 ms count as a double tap
        board.getChildAt(0).findViewById(R.id.rlDssItem).performClick();    // a number key dials
        UiTestSupport.idle(100);
        Intent call = UiTestSupport.nextStarted(a, Intent.ACTION_CALL);
        assertNotNull(call);
        assertEquals("tel:8001", call.getDataString());
        assertEquals(dialer, call.getComponent());

        board.getChildAt(0).findViewById(R.id.rlDssItem).performLongClick(); // long press: the board editor
        assertNotNull(UiTestSupport.nextStarted(a, DssKeysSetupActivity.class.getName()));
    }

    @Test
    public void boardSavedToAndLoadedFromDssFile() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        Context ctx = UiTestSupport.ctx();
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("hotelBoard", true)
                .putString("dssNumbers", "1:{DIAL>Front desk/8001@SIM1};").commit();
        UiTestSupport.simPhone();
        DialtactsActivity a = UiTestSupport.launch().get();
        ViewGroup board = (ViewGroup) a.findViewById(R.id.llQuickBoard);
        assertTrue(UiTestSupport.waitFor(2000, () -> board.getChildCount() == 1));
        board.getChildAt(0).findViewById(R.id.rlDssItem).performLongClick();
        Intent edit = UiTestSupport.nextStarted(a, DssKeysSetupActivity.class.getName());
        ActivityController<DssKeysSetupActivity> ec = Robolectric.buildActivity(DssKeysSetupActivity.class, edit).setup().visible();
        DssKeysSetupActivity e = ec.get();

        File dir = new File(ctx.getCacheDir(), "dss");                       // save: options, "save to", a folder
        dir.mkdirs();
        choose(e, R.id.tvSaveTo, dir.getPath());
        File[] saved = dir.listFiles((d, n) -> n.startsWith("DSSKeys_") && n.endsWith(".dss"));
        assertEquals(1, saved.length);
        assertTrue(FileUtils.readFile(saved[0].getPath()).contains("{DIAL>Front desk/8001@SIM1}"));

        File other = new File(dir, "lobby.dss");                              // load: another board from a file
        FileUtils.writeFile(other.getPath(), "1:{DIAL>Lobby/8002@SIM1};2:{PREF>Outside/9};");
        choose(e, R.id.tvLoadFr, other.getPath());
        ec.pause();                                                           // leaving the editor keeps the board
        UiTestSupport.idle(100);
        String keys = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getString("dssNumbers", "");
        assertTrue(keys, keys.contains("{DIAL>Lobby/8002@SIM1}") && keys.contains("{PREF>Outside/9}"));
    }

    /** Opens the editor's options, taps the item, and answers the file picker with path. */
    private static void choose(DssKeysSetupActivity e, int item, String path) {
        e.findViewById(R.id.ivOptions).performClick();
        shadowOf((android.app.Application) UiTestSupport.ctx()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        Intent pick = UiTestSupport.nextStarted(e, FileDialog.class.getName());
        assertNotNull(pick);
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", path));
        UiTestSupport.idle(50);
    }
}
