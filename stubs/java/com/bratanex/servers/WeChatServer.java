/*
 * Stand-in for the WeChat binding server (yun.vendor.example), the OAuth redirect target of the
 * device's WeChat QR code and the server WeChatClient talks to. WeChat itself (its OAuth and its
 * message delivery) is not rebuilt: the OAuth code stands for the user ("o" + MD5 of the code is
 * the open id), and a notice sent to a user is kept in that user's inbox.
 * - GET /oauth.php?code=c&amp;state=serial: binds the user to the device serial;
 * - GET /openid.php?state=serial: the open id bound to the serial, or nothing;
 * - GET /unbind.php?state=serial&amp;openid=o: "OK" and the binding goes, if it is o's, else "FAILED";
 * - POST /notify.php openid, name, number, time: a missed-call notice to a bound user: "OK" or "FAILED".
 */
package com.bratanex.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeChatServer implements HttpHandler {
    private final Map<String, String> bonds = new HashMap<String, String>();
    private final Map<String, List<String>> inbox = new HashMap<String, List<String>>();

    /** The notices sent to this user, each "name|number|time". */
    public synchronized List<String> getNotices(String openId) {
        List<String> l = inbox.get(openId);
        return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
    }

    public synchronized String getBond(String serial) {
        return bonds.get(serial);
    }

    static String openIdOf(String code) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(code.getBytes(StandardCharsets.UTF_8));
            return "o" + String.format("%032x", new BigInteger(1, d)).substring(0, 27);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = ExampleHosts.query(ex);
        String serial = q.get("state");
        synchronized (this) {
            if (path.endsWith("/oauth.php")) {
                String code = q.get("code");
                if (code == null || code.isEmpty() || serial == null || serial.isEmpty()) {
                    ExampleHosts.sendText(ex, 400, "code and state expected");
                    return;
                }
                bonds.put(serial, openIdOf(code));
                ExampleHosts.send(ex, 200, "text/html; charset=utf-8",
                        ("<html><body>bound to " + serial + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/openid.php")) {
                String id = serial == null ? null : bonds.get(serial);
                ExampleHosts.sendText(ex, 200, id == null ? "" : id);
            } else if (path.endsWith("/unbind.php")) {
                String openId = q.get("openid");
                boolean ok = serial != null && openId != null && openId.equals(bonds.get(serial));
                if (ok) {
                    bonds.remove(serial);
                }
                ExampleHosts.sendText(ex, 200, ok ? "OK" : "FAILED");
            } else if (path.endsWith("/notify.php") && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> f = ExampleHosts.params(new String(ExampleHosts.readBody(ex), StandardCharsets.UTF_8));
                String openId = f.get("openid");
                boolean ok = openId != null && bonds.containsValue(openId) && f.get("number") != null;
                if (ok) {
                    List<String> l = inbox.get(openId);
                    if (l == null) {
                        inbox.put(openId, l = new ArrayList<String>());
                    }
                    l.add(f.get("name") + "|" + f.get("number") + "|" + f.get("time"));
                }
                ExampleHosts.sendText(ex, 200, ok ? "OK" : "FAILED");
            } else {
                ExampleHosts.sendText(ex, 404, "not found");
            }
        }
    }
}
