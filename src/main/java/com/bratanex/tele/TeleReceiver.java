/*
 * Receives call-signalling events and system broadcasts for the telephony service, and keeps an
 * ordered list of CallInfo records for the calls in progress. handleTeleNotify creates, advances
 * and removes those records. It pushes their state to the in-call screen as bundles and
 * INCALL_NOTIFY broadcasts, mirrors them as PHONE_STATE2-style broadcasts, and hands finished
 * calls to saveCallRecord, which writes the call log on a worker thread. onReceive handles
 * hook-control setup, screen, volume, SIM phone-state, connectivity, battery and dialer actions.
 * init must run after construction and before any event, because it creates the popup, hands-free
 * bar and black/white lists that the handlers use.
 */
package com.bratanex.tele;

import android.Manifest.permission;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import cn.miberio.pospal.PospalApi;

import com.bratanex.util.AudioHelper;
import com.bratanex.util.CallRecordUtil;
import com.bratanex.util.Callback;
import com.bratanex.util.LicenseUtil;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.ent.EntMember;
import com.bratanex.dialer.ent.EntMemberListener;
import com.bratanex.dialer.ent.GroupHelper;
import com.bratanex.dialer.im.wechat.WeChatClient;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.InCallWindow;
import com.bratanex.dialer.tele.InCallBar;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.InCallPopup;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.media_stream.MediaStream;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.tele.pstn.PstnHelper;
import com.bratanex.tele.pstn.PstnSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI work is posted to the handler given to the constructor, so the popup and bar are touched on
 * that handler's thread. handleTeleNotify is the only synchronized entry point, but onReceive,
 * tickAllCalls and the posted runnables read and change the same call list and fields.
 */
public class TeleReceiver extends BroadcastReceiver {

    private static final String TAG = "ZiTEL.TeleRecvr";

    /**
     * Session that carries out call actions for this receiver: hanging up, answering, declining,
     * recording and moving recording files, and saving records.
     */
    private TeleSession callController;
    private TeleService teleService;
    /**
     * Zero while the screen is on, otherwise the wall-clock time the screen went off; the battery
     * handler turns it into minutes off.
     */
    private long screenOffTime = 0;
    private Context context;
    private Handler handler;
    /**
     * Calls in arrival order; the first call added becomes active, and when the active call ends,
     * resetCallStatus promotes whichever call is then first.
     */
    private List<CallInfo> calls;
    /**
     * Set when quiet-time handling lowered the ringer for a SIM call, so the IDLE phone state
     * knows it must call restoreRingerMode.
     */
    private boolean ringerChanged;
    private NotificationManager notificationManager;

    /**
     * Texts loaded once in init and reused by the timer and ring handlers when building the
     * secondary line.
     */
    private String dialingText, incomingText, videoIncomingText, extensionText, cnRailText;

    /**
     * Only the call list is created here; the session, service, popup, bar and lists stay null
     * until init runs.
     */
    public TeleReceiver(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.calls = new ArrayList<>();
    }

    /**
     * The component settings are stored as "package/activity" and split at the first slash, for
     * example "com.a.b/.Ring" gives package "com.a.b" and activity ".Ring"; with no slash, or a
     * slash at index 0, the fields stay null.
     */
    public void init(TeleService teleService, TeleSession callController) {
        SetupOptions.init(teleService);
        this.callController = callController;
        this.teleService = teleService;
        // If the screen is already off at start-up, the off time starts now, so the battery rules
        // count minutes off from init onward.
        if (!((PowerManager)teleService.getSystemService(Context.POWER_SERVICE)).isScreenOn())
            screenOffTime = System.currentTimeMillis();

        extensionText = context.getResources().getString(R.string.str_extn);
        cnRailText = context.getResources().getString(R.string.str_cnrail_tel);
        dialingText = context.getResources().getString(R.string.call_dialing);
        incomingText = context.getResources().getString(R.string.call_incoming);
        videoIncomingText = context.getResources().getString(R.string.call_video_incoming);

        // Activity class names that checkActivity treats as a busy VoIP screen when the handset is
        // lifted.
        voipActivities = teleService.getResources().getStringArray(R.array.array_voip_activities);
        handsFreeManager = new InCallBar(context);
        callWindow = new InCallPopup(context);
        // Both static lists must exist before loadBlackWhiteLists clears and fills them.
        blacklist = new ArrayList<>();
        whitelist = new ArrayList<>();
        loadBlackWhiteLists(teleService);

        String inCallComponent = TeleConfig.getInCallComponent(teleService);
        if (inCallComponent != null) {
            int flag = inCallComponent.indexOf('/');
            if (flag > 0) {
                inCallPackage = inCallComponent.substring(0, flag);
                inCallActivity = inCallComponent.substring(flag + 1);
            }
        }

        String hookUpComponent = TeleConfig.getHookupComponent(teleService);
        if (hookUpComponent != null) {
            int flag = hookUpComponent.indexOf('/');
            if (flag > 0) {
                hookUpPackage = hookUpComponent.substring(0, flag);
                hookUpActivity = hookUpComponent.substring(flag + 1);
            }
        }

        // A configured ringing activity that can no longer be started is dropped. When none is
        // configured and hook-up is off, removeInCallActivity still runs, because it returns early
        // only when hook-up is enabled.
        if ((inCallActivity != null || !TeleConfig.isHookUpEnable())
                && !LicenseUtil.isActivityAvailable(teleService, inCallPackage, inCallActivity))
            removeInCallActivity(teleService);
    }

    /**
     * Rebuilds both static lists from the dialer cache: rows of type 5 fill the blacklist and rows
     * of type 9 the whitelist. Column 1 holds the number, and repeated numbers are added once.
     * Entries are matched later as prefixes by isBlacklisted and isWhitelisted.
     */
    private void loadBlackWhiteLists(Context context) {
        blacklist.clear();
        whitelist.clear();
        DialerDatabase callRecord = new DialerDatabase(context);
        // The database is opened before both queries and closed only after both cursors are read.
        callRecord.open();
        Cursor c = callRecord.queryCache(5);
        if (c != null) {
            while (c.moveToNext()) {
                String number = c.getString(1);
                if (!blacklist.contains(number))
                    blacklist.add(number);
            }
            c.close();
        }
        if (blacklist.size() > 0)
            LogUtil.logInfo(TAG, "Blacklist number loaded. total=" + blacklist.size());

        c = callRecord.queryCache(9);
        if (c != null) {
            while (c.moveToNext()) {
                String number = c.getString(1);
                if (!whitelist.contains(number))
                    whitelist.add(number);
            }
            c.close();
        }
        if (whitelist.size() > 0)
            LogUtil.logInfo(TAG, "Whitelist number loaded. total=" + whitelist.size());
        callRecord.close();
    }

    /**
     * Only an exact key match changes the active call; an unknown key leaves activeKey and
     * activeLine as they were.
     */
    public void switchActiveCall(String activeKey) {
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).key.equals(activeKey)) {
                this.activeKey = activeKey;
                this.activeLine = calls.get(i).tagLabel;
                LogUtil.logWarn(TAG, "Switchd to " + activeKey + ", " + calls.get(i).toString() + ", Active");
                break;
            }
        }
    }

    /**
     * Line label (tagLabel) of the active call; the IN/OFFLINE handler compares it with the
     * reporting line before dropping the call.
     */
    private String activeLine;
    /**
     * Key of the call the in-call screen follows; findCall may lengthen it together with the
     * stored call key.
     */
    private String activeKey;
    /**
     * True while a number is being collected from dial tones (status 5); cleared when the active
     * call is reset.
     */
    private boolean vtsMode;
    /**
     * Number reported by the dialer's "dialdone" action; a VTS tone string equal to it is not
     * appended a second time.
     */
    private String dialedNumber;
    /**
     * Time of the last accepted tone, or of connection; a gap of more than 4500 ms ends tone
     * collection in onTimerTick.
     */
    private long vtsStartTime;
    private InCallPopup callWindow;
    private InCallBar handsFreeManager;
    private boolean handsFreeOn;
    /**
     * When the external ringing activity was started, or -1 after the screen closes;
     * broadcastPhoneState delays RINGING relative to it.
     */
    private long ringingActivityStartTime;
    private String inCallPackage;
    private String inCallActivity;
    private String[] voipActivities;
    // notifications kept as JSON until the in-call UI is ready
    private List<String> pendingBundles = new ArrayList<>();
    /**
     * uiShowTime is when showInCallUI last ran. uiDoneTicks becomes a wall-clock time once the
     * in-call screen is known to be up. Small or -1 values mean not ready, which sendInCallNotify
     * (over 100000) and updateInCallUI (over 10000) test.
     */
    private long uiShowTime, uiDoneTicks;
    /**
     * Hook state parsed from HOOK events: 1 when the handset is lifted, 0 when it is put down; it
     * is also sent to the screen with each update.
     */
    private int hookState;
    /**
     * When false, lifting or replacing the handset only syncs state and never answers or hangs up.
     */
    private boolean hookEnabled = true;
    private String hookUpPackage;
    private String hookUpActivity;
    /**
     * Makes the quiet-time ringer change happen once per SIM ring; cleared on the IDLE phone
     * state.
     */
    private boolean ringingFlag;
    /**
     * Ringer mode saved before quiet-time muting, or -1 when nothing is saved, which
     * restoreRingerMode checks.
     */
    private int savedRingerMode = -1;
    private int savedVolume;
    /**
     * While the dialer reports self-test mode, ended calls are removed but not written to the call
     * log.
     */
    private boolean selfTestOn = false;
    /**
     * Number of the SIM call now ringing, null between rings, so only the first RINGING broadcast
     * of a ring is processed.
     */
    private String incomingNumber;
    /**
     * Static, so every instance shares the same lists, which onReceive also edits directly from
     * SPAM and BWLIST actions.
     */
    private static List<String> blacklist;
    private static List<String> whitelist;

    /**
     * 退出语音信箱模式
     */
    public void exitVoicemailMode() {
        // Clears the pending flag that a RING/VOICEMAIL event set; while set, saveCallHistory logs
        // an incoming call as type 6 and renames its recording with a "vo_" prefix.
        if (activeKey == null) {
            LogUtil.logError(TAG, "exitVoicemailMode: activeKey is null!!!");
            return;
        }
        CallInfo activeCall = findCall(activeKey, null);
        if (activeCall == null) {
            LogUtil.logError(TAG, "exitVoicemailMode: CallInfo is null!!!");
            return;
        }
        activeCall.pending = false;
    }

    /**
     * Refreshes each call's elapsed-time text; the service calls it on the interval that
     * handleTeleNotify sets, 500 ms while a call is up.
     */
    public void tickAllCalls() {
        for (int i = 0; i < calls.size(); i++)
            onTimerTick(calls.get(i).key);
    }

    /**
     * Maps a line label to a subscription id from its fourth character: "SIM2" gives '2' + 91 -
     * '1' = 92, and "SIM1" gives 91. A label shorter than four characters, null, or without a
     * digit there, such as "PSTN", gives 90.
     */
    private long getSubscriptionId(String tag) {
        return tag != null && tag.length() >= 4 && StringUtil.isDigitChar(tag.charAt(3)) ? tag.charAt(3) + 91 - '1' : 90;
    }

    // status: 1 ringing, 2 dialing, 3 talking, 5 collecting dial tones, 16 held
    private void onTimerTick(String key) {
        if (key == null)
            return;

        long ticks;

        CallInfo call = findCall(key, null);
        if (call == null) {
            LogUtil.logError(TAG, "onTimerTicks: CallInfo is null!!! key=" + key);
            return;
        }
        // For ringing and dialing calls endTime holds the moment ringing or dialing started, so
        // the text counts up from then; a video ring shows the video text.
        if (call.status == 1) {
            ticks = System.currentTimeMillis() - call.endTime;
            call.secondaryText = TimeUtils.formatElapsed(ticks) + "  " + (call.flagged ? videoIncomingText : incomingText);
            postUpdateUi(call.status, call);

        } else if (call.status == 2) {
            ticks = System.currentTimeMillis() - call.endTime;
            call.secondaryText = dialingText;
            postUpdateUi(call.status, call);
        } else if (call.status == 3 || call.status == 16) {
            ticks = System.currentTimeMillis() - call.duration;
            call.secondaryText = TimeUtils.formatElapsed(ticks);
            postUpdateUi(call.status, call);

        } else if (call.status == 5) {
            // Tone collection: ticks is the time since the last tone, and once it passes 4500 ms
            // the collected digits are taken as the whole number.
            ticks = System.currentTimeMillis() - vtsStartTime;
            // no more dial tones for 4.5s: the number is complete
            if (ticks > 4500) {
                // Fixes the collected digits as the number, marks the call talking from now, and
                // zeroes queryTime, since tone-dialed calls have no ring phase.
                call.setNumber(context, 2, call.extraText, vtsMode, false);
                call.status = 3;
                call.duration = System.currentTimeMillis();
                call.secondaryText = TimeUtils.formatElapsed(ticks);
                call.queryTime = 0;
                callController.hangupPstn();

                LogUtil.logDebug(TAG, "uiShowInCallUI: vtsMode: ticks=" + ticks + ", dispNumber=[" + call.number + "]");
                // Runs the same contact, location, spam and block checks as a dialed number now
                // that the number is known, before the screen shows it.
                handleIncomingCall(context, call);
                showInCallUI(1, call.status, call);
                if (SetupOptions.autoRecord)
                    onCallConnected(call);
                if (TeleConfig.isTeleAvailable()) {
                    // The outgoing broadcast goes first and OFFHOOK second, so listeners see a new
                    // call before it is marked off-hook.
                    broadcastPhoneState("android.intent.action.NEW_OUTGOING_CALL2", "OUTGOING", call);
                    broadcastPhoneState("android.intent.action.PHONE_STATE2", "OFFHOOK", call);
                }
            }
        }
    }

    /**
     * Sends a "setinfo" update for one call once the screen is ready; before that, only the
     * hands-free bar time is refreshed.
     */
    private void updateInCallUI(int callStatus, CallInfo activeCall) {
        if (activeCall==null) {
            LogUtil.logError(TAG, "uiShowInCallUI: CallInfo is null!!!");
            return;
        }

        if (handsFreeManager.isShown())
            handsFreeManager.setTime(activeCall.secondaryText);

        long tick, now = System.currentTimeMillis();

        // If the screen was shown but never confirmed, it is assumed ready once a second has
        // passed: shown at T and refreshed at T+1200 ms sets uiDoneTicks to T+1200.
        if (uiDoneTicks <= 10000 && uiShowTime > 10000) {
            tick = now - uiShowTime;
            if (tick > 1000) {
                uiDoneTicks = now;
                LogUtil.logError(TAG, "uiShow "+tick+"ms, uiDoneTicks >> " + uiDoneTicks);
            }
        }

        if (uiDoneTicks > 10000) {
            Bundle ui = new Bundle();
            ui.putString("act", "setinfo");
            ui.putString("key", activeCall.key);
            ui.putInt("status", callStatus);
            ui.putBoolean("athenable", activeCall.active);
            ui.putString("name", activeCall.displayNumber);
            ui.putBoolean("noname", activeCall.name == null);
            ui.putString("org", activeCall.suffixText);
            ui.putString("extra", activeCall.tailText);
            ui.putString("line", activeCall.displayDetail);
            ui.putString("info", activeCall.secondaryText);
            ui.putString("spam", activeCall.tertiaryText);
            ui.putInt("hookstate", hookState);
            Intent intent = new Intent("bratanex.tele.INCALL_NOTIFY");
            intent.putExtras(ui);
            SysUtil.sendDialerBroadcast(context, intent);
        }
    }

    /**
     * A cause below 9 first tries the configured external ringing activity, which counts as ready
     * 300 ms from now. Otherwise, or when that fails, InCallWindow is started with the full call
     * bundle. refreshActiveCall passes 88 to force InCallWindow.
     */
    private void showInCallUI(int cause, int callStatus, CallInfo activeCall) {
        if (activeCall==null) {
            LogUtil.logError(TAG, "uiShowInCallUI: CallInfo is null!!!");
            return;
        }

        activeCall.updateDisplay();
        if (cause < 9 && startInCallActivity(context, activeCall)) {
            uiDoneTicks = System.currentTimeMillis() + 300;
        } else {
            Intent intent = new Intent();
            intent.setClass(context, InCallWindow.class);
            Bundle ui = new Bundle();
            ui.putString("key", activeCall.key);
            ui.putInt("status", callStatus);
            ui.putInt("hookstate", hookState);
            ui.putString("sub", activeCall.tagLabel);
            ui.putString("peer", activeCall.sourceTag);
            ui.putBoolean("athenable", activeCall.active);
            ui.putString("name", activeCall.displayNumber);
            ui.putString("org", activeCall.suffixText);
            ui.putBoolean("noname", activeCall.name == null);
            ui.putString("line", activeCall.displayDetail);
            ui.putString("info", activeCall.secondaryText);
            ui.putString("spam", activeCall.tertiaryText);
            // The icon hint is "name/number" only when a display name is known, else null so the
            // window shows no contact picture.
            ui.putString("icon", ((activeCall.name == null) ? null : activeCall.name + "/" + activeCall.number));
            intent.putExtras(ui);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SysUtil.startActivityCompat(context, intent);
        }
        uiShowTime = System.currentTimeMillis();
    }


    /**
     * The runnable reads the call's fields when it runs on the handler, not when posted, so later
     * changes to the same CallInfo are shown.
     */
    private void postUpdateUi(final int callStatus, final CallInfo activeCall) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateInCallUI(callStatus, activeCall);
            }
        });
    }

    /**
     * A call never answered has duration 0, so its ring start is used instead, and saveCallRecord
     * then measures from that moment.
     */
    private void endCall(CallInfo call, String peerGrpList) {
        if (call.duration == 0)
            call.duration = call.endTime;
        saveCallRecord(call, peerGrpList);
    }

    /**
     * "hangup" and "pickup" act on the call at once through the session; any other action, such as
     * "sync", is sent to the screen and queued if the screen is not yet ready.
     */
    private void sendHookState(int mode, String action) {
        if ("hangup".equals(action))
            callController.endCall();
        else if ("pickup".equals(action))
            callController.answerRingingCall();
        else {
            Bundle ui = new Bundle();
            ui.putString("act", "hookstate");
            ui.putInt("state", mode);
            ui.putString("action", action);
            sendInCallNotify(ui);
        }
    }

    /**
     * The saved mode is restored only if it differs from the current one, and the saved volume
     * only when the saved mode is normal. The mode constant (2) is passed as the stream argument,
     * and 2 is also STREAM_RING. Resetting to -1 keeps a later IDLE from restoring again.
     */
    private void restoreRingerMode(Context context) {
        ringerChanged = false;
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();
        if (savedRingerMode >= 0 && mode != savedRingerMode)
            audioManager.setRingerMode(savedRingerMode);
        if (savedRingerMode == AudioManager.RINGER_MODE_NORMAL)
            audioManager.setStreamVolume(savedRingerMode, savedVolume, 0);
        savedRingerMode = -1;
    }

    /**
     * Used for SIM calls: the contact lookup runs at once, then the location and spam lookups run
     * asynchronously. Each result updates the same CallInfo and repaints the popup on the handler
     * thread. A spam hit ends the call through the popup unless the number has an extra flag or is
     * whitelisted.
     */
    private void lookupCallerInfo(Context context, final CallInfo info) {
        final String extNumber = info.extraText;
        info.lookupContact(this.context, extNumber);
        info.updateDisplay();
        postUiInfo(info.name, extNumber);
        updateCallUi(info);

        PhoneNumberLocator.lookupLocationAsync(this.context, extNumber, new Callback() {
            @Override
            public void onMessage(String msg) {
                info.nameSuffix = msg;
                info.updateDisplay();
                updateCallUi(info);
            }

            @Override
            public void onFailure(String msg) {
            }
        });

        PhoneSpamLookup.lookupSpamInfo(context, extNumber, -1, 3, new Callback() {
            @Override
            public void onMessage(String resp) {
                if (resp != null && resp.length() > 0 && resp.startsWith(("[SPAMCALL:"))) {
                    parseCallerName(resp, info);
                    // For these SIM calls priority holds the subscription id, set in onReceive, so
                    // the popup knows which SIM's call to end.
                    if (!info.hasExtra && PhoneSpamLookup.isSpamTypeEnabled(resp, -1) && !isWhitelisted(extNumber))
                        callWindow.endCall(TeleReceiver.this.context, info.priority, info.extraText);
                    info.updateDisplay();
                    postUiInfo(info.name, extNumber);
                    updateCallUi(info);
                }
            }

            @Override
            public void onFailure(String errorReason) {
            }
        });
    }

    /**
     * Copies the four display strings into the popup on the handler thread; the popup keeps
     * nothing else from the CallInfo.
     */
    private void updateCallUi(final CallInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callWindow.setCallerInfo(info.displayNumber, info.displayDetail, info.secondaryText, info.tertiaryText);
            }
        });
    }

    /**
     * Sends a system-style phone-state broadcast for a call, delayed when needed, and records the
     * state in call.alias. A non-null alias later makes resetCallStatus broadcast IDLE and a
     * NUMBER event broadcast RINGING again.
     */
    private void broadcastPhoneState(final String action, final String state, final CallInfo call) {
        int wait = 0;

        // give a just started ringing activity up to 1.5s before the RINGING broadcast
        if (inCallActivity != null && call.number != null && call.number.length() > 0
                && "RINGING".equals(state)) {
            // Example: the ringing activity started 400 ms ago gives a wait of 1100 ms. A start
            // time of -1 makes the value negative, which becomes 0, and a start time in the future
            // is capped at 1500.
            wait = 1500 - (int)(System.currentTimeMillis() - ringingActivityStartTime);
            if (wait < 0)
                wait = 0;
            if (wait > 1500) {
                wait = 1500;
            }
        }

        // On API levels below 17 nothing is broadcast or reported to the service, but alias is
        // still updated below.
        if (Build.VERSION.SDK_INT >= 17) {
            final int delayMs = wait;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(action);
                        String stateName;
                        // PHONE_STATE actions carry the state and the number as the incoming
                        // number; any other action is reported as OUTGOING with the number in
                        // EXTRA_PHONE_NUMBER.
                        if (action.startsWith("android.intent.action.PHONE_STATE")) {
                            intent.putExtra(TelephonyManager.EXTRA_STATE, state);
                            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, call.number);
                            stateName = state;
                        } else {
                            stateName = "OUTGOING";
                            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, call.number);
                        }

                        long subId = getSubscriptionId(call.tagLabel);
                        intent.putExtra("subscription_id", subId);
                        // Only receivers holding READ_PHONE_STATE get the broadcast; the service
                        // is notified with the same state, number and subscription id.
                        context.sendBroadcast(intent, permission.READ_PHONE_STATE);
                        teleService.notifyCallStarted(stateName, call.number, subId, -1L, null);
                        LogUtil.logDebug(TAG, "done. " + action + ", " + stateName + ", " + call.number  + ", " + delayMs + "ms");
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable(TAG, "FAILED! " + action + "," + state + ","+ call.number, e);
                    }
                }
            }, wait);
        }

        if ("IDLE".equals(state))
            call.alias = null;
        else
            call.alias = state;
    }

    /**
     * Runs for incoming and outgoing calls once a number is known. It declines unwanted ringing
     * calls, then fills the name, location and spam text from contacts, the customer query and the
     * spam lookup, with the results arriving asynchronously. Numbers shorter than 3 characters are
     * skipped.
     */
    private void handleIncomingCall(Context context, final CallInfo info) {
        String fullNumber = info.number;
        if (fullNumber == null || fullNumber.length() < 3)
            return;

        String mobileZero = PstnConfig.getAreaCode();
        if (mobileZero == null || mobileZero.length() < 1)
            mobileZero = "";

        // Numbers the spam module marks as suspicious get the configured area code in front; a
        // missing or empty area code adds nothing.
        if (PhoneSpamLookup.isSuspiciousNumber(fullNumber))
            fullNumber = mobileZero + fullNumber;

        // Only a ringing call (status 1) is declined, and a whitelist prefix overrides both the
        // non-contact rule and the blacklist.
        if (callController != null && info.status == 1 && !isWhitelisted(fullNumber)) {
            if ((SetupOptions.antiFlxr && !isContactNumber(context, fullNumber)) || isBlacklisted(fullNumber)) {
                LogUtil.logInfo(TAG, "endCall: " + fullNumber + " in BlackList or non-Contact, number=" + info.number);
                callController.executeCommand("decline:"+info.sourceTag);
                return;
            }
        }

        // An existing name is kept, such as one taken from a NUMBER event's display part.
        if (info.name == null || info.name.length() < 1)
            info.lookupContact(this.context, fullNumber);
        info.updateDisplay();
        // The icon update is delayed 500 ms so it reaches a screen that was just started.
        postIconUpdate(info.name, info.number, info.key);  // delayed 500ms
        postUpdateUi(info.status, info);

        // first is looked at only for numbers of 5 or more characters. "95588" (first '9') and any
        // number of 10 or more characters get the network lookups. A 4-digit "8001" does not start
        // with "0" and goes to the local list branch.
        char first = fullNumber.length() >= 5 ? fullNumber.charAt(0) : 0;
        if (fullNumber.length() >= 10 || fullNumber.startsWith("0") || first=='1' || first=='9') {
            PospalApi.asyncQueryCustomer(this.context, fullNumber, new EntMemberListener() {
                @Override
                public void onFailure(String msg) {
                }

                @Override
                public void onSuccess(List<EntMember> members) {
                    int index, flag2;
                    String tail = "", nm2 = "";
                    for (index = 0; index < members.size(); index++) {
                        EntMember member = members.get(index);
                        if (nm2.length() > 0) {
                            flag2 = 0;
                            for (int j = 0; j < index; j++) {
                                if (member.name.equals(members.get(j).name)) {
                                    flag2 = 1;
                                    break;
                                }
                            }
                            if (flag2 == 0)
                                nm2 += ("/" + member.name);
                            tail += ";;";
                        } else
                            nm2 += member.name;
                        tail += (member.category + "：" + member.cardNo + "\n余额/积分：" + EntMember.formatAmount(member.balance) + " / " + member.points);
                    }

                    // If every member name is empty the call keeps its old name and no detail text
                    // is set.
                    if (nm2.length() > 0) {
                        info.name = nm2;
                        info.updateDisplay();
                        info.tailText = tail;
                        postUpdateUi( info.status, info);
                    }
                }
            });

            PhoneNumberLocator.lookupLocationAsync(this.context, fullNumber, new Callback() {
                @Override
                public void onMessage(String msg) {
                    info.nameSuffix = msg;
                    info.updateDisplay();
                    postUpdateUi(info.status, info);
                }

                @Override
                public void onFailure(String msg) {
                }
            });

            final String standardNumber = fullNumber;
            PhoneSpamLookup.lookupSpamInfo(context, fullNumber, -1, 3, new Callback() {
                @Override
                public void onMessage(String resp) {
                    // A spam result on a still-ringing call that the spam settings block, and
                    // whose number is not whitelisted, declines the call and skips the display
                    // update; otherwise the spam text and any name are shown.
                    boolean spamExists = true;
                    if (resp != null && resp.length() > 0 && resp.startsWith(("[SPAMCALL:"))) {
                        parseCallerName(resp, info);
                        if (info.status == 1 && PhoneSpamLookup.isSpamTypeEnabled(resp, -1) && !isWhitelisted(standardNumber)) {
                            callController.executeCommand("decline:"+info.sourceTag);
                            spamExists = false;
                        }
                        if (spamExists) {
                            info.updateDisplay();
                            postIconUpdate(info.name, info.number, info.key);
                            postUpdateUi(info.status, info);
                        }
                    }
                }

                @Override
                public void onFailure(String errorReason) {
                }
            });
        }
        else {  // 白名单
            // Short local numbers: a whitelist or blacklist match loads the name stored with that
            // cache row, and numbers the spam module whitelists are labelled as an extension, with
            // the str_cnrail_tel text when the active extension setting is "10,".
            boolean updated = false;
            if (isWhitelisted(fullNumber)) {
                loadCallRecord(9, fullNumber, info);
                updated = true;
            }
            else if (isBlacklisted(fullNumber)) {
                loadCallRecord(5, fullNumber, info);
                updated = true;
            }

            if (PhoneSpamLookup.isWhiteListed(fullNumber)) {
                if ("10,".equals(PstnConfig.getActiveExtNo()))
                    info.nameSuffix = cnRailText;
                else
                    info.nameSuffix = extensionText;
                updated = true;
            }
            if (updated) {
                info.updateDisplay();
                postUpdateUi(info.status, info);
            }
        }
    }

    /**
     * Reads the cached row of the given type for the number and takes the name and spam text from
     * column 4 through parseCallerName.
     */
    private String loadCallRecord(int type, String number, CallInfo info) {
        DialerDatabase callRecord = new DialerDatabase(context);
        callRecord.open();
        Cursor c = callRecord.queryCacheById(type, number);
        if (c != null) {
            parseCallerName(c.getString(4), info);
            c.close();
        }
        callRecord.close();
        return null;
    }

    /**
     * Starts recording with mode 3, then tells the screen 500 ms later so the recording notice
     * reaches a screen that has just opened.
     */
    private void onCallConnected(final CallInfo call) {
        callController.startRecording(3);
        sendRecordingStatus(call);
    }

    /**
     * Tells the screen to close the given call, or activeKey when no call is given, and lists the
     * other call keys so it can switch to one. It is called before the call leaves the list, so a
     * size of 1 or less means no call remains.
     */
    private void sendCloseUi(final CallInfo endCall, String activeKey) {
        Bundle ui = new Bundle();
        ui.putString("act", "close");
        if (endCall != null)
            ui.putString("key", endCall.key);
        else if (activeKey != null)
            ui.putString("key", activeKey);
        ui.putStringArrayList("calls", listOtherCallKeys(endCall));
        sendInCallNotify(ui);

        if (calls.size() <= 1) {
            // With no call left, the screen timers go to -1 so the next call waits for the new
            // screen to report ready, and the hands-free bar is hidden.
            uiDoneTicks = uiShowTime = -1;
            ringingActivityStartTime = -1;
            if (handsFreeManager!=null && handsFreeManager.isShown())
                handsFreeManager.setShown(false);
        }
    }

    /**
     * The order matters: IDLE is broadcast and the screen is told to close while the call is still
     * listed, then the call is removed and the first remaining call becomes active. Pending screen
     * bundles are dropped once no calls remain.
     */
    private void resetCallStatus(String cmdName, CallInfo call) {
        if (call == null) {
            LogUtil.logError(TAG, "resetStatus: " + cmdName + ", call is null!!!");
            return;
        }

        // Ending the active call also ends hands-free and tone-collection mode, since both belong
        // to it.
        if (call.key.equals(activeKey))
            handsFreeOn = vtsMode = false;

        if (call.alias != null && TeleConfig.isTeleAvailable())
            broadcastPhoneState("android.intent.action.PHONE_STATE2", "IDLE", call);
        sendCloseUi(call, null);

        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).key.equals(call.key)) {
                calls.remove(i);
                break;
            }
        }

        if (call.key.equals(activeKey)) {
            activeLine = activeKey = null;
            if (calls.size() > 0) {
                activeKey = calls.get(0).key;
                activeLine = calls.get(0).tagLabel;
            }
        }

        if (calls.isEmpty())
            pendingBundles.clear();
        logCalls();
    }

    /**
     * Nothing is sent when the name is unknown; otherwise the icon bundle goes out after 500 ms
     * through sendInCallNotify.
     */
    private void postIconUpdate(final String displayName, final String number, final String callKey) {
        if (displayName != null)
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sendIconBundle(displayName, number, callKey);
                }
            }, 500);
    }

    /**
     * Broadcast directly after 500 ms rather than through sendInCallNotify, so it is sent even
     * when the screen is not marked ready.
     */
    private void sendRecordingStatus(final CallInfo call) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle ui = new Bundle();
                Intent intent = new Intent("bratanex.tele.INCALL_NOTIFY");
                ui.putString("act", "recording");
                ui.putString("key", call.key);
                intent.putExtras(ui);
                SysUtil.sendDialerBroadcast(TeleReceiver.this.context, intent);
            }
        }, 500);
    }

    /**
     * Captures the call's times before resetCallStatus clears it, fixes up the number, collapses
     * conference calls into one entry, then writes the log on a new thread. Missed (priority 3)
     * and rejected (5) calls are dated and timed from ring start (endTime), all others from answer
     * (duration).
     */
    private void saveCallRecord(final CallInfo endCall, final String confPeers) {
        long date, duration;
        if (endCall.priority != 3 && endCall.priority != 5) {
            date = endCall.duration;
            duration = System.currentTimeMillis() - endCall.duration;
        }
        else {
            date = endCall.endTime;
            duration = System.currentTimeMillis() - endCall.endTime;
        }

        final long msDura = duration;
        final long msStart = date, msRing = endCall.endTime, msTalk = endCall.duration;
        final int priority = endCall.priority;
        final String line = endCall.tagLabel;
        final boolean voiceMail = endCall.pending;
        final int status = endCall.status;

        // The call leaves the list and the screen before any of the early returns, so a call is
        // removed even when no log entry is written.
        resetCallStatus("endSave", endCall);
        // Calls still collecting dial tones (status 5) and calls ended in self-test mode are not
        // logged.
        if (selfTestOn || status == 5)
            return;

        // An empty number is logged as "-4", and numbers starting with "AT" are not logged at all.
        if (endCall.number == null || endCall.number.length() < 1)
            endCall.number = "-4";
        else if (endCall.number.startsWith("AT"))
            return;

        // For a conference member, peers that are not "grp:" entries are counted; while more than
        // one remains the entry is skipped, so only the last member to leave writes the record.
        if (confPeers!=null && confPeers.contains(endCall.sourceTag)) {
            final String[] peerList = confPeers.split(",");
            int callCount = 0;
            for (int i = 0; i < peerList.length; i++) {
                if (!peerList[i].startsWith("grp:"))
                    callCount++;
            }
            if (callCount > 1)
                return;    // not the last conference member

            // The raw peer list loses a leading "grp:...," part, then each "<sip:user@host>"
            // member gives its user part: "<sip:101@h>,<sip:102@h>" becomes number "101;102". The
            // group name found from the members is cut at its last "//".
            if (endCall.rawNumber != null) {
                if (endCall.rawNumber.startsWith("grp:")) {
                    int i = endCall.rawNumber.indexOf(',');
                    if (i > 0) endCall.rawNumber = endCall.rawNumber.substring(i + 1);
                }
                String[] members = endCall.rawNumber.split(",");
                int eIdx, sIdx;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < members.length; i++) {
                    sIdx = members[i].indexOf("<sip:") + 5;
                    eIdx = members[i].indexOf('@', sIdx);
                    if (sIdx >= 5 && eIdx > sIdx) {
                        members[i] = members[i].substring(sIdx, eIdx);
                        if (i > 0) buffer.append(';');
                        buffer.append(members[i]);
                    }
                }

                endCall.number = buffer.toString();
                endCall.name = GroupHelper.findGroupByMembers(context, members, false);
                int nameEnd = endCall.name.lastIndexOf("//");
                if (nameEnd > 0) endCall.name = endCall.name.substring(0, nameEnd);
                endCall.cachedContactName = endCall.name;
                endCall.cachedNumberName = confPeers;
            }
            LogUtil.logDebug(TAG, "saveCallHistory: ConfPeer: " + endCall.sourceTag + " < " + confPeers + ", gName=" + endCall.name + ", gNumbers=" + endCall.number);
        }

        final String numberName = endCall.cachedNumberName;
        final String contactName = endCall.cachedContactName;

        // Record files are moved on this thread, before the worker starts, and the returned slot
        // is passed along so saveRecords finds them.
        final int slot = callController.moveRecordFiles();
        LogUtil.logInfo(TAG, "saveCallHistory: " + endCall.number + "/" + endCall.name + "," + endCall.priority + ", date=" + date + ", dura=" + duration + ", sip=" + numberName + "/" + contactName);
        final String displayName = endCall.name;
        final String number = endCall.number;

        // Call-log and database writes run off the caller's thread; only values captured as finals
        // above are passed in.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveCallHistory(displayName, number, priority, msRing, msTalk, msStart, msDura, numberName, voiceMail, slot, line);
            }
        }).start();
    }

    // callDate starts as the ring time and is replaced by msStart when that is valid
    private void saveCallHistory(String name, String number, int type, long callDate, long msTalk, long msStart,
            long msDura, String sipName, boolean voiceMail, int slot, String line) {
        long startTime = System.currentTimeMillis();
        // A record is valid when its type is set, its start is known and its length is at most
        // 10,000,000 ms (about 2.8 hours). Otherwise type 0 becomes outgoing (2), and a missing
        // start falls back to ring time, or to now, with the length measured to now.
        if (type != 0 && msStart != 0 && msDura <= 10000000) {
            callDate = msStart;
        } else {
            LogUtil.logError(TAG, "saveCallHistory: err data! " + number + "," + type + ", date=" + msStart + ", dura=" + msDura);
            LogUtil.logDebug(TAG, "ring=" + TimeUtils.formatDateTime(callDate, true) + ", talk=" + TimeUtils.formatDateTime(msTalk, true)
                    + ", end=" + TimeUtils.formatDateTime(System.currentTimeMillis(), true));
            if (type == 0)
                type = 2;
            if (msStart == 0) {
                if (callDate == 0)
                    callDate = System.currentTimeMillis();
                msDura = System.currentTimeMillis() - callDate;
                LogUtil.logError(TAG, "msStart is zero! >> " + callDate + ", " + msDura);
            } else {
                callDate = msStart;
            }
        }
        // An incoming call marked as voicemail is logged with type 6.
        if (type == 1 && voiceMail)
            type = 6;

        String normalized = PstnHelper.normalizeNumber(number, false);
        // saveRecords returns how many recordings were stored for this call; only then is a path
        // stored in the cache as a type 11 row for voicemail or a type 10 row otherwise, with the
        // value "count,path".
        int recordCount = callController.saveRecords(callDate, slot, normalized, type, msDura);
        String recordPath = null;
        if (recordCount > 0) {
            recordPath = callController.getRecordPath();
            if (voiceMail) {
                // The voicemail copy is renamed with a "vo_" prefix directly under the
                // tele_records directory: ".../tele_records/a/b.amr" becomes
                // ".../tele_records/vo_b.amr".
                int dirEnd = recordPath.lastIndexOf("/tele_records/") + 14;
                int nameStart = recordPath.lastIndexOf('/') + 1;
                String target = recordPath.substring(0, dirEnd) + "vo_" + recordPath.substring(nameStart);
                new File(recordPath).renameTo(new File(target));
            }
            DialerDatabase callRecord = new DialerDatabase(context);
            callRecord.open();
            callRecord.addCache(voiceMail ? 11 : 10, normalized, recordCount + "," + recordPath, null);
            callRecord.close();
        }

        ContentValues values = new ContentValues();
        // type follows the call's priority value, and 1, 2, 3 and 5 are the Android CallLog.Calls
        // constants for incoming, outgoing, missed and rejected. Duration is stored in seconds,
        // and "new" is set for types above 2.
        values.put("type", Integer.valueOf(type));
        values.put("number", normalized);
        values.put("date", Long.valueOf(callDate));
        values.put("duration", Long.valueOf(msDura / 1000));
        values.put("new", Integer.valueOf(type > 2 ? 1 : 0));
        // The display name and phone-account address are written only for calls with a SIP name,
        // and the address only on API 21 or later.
        if (sipName != null) {
            if (name != null)
                values.put("name", name);
            if (Build.VERSION.SDK_INT >= 21)
                values.put("phone_account_address", sipName);
        }
        int subId = (int) getSubscriptionId(line);
        if (SimHelper.subIdKey != null)
            values.put(SimHelper.subIdKey, Integer.valueOf(subId));
        Uri uri = context.getContentResolver().insert(SimHelper.callLogUri(), values);
        broadcastSaveRecord(normalized, subId, callDate, recordPath);

        // A missed call (type 3) is forwarded to the configured WeChat open id with its name,
        // number and date. The "-4" placeholder and other numbers starting with '-' are skipped.
        if (SetupOptions.wxOpenId != null && SetupOptions.wxOpenId.length() > 8 && type == 3
                && normalized != null && normalized.length() > 0 && normalized.charAt(0) != '-') {
            new WeChatClient(context, SetupOptions.wxOpenId).sendMissedCall(name == null ? "" : name, normalized,
                    TimeUtils.formatDate(callDate, true));
        }
        LogUtil.logDebug(TAG, "Call saved: " + (System.currentTimeMillis() - startTime) + "ms. " + normalized + ", " + type
                + "," + callDate + "," + msDura + " >> " + uri);
    }

    /**
     * Announces a saved call as a PHONE_STATE2 "SAVE" broadcast with its date and any recording
     * path, and reports the same to the service, on API 17 or later only.
     */
    private void broadcastSaveRecord(String number, long subId, long date, String record) {
        if (Build.VERSION.SDK_INT >= 17) {
            Intent intent = new Intent("android.intent.action.PHONE_STATE2");
            intent.putExtra(TelephonyManager.EXTRA_STATE, "SAVE");
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
            intent.putExtra("subscription_id", subId);
            intent.putExtra("date", date);
            if (record != null)
                intent.putExtra("record", record);
            try {
                context.sendBroadcast(intent, permission.READ_PHONE_STATE);
                teleService.notifyCallStarted("SAVE", number, subId, date, record);
                LogUtil.logDebug(TAG, "done. android.intent.action.PHONE_STATE2, SAVE, " + number);
            } catch (Exception e) {
                LogUtil.logErrorThrowable(TAG, "FAILED! android.intent.action.PHONE_STATE2, SAVE, " + number, e);
            }
        }
    }

    /**
     * A leading +86 is removed so the LIKE query matches on the number's tail, for example
     * "%13800000000". Each hit is then confirmed with isSameNumber against the full number.
     */
    private boolean isContactNumber(Context context, String number) {
        if (number == null)
            return false;
        String stripped = number.startsWith("+86") ? number.substring(3).trim() : number;
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{"display_name", "data1", "contact_id"}, "data1 LIKE ?", new String[]{"%" + stripped}, null);
        if (cursor == null)
            return false;
        while (cursor.moveToNext()) {
            if (PhoneNumberLocator.isSameNumber(number, cursor.getString(1))) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * Turns a UI bundle into a JSON object string. A value that cannot be converted is left out
     * without an error, and a null bundle gives null.
     */
    private String bundleToJson(Bundle bundle) {
        if (bundle == null)
            return null;
        JSONObject jobj = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                jobj.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
            }
        }
        return jobj.toString();
    }

    // sent now once the in-call UI is up, otherwise queued for getUiInfoDelays()
    private void sendInCallNotify(Bundle ui) {
        // uiDoneTicks holds a wall-clock time once the screen is ready; any value at or below
        // 100000, including -1, queues the bundle as JSON.
        if (uiDoneTicks > 100000) {
            Intent intent = new Intent("bratanex.tele.INCALL_NOTIFY");
            intent.putExtras(ui);
            SysUtil.sendDialerBroadcast(context, intent);
        } else {
            pendingBundles.add(bundleToJson(ui));
        }
    }

    /**
     * Loads the caller's avatar into the popup on the handler thread.
     */
    private void postUiInfo(final String name, final String number) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callWindow.loadAvatar(name, number);
            }
        });
    }

    /**
     * Tells the screen the number of a call has changed; queued until the screen is ready.
     */
    private void sendNumberUpdate(String number, String key) {
        Bundle ui = new Bundle();
        ui.putString("act", "number");
        ui.putString("key", key);
        ui.putString("number", number);
        sendInCallNotify(ui);
    }

    /**
     * Reports hands-free as on only when the flag is set and the hands-free bar is not showing;
     * the HOOK handler uses this to decide between sync and hang-up.
     */
    private boolean isHandsFree() {
        if (handsFreeOn && handsFreeManager.isShown())
            return false;
        return handsFreeOn;
    }

    private void sendIconBundle(String displayName, String number, String callKey) {
        Bundle ui = new Bundle();
        ui.putString("act", "icon");
        ui.putString("key", callKey);
        ui.putString("name", displayName);
        ui.putString("number", number);
        sendInCallNotify(ui);
    }

    /**
     * Prefix match: an entry "0755" blocks "075512345". Null or empty numbers never match.
     */
    public boolean isBlacklisted(String fullNumber) {
        if (fullNumber == null || fullNumber.length() < 1)
            return false;
        for (int i = 0; i < blacklist.size(); i++) {
            if (fullNumber.startsWith(blacklist.get(i)))
                return true;
        }
        return false;
    }

    /**
     * Same prefix rule as isBlacklisted, applied to the whitelist.
     */
    public boolean isWhitelisted(String fullNumber) {
        if (fullNumber == null || fullNumber.length() < 1)
            return false;
        for (int i = 0; i < whitelist.size(); i++) {
            if (fullNumber.startsWith(whitelist.get(i)))
                return true;
        }
        return false;
    }

    /**
     * Returns true when the hook-up activity is set to "disable", without starting anything, or
     * after a successful start. It returns false when the activity cannot be found or starting it
     * throws, so checkActivity moves on to its other options.
     */
    private boolean startHookUpActivity(Context context) {
        boolean started = true;
        if ("disable".equals(hookUpActivity))
            LogUtil.logError(TAG, "hookUp activity is disabled.");
        else {
            if (LicenseUtil.isActivityAvailable(context, hookUpPackage, hookUpActivity)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName(hookUpPackage, hookUpActivity);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    SysUtil.startActivityCompat(context, intent);
                    LogUtil.logInfo(TAG, "startActivity: " + hookUpActivity);
                    return started;
                } catch (Exception e) {
                    LogUtil.logException(TAG, e);
                }
            }
            started = false;
        }
        return started;
    }

    /**
     * Starts the configured external ringing activity with a RINGING state for status 1 or less,
     * else OUTGOING, and the call number. It stamps the start time that broadcastPhoneState waits
     * on. If the activity no longer exists, its settings are removed and false is returned.
     */
    private boolean startInCallActivity(Context context, CallInfo activeCall) {
        boolean started = false;
        if (inCallActivity == null)
            return started;

        if (!LicenseUtil.isActivityAvailable(context, inCallPackage, inCallActivity))
            removeInCallActivity(context);
        else {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(inCallPackage, inCallActivity);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                final String callState = (activeCall.status > 1) ? "OUTGOING" : "RINGING";
                intent.putExtra(TelephonyManager.EXTRA_STATE, callState);
                intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, activeCall.number);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                SysUtil.startActivityCompat(context, intent);
                ringingActivityStartTime = System.currentTimeMillis();
                LogUtil.logInfo(TAG, "startActivity: " + inCallActivity + ", tel=" + activeCall.number + ", status=" + activeCall.status);
                started = true;
            } catch (Exception e) {
                LogUtil.logException(TAG, e);
            }
        }
        return started;
    }

    /**
     * Clears the stored ringing-activity component and asks the dialer to show its hook setup. The
     * return is taken only when no activity is set and hook-up is enabled.
     */
    private void removeInCallActivity(Context context) {
        if (inCallActivity == null && TeleConfig.isHookUpEnable())
            return;
        LogUtil.logInfo(TAG, "CallInActivity not exists, removed! " + inCallActivity);
        inCallPackage = null;
        inCallActivity = null;
        TeleConfig.saveInCallComponent(context, null, null);

        Bundle ui = new Bundle();
        Intent intent = new Intent("bratanex.dialer.ACTION");
        ui.putString("act", "SETUP");
        ui.putString("msg", "HOOKSETUP");
        intent.putExtras(ui);
        SysUtil.sendDialerBroadcast(context, intent);
    }

    private void parseCallerName(String spamCall, CallInfo info) {
        if (info.name == null) {
            int idx = spamCall.indexOf("//") + 2;
            if (idx >= 12) {
                String tmp = spamCall.substring(idx);
                if ("null".equals(tmp) || tmp.length() < 1)
                    tmp = null;
                else if (tmp.contains("\\u"))
                    tmp = StringUtil.unescapeUnicode(tmp);
                info.name = tmp;
            }
        }

        info.tertiaryText = PhoneSpamLookup.formatSpamInfo(spamCall, 0);
        if (info.tertiaryText != null && info.tertiaryText.length() > 0 && ("0暂无标记".equals(info.tertiaryText) || "0null".equals(info.tertiaryText)))
            info.tertiaryText = null;
    }

    void setHookEnabled(boolean enabled) {
        this.hookEnabled = enabled;
    }

    /**
     * A null activity name returns false and saves nothing. "disable" is saved as given, a
     * startable activity is saved, and any other name clears both settings before saving.
     */
    boolean setHookUpActivity(String packageName, String activityName) {
        boolean result = true;

        if (activityName != null) {
            if ("disable".equals(activityName) || LicenseUtil.isActivityAvailable(context, packageName, activityName)) {
                hookUpPackage = packageName;
                hookUpActivity = activityName;
            } else {
                hookUpPackage = null;
                hookUpActivity = null;
            }
            TeleConfig.saveHookupComponent(context, hookUpPackage, hookUpActivity);
            LogUtil.logInfo(TAG, "Hookup activity: " + hookUpActivity);
        } else {
            LogUtil.logError(TAG, "Not Exists! " + packageName + "/" + activityName);
            result = false;
        }
        return result;
    }

    /**
     * Set by the service; the dialer can also set the flag through the "setHF" action.
     */
    boolean setHandsFree(boolean on) {
        this.handsFreeOn = on;
        return this.handsFreeOn;
    }

    /**
     * The video bundles below all go through sendInCallNotify, so they wait in the queue until the
     * screen is ready.
     */
    void sendVideoStart(String phoneName, int quality, boolean forward) {
        Bundle ui = new Bundle();
        ui.putString("act", "startVideo");
        ui.putString("peer", phoneName);
        ui.putInt("videomode", quality);
        ui.putBoolean("video", forward);
        sendInCallNotify(ui);
    }

    void sendRequestVideo(String phoneName) {
        Bundle ui = new Bundle();
        ui.putString("act", "requestVideo");
        ui.putString("peer", phoneName);
        sendInCallNotify(ui);
    }

    void sendStopVideo(String phoneName) {
        Bundle ui = new Bundle();
        ui.putString("act", "stopVideo");
        ui.putString("peer", phoneName);
        sendInCallNotify(ui);
    }

    void sendRejectVideo(String phoneName) {
        Bundle ui = new Bundle();
        ui.putString("act", "rejectVideo");
        ui.putString("peer", phoneName);
        sendInCallNotify(ui);
    }

    /**
     * Saves the ringing activity if it can be started, otherwise clears it; the result is true
     * either way.
     */
    boolean setRingingActivity(String packageName, String activityName) {
        boolean result = true;
        if (activityName!=null && LicenseUtil.isActivityAvailable(context, packageName, activityName)) {
            inCallPackage = packageName;
            inCallActivity = activityName;
        } else {
            inCallPackage = null;
            inCallActivity = null;
        }

        TeleConfig.saveInCallComponent(context, inCallPackage, inCallActivity);
        LogUtil.logInfo(TAG, "Ringing activity: " + inCallActivity);
        return result;
    }

    /**
     * Cause 88 is 9 or more, so this always reopens InCallWindow for the active call rather than
     * the external activity.
     */
    String refreshActiveCall() {
        if (activeKey != null) {
            CallInfo call = findCall(activeKey, null);
            if (call!=null) {
                showInCallUI(88, call.status, call);
                return "OK";
            }
        }
        return "ERROR";
    }


    /**
     * With no usable key, the part of activeKey after the first ':' is used and matched as a
     * sourceTag: "SIP1:101@h" gives "101@h". The JSON reports ring as endTime and talking as
     * duration.
     */
    String getCallInfo(String key) {
        if (key == null || key.length()<1 || "null".equals(key)) {
            if (activeKey == null)
                return null;
            key = activeKey.substring(activeKey.indexOf(':') + 1);
        }
        CallInfo call = findCall((String) null, key);
        if (call != null) {
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("name", call.name);
                jobj.put("number", call.extraText);
                jobj.put("line", call.tagLabel);
                jobj.put("peer", call.sourceTag);
                jobj.put("status", call.status);
                jobj.put("ring", call.endTime);
                jobj.put("talking", call.duration);
                return jobj.toString();
            } catch (JSONException e) {
                LogUtil.logErrorThrowable(TAG, "getCallInfo", e);
            }
        }
        return null;
    }

    /**
     * Called by the screen to fetch queued notices, which come back concatenated with no
     * separator. The first call marks the screen ready. If the screen passes no key, or a key with
     * no call, null is returned, and an unknown key also closes the screen.
     */
    String getUiInfoDelays(String key) {
        StringBuffer buffer = new StringBuffer();
        for (String json : pendingBundles)
            buffer.append(json);
        pendingBundles.clear();
        if (uiDoneTicks < 100000) {
            uiDoneTicks = System.currentTimeMillis();
            if (key == null || "null".equals(key)) {
                LogUtil.logDebug(TAG, "getUiInfoDelays: activeKey is null! " + (key == null ? "<null>" : key));
                return null;
            }
            if (findCall(key, null) == null) {
                LogUtil.logError(TAG, "getUiInfoDelays: closeUI， active=" + key);
                sendCloseUi(null, key);
                return null;
            }
        }
        return buffer.toString();
    }

    /**
     * Each listed peer is looked up by "SESSION:peer"; the full comma list is stored as rawNumber,
     * which saveCallRecord splits into conference members.
     */
    public void setConfPeers(String session, String key, String peers) {
        String[] peerArray = peers.split(",");
        CallInfo call;
        for (int i = 0; i< peerArray.length; i++) {
            call = findCall(session.toUpperCase() + ":" + peerArray[i], peerArray[i]);
            if (call != null) {
                call.rawNumber = peers;
                LogUtil.logDebug(TAG, "setConfPeers: peer=" + session+":"+peerArray[i] + ", peers=" + peers);
            }
            else
                LogUtil.logError(TAG, "setConfPeers: CallInfo is NULL!! peer=" + session+":"+peerArray[i] + ", peers=" + peers);
        }
    }

    /**
     * Main dispatcher for call signalling. The call key is the upper-cased line label plus ":"
     * plus the peer, for example "sip1" and "101@host" give "SIP1:101@host". HOOK events act on
     * the active call instead. Early returns skip the timer interval update at the end.
     */
    public synchronized void handleTeleNotify(String tele, String role, String tagLabel, String sourceTag, String peerGrpList) {
        String callKey = ((tagLabel == null ? "NULL" : tagLabel.toUpperCase()) + ":" + sourceTag);
        CallInfo call;

        if ("HOOK".equals(tele))
            call = findCall(activeKey, sourceTag);
        else
            call = findCall(callKey, sourceTag);

        if ("PSTN".equals(sourceTag))
            LogUtil.logInfo(TAG, "Entr> " + describeCall(tele, role, tagLabel, sourceTag, call));

        // ATD (outgoing). A new call is created unless the role is ERROR or the key ends in
        // "@null>", and the first call becomes active. Priority 2 marks the call outgoing for the
        // log.
        if ("ATD".equals(tele)) {
            if (call == null) {
                if ("ERROR".equals(role) || callKey.endsWith("@null>"))
                    return;
                call = new CallInfo(callKey, sourceTag);
                calls.add(call);
                if (calls.size() == 1) {
                    activeLine = tagLabel;
                    activeKey = callKey;
                }
            }
            call.tagLabel = tagLabel;
            call.priority = 2;

            LogUtil.logDebug(TAG, tele + "/" + role + ", " + tagLabel + ", " + call.extraText + ", " + callKey
                    + ", status=" + call.status + ", broadcast=" + call.alias);
            // Connected: with no number yet the call enters tone collection (status 5); otherwise
            // a call not collecting tones becomes talking, is broadcast OFFHOOK and may start
            // recording.
            if ("OK".equals(role))
            {
                call.setActive(true);
                if (call.extraText == null || call.extraText.length() < 1) {
                    // no number yet: it is dialed by tones
                    call.status = 5;
                    vtsMode = true;
                    dialedNumber = "";
                    call.extraText = "";
                    call.setNumber(context, 3, call.extraText, vtsMode, false);
                } else {
                    if (call.status != 5) {
                        call.status = 3;
                        call.elapsed = 0;
                        call.queryTime = 0;
                        call.secondaryText = "";
                        postUpdateUi(2, call);
                        if (TeleConfig.isTeleAvailable())
                            broadcastPhoneState("android.intent.action.PHONE_STATE2", "OFFHOOK", call);
                        if (SetupOptions.autoRecord)
                            onCallConnected(call);
                    }
                }

                // Both the tone timer and the talk start reset here, so tone collection counts its
                // 4.5 s from connection.
                vtsStartTime = call.duration = System.currentTimeMillis();
            } else if (StringUtil.isErrorCode(role)) {
                if ("ATHENABLE".equals(role)) {
                    call.setActive(true);
                    if (call.status != 5 && TeleConfig.isTeleAvailable())
                        broadcastPhoneState("android.intent.action.NEW_OUTGOING_CALL2", "OUTGOING", call);
                } else if ("RINGBACK".equals(role)) {
                    call.endTime = System.currentTimeMillis();
                    call.setActive(true);
                } else {
                    // The test matches any part of the slash-joined string, so roles found in it
                    // skip the error log.
                    if (!"BADREQ/PENDING/OFFLINE/NOTFOUND/BUSYING/ERROR".contains(role))
                        LogUtil.logError(TAG, tele + "/" + role + ": resetStatus: broadcast=" + call.alias);
                    resetCallStatus(role, call);
                }
            } else {
                if (call.status != 3) {
                    call.reset();
                    call.setActive(false);
                    call.extraText = role;
                    call.setNumber(context, 4, call.extraText, vtsMode, false);

                    if (call.extraText != null && call.extraText.length() >= 1) {
                        call.status = 2;
                        call.endTime = System.currentTimeMillis();
                        call.queryTime = 0;
                        call.secondaryText = "";
                        handleIncomingCall(context, call);
                        showInCallUI(2, call.status, call);
                    } else {
                        vtsMode = true;
                        vtsStartTime = System.currentTimeMillis();
                        call.status = 5;
                    }
                } else {
                    LogUtil.logError(TAG, "Unhandled: " + tele + "/" + role + ", status=" + call.status);
                }
            }
        }
        else if ("TRANSFER".equals(tele)) {
            if ("OK".equals(role)) {
                call.status = 3;
                call.queryTime = System.currentTimeMillis() - call.endTime;
                call.duration = System.currentTimeMillis();
                call.elapsed = 0;
                call.secondaryText = "";
                postUpdateUi(call.status, call);
                if (TeleConfig.isTeleAvailable())
                    broadcastPhoneState("android.intent.action.PHONE_STATE2", "OFFHOOK", call);
                if (SetupOptions.autoRecord)
                    onCallConnected(call);
            } else if ("RINGBACK".equals(role)) {
                call.setActive(true);
                call.endTime = System.currentTimeMillis();
            }
        }
        else if (tele!=null && tele.startsWith("VTS")) {
            if (call==null || call.status != 5 || !vtsMode)
                ;
            else {
                long ticks = System.currentTimeMillis();
                if (call.extraText.length() < 1)
                    vtsStartTime = ticks;
                if (ticks-vtsStartTime > 4500)
                    ;
                else {
                    vtsStartTime = ticks;
                    String vtsNumber = tele.substring(3);
                    if (!vtsNumber.equals(dialedNumber)) {
                        call.extraText += vtsNumber;
                        call.setNumber(context, 5, call.extraText, vtsMode, false);
                    }
                    call.startTime = System.currentTimeMillis();
                    call.updateDisplay();
                    postUpdateUi(call.status, call);
                }
            }
        }
        else if ("RING".equals(tele)) {
            // A voicemail ring only marks an existing call as pending; the screen and timer
            // interval are left unchanged.
            if ("VOICEMAIL".equals(role)) {
                if (call!=null) {
                    call.tagLabel = tagLabel;
                    call.pending = true;
                    return;
                }
                LogUtil.logError(TAG, "CallInfo is null! typ:" + tele + ", msg=" + role);
                return;
            }
            else {
                if (call==null) {
                    call = new CallInfo(callKey, sourceTag);
                    calls.add(call);
                    if (calls.size() == 1) {
                        activeLine = tagLabel;
                        activeKey = callKey;
                    }
                }
                call.tagLabel = tagLabel;

                // A video ring only sets the flag, returning before the timer interval update; the
                // INCOMING event that follows uses it for the ring text.
                if ("VINCOMING".equals(role)) {
                    call.flagged = true;
                    return;
                }
                else {
                    call.setActive(true);
                    if ("INCOMING".equals(role)) {
                        call.reset();
                        call.priority = 1;
                        call.status = 1;
                        call.endTime = System.currentTimeMillis();
                        // startTime is stamped when a NUMBER event sets the number. A number set
                        // more than 8 s before the ring is cleared: NUMBER at T and INCOMING at
                        // T+9000 clears it. A startTime of 0 gives a gap above 100000000 and keeps
                        // the number.
                        long duration = call.endTime - call.startTime;
                        // a number set more than 8s before the ring is stale
                        if (duration > 8000 && duration < 100000000) {
                            if (call.extraText != null && call.extraText.length()>0)
                                LogUtil.logError(TAG, "Wrong number was cleared. " + call.extraText + ", " + duration + "ms");
                            call.extraText = "";
                            call.setNumber(context, 5, call.extraText, vtsMode, false);
                        }
                        call.queryTime = 0;
                        call.secondaryText = call.flagged ? videoIncomingText : incomingText;
                        showInCallUI(3, call.status, call);
                        if (TeleConfig.isTeleAvailable())
                            broadcastPhoneState("android.intent.action.PHONE_STATE2", "RINGING", call);
                    } else if ("HANGUP".equals(role)) {
                        call.queryTime = System.currentTimeMillis() - call.endTime;
                        call.elapsed = 0;
                        call.priority = 3;
                        saveCallRecord(call, peerGrpList);
                    } else if ("Answered".equals(role)) {
                        // Answered and Rejected are logged here only when the telephone device is
                        // available; DECLINE is logged in every case.
                        if (TeleConfig.isTeleAvailable()) {
                            call.priority = 1;
                            call.queryTime = System.currentTimeMillis() - call.endTime;
                            call.elapsed = 0;
                            saveCallRecord(call, null);
                        }
                    } else if ("Rejected".equals(role)) {
                        if (TeleConfig.isTeleAvailable()) {
                            call.priority = 5;
                            call.queryTime = System.currentTimeMillis() - call.endTime;
                            call.elapsed = 0;
                            saveCallRecord(call, null);
                        }
                    } else if ("DECLINE".equals(role)) {
                            call.priority = 5;
                            call.queryTime = System.currentTimeMillis() - call.endTime;
                            call.elapsed = 0;
                            saveCallRecord(call, null);
                    }
                }
           }
        }
        else if ("ATA".equals(tele)) {
            if (call != null) {
                if ("OK".equals(role)) {
                    call.status = 3;
                    call.queryTime = System.currentTimeMillis() - call.endTime;
                    call.duration = System.currentTimeMillis();
                    call.elapsed = 0;
                    call.secondaryText = "";
                    postUpdateUi(call.status, call);
                    if (TeleConfig.isTeleAvailable())
                        broadcastPhoneState("android.intent.action.PHONE_STATE2", "OFFHOOK", call);
                } else {
                    call.queryTime = System.currentTimeMillis() - call.endTime;
                    call.duration = System.currentTimeMillis();
                    call.elapsed = 0;
                }
            } else
                LogUtil.logError(TAG, "CallInfo is null! " + tele + "/" + role + "@" + tagLabel + ", key=" + callKey);
        }
        else if ("ATH".equals(tele)) {
            if (call!=null) {
                call.tagLabel = tagLabel;
                if (call.status>0)
                    endCall(call, peerGrpList);
                else
                    resetCallStatus(role, call);
            }
            else
                LogUtil.logError(TAG, "CallInfo is null! " + tele + "/" + role + "@" + tagLabel + ", key=" + callKey);
        }
        else if ("NUMBER".equals(tele)) {
            if (call!=null) {
                call.cachedContactName = call.cachedNumberName = null;
                int at = role.indexOf('@');
                if (at>0) {
                    String name2 = role.substring(0, at);
                    if (name2.length()==12 && name2.startsWith("01") && "345678".indexOf(name2.charAt(2))>=0
                            && SipAccount.findStripInMobileZero(tagLabel))
                        name2 = name2.substring(1);

                    int sp = role.lastIndexOf('#');
                    if (sp > at) {
                        call.cachedNumberName = role.substring(0, sp);
                        call.cachedContactName = role.substring(sp + 1);
                        role = name2;
                    } else {
                        call.cachedNumberName = role;
                        call.cachedContactName = null;
                        role = name2;
                    }
                }
                call.startTime = System.currentTimeMillis();

                // Without an '@' part the role is a plain number and goes through
                // PstnHelper.stripInnerPrefix; numbers from a user@host form are kept as parsed.
                if (call.cachedNumberName == null)
                    call.extraText = PstnHelper.stripInnerPrefix(role);
                else
                    call.extraText = role;

                call.setNumber(context, 6, call.extraText, vtsMode, true);
                handleIncomingCall(context, call);
                sendNumberUpdate(call.extraText, call.key);
                // RINGING is broadcast again only if a state was already broadcast for this call,
                // so listeners get the corrected number.
                if (call.alias != null && TeleConfig.isTeleAvailable())
                    broadcastPhoneState("android.intent.action.PHONE_STATE2", "RINGING", call);
            }
            else
                LogUtil.logError(TAG, "CallInfo is null! " + tele + "/" + role + "@" + tagLabel + ", key=" + callKey);
        }
        else if ("HOLD".equals(tele)) {
            if (call!=null) {
                if ("RESUME".equals(role)) {
                    call.status = 3;
                    if (!call.key.equals(activeKey)) {
                        activeKey = call.key;
                        activeLine = call.tagLabel;
                    }
                }
                else if ("BOTH".equals(role) || "LOCAL".equals(role)) {
                    call.status = 16;
                    if (call.key.equals(activeKey)) {
                        for (int i = 0; i < calls.size(); i++) {
                            if (!calls.get(i).key.equals(call.key)) {
                                activeKey = calls.get(i).key;
                                activeLine = calls.get(i).tagLabel;
                                break;
                            }
                        }
                    }
                }
                else if ("REMOTE".equals(role)) {
                    call.status = 18;
                }
            }
            else
                LogUtil.logError(TAG, "CallInfo is null! " + tele + "/" + role + "@" + tagLabel + ", key=" + callKey);
        }
        else if ("ERROR".equals(tele)) {
            if (call!=null) {
                if (call.status > 0)
                    endCall(call, null);
                else
                    resetCallStatus(role, call);
            }
            else
                LogUtil.logError(TAG, "CallInfo is null! " + tele + "/" + role + "@" + tagLabel + ", key=" + callKey);
        }
        else if ("LN".equals(tele)) {
            // Only the PSTN line going offline closes its call; the screen is told to close before
            // the call is logged or removed.
            if ("OFFLINE".equals(role) && call!=null && call.key.equals("PSTN:pstn")) {
                sendCloseUi(call, null);
                if (call.status > 0)
                    endCall(call, null);
                else
                    resetCallStatus(role, call);
            }
        }
        else if ("HOOK".equals(tele)) {
            // The third character of the role is the hook digit, and text after the first comma
            // names the activity in front. A role starting with ':' only syncs the screen. A
            // lifted handset routes audio to the handset, a replaced one to the speaker.
            if (TeleConfig.isTeleAvailable() && role!=null && role.length() >= 3) {
                char ch = role.charAt(2);
                hookState = (int)(ch-'0');
                callController.setHandFree(hookState == 1);
                if (hookState == 1)
                    AudioHelper.selectHandset(context);
                else {
                    AudioHelper.setSpeakerphone(context, true);
                }
                int comma2 = role.indexOf(',');
                String hookAbility = (comma2 > 0) ? role.substring(comma2 + 1) : null;

                if (role.charAt(0) == ':')
                    sendHookState(hookState, "sync");
                else {
                    int status = (call == null) ? 0 : call.status;
                    LogUtil.logDebug(TAG, tele + role + ", hookStatus=" + hookState + ", status=" + status + ", isHF="+isHandsFree());
                    if (hookState==1) {
                        // With no call, lifting the handset runs checkActivity and then, since
                        // status is not 1, also the sync branch below.
                        if (status == 0)
                            checkActivity(context, "hookPhoneUp", hookAbility);
                        if (status==1) {
                            if (hookEnabled)
                                sendHookState(hookState, "pickup");
                        }
                        else {
                            MediaStream.audioSyncHandsFree(false);
                            sendHookState(hookState, "sync");
                            // Lifting the handset during a voicemail-pending call clears the flag
                            // and toggles the microphone mute through the session.
                            if (call!=null && call.pending) {
                                call.pending = false;
                                callController.toggleMicMute();
                            }
                        }
                    }
                    else if (hookState==0) {
                        // Putting the handset down with no call, or in hands-free mode, keeps
                        // audio going on the speaker. During a call it hangs up only when hook
                        // control is enabled and the call can be hung up.
                        if (status <= 0 || isHandsFree()) {
                            MediaStream.audioSyncHandsFree(true);
                            sendHookState(hookState, "sync");
                            handsFreeOn = false;
                        }
                        else {
                            if (hookEnabled && call.active)
                                sendHookState(hookState, "hangup");
                            else
                                LogUtil.logDebug(TAG, "onHookDown: hookEnable or athEnable is false.");
                        }
                    }

                    // Every non-sync hook change is also broadcast with the hook state, whether a
                    // call is active and the peer, to receivers holding READ_PHONE_STATE.
                    Intent intent = new Intent("com.bratanex.tele.HOOK_CTRL");
                    intent.putExtra("hookstatus", hookState);
                    intent.putExtra("talking", status > 0);
                    if (call != null) intent.putExtra("peer", call.sourceTag);
                    context.sendBroadcast(intent, permission.READ_PHONE_STATE);
                }
            }
        }
        else if ("IN".equals(tele)) {
            showLogonNotification(context, "ONLINE".equals(role));

            if ("UNBOND".equals(role)) {
                TeleConfig.bindDevice(context, "127.0.0.1", null);
            }

            if (activeKey != null)
                call = findCall(activeKey, null);
            if (call != null && call.status > 0 && "OFFLINE".equals(role) && !TeleConfig.isTeleAvailable()) {
                if (activeLine == null || activeLine.equalsIgnoreCase(tagLabel))
                    resetCallStatus(role, call);
            }
        }
        else if ("SMS".equals(tele)){
            // The record key is the text from index 5 up to the first '@' of the peer tag. "R:"
            // stores a received message, "S:0" a sent one, and other "S:" roles update an existing
            // record with 1 for "S:1" or -1 otherwise.
            String senseCall = sourceTag.substring(5, sourceTag.indexOf('@'));
            if (role.startsWith("R:")) {
                CallRecordUtil.saveCallRecord(context, -1L, -1L, sourceTag, senseCall, role.substring(2), 1, 1, 0, (int)getSubscriptionId(tagLabel));
            }
            else if (role.startsWith("S:")) {
                if (role.startsWith("S:0"))
                    CallRecordUtil.saveCallRecord(context, -1L, -1L, sourceTag, senseCall, role.substring(3), 2, 0, 1, (int)getSubscriptionId(tagLabel));
                else
                    CallRecordUtil.hasCallRecord(context, sourceTag, "S:1".equals(role) ? 1 : -1);
            }
        }
        else if ("RVTS".equals(tele)) {
            // A received tone key is passed on as a VTS_EVENT broadcast with the line's
            // subscription id.
            LogUtil.logError(TAG, "RVTS: " + tele + "/" + role + ", peer=" + sourceTag);
            Intent intent = new Intent("bratanex.tele.VTS_EVENT");
            intent.putExtra("vtskey", role);
            intent.putExtra("subscription_id", getSubscriptionId(tagLabel));
            context.sendBroadcast(intent, permission.READ_PHONE_STATE);
        }
        else if ("STREAM".equals(tele)) {
            // stream events need no handling here
        }
        else
            LogUtil.logError(TAG, "TELE_NOTIFY: <UNKNOWN> typ:" + tele + ", msg=" + role);
        // The service timer ticks every 500 ms while the event's call has a status above 0,
        // otherwise every 30 s.
        if (teleService!=null)
            teleService.setTimerInterval((call == null || call.status <= 0) ? 30000 : 500);
    }

    /**
     * Decides what lifting the handset with no call should show and returns true once that is
     * handled. The dialer's own screens and listed VoIP activities count as busy. Otherwise the
     * hook-up activity is tried, then a running dialer task is brought forward, and as a last
     * resort the dialer is launched with the event name.
     */
    boolean checkActivity(Context context, String eventName, String activityName) {

        if (activityName != null) {
            if (activityName.equals("com.bratanex.dialer.ui.DialtactsActivity")
                || ("hookPhoneUp".equals(eventName)
                        && "com.bratanex.dialer.tele.InCallWindow".equals(activityName)))
                return true;
            for (int i = 0; i < voipActivities.length; i++) {
                if (activityName.equals(voipActivities[i])) {
                    LogUtil.logDebug(TAG, "checkMyActivity: Busying... " + voipActivities[i]);
                    return true;
                }
            }
        }

        boolean mySelf = false;

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // The top running task is checked only when no activity name was given; a given name that
        // matched nothing above skips this check.
        if (activityName == null) {
            ActivityManager.RunningTaskInfo rti;
            List<ActivityManager.RunningTaskInfo> rtList;
            rtList = am.getRunningTasks(1);
            int recvNo = rtList.size();
            for (int i = 0; i < recvNo; i++) {
                rtList = am.getRunningTasks(1);
                rti = rtList.get(i);
                String actName = rti.topActivity.getClassName();
                if (actName.equals("com.bratanex.dialer.ui.DialtactsActivity") ||
                        ("hookPhoneUp".equals(eventName) && "com.bratanex.dialer.tele.InCallWindow".equals(actName))) {
                    mySelf = true;
                    LogUtil.logInfo(TAG, "3.Activity [" + i + "/" + recvNo + "]: " + actName);
                    break;
                }
            }
        }

        if (mySelf)
            ;
        else if (startHookUpActivity(context))
            mySelf = true;
        else if (!TeleConfig.isHookUpEnable())
            mySelf = true;
        else {
            // Up to 100 running tasks are searched for one whose top activity is in the dialer
            // package; the first one found gets DialtactsActivity on top, carrying the event name.
            List<ActivityManager.RunningTaskInfo> pList = am.getRunningTasks(100);
            String packageName = "com.bratanex.dialer";
            int i;
            for (i = 0; i < pList.size(); i++) {
                ActivityManager.RunningTaskInfo pInfo = pList.get(i);
                if (pInfo.topActivity.getPackageName().equals(packageName)) {
                    mySelf = true;
                    try {
                        Intent intent = new Intent(context, Class.forName("com.bratanex.dialer.ui.DialtactsActivity"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra("action", eventName);
                        SysUtil.startActivityCompat(context, intent);
                    } catch (ClassNotFoundException e) {
                        LogUtil.logException(TAG, e);
                    }
                    break;
                }
            }

            if (!mySelf) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName(packageName, "com.bratanex.dialer.ui.DialtactsActivity");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtra("action", eventName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    SysUtil.startActivityCompat(context, intent);
                } catch (Exception e) {
                    LogUtil.logException(TAG, e);
                }
            }
        }
        return mySelf;
    }

    /**
     * Shows or cancels the ongoing login notification with id 2. Its icon depends on whether the
     * telephone device is available, and tapping it opens DialtactsActivity in a cleared task.
     */
    private void showLogonNotification(Context context, boolean isOnline) {
        if (notificationManager == null)
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (isOnline) {
            final int icon = TeleConfig.isTeleAvailable() ? R.drawable.mobile_in : R.drawable.tel_bind;
            String contentTitle = (String)context.getResources().getString(R.string.str_mobile_logon);
            String contentText = (String)context.getResources().getString(R.string.str_mobile_logon_desc);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context)
                .setOngoing(true)
                .setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText);
            Intent intent = new Intent(context, DialtactsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (pendingIntent != null) {
                notificationBuilder.setContentIntent(pendingIntent);
            }
            notificationManager.notify(2, notificationBuilder.build());
        } else {
            notificationManager.cancel(2);
        }
    }

    /**
     * Logs the call list with the active call marked; nothing is logged when the list is empty.
     */
    private void logCalls() {
        if (calls.size() < 1)
            return;

        LogUtil.logInfo(TAG, "Calls: " + calls.size() + " - " + activeKey);
        for (int i = 0; i < calls.size(); i++) {
            LogUtil.logDebug(TAG, (i + 1) + " - " + calls.get(i).key
                    + ", " + calls.get(i).toString() + (calls.get(i).key.equals(activeKey) ? ", " + "Active" : ""));
        }
    }

    /**
     * Keys of every call except the given one; a null call gives all keys.
     */
    private ArrayList<String> listOtherCallKeys(CallInfo call) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < calls.size(); i++) {
            if (call == null || !calls.get(i).key.equals(call.key))
                list.add(calls.get(i).key);
        }
        return list;
    }

    /**
     * Matches keys as prefixes in both directions and returns the first hit in list order. Lookup
     * "SIP1:101@h" with a sourceTag lengthens a stored "SIP1:101", and activeKey with it. Lookup
     * "SIP1:1" returns the stored "SIP1:101" unchanged. Longer "PSTN:pstn@" keys are logged and
     * never stored. A null key matches by exact sourceTag.
     */
    public CallInfo findCall(String key, String sourceTag) {
        if (key != null) {
            CallInfo call;
            String key2 = key;
            for (int i = 0; i < calls.size(); i++) {
                call = calls.get(i);
                if (key2.startsWith(call.key)) {
                    if (key2.length() > 11 && key2.startsWith("PSTN:pstn@")) {
                        LogUtil.logError(TAG, "getCall: Invalid! key=" + key2);
                    }
                    else {
                        // a longer key with a peer completes the stored one
                        if (sourceTag!=null && key2.length() > call.key.length()) {
                            if (activeKey.equals(call.key)) activeKey = key2;
                            call.key = key2;
                            call.sourceTag = sourceTag;
                        }
                    }
                    return call;
                }
                if (calls.get(i).key.startsWith(key2))
                    return calls.get(i);
            }
        }
        else if (sourceTag!=null && sourceTag.length() > 0){
            for (int i = 0; i < calls.size(); i++) {
                if (sourceTag.equals(calls.get(i).sourceTag)) {
                    return calls.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Builds the one-line trace that handleTeleNotify logs for PSTN events, including the
     * milliseconds since the last tone while tone collection is on.
     */
    private String describeCall(String event, String eventData, String callLine, String callPeer, CallInfo call) {
        long taken = System.currentTimeMillis();
        String vtsInfo = vtsMode ? ", vts:" + (taken - vtsStartTime) + "ms" : "";
        return (call == null) ? "act=" + event + ", msg=" + eventData + ", dev=" + callLine + ", peer=" + callPeer
                : event + "/" + eventData + ", " + "[" + call.tagLabel + ",active=" + activeKey + ", " + calls.size() + "] tel=" + call.extraText + "/" + call.number
                + ", name=" + call.name + ", sts=" + call.status + vtsInfo + ", hook=" + hookState;
    }

    /**
     * Handles every broadcast the service registers this receiver for, dispatching on the intent
     * action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean result = true;

        if ("com.bratanex.tele.HOOK_CTRL".equals(intent.getAction())) {
            String pkgName = intent.getStringExtra("package");
            String aToken = intent.getStringExtra("auth");
            // Hook control is applied only for a package whose token checks out: its ringing
            // activity, hook-up enable (a hookCtrl above 0), number hiding, a local dial code and
            // auto-record ("1" turns it on). The dialer is then told to reload its hook setup.
            if (LicenseUtil.checkToken(pkgName, aToken)) {
                setRingingActivity(pkgName, intent.getStringExtra("activity"));
                TeleConfig.setHookUpEnable(context, intent.getIntExtra("hookCtrl", -1) > 0);
                TeleConfig.setHideInNumber(context, intent.getBooleanExtra("hide_number", false));

                String local = intent.getStringExtra("local");
                if (local!=null)
                    callController.handleDialCode(local);
                String murec = intent.getStringExtra("autorec");
                if (murec!=null)
                    SetupOptions.autoRecord = "1".equals(murec);

                Bundle ui = new Bundle();
                Intent dialer = new Intent("bratanex.dialer.ACTION");
                ui.putString("act", "SETUP");
                ui.putString("msg", "HOOKSETUP");
                dialer.putExtras(ui);
                SysUtil.sendDialerBroadcast(context, dialer);
            }
            else if (pkgName!=null)
                LogUtil.logError(TAG, "auth failed! " + pkgName);
        }
        else if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
            // The music stream's maximum and current volume are passed to the media stream on each
            // volume change.
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            MediaStream.audioSyncSysVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOffTime = 0;
            if (TeleConfig.isTeleAvailable())
                callController.setLedBright(true);
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOffTime = System.currentTimeMillis();
            if (TeleConfig.isTeleAvailable())
                callController.setLedBright(false);
        }
        else if (intent.getAction().startsWith("android.intent.action.PHONE_STATE")) {
            // Subscription id 90 is what getSubscriptionId gives for labels without a digit, and
            // such intents are skipped. Only the first RINGING of a ring is processed, because
            // incomingNumber stays set until IDLE.
            final int subscriptionId = intent.getIntExtra("subscription_id", -1);
            if (subscriptionId == 90) ;
            else {
                String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (incomingNumber == null && "RINGING".equals(extraState)) {
                    incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    boolean isContact = isContactNumber(context, incomingNumber);
                    // A number that is not a contact, when non-contact blocking is on, or a
                    // blacklisted one is ended through the popup unless it is whitelisted.
                    if ((!isContact && SetupOptions.antiFlxr) || isBlacklisted(incomingNumber)) {
                        if (!isWhitelisted(incomingNumber))
                            callWindow.endCall(context, subscriptionId, incomingNumber);
                    }
                    if (!ringingFlag) {
                        ringingFlag = true;
                        // During quiet time, a ring from a hidden number or a non-contact saves
                        // the ringer mode and ring volume, and sets the volume to 0 when the mode
                        // is normal.
                        if (SetupOptions.isQuietTime() && (incomingNumber == null || !isContact)) {
                            ringerChanged = true;
                            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                            savedRingerMode = audioManager.getRingerMode();
                            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                            if (savedRingerMode == AudioManager.RINGER_MODE_NORMAL)
                                audioManager.setStreamVolume(savedRingerMode, 0, 0);
                        }
                    }
                    // A CallInfo built only for the popup; it is not added to the call list, so
                    // the timer and handleTeleNotify never see SIM calls.
                    CallInfo call = new CallInfo("sim" + subscriptionId, incomingNumber);
                    call.priority = subscriptionId;
                    call.extraText = incomingNumber;
                    call.setNumber(context, 0, incomingNumber, false, true);
                    call.secondaryText = incomingText;
                    lookupCallerInfo(this.context, call);
                    updateHandsFreeUi(true);
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extraState)) {
                    updateHandsFreeUi(false);
                    incomingNumber = null;
                    ringingFlag = false;
                    if (ringerChanged)
                        restoreRingerMode(context);
                }
            }
        }
        else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            intent.getExtras();
        }
        else if ("bratanex.dialer.ACTION".equals(intent.getAction())) {
            String act = intent.getStringExtra("act");
            if ("inited".equals(act)) {
                PstnSession ctrl = PstnSession.getInstance();
                if (ctrl!=null)
                    ctrl.getOffHook();
            }
            else if ("setHF".equals(act))
                handsFreeOn = intent.getBooleanExtra("uiSetHF", false);
            else if ("InCallUI".equals(act)) {
                String activeKey2 = intent.getStringExtra("active");
                CallInfo activeCall = (activeKey2==null) ? null : findCall(activeKey2, null);
                if (activeKey2 == null) {
                    LogUtil.logDebug(TAG, "onRecv - act=" + act + ": activeKey is null! activeKey=" + activeKey2);
                } else if (activeCall == null) {
                    if (intent.getBooleanExtra("inited", false)) {
                        LogUtil.logError(TAG, "act=" + act + ", active=" + activeKey2 + ", activeKey=" + activeKey);
                        sendCloseUi(null, activeKey2);
                    }
                    LogUtil.logDebug(TAG, "onRecv - act=" + act + ": activeCall is null! activeKey=" + activeKey2);
                } else {
                    // showui 1 shows the hands-free bar and 2 hides it and opens full screen,
                    // while a call has a status above 0. Otherwise an "inited" flag marks the
                    // screen ready and sends it the active call's details at once.
                    int actionCode = intent.getIntExtra("showui", -1);
                    if (actionCode > 0 && activeCall.status > 0) {
                        handsFreeManager.setShown(actionCode == 1);
                        if (actionCode == 2) handsFreeManager.openFullScreen();
                    } else if (intent.getBooleanExtra("inited", false)) {
                        uiDoneTicks = System.currentTimeMillis();
                        LogUtil.logError(TAG, "InCallUI.inited: uiDoneTicks > " + uiDoneTicks);
                        updateInCallUI(activeCall.status, activeCall);
                    }
                }
            }
            else if ("VOMAIL".equals(act)) {
                String msg = intent.getStringExtra("msg");
                // A "CLEARNEW" voicemail message is passed to the handler as message 123.
                if ("CLEARNEW".equals(msg)) {
                    LogUtil.logDebug(TAG, "vomail.ClearNew: act=" + act + ", msg=" + msg);
                    handler.sendEmptyMessage(123);
                }
            } else if ("SETUP".equals(act)) {
                SetupOptions.loadSettings(this.context);
                TeleConfig.syncConfig(context, "recvr");
                // The PSTN session is sent a configuration command only when the setup change flag
                // was set, and the line is reloaded in every case.
                if (PstnConfig.consumeSetupChanged()) {
                    PstnSession ctrl = PstnSession.getInstance();
                    if (ctrl != null)
                        ctrl.sendCmdAsync(null, "PSTNCFG");
                }
                callController.reloadLine();
            } else if ("PUSHTOKEN".equals(act)) {
                callController.resetPstn();
            } else if ("SIPACC".equals(act)) {
                callController.releaseSip();
            } else if ("BWLIST".equals(act)) {
                loadBlackWhiteLists(context);
            } else if ("MEDIA_CHANGED".equals(act)) {
                String path = SetupOptions.getDirectory(3);
                LogUtil.logInfo(TAG, "MEDIA: " + intent.getStringExtra("msg") + ", REC dir: " + path + " (" + SetupOptions.recordFreeMb + "/" + SetupOptions.tempFreeMb + "MB)");
            }
            else if ("dialdone".equals(act)) {
                // Digits sent by the dialer are appended to the PSTN call's number, which then
                // gets the usual checks and lookups, and the screen is shown with cause 0.
                dialedNumber = intent.getStringExtra("number");
                CallInfo callInfo = findCall("PSTN:pstn", null);
                if (callInfo == null)
                    LogUtil.logError(TAG, "dialdone: active CallInfo is null!!!");
                else {
                    callInfo.extraText = callInfo.extraText + dialedNumber;
                    if (callInfo.extraText.length() > 0) {
                        callInfo.setNumber(context, 1, callInfo.extraText, vtsMode, false);
                        handleIncomingCall(this.context, callInfo);
                        showInCallUI(0, callInfo.status, callInfo);
                    }
                }
            } else if ("SELF_TEST".equals(act)) {
                selfTestOn = intent.getBooleanExtra("status", false);
            } else if ("SPAM".equals(act)) {
                String number = intent.getStringExtra("tel");
                String info = intent.getStringExtra("msg");
                // "CLR:BLIST" or "CLR:WLIST" empties one list in memory. A B/ spam label moves a
                // number of at least 3 characters to the blacklist and a C/ label moves it to the
                // whitelist, removing it from the other list.
                if (number == null && info != null && info.startsWith("CLR:")) {
                    if ("CLR:BLIST".equals(info)) blacklist.clear();
                    else if ("CLR:WLIST".equals(info)) whitelist.clear();
                } else {
                    if (number == null)
                        number = intent.getStringExtra("number");
                    if (info == null)
                        info = intent.getStringExtra("info");

                    if (info != null && number != null && number.length() >= 3) {
                        if (info.startsWith("[SPAMCALL:B/")) {
                            if (!blacklist.contains(number))
                                blacklist.add(number);
                            if (whitelist.contains(number))
                                whitelist.remove(number);
                            LogUtil.logError(TAG, number + " added to black-list.");
                        } else if (info.startsWith("[SPAMCALL:C/")) {
                            if (!whitelist.contains(number))
                                whitelist.add(number);
                            if (blacklist.contains(number))
                                blacklist.remove(number);
                            LogUtil.logError(TAG, number + " added to white-list.");
                        }
                    }
                }
            }
        }
        else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
            // An active network that is available enables mute control on the session; no network,
            // or one not available, disables it and cancels the login notification.
            result = (mNetworkInfo == null) ? false : mNetworkInfo.isAvailable();
            if (mNetworkInfo == null)
                LogUtil.logError(TAG, "Network: not available!");
            else
                LogUtil.logInfo(TAG, "Network: " + mNetworkInfo.getTypeName() + ", " + mNetworkInfo.getExtraInfo()
                        + ", state=" + mNetworkInfo.getState());
            callController.setMuteEnabled(result);
            if (!result)
                showLogonNotification(this.context, false);
        }
        else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            if (TeleConfig.isTeleAvailable()) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean acCharge = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                long nanos = SystemClock.elapsedRealtimeNanos();
                // Hours since boot, whole hours only: 3.9 h of uptime counts as 3.
                long idle = nanos / 1000000000 / 3600;  // hours since boot
                long isOff = (screenOffTime == 0) ? 0 : (System.currentTimeMillis() - screenOffTime) / 60000;
                int curHour = TimeUtils.currentHour();
                LogUtil.logInfo(TAG, "BATTERY: level=" + level + ", pwr=" + acCharge + ", boot=" + idle + "h, off=" + isOff + "m, now=" + curHour);

                // with no calls: reboot at night while charging, shut down on battery by level and time
                if (calls.size() <= 0) {
                    if (acCharge) {
                        // While charging, the device reboots only between 02:00 and 06:00, after
                        // more than 12 h of uptime and more than 45 min with the screen off.
                        if (isOff > 45 && idle > 12 && (curHour >= 2 && curHour < 6)) {
                            LogUtil.logError(TAG, "Reboot ...");
                            Intent in = new Intent("com.bratanex.reboot");
                            this.context.sendBroadcast(in);
                        }
                    } else if ((level > 85 && isOff > 30 && idle >= 1 && ((curHour < 6) || (curHour >= 22)))
                        || (level <= 85 && level > 65 && isOff > 15 && idle > 0 && ((curHour < 6) || (curHour >= 20)))
                        || (level <= 65 && level > 50 && isOff > 5 && ((curHour < 6) || (curHour >= 18)))
                        || (level <= 50 && level > 15 && isOff > 1 && ((curHour < 6) || (curHour >= 18)))
                        || (level < 15 && isOff > 5)) {
                        LogUtil.logError(TAG, "Shutdown ...");
                        Intent in = new Intent("com.bratanex.shutdown");
                        this.context.sendBroadcast(in);
                    }
                }
            }
        }
    }

    /**
     * Shows or hides the popup on the handler thread; SIM RINGING shows it and IDLE hides it.
     */
    private void updateHandsFreeUi(final boolean showing) {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callWindow.setShowing(showing);
            }
        });
    }

}
