package com.bratanex.dialer.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.util.QrCodeRenderer;

import java.io.IOException;
import java.io.InputStream;

public class ContactLookup
{
	/**
	 * Search a contact id from system by given display name and phone number
	 * 
	 * @param context
	 *            : the application context
	 * @param returnRawId
	 *            : whether return raw ID or just contact id
	 * @return the (raw) contact id, or -1 if none is found
	 */
	private static long findContactId( Context context,
			String displayName, String number, boolean returnRawId )
	{
		Cursor c = null;
		long id = -1;
		long rawId = -1;
		try
		{
			// String.valueOf turns a null name into the text "null", so the query then matches
			// only a contact whose display name is literally that text.
			c = context.getContentResolver().query( Phone.CONTENT_URI,
					new String[]
					{
					Phone.DISPLAY_NAME,
					Phone.NUMBER,
					Phone.CONTACT_ID,
					Phone.RAW_CONTACT_ID
					},
					Phone.DISPLAY_NAME + " = ?", new String[]
					{
					String.valueOf( displayName )
					}, null );
			// moveToNext places the cursor on the first row, and an empty result returns -1.
			if( c != null && c.moveToNext() )
			{
				int count = c.getCount();
				// Several rows come from namesakes or from one contact with several numbers, and
				// only then is the number checked. A single row is accepted without comparing
				// numbers.
				if( count > 1 )
				{
					/*
					 * There are several contacts with the same names, we check its phone number
					 * to be sure that this is the proper contact
					 */
					for( int i = 0; i < count; i++ )
					{
						String checkPhoneNumber = c.getString( 1 );
						checkPhoneNumber = PhoneNumberLocator.stripDialPrefix( checkPhoneNumber,
								PhoneNumberLocator.countryPrefix );
						// This is a substring test on the stored number after its dial prefix is
						// removed. A stored "5678" matches a caller number "12345678", and the
						// first matching row wins.
						if( number != null && number.contains( checkPhoneNumber ) )
						{
							id = c.getLong( 2 );
							rawId = c.getLong( 3 );
							break;
						}
						else
						{
							c.moveToNext();
						}
					}

					// No row matched the given number.
					if( id < 0 || rawId < 0 )
					{
						return -1;
					}
				}
				else
				{
					id = c.getLong( 2 ); // 获取联系人ID
					rawId = c.getLong( 3 ); // ID in raw contacts
				}
			}
			else
			{
				return -1;
			}

			if( returnRawId )
			{
				return rawId;
			}

			return id;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			if( c != null )
			{
				c.close();
			}
		}

		// Reached only after an exception, which is reported as -1 like a miss.
		return -1;
	}

	public static Bitmap loadContactPhoto( Context context, long contactId,
			int reqWidth, int maxHeight )
	{
		Bitmap photo = null;
		// A negative id returns null with no fallback icon, unlike a contact that simply has no
		// photo.
		if( contactId < 0 )
		{
			return null;
		}

		Uri uri = ContentUris.withAppendedId( Contacts.CONTENT_URI, contactId );
		InputStream in = Contacts.openContactPhotoInputStream( context.getContentResolver(), uri );
		if( in != null )
		{
			photo = BitmapFactory.decodeStream( in );
			// Scaling happens only for a positive height; otherwise the photo keeps its decoded
			// size.
			if( maxHeight >= 1 )
			{
				photo = QrCodeRenderer.scaleBitmap( photo, reqWidth, maxHeight );

				try
				{
					in.close();
				}
				catch( IOException ex )
				{
				}
			}
		}
		else
		{
			// A contact without a stored photo gets the cached "icon" image instead.
			photo = IconCache.loadIcon( context, "icon", reqWidth, maxHeight );
		}

		return photo;
	}

	public static String getDefaultRingtone( Context context )
	{
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri( context,
				RingtoneManager.TYPE_RINGTONE );
		return uri != null ? uri.toString() : null;
	}

	/**
	 * Get the title name of the Uri
	 */
	public static String getRingtoneTitle( Context context, Uri ringtoneUri )
	{
		String title = null;
		// A null Uri means no ringtone. The default ringtone Uri gets the default label instead of
		// its resolved title.
		if( ringtoneUri == null )
		{
			title = context.getResources().getString( R.string.str_none );
		}
		else if( ringtoneUri.equals( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE ) ) )
		{
			title = context.getResources().getString( R.string.str_default_ring );
		}
		else
		{
			Cursor cursor = context.getContentResolver().query( ringtoneUri,
					new String[]
					{
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DATA
					}, null, null, null );
			if( cursor != null )
			{
				// title stays null when the Uri resolves to no row.
				if( cursor.moveToNext() )
				{
					title = cursor.getString( 0 );
				}
				cursor.close();
			}
		}

		return title;
	}

	public static String getRingtoneTitleFromString( Context context, String uriString )
	{
		return getRingtoneTitle( context, Uri.parse( uriString ) );
	}

	/**
	 * Jump to the contact view activity
	 * 
	 * @param context
	 *            : the application context
	 */
	public static void openContactByName( Context context,
			String name, String phoneNumber )
	{
		long id = findContactId( context, name, phoneNumber, false );
		// Nothing is opened when no contact matches.
		if( id != -1 )
		{
			Uri uri = ContentUris.withAppendedId( Contacts.CONTENT_URI, id );
			Intent intent = new Intent();
			intent.setAction( Intent.ACTION_VIEW );
			intent.setData( uri );
			// Needed when context is not an Activity, such as the application context.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity( intent );
		}
	}

	/**
	 * Update the notes field of the contact
	 * 
	 * @param context
	 *            : application context
	 * @param dataId
	 *            : the contact id
	 * @param note
	 *            : the notes string
	 */
	public static boolean updateContactNote( Context context,
			long dataId, String note )
	{
		boolean success = false;
		VCard record = ContactLoader.loadContactById( context, dataId );
		if( record != null )
		{
			// update is true only when a non-empty note was loaded; without one the note is
			// inserted (saveContactBatch's isNewContact). An unchanged note skips the write and
			// counts as success.
			boolean update = ( record.note != null && record.note.length() > 0 );
			if( update && record.note.equals( note ) )
			{
				success = true;
			}
			else
			{
				record.note = note;
				success = ContactOperations.saveContactBatch( context, record, !update );
			}
		}

		return success;
	}

	/**
	 * @return
	 *         the Uri of the image path
	 */
	public static Uri resolveContactUri( Context context,
			String name, String phoneNumber )
	{
		Uri uri = null;
		// Lookup order is the icon cache, then the contact's Uri, then a remote PNG address built
		// from the number. A null or empty number gives null.
		if( phoneNumber != null && phoneNumber.length() >= 1 )
		{
			uri = IconCache.getIconUri( context, phoneNumber );
			if( uri == null )
			{
				long id = findContactId( context, name, phoneNumber, false );
				if( id >= 0 )
				{
					uri = ContentUris.withAppendedId( Contacts.CONTENT_URI, id );
				}
				else
				{
					uri = Uri.parse( "http://images.example/img/" + phoneNumber + ".png" );
				}
			}
		}

		return uri;
	}
}
