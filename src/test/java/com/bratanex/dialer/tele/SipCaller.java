package com.bratanex.dialer.tele;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The far end of an incoming SIP call, on a loopback UDP port: the registrar of the app's SIP line
 * (it accepts every REGISTER and keeps where it came from) and a caller that sends the app an
 * INVITE (or cancels it), acknowledges its 200 OK, answers its re-INVITE (hold) and confirms its BYE. It keeps
 * the lines it received and stops after close() or 30 s.
 */
class SipCaller extends Thread {
    private final DatagramSocket socket;
    final List<String> received = new CopyOnWriteArrayList<>();
    private volatile SocketAddress app;
    private volatile boolean running = true;
    private final long deadline = System.currentTimeMillis() + 30000;

    SipCaller() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(100);
        setDaemon(true);
        start();
    }

    int port() {
        return socket.getLocalPort();
    }

    boolean registered() {
        return app != null;
    }

    boolean got(String firstLine) {
        for (String r : received) {
            if (r.startsWith(firstLine)) return true;
        }
        return false;
    }

    /** calls the app's line from extension number, with an audio offer */
    void invite(String number, String to) throws Exception {
        String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 7020 RTP/AVP 0\r\na=sendrecv\r\n";
        send("INVITE sip:" + to + "@127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + port() + ";branch=z9hG4bKcall1\r\n"
                + "From: <sip:" + number + "@127.0.0.1>;tag=caller1\r\n"
                + "To: <sip:" + to + "@127.0.0.1>\r\n"
                + "Call-ID: incoming-1@127.0.0.1\r\nCSeq: 1 INVITE\r\n"
                + "Contact: <sip:" + number + "@127.0.0.1:" + port() + ">\r\n"
                + "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);
    }

    /** the caller gives up before an answer */
    void cancel() throws Exception {
        send("CANCEL sip:200@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port() + ";branch=z9hG4bKcall1\r\n"
                + "From: <sip:300@127.0.0.1>;tag=caller1\r\nTo: <sip:200@127.0.0.1>\r\n"
                + "Call-ID: incoming-1@127.0.0.1\r\nCSeq: 1 CANCEL\r\nContent-Length: 0\r\n\r\n");
    }

    void close() {
        running = false;
        socket.close();
    }

    private void send(String text) throws Exception {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(out, out.length, app));
    }

    @Override
    public void run() {
        byte[] buf = new byte[8192];
        while (running && System.currentTimeMillis() < deadline) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String first = msg.substring(0, msg.indexOf("\r\n"));
                received.add(first + " " + header(msg, "CSeq"));
                if (msg.startsWith("SIP/2.0 200") && header(msg, "CSeq").endsWith("INVITE")) {
                    send("ACK sip:app@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port() + ";branch=z9hG4bKack1\r\n"
                            + "From: " + header(msg, "From") + "\r\nTo: " + header(msg, "To") + "\r\nCall-ID: "
                            + header(msg, "Call-ID") + "\r\nCSeq: 1 ACK\r\nContent-Length: 0\r\n\r\n");
                } else if (!msg.startsWith("SIP/2.0") && !first.startsWith("ACK")) {
                    if (first.startsWith("REGISTER")) app = p.getSocketAddress();
                    StringBuilder sb = new StringBuilder("SIP/2.0 200 OK\r\n");
                    for (String h : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
                        sb.append(h).append(": ").append(header(msg, h)).append("\r\n");
                    }
                    // a re-INVITE (hold) is answered with the matching audio direction
                    String sdp = first.startsWith("INVITE") ? "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 7020 RTP/AVP 0\r\na="
                            + (msg.contains("a=sendonly") ? "recvonly" : "sendrecv") + "\r\n" : "";
                    if (sdp.length() > 0) sb.append("Content-Type: application/sdp\r\n");
                    sb.append("Content-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp);
                    byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            } catch (SocketTimeoutException ignored) {
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }
        socket.close();
    }

    private static String header(String msg, String name) {
        int i = msg.indexOf("\r\n" + name + ":");
        if (i < 0) return "";
        int start = i + name.length() + 3;
        return msg.substring(start, msg.indexOf("\r\n", start)).trim();
    }
}
