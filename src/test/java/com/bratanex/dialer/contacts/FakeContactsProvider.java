package com.bratanex.dialer.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the system contacts provider (Robolectric has none): raw contacts, data rows
 * and groups in an in-memory SQLite database. Each raw contact is its own aggregate contact, whose id
 * is the raw id + 1000, so raw and aggregate ids never coincide. Threads started while ON_DEVICE is
 * set (the desk device's servers, when the device and a phone share one test) see a second,
 * separate book: the device's own contacts.
 */
public class FakeContactsProvider extends ContentProvider {
    /** set on the thread that starts the desk device's service; its threads inherit it */
    public static final InheritableThreadLocal<Boolean> ON_DEVICE = new InheritableThreadLocal<>();
    private SQLiteDatabase phoneDb;
    private SQLiteDatabase deviceDb;

    public static FakeContactsProvider install() {
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** A local contact with a name and a mobile number; returns its contact id. */
    public static long addContact(ContentResolver cr, String name, String number) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "local");
        long id = Long.parseLong(cr.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        v.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        return id + 1000;
    }

    @Override
    public boolean onCreate() {
        phoneDb = createBook();
        return true;
    }

    private synchronized SQLiteDatabase book() {
        if (!Boolean.TRUE.equals(ON_DEVICE.get())) return phoneDb;
        if (deviceDb == null) deviceDb = createBook();
        return deviceDb;
    }

    private static SQLiteDatabase createBook() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT,"
                + " deleted INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, custom_ringtone TEXT)");
        StringBuilder cols = new StringBuilder();
        for (int i = 1; i <= 15; i++) cols.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0" + cols + ")");
        db.execSQL("CREATE TABLE groups(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, deleted INTEGER DEFAULT 0,"
                + " account_type TEXT, account_name TEXT, group_visible INTEGER DEFAULT 1, notes TEXT, system_id TEXT)");
        String name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/name' LIMIT 1)";
        String photo = "(SELECT p._id FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = 'vnd.android.cursor.item/photo' LIMIT 1)";
        db.execSQL("CREATE VIEW v_raw AS SELECT r.*, " + name + " AS display_name, " + name + " AS display_name_alt,"
                + name + " AS sort_key FROM raw_contacts r");
        db.execSQL("CREATE VIEW v_contacts AS SELECT r.contact_id AS _id, " + name + " AS display_name, r.starred AS starred,"
                + " r.custom_ringtone AS custom_ringtone, " + photo + " AS photo_id, r._id AS name_raw_contact_id,"
                + " (SELECT COUNT(*) FROM data h WHERE h.raw_contact_id = r._id AND h.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number,"
                + " r._id AS lookup, 0 AS times_contacted FROM raw_contacts r WHERE r.deleted = 0");
        db.execSQL("CREATE VIEW v_data AS SELECT d.*, r.contact_id AS contact_id, " + name + " AS display_name, " + name + " AS display_name_alt, " + name + " AS sort_key,"
                + " r.account_type AS account_type, r.account_name AS account_name, r.starred AS starred,"
                + " r.custom_ringtone AS custom_ringtone, " + photo + " AS photo_id, r._id AS lookup,"
                + " (SELECT COUNT(*) FROM data h WHERE h.raw_contact_id = r._id AND h.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
        return db;
    }

    private static String table(Uri uri, boolean write) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        switch (first) {
            case "raw_contacts": return write ? "raw_contacts" : "v_raw";
            case "data": return write ? "data" : "v_data";
            case "groups": return "groups";
            case "contacts": return write ? "raw_contacts" : "v_contacts";
            default: throw new IllegalArgumentException("unsupported " + uri);
        }
    }

    private static String where(Uri uri, String selection, String[] idColumn) {
        List<String> seg = uri.getPathSegments();
        String extra = null;
        if (seg.size() == 2 && seg.get(0).equals("data") && seg.get(1).equals("phones")) {
            extra = "mimetype = 'vnd.android.cursor.item/phone_v2'";
        } else if (seg.size() == 2 && seg.get(1).matches("\\d+")) {
            extra = idColumn[0] + " = " + seg.get(1);
        } else if (seg.size() > 2) {
            return "0";   // photo sub-paths and other unsupported paths match nothing
        }
        if (extra == null) return selection;
        return selection == null || selection.isEmpty() ? extra : "(" + selection + ") AND " + extra;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 3 && seg.get(0).equals("contacts") && seg.get(2).equals("photo")) {
            return book().query("v_data", projection, "contact_id = " + seg.get(1) + " AND mimetype = 'vnd.android.cursor.item/photo'", null, null, null, null);
        }
        return book().query(table(uri, false), projection, where(uri, selection, new String[] {"_id"}), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String t = table(uri, true);
        ContentValues v = new ContentValues(values);
        if (t.equals("data") && v.containsKey("data2") && v.get("data2") instanceof Integer) {
            v.put("data2", String.valueOf(v.get("data2")));
        }
        long id = book().insert(t, null, v);
        if (t.equals("raw_contacts")) {
            book().execSQL("UPDATE raw_contacts SET contact_id = _id + 1000 WHERE _id = " + id);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String w = where(uri, selection, new String[] {"_id"});
        if (uri.getPathSegments().get(0).equals("contacts")) {
            return book().update("raw_contacts", values, "contact_id IN (SELECT _id FROM v_contacts" + (w == null ? "" : " WHERE " + w) + ")", args);
        }
        return book().update(table(uri, true), values, w, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String t = table(uri, true);
        String w = where(uri, selection, new String[] {"_id"});
        if (t.equals("raw_contacts") || t.equals("groups")) {
            return book().delete(t, w, args);
        }
        // deleting data rows by contact id works through the raw contact
        if (w != null && w.contains("contact_id") && !w.contains("raw_contact_id")) {
            return book().delete(t, "_id IN (SELECT _id FROM v_data WHERE " + w + ")", args);
        }
        return book().delete(t, w, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
