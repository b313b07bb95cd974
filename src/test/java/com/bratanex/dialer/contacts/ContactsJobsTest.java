package com.bratanex.dialer.contacts;

import org.robolectric.util.ReflectionHelpers;
import com.bratanex.tele.TeleModes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.MobileSyncActivity;
import com.bratanex.tele.TeleService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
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
        return FakeContactsProvider.addContact(cr, name, number);
    }

    private int count(Uri uri, String where) {
        Cursor c = cr.query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** A wait in real time for the app's worker threads: Robolectric's SystemClock.sleep only moves its own clock. */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            pause(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    // the contacts tab of the launcher lists the contacts A-Z and filters them by text, T9 and pinyin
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

    private static View shownRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tvTitle);
            if (title != null && title.getText().toString().equals(name)) return list.getChildAt(i).findViewById(R.id.rlItem);
        }
        return null;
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

    // the contacts list hands the checked contact ids to ProcessDialog, which deletes those contacts
    @Test
    public void multiSelectDeleteRemovesCheckedContacts() {
        Intent delete = new Intent().setClass(ctx, com.bratanex.extra.ProcessDialog.class)
                .putExtra("act", "delcontacts").putExtra("contact_ids", new long[] {aliceId, carlId});
        Robolectric.buildActivity(com.bratanex.extra.ProcessDialog.class, delete).setup();
        for (int i = 0; i < 100 && count(ContactsContract.RawContacts.CONTENT_URI, null) > 1; i++) idle();
        Cursor left = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"contact_id"}, null, null, null);
        assertTrue(left.moveToFirst());
        assertEquals(bobId, left.getLong(0));
        assertEquals(1, left.getCount());
        left.close();
    }

    // create a contact in ContactActivity, view it, then delete it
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

    // a contact shown as a QR code; the scanned code opens ContactActivity, which saves it as a new contact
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

    // a group made in GroupActivity gets members through the picker, loses one, is renamed and deleted
    @Test
    public void groupCreateMembersRenameDelete() {
        GroupActivity groups = Robolectric.buildActivity(GroupActivity.class, new Intent().setClass(ctx, GroupActivity.class)).setup().get();
        groups.findViewById(R.id.fab).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) pop.findViewById(R.id.etEdit)).setText("Team");
        pop.findViewById(R.id.btn_pos).performClick();
        assertEquals("Team", ContactGroup.listGroups(ctx).get(0).title);
        long gid = ContactGroup.listGroups(ctx).get(0).id;

        Intent open = new Intent().setClass(ctx, GroupContactsActivity.class).putExtra("group_id", gid).putExtra("group_name", "Team");
        GroupContactsActivity members = Robolectric.buildActivity(GroupContactsActivity.class, open).setup().visible().get();
        members.findViewById(R.id.ivAddm).performClick();
        Intent started = shadowOf(members).peekNextStartedActivityForResult().intent;
        assertEquals(0, started.getIntExtra("mode", -1));
        ArrayList<Integer> raw = new ArrayList<>();
        raw.add((int) aliceId - 1000);
        raw.add((int) bobId - 1000);
        shadowOf(members).receiveResult(started, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("rawIds", raw));
        String inGroup = "mimetype='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND data1=" + gid;
        RecyclerView list = (RecyclerView) members.findViewById(R.id.recycle_contacts);
        for (int i = 0; i < 100 && shownNames(list).size() < 2; i++) idle();   // reloaded once the worker's inserts are done
        assertEquals(java.util.Arrays.asList("Alice Smith", "张伟"), shownNames(list));

        members.findViewById(R.id.ivDelm).performClick();          // select mode
        shownRow(list, "Alice Smith").performClick();
        members.findViewById(R.id.ivDelm).performClick();          // remove the selected
        for (int i = 0; i < 100 && count(ContactsContract.Data.CONTENT_URI, inGroup) > 1; i++) pause(20);
        Cursor left = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {"contact_id"}, inGroup, null, null);
        assertTrue(left.moveToFirst());
        assertEquals(bobId, left.getLong(0));
        assertEquals(1, left.getCount());
        left.close();

        assertTrue(ContactGroup.renameGroup(ctx, gid, "Core team"));
        assertEquals("Core team", ContactGroup.listGroups(ctx).get(0).title);
        assertTrue(ContactGroup.deleteGroup(ctx, gid));
        assertEquals(0, count(ContactsContract.Data.CONTENT_URI, inGroup));
        assertEquals(0, ContactGroup.listGroups(ctx).size());
    }

    // the picker in single-pick mode returns the tapped contact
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

    // export all contacts to .vcf, then restore .vcf, .csv and .xml files into an empty book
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

    // a number resolves to a contact, a white-listed name or nothing
    @Test
    public void callerIdFromContactsAndWhiteList() {
        assertEquals("张伟", PhoneSpamLookup.findContactName(ctx, "01088886666"));
        assertEquals("中国移动", WhiteLists.lookupName("10086"));
        assertNull(WhiteLists.lookupName("13999999999"));
        assertNull(PhoneSpamLookup.findContactName(ctx, "13999999999"));
        String card = PhoneSpamLookup.getCallerLabel(ctx, "13800138000");
        assertTrue(card, card.contains("\"name\":\"Alice Smith\""));
        // the caller's avatar: a contact's own photo, else the avatar service's picture of the number
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + aliceId, ContactLookup.resolveContactUri(ctx, "Alice Smith", "13800138000").toString());
        assertEquals("http://images.example/img/13999999999.png", ContactLookup.resolveContactUri(ctx, null, "13999999999").toString());
    }

    // a spam verdict cached in dialer.db is answered without the network, an expired one is dropped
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

    // a contact opened from the contacts tab is called on the SIM, texted and e-mailed
    @Test
    @Config(shadows = com.bratanex.dialer.ui.WallpaperShadow.class)
    public void viewedContactCalledTextedAndMailed() throws Exception {
        ContentValues mail = new ContentValues();
        mail.put(ContactsContract.Data.RAW_CONTACT_ID, aliceId - 1000);
        mail.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        mail.put(ContactsContract.CommonDataKinds.Email.ADDRESS, "alice@example.com");
        mail.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        cr.insert(ContactsContract.Data.CONTENT_URI, mail);
        android.content.ComponentName dialer = simPhone();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, com.bratanex.dialer.ui.DialtactsActivity.class);
        com.bratanex.dialer.ui.DialtactsActivity home = Robolectric.buildActivity(com.bratanex.dialer.ui.DialtactsActivity.class, main).setup().visible().get();
        home.onWindowFocusChanged(true);
        idle();
        home.switchToPage(1);
        idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycle_contacts);
        shownNames(list);
        shownRow(list, "Alice Smith").performClick();
        idle();
        Intent view = next(home, ContactActivity.class.getName());
        assertEquals("view", view.getStringExtra("action"));
        assertEquals(aliceId, view.getLongExtra("contact_id", -1));
        ContactActivity card = Robolectric.buildActivity(ContactActivity.class, view).setup().visible().get();
        idle();

        View phoneRow = (View) card.findViewById(R.id.ivMsgr).getParent().getParent().getParent();
        phoneRow.performClick();
        idle();
        Intent call = next(card, Intent.ACTION_CALL);
        assertNotNull(call);
        assertEquals("tel:13800138000", call.getDataString());
        assertEquals(dialer.getClassName(), ctx.getPackageManager().resolveActivity(call, 0).activityInfo.name);

        card.findViewById(R.id.ivMsgr).performClick();
        assertEquals("smsto:13800138000", next(card, Intent.ACTION_SENDTO).getDataString());
        View mailRow = rowShowing(card.getWindow().getDecorView(), "alice@example.com");
        mailRow.performClick();
        assertEquals("mailto:alice@example.com", next(card, Intent.ACTION_SENDTO).getDataString());
    }

    /** The contact row (three levels above its text) whose data text is the given one. */
    private static View rowShowing(View root, String text) {
        if (root instanceof TextView && root.getId() == R.id.tvData && text.equals(((TextView) root).getText().toString())) {
            return (View) root.getParent().getParent().getParent();
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = rowShowing(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next activity a started with this action or class, skipping others. */
    private static Intent next(Activity a, String actionOrClass) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && !actionOrClass.equals(i.getAction())
                && !(i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())));
        return i;
    }

    /** A phone with one SIM, the system dialer for tel: and the app's telephony service bound. */
    private android.content.ComponentName simPhone() throws Exception {
        android.app.Application app = (android.app.Application) ctx;
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("89860012345678901234");
        ReflectionHelpers.setStaticField(com.bratanex.tele.sim.SimHelper.class, "initialized", false);
        com.bratanex.tele.sim.SimHelper.init(app);
        android.content.ComponentName dialer = new android.content.ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        android.content.IntentFilter call = new android.content.IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);
        ReflectionHelpers.setStaticField(com.bratanex.dialer.DialHelper.class, "instance", null);
        TeleService tele = Robolectric.buildService(TeleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, TeleService.class),
                tele.onBind(new Intent("com.bratanex.tele.TeleService")));
        return dialer;
    }

    // the picker in the modes its callers use: 0 group members (raw ids; present members left out),
    // 1 meeting members (numbers already in the meeting left out), 2 a contact to add a number to
    @Test
    public void pickerModesOfItsCallers() {
        Intent pick = new Intent().setClass(ctx, SelectPhonesActivity.class).putExtra("mode", 0)
                .putIntegerArrayListExtra("excludes", new ArrayList<>(Arrays.asList((int) bobId)));
        SelectPhonesActivity picker = Robolectric.buildActivity(SelectPhonesActivity.class, pick).setup().visible().get();
        idle();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recycle_phones);
        assertEquals(Arrays.asList("Alice Smith", "Carl Jones"), pickerNames(list));
        pickerRow(list, "Alice Smith").performClick();
        pickerRow(list, "Carl Jones").performClick();
        picker.findViewById(R.id.tvDone).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Arrays.asList((int) aliceId - 1000, (int) carlId - 1000), result.getIntegerArrayListExtra("rawIds"));
        assertEquals(Arrays.asList((int) aliceId, (int) carlId), result.getIntegerArrayListExtra("ids"));

        pick = new Intent().setClass(ctx, SelectPhonesActivity.class).putExtra("mode", 1)
                .putStringArrayListExtra("excludeNos", new ArrayList<>(Arrays.asList("13700137000")));
        picker = Robolectric.buildActivity(SelectPhonesActivity.class, pick).setup().visible().get();
        idle();
        list = (RecyclerView) picker.findViewById(R.id.recycle_phones);
        assertEquals(Arrays.asList("Alice Smith", "张伟"), pickerNames(list));
        pickerRow(list, "张伟").performClick();
        picker.findViewById(R.id.tvDone).performClick();
        ArrayList<String> phones = shadowOf(picker).getResultIntent().getStringArrayListExtra("phones");
        assertEquals(1, phones.size());
        assertEquals("张伟,01088886666", phones.get(0).replace(" ", ""));

        picker = Robolectric.buildActivity(SelectPhonesActivity.class, new Intent().setClass(ctx, SelectPhonesActivity.class).putExtra("mode", 2)).setup().visible().get();
        idle();
        pickerRow((RecyclerView) picker.findViewById(R.id.recycle_phones), "Carl Jones").performClick();
        idle();
        assertTrue(picker.isFinishing());
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + carlId, shadowOf(picker).getResultIntent().getDataString());
    }

    private static java.util.List<String> pickerNames(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 2000);
        java.util.List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tvTitle);
            View item = list.getChildAt(i).findViewById(R.id.rlItem);
            if (title != null && item != null && item.getVisibility() == View.VISIBLE && title.getText().length() > 1) names.add(title.getText().toString());
        }
        return names;
    }

    private static View pickerRow(RecyclerView list, String name) {
        pickerNames(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tvTitle);
            if (title != null && name.equals(title.getText().toString())) return list.getChildAt(i).findViewById(R.id.rlItem);
        }
        throw new AssertionError("no row " + name);
    }

    // the phone sends its contacts to its paired desk device over TCP; the device, once its user confirms, adds those its own book lacks
    @Test
    public void contactsSentToPairedDeskDevice() throws Exception {
        com.bratanex.desk.DeskDevice desk = com.bratanex.desk.DeskDevice.start(java.nio.file.Files.createTempDirectory("desk").toFile());
        ServiceController<TeleService> device = null;
        Activity launcher;
        try {
            // the desk device: its service with the LAN server, and its own book, which has 张伟 already
            TeleModes.forget();
            FakeContactsProvider.ON_DEVICE.set(true);
            try {
                device = Robolectric.buildService(TeleService.class).create();
                assertTrue(TeleConfig.isTeleAvailable());
                addContact("张伟", "01088886666");
                // and its launcher, whose DialHelper binds that service
                ReflectionHelpers.setStaticField(com.bratanex.dialer.DialHelper.class, "instance", null);
                shadowOf((android.app.Application) ctx).setComponentNameAndServiceForBindService(new android.content.ComponentName(ctx, TeleService.class),
                        device.get().onBind(new Intent("com.bratanex.tele.TeleService")));
                launcher = Robolectric.buildActivity(com.bratanex.dialer.ui.DialtactsActivity.class,
                        new Intent(Intent.ACTION_MAIN).setClass(ctx, com.bratanex.dialer.ui.DialtactsActivity.class)).setup().visible().get();
                idle();
            } finally {
                FakeContactsProvider.ON_DEVICE.remove();
            }
            // this process is now the phone, bound to the device, which it reaches on loopback
            System.clearProperty("tele.dev.dir");
            TeleModes.forget();
            assertFalse(TeleConfig.isTeleAvailable());
            ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_MULTI_PROCESS).edit()
                    .putString("devId", "IR2DEVICE0123456789").putString("devIp", "localhost").commit();
            Intent open = new Intent().setClass(ctx, ContactsSyncActivity.class).putExtra("isBund", true).putExtra("pstnActive", true);
            ContactsSyncActivity sync = Robolectric.buildActivity(ContactsSyncActivity.class, open).setup().get();
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) sync.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
            dhcp.ipAddress = 0x0100007f;
            shadowOf(wifi).setDhcpInfo(dhcp);
            sync.findViewById(R.id.rlSends).performClick();
            Intent send = next(sync, MobileSyncActivity.class.getName());
            assertEquals("send", send.getStringExtra("act"));
            assertEquals("localhost", send.getStringExtra("svr"));
            MobileSyncActivity sending = Robolectric.buildActivity(MobileSyncActivity.class, send).setup().get();
            String done = sending.getString(R.string.str_sending_done).replace("#1", "3");
            TextView status = (TextView) sending.findViewById(R.id.tvGoing);
            for (int i = 0; i < 200 && !done.equals(status.getText().toString()); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(done, status.getText().toString());

            // the device's launcher asks "received 2 of 3 (张伟 it has), save?" and has saved nothing yet
            String query = launcher.getString(R.string.str_sync_contacts_query).replace("#1", "2").replace("#2", "3");
            android.app.AlertDialog ask = null;
            for (int i = 0; i < 100 && (ask == null || !query.equals(String.valueOf(shadowOf(ask).getMessage()))); i++) {
                idle();
                if (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog) ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            }
            assertEquals(query, String.valueOf(shadowOf(ask).getMessage()));
            FakeContactsProvider.ON_DEVICE.set(true);
            try {
                assertEquals(1, count(ContactsContract.RawContacts.CONTENT_URI, null));
                ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                Intent recvIntent = next(launcher, MobileSyncActivity.class.getName());
                assertEquals("recv", recvIntent.getStringExtra("act"));
                MobileSyncActivity recv = Robolectric.buildActivity(MobileSyncActivity.class, recvIntent).setup().get();
                String saved = recv.getString(R.string.str_sending_done).replace("#1", "2");
                status = (TextView) recv.findViewById(R.id.tvGoing);
                for (int i = 0; i < 200 && !saved.equals(status.getText().toString()); i++) {
                    Thread.sleep(50);
                    idle();
                }
                assertEquals(saved, status.getText().toString());
                assertEquals(3, count(ContactsContract.RawContacts.CONTENT_URI, null));
                assertEquals(1, count(ContactsContract.Data.CONTENT_URI, "data1='张伟'"));
                assertEquals(1, count(ContactsContract.Data.CONTENT_URI, "data1='Alice Smith'"));
                assertEquals(1, count(ContactsContract.Data.CONTENT_URI, "mimetype='" + Phone.CONTENT_ITEM_TYPE + "' AND data1 LIKE '%13700137000%'"));
            } finally {
                FakeContactsProvider.ON_DEVICE.remove();
            }
            assertEquals(3, count(ContactsContract.RawContacts.CONTENT_URI, null));
        } finally {
            if (device != null) device.destroy();
            desk.stop();
            System.clearProperty("tele.dev.dir");
            System.clearProperty("tele.relay.host");
            TeleModes.forget();
        }
    }
}
