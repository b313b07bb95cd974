/*
 * Runs one contact-transfer job chosen by the "act" extra: receiving contacts from a device,
 * uploading the phone's contacts to a server through TcpClient, importing a vCard file, or
 * exporting contacts to one. onCreate maps the extra to syncMode and builds the progress view. For
 * upload, import and export it posts a start code to the main-thread handler, and that work then
 * runs on a worker thread kept in syncThread. Workers publish results back to the views with
 * handler.post. For receiving, onCreate instead registers a broadcast receiver and notifies
 * DialHelper. The bottom button cancels or confirms and always finishes; onDestroy releases the
 * receiver and drops a live upload connection.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactsSyncManager;
import com.bratanex.dialer.tele.TcpClient;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;

public class MobileSyncActivity extends Activity {
    /**
     * Created by the upload thread only when there are contacts to send. The main thread reads it
     * to disconnect, and it stays null in every other mode.
     */
    private TcpClient contactSyncer = null;
    /**
     * Used as the target folder when exporting and passed unchanged to importFile when importing;
     * read from the "vcf" extra only when syncMode is 3 or 4.
     */
    private String vcfPath;
    private BroadcastReceiver contactAddReceiver = null;
    private Thread syncThread;
    /**
     * Set by the receive-mode receiver when the done broadcast arrives. Until then, the bottom
     * button tells DialHelper the sync was interrupted.
     */
    private boolean syncFinished = false;
    /**
     * Taken from the "autoclose" extra in send mode. When true, the upload thread broadcasts a
     * DONE notice and closes the activity.
     */
    private boolean finishOnDone = false;

    private TextView statusText;
    private ProgressBar progressBar;
    private TextView breakButton;

    // 1 = receive, 2 = send, 3 = import vcf, 4 = export vcf
    private int syncMode = -1;
    private String serverAddress;
    private int accentColor;

    /**
     * Created with the no-argument constructor while the activity is instantiated on the main
     * thread, so handleMessage runs there and may touch views; it is also handed to
     * ContactsSyncManager and TcpClient. Codes -4, -3 and -1 start export, import and upload.
     * Codes -99 to -97 set the status text and the primary progress, and -96 sets the secondary
     * progress.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -4) {
                exportVcf();
            } else if (msg.what == -3) {
                importVcf();
            } else if (msg.what == -1) {
                sendContacts();
            } else if (msg.what == -99 ||
                    msg.what == -98 ||
                    msg.what == -97 ) {
                String currName = (String) msg.obj;
                int index = msg.arg1;
                int count = msg.arg2;
                statusText.setText(currName);
                // The bar shows arg1 as a percentage of arg2, e.g. 30 of 120 gives 30 * 100 / 120
                // = 25. A zero count skips the bar update, which avoids dividing by zero.
                if(count > 0)
                    progressBar.setProgress(index * 100 / count);
            } else if (msg.what == -96) {
                String currName = (String) msg.obj;
                int index = msg.arg1;
                int count = msg.arg2;
                statusText.setText(currName);
                if(count > 0)
                    progressBar.setSecondaryProgress(index * 100 / count);
            }
        }
    };

    /**
     * Loads all phone contacts on a worker thread and writes them to a new timestamped vCard file
     * under vcfPath. With no contacts it only logs, leaving the status text and button untouched.
     */
    private void exportVcf() {
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContactsSyncManager csm = new ContactsSyncManager(handler);
                csm.loadExistingContacts(getApplicationContext());
                if (csm.existingContacts.size() < 1) {
                    LogUtil.logError("Acme.MobiSync", "Contact is empty!");
                } else {
                    long timestamp = System.currentTimeMillis();
                    String strDate = TimeUtils.formatDate(timestamp, false);
                    String strTime = TimeUtils.formatHourMinute(timestamp);
                    String filePath = vcfPath + "/contacts_" + strDate + "_" + strTime + ".vcf";
                    // Removes every ':' anywhere in the path, vcfPath included, not just in the
                    // time part.
                    filePath = filePath.replace(":","");
                    // The current time in milliseconds is passed as a string together with the
                    // path. The returned count is the number the done message reports.
                    final int count = csm.exportToFile(getApplicationContext(), Long.toString(System.currentTimeMillis()), filePath);

                    // View updates are posted to the main-thread handler because this code runs on
                    // the worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String textString = getResources().getString(R.string.str_sending_done)
                                    .replace("#1", Integer.toString(count));
                            statusText.setText(textString);
                            breakButton.setText(R.string.str_ok);
                            breakButton.setTextColor(accentColor);
                        }
                    });
                }
            }
        });
        syncThread.start();
    }

    /**
     * Shows a message resource in an alert titled with the app name; send mode uses it when there
     * is no usable server address.
     */
    private void showErrorDialog(int info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(info);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Imports from vcfPath on a worker thread and shows the imported count. CONTACT_IMPORT is
     * broadcast only when at least one contact came in.
     */
    private void importVcf() {
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContactsSyncManager csm = new ContactsSyncManager(handler);
                final int count = csm.importFile(getApplicationContext(), vcfPath);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String textString = getResources().getString(R.string.str_sending_done)
                                .replace("#1", Integer.toString(count));
                        statusText.setText(textString);
                        breakButton.setText(R.string.str_ok);
                        breakButton.setTextColor(accentColor);
                    }
                });
                if(count > 0) {
                    Intent i = new Intent("bratanex.contacts.CONTACT_IMPORT");
                    sendBroadcast(i);
                }
            }
        });
        syncThread.start();
    }

    /**
     * Does nothing when the server address is missing or is the loopback address. onCreate checks
     * the same condition and only posts -1 when it passes.
     */
    private void sendContacts() {
        if (serverAddress == null || "127.0.0.1".equals(serverAddress)) {
        } else {
            syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ContactsSyncManager csm = new ContactsSyncManager(handler);
                    csm.loadExistingContacts(getApplicationContext());
                    final int count = csm.existingContacts.size();
                    // With no contacts no connection is opened. In autoclose mode the caller still
                    // gets a DONE notice with msg "0", and the activity finishes.
                    if (count < 1) {
                        LogUtil.logError("Acme.MobiSync", "Contact is empty!");
                        if(finishOnDone) {
                            Bundle bundle = new Bundle();
                            Intent i = new Intent("bratanex.tele.TELE_NOTIFY");
                            bundle.putString("act", "DONE");
                            bundle.putString("msg", Integer.toString(count));
                            i.putExtras(bundle);
                            SysUtil.sendDialerBroadcast(getApplicationContext(), i);
                            finish();
                        }
                    } else {
                        // Connects to serverAddress on PstnConfig.getSipPortA(). The done text and
                        // OK label are posted only after uploadContacts returns.
                        contactSyncer = new TcpClient(getApplicationContext(), handler,
                                serverAddress, PstnConfig.getSipPortA());
                        contactSyncer.uploadContacts(handler, csm.existingContacts, ContactsSyncManager.groups);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String textString = getResources().getString(R.string.str_sending_done)
                                        .replace("#1", Integer.toString(count));
                                statusText.setText(textString);
                                breakButton.setText(R.string.str_ok);
                                breakButton.setTextColor(accentColor);
                                if(finishOnDone) {
                                    Bundle bundle = new Bundle();
                                    Intent i = new Intent("bratanex.tele.TELE_NOTIFY");
                                    bundle.putString("act", "DONE");
                                    // Here msg carries the displayed done text, whereas the empty
                                    // case sends the bare count.
                                    bundle.putString("msg", textString);
                                    i.putExtras(bundle);
                                    SysUtil.sendDialerBroadcast(getApplicationContext(), i);
                                    finish();
                                }
                            }
                        });
                    }
                }
            });
            syncThread.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown act finishes at once and returns before any view is set, so nothing
        // below runs.
        String strAction = getIntent().getStringExtra("act");
        if("recv".equals(strAction)) {
            syncMode = 1;
            // Receive mode needs a DialHelper; one is created and initialized with the application
            // context only when none exists yet.
            if(DialHelper.getInstance() == null)
                new DialHelper(getApplicationContext()).initialize("sync", getApplicationContext());
        } else if("send".equals(strAction)) {
            syncMode = 2;
            serverAddress = getIntent().getStringExtra("svr");
            finishOnDone = getIntent().getBooleanExtra("autoclose", false);
        } else if("invcf".equals(strAction)) {
            syncMode = 3;
        } else if("tovcf".equals(strAction)) {
            syncMode = 4;
        } else {
            finish();
            return;
        }

        // Only the two vCard modes, 3 and 4, read the file path.
        if (syncMode > 2) {
            vcfPath = getIntent().getStringExtra("vcf");
            LogUtil.logError("Acme.MobiSync", "act=" + syncMode + ", vcf=" + vcfPath);
        }

        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mobile_sync);
        // Touches outside the window do not close it, so a running job stops only through the
        // on-screen controls.
        setFinishOnTouchOutside(false);

        accentColor = getResources().getColor(R.color.colorAccent);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        TextView title = findViewById(R.id.tvTitle);
        if(syncMode == 2)
            title.setText(R.string.str_mobile_sync);
        else if(syncMode == 1)
            title.setText(R.string.str_device_sync);
        else if(syncMode == 3)
            title.setText(R.string.str_contacts_restore);
        else if(syncMode == 4)
            title.setText(R.string.str_contacts_backup);

        statusText = findViewById(R.id.tvGoing);
        progressBar = findViewById(R.id.pbGoing);
        progressBar.setMax(100);
        progressBar.setSecondaryProgress(0);
        progressBar.setProgress(0);
        breakButton = findViewById(R.id.tvBreaking);
        // Cancels the running job according to the mode and then always finishes. Import is
        // cancelled and CONTACT_IMPORT is sent; an unfinished receive tells DialHelper with true;
        // a live upload thread has its connection dropped.
        breakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(syncMode == 3) {
                    ContactsSyncManager.cancelImport();
                    Intent i = new Intent("bratanex.contacts.CONTACT_IMPORT");
                    sendBroadcast(i);
                } else if(!syncFinished && syncMode == 1) {
                    DialHelper.getInstance().notifyContactChanged(true);
                } else if (syncMode == 2 && syncThread != null && contactSyncer != null) {
                    if (syncThread.isAlive())
                        contactSyncer.disconnect();
                }
                finish();
            }
        });

        // Receive mode is driven by CONTACT_ADD broadcasts. "contactAdd" moves the secondary bar
        // to the done/allv percentage, and "contactAddDone" fills the bar, shows the "done" count
        // and sends CONTACT_IMPORT.
        if (syncMode == 1) {
            syncFinished = false;
            contactAddReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("bratanex.contacts.CONTACT_ADD".equals(intent.getAction())) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            String strAction = bundle.getString("act");
                            String strMessage = bundle.getString("msg");
                            int index = bundle.getInt("done");
                            int count = bundle.getInt("allv");
                            if ("contactAdd".equals(strAction) && count > 0) {
                                statusText.setText(strMessage);
                                // Guarded by count > 0 in the condition above; e.g. done=5 and
                                // allv=20 give 25.
                                progressBar.setSecondaryProgress(index * 100 / count);
                            } else if ("contactAddDone".equals(strAction)) {
                                syncFinished = true;
                                progressBar.setSecondaryProgress(100);
                                String textString = getResources().getString(R.string.str_sending_done)
                                        .replace("#1", Integer.toString(index));
                                statusText.setText(textString);
                                breakButton.setText(R.string.str_ok);
                                breakButton.setTextColor(accentColor);
                                Intent i = new Intent("bratanex.contacts.CONTACT_IMPORT");
                                sendBroadcast(i);
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("bratanex.contacts.CONTACT_ADD");
            registerReceiver(contactAddReceiver, intentFilter);

            // The receiver is registered before this call, so any CONTACT_ADD broadcast sent after
            // it is caught.
            DialHelper.getInstance().notifyContactChanged(false);
        } else if(syncMode == 2) {
            if (serverAddress == null || "127.0.0.1".equals(serverAddress)) {
                // The dialog's OK button closes the activity.
                showErrorDialog(R.string.str_error_wifi_off);
            } else {
                // The work starts through the handler, so it begins on a later main-loop turn
                // after onCreate has completed; the import and export modes below start the same
                // way.
                handler.sendEmptyMessage(-1);
            }
        } else if(syncMode == 3) {
            handler.sendEmptyMessage(-3);
        } else if(syncMode == 4) {
            handler.sendEmptyMessage(-4);
        }
    }

    @Override
    public void onDestroy() {
        // Only receive mode registers the receiver, so the null check keeps the other modes from
        // unregistering one that was never added.
        if (contactAddReceiver != null){
            unregisterReceiver(contactAddReceiver);
        }
        // Covers finishes that do not go through the bottom button, such as a system destroy, so a
        // live upload connection is still dropped.
        if (syncMode == 2 && syncThread != null && contactSyncer != null) {
            if (syncThread.isAlive())
                contactSyncer.disconnect();
        }
        super.onDestroy();
    }
}
