/*
 * Holds one contact as public fields and lists, filled either from vCard text, one property line
 * at a time through the parse methods, or from stored rows through the add and set methods. It
 * writes the contact back out as quoted-printable vCard 3.0, as plain vCard or as JSON. Each
 * nested class holds one property kind and parses and formats its own line. Extra phone details
 * can arrive before their number; they wait in pending lists until addPhone sees a matching
 * number. Category names are resolved against a caller-supplied ContactGroup list, which
 * parseCategories may extend, and storage is handed to ContactOperations.
 */
package com.bratanex.dialer.contacts;

import android.content.Context;

import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.util.Base64Util;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCard {

    public String title;
    public long dataId;
    public long contactId;

    public String revision;
    public String uid;

    public char sortMarker;

    public StructuredName structuredName;
    public List<Organization> orgs;
    public List<Address> addresses;
    public List<Category> categories;
    public List<Phone> phones;
    public List<Email> emails;
    public List<Url> urls;
    public List<ImField> ims;

    public String birthday;
    public String ringtone;
    public String note;
    public byte[] photo;

    public long photoId;
    public boolean starred;

    boolean modified;

    /**
     * Set to true by attachPhoneInfo even when no phone matched; attachPhoneInfoAlt leaves it
     * alone.
     */
    public boolean matched;
    /**
     * Details whose number was not yet in phones when attachPhoneInfo ran; addPhone moves the
     * first matching entry onto the new Phone. Created lazily, so null means nothing is waiting.
     */
    private List<PhoneInfo> pendingPhoneInfo;
    /**
     * Same queue for attachPhoneInfoAlt, drained the same way by addPhone.
     */
    private List<PhoneInfoAlt> pendingPhoneInfoAlt;

    /**
     * Starts with contactId -1 and a null revision; package-private, so instances are created by
     * code in this package.
     */
    VCard() {
        init(-1, null);
    }

    /**
     * Sets dataId and photoId to -1, which marks them unset. Every list starts empty rather than
     * null.
     */
    private void init(long contactId, String rev) {
        sortMarker = '-';

        revision = rev;

        this.contactId = contactId;
        dataId = -1;
        photoId = -1;
        starred = false;
        ringtone = null;
        birthday = null;

        modified = false;

        orgs = new ArrayList<Organization>();
        addresses = new ArrayList<Address>();
        categories = new ArrayList<Category>();
        phones = new ArrayList<Phone>();
        emails = new ArrayList<Email>();
        ims = new ArrayList<ImField>();
        urls = new ArrayList<Url>();
    }

    // Folds quoted-printable text into lines, breaking only in front of an '=' escape.
    private static String foldLine(String prefix, String rawText) {
        StringBuilder result = new StringBuilder();
        result.append(prefix);
        String text = rawText;
        int pos = 0;
        int len = text.length();
        int delta = 0;
        while (pos < len) {
            // The first line also carries the prefix, so its budget shrinks by the prefix length:
            // with the 42-character N prefix the first cut is tried at index 59, and every later
            // cut 101 characters past the previous one.
            if (pos == 0) {
                delta = 101 + pos - prefix.length();
            } else {
                delta = 101 + pos;
            }

            // When the rest fits, it is written whole and pos moves past len, ending the loop; an
            // empty input writes only the prefix, with no line end.
            if (delta >= len) {
                result.append(text.substring(pos));
            } else {
                // Backs up to the nearest '=' at or before the cut so a three-character =XX escape
                // is never split; the '=' appended after the chunk is a soft line break, and the
                // next line starts with that escape.
                while (text.charAt(delta) != '=') {
                    --delta;
                }
                result.append(text.substring(pos, delta));
                result.append('=');
            }
            result.append("\r\n");
            pos = delta;
        }
        return result.toString();
    }

    // Base64 photo folded into 80-column lines, continuation lines start with a space.
    private String encodePhoto() {
        StringBuilder result = new StringBuilder();
        result.append("PHOTO;ENCODING=B:");

        String base64 = Base64Util.encode(photo);
        String text = base64;

        int pos = 0;
        int len = text.length();
        int next = 0;
        while (pos < len) {
            // "PHOTO;ENCODING=B:" is 17 characters, so the first line takes 63 Base64 characters
            // to reach 80 columns; each later line is a space plus 79 characters, again 80.
            if (pos == 0) {
                next = 80 + pos - "PHOTO;ENCODING=B:".length();
            } else {
                next = 79 + pos;
                result.append(' ');
            }

            if (next >= len) {
                result.append(text.substring(pos));
            } else {
                result.append(text.substring(pos, next));
            }
            result.append("\r\n");
            pos = next;
        }
        return result.toString();
    }

    // Encodes every char except ';' and ',' as =XX; non-ASCII chars are written as their UTF-8 bytes.
    private static String quotedPrintable(String rawText) {
        char hex[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'
        };

        char text[] = rawText.toCharArray();
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < text.length; ++i) {
            // Left raw so the ';' between name or address components and the ',' between
            // categories still act as separators after encoding.
            if (text[i] == ';' || text[i] == ',') {
                encoded.append(text[i]);
            } else if (text[i] <= 127) {
                // Every other ASCII char, letters and spaces included, is escaped from its high
                // and low nibbles: 'A' (0x41) becomes =41.
                encoded.append('=').append(hex[(text[i] & 0xF0) >>> 4]).append(hex[text[i] & 0xF]);
            } else {
                String s = text[i] + "";
                byte[] ts = null;
                try {
                    ts = s.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtil.logException("Dialer.Contact", e);
                }
                // Chars from U+0080 to U+FFFF encode to two or three bytes, and every byte is
                // written. A lone surrogate encodes to a single byte and writes nothing here.
                if (ts.length >= 2) { // others ignored
                    for (int j = 0; j < ts.length; ++j) {
                        // UTF-8 bytes of a non-ASCII char are all 0x80 or above, which Java's
                        // signed byte holds as negative; toHexString of the sign-extended int
                        // gives eight digits such as ffffffc3, so chars 6 and 7 are the byte's own
                        // two digits, then uppercased. 'é' is written as =C3=A9.
                        String hexString = Integer.toHexString(ts[j]);
                        char high = hexString.charAt(6);
                        if (high >= 'a' && high <= 'z') {
                            high -= 32;
                        }
                        char low = hexString.charAt(7);
                        if (low >= 'a' && low <= 'z') {
                            low -= 32;
                        }
                        encoded.append("=" + high + low);
                    }
                }
            }
        }

        return encoded.toString();
    }

    /**
     * Returns the title of the first group whose id equals id, or the id in decimal when none
     * matches, so category 7 with no such group exports as "7".
     */
    String lookupCategoryName(long id, List<ContactGroup> groups) {
        for (int i = 0; i < groups.size(); ++i) {
            if (id == groups.get(i).id) {
                return groups.get(i).title;
            }
        }

        return Long.toString(id);
    }

    /**
     * Builds the export in a fixed order: N, FN, ORG, ADR, TEL, EMAIL, IM, URL, CATEGORIES, BDAY,
     * NOTE, PHOTO, REV. Text properties go through quotedPrintable and foldLine, while TEL, EMAIL,
     * IM and URL are written as their own toString. REV takes the rev argument, not the revision
     * field. Empty lists produce no lines.
     */
    public String toVCard(String rev, List<ContactGroup> groups) {
        StringBuilder vcard = new StringBuilder();
        vcard.append("BEGIN:VCARD\r\n" + "VERSION:3.0\r\n");

        String nameStr = null;
        if (structuredName != null) {
            nameStr = structuredName.toString();
        }
        // StructuredName.toString never returns null, so N is written whenever a structured name
        // exists, even as ";;;;;" with every part unset.
        if (nameStr != null) {
            vcard.append(foldLine("N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:",
                    quotedPrintable(nameStr)));
        }
        if (structuredName != null && structuredName.displayName != null
                && structuredName.displayName.length() > 0) {
            vcard.append(foldLine("FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:",
                    quotedPrintable(structuredName.displayName)));
        }

        for (int i = 0; i < orgs.size(); ++i) {
            vcard.append(orgs.get(i).toVCardLine());
        }
        for (int i = 0; i < addresses.size(); ++i) {
            vcard.append(addresses.get(i).toVCardLine());
        }
        for (int i = 0; i < phones.size(); ++i) {
            vcard.append(phones.get(i).toString()).append("\r\n");
        }
        for (int i = 0; i < emails.size(); ++i) {
            vcard.append(emails.get(i).toString()).append("\r\n");
        }
        for (int i = 0; i < ims.size(); ++i) {
            vcard.append(ims.get(i).toString()).append("\r\n");
        }
        for (int i = 0; i < urls.size(); ++i) {
            vcard.append(urls.get(i).toString()).append("\r\n");
        }

        String categoryStr = null;
        // Names are joined with commas, so groups 1 titled Family plus an unknown id 9 give
        // "Family,9"; quotedPrintable leaves the commas raw, keeping the value a list.
        for (int i = 0; i < categories.size(); ++i) {
            if (i == 0) {
                categoryStr = lookupCategoryName(categories.get(i).groupId, groups);
            } else {
                categoryStr = categoryStr + "," + lookupCategoryName(categories.get(i).groupId, groups);
            }
        }

        if (categoryStr != null) {
            vcard.append(foldLine("CATEGORIES;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:",
                    quotedPrintable(categoryStr)));
        }

        if (birthday != null && birthday.length() > 0) {
            vcard.append("BDAY:").append(birthday).append("\r\n");
        }
        if (note != null && note.length() > 0) {
            vcard.append(foldLine("NOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:", quotedPrintable(note)));
        }
        if (photo != null && photo.length > 0) {
            vcard.append(encodePhoto()).append("\r\n");
        }

        vcard.append("REV:").append(rev).append("\r\n");
        vcard.append("END:VCARD\r\n");

        return vcard.toString();
    }

    /**
     * Same property order as toVCard but with raw text: no charset, no quoted-printable, no
     * folding, and organizations and addresses use their toString. It writes no PHOTO and no REV
     * line.
     */
    public String toPlainVCard(List<ContactGroup> groups) {
        StringBuilder vcard = new StringBuilder();
        vcard.append("BEGIN:VCARD\r\n" + "VERSION:3.0\r\n");

        String nameStr = null;
        if (structuredName != null) {
            nameStr = structuredName.toString();
        }
        if (nameStr != null) {
            vcard.append("N:").append(nameStr).append("\r\n");
        }
        if (structuredName != null && structuredName.displayName != null
                && structuredName.displayName.length() > 0) {
            vcard.append("FN:").append(structuredName.displayName).append("\r\n");
        }

        for (int i = 0; i < orgs.size(); ++i) {
            vcard.append(orgs.get(i).toString()).append("\r\n");
        }
        for (int i = 0; i < addresses.size(); ++i) {
            vcard.append(addresses.get(i).toString()).append("\r\n");
        }
        for (int i = 0; i < phones.size(); ++i) {
            vcard.append(phones.get(i).toString()).append("\r\n");
        }
        for (int i = 0; i < emails.size(); ++i) {
            vcard.append(emails.get(i).toString()).append("\r\n");
        }
        for (int i = 0; i < ims.size(); ++i) {
            vcard.append(ims.get(i).toString()).append("\r\n");
        }
        for (int i = 0; i < urls.size(); ++i) {
            vcard.append(urls.get(i).toString()).append("\r\n");
        }

        String categoryStr = null;
        for (int i = 0; i < categories.size(); ++i) {
            if (i == 0) {
                categoryStr = lookupCategoryName(categories.get(i).groupId, groups);
            } else {
                categoryStr = categoryStr + "," + lookupCategoryName(categories.get(i).groupId, groups);
            }
        }

        if (categoryStr != null) {
            vcard.append("CATEGORIES:").append(categoryStr).append("\r\n");
        }

        if (birthday != null && birthday.length() > 0) {
            vcard.append("BDAY:").append(birthday).append("\r\n");
        }
        if (note != null && note.length() > 0) {
            vcard.append("NOTE:").append(note).append("\r\n");
        }

        vcard.append("END:VCARD\r\n");

        return vcard.toString();
    }

    /**
     * Rebuilds displayName from the five name parts and copies the result into revision as well,
     * as setName does with the display name it is given. Does nothing without a structured name.
     */
    void updateDisplayName() {
        if (structuredName != null) {
            structuredName.displayName = StructuredName.formatDisplayName(structuredName.given,
                    structuredName.middle, structuredName.family, structuredName.prefixName,
                    structuredName.suffix);
            revision = structuredName.displayName;
        }
    }

    void addOrganization(int type, String company, String department, String title, String customType,
                         long rowId) {
        Organization org = new Organization(type, company, department, title, customType, rowId);
        // Organization.toString is "ORG:" plus valueText, so a length over 4 means company,
        // department or title produced text; an organization with all three null or empty is
        // dropped.
        if (org.toString().length() > 4) {
            orgs.add(org);
        }
    }

    void addCategory(long id, String name, long rowId) {
        categories.add(new Category(id, name, rowId));
    }

    /**
     * Adds the category only when id names a group in groups, taking that group's title (the last
     * one if several share the id), and only once per id: a second call for the same id returns
     * early. A null groups list adds nothing.
     */
    void addCategoryById(long id, List<ContactGroup> groups, long rowId) {
        String name = null;
        boolean matched = false;
        if (groups != null) {
            for (int i = 0; i < groups.size(); ++i) {
                if (id == groups.get(i).id) {
                    matched = true;
                    name = groups.get(i).title;
                }
            }
        }

        if (matched) {
            for (int i = 0; i < categories.size(); ++i) {
                if (id == categories.get(i).groupId) {
                    return;
                }
            }
            categories.add(new Category(id, name, rowId));
        }
    }

    /**
     * Reads an N value from after the first ':', or from index 2 when the colon is missing or
     * earlier: "N:Doe;Jane" starts at 2, "N;CHARSET=UTF-8:Doe;Jane" just past the colon. Parts map
     * to family, given, middle, prefix, suffix; prefix and suffix are cleared when absent, but
     * given and middle keep earlier values. Lines shorter than 3 chars are ignored, and
     * displayName and revision are rebuilt afterwards.
     */
    void parseName(String name) {
        if (name != null && name.length() >= 3) {
            int pos = name.indexOf(':');
            if (pos < 2) {
                pos = 2;
            } else {
                ++pos;
            }
            final String lines[] = StringUtil.split(name.substring(pos), ";");
            if (structuredName == null) {
                structuredName = new StructuredName();
            }
            structuredName.family = lines[0];
            if (lines.length > 1) {
                structuredName.given = lines[1];
            }
            if (lines.length > 2) {
                structuredName.middle = lines[2];
            }
            if (lines.length > 3) {
                structuredName.prefixName = lines[3];
            } else {
                structuredName.prefixName = null;
            }
            if (lines.length > 4) {
                structuredName.suffix = lines[4];
            } else {
                structuredName.suffix = null;
            }
            updateDisplayName();
        }
    }

    /**
     * Normalizes the number and drops it when fewer than 2 chars remain. Details queued by
     * attachPhoneInfo or attachPhoneInfoAlt for a number that PhoneNumberLocator.isSameNumber
     * equates are copied onto the new Phone and removed, so each queued entry attaches to one
     * phone at most. Only the first match in each queue is used.
     */
    void addPhone(String phoneNumber, int type, String customType, long rowId) {
        phoneNumber = PhoneNumberLocator.normalizeNumber(phoneNumber, ' ');
        if (phoneNumber.length() >= 2) {
            Phone phone = new Phone(phoneNumber, type, customType, rowId);
            if (pendingPhoneInfo != null) {
                for (int i = 0; i < pendingPhoneInfo.size(); ++i) {
                    if (PhoneNumberLocator.isSameNumber(pendingPhoneInfo.get(i).number, phoneNumber)) {
                        phone.info = new PhoneInfo(pendingPhoneInfo.get(i).number,
                                pendingPhoneInfo.get(i).name, pendingPhoneInfo.get(i).label,
                                pendingPhoneInfo.get(i).note, pendingPhoneInfo.get(i).rowId);
                        pendingPhoneInfo.remove(i);
                        break;
                    }
                }
            }

            if (pendingPhoneInfoAlt != null) {
                for (int i = 0; i < pendingPhoneInfoAlt.size(); ++i) {
                    if (PhoneNumberLocator.isSameNumber(pendingPhoneInfoAlt.get(i).number, phoneNumber)) {
                        phone.infoAlt = new PhoneInfoAlt(pendingPhoneInfoAlt.get(i).number,
                                pendingPhoneInfoAlt.get(i).name, pendingPhoneInfoAlt.get(i).label,
                                pendingPhoneInfoAlt.get(i).note, pendingPhoneInfoAlt.get(i).rowId);
                        pendingPhoneInfoAlt.remove(i);
                        break;
                    }
                }
            }

            phones.add(phone);
        }
    }

    void addEmail(String address, int type, String customType, long rowId) {
        if (address != null && address.indexOf('@') > 0) {
            emails.add(new Email(address, type, customType, rowId));
        }
    }

    /**
     * Unlike addEmail, stores the entry without checks; ImField's constructor fills in a protocol
     * id when none is given.
     */
    void addIm(String address, String protocol, String customProtocol, int type, String customType,
               long rowId) {
        ims.add(new ImField(address, protocol, customProtocol, type, customType, rowId));
    }

    /**
     * Overwrites every name part, nulls included, and sets revision to the display name; unlike
     * parseName it does not recompute displayName.
     */
    void setName(String displayName, String givenName, String middle, String familyName, String prefix,
                 String suffix, String phoneticName) {
        if (structuredName == null) {
            structuredName = new StructuredName();
        }
        revision = displayName;
        structuredName.displayName = displayName;
        structuredName.given = givenName;
        structuredName.middle = middle;
        structuredName.family = familyName;
        structuredName.prefixName = prefix;
        structuredName.suffix = suffix;
        structuredName.phoneticName = phoneticName;
    }

    void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    /**
     * Takes the text after the first ':', or from index 3 when the colon is missing or earlier, so
     * "REV:abc" yields "abc". There is no length guard, so line must be non-null and at least 3
     * chars.
     */
    void parseRevision(String line) {
        int pos = line.indexOf(':');
        if (pos < 3) {
            pos = 3;
        } else {
            ++pos;
        }
        revision = line.substring(pos);
    }

    /**
     * Same slicing as parseRevision with 5, the length of "NOTE:", as the fallback start; a null
     * line or one shorter than 5 leaves note unchanged.
     */
    void parseNote(String line) {
        if (line != null && line.length() >= 5) {
            int pos = line.indexOf(':');
            if (pos < 5) {
                pos = 5;
            } else {
                ++pos;
            }

            note = line.substring(pos);
        }
    }

    /**
     * Same slicing as parseNote, with 5 matching the length of "BDAY:"; the date text is stored as
     * is.
     */
    void parseBirthday(String line) {
        if (line != null && line.length() >= 5) {
            int pos = line.indexOf(':');
            if (pos < 5) {
                pos = 5;
            } else {
                ++pos;
            }

            birthday = line.substring(pos);
        }
    }

    void addAddress(String split[], long rowId) {
        addresses.add(new Address(split, rowId));
    }

    /**
     * Splits the value (fallback start 11, the length of "CATEGORIES:") on commas and resolves
     * each non-empty name by exact title match, the last matching group winning. groups must be
     * non-null and is extended in place: an unknown name gets a new ContactGroup, so a repeat of
     * that name later in the line or in later calls reuses its id. Each name adds a Category with
     * a null name and row -1.
     */
    void parseCategories(String line, List<ContactGroup> groups) {
        if (line != null && line.length() >= 11) {
            int pos = line.indexOf(':');
            if (pos < 11) {
                pos = 11;
            } else {
                ++pos;
            }

            final String[] categories_group = StringUtil.split(line.substring(pos), ",");
            for (int i = 0; i < categories_group.length; ++i) {
                if (categories_group[i] == null || categories_group[i].length() <= 0) {
                    continue;
                }
                long id = -1;
                for (int j = 0; j < groups.size(); ++j) {
                    if (groups.get(j).title.equals(categories_group[i])) {
                        id = groups.get(j).id;
                    }
                }
                if (id < 0) {
                    // pick the first unused group id
                    for (id = 1; id < 1000; ++id) {
                        boolean matched = false;
                        for (int j = 0; j < groups.size(); ++j) {
                            // Ids are compared after narrowing to int. With groups 1, 2 and 4 the
                            // new id is 3; if 1 through 999 are all taken the loop ends with id
                            // 1000, which is then used.
                            if ((int) id == groups.get(j).id) {
                                matched = true;
                                break;
                            }
                        }
                        if (!matched) {
                            break;
                        }
                    }
                    groups.add(new ContactGroup(id, categories_group[i], 'A'));
                }
                categories.add(new Category(id, null, -1));
            }
        }
    }

    void parseOrganization(String line) {
        Organization org = Organization.parse(line);
        if (org != null) {
            orgs.add(org);
        }
    }

    /**
     * Drops the first 6 chars, the length of "TITLE:", and trims. Only the first organization gets
     * the title, and a TITLE line seen before any ORG line is ignored, so ORG lines must be parsed
     * first.
     */
    void parseOrgTitle(String line) {
        if (orgs.size() > 0) {
            orgs.get(0).title = line.substring(6).trim();
        }
    }

    void parseAddress(String line) {
        Address addr = Address.parse(line);
        if (addr != null) {
            addresses.add(addr);
        }
    }

    void parsePhone(String line) {
        Phone phone = Phone.parse(line);
        if (phone != null) {
            phones.add(phone);
        }
    }

    void parseEmail(String line) {
        Email email = Email.parse(line);
        if (email != null) {
            emails.add(email);
        }
    }

    void addUrl(String url, int type, String customType, long rowId) {
        urls.add(new Url(url, type, customType, rowId));
    }

    void parseUrl(String line) {
        Url url = Url.parse(line);
        if (url != null) {
            urls.add(url);
        }
    }

    void parseIm(String line) {
        ImField im = ImField.parse(line);
        if (im != null) {
            ims.add(im);
        }
    }

    /**
     * Inserts this card as a new contact through ContactOperations.insertContact and returns its
     * result.
     */
    public boolean save(Context ctx) {
        final ContactOperations operations = new ContactOperations();
        return ContactOperations.insertContact(ctx, this);
    }

    /**
     * Passes contactId, which stays -1 unless it is set after construction.
     */
    public boolean delete(Context ctx) {
        return ContactOperations.deleteRawContact(ctx, contactId);
    }

    /**
     * Passes this card first and vcard second to ContactOperations.updateContact and returns its
     * result.
     */
    public boolean mergeInto(Context ctx, VCard vcard) {
        final ContactOperations operations = new ContactOperations();
        return operations.updateContact(ctx, this, vcard);
    }

    /**
     * Attaches the details to the first phone whose number isSameNumber matches and returns true;
     * otherwise queues them for a later addPhone and returns false.
     */
    boolean attachPhoneInfo(String phoneNumber, String name, String label, String note, long rowId) {
        matched = true;
        for (int i = 0; i < phones.size(); ++i) {
            if (PhoneNumberLocator.isSameNumber(phones.get(i).number, phoneNumber)) {
                phones.get(i).info = new PhoneInfo(phoneNumber, name, label, note, rowId);
                return true;
            }
        }

        if (pendingPhoneInfo == null) {
            pendingPhoneInfo = new ArrayList<PhoneInfo>();
        }

        pendingPhoneInfo.add(new PhoneInfo(phoneNumber, name, label, note, rowId));
        return false;
    }

    /**
     * Same as attachPhoneInfo for the alternate details slot, except that matched is left
     * untouched.
     */
    boolean attachPhoneInfoAlt(String phoneNumber, String name, String label, String note, long rowId) {
        for (int i = 0; i < phones.size(); ++i) {
            if (PhoneNumberLocator.isSameNumber(phones.get(i).number, phoneNumber)) {
                phones.get(i).infoAlt = new PhoneInfoAlt(phoneNumber, name, label, note, rowId);
                return true;
            }
        }

        if (pendingPhoneInfoAlt == null) {
            pendingPhoneInfoAlt = new ArrayList<PhoneInfoAlt>();
        }

        pendingPhoneInfoAlt.add(new PhoneInfoAlt(phoneNumber, name, label, note, rowId));
        return false;
    }

    /**
     * Sort text of the first organization only, or an empty string when there is none.
     */
    public String getOrgName() {
        return orgs.size() > 0 ? orgs.get(0).sortedValue() : "";
    }

    /**
     * Flattens the card into one JSON object: type 0, name, id (from dataId), and string arrays
     * for orgs, addrs, phones, emails, ims, urls and categories, the last resolved to group
     * titles. Null birthday and note become empty strings. Returns null if a JSONException is
     * thrown.
     */
    public String toJson(List<ContactGroup> groups) {
        try {
            final JSONObject json = new JSONObject();

            json.put("type", 0);
            json.put("name", structuredName == null ? "" : structuredName.displayName);
            json.put("id", dataId);

            final JSONArray orgsArray = new JSONArray();
            for (final Organization org : orgs) {
                orgsArray.put(org.valueText());
            }
            json.put("orgs", orgsArray);

            final JSONArray addrsArray = new JSONArray();
            for (Address addr : addresses) {
                addrsArray.put(addr.addressParts());
            }
            json.put("addrs", addrsArray);

            final JSONArray phonesArray = new JSONArray();
            for (Phone phone : phones) {
                phonesArray.put(phone.formatLine());
            }
            json.put("phones", phonesArray);

            final JSONArray emailsArray = new JSONArray();
            for (Email email : emails) {
                emailsArray.put(email.formatLine());
            }
            json.put("emails", emailsArray);

            final JSONArray imsArray = new JSONArray();
            for (ImField imField : ims) {
                imsArray.put(imField.toString());
            }
            json.put("ims", imsArray);

            final JSONArray urlsArray = new JSONArray();
            for (Url url : urls) {
                urlsArray.put(url.toString());
            }
            json.put("urls", urlsArray);

            final JSONArray categoriesArray = new JSONArray();
            for (Category category : categories) {
                categoriesArray.put(lookupCategoryName(category.groupId, groups));
            }
            json.put("categories", categoriesArray);

            // The value is the whole folded PHOTO property from encodePhoto, prefix and CRLFs
            // included, not bare Base64; the key is absent when there is no photo.
            if (photo != null && photo.length > 0) {
                json.put("photo", encodePhoto());
            }

            json.put("birthday", birthday == null ? "" : birthday);
            json.put("note", note == null ? "" : note);

            return json.toString();
        } catch (final JSONException e) {
            LogUtil.logErrorThrowable("Dialer.Contact", "toJson", e);
            return null;
        }
    }

    /**
     * Five name parts plus display and phonetic names: parse splits free text into parts,
     * formatDisplayName joins parts into a display string, and toString gives the
     * semicolon-separated N value.
     */
    static class StructuredName {
        private static final String[] HONORIFICS = {
                "Mr.", "Mrs.", "Ms.", "Dr.", "Prof.", "St.", "Rev."
        };

        public long rowId;
        String displayName;
        String phoneticName;

        String family;
        String given;
        String middle;
        String prefixName;
        String suffix;

        /**
         * Splits on single spaces, and a first token equal to a HONORIFICS entry becomes the
         * prefix. Honorific forms shift the remaining tokens to family, middle, given: "Dr. Ann
         * Lee" gives prefix Dr., family Ann, given Lee. Without one, two tokens are family then
         * given, three are family, middle, given, and four add a suffix. Parts not assigned are
         * empty strings, never null.
         */
        static StructuredName parse(String name) {
            final String[] splits = name.split(" ");
            boolean honorific = false;
            for (int i = 0; i < HONORIFICS.length; ++i) {
                if (HONORIFICS[i].equals(splits[0])) {
                    honorific = true;
                    break;
                }
            }

            String prefixName = "", family = "", middle = "", given = "", suffix = "";
            if (honorific) {
                prefixName = splits[0];
            }
            switch (splits.length) {
                case 1:
                    // A single token longer than one char that starts with a CJK unified ideograph
                    // is split after its first char, or after two for the listed pairs; any other
                    // single token is all given name.
                    if (splits[0].length() > 1) {
                        if (Character.UnicodeBlock.of(splits[0].charAt(0)) ==
                                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                            // two-character family names
                            if (splits[0].startsWith("欧阳") || splits[0].startsWith("诸葛")) {
                                family = splits[0].substring(0, 2);
                                given = splits[0].substring(2);
                            } else {
                                family = splits[0].substring(0, 1);
                                given = splits[0].substring(1);
                            }
                        } else {
                            given = splits[0];
                        }
                    } else {
                        given = splits[0];
                    }
                    break;
                case 2:
                    if (honorific) {
                        given = splits[1];
                    } else {
                        family = splits[0];
                        given = splits[1];
                    }
                    break;
                case 3:
                    if (honorific) {
                        family = splits[1];
                        given = splits[2];
                    } else {
                        family = splits[0];
                        middle = splits[1];
                        given = splits[2];
                    }
                    break;
                case 4:
                    if (honorific) {
                        family = splits[1];
                        middle = splits[2];
                        given = splits[3];
                    } else {
                        family = splits[0];
                        middle = splits[1];
                        given = splits[2];
                        suffix = splits[3];
                    }
                    break;
                // Five or more tokens: the first five fill prefix, family, middle, given and
                // suffix whether or not the first is an honorific, and later tokens are dropped.
                default:
                    prefixName = splits[0];
                    family = splits[1];
                    middle = splits[2];
                    given = splits[3];
                    suffix = splits[4];
                    break;
            }

            StructuredName name2 = new StructuredName();
            name2.prefixName = prefixName;
            name2.family = family;
            name2.given = given;
            name2.middle = middle;
            name2.suffix = suffix;

            return name2;
        }

        /**
         * Chooses the order by script. When every part is empty or uses only ASCII letters, '.'
         * and '-', the order is prefix, given, middle, family, suffix joined by spaces, so (Jane,
         * Q., Doe, Dr., null) gives "Dr. Jane Q. Doe". Any other char, a space or digit included,
         * switches to prefix, family, middle, given, suffix, with no space before a middle or
         * given that starts with a CJK ideograph.
         */
        static String formatDisplayName(String given, String middle, String family,
                                        String prefixName, String suffix) {
            boolean asciiName = isAsciiName(given) && isAsciiName(family) &&
                    isAsciiName(middle) && isAsciiName(prefixName) && isAsciiName(suffix);

            StringBuilder text = new StringBuilder();
            if (prefixName != null && prefixName.length() > 0) {
                text.append(prefixName).append(' ');
            }
            if (asciiName) {
                if (given != null && given.length() > 0) {
                    if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
                        text.append(' ');
                    }
                    text.append(given);
                }
            } else {
                if (family != null && family.length() > 0) {
                    text.append(family);
                }
            }
            if (middle != null && middle.length() > 0) {
                if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
                    if (Character.UnicodeBlock.of(middle.charAt(0)) !=
                            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                        text.append(' ');
                    }
                }
                text.append(middle);
            }
            if (asciiName) {
                if (family != null && family.length() > 0) {
                    if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
                        text.append(' ');
                    }
                    text.append(family);
                }
            } else {
                if (given != null && given.length() > 0) {
                    if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
                        if (Character.UnicodeBlock.of(given.charAt(0)) !=
                                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                            text.append(' ');
                        }
                    }
                    text.append(given);
                }
            }
            // The suffix gets a space in front whenever text precedes it, in either order.
            if (suffix != null && suffix.length() > 0) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(suffix);
            }
            // trim removes the space left after a prefix when no other part follows.
            return text.toString().trim();
        }

        private static boolean isAsciiNameChar(char c) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                    c == '.' || c == '-';
        }

        /**
         * Null or empty counts as ASCII, so missing parts never force the family-first order.
         */
        private static boolean isAsciiName(String name) {
            if (name == null || name.length() < 1) {
                return true;
            }
            for (int i = 0; i < name.length(); ++i) {
                if (!isAsciiNameChar(name.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Always five fields, each followed by ';', with null written as empty: family Doe and
         * given Jane give "Doe;Jane;;;;".
         */
        @Override
        public String toString() {
            String name = "";
            if (family != null) {
                name += family + ";";
            } else {
                name += ";";
            }
            if (given != null) {
                name += given + ";";
            } else {
                name += ";";
            }
            if (middle != null) {
                name += middle + ";";
            } else {
                name += ";";
            }
            if (prefixName != null) {
                name += prefixName + ";";
            } else {
                name += ";";
            }
            if (suffix != null) {
                name += suffix + ";";
            } else {
                name += ";";
            }
            return name;
        }
    }

    /**
     * Company, department and title with a type code and optional custom label; parse uses 0 for
     * an X- label, 1 for WORK and 2 otherwise.
     */
    static class Organization {
        public int type;
        String company;
        String department;
        String title;
        String customType;
        public long rowId;

        Organization(int type, String company, String department, String title,
                     String customType, long rowId) {
            this.type = type;
            this.company = company;
            this.department = department;
            this.title = title;
            this.customType = customType;
            this.rowId = rowId;
        }

        /**
         * Needs at least 5 chars and a ':' after index 0. When the colon lies past index 4, the
         * text from index 4 (just after "ORG;") to the colon is searched for WORK, then OTHER,
         * then an X- label ending at the next ',' or ';': "ORG;X-Club:Acme" gives type 0 and label
         * Club.
         */
        static Organization parse(String line) {
            if (line.length() < 5) {
                return null;
            }

            int pos = line.indexOf(':');
            if (pos < 1) {
                return null;
            }
            String value = line.substring(pos + 1).trim();

            int type = 2;
            String customType = null;
            if (pos > 4) {
                String parameters = line.substring(4, pos);
                if (parameters.contains("WORK")) {
                    type = 1;
                } else if (parameters.contains("OTHER")) {
                    type = 2;
                } else {
                    pos = parameters.indexOf("X-");
                    if (pos >= 0) {
                        type = 0;
                        int types = parameters.indexOf(',', pos);
                        if (types < 0) {
                            types = parameters.indexOf(';', pos);
                        }
                        if (types < 0) {
                            customType = parameters.substring(pos + 2);
                        } else {
                            customType = parameters.substring(pos + 2, types);
                        }
                    }
                }
            }

            // Value parts are split on ',' and a trailing backslash is removed from each, so an
            // escaped comma such as A\,B still splits into A and B. One part is the company; two
            // are company plus department or title; three or more are company, department, title,
            // with later parts dropped.
            String[] splits = value.split(",");
            for (int i = 0; i < splits.length; ++i) {
                if (splits[i].endsWith("\\")) {
                    splits[i] = splits[i].substring(0, splits[i].length() - 1);
                }
            }

            if (splits.length == 1) {
                return new Organization(type, splits[0], null, null, customType, -1);
            } else if (splits.length == 2) {
                // a second part ending in a typical job title suffix is a title, not a department
                if (splits[1].endsWith("理") || splits[1].endsWith("长") || splits[1].endsWith("任")) {
                    return new Organization(type, splits[0], null, splits[1], customType, -1);
                }
                return new Organization(type, splits[0], splits[1], null, customType, -1);
            } else {
                return new Organization(type, splits[0], splits[1], splits[2], customType, -1);
            }
        }

        /**
         * Comma-joins a non-null company with a non-empty department and title; returns an empty
         * string when none of them is set.
         */
        private String valueText() {
            String value = null;
            if (company != null) {
                value = company;
            }
            if (department != null && department.length() > 0) {
                if (value == null) {
                    value = department;
                } else {
                    value += "," + department;
                }
            }

            if (title != null && title.length() > 0) {
                if (value == null) {
                    value = title;
                } else {
                    value += "," + title;
                }
            }

            if (value != null) {
                value = prefix() + value;
            } else {
                value = "";
            }

            return value;
        }

        private String prefix() {
            return "";
        }

        String toVCardLine() {
            return foldLine("ORG;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:",
                    quotedPrintable(valueText()));
        }

        /**
         * When the first char of every non-empty part passes StringUtil.isAsciiChar, gives title,
         * department, company joined by commas, so company Acme with title Engineer sorts as
         * "Engineer,Acme"; otherwise company, department, title joined by spaces.
         */
        public String sortedValue() {
            boolean asciiName = true;
            if (company != null && company.length() >= 1) {
                if (!StringUtil.isAsciiChar(company.charAt(0))) {
                    asciiName = false;
                }
            }
            if (department != null && department.length() >= 1) {
                if (!StringUtil.isAsciiChar(department.charAt(0))) {
                    asciiName = false;
                }
            }
            if (title != null && title.length() >= 1) {
                if (!StringUtil.isAsciiChar(title.charAt(0))) {
                    asciiName = false;
                }
            }

            final StringBuffer sortedValue = new StringBuffer();
            if (asciiName) {
                if (title != null && title.length() > 0) {
                    sortedValue.append(title);
                }

                if (department != null && department.length() > 0) {
                    if (sortedValue.length() > 0) {
                        sortedValue.append(',');
                    }
                    sortedValue.append(department);
                }

                if (company != null && company.length() > 0) {
                    if (sortedValue.length() > 0) {
                        sortedValue.append(',');
                    }
                    sortedValue.append(company);
                }
            } else {
                if (company != null && company.length() > 0) {
                    sortedValue.append(company);
                }

                if (department != null && department.length() > 0) {
                    if (sortedValue.length() > 0) {
                        sortedValue.append(' ');
                    }
                    sortedValue.append(department);
                }

                if (title != null && title.length() > 0) {
                    if (sortedValue.length() > 0) {
                        sortedValue.append(' ');
                    }
                    sortedValue.append(title);
                }
            }
            return sortedValue.toString();
        }

        @Override
        public String toString() {
            return "ORG:" + valueText();
        }
    }

    /**
     * Postal address parts with a type code (1 home, 2 work, 3 other, 0 custom) and a display
     * label, built from the parts when none is given.
     */
    static class Address {
        public int type;
        String customType;
        String label;
        String street;
        String poBox;
        String extended;
        String city;
        String region;
        String postalCode;
        String country;
        public long rowId;

        Address() {
        }

        /**
         * Reads a row of at least 10 entries: label, type, custom type, street, PO box, extended,
         * city, region, postal code, country. Null entries are replaced by "" in the caller's
         * array itself. Entry 1 must hold a decimal integer, since Integer.parseInt throws
         * NumberFormatException otherwise. An empty label is rebuilt by formatAddress, which does
         * not use PO box or extended.
         */
        Address(String splits[], long rowId) {
            for (int i = 0; i < 10; ++i) {
                if (splits[i] == null) {
                    splits[i] = "";
                }
            }
            label = splits[0];
            type = Integer.parseInt(splits[1]);
            customType = splits[2];
            street = splits[3];
            poBox = splits[4];
            extended = splits[5];
            city = splits[6];
            region = splits[7];
            postalCode = splits[8];
            country = splits[9];
            this.rowId = rowId;

            if (label == null || label.length() < 1) {
                label = formatAddress(country, region, city, street, postalCode);
            }
        }

        /**
         * The parameter text from index 4 (after "ADR;") to the colon picks HOME 1, WORK 2, OTHER
         * 3 or an X- label 0, checked in that order; the default is 2. The value needs at least 6
         * ';' parts: parts 0 and 1 (PO box, extended) are skipped, and 2 to 6 are street, city,
         * region, postal code and country. "ADR;HOME:;;Street;Town;Region;12345;Land" gives the
         * label "Street,Town,Region,12345,Land".
         */
        static Address parse(String line) {
            int pos = line.indexOf(':');
            if (pos < 1) {
                return null;
            }
            String value = line.substring(pos + 1);

            int type = 2;
            String customType = null;
            if (pos > 4) {
                String parameters = line.substring(4, pos);
                if (parameters.contains("HOME")) {
                    type = 1;
                } else if (parameters.contains("WORK")) {
                    type = 2;
                } else if (parameters.contains("OTHER")) {
                    type = 3;
                } else {
                    pos = parameters.indexOf("X-");
                    if (pos >= 0) {
                        type = 0;
                        int types = parameters.indexOf(',', pos);
                        if (types < 0) {
                            types = parameters.indexOf(';', pos);
                        }
                        if (types < 0) {
                            customType = parameters.substring(pos + 2);
                        } else {
                            customType = parameters.substring(pos + 2, types);
                        }
                    }
                }
            }

            String[] splits = StringUtil.split(value, ";");
            if (splits.length >= 6) {
                for (int i = 0; i < splits.length; ++i) {
                    if (splits[i] == null) {
                        splits[i] = "";
                    } else if (splits[i].endsWith("\\")) {
                        splits[i] = splits[i].substring(0, splits[i].length() - 1);
                    }
                }

                Address address = new Address();

                address.type = type;
                address.customType = customType;
                address.street = splits[2];
                address.city = splits[3];
                address.region = splits[4];
                address.postalCode = splits[5];
                if (splits.length > 6) {
                    address.country = splits[6];
                }
                StringBuffer label = new StringBuffer();
                int start = 2, end = 6;
                for (int i = start; i <= end && i < splits.length; ++i) {
                    if (splits[i].length() > 0) {
                        if (label.length() > 0) {
                            label.append(',');
                        }
                        label.append(splits[i]);
                    }
                }
                address.label = label.toString();

                address.rowId = -1;

                return address;
            }
            return null;
        }

        /**
         * A street of two or more chars starting with a CJK ideograph selects the large-to-small
         * form: postal code and a space, then country, state, city and street run together.
         * Otherwise street, city, state and country are comma-joined and the postal code follows
         * after a space, each part skipped when null or empty.
         */
        static String formatAddress(String country, String state, String city, String street,
                                    String postalCode) {
            boolean cjkLang = false;
            if (street != null && street.length() > 1 && Character.UnicodeBlock.of(street.charAt(0)) ==
                    Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                cjkLang = true;
            }

            final StringBuilder text = new StringBuilder();
            if (cjkLang) {
                if (postalCode != null && postalCode.length() > 0) {
                    text.append(postalCode).append(' ');
                }
                if (country != null && country.length() > 0) {
                    text.append(country);
                }
                if (state != null && state.length() > 0) {
                    text.append(state);
                }
                if (city != null && city.length() > 0) {
                    text.append(city);
                }
                text.append(street);
            } else {
                if (street != null && street.length() > 0) {
                    text.append(street);
                }
                if (city != null && city.length() > 0) {
                    if (text.length() > 0) {
                        text.append(',');
                    }
                    text.append(city);
                }
                if (state != null && state.length() > 0) {
                    if (text.length() > 0) {
                        text.append(',');
                    }
                    text.append(state);
                }
                if (country != null && country.length() > 0) {
                    if (text.length() > 0) {
                        text.append(',');
                    }
                    text.append(country);
                }
                if (postalCode != null && postalCode.length() > 0) {
                    if (text.length() > 0) {
                        text.append(' ');
                    }
                    text.append(postalCode);
                }
            }

            return text.toString();
        }

        /**
         * Splits a one-line address into parts. A null label, one of 6 chars or fewer, or one
         * without any CJK ideograph goes whole into street. The length check also guarantees that
         * char 6, read below, exists.
         */
        static Address parseFreeform(String label) {
            final Address address = new Address();
            if (label == null || label.length() <= 6) {
                address.street = label;
                return address;
            }

            boolean cjkLang = false;
            for (int i = 0; i < label.length(); ++i) {
                if (Character.UnicodeBlock.of(label.charAt(i)) ==
                        Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                    cjkLang = true;
                    break;
                }
            }
            if (!cjkLang) {
                String[] lines = label.split(",");
                address.street = label;
                return address;
            }

            // a leading six-digit postal code
            boolean postalCode = true;
            for (int i = 0; i < 6; ++i) {
                if (label.charAt(i) > '9' || label.charAt(i) < '0') {
                    postalCode = false;
                    break;
                }
            }

            int start = 0;
            if (postalCode) {
                // Six leading digits count as a postal code only when the seventh char is a space
                // or a non-digit; a following space is skipped too, so "123456 X..." resumes at
                // index 7.
                if (label.charAt(6) == ' ' || label.charAt(6) < '0' || label.charAt(6) > '9') {
                    address.postalCode = label.substring(0, 6);
                    if (label.charAt(6) == ' ') {
                        start = 7;
                    } else {
                        start = 6;
                    }
                }
            }

            // pos marks where a country part ends; it is used only when it lies before the
            // city-level marker chosen below.
            int pos = 0;
            pos = label.indexOf("国");
            label.indexOf("省");
            int cityPos = label.indexOf("市");
            int countyPos = label.indexOf("县");
            int areaPos = label.indexOf("区");
            // The first of the three markers found, in the order checked, sets the city as the
            // text from start through that char and the street as everything after it; street is
            // cut from the marker alone, not from start.
            if (cityPos > 0) {
                if (pos > 0 && pos < cityPos) {
                    address.country = label.substring(start, pos + 1);
                    start = pos + 1;
                }
                address.city = label.substring(start, cityPos + 1);

                address.street = label.substring(cityPos + 1);
            } else if (countyPos > 0) {
                if (pos > 0 && pos < countyPos) {
                    address.country = label.substring(start, pos + 1);
                    start = pos + 1;
                }
                address.city = label.substring(start, countyPos + 1);

                address.street = label.substring(countyPos + 1);
            } else if (areaPos > 0) {
                if (pos > 0 && pos < areaPos) {
                    address.country = label.substring(start, pos + 1);
                    start = pos + 1;
                }
                address.city = label.substring(start, areaPos + 1);

                address.street = label.substring(areaPos + 1);
            } else {
                address.street = label;
            }

            return address;
        }

        private String addressParts() {
            // PO box and extended are written empty, followed by street, city, region, postal
            // code and country.
            return ";" + ";" + street + ";" + city + ";" + region + ";" + postalCode + ";"
                    + (country == null ? "" : country);
        }

        /**
         * Type 0, custom labels included, is written as TYPE=OTHER; the custom label is not
         * written out.
         */
        private String typeLabel() {
            if (type == 1) {
                return "TYPE=HOME:";
            } else if (type == 2) {
                return "TYPE=WORK:";
            } else {
                return "TYPE=OTHER:";
            }
        }

        /**
         * The TYPE parameter is part of the prefix, so only the component text is escaped and its
         * ';' separators stay raw.
         */
        String toVCardLine() {
            return foldLine("ADR;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE;" + typeLabel(),
                    quotedPrintable(addressParts()));
        }

        @Override
        public String toString() {
            return "ADR;" + typeLabel() + addressParts();
        }
    }

    /**
     * One number with a type index into TYPE_NAMES, a custom label for type 0 and optional extra
     * details; rowId is -1 for numbers read from vCard text.
     */
    public static class Phone {
        public int type;
        public String number;
        public String label;
        public long rowId;

        public String note;
        /**
         * info and infoAlt are set by attachPhoneInfo and attachPhoneInfoAlt, or from the pending
         * queues when addPhone adds the number.
         */
        public PhoneInfo info;
        public PhoneInfoAlt infoAlt;
        public String location; // number location shown beside it, not saved
        private static final String[] TYPE_NAMES = {
                "X-", "HOME", "CELL", "WORK", "FAX;WORK", "FAX;HOME"
        };

        /**
         * Every TYPE_NAMES entry found between index 4 and the colon overwrites type, so the last
         * match wins: "TEL;TYPE=FAX;WORK:..." contains both WORK and FAX;WORK and ends as 4, while
         * "TEL;TYPE=WORK,FAX:..." ends as 3. The default is 2, CELL. Null is returned for a
         * missing colon or an empty normalized number.
         */
        static Phone parse(String line) {
            if (line == null) {
                return null;
            }
            int pos = line.indexOf(':');
            if (pos < 1) {
                return null;
            }

            final String number = PhoneNumberLocator.normalizeNumber(line.substring(pos + 1), ' ');

            int type = 2;
            String customType = null;
            if (pos > 4) {
                String prop = line.substring(4, pos);
                for (int i = 0; i < TYPE_NAMES.length; ++i) {
                    pos = prop.indexOf(TYPE_NAMES[i]);
                    if (pos >= 0) {
                        // An X- label runs to the next ',' or ';', so "TYPE=X-Pager" gives type 0
                        // and label Pager.
                        if (i == 0) {
                            type = i;
                            int types = prop.indexOf(',', pos);
                            if (types < 0) {
                                types = prop.indexOf(';', pos);
                            }
                            if (types < 0) {
                                customType = prop.substring(pos + 2);
                            } else {
                                customType = prop.substring(pos + 2, types);
                            }
                        } else {
                            type = i;
                        }
                    }
                }
            }

            if (number.length() < 1) {
                return null;
            }
            return new Phone(number, type, customType, -1);
        }

        public Phone(String number, int type, String label, long rowId) {
            this.number = number;
            this.type = type;
            this.label = label;
            this.rowId = rowId;
        }

        /**
         * Same text as toString without the "TEL;" prefix; used for the JSON phones array.
         */
        private String formatLine() {
            return typeLabel() + PhoneNumberLocator.normalizeNumber(number, ' ');
        }

        private String typeLabel() {
            // Types 1 to 5 use their TYPE_NAMES entry, and type 0 is written with its custom
            // label. Any other value is written as TYPE=OTHER.
            if (type >= 0 && type <= 5) {
                if (type == 0) {
                    return label != null ? "TYPE=X-" + label + ":" : "TYPE=OTHER:";
                } else {
                    return "TYPE=" + TYPE_NAMES[type] + ":";
                }
            } else {
                return "TYPE=OTHER:";
            }
        }

        @Override
        public String toString() {
            return "TEL;" + typeLabel() + PhoneNumberLocator.normalizeNumber(number, ' ');
        }
    }

    /**
     * Address with a type index into TYPE_NAMES: 0 custom, 1 home, 2 work, 3 other, 4 mobile.
     */
    public static class Email {
        public String address;
        public int type;
        public String label;
        public long rowId;

        private static final String[] TYPE_NAMES = {
                "X-", "HOME", "WORK", "OTHER", "MOBILE"
        };

        /**
         * Same last-match-wins scan as Phone.parse, defaulting to 1, HOME. The address is taken as
         * is, without the '@' check that addEmail applies.
         */
        static Email parse(String line) {
            if (line == null) {
                return null;
            }
            int pos = line.indexOf(':');
            if (pos < 1) {
                return null;
            }
            String address = line.substring(pos + 1);

            int type = 1;
            String customType = null;
            if (pos > 4) {
                String parameters = line.substring(4, pos);
                for (int i = 0; i < TYPE_NAMES.length; ++i) {
                    pos = parameters.indexOf(TYPE_NAMES[i]);
                    if (pos >= 0) {
                        if (i == 0) {
                            type = i;
                            int types = parameters.indexOf(',', pos);
                            if (types < 0) {
                                types = parameters.indexOf(';', pos);
                            }
                            if (types < 0) {
                                customType = parameters.substring(pos + 2);
                            } else {
                                customType = parameters.substring(pos + 2, types);
                            }
                        } else {
                            type = i;
                        }
                    }
                }
            }

            return new Email(address, type, customType, -1);
        }

        Email(String address, int type, String customType, long rowId) {
            this.address = address;
            this.type = type;
            this.label = customType;
            this.rowId = rowId;
        }

        private String formatLine() {
            return typeLabel() + address;
        }

        /**
         * Type 0 without a label, or any index outside 0 to 4, is written as TYPE=OTHER.
         */
        private String typeLabel() {
            if (type >= 0 && type <= 4) {
                if (type == 0) {
                    if (label != null) {
                        return "TYPE=X-" + label + ":";
                    } else {
                        return "TYPE=" + TYPE_NAMES[3] + ":";
                    }
                } else {
                    return "TYPE=" + TYPE_NAMES[type] + ":";
                }
            } else {
                return "TYPE=" + TYPE_NAMES[3] + ":";
            }
        }

        @Override
        public String toString() {
            return "EMAIL;" + typeLabel() + address;
        }
    }

    /**
     * An instant-messaging address: value; a protocol index into PROTOCOL_NAMES held as a digit
     * string, or "-1" for a named protocol kept in userName; and a type index into TYPE_NAMES.
     */
    static class ImField {
        String value;
        String protocolId;
        String userName;
        public int type;
        String label;
        public long rowId;

        private static final String[] TYPE_NAMES = {
                "X-", "HOME", "WORK", "OTHER", "MOBILE"
        };

        private static final String[] PROTOCOL_NAMES = {
                "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GTALK", "ICQ", "JABBER", "NETMEETING"
        };

        /**
         * Works on an uppercased copy, so the stored value is uppercased too. The line must start
         * with "X-"; the protocol runs from index 2 to the first ';', or to the ':' when there is
         * no ';'. "X-FOO;TYPE=WORK:id" gives protocol FOO, index "-1", type 2 and value ID, and
         * toString writes it back as "X-FOO;TYPE=WORK:ID".
         */
        static ImField parse(String line) {
            if (line != null) {
                String trimmedUpper = line.toUpperCase();
                int pos = trimmedUpper.indexOf(':');
                if (pos < 1) {
                    return null;
                }
                if (!trimmedUpper.startsWith("X-")) {
                    return null;
                }
                String value = trimmedUpper.substring(pos + 1);
                String protocol = null;
                int type = 1;
                String customType = null;

                pos = trimmedUpper.indexOf(';');
                if (pos > 0) {
                    protocol = trimmedUpper.substring(2, pos);

                    String prop = trimmedUpper.substring(pos + 1, trimmedUpper.indexOf(':'));
                    for (int i = 0; i < TYPE_NAMES.length; ++i) {
                        pos = prop.indexOf(TYPE_NAMES[i]);
                        if (pos >= 0) {
                            if (i == 0) {
                                type = i;
                                int types = prop.indexOf(',', pos);
                                if (types < 0) {
                                    types = prop.indexOf(';', pos);
                                }
                                if (types < 0) {
                                    customType = prop.substring(pos + 2);
                                } else {
                                    customType = prop.substring(pos + 2, types);
                                }
                            } else {
                                type = i;
                            }
                        }
                    }
                } else {
                    // Without parameters the type stays 1, HOME.
                    protocol = trimmedUpper.substring(2, trimmedUpper.indexOf(':'));
                    type = 1;
                }

                return new ImField(value, protocolIndexOf(protocol), protocol, type, customType, -1);
            }
            return null;
        }

        /**
         * An empty protocolId becomes "-1" when a protocol name is given and "4" otherwise. Only
         * "-1" keeps userName; any other id longer than one char is cut to its first char,
         * matching protocolLabel, which reads a single digit.
         */
        ImField(String value, String protocolId, String userName, int type, String label, long rowId) {
            this.value = value;
            if (protocolId == null || protocolId.length() == 0) {
                if (userName != null && userName.length() > 0) {
                    protocolId = "-1";
                } else {
                    protocolId = "4"; // QQ as default
                }
            }

            if ("-1".equals(protocolId)) {
                this.userName = userName;
            } else if (protocolId.length() > 1) {
                protocolId = protocolId.substring(0, 1);
            }
            this.protocolId = protocolId;
            this.type = type;
            this.label = label;
            this.rowId = rowId;
        }

        /**
         * Returns the bare type name, which toString prefixes with TYPE=; type 0 without a label
         * and out-of-range types fall back to OTHER.
         */
        private String typeLabel() {
            if (type >= 0 && type <= 4) {
                if (type == 0) {
                    if (label != null) {
                        return "X-" + label;
                    } else {
                        return TYPE_NAMES[3];
                    }
                } else {
                    return TYPE_NAMES[type];
                }
            } else {
                return TYPE_NAMES[3];
            }
        }

        private String protocolLabel() {
            if ("-1".equals(protocolId)) {
                return "X-" + userName;
            } else {
                // The digit char minus '0' gives the index; anything outside 0 to 8 falls back to
                // index 4.
                int id = protocolId.charAt(0) - '0';
                if (id < 0 || id >= PROTOCOL_NAMES.length) {
                    id = 4; // QQ
                }
                return "X-" + PROTOCOL_NAMES[id];
            }
        }

        /**
         * Case-insensitive match against PROTOCOL_NAMES, returning the index as a string, or "-1"
         * for an unlisted name.
         */
        static String protocolIndexOf(String protocolId) {
            for (int i = 0; i < PROTOCOL_NAMES.length; ++i) {
                if (protocolId.equalsIgnoreCase(PROTOCOL_NAMES[i])) {
                    return Integer.toString(i);
                }
            }
            return "-1";
        }

        @Override
        public String toString() {
            return protocolLabel() + ";TYPE=" + typeLabel() + ":" + value;
        }
    }

    /**
     * Name, label and note for one number, set by attachPhoneInfo or copied out of the pending
     * queue by addPhone.
     */
    public static class PhoneInfo {
        String number;
        String name;
        String label;
        String note;
        public long rowId;

        PhoneInfo(String number, String name, String label, String note, long rowId) {
            this.rowId = rowId;
            this.name = name;
            this.number = number;
            this.label = label;
            this.note = note;
        }
    }

    /**
     * Same fields as PhoneInfo, held in Phone.infoAlt with its own pending queue, so both kinds
     * can attach to one number.
     */
    public static class PhoneInfoAlt {
        String number;
        String name;
        String label;
        String note;
        public long rowId;

        PhoneInfoAlt(String number, String name, String label, String note, long rowId) {
            this.rowId = rowId;
            this.name = name;
            this.number = number;
            this.label = label;
            this.note = note;
        }
    }

    /**
     * Group membership by group id. Exports look the name up by groupId through
     * lookupCategoryName, so name may be null, as parseCategories leaves it.
     */
    static class Category {
        public long groupId;
        public String name;
        public long rowId;

        Category(long groupId, String name, long rowId) {
            this.groupId = groupId;
            this.name = name;
            this.rowId = rowId;
        }

        @Override
        public String toString() {
            return "CATEGORIES:" + name;
        }
    }

    /**
     * Same type scheme as Email; toString writes URL;TYPE=...:url.
     */
    static class Url {
        public String url;
        public int type;
        public String label;
        public long rowId;

        private static final String[] TYPE_NAMES = {
                "X-", "HOME", "WORK", "OTHER", "MOBILE"
        };

        /**
         * Returns null for a missing colon or an empty URL. The scan between index 4 and the colon
         * lets the last TYPE_NAMES match win, and the default is 2, WORK.
         */
        static Url parse(String line) {
            if (line == null) {
                return null;
            }
            int pos = line.indexOf(':');
            if (pos < 1) {
                return null;
            }
            String url = line.substring(pos + 1);

            int type = 2;
            String customType = null;
            if (pos > 4) {
                String prop = line.substring(4, pos);
                for (int i = 0; i < TYPE_NAMES.length; ++i) {
                    pos = prop.indexOf(TYPE_NAMES[i]);
                    if (pos >= 0) {
                        if (i == 0) {
                            type = i;
                            int types = prop.indexOf(',', pos);
                            if (types < 0) {
                                types = prop.indexOf(';', pos);
                            }
                            if (types < 0) {
                                customType = prop.substring(pos + 2);
                            } else {
                                customType = prop.substring(pos + 2, types);
                            }
                        } else {
                            type = i;
                        }
                    }
                }
            }

            if (url.length() < 1) {
                return null;
            }
            return new Url(url, type, customType, -1);
        }

        Url(String url, int type, String customType, long rowId) {
            this.url = url;
            this.type = type;
            this.label = customType;
            this.rowId = rowId;
        }

        /**
         * Returns the bare type name, which toString prefixes with TYPE=; type 0 without a label
         * and out-of-range types fall back to OTHER.
         */
        private String typeLabel() {
            if (type >= 0 && type <= 4) {
                if (type == 0) {
                    if (label != null) {
                        return "X-" + label;
                    } else {
                        return TYPE_NAMES[3];
                    }
                } else {
                    return TYPE_NAMES[type];
                }
            } else {
                return TYPE_NAMES[3];
            }
        }

        @Override
        public String toString() {
            return "URL;TYPE=" + typeLabel() + ":" + url;
        }
    }
}
