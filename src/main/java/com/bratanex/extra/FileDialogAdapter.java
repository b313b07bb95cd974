/*
 * Backs a RecyclerView list of files for a file dialog; each row shows an icon, a name and a check
 * mark for at most one selected entry. Rows do not act on clicks themselves. Instead they post a
 * message to the owner's Handler, which can map the position back through setSelected and getPath.
 * Entries are appended with addFile and dropped with clear. Neither call notifies the
 * RecyclerView, so the view shows those changes only after a later notify, such as the one in
 * setSelected.
 */
package com.bratanex.extra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanex.dialer.R;

import java.util.ArrayList;
import java.util.List;

class FileDialogAdapter extends RecyclerView.Adapter {

    private class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private ImageView iconView, checkView;
        /**
         * Adapter position of the row last bound to this holder, refreshed on every bind so a
         * recycled view reports its current row.
         */
        private int position;

        FileHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.fdrowimage);
            titleView = (TextView) view.findViewById(R.id.fdrowtext);
            checkView = (ImageView) view.findViewById(R.id.fdselected);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // what 0 marks a row click, arg2 carries the row position and obj the clicked view;
            // arg1 is left unset.
            Message msg = new Message();
            msg.what = 0;
            msg.arg2 = this.position;
            msg.obj = view;
            handler.sendMessage(msg);
        }

    }

    private class FileItem {
        String name;
        String path;
        int iconRes;
        boolean selected;

        FileItem(String name, String path, int iconRes) {
            this.name = name;
            this.path = path;
            this.iconRes = iconRes;
            this.selected = false;
        }
    }

    private List<FileItem> items;
    private Handler handler;
    private int primaryColor;
    private int primaryTextColor;

    FileDialogAdapter(Context context, Handler handler) {
        super();
        this.handler = handler;
        this.items = new ArrayList<>();
        this.primaryColor = context.getResources().getColor(R.color.colorPrimary);
        this.primaryTextColor = context.getResources().getColor(R.color.colorPrimaryText);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One row layout serves every entry.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_file_dialog, parent, false);
        return new FileHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileHolder file = (FileHolder) holder;
        file.position = position;
        file.titleView.setText(items.get(position).name);
        file.iconView.setImageResource(items.get(position).iconRes);
        // A selected row gets primary-coloured text and the check image; any other row gets normal
        // text and resource 0, which clears the check image.
        if (items.get(position).selected) {
            file.titleView.setTextColor(primaryColor);
            file.checkView.setImageResource(R.drawable.check_on);
        } else {
            file.titleView.setTextColor(primaryTextColor);
            file.checkView.setImageResource(0);
        }
    }

    void addFile(String path, String name, int iconRes) {
        items.add(new FileItem(name, path, iconRes));
    }

    void setSelected(int position) {
        // An out-of-range position, including -1, is ignored and the current selection stays. A
        // valid one selects that entry, clears every other and redraws all rows.
        if (position >= 0 && position < items.size()) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = (i == position);
            }
            notifyDataSetChanged();
        }
    }

    String getPath(int position) {
        // Returns null for a position outside the list.
        if (position >= 0 && position < items.size()) { return items.get(position).path; }
        return null;
    }

    void clear() {
        items.clear();
    }
}
