/*
 * Stand-in for the web hosts the app names (spam-lookup.example, images.example, vendor.example,
 * logs.example, crash-reports.example, yun.vendor.example...): one HTTP server on 127.0.0.1 that
 * hands each request to the service of the host it was sent to (the request's absolute URI or its
 * Host header). The app's URLs stay as written; to reach this machine, pointJvmHere(): the JVM's HTTP
 * proxy setting (http.proxyHost/http.proxyPort) names this server, which then serves the requests
 * itself (no root, any port; loopback stays direct).
 * Alone: java -cp target/classes:&lt;gson&gt; com.bratanex.servers.ExampleHosts &lt;dir&gt; [port]
 */
package com.bratanex.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ExampleHosts {
    private final HttpServer server;
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();

    private ExampleHosts(HttpServer server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1:port (0: any free port). */
    public static ExampleHosts start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        final ExampleHosts h = new ExampleHosts(s);
        s.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                h.dispatch(ex);
            }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return h;
    }

    /** Requests for this host name go to the service. */
    public ExampleHosts route(String host, HttpHandler service) {
        hosts.put(host.toLowerCase(), service);
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The JVM's plain-HTTP proxy setting names this server (loopback addresses stay direct). */
    public ExampleHosts pointJvmHere() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
        return this;
    }

    public void stop() {
        if (Integer.toString(getPort()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        server.stop(0);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestURI().getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
            }
            if (host != null && host.indexOf(':') > 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            HttpHandler service = host == null ? null : hosts.get(host.toLowerCase());
            if (service == null) {
                send(ex, 404, "text/plain", ("no such host: " + host).getBytes("UTF-8"));
            } else {
                service.handle(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    // ---- helpers shared by the services ----

    static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** name=value pairs of a query string or a form body, decoded as UTF-8. */
    static Map<String, String> params(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                // a malformed pair is left out
            }
        }
        return map;
    }

    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    /** All the services, their files under dir; stops on Enter. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/servers");
        ExampleHosts h = start(args.length > 1 ? Integer.parseInt(args[1]) : 80)
                .route("spam-lookup.example", new SpamLookupServer())
                .route("images.example", new FolderServer(new File(dir, "images")))
                .route("vendor.example", new FolderServer(new File(dir, "vendor")))
                .route("logs.example", new UploadServer(new File(dir, "logs")))
                .route("crash-reports.example", new UploadServer(new File(dir, "crash")))
                .route("yun.vendor.example", new WeChatServer())
                .route("pospal.example", new PospalServer());
        System.out.println("serving " + dir + " on 127.0.0.1:" + h.getPort());
        System.in.read();
        h.stop();
    }
}
