package com.bratanex.tele.pstn;

import android.content.Context;
import android.content.Intent;

import com.bratanex.dialer.LanScanner;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.sip.Media;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.TeleSession;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.SysUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * The landline (PSTN) line of the tele session. Every line action runs through the join session:
 * on the desk device the remote "pstn" is the local line, on a paired phone it is the device's
 * line reached over the LAN or the relay. The join session reports back through the listener
 * methods below, which drive the tele session (call list, ringtone, media, mic, broadcasts).
 */
public class PstnSession {
    private static final String TAG = "ZiTEL.PstnSession";
    private static PstnSession instance;
    /**
     * JoinApi can be initialised once per process, so the join session outlives a session and is
     * handed to the next one.
     */
    private static JoinSession joinSession;

    private TeleService service;
    private TeleSession session;
    /**
     * The join status: -1 offline, 0 idle, 1 ringing, 2 dialing, 3 in call
     */
    private int state = -1;
    /**
     * The remote of the current call, "pstn" or "pstn.r" over the relay
     */
    private String remote = "pstn";
    private int offHook = 0;
    private String lineState;

    public PstnSession(TeleService service, TeleSession session) {
        this.service = service;
        this.session = session;
        instance = this;
        if (joinSession == null) {
            joinSession = new JoinSession(service, this);
        } else {
            joinSession.listener = this;
        }
    }

    public static PstnSession getInstance() {
        return instance;
    }

    public int getState() {
        return state;
    }

    /**
     * Runs an AT command ("ATD<number>", "ATA", "ATH", "ATSVRC<devId>[@ip]") or dials a plain
     * number on the line. Returns 0 when the request was sent.
     */
    public int handleAt(String cmd, String line) {
        String extn = line == null || "pstn".equalsIgnoreCase(line) ? null : line;
        if (cmd == null) {
            return -1;
        }
        if (cmd.startsWith("ATSVRC")) {
            // bind this phone to the device "devId[@ip]"
            String devId = cmd.substring(6);
            String ip = null;
            int pos = devId.indexOf('@');
            if (pos > 0) {
                ip = devId.substring(pos + 1);
                devId = devId.substring(0, pos);
            }
            joinSession.login(devId, ip);
            return 0;
        }
        if (cmd.startsWith("ATD")) {
            return joinSession.dial(cmd.substring(3), extn);
        }
        if (cmd.equals("ATA")) {
            joinSession.answerCall(false);
            return 0;
        }
        if (cmd.equals("ATH")) {
            return joinSession.hangUp() ? 0 : -1;
        }
        if (cmd.equals("ATENTIRZS")) {
            scanEntFiles();
            return 0;
        }
        if (cmd.startsWith("AT")) {
            LogUtil.logError(TAG, "handleAt: not supported " + cmd);
            return -1;
        }
        return joinSession.dial(cmd, extn);
    }

    /**
     * Asks the devices on the LAN for their enterprise directory files; each answer goes to the
     * dialer as "IRZ" with "host:name.irx;name2.irx".
     */
    private void scanEntFiles() {
        new Thread(new Runnable() {
            public void run() {
                DatagramSocket sock = null;
                try {
                    sock = new DatagramSocket();
                    sock.setBroadcast(true);
                    sock.setSoTimeout(500);
                    LanScanner.scanLocalNetwork(service, sock, "ENT_IRZS");
                    long end = System.currentTimeMillis() + 2000;
                    byte[] buf = new byte[1500];
                    while (System.currentTimeMillis() < end) {
                        DatagramPacket pack = new DatagramPacket(buf, buf.length);
                        try {
                            sock.receive(pack);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        // type '1', payload length, sequence (2 bytes), then the file list
                        int len = Math.min(buf[1] & 0xFF, pack.getLength() - 4);
                        if (buf[0] != '1' || len < 1) {
                            continue;
                        }
                        Intent intent = new Intent("bratanex.tele.TELE_NOTIFY");
                        intent.putExtra("act", "IRZ");
                        intent.putExtra("msg", pack.getAddress().getHostAddress() + ":"
                                + new String(buf, 4, len));
                        SysUtil.sendDialerBroadcast(service, intent);
                    }
                    sock.close();
                } catch (Exception e) {
                    LogUtil.logException(TAG, e);
                } finally {
                    if (sock != null) {
                        sock.close();
                    }
                }
            }
        }).start();
    }

    /**
     * A query for the device: relay commands, or the local line daemon on the desk device
     */
    public String queryDevice(String cmd) {
        return joinSession.onRelayCommand(cmd);
    }

    /**
     * Pushes a message to the paired phones (key = one phone, null = all), off the calling thread
     */
    public void sendCmdAsync(final String key, final String msg) {
        new Thread(new Runnable() {
            public void run() {
                joinSession.pushMessage(key, msg);
            }
        }).start();
    }

    public boolean isReady() {
        return state >= 0;
    }

    /**
     * Sends DTMF keys, one request per key
     */
    public void setDeviceId(String keys) {
        if (keys == null) {
            return;
        }
        for (int i = 0; i < keys.length(); i++) {
            joinSession.sendDtmf(String.valueOf(keys.charAt(i)));
        }
    }

    /**
     * Coming to the foreground re-checks the login
     */
    public void setActive(boolean foreground) {
        if (foreground) {
            joinSession.checkLogin(service, false);
        }
    }

    /**
     * A message pushed to this phone
     */
    public boolean connectTo(String msg) {
        return joinSession.onActiveMsg(service, msg);
    }

    /**
     * Answers the ringing call; voicemail answers with the mic muted
     */
    public void setDeviceEnabled(boolean voicemail) {
        joinSession.answerCall(voicemail);
    }

    /**
     * Transfers the call to the number
     */
    public boolean transferCall(String number) {
        return joinSession.transferCall(number);
    }

    public boolean isSupported(String number) {
        return state >= 0 && PhoneNumberLocator.isPhoneNumber(number, false);
    }

    /**
     * Hook flash
     */
    public boolean hookFlash() {
        return joinSession.sendStatusCode();
    }

    /**
     * Hangs up, or declines a ringing call
     */
    public boolean hangUp() {
        return joinSession.hangUp();
    }

    /**
     * Runs on every tick: the join timeout, and on the desk device the line state, reported as
     * "LN" ONLINE/OFFLINE
     */
    public void pollDevice() {
        joinSession.checkTimeout();
        if (TeleConfig.isTeleAvailable()) {
            String ls = queryDaemon("line-state");
            if (ls != null && !ls.equals(lineState)) {
                lineState = ls;
                session.broadcastEvent("LN", ls, "pstn", "pstn");
            }
        }
    }

    /**
     * The push token changed: log in again
     */
    public void initDevice() {
        joinSession.refreshPushToken(service);
    }

    /**
     * The number dialled by tones is complete: the call is talking
     */
    public void reset() {
        joinSession.onTalkStart();
    }

    /**
     * 1 while the handset of the desk device is lifted
     */
    public int getOffHook() {
        if (TeleConfig.isTeleAvailable()) {
            String hs = queryDaemon("hook-state");
            if (hs != null) {
                offHook = "1".equals(hs) ? 1 : 0;
            }
        }
        return offHook;
    }

    /**
     * Unbinds this phone from the device
     */
    public boolean connectDevice() {
        return joinSession.clearAccount(service, false, true);
    }

    /**
     * A query to the local line daemon that gives up after 500 ms
     */
    private String queryDaemon(String cmd) {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(500);
            byte[] msg = cmd.getBytes();
            sock.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("127.0.0.1"),
                    TeleConfig.getUdpPort()));
            byte[] buf = new byte[256];
            DatagramPacket pack = new DatagramPacket(buf, buf.length);
            sock.receive(pack);
            // the reply ends with one byte that is not part of the text
            return new String(pack.getData(), 0, pack.getLength() - 1);
        } catch (Exception e) {
            return null;
        } finally {
            if (sock != null) {
                sock.close();
            }
        }
    }

    // The join session's listener

    /**
     * The voicemail delay passed while ringing
     */
    void notifyStop() {
        session.notifyVoicemail("pstn", remote);
    }

    /**
     * 10 = ringing, 11 = the caller's number arrived
     */
    void notifyEvent(int action, boolean saveName, String number) {
        session.notifyRing(action, saveName, number);
    }

    void notifyMsg(String action, String msg, String dest) {
        if (dest != null && dest.startsWith("pstn")) {
            remote = dest;
        }
        session.broadcastEvent(action, msg, "pstn", dest == null ? "pstn" : dest);
    }

    void setState(int stat) {
        state = stat;
        session.syncStatus(0, stat, remote);
    }

    /**
     * Starts the call's audio from the media host
     */
    void startMedia(String host, int port, String msg) {
        Media.Config config = new Media.Config(host, port, 3);
        Media inMedia = new Media(host, config, null);
        session.startTalking(false, "PSTN:" + remote, null, inMedia, "pstn", msg);
    }

    /**
     * A result such as "ATH/OK" or "RING/HANGUP"
     */
    void notifyPstn(String result) {
        LogUtil.logDebug(TAG, "pstn: " + result + ", state=" + state);
    }

    /**
     * The call ended: its audio stops
     */
    void release() {
        session.stopTalking(false, "PSTN:" + remote, "pstn", "release");
    }

    boolean isNetworkReady() {
        return NetUtil.isNetworkConnected(service);
    }

    /**
     * Stops the ringtone; 10 = answered, 12 = remote hangup, 14 = hangup
     */
    void setSignal(int action) {
        session.startRingtoneTimer(action);
    }

    boolean isConnected() {
        return session.isMicMuted();
    }

    boolean startService(Context ctx, boolean mute) {
        return session.setMicMute(ctx, mute);
    }
}
