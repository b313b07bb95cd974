/*
 * Shows a QR code for bonding this device, refreshes it on a timer and on notifications, and
 * closes itself with a dialog when a new user registers. onCreate reads the device serial and
 * takes a baseline of the registered user list on a background thread. It then registers a
 * broadcast receiver and renders two QR pages into a pager. The handler carries two messages: -2
 * regenerates the device code and -1 shows the closing dialog. onDestroy nulls the handler so
 * pending work stops, unregisters the receiver, then re-reads and stores the WeChat open id.
 */
package com.bratanex.dialer.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.im.wechat.WeChatClient;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.NoScrollViewPager;
import com.bratanex.extra.DeviceSerial;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.QrCodeRenderer;

public class QRCodeShowActivity extends android.support.v7.app.AppCompatActivity {
    private int qrWidth;
    private int qrHeight;
    /**
     * Main-thread handler. Message -2 runs an automatic device QR refresh, and -1 opens the alert
     * that finishes the activity. Setting the field to null in onDestroy turns both paths off.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -2:
                    refreshQRCode(true);
                    break;
                case -1:
                    if (handler != null)
                        showAlertDialog(R.string.str_mobile_logon);
                    break;
            }
        }
    };
    /**
     * Wall-clock milliseconds of the last device QR generation, which refreshQRCode uses to
     * throttle automatic refreshes.
     */
    private long lastGenTime;
    private ImageView qrImageView;
    /**
     * Baseline list captured on the first load and never replaced; later lists are compared
     * against it and against baseUserCount.
     */
    private String baseUserList;
    private String latestUserList;
    private int baseUserCount;
    private String userId;
    private View devicePage;
    private View wechatPage;
    private BroadcastReceiver notifyReceiver;
    private NoScrollViewPager viewPager;


    private int countUsers(String list) {
        int n = 0;
        // The list must not be null, because split would throw NullPointerException.
        String[] users = list.split(";");
        for (int i = 0; i < users.length; ++i) {
            if (users[i].indexOf('@') <= 0 || users[i].startsWith("pstn@") || users[i].startsWith("host@"))
                continue;
            ++n;
        }

        return n;
    }

    // Periodic refreshes arriving too soon after the last generation are rescheduled instead.
    private void refreshQRCode(boolean auto) {
        // After onDestroy the handler is null, so refreshes are dropped and nothing is
        // rescheduled.
        if (handler == null)
            return;

        long now = System.currentTimeMillis();
        // Example: an automatic refresh 30000 ms after the last generation is deferred by 119800 -
        // 30000 = 89800 ms. That puts it back on the regular schedule instead of regenerating
        // early.
        if (auto && (now - lastGenTime) < 100000) {
            long delay = 119800l - (now - lastGenTime);
            LogUtil.logError("Dialer.QRCodeShow", "genQRCode: Ignored. next=" + delay);
            handler.sendEmptyMessageDelayed(-2, delay);
            return;
        }

        // Only automatic refreshes keep the timer chain going. Manual ones regenerate once, and by
        // updating lastGenTime they push back the next pending automatic run.
        if (auto)
            handler.sendEmptyMessageDelayed(-2, 119800);
        lastGenTime = System.currentTimeMillis();

        String code = DialHelper.getInstance(this.getApplicationContext()).queryValue("code");
        // The payload combines the uppercased serial, the helper's current "code" value and the
        // local IP, so each refresh picks up a changed code or address.
        String content = "device://Z1=" + userId.toUpperCase() + ":" + code + "@" + NetUtil.getLocalIpAddress();
        QrCodeRenderer.render(content, qrImageView, qrWidth, qrHeight);
    }

    private void showAlertDialog(int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.mobile_in);
        builder.setMessage(msg);
        // Confirming closes the activity, so this dialog ends the QR screen.
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    private void loadUserLists(final boolean first) {
        // The query runs off the main thread, and its result reaches the UI only through handler
        // message -1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                latestUserList = DialHelper.getInstance().queryValue("reg-control users-list list");
                // The first load only records the baseline and makes no comparison.
                if (first) {
                    baseUserList = latestUserList;
                    baseUserCount = countUsers(baseUserList);
                    LogUtil.logDebug("Dialer.QRCodeShow", "loadUserLists: " + baseUserCount + ", " + baseUserList);
                    return;
                }

                // Stops when there is no usable baseline (null, or 10 characters or fewer) or when
                // the list is unchanged.
                if (baseUserList == null || baseUserList.length() <= 10 || baseUserList.equals(latestUserList))
                    return;

                int count = countUsers(latestUserList);
                LogUtil.logDebug("Dialer.QRCodeShow", "loadUserLists: " + count + ", " + latestUserList);
                // Only a count above the baseline counts as a new login. A changed list with the
                // same or a lower count is ignored.
                if (count <= baseUserCount)
                    return;

                // A local copy makes the null check and the send use the same reference, even if
                // onDestroy clears the field in between.
                Handler h = handler;
                if (h != null)
                    h.sendEmptyMessage(-1);

            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_show);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        viewPager = (NoScrollViewPager) findViewById(R.id.vp_qrcode);
        qrWidth = getResources().getDimensionPixelSize(R.dimen.qrcode_display_width);
        qrHeight = getResources().getDimensionPixelSize(R.dimen.qrcode_display_height);

        userId = DeviceSerial.getSerial(getApplicationContext());

        // Takes the baseline at start; later "IN" notifications compare against it.
        loadUserLists(true);

        notifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!"bratanex.tele.TELE_NOTIFY".equals(intent.getAction()))
                    return;

                Bundle notify = intent.getExtras();
                if (notify == null)
                    return;

                // "IN" rechecks the user list and "QR_VERIFIED" regenerates the device code at
                // once. Any other act is ignored.
                String act = notify.getString("act");
                if ("IN".equals(act)) {
                    loadUserLists(false);
                } else if ("QR_VERIFIED".equals(act)) {
                    LogUtil.logError("Dialer.QRCodeShow", act + ", Refresh QRCode ... " + notify.getString("msg"));
                    refreshQRCode(false);
                }
            }
        };
        IntentFilter notifyFilter = new IntentFilter();
        notifyFilter.addAction("bratanex.tele.TELE_NOTIFY");
        registerReceiver(notifyReceiver, notifyFilter);

        LayoutInflater inflater = getLayoutInflater();
        devicePage = inflater.inflate(R.layout.viewpager_qrcode, null);
        wechatPage = inflater.inflate(R.layout.viewpager_qrcode, null);
        qrImageView = (ImageView) devicePage.findViewById(R.id.ivQRcode);
        TextView devicePageTips = (TextView) devicePage.findViewById(R.id.tv_qrcode_tips);
        ImageView wechatQrImage = (ImageView) wechatPage.findViewById(R.id.ivQRcode);
        TextView wechatTips = (TextView) wechatPage.findViewById(R.id.tv_qrcode_tips);
        View deviceClearBond = devicePage.findViewById(R.id.tvClearWechatBond);
        final View clearBondButton = wechatPage.findViewById(R.id.tvClearWechatBond);
        // The device page never offers clearing a bond. The WeChat page's button shows only when a
        // stored open id of at least 8 characters exists.
        deviceClearBond.setVisibility(View.GONE);
        if (SetupOptions.wxOpenId == null || SetupOptions.wxOpenId.length() < 8)
            clearBondButton.setVisibility(View.GONE);
        devicePageTips.setText(getText(R.string.str_qrcode_tips));
        wechatTips.setText(getText(R.string.wechattext));

        // A missing serial, or one of 6 characters or fewer, puts a fixed link on both pages and
        // starts no refresh timer.
        if (userId == null || userId.length() <= 6) {
            QrCodeRenderer.render("http://vendor.example/", qrImageView, qrWidth, qrHeight);
            QrCodeRenderer.render("http://vendor.example/", wechatQrImage, qrWidth, qrHeight);
        } else {
            // Starts the automatic refresh chain. lastGenTime is still 0 here, so the code is
            // generated immediately.
            refreshQRCode(true);
            // The serial is passed as the state parameter of the WeChat authorization link.
            QrCodeRenderer.render("https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_APP_ID&redirect_uri=http%3a%2f%2fyun.vendor.example%2foauth.php&response_type=code&scope=snsapi_userinfo&state=" + userId + "#wechat_redirect", wechatQrImage, qrWidth, qrHeight);
        }

        // Both pages are inflated once and reused. Position 0 is the device page and 1 is the
        // WeChat page.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page;
                if (position == 0) {
                    container.addView(devicePage);
                    page = devicePage;
                } else {
                    container.addView(wechatPage);
                    page = wechatPage;
                }

                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                if (position == 0)
                    container.removeView(devicePage);
                else
                    container.removeView(wechatPage);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? getResources().getString(R.string.scan_dev_bond) : getResources().getString(R.string.scan_wechat_bond);
            }
        });

        clearBondButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes on only when the open id is longer than 8 characters, a slightly stricter
                // test than the visibility check above.
                if (SetupOptions.wxOpenId == null || SetupOptions.wxOpenId.length() <= 8)
                    return;

                WeChatClient wechat = new WeChatClient(getApplicationContext(), SetupOptions.wxOpenId);
                wechat.clearBond(userId, new WeChatClient.BooleanCallback() {
                    @Override
                    public void onResult(boolean suc) {
                        // On success the stored id is cleared and the button hidden. On failure
                        // nothing changes.
                        if (!suc)
                            return;

                        SetupOptions.setWxOpenId(getApplicationContext(), null);
                        clearBondButton.setVisibility(View.GONE);
                        Toast.makeText(QRCodeShowActivity.this, R.string.clear_bond_success, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        SmartTabLayout tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
        tabLayout.setViewPager(viewPager);
        // Swiping is disabled, the tabs are hidden and page 1 is selected, so only the WeChat QR
        // is visible. The device page is still generated and refreshed.
        viewPager.setNoScroll(true);
        viewPager.setCurrentItem(1);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Cleared first so the handler, timed refreshes and the background thread stop posting.
        handler = null;

        if (notifyReceiver != null)
            unregisterReceiver(notifyReceiver);

        // Re-read the WeChat binding for this device and store it
        if (TeleConfig.isTeleAvailable()) {
            String serialNumber = DeviceSerial.getSerial(getApplicationContext());
            // The query runs only when the telecom layer is available and the serial is longer
            // than 8 characters. A null or short id from the query leaves the stored value
            // untouched.
            if (serialNumber != null && serialNumber.length() > 8) {
                WeChatClient wechat = new WeChatClient(getApplicationContext(), "");
                wechat.queryOpenId(serialNumber, new WeChatClient.StringCallback() {
                    @Override
                    public void onResult(String openId) {
                        if (openId == null || openId.length() < 8)
                            return;

                        SetupOptions.setWxOpenId(getApplicationContext(), openId);
                    }
                });
            }
        }
        super.onDestroy();
    }
}
