/*
 * Wraps one contact group as an id, a title and a display initial, and offers static helpers that
 * create, list, rename and delete groups in the contacts provider's Groups table. Each helper goes
 * through the Context's ContentResolver. Bad arguments get -1 or false back without a query.
 */
package com.bratanex.dialer.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Groups;

import com.bratanex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup
{
	/**
	 * Defaults to '-' when the two-argument constructor is used.
	 */
	public char initial = '-';
	public long id;
	public String title;

	public ContactGroup(long id_, String title_){
		id= id_;
		title= title_;
	}
	public ContactGroup(long id_, String title_, char initial_){
		initial = initial_; 
		id= id_;	title= title_;
	}

	/**
	 * Returns the new group's row id, or -1 for a null context, a null or empty title, or an
	 * insert that yields no URI.
	 */
	public static long createGroup(Context ctx, String groupTitle) {
		if(ctx == null || groupTitle == null || groupTitle.length() < 1)
			return -1;

		long groupId = -1;
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, groupTitle);
		Uri uri = ctx.getContentResolver().insert(Groups.CONTENT_URI, values);

		if (uri != null) {
			String sUri = uri.toString();
			// lastIndexOf returns -1 when there is no '/', so pos is 0 and the id stays -1; for a
			// URI ending in /groups/12, pos points past the last slash and the id becomes 12.
			int pos = sUri.lastIndexOf('/') + 1;
			if(pos>0) {
				sUri = sUri.substring(pos);  // last segment of Uri is the group ID.
				groupId = Long.parseLong(sUri);
			}
		}
		
		return groupId;
	}

	public static List<ContactGroup> listGroups(Context ctx) {
		List<ContactGroup> groups = new ArrayList<ContactGroup>();
		
		// Only rows whose DELETED column is not 1 are returned; column 0 is the title and column 1
		// the id.
		Cursor c = ctx.getContentResolver().query(Groups.CONTENT_URI,
				new String[]{Groups.TITLE, Groups._ID},
				Groups.DELETED+"<>?", new String[]{"1"}, null);
		if(c != null) {
			while(c.moveToNext()) {
				groups.add(new ContactGroup(c.getLong(1), c.getString(0)));
			}
			c.close();
		}
		
		return groups;
	}
	
	public static boolean deleteGroup(Context ctx, long gid) {
		if(ctx == null || gid < 0)
			return false;
		
		// Removes the data rows of the group-membership type whose group id equals gid before
		// deleting the group row itself.
		String from = ContactsContract.Data.MIMETYPE + "=? AND " + GroupMembership.DATA1
				+ "=?";
		ctx.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, from,
				new String[] { GroupMembership.CONTENT_ITEM_TYPE, Long.toString(gid) });
		
		int rc= ctx.getContentResolver().delete(Groups.CONTENT_URI,
				Groups._ID+"=?", new String[] {String.valueOf(gid)});

		LogUtil.logInfo("Acme.ContactGrp", "gId="+gid+", grp.dels="+rc);
		// True only when at least one group row was deleted; the count of removed membership rows
		// is not checked.
		return rc > 0;
	}
	/**
	 * Returns true only if a group row with this id had its title updated.
	 */
	public static boolean renameGroup(Context ctx, long gid, String title) {
		if(ctx == null || gid < 0 || title == null || title.length() < 1)
			return false;
		
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		int rc= ctx.getContentResolver().update(Groups.CONTENT_URI,
				values, Groups._ID+"=?", new String[] {String.valueOf(gid)});

		return rc > 0;
	}
}
