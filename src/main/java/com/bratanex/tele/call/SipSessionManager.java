/*
 * Keeps one SipAgent per numbered SIP line, built from the stored SipAccount list, and passes call
 * actions and events between those agents and a TeleSession listener. The constructor initialises
 * Sip, resets the port counters and runs reloadAccounts, which fills the lines map and registers
 * every account that has credentials. Public actions (dial, answer, hold, end, video change,
 * transfer, SMS, DTMF) resolve a line id, look up its agent and call it. Agent callbacks arrive
 * through a per-line SipCallListener in the package-private methods, and most of them simply
 * forward to the listener. State shared across calls is the lines map, the current call record
 * refreshed by updateCallState, and audio/video port counters that grow by 2 for each new media
 * description.
 */
package com.bratanex.tele.call;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bratanex.util.NetUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.LogUtil;
import com.bratanex.dialer.DeviceProfile;
import com.bratanex.dialer.ent.GroupHelper;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.sip.Media;
import com.bratanex.sip.Sip;
import com.bratanex.tele.CallRecord;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.TeleSession;

import java.util.LinkedHashMap;
import java.util.List;

public class SipSessionManager {
    /**
     * Call record the listener reports as current after the latest updateCallState, or null when
     * it reports none; sendKeys, answerRingingCall, endActiveCall and activePeerInfo all act on
     * it.
     */
    private CallRecord activeCall;
    private boolean foreground;
    /**
     * Number of the last outgoing call that succeeded; sendCommand puts it in place of a null
     * second argument on ATD events.
     */
    private String lastPeer;
    private TeleService service;
    private TeleSession sipListener;
    /**
     * Agents keyed by line id, which is the account's list position plus one; reloadAccounts
     * always creates the map, so it is non-null once the constructor has returned.
     */
    private LinkedHashMap<Integer, SipAgent> lines = null;
    /**
     * toString of each account as seen at the last reload, keyed like lines; a null map tells
     * reloadAccounts that it is running for the first time.
     */
    private LinkedHashMap<Integer, String> lastConfigs = null;
    private boolean notifyEnabled = true;
    /**
     * Last call state recorded for the line the listener treats as current; the delayed handler
     * check acts only while this is 1.
     */
    private int lastStatus = -1;
    /**
     * Port counters are incremented before use, so the first audio port handed out is 5080 and the
     * first video port is 6080.
     */
    private int audioPort = 5078;
    private int videoPort = 6078;
    /**
     * Local IP captured when a state-0 update arrives; while it is null, setForeground never
     * detects an address change.
     */
    private String networkKey = null;
    /**
     * Time of the last full check in setForeground, used to space those checks more than 1000 ms
     * apart.
     */
    private long lastCheckTime = 0;
    /**
     * Time at which the latest delayed check for a state-1 call falls due; it lets the handler
     * ignore older messages.
     */
    private long delayUntil = 0;
    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds the
     * manager; it handles message 30 from updateCallState and the runnable posted by onReferTo.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 30:
                    // Delayed check of a call that is still ringing
                    long now = System.currentTimeMillis();
                    // An older message falls through once a newer state-1 update has pushed
                    // delayUntil later: with delayUntil = now + 5000, the difference 5000 is not
                    // below 1000 and nothing happens.
                    if (SipSessionManager.this.lastStatus == 1 && SipSessionManager.this.delayUntil - now < 1000) {
                        // arg1 and obj carry the line id and peer exactly as updateCallState
                        // packed them.
                        String line = "SIP" + msg.arg1;
                        String peerNumber = (String) msg.obj;
                        // The voicemail notice is raised only if the listener still knows the
                        // peer; otherwise the check only logs.
                        if (SipSessionManager.this.sipListener.isPeerInCall(peerNumber)) {
                            LogUtil.logDebug("ZiSIP.Session", "handler: delay.. " + line + ":" + peerNumber + ", lastDelay=" + SipSessionManager.this.delayUntil + "/" + now + ", " + (SipSessionManager.this.delayUntil - now) + "ms, " + SipSessionManager.this.statusSummary());
                            SipSessionManager.this.sipListener.notifyVoicemail(line, peerNumber);
                            return;
                        }
                        LogUtil.logError("ZiSIP.Session", "Peer not exists. peer=" + peerNumber);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Sip.init must run before reloadAccounts, because reloadAccounts may create and register
     * agents straight away.
     */
    public SipSessionManager(TeleService service, TeleSession listener) {
        this.service = service;
        this.sipListener = listener;
        Sip.init(service);
        resetPorts();
        reloadAccounts();
    }

    /**
     * Returns -1 without any broadcast when the agent cannot build a URI; otherwise returns
     * makeCall's code. A 0 records state 2, remembers the peer and broadcasts ATD with the number
     * and line; any other code broadcasts ATD ERROR for the line.
     */
    private int placeCall(SipAgent sip, int sipId, String line, String peer, boolean isVideo) {
        String uri = sip.buildUri(peer);
        if (uri == null) {
            return -1;
        }
        // Video is added to the offer only when the agent reports exactly one call and isVideo is
        // false; every call takes fresh ports from the counters.
        boolean callVideo = (sip.getCallCount() == 1) && !isVideo;
        Media media = createMedia(callVideo);
        int retn = sip.makeCall(uri, media, isVideo);
        LogUtil.logDebug("ZiSIP.Session", "sip.makeCall: " + line + ":" + peer + ", port=" + media.audio.config.port + ", peer=" + uri + ", return=" + retn);
        if (retn == 0) {
            updateCallState(sipId, uri, 2, null);
            this.lastPeer = peer;
            sendCommand("ATD", peer, line, uri);
        } else {
            sendCommand("ATD", "ERROR", "SIP" + sipId, uri);
        }
        return retn;
    }

    /**
     * An existing agent is released and dropped when the account has no credentials or
     * isOtherAccount is true for its transport. A new agent is made only when none remains and
     * credentials exist. Any exception is logged and swallowed, so callers cannot see a failed
     * registration.
     */
    private void registerAccount(int sipId, SipAccount account) {
        LogUtil.logInfo("ZiSIP.Session", "regSipAccount: SIP" + sipId + ", " + account.toString());
        try {
            if (this.lines == null) {
                this.lines = new LinkedHashMap<>();
            }
            SipAgent sip = this.lines.get(Integer.valueOf(sipId));
            if (sip != null && (!account.hasCredentials() || sip.isOtherAccount(account.getTransportName()))) {
                LogUtil.logError("ZiSIP.Session", "release sip account " + account.getLineId());
                sip.release();
                sip = null;
                this.lines.remove(Integer.valueOf(sipId));
            }
            if (sip == null && account.hasCredentials()) {
                // Each agent gets its own SipCallListener bound to this line id and manager, which
                // is how its callbacks reach the package-private methods here.
                sip = new SipAgent(sipId, account.getTransportName(), buildUserAgent(), account.getUserName(), account.getDisplayName(), new SipCallListener(sipId, this));
                this.lines.put(Integer.valueOf(sipId), sip);
            }
            if (sip != null) {
                sip.register(account);
            }
        } catch (Exception e) {
            LogUtil.logException("ZiSIP.Session", e);
        }
    }

    /**
     * For a name like "sip3" (any case, digit at index 3) it returns that digit even if no agent
     * exists; only one digit is read, so "SIP12" gives 1. Any other input, null included, falls
     * back to the lowest id from 1 below DeviceProfile.deviceType that has an agent, or -1.
     */
    private int findLine(String line) {
        if (line == null || line.length() < 4 || !"SIP".equalsIgnoreCase(line.substring(0, 3)) || !StringUtil.isDigit(line.charAt(3))) {
            for (int i = 1; i < DeviceProfile.deviceType; i++) {
                if (this.lines.get(Integer.valueOf(i)) != null) {
                    return i;
                }
            }
            return -1;
        }
        int sipId = line.charAt(3) - '0';
        return sipId;
    }

    /**
     * Builds "brand model version.MajMinPatch" on telephony-capable devices, leaving out the brand
     * when the model already starts with it, and a fixed label plus version otherwise. Library
     * version parts are joined without separators, so app version 1.2 with Sip 2, 4, 1 ends in
     * "1.2.241".
     */
    private String buildUserAgent() {
        String version = null;
        try {
            PackageInfo info = this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
        }
        // A failed package lookup leaves version null, and the built-in literal is then cut at its
        // first space (char 32).
        if (version == null) {
            version = "3.3.9 (20181119)";
            int sp = "3.3.9 (20181119)".indexOf(32);
            if (sp > 0) {
                version = "3.3.9 (20181119)".substring(0, sp);
            }
        }
        StringBuffer ua = new StringBuffer();
        if (TeleConfig.isTeleAvailable()) {
            if (!Build.MODEL.startsWith(Build.BRAND)) {
                ua.append(Build.BRAND);
                ua.append(' ');
            }
            ua.append(Build.MODEL);
        } else {
            ua.append("IR2CO SIP");
        }
        ua.append(' ').append(version).append('.').append(Sip.versionMajor()).append(Sip.versionMinor()).append(Sip.versionPatch());
        return ua.toString();
    }

    /**
     * Stepping by 2 keeps audio ports even; the counter only goes back down through resetPorts.
     */
    private int nextAudioPort() {
        this.audioPort += 2;
        return this.audioPort;
    }

    /**
     * Appends the active count of each agent with id 0 to 7; the result is used only in log lines.
     */
    private String statusSummary() {
        StringBuffer status = new StringBuffer();
        status.append("sipStatus: ");
        for (int i = 0; i < 8; i++) {
            if (this.lines.get(Integer.valueOf(i)) != null) {
                status.append(this.lines.get(Integer.valueOf(i)).getActiveCount());
                if (i > 0) {
                    status.append(",");
                }
            }
        }
        if (this.activeCall != null) {
            status.append(", active=");
            status.append(this.activeCall.callKey);
        }
        return status.toString();
    }

    /**
     * Expects a URI containing ':' and '@' and takes the number between the first of each, so
     * "sip:100@host" gives "100". Then it records state 2 and broadcasts ATD, as placeCall does on
     * success.
     */
    void startCallFromUri(int sipId, String line, String uri) {
        int pos = uri.indexOf(58) + 1;
        int sp = uri.indexOf(64);
        String peer = uri.substring(pos, sp);
        updateCallState(sipId, uri, 2, null);
        this.lastPeer = peer;
        sendCommand("ATD", peer, "SIP" + sipId, uri);
    }

    /**
     * Accepts only the exact four-character form "SIPn"; malformed input, an unknown line or a
     * missing map all return -1, the same value dial treats as offline.
     */
    public int lineStatus(String line) {
        SipAgent sip;
        if (line == null || this.lines == null || !line.toUpperCase().startsWith("SIP") || line.length() != 4 || line.charAt(3) < '0' || line.charAt(3) > '9' || (sip = this.lines.get(Integer.valueOf(line.charAt(3) - '0'))) == null) {
            return -1;
        }
        return sip.getActiveCount();
    }

    /**
     * Returns the result of the first member's call, or -1 when no usable line exists or the line
     * is offline.
     */
    public int dial(String peer, String line, boolean isVideo) {
        int lastRetn = -1;
        int sipId = findLine(line);
        SipAgent sip = null;
        if (sipId >= 0) {
            sip = this.lines.get(Integer.valueOf(sipId));
        }
        // Line id 0 and the not-found value -1 are both rejected here, with an ATD ERROR
        // broadcast.
        if (sipId < 1 || sip == null) {
            sendCommand("ATD", "ERROR", "SIP" + sipId, "<sip:" + peer + "@null>");
            LogUtil.logError("ZiSIP.Session", "dial " + peer + ": " + line + " not available!");
            return -1;
        }
        // The offline check is skipped when the number contains '#' (char 35).
        if (peer.indexOf(35) < 0 && sip.getActiveCount() == -1) {
            sendCommand("ATD", "ERROR", "SIP" + sipId, sip.buildUri(peer));
            LogUtil.logError("ZiSIP.Session", "sip.dial: " + line + " is OFFLINE! " + peer);
            return -1;
        }
        LogUtil.logDebug("ZiSIP.Session", "dial: " + line + ", " + peer + ", " + isVideo);
        // An optional group label precedes "//", the members are separated by ';'
        String label = null;
        // A label is taken only when "//" comes after position 0, so a leading "//" stays part of
        // the number.
        int gp = peer.indexOf("//");
        if (gp > 0) {
            label = peer.substring(0, gp);
            peer = peer.substring(gp + 2);
        }
        // Each member may be written as "name,number"; the text after the first comma is kept
        // unless the comma is at index 0. For example "Ann,100;200" gives ["100", "200"].
        String[] peers = peer.split(";");
        for (int i = 0; i < peers.length; i++) {
            int x = peers[i].indexOf(44) + 1;
            if (x > 1) {
                peers[i] = peers[i].substring(x);
            }
        }
        // With several members, an empty label is looked up by membership, the part before its
        // last "//" becomes the group name, video is forced on, and "grp:name" followed by each
        // member URI goes to applyCodecs.
        if (peers.length > 1) {
            if (label == null || label.length() < 1) {
                label = GroupHelper.findGroupByMembers(this.service, peers, true);
            }
            int gpos = label.lastIndexOf("//");
            String name = gpos > 0 ? label.substring(0, gpos) : label;
            isVideo = true;
            String[] values = new String[peers.length + 1];
            values[0] = "grp:" + name;
            for (int i2 = 0; i2 < peers.length; i2++) {
                values[i2 + 1] = sip.buildUri(peers[i2]);
            }
            sip.applyCodecs(values);
        }
        // Members after the first are always placed with isVideo true, and their results are
        // dropped.
        for (int i3 = 0; i3 < peers.length; i3++) {
            if (i3 == 0) {
                lastRetn = placeCall(sip, sipId, line, peers[i3], isVideo);
            } else {
                placeCall(sip, sipId, line, peers[i3], true);
            }
        }
        return lastRetn;
    }

    /**
     * Blanks the identity fields of every stored account and saves them; running agents are
     * untouched until reloadAccounts sees the changed strings.
     */
    public void clearAccounts() {
        List<SipAccount> accounts = SipAccount.loadAccounts(this.service);
        for (int i = 0; i < accounts.size(); i++) {
            accounts.get(i).setUserName(null);
            accounts.get(i).setPassword(null);
            accounts.get(i).setDomain(null);
            accounts.get(i).setDisplayName(null);
            accounts.get(i).setUserId(null);
            accounts.get(i).setProxy(null);
        }
        SipAccount.saveAccounts("clear", this.service, accounts);
    }

    /**
     * Synchronized so that updates from public calls and from agent callbacks serialize their
     * writes to activeCall, lastStatus, delayUntil and networkKey.
     */
    synchronized void updateCallState(int sipId, String peer, int callState, String from) {
        if (callState == 0) {
            this.networkKey = NetUtil.getLocalIpAddress();
        }
        // Key form "SIPn:peer", or "PSTN:peer" for id 0; it is compared with the key the listener
        // returns.
        String line = (sipId == 0 ? "PSTN" : "SIP" + sipId) + ":" + peer;
        // On state 1, the listener's PSTN configuration receives "SIPn:from" only when
        // notifications are on, telephony is available and binding is enabled for the line.
        if (callState == 1 && this.notifyEnabled && TeleConfig.isTeleAvailable() && SipAccount.isBindEnableByNumber(sipId)) {
            this.sipListener.configurePstn(null, "SIP" + sipId + ":" + from);
        }
        // The listener decides which line is current, and activeCall follows that choice even when
        // this update is for another line.
        String lastLine = this.sipListener.syncStatus(sipId, callState, peer);
        this.activeCall = lastLine == null ? null : this.sipListener.getLine(lastLine);
        // lastStatus and the delayed check change only when this update concerns the listener's
        // current line. For state 1 on a telephony device, message 30 is posted after the
        // voicemail delay.
        if (line.equals(lastLine)) {
            if (callState == 1) {
                this.delayUntil = System.currentTimeMillis() + TeleConfig.getVoMailDelay();
                if (TeleConfig.isTeleAvailable()) {
                    this.delayUntil = System.currentTimeMillis() + TeleConfig.getVoMailDelay();
                    Message msg = new Message();
                    msg.what = 30;
                    msg.arg1 = sipId;
                    msg.obj = peer;
                    this.handler.sendMessageDelayed(msg, TeleConfig.getVoMailDelay());
                }
            }
            this.lastStatus = callState;
        }
    }

    /**
     * Returns silently for a bad id, a null peer or an unknown line; answerCall's result is only
     * logged.
     */
    public void answerCall(int sipId, String peer, boolean isVideo) {
        if (sipId < 1 || peer == null) {
            return;
        }
        SipAgent sip = this.lines.get(Integer.valueOf(sipId));
        if (sip == null) {
            return;
        }
        boolean callVideo = (sip.getCallCount() == 1) && !isVideo;
        Media media = createMedia(callVideo);
        int retn = sip.answerCall(peer, media, isVideo);
        LogUtil.logDebug("ZiSIP.Session", "answerRingingCall: peer=" + peer + ", port=" + media.audio.config.port + ", retn=" + retn);
    }

    void notifyCallMode(int sipId, boolean ringing, String peer) {
        this.sipListener.notifyRing(sipId, ringing, peer);
    }

    /**
     * changeCall runs later on the handler's thread; a null media does nothing.
     */
    void onReferTo(final Sip sip, final String peer, final Media media) {
        if (media != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    int retn = sip.changeCall(peer, media);
                    LogUtil.logDebug("ZiSIP.Session", "onReferTo: toggleHoldCall retn=" + retn);
                }
            });
        }
    }

    /**
     * Callers pass the number second and the line third. ATD with a null second argument uses
     * lastPeer; HOLD clears the line flag keyed "third:fourth" before the broadcast.
     */
    public void sendCommand(String tag, String line, String peer, String value) {
        if (line == null && "ATD".equals(tag)) {
            line = this.lastPeer;
        } else if ("HOLD".equals(tag)) {
            this.sipListener.setLineFlag(peer + ":" + value, false);
        }
        this.sipListener.broadcastEvent(tag, line, peer, value);
    }

    void sendCommandWithExtra(String tag, String line, String peer, String value, String extra) {
        this.sipListener.broadcastEvent(tag, line, peer, value, extra);
    }

    /**
     * Does work only in the foreground and more than 1000 ms after the last check. lastCheckTime
     * advances only then, so skipped calls do not restart the interval.
     */
    public void setForeground(boolean fg) {
        this.foreground = fg;
        long tick = System.currentTimeMillis();
        if (!this.foreground || this.lines == null || tick - this.lastCheckTime <= 1000) {
            return;
        }
        // A changed local address forces all lines to log in again
        String ip = NetUtil.getLocalIpAddress();
        // A change counts only when both the new and the stored address are known and differ.
        boolean changed = ip != null && this.networkKey != null && !ip.equals(this.networkKey);
        this.lastCheckTime = tick;
        if (changed) {
            this.networkKey = ip;
        }
        // Offline agents (-1) log in again; after an address change every agent does.
        for (Integer key : this.lines.keySet()) {
            SipAgent sip = this.lines.get(key);
            if (sip != null && (sip.getActiveCount() == -1 || changed)) {
                sip.checkLogin(this.service, this.foreground, changed);
            }
        }
    }

    void onPeerChanged(boolean incoming, String peer) {
        this.sipListener.notifyRemoteInfo(peer);
    }

    void onMediaReady(boolean incoming, String local, Media localMedia, Media remoteMedia, Object user) {
        this.sipListener.notifyCallerId(local);
    }

    void onMediaUpdate(boolean incoming, String peer, Media localMedia, Media remoteMedia, Object user, String targetName) {
        this.sipListener.startTalking(incoming, peer, localMedia, remoteMedia, user, targetName);
    }

    void onPeerEvent(boolean incoming, String issue, Object user, String targetName) {
        this.sipListener.stopTalking(incoming, issue, user, targetName);
    }

    /**
     * A label holding several comma-separated entries marks a group call. The group is broadcast,
     * each member other than "grp:" entries and the peer is ended, and the peer is ended last.
     * Only the peer's result decides the return; any exception gives false.
     */
    public boolean endCall(int sipId, String peer) {
        String[] values;
        if (sipId < 1 || peer == null) {
            LogUtil.logError("ZiSIP.Session", "endCall: return. line=" + sipId + ", peer=" + peer);
            return false;
        }
        SipAgent sip = this.lines.get(Integer.valueOf(sipId));
        if (sip == null) {
            return false;
        }
        try {
            LogUtil.logError("ZiSIP.Session", "endCall: peer=" + peer + ", active=" + activePeer());
            String local = sip.getLabel(peer);
            if (local == null) {
                values = null;
            } else {
                values = local.split(",");
            }
            if (values != null && values.length > 1) {
                this.sipListener.broadcastEvent("SIP" + sipId, peer, local);
                for (String str : values) {
                    if (str.startsWith("grp:")) {
                        continue;
                    } else if (!str.equals(peer)) {
                        LogUtil.logError("ZiSIP.Session", "endCall: peer=" + str + "/" + peer + ", " + this.lastStatus + "...");
                        int retn = sip.endCall(str);
                        LogUtil.logDebug("ZiSIP.Session", "endCall: peer=" + str + "/" + values.length + ", " + this.lastStatus + ", retn=" + retn);
                    }
                }
            }
            int retn2 = sip.endCall(peer);
            LogUtil.logDebug("ZiSIP.Session", "endCall: peer=" + peer + ", " + this.lastStatus + ", retn=" + retn2);
            return retn2 == 0;
        } catch (Exception e) {
            LogUtil.logErrorThrowable("ZiSIP.Session", "endCall", e);
            return false;
        }
    }

    /**
     * Expects "number@line" split at the first '@', so "100@SIP2" sends to "100" on SIP2. Because
     * findLine falls back, an unrecognised line part uses the lowest registered line. On success a
     * notice with a ";tag=" millisecond suffix follows and an SMS event is broadcast with "S:0"
     * before the text.
     */
    public boolean sendSms(String peer, String msg) {
        int sp = peer.indexOf(64);
        if (sp < 0) {
            return false;
        }
        String line = peer.substring(sp + 1);
        peer = peer.substring(0, sp);
        int sipId = findLine(line);
        SipAgent sip = null;
        if (sipId >= 0) {
            sip = this.lines.get(Integer.valueOf(sipId));
        }
        if (sipId < 1 || sip == null) {
            LogUtil.logError("ZiSIP.Session", "SMS: " + line + " not available!");
            return false;
        } else if (sip.getActiveCount() == -1) {
            LogUtil.logError("ZiSIP.Session", "SMS: " + line + " is OFFLINE! ");
            return false;
        } else {
            String uri = sip.buildUri(peer);
            if (uri == null) {
                return false;
            }
            int retn = sip.sendSms(uri, msg);
            if (retn == 0) {
                String tag = ";tag=" + System.currentTimeMillis();
                sip.sendNotice(uri, tag);
                sendCommand("SMS", "S:0" + msg, line, uri + tag);
            }
            LogUtil.logDebug("ZiSIP.Session", "sendSMS: Peer=" + uri + ", Text=[" + msg + "], line=" + line + ", " + this.lastStatus + ", retn=" + retn);
            return retn == 0;
        }
    }

    /**
     * Each call consumes one audio port, plus one video port when video is requested; both streams
     * use the same local address.
     */
    Media createMedia(boolean withVideo) {
        String ip = NetUtil.getLocalIpAddress();
        Media.Config audioConfig = new Media.Config(ip, nextAudioPort(), 3);
        if (withVideo) {
            Media.Config videoConfig = new Media.Config(ip, nextVideoPort(), 3);
            return new Media(ip, audioConfig, videoConfig);
        }
        return new Media(ip, 1, audioConfig);
    }

    /**
     * The first run records every account and registers those with credentials. Later runs call
     * checkLogin on agents whose account text is unchanged and re-register changed accounts. Ids
     * follow list positions, so reordering stored accounts moves them between lines, and agents
     * beyond a shortened list are left as they are.
     */
    public void reloadAccounts() {
        List<SipAccount> accounts = SipAccount.loadAccounts(this.service);
        if (this.lines == null) {
            this.lines = new LinkedHashMap<>();
        }
        if (this.lastConfigs == null) {
            this.lastConfigs = new LinkedHashMap<>();
            for (int i = 0; i < accounts.size(); i++) {
                this.lastConfigs.put(Integer.valueOf(i + 1), accounts.get(i).toString());
                if (accounts.get(i).hasCredentials()) {
                    registerAccount(i + 1, accounts.get(i));
                }
            }
            return;
        }
        boolean anyChange = false;
        for (int i2 = 0; i2 < accounts.size(); i2++) {
            if (accounts.get(i2).toString().equals(this.lastConfigs.get(Integer.valueOf(i2 + 1)))) {
                SipAgent sip = this.lines.get(Integer.valueOf(i2 + 1));
                if (sip != null) {
                    sip.checkLogin(this.service, true, false);
                }
            } else {
                this.lastConfigs.put(Integer.valueOf(i2 + 1), accounts.get(i2).toString());
                registerAccount(i2 + 1, accounts.get(i2));
                anyChange = true;
            }
        }
        // One PSTN refresh with "SIPCFGS" covers all changed accounts, and only on telephony
        // devices.
        if (anyChange && TeleConfig.isTeleAvailable()) {
            this.sipListener.configurePstn(null, "SIPCFGS");
        }
    }

    void onPeerDropped(boolean incoming, String ip) {
        this.sipListener.notifyMediaInfo(ip);
    }

    /**
     * The listener's line flag guards against overlapping changes. It is set before changeCall,
     * cleared only if the result is negative, and otherwise stays set until onCallResumed or a
     * HOLD event clears it.
     */
    public boolean holdCall(int sipId, String peer) {
        if (sipId < 1 || peer == null) {
            return false;
        }
        if (this.sipListener.getLineFlag(sipId, peer)) {
            LogUtil.logError("ZiSIP.Session", "dialHold: inChanging, return. line=SIP" + sipId + ", peer=" + peer);
            return false;
        }
        SipAgent sip = this.lines.get(Integer.valueOf(sipId));
        if (sip == null) {
            return false;
        }
        String key = "SIP" + sipId + ":" + peer;
        int state = sip.getCallState(peer);
        // States 16 and 17 lead to changeCall with false; any other state leads to true.
        boolean toHold = state == 16 || state == 17;
        this.sipListener.setLineFlag(key, true);
        int retn = -1;
        String local = sip.getLabel(peer);
        String[] values = local == null ? null : local.split(",");
        // For a group label every non-"grp:" member is changed, and retn keeps the last member's
        // result.
        if (values != null && values.length > 1) {
            for (String str : values) {
                if (!str.startsWith("grp:")) {
                    retn = sip.changeCall(str, !toHold);
                    LogUtil.logDebug("ZiSIP.Session", "holdCall: peer=" + str + "/" + values.length + ", " + this.lastStatus + ", retn=" + retn);
                }
            }
        } else {
            retn = sip.changeCall(peer, !toHold);
        }
        LogUtil.logDebug("ZiSIP.Session", "dialHold: line=SIP" + sipId + ", peer=" + peer + ", hold >> " + (!toHold) + ", " + this.lastStatus + ", retn=" + retn);
        if (retn < 0) {
            this.sipListener.setLineFlag(key, false);
        }
        return retn >= 0;
    }

    /**
     * Returns true only for 0, but clears the flag only for negative results, so a positive code
     * reports false and leaves the flag set.
     */
    public boolean switchVideo(int sipId, String peer, boolean active) {
        if (sipId < 1 || peer == null) {
            return false;
        }
        if (this.sipListener.getLineFlag(sipId, peer)) {
            LogUtil.logError("ZiSIP.Session", "switchVideo: VideoRequesting, return. line=SIP" + sipId + ", peer=" + peer);
            return false;
        }
        SipAgent sip = this.lines.get(Integer.valueOf(sipId));
        if (sip == null) {
            return false;
        }
        Media media = sip.getMedia(peer);
        if (media == null) {
            return false;
        }
        String key = "SIP" + sipId + ":" + peer;
        this.sipListener.setLineFlag(key, active);
        // Turning on reuses an existing video stream or adds one on a new port, and sets its mode
        // to 3; turning off drops video and sets flags to 1.
        if (active) {
            if (media.video == null) {
                String ip = NetUtil.getLocalIpAddress();
                Media.Config videoConfig = new Media.Config(ip, nextVideoPort(), 3);
                media.flags = 3;
                media.video = new Media.Video(videoConfig, null);
            }
            media.video.config.mode = 3;
        } else {
            media.video = null;
            media.flags = 1;
        }
        int retn = sip.switchVideo(peer, media);
        if (retn < 0) {
            this.sipListener.setLineFlag(key, false);
        }
        return retn == 0;
    }

    public boolean onPushMessage(String by) {
        if (by.indexOf(58) == 4) {
            int sipId = by.charAt(3) - '0';
            if (sipId > 0 && sipId < 16) {
                SipAgent sip = this.lines.get(Integer.valueOf(sipId));
                if (sip != null) {
                    boolean result = NetUtil.isNetworkConnected(this.service);
                    if (sip.getActiveCount() < 0) {
                        LogUtil.logError("ZiSIP.Session", "pushActiveMsg: " + by + ", SIP" + sipId + ", status=" + sip.getActiveCount() + ", network available=" + NetUtil.isNetworkConnected(this.service));
                    } else {
                        LogUtil.logDebug("ZiSIP.Session", "pushActiveMsg: " + by + ", SIP" + sipId + ", status=" + sip.getActiveCount() + ", network available=" + NetUtil.isNetworkConnected(this.service));
                    }
                    return result;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public boolean acceptsPushAddress(String launchUrl, String pendingUrl) {
        return false;
    }

    /**
     * Mode stays 0 unless both sides offer video; the listener is told the outcome even when
     * nothing matched.
     */
    boolean checkVideoMode(boolean outgoing, String peer, Media localMedia, Media remoteMedia, Object handle) {
        boolean matched = false;
        int mode = 0;
        if (localMedia != null && remoteMedia != null && localMedia.video != null && remoteMedia.video != null) {
            mode = remoteMedia.modeMatched(localMedia.video.config.mode, remoteMedia.video.config.mode);
        }
        if (mode != 0) {
            matched = true;
        }
        this.sipListener.notifyPeerState(peer, mode, matched);
        return matched;
    }

    /**
     * The next media descriptions use ports 5080 and 6080 again.
     */
    public void resetPorts() {
        this.audioPort = 5078;
        this.videoPort = 6078;
    }

    void onCallResumed(String line, String peer) {
        this.sipListener.setLineFlag(line + ":" + peer, false);
    }

    /**
     * Declining calls rejectCall with 0 and null; accepting prepares a video stream as switchVideo
     * does and answers the change. No line flag is touched here.
     */
    public boolean upgradeToVideo(int sipId, String peer, boolean accept) {
        if (sipId < 1 || peer == null) {
            return false;
        }
        SipAgent sip = this.lines.get(Integer.valueOf(sipId));
        if (sip == null) {
            return false;
        }
        if (!accept) {
            int retn = sip.rejectCall(peer, 0, null);
            return retn == 0;
        }
        Media media = sip.getMedia(peer);
        if (media == null) {
            return false;
        }
        if (media.video == null) {
            String ip = NetUtil.getLocalIpAddress();
            Media.Config videoConfig = new Media.Config(ip, nextVideoPort(), 3);
            media.flags = 3;
            media.video = new Media.Video(videoConfig, null);
        }
        media.video.config.mode = 3;
        int retn2 = sip.answerChange(peer, media);
        return retn2 == 0;
    }

    public boolean dialTransfer(String us) {
        int sp = us.indexOf(58);
        String line = us.substring(0, sp);
        String peer = us.substring(sp + 1);
        String source = activePeer();
        if (source != null) {
            int sipId = findLine(us);
            if (sipId < 1) {
                LogUtil.logError("ZiSIP.Session", "dialTransfer " + peer + ": " + line + " Not available! ");
                return false;
            }
            SipAgent sip = this.lines.get(Integer.valueOf(sipId));
            if (sip == null || sip.getActiveCount() == -1) {
                LogUtil.logError("ZiSIP.Session", "sip.dial: Sip is null or offline! " + peer + " with " + line);
                return false;
            }
            String to = sip.buildUri(peer);
            if (to != null) {
                int retn = sip.referCall(source, to);
                LogUtil.logDebug("ZiSIP.Session", "dialTransfer: " + line + ", peer=" + source + " >> referTo=" + to + ", " + this.lastStatus + ", retn=" + retn);
                return retn == 0;
            }
            return false;
        }
        LogUtil.logError("ZiSIP.Session", "activePeer is null, return.");
        return false;
    }

    int nextVideoPort() {
        this.videoPort += 2;
        return this.videoPort;
    }

    /**
     * Sends each character separately to the active call's peer, using the DTMF type of the
     * account matched by the call's typeName; results are only logged.
     */
    public void sendKeys(String keys) {
        if (keys == null || keys.length() < 1) {
            return;
        }
        if (this.activeCall == null) {
            LogUtil.logError("ZiSIP.Session", "Error: sendKeys .. activeCall is null!!");
            return;
        }
        String peer = this.activeCall.remoteNumber;
        int sipId = this.activeCall.sipId;
        if (sipId < 1 || peer == null) {
            return;
        }
        SipAccount account = SipAccount.findAccount(this.activeCall.typeName);
        SipAgent sip = this.lines.get(Integer.valueOf(sipId));
        if (sip == null) {
            return;
        }
        for (int i = 0; i < keys.length(); i++) {
            int retn = sip.sendKey(peer, keys.charAt(i), account.getDtmfType());
            LogUtil.logDebug("ZiSIP.Session", "sendKeys: Peer=" + peer + ", keys=[" + keys + "], @SIP" + sipId + ", " + this.lastStatus + ", retn=" + retn);
        }
    }

    /**
     * Returns the lowercase id ("sip2") of the lowest line from 1 that reports a call with this
     * peer.
     */
    public String findLineByPeer(String peer) {
        if (peer != null) {
            for (int i = 1; i < DeviceProfile.deviceType; i++) {
                if (this.lines.get(Integer.valueOf(i)) != null && this.lines.get(Integer.valueOf(i)).hasCall(peer)) {
                    return "sip" + i;
                }
            }
            return null;
        }
        return null;
    }

    public void onIdle() {
    }

    /**
     * Always answers without video.
     */
    public void answerRingingCall() {
        if (this.activeCall == null) {
            LogUtil.logError("ZiSIP.Session", "Error: answerRingingCall .. activeCall is null!!");
        } else {
            answerCall(this.activeCall.sipId, this.activeCall.remoteNumber, false);
        }
    }

    String activePeer() {
        return this.activeCall == null ? null : this.activeCall.remoteNumber;
    }

    public boolean endActiveCall() {
        if (this.activeCall == null) {
            LogUtil.logError("ZiSIP.Session", "Error: endCall .. activeCall is null!!");
            return false;
        }
        return endCall(this.activeCall.sipId, this.activeCall.remoteNumber);
    }

    /**
     * Returns the agent's label for the active peer, the same comma-separated text endCall and
     * holdCall split.
     */
    public String activePeerInfo() {
        String label;
        if (this.activeCall == null) {
            return null;
        }
        String peer = this.activeCall.remoteNumber;
        int sipId = this.activeCall.sipId;
        if (sipId < 1 || peer == null) {
            return null;
        }
        SipAgent sip = this.lines.get(Integer.valueOf(sipId));
        if (sip != null) {
            label = sip.getLabel(peer);
        } else {
            label = null;
        }
        return label;
    }

    /**
     * Only starts the listener's waiting tone.
     */
    void resetSip() {
        this.sipListener.startWaitingTone();
    }

    /**
     * Only starts the listener's ringtone timer with 20.
     */
    void requestRegister() {
        this.sipListener.startRingtoneTimer(20);
    }

    /**
     * Returns the listener's talking peer.
     */
    String getSipStatus() {
        return this.sipListener.getTalkingPeer();
    }

    /**
     * Returns the lowercase id of the lowest line from 1 whose agent reports a count of 0 or more,
     * or null when there is none.
     */
    public String findRegisteredLine() {
        if (this.lines != null) {
            for (int i = 1; i < DeviceProfile.deviceType; i++) {
                if (this.lines.get(Integer.valueOf(i)) != null && this.lines.get(Integer.valueOf(i)).getActiveCount() >= 0) {
                    return "sip" + i;
                }
            }
            return null;
        }
        return null;
    }
}
