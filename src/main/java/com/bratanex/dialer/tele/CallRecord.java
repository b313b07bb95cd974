/*
 * Holds one recorded call or voicemail and turns it into one JSON object inside a JSON array. The
 * date, time-of-day and duration strings are computed once in the constructor, so later changes to
 * time or duration do not update them.
 */
package com.bratanex.dialer.tele;

import com.bratanex.util.TimeUtils;

public class CallRecord {
    public int type;
    public String contactName;
    public String phoneNumber;
    public long time;
    public int duration;
    public String filePath;
    public String fileName;
    public boolean isNew;
    public boolean onTfCard;
    public boolean flagged;

    public String dateText;
    public String timeText;
    public String durationText;

    public CallRecord(int type, String name, String phoneNumber, long time, int duration, String path, String fileName, boolean isNew, boolean onTfCard) {
        this.type = type;
        this.contactName = name;
        this.phoneNumber = phoneNumber;
        this.time = time;
        this.duration = duration;
        this.filePath = path;
        this.fileName = fileName;
        this.isNew = isNew;
        this.onTfCard = onTfCard;
        // The display strings are derived here from time (milliseconds) and duration (seconds)
        // through TimeUtils.
        this.dateText = TimeUtils.formatDate(time, true);
        this.timeText = TimeUtils.formatTimeOfDay(time);
        this.durationText = TimeUtils.formatDuration(duration);
    }

    /**
     * Writes "key":value with the number unquoted. The long overload below does the same for time.
     */
    private void appendField(StringBuffer buffer, String key, int value) {
        buffer.append('"');
        buffer.append(key);
        buffer.append("\":");
        buffer.append(value);
    }

    private void appendField(StringBuffer buffer, String key, long value) {
        buffer.append('"');
        buffer.append(key);
        buffer.append("\":");
        buffer.append(value);
    }

    /**
     * Strings are quoted, with double quotes and backslashes escaped. A null value comes out as "null" inside quotes.
     */
    private void appendField(StringBuffer buffer, String key, String value) {
        buffer.append('"');
        buffer.append(key);
        buffer.append("\":\"");
        String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\')
                buffer.append('\\');
            buffer.append(c);
        }
        buffer.append("\"");
    }

    /**
     * Emits the fields in a fixed order and ends with ']' when lastItem is true or ',' otherwise.
     * The caller writes the opening '[' and calls this once per record. flagged and the display
     * strings are not written.
     */
    public String toJson(boolean lastItem) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('{');
        appendField(buffer, "tel", phoneNumber);
        buffer.append(',');
        appendField(buffer, "name", contactName);
        buffer.append(',');
        appendField(buffer, "time", time);
        buffer.append(',');
        appendField(buffer, "dura", duration);
        buffer.append(',');
        appendField(buffer, "path", filePath);
        buffer.append(',');
        appendField(buffer, "file", fileName);
        buffer.append(',');
        appendField(buffer, "new", (isNew ? 1 : 0));
        buffer.append(',');

        // Maps type 10, 11 and 12 to 0, 1 and 2; any other type is written as -1.
        int v = type - 10;
        if (v < 0 || v > 2)
            v = -1;
        appendField(buffer, "type", v);
        buffer.append(',');

        appendField(buffer, "tf", (onTfCard ? 1 : 0));
        buffer.append('}');
        buffer.append((lastItem ? ']' : ','));

        return buffer.toString();
    }
}
