/*
 * Holds one member record and converts it between database cursor rows, CSV lines, JSON and a
 * multi-line display text. Every constructor funnels into assign, which replaces null text fields
 * with empty strings and derives displayName, searchKey and, when none is given, the phonetic name
 * pair. The static finders open a DialerDatabase, read the first accepted row through fromCursor
 * and close the database again; save, delete and exists each open and close their own database as
 * well. The balance field holds hundredths, which formatAmount renders with two decimals.
 */
package com.bratanex.dialer.ent;

import android.content.Context;
import android.database.Cursor;

import com.bratanex.dialer.contacts.ContactParser;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NameUtil;
import com.bratanex.util.StringUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntMember implements Serializable {

    public String cardNo;
    public String phone;
    public String category;
    public String name;
    public String org;
    public String address;
    public String addressExtra;
    public String email;
    public String birthday;
    public String title;
    /**
     * Hundredths of the displayed amount: formatAmount turns 1234 into "12.34".
     */
    public int balance;
    public int points;
    /**
     * Defaults to 100 in the shorter constructors, and in fromCsv when column 12 is not numeric.
     */
    public int discount;
    /**
     * The shorter constructors set 1, but fromCsv's full form falls back to 0 when column 13 is
     * not numeric.
     */
    public int state;
    public int onAccount;
    public String customField1;
    public String createDate;
    public String expireDate;
    public String note;
    public String phoneticName;
    public String phoneticSuffix;
    /**
     * The name when one was passed, otherwise the card number; set only in assign.
     */
    public String displayName;
    /**
     * Comma-joined text built in assign from card number, category, phone and org, depending on
     * which are present.
     */
    public String searchKey;

    /**
     * Minimal record: balance 0, points 0, discount 100, state 1, onAccount 0; every other text
     * field becomes empty or stays null as assign decides.
     */
    public EntMember(String no, String phone, String name) {
        assign(no, phone, name, null, null, null, null, null, null, null, 0, 0, 100, 1, 0, null, null, null, null, null, null);
    }

    /**
     * Adds category, org, both address parts, email and note, with the same numeric defaults;
     * title, birthday, dates and the custom field stay unset.
     */
    public EntMember(String no, String phone, String name, String category, String org, String address, String addressExtra, String email, String note) {
        assign(no, phone, name, category, org, address, addressExtra, email, null, null, 0, 0, 100, 1, 0, null, null, null, note, null, null);
    }

    /**
     * Full record without phonetic fields, so assign derives them from the name.
     */
    public EntMember(String no, String phone, String name, String category, String org, String address, String addressExtra, String email, String title, String birthday, int balance, int points, int discount, int state, int onAccount, String customField1, String createDate, String expireDate, String note) {
        assign(no, phone, name, category, org, address, addressExtra, email, title, birthday, balance, points, discount, state, onAccount, customField1, createDate, expireDate, note, null, null);
    }

    /**
     * Full record; a non-empty phoneticName keeps both phonetic values exactly as passed.
     */
    public EntMember(String no, String phone, String name, String category, String org, String address, String addressExtra, String email, String title, String birthday, int balance, int points, int discount, int state, int onAccount, String customField1, String createDate, String expireDate, String note, String phoneticName, String phoneticSuffix) {
        assign(no, phone, name, category, org, address, addressExtra, email, title, birthday, balance, points, discount, state, onAccount, customField1, createDate, expireDate, note, phoneticName, phoneticSuffix);
    }

    /**
     * The card number wins: the name is searched only when no card number is given. Only the first
     * row returned is used, and the result is null when both arguments are null or nothing
     * matches.
     */
    public static EntMember findByCardOrName(Context context, String customerNo, String customerName) {
        EntMember member = null;
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        Cursor cursor = null;
        if (customerNo != null) {
            cursor = database.queryCustomerById(customerNo);
        } else if (customerName != null) {
            cursor = database.queryCustomerPage(customerName, 0, 10);
        }
        if (cursor != null) {
            if (cursor.moveToNext()) {
                member = fromCursor(cursor);
            }
            cursor.close();
        }
        database.close();
        return member;
    }

    /**
     * Column order differs from the constructor: column 3 is the name and column 2 the category,
     * and column 19 is skipped, with columns 20 and 21 going to the phonetic fields.
     */
    public static EntMember fromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        return new EntMember(cursor.getString(0), cursor.getString(1), cursor.getString(3), cursor.getString(2)
                , cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9)
                , cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14)
                , cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18)
                , cursor.getString(20), cursor.getString(21));
    }

    /**
     * The field count picks the constructor: 19 or more fill every column, 9 to 18 fill up to the
     * note, 6 to 8 stop at the first address part, and 3 to 5 give only card, phone and name.
     * Fewer than 3 fields, or a first field starting with ";", yields null. Columns run card,
     * name, phone, so "C1,Tom,555" gives name "Tom" and phone "555". This is the same column order
     * that toCsv writes.
     */
    public static EntMember fromCsv(String line) {
        EntMember member = null;
        if (line == null) return null;
        String[] split = ContactParser.splitCsv(line).toArray(new String[0]);
        if (split.length >= 3 && !split[0].startsWith(";")) {
            if (split.length >= 19) {
                member = new EntMember(split[0], split[2], split[1], split[3], split[4], split[5], split[6], split[7], split[8], split[9]
                        , StringUtil.isNumeric(split[10]) ? Integer.parseInt(split[10]) : 0
                        , StringUtil.isNumeric(split[11]) ? Integer.parseInt(split[11]) : 0
                        , StringUtil.isNumeric(split[12]) ? Integer.parseInt(split[12]) : 100
                        , StringUtil.isNumeric(split[13]) ? Integer.parseInt(split[13]) : 0
                        , StringUtil.isNumeric(split[14]) ? Integer.parseInt(split[14]) : 0
                        , split[15], split[16], split[17], split[18]);
            } else if (split.length >= 9) {
                member = new EntMember(split[0], split[2], split[1], split[3], split[4], split[5], split[6], split[7], split[8]);
            } else if (split.length >= 6) {
                member = new EntMember(split[0], split[2], split[1], split[3], split[4], split[5], null, null, null);
            } else if (split.length >= 3) {
                member = new EntMember(split[0], split[2], split[1]);
            }
        }
        return member;
    }

    /**
     * The sign is written separately because integer division drops it for small values: -5 gives
     * "-" then "0" and "05", so "-0.05"; -1234 gives "-12.34"; 7 gives "0.07".
     */
    public static String formatAmount(int amount) {
        StringBuffer sb = new StringBuffer();
        if (amount < 0) {
            sb.append('-');
        }
        sb.append(Integer.toString(Math.abs(amount / 100)));
        sb.append('.');
        int decimal = Math.abs(amount % 100);
        if (decimal < 10) {
            sb.append('0');
        }
        sb.append(Integer.toString(decimal));
        return sb.toString();
    }

    /**
     * Name, org, address parts, email, title, birthday and note are never null afterwards, while
     * card number, phone, category, the custom field, the dates and the phonetic fields may be.
     * The branch tests the name parameter, not the defaulted field.
     */
    private void assign(String no, String phone, String name
            , String category, String org, String address, String addressExtra, String email
            , String title, String birthday, int balance, int points, int discount, int state, int onAccount
            , String customField1, String createDate, String expireDate, String note
            , String phoneticName, String phoneticSuffix) {
        this.cardNo = no;
        this.phone = phone;
        this.category = category;
        this.name = name != null ? name : "";
        this.org = org != null ? org : "";
        this.address = address != null ? address : "";
        this.addressExtra = addressExtra != null ? addressExtra : "";
        this.email = email != null ? email : "";
        this.title = title != null ? title : "";
        this.birthday = birthday != null ? birthday : "";
        this.balance = balance;
        this.points = points;
        this.discount = discount;
        this.state = state;
        this.onAccount = onAccount;
        this.customField1 = customField1;
        this.createDate = createDate;
        this.expireDate = expireDate;
        this.note = note != null ? note : "";
        this.phoneticName = phoneticName;
        this.phoneticSuffix = phoneticSuffix;

        // Example: card "C1", category "VIP", phone "555", org "Acme" gives searchKey "C1, VIP,
        // 555, Acme".
        if (name != null) {
            this.displayName = name;
            this.searchKey = no;
            if (category != null && category.length() > 0) {
                this.searchKey = this.searchKey + ", " + category;
            }
            // Skips the phone when it equals the card number, so a card numbered by phone is not
            // listed twice.
            if (!no.equals(phone)) {
                this.searchKey = this.searchKey + ", " + phone;
            }
            if (org != null && org.length() > 0) {
                this.searchKey = this.searchKey + ", " + org;
            }
            // The parsed name is split at its first comma: the text before it becomes
            // phoneticName, and the text two characters after it becomes the suffix, which expects
            // a ", " separator. With no comma, or a comma at position 0, both fields keep the
            // values that were passed.
            if (phoneticName == null || phoneticName.length() < 1) {
                String parseName = NameUtil.parseName(name, null, false);
                if (parseName != null) {
                    int separator = parseName.indexOf(',');
                    if (separator > 0) {
                        this.phoneticSuffix = parseName.substring(separator + 2);
                        this.phoneticName = parseName.substring(0, separator);
                    }
                }
            }
        } else {
            // Without a name the card number is shown instead and is left out of searchKey, which
            // starts at the category or the phone.
            this.displayName = no;
            if (category != null && category.length() > 0) {
                this.searchKey = category + ", " + phone;
            } else {
                this.searchKey = phone;
            }
            if (org != null && org.length() > 0) {
                this.searchKey = this.searchKey + ", " + org;
            }
        }
    }

    /**
     * A number of 8 or more characters is matched as a suffix: "13800001111" becomes "number LIKE
     * '%13800001111'" unless fixedNumber supplies another pattern. Shorter numbers need an exact
     * match. Up to 100 candidates are read, and the first whose phone
     * PhoneNumberLocator.isSameNumber accepts is returned; otherwise the result is null.
     */
    public static EntMember findByNumber(Context context, String number, String fixedNumber) {
        EntMember member = null;
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        String where;
        if (number != null && number.length() >= 8) {
            if (fixedNumber == null) {
                fixedNumber = "%" + number;
            }
            // quotes are doubled so the value stays inside the SQL literal
            where = "number LIKE '" + fixedNumber.replace("'", "''") + "'";
        } else {
            where = "number='" + (number == null ? null : number.replace("'", "''")) + "'";
        }
        Cursor cursor = database.searchCustomers(where, true, 0, 100);
        if (cursor != null) {
            // Ends at the first accepted row or when the cursor runs out.
            while (true) {
                if (cursor.moveToNext()) {
                    String phone = cursor.getString(1);
                    if (PhoneNumberLocator.isSameNumber(number, phone)) {
                        member = fromCursor(cursor);
                        break;
                    }
                } else {
                    break;
                }
            }
            cursor.close();
        }
        database.close();
        return member;
    }

    /**
     * The caller must pass an open database; the fields go in addCustomer's order with a final
     * null, and addCustomer's result is returned unchanged.
     */
    public long saveTo(DialerDatabase database) {
        return database.addCustomer(this.cardNo, this.phone, this.name
                , this.category, this.phoneticName, this.phoneticSuffix, this.org
                , this.address, this.addressExtra, this.email, this.title, this.birthday
                , this.balance, this.points, this.discount, this.state, this.onAccount
                , this.customField1, this.createDate, this.expireDate, this.note, null);
    }

    /**
     * Deletes by the argument's card number, not this object's; a null member returns false
     * without opening the database.
     */
    public boolean delete(Context context, EntMember member) {
        if (member == null) {
            return false;
        }
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        boolean result = database.deleteCustomer(member.cardNo);
        database.close();
        return result;
    }

    public long save(Context context) {
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        long ret = this.saveTo(database);
        database.close();
        return ret;
    }

    /**
     * Writes this record's note for its card number through updateCustomerInfo and returns that
     * call's result.
     */
    public boolean exists(Context context) {
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        boolean ret = database.updateCustomerInfo(this.cardNo, note);
        database.close();
        return ret;
    }

    /**
     * Org, address, phone and email each become an array of zero or one element; address "1 Main"
     * with extra "Apt 2" gives ["1 Main Apt 2"]. The type is always 2. A JSONException is logged
     * and gives null.
     */
    public String toJson() {
        try {
            JSONObject obj = new JSONObject();

            obj.put("type", 2);
            obj.put("id", this.cardNo);
            obj.put("name", this.name);
            obj.put("vip", this.category);
            JSONArray arr = new JSONArray();
            if (this.org.length() > 0) {
                arr.put(this.org);
            }
            obj.put("orgs", arr);
            arr = new JSONArray();
            if (this.address.length() > 0) {
                arr.put(this.address + (this.addressExtra.length() > 0 ? (" " + this.addressExtra) : ""));
            }
            obj.put("addrs", arr);
            arr = new JSONArray();
            if (this.phone.length() > 0) {
                arr.put(this.phone);
            }
            obj.put("phones", arr);
            arr = new JSONArray();
            if (this.email.length() > 0) {
                arr.put(this.email);
            }
            obj.put("emails", arr);
            obj.put("birthday", this.birthday != null ? this.birthday : "");
            obj.put("amount", this.balance);
            obj.put("point", this.points);
            obj.put("discount", this.discount);
            obj.put("state", this.state);
            obj.put("on_account", this.onAccount);
            obj.put("creates", this.createDate);
            obj.put("expires", this.expireDate);
            obj.put("note", this.note);

            return obj.toString();
        } catch (JSONException e) {
            LogUtil.logErrorThrowable("BrataNex.EntMember", "EntMember.toJson", e);
        }
        return null;
    }

    /**
     * Writes 19 columns in the order fromCsv reads, ending with CRLF, with nullable fields written
     * as empty so a line read back takes fromCsv's full branch.
     */
    public String toCsv() {
        StringBuffer sb = new StringBuffer();
        sb.append(csvField(this.cardNo != null ? this.cardNo : ""));
        sb.append(',');
        sb.append(csvField(this.name));
        sb.append(',');
        sb.append(csvField(this.phone != null ? this.phone : ""));
        sb.append(',');
        sb.append(csvField(this.category != null ? this.category : ""));
        sb.append(',');
        sb.append(csvField(this.org));
        sb.append(',');
        sb.append(csvField(this.address));
        sb.append(',');
        sb.append(csvField(this.addressExtra));
        sb.append(',');
        sb.append(csvField(this.email));
        sb.append(',');
        sb.append(csvField(this.title));
        sb.append(',');
        sb.append(csvField(this.birthday));
        sb.append(',');
        sb.append(this.balance);
        sb.append(',');
        sb.append(this.points);
        sb.append(',');
        sb.append(this.discount);
        sb.append(',');
        sb.append(this.state);
        sb.append(',');
        sb.append(this.onAccount);
        sb.append(',');
        sb.append(csvField(this.customField1 != null ? this.customField1 : ""));
        sb.append(',');
        sb.append(csvField(this.createDate != null ? this.createDate : ""));
        sb.append(',');
        sb.append(csvField(this.expireDate != null ? this.expireDate : ""));
        sb.append(',');
        sb.append(csvField(this.note));
        sb.append("\r\n");
        return sb.toString();
    }

    // a field holding a comma or a quote is quoted, its quotes doubled, so fromCsv reads it back
    private static String csvField(String s) {
        if (s == null || (s.indexOf(',') < 0 && s.indexOf('"') < 0)) {
            return s;
        }
        // Example: a"b,c becomes "a""b,c".
        return '"' + s.replace("\"", "\"\"") + '"';
    }

    /**
     * Builds labelled lines for category, card number, balance, points, org, address, phone,
     * email, dates and note. Blank lines separate the groups: org and address, phone and email,
     * card date and birthday, then the note.
     */
    public String toDisplayText() {
        StringBuffer sb = new StringBuffer();
        sb.append("类别：");
        sb.append(this.category);
        sb.append("\n");
        sb.append("卡号：");
        sb.append(this.cardNo);
        sb.append("\n");
        sb.append("余额：");
        sb.append(formatAmount(this.balance));
        sb.append("\n");
        sb.append("积分：");
        sb.append(Integer.toString(this.points));
        sb.append("\n");
        if (this.org != null && this.org.length() > 0) {
            sb.append("\n单位："); // new line
            sb.append(this.org);
            sb.append("\n");
        }
        if (this.address != null && this.address.length() > 0) {
            // Opens the address group with its own blank line only when no org line already did.
            if (this.org == null || this.org.length() < 1) {
                sb.append("\n"); // new line
            }
            sb.append("地址：");
            sb.append(this.address);
            sb.append("\n");
        }
        sb.append("\n电话："); // new line
        sb.append(this.phone);
        sb.append("\n");
        if (this.email != null && this.email.length() > 0) {
            sb.append("邮箱：");
            sb.append(this.email);
            sb.append("\n");
        }
        if (this.createDate != null && this.createDate.length() > 0) {
            sb.append("\n开卡："); // new line
            sb.append(this.createDate);
            sb.append("\n");
        }
        if (this.birthday != null && this.birthday.length() > 0) {
            // Same rule as for the address: the birthday starts a group only when no card date
            // line did.
            if (this.createDate == null || this.createDate.length() < 1) {
                sb.append("\n"); // new line
            }
            sb.append("生日：");
            sb.append(this.birthday);
            sb.append("\n");
        }
        if (this.note != null && this.note.length() > 0) {
            sb.append("\n");
            sb.append(this.note);
        }
        return sb.toString();
    }
}
