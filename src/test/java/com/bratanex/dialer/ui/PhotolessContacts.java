package com.bratanex.dialer.ui;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bratanex.dialer.contacts.FakeContactsProvider;

import org.robolectric.Robolectric;

/** The contacts stand-in, answering photo look-ups (contacts/<id>/photo) with no photo. */
public class PhotolessContacts extends FakeContactsProvider {
    public static PhotolessContacts install() {
        return Robolectric.setupContentProvider(PhotolessContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPath() != null && uri.getPath().endsWith("/photo")) {
            return new MatrixCursor(projection != null ? projection : new String[]{ContactsContract.Contacts.Photo.PHOTO});
        }
        return super.query(uri, projection, selection, args, sortOrder);
    }
}
