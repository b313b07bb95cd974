/*
 * Imports plain contact directory files as encrypted copies, loads one of them into a shared
 * record list, and shows that list in a RecyclerView with sticky group headers while also
 * answering number-to-contact lookups. importEntFile calls saveEntFile, which names the file from
 * its header lines, encrypts it into one directory, copies the result into another and records the
 * path and password in the database cache. findEntryInFiles later walks that cache to decrypt each
 * file and look up a number. loadEntryFile decrypts a single file into the static entries list,
 * which the static lookups, matchEntries and every adapter instance share. The adapter shows
 * entries directly, through filteredIndexes built by setFilter or filterEntries, or shows database
 * search results after searchEntries. setFilter and filterEntries only rebuild the index list and
 * leave notifying the view to the caller.
 */
package com.bratanex.dialer.ent;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bratanex.util.CircleTransformation;
import com.bratanex.util.Crypto;
import com.bratanex.util.FileUtils;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NameUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.NumberFilter;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.bratanex.extra.TextDrawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class EntAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>
{
	/**
	 * View types returned by getItemViewType: a plain record, a record flagged as header, the web
	 * view placeholder at index 0, and a database search result; onCreateViewHolder builds the
	 * same holder for the first two.
	 */
	private final int HDR_ITEM = 0;
	private final int HDR_ITEM_1 = 1;
	private final int HDR_ITEM_TOP = 2;
	private final int HDR_ITEM_CUST = 3;

	private Context appContext;
	private Handler handler;
	private WebView webView;

	/**
	 * Format of the last loaded file (FMT_ENT_1 to FMT_ENT_3), or -1 until a header line is seen;
	 * listEntFiles reads it to decide how to build the group tree.
	 */
	private static int headerStyle = -1;
	/**
	 * Header markers and default group names come from resources and are static so the static
	 * lookup and import methods can use them; either the constructor or initResStrings fills them.
	 */
	private static String entHeader;
	private static String entHeader2;
	private static String entHeader3;
	private static String headquarterName;
	private static String customerName;
	private static String yellowPageName;
	/**
	 * loadedFileName is the full path whose records are in entries and lets a repeated load skip
	 * decryption; currentFileName is only the last path segment, compared against directory
	 * listings and cached paths.
	 */
	private static String loadedFileName;
	private static String currentFileName;

	/**
	 * Metadata lines read before the format header of the loaded file; a url line also adds the
	 * web view placeholder record.
	 */
	private static String title;
	private static String subtitle;
	private static String url;
	private static String date;
	/**
	 * Static, so every adapter instance and the static lookup methods see the same loaded records.
	 */
	private static List<ContactRecord> entries;
	private static List<ContactRecord> spareEntries;

	/**
	 * True when entries[0] is the web view placeholder, which binding, header ids and
	 * getVisibleCount skip.
	 */
	private boolean hasTopHeader = false;
	private boolean useDefaultLayout = true;
	private int viewMode = 0;
	/**
	 * When non-null, the list shows only these indexes into entries, in this order; null means
	 * every entry is shown.
	 */
	private List<Integer> filteredIndexes = null;
	/**
	 * The last group filter is kept here so filterEntries can restore it or combine a keyword with
	 * it.
	 */
	private String filterTitle;
	private String filterSubtitle;
	private int filterPosition = -1;
	/**
	 * Keyword applied by filterEntries; it is also the text highlighted in names and the base for
	 * incremental narrowing.
	 */
	private String highlightQuery;
	private List<EntMember> searchResults;
	private String searchQuery;
	private int iconWidth;
	private int iconHeight;
	private int iconRadius;
	/**
	 * Avatar colors are cycled by record index; the constructor replaces the last two slots with
	 * theme colors.
	 */
	private int[] avatarColors = {
			Color.rgb(0x80, 0x80, 0xFF),
			Color.rgb(0x33, 0xBD, 0xFF),
			Color.rgb(0x00, 0xE2, 0x00),
			Color.rgb(0x00, 0xEC, 0xEC),
			0xFFFFFFFF,
			0xFFFFFFFF
	};
	private int primaryTextColor;

	/**
	 * The static record lists are created only when still null, so a new adapter keeps records
	 * loaded by an earlier one, while the resource strings are read again every time.
	 */
	EntAdapter(Context context, Handler h)
	{
		appContext = context;
		handler = h;

		if (entries == null)
			entries = new ArrayList<ContactRecord>();
		if (spareEntries == null)
			spareEntries = new ArrayList<ContactRecord>();
		searchResults = new ArrayList<EntMember>();
		entHeader = appContext.getResources().getString(R.string.str_ent_header);
		entHeader2 = appContext.getResources().getString(R.string.str_ent_header_2);
		entHeader3 = appContext.getResources().getString(R.string.str_ent_header_3);
		headquarterName = appContext.getResources().getString(R.string.str_headquarter);
		customerName = appContext.getResources().getString(R.string.str_customer);
		yellowPageName = appContext.getResources().getString(R.string.str_yellow_page);
		iconWidth = context.getResources().getDimensionPixelSize(R.dimen.iconWidthNormal);
		iconHeight = context.getResources().getDimensionPixelSize(R.dimen.iconHeightNormal);
		// The placeholder corner radius is one sixth of the normal icon radius dimension.
		iconRadius = context.getResources().getDimensionPixelSize(R.dimen.iconRadiusNormal) / 6;
		avatarColors[4] = context.getResources().getColor(R.color.colorAccent);
		avatarColors[5] = context.getResources().getColor(R.color.colorDialerCall);
		primaryTextColor = appContext.getResources().getColor(R.color.colorPrimaryText);
	}

	/**
	 * Scores one number of a record: -1 when the number is null or shorter than 3 chars, which
	 * lets the caller keep the name for the next number; in detail mode the value from
	 * NumberFilter.matchType; otherwise 1 when NumberFilter.matchesName succeeds and 0 when it
	 * fails. The search keyword arrives in the parameter named code.
	 */
	private static int matchScore(String number, String name, String code, boolean allowCode, LinkedHashMap<String, String> numbers, boolean fuzzy)
	{
		int rc = 0;
		if (number == null || number.length() < 3)
			rc = -1;
		else if (allowCode)
			rc = NumberFilter.matchType(number, name, code, fuzzy);
		else if (name != null && NumberFilter.matchesName(number, name, code))
			rc = 1;
		return rc;
	}

	// Exact matches are put into directNumbers, partial ones into indirectNumbers
	public static int matchEntries(String keyword, boolean byDetail, LinkedHashMap<String, String> directNumbers, LinkedHashMap<String, String> indirectNumbers, boolean fuzzy)
	{
		int result = 0;
		int rc = 0;

		if (entries == null)
			return result;
		// Each record is tested on its code, then its phone, then altPhone, stopping at the first
		// step that settles it.
		for (int i = 0; i < entries.size(); i++)
		{
			String name = entries.get(i).name;
			rc = matchScore(entries.get(i).code, name, keyword, byDetail, directNumbers, fuzzy);
			// A score of 1 puts the code and both phone numbers of at least 3 chars into
			// directNumbers and finishes the record.
			if (rc == 1)
			{
				directNumbers.put(entries.get(i).code, name);
				if (entries.get(i).phone != null && entries.get(i).phone.length() >= 3)
					directNumbers.put(entries.get(i).phone, entries.get(i).name);
				if (entries.get(i).altPhone != null && entries.get(i).altPhone.length() >= 3)
					directNumbers.put(entries.get(i).altPhone, entries.get(i).name);
				continue;
			}
			else if (rc >= 2)
			{
				indirectNumbers.put(entries.get(i).code, entries.get(i).name);
				// A score of 2 adds the phones as well and finishes; a score of 3 or more records
				// only the code and goes on to try the phones.
				if (rc < 3)
				{
					if (entries.get(i).phone != null && entries.get(i).phone.length() >= 3)
						indirectNumbers.put(entries.get(i).phone, entries.get(i).name);
					if (entries.get(i).altPhone != null && entries.get(i).altPhone.length() >= 3)
						indirectNumbers.put(entries.get(i).altPhone, entries.get(i).name);
					continue;
				}
			}
			// A number checked without a match does not try the name again
			if (rc >= 0 && rc < 3)
				name = null;
			// Outside detail mode, the phones are tried only while the name is still set, which
			// happens when the code was shorter than 3 chars (score -1) or scored 3 or more. For
			// example, code "12" scores -1, the name stays, and the phone is then tested by name.
			if (byDetail || name != null)
			{
				// Scoring of the phone mirrors the code step: 1 is direct, 2 adds altPhone
				// indirectly and finishes, and 3 or more keeps going.
				rc = matchScore(entries.get(i).phone, name, keyword, byDetail, directNumbers, fuzzy);
				if (rc == 1)
				{
					directNumbers.put(entries.get(i).phone, entries.get(i).name);
					if (entries.get(i).altPhone != null && entries.get(i).altPhone.length() >= 3)
						directNumbers.put(entries.get(i).altPhone, entries.get(i).name);
					continue;
				}
				else if (rc >= 2)
				{
					indirectNumbers.put(entries.get(i).phone, entries.get(i).name);
					if (rc < 3)
					{
						if (entries.get(i).altPhone != null && entries.get(i).altPhone.length() >= 3)
							indirectNumbers.put(entries.get(i).altPhone, entries.get(i).name);
						continue;
					}
				}
				if (rc >= 0 && rc < 3)
					name = null;
				// altPhone is the last chance for this record; its number alone is stored in
				// whichever map matches.
				rc = matchScore(entries.get(i).altPhone, name, keyword, byDetail, directNumbers, fuzzy);
				if (rc == 1)
				{
					directNumbers.put(entries.get(i).altPhone, entries.get(i).name);
					continue;
				}
				else if (rc >= 2)
				{
					indirectNumbers.put(entries.get(i).altPhone, entries.get(i).name);
				}
			}
		}

		return result;
	}

	/**
	 * Looks up a number across every imported file recorded in the cache and returns the first
	 * record found, or null.
	 */
	public static ContactRecord findEntryInFiles(Context context, String number)
	{
		ContactRecord result = null;
		if (number == null || number.length() < 3)
			return result;

		HashMap<String, String> keys = new HashMap<String, String>();
		DialerDatabase db = new DialerDatabase(context);
		db.open();

		// Each cache row maps column 1, used as the file path, to column 4, used as the password
		// passed to parseEntryFile.
		Cursor c = db.queryCache(CACHE_ENTFILE);
		if (c != null)
		{
			while (c.moveToNext())
			{
				keys.put(c.getString(1), c.getString(4));
			}
			c.close();
		}

		db.close();

		// With no imported files there is nothing to decrypt, so the method returns before
		// touching resources.
		if (keys.size() < 1)
			return result;

		// parseEntryFile needs the header markers, which may not be set yet if no adapter has been
		// created.
		initResStrings(context);
		// HashMap iteration order is unspecified, so when several files hold the number, which
		// file's record is returned is not fixed.
		Iterator<String> it = keys.keySet().iterator();
		while (it.hasNext())
		{
			String fileName = it.next();
			// The file already loaded in memory is searched directly instead of being decrypted
			// again.
			if (currentFileName != null && fileName.endsWith("/" + currentFileName))
				result = findEntryByNumber(number);
			else
				result = parseEntryFile(fileName, keys.get(fileName), number);
			if (result != null)
				break;
		}

		return result;
	}

	/**
	 * Like findEntryByNumber, but a non-null name must also equal the record's name.
	 */
	public static ContactRecord findEntryByNumberAndFilter(String name, String number)
	{
		if (entries == null || number == null || number.length() < 3)
			return null;
		// Numbers of up to 6 chars are compared to the record code exactly; longer ones go through
		// PhoneNumberLocator.isSameNumber against all three phone fields.
		if (number.length() <= 6)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				if (number.equals(entries.get(i).code) && (name == null || name.equals(entries.get(i).name)))
					return entries.get(i);
			}
		}
		else
		{
			for (int i = 0; i < entries.size(); i++)
			{
				if (name == null || name.equals(entries.get(i).name))
				{
					if (PhoneNumberLocator.isSameNumber(number, entries.get(i).phone)
							|| PhoneNumberLocator.isSameNumber(number, entries.get(i).altPhone)
							|| PhoneNumberLocator.isSameNumber(number, entries.get(i).phone3))
					{
						return entries.get(i);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Decrypts one file and scans it for the first record whose code or phone fields equal number,
	 * returning a new ContactRecord or null. The number must be non-null, because its length is
	 * read without a check.
	 */
	private static ContactRecord parseEntryFile(String entFilePath, String password, String number)
	{
		if (entFilePath == null || password == null)
			return null;

		// Patterns for a multi-number field: the number followed by ';' at its start, or preceded
		// by ';' at its end.
		String numberWithSemicolon = number + ";";
		String numberSemicolonPrefixed = ";" + number;
		String numberWithComma = null;
		// For a short number, a quick text test for ",number," rejects lines where the number
		// cannot be a whole field.
		if (number.length() <= 6)
			numberWithComma = "," + number + ",";
		String line;
		String thisRemark = null;
		String currentTitle = null;
		String currentUrl = null;
		int fileStyle = -1;
		ContactRecord foundEntry = null;
		BufferedReader reader = null;

		String content = readEntText(entFilePath, password);
		if (content == null)
			return foundEntry;

		try
		{
			reader = new BufferedReader(new StringReader(content));

			while (true)
			{
				line = reader.readLine();
				if (line == null) break;
				line = line.trim();

				// Lines before the format header are metadata: the first is the title, the second
				// becomes each found record's remark, and an http line is the url.
				if (fileStyle < 0)
				{
					if (line.startsWith(entHeader))
						fileStyle = FMT_ENT_1;
					else if (line.startsWith(entHeader2))
						fileStyle = FMT_ENT_2;
					else if (line.startsWith(entHeader3))
						fileStyle = FMT_ENT_3;
					else
					{
						int i = line.length() - 1;
						// Remove trailing commas
						while (i > 0 && line.charAt(i) == ',') i--;
						if (i < line.length() - 1)
							line = line.substring(0, i + 1);
						if (currentTitle == null) // Title string
							currentTitle = line;
						else if (thisRemark == null) // The line after the title is kept as the remark
							thisRemark = line;
						else if (currentUrl == null && line.startsWith("http"))
							currentUrl = line;
					}
					continue;
				}

				// A short number must appear as a whole field
				if (numberWithComma != null && !line.contains(numberWithComma))
					continue;
				// Lines shorter than 32 chars are not treated as records.
				if (line.length() < 32)
					continue;
				if (line.startsWith("姓名,")) // Skip the column title line, if present
					continue;

				// Keep the last segment even if it is empty
				if (line.endsWith(","))
					line = line + " ";
				String[] components = StringUtil.split(line, ',');
				if (components.length < 7)
					continue;

				// Fields 1 to 3 hold the code, the phone and a number list; only the phone has its
				// dashes removed before comparing.
				String code = components[1].trim();
				String phone = components[2].trim().replace("-", "");
				String phones = components[3].trim();

				// For example, a list "5551;5552" matches number 5551 through the prefix test and
				// 5552 through the suffix test; a list without ';' must equal the number exactly.
				if (phones.indexOf(';') >= 0)
				{
					if (!code.equals(number) && !phone.equals(number) && !phones.startsWith(numberWithSemicolon) && !phones.endsWith(numberSemicolonPrefixed))
						continue;
				}
				else if (!code.equals(number) && !phone.equals(number) && !phones.equals(number))
					continue;

				// The field layout depends on the format, and each layout needs a minimum field
				// count and a first field of at least 2 chars; an empty group field is replaced by
				// headquarterName.
				if (fileStyle == FMT_ENT_1)
				{
					if (components.length >= 7 && components[0].length() >= 2)
					{
						String strAffGroup = components[5];
						if (strAffGroup == null || strAffGroup.length() < 1)
							strAffGroup = headquarterName;
						// Format 1 needs 7 fields and passes an empty string where formats 2 and 3
						// pass field 5.
						foundEntry = new ContactRecord(components[0], "", strAffGroup, components[6],
								components[1], components[2], components[3], components[4]);
						foundEntry.remark = thisRemark;
						break;
					}
				}
				else if (fileStyle == FMT_ENT_2)
				{
					if (components.length >= 8 && components[0].length() >= 2)
					{
						String strAffGroup = components[6];
						if (strAffGroup == null || strAffGroup.length() < 1)
							strAffGroup = headquarterName;
						foundEntry = new ContactRecord(components[0], components[5], strAffGroup, components[7],
								components[1], components[2], components[3], components[4]);
						foundEntry.remark = thisRemark;
						break;
					}
				}
				else if (fileStyle == FMT_ENT_3)
				{
					// Format 3 needs 10 fields and passes fields 8 and 9 as two extra values.
					if (components.length >= 10 && components[0].length() >= 2)
					{
						String strAffGroup = components[6];
						if (strAffGroup == null || strAffGroup.length() < 1)
							strAffGroup = headquarterName;
						foundEntry = new ContactRecord(components[0], components[5], strAffGroup, components[7],
								components[8], components[9], components[1], components[2], components[3], components[4]);
						foundEntry.remark = thisRemark;
						break;
					}
				}
			}
		}
		catch (IOException e)
		{
			// Read errors are logged, and whatever was found so far is returned, which is null if
			// the loop had not yet matched.
			LogUtil.logException(LOG_TAG, e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e){}
			}
		}

		return foundEntry;
	}

	// Returns a status line with a numeric code
	public static String importEntFile(Context context, String entFilePath, String password)
	{
		String rc = null;

		// Passwords shorter than 4 chars are rejected before any file work.
		if (password == null || password.length() < 4)
			return FMT_ENT_ERROR_1;

		initResStrings(context);
		String result = saveEntFile(entFilePath, password);
		// The save result is mapped to a status line: an existing same-or-newer file, a failure,
		// or success.
		if ("ERR:EXISTS".equals(result))
			rc = FMT_ENT_ERROR_6;
		else if (result == null)
			rc = FMT_ENT_ERROR_5;
		else
		{
			DialerDatabase db = new DialerDatabase(context);
			db.open();
			// The row is deleted before it is added, so each saved path keeps one cache row
			// carrying the latest password, which findEntryInFiles reads.
			db.deleteCache(CACHE_ENTFILE, result);
			db.addCache(CACHE_ENTFILE, result, password, null);
			db.close();
			rc = FMT_ENT_SUCCESS;
		}

		return rc;
	}

	/**
	 * Same matching as findEntryByNumber, returning only the record name.
	 */
	public static String findNameByNumber(String number)
	{
		if (entries == null || number == null || number.length() < 3)
			return null;
		if (number.length() <= 6)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				if (number.equals(entries.get(i).code))
					return entries.get(i).name;
			}
		}
		else
		{
			for (int i = 0; i < entries.size(); i++)
			{
				if (PhoneNumberLocator.isSameNumber(number, entries.get(i).phone)
						|| PhoneNumberLocator.isSameNumber(number, entries.get(i).altPhone)
						|| PhoneNumberLocator.isSameNumber(number, entries.get(i).phone3))
				{
					return entries.get(i).name;
				}
			}
		}
		return null;
	}

	/**
	 * Fills the static resource strings only when they were never set, for static callers that run
	 * without an adapter.
	 */
	private static void initResStrings(Context context)
	{
		if (entHeader == null)
		{
			entHeader = context.getResources().getString(R.string.str_ent_header);
			entHeader2 = context.getResources().getString(R.string.str_ent_header_2);
			entHeader3 = context.getResources().getString(R.string.str_ent_header_3);
			headquarterName = context.getResources().getString(R.string.str_headquarter);
			customerName = context.getResources().getString(R.string.str_customer);
			yellowPageName = context.getResources().getString(R.string.str_yellow_page);
		}
	}

	// Builds "<subtitle>_<date>.ent" from the header lines of a plain file
	private static String buildEntFileName(String entFilePath)
	{
		String datePart = null;
		String groupPart = null;

		// Reads the plain source file in its detected encoding, not a decrypted copy.
		String encoding = FileUtils.detectEncoding(entFilePath);
		BufferedReader reader = null;
		String line;
		String titleLine = null;
		String currentUrl = null;
		int fileStyle = -1;
		int minFields = 0;

		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(entFilePath)), encoding));

			while ((line = reader.readLine()) != null)
			{
				line = line.trim();

				// Metadata lines come before the format header: the first is the title, the second
				// is groupPart and names the file, an http line is the url, and an 8-digit line
				// can give the date.
				if (fileStyle < 0)
				{
					if (line.startsWith(entHeader))
					{
						// minFields matches the per-format minimum used when parsing records: 7, 8
						// or 10.
						fileStyle = FMT_ENT_1;
						minFields = 7;
						// If no date line came before the header, the current date is used.
						if (datePart == null)
							datePart = TimeUtils.formatDate(System.currentTimeMillis(), false);
					}
					else if (line.startsWith(entHeader2))
					{
						fileStyle = FMT_ENT_2;
						minFields = 8;
						if (datePart == null)
							datePart = TimeUtils.formatDate(System.currentTimeMillis(), false);
					}
					else if (line.startsWith(entHeader3))
					{
						fileStyle = FMT_ENT_3;
						minFields = 10;
						if (datePart == null)
							datePart = TimeUtils.formatDate(System.currentTimeMillis(), false);
					}
					else
					{
						int i = line.length() - 1;
						// Remove trailing commas
						while (i > 0 && line.charAt(i) == ',') i--;
						if (i < line.length() - 1)
							line = line.substring(0, i + 1);
						// A date line must be 8 digits starting with "20" whose fifth char is '0',
						// or '1' with a sixth char of at most '2'; a line with '1' then '3' in
						// those places is not taken as a date.
						if (titleLine == null)
							titleLine = line;
						else if (groupPart == null)
							groupPart = line;
						else if (currentUrl == null && line.startsWith("http"))
							currentUrl = line;
						else if (datePart == null && line.length() == 8
								&& line.startsWith("20") && StringUtil.isDigits(line)
								&& (line.charAt(4) == '0' || line.charAt(4) == '1'
									&& line.charAt(5) <= '2'))
							datePart = line;
					}
					continue;
				}

				if (line.endsWith(","))
					line = line + " ";
				String[] components = StringUtil.split(line, ',');

				// Stop at the first valid record
				if (components.length >= minFields && components[0].length() >= 2)
					break;
				LogUtil.logError(LOG_TAG, "Error: " + line);
			}
		}
		catch (IOException e)
		{
			LogUtil.logException(LOG_TAG, e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e) {}
			}
		}

		// The group name must have at least 2 chars and a date must exist; a path separator in the
		// group also rejects it, so the result stays a single file name.
		if (groupPart == null || groupPart.length() < 2 || datePart == null)
			return null;
		if (groupPart.indexOf('/') >= 0 || groupPart.indexOf(File.separatorChar) >= 0)
			return null;

		// For example, groupPart "Sales" gives "Sales_" plus the 8-digit date plus ".ent", which
		// puts "_20" 13 chars from the end, as the listing filters expect.
		return groupPart + "_" + datePart + ".ent";
	}

	/**
	 * Decrypts a file into text, or returns null when decryption fails, throws, or yields fewer
	 * than 100 bytes.
	 */
	private static String readEntText(String entFilePath, String password)
	{
		String content = null;
		try
		{
			byte[] decrypted = Crypto.decryptFile(entFilePath, password);
			// The charset is guessed from at most the first 2048 bytes: a 5000-byte result uses
			// 2048 and a 300-byte result uses all 300.
			if (decrypted != null && decrypted.length >= 100)
				content = new String(decrypted, StringUtil.detectCharset(decrypted, decrypted.length <= 2048 ? decrypted.length : 2048));
		}
		catch (Exception e) {}
		return content;
	}

	/**
	 * Compares two four-string tuples; getHeaderId passes group, subGroup, sub and pinyin. A null
	 * second value in the first tuple gives false, so the first call after startup always computes
	 * a fresh value.
	 */
	private boolean isSameEntry(String title1, String subtitle1, String url1, String date1, String title2, String subtitle2, String url2, String date2)
	{
		if (subtitle1 == null || !subtitle1.equals(subtitle2) || !url2.equals(url1) || !date2.equals(date1))
			return false;
		if ((title1 == null && title2 == null) || (title1 != null && title1.equals(title2)))
			return true;
		return false;
	}

	/**
	 * Searches only the records in memory; findEntryInFiles uses it for the file that is already
	 * loaded.
	 */
	public static ContactRecord findEntryByNumber(String number)
	{
		if (entries == null || number == null || number.length() < 3)
			return null;
		if (number.length() <= 6)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				if (number.equals(entries.get(i).code))
					return entries.get(i);
			}
		}
		else
		{
			for (int i = 0; i < entries.size(); i++)
			{
				if (PhoneNumberLocator.isSameNumber(number, entries.get(i).phone)
						|| PhoneNumberLocator.isSameNumber(number, entries.get(i).altPhone)
						|| PhoneNumberLocator.isSameNumber(number, entries.get(i).phone3))
				{
					return entries.get(i);
				}
			}
		}
		return null;
	}

	// Encrypts the file into the IRX directory, removes older versions with the
	// same prefix from both directories and copies the result into the ENT directory.
	// Returns the new ENT path, "ERR:EXISTS" if the same or a newer version exists,
	// or null on failure.
	static String saveEntFile(String entFilePath, String password)
	{
		String rc = null;

		// Directory paths are joined with file names by plain concatenation, so they are used as
		// directory prefixes.
		String irxPath = SetupOptions.getDirectory(DIR_IRX);
		String entPath = SetupOptions.getDirectory(DIR_ENT);
		if (irxPath == null || entPath == null)
			return rc;

		// A stored file with the same date also counts, so importing the same file twice returns
		// the exists marker.
		if (hasNewerFile(entFilePath) == true)
			return "ERR:EXISTS";

		String entName = buildEntFileName(entFilePath);
		if (entName == null)
			return rc;
		String newFileName = entPath + entName;

		String irxFileName = irxPath + entName;
		// The 4-char ".ent" suffix is swapped for ".irx".
		irxFileName = irxFileName.substring(0, irxFileName.length() - 4) + ".irx";

		// The prefix is everything before the last "_20". The filters accept only names whose last
		// "_20" sits right after that prefix, so "Sales_East_" plus a date is not removed when
		// "Sales" is imported.
		int pos = entName.lastIndexOf("_20");
		final String prefix = entName.substring(0, pos);
		try
		{
			Crypto.encryptFile(entFilePath, irxFileName, password);
			String[] files = (new File(entPath)).list(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					if (name.startsWith(prefix) && name.lastIndexOf("_20") == prefix.length())
						return true;
					return false;
				}
			});
			// Every matching file in the ENT directory is deleted, including one with the new
			// name, before the copy below.
			for (int i = 0; i < files.length; i++)
			{
				File delFile = new File(entPath + files[i]);
				if (delFile.delete())
					LogUtil.logError(LOG_TAG, "DEL: " + entPath + files[i]);
			}
			files = (new File(irxPath)).list(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					if (name.startsWith(prefix) && name.lastIndexOf("_20") == prefix.length())
						return true;
					return false;
				}
			});
			// The file just encrypted is skipped so it survives the cleanup of the IRX directory.
			for (int i = 0; i < files.length; i++)
			{
				if (irxFileName.equalsIgnoreCase(irxPath + files[i]))
					continue;
				File delFile = new File(irxPath + files[i]);
				if (delFile.delete())
					LogUtil.logError(LOG_TAG, "DEL: " + irxPath + files[i]);
			}
			// The ENT copy holds the encrypted bytes under a .ent name, which is why readEntText
			// decrypts .ent files.
			FileUtils.copyFile(irxFileName, newFileName);
			rc = newFileName;
		}
		catch (Exception e)
		{
			// On any exception the result stays null, and files already deleted are not restored.
			LogUtil.logException(LOG_TAG, e);
		}

		return rc;
	}

	/**
	 * Gives "title/subtitle/date" plus "/url" when a url exists, or null when no file header has
	 * been read.
	 */
	public static String getHeaderSummary()
	{
		return title != null ? (title + "/" + subtitle + "/" + date + (url == null ? "" : "/" + url)) : null;
	}

	/**
	 * Reports whether the ENT or IRX directory already holds a file with the same prefix and an
	 * equal or later date than the one this source would produce.
	 */
	public static boolean hasNewerFile(String entFilePath)
	{
		String entPath = SetupOptions.getDirectory(DIR_ENT);
		if (entPath == null)
			return false;

		String entName = buildEntFileName(entFilePath);
		if (entName == null)
			return false;

		int pos = entName.lastIndexOf("_20");
		final String prefix = entName.substring(0, pos);
		// The date part keeps its extension, for example the 8 digits followed by ".ent"; matching
		// names share the prefix length, so substring(pos + 1) lines up in both.
		String date = entName.substring(pos + 1);
		String[] files = (new File(entPath)).list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				if (name.startsWith(prefix) && name.lastIndexOf("_20") == prefix.length() && name.endsWith(".ent"))
					return true;
				else
					return false;
			}
		});
		for (int i = 0; i < files.length; i++)
		{
			// A plain string comparison works because the dates are fixed-width digits; a result
			// of 0 or less means the stored file is the same date or newer.
			if (date.compareToIgnoreCase(files[i].substring(pos + 1)) <= 0)
				return true;
		}

		String irxPath = SetupOptions.getDirectory(DIR_IRX);
		if (irxPath == null)
			return false;
		files = (new File(irxPath)).list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				if (name.startsWith(prefix) && name.lastIndexOf("_20") == prefix.length() && name.endsWith(".irx"))
					return true;
				else
					return false;
			}
		});
		// The IRX names end in ".irx", so the compared suffix is switched to match.
		date = date.substring(0, date.length() - 4) + ".irx";
		for (int i = 0; i < files.length; i++)
		{
			if (date.compareToIgnoreCase(files[i].substring(pos + 1)) <= 0)
				return true;
		}

		return false;
	}

	// Translates a list position into an index of entries (of searchResults in search mode)
	// Return -2		: The <position> exceeds the filtered list size.
	// Return -1		: The position or the translated index is out of range.
	// Return 0-entries.size-1	: The entry index.
	private int toEntryIndex(int position)
	{
		if (viewMode == MODE_SEARCH)
		{
			if (position < 0 || position >= searchResults.size()) position = -1;
		}
		else
		{
			// For example, with filteredIndexes [4, 9], position 1 maps to entry 9 and position 2
			// returns -2.
			if (filteredIndexes != null)
			{
				if (position < 0 || position >= filteredIndexes.size()) return -2;
				position = filteredIndexes.get(position);
			}
			if (position < 0 || position >= entries.size()) position = -1;
		}
		return position;
	}

	@Override // RecyclerView.Adapter
	public int getItemCount()
	{
		// The count follows the same three sources that toEntryIndex maps into.
		return viewMode == MODE_SEARCH ? searchResults.size()
				: (filteredIndexes != null ? filteredIndexes.size()
				: entries.size());
	}

	@Override // RecyclerView.Adapter
	public int getItemViewType(int position)
	{
		// Search rows always use the customer layout; otherwise index 0 with a top header is the
		// web view, and a -1 or -2 index falls through to the plain type.
		if (viewMode == MODE_SEARCH)
			return HDR_ITEM_CUST;
		int phyPos = toEntryIndex(position);
		return phyPos == 0 && hasTopHeader ? HDR_ITEM_TOP
				: (phyPos >= 0 && entries.get(phyPos).header ? HDR_ITEM_1 : HDR_ITEM);
	}

	/**
	 * Switches to search mode and fills searchResults with one page from the database. The total
	 * match count is returned only when start is 0; later pages return 0.
	 */
	int searchEntries(String keyword, int start, int pageSize)
	{
		int result = 0;

		searchResults.clear();
		setViewMode(MODE_SEARCH);
		searchQuery = keyword;
		DialerDatabase db = new DialerDatabase(appContext);
		db.open();
		Cursor c = db.searchCustomers(keyword, false, start, pageSize);
		if (c != null)
		{
			while (c.moveToNext())
			{
				EntMember myEntMember = EntMember.fromCursor(c);
				// An empty phone becomes a single space so the avatar letter taken from it in
				// onBindViewHolder always has a char.
				if (myEntMember.phone == null || myEntMember.phone.length() < 1)
					myEntMember.phone = " ";
				searchResults.add(myEntMember);
			}
			c.close();
		}
		if (start == 0)
			result = db.countCustomers(keyword, false);
		db.close();
		notifyDataSetChanged();
		return result;
	}

	// 0, 1, 2, ... : Loaded
	// -1 : No header line found
	// -2 : File content could not be read
	int loadEntryFile(String entFilePath, String password, boolean reset)
	{
		int rc = -2;

		if (reset)
			setViewMode(MODE_BROWSE);

		// The same path does not need decryption again; the records stay and only the filter and
		// highlight state is reset.
		if (entFilePath.equals(loadedFileName))
		{
			// No need to reload
			hasTopHeader = url != null;
			filteredIndexes = null;
			highlightQuery = null;
			filterSubtitle = null;
			filterTitle = null;
			filterPosition = -1;
			rc = entries.size();
		}
		else
		{
			// A failed decryption returns -2 before anything is cleared, so the previous records
			// stay loaded.
			String content = readEntText(entFilePath, password);
			if (content == null)
				return rc;
			entries.clear();
			filteredIndexes = null;
			highlightQuery = null;
			filterSubtitle = null;
			filterTitle = null;
			filterPosition = -1;
			title = null;
			subtitle = null;
			date = null;
			url = null;
			hasTopHeader = false;
			if (password == null)
				rc = entries.size();
			else
			{
				// currentFileName is set before parsing, even if the file later turns out to have
				// no header.
				currentFileName = entFilePath.substring(entFilePath.lastIndexOf('/') + 1);
				String line;
				headerStyle = -1;
				BufferedReader reader = null;

				try
				{
					reader = new BufferedReader(new StringReader(content));

					while (true)
					{
						line = reader.readLine();
						if (line == null)
							break;
						line = line.trim();

						// Until a format header appears, lines fill title, subtitle, url and date
						// in that order.
						if (headerStyle < 0)
						{
							if (line.startsWith(entHeader))
							{
								headerStyle = FMT_ENT_1;
								if (date == null)
									date = TimeUtils.formatDate(System.currentTimeMillis(), false);
							}
							else if (line.startsWith(entHeader2))
							{
								headerStyle = FMT_ENT_2;
								if (date == null)
									date = TimeUtils.formatDate(System.currentTimeMillis(), false);
							}
							else if (line.startsWith(entHeader3))
							{
								headerStyle = FMT_ENT_3;
								if (date == null)
									date = TimeUtils.formatDate(System.currentTimeMillis(), false);
							}
							else
							{
								int i = line.length() - 1;
								// Remove trailing commas
								while (i > 0 && line.charAt(i) == ',') i--;
								if (i < line.length() - 1)
									line = line.substring(0, i + 1);
								if (title == null) // Title string
									title = line;
								else if (subtitle == null) // Descriptional string
									subtitle = line;
								else if (url == null && line.startsWith("http")) // URL for the top web view
								{
									url = line;
									// The placeholder record at index 0 holds the web view row; it
									// is added only when a url line appears before the header.
									entries.add(new ContactRecord("Toper", "", "HDR", "", "000", "", ""));
									hasTopHeader = true;
								}
								else if (date == null && line.startsWith("20")
										&& line.length() == 8 && StringUtil.isDigits(line)
										&& (line.charAt(4) == '0' || line.charAt(4) == '1'
											&& line.charAt(5) <= '2'))
									date = line;
							}
							continue;
						}

						// Lines shorter than 32 chars are skipped as non-records.
						if (line.length() < 32) continue;
						if (line.startsWith("姓名,")) // Skip the column title line, if present
							continue;

						// Keep the last segment even if it is empty
						if (line.endsWith(",")) line = line + " ";
						String[] components = StringUtil.split(line, ',');

						if (headerStyle == FMT_ENT_1)
						{
							// Format 1 needs 7 fields; an optional field 7 is stored as extra, and
							// an empty group stays empty instead of taking headquarterName.
							if (components.length >= 7 && components[0].length() >= 2)
							{
								String strAffGroup = components[5];
								if (strAffGroup == null || strAffGroup.length() < 1)
									strAffGroup = "";
								ContactRecord entry = new ContactRecord(components[0], "", strAffGroup, components[6],
										components[1], components[2], components[3], components[4]);
								// Colors cycle by the list size at insertion; with the placeholder
								// at index 0, the first record gets color 1.
								entry.color = avatarColors[entries.size() % avatarColors.length];
								if (components.length > 7)
								{
									String strExtra = components[7];
									if (strExtra != null && strExtra.length() > 0)
										entry.extra = strExtra;
								}
								entries.add(entry);
							}
						}
						else if (headerStyle == FMT_ENT_2)
						{
							// Format 2 needs 8 fields and format 3 needs 10, and both default an
							// empty field 5 to headquarterName.
							if (components.length >= 8 && components[0].length() >= 2)
							{
								String strAffGroup = components[5];
								if (strAffGroup == null || strAffGroup.length() < 1)
									strAffGroup = headquarterName;
								ContactRecord entry = new ContactRecord(components[0], strAffGroup, components[6],
										components[7], components[1], components[2], components[3], components[4]);
								entry.color = avatarColors[entries.size() % avatarColors.length];
								entries.add(entry);
							}
						}
						else if (headerStyle == FMT_ENT_3)
						{
							if (components.length >= 10 && components[0].length() >= 2)
							{
								String strAffGroup = components[5];
								if (strAffGroup == null || strAffGroup.length() < 1)
									strAffGroup = headquarterName;
								ContactRecord entry = new ContactRecord(components[0], strAffGroup, components[6],
										components[7], components[8], components[9], components[1], components[2], components[3], components[4]);
								entry.color = avatarColors[entries.size() % avatarColors.length];
								entries.add(entry);
							}
						}
					}
				}
				catch (IOException e)
				{
					LogUtil.logException(LOG_TAG, e);
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
						}
						catch (IOException e) {}
					}
				}

				// Without a header the result is -1 and loadedFileName is not set, so the next
				// call reads the file again.
				if (headerStyle < 0)
					rc = -1;
				else
				{
					if (entries.size() > 0)
					{
						// The loaded broadcast is sent only when at least one record, or the
						// placeholder, was added.
						Intent intent = new Intent("bratanex.dialer.ACTION");
						intent.putExtra(TAG_ACTION, ACTION_ENT_LOADED);
						SysUtil.sendDialerBroadcast(appContext, intent);
						// Index pinyin info into NameUtil delayed in background
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								long start = System.currentTimeMillis();
								for (int i = 0; i < entries.size(); i++)
									NameUtil.parseName(entries.get(i).name, null, true);
								LogUtil.logDebug(LOG_TAG, "Indexing pinyin done. " + (System.currentTimeMillis() - start) + "ms.");
							}
						}, 50);
					}
					// Recording the path lets a repeated call with the same file skip decryption.
					loadedFileName = entFilePath;
					rc = entries.size();
				}
			}
		}

		return rc;
	}

	/**
	 * Appends one tree node per stored file and, for the loaded file only, nodes for its groups.
	 * Returns the total size of fileNode, including any nodes already in it, or -1 when the
	 * directory is missing.
	 */
	int listEntFiles(List<TreeNode> fileNode)
	{
		int rc = -1;

		String entPath = SetupOptions.getDirectory(DIR_ENT);
		if (entPath == null)
			return rc;

		File entDir = new File(entPath);
		if (!entDir.exists())
			return rc;

		String line;
		int secondId = 3;
		String[] files = (entDir).list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// Accepts names ending in ".ent" whose last "_20" starts 13 chars from the end:
				// "_", 8 digits and ".ent".
				return name.endsWith(".ent") && name.lastIndexOf("_20") == name.length() - 13;
			}
		});

		for (int i = 0; i < files.length; i++)
		{
			// File nodes get ids from 3 upward under parent 0.
			fileNode.add(new EntTitleItem(secondId + i, 0, files[i]));

			// Add the group levels of the loaded file only
			if (!files[i].equals(currentFileName))
				continue;

			int thirdId;
			line = null;
			String lineGroup = null;
			thirdId = -1;
			for (int j = 0; j < entries.size(); j++)
			{
				// Format 1 adds a node each time subGroup changes between neighbouring records,
				// with id 100 × fileId + index; for file id 3 and record 5 that is 305. A subGroup
				// that reappears later gets a second node.
				if (headerStyle == FMT_ENT_1)
				{
					if (!entries.get(j).subGroup.equals(line))
					{
						line = entries.get(j).subGroup;
						fileNode.add(new EntTitleItem(100 * (secondId + i) + j, secondId + i, line));
					}
				}
				else if (headerStyle >= FMT_ENT_2)
				{
					// Formats 2 and 3 add a group node on each change of group, then subGroup
					// nodes under it with id 100 × groupId + index; for example, record 5 under
					// group 305 gets 30505.
					if (entries.get(j).group != null && !entries.get(j).group.equals(lineGroup))
					{
						lineGroup = entries.get(j).group;
						thirdId = 100 * (secondId + i) + j;
						fileNode.add(new EntTitleItem(100 * (secondId + i) + j, secondId + i, lineGroup));
					}
					if (thirdId >= 0)
					{
						if (!entries.get(j).subGroup.equals(line))
						{
							line = entries.get(j).subGroup;
							if (line != null && line.length() > 0)
								fileNode.add(new EntTitleItem(100 * thirdId + j, thirdId, line));
						}
					}
				}
			}
		}

		rc = fileNode.size();

		return rc;
	}

	@Override // StickyRecyclerHeadersAdapter
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ent_header, parent, false);
		return new HeaderViewHolder(view);
	}

	@Override // RecyclerView.Adapter
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == HDR_ITEM_CUST)
			return new CustomerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ent_customer, parent, false));
		if (viewType == HDR_ITEM_TOP)
			return new WebViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.inc_ent_toper, parent, false));
		if (useDefaultLayout)
			return new EntryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ent_list, parent, false));
		return new EntryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ent_list1, parent, false));
	}

	/**
	 * Builds filteredIndexes for one group node; it is ignored in search mode, and a null subGroup
	 * clears the filter.
	 */
	void setFilter(int position, String group, String subGroup)
	{
		if (viewMode == MODE_SEARCH)
			return;

		if (subGroup == null)
		{
			filteredIndexes = null;
			filterSubtitle = null;
			filterTitle = null;
			filterPosition = -1;
		}
		else
		{
			if (filteredIndexes != null)
				filteredIndexes.clear();
			else
				filteredIndexes = new ArrayList<Integer>();
			for (int i = 0; i < entries.size(); i++)
			{
				// Header records are excluded. When group is null, a subGroup equal to a record's
				// group also matches, so a top-level group node selects the whole group.
				if (!entries.get(i).header
						&& (group == null || group.equals(entries.get(i).group))
						&& (subGroup.equals(entries.get(i).subGroup)
							|| group == null && subGroup.equals(entries.get(i).group)))
					filteredIndexes.add(i);
			}
			filterPosition = position;
			filterTitle = group;
			filterSubtitle = subGroup;
		}
	}

	@Override // RecyclerView.Adapter
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		int phyPos = toEntryIndex(position);
		// Nothing is bound for invalid indexes or the web view placeholder.
		if (phyPos < 0 || (phyPos == 0 && hasTopHeader))
			return;

		if (viewMode == MODE_SEARCH)
		{
			CustomerViewHolder viewHolder1 = (CustomerViewHolder) viewHolder;
			viewHolder1.position = position;
			viewHolder1.titleView.setTextColor(primaryTextColor);
			if (searchQuery == null)
				viewHolder1.titleView.setText(searchResults.get(phyPos).name);
			else
			{
				// The query is compared as given against the upper-cased name; when that fails,
				// NumberFilter.highlightMatch is tried, and the plain name is the last fallback.
				int pos = searchResults.get(phyPos).name.toUpperCase().indexOf(searchQuery);
				if (pos >= 0)
					viewHolder1.titleView.setText(NumberFilter.highlight(searchResults.get(phyPos).name, pos, searchQuery.length()));
				else
				{
					Spanned result = NumberFilter.highlightMatch(searchResults.get(phyPos).name, searchQuery);
					if (result != null)
						viewHolder1.titleView.setText(result);
					else
						viewHolder1.titleView.setText(searchResults.get(phyPos).name);
				}
			}
			viewHolder1.descView.setText(searchResults.get(phyPos).searchKey);
			// With a null Uri, Picasso shows only the placeholder, a letter avatar built from the
			// first char of the phone.
			Picasso.with(appContext)
					.load((Uri) null)
					.placeholder(TextDrawable.builder().build(searchResults.get(phyPos).phone.length() > 0 ? searchResults.get(phyPos).phone.substring(0, 1) : " ", avatarColors[phyPos % avatarColors.length], iconRadius))
					.resize(iconWidth, iconHeight)
					.transform(new CircleTransformation())
					.into(viewHolder1.iconView);
		}
		else
		{
			EntryViewHolder viewHolder1 = (EntryViewHolder) viewHolder;
			viewHolder1.position = position;
			// A record's icon URL is loaded, with the first letter of its name in its cycled color
			// as the placeholder.
			Picasso.with(appContext)
					.load(entries.get(phyPos).iconUrl)
					.placeholder(TextDrawable.builder().build(entries.get(phyPos).name.substring(0, 1), entries.get(phyPos).color, iconRadius))
					.resize(iconWidth, iconHeight)
					.transform(new CircleTransformation())
					.into(viewHolder1.iconView);
			viewHolder1.titleView.setTextColor(primaryTextColor);
			if (highlightQuery == null)
				viewHolder1.titleView.setText(entries.get(phyPos).name);
			else
			{
				int pos = entries.get(phyPos).name.toUpperCase().indexOf(highlightQuery);
				if (pos >= 0)
					viewHolder1.titleView.setText(NumberFilter.highlight(entries.get(phyPos).name, pos, highlightQuery.length()));
				else
				{
					Spanned result = NumberFilter.highlightMatch(entries.get(phyPos).name, highlightQuery);
					if (result != null)
						viewHolder1.titleView.setText(result);
					else
						viewHolder1.titleView.setText(entries.get(phyPos).name);
				}
			}
			viewHolder1.descView.setText(entries.get(phyPos).description);
		}
	}

	/**
	 * Takes an index into entries, as sent by the click messages, not a list position; header
	 * records give null.
	 */
	ContactRecord getEntry(int position)
	{
		if (position < 0 || position >= entries.size())
			return null;
		else if (entries.get(position).header)
			return null;
		return entries.get(position);
	}

	@Override // StickyRecyclerHeadersAdapter
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		// The header text is the group, followed by ", " and the subtitle when both are non-empty,
		// or the subtitle alone when the group is empty.
		int phyPos = toEntryIndex(position);
		if (phyPos < 0 || (phyPos == 0 && hasTopHeader))
			return;

		HeaderViewHolder viewHolder1 = (HeaderViewHolder) viewHolder;
		viewHolder1.titleView.setBackgroundResource(R.color.colorPrimaryLight);
		if (entries.get(phyPos).group.length() > 0)
		{
			String sub = entries.get(phyPos).getSubtitle();
			if (sub.length() > 0)
				viewHolder1.titleView.setText(entries.get(phyPos).group + ", " + sub);
			else
				viewHolder1.titleView.setText(entries.get(phyPos).group);
		}
		else viewHolder1.titleView.setText(entries.get(phyPos).getSubtitle());
	}

	/**
	 * An empty keyword restores the stored group filter or shows everything; any other keyword
	 * filters by NumberFilter.matchesName over altPhone and name.
	 */
	void filterEntries(String keyword)
	{
		if (keyword == null || keyword.length() < 1)
		{
			highlightQuery = null;
			if (filterSubtitle != null)
				setFilter(filterPosition, filterTitle, filterSubtitle);
			else
				filteredIndexes = null;
		}
		else
		{
			// When the keyword extends the previous one, only the current list is filtered again,
			// on the assumption that a longer keyword matches a subset; for example, "ZH" followed
			// by "ZHA" scans only the "ZH" matches.
			if (filteredIndexes != null && highlightQuery != null
					&& keyword.startsWith(highlightQuery))
			{
				List<Integer> newList = new ArrayList<Integer>();
				for (int i = 0; i < filteredIndexes.size(); i++)
				{
					int l = filteredIndexes.get(i);
					if (!entries.get(l).header && NumberFilter.matchesName(entries.get(l).altPhone,
							entries.get(l).name, keyword))
						newList.add(l);
				}
				filteredIndexes = newList;
			}
			else
			{
				if (filteredIndexes != null)
					filteredIndexes.clear();
				else
					filteredIndexes = new ArrayList<Integer>();
				// A fresh scan keeps the stored group filter in force, using the same rule as
				// setFilter.
				for (int i = 0; i < entries.size(); i++)
				{
					if (!entries.get(i).header
							&& (filterTitle == null || filterTitle.equals(entries.get(i).group))
							&& (filterSubtitle == null || filterSubtitle.equals(entries.get(i).subGroup)
								|| filterTitle == null && filterSubtitle.equals(entries.get(i).group))
							&& NumberFilter.matchesName(entries.get(i).altPhone,
							entries.get(i).name, keyword))
						filteredIndexes.add(i);
				}
			}
			highlightQuery = keyword.length() > 0 ? keyword : null;
		}
	}

	/**
	 * Takes the searchResults index that CustomerViewHolder sends in its messages.
	 */
	EntMember getSearchResult(int position)
	{
		if (position < 0 || position >= searchResults.size())
			return null;
		return searchResults.get(position);
	}

	int getVisibleCount()
	{
		int result = 0;

		// Without a filter, header records and the web view placeholder are left out of the count.
		if (filteredIndexes != null)
			result = filteredIndexes.size();
		else
		{
			for (int i = 0; i < entries.size(); i++)
			{
				if (!entries.get(i).header && (i > 0 || hasTopHeader == false))
					result++;
			}
		}
		return result;
	}

	/**
	 * Only switches the mode; search results and filters are left as they are.
	 */
	void setViewMode(int mode)
	{
		if (mode != viewMode)
		{
			viewMode = mode;
		}
	}

	private static int FMT_ENT_1 = 1;
	private static int FMT_ENT_2 = 2;
	private static int FMT_ENT_3 = 3;
	/**
	 * Status lines returned by importEntFile, each a numeric code followed by text.
	 */
	private static String FMT_ENT_SUCCESS = "200 OK"; /* File saved to ENT dir */
	private static String FMT_ENT_ERROR_1 = "400 Bad password"; /* Invalid password */
	private static String FMT_ENT_ERROR_5 = "405 Bad file format"; /* Bad file format */
	private static String FMT_ENT_ERROR_6 = "406 File exists"; /* File exists */

	/**
	 * Directory ids passed to SetupOptions.getDirectory and the cache type used with
	 * DialerDatabase.
	 */
	private static final int DIR_IRX = 7;
	private static final int DIR_ENT = 8;
	private static final int CACHE_ENTFILE = 7;

	private final static int MODE_BROWSE = 0;
	private final static int MODE_SEARCH = 1;
	private static final String LOG_TAG = "BrataNex.EntAdptr";
	private static final String TAG_ACTION = "act";
	private static final String ACTION_ENT_LOADED = "ENT_LOADED";
	/**
	 * The last computed header tuple and its value, reused by getHeaderId for neighbouring records
	 * that share it.
	 */
	private long lastSortValue = -1;
	private String lastGroup = null;
	private String lastSubGroup = null;
	private String lastSub = null;
	private String lastPinyin = null;

	// Entries with the same group, subgroup, sub and pinyin share one header id
	@Override // StickyRecyclerHeadersAdapter
	public long getHeaderId(int position)
	{
		// Search mode has no sticky headers; invalid indexes and the placeholder return -1 as
		// well.
		if (viewMode != MODE_BROWSE)
			return -1;
		position = toEntryIndex(position);
		if (position < 0 || position >= entries.size()) return -1;
		if (position == 0 && hasTopHeader) return -1;
		// A value is computed once per record and cached in sortValue; a record equal to the last
		// computed tuple reuses that value, so adjacent records share one header.
		if (entries.get(position).sortValue < 0)
		{
			if (isSameEntry(lastGroup, lastSubGroup, lastSub, lastPinyin,
					entries.get(position).group, entries.get(position).subGroup,
					entries.get(position).sub, entries.get(position).pinyin))
				entries.get(position).sortValue = lastSortValue;
			else
			{
				// Each part adds its first char shifted left plus StringUtil.sortValue of the
				// rest. For example, a group starting with 'A' contributes 65 << 15 = 2129920
				// before its remainder, and an empty subGroup adds 0x08000 = 32768.
				lastSortValue = 0;
				if (entries.get(position).group != null && entries.get(position).group.length() > 0)
					lastSortValue = (StringUtil.sortValue(entries.get(position).group.substring(1)) << 4)
							+ ((entries.get(position).group.charAt(0) & 0xFFFF) << 15);
				if (entries.get(position).subGroup.length() < 1)
					lastSortValue += 0x08000;
				else
					lastSortValue += ((entries.get(position).subGroup.charAt(0) & 0xFFFF) << 12)
							+ StringUtil.sortValue(entries.get(position).subGroup.substring(1));
				if (entries.get(position).sub.length() > 0)
					lastSortValue += ((entries.get(position).sub.charAt(0) & 0xFFFF) << 8)
							+ StringUtil.sortValue(entries.get(position).sub.substring(1));
				if (entries.get(position).pinyin.length() > 0)
					lastSortValue += ((entries.get(position).pinyin.charAt(0) & 0xFFFF) << 4)
							+ StringUtil.sortValue(entries.get(position).pinyin.substring(1));
				entries.get(position).sortValue = lastSortValue;
				lastGroup = entries.get(position).group;
				lastSubGroup = entries.get(position).subGroup;
				lastSub = entries.get(position).sub;
				lastPinyin = entries.get(position).pinyin;
			}
		}
		return entries.get(position).sortValue;
	}

	private class EntryViewHolder
			extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener
	{
		TextView titleView;
		ImageView iconView;
		TextView descView;
		int position;
		int boundPosition = -1;
		ImageView ir2View;
		View itemRow;

		EntryViewHolder(View view)
		{
			super(view);
			titleView = (TextView)view.findViewById(R.id.tvTitle);
			iconView = (ImageView)view.findViewById(R.id.ivIcon);
			// Listeners are wired only when the layout has an icon view, so rows without one do
			// not react to touches.
			if (iconView != null)
			{
				descView = (TextView)view.findViewById(R.id.tvDesc);
				ir2View = (ImageView)view.findViewById(R.id.ivIr2);

				itemRow = view.findViewById(R.id.rlItem);
				itemRow.setOnTouchListener(touchListener);
				itemRow.setOnClickListener(this);
				itemRow.setOnLongClickListener(this);
			}
		}

		@Override // View.OnClickListener
		public void onClick(View view)
		{
			// A tap sends what -2 and a long press sends what -3, both with arg1 set to the
			// entries index that getEntry expects.
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = toEntryIndex(position);
			handler.sendMessage(msg);
		}

		@Override // View.OnLongClickListener
		public boolean onLongClick(View view)
		{
			Message msg = new Message();
			msg.what = -3;
			msg.arg1 = toEntryIndex(position);
			handler.sendMessage(msg);
			return true;
		}
	}

	private class HeaderViewHolder
			extends RecyclerView.ViewHolder
	{
		TextView titleView;
		View rootView;

		HeaderViewHolder(View view)
		{
			super(view);
			rootView = view;
			titleView = (TextView)view.findViewById(R.id.tvTitle);
		}
	}

	private class CustomerViewHolder
			extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener
	{
		TextView titleView;
		ImageView iconView;
		TextView descView;
		int position;
		int boundPosition = -1;
		ImageView ir2View;
		View itemRow;

		CustomerViewHolder(View view)
		{
			super(view);
			titleView = (TextView)view.findViewById(R.id.tvTitle);
			iconView = (ImageView)view.findViewById(R.id.ivIcon);
			if (iconView != null)
			{
				descView = (TextView)view.findViewById(R.id.tvDesc);
				ir2View = (ImageView)view.findViewById(R.id.ivIr2);

				itemRow = view.findViewById(R.id.rlItem);
				itemRow.setOnTouchListener(touchListener);
				itemRow.setOnClickListener(this);
				itemRow.setOnLongClickListener(this);
			}
		}

		@Override // View.OnClickListener
		public void onClick(View view)
		{
			// In search mode toEntryIndex returns the searchResults index, which getSearchResult
			// expects.
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = toEntryIndex(position);
			handler.sendMessage(msg);
		}

		@Override // View.OnLongClickListener
		public boolean onLongClick(View view)
		{
			Message msg = new Message();
			msg.what = -3;
			msg.arg1 = toEntryIndex(position);
			handler.sendMessage(msg);
			return true;
		}
	}

	private class WebViewHolder
			extends RecyclerView.ViewHolder
	{
		WebViewHolder(View view)
		{
			super(view);

			// The view is stored in the shared field that getWebView returns; when a url exists,
			// it is sent to the handler as what -1 with the url in obj.
			webView = (WebView) view.findViewById(R.id.webView);
			if (webView != null && url != null)
			{
				Message msg = new Message();
				msg.what = -1;
				msg.arg1 = 0;
				msg.obj = url;
				handler.sendMessage(msg);
			}
		}
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			// The row is tinted on press and cleared on release or cancel; returning false leaves
			// the click and long-click handling in place.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				view.setBackgroundResource(R.color.colorPrimaryLight);
			else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL)
				view.setBackgroundResource(0);
			return false;
		}
	};

	WebView getWebView()
	{
		return webView;
	}

	/**
	 * Lists the stored .ent files with the same name filter as listEntFiles, or returns null when
	 * the directory is unset or missing.
	 */
	String[] listEntFileNames()
	{
		String[] files = null;
		String entPath = SetupOptions.getDirectory(DIR_ENT);
		if (entPath != null)
		{
			File entDir = new File(entPath);

			if (entDir.exists())
			{
				files = (entDir).list(new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String name)
					{
						return name.endsWith(".ent") && name.lastIndexOf("_20") == name.length() - 13;
					}
				});
			}
		}

		return files;
	}
}
