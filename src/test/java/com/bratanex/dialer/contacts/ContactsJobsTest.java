package com.bratanex.dialer.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The contacts jobs, each run through the screens the app starts, on contacts made here. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private Context ctx;
    private ContentResolver cr;
    private long aliceId, bobId, carlId;     // contact ids (the fake provider's raw id + 1000)

    @Before
    public void setUp() {
        FakeContactsProvider.install();
        // a device always reports its sync adapters (none here); Robolectric's default is null
        org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new android.content.SyncAdapterType[0]);
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        aliceId = addContact("Alice Smith", "13800138000");
        bobId = addContact("张伟", "01088886666");
        carlId = addContact("Carl Jones", "13700137000");
        // the launcher warms the number cache at start (DialtactsActivity -> getCachedCount)
        ContactCache.cache = null;
        ContactCache.getCachedCount(ctx);
        // and SetupOptions.init loads these on its storage thread
        PhoneSpamLookup.init(ctx);
        WhiteLists.loadWhiteLists(ctx);
    }

    private long addContact(String name, String number) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "local");
        long id = Long.parseLong(cr.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        return id + 1000;
    }

    private int count(Uri uri, String where) {
        Cursor c = cr.query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    // J1: the contacts tab of the launcher lists the contacts A-Z and filters them by text, T9 and pinyin
    @Test
    @Config(shadows = com.bratanex.dialer.ui.WallpaperShadow.class)
    public void browseAndSearchFromLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, com.bratanex.dialer.ui.DialtactsActivity.class);
        com.bratanex.dialer.ui.DialtactsActivity home = Robolectric.buildActivity(com.bratanex.dialer.ui.DialtactsActivity.class, main).setup().visible().get();
        home.onWindowFocusChanged(true);
        idle();
        home.switchToPage(1);
        idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycle_contacts);
        assertTrue(shownNames(list).containsAll(java.util.Arrays.asList("Alice Smith", "Carl Jones", "张伟")));
        EditText search = (EditText) home.findViewById(R.id.etSrch);
        search.setText("ali");
        idle();
        assertEquals(java.util.Arrays.asList("Alice Smith"), shownNames(list));
        search.setText("99");          // T9 keys of the pinyin initials Z(hang) W(ei)
        idle();
        assertEquals(java.util.Arrays.asList("张伟"), shownNames(list));
        search.setText("zw");          // pinyin initials
        idle();
        assertEquals(java.util.Arrays.asList("张伟"), shownNames(list));
        search.setText("");
        idle();
        assertEquals(3, ((ContactsAdapter) list.getAdapter()).getRealContactCount());
    }

    /** Names on the contact rows the list shows (rows with an avatar), in order. */
    private static java.util.List<String> shownNames(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 2000);
        java.util.List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.tvTitle);
            if (row.findViewById(R.id.ivIcon) != null && title != null && row.getVisibility() == View.VISIBLE) {
                String name = title.getText().toString();
                if (!name.equals(list.getResources().getString(R.string.str_group))
                        && !name.equals(list.getResources().getString(R.string.str_meeting_grp))) names.add(name);
            }
        }
        return names;
    }

    // J2: the contacts list hands the checked contact ids to ProcessDialog, which deletes those contacts
    @Test
    public void multiSelectDeleteRemovesCheckedContacts() {
        Intent delete = new Intent().setClass(ctx, com.bratanex.extra.ProcessDialog.class)
                .putExtra("act", "delcontacts").putExtra("contact_ids", new long[] {aliceId, carlId});
        Robolectric.buildActivity(com.bratanex.extra.ProcessDialog.class, delete).setup();
        for (int i = 0; i < 100 && count(ContactsContract.RawContacts.CONTENT_URI, null) > 1; i++) {
            SystemClock.sleep(20);
            idle();
        }
        Cursor left = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"contact_id"}, null, null, null);
        assertTrue(left.moveToFirst());
        assertEquals(bobId, left.getLong(0));
        assertEquals(1, left.getCount());
        left.close();
    }

    // J4: create a contact in ContactActivity, view it, then delete it
    @Test
    public void createViewAndDeleteContact() {
        Intent insert = new Intent(Intent.ACTION_INSERT).setClass(ctx, ContactActivity.class)
                .putExtra("action", "new").putExtra("name", "Dora Lee").putExtra("phone", "13900139000");
        ActivityController<ContactActivity> c = Robolectric.buildActivity(ContactActivity.class, insert).setup();
        c.get().findViewById(R.id.tvAction).performClick();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        Cursor row = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {"contact_id"},
                "mimetype='" + Phone.CONTENT_ITEM_TYPE + "' AND data1 LIKE '%13900139000%'", null, null);
        assertTrue(row.moveToFirst());
        long id = row.getLong(0);
        row.close();

        Intent view = new Intent().setClass(ctx, ContactActivity.class).putExtra("action", "view").putExtra("contact_id", id);
        ContactActivity shown = Robolectric.buildActivity(ContactActivity.class, view).setup().get();
        assertEquals("Dora Lee", ((TextView) shown.findViewById(R.id.tvName)).getText().toString());
        tap(shown.findViewById(R.id.tvDelete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_pos).performClick();
        assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI, "contact_id=" + id));
        assertEquals(0, count(ContactsContract.Data.CONTENT_URI, "contact_id=" + id));
        assertEquals(3, count(ContactsContract.RawContacts.CONTENT_URI, null));
    }

    // J5: a contact shown as a QR code; the scanned code opens ContactActivity, which saves it as a new contact
    @Test
    public void contactQrScannedBackAndSaved() throws Exception {
        VCard alice = ContactLoader.loadContactById(ctx, aliceId);
        Intent qr = new Intent().setClass(ctx, ContactQRActivity.class)
                .putExtra("vcf", alice.toPlainVCard(ContactGroup.listGroups(ctx))).putExtra("name", "Alice Smith").putExtra("icon", aliceId);
        ContactQRActivity shown = Robolectric.buildActivity(ContactQRActivity.class, qr).setup().get();
        idle();
        assertEquals("Alice Smith", ((TextView) shown.findViewById(R.id.tvName)).getText().toString());
        android.graphics.Bitmap code = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.ivQRcode)).getDrawable()).getBitmap();
        int[] px = new int[code.getWidth() * code.getHeight()];
        code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        java.util.Map<com.google.zxing.DecodeHintType, Object> hints = new java.util.HashMap<>();
        hints.put(com.google.zxing.DecodeHintType.CHARACTER_SET, "UTF-8");
        String scanned = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(code.getWidth(), code.getHeight(), px))), hints).getText();
        assertTrue(scanned, scanned.startsWith("BEGIN:VCARD") && scanned.contains("Alice Smith"));

        Intent scan = new Intent().setClass(ctx, ContactActivity.class).putExtra("action", "scanvcard").putExtra("vcard", scanned);
        ContactActivity card = Robolectric.buildActivity(ContactActivity.class, scan).setup().get();
        assertEquals("Alice Smith", ((TextView) card.findViewById(R.id.tvName)).getText().toString());
        card.findViewById(R.id.tvAction).performClick();   // to edit mode
        card.findViewById(R.id.tvAction).performClick();   // save
        assertEquals(2, count(ContactsContract.Data.CONTENT_URI, "mimetype='" + Phone.CONTENT_ITEM_TYPE + "' AND data1 LIKE '%13800138000%'"));
        assertEquals(4, count(ContactsContract.RawContacts.CONTENT_URI, null));
    }

    // J6: a group gets members through the picker result, lists them, and loses one
    @Test
    public void groupMembersAddListAndRemove() {
        long gid = ContactGroup.createGroup(ctx, "Team");
        assertTrue(gid > 0);
        Intent open = new Intent().setClass(ctx, GroupContactsActivity.class).putExtra("group_id", gid).putExtra("group_name", "Team");
        ActivityController<GroupContactsActivity> c = Robolectric.buildActivity(GroupContactsActivity.class, open).setup();
        c.get().findViewById(R.id.ivAddm).performClick();
        Intent started = shadowOf(c.get()).peekNextStartedActivityForResult().intent;
        assertEquals(0, started.getIntExtra("mode", -1));
        ArrayList<Integer> raw = new ArrayList<>();
        raw.add((int) aliceId - 1000);
        raw.add((int) bobId - 1000);
        shadowOf(c.get()).receiveResult(started, Activity.RESULT_OK,
                new Intent().putIntegerArrayListExtra("rawIds", raw).putIntegerArrayListExtra("ids", raw));
        String members = "mimetype='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND data1=" + gid;
        for (int i = 0; i < 100 && count(ContactsContract.Data.CONTENT_URI, members) < 2; i++) SystemClock.sleep(20);
        idle();
        assertEquals(2, count(ContactsContract.Data.CONTENT_URI, members));
        assertTrue(ContactGroup.renameGroup(ctx, gid, "Core team"));
        assertEquals("Core team", ContactGroup.listGroups(ctx).get(0).title);
        assertTrue(ContactGroup.deleteGroup(ctx, gid));
        assertEquals(0, count(ContactsContract.Data.CONTENT_URI, members));
        assertEquals(0, ContactGroup.listGroups(ctx).size());
    }

    // J7: the picker in single-pick mode returns the tapped contact
    @Test
    public void pickerReturnsPickedContact() {
        Intent pick = new Intent().setClass(ctx, SelectPhonesActivity.class).putExtra("mode", 3);
        SelectPhonesActivity picker = Robolectric.buildActivity(SelectPhonesActivity.class, pick).setup().visible().get();
        idle();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recycle_phones);
        list.measure(0, 0);
        list.layout(0, 0, 360, 1200);
        View alice = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tvTitle);
            if (title != null && title.getText().toString().contains("Alice")) alice = list.getChildAt(i).findViewById(R.id.rlItem);
        }
        assertNotNull(alice);
        alice.performClick();
        idle();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Alice Smith", result.getStringExtra("name"));
        assertTrue(result.getStringExtra("number").replace(" ", "").contains("13800138000"));
    }

    // J9: export all contacts to .vcf, then restore .vcf, .csv and .xml files into an empty book
    @Test
    public void backupAndRestoreFiles() throws Exception {
        File dir = ctx.getFilesDir();
        File vcf = new File(dir, "backup.vcf");
        ContactsSyncManager sync = new ContactsSyncManager(null);
        assertEquals(3, sync.exportToFile(ctx, "", vcf.getPath()));
        // a restore skips contacts that are already there
        assertEquals(0, sync.importFile(ctx, vcf.getPath()));
        for (long id : new long[] {1, 2, 3}) cr.delete(ContactsContract.RawContacts.CONTENT_URI, "_id=" + id, null);
        cr.delete(ContactsContract.Data.CONTENT_URI, null, null);
        assertEquals(3, sync.importFile(ctx, vcf.getPath()));
        assertNotNull(PhoneSpamLookup.findContactName(ctx, "13800138000"));

        File csv = new File(dir, "book.csv");
        try (FileOutputStream out = new FileOutputStream(csv)) {
            // an Outlook-style export: the first line longer than 100 characters is the header
            out.write(("First Name,Middle Name,Last Name,Company,Job Title,Mobile Phone,Business Phone,Home Phone,Business Fax,E-mail Address,Notes,Categories\n"
                    + "Frank,,Moore,Acme,Engineer,13500135000,,,,frank@example.com,imported,Golf\n").getBytes("UTF-8"));
        }
        assertEquals(1, sync.importFile(ctx, csv.getPath()));
        File xml = new File(dir, "book.xml");
        try (FileOutputStream out = new FileOutputStream(xml)) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Contacts>\n<Contact><Name>Gina</Name><Phone>13300133000</Phone></Contact>\n</Contacts>\n").getBytes("UTF-8"));
        }
        assertEquals(1, sync.importFile(ctx, xml.getPath()));
        assertEquals(5, count(ContactsContract.RawContacts.CONTENT_URI, null));
        assertEquals("Golf", ContactGroup.listGroups(ctx).get(0).title);
    }

    // J10: a number resolves to a contact, a white-listed name or nothing
    @Test
    public void callerIdFromContactsAndWhiteList() {
        assertEquals("张伟", PhoneSpamLookup.findContactName(ctx, "01088886666"));
        assertEquals("中国移动", WhiteLists.lookupName("10086"));
        assertNull(WhiteLists.lookupName("13999999999"));
        assertNull(PhoneSpamLookup.findContactName(ctx, "13999999999"));
        String card = PhoneSpamLookup.getCallerLabel(ctx, "13800138000");
        assertTrue(card, card.contains("\"name\":\"Alice Smith\""));
    }

    // J11: a spam verdict cached in dialer.db is answered without the network, an expired one is dropped
    @Test
    public void spamInfoFromCache() {
        DialerDatabase db = new DialerDatabase(ctx);
        db.open();
        db.addCache(4, "02155550000", "[SPAMCALL:2/35]promotion//Shop", null);
        db.close();
        final String[] got = new String[1];
        PhoneSpamLookup.lookupSpamInfo(ctx, "02155550000", -1, 4, new com.bratanex.util.Callback() {
            @Override public void onMessage(String msg) { got[0] = msg; }
            @Override public void onFailure(String err) { got[0] = "failed"; }
        });
        assertNotNull(got[0]);
        assertTrue(got[0], got[0].startsWith("Shop,,") && got[0].contains("35"));
        assertTrue(PhoneSpamLookup.isSpamInfoFresh("[SPAMCALL:2/35]x", 2 * 86400000L));
        assertTrue(!PhoneSpamLookup.isSpamInfoFresh("[SPAMCALL:2/35]x", 4 * 86400000L));
    }
}
