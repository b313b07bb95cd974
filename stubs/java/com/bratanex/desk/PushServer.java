/*
 * Stand-in for the push server the desk device posts to (JoinSession.pushMessage, "msg=…&token=…"
 * to /pushsvr): an HTTP server on 127.0.0.1 that keeps each message with its token, for the
 * phone that the token names. start() points the setting "tele.push.url" at it.
 */
package com.bratanex.desk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PushServer {
    private final HttpServer server;
    private final List<String[]> messages = new ArrayList<String[]>();

    private PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/pushsvr", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
                String msg = null, token = null;
                for (String pair : os.toString("UTF-8").split("&")) {
                    int p = pair.indexOf('=');
                    if (p > 0 && pair.startsWith("msg")) {
                        msg = pair.substring(p + 1);
                    } else if (p > 0 && pair.startsWith("token")) {
                        token = URLDecoder.decode(pair.substring(p + 1), "UTF-8");
                    }
                }
                byte[] reply;
                if (msg == null || token == null) {
                    reply = "400 msg and token required".getBytes();
                    ex.sendResponseHeaders(400, reply.length);
                } else {
                    synchronized (messages) {
                        messages.add(new String[] { token, msg });
                    }
                    reply = "200 OK".getBytes();
                    ex.sendResponseHeaders(200, reply.length);
                }
                OutputStream out = ex.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
    }

    public static PushServer start(int port) throws IOException {
        PushServer push = new PushServer(port);
        System.setProperty("tele.push.url", "http://127.0.0.1:" + push.server.getAddress().getPort() + "/pushsvr");
        return push;
    }

    /** the messages pushed so far, each as {token, message} */
    public List<String[]> getMessages() {
        synchronized (messages) {
            return new ArrayList<String[]>(messages);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
