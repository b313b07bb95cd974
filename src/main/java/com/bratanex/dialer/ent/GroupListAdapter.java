/*
 * Lists the stored meeting groups in a RecyclerView, one row per type-8 cache row, showing the
 * group name and its member count. loadGroups rebuilds the list sorted by key and does not notify
 * the view itself. A tap or long press on a row is sent to the handler as a Message with what -1
 * or -2, carrying the row position, the group's numeric id and its key.
 */
package com.bratanex.dialer.ent;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;

import java.util.ArrayList;
import java.util.List;

/** 会议类 */
class GroupListAdapter extends RecyclerView.Adapter {
    /**
     * Receives the click and long-click messages built by the view holder.
     */
    private Handler handler;
    /**
     * Kept in ascending key order by loadGroups.
     */
    private List<GroupItem> groups;

    /**
     * id is the number after "MG" in the key, or -1 for other keys; count excludes the group name.
     */
    private class GroupItem { // 会议数据
        long id;
        String name;
        String key;
        int count;
        String rawData;

        GroupItem(long id, String name, String key, int count, String rawData) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.count = count;
            this.rawData = rawData;
        }
    }

    /**
     * Highlights a row while it is pressed and clears the highlight on release or cancel;
     * returning false lets the click and long-click listeners still fire.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.color.colorPrimaryLight);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(0);
            }
            return false;
        }
    };

    GroupListAdapter(Context context, Handler handler) {
        this.handler = handler;
        this.groups = new ArrayList<GroupItem>();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Each row is inserted before the first existing key that compares greater, so equal keys keep
     * the order they arrived in. Zero-padded keys of equal length therefore sort numerically, and
     * "MG00000010" gives id 10. Returns the new size.
     */
    int loadGroups(Context context) { // 加载会议组
        groups.clear(); // 清空Cache
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        int count;
        Cursor cursor = database.queryCache(8);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(1);
                String data = cursor.getString(4);
                ArrayList<String> list = GroupHelper.parseMembers(data);
                long gid = -1;
                if (id.startsWith("MG")) {
                    gid = Long.parseLong(id.substring(2));
                }
                // Falls back to a generated name when the stored text has no "//".
                String name = list != null ? list.get(0) : GroupHelper.makeMeetingName(context, id);
                // The count leaves out the group name (entry 0); 0 when parsing fails.
                int num = (list != null && list.size() != 1) ? list.size() - 1 : 0;
                for (count = 0; count < groups.size(); count++) {
                    if (id.compareTo(groups.get(count).key) < 0) {
                        break;
                    }
                }
                groups.add(count, new GroupItem(gid, name, id, num, data));
            }
            cursor.close();
        }
        database.close();
        return groups.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_list, parent, false);
        return new GroupViewHolder(view);
    }

    /**
     * Returns the key of the first group whose name matches case-insensitively, or null.
     */
    String findKeyByName(String name) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equalsIgnoreCase(name)) return groups.get(i).key;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder h = (GroupViewHolder) holder;
        // Remembered so the holder's click handlers can find their group.
        h.position = position;

        h.titleView.setText(groups.get(position).name);
        int members = groups.get(position).count;
        // An empty group shows a blank count.
        if (members > 0) {
            h.countView.setText(" (" + members + ")");
        } else {
            h.countView.setText(" ");
        }
        h.checkView.setImageResource(R.drawable.action_go);
    }

    /**
     * Out-of-range positions give -1, and getNameAt gives null.
     */
    long getIdAt(int position) {
        return position >= 0 && position < groups.size() ? groups.get(position).id : -1;
    }

    String getNameAt(int position) {
        return position >= 0 && position < groups.size() ? groups.get(position).name : null;
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        int position;
        TextView titleView;
        TextView countView;
        android.widget.ImageView checkView;
        View rowView;

        GroupViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.tvTitle);
            countView = (TextView) v.findViewById(R.id.tvMembers);
            checkView = (android.widget.ImageView) v.findViewById(R.id.ivChkb);
            rowView = v.findViewById(R.id.rlItem);
            rowView.setOnTouchListener(mOnTouchListener);
            rowView.setOnClickListener(this);
            rowView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Message message = new Message();
            message.what = -1;
            message.arg1 = position;
            // The long id is narrowed to int to fit arg2.
            message.arg2 = (int) (groups.get(position).id);
            message.obj = groups.get(position).key;
            handler.sendMessage(message);
        }

        @Override
        public boolean onLongClick(View v) {
            Message message = new Message();
            message.what = -2;
            message.arg1 = position;
            message.arg2 = (int) (groups.get(position).id);
            message.obj = groups.get(position).key;
            handler.sendMessage(message);
            // Returning true consumes the long press, so onClick does not also run.
            return true;
        }
    }
}
