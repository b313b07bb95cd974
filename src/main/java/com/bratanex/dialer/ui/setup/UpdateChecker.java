/*
 * Checks a remote XML file for a newer app release, downloads the APK through DownloadManager and
 * opens the system installer. checkUpdate fetches the XML or reuses a cached copy, and
 * parseUpdateXml fills the public static fields, which the caller reads after its callback fires.
 * downldNewApk records apkPath and downloadId, and installAPK relies on that downloadId to get a
 * content link on newer Android. All state is static and shared by every caller.
 */
package com.bratanex.dialer.ui.setup;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.util.Callback;
import com.bratanex.util.FileUtils;
import com.bratanex.util.LogUtil;
import com.bratanex.util.XmlTagParser;

import java.io.File;

public class UpdateChecker {

    public static String releaseVersion = null;
    public static String downloadUrl = null;
    public static String releaseNotes = null;
    public static String apkPath = null;
    /**
     * Set when the listed release is not newer than the built-in version; nothing here resets it.
     */
    static boolean isLatest = false;
    /**
     * Id of the queued download; -1 before any download or after a failed enqueue.
     */
    static long downloadId = -1;
    private static RequestQueue requestQueue = null;

    /**
     * Deletes any file at path, then queues a Wi-Fi-only, no-roaming download of url to it with a
     * completion notification. Returns the DownloadManager id, or -1 if building or enqueuing
     * threw.
     */
    static long downldNewApk(Context context, String url, String path) {
        LogUtil.logInfo("Acme.Update", "downldNewApk: " + url + " >> " + path);
        try {
            new File(path).delete();
            DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setDestinationUri(Uri.fromFile(new File(path)));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            request.setTitle(context.getResources().getString(R.string.app_name));
            apkPath = path;
            downloadId = dm.enqueue(request);
        } catch (Exception ex) {
            LogUtil.logError("Acme.Update", "ERR: " + ex.getLocalizedMessage());
            downloadId = -1;
        }
        LogUtil.logInfo("Acme.Update", "downldNewApk: id=" + downloadId);
        return downloadId;
    }

    // Guesses the text encoding from the first two bytes (byte order mark)
    public static String detectCharset(byte[] bytes) {
        String charset = null;
        if (bytes == null || bytes.length < 2) return charset;
        // Bytes 0xEF, 0xBB give 0xEFBB and so UTF-8; any mark not listed falls to the default, and
        // fewer than two bytes gives null.
        int mark = (((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF));
        switch (mark) {
            case 0xFFFE:
                charset = "Unicode";
                break;
            case 0xFEFF:
                charset = "UTF-16BE";
                break;
            case 0xEFBB:
                charset = "UTF-8";
                break;
            case 0x5C75:
                charset = "ANSI|ASCII";
                break;
            default:
                charset = "GBK";
        }
        return charset;
    }

    static void installAPK(Context context, Uri uri) {
        LogUtil.logInfo("Acme.Update", "installAPK: " + uri.toString() + " ...");
        try {
            // Android 7 and later refuse a file:// link handed to another app; the download's own
            // content link is given instead, with read access
            if (Build.VERSION.SDK_INT >= 24 && "file".equals(uri.getScheme())) {
                Uri content = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(downloadId);
                if (content != null) uri = content;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is required when context is not an Activity; the read grant lets the
            // installer open a content link.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception ex) {
            LogUtil.logError("Acme.Update", "ERR: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Nothing happens when TeleConfig.isTeleAvailable() is true. A cached XML is reused if it is
     * over 100 bytes and modified less than 86,400,000 ms ago. Otherwise, or with force, a fresh
     * copy is requested. onMessage("") only signals that parsing ran. Network errors are ignored,
     * so the callback then never fires.
     */
    public static void checkUpdate(final Context context, boolean force, final Callback callback) {
        if (TeleConfig.isTeleAvailable()) return;
        final String xmlPath = SetupOptions.getDirectory(1) + "/app_ver.xml";
        File file = new File(xmlPath);
        // a cached version file younger than one day is used instead of a new request
        if (!force && file.exists()) {
            if (file.length() > 100 && (System.currentTimeMillis() - file.lastModified()) < 24 * 3600 * 1000) {
                try {
                    String xml = FileUtils.readFile(xmlPath);
                    parseUpdateXml(xml);
                    if (callback != null) callback.onMessage("");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
            file.delete();
        }
        StringRequest request = new UpdateXmlRequest("http://vendor.example/hbapp_android_ver.xml", new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                LogUtil.logInfo("Acme.Update", "xml=" + response);
                if (response != null) {
                    // Caching the raw reply lets calls within the next day skip the network.
                    FileUtils.writeFile(xmlPath, response);
                    parseUpdateXml(response);
                    if (callback != null) callback.onMessage("");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // One queue, built lazily on the application context, is shared by later calls.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.add(request);
    }

    /**
     * Reads release, url and description under /app-info. A release text of 8 characters or fewer
     * is ignored. A release not newer than the built-in version only sets isLatest. The fields
     * change only when url starts with "http", and apkPath then points at a fixed file in the
     * external Download folder.
     */
    private static void parseUpdateXml(final String xml) {
        if (xml == null) return;
        XmlTagParser parser = new XmlTagParser(xml.replace("\\n", "\r\n"));
        if (!parser.findPath("/app-info/release")) return;
        String ver = parser.getText();
        if (ver == null || ver.length() <= 8) return;
        if (compareVersion("3.3.9 (20181119)", ver) >= 0) {
            isLatest = true;
            return;
        }

        if (!parser.findPath("/app-info/url")) return;
        String url = parser.getText();
        if (url == null || !url.startsWith("http")) return;
        releaseVersion = ver;
        downloadUrl = parser.getText();
        apkPath = Environment.getExternalStorageDirectory() + "/Download/" + "vendor_hbapp.apk";
        LogUtil.logDebug("Acme.Update", "rel:" + releaseVersion + ", url:" + downloadUrl + ", apk:" + apkPath);

        if (parser.findPath("/app-info/description")) {
            releaseNotes = parser.getText();
        }
    }

    /**
     * Compares without parsing integers, so long parts cannot overflow. It splits on non-digit
     * runs, strips leading zeros, and orders each part by length, then by characters. Example:
     * 3.3.9 against 3.3.10 reaches 9 against 10, lengths 1 and 2, so the result is negative and
     * the second is newer. Ties fall back to part count, then a case-insensitive compare.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\D+"), pb = b.split("\\D+");
        for (int i = 0; i < pa.length && i < pb.length; i++) {
            String x = pa[i].replaceFirst("^0+", ""), y = pb[i].replaceFirst("^0+", "");
            if (x.length() != y.length()) return x.length() - y.length();
            int c = x.compareTo(y);
            if (c != 0) return c;
        }
        if (pa.length != pb.length) return pa.length - pb.length;
        return a.compareToIgnoreCase(b);
    }

    private static class UpdateXmlRequest extends StringRequest {

        UpdateXmlRequest(String url, Response.Listener<String> listener, Response.ErrorListener errListener) {
            super(url, listener,  errListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String parsed = null;
            try {
                String encode = detectCharset(response.data);
                parsed = encode == null ? (new String(response.data)) : (new String(response.data, encode));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

}
