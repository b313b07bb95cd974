/*
 * Shows entries parsed from a semicolon-separated string in a RecyclerView and reports taps to its
 * owner through a Handler instead of callbacks. A row tap sends what=-1 with the position in arg1,
 * the checked flag in arg2 and the name in obj. A delete icon tap sends what=-4 with the position
 * in arg1. The owner then reads or changes state through getNameAt, getCheckedName and
 * setItemChecked, and setItemChecked redraws the list.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Context;
import android.os.Build;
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
import com.bratanex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SubsetAdapter extends RecyclerView.Adapter {

    private Handler handler;
    /**
     * Both stay -1 unless the display is exactly 600 pixels wide; view holders apply them only
     * when paddingLarge is positive.
     */
    private int paddingLarge = -1;
    private int paddingSmall = -1;
    private List<SubsetItem> items = null;

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on each bind, so a recycled holder reports the row it currently shows.
         */
        int position;
        View itemView;
        TextView userView, descView;
        TextView titleView;
        ImageView remoteIcon, deleteIcon;

        ViewHolder(View paramView) {
            super(paramView);
            userView = (TextView) paramView.findViewById(R.id.tvUser);
            titleView = (TextView) paramView.findViewById(R.id.tvTitle);
            descView = (TextView) paramView.findViewById(R.id.tvDesc);
            remoteIcon = (ImageView) paramView.findViewById(R.id.ivRemote);
            deleteIcon = (ImageView) paramView.findViewById(R.id.ivDelem);
            if (paddingLarge > 0) {
                // The remote icon gets paddingSmall (16 dp) and the delete icon gets paddingLarge
                // (6 dp).
                remoteIcon.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
                ImageView localImageView = this.deleteIcon;
                int i = paddingLarge;
                localImageView.setPadding(i, i, i, i);
            }
            this.itemView = paramView;
            this.itemView.setOnTouchListener(SubsetAdapter.this.itemTouchListener);
            this.itemView.setOnClickListener(this);
            this.deleteIcon.setOnClickListener(SubsetAdapter.this.itemClickListener);
        }

        /**
         * Called when a view has been clicked.
         *
         * @param paramView The view that was clicked.
         */
        public void onClick(View paramView) {
            // The bounds check covers a list that shrank after the row was bound, such as after
            // loadSubsets.
            if (position >= 0) {
                if (position >= items.size()) {
                    return;
                }
                Message localMessage = new Message();
                // item clicked
                localMessage.what = -1;
                localMessage.arg1 = position;
                // arg2 is 1 when the item is checked and 0 otherwise.
                localMessage.arg2 = items.get(position).checked ? 1 : 0;
                localMessage.obj = items.get(position).name;
                handler.sendMessage(localMessage);
            }
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position set in onBindViewHolder; a missing or out-of-range tag
            // sends no message.
            Object tag = v.getTag();
            if (tag != null) {
                int position = (Integer) tag;
                if (position >= 0 && position < items.size()) {
                    Message msg = new Message();
                    // delete icon clicked
                    msg.what = -4;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }
            }
        }
    };

    private View.OnTouchListener itemTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.color.colorPrimaryLight);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                // Resource 0 removes the background instead of setting a colour.
                v.setBackgroundResource(0);
            }
            return false;
        }
    };

    class SubsetItem {
        boolean checked;
        String desc;
        String name;
        String title;

        SubsetItem(String name, String title, boolean checked, String desc) {
            this.name = name;
            this.title = title;
            this.checked = checked;
            this.desc = desc;
        }
    }

    SubsetAdapter(Context context, Handler handler) {
        this.handler = handler;
        this.items = new ArrayList();
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        // Only an exact width of 600 pixels turns on the custom icon padding.
        if (widthPixels == 600) {
            this.paddingLarge = LogUtil.dipToPx(context, 6.0f);
            this.paddingSmall = LogUtil.dipToPx(context, 16.0f);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int paramInt) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
        return new ViewHolder(LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.item_subset_list, paramViewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt) {
        ViewHolder localViewHolder = (ViewHolder) paramViewHolder;
        localViewHolder.position = paramInt;
        // The delete icon carries its position as a tag because it has a separate listener that
        // cannot reach the holder.
        localViewHolder.deleteIcon.setTag(Integer.valueOf(paramInt));
        localViewHolder.userView.setText(items.get(paramInt).name);
        localViewHolder.titleView.setText(items.get(paramInt).title);
        // On devices whose model string contains "Z1", the remote icon is always hidden, whatever
        // the checked flag.
        if (Build.MODEL.contains("Z1")) {
            localViewHolder.remoteIcon.setVisibility(View.INVISIBLE);
        } else {
            localViewHolder.remoteIcon.setVisibility(items.get(paramInt).checked ? View.VISIBLE : View.INVISIBLE);
        }
        localViewHolder.descView.setText(items.get(paramInt).desc);
    }

    /**
     * Replaces all items, so every checked flag is reset to false. For each entry, j is the first
     * '@', l is the first '#', and k is the first ':' after j. An entry needs j > 0 and l > j and
     * must not start with one of the four listed prefixes. For example, "alice@Desk:5060#Lobby"
     * gives name "alice", title "Desk" and desc "Lobby", while "bob@Desk#Lobby" has no ':' so its
     * title runs up to '#'. An empty string yields no items.
     */
    void loadSubsets(String paramString) {
        this.items.clear();
        String[] arrayOfString = paramString.split(";");
        for (int i = 0; i < arrayOfString.length; i++) {
            if ((arrayOfString[i].indexOf('@') > 0) && (!arrayOfString[i].startsWith("pstn@")) && (!arrayOfString[i].startsWith("host@")) && (!arrayOfString[i].startsWith("sip1@")) && (!arrayOfString[i].startsWith("sip2@"))) {
                int j = arrayOfString[i].indexOf('@');
                int k = arrayOfString[i].indexOf(':', j);
                int l = arrayOfString[i].indexOf('#');
                if ((j > 0) && (l > j)) {
                    this.items.add(new SubsetItem(arrayOfString[i].substring(0, j), arrayOfString[i].substring(j + 1, k > j ? k : l), false, arrayOfString[i].substring(l + 1)));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Changes only the first item with the given name and does not uncheck other items, so several
     * items can be checked at once.
     */
    void setItemChecked(String userName, boolean isChecked) {
        for (int i = 0; i < this.items.size(); i++) {
            if (userName.equals(this.items.get(i).name)) {
                this.items.get(i).checked = isChecked;
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Returns null for an index outside the list.
     */
    String getNameAt(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= items.size()) {
            return null;
        }
        return items.get(itemIndex).name;
    }

    /**
     * Returns the first checked item in list order, or null when none is checked.
     */
    String getCheckedName() {
        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).checked) {
                return items.get(position).name;
            }
        }
        return null;
    }
}
