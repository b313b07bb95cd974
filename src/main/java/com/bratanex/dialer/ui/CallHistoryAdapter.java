/*
 * Holds call entries ordered from oldest to newest and binds them to RecyclerView rows, with a
 * date header shown only on the earliest entry of each day. addRecord prepends, so callers feed it
 * entries from newest to oldest; insertRecord places an entry by timestamp; removeRecord drops one
 * entry. Each of these moves the day header so that it stays on the first entry of the day.
 * onBindViewHolder draws each row from the entry's type, label, description and precomputed width.
 * An AnimationThread started by the constructor steps spinner frames on the playing row and pushes
 * player progress through the Handler, so setProgressViews and setProgressSource must be called
 * before playback is shown. Row clicks toggle selection or report play requests to the Handler as
 * Messages.
 */
package com.bratanex.dialer.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratanex.extra.VoicePlayer;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallHistoryAdapter extends RecyclerView.Adapter {
    private SeekBar seekBar;
    private TextView progressText;
    /**
     * When true, rows show a checkbox and clicks toggle the entry's selected flag instead of
     * starting playback.
     */
    private boolean selectionMode;
    /**
     * Ascending by timestamp; a non-null headerText marks the first entry of a day.
     */
    private List<CallEntry> records;
    private Context context;
    private Handler handler;
    private Drawable callInIcon, callOutIcon, missedIcon, blockIcon, voicemailIcon, errorIcon;
    private Drawable[] spinnerFrames;
    private int colorRed, colorText;
    private int cellHeight;
    private String[] callTypeNames, weekDayNames;
    /**
     * Bubble widths in pixels; CallEntry scales between widthNormal and widthMax by duration.
     */
    private int widthMin, widthNormal, widthMax;
    /**
     * Durations at or above this value get the full widthMax bubble.
     */
    private int longCallThreshold = 7200;
    private AnimationThread animationThread;
    /**
     * Row last sent for playback; stopPlaying uses it to clear that entry's flag, and -1 means
     * none.
     */
    private int playingPosition = -1;

    /**
     * Prepends the entry and returns the new size. If the current first entry falls on the same
     * day, its header moves to the new entry, because the new one becomes the earliest of that
     * day. Otherwise a new "date weekday" header is built. This keeps the order only while callers
     * add older entries after newer ones.
     */
    public int addRecord(int sim, int callType, long time, String host, long duration, int lineIndex, boolean playable, boolean isVoicemail) {
        CallEntry r = new CallEntry(sim, callType, time, host, duration, lineIndex, playable, isVoicemail);
        if (records.size() > 0 && TimeUtils.isSameDay(time, records.get(0).timestamp)) {
            r.headerText = records.get(0).headerText;
            records.get(0).headerText = null;
        } else {
            Date date = new Date(time);
            r.headerText = TimeUtils.formatDate(time, true) + ' ' + weekDayNames[date.getDay()];
        }
        records.add(0, r);
        return records.size();
    }

    /**
     * Stores callType + 10, so inserted types never collide with addRecord types below 10 and take
     * the name as label. The loop finds the first entry later than time and inserts before it,
     * which keeps the list ascending; equal timestamps go after the existing ones.
     */
    int insertRecord(int sim, int callType, long time, String host, String name, int result, int lineIndex) {
        CallEntry r = new CallEntry(sim, callType + 10, time, host, -1, lineIndex, false, false);
        r.label = name;
        r.status = result;
        int i = 0;
        for (; i < records.size(); i++) {
            if (time < records.get(i).timestamp) {
                break;
            }
        }
        // If the next later entry is on the same day, the new entry is now the day's first and
        // takes over its header. For example, inserting 09:00 before a 14:00 entry headed "Mon"
        // moves "Mon" to 09:00. If the earlier neighbour shares the day, the new entry is mid-day
        // and gets no header. Otherwise it starts a new day.
        if (records.size() > 0 && i < records.size() && TimeUtils.isSameDay(time, records.get(i).timestamp)) {
            r.headerText = records.get(i).headerText;
            records.get(i).headerText = null;
        } else if (i > 0 && TimeUtils.isSameDay(time, records.get(i - 1).timestamp)) {
            r.headerText = null;
        } else {
            Date date = new Date(time);
            r.headerText = TimeUtils.formatDate(time, true) + ' ' + weekDayNames[date.getDay()];
        }
        records.add(i, r);
        return records.size();
    }

    /**
     * Removes only the first entry whose timestamp matches, and returns 1, or 0 if none matched. A
     * header carried by the removed entry passes to the entry that slides into its index, but only
     * when that entry is on the same day. Otherwise the day has no entries left and the header is
     * dropped.
     */
    int removeRecord(long timestamp) {
        int removedCount = 0;
        for (int i = 0; i < records.size(); i++) {
            CallEntry entry = records.get(i);
            if (entry.timestamp == timestamp) {
                records.remove(i);
                if (entry.headerText != null && i < records.size() && TimeUtils.isSameDay(timestamp, records.get(i).timestamp)) {
                    records.get(i).headerText = entry.headerText;
                }
                removedCount = 1;
                break;
            }
        }
        return removedCount;
    }


    /**
     * Reads all colours, strings, widths and drawables once, so binding only reuses them. The
     * animation thread starts here and stays parked until setProgressSource wakes it; quit must be
     * called to end it.
     */
    public CallHistoryAdapter(Context context, Handler h) {
        this.context = context;
        this.handler = h;
        if (records == null) {
            records = new ArrayList();
        }
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        int density = context.getResources().getDisplayMetrics().densityDpi;
        colorRed = context.getResources().getColor(com.bratanex.dialer.R.color.colorPrimaryRed);
        colorText = context.getResources().getColor(com.bratanex.dialer.R.color.colorPrimaryText);
        callTypeNames = context.getResources().getStringArray(com.bratanex.dialer.R.array.strs_call_type);
        weekDayNames = context.getResources().getStringArray(com.bratanex.dialer.R.array.strs_week_day);
        widthMin = context.getResources().getDimensionPixelSize(com.bratanex.dialer.R.dimen.msgbox_width_min);
        widthNormal = context.getResources().getDimensionPixelSize(com.bratanex.dialer.R.dimen.msgbox_width_normal);
        widthMax = context.getResources().getDimensionPixelSize(com.bratanex.dialer.R.dimen.msgbox_width_max);
        animationThread = new AnimationThread();
        animationThread.start();
        // Each drawable needs explicit bounds because setCompoundDrawables, unlike its
        // intrinsic-bounds variant, draws with whatever bounds are set.
        cellHeight = LogUtil.dipToPx(context, 36.0F);
        int iconSize = LogUtil.dipToPx(context, 23.0F);
        callInIcon = context.getResources().getDrawable(com.bratanex.dialer.R.drawable.call_in);
        callInIcon.setBounds(0, 0, iconSize, iconSize);
        callOutIcon = context.getResources().getDrawable(com.bratanex.dialer.R.drawable.call_out);
        callOutIcon.setBounds(0, 0, iconSize, iconSize);
        missedIcon = context.getResources().getDrawable(com.bratanex.dialer.R.drawable.call_missed);
        missedIcon.setBounds(0, 0, iconSize, iconSize);
        blockIcon = context.getResources().getDrawable(com.bratanex.dialer.R.drawable.ic_block_r);
        blockIcon.setBounds(0, 0, iconSize, iconSize);
        voicemailIcon = context.getResources().getDrawable(com.bratanex.dialer.R.drawable.ic_vomail_r);
        voicemailIcon.setBounds(0, 0, iconSize, iconSize);
        errorIcon = context.getResources().getDrawable(com.bratanex.dialer.R.drawable.ic_error);
        int iconMiniSize = LogUtil.dipToPx(context, 16.0F);
        errorIcon.setBounds(0, 0, iconMiniSize, iconMiniSize);
        // Spinner frames are 10/8 of the icon height and 6/5 of that wide; with a 46 px icon,
        // frameSize is 57 and each frame is 68 by 57.
        int frameSize = iconSize * 10 / 8;


        int frames[] = new int[]{
                com.bratanex.dialer.R.drawable.spr_y01, com.bratanex.dialer.R.drawable.spr_y02, com.bratanex.dialer.R.drawable.spr_y03, com.bratanex.dialer.R.drawable.spr_y04
        };
        // Index 3 is the resting frame: bound rows and the thread's stop step both draw it when
        // not animating.
        spinnerFrames = new Drawable[frames.length];
        for (int i = 0; i < frames.length; i++) {
            spinnerFrames[i] = context.getResources().getDrawable(frames[i]);
            spinnerFrames[i].setBounds(0, 0, frameSize * 6 / 5, frameSize);
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Only one layout is used; left or right placement is chosen per row in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the item layout's own root layout params are not
        // applied.
        return new CallViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.bratanex.dialer.R.layout.item_call_list, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int i = position;
        CallViewHolder vh = (CallViewHolder) holder;
        // Stored so the holder's click handlers know which entry they act on; they recheck it
        // against records.size() because it can go stale.
        vh.position = i;
        if (records.get(i).headerText == null) {
            vh.dateView.setVisibility(View.GONE);
        } else {
            vh.dateView.setText(records.get(i).headerText);
            vh.dateView.setVisibility(View.VISIBLE);
        }
        int callType = records.get(i).type;
        // Types 2 and 12 draw on the right side and all others on the left. The unused side is set
        // INVISIBLE (4) rather than GONE so that it keeps its space. Inserted types (10 and above)
        // wrap their content with an 18 px minimum, while the others use the width stored in
        // CallEntry.
        if (callType == 2 || callType == 12) {
            vh.leftView.setVisibility(4);
            vh.durationLeft.setVisibility(4);
            vh.leftView.setText("");
            ViewGroup.LayoutParams lp = vh.rightView.getLayoutParams();
            lp.width = callType >= 10 ? -2 : records.get(i).width;
            lp.height = -2;
            vh.rightView.setLayoutParams(lp);
            vh.rightView.setMinWidth(callType >= 10 ? 18 : widthMin);
            vh.rightView.setVisibility(View.VISIBLE);
            vh.durationRight.setVisibility(View.VISIBLE);
            vh.rightView.setText(records.get(i).label);
            vh.durationRight.setText(records.get(i).description);
        } else {
            vh.rightView.setVisibility(4);
            vh.durationRight.setVisibility(4);
            vh.rightView.setText("");
            ViewGroup.LayoutParams lp2 = vh.leftView.getLayoutParams();
            lp2.width = callType >= 10 ? -2 : records.get(i).width;
            lp2.height = -2;
            vh.leftView.setLayoutParams(lp2);
            vh.leftView.setMinWidth(callType >= 10 ? 18 : widthMin);
            vh.leftView.setVisibility(View.VISIBLE);
            vh.durationLeft.setVisibility(View.VISIBLE);
            vh.leftView.setText(records.get(i).label);
            vh.durationLeft.setText(records.get(i).description);
        }
        // Every view property is set again on each bind because holders are recycled and would
        // otherwise keep the previous row's icons and colours.
        switch (callType) {
            case 1:
            case 6:
                // A playable entry shows the resting spinner frame beside its icon;
                // AnimationThread replaces this same drawable slot while playing.
                vh.leftView.setCompoundDrawables(callType == 6 ? voicemailIcon : callInIcon, (Drawable) null, records.get(i).playable ? spinnerFrames[3] : null, (Drawable) null);
                // Red text needs both type 6 and the isVoiceMail flag; stopPlaying clears the
                // flag, so an entry turns back to the normal colour once it has been played.
                if (callType == 6 && records.get(i).isVoiceMail) {
                    vh.leftView.setTextColor(colorRed);

                } else {
                    vh.leftView.setTextColor(colorText);
                    break;
                }
                break;
            case 2:
                vh.rightView.setCompoundDrawables(records.get(i).playable ? spinnerFrames[3] : null, (Drawable) null, callOutIcon, (Drawable) null);
                vh.durationRight.setCompoundDrawables(null, null, null, null);
                break;
            case 3:
                vh.leftView.setCompoundDrawables(missedIcon, (Drawable) null, (Drawable) null, (Drawable) null);
                vh.leftView.setTextColor(colorText);
                break;
            case 5:
                vh.leftView.setCompoundDrawables(blockIcon, (Drawable) null, (Drawable) null, (Drawable) null);
                vh.leftView.setTextColor(colorText);
                break;
            case 11:
                vh.leftView.setCompoundDrawables(null, null, null, null);
                vh.leftView.setTextColor(colorText);
                vh.leftView.setMaxWidth(widthMax);
                break;
            case 12:
                vh.rightView.setCompoundDrawables(null, null, null, null);
                vh.rightView.setMaxWidth(widthMax);
                // A negative status puts the error icon above the time text, and onClick treats
                // status -1 on this type as a request sent with code -4.
                vh.durationRight.setCompoundDrawables(null, records.get(i).status < 0 ? errorIcon : null, null, null);
                break;
        }
        // The checkbox image follows the entry's selected flag, so toggling a selection needs a
        // rebind through notifyDataSetChanged.
        if (selectionMode) {
            vh.checkBox.setVisibility(View.VISIBLE);
            if (records.get(i).selected) {
                vh.checkBox.setImageResource(com.bratanex.dialer.R.drawable.check_on);
            } else {
                vh.checkBox.setImageResource(com.bratanex.dialer.R.drawable.check_off);
            }
        } else {
            vh.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * The SeekBar and TextView updated by the animation thread on every tick; it calls them
     * without null checks, so they must be set before animating starts.
     */
    void setProgressViews(SeekBar seekBar, TextView textView) {
        this.seekBar = seekBar;
        this.progressText = textView;
    }

    /**
     * Passes the player to the thread; with a target already chosen through startAnimation, this
     * is what starts the animation.
     */
    void setProgressSource(VoicePlayer source) {
        animationThread.setProgressSource(source);
    }

    /**
     * One row's data. The label and description are derived once at construction from the type,
     * duration, time and SIM slot label.
     */
    private class CallEntry {
        int type;
        long timestamp, duration;
        String number, description, headerText, label;
        int width, status;
        boolean selected, isPrimarySim, playable, isVoiceMail;

        CallEntry(int sim, int callType, long time, String host, long dura, int lineIndex, boolean playable, boolean isVoicemail) {
            type = callType;
            timestamp = time;
            number = host;
            duration = dura;
            isPrimarySim = lineIndex == 1;
            this.playable = playable;
            this.isVoiceMail = isVoicemail;
            // Only types below 10 take their label from the callTypeNames resource array;
            // insertRecord sets label itself afterwards.
            if (callType < 10) {
                label = callTypeNames[callType];
            }
            selected = false;
            String prefix = SimHelper.slotLabel(sim);

            // The slot label goes after the time on the right-side type 2 and before it on
            // left-side types, so it sits on the outer edge of the bubble.
            if (callType == 2) {
                description = TimeUtils.formatDuration(dura) + "\n" + TimeUtils.formatHourMinute(time)
                        + (prefix == null ? "" : " " + prefix);
            } else if (callType < 10) {
                description = TimeUtils.formatDuration(dura) + "\n" + (prefix == null ? "" : prefix + " ")
                        + TimeUtils.formatHourMinute(time);
            } else if (callType == 11) {
                description = (prefix == null ? "" : prefix + " ") + TimeUtils.formatHourMinute(time);
            } else if (callType == 12) {
                description = TimeUtils.formatHourMinute(time) + (prefix == null ? "" : " " + prefix);
            }
            // A short entry gets the narrow bubble only when it has nothing to play. Long ones
            // scale linearly: with widthNormal 200, widthMax 400 and duration 3615, the width is
            // 200 + 200*3585/7170 = 300.
            if (dura < 3 && !playable && !isVoicemail) {
                width = widthMin;
            } else if (dura < 30) {
                width = widthNormal;
            } else if (dura >= longCallThreshold) {
                width = widthMax;
            } else {
                width = widthNormal + (int) ((widthMax - widthNormal) * (dura - 30) / (longCallThreshold - 30));
            }
        }
    }

    /**
     * Runs on its own thread and touches views only through handler.post. animating drives the 200
     * ms frame loop, running keeps the thread alive, and busy is true from the moment the thread
     * is about to wait until it loops again.
     */
    private class AnimationThread extends Thread {
        private volatile boolean busy, animating, running;
        private int frame = 0;
        private VoicePlayer progressSource;
        private TextView target = null;
        private int kind;
        private int position = -1;


        AnimationThread() {
        }


        /**
         * Clears both flags and wakes the thread if it is parked, so run() leaves its outer loop
         * and the thread ends.
         */
        public void shutdown() {
            animating = false;
            running = false;
            if (busy) {
                synchronized (this) {
                    notify();
                }
            }
        }


        /**
         * Only records the row and view to animate; animation begins when setProgressSource sets
         * animating.
         */
        void startAnimation(int kind, TextView textView, int playPosition) {
            target = textView;
            this.kind = kind;
            position = playPosition;
        }

        /**
         * With no target yet, the source is stored but the thread stays parked.
         */
        void setProgressSource(VoicePlayer source) {
            this.progressSource = source;
            if (target != null) {
                animating = true;
                if (busy) {
                    synchronized (this) {
                        notify();
                    }
                }
            }
        }

        /**
         * True while busy is false, that is, while the thread is inside its frame loop or has not
         * yet reached its wait.
         */
        boolean isIdle() {
            return !busy;
        }

        int getPosition() {
            return position;
        }

        void stopLoop() {
            animating = false;
        }

        /**
         * Each pass runs frames while animating is set, then posts a restore to the resting frame
         * for the last target, then waits for notify. The wait is skipped if running was cleared
         * or animating was set again meanwhile, which avoids missing a wake-up.
         */
        @Override
        public void run() {
            running = true;
            while (running) {
                busy = false;
                while (animating) {
                    SysUtil.sleepQuietly(200L);
                    // The posted Runnable reads target, kind and frame when it runs on the handler
                    // thread, not when it is posted.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int p, d;
                            if (kind == 1) {
                                target.setCompoundDrawables(callInIcon, (Drawable) null, spinnerFrames[frame], (Drawable) null);
                            } else if (kind == 2) {
                                target.setCompoundDrawables(spinnerFrames[frame], (Drawable) null, callOutIcon, (Drawable) null);
                            } else if (kind == 6) {
                                target.setCompoundDrawables(voicemailIcon, (Drawable) null, spinnerFrames[frame], (Drawable) null);
                            }
                            frame++;
                            if (frame > 3) {
                                frame = 0;
                            }
                            // Position and duration are shifted right by 9 (divided by 512), and
                            // progress is p*128/d. For example, 51200 and 102400 give p 100, d 200
                            // and progress 64. Negative values skip the update, and a zero
                            // duration gives progress 0.
                            p = progressSource.getCurrentPosition() >> 9;
                            d = progressSource.getDuration() >> 9;
                            if (p >= 0 && d >= 0) {
                                seekBar.setProgress(d > 0 ? (p << 7) / d : 0);
                                progressText.setText(TimeUtils.formatElapsedRounded(p) + "/" + TimeUtils.formatElapsedRounded(d));
                            }
                        }
                    });
                }
                if (target != null) {
                    // Captured into finals so that the restore still applies to the old row even
                    // if startAnimation replaces target before the post runs.
                    final TextView t = target;
                    final int k = kind;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (k == 1) {
                                t.setCompoundDrawables(callInIcon, (Drawable) null, spinnerFrames[3], (Drawable) null);
                            } else if (k == 2) {
                                t.setCompoundDrawables(spinnerFrames[3], (Drawable) null, callOutIcon, (Drawable) null);
                            } else if (k == 6) {
                                t.setCompoundDrawables(voicemailIcon, (Drawable) null, spinnerFrames[3], (Drawable) null);
                            }
                        }
                    });
                }
                busy = true;
                synchronized (this) {
                    if (running && !animating) {
                        SysUtil.waitOn(this);
                    }
                }
            }
        }
    }


    private class CallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView dateView, leftView, rightView;
        TextView durationLeft, durationRight;
        ImageView checkBox;
        View itemView;
        public int position;


        CallViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(com.bratanex.dialer.R.id.tvDate);
            leftView = (TextView) itemView.findViewById(com.bratanex.dialer.R.id.tvLeft);
            rightView = (TextView) itemView.findViewById(com.bratanex.dialer.R.id.tvRght);
            leftView.setCompoundDrawablePadding(16);
            rightView.setCompoundDrawablePadding(16);
            rightView.setCompoundDrawables(null, null, callOutIcon, null);
            durationLeft = (TextView) itemView.findViewById(com.bratanex.dialer.R.id.tvDuraL);
            durationRight = (TextView) itemView.findViewById(com.bratanex.dialer.R.id.tvDuraR);
            checkBox = (ImageView) itemView.findViewById(com.bratanex.dialer.R.id.ivChkb);
            this.itemView = itemView.findViewById(com.bratanex.dialer.R.id.rlItem);
            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // position comes from the last bind and may be outside the list after entries were
            // removed without a rebind.
            if (position < 0 || position >= records.size()) {
                LogUtil.logError("Acme.CallHistory", "position=" + position + ", data.size=" + records.size());
                return;
            }

            try {
                if (selectionMode) {
                    // Toggles the entry, redraws the checkboxes and sends code -3 so the handler
                    // can react to the selection change.
                    records.get(position).selected = !records.get(position).selected;
                    notifyDataSetChanged();
                    handler.sendEmptyMessage(-3);
                } else if (records.get(position).playable) {
                    // arg1 is the row to play and arg2 the row the thread animated before (-1 at
                    // first), so the handler gets both.
                    Message msg = new Message();
                    msg.what = -1;
                    msg.arg1 = position;
                    msg.arg2 = animationThread.getPosition();
                    playingPosition = position;
                    // If the thread is still in its frame loop, it is stopped and this polls every
                    // 50 ms until it parks, so the old row gets its restore step before the target
                    // changes.
                    if (animationThread.isIdle()) {
                        animationThread.stopLoop();
                        while (animationThread.isIdle()) {
                            SysUtil.sleepQuietly(50L);
                        }
                    }
                    if (records.get(position).type == 1 || records.get(position).type == 6) {
                        animationThread.startAnimation(records.get(position).type, leftView, position);
                    } else if (records.get(position).type == 2) {
                        animationThread.startAnimation(2, rightView, position);
                    }
                    handler.sendMessage(msg);
                } else if (records.get(position).type == 12 && records.get(position).status == -1) {
                    Message msg = new Message();
                    msg.what = -4;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                LogUtil.logErrorThrowable("Acme.CallHistory", "Exception: " + position + ">" + records.size(), e);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no click follows it.
            if (position < 0 || position >= records.size()) {
                LogUtil.logError("Acme.CallHistory", "position=" + position + ", data.size=" + records.size());
                return true;
            }
            if (!selectionMode) {
                // setSelectionMode clears all flags on entering, so the pressed row ends up as the
                // only one selected.
                setSelectionMode(true);
                records.get(position).selected = !records.get(position).selected;
                notifyDataSetChanged();
                Message msg = new Message();
                msg.what = -2;
                msg.arg1 = position;
                handler.sendMessage(msg);
            }
            return true;
        }
    }


    /**
     * Selections are cleared only when the mode actually changes; callers must refresh the views
     * themselves.
     */
    public void setSelectionMode(boolean selMode) {
        if (selMode != selectionMode) {
            selectionMode = selMode;
            for (int i = 0; i < records.size(); i++) {
                records.get(i).selected = false;
            }
        }
    }


    public void selectAll(boolean selected) {
        for (int i = 0; i < records.size(); i++) {
            records.get(i).selected = selected;
        }
        notifyDataSetChanged();
    }


    /**
     * Returns the timestamp as text, prefixed "vo_" for entries flagged isVoiceMail, or null out
     * of range; it does not return the number field.
     */
    String getNumberAt(int position) {
        return position >= 0 && position < records.size()
                ? ((records.get(position).isVoiceMail ? "vo_" : "") + records.get(position).timestamp) : null;
    }

    long getDateAt(int position) {
        return position >= 0 && position < records.size() ? records.get(position).timestamp : -1;
    }

    /**
     * Returns null outside selection mode; otherwise returns the selected timestamps in list
     * order, with the array sized by a first counting pass.
     */
    long[] getSelectedDates() {
        if (!selectionMode) {
            return null;
        }
        int count = getSelectedCount();
        long[] dates = new long[count];
        int idx = 0;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).selected) {
                dates[idx++] = records.get(i).timestamp;
            }
        }
        return dates;
    }

    int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).selected) {
                count++;
            }
        }
        return count;
    }


    String getLabelAt(int position) {
        return position >= 0 && position < records.size() ? records.get(position).label : null;
    }


    /**
     * Does not notify the RecyclerView; callers must do so.
     */
    public void clear() {
        records.clear();
    }


    /**
     * Stops frames at once. If the playing entry is flagged isVoiceMail, the flag is cleared so
     * its text returns to the normal colour; only in that case is playingPosition reset and the
     * list redrawn.
     */
    void stopPlaying() {
        animationThread.stopLoop();
        if (playingPosition >= 0 && playingPosition < records.size()) {
            if (records.get(playingPosition).isVoiceMail) {
                records.get(playingPosition).isVoiceMail = false;
                playingPosition = -1;
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Ends the animation thread; the adapter cannot animate again afterwards.
     */
    void quit() {
        animationThread.shutdown();
    }
}
