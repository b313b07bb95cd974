/*
 * Stand-in for the desk device's hardware, so that device mode runs on this machine:
 * - the device nodes tele-int and tele-pio, as plain files in a directory that the setting
 *   (system property) "tele.dev.dir" points the app at;
 * - the landline daemon on UDP 127.0.0.1:15002, speaking the text protocol of the join-api
 *   stand-in (stubs/native/join-api.c) and answering the app's own queries ("line-state",
 *   "hook-state", "reg-control ..."); direct answers end with a NUL byte;
 * - the relay server on UDP 127.0.0.1:3578 (setting "tele.relay.host" = 127.0.0.1);
 * - the system daemon on TCP 127.0.0.1:16921 (SystemDaemon: folders and copies for the app).
 * The landline itself: a dialled call connects once its digits are sent (a line cannot tell when
 * the far end answers), ring() starts an incoming call with a caller number, either side hangs up,
 * and the line can be unplugged. Run alone with: java com.bratanex.desk.DeskDevice <dir>
 */
package com.bratanex.desk;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeskDevice {
    public static final int DAEMON_PORT = 15002;
    public static final int RELAY_PORT = 3578;
    /** at most this many phones register at a time */
    private static final int MAX_USERS = 3;

    private final DatagramSocket daemon;
    private final DatagramSocket relay;
    private final SystemDaemon system;
    private SocketAddress host;
    private final Map<String, String> users = new LinkedHashMap<String, String>();
    private String state = "IDLE";
    private boolean lineConnected = true;
    private boolean offHook;
    private final StringBuilder dialled = new StringBuilder();

    private DeskDevice() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        daemon = new DatagramSocket(null);
        daemon.setReuseAddress(true);
        daemon.bind(new InetSocketAddress(lo, DAEMON_PORT));
        relay = new DatagramSocket(null);
        relay.setReuseAddress(true);
        relay.bind(new InetSocketAddress(lo, RELAY_PORT));
        serve(daemon, "pstn");
        serve(relay, "pstn.r");
        system = new SystemDaemon();
    }

    /**
     * Makes the device nodes in dir, points the app at them and starts the daemon and the relay.
     */
    public static DeskDevice start(File dir) throws IOException {
        dir.mkdirs();
        new File(dir, "tele-int").createNewFile();
        new File(dir, "tele-pio").createNewFile();
        System.setProperty("tele.dev.dir", dir.getAbsolutePath());
        System.setProperty("tele.relay.host", "127.0.0.1");
        return new DeskDevice();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "target/desk"));
        System.out.println("desk device: nodes in " + System.getProperty("tele.dev.dir")
                + ", line daemon on 127.0.0.1:" + DAEMON_PORT);
        Thread.sleep(Long.MAX_VALUE);
    }

    public void stop() {
        daemon.close();
        relay.close();
        system.stop();
    }

    // The landline's outside world

    /** A call comes in: the line rings, then the caller's number arrives. */
    public synchronized void ring(String number) {
        state = "RINGING";
        toHost("req 0 pstn RING");
        toHost("req 2 pstn " + number);
    }

    /** The far end hangs up. */
    public synchronized void remoteHangup() {
        state = "IDLE";
        toHost("req 1 pstn HANGUP");
    }

    public synchronized void setLineConnected(boolean connected) {
        lineConnected = connected;
    }

    public synchronized void setOffHook(boolean lifted) {
        offHook = lifted;
    }

    /** IDLE, RINGING or TALKING */
    public synchronized String getState() {
        return state;
    }

    /** the number and keys sent on the line since the last call began */
    public synchronized String getDialled() {
        return dialled.toString();
    }

    private void serve(final DatagramSocket sock, final String line) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[2048];
                while (!sock.isClosed()) {
                    try {
                        DatagramPacket pack = new DatagramPacket(buf, buf.length);
                        sock.receive(pack);
                        handle(sock, pack.getSocketAddress(),
                                new String(pack.getData(), 0, pack.getLength(), "UTF-8"));
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "desk-" + line);
        t.setDaemon(true);
        t.start();
    }

    private void send(DatagramSocket sock, SocketAddress to, String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            sock.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            // the other end is gone
        }
    }

    private void later(final DatagramSocket sock, final SocketAddress to, final long ms, final String text) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    return;
                }
                send(sock, to, text);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void toHost(String event) {
        if (host != null) {
            send(daemon, host, event);
        }
    }

    private String userList() {
        StringBuilder sb = new StringBuilder();
        for (String entry : users.values()) {
            sb.append(entry).append(';');
        }
        return sb.toString();
    }

    private synchronized void handle(DatagramSocket sock, SocketAddress from, String msg) {
        String[] w = msg.split(" ", 4);
        String reply = null;
        if (msg.equals("hello")) {
            host = from;
            reply = "OK";
        } else if (msg.equals("line-state")) {
            reply = lineConnected ? "ONLINE" : "OFFLINE";
        } else if (msg.equals("hook-state")) {
            reply = offHook ? "1" : "0";
        } else if (msg.equals("reg-control users-list list")) {
            reply = "200 " + userList();     // "user@ip:port#info;" entries, as the app parses them
        } else if (msg.startsWith("reg-control black-list add ")) {
            users.remove(msg.substring(27).trim());
            reply = "200 OK";
        } else if (msg.startsWith("reg-control black-list delete ")) {
            reply = "200 OK";
        } else if (w[0].equals("register") && w.length == 4) {
            register(sock, from, w[1], w[2]);
        } else if ((w[0].equals("bind") || w[0].equals("unbind")) && sock == relay) {
            send(sock, from, w[0].equals("bind") ? "bind 200 pstn.r" : "unbind 200");
        } else if (w[0].equals("admin") && sock == relay && w.length >= 3) {
            send(sock, from, "admin " + w[2] + " 200 OK");
        } else if (w[0].equals("req") && w.length >= 3) {
            request(sock, from, Integer.parseInt(w[1]), w[2], w.length > 3 ? w[3] : "");
        } else if (w[0].equals("feed") && w.length >= 4) {
            // the answer to a ringing call: 200 takes it, 4xx declines it
            if (w[1].equals("0") && state.equals("RINGING")) {
                state = w[3].startsWith("200") ? "TALKING" : "IDLE";
            }
        } else {
            reply = "404 Unknown";
        }
        if (reply != null) {
            send(sock, from, reply + "\0");
        }
    }

    /** "-" is the device itself; a phone is refused beyond MAX_USERS */
    private void register(DatagramSocket sock, SocketAddress from, String user, String info) {
        if (!user.equals("-")) {
            if (!users.containsKey(user) && users.size() >= MAX_USERS) {
                send(sock, from, "renew 1 Too Many Users");
                return;
            }
            InetSocketAddress addr = (InetSocketAddress) from;
            users.put(user, user + "@" + addr.getAddress().getHostAddress() + ":" + addr.getPort() + "#" + info);
            send(sock, from, "renew 0 host@127.0.0.1:" + DAEMON_PORT + ";" + userList());
            return;
        }
        send(sock, from, "renew 0 " + userList());
    }

    private void request(DatagramSocket sock, SocketAddress from, int type, String remote, String body) {
        switch (type) {
            case 0: // dial
                if (!lineConnected) {
                    send(sock, from, "res 0 " + remote + " 503 No line");
                } else if (!state.equals("IDLE")) {
                    send(sock, from, "res 0 " + remote + " 486 Busy");
                } else {
                    state = "TALKING";
                    dialled.setLength(0);
                    dialled.append(body);
                    // seizing the line and sending the digits take a moment
                    later(sock, from, 50, "res 0 " + remote + " 100 Trying");
                    later(sock, from, 150, "res 0 " + remote + " 200 OK");
                }
                break;
            case 1: // hang up
                state = "IDLE";
                send(sock, from, "res 1 " + remote + " 200 OK");
                break;
            case 3: // DTMF
                dialled.append(body);
                send(sock, from, "res 3 " + remote + " 200 OK");
                break;
            case 4: // transfer: flash, then the number
            case 6: // flash
                send(sock, from, "res " + type + " " + remote + " 200 OK");
                break;
            default:
                send(sock, from, "res " + type + " " + remote + " 405 Not support");
        }
    }
}
