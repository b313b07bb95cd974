package com.bratanex.tele;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bratanex.dialer.contacts.ContactsSyncManager;
import com.bratanex.dialer.tele.SubscriptionTokenManager;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.extra.DeviceSerial;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.Crypto;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.SysUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The desk device's LAN server on one port: TCP for the requests of dialer.tele.TcpClient (a
 * command such as "{GET:PSTN_CFG}" padded to 16 bytes with '>', then data, then "\n{END}\n"; the
 * reply runs until the server closes) and UDP for LanScanner's discovery packets (type, payload
 * length, sequence high, sequence low, payload). Call notices go by UDP to the LAN clients that
 * scanned for the device.
 */
public class TcpServer {
    private static final String TAG = "ZiTEL.TcpServer";
    private static final String END = "\n{END}\n";

    private TeleService service;
    private Handler handler;
    private ServerSocket serverSocket;
    private DatagramSocket udpSocket;
    private volatile boolean running;
    /**
     * LAN clients that scanned for this device, with the time they did
     */
    private final Map<SocketAddress, Long> clients = new LinkedHashMap<SocketAddress, Long>();
    /**
     * Sends the call notices in order, off the main thread that most of them come from (Android
     * refuses network use there)
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public TcpServer(TeleService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    public void startServer(int port) {
        try {
            serverSocket = new ServerSocket(port);
            udpSocket = new DatagramSocket(port);
        } catch (IOException e) {
            LogUtil.logException(TAG, e);
            stop();
            return;
        }
        running = true;
        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket sock = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(sock);
                            }
                        }).start();
                    } catch (IOException e) {
                        if (running) {
                            LogUtil.logException(TAG, e);
                        }
                    }
                }
            }
        }, "TcpServer").start();
        new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[512];
                while (running) {
                    try {
                        DatagramPacket pack = new DatagramPacket(buf, buf.length);
                        udpSocket.receive(pack);
                        onDiscovery(pack);
                    } catch (IOException e) {
                        if (running) {
                            LogUtil.logException(TAG, e);
                        }
                    }
                }
            }
        }, "TcpServer.udp").start();
        LogUtil.logInfo(TAG, "listening on " + port);
    }

    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        if (udpSocket != null) {
            udpSocket.close();
        }
        sender.shutdown();
    }

    /**
     * A call notice: state, number, subscription, date and the record path
     */
    public void sendCallNotify(String state, String number, long subId, long date, String record) {
        notifyClients("CALL:" + state + "," + number + "," + subId + "," + date + ","
                + (record == null ? "" : record));
    }

    /**
     * A line notice: line type, CONNECTED/DISCONNECTED and the reason
     */
    public void sendConnectNotify(String line, String status, String reason) {
        notifyClients("LINE:" + line + "," + status + "," + (reason == null ? "" : reason));
    }

    private void notifyClients(String text) {
        if (udpSocket == null || sender.isShutdown()) {
            return;
        }
        final byte[] data = packet('N', 0, text);
        final long now = System.currentTimeMillis();
        sender.execute(new Runnable() {
            public void run() {
                synchronized (clients) {
                    for (Map.Entry<SocketAddress, Long> client : clients.entrySet()) {
                        // clients are kept for 10 minutes after their last scan
                        if (now - client.getValue() > 600000) {
                            continue;
                        }
                        try {
                            udpSocket.send(new DatagramPacket(data, data.length, client.getKey()));
                        } catch (IOException e) {
                            LogUtil.logWarn(TAG, "notify " + client.getKey() + ": " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    private static byte[] packet(int type, int seq, String payload) {
        byte[] data = payload.getBytes();
        byte[] buf = new byte[4 + data.length];
        buf[0] = (byte) type;
        buf[1] = (byte) data.length;
        buf[2] = (byte) (seq >> 8);
        buf[3] = (byte) (seq & 0xFF);
        System.arraycopy(data, 0, buf, 4, data.length);
        return buf;
    }

    /**
     * '2' "discover" is answered with the device serial and '1' "list" with the enterprise
     * directory files ("name.irx;name2.irx"); 'C' md5(devId + "ACME") only by the device of
     * that id.
     */
    private void onDiscovery(DatagramPacket pack) throws IOException {
        byte[] buf = pack.getData();
        if (pack.getLength() < 4) {
            return;
        }
        int type = buf[0];
        int len = Math.min(buf[1] & 0xFF, pack.getLength() - 4);
        int seq = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        String payload = new String(buf, 4, len);
        String serial = DeviceSerial.getSerial(service).toUpperCase();
        String reply = null;
        if (type == '2' && "discover".equals(payload)) {
            reply = serial;
        } else if (type == '1' && "list".equals(payload)) {
            reply = listEntFiles();
        } else if (type == 'C' && payload.equals(LogUtil.md5(serial + "ACME"))) {
            reply = serial;
        }
        if (reply == null) {
            return;
        }
        synchronized (clients) {
            clients.put(pack.getSocketAddress(), System.currentTimeMillis());
        }
        byte[] out = packet(type, seq, reply);
        udpSocket.send(new DatagramPacket(out, out.length, pack.getSocketAddress()));
    }

    private static String listEntFiles() {
        StringBuilder sb = new StringBuilder();
        String[] names = new File(SetupOptions.getDirectory(7)).list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".irx")) {
                    String entry = (sb.length() > 0 ? ";" : "") + name;
                    // the reply's length must fit the packet's one length byte
                    if (sb.toString().getBytes().length + entry.getBytes().length > 255) {
                        break;
                    }
                    sb.append(entry);
                }
            }
        }
        return sb.toString();
    }

    private void serve(Socket sock) {
        try {
            sock.setSoTimeout(3000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            // the command runs up to its '}', then comes the '>' padding
            StringBuilder cmd = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && cmd.length() < 256) {
                cmd.append((char) c);
                if (c == '}') {
                    break;
                }
            }
            String command = cmd.toString();
            LogUtil.logDebug(TAG, sock.getInetAddress() + ": " + command);
            byte[] more = readData(in, command.startsWith("{PUT:VCF="));
            byte[] reply = handle(command, more, sock);
            if (reply != null) {
                out.write(reply);
            }
            out.flush();
            sock.shutdownOutput();
        } catch (IOException e) {
            LogUtil.logWarn(TAG, "serve: " + e.getMessage());
        } finally {
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads what follows the command up to "\n{END}\n". Commands without data end early: a pause
     * of 300 ms ends them (downloads send no end flag).
     */
    private static byte[] readData(InputStream in, boolean withData) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        long deadline = System.currentTimeMillis() + (withData ? 60000 : 300);
        while (!os.toString("ISO-8859-1").endsWith(END) && System.currentTimeMillis() < deadline) {
            if (!withData && in.available() <= 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            int n = in.read(buf);
            if (n < 0) {
                break;
            }
            os.write(buf, 0, n);
        }
        byte[] all = os.toByteArray();
        int p = os.toString("ISO-8859-1").lastIndexOf(END);
        if (p < 0) {
            return all;
        }
        byte[] data = new byte[p];
        System.arraycopy(all, 0, data, 0, p);
        return data;
    }

    private byte[] handle(String command, byte[] more, Socket sock) throws IOException {
        if (command.equals("{GET:DEVINFO}")) {
            return (DeviceSerial.getSerial(service).toUpperCase() + "@" + NetUtil.getLocalIpAddress()
                    + " " + android.os.Build.MODEL).getBytes();
        }
        if (command.equals("{GET:VERSION}")) {
            return service.getSession().executeCommand("version").getBytes();
        }
        if (command.equals("{GET:PSTN_CFG}")) {
            return PstnConfig.toConfigString().getBytes();
        }
        if (command.equals("{GET:SIP_CFGS}")) {
            StringBuilder sb = new StringBuilder();
            for (SipAccount account : SipAccount.loadAccounts(service)) {
                sb.append(account.toString());
            }
            // keyed by the client's address as the client sees its own end
            String key = (sock.getInetAddress() + ":" + sock.getPort()).replace('.', ':');
            return Crypto.transform(sb.toString().getBytes(), key, true);
        }
        if (command.startsWith("{REG:BUND=")) {
            String args = command.substring(10, command.length() - 1);
            int p = args.lastIndexOf(':');
            String result = "FAILED";
            if (p > 0) {
                result = register(service, args.substring(0, p), args.substring(p + 1),
                        sock.getInetAddress().getHostAddress());
            }
            return (result + " " + DeviceSerial.getSerial(service).toUpperCase()).getBytes();
        }
        if (command.startsWith("{PUT:VCF=")) {
            return ("OK " + importContacts(more, command.substring(9, command.length() - 1)))
                    .getBytes();
        }
        if (command.startsWith("{GET:IR2=")) {
            return readEntFile(command.substring(9, command.length() - 1));
        }
        return "{ERR:NOCMDS}".getBytes();
    }

    /**
     * Pairs a phone by the verify code shown on the device. At most three phones are paired.
     */
    private static String register(Context ctx, String subId, String code, String address) {
        String result = TeleConfig.verifyCode(code);
        if ("OK".equals(result)) {
            SubscriptionTokenManager.recordPendingCode(subId, code);
            result = TeleSession.resolveName(ctx, subId, code, address);
        }
        LogUtil.logInfo(TAG, "register " + subId + " >> " + result);
        return result;
    }

    private int importContacts(byte[] data, String count) throws IOException {
        int max = 10000;
        try {
            max = Integer.parseInt(count);
        } catch (NumberFormatException e) {
        }
        // the cards follow the command's '>' padding
        int start = 0;
        while (start < data.length && data[start] == '>') {
            start++;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(data, start, data.length - start), "utf-8"));
        // the cards wait in ContactsSyncManager.parsedContacts until the device's user confirms
        // (the launcher's dialog, then MobileSyncActivity act=recv saves them)
        int done = new ContactsSyncManager(handler).importContacts(service, reader, 0, max, false);
        Message msg = handler.obtainMessage(-97, done, max, "VCF");
        handler.sendMessage(msg);
        Bundle bundle = new Bundle();
        Intent intent = new Intent("bratanex.tele.TELE_NOTIFY");
        bundle.putString("act", "CONTACTS RECVED");
        bundle.putString("msg", done + "/" + max);
        intent.putExtras(bundle);
        SysUtil.sendDialerBroadcast(service, intent);
        return done;
    }

    /**
     * A file of the enterprise directory; a 12-byte reply means it was not found
     */
    private byte[] readEntFile(String name) throws IOException {
        File dir = new File(SetupOptions.getDirectory(7));
        File file = new File(dir, name);
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)
                || !file.isFile()) {
            return "{ERR:NOFILE}".getBytes();
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream is = new FileInputStream(file);
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) {
            os.write(buf, 0, n);
        }
        is.close();
        return os.toByteArray();
    }

    /**
     * Local logins come from this device itself
     */
    public static boolean isLocalAddress(String ip) {
        if (ip == null) {
            return false;
        }
        if (ip.startsWith("/")) {
            ip = ip.substring(1);
        }
        int p = ip.lastIndexOf(':');
        if (p > 0 && ip.indexOf('.') > 0) {
            ip = ip.substring(0, p);
        }
        return "127.0.0.1".equals(ip) || "::1".equals(ip) || "localhost".equals(ip)
                || ip.equals(NetUtil.getLocalIpAddress());
    }

    /**
     * A paired phone logs in with md5(its id + the nonce it was given)
     */
    public static boolean callNumber(TeleService service, String auth, String nonce) {
        if (auth == null || nonce == null) {
            return false;
        }
        SharedPreferences sp = service.getSharedPreferences(service.getPackageName(),
                Context.MODE_MULTI_PROCESS);
        for (int i = 0; i < 8; i++) {
            String subId = sp.getString("subId_" + i, null);
            if (subId != null && sp.getString("token_" + i, null) != null
                    && auth.equalsIgnoreCase(LogUtil.md5(subId + nonce))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A request of a logged-in client: {"cmd":"close"} ends the connection, {"cmd":"dial",
     * "number":…, "line":…} dials, any other cmd runs as a session command ("hold:pstn",
     * "hook_flash", "missed" …).
     */
    public static String jsonDispatch(TeleService service, String json) {
        try {
            JSONObject req = new JSONObject(json);
            String cmd = req.getString("cmd");
            if ("close".equalsIgnoreCase(cmd)) {
                return "CLOSE";
            }
            String result;
            if ("dial".equals(cmd)) {
                int retn = service.getSession().dial(req.getString("number"),
                        req.optString("line", null), false);
                result = Integer.toString(retn);
            } else {
                result = service.getSession().executeCommand(cmd);
            }
            JSONObject res = new JSONObject();
            res.put("ret", 200);
            res.put("message", result);
            return res.toString();
        } catch (JSONException e) {
            return "{\"ret\":400,\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
    }
}
