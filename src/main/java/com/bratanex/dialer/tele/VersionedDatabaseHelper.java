package com.bratanex.dialer.tele;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

/**
 * Opens one database lazily, creates or upgrades its schema to the given version, and caches the
 * writable handle. Access to the cached handle is synchronized on the helper.
 */
public abstract class VersionedDatabaseHelper {
    private final String directory;
    private final String fileName;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final int version;
    private SQLiteDatabase database = null;
    private boolean initializing = false;
    private final Context context;

    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until
     * {@link #getWritableDatabase} is called.
     *
     * @param context to use to open or create the database
     * @param dirName directory of the database file, or null for a path relative to the root
     * @param dbName name of the database file, or null for an in-memory database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database is older,
     *     {@link #onUpgrade} will be used to upgrade the database
     */
    public VersionedDatabaseHelper(Context context, String dirName, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
        // SQLite reports version 0 for a database that has never been set up. That value is
        // therefore reserved for "not created yet" and triggers onCreate.
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);

        this.context = context;
        directory = dirName;
        fileName = dbName;
        cursorFactory = factory;
        this.version = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;  // The database is already open for business.
        }

        // The flag is set while onCreate, onUpgrade and onOpen run, so a callback that asks for
        // the database again fails here instead of recursing.
        if (initializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;

        try {
            initializing = true;

            if (fileName == null) {
                db = SQLiteDatabase.create(cursorFactory);
            } else {
                db = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(directory, fileName).getPath(), cursorFactory);
            }

            int version = db.getVersion();

            // Any mismatch that is not 0 goes to onUpgrade, including a stored version higher than
            // this.version. The schema change and the new version number share one transaction: if
            // a callback throws, the version stays unchanged and the step runs again on the next
            // open.
            if (version != this.version) {
                db.beginTransaction();

                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, this.version);
                    }

                    db.setVersion(this.version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // onOpen only ever sees a database whose schema and version are current.
            onOpen(db);
            success = true;

            return db;
        } finally {
            initializing = false;

            // Only a fully initialized handle replaces the cached one, and errors from closing the
            // old handle are ignored. On failure the new handle is closed instead.
            if (success) {
                if (this.database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                    }
                }

                this.database = db;
            } else {
                if (db != null) {
                    db.close();
                }
            }
        }
    }
    
    /**
     * With dirName null the path becomes "/" + dbName. A missing file is created empty; if that
     * fails, the error is only printed and the File is still returned.
     */
    public File getDatabaseFile(String dirName, String dbName) {
        String homeDir = dirName == null ? "" : dirName;
        File f = new File(homeDir + "/" + dbName);
        
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return f;
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Called when the database has been opened, after the schema has been
     * created or upgraded as necessary.
     *
     * @param db The database.
     */
    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * Close any open database object.
     */
    public synchronized void close() {
        // Refused while getWritableDatabase is running, because the handle being built would be
        // cached after this close.
        if (initializing) throw new IllegalStateException("Closed during initialization");

        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }
}
