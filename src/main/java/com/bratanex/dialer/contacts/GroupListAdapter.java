/*
 * Feeds a RecyclerView with the device's contact groups, each row showing the group name, its
 * member count and a trailing icon. loadGroups fills the shared groups list from two
 * ContactsProvider queries, optionally preceded by an extra entry with id -1, and must run before
 * the adapter is attached or notified so that getItemCount and binding see the new list. Taps go
 * to the host through the Handler passed to the constructor: a plain tap posts what -11 with the
 * group's position, id and name, and a long tap posts -12 with the position. In select mode a tap
 * instead flips the row's checked flag and redraws the list.
 */
package com.bratanex.dialer.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanex.dialer.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter {
    private Context context;
    private Handler handler;
    private List<GroupItem> groups;
    /**
     * Chooses between tap-to-open and tap-to-check behaviour; it starts false and is read by
     * binding and by both click handlers.
     */
    private boolean selectMode;

    /**
     * One listener is shared by every row. It paints the pressed colour on ACTION_DOWN and clears
     * it on up or cancel, and returning false leaves the event to the row's click and long-click
     * listeners.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.color.colorPrimaryLight);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(0);
            }
            return false;
        }
    };

    public GroupListAdapter(Context context, Handler handler) {
        super();

        this.context = context;
        this.handler = handler;
        groups = new ArrayList<GroupItem>();
        selectMode = false;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is enough.
        return 0;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Rebuilds the list and returns its size, counting the extra entry when addAllContacts is
     * true. The first query collects non-deleted groups in provider order, and the second reads
     * every GroupMembership data row and tallies the rows for each group. Example: three
     * membership rows with GROUP_ROW_ID 7 leave the group with id 7 at memberCount 3, which is
     * shown as " (3)".
     */
    public int loadGroups(boolean addAllContacts) {
        // Clearing first means repeated calls replace the list rather than append to it.
        groups.clear();

        // Holds only ids read from the provider, index-aligned with counts below, so the extra -1
        // entry is not tallied here.
        List<Long> groupIds = new ArrayList<Long>();
        if (addAllContacts) {
            groups.add(new GroupItem(-1, context.getString(R.string.str_all_groups), 0));
        }

        // query groups
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{
                ContactsContract.Groups.TITLE, ContactsContract.Groups._ID, ContactsContract.Groups.DELETED
        }, "deleted<>?", new String[]{"1"}, null); // sort order
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                long id = cursor.getLong(1);
                groupIds.add(id);
                groups.add(new GroupItem(id, name, 0));
            }
            cursor.close();
        }

        int[] counts = new int[groupIds.size()];
        for (int i = 0; i < counts.length; i++)
            counts[i] = 0;
        // Rows are limited by MIME type to group memberships; only the group row id at column 1 is
        // read below.
        cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, // projection
                ContactsContract.Data.MIMETYPE + " = '"
                        + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'", null, // selection arguments
                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID); // sort order

        if (cursor != null) {
            while (cursor.moveToNext()) {
                long groupId = cursor.getLong(1);
                // A linear search for each row, so the cost grows with rows times groups; a row
                // whose group id is not in groupIds adds to no count.
                for (int i = 0; i < groupIds.size(); i++) {
                    if (groupId == groupIds.get(i).longValue()) {
                        counts[i]++;
                        break;
                    }
                }
            }
            cursor.close();
        }

        // Copies each tally onto the first list entry that has the same id.
        for (int i = 0; i < groupIds.size(); i++) {
            for (int j = 0; j < groups.size(); j++) {
                if (groups.get(j).id == groupIds.get(i).longValue()) {
                    groups.get(j).memberCount = counts[i];
                    break;
                }
            }
        }

        return groups.size();
    }

    /*
     * return id of the first matched group
     */
    public long findGroupIdByName(String name) {
        // Null, empty and unmatched names all give -1, the same id the extra entry carries.
        // Matching ignores case, and the earliest entry wins.
        if (name == null || name.length() < 1)
            return -1;
        for (int i = 0; i < groups.size(); i++) {
            if (name.equalsIgnoreCase(groups.get(i).name)) {
                return groups.get(i).id;
            }
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_list, null);
        RecyclerView.ViewHolder holder = new GroupViewHolder(item);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder vh = (GroupViewHolder) holder;
        // Stored on the holder so its click handlers know which entry they act on.
        vh.position = position;

        vh.titleView.setText(groups.get(position).name);
        int count = groups.get(position).memberCount;
        // A group with zero members shows a blank instead of " (0)".
        if (count > 0) {
            vh.membersView.setText(" (" + count + ")");
        } else {
            vh.membersView.setText(" ");
        }

        // Select mode shows the checkbox state; otherwise every row shows the action_go icon.
        if (selectMode) {
            if (groups.get(position).checked) {
                vh.checkView.setImageResource(R.drawable.check_on);
            } else {
                vh.checkView.setImageResource(R.drawable.check_off);
            }
        } else {
            vh.checkView.setImageResource(R.drawable.action_go);
        }
    }

    /**
     * Out-of-range positions give -1 here and null in getGroupName instead of throwing.
     */
    public long getGroupId(int position) {
        return (position < 0 || position >= groups.size()) ? -1 : groups.get(position).id;
    }

    public String getGroupName(int position) {
        return (position < 0 || position >= groups.size()) ? null : groups.get(position).name;
    }

    /**
     * Mutable row model; checked starts false and is changed only by taps in select mode.
     */
    class GroupItem {
        public long id;
        public String name;
        public int memberCount;
        public boolean checked;

        public GroupItem(long id, String name, int memberCount) {
            this.id = id;
            this.name = name;
            this.memberCount = memberCount;
            checked = false;
        }
    }

    /**
     * Looks up the row views once per holder and attaches the listeners to the inner rlItem view,
     * not to the item root.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleView;
        public TextView membersView;
        public ImageView checkView;
        public View rowView;
        public int position;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            membersView = (TextView) itemView.findViewById(R.id.tvMembers);
            checkView = (ImageView) itemView.findViewById(R.id.ivChkb);
            rowView = itemView.findViewById(R.id.rlItem);
            rowView.setOnTouchListener(touchListener);
            rowView.setOnClickListener(this);
            rowView.setOnLongClickListener(this);
        }

        /**
         * In select mode this toggles the entry and redraws every row. Otherwise it sends the host
         * a -11 message with arg1 as the position, arg2 as the group id cast to int, and obj as
         * the name.
         */
        @Override
        public void onClick(View view) {
            if (selectMode) {
                groups.get(position).checked = !groups.get(position).checked;
                GroupListAdapter.this.notifyDataSetChanged();
            } else {
				/* open a single group */
                Message msg = new Message();
                msg.what = -11;
                msg.arg1 = position;
                msg.arg2 = (int) groups.get(position).id;
                msg.obj = groups.get(position).name;
                handler.sendMessage(msg);
            }
        }

        /**
         * Outside select mode a long tap posts -12 with only the position. Returning true consumes
         * the event, so onClick does not also fire.
         */
        @Override
        public boolean onLongClick(View view) {
            if (!selectMode) {
                Message msg = new Message();
                msg.what = -12;
                msg.arg1 = position;
                handler.sendMessage(msg);
            }

            return true;
        }
    }
}
