/*
 * Gives read access to a prebuilt SQLite table of dialing prefixes, with country and city names in
 * several languages, and to a second table holding a name per number. The constructor seeds the
 * database file in the setup directory from the bundled locale.db asset and then builds the
 * helper. open2 opens the connection, queryExact and queryPrefix read the locale table, and close
 * releases the connection. Both query methods return null until open2 has succeeded, so callers
 * open first and close each cursor and the database after reading.
 */
package com.bratanex.dialer.tele;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.util.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocaleDb {
	/**
	 * Null until open2 succeeds; both query methods test it before touching the database.
	 */
	private SQLiteDatabase database;
	private LocaleDbHelper helper;
    private final Context context;

    private static class LocaleDbHelper extends VersionedDatabaseHelper {
        
    	LocaleDbHelper(Context context) {
            // Points at the same directory and file name the constructor copies the asset to, so
            // the helper opens the seeded file.
            super(context, SetupOptions.getDirectory(1), "locale.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// The column order here fixes the cursor indexes other code reads: 0 tel, 2 guo_en, 3
        	// guo_cn, 8 city_en, 9 city_cn.
        	String createTable_h = 
        		"CREATE TABLE IF NOT EXISTS locale (" +
        		"tel TEXT PRIMARY KEY," +
        		"gj CHAR(2) NOT NULL," +
        		"guo_en TEXT, guo_cn TEXT NOT NULL, guo_fr TEXT, guo_ru TEXT, guo_ar TEXT, guo_es TEXT," +
        		"city_en TEXT, city_cn TEXT, city_fr TEXT, city_ru TEXT, city_ar TEXT, city_es TEXT," +
        		"wtime TIMESTAMP," +
        		"note TEXT);";

        	String createTable_l = 
        		"CREATE TABLE IF NOT EXISTS wlists (" +
        		"tel TEXT primary key," +
        		"name_cn TEXT," +
        		"name_en TEXT," +        		
        		"wtime TIMESTAMP," +
        		"note TEXT);";
        	
            LogUtil.logInfo("BrataNex.LocaleDB", "LocaleDB.onCreate() ..");
            db.execSQL(createTable_h);
            db.execSQL(createTable_l);          
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.logWarn("BrataNex.LocaleDB", "Upgrading DB from ver "
                        + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Both tables are dropped before being recreated empty, so every row, including rows
            // that came from the asset, is lost.
            db.execSQL("DROP TABLE IF EXISTS locale");
            db.execSQL("DROP TABLE IF EXISTS wlists");
            onCreate(db);
        }
    }

    public LocaleDb(Context ctx) {
        context = ctx;
        // With no directory no copy is tried, but the helper is still built.
        String dir = SetupOptions.getDirectory(1);
        // The asset is copied only when no file exists yet, so an existing file is never replaced.
        // A failed copy is logged and the partial file is removed.
        if(dir != null) {
	        String dbFile = dir + "/locale.db";
	        File f = new File(dbFile);
	        if(!f.exists()) {
	        	InputStream inf = null;
	        	OutputStream outf = null;
	        	try {			 
	        		inf = ctx.getAssets().open("locale.db");
	    			outf = new FileOutputStream(dbFile);
	     
	    			// transfer file bytes
	    			int length;
	    			byte[] buffer = new byte[1024];
	    			// read returns -1 at the end of the asset, and the loop also stops on a
	    			// zero-length read.
	    			while ((length = inf.read(buffer)) > 0) {
	    				outf.write(buffer, 0, length);
	    			}

	    			inf.close();
	    			outf.flush();
	    			outf.close();
	    			LogUtil.logInfo("BrataNex.LocaleDB", "Locale.db created.");
	    		} catch(Exception e) {
	            	LogUtil.logException("BrataNex.LocaleDB", e);
	            	closeQuietly(inf);
	            	closeQuietly(outf);
	            	// Removing the partial file lets the next construction retry the copy instead
	            	// of opening a truncated database.
	            	f.delete();
	    		}
	        }
        }
        helper = new LocaleDbHelper(context);  
    }


    /**
     * 根据电话号码查询
     * @param tel 电话号码 
     * @return Cursor
     */
    public Cursor queryExact(String tel) {
    	// Returns null when open2 was never called or failed.
    	if (database == null) {
            return null;
        } 
    	
        Cursor cursor = null;
        try {
		    // A null tel returns every row of the table.
		    if(tel == null) {
		    	cursor = database.query("locale", null, null, null, null, null, null);
		    } else {
		    	cursor = database.query("locale", null, "tel=?", new String[] { tel }, null, null, null);
		    }
        } catch(SQLiteException e) {
            LogUtil.logException("BrataNex.LocaleDB", e);
        }
		return cursor;
	}
    
    /**
     * Returns this for chaining, or null on any failure; after a failure the database field stays
     * unset, so later queries return null.
     */
    public LocaleDb open2() {
		try {
			database = helper.getWritableDatabase();
			return this;
		} catch(SQLiteException e) {
            LogUtil.logException("BrataNex.LocaleDB", e);
		} catch(Exception e) {
            LogUtil.logException("BrataNex.LocaleDB", e);
		}
		return null;
	}

    /**
     * 根据电话号码查询
     * @param tel 电话号码前缀
     * @return Cursor
     */
    public Cursor queryPrefix(String tel) {
    	if (database == null) {
            return null;
        } 
    	
        Cursor cursor = null;
        try {
		    if(tel == null) {
		    	cursor = database.query("locale", null, null, null, null, null, null);
		    } else {
		    	// The appended '%' matches every row whose tel begins with the given digits, e.g.
		    	// "0086" matches "0086" and "008621".
		    	cursor = database.query("locale", null, "tel LIKE ?", new String[] { tel + "%" }, null, null, null);
		    }
        } catch(SQLiteException e) {
            LogUtil.logException("BrataNex.LocaleDB", e);
        }
		return cursor;
	}
    
	/**
	 * Closes the helper's connection; the database field keeps its reference.
	 */
	public void close() {
		helper.close();
	}

	/**
	 * Ignores null and logs a failed close, so in the copy error path one failed close does not
	 * stop the other close or the delete.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			LogUtil.logException("BrataNex.LocaleDB", e);
		}
	}
	   
}
