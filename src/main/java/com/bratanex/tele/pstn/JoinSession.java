/*
 * Runs one PSTN join session between the dialer's PstnSession listener and the native JoinApi. It
 * logs in directly or through a relay, then takes JoinApi callbacks for account renewal, relay
 * bind and unbind, incoming requests and responses, and turns them into status strings and state
 * changes on the listener. Outgoing actions (dial, answer, DTMF, hang up, transfer) send JoinApi
 * requests and store the action name in shared fields, which onJoinResponse later reads to
 * interpret the reply code. The status field (-1 before first online, 0 idle, 1 ringing, 2
 * dialing, 3 in call) and lastRecvTime are shared by callbacks, timers and UI calls. In host mode
 * (TeleConfig.isTeleAvailable) it also pushes notices to sub-users' tokens over HTTP.
 */
package com.bratanex.tele.pstn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.extra.DeviceSerial;
import com.bratanex.tele.JoinApi;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.HttpClient;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JoinSession {
    private static final String TAG = "ZiTEL.JoinSession";
    /**
     * Sub-user entries from the last successful renewal. Each renewal builds a new list and
     * assigns it whole, and pushMessage only reads it, so a reader sees a complete list without
     * locking; volatile makes the new list visible to other threads.
     */
    private static volatile List<String> subUsers;
    private Context context;
    /**
     * Receives each state change, status string and media request made here; it is dereferenced
     * without null checks, so it must be set.
     */
    PstnSession listener;

    /**
     * Time in ms at which an unanswered ring should stop; the message-30 handler compares it with
     * the current time.
     */
    private long ringDeadline;
    private long ringStartTime;
    /**
     * Last time any join or relay traffic arrived; checkTimeout, checkLogin and isRecentlyActive
     * measure silence from it.
     */
    private long lastRecvTime;
    /**
     * Stamped when offline is reported, so checkTimeout waits at least 5 s before reporting again.
     */
    private long lastOfflineTime;
    private long lastCheckTime;
    private long lastLoginTime;
    private long lastBindTime;
    /**
     * Manufacturer flag set once in the constructor; notifyOffline uses it to hold back offline
     * reports during a call while the network is ready.
     */
    private boolean isXiaomi;
    /**
     * True while answerCall or hangUp wait for the caller number; case 2 of onJoinRequest then
     * calls notify on this object instead of raising a ringtone event.
     */
    private boolean waitingRing;

    /**
     * Set by the first successful renewal, which is only logged; sub-user parsing starts with the
     * second renewal unless a bind is pending.
     */
    private boolean renewed = false;
    /**
     * True after a renewal listed at least one sub-user; cleared by notifyOffline. login uses it
     * to decide whether to redo the full registration.
     */
    private boolean joined = false;
    /**
     * True only after onRelayBind reported 200; while set, offline reports are suppressed, and
     * dial routes via pstn.r when not joined or without network.
     */
    private boolean relayBound = false;
    /**
     * Starts true so the first login does the full account setup; cleared once a device id longer
     * than 16 chars is set as password.
     */
    private boolean unbound = true;
    /**
     * Set when login gets an explicit device id; the next successful renewal then reports BUND and
     * goes straight to sub-user parsing.
     */
    private boolean bindPending = false;
    /**
     * "200 " plus the last renewal data; returned for unrecognised relay commands outside host
     * mode.
     */
    private String lastResult;

    /**
     * The status: 0=idle, 1=ringing, 2=dialing, 3=in call
     */
    private int status = -1;
    /**
     * Remote address of the current call
     */
    private String remoteAddr;
    /**
     * Current action: RING/ATA/ATD/ATH/VTS/TRANSFER
     */
    private String action;
    /**
     * Result word of the current action (OK, ERROR, BUSYING, the dialed number, a key), shown by
     * describeStatus.
     */
    private String message;
    /**
     * IP address of the host device
     */
    private String hostIp;
    /**
     * Device id
     */
    private String devId;
    /**
     * Device id last set as account password; relay-set commands are obeyed only when they name
     * it, and login compares against it to skip re-registration.
     */
    private String lastDevId;

    private boolean dialing;
    /**
     * Number of the outgoing call
     */
    private String dialNumber;
    /**
     * Number of the current caller
     */
    private String callNumber;
    /**
     * Target of the transfer
     */
    private String transferTo;
    /**
     * Last relay bind result line
     */
    private String relayLine;
    /**
     * Last relay bind status code
     */
    private int relayStatus;
    /**
     * The accountId => pushToken
     */
    private HashMap<String, String> tokenMap;

    /**
     * Delayed checks scheduled by onJoinRequest: message 30 fires after the voicemail delay,
     * message 3000 after 3 s. The no-argument Handler binds to the Looper of the thread that
     * builds this object, so construction must happen on a thread that has one.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 30:
                    long curTime = System.currentTimeMillis();
                    // Uses the deadline, not just the message, because a later ring resets
                    // ringDeadline: e.g. an old message firing at 30 s while a new ring started at
                    // 25 s with a 30 s delay sees a 25 000 ms gap and keeps ringing.
                    if (status == 1 && ringDeadline - curTime < 1000) {
                        LogUtil.logInfo(TAG, "handler: delay.. lastDelay=" + ringDeadline + "/" + curTime
                                + ", " + (ringDeadline - curTime) + "ms, " + describeStatus());
                        listener.notifyStop();
                    }
                    break;
                case 3000:
                    // Only when still ringing with no number after 3 s does it fall back to event
                    // 10 with a null number; if the number arrived, the number paths have already
                    // signalled.
                    if (status == 1 && callNumber == null) {
                        listener.notifyEvent(10, true, callNumber);
                    }
                    break;
            }
        }
    };

    /**
     * Initialise JoinApi and log in
     */
    JoinSession(Context ctx, PstnSession carr) {
        this.context = ctx;
        this.listener = carr;
        boolean yes = TeleConfig.isTeleAvailable();
        isXiaomi = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        // Passes this object as callback target, mode 1 in host mode else 0, and the account file
        // that clearAccount deletes; PstnConfig is loaded before login reads the relay settings
        // from it.
        JoinApi.init(ctx, this, yes ? 1 : 0, SetupOptions
                .getDirectory(1) + "/account_join.dat");
        PstnConfig.load(ctx, "join");
        // Null arguments make login use the stored device id and host address.
        login(null, null);
    }

    /**
     * The relay server; a setting (system property "tele.relay.host") can point it at a stand-in
     * on this machine.
     */
    private static String relayHost() {
        // Read on every call, so a changed property takes effect at the next login or relay-admin
        // command.
        return System.getProperty("tele.relay.host", "relay.example");
    }

    /**
     * Forward a status message to the listener
     */
    private void notifyStatus(String action, String msg, String dest) {
        listener.notifyMsg(action, msg, dest);
    }

    /**
     * Set a new join status and notify the listener
     */
    private synchronized void setStatus(int stat) {
        // Synchronized so concurrent callbacks and UI calls make one transition at a time; setting
        // the current value is a no-op and the listener hears only real changes.
        if (stat != status) {
            int s = status;
            status = stat;
            LogUtil.logDebug(TAG, s + " >> " + status + ", " + describeStatus());
            listener.setState(status);
        }
    }

    /**
     * Normalize the inner number
     */
    private String normalizeNumber(String callerNo) {
        // Only with an active extension and a number longer than an inner number. E.g. inner
        // length 3 and prefix "88": "88123" (length 5) becomes "123" and returns at once;
        // otherwise, with prefix stripping on, a first digit equal to the extension's first digit
        // is dropped.
        if (PstnConfig.getActiveExtNo() != null
                && callerNo.length() > PstnConfig.getInnerLength()) {
            String innerPrf = PstnConfig.getInnerPrefix();
            if (innerPrf != null && (callerNo.length() == innerPrf.length() + PstnConfig
                    .getInnerLength()) && callerNo.startsWith(innerPrf)) {
                callerNo = callerNo.substring(innerPrf.length());
                return callerNo;
            } else if (PstnConfig.isStripIncomingPrefix()
                    && callerNo.charAt(0) == PstnConfig.getActiveExtNo().charAt(0)) {
                callerNo = callerNo.substring(1);
            }
        }
        // Drops the leading zero of a 12-digit number starting "01" whose third digit is above
        // '2', e.g. "013912345678" becomes "13912345678"; "0121..." is kept.
        if (PstnConfig.isStripInMobileZero() && callerNo.length() == 12
                && callerNo.startsWith("01") && callerNo.charAt(2) > '2') {
            callerNo = callerNo.substring(1);
        }
        return callerNo;
    }

    /**
     * Tell the listener which host carries the media of the call
     */
    private void sendToHost(String remote, String action) {
        // Media goes to loopback in host mode or for relay-routed calls (pstn.r); otherwise to the
        // host device address learned at login or renewal.
        String host = TeleConfig.isTeleAvailable() || "pstn.r".equals(remote) ? "127.0.0.1" : hostIp;
        listener.startMedia(host, PstnConfig.getSipPortB(), action + ", " + describeStatus());
    }

    /**
     * Notify the status to the listener
     */
    private void reportStatus(String action) {
        listener.notifyPstn(action);
    }

    private void resetCall() {
        // Returns to idle and clears the per-call flags and caller number before releasing the
        // listener's media; shared by the local hangup, remote hangup and error paths.
        setStatus(0);
        vtsBusy = false;
        noNumber = false;
        callNumber = null;
        listener.release();
    }

    /**
     * Report the session offline unless the relay is bound
     */
    private void notifyOffline(String msg) {
        // joined is cleared even when the report is suppressed, so the next login redoes the full
        // registration.
        joined = false;
        if (relayBound) {
            LogUtil.logInfo(TAG, "notifyOffline: relayBind=" + relayBound);
            return;
        } else {
            boolean ready = listener.isNetworkReady();
            // During a call on a device with the manufacturer flag set and a ready network, the
            // report is withheld; otherwise lastOfflineTime is stamped for checkTimeout's 5 s gap.
            if (status <= 0 || !isXiaomi || !ready) {
                lastOfflineTime = System.currentTimeMillis();
                notifyStatus("IN", "OFFLINE", "pstn");
            }
        }
    }

    /**
     * Flag of outgoing call processing
     */
    private boolean vtsBusy = false;
    /**
     * True when ATD was sent with an empty number; a 2xx reply then keeps status 2 so the digits
     * can follow as DTMF.
     */
    private boolean noNumber = false;

    /**
     * Return the join status in string
     */
    private String describeStatus() {
        return "joinStatus: " + status + ", act=" + action + ", msg=" + message + ", atd="
                + dialing + ", vts=" + vtsBusy;
    }

    /**
     * Check the online timeout and report offline
     */
    void checkTimeout() {
        long curTime = System.currentTimeMillis();
        // Three gates: 15 s since the previous check, 18 s of silence and 5 s since the last
        // offline report. E.g. called 20 s after the last check with the last packet 19 s ago, it
        // reports offline; with the packet 17 s ago, nothing happens.
        if (curTime - lastCheckTime > 15 * 1000 && curTime - lastRecvTime > 18 * 1000
                && curTime - lastOfflineTime > 5 * 1000) {
            notifyOffline(null);
        }
        // Stamped on each call, even when nothing fires, so calls less than 15 s apart never
        // report offline.
        lastCheckTime = curTime;
    }

    /**
     * Unbind callback
     */
    public void onRelayUnbind(int stat) {
        // Clears relay state and counts the unbind as fresh traffic, so checkTimeout does not
        // report offline at once.
        relayBound = false;
        relayLine = null;
        lastRecvTime = System.currentTimeMillis();
        lastBindTime = lastRecvTime;
        relayStatus = 0;
        LogUtil.logInfo(TAG, "onRelayOnUnbind: status=" + stat);
        // relayLine was just set to null, so the status message sent is null.
        notifyStatus("IN", relayLine, "pstn");
    }

    /**
     * Account renew callback: type 0 carries the sub-user list, a positive type a failure.
     */
    public void onAccountRenew(int type, String pstn) {
        // A positive type is a failure: "Too Many Users" clears the account, other failures report
        // offline unless the relay is bound. Any type of 0 or below takes the success branch.
        if (type > 0) {
            LogUtil.logDebug(TAG, "accountRenew: type=" + type + ", status=" + status + ", data=" + pstn);
            if ("Too Many Users".equals(pstn)) {
                notifyStatus("IN", "TOOMANYUSERS", null);
                clearAccount(context, true, false);
            } else if (!relayBound) {
                notifyOffline(null);
            }
        } else { // Success
            // Stored for the relay-command fallback even when the rest of the renewal is skipped.
            lastResult = "200 " + pstn;
            if (bindPending) {
                bindPending = false;
                renewed = true;
                notifyStatus("IN", "BUND", null);
            } else if (!renewed) {
                renewed = true;
                LogUtil.logInfo(TAG, "account_renew: type=" + type + ", data=" + pstn);
                return;
            }
            LogUtil.logDebug(TAG, "accountRenew: type=" + type + ", status=" + status + ", data=" + pstn);
            List<String> users = new ArrayList<String>();
            int count = 0;
            String hostAcct = null;
            // Data is ';'-separated entries; those without '@' or with '@' first are skipped,
            // "host@" is kept for its address, "pstn@" is ignored and each other one counts as a
            // sub-user. E.g. "host@<ip>:<port>;alice@x#<token>" gives hostAcct and one user.
            String[] array = pstn.split(";");
            for (String curAcct : array) {
                int pos = curAcct.indexOf('@');
                if (pos <= 0) {
                    continue;
                }
                if (curAcct.startsWith("host@")) {
                    hostAcct = curAcct;
                    continue;
                }
                if (curAcct.startsWith("pstn@")) {
                    continue;
                }
                count++;
                // A '#' after the '@' carries a push token; a changed token longer than 16 chars
                // is cached in memory and stored via TeleConfig under the name before '@'.
                int dnt = curAcct.indexOf('#');
                if (dnt > pos) {
                    String acct = curAcct.substring(0, pos);
                    String token = curAcct.substring(dnt + 1);
                    if (tokenMap == null) {
                        tokenMap = new HashMap<String, String>();
                    }
                    String old = tokenMap.get(acct);
                    if (!token.equals(old)) {
                        int clen = token.length();
                        if (clen > 16) {
                            tokenMap.put(acct, token);
                            TeleConfig.storeValue(context, acct, token);
                        }
                    }
                }
                users.add(curAcct);
            }
            subUsers = users;
            // With no sub-users the session is not marked online; with relay binding, onRelayBind
            // can still bring it online.
            if (count < 1) {
                if (!relayBound && !TeleConfig.isTeleAvailable()) {
                    LogUtil.logWarn(TAG, "accountRenew: No Subusers! data=" + pstn);
                }
            } else {
                lastRecvTime = System.currentTimeMillis();
                // -1 means never online yet; the first renewal with users moves it to idle without
                // touching an active call state.
                if (status < 0) {
                    setStatus(0);
                }
                joined = true;
                notifyStatus("IN", "ONLINE", null);
                if (hostAcct != null) {
                    // Cuts the 5-character "host@" prefix and takes text up to ':'; the colon must
                    // be past index 10, so at least six characters of address are taken.
                    int pos2 = hostAcct.indexOf(':');
                    if (pos2 > 10) {
                        String tmp = hostAcct.substring(5, pos2);
                        if (!tmp.equals(TeleConfig.getDevIp())) {
                            hostIp = tmp;
                            LogUtil.logError(TAG, "account_renew: new hostIP: " + hostIp);
                            TeleConfig.setDevIp(context, hostIp);
                            // In host mode the new address is pushed to sub-users on a new thread,
                            // since pushMessage makes a blocking HTTP request per user.
                            if (TeleConfig.isTeleAvailable()) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        pushMessage(null, "IP:" + devId + "/" + hostIp);
                                    }
                                }).start();
                            }
                        }
                    }
                } else {
                    // Without a host entry, a local push token longer than 32 chars that is
                    // missing from the data triggers a fresh login to register it.
                    String pushToken = TeleConfig.getPushToken();
                    if (pushToken != null && pushToken.length() > 32
                            && !pstn.contains(pushToken)) {
                        LogUtil.logInfo(TAG, "joinLogin to Sync Token: " + pushToken);
                        login(null, null);
                    }
                }
            }
        }
    }

    /**
     * Incoming join request callback
     */
    public void onJoinRequest(int type, String remote, String msg) {
        // Each request, even one answered busy or unsupported, counts as traffic for the timeout
        // checks.
        lastRecvTime = System.currentTimeMillis();
        boolean ring = false;
        // Type 0 is an incoming call, 1 a remote hangup, 2 the caller number, 3 forwarded as RVTS,
        // 5 reported as a refused transfer; other types get 405.
        switch (type) {
            case 0:
                // Only an idle or not-yet-online session takes the call; any other state answers
                // 486.
                if (status <= 0) {
                    ringStartTime = System.currentTimeMillis();
                    ringDeadline = ringStartTime + TeleConfig.getVoMailDelay();
                    // Without ringing-after-number the ringtone starts now with whatever
                    // callNumber holds; otherwise message 3000 falls back to it if no number comes
                    // within 3 s.
                    if (!PstnConfig.isRingingAfterNumber()) {
                        listener.notifyEvent(10, true, callNumber);
                    } else {
                        handler.sendEmptyMessageDelayed(3000, 3000);
                    }
                    action = "RING";
                    remoteAddr = remote;
                    setStatus(1);
                    String uri = null;
                    String nickName = null;
                    // Form "d:number" carries the number inline. A leading '0' marks a line number
                    // whose first digit, if equal to the extension's first digit and not followed
                    // by ',', is replaced by the whole extension; e.g. extension "81" turns
                    // "0:8123" into "81123" before normalising.
                    if (msg.length() > 3 && msg.charAt(1) == ':') {
                        String number = msg.substring(2);
                        if (msg.charAt(0) == '0') {
                            String activeExt = PstnConfig.getActiveExtNo();
                            if (activeExt != null
                                    && number.length() > 2 && number.charAt(0) == activeExt.charAt(0)
                                    && number.charAt(1) != ',') {
                                number = activeExt + number.substring(1);
                            }
                            number = PstnHelper.normalizeNumber(number, false);
                        }
                        callNumber = number;
                        msg = number;
                    } else if (remote.startsWith("sip")) {
                        ring = true;
                        callNumber = "";
                        String[] tokens = msg.split(", ");
                        for (String pair : tokens) {
                            if (pair.startsWith("username=")) {
                                callNumber = pair.substring(9);
                            } else if (pair.startsWith("domain=")) {
                                uri = pair.substring(7);
                            } else if (pair.startsWith("displayname=")) {
                                nickName = pair.substring(12).replace("\"", "");
                            }
                        }
                        msg = callNumber;
                    } else {
                        // Otherwise the message is the number only if it looks like a phone
                        // number; callNumber may stay null and the number can arrive later as type
                        // 2.
                        ring = true;
                        if (PhoneNumberLocator.isPhoneNumber(msg, false)) {
                            callNumber = msg;
                        }
                    }
                    notifyStatus("RING", "INCOMING", remoteAddr);
                    if (callNumber != null) {
                        if (PstnConfig.isRingingAfterNumber()) {
                            listener.notifyEvent(11, true, callNumber);
                        }
                        String callFrom = callNumber;
                        if (uri != null || nickName != null) {
                            callFrom = msg + "@" + uri;
                            if (nickName != null) {
                                callFrom = callFrom + "#" + nickName;
                            }
                        }
                        notifyStatus("NUMBER", callFrom, remoteAddr);
                    }
                    // In host mode, rings that did not carry the number inline push the number or
                    // RINGING to sub-users, and the deadline is restarted so message 30 stops the
                    // ring after the voicemail delay.
                    if (TeleConfig.isTeleAvailable()) {
                        if (ring) {
                            pushMessage(null, callNumber != null ? callNumber : "RINGING");
                        }
                        ringDeadline = System.currentTimeMillis() + TeleConfig.getVoMailDelay();
                        handler.sendEmptyMessageDelayed(30,
                                TeleConfig.getVoMailDelay());
                    }
                } else {
                    JoinApi.joinFeedRespond(type, remote, "486 Busying");
                }
                break;
            case 1:
                LogUtil.logDebug(TAG, "JoinRecvReq: type=" + type + ", fr=" + remote + ", data=" + msg);
                String stat;
                // A hangup while ringing is reported as RING with the remote's reason, mapped to
                // HANGUP unless Answered or Rejected; in any other state it is reported as ATH/OK.
                if (status == 1) {
                    stat = "RING";
                    if (!"Answered".equals(msg) && !"Rejected".equals(msg)) {
                        msg = "HANGUP";
                    }
                } else {
                    stat = "ATH";
                    msg = "OK";
                }
                listener.setSignal(12);
                action = null;
                resetCall();
                reportStatus(stat + "/" + msg);
                notifyStatus(stat, msg, remote);
                break;
            case 2:
                LogUtil.logWarn(TAG, "JoinRecvReq: type=" + type + ", fr=" + remote
                        + ", data=" + msg + ", " + (System.currentTimeMillis()
                        - ringStartTime) + "ms");
                JoinApi.joinFeedRespond(type, remote, "200 OK");
                msg = PhoneSpamLookup.stripNonDialChars(msg);
                // With stripping on and more than 8 digits, removes the country prefix (first
                // character dropped) or the country dial prefix, then the area code (first
                // character dropped) if it follows. E.g. country prefix "+44" and area code "020"
                // turn "44201234567" into "1234567".
                if (msg != null && msg.length() > 8 && PstnConfig.isStripIncomingPrefix()) {
                    String cntPfx = PhoneNumberLocator.countryPrefix.substring(1);
                    String areaCode = PstnConfig.getAreaCode().substring(1);
                    if (msg.startsWith(cntPfx)) {
                        msg = msg.substring(cntPfx.length());
                        if (msg.startsWith(areaCode)) {
                            msg = msg.substring(areaCode.length());
                        }
                    } else if (msg.startsWith(PhoneNumberLocator.countryDialPrefix)) {
                        msg = msg.substring(PhoneNumberLocator.countryDialPrefix.length());
                        if (msg.startsWith(areaCode)) {
                            msg = msg.substring(areaCode.length());
                        }
                    }
                }
                String callerNo = normalizeNumber(msg);
                callNumber = callerNo;
                // If answerCall or hangUp is waiting for the number, wake it; otherwise, while
                // ringing, update the ringtone event with the number.
                if (waitingRing) {
                    synchronized (this) {
                        notify();
                    }
                } else if (status == 1) {
                    listener.notifyEvent(11, false, callerNo);
                } else {
                    LogUtil.logInfo(TAG, "onNumber: checkRingtone ignored. status=" + status);
                }
                notifyStatus("NUMBER", callerNo, remote);
                // In host mode the number is pushed to sub-users unless the session is idle.
                if (TeleConfig.isTeleAvailable() && status != 0) {
                    pushMessage(null, callerNo);
                }
                break;
            case 3:
                LogUtil.logError(TAG, "JoinRecvReq: type=" + type + ", from=" + remote + ", data=" + msg
                        + ", action=" + action + ", vtsBusy=" + vtsBusy);
                notifyStatus("RVTS", msg, remote);
                JoinApi.joinFeedRespond(type, remote, "200 OK");
                break;
            case 5:
                LogUtil.logError(TAG, "JoinRecvReq: type=" + type + ", from=" + remote + ", data=" + msg
                        + ", action=" + action + ", vtsBusy=" + vtsBusy);
                JoinApi.joinFeedRespond(type, remote, "200 OK");
                notifyStatus("TRANSFER", "REFUSED", remote);
                break;
            default:
                LogUtil.logError(TAG, "JoinRecvReq: type=" + type + ", fr=" + remote + ", data=" + msg);
                JoinApi.joinFeedRespond(type, remote, "405 Not support");
        }
    }

    /**
     * Reload the push token and log in again
     */
    void refreshPushToken(Context ctx) {
        if (TeleConfig.getPushToken() == null) {
            TeleConfig.loadConfig(ctx, "pushToken");
        }
        LogUtil.logError(TAG, "refresh PushToken...  unbind=" + unbound + ", pushToken="
                + TeleConfig.getPushToken());
        // Forcing unbound makes login redo the full account setup with the reloaded token.
        unbound = true;
        login(null, null);
    }

    /**
     * Re-check the login, e.g. after a network change
     */
    void checkLogin(Context ctx, boolean onNetStateChg) {
        long curTime = System.currentTimeMillis();
        // In host mode, a changed usable local IP is signalled to JoinApi by clearing the password
        // and setting it back to the last device id.
        if (TeleConfig.isTeleAvailable()) {
            String ipAddr = NetUtil.getLocalIpAddress();
            if (ipAddr != null && !ipAddr.equals(hostIp) && !"0.0.0.0".equals(ipAddr)
                    && !"127.0.0.1".equals(ipAddr)) {
                LogUtil.logError(TAG, "checkLogin: IP Changed > " + ipAddr + ", Notify JoinApi...");
                JoinApi.accountSetPassword("");
                JoinApi.accountSetPassword(lastDevId);
            }
        } else {
            // Outside host mode, once an account is set up, only the relay bind preference is
            // reapplied and the method returns; the login retry below runs outside host mode only
            // while unbound.
            if (!unbound) {
                boolean rb = PstnConfig.isRelayBind();
                LogUtil.logInfo(TAG, "onNetworkStateChanged: relayBind " + rb
                        + ", network=" + onNetStateChg);
                JoinApi.relayBind(rb);
                return;
            }
        }
        // Logs in again after 10 s of silence, at most once per second since the last attempt.
        if (curTime - lastRecvTime > 10000 && curTime - lastLoginTime > 1000) {
            if (TeleConfig.getPushToken() == null) {
                TeleConfig.loadConfig(ctx, "chkLogin");
            }
            login(null, null);
        }
    }

    /**
     * Send a key (VTS) to the remote
     */
    void sendDtmf(String key) {
        // Waits up to 100 × 50 ms = 5 s for the previous key's reply (case 3 of onJoinResponse
        // clears vtsBusy), then sends anyway.
        for (int i = 0; vtsBusy && i < 100; i++) {
            LogUtil.logDebug(TAG, "sendKey " + key + ", vtsBusy=" + vtsBusy + ", waiting ... " + i);
            SysUtil.sleepQuietly(50);
        }
        vtsBusy = true;
        action = "VTS" + key;
        message = key;
        boolean succ = false;
        // While dialing without a connected media path, the listener's service is started first.
        if (status == 2 && !listener.isConnected()) {
            boolean ms = listener.startService(context, true);
            LogUtil.logError(TAG, action + " >> mute=" + ms);
        }
        // Up to three attempts; if all fail, vtsBusy is cleared so the next key does not wait 5 s,
        // otherwise it stays set until the reply.
        for (int k = 0; k < 3; k++) {
            int retn = JoinApi.joinMakeRequest(3, remoteAddr, key);
            if (retn != 0) {
                continue;
            }
            succ = true;
            break;
        }
        if (!succ) {
            vtsBusy = false;
        }
    }

    /**
     * Log in to the join account
     */
    void login(String deviceId, String pushToken) {
        // Stamped first so checkLogin's one-second throttle counts this attempt even when it
        // returns early.
        lastLoginTime = System.currentTimeMillis();
        // Host mode uses the upper-cased device serial as id and the local IP as host address, and
        // skips the relay setup below.
        if (TeleConfig.isTeleAvailable()) {
            deviceId = DeviceSerial.getSerial(context).toUpperCase();
            devId = deviceId;
            hostIp = NetUtil.getLocalIpAddress();
        } else {
            // An explicit id binds the device and marks the bind pending for the next renewal;
            // null arguments fall back to the stored device id and host address. In both cases the
            // second parameter is used as the host address.
            if (deviceId != null) {
                bindPending = true;
                TeleConfig.bindDevice(context, pushToken, deviceId);
            } else {
                bindPending = false;
                deviceId = TeleConfig.getDevId();
                pushToken = TeleConfig.getDevIp();
            }
            // The account user info is the push token, or the build brand when none is stored.
            String accId = TeleConfig.getPushToken();
            if (accId == null) {
                accId = Build.BRAND;
                LogUtil.logError(TAG, "pushToken is null. use BRAND=" + accId);
            }
            if (deviceId == null) {
                LogUtil.logDebug(TAG, "devId is null, return.");
                return;
            }
            // Full setup runs when unbound, when the device id changed, or when the session is
            // neither joined nor holding a relay line other than "404 ..."; otherwise only the
            // relay bind preference is reapplied.
            if (unbound
                    || !deviceId.equals(lastDevId)
                    || !(joined || relayLine != null && !relayLine.startsWith("404 "))) {
                hostIp = pushToken;
                JoinApi.regSetSrvipUntrust(hostIp);
                JoinApi.relaySetServer(relayHost(), 3578);
                boolean rb = PstnConfig.isRelayBind();
                JoinApi.relayBind(rb);
                String username = SimHelper.buildDeviceKey(context);
                LogUtil.logDebug(TAG, "joinLogin: " + username + ", " + StringUtil.idForLog(deviceId)
                        + ", " + StringUtil.tokenForLog(accId));
                JoinApi.accountSetUserinfo(accId);
                JoinApi.accountSetUsername(username);
            } else {
                boolean rb = PstnConfig.isRelayBind();
                JoinApi.relayBind(rb);
                LogUtil.logError(TAG, "relayBind " + rb + ", return. join=" + joined + ", relay="
                        + relayLine);
                return;
            }
        }
        // The password is set last and only for ids longer than 16 chars; only then is the session
        // marked bound, so a shorter id leaves unbound true and each later login repeats the full
        // setup.
        if (deviceId != null && deviceId.length() > 16) {
            unbound = false;
            lastDevId = deviceId;
            JoinApi.accountSetPassword(deviceId);
        }
    }

    /**
     * Relay admin result callback, forwarded as a broadcast
     */
    public void onRelayAdminResult(String act, String data, Object arg) {
        LogUtil.logDebug(TAG, "onRelayAdminResult: cmd=" + act + ", data=[" + data + "]"
                + (arg != null ? ", arg=" + arg : ""));
        Intent intent = new Intent("bratanex.tele.TELE_NOTIFY");
        intent.putExtra("act", "RelayAdminResult");
        intent.putExtra("dat", data);
        // arg is cast to String, so callers must pass a String or null.
        intent.putExtra("arg", (String) arg);
        SysUtil.sendDialerBroadcast(context, intent);
    }

    /**
     * Answer the ringing call
     */
    public void answerCall(boolean vr) {
        action = "ATA";
        if (remoteAddr == null) {
            remoteAddr = "pstn";
        }
        long curTime = System.currentTimeMillis();
        // If the call rang less than 3 s ago and no number is known, waits the rest of those 3 s
        // or until case 2 calls notify; e.g. answered 1.2 s into the ring, it waits up to 1.8 s.
        int timeout = (int) (3000 - (curTime - ringStartTime));
        if (timeout > 0 && callNumber == null) {
            waitingRing = true;
            SysUtil.waitOnTimeout(this, timeout);
            waitingRing = false;
            LogUtil.logDebug(TAG, "answerRingingCall: go.. " + (System.currentTimeMillis() - curTime)
                    + "/" + timeout + "ms");
        }
        listener.setSignal(10);
        // Only a successful 200 OK moves to in-call, but media and status are started either way.
        int retn = JoinApi.joinFeedRespond(0, remoteAddr, "200 OK");
        if (retn == 0) {
            message = "OK";
            setStatus(3);
        } else {
            message = "ERROR";
            LogUtil.logDebug(TAG, "joinResp: act=" + action + " " + message + ", "
                    + (System.currentTimeMillis() - curTime) + "ms, retn=" + retn);
        }
        listener.startService(context, vr);
        sendToHost(remoteAddr, action + "/" + message);
        notifyStatus(action, message, remoteAddr);
    }

    /**
     * Handle an active message and report whether the session was recently active
     */
    boolean onActiveMsg(Context ctx, String exNumber) {
        // A 408 from the last relay bind triggers a login re-check as if the network had changed.
        if (relayStatus == 408) {
            LogUtil.logError(TAG, "onRecvActiveMsg: msg=" + exNumber + ", checkLogin...");
            checkLogin(ctx, true);
        } else {
            LogUtil.logDebug(TAG, "onRecvActiveMsg: msg=" + exNumber
                    + ", relayStatus=" + relayStatus + ", status=" + status);
        }
        if (PhoneNumberLocator.isPhoneNumber(exNumber, false)) {
            callNumber = exNumber;
        }
        // True when traffic arrived within the last 15 s.
        return isRecentlyActive();
    }

    /**
     * Clear the join account and delete its saved data
     */
    boolean clearAccount(Context ctx, boolean rename, boolean unbind) {
        // Resets all bind state before deleting the account file; returns true even when the
        // delete fails.
        unbound = true;
        bindPending = false;
        relayBound = false;
        relayStatus = 0;
        relayLine = null;
        lastBindTime = -1;
        TeleConfig.bindDevice(ctx, "127.0.0.1", null);
        String afile = SetupOptions.getDirectory(1)
                + "/account_join.dat";
        File old = new File(afile);
        if (old.delete()) {
            LogUtil.logDebug(TAG, "delete OK. " + afile);
        } else {
            LogUtil.logError(TAG, "delete FAILED. " + afile);
        }
        if (unbind) {
            notifyStatus("IN", "UNBOND", null);
        }
        // With rename, the JoinApi credentials are cleared on a new thread, as onAccountRenew
        // requests from inside a JoinApi callback; otherwise they are cleared on the calling
        // thread.
        if (rename) {
            new Thread(new Runnable() {
                public void run() {
                    JoinApi.accountSetUsername("");
                    JoinApi.accountSetPassword("");
                }
            }).start();
        } else {
            JoinApi.accountSetUsername("");
            JoinApi.accountSetPassword("");
        }
        return true;
    }

    /**
     * Start an outgoing call
     */
    public int dial(String number, String extn) {
        int lastStatus = status;
        // Status is set to dialing before the request and restored if JoinApi refuses it.
        setStatus(2);
        if (number == null) {
            number = "";
        }
        action = "ATD";
        message = number;
        // An empty number dials without digits: on success vtsBusy is set so the first key waits,
        // and the 2xx reply keeps status 2.
        noNumber = number.length() < 1;
        dialNumber = number;
        // Uses "pstn.r" (relay) when bound to the relay but not joined or without network, never
        // in host mode; otherwise "pstn" or the given extension.
        if (!TeleConfig.isTeleAvailable() && relayBound
                && (!joined || !listener.isNetworkReady())) {
            remoteAddr = "pstn.r";
        } else if (extn == null) {
            remoteAddr = "pstn";
        } else {
            remoteAddr = extn;
        }
        // Any other remote, including "pstn.r", gets a push with the number before the request;
        // pushMessage sends it only to the sub-user whose name equals the remote.
        if (!"pstn".equals(remoteAddr) && !remoteAddr.startsWith("sip")) {
            pushMessage(remoteAddr, number);
        }
        long curTime = System.currentTimeMillis();
        int retn = JoinApi.joinMakeRequest(0, remoteAddr, number);
        LogUtil.logInfo(TAG, "joinReq: INV, [" + number + "], "
                + (System.currentTimeMillis() - curTime) + "ms, retn=" + retn
                + ", " + describeStatus());
        if (retn != 0) {
            setStatus(lastStatus);
            notifyStatus(action, "ERROR", remoteAddr);
        } else {
            notifyStatus(action, message, remoteAddr);
            sendToHost(remoteAddr, action + "/OK");
            // dialing stays true until a 100 reply arrives; hangUp waits briefly for that.
            dialing = true;
            if (noNumber) {
                vtsBusy = true;
            }
        }
        return retn;
    }

    /**
     * Relay bind callback.
     *
     * @param ret  relay return code
     * @param dest relay line the device is bound to
     */
    public void onRelayBind(int ret, String dest) {
        // Stores "code dest", e.g. "200 pstn.r"; login checks it for a "404 " prefix and
        // relay-line returns it.
        relayLine = ret + " " + dest;
        relayStatus = ret;
        lastRecvTime = System.currentTimeMillis();
        lastBindTime = lastRecvTime;

        LogUtil.logInfo(TAG, "onRelayOnBind: status=" + ret + ", data=" + dest + ", status=" + status);
        if (ret == 200) {
            relayBound = true;
            notifyStatus("IN", relayLine, "pstn");
        } else {
            relayBound = false;
            notifyStatus("IN", relayLine, "pstn");
        }
        // A 200 bind to "pstn.r" brings the session online on its own, even without sub-users.
        if (relayStatus == 200 && dest != null && "pstn.r".equals(dest)) {
            if (status < 0) {
                setStatus(0);
            }
            notifyStatus("IN", "ONLINE", "pstn");
        }
    }

    /**
     * Response callback for a join request sent earlier.
     *
     * @param type  the request type
     * @param extn  the remote
     * @param event the response, starting with a three digit code
     */
    public void onJoinResponse(int type, String extn, String event) {
        // The first three characters must be digits; a shorter or non-numeric event throws.
        int code = Integer.parseInt(event.substring(0, 3));
        // type matches the request it answers: 0 call setup, 1 hangup, 3 DTMF, 4 transfer, 6
        // status code.
        switch (type) {
            case 0:
                // 100 releases hangUp's wait on dialing and tells the listener hangup is now
                // allowed.
                if (code == 100) {
                    if ("ATD".equals(action)) {
                        dialing = false;
                        notifyStatus(action, "ATHENABLE", extn);
                    }
                } else if (code >= 200 && code < 300) {
                    // A 2xx to ATD or ATA enters the call, unless the dial had no number; then it
                    // stays dialing and frees the first DTMF.
                    if ("ATD".equals(action) || "ATA".equals(action)) {
                        if (noNumber) {
                            setStatus(2);
                            vtsBusy = false;
                        } else {
                            setStatus(3);
                            listener.startService(context, false);
                        }
                    } else if ("ATH".equals(action)) {
                        resetCall();
                        reportStatus("ATH/OK");
                    }
                    notifyStatus(action, "OK", extn);
                } else if (code >= 300 && code <= 600) {
                    switch (code) {
                        case 400:
                            message = "BADREQ";
                            break;
                        case 404:
                            message = "NOTFOUND";
                            break;
                        case 441:
                            message = "PENDING";
                            break;
                        case 443:
                            message = "OFFLINE";
                            break;
                        case 486:
                            message = "BUSYING";
                            break;
                        default:
                            message = "ERROR";
                    }
                    listener.startService(context, false);
                    reportStatus("ATH/OK");
                    resetCall();
                    notifyStatus(action, message, extn);
                } else if (code == 180) { // ringing
                    LogUtil.logError(TAG, "newres_recved: type=" + type + ", to=" + extn
                            + ", data=" + event + ", action=" + action + ", vtsBusy=" + vtsBusy);
                } else if (code == 603) {
                    LogUtil.logDebug(TAG, "newres_recved: type=" + type + ", to=" + extn
                            + ", data=" + event + ", action=" + action + ", vtsBusy=" + vtsBusy);
                    reportStatus("ATH/OK");
                    resetCall();
                    notifyStatus("ATH", "OK", extn);
                } else {
                    LogUtil.logError(TAG, "newres_recved: type=" + type + ", to=" + extn
                            + ", data=" + event + ", action=" + action + ", vtsBusy=" + vtsBusy);
                    notifyStatus(action, event, extn);
                }
                break;
            case 1:
                LogUtil.logError(TAG, "JoinReqRes: type=" + type + ", to=" + extn
                        + ", data=" + event + ", action=" + action + ", vtsBusy=" + vtsBusy);
                break;
            case 2:
                LogUtil.logError(TAG, "JoinReqRes: type=" + type + ", to=" + extn
                        + ", data=" + event + ", action=" + action + ", vtsBusy=" + vtsBusy);
                break;
            case 3:
                // Any DTMF reply, success or not, lets sendDtmf send the next key.
                vtsBusy = false;
                boolean vrtp = listener.isConnected();
                if (code == 200) {
                    notifyStatus(action, "OK", extn);
                } else {
                    LogUtil.logError(TAG, "JoinReqRes: type=" + type + ", to=" + extn
                            + ", data=" + event + ", action=" + action + ", vtsBusy=" + vtsBusy
                            + ", mute=" + vrtp);
                }
                break;
            case 4:
                if (code == 200) {
                    // An empty target means a cancelled transfer; a successful transfer from the
                    // PSTN line pushes TRANSFER to the target sub-user.
                    if (transferTo != null && transferTo.length() < 1) {
                        message = "CANCELED";
                    } else {
                        message = "OK";
                        if ("pstn".equals(extn)) {
                            pushMessage(transferTo, "TRANSFER");
                        }
                    }
                } else if (code >= 300 && code < 600) {
                    // 408 or 481 hangs up an active call and returns without a TRANSFER status.
                    if (code == 408 || code == 481) {
                        if (status == 3) {
                            hangUp();
                        }
                        return;
                    } else if (code == 404) {
                        message = "NOTFOUND";
                    } else {
                        message = "ERROR";
                    }
                } else {
                    message = "UNKNOWN";
                    LogUtil.logError(TAG, "JoinReqRes: type=" + type + ", to=" + extn
                            + ", data=" + event + ", action=" + action + ", vtsBusy=" + vtsBusy);
                }
                notifyStatus("TRANSFER", message, extn);
                break;
            case 6:
                LogUtil.logError(TAG, "JoinReqRes: type=" + type + ", to=" + extn
                        + ", data=" + event + ", action=" + action + ", vtsBusy=" + vtsBusy);
                break;
        }
    }

    boolean isRecentlyActive() {
        return System.currentTimeMillis() - lastRecvTime < 15 * 1000;
    }

    /**
     * Transfer the current call to another number.
     *
     * @param number target number
     * @return true if the transfer request was sent
     */
    boolean transferCall(String number) {
        action = "TRANSFER";
        transferTo = number;
        // Always addressed to "pstn"; the type 4 reply in onJoinResponse reads transferTo.
        return JoinApi.joinMakeRequest(4, "pstn", number) == 0;
    }

    /**
     * Handle a relay or push command and return its result
     */
    public String onRelayCommand(String command) {
        // relay-set and relay-line work only outside host mode, relay-admin and pushmsg only in
        // host mode. Anything else returns the last renewal result outside host mode, or goes to
        // the local UDP service in host mode; null means no answer.
        String out = null;
        if (command.startsWith("relay-set ")) {
            if (TeleConfig.isTeleAvailable()) {
                out = "ERROR";
            } else {
                String args = command.substring(10).trim();
                // "relay-set IP:<devId>/<ip>" changes the host address only if devId equals the
                // last device id; a mismatch or missing '/' gives ERROR.
                if (args.startsWith("IP:")) {
                    args = args.substring(3).trim();
                    int pos = args.indexOf('/');
                    if (pos > 0) {
                        String acct = args.substring(0, pos);
                        String ip = args.substring(pos + 1);
                        if (acct.equals(lastDevId)) {
                            if (!ip.equals(hostIp)) {
                                LogUtil.logError(TAG, "New hostIP: " + hostIp + " >> " + ip
                                        + ", cmdr=" + command);
                                JoinApi.regSetSrvipUntrust(ip);
                                hostIp = ip;
                                TeleConfig.setDevIp(context, hostIp);
                            }
                            return "OK";
                        }
                    }
                    LogUtil.logError(TAG, "ERROR: " + command);
                    out = "ERROR";
                } else {
                    // "<devId>/OUTERNERLINK" binds and any other suffix unbinds, with a devId
                    // mismatch giving ERROR; without '/', "bind" binds and anything else unbinds.
                    // The choice is saved and applied.
                    boolean b;
                    int pos = args.indexOf('/');
                    if (pos > 0) {
                        String acct = args.substring(0, pos);
                        if (!acct.equals(lastDevId)) {
                            return "ERROR";
                        }
                        b = args.substring(pos + 1).equals("OUTERNERLINK");
                    } else {
                        b = "bind".equals(args);
                    }
                    PstnConfig.setRelayBind(context, b);
                    JoinApi.relayBind(b);
                    LogUtil.logDebug(TAG, command + ": relayBind >> " + b);
                    if (b) {
                        out = "BIND";
                    } else {
                        out = "UNBIND";
                    }
                }
            }
        } else if (command.equals("relay-line")) {
            if (TeleConfig.isTeleAvailable()) {
                out = "ERROR";
            } else {
                out = relayLine;
            }
        } else if (command.startsWith("relay-admin ")) {
            if (!TeleConfig.isTeleAvailable()) {
                out = "ERROR";
            } else {
                // "relay-admin <cmd> [args]": cmd goes to the relay admin call with the trimmed
                // rest as argument, or null when there is none.
                command = command.substring(12).trim();
                int pos = command.indexOf(' ');
                if (pos > 0) {
                    out = command.substring(pos + 1).trim();
                    command = command.substring(0, pos);
                }
                int ret = JoinApi.relayAdmin(relayHost(), 3578, devId, command, out);
                if (ret == 0) {
                    out = "OK";
                } else {
                    out = "ERROR";
                }
            }
        } else if (command.startsWith("pushmsg ")) {
            if (!TeleConfig.isTeleAvailable()) {
                out = "ERROR";
            } else {
                // "pushmsg <to> <text>": needs a target longer than 8 chars and non-empty text,
                // which is sent with the device id in front.
                command = command.substring(8).trim();
                int pos = command.indexOf(' ');
                if (pos > 0) {
                    String msg = command.substring(pos + 1).trim();
                    String to = command.substring(0, pos);
                    if (to.length() > 8 && msg.length() > 0) {
                        pushMessage(to, devId + "/" + msg);
                        return "OK";
                    }
                }
                out = "ERROR";
            }
        } else if (!TeleConfig.isTeleAvailable()) {
            out = lastResult;
        } else {
            DatagramSocket sock = null;
            try {
                // Sends the command as one datagram to the loopback UDP port and takes one reply
                // of up to 1024 bytes.
                byte[] buf = new byte[1024];
                sock = new DatagramSocket();
                DatagramPacket pack = new DatagramPacket(buf, buf.length);
                pack.setData(buf);
                InetAddress dest = InetAddress.getByName("127.0.0.1");
                byte[] msg = command.getBytes();
                DatagramPacket rvx = new DatagramPacket(msg, msg.length, dest,
                        TeleConfig.getUdpPort());
                sock.send(rvx);
                // Gives up after 500 ms when the local service does not answer.
                sock.setSoTimeout(500);
                sock.receive(pack);
                sock.close();
                // The last byte of the reply is left out of the string; a zero-length reply makes
                // the length -1, the String constructor throws, and null is returned.
                int retLen = pack.getLength() - 1;
                out = new String(pack.getData(), 0, retLen);
            } catch (Exception e) {
                LogUtil.logException(TAG, e);
            } finally {
                if (sock != null) {
                    sock.close();
                }
            }
        }
        return out;
    }

    void onTalkStart() {
        // Dialing becomes in-call when talk starts; other states are kept.
        if (status == 2) {
            setStatus(3);
        }
        if (listener.isConnected()) {
            listener.startService(context, false);
            LogUtil.logError(TAG, "vtsStartTalking: mute >> " + listener.isConnected());
        }
    }

    /**
     * Push a message to the sub-users' tokens, or only to dest when given
     */
    void pushMessage(String dest, final String msg) {
        // Reads the list once, so a concurrent renewal does not swap it mid-loop.
        List<String> users = subUsers;
        if (users == null) {
            return;
        }
        for (int i = 0; i < users.size(); i++) {
            String accId = users.get(i);
            // Skips entries under 16 chars and host or pstn entries; a given dest must equal the
            // name before the last '@'.
            if (accId.length() < 16) {
                continue;
            }
            if (accId.charAt(4) == '@' && (accId.startsWith("host@")
                    || accId.startsWith("pstn@"))) {
                continue;
            }
            int pos = accId.lastIndexOf('@');
            if (pos < 0) {
                continue;
            }
            String accName = accId.substring(0, pos);
            if (dest != null && !dest.equals(accName)) {
                continue;
            }
            // The token follows the last '#', which must lie past index 10.
            int p = accId.lastIndexOf('#');
            if (p <= 10) {
                continue;
            }
            String token = accId.substring(p + 1);
            // A token of 16 chars or fewer is replaced from the memory map, then from stored
            // values, keeping the inline one if neither is longer than 16.
            if (token.length() <= 16) {
                if (tokenMap == null) {
                    tokenMap = new HashMap<String, String>();
                }
                token = tokenMap.get(accName);
                if (token == null || token.length() <= 16) {
                    token = TeleConfig.getStoredValue(context, accName);
                    if (token != null && token.length() > 16) {
                        LogUtil.logError(TAG, "getToken: " + accName + " = " + token);
                        tokenMap.put(accName, token);
                    } else {
                        token = accId.substring(p + 1);
                    }
                }
            }
            if (token.length() > 16) {
                String tok;
                try {
                    tok = URLEncoder.encode(token, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtil.logException(TAG, e);
                    tok = token.replace("=", "%3D");
                    tok = tok.replace("+", "%2B");
                    tok = tok.replace("/", "%2F");
                    tok = tok.replace("#", "%23");
                    tok = tok.replace("&", "%26");
                    tok = tok.replace("%", "%25");
                }
                // The URL comes from a system property on each send, and each matching sub-user
                // gets its own blocking request.
                String get = System.getProperty("tele.push.url", "https://push.example:8443/pushsvr");
                String data = "msg=" + msg + "&token=" + tok;
                String rets = HttpClient.requestString(true, get, data);
                LogUtil.logDebug(TAG, "pushMsg: " + msg + ", rets=" + rets);
            } else {
                LogUtil.logWarn(TAG, "Invalid! token=" + token + ", to=" + dest + ", msg=" + msg);
            }
        }
    }

    /**
     * Send the flash time of the host device to remoteAddr
     */
    boolean sendStatusCode() {
        // Sends the configured flash time as a decimal string in a type 6 request to the current
        // remote; the reply is only logged.
        String code = Integer.toString(PstnConfig.getFlashTime());
        int retn = JoinApi.joinMakeRequest(6, remoteAddr, code);
        return retn == 0;
    }

    /**
     * End or decline the current call
     */
    public boolean hangUp() {
        boolean ret;
        int retn;
        // Waits up to 10 × 10 ms for a 100 reply to a pending dial before tearing down.
        for (int i = 0; i < 10; i++) {
            if (!dialing) {
                break;
            }
            LogUtil.logDebug(TAG, "ATH: waiting ...");
            SysUtil.sleepQuietly(10);
        }
        dialNumber = null;
        if (remoteAddr == null) {
            remoteAddr = "pstn";
        }

        listener.setSignal(14);
        // A ringing call gets the same wait of up to 3 s for the number as in answerCall, then is
        // declined with 442; other states send an ATH request.
        if (status == 1) {
            long curTime = System.currentTimeMillis();
            int timeout = (int) (3000 - (curTime - ringStartTime));
            if (timeout > 0 && callNumber == null) {
                waitingRing = true;
                SysUtil.waitOnTimeout(this, timeout);
                waitingRing = false;
                LogUtil.logDebug(TAG, "endCall: go.. " + (System.currentTimeMillis() - curTime)
                        + "/" + timeout + "ms");
            }
            retn = JoinApi.joinFeedRespond(0, remoteAddr, "442 Refused");
            ret = (retn == 0);
            action = "RING";
            message = ret ? "DECLINE" : "ERROR";
        } else {
            retn = JoinApi.joinMakeRequest(1, remoteAddr, "ATH");
            ret = (retn == 0 || retn == -4); // -4: connection already lost
            action = "ATH";
            message = ret ? "OK" : "ERROR";
        }
        // State resets only on success; the result is reported either way.
        if (ret) {
            resetCall();
        } else {
            LogUtil.logInfo(TAG, "joinReq: act=" + action + ", retn=" + retn);
        }
        reportStatus(action + "/" + message);
        notifyStatus(action, message, remoteAddr);
        return ret;
    }
}
