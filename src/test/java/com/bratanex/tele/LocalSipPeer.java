package com.bratanex.tele;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The far end for SIP tests: a registrar and callee on a loopback UDP port. It accepts every
 * REGISTER, answers an INVITE with 180 Ringing and then 200 OK (with an audio SDP), and confirms
 * BYE, MESSAGE and INFO. It keeps the request lines it received. It stops after close() or 30 s.
 */
public class LocalSipPeer extends Thread {
    final DatagramSocket socket;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    private final long deadline = System.currentTimeMillis() + 30000;

    public LocalSipPeer() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(100);
        setDaemon(true);
        start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public boolean received(String method) {
        for (String r : requests) {
            if (r.startsWith(method + " ")) {
                return true;
            }
        }
        return false;
    }

    public void close() {
        running = false;
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[8192];
        while (running && System.currentTimeMillis() < deadline) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (msg.startsWith("SIP/2.0")) {
                    continue;
                }
                requests.add(msg.substring(0, msg.indexOf("\r\n")));
                String method = msg.substring(0, msg.indexOf(' '));
                if ("INVITE".equals(method)) {
                    reply(p, msg, "180 Ringing", null);
                    Thread.sleep(100);
                    reply(p, msg, "200 OK", "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 7010 RTP/AVP 0\r\na=sendrecv\r\n");
                } else if (!"ACK".equals(method)) {
                    reply(p, msg, "200 OK", null);
                }
            } catch (SocketTimeoutException ignored) {
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
        socket.close();
    }

    private void reply(DatagramPacket to, String req, String status, String body) throws Exception {
        StringBuilder sb = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String h : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
            sb.append(h).append(": ").append(header(req, h)).append("\r\n");
        }
        sb.append("Content-Length: ").append(body == null ? 0 : body.length()).append("\r\n\r\n");
        if (body != null) {
            sb.append(body);
        }
        byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(out, out.length, to.getSocketAddress()));
    }

    private static String header(String msg, String name) {
        int i = msg.indexOf("\r\n" + name + ":");
        if (i < 0) {
            return "";
        }
        int start = i + name.length() + 3;
        return msg.substring(start, msg.indexOf("\r\n", start)).trim();
    }
}
