package com.bratanex.dialer.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

/** Test stand-in for the system call log provider (Robolectric has none): one calls table in memory. */
public class FakeCallLogProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static FakeCallLogProvider install() {
        return Robolectric.setupContentProvider(FakeCallLogProvider.class, CallLog.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER,"
                + " type INTEGER, new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0, name TEXT, numbertype INTEGER, numberlabel TEXT,"
                + " phone_account_address TEXT, geocoded_location TEXT, countryiso TEXT, normalized_number TEXT,"
                + " subscription_id INTEGER DEFAULT -1, messageid INTEGER)");
        return true;
    }

    /** Adds one call and returns its row id. */
    public long addCall(String number, int type, long date, int duration) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("type", type);
        v.put("date", date);
        v.put("duration", duration);
        return db.insert("calls", null, v);
    }

    public int count(String where) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM calls" + (where == null ? "" : " WHERE " + where), null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String sql = order;
        String lim = null;
        if (sql != null) {
            int k = sql.toUpperCase().indexOf(" LIMIT ");
            if (k > 0) {
                lim = sql.substring(k + 7).trim();
                sql = sql.substring(0, k);
            }
        }
        Cursor c = db.query("calls", projection, selection != null && selection.length() > 0 ? selection : null, args, null, null, sql, lim);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("calls", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update("calls", values, selection, args);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete("calls", selection, args);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/calls";
    }
}
