/*
 * Builds a newest-first list of CallRecord entries for the .amr recording files in the internal
 * records directory and, when different, the external one. Both the directory itself and its
 * six-digit subdirectories are scanned. File names are first matched against the app's cached
 * calls of type 10 and 11, then against the system call log. Each match removes the name from its
 * pending list, so it is not added again later. Names still unmatched at the end are appended with
 * number "---", no name and duration 0.
 */
package com.bratanex.dialer.tele;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactCache;
import com.bratanex.dialer.contacts.WhiteLists;
import com.bratanex.dialer.ent.EntAdapter;
import com.bratanex.dialer.ent.EntMember;
import com.bratanex.dialer.ent.EntMemberCache;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.pstn.PstnHelper;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.TimeUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RecordingLoader {
    private String keyword;
    private String unknownNumberText;
    private String externalRecordsDir;
    private String internalRecordsDir;
    private Context context;
    private HashMap<String, String> contactNameCache;

    /**
     * Accepts names made of exactly six digits: the dated subdirectories that buildRecordPath also
     * produces.
     */
    private FilenameFilter sixDigitDirFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            if (name != null && name.length() == 6 && StringUtil.isAllDigits(name))
                return true;
            return false;
        }
    };

    /**
     * Accepts two shapes: 13 digits plus ".amr" (17 characters, a call recording) or "vo_" plus 13
     * digits plus ".amr" (20 characters, a voicemail). The 13 digits are the start time in
     * milliseconds.
     */
    private FilenameFilter recordFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            if (name == null)
                return false;
            if (name.length() == 17) {
                if (!name.endsWith(".amr"))
                    return false;
                if (!StringUtil.isAllDigits(name.substring(0, 13)))
                    return false;
            } else if (name.length() != 20 || !name.startsWith("vo_") || !name.endsWith(".amr")
                    || !StringUtil.isAllDigits(name.substring(3, 16))) {
                return false;
            }
            return true;
        }
    };

    /**
     * Directories come from setup options 3 (external) and 5 (internal). Paths are joined by plain
     * string concatenation, so both must end with a separator.
     */
    public RecordingLoader(Context context) {
        this.context = context;
        keyword = null;
        unknownNumberText = context.getResources().getString(R.string.str_unknown_number);
        externalRecordsDir = SetupOptions.getDirectory(3);
        internalRecordsDir = SetupOptions.getDirectory(5);
        // When both options name the same directory, the external scan is turned off so each file
        // is listed only once.
        if (internalRecordsDir != null && internalRecordsDir.equals(externalRecordsDir))
            externalRecordsDir = null;
    }

    // look for matched record file
    private int addMatchedRecord(int type, String phoneNumber, String cachePath, List<String> internalList,
                                 List<String> externalList, List<CallRecord> recordList) {
        // cachePath is expected to be the duration digits, a ',', and a path ending in the
        // 17-character file name, so 19 characters is the shortest value that can hold all three.
        // The method returns -1 for a malformed value, 0 when no file matches and 1 after adding a
        // record.
        int foundIdx = -1;
        if (cachePath == null || cachePath.length() < 19)
            return foundIdx;
        int sep = cachePath.indexOf(',');
        if (sep < 1)
            return foundIdx;
        String durationText = cachePath.substring(0, sep);
        if (!StringUtil.isAllDigits(durationText))
            return foundIdx;
        String fileName = cachePath.substring(cachePath.length() - 17);

        boolean isVomail = false;
        boolean onTfCard = false;
        // The search order is internal plain, internal "vo_", external plain, then external "vo_".
        // The first hit decides the storage location and whether the record is a voicemail.
        foundIdx = internalList.indexOf(fileName);
        if (foundIdx < 0) {
            foundIdx = internalList.indexOf("vo_" + fileName);
            if (foundIdx >= 0)
                isVomail = true;
        }
        if (foundIdx < 0) {
            foundIdx = externalList.indexOf(fileName);
            onTfCard = true;
            if (foundIdx < 0) {
                foundIdx = externalList.indexOf("vo_" + fileName);
                if (foundIdx >= 0)
                    isVomail = true;
            }
        }

        if (foundIdx >= 0) {
            long time = Long.parseLong(fileName.substring(0, 13));
            // The cached duration is read as milliseconds and rounded to seconds with a 512
            // offset: "65000" gives (65000 + 512) / 1000 = 65, and 2487 gives 2 while 2488 gives
            // 3.
            int duration = (Integer.parseInt(durationText) + 512) / 1000;
            // The record keeps the 17-character name without "vo_" even for voicemails, while the
            // built path includes the prefix.
            String name = lookupContactName(phoneNumber);
            int index = findInsertIndex(time, recordList);
            if (index >= 0)
                recordList.add(index, new CallRecord(
                        type, name, phoneNumber, time, duration,
                        buildRecordPath(time, onTfCard, (isVomail ? "vo_" : "")), fileName, isVomail, onTfCard));
            else
                recordList.add(new CallRecord(
                        type, name, phoneNumber, time, duration,
                        buildRecordPath(time, onTfCard, (isVomail ? "vo_" : "")), fileName, isVomail, onTfCard));
            // add to list and del from internalList/externalList
            if (onTfCard)
                externalList.remove(foundIdx);
            else
                internalList.remove(foundIdx);
            foundIdx = 1;
        } else {
            foundIdx = 0;
        }
        return foundIdx;
    }

    // find record's insert position
    private int findInsertIndex(long time, List<CallRecord> recordList) {
        // Returns the first index holding an older record, so the new one goes before it. Records
        // with an equal time stay ahead of the new one. -1 means append, which keeps the list
        // newest first as long as every insert goes through here.
        for (int i = 0; i < recordList.size(); ++i) {
            // descending order, add then break
            if (recordList.get(i).time < time)
                return i;
        }
        return -1;
    }

    // record file in the records dir itself, else in its 6-digit date subdirectory
    private String buildRecordPath(long time, boolean onTfCard, String dashName) {
        // A file stored flat in the records directory wins. Otherwise the path points into the
        // subdirectory named by the first six characters of the formatted date, without checking
        // that the file exists there.
        String fileName = dashName + time + ".amr";
        if (onTfCard) {
            if ((new File(externalRecordsDir + fileName)).exists())
                return externalRecordsDir + fileName;
        } else {
            if ((new File(internalRecordsDir + fileName)).exists())
                return internalRecordsDir + fileName;
        }
        String dirName = TimeUtils.formatDate(time, false).substring(0, 6) + "/";
        if (onTfCard)
            return externalRecordsDir + dirName + fileName;
        else
            return internalRecordsDir + dirName + fileName;
    }

    /**
     * Only names that were found are cached, so an unknown number is looked up through the whole
     * chain again on each call. contactNameCache is created in loadRecords, so this method can
     * only be used during that call.
     */
    private String lookupContactName(String phoneNumber) {
        String contactName = contactNameCache.get(phoneNumber);
        if (contactName == null) {
            contactName = ContactCache.getContactName(phoneNumber);
            if (contactName == null)
                contactName = EntAdapter.findNameByNumber(phoneNumber);
            if (contactName == null) {
                EntMember em = EntMemberCache.getByNumber(context, phoneNumber);
                if (em != null)
                    contactName = em.name;
            }
            if (contactName == null)
                contactName = WhiteLists.lookupName(phoneNumber);
            if (contactName != null)
                contactNameCache.put(phoneNumber, contactName);
        }
        return contactName;
    }

    // load all recorded call records
    public int loadRecords(List<CallRecord> recordList, int type) {
        // type: 10, 11 or -1 for all
        List<String> internalList = new ArrayList<String>();
        List<String> externalList = new ArrayList<String>();
        // A fresh name cache for each load, so contact changes show up on the next load.
        this.contactNameCache = new HashMap<String, String>();
        // Lists matching files at the top level first, then inside each six-digit subdirectory.
        // Only bare file names are kept, so later matching is by name alone.
        String[] fileList = (new File(internalRecordsDir)).list(recordFileFilter);
        if (fileList != null)
            internalList.addAll(Arrays.asList(fileList));

        fileList = (new File(internalRecordsDir)).list(sixDigitDirFilter);
        if (fileList != null)
        for (String subPath : fileList) {
            String[] tmpList = (new File(internalRecordsDir + subPath)).list(recordFileFilter);
            for (String fn : tmpList) {
                internalList.add(fn);
                LogUtil.logDebug("Acme.RecsLoader", internalRecordsDir + subPath + "/" + fn);
            }
        }

        if (externalRecordsDir != null) {
            fileList = (new File(externalRecordsDir)).list(recordFileFilter);
            if (fileList != null)
                externalList.addAll(Arrays.asList(fileList));

            fileList = (new File(externalRecordsDir)).list(sixDigitDirFilter);
            if (fileList != null)
            for (String subPath : fileList) {
                String[] tmpList = (new File(externalRecordsDir + subPath)).list(recordFileFilter);
                for (String fn : tmpList) {
                    externalList.add(fn);
                    LogUtil.logDebug("Acme.RecsLoader", externalRecordsDir + subPath + "/" + fn);
                }
            }
        }

        // The app's own call cache: column 1 is the number and column 4 the duration-and-path
        // string that addMatchedRecord parses.
        DialerDatabase cache = new DialerDatabase(context);
        cache.open();
        Cursor cursor;
        String tmpPath;

        // match cached calls of type 10
        if (type == -1 || type == 10) {
            // Cached type 10 calls are matched only when type 10 or all types are requested.
            cursor = cache.queryCache(10);
            if (cursor != null) {
                while (cursor.moveToNext())
                    addMatchedRecord(10, cursor.getString(1), cursor.getString(4),
                            internalList, externalList, recordList);
                cursor.close();
            }
        }

        // try to match cache
        cursor = cache.queryCache(11);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // When voicemails are requested, cached type 11 entries are matched into records.
                // Otherwise each entry's file name after the last '/' is just removed from the
                // pending lists, so the call-log and leftover passes below do not report it.
                if (type == -1 || type == 11) {
                    addMatchedRecord(11, cursor.getString(1), cursor.getString(4),
                            internalList, externalList, recordList);
                    continue;
                }
                tmpPath = cursor.getString(4);
                if (tmpPath != null) {
                    int idx = tmpPath.lastIndexOf('/') + 1;
                    if (idx > 1)
                        tmpPath = tmpPath.substring(idx);
                    idx = internalList.indexOf(tmpPath);
                    if (idx >= 0) {
                        internalList.remove(idx);
                    } else { // failed, try to match external
                        idx = externalList.indexOf(tmpPath);
                        if (idx >= 0) {
                            externalList.remove(idx);
                        }
                    }
                }

            }
            cursor.close();
        }
        cache.close();

        // match the system call log
        if (type == -1 || type == 10) {
            // Column 1 is the call start time in milliseconds, column 2 the number and column 3
            // the duration in seconds. A recording matches when its name equals that time plus
            // ".amr": a call at 1234567890123 matches "1234567890123.amr".
            String sql = SimHelper.hasMessageIdColumn ? "messageid is NULL" : null;
            cursor = context.getContentResolver().query(SimHelper.callLogUri(),
                    SimHelper.callLogColumns(), sql, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The number is passed through PstnHelper.stripExtPrefix before the name
                    // lookup and storage.
                    String phoneNumber = PstnHelper.stripExtPrefix(cursor.getString(2));
                    long time = cursor.getLong(1);
                    String mfile = time + ".amr";
                    boolean onTfCard = false;
                    int idx = internalList.indexOf(mfile);
                    // The internal list is searched before the external one. onTfCard is used only
                    // when a match is found.
                    if (idx < 0) {
                        idx = externalList.indexOf(mfile);
                        onTfCard = true;
                    }
                    if (idx >= 0) {
                        int duration = cursor.getInt(3);
                        String name = lookupContactName(phoneNumber);
                        int index = findInsertIndex(time, recordList);
                        if (index >= 0 && index < recordList.size())
                            recordList.add(index, new CallRecord(
                                    10, name, phoneNumber, time, duration,
                                    buildRecordPath(time, onTfCard, ""), mfile, false, onTfCard));
                        else
                            recordList.add(new CallRecord(
                                    10, name, phoneNumber, time, duration,
                                    buildRecordPath(time, onTfCard, ""), mfile, false, onTfCard));
                        // add to list and del from internalList/externalList
                        if (onTfCard)
                            externalList.remove(idx);
                        else
                            internalList.remove(idx);
                    }
                }
                cursor.close();
            }
        }

        // Leftover files that nothing matched are appended after the sorted entries, unsorted. The
        // start time is parsed from the digits in the name: characters 0 to 12 for plain names, 3
        // to 15 for "vo_" names.
        for (int i = 0; i < internalList.size(); ++i) {
            if (internalList.get(i).length() == 17) {
                if (type == -1 || type == 10) {
                    long tmp = Long.parseLong(internalList.get(i).substring(0, 13));
                    recordList.add(new CallRecord(10, null, "---", tmp, 0,
                            buildRecordPath(tmp, false, ""), internalList.get(i), false, false));
                }
            } else if (internalList.get(i).startsWith("vo_")) {
                if (type == -1 || type == 11) {
                    long tmp = Long.parseLong(internalList.get(i).substring(3, 16));
                    recordList.add(new CallRecord(11, null, "---", tmp, 0,
                            buildRecordPath(tmp, false, "vo_"), internalList.get(i), true, false));
                }
            }
        }
        for (int i = 0; i < externalList.size(); ++i) {
            if (externalList.get(i).length() == 17) {
                if (type == -1 || type == 10) {
                    long tmp = Long.parseLong(externalList.get(i).substring(0, 13));
                    recordList.add(new CallRecord(10, null, "---", tmp, 0,
                            buildRecordPath(tmp, true, ""), externalList.get(i), false, true));
                }
            } else if (externalList.get(i).startsWith("vo_")) {
                if (type == -1 || type == 11) {
                    long tmp = Long.parseLong(externalList.get(i).substring(3, 16));
                    recordList.add(new CallRecord(11, null, "---", tmp, 0,
                            buildRecordPath(tmp, true, "vo_"), externalList.get(i), true, true));
                }
            }
        }

        // recordList is not cleared, so the count includes any entries the caller passed in.
        return recordList.size();
    }

    public void setKeyword(String word) {
        keyword = word;
    }
}
