/*
 * Wraps a local SQLite database with three tables: a typed cache of id/info entries with optional
 * blobs, customer records searchable by number or name key, and stored SMS keyed by their date.
 * open() must succeed first, because the query and update methods check the db field and otherwise
 * return -1, false or null without touching storage. Each SQLiteException they catch is logged and
 * turned into that same failure value. The nested helper builds the schema and migrates older
 * versions, and one migration step rebuilds the customers table and discards its rows.
 */
package com.bratanex.dialer.tele;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

public class DialerDatabase {

	/**
	 * Null until open() succeeds. Every read and write goes through it.
	 */
	private SQLiteDatabase db;
    /**
     * Creates and upgrades the schema; close() shuts the database through it.
     */
    private DialerDbHelper helper;
    
	public final static String TBL_CACHE = "cache";
	public final static String TBL_SMS   = "sms";
	public final static String TBL_CUSTOMERS = "customers";

	public final static String COL_ID   = "id";
	public final static String COL_NUM  = "number";
	public final static String COL_TYPE = "type";
	public final static String COL_NAME = "name";
	public final static String COL_ORG  = "org";
	public final static String COL_ADDR = "addr";
	public final static String COL_POST = "post";
	public final static String COL_EMAIL = "email";
	public final static String COL_IDNUMBER = "id_number";
	public final static String COL_BIRTHDAY = "birthday";
	public final static String COL_AMOUNT = "amount";
	public final static String COL_POINT  = "point";
	public final static String COL_DISCOUNT  = "discount";
	public final static String COL_STATE  = "state";
	public final static String COL_ON_ACCOUNT = "on_account";
	public final static String COL_CREATE_STORE = "create_store";
	public final static String COL_CREATES = "creates";
	public final static String COL_EXPIRES = "expires";
	public final static String COL_INFO = "info";
	public final static String COL_WTIM = "wtim";		
	public final static String COL_PHONE_KEY = "pyall";
	public final static String COL_NAME_KEY  = "pykey";

	/**
	 * The columns from here to COL_SUBID belong to the sms table, where COL_TIME is the primary
	 * key.
	 */
	public final static String COL_TIME = "date";
	public final static String COL_THREAD = "thread_id";
	public final static String COL_ADDR_SMS = "address";
	public final static String COL_BODY  = "body";
	public final static String COL_PEER = "peer";
	public final static String COL_STATUS = "status";
	public final static String COL_READ  = "read";
	public final static String COL_SUBID = "subid";
	
	/**
	 * Blob column shared by the cache and customers tables. Because it is private, callers can
	 * write binary payloads only through addCache, updateCache and addCustomer.
	 */
	private final static String COL_DATA = "data";		
	
    public DialerDatabase(Context context) {
        helper = new DialerDbHelper(context);
    }

    // with inclusive set, prefix is taken as a complete where clause
    public int countCustomers(String prefix, boolean inclusive) {
    	// -1 separates an unopened database or a failed query from a real count of 0.
    	int count = -1;
        Cursor qry;
        String[] args = null;
    	if (db != null) {
    		try {
    			// Without inclusive, a numeric prefix matches numbers that end in it ("123" gives
    			// LIKE '%123'). Any other text matches name keys that start with its upper-case
    			// form ("ab" gives LIKE 'AB%'). An empty prefix counts every row.
    			if (prefix != null && prefix.length() != 0) {
    				if (!inclusive) {
   						if (StringUtil.isNumeric(prefix)) {
   							args = new String[] { "%" + prefix };
   							prefix = COL_NUM + " LIKE ?";
   						} else {
   							args = new String[] { prefix.toUpperCase() + "%" };
   							prefix = COL_NAME_KEY + " LIKE ?";
   						}
    				}
    			} else {
					prefix = null;
    			}
    			String query = "select count(*) from " + TBL_CUSTOMERS;
    			if (prefix != null) query += " where " + prefix;
                qry = db.rawQuery(query, args);
                // count(*) always yields exactly one row, so reading column 0 of the first row
                // needs no emptiness check.
                qry.moveToFirst();
                count = qry.getInt(0);
                qry.close();
    		} catch (SQLiteException e) {
    			LogUtil.logException("BrataNex.DialerDB", e);
    		}
    	}
    	return count;
    }
    
	/**
	 * id and info go into NOT NULL columns, so a null for either makes insert return -1. wtim is
	 * stamped with the current time so that queryCache can list entries newest first.
	 */
	public long addCache(int type, String id, String info, byte[] data) {
		long rowId = -1;
		if (db != null) {
			try	{
				ContentValues cv = new ContentValues();
				cv.put(COL_TYPE, type);
				cv.put(COL_WTIM, System.currentTimeMillis());
				cv.put(COL_ID, id);
				cv.put(COL_INFO, info);
				if (data != null) cv.put(COL_DATA, data);
				rowId = db.insert(TBL_CACHE, null, cv);
			} catch (SQLiteException e) {
				LogUtil.logErrorThrowable("BrataNex.DialerDB", "addCache error! " + id + ", " + info, e);
			}
		}
		return rowId;
	}
	
	public long saveSms(long threadId, long date,
		                String peer, String address, String body,
		                int type, int status, int read, int subId) {
		long rowId = -1;
		if (db != null) {
			try	{
				ContentValues cv = new ContentValues();
				// A thread id of 0 or less is left out, so the column default of -1 applies. In
				// the same way, a date of 0 or less is replaced by the current time.
				if (threadId > 0) cv.put(COL_THREAD, threadId);
				cv.put(COL_TYPE, type);
				cv.put(COL_PEER, peer);
				cv.put(COL_ADDR_SMS, address);
				cv.put(COL_BODY, body);
				// date is the table's primary key, so a second message with the same date fails
				// and the method returns -1.
				cv.put(COL_TIME, date > 0 ? date : System.currentTimeMillis());
				cv.put(COL_READ, read);
				cv.put(COL_STATUS, status);
				cv.put(COL_SUBID, subId);
				rowId = db.insert(TBL_SMS, null, cv);
			} catch (SQLiteException e) {
				LogUtil.logErrorThrowable("BrataNex.DialerDB", "saveSms error! " + address + ", " + body, e);
			}
		}
		return rowId;
	}
	
	/**
	 * Null optional strings are left out, so their columns stay NULL, while the int fields are
	 * always written and override column defaults such as discount 100. info must not be null
	 * because its column is NOT NULL. A duplicate id also makes insert return -1, since id is the
	 * primary key.
	 */
	public long addCustomer(String id, String number, String name, String type,
			                String namekey, String letters, String org, String addr, String post,
			                String email, String idNumber, String birthday,
			                int amount, int point, int discount, int state, int onAccount,
			                String createStore, String creates, String expires,
			                String info, byte[] data) {
		long rowId = -1;
		if (db != null) {
			try	{
				ContentValues cv = new ContentValues();
				cv.put(COL_ID, id);
				cv.put(COL_NUM, number);
				cv.put(COL_TYPE, type);
				if (name != null) {
					cv.put(COL_NAME, name);
				}
				if (namekey != null) cv.put(COL_NAME_KEY, namekey);
				if (org != null) cv.put(COL_ORG, org);
				if (addr != null) cv.put(COL_ADDR, addr);
				if (post != null) cv.put(COL_POST, post);
				if (email != null) cv.put(COL_EMAIL, email);
				if (idNumber != null) cv.put(COL_IDNUMBER, idNumber);
				if (birthday != null) cv.put(COL_BIRTHDAY, birthday);
				cv.put(COL_AMOUNT, amount);
				cv.put(COL_POINT, point);
				cv.put(COL_DISCOUNT, discount);
				cv.put(COL_STATE, state);
				cv.put(COL_ON_ACCOUNT, onAccount);
				if (createStore != null) cv.put(COL_CREATE_STORE, createStore);
				if (creates != null) cv.put(COL_CREATES, creates);
				if (expires != null) cv.put(COL_EXPIRES, expires);
				if (info != null) cv.put(COL_INFO, info);
				cv.put(COL_WTIM, System.currentTimeMillis());
				// letters is stored in COL_PHONE_KEY, while namekey goes into COL_NAME_KEY, the
				// column that the name searches match against.
				if (letters != null) cv.put(COL_PHONE_KEY, letters);
				if (data != null) cv.put(COL_DATA, data);
				
				rowId = db.insert(TBL_CUSTOMERS, null, cv);
			} catch (SQLiteException e) {
				LogUtil.logErrorThrowable("BrataNex.DialerDB", "addCustomer error! " + id + ", " + info, e);
			}
		}
		return rowId;
	}
	
	public Cursor queryCache(int type) {
		Cursor data;		
		if (db == null) {
			data = null;
		} else {
			try {
				String where;
				if (type == -1) {
					// -1 selects the types 1 to 5 and 9 together
					where = new StringBuffer().append('(').append(COL_TYPE)
					.append(">=1").append(" AND ").append(COL_TYPE)
					.append("<=5) OR ").append(COL_TYPE)
					.append("=9").toString();
				} else {
					where = COL_TYPE + '=' + type;
				}
				// Results come newest first by wtim, so an entry refreshed by updateCache moves to
				// the front. A type with no rows gives an empty cursor, not null.
				data = db.query(TBL_CACHE, null, where, null, null, null, COL_WTIM + " DESC");
			} catch (SQLiteException e) {
				LogUtil.logException("BrataNex.DialerDB", e);
				data = null;
			}
		}
		return data;		
	}

	/**
	 * A null number returns all customers; otherwise it matches numbers that end in number. Paging
	 * is carried in the order-by string: with pgn 2 and nbr 20 the clause becomes "id LIMIT 20
	 * OFFSET 40". An nbr of 0 or less returns every match.
	 */
	public Cursor queryCustomerPage(String number, int pgn, int nbr) {
		Cursor data;
		String where;
		String[] args;
		
		if (db == null) {
			data = null;
		} else {
			try {			
				if (number == null) {
					where = null;
					args = null;
				} else {
					where = COL_NUM + " LIKE ?";
					args = new String[] { "%" + number };
				}
				String ord = COL_ID;
				if (nbr > 0) {
					ord += " LIMIT " + nbr + " OFFSET " + (pgn * nbr);
				}
				// The first argument requests DISTINCT rows. The limit parameter stays null
				// because LIMIT is already inside the order string.
				data = db.query(true, TBL_CUSTOMERS, null, where, args, null, null, ord, null);
			} catch (SQLiteException e) {
				LogUtil.logException("BrataNex.DialerDB", e);
				data = null;
			}
		}
		return data;		
	}
	
	// with inclusive set, prefix is taken as a complete where clause
	public Cursor searchCustomers(String prefix, boolean inclusive, int pgn, int nbr) {
		Cursor data;
		String where;
		String[] args = null;
		
		if (db == null) {
			data = null;
		} else {
			try {			
				// A null or empty prefix matches all rows. Otherwise the filter follows the same
				// rules as countCustomers, so counts and pages use the same matching.
				if (prefix == null || prefix.length() == 0) {
					where = null;
				} else if (inclusive) {
					where = prefix;
				} else {
					if (StringUtil.isNumeric(prefix)) {
						where = COL_NUM + " LIKE ?";
						args = new String[] { "%" + prefix };
					} else {
						where = COL_NAME_KEY + " LIKE ?";
						args = new String[] { prefix.toUpperCase() + "%" };
					}
				}
				// Paging works as in queryCustomerPage, with pgn counting from 0.
				String ord = COL_ID;
				if (nbr > 0) {
					ord += " LIMIT " + nbr + " OFFSET " + (pgn * nbr);
				}
				
				data = db.query(true, TBL_CUSTOMERS, null, where, args, null, null, ord, null);
			} catch (SQLiteException e) {
				LogUtil.logException("BrataNex.DialerDB", e);
				data = null;
			}
		}
		
		return data;		
	}

    /**
     * Returns this for chaining, or null when the file cannot be opened; in that case db keeps
     * whatever value it held before.
     */
    public DialerDatabase open() {
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
        	LogUtil.logException("BrataNex.DialerDB", e);
        	return null;
        }
        return this;
    }

    /**
     * Matches on both type and id. type is concatenated as a number while id is bound as an
     * argument, and true means at least one row was deleted.
     */
    public boolean deleteCache(int type, String id) {
        int num;
        boolean flg = false;
        
        if (db != null) {
        	try {
	            // String.valueOf turns a null id into the text null instead of SQL NULL.
	            num = db.delete(TBL_CACHE, COL_TYPE + '=' + type + " AND " + COL_ID + "=?",
	            		new String[] { String.valueOf(id) });
	            flg = num > 0;
        	} catch (SQLiteException e) {
    			LogUtil.logException("BrataNex.DialerDB", e);
        	}
        }
        return flg;
    }
    
    public boolean deleteSms(long date) {
        int num;
        boolean flg = false;
        
        if (db != null) {
        	try {
	            // Because date is the primary key, at most one row is removed.
	            num = db.delete(TBL_SMS, COL_TIME + '=' + date, null);
	            flg = num > 0;
        	} catch (SQLiteException e) {
    			LogUtil.logException("BrataNex.DialerDB", e);
        	}
        }
        return flg;
    }
    
    public boolean deleteCustomer(String id) {
        int num;
        boolean flg = false;
        
        if (db != null) {
        	try {
	            num = db.delete(TBL_CUSTOMERS, COL_ID + "=?", new String[] { String.valueOf(id) });
	            flg = num > 0;
        	} catch (SQLiteException e) {
    			LogUtil.logException("BrataNex.DialerDB", e);
        	}
        }
        return flg;
    }
    
	/**
	 * Sets the status of every message with this peer, not just one. true means at least one row
	 * changed.
	 */
	public boolean updateSmsStatus(String peer, int status)	{
		int num;
		boolean flg = false;
		if (db != null) {
			try	{
				ContentValues cv = new ContentValues();
				cv.put(COL_STATUS, status);
				num = db.update(TBL_SMS, cv, COL_PEER + "=?", new String[] { String.valueOf(peer) });
				
	            flg = num > 0;
			} catch (SQLiteException e) {
				LogUtil.logException("BrataNex.DialerDB", e);
			}
		}
		return flg;
	}
    
    /**
     * Only info changes; wtim and all other columns keep their stored values.
     */
    public boolean updateCustomerInfo(String id, String info) {
        int num;
        boolean flg = false;
        
        if (db != null) {
        	try {
	    		ContentValues cv = new ContentValues();
	    		cv.put(COL_INFO, info);
	            num = db.update(TBL_CUSTOMERS, cv, COL_ID + "=?", new String[] { String.valueOf(id) });
	            flg = num > 0;
        	} catch (SQLiteException e) {
    			LogUtil.logException("BrataNex.DialerDB", e);
        	}
        }
        return flg;
    }

	/**
	 * Refreshes wtim and writes whichever of info and data are non-null, so passing nulls keeps
	 * the stored values. false means no row with this id and type exists.
	 */
	public boolean updateCache(int type, String id, String info, byte[] data) {
		int num;
		boolean flg = false;
		
		if (db != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put(COL_WTIM, System.currentTimeMillis());
				if (info != null ) cv.put(COL_INFO, info);
				if (data != null ) cv.put(COL_DATA, data);
				
				num = db.update(TBL_CACHE, cv, COL_ID + "=? AND " + COL_TYPE + '=' + type,
						new String[] { String.valueOf(id) });
				flg = num > 0;
			} catch (SQLiteException e) {
				LogUtil.logException("BrataNex.DialerDB", e);
			}				
		}
		return flg;
	}

	// returns the cursor already moved to its first row, or null if nothing matches
	public Cursor queryCacheById(int type, String id) {
		Cursor data;
		String where;
		
		if (db == null) {
			data = null;
		} else {
			try {
				// A negative type ignores the type and returns the newest entry with this id
				// across all types.
				if (type >= 0) {
					where = COL_ID + "=? AND " + COL_TYPE + '=' + type;
				} else {
					where = COL_ID + "=?";
				}
				data = db.query(true, TBL_CACHE, null, where, new String[] { String.valueOf(id) },
						null, null, COL_WTIM + " DESC", null);
				// An empty cursor is closed here, so the caller only has to close a non-null
				// result.
				if (data == null) {
					return null;
				} else if (!data.moveToFirst()) {
					data.close();
					data = null;
				}
			} catch (SQLiteException e) {
				LogUtil.logException("BrataNex.DialerDB", e);
				data = null;
			}
		}
		return data;		
	}
	
	/**
	 * Unlike queryCacheById, this returns the cursor unpositioned, so the caller must move to the
	 * first row before reading.
	 */
	public Cursor queryCustomerById(String id) {
		Cursor data;
		String where;
		
		if (db == null) {
			data = null;
		} else {
			try {			
				where = COL_ID + "=?";
				
				data = db.query(true, TBL_CUSTOMERS, null, where, new String[] { String.valueOf(id) },
						null, null, COL_ID, null);
			} catch (SQLiteException e) {
				LogUtil.logException("BrataNex.DialerDB", e);
				data = null;
			}
		}
		
		return data;		
	}
	
	/**
	 * where and order are passed through as raw SQL with no bound arguments, so the caller builds
	 * them in full. Null for both returns every message, unordered.
	 */
	public Cursor querySms(String where, String order) {
		Cursor data;
		
		if (db == null) {
			data = null;
		} else {
			try {
				data = db.query(true, TBL_SMS, null, where, null, null, null, order, null);
			} catch (SQLiteException e) {
				LogUtil.logException("BrataNex.DialerDB", e);
				data = null;
			}
		}
		return data;
	}
	
    /**
     * Closing the helper closes db, so open() must run again before the next use.
     */
    public void close() {
        helper.close();
    }

    /**
     * execSQL reports no row count, so true only means the statement ran, even if no rows of that
     * type existed.
     */
    public boolean deleteCacheType(int type) {
    	boolean flg = false;
        if (db != null) {
        	try {
        		String where = "delete from " + TBL_CACHE + " where " + COL_TYPE + '=' + type;
        		db.execSQL(where);
        		flg = true;
        	} catch (SQLiteException e) {
        		LogUtil.logException("BrataNex.DialerDB", e);
        	}
        }
        return flg;
    }

    // next id of the form "MG" + 8 digits, one above the highest stored in cache type 8
    public String nextMgId() {
    	int n = 0;
    	Cursor cuor = queryCache(8);
    	String str;
    	
    	if (cuor != null) {
    		while (cuor.moveToNext()) {
    			// Column 1 is id, because select-all returns the cache columns in declared order
    			// after _id.
    			str = cuor.getString(1);
    			// The MG prefix is optional: for a stored "MG00000042", the text "00000042" parses
    			// to 42.
    			if (str.startsWith("MG")) str = str.substring(2); 
    			int k = Integer.parseInt(str);
    			if (k > n) n = k;
			}
    		cuor.close();
    	}
    	// With no cached rows n stays 0, so the first id handed out is MG00000001.
    	n++;
    	
    	// Pads with seven zeros and keeps the last eight characters. For example, 43 gives
    	// "000000043", which is trimmed to "00000043", so the result is "MG00000043". A value
    	// above 99999999 keeps only its last eight digits.
    	str = "0000000" + n;
    	if (str.length() > 8) str = str.substring(str.length() - 8);
    	str = "MG" + str;
    	
		return str;
	}
    
	/**
	 * Removes every customer row but keeps the table and its indexes. It returns false only when
	 * the database is unopened or the statement fails.
	 */
	public boolean clearCustomers() {
		if (db != null) {
			try	{
				db.execSQL("DELETE FROM " + TBL_CUSTOMERS + ';');
				return true;
			} catch (SQLiteException e) {
				LogUtil.logException("BrataNex.DialerDB", e);
			}
		}
		return false;
	}
    
    /**
     * Opens dialer.db at version 5. Android calls onCreate for a new file and onUpgrade when the
     * stored version is lower.
     */
    private static class DialerDbHelper extends SQLiteOpenHelper {
    	
    	/**
    	 * The autoincrement _id key lets the same id appear several times, so uniqueness per type
    	 * is not enforced. idx_usr indexes lookups by id and type.
    	 */
    	final static String SQLCreateCache =
    	"CREATE TABLE IF NOT EXISTS " + TBL_CACHE + " (" +
    	"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	COL_ID  + " TEXT NOT NULL, " +
    	COL_WTIM + " INTEGER NOT NULL, " +
    	COL_TYPE + " INTEGER NOT NULL, " +
    	COL_INFO + " TEXT NOT NULL, " +
    	COL_DATA + " BLOB" +
    	");";

    	final static String idxUsr = "CREATE INDEX idx_usr ON " + TBL_CACHE + "(" + COL_ID + ',' + COL_TYPE + ')'; 
    	
    	/**
    	 * id is the primary key, so customer ids are unique. info and wtim are NOT NULL, and
    	 * addCustomer must supply both.
    	 */
    	final static String SQLCreateCusts =
        	"CREATE TABLE IF NOT EXISTS " + TBL_CUSTOMERS + " (" +
        	COL_ID + " TEXT PRIMARY KEY, " +
        	COL_NUM + " TEXT not null, " +
        	COL_TYPE + " TEXT NOT NULL DEFAULT 0, " +
        	COL_NAME + " TEXT, " +
        	COL_ORG + " TEXT, " +
        	COL_ADDR + " TEXT, " +
        	COL_POST + " TEXT, " +
        	COL_EMAIL + " TEXT, " +
        	COL_IDNUMBER + " TEXT, " +
        	COL_BIRTHDAY + " INTEGER, " +
        	COL_AMOUNT + " INTEGER DEFAULT 0, " +
        	COL_POINT + " INTEGER DEFAULT 0, " +
        	COL_DISCOUNT + " INTEGER DEFAULT 100, " +
        	COL_STATE + " INTEGER, " +
        	COL_ON_ACCOUNT + " INTEGER DEFAULT 0, " +
        	COL_CREATE_STORE + " TEXT, " +
        	COL_CREATES + " TEXT, " +
        	COL_EXPIRES + " TEXT, " +
        	COL_INFO + " TEXT NOT NULL, " +
        	COL_WTIM + " INTEGER NOT NULL, " +
        	COL_NAME_KEY + " TEXT, " +
        	COL_PHONE_KEY + " TEXT, " +
        	COL_DATA + " BLOB" +
        	");";

    	final static String idxPh2 = "CREATE INDEX idx_num ON " + TBL_CUSTOMERS + "(" + COL_NUM + ')';
    	final static String idxPh3 = "CREATE INDEX idx_pyk ON " + TBL_CUSTOMERS + "(" + COL_NAME_KEY + ')';
    	final static String idxPh4 = "CREATE INDEX idx_pya ON " + TBL_CUSTOMERS + "(" + COL_PHONE_KEY + ')';
    	
    	/**
    	 * With date as the primary key, at most one message can be stored per millisecond value.
    	 */
    	final static String SQLCreateSmss = 
    	"CREATE TABLE IF NOT EXISTS " + TBL_SMS + " (" +
    	COL_TIME + " INTEGER NOT NULL PRIMARY KEY, " +
        COL_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
        COL_THREAD + " INTEGER DEFAULT -1, " +
        COL_ADDR_SMS + " TEXT, " +
        COL_BODY + " TEXT, " +
        COL_PEER + " TEXT, " +
        COL_STATUS + " INTEGER DEFAULT -1, " +
        COL_READ + " INTEGER DEFAULT 0, " +
        COL_SUBID + " INTEGER DEFAULT -1" +
        ");";
    	
    	final static String idxSms3 = "CREATE INDEX idx_sms ON " + TBL_SMS + "(" + COL_ADDR_SMS + ')';
    	final static String idxSms4 = "CREATE INDEX idx_per ON " + TBL_SMS + "(" + COL_PEER + ')';
    	
    	public final static String DATABASE_NAME = "dialer.db";
    	final static int DATABASE_VERSION = 5;
    	
        DialerDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    	
        /**
         * Builds all three tables directly at the current version, so none of the upgrade steps
         * run for a new file.
         */
        @Override
		public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQLCreateCache);
            db.execSQL(SQLCreateCusts);
            db.execSQL(SQLCreateSmss);
            
            db.execSQL(idxUsr);
            db.execSQL(idxPh2);
            db.execSQL(idxSms3);
            db.execSQL(idxSms4);
        }

        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// The steps are cumulative. From version 1, all three blocks run in order, so
        	// customers is created and then dropped and rebuilt in the last step.
        	if (oldVersion < 2) {
        		String msg = "onUpgrade: v" + oldVersion + " >> v" + newVersion + ", sql=" + SQLCreateCusts;
        		LogUtil.logError("BrataNex.DialerDB", msg);
                db.execSQL(SQLCreateCusts);
                db.execSQL(idxPh2);
        	}
        	if (oldVersion < 3) {
        		String msg = "onUpgrade: v" + oldVersion + " >> v" + newVersion + ", sql=" + SQLCreateSmss;
        		LogUtil.logError("BrataNex.DialerDB", msg);
        		db.execSQL(SQLCreateSmss);
                db.execSQL(idxSms3);
                db.execSQL(idxSms4);
        	}
        	// Every upgrade from version 4 or earlier drops customers and recreates it with the
        	// current columns, discarding all stored customers while cache and sms rows stay.
        	// Dropping the table also drops its indexes, which lets idx_num be created again here.
        	if (oldVersion <= 4) {
        		String msg = "onUpgrade: v" + oldVersion + " >> v" + newVersion + ", sql=" + SQLCreateCusts;
        		LogUtil.logError("BrataNex.DialerDB", msg);
        		db.execSQL("DROP TABLE " + TBL_CUSTOMERS);
        		db.execSQL(SQLCreateCusts);
                db.execSQL(idxPh2);
                db.execSQL(idxPh3);
                db.execSQL(idxPh4);
        	}
        }
    }
}
