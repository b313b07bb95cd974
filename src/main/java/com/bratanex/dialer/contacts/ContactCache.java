/*
 * Keeps a process-wide map from phone numbers to a contact's display name and id, built from the
 * platform contacts provider and patched as contacts change. loadContacts fills it from phone
 * rows, then appends a ",/wx" marker to numbers that also appear in chat-profile data rows, and
 * finally adds fixed negative keys. getContactName and getContactId try the number as given, then
 * one prefix-adjusted form, and split the stored value at its last "//". getCachedCount creates
 * and loads the map lazily, while reloadCacheAsync clears it and refills it on a background
 * thread, so readers may see a partly filled map meanwhile.
 */
package com.bratanex.dialer.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.tele.number.AreaCodes;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NameUtil;
import com.bratanex.util.SysUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ContactCache {
    // phone number -> "name//contactId", with ",/wx" appended for WeChat contacts
    static ConcurrentHashMap<String, String> cache;
    /**
     * Set before the query in initUiDelayed, so a second call returns at once.
     */
    private static boolean uiInitDone = false;

    /**
     * The first call creates the map, syncs TeleConfig with the "cache" tag and loads contacts on
     * the calling thread without the broadcast; later calls just return the size, which counts the
     * four fixed negative keys.
     */
    public static int getCachedCount(Context context) {
        if (cache == null) {
            ContactCache.cache = new ConcurrentHashMap();
            TeleConfig.syncConfig(context, "cache");
            ContactCache.loadContacts(context, false);
        }
        return ContactCache.cache.size();
    }

    public static long getContactId(Context context, String contactNum) {
        int i = 0;
        if (contactNum == null || contactNum.length() < 1 || cache == null) {
            return -1;
        }
        String str = cache.get(contactNum);
        if (str == null) {
            // On a miss, a number starting with '+' is retried after stripDialPrefix with "+00",
            // and an 11-digit number starting with '1' is retried with countryPrefix in front.
            if (contactNum.charAt(0) == '+') {
                str = cache.get(PhoneNumberLocator.stripDialPrefix(contactNum, "+00"));
            } else if (contactNum.charAt(0) == '1' && contactNum.length() == 11) {
                str = cache.get(PhoneNumberLocator.countryPrefix + contactNum);
            }
        }
        if (str == null) {
            return -1;
        }
        // The id follows the last "//". For "Ann//42,/wx", i = 5 and ",/" is at 7, so "42" is
        // parsed; "Ann//42" parses "42" to the end. A missing "//" gives i = 1 and one at index 0
        // gives 2, and both return -1.
        i = str.lastIndexOf("//") + 2;
        if (i > 2) {
            int index = str.indexOf(",/", i);
            if (index > i) {
                return Long.parseLong(str.substring(i, index));
            }
            return Long.parseLong(str.substring(i));
        }
        return -1;
    }

    /**
     * Same lookup and fallbacks as getContactId, returning the text before the last "//", so
     * "Ann//42,/wx" gives "Ann". A value with no "//", or one only at index 0, is returned whole,
     * and a miss returns null.
     */
    public static String getContactName(String contactNum) {
        String str = null;
        if (!(cache == null || contactNum == null || contactNum.length() < 1)) {
            str = cache.get(contactNum);
            if (str == null) {
                if (contactNum.charAt(0) == '+') {
                    str = cache.get(PhoneNumberLocator.stripDialPrefix(contactNum, "+00"));
                } else if (contactNum.charAt(0) == '1' && contactNum.length() == 11) {
                    str = cache.get(PhoneNumberLocator.countryPrefix + contactNum);
                }
            }
            if (str != null) {
                int index = str.lastIndexOf("//");
                if (index > 0) {
                    return str.substring(0, index);
                }
            }
        }
        return str;
    }

    /**
     * cmdType 65 stores each VCard phone, stripped of "+86", as revision//dataId and passes the
     * revision to NameUtil.parseName. 68 removes numbers taken from the VCard or, when it is null,
     * from addrses, trying each as given and then with "+86" stripped. Other values change
     * nothing.
     */
    public static void updateCache(VCard vcdat, int cmdType, ArrayList<String> addrses) {
        int n = 0;
        if (cmdType == 65) {
            for (n = 0; n < vcdat.phones.size(); n++) {
                String phoneNum = PhoneNumberLocator.stripDialPrefix(vcdat.phones.get(n).number, "+86");
                cache.put(phoneNum, vcdat.revision + "//" + vcdat.dataId);
                NameUtil.parseName(vcdat.revision, "", true);
            }
        } else if (cmdType == 68) {
            String phoneNum;
            if (vcdat != null) {
                for (n = 0; n < vcdat.phones.size(); n++) {
                    phoneNum = vcdat.phones.get(n).number;
                    if (cache.get(phoneNum) != null) {
                        cache.remove(phoneNum);
                    } else {
                        phoneNum = PhoneNumberLocator.stripDialPrefix(phoneNum, "+86");
                        if (cache.get(phoneNum) != null) {
                            cache.remove(phoneNum);
                        }
                    }
                }
            } else if (addrses != null) {
                for (n = 0; n < addrses.size(); n++) {
                    phoneNum = addrses.get(n);
                    if (cache.get(phoneNum) != null) {
                        cache.remove(phoneNum);
                    } else {
                        phoneNum = PhoneNumberLocator.stripDialPrefix(phoneNum, "+86");
                        if (cache.get(phoneNum) != null) {
                            cache.remove(phoneNum);
                        }
                    }
                }
            }
        } else if (cmdType == 85) {
            // For 85, every key whose value ends with //dataId, with or without the marker, is
            // first collected into numLst.
            String suffix = "//" + vcdat.dataId;
            String name = vcdat.revision + suffix;
            ArrayList<String> numLst = new ArrayList();
            for (String num : cache.keySet()) {
                String info = cache.get(num);
                // Values carrying the ",/wx" marker end with this suffix plus the marker and are
                // collected too.
                if (info != null && (info.endsWith(suffix) || info.endsWith(suffix + ",/wx"))) {
                    numLst.add(num);
                }
            }
            for (int ci = 0; ci < numLst.size(); ci++) {
                // cmdType is reused as a match flag: -1 until a VCard phone matches the key by
                // isSameNumber. A matched key gets the new revision//dataId, keeping ",/wx" if it
                // had it; an unmatched key is removed.
                cmdType = -1;
                for (n = 0; n < vcdat.phones.size(); n++) {
                    if (PhoneNumberLocator.isSameNumber((String) numLst.get(ci), vcdat.phones.get(n).number)) {
                        cmdType = n;
                        String cur = cache.get(numLst.get(ci));
                        String val = cur != null && cur.endsWith(",/wx") ? name + ",/wx" : name;
                        if (!val.equals(cur)) {
                            cache.put(numLst.get(ci), val);
                        }
                    }
                }
                if (cmdType < 0) {
                    cache.remove(numLst.get(ci));
                }
            }
            // VCard phones not yet in the map are added under their raw number without the marker;
            // a number already present, even under another contact, is left unchanged.
            for (n = 0; n < vcdat.phones.size(); n++) {
                String pnum = vcdat.phones.get(n).number;
                if (cache.get(pnum) == null) {
                    cache.put(pnum, name);
                }
            }
        }
    }

    /**
     * The size is read right after the thread starts, before it is known to have loaded anything,
     * so it may be 0.
     */
    static int reloadCacheAsync(final Context context) {
        if (cache == null) {
            cache = new ConcurrentHashMap();
        } else {
            cache.clear();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactCache.loadContacts(context, true);
            }
        }).start();
        return cache.size();
    }

    private static int loadContacts(Context context, boolean notify) {
        Cursor phoneCursor = null;
        Cursor imCursor = null;
        long queryBegin = System.currentTimeMillis();
        try {
            String contactNumber;
            phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{"display_name", "data1", "contact_id", "sort_key"}, null, null, null);
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    // Numbers are normalized, a leading '+' becomes "00", and ones starting with
                    // countryDialPrefix go through AreaCodes.toLocalNumber. The value is
                    // display_name//contact_id, and a later row with the same number overwrites an
                    // earlier one.
                    contactNumber = PhoneNumberLocator.normalizeNumber(phoneCursor.getString(1), ' ');
                    if (contactNumber.length() != 0) {
                        if (contactNumber.charAt(0) == '+') {
                            contactNumber = "00" + contactNumber.substring(1);
                        }
                        if (contactNumber.startsWith(PhoneNumberLocator.countryDialPrefix)) {
                            contactNumber = AreaCodes.toLocalNumber(context, contactNumber, null, false);
                        }
                        String contactName = phoneCursor.getString(0);
                        cache.put(contactNumber, contactName + "//" + phoneCursor.getString(2));
                    }
                }
                phoneCursor.close();
            }
            LogUtil.logDebug("Acme.Cached", "cacheContacts ok. " + (System.currentTimeMillis() - queryBegin) + "ms. load wx ..");
            // Data rows of the chat-profile mimetype, sorted by data1, are normalized the same
            // way; a number gets ",/wx" appended only if the phone pass already cached it.
            imCursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{"_id", "contact_id", "data1"}, "mimetype = 'vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile'", null, "data1");
            if (imCursor != null) {
                while (imCursor.moveToNext()) {
                    contactNumber = PhoneNumberLocator.normalizeNumber(imCursor.getString(2), ' ');
                    if (contactNumber.length() != 0) {
                        if (contactNumber.charAt(0) == '+') contactNumber = "00" + contactNumber.substring(1);
                        if (contactNumber.startsWith(PhoneNumberLocator.countryDialPrefix))
                            contactNumber = AreaCodes.toLocalNumber(context, contactNumber, null, false);
                        String contactInfo = cache.get(contactNumber);
                        if (contactInfo != null) {
                            cache.put(contactNumber, contactInfo + ",/wx");
                        }
                    }
                }
                imCursor.close();
            }
            if (imCursor != null && !imCursor.isClosed()) imCursor.close();
        } catch (Exception e) {
            LogUtil.logException("Acme.Cached", e);
            if (phoneCursor != null && !phoneCursor.isClosed()) phoneCursor.close();
            if (imCursor != null && !imCursor.isClosed()) imCursor.close();
        } catch (Throwable th) {
            if (phoneCursor != null && !phoneCursor.isClosed()) phoneCursor.close();
            if (imCursor != null && !imCursor.isClosed()) imCursor.close();
            throw th;
        }
        // Keys -1 to -4 map to the localized unknown-number text with the same negative id, so
        // both lookups resolve them like contacts.
        String unknownString = context.getResources().getString(R.string.str_unknown_number);
        cache.put("-1", unknownString + "//-1");
        cache.put("-2", unknownString + "//-2");
        cache.put("-3", unknownString + "//-3");
        cache.put("-4", unknownString + "//-4");
        // With notify set, a "SETUP" action broadcast is sent once loading has ended.
        if (notify) {
            Bundle bundle = new Bundle();
            Intent i = new Intent("bratanex.dialer.ACTION");
            bundle.putString("act", "SETUP");
            i.putExtras(bundle);
            SysUtil.sendDialerBroadcast(context, i);
        }
        return cache.size();
    }

    /**
     * Runs NameUtil.parseName over each display name and sort key from the phone table, at most
     * once per process, on the calling thread.
     */
    public static void initUiDelayed(Context context) {
        if (!uiInitDone) {
            uiInitDone = true;
            long dt = System.currentTimeMillis();
            Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{"display_name", "sort_key"}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    NameUtil.parseName(cursor.getString(0), cursor.getString(1), true);
                }
                cursor.close();
            }
            LogUtil.logDebug("Acme.Cached", "uiInitDelayed ok. " + (System.currentTimeMillis() - dt) + "ms.");
        }
    }
}
