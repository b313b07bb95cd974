/*
 * Backs a RecyclerView of named devices that the user can tick on and off. Each DeviceItem holds a
 * name, a members text and a selected flag. addItem and setItemMembers fill the list, while
 * selectAll, deselectItem and row clicks change the flags. onBindViewHolder copies the row index
 * into its ItemHolder, so a later click can toggle that item, refresh the list and post a message
 * to the Handler given at construction. countSelected and getSelectedNames read the flags back for
 * the caller.
 */
package com.bratanex.extra;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

class DeviceListAdapter extends RecyclerView.Adapter {
    /**
     * Receives one message per row click; see ItemHolder.onClick.
     */
    private Handler handler;
    /**
     * Names are kept unique by addItem, and list order is display order.
     */
    private List<DeviceItem> items;

    DeviceListAdapter(Context context, Handler handler) {
        this.handler = handler;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type 0 is returned.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.item_dev_list, parent, false);
        ItemHolder holder = new ItemHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aholder, int position) {
        ItemHolder holder = (ItemHolder) aholder;
        // Stored so that onClick knows which item to toggle.
        holder.position = position;
        holder.titleView.setText(items.get(position).name);
        holder.membersView.setText(items.get(position).members);
        if (items.get(position).selected) {
            holder.checkView.setImageResource(R.drawable.check_on);
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the tick
            // shows.
            holder.checkView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends a new unselected item with empty members unless an item with the same name already
     * exists. It does not notify the adapter, so the caller must refresh the view after adding.
     */
    void addItem(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(items.get(i).name))
                return;
        }
        items.add(new DeviceItem(name));
    }

    void setItemMembers(String name, String members) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name.equals(name)) {
                // A null members value is stored as an empty string, so binding never passes null
                // to setText. Only the first item with a matching name is updated.
                items.get(i).members = (members == null) ? "" : members;
                DeviceListAdapter.this.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Sets every flag without notifying the adapter, so the list shows the change only after the
     * caller refreshes it.
     */
    void selectAll(boolean selected) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = selected;
        }
    }

    void deselectItem(String name) {
        for (int i = 0; i < items.size(); i++) {
            // Items that are already unselected are skipped, so no refresh happens when nothing
            // changes.
            if (items.get(i).selected && items.get(i).name.equals(name)) {
                items.get(i).selected = false;
                DeviceListAdapter.this.notifyDataSetChanged();
                break;
            }
        }
    }

    int countSelected() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected)
                count++;
        }
        return count;
    }

    List<String> getSelectedNames() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected)
                result.add(items.get(i).name);
        }
        return result;
    }

    /**
     * Shared by all rows, it tints a row on press and clears the background on release or cancel.
     * Returning false leaves the event unconsumed, so the row's click listener still fires.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.color.colorPrimaryLight);
            else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
                v.setBackgroundResource(0);
            return false;
        }
    };

    private class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int position;
        TextView titleView;
        TextView membersView;
        ImageView checkView;
        View rowView;

        ItemHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            membersView = (TextView) view.findViewById(R.id.tvMembers);
            checkView = (ImageView) view.findViewById(R.id.ivChkb);
            rowView = view.findViewById(R.id.rlItem);
            rowView.setOnTouchListener(DeviceListAdapter.this.touchListener);
            rowView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Toggles the item and redraws the list, then posts what -1 with the row index in
            // arg1. The receiver can call countSelected or getSelectedNames to read the new state.
            int pos = position;
            items.get(pos).selected = !items.get(pos).selected;
            DeviceListAdapter.this.notifyDataSetChanged();
            Message msg = new Message();
            msg.what = -1;
            msg.arg1 = position;
            handler.sendMessage(msg);
        }
    }

    private class DeviceItem {
        String name;
        String members;
        boolean selected;

        DeviceItem(String name) {
            this.name = name;
            this.members = "";
            this.selected = false;
        }
    }
}
