/*
 * Imports contacts from vCard, CSV or XML files into the device contacts provider and exports the
 * existing contacts as vCards. An import first loads the provider's groups and contacts, then
 * parses cards one by one, drops those whose display name and phone match an existing contact, and
 * keeps the rest in the static parsedContacts list. commitContacts then creates any new groups,
 * remaps the kept cards onto the new group ids and saves each card. Progress goes to the optional
 * Handler, or out as broadcasts when saving through saveAllContacts. The static list and the
 * cancel flag are shared with cancelImport, which clears the list under the class lock.
 */
package com.bratanex.dialer.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.bratanex.dialer.R;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactsSyncManager {
    private Handler     handler;
    /**
     * Read by the save loop on each pass; volatile so a cancel from another thread is seen without
     * taking the lock.
     */
    private static volatile boolean  cancelled;

    /**
     * Static, so a list filled by one instance can be saved by another, as saveAllContacts does;
     * it is guarded by the class lock while saving.
     */
    public static List<VCard>          parsedContacts;
    /**
     * Snapshot of the provider's contacts, refreshed by loadExistingContacts; it is the reference
     * for duplicate checks and the source for export.
     */
    public        List<VCard>          existingContacts;
    public static List<ContactGroup> groups;

    public ContactsSyncManager(Handler h) {
        handler = h;
    }

    // 0 = vCard, 1 = CSV, 2 = XML
    private int detectFileType(String fn, String sample) {
        // Any name not ending in .csv, and any .xml file lacking both markers in the sample, falls
        // back to vCard (0).
        int ext = 0;
        String extName = fn.toLowerCase();

        if (extName.endsWith(".csv")) {
            ext = 1;
        } else if (extName.endsWith(".xml") && sample.contains("<?xml version=")
                && sample.contains("<Contacts>")) {
            ext = 2;
        }

        return ext;
    }

    public static synchronized void cancelImport() {
        // The save loop reads each card under the same class lock and stops once its index passes
        // the list size, so clearing the list here also ends a save in progress.
        cancelled = true;
        if (parsedContacts != null && parsedContacts.size() > 0) {
            LogUtil.logError("Acme.ContactsSync",
                    parsedContacts.size() + " contacts recved was canceled.");
            parsedContacts.clear();
        }
    }

    public static void saveAllContacts(final Context context) {
        if (parsedContacts == null) {
            LogUtil.logError("Acme.ContactsSync", "No contact to be save!");
        } else {
            LogUtil.logError("Acme.ContactsSync",
                    "Contacts to be save: " + parsedContacts.size() + ", now starting ...");
            // No handler is passed, and commitContacts is called with evt true, so progress leaves
            // as broadcasts rather than Handler messages.
            final ContactsSyncManager manager = new ContactsSyncManager(null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.commitContacts(context, true);
                }
            }).start();
        }
    }

    private int loadGroups(Context context) {
        if (groups == null) {
            groups = new ArrayList<ContactGroup>();
        } else {
            groups.clear();
        }

        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[] { ContactsContract.Groups.TITLE, ContactsContract.Groups._ID,
                        ContactsContract.Groups.DELETED }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Only groups whose DELETED column reads "0" are kept, so groups marked deleted
                // are not offered to the parser or used for export.
                if ("0".equals(cursor.getString(2))) {
                    groups.add(new ContactGroup(cursor.getLong(1), cursor.getString(0)));
                }
            }
            cursor.close();
        }

        return groups.size();
    }

    public int importContacts(Context context, BufferedReader reader, int format, int maxVcard,
                              boolean auto) {
        // Also reloads groups, so the parser below receives the current group list.
        loadExistingContacts(context);

        if (parsedContacts == null) {
            parsedContacts = new ArrayList<VCard>();
        } else {
            parsedContacts.clear();
        }

        String[] nameFields = null;
        int pos = 0;
        long dataId = -1;
        long contactId = -1;
        List<Integer> dupes = new ArrayList<Integer>();

        String importingText = context.getResources().getString(R.string.str_read_vcf);

        try {
            if (format == 1) {
                // The first line longer than 100 characters is taken as the CSV header
                String line;
                // Every line up to and including the header is consumed; if no line exceeds 100
                // characters the reader ends up at EOF and nameFields stays null.
                while (true) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    line = line.trim();
                    if (line.length() > 100) {
                        break;
                    }
                }

                if (line != null) {
                    nameFields = line.split(",");
                }
            }

            // At most maxVcard cards are read; the loop also ends early when the parser returns
            // null, taken as end of input.
            for (pos = 0; pos < maxVcard; ++pos) {
                VCard vc = null;

                if (format == 0) {
                    vc = ContactParser.parseFrom(reader, groups);
                } else if (format == 1) {

                    vc = ContactParser.parseFromCsv(reader, nameFields, groups);
                } else if (format == 2) {
                    vc = ContactParser.parseFromXml(reader, groups);
                }
                if (vc == null) {
                    break;
                }

                // Cards with an empty revision are skipped without a progress message, but still
                // count toward maxVcard.
                if (vc.revision == null || vc.revision.length() < 1) {
                    continue;
                }

                // Collects the indexes of every existing contact with exactly the same display
                // name; no match means the card is new and marked for saving.
                dupes.clear();
                for (int i = 0; i < existingContacts.size(); ++i) {
                    if (vc.structuredName.displayName.equals(existingContacts.get(i).structuredName.displayName)) {
                        dupes.add(i);
                    }
                }

                if (dupes.isEmpty()) {

                    vc.sortMarker = 'A';
                } else {
                    dataId = -1;
                    contactId = -1;
                    // A card with no phones matches the first same-named existing contact that
                    // also has no phones.
                    if (vc.phones.size() == 0) {
                        for (int i = 0; i < dupes.size(); ++i) {
                            if (existingContacts.get(dupes.get(i)).phones.size() == 0) {
                                dataId = existingContacts.get(dupes.get(i)).dataId;
                                contactId = existingContacts.get(dupes.get(i)).contactId;
                                break;
                            }
                        }
                    }
                    // Otherwise the first phone number shared with any same-named contact decides
                    // the match. Example: a card "X" with number 123, against two existing "X"
                    // contacts where the second holds 123, takes the second one's dataId and
                    // contactId.
                    for (int j = 0; j < vc.phones.size() && dataId < 0; ++j) {
                        String num = vc.phones.get(j).number;

                        for (int m = 0; m < dupes.size() && dataId < 0; ++m) {
                            int k = dupes.get(m);
                            for (int n = 0; n < existingContacts.get(k).phones.size(); ++n) {
                                if (num.equals(existingContacts.get(k).phones.get(n).number)) {
                                    dataId = existingContacts.get(k).dataId;
                                    contactId = existingContacts.get(k).contactId;
                                    break;
                                }
                            }
                        }
                    }
                    // A matched card gets the existing ids and is not marked here, so it is not
                    // queued unless the parser already marked it.
                    if (dataId >= 0) {
                        LogUtil.logError("Acme.ContactsSync", "--- skipContact --- " + vc.revision);
                        vc.dataId = dataId;
                        vc.contactId = contactId;
                    } else {
                        vc.sortMarker = 'A';
                    }
                }

                if (vc.sortMarker == 'A') {
                    parsedContacts.add(vc);
                }

                if (handler != null) {
                    Message msg = new Message();
                    msg.what = -97;
                    msg.arg1 = 0;
                    msg.arg2 = 1;
                    String revision = vc.revision;
                    if (revision == null) {
                        revision = "";
                    }
                    msg.obj = importingText.replace("#1", revision);

                    handler.sendMessage(msg);
                }
            }

            // With auto the kept cards are saved at once and the saved count is returned; without
            // it only the number of queued cards is returned, for a later commit.
            System.out.println("SAVE" + auto);
            if (auto) {
                pos = commitContacts(context, false);
            } else {
                pos = parsedContacts.size();
            }
        } catch (Exception ex) {
            LogUtil.logException("Acme.ContactsSync", ex);
            // Any failure during parsing or saving yields -1; cards queued before the failure
            // remain in parsedContacts.
            pos = -1;
        }

        return pos;
    }

    public int importFile(Context context, String fn) {
        int format = 0;
        String encoding = "utf-8";
        BufferedReader reader = null;
        int ret = -1;

        try {
            InputStream is = new FileInputStream(new File(fn));
            byte[] buffer = new byte[2048];

            // Guess the encoding from a sample: the shorter decoding is taken
            int size = is.read(buffer, 0, 2048);
            if (size > 0) {
                String txtGbk = new String(buffer, 0, size, "gbk");
                String txtUtf = new String(buffer, 0, size, "utf-8");
                if (txtGbk.length() < txtUtf.length()) {
                    encoding = "gbk";
                    format = detectFileType(fn, txtGbk);
                } else {
                    format = detectFileType(fn, txtUtf);
                }
            }

            is.close();
        } catch (IOException ie) {
        }

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fn), encoding));
            // Caps the import at 10000 cards and saves them immediately.
            ret = importContacts(context, reader, format, 10000, true);
        } catch (IOException ie) {
            LogUtil.logException("Acme.ContactsSync", ie);
            ret = -1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
        }

        return ret;
    }

    public int writeVcards(Context context, String hint, OutputStream os) {
        loadExistingContacts(context);
        String hintMsg = context.getResources().getString(R.string.str_save_vcf);

        int count = 0;
        int max = existingContacts.size();

        try {
            for (int i = 0; i < existingContacts.size(); ++i) {
                String vcard = existingContacts.get(i).toVCard(hint, groups);
                // Each card is written as UTF-8; the #2 placeholder gets the progress text, for
                // example "3/10".
                os.write(vcard.getBytes("utf-8"));
                count++;

                if (handler != null) {
                    Message msg = new Message();
                    msg.what = -99;
                    msg.arg1 = count;
                    msg.arg2 = max;

                    String revision = existingContacts.get(i).revision;
                    if (revision == null) {
                        revision = "";
                    }
                    msg.obj = hintMsg.replace("#1", revision)
                            .replace("#2", count + "/" + max);
                    handler.sendMessage(msg);
                }
            }

            // The stream is closed here on success, so callers get a closed stream back.
            os.close();
        } catch (IOException ex) {
            LogUtil.logException("Acme.ContactsSync", ex);
            // A write failure returns -1 even when some cards were already written.
            count = -1;
        }

        return count;
    }

    public int exportToFile(Context context, String hint, String fn) {
        int count = -1;

        OutputStream os = null;
        try {
            os = new FileOutputStream(new File(fn));
            // Returns writeVcards' count, or -1 if the file cannot be opened.
            count = writeVcards(context, hint, os);
        } catch (IOException ex) {
            LogUtil.logException("Acme.ContactsSync", ex);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
        }

        return count;
    }

    public int commitContacts(Context context, boolean evt) {
        int done = 0;
        if (parsedContacts != null) {
            if (groups == null) {
                loadGroups(context);
            }

            // Create new groups and point the contacts at their real ids
            for (int i = 0; i < groups.size(); ++i) {
                if (groups.get(i).initial == 'A') {
                    long newId = ContactGroup.createGroup(context, groups.get(i).title);
                    if (newId >= 0) {
                        synchronized (ContactsSyncManager.class) {
                        for (int j = 0; j < parsedContacts.size(); ++j) {
                            for (int k = 0; k < parsedContacts.get(j).categories.size(); ++k) {
                                if (parsedContacts.get(j).categories.get(k).groupId == groups.get(i).id) {
                                    parsedContacts.get(j).categories.get(k).groupId = newId;
                                }
                            }
                        }
                        }

                        groups.get(i).id = newId;
                    }
                }
            }

            String savingText = context.getResources().getString(R.string.str_save_contacts);

            done = 0;
            // Reset here, so only a cancel that arrives during the save loop stops it; a cleared
            // list also ends the loop through the size check.
            cancelled = false;
            int allv = parsedContacts.size();
            int handled = 0;

            for (int i = 0; !cancelled; ++i) {

                VCard vc;
                synchronized (ContactsSyncManager.class) {
                    if (i >= parsedContacts.size()) {
                        break;
                    }
                    vc = parsedContacts.get(i);
                }

                // Only cards marked 'A' are saved; matched duplicates still advance the progress
                // count in handled but not done.
                if (vc.sortMarker == 'A') {

                    vc.save(context);
                    done++;
                }

                handled++;
                LogUtil.logDebug("Acme.ContactsSync",
                        "evt=" + evt + ", done=" + done + ", allv=" + allv);
                if (evt) {

                    Bundle b = new Bundle();
                    Intent intent = new Intent("bratanex.contacts.CONTACT_ADD");

                    b.putString("act", "contactAdd");
                    b.putString("msg", savingText.replace("#1", vc.revision)
                            .replace("#2", done + "/" + allv));
                    b.putInt("done", done);
                    b.putInt("allv", allv);

                    intent.putExtras(b);
                    SysUtil.sendDialerBroadcast(context, intent);
                } else if (handler != null) {
                    Message msg = new Message();
                    msg.what = -97;
                    msg.arg1 = done;
                    msg.arg2 = allv;
                    msg.obj = savingText.replace("#1", vc.revision)
                            .replace("#2", done + "/" + allv);
                    handler.sendMessage(msg);
                }
            }

            LogUtil.logError("Acme.ContactsSync", "DONE! evt=" + evt + ", done=" + done + ", allv="
                    + allv);
            if (evt) {
                Bundle b = new Bundle();
                Intent intent = new Intent("bratanex.contacts.CONTACT_ADD");

                b.putString("act", "contactAddDone");
                b.putString("msg", "done");
                b.putInt("done", done);
                b.putInt("allv", allv);

                intent.putExtras(b);

                SysUtil.sendDialerBroadcast(context, intent);
            }

            // Emptied after saving, so a second commit without a new import saves nothing.
            synchronized (ContactsSyncManager.class) {
                parsedContacts.clear();
            }
        }

        return done;
    }

    public void loadExistingContacts(Context context) {
        // Incremented only when a contact is kept, so at the end it equals count; the final
        // message reports it.
        int rawId = 0;
        int count = 0;
        VCard vc = null;

        loadGroups(context);

        if (existingContacts == null) {
            existingContacts = new ArrayList<VCard>();
        } else {
            existingContacts.clear();
        }

        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                ContactLoader.PROJECTION, null, null, "raw_contact_id");
        if (c != null) {
            String readingText = context.getResources().getString(R.string.str_read_contacts);
            String doneText = context.getResources().getString(R.string.str_read_contacts_done);

            while (true) {
                vc = ContactLoader.loadContactFromCursor(c);
                if (vc == null) {
                    break;
                }

                // Cards flagged matched by the loader are left out of existingContacts, so they
                // take no part in duplicate checks or export.
                if (vc.matched) {
                    LogUtil.logError("Acme.ContactsSync",
                            "Skip WeChat contact: " + vc.revision + ", " + vc.matched);
                    continue;
                }

                existingContacts.add(vc);
                count++;
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = -96;
                    msg.arg1 = rawId;
                    msg.arg2 = count;
                    String revision = vc.revision;
                    if (revision == null) {
                        revision = "";
                    }

                    msg.obj = readingText.replace("#1", revision).replace("#2",
                            Integer.toString(count));
                    handler.sendMessage(msg);
                }

                rawId++;
            }

            c.close();

            if (handler != null) {
                Message msg = new Message();
                msg.what = -96;
                msg.arg1 = rawId;
                msg.arg2 = count;
                msg.obj = doneText.replace("#1", Integer.toString(rawId));
                handler.sendMessage(msg);
            }
        }
    }

}
