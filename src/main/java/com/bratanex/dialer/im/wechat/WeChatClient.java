package com.bratanex.dialer.im.wechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratanex.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's client of the WeChat binding server (the host of the OAuth redirect, oauth.php, which
 * stores the open id of the WeChat user who scanned a device's QR code under that device's serial,
 * the OAuth "state"). It asks for the open id bound to a serial, clears a binding and sends a
 * missed-call notice to the bound user. Calls run off the caller's thread; callbacks come on the
 * main thread. The server is the package preference "wechatServer", by default the host the QR code
 * names.
 */
public class WeChatClient {

    private static final String TAG = "Acme.WeChat";
    public static final String DEFAULT_SERVER = "http://yun.vendor.example/";

    public interface BooleanCallback {
        void onResult(boolean suc);
    }

    public interface StringCallback {
        void onResult(String value);
    }

    private final Context context;
    private final String openId;

    /**
     * @param openId the bound user's open id (or key); "" when only a serial is looked up.
     */
    public WeChatClient(Context context, String openId) {
        this.context = context.getApplicationContext();
        this.openId = openId;
    }

    private String server() {
        String url = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("wechatServer", DEFAULT_SERVER);
        return url.endsWith("/") ? url : url + "/";
    }

    /** The open id bound to the device serial, or null. */
    public void queryOpenId(String serial, final StringCallback callback) {
        request("openid.php?state=" + encode(serial), null, new StringCallback() {
            @Override
            public void onResult(String value) {
                callback.onResult(value == null || value.trim().length() == 0 ? null : value.trim());
            }
        });
    }

    public void fetchOpenId(String serial, StringCallback callback) {
        queryOpenId(serial, callback);
    }

    /** Removes the binding of this client's open id to the serial; true when the server says OK. */
    public void clearBond(String serial, final BooleanCallback callback) {
        request("unbind.php?state=" + encode(serial) + "&openid=" + encode(openId), null, new StringCallback() {
            @Override
            public void onResult(String value) {
                callback.onResult(value != null && value.trim().startsWith("OK"));
            }
        });
    }

    /** Sends a missed-call notice to the bound user. */
    public void sendMissedCall(String name, String number, String time) {
        String body = "openid=" + encode(openId) + "&name=" + encode(name) + "&number=" + encode(number)
                + "&time=" + encode(time);
        request("notify.php", body, null);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void request(final String path, final String postBody, final StringCallback callback) {
        final String url = server() + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (postBody != null) {
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.getOutputStream();
                        out.write(postBody.getBytes("UTF-8"));
                        out.close();
                    }
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int n;
                        while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
                        in.close();
                        result = bytes.toString("UTF-8");
                    }
                } catch (Exception e) {
                    LogUtil.logError(TAG, url + ": " + e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (callback != null) {
                    final String value = result;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(value);
                        }
                    });
                }
            }
        }).start();
    }
}
