/*
 * Runs as a dialog-style activity that does one job, chosen by the act extra: showing an incoming
 * call, deleting call-log rows for a number, deleting a list of contacts, or importing members
 * from a CSV file into DialerDatabase. onCreate sets the mode and the views, then posts a message
 * to the handler, which starts the matching worker thread. Workers post progress back to the
 * handler and end by posting -4, which closes the activity. The breaking view sets a cancelled
 * flag that workers poll between steps. For an incoming call, a delayed message records a missed
 * call unless the dialog closes first, and a receiver closes or updates it on dialer broadcasts.
 */
package com.bratanex.extra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.util.NetUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.LogUtil;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactActivity;
import com.bratanex.dialer.contacts.ContactLoader;
import com.bratanex.dialer.contacts.ContactOperations;
import com.bratanex.dialer.ent.EntMember;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.tele.pstn.PstnHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessDialog extends Activity {
    /**
     * Set true when an incoming-call dialog is created and false in onDestroy. It is static, so it
     * is read without an activity reference.
     */
    public static boolean callActive = false;

    private TextView breakingView;
    private TextView statusView;
    private ProgressBar progressBar;

    private BroadcastReceiver callReceiver = null;
    private BroadcastReceiver dialerReceiver = null;
    private PowerManager.WakeLock wakeLock = null;

    private int accentColor;
    /**
     * 0 is an incoming call, 1 deletes call logs, 2 deletes contacts and 3 imports the CSV. It is
     * set from the act extra in onCreate and stays -1 until then.
     */
    private int mode = -1;
    private String number;
    private long startTime;
    /**
     * Written on the UI thread by the breaking view and polled by the workers. volatile makes the
     * write visible to them, and each worker returns at its next check.
     */
    private volatile boolean cancelled = false;
    private Thread worker;
    /**
     * Set by the import worker on success, and shown as a toast when -4 arrives in mode 3.
     */
    private String resultMessage = null;

    private long contactIds[];
    private String csvPath;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so views are touched only here. -97 to -99 set the primary
            // progress and -96 the secondary. 0 records a missed call and closes, -1 to -3 start
            // the workers, and -4 ends the job.
            switch (msg.what) {
                case -97:
                case -98:
                case -99:
                    String status = (String) msg.obj;
                    statusView.setText(status);
                    int prog1 = msg.arg1;
                    int prog2 = msg.arg2;
                    // Progress is a percentage using integer division: arg1 3 and arg2 8 give 37.
                    // An arg2 of 0 skips the update, which avoids dividing by zero.
                    if (prog2 > 0)
                        progressBar.setProgress(prog1 * 100 / prog2);
                    break;
                case -96:
                    String status2 = (String) msg.obj;
                    statusView.setText(status2);
                    int sprog1 = msg.arg1;
                    int sprog2 = msg.arg2;
                    if (sprog2 > 0)
                        progressBar.setSecondaryProgress(sprog1 * 100 / sprog2);
                    break;
                case 0:
                    saveMissedCall(number);
                    finish();
                    break;
                case -1:
                    deleteCallLogs();
                    break;
                case -2:
                    deleteContacts();
                    break;
                case -3:
                    importCustomerDb();
                    break;
                case -4:
                    // Only the import worker sets resultMessage, so the other modes just close.
                    if ((mode == 3) && (resultMessage != null)) {
                        Toast.makeText(ProcessDialog.this, resultMessage, Toast.LENGTH_LONG).show();
                    }
                    finish();
                    break;
                default:
            }
        }
    };

    /**
     * Starts a thread that collects the matching call-log rows, deletes them one at a time and
     * posts progress after each deletion.
     */
    private void deleteCallLogs() {
        // 创建线程，开始删除联系人通话记录
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver cr = getContentResolver();
                Uri uri = SimHelper.callLogUri();
                String cs[] = SimHelper.callLogColumns();
                String condition = null;
                // When the call log has a messageid column, rows with a value in it are left out
                // of the query.
                if (SimHelper.hasMessageIdColumn) {
                    condition = "messageid is NULL";
                }
                Cursor cursor = cr.query(uri, cs, condition, null, CallLog.Calls.DATE);
                if (cursor == null) return;
                long id;
                List<Long> callIds = new ArrayList<>();
                String sv;
                while (cursor.moveToNext()) {
                    // Column 2 passes through PstnHelper.stripExtPrefix before isSameNumber
                    // compares it with the target number.
                    sv = cursor.getString(2);
                    sv = PstnHelper.stripExtPrefix(sv);
                    if (PhoneNumberLocator.isSameNumber(sv, number)) {
                        // The value from column 1 is both the delete key, matched against the date
                        // column, and the name of the recording file.
                        id = cursor.getLong(1);
                        callIds.add(id);
                    }
                }
                cursor.close();
                if (cancelled) return;

                String format = getResources().getString(R.string.str_deleting);
                int total = callIds.size();
                int done = 0;
                // The total is broadcast before deleting starts, and 0 is broadcast once the loop
                // ends.
                broadcastDeletedCount(total);
                for (int i = 0; i < total; i++) {
                    if (cancelled) return;

                    id = callIds.get(i);
                    // Only rows that were actually removed count toward done and trigger a
                    // progress message.
                    int count1 = cr.delete(CallLog.Calls.CONTENT_URI, "date=" + id, null);
                    if (count1 > 0) {
                        done++;
                        if (SetupOptions.ready) {     // 删除录音文件
                            // A recording with that name is looked for first in directory 3, then
                            // in directory 5 if absent there, and the first one found is deleted.
                            String path = SetupOptions.getDirectory(3) + id + ".amr";
                            File file = new File(path);
                            if (file.exists()) file.delete();
                            else {
                                path = SetupOptions.getDirectory(5) + id + ".amr";
                                file = new File(path);
                                if (file.exists()) file.delete();
                            }
                        }

                        Message msg = new Message();
                        msg.what = -99;
                        msg.arg1 = done;
                        msg.arg2 = total;
                        // The #1 and #2 placeholders of the string resource get done and total,
                        // for example 3 and 10.
                        msg.obj = format.replace("#1", Integer.toString(done));
                        msg.obj = ((String) msg.obj).replace("#2", Integer.toString(total));
                        handler.sendMessage(msg);
                    }
                }
                broadcastDeletedCount(0);
                handler.sendEmptyMessage(-4);
            }
        });
        worker.start();
    }

    /**
     * Sends the count under num, with act DELDATA, on the bratanex.dialer.ACTION intent.
     */
    private void broadcastDeletedCount(int count) {     // 广播删除联系人记录数量
        Bundle bundle = new Bundle();
        Intent intent = new Intent("bratanex.dialer.ACTION");
        bundle.putString("act", "DELDATA");
        bundle.putInt("num", count);
        intent.putExtras(bundle);
        SysUtil.sendDialerBroadcast(this.getApplicationContext(), intent);
    }

    // 有漏接电话,在通话记录中保存该电话
    private void saveMissedCall(String number) {
        // Nothing is written when the number fails PhoneNumberLocator.isPhoneNumber.
        if (!PhoneNumberLocator.isPhoneNumber(number, false))
            return;
        String eNumber = PstnHelper.stripInnerPrefix(number);
        LogUtil.logInfo("Zi.CallDlg", "saveMissedCall: number=" + eNumber);
        // The row is a missed, unread call of zero duration, stamped with the current time, with
        // the inner prefix removed from the number.
        ContentValues values = new ContentValues();     // 保存到通话记录(未接来电)
        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        values.put(CallLog.Calls.NUMBER, eNumber);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.NEW, 1);   // 未查阅
        // The extra column is written only when SimHelper supplies a key for it.
        if (SimHelper.subIdKey != null)
            values.put(SimHelper.subIdKey, 90);
        getContentResolver().insert(SimHelper.callLogUri(), values);
    }


    /**
     * 后台执行删除联系人
     */
    private void deleteContacts() {
        // Deletes each contact in contactIds in order and posts progress after each successful
        // deletion.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String format = getResources().getString(R.string.str_deleting);
                int numRemoved = 0;
                int total = contactIds.length;
                for (int i = 0; i < contactIds.length; i++) {
                    if (cancelled)
                        return;
                    // 取得联系人信息
                    ContactActivity.savedContact = ContactLoader.loadContactById(getApplicationContext(), contactIds[i]);
                    // A contact that fails to load is logged and skipped without counting toward
                    // numRemoved, so progress can end below 100.
                    if (ContactActivity.savedContact == null) {
                        LogUtil.logError("Zi.CallDlg", "doDeleteVcf: id=" + contactIds[i] + " return null!");
                        continue;
                    }

                    // The loaded contact stays in the static ContactActivity.savedContact, marked
                    // 'D'.
                    ContactActivity.savedContact.sortMarker = 'D';
                    // contactIds are contact ids; deleteRawContact takes the raw contact id that
                    // loadContactById put in savedContact.contactId.
                    if (ContactOperations.deleteRawContact(ProcessDialog.this.getApplicationContext(), ContactActivity.savedContact.contactId)) {
                        numRemoved++;

                        Message msg = new Message();
                        msg.what = -99;
                        msg.arg1 = numRemoved;
                        msg.arg2 = total;
                        msg.obj = format.replace("#1", Integer.toString(numRemoved));
                        msg.obj = ((String) msg.obj).replace("#2", Integer.toString(total));
                        handler.sendMessage(msg);

                        // Each deletion is broadcast on bratanex.contacts.CONTACT_UPDATE with opr
                        // 'D' and the id from contactIds.
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent("bratanex.contacts.CONTACT_UPDATE");   // 广播
                        bundle.putString("action", "contactNotify");
                        bundle.putChar("opr", 'D');
                        bundle.putLong("contact_id", contactIds[i]);
                        intent.putExtras(bundle);
                        SysUtil.sendDialerBroadcast(getApplicationContext(), intent);
                    }
                }
                // A cancelled run returns before this line, so -4 is posted only after the loop
                // completes.
                handler.sendEmptyMessage(-4);
            }
        });
        worker.start();
    }

    /**
     * Reads the CSV at csvPath in the charset that StringUtil.detectCharset reports. Each line
     * becomes an EntMember saved to DialerDatabase, and a summary for the final toast is built at
     * the end.
     */
    private void importCustomerDb() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                int totalNum = 0;
                int numSaved = 0;
                String format = getResources().getString(R.string.str_saveing);
                String charset = StringUtil.detectCharset(csvPath);
                DialerDatabase db = new DialerDatabase(getApplicationContext());
                db.open();
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(csvPath), charset));
                    String line;
                    EntMember member;
                    long rowId;
                    if (cancelled) return;
                    // Reading stops at end of file, at a line starting with {END}, or after
                    // 1,000,000 lines.
                    for (int i = 0; i < 1000000; i++) {
                        line = br.readLine();
                        if (line == null || line.startsWith("{END}")) {
                            break;
                        }
                        LogUtil.logDebug("Zi.CallDlg", "read: " + line);
                        // 将读取到的csv行转换为成员并保存到本地数据库
                        member = EntMember.fromCsv(line);
                        // Lines that EntMember.fromCsv rejects are not counted. A member whose
                        // saveTo returns 0 or less counts in totalNum but not in numSaved.
                        if (member != null) {
                            totalNum++;
                            rowId = member.saveTo(db);
                            if (rowId > 0) {
                                numSaved++;
                                LogUtil.logDebug("Zi.CallDlg", "OK saveToDB "  + rowId + ", done=" + numSaved);
                            }
                        }

                        if (cancelled) return;

                        // A progress message goes out for every line read, including rejected
                        // ones. While totalNum is 0, the handler leaves the bar unchanged.
                        Message msg = new Message();
                        msg.what = -99;
                        msg.arg1 = numSaved;
                        msg.arg2 = totalNum;
                        msg.obj = format.replace("#1", Integer.toString(numSaved));
                        msg.obj = ((String) msg.obj).replace("#2", Integer.toString(totalNum));
                        handler.sendMessage(msg);
                    }
                    br.close();
                    br = null;
                    // #1 gets totalNum and #2 gets numSaved, for example 5 read and 4 saved. The
                    // summary is set only when reading ends without an IOException, so a failed
                    // read shows no toast.
                    resultMessage = getResources().getString(R.string.str_import_customer_db_statistics);
                    resultMessage = resultMessage.replace("#1", Integer.toString(totalNum));
                    resultMessage = resultMessage.replace("#2", Integer.toString(numSaved));
                } catch (IOException e) {
                    LogUtil.logException("Zi.CallDlg", e);
                } finally {
                    // Closes the database and, when an exception left it open, the reader; errors
                    // from closing the reader are ignored.
                    db.close();
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception ex) {
                        }
                    }
                } // end try
                db.close();
                handler.sendEmptyMessage(-4);
            } // end run
        });
        worker.start();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The act extra picks the mode. A missing or unknown value finishes at once, before any
        // layout is set.
        String act = intent.getStringExtra("act");
        if ("incoming".equals(act)) {   // 有来电,可以显示对话框
            callActive = true;
            startTime = System.currentTimeMillis();
            mode = 0;
            number = getIntent().getStringExtra("number");
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Wakes the screen and keeps it dimly lit while the incoming-call dialog shows; the
            // lock is released in onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Zi.CallDlg");
            if (!wakeLock.isHeld()) wakeLock.acquire(); // 保持屏幕常亮
            String networkType = NetUtil.getActiveExtraInfo(this);
            LogUtil.logInfo("Zi.CallDlg", "act=" + act + ", number=" + number + ", extra=" + networkType + ", active=" + callActive);
        } else if ("impcus".equals(act)) {
            mode = 3;
            csvPath = getIntent().getStringExtra("filecsv");
        } else if ("delcalls".equals(act)) {    // 开始删除通话记录
            mode = 1;
            number = getIntent().getStringExtra("number");
        } else if ("delcontacts".equals(act)) { // 开始删除联系人
            mode = 2;
            contactIds = getIntent().getLongArrayExtra("contact_ids");
        } else {
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mobile_sync);
        // Touches outside the dialog do not close it.
        setFinishOnTouchOutside(false);

        accentColor = getResources().getColor(R.color.colorAccent);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.tvTitle);
        breakingView = (TextView) findViewById(R.id.tvBreaking);
        statusView = (TextView) findViewById(R.id.tvGoing);
        progressBar = (ProgressBar) findViewById(R.id.pbGoing);

        if (mode == 0) {
            titleView.setText(R.string.app_name);
            String callingText = getString(R.string.call_incoming);
            if (PhoneNumberLocator.isPhoneNumber(number, false)) {
                callingText = callingText + " " + PstnHelper.stripInnerPrefix(number);
            } else if (number != null && number.startsWith("SIP")) {     // 无显示时期望显示：SIP xxxx号码,主叫端
                // A '#' past index 5 swaps the halves, so SIP1234#5678 shows as 5678, SIP1234.
                // Other SIP forms are appended whole, and other non-phone numbers are not shown.
                int pos = number.indexOf('#');
                if (pos > 5) {
                    callingText = callingText + " " + number.substring(pos + 1) + ", " + number.substring(0, pos);
                } else {
                    callingText = callingText + " " + number;
                }
            }
            statusView.setText(callingText);
            progressBar.setVisibility(View.GONE);

            dialerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("bratanex.dialer.ACTION".equals(action)) {
                        Bundle extras = intent.getExtras();
                        if (extras == null) return;
                        String act = extras.getString("act");
                        if ("InCallUI".equals(act)) {   // 其他广播来的通话操作命令
                            int showui = extras.getInt("showui", -1);
                            // showui above 0 or inited true closes the dialog. Otherwise a valid
                            // tel replaces number, so a later missed call is recorded for the new
                            // number.
                            if ((showui > 0) || extras.getBoolean("inited")) {
                                LogUtil.logDebug("Zi.CallDlg", "close ProcessDialog. showui=" + showui);
                                finish();
                            } else {
                                String tel = extras.getString("tel");
                                if (tel != null && PhoneNumberLocator.isPhoneNumber(tel, false)) {
                                    number = tel;
                                    tel = getString(R.string.call_incoming) + " " + PstnHelper.stripInnerPrefix(tel);
                                    statusView.setText(tel);
                                }
                            }
                        }
                    }
                }
            };
            IntentFilter dlgFilter = new IntentFilter();
            dlgFilter.addAction("bratanex.dialer.ACTION");
            registerReceiver(dialerReceiver, dlgFilter);
        } else if (mode == 1) { // 删除通话记录
            titleView.setText(R.string.del_call_history);
        } else if (mode == 2) { // 删除联系人
            titleView.setText(R.string.str_del_contact);
        } else if (mode == 3) { // 导入成员账户
            titleView.setText(R.string.str_import_customer_db);
        }

        // The bar runs from 0 to 100 to match the handler's arg1 * 100 / arg2.
        progressBar.setMax(100);
        progressBar.setSecondaryProgress(0);
        progressBar.setProgress(0);

        breakingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before finishing, so a running worker stops at its next check.
                cancelled = true;
                finish();
            }
        });

        if (mode == 0) {    // 15秒后仍无操作,则记录为未接来电
            // Message 0 fires after 15000 ms, recording a missed call and closing the dialog.
            handler.sendEmptyMessageDelayed(0, 15000);
            Bundle bundle = new Bundle();
            Intent dintent = new Intent("bratanex.dialer.ACTION");  // 广播
            // Announces the incoming number to the dialer with act SIPACC.
            bundle.putString("act", "SIPACC");
            bundle.putString("msg", number);
            dintent.putExtras(bundle);
            SysUtil.sendDialerBroadcast(this, dintent);
        } else if (mode == 1) {
            // Workers start through the handler, so they begin after onCreate returns and the
            // views are set up.
            handler.sendEmptyMessage(-1);
        } else if (mode == 2) {
            handler.sendEmptyMessage(-2);
        } else if (mode == 3) {
            handler.sendEmptyMessage(-3);
        }
    }

    @Override
    protected void onDestroy() {
        callActive = false;
        // Removing the pending message 0 stops a closed dialog from later recording a missed call.
        handler.removeMessages(0);
        if (dialerReceiver != null) {
            unregisterReceiver(dialerReceiver);
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                // Turning off reference counting makes one release drop the lock however many
                // times it was acquired.
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
            }
        }

        super.onDestroy();
    }
}
