package com.bratanex.dialer.ent;

import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactsSyncActivity;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.extra.FileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Enterprise directory: published from a CSV file with a password, opened with it from the launcher's enterprise tab. */
@RunWith(RobolectricTestRunner.class)
public class EntDirectoryTest {
    static final String CSV = "Acme Corp\nAcmeSales\n20240501\n"
            + "Name,Short No.,Phone,Phones,Email,Sub-group,Group,Title\n"
            + "Alice Wang,8001,13800138001,13900139001,alice@acme.example,Beijing,Sales,Manager\n"
            + "Bob Li,8002,13800138002,13900139002;13700137002,bob@acme.example,Beijing,Sales,Clerk\n"
            + "Carol Zhou,8003,13800138003,13900139003,carol@acme.example,Beijing,Support,Engineer\n"
            + "张伟,8004,13800138004,13900139004,dan@acme.example,,Board,Director\n";

    private DialtactsActivity home;

    @Before
    public void setUp() throws Exception {
        EntTestSupport.appMode();
        EntTestSupport.simPhone();
        home = EntTestSupport.launch();
        home.switchToPage(1);
        EntTestSupport.idle(100);
        home.findViewById(R.id.tvEntrprise).performClick();
        EntTestSupport.idle(100);
    }

    /** Contacts sync "publish" -> csv picker -> the new-password popup, answered with passwd twice. */
    private void publish(File csv, String passwd) {
        home.openContactsSync();
        Intent sync = EntTestSupport.nextStarted(home, ContactsSyncActivity.class.getName());
        shadowOf(home).receiveResult(sync, Activity.RESULT_OK, new Intent().putExtra("action", "pubEnt"));
        Intent pick = EntTestSupport.nextStarted(home, FileDialog.class.getName());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", csv.getPath()));
        PopupWindow pop = EntTestSupport.latestPopup();
        ((EditText) pop.getContentView().findViewById(R.id.etEdit)).setText(passwd);
        ((EditText) pop.getContentView().findViewById(R.id.etEdit2)).setText(passwd);
        pop.getContentView().findViewById(R.id.btn_pos).performClick();
        EntTestSupport.idle(100);
    }

    /** A view of the enterprise tab (other pages use the same ids). */
    private View ent(int id) {
        View v = home.findViewById(R.id.entrRoot).findViewById(id);
        return v != null ? v : home.findViewById(id);
    }

    private List<String> shownNames() {
        RecyclerView list = (RecyclerView) ent(R.id.recycle_ent);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 3000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.rlItem) != null)
                names.add(((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        }
        return names;
    }

    /** The drawer's rows: titles in order. */
    private List<String> drawerRows(ListView lv) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            rows.add(((TreeNode) lv.getAdapter().getItem(i)).getTitle());
        return rows;
    }

    private View drawerRow(ListView lv, String title) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (title.equals(((TreeNode) lv.getAdapter().getItem(i)).getTitle()))
                return lv.getAdapter().getView(i, null, lv);
        }
        throw new AssertionError(title + " not in " + drawerRows(lv));
    }

    // publish encrypts the file; the directory opens with groups in the drawer, text and T9 search, a card and a call
    @Test
    public void publishOpenSearchAndCall() throws Exception {
        File csv = EntTestSupport.storageFile("acme.csv", CSV);
        publish(csv, "s3cret");

        File irx = new File(SetupOptions.getDirectory(7) + "AcmeSales_20240501.irx");
        File ent = new File(SetupOptions.getDirectory(8) + "AcmeSales_20240501.ent");
        assertTrue(irx.exists() && ent.exists());
        assertFalse(new String(java.nio.file.Files.readAllBytes(ent.toPath()), "UTF-8").contains("Alice"));
        assertEquals(ShadowToast.getTextOfLatestToast(), home.getString(R.string.str_tips_ent_publish_success));
        assertEquals(java.util.Arrays.asList("Alice Wang", "Bob Li", "Carol Zhou", "张伟"), shownNames());

        // the drawer: the file, its groups and the sub-groups of the marked group
        ent(R.id.tvLabel).performClick();
        ListView drawer = (ListView) ent(R.id.lvEntries);
        assertEquals(java.util.Arrays.asList("AcmeSales", "Beijing", "Headquarters"), drawerRows(drawer));
        drawerRow(drawer, "Beijing").performClick();
        EntTestSupport.idle(50);
        assertEquals(java.util.Arrays.asList("Alice Wang", "Bob Li", "Carol Zhou"), shownNames());
        ent(R.id.tvLabel).performClick();
        drawer = (ListView) ent(R.id.lvEntries);
        assertEquals(java.util.Arrays.asList("AcmeSales", "Beijing", "Sales", "Support", "Headquarters"), drawerRows(drawer));
        drawerRow(drawer, "Support").performClick();
        EntTestSupport.idle(50);
        assertEquals(java.util.Arrays.asList("Carol Zhou"), shownNames());
        assertTrue(((TextView) ent(R.id.tvLabel)).getText().toString().startsWith("Beijing, Support"));
        ent(R.id.tvLabel).performClick();
        drawerRow((ListView) ent(R.id.lvEntries), "AcmeSales").performClick();
        EntTestSupport.idle(50);
        assertEquals(4, shownNames().size());

        // text and T9 search
        EditText search = (EditText) ent(R.id.etSrch);
        search.setText("ALI");
        assertEquals(java.util.Arrays.asList("Alice Wang"), shownNames());
        search.setText("");
        ent(R.id.ivKeyb).performClick();          // the letter keypad: pinyin initials
        PopupWindow keys = EntTestSupport.latestPopup();
        keys.getContentView().findViewById(R.id.btnZ).performClick();
        keys.getContentView().findViewById(R.id.btnW).performClick();
        assertEquals("ZW", search.getText().toString());
        assertEquals(java.util.Arrays.asList("张伟"), shownNames());
        keys.dismiss();
        search.setText("");
        assertEquals(4, shownNames().size());

        // a tap opens the card, whose phone row calls
        RecyclerView list = (RecyclerView) ent(R.id.recycle_ent);
        list.getChildAt(1).findViewById(R.id.rlItem).performClick();
        EntTestSupport.idle(50);
        Intent card = EntTestSupport.nextStarted(home, EntContactActivity.class.getName());
        assertEquals("Bob Li", ((ContactRecord) card.getSerializableExtra("member")).name);
        EntContactActivity shown = Robolectric.buildActivity(EntContactActivity.class, card).setup().get();
        assertEquals("Bob Li", ((TextView) shown.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Acme Corp", ((TextView) shown.findViewById(R.id.tvCompany)).getText().toString());
        assertEquals("Clerk", ((TextView) shown.findViewById(R.id.tvTtle)).getText().toString());
        android.widget.LinearLayout phones = (android.widget.LinearLayout) shown.findViewById(R.id.llPhones);
        assertEquals(4, phones.getChildCount());      // short no., 2nd list number, phone, 1st list number
        assertEquals(1, ((android.widget.LinearLayout) shown.findViewById(R.id.llEmails)).getChildCount());
        phones.getChildAt(2).performClick();
        EntTestSupport.idle(50);
        Intent call = EntTestSupport.nextStarted(shown, Intent.ACTION_CALL);
        assertNotNull(call);
        assertEquals("tel:13800138002", call.getData().toString());
    }

    // a stored password is checked; a wrong one is refused and forgotten, the right one opens the file
    @Test
    public void wrongPasswordRefused() throws Exception {
        publish(EntTestSupport.storageFile("acme.csv", CSV), "s3cret");
        String path = SetupOptions.getDirectory(8) + "AcmeSales_20240501.ent";
        com.bratanex.dialer.tele.DialerDatabase db = new com.bratanex.dialer.tele.DialerDatabase(home);
        db.open();
        db.deleteCache(7, path);       // as on a phone that downloaded the file: no password yet
        db.close();
        ReflectionHelpers.setStaticField(EntAdapter.class, "loadedFileName", null);

        ent(R.id.tvLabel).performClick();
        drawerRow((ListView) ent(R.id.lvEntries), "AcmeSales").performClick();
        EntTestSupport.idle(50);
        PopupWindow pop = EntTestSupport.latestPopup();
        assertEquals("AcmeSales", ((TextView) pop.getContentView().findViewById(R.id.tvDat1)).getText().toString());
        ((EditText) pop.getContentView().findViewById(R.id.etEdit)).setText("wrong-one");
        pop.getContentView().findViewById(R.id.btn_pos).performClick();
        EntTestSupport.idle(50);
        assertEquals(home.getString(R.string.str_err_passwd), ShadowToast.getTextOfLatestToast());
        db.open();
        assertNull(db.queryCacheById(7, path));
        db.close();

        ent(R.id.tvLabel).performClick();
        drawerRow((ListView) ent(R.id.lvEntries), "AcmeSales").performClick();
        EntTestSupport.idle(50);
        pop = EntTestSupport.latestPopup();
        ((EditText) pop.getContentView().findViewById(R.id.etEdit)).setText("s3cret");
        pop.getContentView().findViewById(R.id.btn_pos).performClick();
        EntTestSupport.idle(50);
        assertEquals(4, shownNames().size());
    }

    // a second directory whose name starts like the first one's keeps the first one's files
    @Test
    public void anotherDirectoryKeepsTheFirst() throws Exception {
        publish(EntTestSupport.storageFile("acme.csv", CSV), "s3cret");
        publish(EntTestSupport.storageFile("acme2.csv", CSV.replace("AcmeSales\n20240501", "Acme\n20240601")), "s3cret");
        assertTrue(new File(SetupOptions.getDirectory(8) + "AcmeSales_20240501.ent").exists());
        assertTrue(new File(SetupOptions.getDirectory(8) + "Acme_20240601.ent").exists());
    }
}
