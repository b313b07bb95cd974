/*
 * Runs a screen that lists registered subset users, lets the operator delete a user or change
 * which user holds the relay link, and shows a pairing QR code that renews itself on a timer. Work
 * reaches the shared handler from several places: the adapter is built with it, worker threads
 * post list refreshes to it, loadLists re-posts itself to it every 5 seconds, and QR expiry
 * messages loop through it. Device queries run through DialHelper, mostly on short-lived worker
 * threads whose results are stored in userList and applied to the adapter on the UI thread. A
 * broadcast receiver fills relayName from relay status notifications. onDestroy nulls the handler,
 * which stops the timers and any later posts.
 */
package com.bratanex.dialer.ui.setup;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.extra.DeviceSerial;
import com.bratanex.extra.DividerDecoration;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.QrCodeRenderer;

// 用户管理
public class SubsetManageActivity extends android.support.v7.app.AppCompatActivity {
    private RecyclerView recyclerView;
    private SubsetAdapter adapter;
    /**
     * Dispatches on msg.what: -4 asks to confirm deleting the user at position arg1, -2 reloads
     * the lists, -1 asks to confirm a relay change, 0 shows an error and closes, 1 applies a
     * freshly fetched userList, and 2 is the QR expiry tick.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -4: // 确认删除
                    // A null name means the position has no user, so no dialog is shown.
                    String username = adapter.getNameAt(msg.arg1);
                    if (username != null) {
                        String sWarn = getResources().getString(R.string.str_del_warn).replace("##", username);
                        new AlertDialogBuilder(SubsetManageActivity.this)
                                .build()
                                .setTitle(R.string.str_confirm)
                                .setMessage(sWarn)
                                .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                                    public void onClick(View view) {
                                        // A deleted user is first unlinked from the relay and then
                                        // put on the block list, which also reloads the user list.
                                        deactivateSubset(username);
                                        blockSubset(username);
                                    }
                                })
                                .setNegativeButton(R.string.str_no, new View.OnClickListener() {
                                    public void onClick(View view) {
                                    }
                                }).show();
                    }
                    break;
                case -2: // loadLists
                    loadLists();
                    break;
                case -1: // relayAdmin
                    // Models whose name contains Z1 skip relay handling here, just as
                    // sendRelayAdmin, activateSubset and deactivateSubset do.
                    if(Build.MODEL.contains("Z1")) { // Z1 does not support RelayAdmin
                        LogUtil.logError(TAG, "relayAdmin: break. " + Build.MODEL);
                        break;
                    }
                    int pos = msg.arg1;
                    // arg2 equal to 1 marks the chosen user as the current relay holder, so
                    // confirming only unlinks that user; any other value moves the relay to this
                    // user.
                    boolean relay = msg.arg2 == 1;
                    final String user = (String)msg.obj;
                    LogUtil.logDebug(TAG, "pos=" + pos + ", user=" + user + ", bind=" + relay);
                    if (user != null) {
                        if(relay) {
                            String sWarn = getResources().getString(R.string.str_relay_remove_verify).replace("%1", user);
                            new AlertDialogBuilder(SubsetManageActivity.this)
                                    .build()
                                    .setTitle(R.string.str_confirm)
                                    .setMessage(sWarn)
                                    .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                                        public void onClick(View view) {
                                            deactivateSubset(user);
                                        }
                                    })
                                    .setNegativeButton(R.string.str_no, new View.OnClickListener() {
                                        public void onClick(View view) {
                                        }
                                    })
                                    .show();
                        } else {
                            String sWarn = getResources().getString(R.string.str_relay_change_verify).replace("%1", user);
                            new AlertDialogBuilder(SubsetManageActivity.this)
                                    .build()
                                    .setTitle(R.string.str_confirm)
                                    .setMessage(sWarn)
                                    .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                                        public void onClick(View view) {
                                            // Whichever user is checked in the adapter holds the
                                            // relay now, so it is unlinked before the chosen user
                                            // is linked; with nothing checked, only the link is
                                            // sent.
                                            String relay = adapter.getCheckedName();
                                            if(relay != null) {
                                                deactivateSubset(relay);
                                            }
                                            activateSubset(user);
                                        }
                                    })
                                    .setNegativeButton(R.string.str_no, new View.OnClickListener() {
                                        public void onClick(View view) {
                                        }
                                    })
                                    .show();
                        }
                    }
                    break;
                case 0: // Mobile Login
                    showErrorAndFinish(R.string.str_mobile_logon);
                    break;
                case 1: // refresh List
                    // relayName is applied again after loading because the receiver may have set
                    // it before this list arrived.
                    adapter.loadSubsets(userList);
                    if(relayName != null) {
                        adapter.setItemChecked(relayName, true);
                    }
                    break;
                case 2: // qrcode exp
                    refreshQrCode(true);
                    break;
            }
        }
    };

    /**
     * Runs on a worker thread: it adds the name to the block list, then fetches the user list
     * again and posts message 1 so the adapter shows the change.
     */
    private void blockSubset(final String username) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = DialHelper.getInstance().queryValue("reg-control black-list add " + username);
                LogUtil.logError(TAG, "del " + username + ": " + result);

                userList = DialHelper.getInstance().queryValue("reg-control users-list list");
                // A reply that starts with "200 " loses those 4 characters, so "200 abc" becomes
                // "abc"; any other reply becomes an empty list. A null reply keeps userList null
                // and posts no refresh.
                if (userList != null) {
                    if (userList.startsWith("200 ")) {
                        userList = userList.substring(4);
                    } else {
                        userList = "";
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    LogUtil.logError(TAG, "sub_lists is null!");
                }
            }
        }).start();
    }

    /**
     * Runs on the calling thread and only logs the reply; for models containing Z1 it sends
     * nothing.
     */
    private void sendRelayAdmin(String msg) {
        if(!Build.MODEL.contains("Z1")) { // Z1 does not support RelayAdmin
            String s = DialHelper.getInstance().queryValue("relay-admin " + msg);
            LogUtil.logDebug(TAG, "relay-admin "+ msg + ": " + s);
        }
    }

    // 显示二维码图片
    private void refreshQrCode(boolean needExp) {
        // needExp is true for timer ticks and false after a verified scan. A timer tick renews the
        // code only when at least 100 s have passed since the last one; an early tick is put off
        // to 119.8 s after that renewal instead.
        if(handler != null) {
            long newTime = System.currentTimeMillis();
            // lastQrTime starts at 0, so the first timed call always renews the code.
            if (!needExp || (newTime - lastQrTime) >= 100 * 1000) {
                if(needExp) {
                    // Each timed renewal schedules the next tick 119,800 ms later, which keeps one
                    // expiry loop running.
                    handler.sendEmptyMessageDelayed(2, 120 * 1000 - 200); // exprie
                }

                lastQrTime = System.currentTimeMillis();
                String code = DialHelper.getInstance(this.getApplicationContext()).queryValue("code");
                // The payload joins the upper-cased device serial, a fresh code queried from the
                // device and the local IP address.
                String sTxt = "device://Z1=" + serialNumber.toUpperCase() + ":" + code + "@" + NetUtil.getLocalIpAddress(); //获取二维码字符串
                QrCodeRenderer.showQrCode(sTxt, qrCodeView, qrWidth, qrHeight); //显示二维码图片
            } else {
                // Example: a scan renews the code 50 s after a timed renewal; the pending tick
                // then fires 69.8 s after the new code, finds less than 100 s, and waits 119,800 −
                // 69,800 = 50,000 ms more.
                long nextExp = 120 * 1000 - 200 - (newTime - lastQrTime);
                LogUtil.logInfo(TAG, "genQRCode: Ignored. next=" + nextExp);
                handler.sendEmptyMessageDelayed(2, nextExp); // exprie
            }
        }
    }

    private int qrWidth;
    private int qrHeight;
    private String serialNumber;
    private ImageView qrCodeView;

    /**
     * The dialog's only button finishes the activity, so the screen closes once the error has been
     * read.
     */
    private void showErrorAndFinish(int nErrId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.mobile_in);
        builder.setMessage(nErrId);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /* Relay Active relay */
    private void activateSubset(String username)
    {
        // The push runs on its own worker thread and only its reply is logged.
        if(!Build.MODEL.contains("Z1")) { // Z1 does not support RelayAdmin
            final String sRelay = username;
            LogUtil.logDebug(TAG, "relayActiveSubset: " + sRelay);
            new Thread(new Runnable() {
                public void run() {
                    String sOut = DialHelper.getInstance().queryValue("pushmsg " + sRelay + " OUTERNERLINK");
                    LogUtil.logDebug(TAG, "pushmsg " + sRelay + " >> " + sOut);
                }
            }).start();
        }
    }

    /* Relay DeactiveRelay */
    private void deactivateSubset(String username)
    {
        String sRelay = username;
        if(!Build.MODEL.contains("Z1")) { // Z1 does not support RelayAdmin
            LogUtil.logDebug(TAG, "relayDeactiveSubset: " + sRelay);
            // Unbinding runs on the same worker thread right after the unlink push, so it always
            // follows that push.
            new Thread(new Runnable() {
                public void run() {
                    String sOut = DialHelper.getInstance().queryValue("pushmsg " + sRelay + " OUTERNETUNLINK");
                    LogUtil.logDebug(TAG, "pushmsg " + sRelay + " >> " + sOut);

                    sendRelayAdmin("unbind");
                }
            }).start();
        }
    }

    /**
     * userList is written by worker threads and read by the handler after message 1; relayName is
     * set by the receiver and applied to the adapter.
     */
    private String userList;
    private String relayName;

    /* message type */
    private static final int MSG_LOAD_EPC = -2;
    /**
     * These values must match the case labels in handleMessage: -2 reloads the lists and 1 applies
     * userList.
     */
    private static final int MSG_REFRESH_LST = 1;
    private static final String TAG = "BrataNex.SubsetMgr";

    /**
     * Posting -2 with a 5000 ms delay before each fetch makes the reload repeat every 5 seconds
     * while the handler is set. The relay list request is sent on the calling thread, and the user
     * list is fetched on a worker thread.
     */
    private void loadLists() {
        if(handler != null) {
            handler.sendEmptyMessageDelayed(MSG_LOAD_EPC, 5000);
        }
        sendRelayAdmin("list");
        new Thread(new Runnable() {
            @Override
            public void run() {
                userList = DialHelper.getInstance().queryValue("reg-control users-list list");
                if (userList != null) {
                    // Same reply handling as blockSubset: the "200 " prefix is removed, other
                    // replies give an empty list, and a null reply leaves the adapter as it is.
                    if (userList.startsWith("200 ")) {
                        userList = userList.substring(4);
                    } else {
                        userList = "";
                    }

                    LogUtil.logDebug(TAG, "loadLists: " + userList);

                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_REFRESH_LST);
                    }
                } else {
                    LogUtil.logError(TAG, "sub_lists is null!");
                }
            }
        }).start();
    }

    /**
     * Time in milliseconds of the last QR renewal, used by refreshQrCode to drop early timer
     * ticks.
     */
    private long lastQrTime;
    private BroadcastReceiver receiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subset_mgr);

        View backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        qrWidth = getResources().getDimensionPixelSize(R.dimen.qrcode_display_width);
        qrHeight = getResources().getDimensionPixelSize(R.dimen.qrcode_display_height);
        serialNumber = DeviceSerial.getSerial(getApplicationContext());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        qrCodeView = (ImageView) findViewById(R.id.ivQRcode);
        recyclerView = (RecyclerView) findViewById(R.id.recycle_subs);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mgr = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerDecoration itemDecoration = new DividerDecoration();
        itemDecoration.setSize(1);
        itemDecoration.setColor(getResources().getColor(R.color.colorHintDivider));
        itemDecoration.setOffsets(LogUtil.dipToPx(this, 14.0F), LogUtil.dipToPx(this, 8.0F));
        recyclerView.addItemDecoration(itemDecoration);

        // Relay status is hidden on models containing Z1, which never send relay commands.
        if(Build.MODEL.contains("Z1")) {
            findViewById(R.id.tvRelaySts).setVisibility(View.GONE);
        }

        // The adapter is given the handler; the relay and delete confirmations arrive as messages
        // -1 and -4.
        adapter = new SubsetAdapter(getApplicationContext(), handler);
        recyclerView.setAdapter(adapter);

        // The QR code and its expiry loop start only when the serial is longer than 6 characters.
        if (serialNumber != null && serialNumber.length() > 6) {
            refreshQrCode(true);
        }

        loadLists();

        sendRelayAdmin("list");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("bratanex.tele.TELE_NOTIFY".equals(intent.getAction())) {
                    Bundle bd = intent.getExtras();
                    if (bd != null) {
                        String act = bd.getString("act");
                        // A verified scan renews the code at once and resets lastQrTime, which
                        // pushes back the next timed renewal.
                        if ("QR_VERIFIED".equals(act)) {
                            LogUtil.logError(TAG, act + ", Refresh QRCode ... " + bd.getString("msg"));
                            refreshQrCode(false);
                        } else if("RelayAdminResult".equals(act)) {
                            String sRet = intent.getStringExtra("dat");
                            intent.getStringExtra("arg");
                            // relayName is cleared first, so any reply that is not a status 200
                            // reply with a name leaves no relay holder remembered.
                            relayName = null;
                            if(sRet != null && sRet.startsWith("status=200; ")) {
                                // indexOf returns -1 when " name=" is absent, which gives 5, so
                                // the pos > 6 check needs the marker. Example: "status=200;
                                // name=abc.r" has the marker at 11, so pos is 17 and the name is
                                // "abc.r", trimmed to "abc".
                                int pos = sRet.indexOf(" name=") + 6;
                                if(pos > 6) {
                                    relayName = sRet.substring(pos);
                                    if(relayName.endsWith(".r")) {
                                        relayName = relayName.substring(0, relayName.length() - 2);
                                    }
                                    adapter.setItemChecked(relayName, true);
                                }
                            }
                        }
                    }
                }
            }
        };

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("bratanex.tele.TELE_NOTIFY");
        registerReceiver(receiver, iFilter);
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler first makes the loadLists loop, the QR loop and any running worker
        // thread skip their next posts to this finished screen.
        handler = null;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
