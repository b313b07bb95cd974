/*
 * Holds one call party's number and the text shown for it. setNumber normalizes and formats the
 * number, then calls lookupContact. lookupContact fills name, suffixText and tailText from
 * PhoneSpamLookup and, for status 2, can fall back to the newest named call-log entry.
 * updateDisplay then derives displayNumber and displayDetail from name, nameSuffix and the
 * numbers. Because lookupContact reads the status and tagLabel fields, they must be set before
 * setNumber.
 */
package com.bratanex.tele;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.tele.pstn.PstnHelper;
import com.bratanex.tele.sim.SimHelper;

class CallInfo {

    long queryTime;
    public int priority;
    String alias;
    String name;
    String sourceTag;
    String tagLabel;
    String cachedContactName;
    String cachedNumberName;
    String extraText;
    String secondaryText;
    String tailText;
    long endTime;
    String formattedNumber;
    long startTime;
    String rawNumber;
    String number;
    public int status;
    String nameSuffix;
    String suffixText;
    long duration;
    long elapsed;
    boolean flagged;
    boolean pending;
    boolean hasExtra;
    boolean active;
    String displayNumber;
    String displayDetail;
    String tertiaryText;
    public String key;

    CallInfo(String key, String source) {
        this.key = key;
        this.sourceTag = source;
        this.rawNumber = null;
        this.extraText = "";
        this.number = "";
    }

    /**
     * Keeps key, number, formattedNumber and status; clearing the cached call-log names makes the
     * next lookup query the call log again.
     */
    void reset() {
        this.name = "";
        this.suffixText = "";
        this.nameSuffix = "";
        this.displayNumber = "";
        this.tailText = "";
        this.displayDetail = "";
        this.secondaryText = "";
        this.tertiaryText = "";
        this.alias = null;
        this.cachedContactName = null;
        this.cachedNumberName = null;
        this.rawNumber = null;
        this.hasExtra = false;
        setActive(true);
    }

    /**
     * With extra set, the number is kept verbatim; otherwise PstnHelper normalizes it using
     * routeTag, and a null result becomes "".
     */
    void setNumber(Context context, int status, String rawNumber, boolean routeTag, boolean extra) {
        if (extra) {
            this.number = rawNumber;
        } else {
            this.number = PstnHelper.normalizeNumber(rawNumber, routeTag);
        }
        if (this.number == null) {
            this.number = "";
        }
        // Starts nameSuffix empty so lookupContact builds it from scratch.
        this.nameSuffix = null;
        lookupContact(context, this.number);
        // The China-specific format is tried first; only if it returns the number unchanged is the
        // general formatter used, with a space separator.
        this.formattedNumber = PhoneNumberLocator.formatForChina(this.number);
        if (this.number.equals(this.formattedNumber)) {
            this.formattedNumber = PhoneNumberLocator.formatNumber(context, this.number, ' ');
        }
        // Display strings are cleared here and rebuilt only by updateDisplay.
        this.displayNumber = "";
        this.displayDetail = "";
    }

    void lookupContact(Context context, String number) {
        this.suffixText = "";
        this.name = PhoneSpamLookup.describeNumber(context, number);
        if (this.name != null) {
            // Format: name//suffix~~tail
            int idx1 = this.name.indexOf("//");
            int idx2 = this.name.indexOf("~~");
            // Requires text before "//": "Alice//Shop~~Spam" gives name Alice, suffixText Shop and
            // tailText Spam, while a description starting with "//" is kept whole.
            if (idx1 > 0) {
                this.hasExtra = true;
                // With "~~" missing or placed before "//", everything after "//" is the suffix and
                // tailText is null.
                if (idx2 > idx1) {
                    this.suffixText = this.name.substring(idx1 + 2, idx2);
                    this.tailText = this.name.substring(idx2 + 2);
                } else {
                    this.suffixText = this.name.substring(idx1 + 2);
                    this.tailText = null;
                }
                this.name = this.name.substring(0, idx1);
            }
        }
        // Runs only for status 2 on API 21 or later when no description was found and no call-log
        // name is cached; columns 5 and 6 of the newest matching row fill the cache.
        if (this.name == null && this.cachedNumberName == null && this.status == 2 && Build.VERSION.SDK_INT >= 21) {
            Cursor c = context.getContentResolver().query(SimHelper.callLogUri(), SimHelper.callLogColumns(), "number=? AND name NOT NULL", new String[]{number}, "date DESC LIMIT 1");
            if (c != null) {
                if (c.moveToNext()) {
                    this.cachedContactName = c.getString(5);
                    this.cachedNumberName = c.getString(6);
                }
                c.close();
            }
        }
        // A cached name equal to the number is ignored; otherwise it becomes the name, or, when a
        // name already exists, is appended to nameSuffix as tagLabel:name.
        if (this.cachedContactName != null && !this.cachedContactName.equals(this.number)) {
            if (this.name == null || this.name.length() < 1) {
                this.name = this.cachedContactName;
            } else {
                this.nameSuffix = (this.nameSuffix == null ? "" : this.nameSuffix + " ") + this.tagLabel + ":" + this.cachedContactName;
            }
        } else if (this.cachedNumberName != null) {
            if (this.nameSuffix == null) {
                this.nameSuffix = this.tagLabel;
            } else {
                this.nameSuffix = this.nameSuffix + " " + this.tagLabel;
            }
        }
    }

    void setActive(boolean active) {
        this.active = active;
    }

    void updateDisplay() {
        // With a name, the number moves to the detail line, raw plus suffix when a suffix exists;
        // without a name, the formatted number is the main line and the suffix, if any, the
        // detail.
        if (this.name != null) {
            this.displayNumber = this.name;
            if (this.nameSuffix == null) {
                this.displayDetail = this.formattedNumber;
            } else {
                this.displayDetail = this.number + " " + this.nameSuffix;
            }
        } else {
            this.displayNumber = this.formattedNumber;
            if (this.nameSuffix == null) {
                this.displayDetail = "";
            } else {
                this.displayDetail = this.nameSuffix;
            }
        }
    }

    @Override
    public String toString() {
        return "number=" + this.number + ", name=" + this.name + ", status=" + this.status + ", key=" + this.key;
    }
}
