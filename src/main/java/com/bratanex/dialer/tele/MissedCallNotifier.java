/*
 * Counts unread missed calls in the system call log and unread voicemails, and builds a short
 * summary of up to three distinct callers. It broadcasts both counts and posts or cancels a single
 * status-bar notification. The public static counters hold the figures from the last
 * refreshNotification call, and they are reset at its start.
 */
package com.bratanex.dialer.tele;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.contacts.WhiteLists;
import com.bratanex.dialer.ent.EntAdapter;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.RecordManagerActivity;
import com.bratanex.extra.VomailUtils;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is responsible for notifying the user about outstanding missed
 * calls and unread voicemails.
 */
public class MissedCallNotifier {
    /**
     * Fetched lazily on the first showNotification call and kept for later calls.
     */
    private static NotificationManager notificationManager = null;
    public static int voicemailCount = 0;
    public static int missedCount = 0;

    static public int refreshNotification(Context ctx) {
        int totalCount;
        String msgText = null;
        voicemailCount = VomailUtils.countVomails();
        missedCount = 0;

        try {
            Map<String, Integer> numList = new LinkedHashMap<String, Integer>();
            // In the call log, type 3 is a missed call and new=1 is unread. When the log has a
            // messageid column, only rows where it is NULL are counted.
            String selection = SimHelper.hasMessageIdColumn
                    ? "type=3 AND new=1" + " AND messageid is NULL"
                    : "type=3 AND new=1";
            Cursor cur = ctx.getContentResolver().query(SimHelper.callLogUri(),
                    SimHelper.callLogColumns(), selection, null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);
            int subIdIdx = -1;
            if (SimHelper.subIdKey != null)
                subIdIdx = cur.getColumnIndex(SimHelper.subIdKey);
            if (cur != null) {
                // missedCount is the full row count, but the loop below stops after 10 rows with a
                // number. The per-number counts in the summary can therefore add up to less than
                // missedCount.
                missedCount = cur.getCount();
                if (missedCount > 0) {
                    int fetchCount = 0;
                    while (cur.moveToNext()) {
                        // Column 2 of the projection is the phone number. Rows without a number
                        // are skipped and do not count toward the 10-row limit.
                        String num = cur.getString(2);
                        int subId = -1;
                        if (num != null) {
                            if (subIdIdx > 0)
                                subId = cur.getInt(subIdIdx);
                            // The LinkedHashMap keeps numbers in first-seen order, which follows
                            // the call log's default sort order, while counting repeats per
                            // number.
                            if (numList.containsKey(num)) {
                                int cnt = numList.get(num);
                                numList.put(num, cnt + 1);
                            } else {
                                numList.put(num, 1);
                            }
                            ++fetchCount;
                            if (fetchCount >= 10)
                                break;
                        }
                    }
                }
                cur.close();
            }
            Object[] keys = numList.keySet().toArray();
            for (int i = 0; i < keys.length; ++i) {
                String num = (String) keys[i];
                // Name lookup falls back in turn from the contact source to the enterprise
                // directory to the white list. A caller shows as "name number", or just the number
                // when no name is found.
                String name = PhoneSpamLookup.findContactName(ctx, num);
                if (name == null)
                    name = EntAdapter.findNameByNumber(num);
                if (name == null)
                    name = WhiteLists.lookupName(num);
                String nn = (name == null ? num : name + " " + num);
                int count = numList.get(num);
                if (count > 1)
                    nn += "(" + count + ")";
                // The first three callers are joined with ", " and a fourth adds ", ..." once;
                // later callers are left out. For example: "Ann 555(2), 777, 888, ...".
                if (i == 0)
                    msgText = nn;
                else if (i < 3)
                    msgText += ", " + nn;
                else if (i == 3)
                    msgText += ", ...";
                LogUtil.logError("AcmeTel.Notify", "missed=" + missedCount + ", msg=" + msgText);
            }
        } catch (Exception e) {
            // Any failure is only logged. The counts and the summary keep whatever was set before
            // the failure, and the broadcast and notification still go out.
            LogUtil.logException("AcmeTel.Notify", e);
        }

        totalCount = missedCount + voicemailCount;
        // The broadcast is sent on every refresh, even when both counts are zero.
        Intent intent = new Intent("bratanex.tele.TELE_NOTIFY");
        intent.putExtra("act", "NEWNOTIFY");
        intent.putExtra("msg", "notify");
        intent.putExtra("missed", missedCount);
        intent.putExtra("vomail", voicemailCount);
        SysUtil.sendDialerBroadcast(ctx, intent);

        showNotification(ctx, missedCount, voicemailCount, msgText);
        return totalCount;
    }

    // update notification
    private static void showNotification(Context ctx, int missed, int vomails, String msgText) {
        // Uses a single notification id, so each refresh replaces the previous notification, and
        // zero missed calls plus zero voicemails removes it.
        if (notificationManager == null)
            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = null;
        if (missed != 0)
            title = ctx.getResources().getString(R.string.str_missed_calls).replace("#", Integer.toString(missed));
        int notifyId = 1;
        if (missed <= 0 && vomails <= 0) {
            notificationManager.cancel(notifyId);
        } else {
            Intent intent = null;
            int icon = 0;
            if (vomails > 0) {
                String vomailsText = ctx.getResources().getString(R.string.new_voicemail_notify).replace("%1",
                        Integer.toString(vomails));
                // With voicemails only, the notification opens the voicemail tab of the record
                // manager and uses the voicemail text as both title and body. With both kinds, the
                // voicemail text is added to the title, the missed-call icon is used and a tap
                // opens the dialer.
                if (title == null) {
                    // clicking on the notification opens the voicemail page
                    intent = new Intent(ctx, RecordManagerActivity.class);
                    intent.putExtra("page", 1);
                    intent.putExtra("tabpage", "voicemail");
                    msgText = vomailsText;
                    title = vomailsText;
                    icon = R.drawable.ic_vomail_r;
                } else {
                    title += ", " + vomailsText;
                    icon = R.drawable.call_missed;
                }
            } else {
                icon = R.drawable.call_missed;
            }

            if (intent == null)
                intent = new Intent(ctx, DialtactsActivity.class);
            // FLAG_UPDATE_CURRENT makes the existing PendingIntent take the extras of this
            // refresh.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(msgText);

            notificationManager.notify(notifyId, builder.build());
        }
    }
}
