package com.bratanex.dialer;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class LanScanner {

    private static int packetSeq = 1;

    /**
     * Returns 1 when sent, -1 on an IOException or on a SocketException whose message contains
     * ENETUNREACH after its first character, and 0 on any other SocketException.
     */
    private static int sendPacket(DatagramSocket sock, InetAddress inetAddr, int port, byte[] data, int dataLen) {

        try {
            DatagramPacket pkt = new DatagramPacket(data, dataLen, inetAddr, port);
            sock.send(pkt);
        } catch (SocketException e) {
            String emsg = e.getMessage();
            e.printStackTrace();
            if (emsg.indexOf("ENETUNREACH") > 0) {
                return -1; // a serious error, no interface valid.
            }
            return 0; // minor error
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 1;
    }

    private static String ipToString(int addr) {

        StringBuilder buf = new StringBuilder();
        buf.append(addr & 0xFF).append(".").append((addr >> 8) & 0xFF);
        buf.append(".").append((addr >> 16) & 0xFF).append(".");
        buf.append((addr >> 24) & 0xFF);
        return buf.toString();
    }

    public static void scanLocalNetwork(Context ctxt, DatagramSocket sock, String devId) {

        if (devId == null) {
            LogUtil.logDebug("AcmeTel.LocalIp", "devId is null, return.");
            return;
        }

        // Without tele support the scan requires Wi-Fi to be enabled; with it, Wi-Fi state is not
        // checked.
        if (!TeleConfig.isTeleAvailable()) {
            WifiManager wifiMgr = (WifiManager) ctxt.getSystemService(Context.WIFI_SERVICE);
            if (!wifiMgr.isWifiEnabled()) {
                LogUtil.logDebug("AcmeTel.LocalIp", "No Wifi enabled.");
                return; // Wifi disabled
            }
        }

        System.currentTimeMillis();
        // A netDest of -1 makes all four address bytes 0xFF, so the packet goes to
        // 255.255.255.255. A setting (system property "tele.lan.dest", e.g. 127.0.0.1) can point
        // the scan at one address instead.
        sendDiscovery(sock, destFromSetting(), PstnConfig.getSipPortA(), devId);
    }

    /**
     * The address in the order sendDiscovery reads it: the first octet in the low byte.
     */
    private static int destFromSetting() {
        String dest = System.getProperty("tele.lan.dest");
        if (dest == null) {
            return -1;
        }
        String[] parts = dest.split("\\.");
        int addr = 0;
        for (int i = 0; i < 4 && i < parts.length; i++) {
            addr |= (Integer.parseInt(parts[i]) & 0xFF) << (8 * i);
        }
        return addr;
    }

    private static void sendDiscovery(
            DatagramSocket sock, int netDest, int port, String devId) {

        try {
            InetAddress inetDest = InetAddress.getByAddress(
                    new byte[] { (byte) (netDest & 0xFF), (byte) ((netDest >> 8) & 0xFF),
                            (byte) ((netDest >> 16) & 0xFF), (byte) (netDest >> 24) });
            long packet_seq;
            String payload = null;
            int pktType;

            // Matched case-insensitively. DEV_LIST sends type '2' with payload discover, and
            // ENT_IRZS sends type '1' with payload list, both with sequence 0. Any other id sends
            // type 'C', sequence 1 and the LogUtil.md5 result of the id with ACME appended.
            if ("DEV_LIST".equalsIgnoreCase(devId)) {
                payload = "discover";
                pktType = '2';
                packet_seq = 0;
            } else if ("ENT_IRZS".equalsIgnoreCase(devId)) {
                payload = "list";
                pktType = '1';
                packet_seq = 0;
            } else {
                payload = LogUtil.md5(devId + "ACME");
                pktType = 'C';
                packet_seq = 1;
            }

            byte[] data = payload.getBytes();

            // Four header bytes, then the payload, then eight trailing bytes that sendLen leaves
            // out of the datagram. For discover, 8 payload bytes give a 20-byte buffer and a
            // 12-byte datagram.
            byte[] buf = new byte[4 + data.length + 8];
            buf[0] = (byte) (pktType); // packet type
            // Held in a single byte, so payload lengths above 255 wrap around.
            buf[1] = (byte) (data.length); // payload length

            // store packet sequence number
            buf[2] = (byte) (packet_seq >> 8);
            // The sequence number is stored big-endian across bytes 2 and 3.
            buf[3] = (byte) (packet_seq & 0xFF);
            // store payload
            for (int i = 0; i < data.length; i++)
                buf[i + 4] = data[i];

            int sendLen = buf.length - 8;

            // substring(1) drops the leading slash that InetAddress.toString prints for an address
            // created without a host name.
            String log = inetDest.toString().substring(1) + ":" + PstnConfig.getSipPortA();
            LogUtil.logDebug("AcmeTel.LocalIp", "SCANNING ... " + log + ", " + StringUtil.dumpBytes(buf, sendLen));

            if (sendPacket(sock, inetDest, port, buf, sendLen) != 1) {
                LogUtil.logError("AcmeTel.LocalIp", "sendPacket error.");
            }

        } catch (Exception e) {
            LogUtil.logError("AcmeTel.LocalIp", ipToString(netDest) + ", " + e.getLocalizedMessage());
        }
    }
}
