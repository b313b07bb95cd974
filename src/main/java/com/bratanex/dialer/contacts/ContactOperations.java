/*
 * Turns a VCard contact into edits on the Android contacts provider. The save methods each check
 * one kind of field and add a delete (oprType 0), insert (1) or update (2) operation to the shared
 * static operations list. Each operation is keyed by the raw contact id. insertContact,
 * updateContact and saveContactBatch reset that list, fill it through the save methods, and submit
 * it with one applyBatch call. Ringtone, starred and whole raw contact deletes instead go straight
 * to the ContentResolver. importContactFromJson builds a VCard from a JSON object, inserts it and
 * sends a broadcast when the insert works. The list must exist before any save method runs, so
 * callers outside the batch methods must set it up first.
 */
package com.bratanex.dialer.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.bratanex.tele.web.WebJsonUtil;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactOperations {
	/**
	 * Pending batch shared by every method here. It stays null until insertContact,
	 * saveContactBatch or updateContact creates it. Those methods clear it before filling it and
	 * again after a successful applyBatch. Since the list is static, two batches built at the same
	 * time would mix their operations.
	 */
	public static ArrayList<ContentProviderOperation> operations = null;

	/**
	 * Package-private, so only this package can create instances. Objects are needed just for the
	 * instance methods deleteDataById, updateContact and deletePhotoData.
	 */
	ContactOperations() {
	}

	/**
	 * Queues one postal address operation and returns true when something was queued. The result
	 * comes from ArrayList.add, so a false return means the input was rejected or oprType was not
	 * 0, 1 or 2. Delete and the fallback update find the row by raw contact id, postal mimetype
	 * and data1, which is the formatted address held in label.
	 */
	public static boolean savePostalAddress(int oprType, long newContactId,
			VCard.Address newValue, VCard.Address oldValue) {
		if(newValue == null)
			return false;
		// The formatted label is the key for every operation type, so an address with an empty
		// label can't even be deleted.
		if(newValue.label == null || newValue.label.length() < 1)
			return false; //null address
		boolean success = false;
		if(oprType == 0) { //remove
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			builder.withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
					new String[] {Long.toString(newContactId), 
					ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, newValue.label});
			success = operations.add(builder.build());
		}
		else {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, newContactId);
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, newValue.label);
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, newValue.type);
			// The custom label is stored only for TYPE_CUSTOM. Other types keep the provider's
			// built-in type text.
			if(newValue.type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, newValue.customType);
			// Missing parts are written as empty strings instead of being left out. An update
			// therefore also blanks components that the new value no longer has.
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, newValue.street != null ? newValue.street : "");
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, newValue.poBox != null ? newValue.poBox : "");	
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, newValue.extended != null ? newValue.extended : "");
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, newValue.city != null ? newValue.city : "");	
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, newValue.region != null ? newValue.region : "");	
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, newValue.postalCode != null ? newValue.postalCode : "");	
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, newValue.country != null ? newValue.country : "");
			
			if(oprType == 1) { //add 
				success = operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
			}
			else if(oprType == 2) { //modify
				// Modify needs the old label, because that label is the fallback selection when no
				// row id is known.
				if(oldValue == null || oldValue.label == null || oldValue.label.length() < 1)
					return false; //invalid input
				// Only the formatted label is compared. A change to street, city or type alone,
				// with the same label, queues nothing and returns false.
				if(newValue.label.equals(oldValue.label)) //no need to modify
					return false;
				
				// A known row id (greater than 0) targets exactly one row. Otherwise every postal
				// row of this raw contact whose data1 equals the old label is rewritten.
				if(oldValue.rowId > 0)
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{Long.toString(oldValue.rowId)}).withValues(values).build());
				else
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
						new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, oldValue.label}).withValues(values).build());
			}
		}
		return success;
	}
	/**
	 * Queues one email operation. Delete and the fallback update match on raw contact id, email
	 * mimetype and the address stored in data1. Returns false for a null or empty new address.
	 */
	public static boolean saveEmail(int oprType, long newContactId, VCard.Email newEmail, VCard.Email oldEmail) {
		if(newEmail == null)
			return false;
		if(newEmail.address == null || newEmail.address.length() < 1)
			return false; //null email
		boolean success = false;
		if(oprType == 0) { //remove
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			builder.withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
					new String[] {Long.toString(newContactId), 
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, newEmail.address});
			success = operations.add(builder.build());
		}
		else {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, newContactId);
			values.put(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Email.DATA, newEmail.address);
			values.put(ContactsContract.CommonDataKinds.Email.TYPE, newEmail.type);
			// The label is written only when present, so a null label leaves the existing LABEL
			// column as it is on update.
			if(newEmail.label != null)
				values.put(ContactsContract.CommonDataKinds.Email.LABEL, newEmail.label);
			if(oprType == 1) { //add 
				success = operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
			}
			else if(oprType == 2) { //modify
				// An old address shorter than 3 characters rejects the modify. For example, "a@b"
				// (length 3) passes and "ab" does not.
				if(oldEmail == null || oldEmail.address == null || oldEmail.address.length() < 3)
					return false; //invalid input
				// Address and type are both compared, so a change of type alone still updates. A
				// change of label alone does not.
				if(newEmail.address.equals(oldEmail.address) && newEmail.type == oldEmail.type) //no need to modify
					return false;
				// A row id above 0 selects that single row. Otherwise the row is found through the
				// old address text.
				if(oldEmail.rowId > 0)
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{Long.toString(oldEmail.rowId)}).withValues(values).build());
				else
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
						new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, oldEmail.address}).withValues(values).build());
			}
		}
		return success;
	}

	/**
	 * Queues one instant-messaging operation. The protocol goes into PROTOCOL as the string
	 * protocolId, and userName fills CUSTOM_PROTOCOL when present. Rows are matched through the
	 * handle in value (data1).
	 */
	public static boolean saveIm(int oprType, long newContactId, VCard.ImField newIm, VCard.ImField oldIm) {
		if(newIm == null)
			return false;
		if(newIm.value == null || newIm.value.length() < 1)
			return false; //null im
		boolean success = false;
		if(oprType == 0) { //delete
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			builder.withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
					new String[] {Long.toString(newContactId), 
					ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, newIm.value});
			success = operations.add(builder.build());
		}
		else {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, newContactId);
			values.put(ContactsContract.CommonDataKinds.Im.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Im.DATA, newIm.value);
			values.put(ContactsContract.CommonDataKinds.Im.TYPE, newIm.type);
			if(newIm.label != null)
				values.put(ContactsContract.CommonDataKinds.Im.LABEL, newIm.label);
			values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, newIm.protocolId);
			if(newIm.userName != null)
				values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, newIm.userName);
			
			if(oprType == 1) { //add
				success = operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
			}
			else if(oprType == 2) { //modify
				if(oldIm == null || oldIm.value == null || oldIm.value.length() < 1)
					return false; //invalid input
				// Same value, protocol and type normally means nothing to do. The exception is
				// protocolId "-1": there a null userName, or one that differs from the old one
				// ignoring case, still falls through to the update. Example: both "-1" and the
				// same value, but userName "Foo" against "bar", gives an update. "Foo" against
				// "foo" returns false.
				if(newIm.value.equals(oldIm.value) && newIm.protocolId.equals(oldIm.protocolId) && newIm.type == oldIm.type) {
					if("-1".equals(newIm.protocolId) && (newIm.userName == null || !newIm.userName.equalsIgnoreCase(oldIm.userName))) {
						//custom protocol string changed, update below
					}
					else
						return false; //no need to modify
				}
				if(oldIm.rowId > 0)
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{Long.toString(oldIm.rowId)}).withValues(values).build());
				else
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
						new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, oldIm.value}).withValues(values).build());
			}
		}
		return success;
	}
	
	/**
	 * Queues a structured name insert or update. There is no delete branch, so oprType 0 returns
	 * false. Each write also sets DATA15 to an empty string, and missing prefix, middle, suffix
	 * and phonetic parts are written as empty strings.
	 */
	public static boolean saveName(int oprType, long newContactId, VCard.StructuredName newName, VCard.StructuredName oldName) {
		if(newName == null)
			return false;
		
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, newContactId);
		values.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);	
		values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newName.displayName);
		values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newName.given);
		values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newName.family);
		values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, newName.prefixName != null ? newName.prefixName : "");
		values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, newName.middle != null ? newName.middle : "");
		values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, newName.suffix != null ? newName.suffix : "");
		values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, newName.phoneticName != null ? newName.phoneticName : "");	
		values.put(ContactsContract.CommonDataKinds.StructuredName.DATA15, "");
		
		if(oprType == 1) {
			return operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
		}
		
		if(oprType == 2) {
			// Here a row id of 0 or more selects by _id. Without one, the selection is only raw
			// contact id plus name mimetype, so every name row of that raw contact gets the new
			// values.
			if(oldName.rowId >=0)
				return operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(ContactsContract.CommonDataKinds.StructuredName._ID + "=?", new String[]{String.valueOf(oldName.rowId)})
						.withValues(values).build());
			return operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=?", 
							new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}).withValues(values).build());
		}
		
		return false;
	}
	
	/**
	 * Queues an organization operation. Unlike the other field methods, it does not check for an
	 * empty company. Delete and the fallback update match data1 against the company text, so a
	 * null company there cannot match a stored row by equality.
	 */
	public static boolean saveOrganization(int oprType, long newContactId, VCard.Organization newOrg, VCard.Organization oldOrg) {
		if(newOrg == null)
			return false;
		
		boolean success = false;
		if(oprType == 0) { //delete 
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			builder.withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
					new String[] {Long.toString(newContactId), 
					ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, newOrg.company});
			success = operations.add(builder.build());
		}
		else {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, newContactId);
			values.put(ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);			
			values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, newOrg.company);
			values.put(ContactsContract.CommonDataKinds.Organization.TYPE, newOrg.type);
			// The custom label is stored only when the type is TYPE_CUSTOM.
			if(newOrg.type == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM)
				values.put(ContactsContract.CommonDataKinds.Organization.LABEL, newOrg.customType);	
			values.put(ContactsContract.CommonDataKinds.Organization.TITLE, newOrg.title);	
			values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, newOrg.department);	
			
			if(oprType == 1) {
				success = operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
			}
			else if(oprType == 2) {
				if(oldOrg == null)
					return false; //invalid input
				// Company, department and title are compared null-safely.
				if(TextUtils.equals(newOrg.company, oldOrg.company) && TextUtils.equals(newOrg.department, oldOrg.department) && TextUtils.equals(newOrg.title, oldOrg.title))
					return false; //no need to modify
				// The organization type is not part of the comparison above, so a change of type
				// alone is never written. With a row id above 0 the update hits that row;
				// otherwise it matches the old company text.
				if(oldOrg.rowId > 0)
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{Long.toString(oldOrg.rowId)}).withValues(values).build());
				else
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
						new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, oldOrg.company}).withValues(values).build());
			}
		}
		return success;
	}
	
	/**
	 * Queues a phone operation. Delete and the fallback update select by raw contact id, phone
	 * mimetype and the number stored in data1. An empty or null new number is rejected for every
	 * oprType.
	 */
	public static boolean savePhone(int oprType, long newContactId, VCard.Phone newPhone, VCard.Phone oldPhone) {			
		if(newPhone == null)
			return false;
		if(newPhone.number == null || newPhone.number.length() < 1)
			return false; //null phone
		boolean success = false;
		if(oprType == 0) { //remove
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			builder.withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
					new String[] {Long.toString(newContactId), 
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, newPhone.number});
			success = operations.add(builder.build());
		}
		else {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, newContactId);
			values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, newPhone.number);
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE, newPhone.type);
			if(newPhone.label != null)
				values.put(ContactsContract.CommonDataKinds.Phone.LABEL, newPhone.label);
			
			if(oprType == 1) { //add
				success = operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
			}
			else if(oprType == 2) { //modify
				if(oldPhone == null || oldPhone.number == null || oldPhone.number.length() < 1)
					return false; //invalid input
				// Number and type must both match to skip. For example, the same number moved from
				// TYPE_MOBILE to TYPE_WORK is still updated.
				if(newPhone.number.equals(oldPhone.number) && newPhone.type == oldPhone.type) //no need to modify
					return false;
				if(oldPhone.rowId > 0)
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{Long.toString(oldPhone.rowId)}).withValues(values).build());
				else
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
						new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, oldPhone.number}).withValues(values).build());
			}
		}
		return success;
	}
	
	/**
	 * Queues a website operation keyed by the URL stored in data1. A null or empty new URL is
	 * rejected for every oprType.
	 */
	public static boolean saveWebsite(int oprType, long newContactId, VCard.Url newUrl, VCard.Url oldUrl) {		
		if(newUrl == null)
			return false;
		if(newUrl.url == null || newUrl.url.length() < 1)
			return false; //null url
		boolean success = false;
		if(oprType == 0) { //remove
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			builder.withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
					new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, newUrl.url});
			success = operations.add(builder.build());
		}
		else {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, newContactId);
			values.put(ContactsContract.CommonDataKinds.Website.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Website.DATA1, newUrl.url);
			values.put(ContactsContract.CommonDataKinds.Website.TYPE, newUrl.type);
			if(newUrl.label != null)
				values.put(ContactsContract.CommonDataKinds.Website.LABEL, newUrl.label);
			if(oprType == 1) { //add
				success = operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
			}
			else if(oprType == 2) { //modify
				// Modify needs an old URL of at least 3 characters as its fallback key.
				if(oldUrl == null || oldUrl.url == null || oldUrl.url.length() < 3)
					return false; //invalid input
				if(newUrl.url.equals(oldUrl.url) && newUrl.type == oldUrl.type) //no need to modify
					return false;
				if(oldUrl.rowId > 0)
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{Long.toString(oldUrl.rowId)}).withValues(values).build());
				else
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
						new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, oldUrl.url}).withValues(values).build());
			}
		}
		return success;
	}
	
	/**
	 * Handles only the birthday event. All three operation types select by raw contact id, event
	 * mimetype and data2 (the event type column) equal to TYPE_BIRTHDAY as a string. Delete
	 * ignores eventDate, so it removes every birthday row of the raw contact.
	 */
	public static boolean saveEvent(int oprType, long newContactId, String eventDate) {
		boolean success = false;
		if(oprType == 0) { //remove
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			builder.withSelection("raw_contact_id=? AND mimetype=? AND data2=?", 
					new String[] {Long.toString(newContactId), 
					ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, Integer.toString(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)});
			success = operations.add(builder.build());
		}		
		else {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, newContactId);
			values.put(ContactsContract.CommonDataKinds.Event.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Event.START_DATE, eventDate);
			values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			
			if(oprType == 1) { //add
				// An empty or null date queues no insert, so the method returns false for it.
				if(eventDate != null && eventDate.length() > 0)
					success = operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
			}
			else if(oprType == 2) { //modify
					// Modify does not check the date, and it rewrites every birthday row of the
					// raw contact.
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=? AND data2=?", 
						new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, Integer.toString(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)}).withValues(values).build());
			}
		}
		return success;
	}
	
	
	/**
	 * Queues one group membership. The group id in data1 (GROUP_ROW_ID) is both the stored value
	 * and the match key. Delete reads newCategory.groupId and skips the group check below.
	 */
	public static boolean saveGroupMembership(int oprType, long newContactId, 
			List<VCard.Category> groupList, VCard.Category newCategory, VCard.Category oldCategory) {		
		if(oprType == 0) { //delete
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			builder.withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
					new String[] {Long.toString(newContactId),
					ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Long.toString(newCategory.groupId)});
			return operations.add(builder.build());
		}
		
		//make sure that the specified group exists!
		int ix;
		// Add and modify go ahead only when newCategory's group id appears in groupList. In this
		// class the callers pass the contact's own categories list, which holds newCategory, so
		// the check passes there.
		for(ix=0; ix<groupList.size(); ix++) {
			if(groupList.get(ix).groupId == newCategory.groupId)
				break;			
		}
		if(ix >= groupList.size())
			return false;
		
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, newContactId);
		values.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, newCategory.groupId);
		
		if(oprType == 1) { //add
			return operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build()); 
		}
		if(oprType == 2) { //modify
			// A modify with no old category, or with the same group id, queues nothing.
			if(oldCategory == null || newCategory.groupId == oldCategory.groupId)
				return false; //no need to modify
			if(oldCategory.rowId > 0)
				return operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{Long.toString(oldCategory.rowId)}).withValues(values).build());
			else
				return operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=? AND data1=?", 
					new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Long.toString(oldCategory.groupId)}).withValues(values).build());
		}
		return false;
	}
	
	/**
	 * Queues a photo insert or update holding the raw image bytes. There is no delete branch:
	 * photo removal goes through deletePhotoData. A modify is queued only for an old photo id
	 * above 0, so an id of 0 or below returns false.
	 */
	public static boolean savePhoto(int oprType, long newContactId, byte[] newPhoto, long oldPhotoId) {		
		boolean success = false;
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, newContactId);
		values.put(ContactsContract.CommonDataKinds.Photo.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, newPhoto);	
		
		if(oprType == 1) {
			success = operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
		}
		else if(oprType == 2) { //modify
			if(oldPhotoId > 0)
				success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{Long.toString(oldPhotoId)}).withValues(values).build());
		}
		return success;
	}	

	/**
	 * Writes straight to the Contacts table instead of the batch, so it takes effect at once. It
	 * expects the aggregate contact id, which callers pass from dataId. oprType 0 skips the write.
	 * Every path returns true whatever the update changed.
	 */
	public static boolean updateRingtoneAndStarred(Context context, int oprType, long newContactId, String songUri, boolean bStarred) {
		if(oprType != 0) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, songUri);
			values.put(ContactsContract.Contacts.STARRED, bStarred?1:0);
			ContentResolver contentResolver = context.getContentResolver();
			contentResolver.update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID +" = " + newContactId, null);
		}
		return true;
	}
	
	/**
	 * Deletes at once rather than through the batch. The result reports only whether the raw
	 * contact row was removed. The later delete of its data rows doesn't affect the return value.
	 * Negative ids return false before any delete.
	 */
	public static boolean deleteRawContact(Context context, long rawContactId) {
		if(rawContactId < 0)
			return false;
		ContentResolver contentResolver = context.getContentResolver();
		
		int iRet = contentResolver.delete(RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID +"=?", new String[]{Long.toString(rawContactId)});
		
		//also remove the data rows of the raw contact
		contentResolver.delete(Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID +"=?", new String[]{Long.toString(rawContactId)});
		
		return iRet > 0;		
	}
	
	/**
	 * Inserts the whole contact in one batch. Work happens only when sortMarker is 'A' or
	 * contactId is negative; otherwise false comes back with nothing written. In this class
	 * contactId holds the raw contact id and dataId holds the aggregate contact id. A negative
	 * contactId means a raw contact must be created first. With sortMarker 'A' and an existing id,
	 * the data rows are inserted under the existing raw contact.
	 */
	public static boolean insertContact(Context context,
			VCard contact) {
		boolean bRet = false;

	    	ContentResolver contentResolver = context.getContentResolver();		
    	    if(contact.sortMarker=='A' || contact.contactId < 0) {
	    	    if(contact.contactId < 0) {
					ContentValues rawCntValues = new ContentValues();
		    		// The new raw contact takes its account type from title and its account name
		    		// from uid.
		    		rawCntValues.put(RawContacts.ACCOUNT_TYPE, contact.title);
		    		rawCntValues.put(RawContacts.ACCOUNT_NAME, contact.uid);
		    		// Default aggregation gives this raw contact an aggregate contact.
		    		rawCntValues.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT);
		     	   
		    		Uri rawCntUri = contentResolver.insert(RawContacts.CONTENT_URI, rawCntValues);
					
		    		if(rawCntUri==null)
		    			return bRet;		    		
		    		
		    		// The id parsed from the returned URI becomes the raw contact id that every
		    		// data row below refers to.
		    		contact.contactId = ContentUris.parseId(rawCntUri);
		    		//query the aggregate contact id
		    		
					Cursor cursor = contentResolver.query(rawCntUri, null, null, null, null);
					// The aggregate contact id is read back from the new raw contact's row. That
					// id is needed later for the ringtone and starred update on the Contacts
					// table.
					if(cursor.moveToFirst())
						contact.dataId = cursor.getLong(cursor.getColumnIndex(RawContacts.CONTACT_ID));
					else
						contact.dataId = -1L;
					
					cursor.close();
					// Without an aggregate id, no data is queued and false is returned.
					if(contact.dataId < 0)
						return bRet;
		    	}
		    		
	    		// The list must be empty and non-null before the save calls, because they all add
	    		// to it.
	    		if(operations != null)
	    			operations.clear();
	    		else
	    			operations = new ArrayList<ContentProviderOperation>();
	    		
	        	// The name, photo and every list field are queued as inserts. Items a save method
	        	// rejects, such as an empty phone number, are just left out and do not stop the
	        	// batch.
	        	saveName(1, contact.contactId, contact.structuredName, null);
	        	if(contact.photo != null && contact.photo.length > 0)
		        	savePhoto(1, contact.contactId, contact.photo, -1L);		        	
		     
	    		for(int i=0; i<contact.orgs.size(); i++) 
		        	saveOrganization(1, contact.contactId, contact.orgs.get(i), null);		    				   
		    	
	    		for(int i=0; i<contact.categories.size(); i++) 
		        	saveGroupMembership(1, contact.contactId, contact.categories, 
		    			contact.categories.get(i), null);
		    	
	    		for(int i=0; i<contact.addresses.size(); i++) 
		        	savePostalAddress(1, contact.contactId, contact.addresses.get(i), null);		    				   
		    	
	    		for(int i=0; i<contact.phones.size(); i++) 
		        	savePhone(1, contact.contactId, contact.phones.get(i), null);
		    	
	    		for(int i=0; i<contact.emails.size(); i++) 
		    		saveEmail(1, contact.contactId, contact.emails.get(i), null);
		     	
	    		for(int i=0; i<contact.ims.size(); i++) 
		    		saveIm(1, contact.contactId, contact.ims.get(i), null);
		     	
	    		for(int i=0; i<contact.urls.size(); i++) 
		        	saveWebsite(1, contact.contactId, contact.urls.get(i), null);
		    	
	    		// Birthday and note are queued only when non-empty, since both methods skip an
	    		// empty value on insert.
	    		saveEvent(1, contact.contactId, contact.birthday);
	    		saveNote(1, contact.contactId, contact.note);
		     	
		      	// applyBatch runs the queued operations in a single call. Ringtone and starred are
		      	// set only after it succeeds. If it throws, the exception is logged, false is
		      	// returned, and the list is left as it was.
		      	try {
		      		// Apply the operations
		    		contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
		    		updateRingtoneAndStarred(context, 1, contact.dataId, contact.ringtone, contact.starred);
		    		operations.clear();
		    		bRet = true;
		     	} catch (RemoteException e) {	
		     		LogUtil.logException("Dialer.Contact", e);
		     	} catch (OperationApplicationException e) {
		     		LogUtil.logException("Dialer.Contact", e);
		     	}
			}
    	    return bRet;
	}
	
	/**
	 * Writes only the note: an insert for a new contact and an update otherwise. Other fields are
	 * not touched. Returns false when applyBatch throws. When isNewContact is true and the note is
	 * empty, an empty batch is applied and true is returned.
	 */
	static boolean saveContactBatch(Context context, VCard contact, boolean isNewContact) {
    	boolean bRet = true;
		
		if(operations != null)
			operations.clear();
		else
			operations = new ArrayList<ContentProviderOperation>();
		
		//save the note to the database immediately
		saveNote(isNewContact?1:2, contact.contactId, contact.note);
	    
      	try {
      		// Apply the operations
    		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    		operations.clear();
     	} catch (RemoteException e) {	
     		LogUtil.logException("Dialer.Contact", e);
     		bRet = false;
     	} catch (OperationApplicationException e) {
     		LogUtil.logException("Dialer.Contact", e);
     		bRet = false;
     	}		     	
		return bRet;
		
	}
  	
	/**
	 * Reads the keys firstname, lastname, company, email and phone from a JSON object, builds a
	 * new VCard and inserts it through insertContact.
	 */
	@SuppressWarnings("unchecked")
    public static boolean importContactFromJson(Context context, String json) {
    	Map<String, Object> map = WebJsonUtil.jsonToMap(json);
    	
    	String FirstName = map.get("firstname") != null ? String.valueOf(map.get("firstname")) : null;
    	String LastName = map.get("lastname") != null ? String.valueOf(map.get("lastname")) : null;
    	String Company = map.get("company") != null ? String.valueOf(map.get("company")) : null;
    	String Email = map.get("email") != null ? String.valueOf(map.get("email")) : null;
    	// String.valueOf on a missing key gives the text "null", which is why the phone check
    	// below compares with "null" instead of null.
    	String Phone = String.valueOf(map.get("phone"));
    	
    	// contact is always null at this point, so a fresh VCard is always used.
    	VCard contact = null;
    	LogUtil.logDebug("Dialer.Contact", "FirstName:" + FirstName + "LastName:" + LastName + Company + Phone);
    	if(contact == null)
    		contact = new VCard();
    	
        // When a name object exists, firstname is stored in the family field and lastname in the
        // given field.
        if(contact.structuredName == null)
        	contact.setName(null, null, null, FirstName, null, null, null);
        else 
        	contact.structuredName.family = FirstName;
        
        if(contact.structuredName == null)
           	contact.setName(null, LastName, null, null, null, null, null);
        else 
        	contact.structuredName.given = LastName;
        
        if(!Phone.equals("null")){
	      	//check for multiple numbers
	        if(Phone.indexOf(";") != -1){
	        	String[] numbers;
	            numbers = Phone.split(";");
	            
	            for(int i=0; i < numbers.length; i++)
	            {
	            	contact.addPhone(String.valueOf(numbers[i]), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, -1);
	            }
	        } else {
	           	contact.addPhone(Phone, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, -1);
	        }
        }
        
        // The company is stored as a work organization even when it is null. saveOrganization has
        // no null check, so an organization row is still queued.
        if(contact.orgs.size() < 1)
        	contact.addOrganization(ContactsContract.CommonDataKinds.Organization.TYPE_WORK, Company, null, null, null, -1);
        else 
        	contact.orgs.get(0).company = Company;
        
        // A null email is added here, but saveEmail later rejects it, so no email row is written.
        if(contact.emails.size() < 1)
        	contact.addEmail(Email, ContactsContract.CommonDataKinds.Email.TYPE_WORK, null, -1);
        else
        	contact.emails.get(0).address = Email;
        
		boolean iRet = ContactOperations.insertContact(context, contact);
        				
		// On success a CONTACT_UPDATE broadcast carries opr 'a', the aggregate id as contact_id
		// and the raw id as raw_contact_id.
		if(iRet) {
			Bundle data = new Bundle();
	        Intent intent = new Intent("bratanex.contacts.CONTACT_UPDATE");
	        data.putString("action", "contactNotify");
	        data.putChar("opr", 'a');
	        data.putLong("contact_id", contact.dataId);
	        data.putLong("raw_contact_id", contact.contactId);
	        intent.putExtras(data);
	        SysUtil.sendDialerBroadcast(context, intent);
		}
		return iRet;
    }
    
	/**
	 * Queues a note operation. Delete and modify select by raw contact id and note mimetype only,
	 * so they act on every note row of that raw contact.
	 */
	public static boolean saveNote(int oprType, long newContactId, String newValue) {
		boolean success = false;
		if(oprType == 0) { //remove
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			builder.withSelection("raw_contact_id=? AND mimetype=?", 
					new String[] {Long.toString(newContactId), 
					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE});
			success = operations.add(builder.build());
		}		
		else {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, newContactId);
			values.put(ContactsContract.CommonDataKinds.Note.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Note.NOTE, newValue);
			
			if(oprType == 1) { //add
				// Insert is skipped for an empty or null note. Modify has no such check and can
				// write a null note.
				if(newValue != null && newValue.length() > 0)
					success = operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
			}
			else if(oprType == 2) { //modify
					success = operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND mimetype=?", 
						new String[] {Long.toString(newContactId), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}).withValues(values).build());
			}
		}
		return success;
	}		
	
	/**
	 * Only queues the delete. It takes effect when the caller applies the batch. A negative id
	 * queues nothing and returns false.
	 */
	boolean deleteDataById(long dataId) {
		boolean success = false;
		if(dataId >= 0)
			success = operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection("_id=?", new String[] { Long.toString(dataId)}).build());

		return success;
	}

	/**
	 * Brings the stored contact in line with newContact. With no usable old contact it falls back
	 * to a full insert. A modified old contact has its data rows deleted at once and is
	 * re-inserted. Otherwise each field is diffed and only the needed operations are queued, then
	 * applied in one batch.
	 */
	public boolean updateContact(Context context, VCard newContact, VCard oldContact) {
		boolean bRet = false;
		
		if(oldContact != null && oldContact.contactId >= 0) {
			ContentResolver contentResolver = context.getContentResolver();
			if(oldContact.modified) {
				// This delete runs at once, outside the batch, keyed by newContact's raw id.
				// Setting sortMarker to 'A' lets insertContact re-insert all rows under that same
				// raw contact.
				contentResolver.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID +"=?", new String[]{Long.toString(newContact.contactId)});
				newContact.sortMarker = 'A';
				return insertContact(context, newContact);
			}
			
			if(operations != null)
				operations.clear();
			else
				operations = new ArrayList<ContentProviderOperation>();
			//first add operations
			boolean bHTCBehavior = Build.MODEL.startsWith("htc") || Build.MODEL.startsWith("HTC");
			
	        // Names are compared through their toString text. If the old contact had no name, the
	        // new one is inserted.
	        if(oldContact.structuredName == null)
	        	saveName(1, newContact.contactId, newContact.structuredName, null);
	        else if(!newContact.structuredName.toString().equals(oldContact.structuredName.toString())) {
						
	        	if(bHTCBehavior) {
	        		deleteDataById(oldContact.structuredName.rowId);
	        		saveName(1, newContact.contactId, newContact.structuredName, null);
	        	}
					else
						saveName(2, newContact.contactId, newContact.structuredName, oldContact.structuredName);
	        }				
	        
	        if(newContact.photo != null && newContact.photo.length > 0) {
	        	// A new photo is inserted when the old id is negative and updated otherwise.
	        	// savePhoto only updates for ids above 0, so an old id of exactly 0 queues
	        	// nothing. With no new photo, an old photo id above 0 removes every photo row of
	        	// the raw contact.
	        	if(oldContact.photoId < 0) 
	        		savePhoto(1, newContact.contactId, newContact.photo, -1L);
				else
					savePhoto(2, newContact.contactId, newContact.photo, oldContact.photoId);
	        } 
	        else if(oldContact.photoId > 0) {
	        	deletePhotoData(newContact.contactId);
	        }
	        
	    	// Lists are paired by position. New item i updates old item i when that old row has an
	    	// id. Extra new items are inserted. For example, 2 new phones against 3 old ones
	    	// update positions 0 and 1 and delete the third by its row id. Unchanged pairs queue
	    	// nothing.
	    	for(int i=0; i<newContact.orgs.size(); i++) {
				if(i<oldContact.orgs.size() && oldContact.orgs.get(i).rowId > -1)
					saveOrganization(2, newContact.contactId, newContact.orgs.get(i), oldContact.orgs.get(i));
				else
		        	saveOrganization(1, newContact.contactId, newContact.orgs.get(i), null);		    				    
			}
	    	
	    	// Old items past the end of the new list are removed by row id.
	    	for(int i=newContact.orgs.size(); i<oldContact.orgs.size(); i++) {
	    		if(oldContact.orgs.get(i).rowId >= 0)
					deleteDataById(oldContact.orgs.get(i).rowId);						
	    	}
		    	
	    	for(int i=0; i<newContact.phones.size(); i++) {
				if(i<oldContact.phones.size() && oldContact.phones.get(i).rowId > -1)
					savePhone(2, newContact.contactId, newContact.phones.get(i), oldContact.phones.get(i));
				else 
					savePhone(1, newContact.contactId, newContact.phones.get(i), null);
			}
	    	for(int i=newContact.phones.size(); i<oldContact.phones.size(); i++) {
	    		if(oldContact.phones.get(i).rowId >= 0)
					deleteDataById(oldContact.phones.get(i).rowId);
	    	}

	    	for(int i=0; i<newContact.emails.size(); i++)  {
				if(i<oldContact.emails.size() && oldContact.emails.get(i).rowId > -1)
					saveEmail(2, newContact.contactId, newContact.emails.get(i), oldContact.emails.get(i));
				else
		    		saveEmail(1, newContact.contactId, newContact.emails.get(i), null);
			}
	    	
	    	for(int i=newContact.emails.size(); i<oldContact.emails.size(); i++) {
	    		if(oldContact.emails.get(i).rowId >= 0)
					deleteDataById(oldContact.emails.get(i).rowId);
			}

	    	for(int i=0; i<newContact.ims.size(); i++)  {
				if(i<oldContact.ims.size() && oldContact.ims.get(i).rowId > -1)
					saveIm(2, newContact.contactId, newContact.ims.get(i), oldContact.ims.get(i));
				else
		    		saveIm(1, newContact.contactId, newContact.ims.get(i), null);
			}
	    	
	    	for(int i=newContact.ims.size(); i<oldContact.ims.size(); i++) {
	    		if(oldContact.ims.get(i).rowId >= 0)
					deleteDataById(oldContact.ims.get(i).rowId);
			}
				    	
	    	for(int i=0; i<newContact.addresses.size(); i++) {
				if(i<oldContact.addresses.size() && oldContact.addresses.get(i).rowId > -1)
					savePostalAddress(2, newContact.contactId, newContact.addresses.get(i), oldContact.addresses.get(i));
				else
		        	savePostalAddress(1, newContact.contactId, newContact.addresses.get(i), null);	
			}
	    	
	    	for(int i=newContact.addresses.size(); i<oldContact.addresses.size(); i++) {
	    		if(oldContact.addresses.get(i).rowId >= 0)
					deleteDataById(oldContact.addresses.get(i).rowId);
			}
			
	    	for(int i=0; i<newContact.categories.size(); i++) {
				if(i<oldContact.categories.size() && oldContact.categories.get(i).rowId > -1)
					saveGroupMembership(2, newContact.contactId, newContact.categories, 
						newContact.categories.get(i), oldContact.categories.get(i));
				else
		        	saveGroupMembership(1, newContact.contactId, newContact.categories, 
		        		newContact.categories.get(i), null);	
			}
	    	
	    	for(int i=newContact.categories.size(); i<oldContact.categories.size(); i++) {
	    		if(oldContact.categories.get(i).rowId >= 0)
					deleteDataById(oldContact.categories.get(i).rowId);
			}		
			
	    	for(int i=0; i<newContact.urls.size(); i++) {
				if(i<oldContact.urls.size() && oldContact.urls.get(i).rowId > -1)
					saveWebsite(2, newContact.contactId, newContact.urls.get(i), oldContact.urls.get(i));
				else
		        	saveWebsite(1, newContact.contactId, newContact.urls.get(i), null);		    				    
			}
	    	
	    	for(int i=newContact.urls.size(); i<oldContact.urls.size(); i++) {
	    		if(oldContact.urls.get(i).rowId >= 0)
					deleteDataById(oldContact.urls.get(i).rowId);						
			}
	    	
	    	// Birthday: new and old both non-empty and different gives a modify. No old birthday
	    	// gives an add. An empty new birthday with an old one present gives a remove of every
	    	// birthday row.
	    	if(newContact.birthday != null && newContact.birthday.length() > 0) {
	    		if(oldContact.birthday != null && oldContact.birthday.length() !=0) {
	    			if(!newContact.birthday.equals(oldContact.birthday))
	    				saveEvent(2, newContact.contactId, newContact.birthday);
	    		}
	    		else 
	    			saveEvent(1, newContact.contactId, newContact.birthday);
	    	}
	    	else if(oldContact.birthday != null && oldContact.birthday.length() > 0)
	    		saveEvent(0, newContact.contactId, newContact.birthday);	    	
	    	
	    	// The note follows the same rule as the birthday: modify when both are present and
	    	// differ, add when only the new one is present, remove when only the old one is
	    	// present.
	    	if(newContact.note != null && newContact.note.length() > 0) {
	    		if(oldContact.note != null && oldContact.note.length() !=0) {
	    			if(!newContact.note.equals(oldContact.note))
	    				saveNote(2, newContact.contactId, newContact.note);
	    		}
	    		else 
	    			saveNote(1, newContact.contactId, newContact.note);
	    	}
	    	else if(oldContact.note != null && oldContact.note.length() > 0)
	    		saveNote(0, newContact.contactId, newContact.note);	    	
	    	
	      	// All queued edits are applied together. Ringtone and starred are written afterwards,
	      	// using the aggregate id in dataId. Exceptions are logged and give false.
	      	try {
	      		// Apply the operations
	    		contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
	    		updateRingtoneAndStarred(context, 2, newContact.dataId, newContact.ringtone, newContact.starred);
	    		operations.clear();
	    		bRet = true;
	     	} catch (RemoteException e) {	
	     		LogUtil.logException("Dialer.Contact", e);
	     	} catch (OperationApplicationException e) {
	     		LogUtil.logException("Dialer.Contact", e);
	     	}
		} 
		else
			bRet = insertContact(context, newContact);
		return bRet;
	}		

	/**
	 * Only queues the delete, and takes a raw contact id. Every photo row of that raw contact is
	 * selected, not a single row.
	 */
	boolean deletePhotoData(long contactId) {
		boolean success = false;
		if(contactId >= 0)
			success = operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection("raw_contact_id=? AND mimetype=?", 
				new String[] { Long.toString(contactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}).build());
	
		return success;
	}
}
