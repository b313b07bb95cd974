package com.bratanex.dialer.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactsSyncActivity;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.extra.FileDialog;
import com.bratanex.extra.ProcessDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Customers: imported from a CSV file, paged and searched on the customers tab, a card with its note, deleted. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
    private DialtactsActivity home;

    private View ent(int id) {
        return home.findViewById(R.id.entrRoot).findViewById(id);
    }

    private List<String> shownNames() {
        RecyclerView list = (RecyclerView) ent(R.id.recycle_ent);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        return names;
    }

    private String note(String card) {
        DialerDatabase db = new DialerDatabase(home);
        db.open();
        Cursor c = db.queryCustomerById(card);
        String note = c != null && c.moveToFirst() ? EntMember.fromCursor(c).note : null;
        if (c != null) c.close();
        db.close();
        return note;
    }

    @Test
    public void importPageSearchCardNoteDelete() throws Exception {
        StringBuilder csv = new StringBuilder();
        for (int i = 1; i <= 28; i++)
            csv.append("C1").append(String.format("%03d", i)).append(",Member ").append(i).append(",139000000").append(String.format("%02d", i)).append(",VIP,Acme,Road ").append(i).append('\n');
        csv.append("C2001,张伟,13812345678,Gold,Acme Trading,Station Road 9\n");
        csv.append("C2002,王芳,13887654321,Gold,Acme Trading,Station Road 10\n");
        File file = EntTestSupport.storageFile("customers.csv", csv.toString());
        EntTestSupport.appMode();
        home = EntTestSupport.launch();

        // contacts sync "import customers" -> csv picker -> ProcessDialog imports into dialer.db
        home.openContactsSync();
        Intent sync = EntTestSupport.nextStarted(home, ContactsSyncActivity.class.getName());
        shadowOf(home).receiveResult(sync, Activity.RESULT_OK, new Intent().putExtra("action", "impCus"));
        Intent pick = EntTestSupport.nextStarted(home, FileDialog.class.getName());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getPath()));
        Intent imp = EntTestSupport.nextStarted(home, ProcessDialog.class.getName());
        DialerDatabase db = new DialerDatabase(home);
        db.open();                                             // dialer.db exists before the import opens it
        db.close();
        ActivityController<ProcessDialog> dlg = Robolectric.buildActivity(ProcessDialog.class, imp).setup();
        for (long end = System.currentTimeMillis() + 30_000; !dlg.get().isFinishing() && System.currentTimeMillis() < end; )
            EntTestSupport.idle(50);                           // the import runs on its own thread, then finishes the dialog
        db.open();
        int n = db.countCustomers(null, false);
        db.close();
        assertEquals(30, n);
        dlg.pause().stop().destroy();

        // the customers tab pages 25 at a time
        home.switchToPage(1);
        EntTestSupport.idle(100);
        home.findViewById(R.id.tvCustomer).performClick();
        EntTestSupport.idle(100);
        assertEquals(25, shownNames().size());
        assertTrue(((TextView) ent(R.id.tvTotal)).getText().toString().contains("2"));
        ent(R.id.tvNextPg).performClick();
        assertEquals(java.util.Arrays.asList("Member 26", "Member 27", "Member 28", "张伟", "王芳"), shownNames());
        assertEquals("2", ((EditText) ent(R.id.etPgno)).getText().toString());

        // search by pinyin initials, by the start of a Latin name and by the number's last digits
        EditText search = (EditText) ent(R.id.etSrchr);
        search.setText("zw");
        assertEquals(java.util.Arrays.asList("张伟"), shownNames());
        search.setText("member 2");
        assertEquals(10, shownNames().size());
        search.setText("4321");
        assertEquals(java.util.Arrays.asList("王芳"), shownNames());

        // the card: its note is edited and saved on back
        RecyclerView list = (RecyclerView) ent(R.id.recycle_ent);
        list.getChildAt(0).findViewById(R.id.rlItem).performClick();
        EntTestSupport.idle(50);
        Intent cardIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(EntCustomerActivity.class.getName(), cardIntent.getComponent().getClassName());
        EntCustomerActivity card = Robolectric.buildActivity(EntCustomerActivity.class, cardIntent).setup().get();
        assertEquals("王芳", ((TextView) card.findViewById(R.id.tvUserName)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.tvNumber)).getText().toString().endsWith("13887654321"));
        ((EditText) card.findViewById(R.id.etInfo)).setText("Calls on Mondays");
        card.findViewById(R.id.ivBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        assertEquals("Calls on Mondays", note("C2002"));

        // delete after confirming; the page reloads without it
        card = Robolectric.buildActivity(EntCustomerActivity.class, cardIntent).setup().get();
        card.findViewById(R.id.tvDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertTrue(card.isFinishing());
        assertNull(note("C2002"));
        shadowOf(home).receiveResult(cardIntent, Activity.RESULT_OK, null);
        EntTestSupport.idle(50);
        assertEquals(0, shownNames().size());
        search.setText("");
        assertEquals(25, shownNames().size());
    }
}
