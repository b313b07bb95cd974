/*
 * Shows the call and message history with one phone number, with a header for that party and
 * actions to call, message, mark, delete and play recordings. onCreate resolves the party
 * (contact, group or directory entry), fills the header with refreshContactHeader, wires the
 * buttons and posts message -5 to the handler. That message makes loadHistory refill the
 * CallHistoryAdapter from the system call log and, for subId above 90, from DialerDatabase
 * messages; message -6 then attaches or refreshes the list and its counters. Broadcasts, the
 * call-log observer and the delete action all reload through reloadHistoryAsync. Voice playback
 * switches the action bar for a seek bar and drives the proximity sensor and wake lock.
 */
package com.bratanex.dialer.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactActivity;
import com.bratanex.dialer.contacts.ContactCache;
import com.bratanex.dialer.contacts.ContactLoader;
import com.bratanex.dialer.contacts.ContactLookup;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.contacts.SelectPhonesActivity;
import com.bratanex.dialer.contacts.VCard;
import com.bratanex.dialer.contacts.WhiteLists;
import com.bratanex.dialer.ent.ContactRecord;
import com.bratanex.dialer.ent.EntAdapter;
import com.bratanex.dialer.ent.EntContactActivity;
import com.bratanex.dialer.ent.EntCustomerActivity;
import com.bratanex.dialer.ent.EntMember;
import com.bratanex.dialer.ent.GroupHelper;
import com.bratanex.dialer.ent.MeetingGroupActivity;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.ActionSheet;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.extra.TextDrawable;
import com.bratanex.extra.VoicePlayer;
import com.bratanex.extra.VomailUtils;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.pstn.PstnHelper;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.CircleTransformation;
import com.bratanex.util.Callback;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ConversationActivity extends android.support.v7.app.AppCompatActivity {
    private static final String LOG_TAG = "Example.ConverActivity";

    private TextView titleView;
    private TextView subView;
    private TextView spamView;
    private TextView tipsPopView;
    private ImageView avatarView;
    private ImageView addContactView;
    private int iconBackground;
    private View actionBar;
    private View editBar;
    private View boxBar;
    private TextView cancelView;
    private TextView selectAllView;
    private TextView deleteView;
    private TextView sendView;
    private EditText messageInput;
    private int iconHeight;
    private int iconWidth;
    private int screenHeight;
    private TextView tipView;
    private Context appContext;
    private String name;
    private String number;
    private long contactId;
    private String rawNumber;
    /**
     * Defaults to -1 when the intent has no "subId". The value 90 selects the fixed-line area code
     * and extension rules; above 90 it selects in-app messaging, where the address suffix is subId
     * - 90.
     */
    private int subId = -1;
    private String meetingName;
    private String meetingNumber;
    private String contactTip;
    private VCard contact;
    /**
     * Index into contact.phones of the phone whose info opens the chat profile, or -1 when there
     * is none; when it is -1 the profile button is hidden.
     */
    private int partyIndex = -1;
    private ContactRecord entMember;
    private EntMember entCustomer;
    /**
     * True while list rows are selectable for deletion; it is changed only through setEditMode so
     * the bars and the adapter stay in step.
     */
    private boolean editMode = false;
    private String totalFormat;
    private String selectedFormat;
    /**
     * False until the first -6 message, which attaches the adapter to the RecyclerView; later -6
     * messages only notify it.
     */
    private boolean historyLoaded = false;
    private VoicePlayer player = null;
    private View playerBar;
    private SeekBar progressBar;
    /**
     * Created in onCreate as a dim-screen lock that wakes the device; the sensor listener swaps it
     * once for a proximity screen-off lock. registerProximitySensor needs it to be non-null.
     */
    private PowerManager.WakeLock proximityLock = null;
    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;
    private SensorEventListener proximityListener = null;
    private PowerManager powerManager;
    /**
     * Set to false in onCreate and to true on the first near reading, so the wake lock is swapped
     * only once for each activity instance.
     */
    private boolean proximityNear;
    /**
     * Number of call-log rows removed by the last delete; CallLogObserver drops that many change
     * notifications so the delete does not trigger one reload for each row.
     */
    private int skippedDeletes = 0;

	private CallHistoryAdapter adapter;
    private RecyclerView callsList;
    private BroadcastReceiver actionReceiver;
    private ContentObserver callLogObserver;

    /**
     * Opens the profile screen for a Data row id, using a fixed item MIME type; when no activity
     * handles that type the exception is only printed, and nothing else happens.
     */
    private void openContactProfile(long contactId) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(contactId));
            intent.setDataAndType(uri, "vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile");
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Puts the drawable above the text at the icon size set in onCreate; an iconId of 0 uses the
     * blank drawable, so the text keeps the same offset.
     */
    private void setTextIcon(TextView textView, int iconId) {
        if (textView != null) {
            if (iconId == 0) {
                iconId = R.drawable.ic_blank;
            }
            Drawable icon = getResources().getDrawable(iconId);
            icon.setBounds(0, 0, iconWidth, iconHeight);
            textView.setCompoundDrawables(null, icon, null, null);
            // A negative padding of -10 pixels pulls the label up into the icon's bounds.
            textView.setCompoundDrawablePadding(0 - 10);
        }
    }

    /**
     * Tints a view while it is pressed and clears the tint on release or cancel.
     */
    private View.OnTouchListener touchHighlighter = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.color.colorPrimaryLight);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(0);
            }
            // Returning false leaves the event unconsumed, so the view's click listener still
            // fires.
            return false;
        }
    };

    /**
     * Posts the load to the same handler rather than running it now. loadHistory therefore runs on
     * the handler's thread after the current message, and -6 follows it to refresh the list.
     */
    private void reloadHistoryAsync(final String source) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Always loads for the current number field, so a reload after the header changes
                // uses the newest number.
                loadHistory(number, source);
                handler.sendEmptyMessage(-6);
            }
        });
    }

    /**
     * True from the start of loadHistory until its call-log query completes; message -6 does not
     * finish the activity while this is set.
     */
    private boolean loadingHistory = false;

    /**
     * Created with no looper argument while the activity is constructed, so its messages and the
     * Runnables from reloadHistoryAsync run on that thread in the order they were posted. The
     * adapter is constructed with this handler.
     */
    private Handler handler = new Handler() {
	    @Override
		public void handleMessage(Message message) {
            switch (message.what) {
                // Plays the voice file for row arg1. arg2 names the row already playing, or -1;
                // tapping the same row, or any row while arg2 is -1, only stops playback.
                case -1: {
                    int pos = message.arg1;
                    // The player is created once, on first use. Its start and stop callbacks
                    // switch the progress source, the proximity handling and the player bar
                    // together.
                    if (player == null) {
                        player = new VoicePlayer(new VoicePlayer.PlaybackCallback() {
                            @Override
                            public void onStart() {
                                adapter.setProgressSource(player);
                                registerProximitySensor();
                                setPlayerBarVisible(true);
                            }

                            @Override
                            public void onStop() {
                                adapter.stopPlaying();
                                unregisterProximitySensor();
                                setPlayerBarVisible(false);
                            }
                        });
                    }
                    if (player.isPlaying()) {
                        player.stop(getApplicationContext());
                        // Example: if row 3 is playing and row 3 is tapped (arg1 = arg2 = 3),
                        // playback stops and nothing new starts; if row 5 is tapped, row 3 stops
                        // and row 5 starts.
                        if (message.arg2 == -1 || message.arg2 == message.arg1) {
                            break;
                        }
                    }
                    // The file is named from the row's number plus ".amr", and VomailUtils
                    // resolves it under a folder chosen by the row's date.
                    String filePath = VomailUtils.resolvePath(adapter.getDateAt(pos), adapter.getNumberAt(pos) + ".amr");
                    player.play(ConversationActivity.this, AudioManager.STREAM_MUSIC, filePath);
                }
                    break;
                // Enters selection mode and then falls into -3, so the counters show the selection
                // right away.
                case -2:
                    setEditMode(true);
                    // falls through to refresh the counters
                case -3:
                    updateCountText();
                    break;
                // Sent after each load. The first one attaches the adapter; later ones refresh it
                // and scroll to the newest row at the bottom.
                case -6:
                    if (!historyLoaded) {
                        historyLoaded = true;
                        callsList.setAdapter(adapter);
                    } else {
                        // An empty list after a finished reload, for example after every row was
                        // deleted, closes the screen; this is skipped while a load is still
                        // running.
                        if (!loadingHistory && adapter.getItemCount() < 1) {
                            finish();
                            return;
                        }
    	                adapter.notifyDataSetChanged();
                    }
                    callsList.scrollToPosition(adapter.getItemCount() - 1);
                    updateCountText();
                    break;
                // The first load, sent at the end of onCreate.
                case -5:
                    reloadHistoryAsync("msg-5");
                    break;
                // Resends the message text of row arg1 after confirmation; on a successful send
                // the old record with the same date is removed from the database and the list.
                case -4:
                    final String message2 = adapter.getLabelAt(message.arg1);
                    final long date = adapter.getDateAt(message.arg1);
                    new AlertDialogBuilder(ConversationActivity.this).build().setTitle(R.string.str_confirm).setMessageResId(R.string.send_again_yn)
                            .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The address is the number, "@sip" and subId - 90; for
                                    // example subId 92 and number 1001 give "1001@sip2".
                                    if (DialHelper.getInstance().sendSms(number + "@sip" + (subId - 90), message2)) {
                                        DialerDatabase db = new DialerDatabase(getApplicationContext());
                                        db.open();
                                        if (db.deleteSms(date)) {
                                            adapter.removeRecord(date);
                                            adapter.notifyDataSetChanged();
                                        }
                                        db.close();
                                    }
                                }
                            }).setNegativeButton(R.string.str_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
            }
        }
    };

    /**
     * spamInfo is the raw lookup or cache text and extExt is added after the number in the
     * subtitle. A text starting with "[SPAMCALL:" may also carry a display name after "//", which
     * is used only when no name is known. A null or unrecognised text hides the mark.
     */
    private void showSpamInfo(String spamInfo, String extExt) {
        String mark = null;
        // The raw text, or null, is stored in DialerFragment's static field each time this runs.
        DialerFragment.pendingNumber = spamInfo;
        if (spamInfo != null && spamInfo.startsWith("[SPAMCALL:")) {
            int pos = spamInfo.indexOf("//");
            // The "//" must come after index 10, that is after the "[SPAMCALL:" prefix. The name
            // from the text is used only when the white list gives none.
            if (pos > 10 && (name == null || name.length() < 1)) {
                name = WhiteLists.lookupName(number);
                String mn = spamInfo.substring(pos + 2);
                // An empty name after "//" and the literal "null" are both treated as no name.
                if (mn != null && mn.length() < 1) {
                    mn = null;
                }
                if (name == null && mn != null && mn.length() > 0 && !mn.equals("null")) {
                    // Names sent as backslash-u escapes are turned back into characters before
                    // display.
                    if (mn.contains("\\u")) {
                        mn = StringUtil.decodeUnicode(mn);
                    }
                    name = mn;
                    if (name.length() > 0) {
                        // The title is changed only when the name came from the marker text; a
                        // white-list name is stored but not shown here.
                        titleView.setText(name);
                        if (extExt != null) {
                            subView.setText(number + " " + extExt);
                        } else {
                            subView.setText(number);
                        }
                    }
                }
            }
            // The formatted mark starts with one category character followed by the label; either
            // of the two fixed values below counts as no mark.
            mark = PhoneSpamLookup.formatSpamInfo(spamInfo, 0);
            if ("0暂无标记".equals(mark) || "0null".equals(mark)) {
                mark = null;
            }
        }
        if (mark != null) {
            // Example: a mark of "3Label" gives cMark '3' and the text "Label ", shown in red; an
            // empty mark keeps '?' and takes the light color.
            char cMark = '?';
            if (mark.length() > 0) {
                cMark = mark.charAt(0);
                mark = mark.substring(1) + " ";
            }

            spamView.setText(mark);
            spamView.setVisibility(View.VISIBLE);
            // Category characters in the first string show in red, those in the second in the
            // accent color, and any other in the light primary color.
            final String highMarks = "1239B";
            final String midMarks = "457";
            int markColor;
            if (highMarks.indexOf(cMark) >= 0) {
                markColor = getResources().getColor(R.color.colorPrimaryRed);
            } else if (midMarks.indexOf(cMark) >= 0) {
                markColor = getResources().getColor(R.color.colorAccent);
            } else {
                markColor = getResources().getColor(R.color.colorPrimaryLight);
            }
            spamView.setTextColor(markColor);
        } else {
            spamView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks for a recording first in the month subfolder and, only if that path does not exist,
     * directly in baseDir. A file of 6 bytes or less is deleted and counted as missing.
     */
    private boolean hasRecordFile(String baseDir, String subDir, String name) {
        String dataPath = baseDir + subDir + name;
        File recorded = new File(dataPath);
        if (recorded.exists()) {
            // A stub file in the subfolder is deleted, and the flat path is not checked after it.
            if (recorded.length() <= 6) {
                recorded.delete();
            } else {
                return true;
            }
        } else {
            dataPath = baseDir + name;
            recorded = new File(dataPath);
            if (recorded.exists()) {
                if (recorded.length() <= 6) {
                    recorded.delete();
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the adapter for number0 from the call log, marks rows that have recordings, then
     * adds in-app messages when subId is above 90. It is synchronized and clears the adapter
     * first, so concurrent calls cannot mix their rows.
     */
    private synchronized void loadHistory(String number0, String tag) {
        loadingHistory = true;
        adapter.clear();

        String baseDir = SetupOptions.getDirectory(3);
        String baseDir2 = SetupOptions.getDirectory(5);
        // When both recording folders are the same, the second is dropped so each file is checked
        // once.
        if (baseDir != null && baseDir.equals(baseDir2)) {
            baseDir2 = null;
        }

        // The query matches only on the last 8 digits and isSameNumber filters the rows after
        // that. For example "13800138000" becomes the pattern '%00138000'.
        String subNo = number0;
        if (number0.length() > 8) {
            subNo = number0.substring(number0.length() - 8);
        }
        // Single quotes are doubled so a quote in the number cannot end the SQL string literal.
        final String where = "number LIKE '%" + subNo.replace("'", "''") + "'";
        String where2 = where;
        // Excludes call-log rows that carry a message id when that column exists.
        if (SimHelper.hasMessageIdColumn) {
            where2 += " AND messageid is NULL";
        }

        String orderBy = "date DESC";
        // The LIMIT is added only for a maximum of 50 or more; smaller settings load the full
        // matching history.
        if (SetupOptions.maxRecents >= 50) {
            orderBy += " LIMIT " + SetupOptions.maxRecents;
        }
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(SimHelper.callLogUri(), SimHelper.callLogColumns(), where2, null, orderBy);
        if (cursor != null) {
            long total = 0;
            int subIdIndex = -1;
            long currentTime = 0;
            if (SimHelper.subIdKey != null) {
                // subIdKey names a per-SIM column when the platform has one; a missing column
                // leaves -1 and each row gets slot -1.
                subIdIndex = cursor.getColumnIndex(SimHelper.subIdKey);
            }

            currentTime = System.currentTimeMillis();
            while (cursor.moveToNext()) {
                String number1 = PstnHelper.stripExtPrefix(cursor.getString(2));
                // Drops rows where the suffix matched but the whole number does not, for example a
                // different area code with the same last digits.
                if (!PhoneNumberLocator.isSameNumber(number1, number0)) {
                    continue;
                }

                // normalize the call type; skip types that are not shown
                int type = cursor.getInt(0);
                // Types 4 and 9 are shown as type 5. With telephony available, types up to 6 are
                // kept; without it, 6 also becomes 5 and anything above 5 is skipped.
                if (type == 4 || type == 9) {
                    type = 5;
                }
                if (TeleConfig.isTeleAvailable()) {
                    if (type > 6) {
                        continue;
                    }
                } else {
                    if (type == 6) {
                        type = 5;
                    } else if (type > 5) {
                        continue;
                    }
                }

                int slotId = -1;
                // Index 0 is the type column in this projection, so only a positive index is read
                // as the slot.
                if (subIdIndex > 0) {
                    slotId = cursor.getInt(subIdIndex);
                }
                long date = cursor.getLong(1);
                long duration = cursor.getLong(3);

                // The first six characters of the formatted date, plus "/", name the month
                // subfolder that recordings are filed under.
                String date2 = TimeUtils.formatDate(date, false).substring(0, 6) + "/";
                String fileName = date + ".amr";

                // Search order: call recording in the first folder, then a voice file with the
                // "vo_" prefix there, then the same two in the second folder. hasVoice is true
                // only when a "vo_" file was found.
                boolean hasRecord = hasRecordFile(baseDir, date2, fileName);

                boolean hasVoice = false;
                if (!hasRecord) {
                    hasVoice = hasRecordFile(baseDir, date2, "vo_" + fileName);
                    hasRecord = hasVoice;
                }
                if (!hasRecord && baseDir2 != null) {
                    hasRecord = hasRecordFile(baseDir2, date2, fileName);
                    if (!hasRecord && !hasVoice) {
                        hasRecord = hasVoice = hasRecordFile(baseDir2, date2, "vo_" + fileName);
                    }
                }
                total++;
                int count = adapter.addRecord(slotId, type, date, number1, duration, cursor.getInt(4), hasRecord, hasVoice);
                // With a limit of at least 50, reading stops once the adapter holds that many
                // rows, matching the SQL LIMIT.
                if (count >= SetupOptions.maxRecents && SetupOptions.maxRecents >= 50) {
                    break;
                }
            }
            cursor.close();

            // Above 90, in-app messages for this number (address "number@sip...") are added, up to
            // the newest 200; errors are logged and the call rows still show.
            if (subId > 90) {
                try {
                    DialerDatabase db = new DialerDatabase(getApplicationContext());
                    db.open();
                    Cursor mc = db.querySms("address like '" + number0.replace("'", "''") + "@sip%'", "date DESC LIMIT 200");
                    if (mc != null) {

                        final int dateIdx = mc.getColumnIndex("date");
                        final int typeIdx = mc.getColumnIndex("type");
                        final int addrIdx = mc.getColumnIndex("address");
                        final int bodyIdx = mc.getColumnIndex("body");
                        final int statusIdx = mc.getColumnIndex("status");
                        final int readIdx = mc.getColumnIndex("read");
                        final int subIdx = mc.getColumnIndex("subid");

                        while (mc.moveToNext()) {
                            adapter.insertRecord(mc.getInt(subIdx), mc.getInt(typeIdx), mc.getLong(dateIdx), mc.getString(addrIdx),
                                    mc.getString(bodyIdx), mc.getInt(statusIdx), mc.getInt(readIdx));
                        }
                        mc.close();
                    }
                    db.close();
                } catch (Exception ex) {
                    LogUtil.logException(LOG_TAG, ex);
                }
            }
            // Cleared only on this non-null-cursor path, after both sources have been read.
            loadingHistory = false;
            LogUtil.logDebug(LOG_TAG, tag + ": loadHistory done. total=" + total + "/" + adapter.getItemCount() + ", "
                    + (System.currentTimeMillis() - currentTime) + "ms.");
        }
    }

    /**
     * The player bar and the action bar share the bottom area; showing the player resets its seek
     * bar to 0.
     */
    private void setPlayerBarVisible(boolean visible) {
        if (visible) {
            actionBar.setVisibility(View.GONE);
            playerBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        } else {
            actionBar.setVisibility(View.VISIBLE);
            playerBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a "DELDATA" action with the number of rows; the delete handler sends it with the count
     * before deleting and with 0 afterwards.
     */
    private void sendDeleteBroadcast(int total) {
        Bundle dataBundle = new Bundle();
        Intent intent = new Intent("bratanex.dialer.ACTION");
        dataBundle.putString("act", "DELDATA");
        dataBundle.putInt("num", total);
        intent.putExtras(dataBundle);
        SysUtil.sendDialerBroadcast(getApplicationContext(), intent);
    }

    private void setSpeakerMode(boolean enabled) {
        LogUtil.logDebug(LOG_TAG, "setSpeakerMode: " + enabled);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(enabled);
        // The communication mode lets the speaker or earpiece routing apply while a recording
        // plays.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private Toast toast = null;
    /**
     * Reuses one Toast so repeated errors replace the text instead of stacking.
     */
    private void showToast(int msgId) {
        if (toast == null) {
            toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
        } else {
            toast.setText(msgId);
        }
        // Offset from the top by a quarter of the screen height; for example 1920 px gives 480.
        toast.setGravity(Gravity.TOP, 0, screenHeight >> 2);
        toast.show();
    }

    /**
     * Does nothing when the mode is unchanged, but always refreshes the counters. Entering edit
     * mode hides the message compose bar.
     */
    private void setEditMode(boolean enabled) {
        if (editMode != enabled) {
            editMode = enabled;
            adapter.setSelectionMode(enabled);
            adapter.notifyDataSetChanged();
            editBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
            actionBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
            tipsPopView.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (enabled)
                boxBar.setVisibility(View.GONE);
        }
        updateCountText();
    }

    /**
     * Only without telephony does playback turn on the speaker and the proximity sensor, so
     * holding the phone to the ear switches to the earpiece and blanks the screen.
     */
    private void registerProximitySensor() {
        if (!TeleConfig.isTeleAvailable()) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Needs the lock created at the end of onCreate; playback cannot start before that.
            acquireWakeLock();
            proximityListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // A reading at or above the maximum range means nothing is near: the lock is
                    // released and the speaker is used.
                    final float fProximiny = event.values[0];
                    LogUtil.logDebug(LOG_TAG, "onSensorChanged: " + proximityLock.isHeld() + ", fProximiny=" + fProximiny + "/" + proximitySensor.getMaximumRange());
                    if (fProximiny >= proximitySensor.getMaximumRange()) {
                        if (proximityLock.isHeld()) {
                            try {
                                // With reference counting off, a single release frees the lock
                                // however many times it was acquired.
                                proximityLock.setReferenceCounted(false);
                                proximityLock.release();
                            } catch (Exception ex) {
                                LogUtil.logException(LOG_TAG, ex);
                            }
                        }
                        setSpeakerMode(true);
                    } else {
                        // On the first near reading the dim lock is replaced by a proximity
                        // screen-off lock; later near readings reuse that lock.
                        if (!proximityNear) {
                            proximityNear = true;
                            try {
                                proximityLock.release();
                                proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);
                            } catch (Exception ex) {
                                LogUtil.logException(LOG_TAG, ex);
                            }
                        }
                        if (!proximityLock.isHeld()) {
                            proximityLock.acquire();
                        }
                        // Near the ear, audio moves from the speaker to the earpiece.
                        setSpeakerMode(false);
                    }
                }
            };
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Playback starts on the speaker until a near reading arrives.
            setSpeakerMode(true);
        }
    }

    /**
     * Releases the wake lock and removes the current listener; each registerProximitySensor call
     * creates a new listener, so calls should pair one to one.
     */
    private void unregisterProximitySensor() {
        if (!TeleConfig.isTeleAvailable()) {
            try {
                releaseWakeLock();
                if (proximityListener != null && !TeleConfig.isTeleAvailable()) {
                    sensorManager.unregisterListener(proximityListener);
                }
            } catch (Exception ex) {
                LogUtil.logException(LOG_TAG, ex);
            }
        }
    }

    /**
     * Assumes proximityLock is non-null; the isHeld check stops a second acquire.
     */
    private void acquireWakeLock() {
        if (!proximityLock.isHeld()) {
            proximityLock.acquire();
        }
    }

    /**
     * Unlike acquireWakeLock this accepts a null lock; turning reference counting off makes one
     * release final.
     */
    private void releaseWakeLock() {
        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.setReferenceCounted(false);
            proximityLock.release();
        }
    }

    /**
     * In edit mode "%1" is the selected count and "%2" the total, for example 3 and 10; otherwise
     * only "%1" is filled with the total.
     */
    private void updateCountText() {
        int selCount;
        if (editMode) {
            selCount = adapter.getSelectedCount();
            tipsPopView.setText(selectedFormat.replace("%1", Integer.toString(selCount))
                    .replace("%2", Integer.toString(adapter.getItemCount())));
            // INVISIBLE rather than GONE keeps the edit bar's layout fixed while nothing is
            // selected.
            deleteView.setVisibility(selCount > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            tipView.setText(totalFormat.replace("%1", Integer.toString(adapter.getItemCount())));
        }
    }

    /**
     * Fills the title, subtitle, avatar and add-contact icon from name, number and subId, then
     * shows a spam mark from the cache or from an asynchronous lookup. It runs again when the
     * contact changes, or after select-all.
     */
    private void refreshContactHeader() {
        String areaCode;
        // Fixed-line (90) uses the configured area code; other values use the prefix of that SIM
        // slot, which may be null.
        if (subId == 90) {
            areaCode = PstnConfig.getAreaCode();
        } else {
            areaCode = SimHelper.prefixForSlot(subId);
        }

        boolean isSusp = PhoneSpamLookup.isSuspiciousNumber(number);
        String displayNumber = PhoneNumberLocator.formatForChina(number);
        // Falls back to general formatting when the national formatter returns null or makes no
        // change; an empty result shows "unknown number".
        if (displayNumber == null || displayNumber.equals(number)) {
            displayNumber = PhoneNumberLocator.formatNumber(getApplicationContext(), number, ' ');
        }
        if (displayNumber.length() < 1) {
            displayNumber = getResources().getString(R.string.str_unknown_number);
        }

        String extInfo = null;
        // For fixed-line, short numbers may be labelled as extensions. Without an active extension
        // setup, lengths outside 2 to 6 lose the label, and numbers of length 3 or 5 that fail
        // both digit-pattern checks lose it too. With an active setup, only white-listed numbers
        // keep it.
        if (subId == 90) {
            extInfo = getResources().getString(R.string.str_extn);
            if (!PstnConfig.isExtEnabled() || PstnConfig.getActiveExtNo() == null) {
                int len = number.length();
                if (len < 2 || len > 6) {
                    extInfo = null;
                } else {
                    // Example: "119" starts with '1' and has length 3, so it loses the label;
                    // "2001" starts with '2' and keeps it.
                    if (!(number.charAt(0) > '1' && number.charAt(0) <= '8')
                            && !(number.charAt(0) == '0' && (len < 6 || (number.charAt(1) > '1' && number.charAt(0) <= '8')))) {
                        if (len == 3 || len == 5) {
                            extInfo = null;
                        }
                    }
                }
            } else if (!PhoneSpamLookup.isWhiteListed(number)) {
                // An extension setup is active, so a number that is not white-listed is not
                // treated as an extension.
                extInfo = null;
            }
        }

        String fullNumber = number;
        // Numbers without an extension label show their location. A suspicious number is looked up
        // with the area code in front.
        if (extInfo == null) {
            if (isSusp && areaCode != null) {
                fullNumber = areaCode + number;
                extInfo = PhoneNumberLocator.getLocation(appContext, fullNumber, (HashMap) null);
            } else {
                extInfo = PhoneNumberLocator.getLocation(appContext, fullNumber, (HashMap) null);
            }
        }
        contactTip = extInfo;

        // contact with a name
        if (name != null && name.length() > 0) {
            titleView.setText(name);
            if (extInfo != null) {
                subView.setText(displayNumber + " " + extInfo);
            } else {
                subView.setText(displayNumber);
            }
            int iconWidthNormal = getResources().getDimensionPixelSize(R.dimen.iconWidthNormal);
            int iconHeightNormal = getResources().getDimensionPixelSize(R.dimen.iconHeightNormal);
            int iconRadiusNormal = getResources().getDimensionPixelSize(R.dimen.iconRadiusNormal);
            // The corner radius is one eighth of the normal icon radius.
            TextDrawable errorDrawable = TextDrawable.builder().build(name.substring(0, 1), iconBackground,
                    iconRadiusNormal / 8);
            Picasso.with(appContext).load(ContactLookup.resolveContactUri(getApplicationContext(), name, number))
                    .config(Bitmap.Config.RGB_565).placeholder(errorDrawable).resize(iconWidthNormal, iconHeightNormal)
                    .transform(new CircleTransformation()).into(avatarView);
        } else {
            // contact without name
            titleView.setText(displayNumber);
            // A number with no known location hides the subtitle instead of leaving it blank.
            if (extInfo != null && extInfo.length() > 0) {
                subView.setText(extInfo);
            } else {
                subView.setVisibility(View.GONE);
            }
            avatarView.setVisibility(View.GONE);
        }

        // Any known party (contact, directory member, customer or meeting group) shows the contact
        // icon, and tapping it opens that party; otherwise the icon offers to add a contact.
        if (contactId > 0 || entMember != null || entCustomer != null || meetingNumber != null) {
            addContactView.setImageResource(R.drawable.ic_contact);
        } else {
            addContactView.setImageResource(R.drawable.ic_add_c);
        }

        DialerDatabase cacheDb = new DialerDatabase(getApplicationContext());
		cacheDb.open();
        // A cached result for lookup type 2 is read from column 4 and shown at once without a
        // network lookup.
        Cursor cursor = cacheDb.queryCacheById(2, number);
        if (cursor != null) {
            String spamInfo = cursor.getString(4);
            cursor.close();
            if (spamInfo != null) {
                showSpamInfo(spamInfo, extInfo);
            }
        } else if (PstnConfig.isExtEnabled() && PstnConfig.getActiveExtNo() != null && number.length() == PstnConfig.getInnerLength()) {
            // Internal extension numbers, recognised by the configured length, skip the spam
            // lookup and hide the mark.
            showSpamInfo(null, contactTip);
        } else {
            String lookupNumber = number;
            if (isSusp) {
                // A suspicious number is looked up in national form with the area code, as in the
                // location lookup above.
                lookupNumber = PhoneNumberLocator.toNationalNumber(areaCode + number);
            }
            // Results arrive through the callback; a failure hides the mark.
            PhoneSpamLookup.lookupSpamInfo(getApplicationContext(), lookupNumber, subId, 3, new Callback() {
                @Override
                public void onMessage(String message) {
                    showSpamInfo(message, contactTip);
                }

                @Override
                public void onFailure(String msg) {
                    showSpamInfo(null, contactTip);
                }
            });
        }
        cacheDb.close();
    }

    /**
     * Prefers a phone of the contact that matches this number and has chat info, then any phone
     * with chat info; -1 when the contact is null or has none.
     */
    private int findPartyIndex() {
        if (contact != null) {
            for (int i = 0; i < contact.phones.size(); i++) {
                if (!PhoneNumberLocator.isSameNumber(number, contact.phones.get(i).number)) {
                    continue;
                }
                if (contact.phones.get(i).info != null) {
                    return i;
                }
            }
            for (int i = 0; i < contact.phones.size(); i++) {
                if (contact.phones.get(i).info != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 11, the add-to-existing-contact picker, is handled; a cancelled pick or an
        // empty result does nothing.
        if (requestCode != 11 || resultCode != RESULT_OK) {
            return;
        }

        Uri uri = data.getData();
        if (uri == null) {
            return;
        }

        // Opens the chosen contact for editing with this number passed as "phone".
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_EDIT);
        intent.setData(uri);
        intent.putExtra("phone", number);
        intent.setClass(ConversationActivity.this, ContactActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        appContext = getApplicationContext();
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // The launching intent must carry extras with at least "number"; a missing bundle or
        // number fails on the lines below.
        Bundle args = getIntent().getExtras();
        name = args.getString("name");
        rawNumber = args.getString("number");
        // Any extension prefix is removed from the number; rawNumber keeps the value as received.
        number = PstnHelper.stripExtPrefix(rawNumber);
        subId = args.getInt("subId", -1);
        iconBackground = args.getInt("iconBg", -1);

        contactId = ContactCache.getContactId(getApplicationContext(), number);
        if (contactId > 0) {
            contact = ContactLoader.loadContactById(getApplicationContext(), contactId);
        } else if(number.indexOf(';') > 0) {
			String groupName = GroupHelper.findGroupByMembers(this, number.split(";"), false);
		    if(groupName != null) {
				// An empty group name counts as no name.
				if(groupName.length() == 0) {
				    groupName = null;
				}
				else {
					int pos = groupName.indexOf("//");
					if(pos > 0) {
						meetingNumber = groupName.substring(pos + 2);
						groupName = groupName.substring(0, pos);
					}
				}
				meetingName = groupName;
			}
		}
        // Directory lookups run only when no address-book contact was found; a directory member
        // stops the customer search.
        if (contact != null) {
            ContactLoader.matchChatProfiles(getApplicationContext(), contact);
            partyIndex = findPartyIndex();
        } else {
			entMember =  EntAdapter.findEntryByNumberAndFilter(name, number);
			if (entMember == null) {
                // The customer search also gets a pattern that matches the number as a suffix.
                entCustomer = EntMember.findByNumber(getApplicationContext(), number, "%"+number);
            }
        }

        totalFormat = getResources().getString(R.string.str_total);
        selectedFormat = getResources().getString(R.string.str_selects);
        // These views must be found before refreshContactHeader, which writes to all of them.
        addContactView = (ImageView) findViewById(R.id.ivAddc);
        titleView = (TextView) findViewById(R.id.tvTitle);
        subView = (TextView) findViewById(R.id.tvSub);
        spamView = (TextView) findViewById(R.id.tvSpam);
        avatarView = (ImageView) findViewById(R.id.ivIcon);
        refreshContactHeader();

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // A long press copies "name,number", or the number alone, to the clipboard.
        findViewById(R.id.llHdrBar).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String contents;
                if (name != null && name.length() > 0) {
                    contents = name + "," + number;
                } else {
                    contents = number;
                }
                StringUtil.copyToClipboard(ConversationActivity.this, contents, getResources().getString(R.string.str_number));
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        actionBar = findViewById(R.id.rlActBar);
        editBar = findViewById(R.id.llEdtBar);
        boxBar = findViewById(R.id.rlBoxBar);

        sendView = (TextView) findViewById(R.id.tvSend);
        messageInput = (EditText) findViewById(R.id.etMessage);

        callsList = (RecyclerView) findViewById(R.id.recycle_calls);
        callsList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this.appContext);
        callsList.setLayoutManager(llm);
        callsList.setItemAnimator(new DefaultItemAnimator());

        TextView weixinButton = (TextView) findViewById(R.id.tvAct0);
        TextView callButton = (TextView) findViewById(R.id.tvAct1);
        TextView smsButton = (TextView) findViewById(R.id.tvAct2);
        TextView blockButton = (TextView) findViewById(R.id.tvAct3);

        // The profile button appears only when findPartyIndex found a phone with chat info.
        if (partyIndex < 0) {
            weixinButton.setVisibility(View.GONE);
        } else {
            weixinButton.setOnTouchListener(touchHighlighter);
            weixinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContactProfile(contact.phones.get(partyIndex).info.rowId);
                }
            });
        }

        callButton.setOnTouchListener(touchHighlighter);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any recording before dialling so the two do not play at the same time.
                if (player != null) {
                    player.stop(getApplicationContext());
                }
                DialHelper.getInstance().callNumber(ConversationActivity.this, number, name);
            }
        });

        smsButton.setOnTouchListener(touchHighlighter);
        // The message button is hidden when there is no SMS provider and no in-app messaging
        // (subId 90 or less).
        if (SimHelper.smsProvider == null && subId <= 90) {
            smsButton.setVisibility(View.GONE);
        } else {
            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In-app messaging opens the compose bar in place of the actions; other
                    // numbers go to the system SMS app.
                    if (subId > 90) {
                        boxBar.setVisibility(View.VISIBLE);
                        actionBar.setVisibility(View.GONE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                        intent.putExtra("sms_body", "");
                        startActivity(intent);
                    }
                }
            });
        }

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.hideKeyboard(ConversationActivity.this);
                String smsText = messageInput.getText().toString().trim();
                // Empty text acts as cancel and only closes the compose bar. Sent text clears and
                // closes it. A failed send keeps the text and shows an error.
                if (smsText.length() < 1 || DialHelper.getInstance().sendSms(number + "@sip" + (subId - 90), smsText)) {
                    messageInput.setText("");
                    boxBar.setVisibility(View.GONE);
                    actionBar.setVisibility(View.VISIBLE);
                } else {
                    showToast(R.string.err_send_failed);
                }
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button reads "send" only while there is text, matching the cancel behaviour
                // of empty text.
                sendView.setText(s.length() > 0 ? R.string.str_send : R.string.str_cancel);
            }
        });

        // Spam marking is offered only for numbers that are neither a contact nor a directory
        // member.
        if (contactId <= 0 && entMember == null) {
            blockButton.setOnTouchListener(touchHighlighter);
            blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpamMarkDialog markDialog = new SpamMarkDialog(ConversationActivity.this).build();
                    markDialog.setTitle(PhoneNumberLocator.formatForChina(number));
                    markDialog.setNumber(number);
                    markDialog.show();
                }
            });
        } else {
            blockButton.setVisibility(View.GONE);
        }

        addContactView.setOnTouchListener(touchHighlighter);
        // Checked in a fixed order: contact, directory member, customer, meeting group; only when
        // none applies is the new-or-existing contact sheet shown.
        addContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactId > 0) {
                    ContactLookup.openContactByName(getApplicationContext(), name, number);
                } else if (entMember != null) {
					Intent infoIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("member", entMember);
					bundle.putString("company", EntAdapter.getHeaderSummary());
					infoIntent.setClass(appContext, EntContactActivity.class);
					infoIntent.putExtras(bundle);
					startActivity(infoIntent);
                } else if (entCustomer != null) {
					Intent infoIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("customer", entCustomer);
					infoIntent.setClass(appContext, EntCustomerActivity.class);
					infoIntent.putExtras(bundle);
					startActivity(infoIntent);
                } else if (meetingNumber != null) {
					Intent infoIntent = new Intent();
					Bundle bundle = new Bundle();
                    bundle.putString("meeting_name", meetingName);
                    bundle.putString("meeting_number", meetingNumber);
					infoIntent.setClass(appContext, MeetingGroupActivity.class);
					infoIntent.putExtras(bundle);
					startActivity(infoIntent);
                } else {
                    new ActionSheet(ConversationActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem(getResources().getString(R.string.str_menu_new_contact),
                            ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                                // 新建联系人
                                @Override
                                public void onClick(int index) {
                                    Intent intent = new Intent(Intent.ACTION_INSERT);
                                    intent.setType("vnd.android.cursor.dir/contact");
                                    intent.putExtra("phone", number);
                                    intent.setClass(ConversationActivity.this, ContactActivity.class);
                                    startActivity(intent);
                                }
                            }).addSheetItem(getResources().getString(R.string.str_menu_addto_contact), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                        // 添加至现有联系人
                        @Override
                        public void onClick(int index) {
                            Intent intent = new Intent();
                            intent.setClass(ConversationActivity.this, SelectPhonesActivity.class);
                            intent.putExtra("mode", 2);
                            // The picker returns to onActivityResult with request code 11.
                            startActivityForResult(intent, 11);
                        }
                    }).show();
                }
            }
        });

        tipView = (TextView) findViewById(R.id.tvTip2);
        tipsPopView = (TextView) findViewById(R.id.tvTipsPop);
        tipsPopView.setVisibility(View.GONE);
        cancelView = (TextView) findViewById(R.id.tvEdt0);
        deleteView = (TextView) findViewById(R.id.tvEdt2);
        selectAllView = (TextView) findViewById(R.id.tvEdt3);
        cancelView.setOnTouchListener(touchHighlighter);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(false);
            }
        });

        deleteView.setOnTouchListener(touchHighlighter);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog fills "#" with the number of selected rows.
                if (adapter.getSelectedCount() < 1) {
                    return;
                }
                final long[] selectedDates = adapter.getSelectedDates();
                String dlgContent = getResources().getString(R.string.str_calllog_delete).replace("#", Integer.toString(selectedDates.length));
                new AlertDialogBuilder(ConversationActivity.this).build().setTitle(R.string.str_confirm).setMessage(dlgContent)
                        .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each selected date is first tried as a call-log row and, if none
                                // is removed, as an in-app message in DialerDatabase. skips counts
                                // both kinds and logDeletes counts call-log rows only.
                                sendDeleteBroadcast(selectedDates.length);
                                DialerDatabase db = new DialerDatabase(getApplicationContext());
                                db.open();
                                int skips = 0;
                                int logDeletes = 0;
                                for (int i = 0; i < selectedDates.length; i++) {
                                    int deL = getContentResolver().delete(CallLog.Calls.CONTENT_URI, "date=" + selectedDates[i], null);
                                    if (deL > 0) {
                                        skips += deL;
                                        logDeletes += deL;
                                        // Recording files are removed only when the setup is
                                        // ready. Search order: first folder by month, first folder
                                        // flat, second folder by month, second folder flat.
                                        if (SetupOptions.ready) {
                                            String date2 = TimeUtils.formatDate(selectedDates[i], false).substring(0, 6) + "/";
                                            String dateFile = selectedDates[i] + ".amr";
                                            String pathName = SetupOptions.getDirectory(3);
                                            String dataPath = pathName + date2 + dateFile;
                                            File recorded = new File(dataPath);
                                            if (recorded.exists()) {
                                                recorded.delete();
                                            } else {
                                                dataPath = pathName + dateFile;
                                                recorded = new File(dataPath);
                                                if (recorded.exists()) {
                                                    recorded.delete();
                                                } else {
                                                    String pathName2 = SetupOptions.getDirectory(5);
                                                    dataPath = pathName2 + date2 + dateFile;
                                                    recorded = new File(dataPath);
                                                    if (recorded.exists()) {
                                                        recorded.delete();
                                                    } else {
                                                        dataPath = pathName2 + dateFile;
                                                        recorded = new File(dataPath);
                                                        // The last path is deleted without an existence
                                                        // check; File.delete on a missing file just returns
                                                        // false.
                                                        recorded.delete();
                                                    }
                                                }
                                            }
                                        }
                                        adapter.removeRecord(selectedDates[i]);
                                    } else {
                                        if (db.deleteSms(selectedDates[i])) {
                                            skips++;
                                            adapter.removeRecord(selectedDates[i]);
                                        }
                                    }
                                }

                                db.close();

                                sendDeleteBroadcast(0);
                                // Stores the call-log deletions so CallLogObserver ignores that
                                // many change callbacks; for example 3 deleted rows swallow the
                                // next 3 notifications.
                                skippedDeletes = logDeletes;
                                if (skips > 0) {
                                    // One explicit reload after deleting; if the list is now
                                    // empty, message -6 closes the screen.
                                    reloadHistoryAsync("Deleted");
                                }
                                LogUtil.logError(LOG_TAG, skips + " call items deleted.");
                            }
                        }).setNegativeButton(R.string.str_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
            }
        });

        selectAllView.setOnTouchListener(touchHighlighter);
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = adapter.getSelectedCount();
                // Toggles: with 10 rows and fewer than 10 selected, all are selected; with all 10
                // selected, all are cleared.
                adapter.selectAll(count < adapter.getItemCount());
                refreshContactHeader();
                updateCountText();
            }
        });

        // Created after the click listeners but before message -5 is sent, so the first load has
        // an adapter.
        adapter = new CallHistoryAdapter(getApplicationContext(), handler);

        playerBar = findViewById(R.id.rlPlayerBar);
        progressBar = (SeekBar) findViewById(R.id.seekBar);
        adapter.setProgressViews(progressBar, (TextView) findViewById(R.id.tvPlayDura));
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int barPos = seekBar.getProgress();
                    int duration = player.getDuration();
                    int max = seekBar.getMax();
                    if (duration > 0) {
                        // Maps the bar position to the recording's time scale; for example
                        // progress 50 of 100 on a 30000 duration seeks to 15000.
                        player.seek(barPos * duration / max);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Handles three broadcast actions: spam results for this number, contact changes that
        // touch this number, and telephony events (a new message reloads the history; ringing or
        // dialling stops playback).
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("bratanex.dialer.ACTION".equals(action)) {
                    Bundle extras = intent.getExtras();
                    if (extras == null)
                        return;
                    String actionCode = extras.getString("act");
                    if ("SPAM".equals(actionCode)) {
                        String spamNumber = extras.getString("tel");
                        String spamInfo = extras.getString("msg");
                        // Results for other numbers are ignored.
                        if (spamNumber == null || !spamNumber.equals(number)) {
                            return;
                        }
                        showSpamInfo(spamInfo, contactTip);
                    }
                } else if ("bratanex.contacts.CONTACT_UPDATE".equals(action)) {
                    Bundle extras = intent.getExtras();
                    if (extras == null)
                        return;
                    String actionCode = extras.getString("action");
                    if ("contactNotify".equals(actionCode)) {
                        char sortMarker = intent.getCharExtra("opr", (char) 0);

                        ArrayList<String> phoneNumbers;
                        VCard contact = null;
                        // A lowercase opr code comes with a contact id and a "phones" list; any
                        // other code uses the contact last saved by ContactActivity and its
                        // phones.
                        if (sortMarker >= 'a' && sortMarker <= 'z') {
                            long updateId = intent.getLongExtra("contact_id", -1);
                            contact = ContactLoader.loadContactById(appContext, updateId);
                            if (contact != null) {
                                contact.sortMarker = sortMarker;
                            }
                            phoneNumbers = extras.getStringArrayList("phones");
                        } else {
                            // 'D' lies outside a–z, so a deletion is matched against the phones of
                            // ContactActivity.savedContact.
                            contact = ContactActivity.savedContact;
                            phoneNumbers = null;
                            if (contact != null && contact.phones != null) {
                                int size = contact.phones.size();
                                phoneNumbers = new ArrayList<String>();
                                for (int i = 0; i < size; i++) {
                                    phoneNumbers.add(contact.phones.get(i).number);
                                }
                            }
                        }
                        if (phoneNumbers != null) {
                            for (int i = 0; i < phoneNumbers.size(); i++) {
                                if (PhoneNumberLocator.isSameNumber(number, phoneNumbers.get(i))) {
                                    // Only the first matching phone counts. 'D' clears the name
                                    // and contact id; otherwise the contact's revision and dataId
                                    // become the new name and id.
                                    if (sortMarker == 'D') {
                                        name = null;
                                        contactId = -1;
                                    } else if (contact != null) {
                                        name = contact.revision;
                                        contactId = contact.dataId;
                                    }
                                    refreshContactHeader();
                                    return;
                                }
                            }
                        }
                        return;
                    }
                } else if ("bratanex.tele.TELE_NOTIFY".equals(intent.getAction())) {
                    Bundle b2 = intent.getExtras();
                    if (b2 != null) {
                        String act2 = b2.getString("act");
                        if ("SMS".equals(act2)) {
                            String peer = b2.getString("peer");
                            int atPos = peer == null ? -1 : peer.indexOf('@');
                            // A peer whose '@' is before index 5, or that is null (-1), is
                            // ignored; otherwise the text between index 5 and '@' is compared with
                            // this number.
                            if (atPos < 5 || !PhoneNumberLocator.isSameNumber(peer.substring(5, atPos), number)) {
                                return;
                            }
                            reloadHistoryAsync("Sms");
                        } else if ("RING".equals(act2) || "ATD".equals(act2)) {
                            // Incoming or outgoing calls stop recording playback.
                            if (player != null) {
                                player.stop(getApplicationContext());
                            }
                        }
                    }
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction("bratanex.dialer.ACTION");
        filter.addAction("bratanex.contacts.CONTACT_UPDATE");
        filter.addAction("bratanex.tele.TELE_NOTIFY");
        registerReceiver(actionReceiver, filter);

        // Square icons at the dial-key size; only tablets use them, with the smaller text size.
        iconWidth = iconHeight = SetupOptions.getDialKeySize();
        if (SetupOptions.isTablet()) {
            float fontSize = getResources().getDimensionPixelOffset(R.dimen.text_size_mini);
            cancelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            deleteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            setTextIcon(cancelView, R.drawable.ic_done);
            setTextIcon(deleteView, R.drawable.ic_remove);
            setTextIcon(selectAllView, R.drawable.ic_check);

            weixinButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            callButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            smsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            blockButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            setTextIcon(weixinButton, R.drawable.weixin);
            setTextIcon(callButton, R.drawable.ic_call_gr);
            setTextIcon(smsButton, R.drawable.ic_msgr);
            setTextIcon(blockButton, R.drawable.ic_block);
        }

        // Starts the first load through the handler, after the adapter and views are ready.
        handler.sendEmptyMessage(-5);

        callLogObserver = new CallLogObserver(new Handler());
        // Watches the whole call-log tree so changes made elsewhere reload this list.
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);

        proximityNear = false;
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Must exist before any playback, since registerProximitySensor acquires it.
        proximityLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, LOG_TAG);
    }

    @Override
    public void onDestroy() {
        // Playback is stopped and the sensor released only if a player was ever created.
        // Exceptions are logged so super.onDestroy still runs.
        try {
            if (player != null) {
                player.stop(getApplicationContext());
                unregisterProximitySensor();
            }
            adapter.quit();
            if (callLogObserver != null) {
                getContentResolver().unregisterContentObserver(callLogObserver);
            }
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (Exception ex) {
            LogUtil.logException(LOG_TAG, ex);
        }
        super.onDestroy();
    }

    private class CallLogObserver extends ContentObserver {
        /**
         * Built with a Handler on the creating thread, so onChange runs there.
         */
        CallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each callback uses up one skip left by the delete action; after that, changes reload
            // the history.
            if (skippedDeletes > 0) {
                LogUtil.logDebug(LOG_TAG, "Deleting .. ignored. skips=" + skippedDeletes);
                skippedDeletes--;
                return;
            }
            LogUtil.logInfo(LOG_TAG, "Obsvr: loadCallHistory " + number);
            reloadHistoryAsync("Obsvr");
        }
    }

}
