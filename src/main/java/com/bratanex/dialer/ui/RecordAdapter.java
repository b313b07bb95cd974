package com.bratanex.dialer.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.CallRecord;
import com.bratanex.dialer.tele.RecordingLoader;
import com.bratanex.extra.VoicePlayer;
import com.bratanex.extra.VomailUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * call record list view adapter which also handles play operation
 */
class RecordAdapter extends RecyclerView.Adapter {
    /**
     * Colours and animation frames are resolved once here so binding and the animation loop never
     * touch resources.
     */
    private int redColor;
    private int textColor;
    private Drawable[] frames;

    // play/pause animation thread
    private PlaybackThread playThread;

    private Handler handler;
    private SeekBar seekBar;
    private TextView progressText;

    private boolean selectMode = false;
    private List<CallRecord> records;
    private List<Integer> filteredIndexes;
    /**
     * Holds an index into records, not an item position, so it stays valid when a filter is
     * applied.
     */
    private int playingPos = -1; // current playing record position
    /**
     * Set on the caller's thread and cleared by the loader thread; while true, further loadRecords
     * calls do nothing.
     */
    private boolean loading = false;

    /**
     * construct the adapter and set related UI stuff
     * @param handler UI message handler
     */
    RecordAdapter(Context context, Handler handler) {
        this.handler = handler;
        records = new ArrayList<>();

        redColor = context.getResources().getColor(R.color.colorPrimaryRed);
        textColor = context.getResources().getColor(R.color.colorPrimaryText);

        // One animation thread lives for the adapter's whole life and sleeps between playbacks;
        // stopThread() ends it.
        playThread = new PlaybackThread();
        playThread.start();

        // get frames of animation for play/pause
        int iconW = context.getResources().getDimensionPixelSize(R.dimen.checkbox_width);
        int[] icons = {R.drawable.spr_y01, R.drawable.spr_y02, R.drawable.spr_y03, R.drawable.spr_y04};
        frames = new Drawable[icons.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = context.getResources().getDrawable(icons[i]);
            // Frames are 6/5 as wide as they are high; for iconW = 40 the bounds are 48 x 40. The
            // multiply happens before the divide, so no precision is lost.
            frames[i].setBounds(0, 0, iconW * 6/5, iconW);
        }
    }

    /**
     * convert item index to record index, return -2 if index
     * exceeds the filtered list, return -1 if index exceeds the record list
     * @param itemIndex item position in filtered list
     * @return absolute index at record list, negative if out of range
     */
    private int toRecordIndex(int itemIndex) {
        // With a filter, itemIndex is first mapped through filteredIndexes. -2 means outside the
        // filter, -1 means outside records; callers only test for a negative value.
        if (filteredIndexes != null) {
            if (itemIndex >= 0 && itemIndex < filteredIndexes.size())
                itemIndex = filteredIndexes.get(itemIndex);
            else
                return -2; // over range
        }
        if (itemIndex >= 0 && itemIndex < records.size())
            return itemIndex;

        return -1;
    }

    @Override
    public int getItemCount() {
        if (filteredIndexes != null)
            return filteredIndexes.size();
        return records.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecordHolder holder = new RecordHolder(inflater.inflate(R.layout.item_record_list, parent, false));
        return holder;
    }

    /**
     * find record by time stamp key
     * @param timeKey time stamp
     * @return the record found
     */
    CallRecord findRecord(long timeKey) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).time == timeKey)
                return records.get(i);
        }
        return null;
    }

    /**
     * alter checked state by record time stamp
     * @param recNumber time stamp key of the record
     * @param checked true checked, false un-checked
     */
    void setChecked(long recNumber, boolean checked) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).time == recNumber) {
                records.get(i).flagged = checked;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * load record list
     * @param context context used by the loader
     */
    void loadRecords(final Context context, final int type) {
        // records is cleared before the loader thread starts, so the list is empty until the
        // loader finishes and message -4 reaches the handler.
        if (!loading) {
            loading = true;
            records.clear();
            filteredIndexes = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<CallRecord> loaded = new ArrayList<>();
                    new RecordingLoader(context).loadRecords(loaded, type);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            records = loaded;
                            loading = false;
                        }
                    });
                    handler.sendEmptyMessage(-4);
                }
            }).start();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int recIndex) {
        RecordHolder holder = (RecordHolder)h;
        // Keeps the filtered item position, not the record index, because the click handlers and
        // the handler messages work in item positions.
        holder.position = recIndex;

        // A negative index leaves the holder showing whatever it showed last.
        recIndex = toRecordIndex(recIndex);
        if (recIndex >= 0) {
            if (records.get(recIndex).onTfCard)
                holder.diskIcon.setImageResource(R.drawable.ic_tfcard);
            else
                holder.diskIcon.setImageResource(R.drawable.action_go);

            if (null != records.get(recIndex).contactName) {
                holder.nameText.setText(records.get(recIndex).contactName);
                holder.nameText.setVisibility(View.VISIBLE);
            } else
                holder.nameText.setVisibility(View.GONE);

            holder.numberText.setText(records.get(recIndex).phoneNumber);
            holder.dateText.setText(records.get(recIndex).dateText);
            holder.timeText.setText(records.get(recIndex).timeText);

            holder.durationText.setText(records.get(recIndex).durationText);
            holder.durationText.setTextColor(records.get(recIndex).isNew? redColor: textColor);

            if (selectMode) {
                // set icon image resource id
                holder.actionIcon.setImageResource(records.get(recIndex).flagged ?
                        R.drawable.check_on : R.drawable.check_off);
                holder.actionIcon.setVisibility(View.VISIBLE);
            } else
                holder.actionIcon.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * set progress views among current activity
     * @param seekBar progress bar
     * @param progressText progress text
     */
    void setProgressViews(SeekBar seekBar, TextView progressText) {
        this.seekBar = seekBar;
        this.progressText = progressText;
    }

    /**
     * start play/pause with specified player instance
     * @param track VoicePlayer instance
     */
    void play(VoicePlayer track) {
        playThread.setTrack(track);
    }

    /**
     * filter records by specified date and number
     * @param date date string
     * @param number caller number
     */
    void filter(String date, String number) {
        if (date == null && number == null)
            filteredIndexes = null;
        else {
            if (filteredIndexes == null)
                filteredIndexes = new ArrayList<>();
            else
                filteredIndexes.clear();
            for (int i = 0; i < records.size(); i++) {
                if ((date == null || date.equals(records.get(i).dateText))
                        && (number == null || records.get(i).phoneNumber.contains(number)))
                    filteredIndexes.add(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * set all or none records flagged
     * @param checked true select all, false deselect all
     */
    void selectAll(boolean checked) {
        if (filteredIndexes != null) {
            for (int i = 0; i < filteredIndexes.size(); i++)
                records.get(filteredIndexes.get(i)).flagged = checked;
        } else {
            for (int i = 0; i < records.size(); i++)
                records.get(i).flagged = checked;
        }
    }

    /**
     * enter or leave select mode of record list view
     * @param inSelMode true enter, false leave
     * @param itemPosition item-index under filtered list that is being selected
     */
    void setSelectMode(boolean inSelMode, int itemPosition) {
        selectMode = inSelMode;
        // A negative pos matches no record, so entering select mode with a position out of range
        // leaves every record unflagged.
        int pos = toRecordIndex(itemPosition);
        if (inSelMode) {
            for (int i = 0; i < records.size(); i++)
                records.get(i).flagged = i == pos;
        } else {
            for (int i = 0; i < records.size(); i++)
                records.get(i).flagged = false;
        }
        notifyDataSetChanged();
    }

    /**
     * get record id, the time stamp of the record
     * @param itemPosition item-index under filtered list
     * @return the unique record id, -1 if not found
     */
    long getRecordId(int itemPosition) {
        itemPosition = toRecordIndex(itemPosition);
        // Returns -1 when the position is out of range.
        if (itemPosition >= 0 && itemPosition < records.size()) {
            return records.get(itemPosition).time;
        }
        return -1;
    }

    /**
     * get checked record number
     * @return checked records number
     */
    int getCheckedCount() {
        int count = 0;

        if (filteredIndexes != null) {
            for (int i = 0; i < filteredIndexes.size(); i++) {
                if (records.get(filteredIndexes.get(i)).flagged)
                    count++;
            }
        } else {
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).flagged)
                    count++;
            }
        }
        return count;
    }

    /**
     * get checked records file path list
     * @return file path list
     */
    List<String> getCheckedPaths() {
        List<String> paths = new ArrayList<>();
        if (filteredIndexes != null) {
            for (int i = 0; i < filteredIndexes.size(); i++) {
                int itemPos = filteredIndexes.get(i);
                // itemPos is already a record index taken from filteredIndexes and is not an item
                // position.
                if (records.get(itemPos).flagged)
                    paths.add(VomailUtils.resolvePath(records.get(itemPos).time, records.get(itemPos).fileName));
            }
        } else {
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).flagged)
                    paths.add(VomailUtils.resolvePath(records.get(i).time, records.get(i).fileName));
            }
        }
        return paths;
    }

    /**
     * delete all checked records
     */
    void deleteChecked() {
        // Walks backwards because filteredIndexes is ascending. Removing record j only shifts
        // entries that were already visited, which are decremented here, and the item positions
        // still to come are unaffected.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            int j = toRecordIndex(i);
            if (j >= 0 && records.get(j).flagged) {
                String fileName = VomailUtils.resolvePath(records.get(j).time, records.get(j).fileName);
                records.remove(j);
                if (filteredIndexes != null) {
                    filteredIndexes.remove(i);
                    for (int k = i; k < filteredIndexes.size(); k++)
                        filteredIndexes.set(k, filteredIndexes.get(k) - 1);
                }
                File file = new File(fileName);
                if (file.delete())
                    LogUtil.logError("Vexa.RecAdapter", "DEL " + fileName + " ...");
            }
        }
        notifyDataSetChanged();
    }

    /**
     * clear all playback state and animation running state, this method
     * is mainly to clear new record state
     */
    void clearPlayingState() {
        playThread.stopAnimating();
        // playingPos is reset only when the playing record was new. Clearing its new state also
        // changes the file name prefix that onClick sends.
        if (playingPos >= 0 && playingPos < records.size() && records.get(playingPos).isNew) {
            records.get(playingPos).isNew = false;
            playingPos = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * stop the animation thread
     */
    void stopThread() {
        playThread.halt();
    }

    /**
     * item holder contains views related
     */
    private class RecordHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener, View.OnTouchListener {
        TextView nameText;
        TextView numberText;
        TextView dateText;
        TextView timeText;
        TextView durationText;
        ImageView diskIcon;
        ImageView actionIcon;
        View rootView;
        int position;

        // constructor must pass container view instance
        RecordHolder(View v) {
            super(v);
            nameText = (TextView)v.findViewById(R.id.tvName);
            numberText = (TextView)v.findViewById(R.id.tvNumbr);
            dateText = (TextView)v.findViewById(R.id.tvDate);
            timeText = (TextView)v.findViewById(R.id.tvTime);
            durationText = (TextView)v.findViewById(R.id.tvSecs);
            diskIcon = (ImageView)v.findViewById(R.id.ivDisk);
            actionIcon = (ImageView)v.findViewById(R.id.ivAction);

            rootView = v;
            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
            rootView.setOnTouchListener(this);
        }

        @Override
        public void onClick(View v) {
            if (selectMode) {
                // Toggles the flag and reports the item position with what = -3 so the handler can
                // refresh the selection count.
                int pos = toRecordIndex(position);
                if (pos >= 0) {
                    records.get(pos).flagged = !records.get(pos).flagged;
                    notifyDataSetChanged();

                    Message msg = new Message();
                    msg.what = -3;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }
            } else {
                int pos = toRecordIndex(position);
                if (pos < 0)
                    return;
                Message msg = new Message();
                msg.what = -1;
                msg.arg1 = position;
                // arg2 is the icon position from the previous playback, read before setIcon
                // replaces it with this one.
                msg.arg2 = playThread.getIconPosition();
                // New records are sent with a "vo_" prefix on the file name.
                msg.obj = (records.get(pos).isNew? "vo_": "") + records.get(pos).fileName;
                // Set before the handler runs, so clearPlayingState can find the record.
                playingPos = pos;

                // if icon being animated, restore its icon and ready to animate new icon
                if (playThread.isIdle()) {
                    playThread.stopAnimating();
                    // isIdle() is true while the thread is still in its loop. The wait lasts until
                    // run() marks itself idle and parks, so the next setTrack sends a notify
                    // instead of racing the loop.
                    while (playThread.isIdle())
                        SysUtil.sleepQuietly(50);
                }
                // set play thread animation view
                playThread.setIcon(actionIcon, position);
                handler.sendMessage(msg);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (!selectMode) {
                // hold for enter select mode
                Message msg = new Message();
                msg.what = -2;
                msg.arg1 = position;
                handler.sendMessage(msg);
            }
            // Returning true consumes the long press, so onClick does not also fire.
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.color.colorPrimaryLight);
            else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                v.setBackgroundResource(0);
            // Returning false lets click and long-click still be delivered after the highlight
            // changes.
            return false;
        }
    }
    
    /**
     * play/pause icon animation and playback progress thread
     */
    private class PlaybackThread extends Thread {
        private VoicePlayer track;
        private boolean alive;
        /**
         * Set just before the thread parks, so setTrack and halt know that a notify is needed to
         * wake it.
         */
        private boolean idle = false;
        private boolean animating;
        private int frameIndex = 0;

        private ImageView iconView = null;
        private int iconPosition = -1;

        public void halt() {
            animating = false;
            alive = false;
            // A running loop sees alive = false on its own; only a parked thread needs the notify.
            if (idle) {
                synchronized (this) {
                    notify();
                }
            }
        }

        void setIcon(ImageView icon, int position) {
            iconView = icon;
            iconPosition = position;
        }

        void setTrack(VoicePlayer track) {
            this.track = track;
            // Without an icon from onClick there is nothing to animate, so the thread is not
            // woken.
            if (iconView != null) {
                animating = true;

                if (idle) {
                    synchronized (this) {
                        notify();
                    }
                }
            }
        }

        boolean isIdle() {
            return !idle;
        }

        int getIconPosition() {
            return iconPosition;
        }

        void stopAnimating() {
            animating = false;
        }

        @Override
        public void run() {
            alive = true;

            // start one thread running throughout activity lifecycle
            // and wake up only when playback triggered
            while (alive) {
                idle = false;
                // Each 200 ms tick posts the frame and progress update to the handler thread,
                // because views may only be touched there.
                while (animating) {
                    SysUtil.sleepQuietly(200);
                    // display animation and set progress when animating
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            iconView.setImageDrawable(frames[frameIndex]);
                            frameIndex++;
                            // Cycles 0..3, matching the four drawables in frames.
                            if (frameIndex > 3)
                                frameIndex = 0;

                            // Both values are shifted right by 9, which divides them by 512. The
                            // same scale is applied to both, so the ratio is kept.
                            int pos = track.getCurrentPosition() >> 9;
                            int dur = track.getDuration() >> 9;
                            if (pos >= 0 && dur > 0) {
                                // Progress runs from 0 to 128. For pos = 64 and dur = 256 it is
                                // 32. The dur > 0 check avoids a divide by zero before the
                                // duration is known.
                                seekBar.setProgress(pos * 128 / dur);
                                progressText.setText(TimeUtils.formatElapsedRounded(pos) +
                                        "/" + TimeUtils.formatElapsedRounded(dur));
                            }
                        }
                    });
                }

                // restore pause to play display when stopped
                if (null != iconView) {
                    // Copied into a final local because setIcon may swap iconView before the
                    // posted runnable runs.
                    final ImageView icon = iconView;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            icon.setImageResource(R.drawable.ic_play);
                        }
                    });
                }
                idle = true;
                SysUtil.waitOn(this);
            }
        }
    }
}
