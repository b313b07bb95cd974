/*
 * Turns Android contacts-provider data rows into VCard records and picks an account to sync
 * contacts through. loadContactById and loadContactFromCursor both walk rows laid out as
 * PROJECTION and hand each to readDataRow, which chooses the matching VCard setter from the row's
 * MIME type. setDataFromValues makes the same choice for ContentValues, with getStringValue and
 * getData2AsInt smoothing their loose value types. The static defaultRingtone is refreshed only by
 * loadContactById and read by readDataRow, so cursor-based loading compares ringtones against
 * whatever the last by-id load stored. matchChatProfiles scans the data rows of two custom MIME
 * types, and pickSyncAccount picks at random among accounts whose type can upload contacts.
 */
package com.bratanex.dialer.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class ContactLoader
{
	/**
	 * Default ringtone URI string, or null when none is set or no by-id load has run yet;
	 * readDataRow compares each name row's ringtone against it.
	 */
	private static String defaultRingtone = null;
	/**
	 * Column order is a contract: readDataRow and loadContactFromCursor read by fixed index (0
	 * MIME type, 1 raw contact id, 3 to 12 DATA1 to DATA10, 14 contact id, 15 row _ID, 16 DATA15,
	 * 17 ringtone, 18 starred), so inserting or reordering entries shifts every reader.
	 */
	public static final String[] PROJECTION =
		{
			Data.MIMETYPE,
			Data.RAW_CONTACT_ID,
			Data.DISPLAY_NAME,
			Data.DATA1,
			Data.DATA2,
			Data.DATA3,
			Data.DATA4,
			Data.DATA5,
			Data.DATA6,
			Data.DATA7,
			Data.DATA8,
			Data.DATA9,
			Data.DATA10,
			Data.DATA14,
			Data.CONTACT_ID,
			Data._ID,
			Data.DATA15,
			Data.CUSTOM_RINGTONE, // 自定义铃声
			Data.STARRED
	};

	/**
	 * Reads DATA2 as a type code, accepting an Integer or a String that StringUtil.isNumeric
	 * accepts, and otherwise returning def. For example, "3" yields 3, while a missing value or
	 * "abc" yields def.
	 */
	private static int getData2AsInt( ContentValues vals, int def )
	{
		int type = def;
		Object t = vals.get( Data.DATA2 );
		if( t != null )
		{
			if( t instanceof Integer )
			{
				type = (Integer) t;
			}
			else if( t instanceof String )
			{
				String str = (String) t;
				if( StringUtil.isNumeric( str ) )
				{
					type = Integer.parseInt( str );
				}
			}
		}

		return type;
	}

	/**
	 * Load contact by a given contact id
	 * 
	 * @param dataId
	 *            : contact id
	 */
	public static VCard loadContactById( Context context, long dataId )
	{
		VCard record = null;
		// -1 yields null. Any other id goes straight into the contact_id selection.
		if( dataId != -1l )
		{
			record = new VCard();
			record.dataId = dataId;
			ContentResolver contetResolver = context.getContentResolver();
			// Must run before the rows are read, because readDataRow compares each name row's
			// ringtone against this shared static.
			defaultRingtone = ContactLookup.getDefaultRingtone( context );

			Cursor c = contetResolver.query( ContactsContract.Data.CONTENT_URI,
					PROJECTION, "contact_id=" + dataId, null, null );
			if( c != null )
			{
				while( c.moveToNext() )
				{
					String mimeType = c.getString( 0 );

					// Column 1 (RAW_CONTACT_ID) is taken from the first row while the field still
					// holds -1; later rows do not overwrite it.
					if( record.contactId == -1l )
					{
						record.contactId = c.getLong( 1 );
					}
					readDataRow( record, mimeType, c );
				}
				c.close();

				// The column 1 value is then looked up as a RawContacts _ID, filling title with
				// the account type and uid with the account name.
				if( record.contactId >= 0 )
				{
					c = contetResolver.query( RawContacts.CONTENT_URI, null, RawContacts._ID + "="
							+ record.contactId, null, null );
					if( c != null )
					{
						if( c.moveToFirst() )
						{
							int typeIdx = c.getColumnIndex( RawContacts.ACCOUNT_TYPE );
							record.title = c.getString( typeIdx );

							int nameIdx = c.getColumnIndex( RawContacts.ACCOUNT_NAME );
							record.uid = c.getString( nameIdx );
						}

						c.close();
					}
				}
			}
			else
			{
				// A null data cursor makes the whole load return null.
				record = null;
			}
		}

		return record;
	}

	/**
	 * Load the contact information from cursor
	 */
	public static VCard loadContactFromCursor( Cursor c )
	{
		if( c != null )
		{
			VCard record = new VCard();

			int count = 0;
			// Consumes consecutive rows that share the column 1 value, so the cursor must keep
			// each contact's rows together and follow the PROJECTION layout. Each call resumes
			// from the cursor's current position. Example: column 1 values 5, 5, 7 give a record
			// for 5 on the first call and a record for 7 on the second.
			while( c.moveToNext() )
			{
				long contactId = c.getLong( 1 );
				if( record.contactId == -1L )
				{
					/* first time readings data ? */
					record.contactId = contactId;
					record.dataId = c.getLong( 14 );
				}
				else if( contactId != record.contactId )
				{
					// Steps back onto this contact's last row so the next call's moveToNext lands
					// on the next contact's first row; without it that row would be skipped.
					c.moveToPrevious();
					break;
				}

				String mimeType = c.getString( 0 );
				readDataRow( record, mimeType, c );
				count++;
			}

			// Null means the cursor was already exhausted, which lets callers stop looping.
			return count == 0 ? null : record;
		}

		return null;
	}

	/**
	 * Returns the value only when it is a String; other types such as Integer come back null, and
	 * the literal text "null" is also treated as absent.
	 */
	private static String getStringValue( ContentValues values, String column )
	{
		String s = null;
		Object obj = values.get( column );
		if( obj != null && ( obj instanceof String ) )
		{
			s = (String) obj;
			if( "null".equals( s ) )
			{
				s = null;
			}
		}
		return s;
	}

	/**
	 * Search the vCard from raw contracts' chat profile infomation
	 * 
	 * @param record
	 */
	public static boolean matchChatProfiles( Context context, VCard record )
	{
		boolean hasResult;
		final String[] projection =
			{
					Data._ID, // 0
					Data.CONTACT_ID, // 1
					Data.DATA1, // 2
					Data.DATA2, // 3
					Data.DATA3, // 4
					Data.DATA4, // 5
					Data.MIMETYPE, // 6
			};

		// Matches rows of these two MIME types across all contacts, not only this record's,
		// ordered by DATA1.
		final String selection = "mimetype = 'vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile'"
				+ " OR " + "mimetype = 'vnd.android.cursor.item/vnd.com.tencent.mm.plugin.sns.timeline'";

		ContentResolver res = context.getContentResolver();
		Cursor contactsCursor = res.query( Data.CONTENT_URI, projection, selection, null, Data.DATA1 );
		if( contactsCursor != null )
		{
			hasResult = false;
			while( contactsCursor.moveToNext() )
			{
				String data1 = contactsCursor.getString( 2 );
				String data2 = contactsCursor.getString( 3 );
				String data3 = contactsCursor.getString( 4 );
				String data4 = contactsCursor.getString( 5 );

				String mimeType = contactsCursor.getString( 6 );
				// Timeline rows go to attachPhoneInfoAlt and profile rows go to attachPhoneInfo,
				// each with DATA1 to DATA4 and the row _ID; the method reports true if any single
				// call accepted its row.
				boolean result = "vnd.android.cursor.item/vnd.com.tencent.mm.plugin.sns.timeline".equals( mimeType )
						? record.attachPhoneInfoAlt( data1, data2, data3, data4, contactsCursor.getLong( 0 ) )
						: record.attachPhoneInfo( data1, data2, data3, data4, contactsCursor.getLong( 0 ) );

				if( result )
				{
					hasResult = true;
				}
			}

			contactsCursor.close();
		}
		else
		{
			hasResult = false;
		}

		return hasResult;
	}

	/**
	 * Does for ContentValues what readDataRow does for a cursor, looking fields up by column name
	 * and passing -1 where readDataRow passes the row _ID. Group membership is only logged, and
	 * every branch, including unknown MIME types, returns true.
	 */
	static boolean setDataFromValues( VCard record, ContentValues values )
	{
		String mimeType = (String) values.get( Data.MIMETYPE );
		if( Photo.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			record.photo = values.getAsByteArray( Data.DATA15 );
		}
		else if( GroupMembership.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			LogUtil.logError( "Acme.ContactLoader", "Warning: cv.setData: " + mimeType );
		}
		else if( StructuredName.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			// Name parts pass through getStringValue, so a non-String value or the text "null"
			// reaches setName as null.
			String displayName = getStringValue( values, StructuredName.DISPLAY_NAME );
			String givenName = getStringValue( values, StructuredName.GIVEN_NAME );
			String familyName = getStringValue( values, StructuredName.FAMILY_NAME );
			String prefix = getStringValue( values, StructuredName.PREFIX );
			String middleName = getStringValue( values, StructuredName.MIDDLE_NAME );
			String suffix = getStringValue( values, StructuredName.SUFFIX );
			String phoneticGivenName = getStringValue( values, StructuredName.PHONETIC_GIVEN_NAME );

			record.setName(
					displayName,
					givenName,
					middleName,
					familyName,
					prefix,
					suffix,
					phoneticGivenName );
		}
		else if( Organization.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			String company = getStringValue( values, Organization.COMPANY );
			int type = getData2AsInt( values, Organization.TYPE_OTHER );
			String label = getStringValue( values, Organization.LABEL );
			String title = getStringValue( values, Organization.TITLE );
			String department = getStringValue( values, Organization.DEPARTMENT );

			record.addOrganization(
					type,
					company,
					department,
					title,
					label,
					-1L );
		}
		else if( StructuredPostal.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			// Builds the same ten-slot array readDataRow copies from DATA1 to DATA10: slot i-1
			// takes column "data"+i, except slot 1, which holds the type as a decimal string and
			// defaults to StructuredPostal.TYPE_WORK. For example, a DATA2 of Integer 1 stores
			// "1".
			String cols[] = new String[10];
			for( int i = 1; i <= cols.length; i++ )
			{
				if( i == 2 )
				{
					int type = getData2AsInt( values, StructuredPostal.TYPE_WORK );
					cols[1] = Integer.toString( type );
				}
				else
				{
					cols[i - 1] = getStringValue( values, "data" + i );
				}
			}

			record.addAddress(
					cols,
					-1L );
		}
		else if( Phone.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			String number = getStringValue( values, Phone.NUMBER );
			// Missing or empty numbers are dropped; a missing DATA2 defaults to Phone.TYPE_MOBILE.
			if( number != null && number.length() > 0 )
			{
				int type = getData2AsInt( values, Phone.TYPE_MOBILE );
				record.addPhone( number, type, getStringValue( values, Phone.LABEL ), -1L );
			}
		}
		else if( Email.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			String email = getStringValue( values, Email.DATA );
			if( email != null && email.length() > 0 )
			{
				int type = getData2AsInt( values, Email.TYPE_HOME );
				record.addEmail( email, type, getStringValue( values, Email.LABEL ), -1L );
			}
		}
		else if( Im.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			String data = getStringValue( values, Im.DATA );
			if( data != null && data.length() > 0 )
			{
				String protocol = getStringValue( values, Im.PROTOCOL );
				String customProtocol = getStringValue( values, Im.CUSTOM_PROTOCOL );
				int type = getData2AsInt( values, Im.TYPE_HOME );
				String label = getStringValue( values, Im.LABEL );
				record.addIm( data, protocol, customProtocol, type, label, -1L );
			}
		}
		else if( Website.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			String url = getStringValue( values, Website.URL );
			if( url != null && url.length() > 0 )
			{
				int type = getData2AsInt( values, Website.TYPE_BLOG );
				String label = getStringValue( values, Website.LABEL );
				record.addUrl( url, type, label, -1L );
			}
		}
		else if( CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			String dateTime = getStringValue( values, CommonDataKinds.Event.START_DATE );
			// A missing DATA2 defaults to TYPE_ANNIVERSARY, so only events explicitly typed as
			// birthdays are stored.
			int type = getData2AsInt( values, CommonDataKinds.Event.TYPE_ANNIVERSARY );

			if( type == CommonDataKinds.Event.TYPE_BIRTHDAY )
			{
				record.birthday = dateTime;
			}
		}
		else if( Note.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			record.note = getStringValue( values, Note.NOTE );
		}

		return true;
	}

	/**
	 * Adds one cursor row to record according to its MIME type, reading fixed PROJECTION indexes
	 * (DATA1 at 3, DATA2 at 4, and so on), with the row _ID at 15 passed as each entry's row id.
	 * Logs the row and returns false only for MIME types it does not handle.
	 */
	static boolean readDataRow( VCard record, String mimeType, Cursor c )
	{
		boolean result = true;
		if( Photo.CONTENT_ITEM_TYPE.equals( mimeType ) )
		{
			// record.photoId takes column 15, the data row _ID, and photo takes the DATA15 blob.
			record.photoId = c.getLong( 15 );
			record.photo = c.getBlob( 16 /* PHOTO_DATA15 */);
		}
		else
		{
			// A non-null DATA15 on any row other than photo, name or event marks the record
			// modified and is logged; the branches below still store the row.
			if( !c.isNull( 16 ) && !StructuredName.CONTENT_ITEM_TYPE.equals( mimeType )
					&& !CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				record.modified = true;
				LogUtil.logError( "Acme.ContactLoader", "BLOB DIRTY! " + mimeType + ", " + c.getString( 3 )
						+ ", _ID=" + c.getLong( 15 ) );
			}

			if( GroupMembership.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				// Group rows keep their DATA1 group id with no title.
				record.addCategory( c.getLong( 3 ), (String) null, c.getLong( 15 ) );
			}
			else if( StructuredName.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				String displayName = c.getString( 3 /* DISPLAY_NAME */);
				String givenName = c.getString( 4 /* GIVEN_NAME */);
				String familyName = c.getString( 5 /* FAMILY_NAME */);
				String prefix = c.getString( 6 /* PREFIX */);
				String middleName = c.getString( 7 /* MIDDLE_NAME */);
				String suffix = c.getString( 8 /* SUFFIX */);
				String phoneticGivenName = c.getString( 9 /* PHONETIC_GIVEN_NAME */);

				record.setName(
						displayName,
						givenName,
						middleName,
						familyName,
						prefix,
						suffix,
						phoneticGivenName
						);
				record.structuredName.rowId = c.getLong( 15 );
				// Starred and ringtone come from columns 18 and 17, which are read only from the
				// name row.
				record.starred = c.getInt( 18 ) == 1;

				String ringtone = c.getString( 17 /* CUSTOM_RING */);
				// The custom ringtone is kept in record.ringtone only when it differs from the
				// default ringtone; a match becomes null.
				if( defaultRingtone != null && defaultRingtone.equals( ringtone ) )
				{
					record.ringtone = null;
				}
				else
				{
					record.ringtone = ringtone;
				}
			}
			else if( Organization.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				String corp = c.getString( 3 /* COMPANY */);
				int type = c.getInt( 4 /* TYPE */);

				String label = c.getString( 5 /* LABEL */);
				String title = c.getString( 6 /* TITLE */);
				String dept = c.getString( 7 /* DEPARTMENT */);

				record.addOrganization(
						type,
						corp,
						dept,
						title,
						label,
						c.getLong( 15 )
						);
			}
			else if( StructuredPostal.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				// Copies DATA1 to DATA10 (columns 3 to 12) in order, so slot 1 holds the type as
				// the cursor returns it.
				String data[] = new String[10];
				for( int i = 0; i < data.length; i++ )
				{
					data[i] = c.getString( 3 + i );
				}
				record.addAddress(
						data,
						c.getLong( 15 )
						);
			}
			else if( Phone.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				record.addPhone( c.getString( 3 ), c.getInt( 4 ), c.getString( 5 ), c.getLong( 15 ) );
			}
			else if( Email.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				record.addEmail( c.getString( 3 ), c.getInt( 4 ), c.getString( 5 ), c.getLong( 15 ) );
			}
			else if( Im.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				// Protocol and custom protocol come from DATA5 and DATA6, at columns 7 and 8.
				record.addIm(
						c.getString( 3 /* DATA */),
						c.getString( 7 /* PROTOCOL */),
						c.getString( 8 /* CUSTOM_PROTOCOL */),
						c.getInt( 4 /* TYPE */),
						c.getString( 5 /* LABEL */),
						c.getLong( 15 ) );
			}
			else if( Website.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				record.addUrl(
						c.getString( 3 ),
						c.getInt( 4 ),
						c.getString( 5 ),
						c.getLong( 15 ) );
			}
			else if( CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				String event = c.getString( 3 );
				int type = c.getInt( 4 );

				// Only birthday events are kept; events of other types are read and discarded.
				if( type == CommonDataKinds.Event.TYPE_BIRTHDAY )
				{
					record.birthday = event;
				}
			}
			else if( Note.CONTENT_ITEM_TYPE.equals( mimeType ) )
			{
				record.note = c.getString( 3 );
			}
			else if( "vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile".equals( mimeType ) )
			{
				record.attachPhoneInfo(
						c.getString( 3 ),
						c.getString( 4 ),
						c.getString( 5 ),
						c.getString( 6 ),
						c.getLong( 15 )
						);
			}
			else if( "vnd.android.cursor.item/vnd.com.tencent.mm.plugin.sns.timeline".equals( mimeType ) )
			{
				record.attachPhoneInfoAlt(
						c.getString( 3 ),
						c.getString( 4 ),
						c.getString( 5 ),
						c.getString( 6 ),
						c.getLong( 15 )
						);
			}
			else
			{
				LogUtil.logError( "Acme.ContactLoader", LogUtil.cursorToString( c ) );
				result = false;
			}
		}

		return result;
	}

	/**
	 * Takes the accounts of the queried type and keeps those whose type has a sync adapter for the
	 * contacts authority that supports uploading. It returns one of them at random, or null when
	 * none qualify.
	 */
	static Account pickSyncAccount( Context context, VCard cv )
	{
		AccountManager manager = AccountManager.get( context.getApplicationContext() );
		AuthenticatorDescription[] desc = manager.getAuthenticatorTypes();
		PackageManager pm = context.getPackageManager();
		for( AuthenticatorDescription d : desc )
		{
			String packageName = d.packageName;
			int labelId = d.labelId;
			if( labelId > 0 )
			{
				pm.getText( packageName, labelId, null );
			}
		}

		Account[] accounts = manager.getAccountsByType( "com.google" );
		HashSet<String> syncableAuth = new HashSet<String>();
		// Collects each account type whose contacts sync adapter can upload; the set holds each
		// type once.
		SyncAdapterType[] syncTypes = ContentResolver.getSyncAdapterTypes();
		for( SyncAdapterType sync : syncTypes )
		{
			if( ContactsContract.AUTHORITY.equals( sync.authority ) && sync.supportsUploading() )
			{
				syncableAuth.add( sync.accountType );
			}
		}

		List<Account> realAccounts = new ArrayList<Account>();
		for( Account acc : accounts )
		{
			if( syncableAuth.contains( acc.type ) )
			{
				realAccounts.add( acc );
			}
		}

		if( realAccounts.size() == 0 )
		{
			return null;
		}

		LogUtil.logError( "Acme.ContactLoader", "Account Count: " + realAccounts.size() );
		for( int i = 0; i < realAccounts.size(); i++ )
		{
			LogUtil.logError( "Acme.ContactLoader", "Account " + i + ": " + realAccounts.get( i ).name + "/"
					+ realAccounts.get( i ).type + ", [" + realAccounts.get( i ) + "]" );
		}

		// A negative random value is negated, then reduced modulo the account count. For example,
		// a nextInt of -7 with three accounts becomes 7, and 7 % 3 = 1 selects the second account.
		long seed = System.currentTimeMillis();
		Random rand = new Random( seed );
		int pos = rand.nextInt();
		if( pos < 0 )
		{
			pos = -pos;
		}

		pos = pos % realAccounts.size();
		return realAccounts.get( pos );
	}
}
