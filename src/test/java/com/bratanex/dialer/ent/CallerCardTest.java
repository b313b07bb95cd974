package com.bratanex.dialer.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.Data;

import com.bratanex.dialer.contacts.FakeContactsProvider;

import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.ICallControl;
import com.bratanex.tele.TeleService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A client bound to TeleService asks for caller cards (directory entry, customer) and updates a customer's and a contact's note. */
@RunWith(RobolectricTestRunner.class)
public class CallerCardTest {

    @Test
    public void boundClientGetsCardsAndUpdatesNote() throws Exception {
        EntTestSupport.appMode();
        Context ctx = EntTestSupport.ctx();
        SetupOptions.init(ctx);
        // a directory published from the web console, and a customer
        java.io.File csv = EntTestSupport.storageFile("acme.csv", EntDirectoryTest.CSV);
        assertEquals("200 OK", EntAdapter.importEntFile(ctx, csv.getPath(), "s3cret"));
        new EntMember("1007", "02087654321", "王芳", "Gold", "Acme Trading", "Station Road 10", null, "wf@acme.example", "").save(ctx);

        TeleService service = Robolectric.buildService(TeleService.class).create().get();
        ICallControl client = ICallControl.Stub.asInterface(service.onBind(new Intent("com.bratanex.tele.TeleService")));

        JSONObject ent = new JSONObject(client.lookupName("get_contact:13700137002"));   // Bob's second listed number
        assertEquals(1, ent.getInt("type"));
        assertEquals("Bob Li", ent.getString("name"));
        assertEquals("Beijing, Sales Clerk", ent.getJSONArray("orgs").getString(0));
        assertEquals("bob@acme.example", ent.getJSONArray("emails").getString(0));

        JSONObject customer = new JSONObject(client.lookupName("get_contact:02087654321"));
        assertEquals(2, customer.getInt("type"));
        assertEquals("王芳", customer.getString("name"));
        assertEquals("Acme Trading", customer.getJSONArray("orgs").getString(0));
        assertNull(client.lookupName("get_contact:02011112222"));

        assertEquals(0, new JSONObject(client.lookupName("update_note:{\"type\":2,\"id\":1007,\"note\":\"Prefers mornings\"}")).getInt("ret"));
        DialerDatabase db = new DialerDatabase(ctx);
        db.open();
        android.database.Cursor c = db.queryCustomerById("1007");
        c.moveToFirst();
        assertEquals("Prefers mornings", EntMember.fromCursor(c).note);
        c.close();
        db.close();
        assertEquals(-1, new JSONObject(client.lookupName("update_note:{\"type\":2,\"id\":1999,\"note\":\"x\"}")).getInt("ret"));

        // a contact's note, first written and then changed: exactly the new note is kept
        FakeContactsProvider.install();
        ContentResolver cr = ctx.getContentResolver();
        long id = FakeContactsProvider.addContact(cr, "Alice Smith", "13800138001");
        for (String note : new String[] {"First call", "Call back Monday"}) {
            assertEquals(0, new JSONObject(client.lookupName("update_note:{\"type\":0,\"id\":" + id + ",\"note\":\"" + note + "\"}")).getInt("ret"));
            c = cr.query(Data.CONTENT_URI, new String[] {Note.NOTE}, "contact_id=" + id + " AND mimetype='" + Note.CONTENT_ITEM_TYPE + "'", null, null);
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(note, c.getString(0));
            c.close();
        }
    }
}
