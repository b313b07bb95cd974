package com.bratanex.extra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratanex.dialer.LanScanner;
import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.MobileSyncActivity;
import com.bratanex.util.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The desk devices found on the LAN (LanScanner "DEV_LIST"); the contacts are sent to the
 * selected ones, one after the other, through MobileSyncActivity.
 */
public class DeviceListActivity extends android.support.v7.app.AppCompatActivity {
    private static final String TAG = "Acme.DevList";
    private DeviceListAdapter adapter;
    private TextView statusText;
    private final Map<String, String> addresses = new HashMap<String, String>();
    private String sending;
    private boolean allSelected;
    private DatagramSocket scanSocket;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                showSelected();
            } else if (msg.what == -2) {
                String[] dev = (String[]) msg.obj;
                addresses.put(dev[0], dev[1]);
                adapter.addItem(dev[0]);
                adapter.setItemMembers(dev[0], dev[1]);
                adapter.notifyDataSetChanged();
                showSelected();
            }
        }
    };

    private final BroadcastReceiver doneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sending != null && "DONE".equals(intent.getStringExtra("act"))) {
                adapter.deselectItem(sending);
                sending = null;
                sendNext();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        statusText = (TextView) findViewById(R.id.tvStatus);
        adapter = new DeviceListAdapter(this, handler);
        RecyclerView list = (RecyclerView) findViewById(R.id.rvDevices);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvSelectAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSelected = !allSelected;
                adapter.selectAll(allSelected);
                adapter.notifyDataSetChanged();
                showSelected();
            }
        });
        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sending == null) {
                    sendNext();
                }
            }
        });
        registerReceiver(doneReceiver, new IntentFilter("bratanex.tele.TELE_NOTIFY"));
        scan();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(doneReceiver);
        if (scanSocket != null) {
            scanSocket.close();
        }
        super.onDestroy();
    }

    /**
     * Broadcasts the discovery and collects the answers for 3 seconds
     */
    private void scan() {
        final Context ctx = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                DatagramSocket sock = null;
                try {
                    sock = new DatagramSocket();
                    scanSocket = sock;
                    sock.setBroadcast(true);
                    sock.setSoTimeout(500);
                    LanScanner.scanLocalNetwork(ctx, sock, "DEV_LIST");
                    long end = System.currentTimeMillis() + 3000;
                    byte[] buf = new byte[512];
                    while (System.currentTimeMillis() < end && !sock.isClosed()) {
                        DatagramPacket pack = new DatagramPacket(buf, buf.length);
                        try {
                            sock.receive(pack);
                        } catch (java.net.SocketTimeoutException e) {
                            continue;
                        }
                        // type '2', payload length, sequence (2 bytes), then the device name
                        if (pack.getLength() > 4 && buf[0] == '2') {
                            int len = Math.min(buf[1] & 0xFF, pack.getLength() - 4);
                            String name = new String(buf, 4, len);
                            String ip = pack.getAddress().getHostAddress();
                            handler.obtainMessage(-2, new String[] { name, ip }).sendToTarget();
                        }
                    }
                    sock.close();
                } catch (Exception e) {
                    LogUtil.logException(TAG, e);
                } finally {
                    if (sock != null) {
                        sock.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Sends the contacts to the next selected device
     */
    private void sendNext() {
        List<String> names = adapter.getSelectedNames();
        if (names.isEmpty()) {
            showSelected();
            return;
        }
        sending = names.get(0);
        Intent intent = new Intent(this, MobileSyncActivity.class);
        intent.putExtra("act", "send");
        intent.putExtra("svr", addresses.get(sending));
        intent.putExtra("autoclose", true);
        startActivity(intent);
    }

    private void showSelected() {
        statusText.setText(getResources().getString(R.string.str_selects)
                .replace("%1", Integer.toString(adapter.countSelected()))
                .replace("%2", Integer.toString(adapter.getItemCount())));
    }
}
