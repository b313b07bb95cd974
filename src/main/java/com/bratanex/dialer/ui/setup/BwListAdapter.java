/*
 * Backs a RecyclerView of blacklist or whitelist phone numbers that are edited in memory and
 * written back to the dialer database cache on demand. loadItems fills the list from the database,
 * addItem and importFromFile add numbers, and removeChecked drops selected ones. syncToDatabase
 * makes the stored rows match the list, and exportToFile writes the list to a text file. Row taps
 * in selection mode and long presses outside it go to the owner's Handler as messages, and the
 * owner then drives setSelectMode, setAllChecked and removeChecked.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.util.FileUtils;
import com.bratanex.util.LogUtil;
import com.bratanex.util.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class BwListAdapter extends RecyclerView.Adapter {

    // 1 = blacklist, 2 = whitelist
    private int listType;
    private boolean selectMode = false;
    private Handler callbackHandler;

    /**
     * Start of the export file name; set only for list types 1 and 2.
     */
    private String listPrefix;
    private List<CheckableNumber> items;
    private String blacklistTitle;
    private String whitelistTitle;

    BwListAdapter(Context context, int listType, Handler handler) {
        callbackHandler = handler;
        this.listType = listType;
        items = new ArrayList<>();

        if (blacklistTitle == null) {
            blacklistTitle = context.getResources().getString(R.string.str_blacklist);
        }
        if (whitelistTitle == null) {
            whitelistTitle = context.getResources().getString(R.string.str_whitelist);
        }

        if (listType == 1) {
            listPrefix = "/BLACKLIST_";
        } else if (listType == 2) {
            listPrefix = "/WHITELIST_";
        }
    }

    private class CheckableNumber {
        String number;
        boolean checked;
        CheckableNumber(String n) {
            number = n;
            checked = false;
        }
    }

    /**
     * Highlights a row while pressed and clears it on release or cancel; returning false leaves
     * the event to the click and long-click listeners.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent me) {
            if (me.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.color.colorPrimaryLight);
            } else if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }
            return false;
        }
    };

    /**
     * Replaces the list with column 1 of this list's cache rows, dropping exact duplicates: rows
     * A, B, A give two items. It does not notify the RecyclerView, so the caller must refresh.
     * Returns the new count.
     */
    int loadItems(Context context) {
        List<String> numberList = new ArrayList<>();
        items.clear();
        DialerDatabase db = new DialerDatabase(context);
        db.open();

        // cache type 5 holds the blacklist, 9 the whitelist
        Cursor cursor = db.queryCache(listType == 1 ? 5 : 9);
        if (cursor != null) {
            String number;
            while (cursor.moveToNext()) {
                number = cursor.getString(1);
                if (numberList.contains(number)) {
                    continue;
                }
                numberList.add(number);
                items.add(new CheckableNumber(number));
                LogUtil.logError("BWListAdapter", number);
            }
            cursor.close();
        }
        db.close();
        numberList.clear();
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_number_list, parent, false);
        return new NumberViewHolder(itemView);
    }

    private class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView numberText;
        TextView descText;
        ImageView checkIcon;

        View itemView;
        /**
         * Set in onBindViewHolder and used by the click handlers to find this row's item.
         */
        int position;

        NumberViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.tvNumbr);
            descText = itemView.findViewById(R.id.tvDesc);
            checkIcon = itemView.findViewById(R.id.ivDelem);
            this.itemView = itemView;

            this.itemView.setOnTouchListener(touchListener);
            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);
        }

        /**
         * In selection mode a tap toggles the row and sends what = -1, arg1 = position, arg2 =
         * list type; outside selection mode a tap does nothing.
         */
        @Override
        public void onClick(View v) {
            if (selectMode) {
                items.get(position).checked = !items.get(position).checked;
                notifyDataSetChanged();
                Message msg = new Message();
                msg.what = -1;
                msg.arg1 = position;
                msg.arg2 = listType;
                callbackHandler.sendMessage(msg);
            }
        }

        /**
         * Outside selection mode a long press sends what = -2 with position and list type;
         * returning true consumes it so no tap follows.
         */
        @Override
        public boolean onLongClick(View v) {
            if (!selectMode) {
                Message msg = new Message();
                msg.what = -2;
                msg.arg1 = position;
                msg.arg2 = listType;
                callbackHandler.sendMessage(msg);
            }
            return true;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NumberViewHolder numberViewHolder = (NumberViewHolder) holder;
        numberViewHolder.position = position;
        numberViewHolder.numberText.setText(items.get(position).number);
        numberViewHolder.descText.setVisibility(View.GONE);
        if (selectMode) {
            numberViewHolder.checkIcon.setImageResource(items.get(position).checked ? R.drawable.check_on : R.drawable.check_off);
            numberViewHolder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            numberViewHolder.checkIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts at the top unless isSameNumber matches an existing entry, a test separate from the
     * exact-string checks in loadItems and importFromFile. It does not notify the RecyclerView.
     */
    void addItem(String number) {
        for (int i = 0; i < items.size(); i ++) {
            if (PhoneNumberLocator.isSameNumber(number, items.get(i).number)) {
                return;
            }
        }
        items.add(0, new CheckableNumber(number));
    }

    /**
     * Flags only; the caller must notify the RecyclerView.
     */
    void setAllChecked(boolean checked) {
        for (int i = 0; i < items.size(); i ++) {
            items.get(i).checked = checked;
        }
    }

    /**
     * Entering selection mode checks only the row at position, and a position outside the list
     * checks none. Leaving selection mode clears every check.
     */
    void setSelectMode(boolean selectMode, int position) {
        this.selectMode = selectMode;
        if (selectMode) {
            for (int i = 0; i < items.size(); i ++) {
                items.get(i).checked = (i == position);
            }
        } else {
            for (int i = 0; i < items.size(); i ++) {
                items.get(i).checked = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Makes this list's cache rows equal the in-memory list in two passes. It deletes rows whose
     * number is no longer listed, then adds listed numbers not yet stored, tagged with a
     * description that holds the list title. Example: stored A, B and listed B, C deletes A and
     * adds C. Returns the list size.
     */
    int syncToDatabase(Context context) {
        int db_type = (listType == 1 ? 5 : 9);
        List<String> numberDB = new ArrayList<>();

        DialerDatabase db = new DialerDatabase(context);
        db.open();
        Cursor cursor = db.queryCache(db_type);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                numberDB.add(cursor.getString(1));
            }
            cursor.close();
        }

        List<String> numberAll = new ArrayList<>();
        for (int i = 0; i < items.size(); i ++) {
            numberAll.add(items.get(i).number);
        }

        // Walking backwards keeps the indices of entries not yet visited valid while removing.
        for (int i = numberDB.size() - 1; i >= 0; i --) {
            if (!numberAll.contains(numberDB.get(i))) {
                db.deleteCache(db_type, numberDB.get(i));
                numberDB.remove(i);
            }
        }
        String desc;
        for (int i = 0; i < numberAll.size(); i ++) {
            if (!numberDB.contains(numberAll.get(i))) {
                desc = null;
                if (listType == 1) {
                    desc = "[SPAMCALL:B/1]" + blacklistTitle + "//null";
                } else if (listType == 2) {
                    desc = "[SPAMCALL:C/1]" + whitelistTitle + "//null";
                }
                db.addCache(db_type, numberAll.get(i), desc, null);
            }
        }
        db.close();
        numberDB.clear();
        numberAll.clear();
        return items.size();
    }

    /**
     * Appends numbers one per trimmed line; a line needs at least 3 characters and must pass
     * isPhoneNumber. Exact duplicates of current or earlier lines are skipped. If reading fails,
     * the error is logged and the lines already read are kept. Refreshes the view and returns the
     * new total.
     */
    int importFromFile(String filePath) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < items.size(); i ++) {
            numbers.add(items.get(i).number);
        }

        try {
            String line;
            BufferedReader br = new BufferedReader(new FileReader(new File(filePath)));
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() >= 3 && PhoneNumberLocator.isPhoneNumber(line, false)) {
                    if (!numbers.contains(line)) {
                        numbers.add(line);
                        items.add(new CheckableNumber(line));
                    }
                }
            }
            br.close();
        } catch (IOException ex) {
            LogUtil.logException("Acme.BwAdapter", ex);
        }
        numbers.clear();
        notifyDataSetChanged();
        return items.size();
    }

    /**
     * Writes each number followed by CRLF to filePath plus the list prefix, the current date, "_",
     * the hour and minute, and ".txt". Colons are removed from the whole path, directory included.
     * Returns the list size.
     */
    int exportToFile(String filePath) {
        StringBuffer content = new StringBuffer();
        for (int i = 0; i < items.size(); i ++) {
            content.append(items.get(i).number);
            content.append("\r\n");
        }
        long ts = System.currentTimeMillis();
        String filename = filePath + listPrefix + TimeUtils.formatDate(ts, false) + "_"
                + TimeUtils.formatHourMinute(ts) + ".txt";
        filename = filename.replace(":", "");
        FileUtils.writeFile(filename, content.toString());
        return items.size();
    }

    int getCheckedCount() {
        int count = 0;
        for (int i = 0; i < items.size(); i ++) {
            if (items.get(i).checked) count ++;
        }
        return count;
    }

    /**
     * Removes from the end so index shifts skip nothing; the database keeps the removed numbers
     * until syncToDatabase runs.
     */
    void removeChecked() {
        for (int i = items.size() - 1; i >= 0; i --) {
            if (items.get(i).checked) items.remove(i);
        }
        notifyDataSetChanged();
    }
}
