/*
 * Long-running Android service that hosts the telephony back end. onCreate wires a TeleReceiver to
 * a TeleSession and starts a timer thread that ticks both. When telephony is available, it also
 * starts the web, WebSocket and TCP call-notify servers. It keeps the missed-call notification and
 * launcher badge current by watching the call log. onStartCommand puts the service in the
 * foreground and handles an optional "tel" extra. onDestroy stops the notify server and timer and
 * undoes the receiver, media-button and observer registrations.
 */
package com.bratanex.tele;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.bratanex.dialer.tele.MissedCallNotifier;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.tele.web.ActionServlet;
import com.bratanex.tele.web.WebManager;
import com.ws.WsServer;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

public class TeleService extends Service {
    private Context context;
    private TeleReceiver receiver;
    private TeleSession session;
    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    private ContentObserver callLogObserver;
    private TimerThread timerThread;
    private TcpServer callNotifier;

    /**
     * Refreshes the missed-call notification and uses its returned count for the launcher badge; a
     * badge failure is only logged.
     */
    private void updateMissedCalls(boolean update) {
        int missed = MissedCallNotifier.refreshNotification(context);
        if (!ShortcutBadger.applyCount(context, missed)) {
            LogUtil.logInfo("ZiTEL.TeleSvc", "Set MissedCalls Failed. new=" + missed);
        }
    }

    /**
     * Takes the foreground with the same id 1001 the outer service uses, then drops it at once,
     * removing its notification, and stops itself.
     */
    public static class TeleInnerService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Notification nc = new Notification();
            this.startForeground(1001, nc);
            this.stopForeground(true);
            this.stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }

    private void sendTicksBroadcast() {
        Intent intent = new Intent("bratanex.service.TICKS_NOTIFY");
        SysUtil.sendDialerBroadcast(this, intent);
    }

    private class TimerThread extends Thread {
        private boolean running;
        private boolean waiting;
        private long nextRunTime;
        /**
         * Milliseconds between ticks; 10000 until setInterval changes it.
         */
        private int interval = 10000;

        public void stopTimer() {
            // Cleared before waking the thread, so a stop during a long wait takes effect
            // immediately instead of at timeout. The loop also rechecks it after the tick work.
            running = false;
            if (waiting) {
                synchronized (this) {
                    this.notify();
                }
            }
        }

        public void setInterval(int newInterval) {
            if (interval != newInterval) {
                interval = newInterval;
                // The monitor is only notified when the pending run lies more than the new
                // interval plus 500 ms away. For example, with nextRunTime 9000 ms off and a new
                // interval of 2000: 9000 > 2500, so the waiting loop is released and ticks now,
                // then waits 2000. Lengthening the interval never notifies, because the pending
                // run is already sooner; the new value applies from the next wait.
                if ((nextRunTime > System.currentTimeMillis() + interval + 500) && waiting) {
                    synchronized (this) {
                        this.notify();
                    }
                }
            }
        }

        @Override
        public void run() {
            running = true;
            while (running) {
                waiting = false;
                // Taken before the tick work, so nextRunTime counts from the tick's start; the
                // wait itself is always a full interval after the work.
                long ticks = System.currentTimeMillis();
                sendTicksBroadcast();
                // Needs receiver and session already set, which onCreate does before starting the
                // thread.
                receiver.tickAllCalls();
                session.releaseLines();
                if (!running) {
                    break;
                }
                nextRunTime = ticks + interval;
                waiting = true;
                SysUtil.waitOnTimeout(this, interval);
            }
            LogUtil.logError("ZiTEL.TeleSvc", "TimerThread: exit.");
        }
    }

    TeleSession getSession() {
        return session;
    }

    public void setTimerInterval(int interval) {
        // Null only before onCreate has started the thread.
        if (null != timerThread) {
            timerThread.setInterval(interval);
        }
    }

    void notifyCallStarted(String number, String photoId, long tick,
                           long photoSign, String appends) {
        // callNotifier exists only when telephony was available at creation; otherwise these
        // notifications are dropped.
        if (null != callNotifier) {
            callNotifier.sendCallNotify(number, photoId, tick, photoSign, appends);
        }
    }

    void notifyCallStatus(String id, String number, String appends) {
        if (null != callNotifier) {
            callNotifier.sendConnectNotify(id, number, appends);
        }
    }

    private class CallLogObserver extends ContentObserver {
        CallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateMissedCalls(true);
        }
    }

    public boolean removeFromBlackList(String number, String name) {

        // The contact is updated first, then a text command goes through the session's query
        // handler. Success means only a reply starting with "200 ".
        session.updateContact(number, name);

        String cmd = "reg-control black-list delete " + number;
        String rsp = session.handleQuery(cmd);
        LogUtil.logDebug("ZiTEL.TeleSvc", cmd + " >> " + rsp);
        return rsp.startsWith("200 ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping the same session.
        return new CallControlBinder(this, session);
    }

    @Override
    public void onCreate() {
        context = this;

        // The receiver is built before the session because TeleSession takes it. receiver.init
        // then links it back to the session, so this two-step order is required.
        receiver = new TeleReceiver(this, messageHandler);
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("com.bratanex.tele.HOOK_CTRL");
        filter.addAction("bratanex.dialer.ACTION");
        // Maximum priority makes ordered broadcasts reach this receiver before lower-priority
        // ones.
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(receiver, filter);

        TeleConfig.syncConfig(context, "teleSvc");

        SetupOptions.init(this);

        SimHelper.init(this);

        session = new TeleSession(this, receiver);

        receiver.init(this, session);

        timerThread = new TimerThread();
        // Started only after session and receiver.init, because its first tick uses both at once.
        timerThread.start();

        if (TeleConfig.isTeleAvailable()) {
            new WebManager(this, messageHandler, session);
            ActionServlet.startWebServer();
            WsServer.start(this);

            callNotifier = new TcpServer(this, messageHandler);
            // The call-notify server listens on the port PstnConfig.getSipPortA returns.
            callNotifier.startServer(PstnConfig.getSipPortA());
        }

        // A Handler with no Looper argument binds to the thread running onCreate, the main thread,
        // so onChange runs there.
        callLogObserver = new CallLogObserver(new Handler());
        getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI, true, callLogObserver);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonComponent = new ComponentName(this, MediaButtonReceiver.class);
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

        // Initial refresh so the badge is correct before any call-log change.
        updateMissedCalls(false);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (null != callNotifier) {
            callNotifier.stop();
        }

        unregisterReceiver(receiver);

        audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);

        getContentResolver().unregisterContentObserver(callLogObserver);

        // Signals the loop to end; it exits after its current tick or when released from its wait.
        timerThread.stopTimer();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent will be null if the service is being restarted after
        // its process has gone away and it had previously returned anything
        // except START_STICKY_COMPATIBILITY.
        String tele = (intent == null) ? null : intent.getStringExtra("tel");
        // The extra is forwarded as a NUMBER notification only if it parses as a phone number;
        // other values are only logged.
        if (tele != null) {
            LogUtil.logInfo("ZiTEL.TeleSvc", "onStartCommand: tel=" + tele);
            if (PhoneNumberLocator.isPhoneNumber(tele, false)) {
                receiver.handleTeleNotify("NUMBER", tele, null, null, null);
            }
        }

        // Both branches take the foreground with id 1001. On JELLY_BEAN_MR2 and later,
        // TeleInnerService is started first; it takes and drops that same id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Notification nc = new Notification();
            this.startForeground(1001, nc);
        } else {
            SysUtil.startServiceCompat(this, new Intent(this, TeleInnerService.class));
            Notification nc = new Notification();
            this.startForeground(1001, nc);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bound to the thread that creates the service, the main thread; the receiver, WebManager and
     * TcpServer get it in onCreate. Message -97 logs contact-sync progress from arg1 and arg2 with
     * an optional detail string, 123 refreshes missed calls, and other codes are ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -97:
                    String detail = (msg.obj == null) ? "" : (String) msg.obj;
                    LogUtil.logDebug("ZiTEL.TeleSvc", "ContactsSync: " + msg.arg1 + "/" + msg.arg2 + ", " + detail);
                    break;
                case 123:
                    updateMissedCalls(true);
                    break;
                default:
                    break;
            }
        }
    };
}
