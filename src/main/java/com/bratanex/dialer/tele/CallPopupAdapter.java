/*
 * Backs the in-call popup list of other calls. Each row shows a call's name, description, line and
 * info text, a round avatar loaded with Picasso, and accept and decline buttons. A tap on the row,
 * the accept button or the decline button posts a Message to the Handler given to the constructor,
 * with what set to 20, 21 or 22, arg1 set to the row position and obj set to the call's number.
 * refreshExcluding rebuilds the list from the window's calls, updateCall patches one entry in
 * place, and removeCalls drops entries by number suffix.
 */
package com.bratanex.dialer.tele;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactLookup;
import com.bratanex.extra.TextDrawable;
import com.bratanex.util.CircleTransformation;
import com.bratanex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

class CallPopupAdapter extends RecyclerView.Adapter {
    private Context context;
    private Handler handler;
    /**
     * Reads the row position from the tag that onBindViewHolder put on the button, so the index
     * refers to the list as it was when the row was last bound.
     */
    private View.OnClickListener acceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            LogUtil.logDebug("AcmeTel.CallPopup", "PopupCall.onAcceptClick: " + position + ", " + calls.get(position).number);
            Message msg = new Message();
            msg.what = 21;
            msg.arg1 = position;
            msg.obj = calls.get(position).number;
            handler.sendMessage(msg);
        }
    };
    private View.OnClickListener declineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            LogUtil.logDebug("AcmeTel.CallPopup", "PopupCall.onDeclineClick: " + position + ", " + calls.get(position).number);
            Message msg = new Message();
            msg.what = 22;
            msg.arg1 = position;
            msg.obj = calls.get(position).number;
            handler.sendMessage(msg);
        }
    };
    /**
     * Letter-avatar colour and icon size in pixels, resolved once in the constructor and reused
     * for every bind.
     */
    private int placeholderColor;
    private int iconWidth;
    private int iconHeight;
    private int iconRadius;
    private int screenWidth;
    /**
     * Backing list; the row position is an index into it.
     */
    private List<CallEntry> calls;

    CallPopupAdapter(Context ctx, Handler h) {
        context = ctx;
        handler = h;
        // The field has no initialiser, so this always creates the empty list on construction.
        if (calls == null)
            calls = new ArrayList<CallEntry>();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        placeholderColor = context.getResources().getColor(R.color.colorPrimaryLight);
        iconWidth = context.getResources().getDimensionPixelSize(R.dimen.iconWidthNormal);
        iconHeight = context.getResources().getDimensionPixelSize(R.dimen.iconHeightNormal);
        // The avatar corner radius is one sixth of the normal icon radius dimension.
        iconRadius = context.getResources().getDimensionPixelSize(R.dimen.iconRadiusNormal) / 6;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share the single popup item layout.
        return 0;
    }

    /**
     * Finds the entry whose number equals the call's key exactly, then copies over its display
     * fields using the same mapping as refreshExcluding (line into desc, tips into fileName, icon
     * into path). Only the first match is updated, and nothing is redrawn when no entry matches.
     */
    void updateCall(InCallWindow.CallInfo call) {
        for (int i = 0; i < calls.size(); ++i) {
            if (calls.get(i).number.equals(call.key)) {
                calls.get(i).name = call.name;
                calls.get(i).desc = call.line;
                calls.get(i).fileName = call.tips;
                calls.get(i).path = call.icon;
                calls.get(i).status = call.getStatus();
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Clears the list and copies every call except the one whose key equals number, which is
     * usually the call shown in the main window. This method does not call notifyDataSetChanged
     * itself.
     */
    void refreshExcluding(List<InCallWindow.CallInfo> list, String number) {
        calls.clear();
        for (int i = 0; i < list.size(); ++i) {
            if (!list.get(i).key.equals(number)) {
                // Constructor order is number, name, desc, iconPath, cityName, info, status, so
                // call.line becomes desc, call.icon becomes path and call.tips becomes fileName.
                calls.add(new CallEntry(list.get(i).key, list.get(i).name, list.get(i).line,
                        list.get(i).icon, list.get(i).tips, list.get(i).info, list.get(i).getStatus()));
            }
        }
    }

    /**
     * Matching uses endsWith, so a bare number removes an entry stored with a line prefix: "13800"
     * removes "2:13800". Each given number removes at most the first matching entry.
     */
    void removeCalls(String[] numbers) {
        for (int i = 0; i < numbers.length; ++i) {
            for (int k = 0; k < calls.size(); ++k) {
                if (calls.get(k).number.endsWith(numbers[i])) {
                    calls.remove(k);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_incallui_popcall_list, parent,
                false);
        return new CallViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CallViewHolder holder = (CallViewHolder) viewHolder;
        // Each bind refreshes the position on the holder and on both button tags, because the
        // click handlers read the position from them.
        holder.position = position;
        holder.acceptButton.setTag(position);
        holder.denyButton.setTag(position);
        // The title shows the entry's name, not its number.
        String number = calls.get(position).name;
        holder.titleText.setText(number);
        holder.descText.setText(calls.get(position).desc);
        holder.lineText.setText(calls.get(position).line);
        holder.infoText.setText(calls.get(position).info);

        // Only status 1 gets a visible, enabled accept button. For any other status the accept
        // button is hidden and the left spacer takes its place, leaving the decline button.
        if (calls.get(position).status == 1) {
            holder.acceptButton.setImageResource(R.drawable.ic_call);
            holder.acceptButton.setBackgroundResource(R.drawable.call_hi);
            holder.acceptButton.setEnabled(true);
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.leftSpace.setVisibility(View.GONE);
        } else {
            holder.acceptButton.setVisibility(View.GONE);
            holder.leftSpace.setVisibility(View.VISIBLE);
        }

        // Avatar lookup defaults to the name. A path of the form "key/file" splits at the first
        // '/': "abc/x.png" gives searchKey "abc" and fileName "x.png".
        String searchKey = number;
        String fileName = null;
        if (calls.get(position).path != null) {
            int idx = calls.get(position).path.indexOf('/');
            searchKey = calls.get(position).path.substring(0, idx);
            fileName = calls.get(position).path.substring(idx + 1);
        }
        // The placeholder letter is the first character of searchKey, or a blank when searchKey is
        // null or empty.
        String iconLabel = " ";
        if (searchKey != null && searchKey.length() >= 1)
            iconLabel = searchKey.substring(0, 1);
        Picasso.with(context).load(ContactLookup.resolveContactUri(context, searchKey, fileName))
                .placeholder(TextDrawable.builder().build(iconLabel, placeholderColor, iconRadius))
                .resize(iconWidth, iconHeight)
                .transform(new CircleTransformation())
                .into(holder.icon);
    }

    /**
     * One popup row. line is the part of number before the first ':' (for example "2:13800" gives
     * "2"), and it is empty when there is no ':' or the ':' is the first character.
     */
    private class CallEntry {
        String name;
        String number;
        String line;
        String desc;
        String path;
        String fileName;
        String info;
        int status;

        CallEntry(String number, String name, String desc, String iconPath, String cityName, String info, int status) {
            this.name = name;
            this.desc = desc;
            this.path = iconPath;
            this.fileName = cityName;
            this.number = number;
            this.info = info;
            this.status = status;

            int sep = number.indexOf(':');
            if (sep > 0)
                this.line = number.substring(0, sep);
            else
                this.line = "";
        }
    }

    /**
     * Looks up the row's views once and wires the row and button listeners. position is updated on
     * every bind.
     */
    private class CallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView lineText;
        ImageView icon;
        TextView titleText;
        TextView descText;
        TextView infoText;
        ImageView acceptButton;
        ImageView denyButton;
        View leftSpace;
        View itemView;
        int position;

        CallViewHolder(View v) {
            super(v);
            itemView = v;
            leftSpace = v.findViewById(R.id.llLeftSpace);
            lineText = (TextView) v.findViewById(R.id.tvLine);
            icon = (ImageView) v.findViewById(R.id.ivIcon);
            titleText = (TextView) v.findViewById(R.id.tvTitle);
            descText = (TextView) v.findViewById(R.id.tvDesc);
            infoText = (TextView) v.findViewById(R.id.tvInfo);
            acceptButton = (ImageView) v.findViewById(R.id.ivAccept);
            denyButton = (ImageView) v.findViewById(R.id.ivDeny);
            ViewGroup.LayoutParams params = leftSpace.getLayoutParams();
            // The left spacer is 29% of the screen width: on a 1080-pixel screen that is 1080 * 29
            // / 100 = 313 px.
            params.width = screenWidth * 29 / 100;
            leftSpace.setLayoutParams(params);

            itemView.setOnClickListener(this);
            acceptButton.setOnClickListener(acceptListener);
            denyButton.setOnClickListener(declineListener);
        }

        @Override
        public void onClick(View v) {
            // Tapping the row outside the buttons posts what 20 with the same position and number
            // payload as the buttons.
            LogUtil.logDebug("AcmeTel.CallPopup", "PopupCall.onClick: " + position + ", " + calls.get(position).number);
            Message msg = new Message();
            msg.what = 20;
            msg.arg1 = position;
            msg.obj = calls.get(position).number;
            handler.sendMessage(msg);
        }
    }
}
