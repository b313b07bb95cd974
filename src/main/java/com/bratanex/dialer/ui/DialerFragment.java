/*
 * Runs the dialer screen: a dialpad with the typed number, a drawer and speed-dial (DSS) board of
 * configured keys, two call buttons and a call history list with five filter tabs. Broadcasts from
 * the telephony service, setup screens and contacts all enter through callReceiver, which updates
 * line status, relay binding, the call button and list rows. Start-up is split: onActivityCreated
 * finds views, registers the receiver and posts MSG_INITIATE, whose handler initDelayed builds the
 * list adapter, wires listeners and posts MSG_INITIALIZED. Call log loading runs on background
 * threads through syncLoadCalls and loadCallsData, which report back to uiHandler; the loading
 * flag, loadFilter and pendingTab let a new request interrupt or wait for a running load. Dialing
 * funnels into dialNumber, which uses the platform call intent for subIds below 90 and
 * DialHelper.dialOnLine for 90 and above.
 */
package com.bratanex.dialer.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.DeviceProfile;
import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactActivity;
import com.bratanex.dialer.contacts.ContactCache;
import com.bratanex.dialer.contacts.ContactLoader;
import com.bratanex.dialer.contacts.ContactLookup;
import com.bratanex.dialer.contacts.WhiteLists;
import com.bratanex.dialer.contacts.NumberFilter;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.contacts.VCard;
import com.bratanex.dialer.ent.EntAdapter;
import com.bratanex.dialer.ent.EntMember;
import com.bratanex.dialer.ent.EntMemberCache;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.InCallWindow;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.tele.number.AreaCodes;
import com.bratanex.dialer.ui.setup.AdminPasswordManager;
import com.bratanex.dialer.ui.setup.DssKeysSetupActivity;
import com.bratanex.dialer.ui.setup.OnekeyDialActivity;
import com.bratanex.dialer.ui.setup.SelfTestActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.ActionSheet;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.dialer.widget.DialpadView;
import com.bratanex.dialer.widget.WrapLayoutManager;
import com.bratanex.extra.DividerDecoration;
import com.bratanex.extra.ProcessDialog;
import com.bratanex.extra.VoicePlayer;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.pstn.PstnHelper;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.Callback;
import com.bratanex.util.DtmfTonePlayer;
import com.bratanex.util.LogUtil;
import com.bratanex.util.ResultCallback;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 拨号 Fragment
 */
public class DialerFragment extends Fragment {
    public static final String TAG = "Acme.DialerFrg";

    /**
     * Message codes handled by uiHandler, all negative. The handler is also handed to CallsAdapter
     * in initDelayed, so some of these codes can reach it from the adapter rather than from this
     * class.
     */
    private static final int MSG_SHOW_USERLIST       = -61;
    private static final int MSG_LOAD_CALLS          = -60;
    private static final int MSG_LOAD_CALLS_DONE     = -59;
    private static final int MSG_DELETE_DONE         = -7;
    private static final int MSG_INITIALIZED         = -6;
    private static final int MSG_CALLBACK            = -5;
    private static final int MSG_INITIATE            = -4;
    private static final int MSG_REMOVE_PAGE         = -3;
    private static final int MSG_TAB_CLICK           = -2;
    private static final int MSG_ITEM_CLICK          = -1;

    /**
     * Tab indexes read by selectCallTab and by loadCallsData, which turns them into a call log
     * filter: missed is type=3, incoming type=1, outgoing type=2, blocked type>3, and the
     * all-calls tab adds no type condition.
     */
    private static final int TAB_ALL_CALLS           = 0;	//	全部记录
    private static final int TAB_MISSED_CALLS        = 1;	//	未接来电
    private static final int TAB_IN_CALLS            = 2;	//	呼入电话
    private static final int TAB_OUT_CALLS           = 3;	//	呼出电话
    private static final int TAB_BLOCKED_CALLS       = 4;	//	拒接电话

    /**
     * Shared across instances; set on the first MSG_LOAD_CALLS_DONE. initDelayed uses it to
     * refresh the list at once, and onPageFocused uses it to decide whether a late activity may
     * still be adopted.
     */
    private static boolean callsLoaded;
    /**
     * True from onActivityCreated until releaseResources; read by other classes through
     * isFragmentAlive.
     */
    private static boolean fragmentAlive;
    /**
     * Counts call log changes noticed while a reload was not started; syncLoadCalls bumps it and
     * loadCallsData resets it to zero at the start of each load.
     */
    private static int dirtyCount = 0;
    /**
     * Set from outside this class; onSpamCleared applies it as the new info text for the row last
     * opened in onCallHistoryClick, then clears it.
     */
    static String pendingNumber = null;

    private ImageView backSpaceView;
    private ImageView padModeView;
    private ImageView mobileLoginIcon;
    private ImageView missedCallsIcon;
    private ImageView voiceMailIcon;
    private ImageView tipCloseView;
    private DialpadView dialpadView;
    private TextView abcToggleView;
    private TextView numberLabelView;
    private TextView subLabelView;
    private TextView sub1IdView;
    private TextView sub2IdView;
    private TextView tipsText;
    private List<View> callButtons;
    private float titleTextSize;
    private float normalTextSize;
    private DrawerLayout drawerLayout;
    private RecyclerView callsRecycler;
    private CallsAdapter callsAdapter;
    /**
     * hasFocus and pageVisible mirror the last onPageFocused call; they gate dial tone playback
     * and whether hook messages are acted on.
     */
    private boolean hasFocus;
    private boolean pageVisible;
    /**
     * While true, digits are not dialed as a new call but sent into the running PSTN call as "VTS"
     * commands; dialNumber switches it on when asked to dial an empty number on the PSTN line.
     */
    private boolean vtsMode;
    private Activity activity;
    private Activity attachedActivity;
    private Context appContext;
    private View rootView;
    private View activeLineView;
    private View callTypesView;
    private View bottomBarView;
    private View dialBoardView;
    private View quickBoardView;
    private LinearLayout dialLeftView;
    private LinearLayout dialRightView;
    private TextView titleView;
    private TextView callAllTab;
    private TextView callMissedTab;
    private TextView callInTab;
    private TextView callOutTab;
    private TextView callBlockedTab;
    private RelativeLayout dssBoardLayout;
    private RelativeLayout rlKeyi;
    private RelativeLayout tipsLayout;
    private ImageView call1Icon;
    private ImageView call2Icon;
    private String pendingKeyin;
    private boolean pendingInCalls;
    private int grayColor;
    private String selectedNumber;
    private int selectedIndex;
    private String selectedNumberKey;
    private PopupWindow popupWindow;
    private boolean pstnOnline;
    /**
     * Lower-cased name of the line the second call button dials on, such as "sip1" or "pstn"; null
     * hides the line item in the drawer.
     */
    private String activeLine;
    /**
     * Last relay reply from an IN notification, starting with "200 " or "40"; the exact value "200
     * pstn.r" is treated as bound.
     */
    private String relayLine;
    /**
     * Digits already sent in VTS mode; once it holds anything updateVtsButton disables the second
     * call button, and a null buffer with callStatus 5 makes several paths hang up.
     */
    private String vtsBuffer;
    private String simSuffix;
    private String extnLabel;
    private String networkExtraInfo;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    /**
     * Pixel threshold for MSG_ITEM_CLICK: when anti-mistake dialing is on, clicks whose arg2 is at
     * or below it are ignored.
     */
    private int callTypeStart;
    private ContentObserver contentObserver;
    private long fragmentCreatedTime;
    private DtmfTonePlayer dtmfPlayer;
    /**
     * Line name to status from DialHelper.queryStatus, refreshed by checkStatus; a value of zero
     * or more marks a line as usable for building buttons and menus. Insertion order keeps
     * describeStatus output stable.
     */
    private LinkedHashMap<String, Integer> statusMap;
    /**
     * Result of DialHelper.refreshCallStatus; any value above zero counts as a call in progress
     * for isBusy and the busy checks.
     */
    private int callStatus;
    /**
     * Layout mode for the call buttons; refreshCallButtons sets it to 2, and onListItemClick,
     * onKeyEvent and callFromList branch on it.
     */
    private int callBtnMode;
    /**
     * Numbers gathered by loadCallsData whose spam info should be fetched; checkSpamCalls queries
     * them and then clears the list.
     */
    private List<String> spamNumbers;
    /**
     * Outstanding per-number spam lookups; spamQueryDone counts it down and refreshes the list
     * when it reaches zero.
     */
    private int spamQueryCount;
    /**
     * Category character taken from the first character of a spam lookup reply; showLabelInfo
     * picks the label color from it, and '?' marks that no reply has arrived yet.
     */
    private char spamMark;
    private String ownerName;
    private String spamInfo;
    /**
     * Contact search results for the typed number, reused while the number grows so NumberFilter
     * can narrow them, and dropped when it shrinks or is cleared.
     */
    private LinkedHashMap<String, String> contactMatches;
    private String lastKeyin;
    private boolean inCallsMode = false;
    /**
     * -1 means no tab chosen yet; setInCallsMode resets it to -1 when leaving the call list so the
     * next entry selects the all-calls tab again.
     */
    private int selectedTab = -1;
    private boolean padVisible = false;
    /**
     * Whether the call button may hang up; dialNumber clears it when a line call starts, and a
     * ringing event, an "OK" dial result or call status 0 set it back.
     */
    private boolean athEnabled = true;
    private boolean relayBound = false;
    /**
     * Number of usable lines counted by refreshCallButtons; more than one turns on SIM tags in the
     * list and the second line label.
     */
    private int lineCount = 0;
    /**
     * Third character of the last hook message as a digit; value 1 leads to onHookPhoneUp, and
     * autoDialIfHooked needs it to be 1.
     */
    private int hookState = 0;
    private boolean receiverRegistered = false;

    /**
     * Shows a pressed color on a tab while touched; returning false lets the tab's click listener
     * still run.
     */
    private View.OnTouchListener touchHighlighter = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.color.colorPrimary);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }
            return false;
        }
    };

    /**
     * Time of the last accepted hook state 1, used to drop repeats within one second; other states
     * reset it to -1 so the next state 1 is never debounced.
     */
    private long lastHookTime = -1; // 摘挂机去抖

    /**
     * Single receiver for every action registered in onActivityCreated; it dispatches on the
     * action and, for dialer and telephony notices, on the "act" extra, updating fields and views
     * on the main thread.
     */
    public BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String error = null;
            String cmd = intent.getAction();

            // Hook state pushed directly by the hook controller; handled like a HOOK notice from
            // the telephony service.
            if ("com.bratanex.tele.HOOK_CTRL".equals(cmd)) {
                onHookCtrl("ctrl", intent.getStringExtra("State"));
            }
            else if ("android.intent.action.TIME_TICK".equals(cmd)) {
                // Runs once a minute on the main thread; the timing warns in the log when
                // refreshing the current page takes more than 10 ms.
                if (activity == null) {
                    LogUtil.logError(TAG, "onTimerTicks: activity is null!");
                } else {
                    long tm = System.currentTimeMillis();
                    ((DialtactsActivity) activity).refreshCurrentPage();
                    tm = System.currentTimeMillis() - tm;
                    if (tm > 10) LogUtil.logWarn(TAG, "Warning: TIME_TICK " + tm + "ms!!!");
                }
            }
            else if ("bratanex.dialer.ACTION".equals(cmd)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) return;

                String act = bundle.getString("act");
                // A spam lookup finished elsewhere; "tel" holds the number and "msg" the text
                // shown for it in the list.
                if ("SPAM".equals(act)) {
                    String number = bundle.getString("tel");
                    String name = bundle.getString("msg");
                    callsAdapter.updateCallInfo(number, name);
                    callsAdapter.notifyDataSetChanged();
                }
                else if ("DIAL".equals(act)) {
                    // "msg" carries a tel: URI that is put into the dialpad; handleDialUri opens
                    // the pad even when the URI is missing.
                    handleDialUri(bundle.getString("msg"));
                }
                else if ("VOMAIL".equals(act)) {
                    String msg = bundle.getString("msg");
                    if ("CLEARNEW".equals(msg)) {
                        LogUtil.logDebug(TAG, "TELE_MSG: act=" + act + ", msg=" + msg + ", status=" + callStatus);
                    }
                }
                else if ("ENT_LOADED".equals(act)) {
                    // Enterprise directory loaded: only when at least one row gained a name is the
                    // list redrawn.
                    if (callsAdapter.fillMissingNames() > 0) uiHandler.sendEmptyMessage(MSG_LOAD_CALLS);
                }
                else if ("SETUP".equals(act)) {
                    String msg = bundle.getString("msg");
                    // Setup changed: reload only the part named by "msg", then rebuild the call
                    // buttons because line availability may differ, and reload the list if it is
                    // showing.
                    if ("SYNCSETUP".equals(msg)) {
                        PstnConfig.load(appContext, "sync");
                        showToast(R.string.str_tele_setup_sync_success);
                    }
                    else if ("HOOKSETUP".equals(msg)) {
                        TeleConfig.loadConfig(appContext, "hook");
                    }
                    else SetupOptions.loadSettings(appContext);

                    refreshCallButtons();

                    if (inCallsMode) syncLoadCalls("setup");
                }
                else if ("SETUPUI".equals(act)) {
                    // Detaching and re-attaching the adapter forces every visible row to be bound
                    // again so the new icon mode applies; then DSS keys, side buttons and pad
                    // height are reloaded from settings.
                    if (callsRecycler.getAdapter() != null) {
                        callsRecycler.setAdapter(null);
                        callsAdapter.setIconMode(SetupOptions.showIcons);
                        callsRecycler.setAdapter(callsAdapter);
                    } else {
                        callsAdapter.setIconMode(SetupOptions.showIcons);
                    }
                    DssKeys.load(appContext);
                    updateDialButtons();
                    resizePad(SetupOptions.hotelBoard);
                }
                else if ("DELDATA".equals(act)) {
                    // Number of call log change notifications CallObserver should ignore while a
                    // deletion runs; zero means nothing is pending, so the list is reloaded at
                    // once.
                    deleteSkips = bundle.getInt("num");
                    LogUtil.logDebug(TAG, act + ": delSkips=" + deleteSkips);
                    if (deleteSkips == 0) uiHandler.sendEmptyMessage(MSG_DELETE_DONE);
                }
            }
            else if ("bratanex.tele.TELE_NOTIFY".equals(cmd)) {
                // Status notices from the telephony service; every one that reaches the end is
                // followed by checkStatus so call state and line status stay current.
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    LogUtil.logDebug(TAG, "TELE_MSG: bundle is null!");
                    return;
                }

                String act = bundle.getString("act");
                String msg = bundle.getString("msg");
                if (act == null) return;

                // A ring stops the dial tone; an incoming ring also re-enables hang-up so the
                // button can reject or end the call.
                if ("RING".equals(act)) {
                    stopDialtone();
                    if ("INCOMING".equals(msg)) setAthEnabled(true);
                }
                else if (act.equals("HOOK")) {
                    // onHookCtrl reads the third character, so a message must have at least three,
                    // as in "=01".
                    if (msg == null || msg.length() < 3) return; // "=01"
                    onHookCtrl("recv", msg);
                }
                else if ("ATD".equals(act)) {
                    // Results of a dial attempt on line "dev"; "OK" and "ATHENABLE" let the call
                    // button hang up again.
                    String dev = bundle.getString("dev");
                    if ("OK".equals(msg) || "ATHENABLE".equals(msg)) {
                        setAthEnabled(true);
                    }
                    else if ("BUSYING".equals(msg)) {
                        showToast(R.string.str_err_another_busying);
                    }
                    else if ("OFFLINE".equals(msg)) {
                        updateLineState(dev, false);
                        showToast(R.string.str_err_no_carrier);
                    }
                    else if ("NOTFOUND".equals(msg)) {
                        setAthEnabled(true);
                        showToast(R.string.str_err_user_not_found);
                    }
                    else if ("DIALONLYWLIST".equals(msg)) showDialog(R.string.dial_only_in_whitelist);
                    else if ("ERROR".equals(msg)) {
                        String peer = bundle.getString("peer");
                        // A peer ending in "@null>" means no line was chosen; the error names the
                        // device when known, for example "SIP1: " plus the text.
                        if (peer != null && peer.endsWith("@null>")) {
                            error = appContext.getResources().getString(R.string.str_err_no_line);
                            if (dev != null) error = dev + ": " + error;
                            showToastText(error);
                        }
                    }
                }
                else if ("ERROR".equals(act)) {
                    // Other messages starting with 4 or 5 are treated as status replies; when the
                    // fourth character is a space only the reason is shown, so "404 Not Found"
                    // becomes "Not Found".
                    if ("NOTFOUND".equals(msg)) showToast(R.string.str_err_user_not_found);
                    else if (msg != null && msg.length() > 4 && (msg.charAt(0) == '4' || msg.charAt(0) == '5')) {
                        if (msg.charAt(3) == ' ') showToastText(msg.substring(4));
                        else showToastText(msg);
                    }
                }
                else if ("LN".equals(act)) {
                    // Line registration changed; losing the line also ends VTS mode because there
                    // is no call to send digits into.
                    String dev = bundle.getString("dev");
                    bundle.getString("peer");
                    if ("ONLINE".equals(msg)) updateLineState(dev, true);
                    else if ("OFFLINE".equals(msg)) {
                        updateLineState(dev, false);
                        if (vtsMode) setVtsMode(false);
                    }
                }
                else if ("IN".equals(act)) {
                    String dev = bundle.getString("dev");
                    bundle.getString("peer");
                    if (msg == null) msg = "";
                    if (dev != null) {
                        onLineRefresh(dev, msg);
                        updateLineStatus(dev, msg);
                    }
                    if ("ONLINE".equals(msg)) {
                        // A non-SIP device coming online means the relay is bound; without local
                        // telephony the line is also marked online.
                        if (dev != null && !dev.startsWith("SIP")) {
                            if (!TeleConfig.isTeleAvailable()) updateLineState(dev, true);
                            relayBound = true;
                            updateRelayState(true, relayLine);
                        }
                    }
                    else if (msg.startsWith("200 ") || msg.startsWith("40")) {
                        if (!msg.equals(relayLine)) {
                            boolean hadBund = relayLine != null && relayLine.startsWith("200 ");
                            relayLine = msg;
                            updateRelayState(relayBound, relayLine);
                            if ("200 pstn.r".equals(relayLine)) showDialog(R.string.str_relay_bind);
                            else if (hadBund && msg.startsWith("40")) showDialog(R.string.str_relay_unbind);
                        }
                    }
                    else if ("REGERR".equals(msg)) {
                        // Registration failure: the reason arrives in "peer" and only the two
                        // known reasons produce a message, with "%1" replaced by the line name.
                        String reason = bundle.getString("peer");
                        if ("400No response".equals(reason)) error = appContext.getResources().getString(R.string.str_err_sip_regerr_400).replace("%1", dev);
                        else if ("403Forbidden".equals(reason)) error = appContext.getResources().getString(R.string.str_err_sip_regerr_403).replace("%1", dev);
                        if (error != null) showToastText(error);
                    }
                    else if ("BUND".equals(msg)) showDialog(R.string.str_bund_success);
                    else if ("OFFLINE".equals(msg) || "UNBOND".equals(msg)) {
                        if (!TeleConfig.isTeleAvailable()) {
                            relayLine = null;
                            updateLineState(dev, false);
                            if (vtsMode) setVtsMode(false);
                            tipsText.setText(R.string.str_error_logout);
                        }
                        relayBound = false;
                        updateRelayState(false, relayLine);
                        if ("UNBOND".equals(msg)) showDialog(R.string.str_bund_unbund);
                    }
                    else if ("TOOMANYUSERS".equals(msg)) showDialog(R.string.str_error_too_many_users);
                    updateTips();
                }
                else if ("NEWNOTIFY".equals(act)) {
                    // Either count may be absent and then reads -1; updateMissedVoicemail leaves
                    // the matching icon untouched for negative values.
                    int nums = intent.getIntExtra("missed", -1);
                    int nmail = intent.getIntExtra("vomail", -1);
                    if (nums >= 0 || nmail >= 0) updateMissedVoicemail(nums, nmail);
                }
                else if ("RECORD".equals(act)) {
                    if ("EXDSKERR".equals(msg)) showDialog(R.string.str_err_ext_disk_err);
                    else if ("DSKFULL".equals(msg)) showDialog(R.string.str_err_disk_full);
                }
                else if ("IRZ".equals(act)) {
                    ((DialtactsActivity) getActivity()).applyFilter(msg);
                }
                else if ("CONTACTS RECVED".equals(act)) {
                    ((DialtactsActivity) getActivity()).handleSyncCode(msg);
                }
                // Runs after every telephony notice that was not rejected early, so statusMap and
                // callStatus follow the service.
                checkStatus("recv");
            }
            else if ("android.net.wifi.STATE_CHANGE".equals(cmd)) {
                ((DialtactsActivity) getActivity()).refreshSetupPage();
                // A wifi drop refreshes the relay icon and the network extra info it reads.
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                if (NetworkInfo.State.DISCONNECTED.equals(info.getState())) updateRelayState(relayBound, relayLine);
                updateTips();
            }
            else if ("bratanex.contacts.CONTACT_UPDATE".equals(cmd)) {
                // Contact changes: the affected numbers are looked up in the list so their rows
                // show the new name, or lose it when deleted.
                Bundle bundle = intent.getExtras();
                if (bundle == null || !"contactNotify".equals(bundle.getString("action"))) return;

                char opr = bundle.getChar("opr");
                char key;
                VCard old;
                VCard contact;
                ArrayList<String> phones;

                // A lower-case opr comes with a contact id; the contact is reloaded and its
                // upper-cased letter becomes the cache key. When it no longer loads, the "phones"
                // extra is used instead and contact stays null.
                if (opr >= 'a' && opr <= 'z') {
                    key = Character.toUpperCase(opr);
                    long id = bundle.getLong("contact_id");
                    phones = bundle.getStringArrayList("phones");
                    contact = ContactLoader.loadContactById(appContext, id);
                    if (contact != null) {
                        contact.sortMarker = key;
                        phones = new ArrayList<>();
                        for (int n = 0; n < contact.phones.size(); ++n) {
                            phones.add(contact.phones.get(n).number);
                        }
                    }
                    old = null;
                }
                else {
                    // Any other opr comes from the contact editor, whose saved and previous
                    // contact are read from ContactActivity; the key is the saved contact's
                    // sortMarker.
                    contact = ContactActivity.savedContact;
                    old = ContactActivity.currentContact;
                    key = contact.sortMarker;
                    phones = new ArrayList<>();
                    for (int n = 0; n < contact.phones.size(); ++n) {
                        phones.add(contact.phones.get(n).number);
                    }
                }
                ContactCache.updateCache(contact, key, phones);

                boolean dirty = false;
                // On an update, numbers present in the old contact but missing from the saved one
                // lose their name in the list; the inner loop ends with i equal to the size when
                // no match was found.
                if (key == 'U' && contact != null && old != null) {
                    // 旧联系人中已删除的号码
                    for (int n = 0; n < old.phones.size(); ++n) {
                        String number = old.phones.get(n).number;
                        int i;
                        for (i = 0; i < contact.phones.size() && !PhoneNumberLocator.isSameNumber(number, contact.phones.get(i).number); ++i) {}
                        if (i == contact.phones.size()) {
                            int index = callsAdapter.indexOfNumber(number);
                            if (index >= 0) {
                                callsAdapter.updateCallName(index, null);
                                dirty = true;
                            }
                        }
                    }
                }
                // Every list row for each current number is updated: 'D' clears the name, any
                // other key stores the contact revision; one redraw follows if anything changed.
                for (int n = 0; n < phones.size(); ++n) {
                    List<Integer> indexes = callsAdapter.findPositions(phones.get(n));
                    if (indexes != null) {
                        for (Integer idx : indexes) {
                            int index = idx;
                            if (index >= 0) {
                                if (key == 'D') {
                                    callsAdapter.updateCallName(index, null);
                                    dirty = true;
                                    continue;
                                }
                                if (contact != null) callsAdapter.updateCallName(index, contact.revision);
                                dirty = true;
                            }
                        }
                    }
                }
                if (dirty) callsAdapter.notifyDataSetChanged();
            }
            else if ("android.intent.action.WALLPAPER_CHANGED".equals(cmd)) {
                LogUtil.logError(TAG, cmd);
                ((DialtactsActivity) activity).applyWallpaper();
            }
        }
    };

    /**
     * Component names of VoIP screens, loaded once from resources; checkNotInVoipUI compares the
     * hook sender against them.
     */
    private String[] voipActivities = null;
    /**
     * Set when callStatus changes so the next updateLineState pushes a status even if pstnOnline
     * already matches.
     */
    private boolean forceStatusSync = false;
    private int deleteSkips = 0;
    /**
     * Set by onFocusEvent for a "hookPhoneUp" focus or by autoDialIfHooked; it lets one ":0" hook
     * message through onHookCtrl and is then cleared.
     */
    private boolean autoDial = false;
    /**
     * Set by onFocusEvent for "OnCallIdle"; the next MSG_LOAD_CALLS finishes the activity instead
     * of refreshing the list.
     */
    private boolean onCallIdle = false;
    private VoicePlayer dialtoneTimer = null;
    /**
     * While a SIP transfer or conference is pending, the next number dialed from the pad or list
     * is sent to InCallWindow instead of starting a call.
     */
    private boolean sipTransferPending = false;
    private boolean sipConfPending = false;
    /**
     * Key of the call being transferred or joined, in the form "SIPn:..."; only the part up to the
     * colon is reused.
     */
    private String sipActiveKey = null;
    /**
     * setInCallsMode called before the views exist stores its argument here; initDelayed replays
     * it.
     */
    private boolean initPending = false;
    private boolean dssEnabled = false;
    /**
     * Key string the DSS board was last built from; onDialtactsResume skips rebuilding while it
     * matches DssKeys.keyString.
     */
    private String dssBoardKey = null;
    private int dssBoardTheme = 0;
    private int dssCount = 0;
    /**
     * Text sizes for DSS labels, loaded on first use by fillDssItem (detected by slot 0 still
     * below 1); slots 3, 4 and 5 hold the sizes picked by label length.
     */
    private float[] padSizes = new float[6];
    /**
     * -1 until bindDssItem first reads the active text color; grayColor is set at the same time.
     */
    private int activeColor = -1;

    /**
     * Shows a pressed color on a DSS key while touched and restores the key color on release;
     * returning false keeps click and long-click working.
     */
    private View.OnTouchListener dssTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.color.colorPrimaryLight);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.color.colorDssKey);
            }
            return false;
        }
    };

    private long lastClickTime = 0;

    /**
     * Acts on the DSS key tag: "{LINE>x}" makes x the active line, "{DIAL>name/number@line}"
     * dials, "{PREF>label/prefix}" adds a prefix to the typed number.
     */
    private View.OnClickListener dssClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) drawerLayout.closeDrawer(Gravity.LEFT);
            dismissPopup(4);
            // Only call status 2 allows DSS use during a call; any other positive status shows the
            // busy dialog.
            if (callStatus > 0 && callStatus != 2) {
                LogUtil.logError(TAG, "DSS.onClick: status=" + callStatus);
                showDialog(R.string.str_err_busying);
                return;
            }
            long now = System.currentTimeMillis();
            // Clicks within 800 ms of the previous one are dropped; lastClickTime is updated even
            // for dropped clicks.
            if (now - lastClickTime <= 800 && lastClickTime - now <= 800) {
                LogUtil.logError(TAG, "Double click, ignored.");
            }
            else {
                String tag = (String) v.getTag();
                if (tag.startsWith("{") && tag.endsWith("}")) {
                    if (tag.startsWith("{LINE>")) {
                        // substring(6, length - 1) strips the six-character tag head and the
                        // closing brace.
                        setActiveLine(tag.substring(6, tag.length() - 1));
                    }
                    else if (tag.startsWith("{DIAL>")) {
                        // Example: "{DIAL>Desk/801@SIP2}" gives "801@SIP2", then line "SIP2" and
                        // subId '2' - '0' + 90 = 92; "@PSTN" gives 90 and no '@' leaves -1.
                        // Underscores go back to ';' because addToDssBoard stores ';' as '_'.
                        String number = tag.substring(6, tag.length() - 1);
                        int k = number.indexOf('/');
                        if (k > 0) number = number.substring(k + 1);
                        int subId = -1;
                        k = number.indexOf('@');
                        if (k > 0) {
                            String line = number.substring(k + 1);
                            number = number.substring(0, k);
                            if ("PSTN".equals(line)) subId = 90;
                            else if (line.startsWith("SIP")) subId = line.charAt(3) - '0' + 90;
                        }
                        dialNumber(subId, number.replace('_', ';'));
                    }
                    else if (tag.startsWith("{PREF>")) {
                        // The prefix part after '/' is appended to any digits already typed, then
                        // the pad is opened on the active line or the default line.
                        String prefix = tag.substring(6, tag.length() - 1);
                        if (prefix.length() > 0) {
                            int k = prefix.indexOf('/');
                            if (k > 0) prefix = prefix.substring(k + 1);
                            String keyin = dialpadView.getKeyin();
                            if (keyin != null) prefix = keyin + prefix;
                            // setActiveLine opens the pad itself, so the explicit showPad is only
                            // needed when a line is already active.
                            if (activeLine == null) setActiveLine(getDefaultLine());
                            else if (!padVisible) showPad(10, !padVisible);
                            dialpadView.setKeyin(prefix);
                            showDialedNumber(prefix, false, false);
                        }
                    }
                }
            }
            lastClickTime = now;
        }
    };

    /**
     * A long press on any DSS key opens the key setup screen with request code 104.
     */
    private View.OnLongClickListener dssLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) drawerLayout.closeDrawer(Gravity.LEFT);
            Intent intent = new Intent();
            intent.setClass(activity, DssKeysSetupActivity.class);
            activity.startActivityForResult(intent, 104);
            return true;
        }
    };

    private boolean dialWidthSet = false;
    /**
     * True while a background load runs; the list swallows touches and syncLoadCalls refuses to
     * start another load.
     */
    private boolean loading = false;
    /**
     * Set from outside through setLoadFilter; any value of -1 or more makes the running load loops
     * stop early. The start value -99 never interrupts.
     */
    private int loadFilter = -99;
    /**
     * Tab chosen while a load was running; it also interrupts that load, and restoreTab applies it
     * when MSG_LOAD_CALLS_DONE arrives.
     */
    private int pendingTab = -1;
    /**
     * What the list last loaded: -2 nothing, -1 search results for typed digits, otherwise a tab
     * index. Comparing it with selectedTab decides whether a reload is needed.
     */
    private int loadedTab = -2;

    /**
     * Main-thread handler; background loads and lookup callbacks post here so adapter and view
     * changes stay on the UI thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity act = null;

            switch (msg.what) {
                // obj is "number,names"; text without a comma after the first character is
                // ignored.
                case MSG_SHOW_USERLIST: {
                    String counts = (String) msg.obj;
                    int i = counts.indexOf(',');
                    if (i > 0) {
                        String num = counts.substring(0, i);
                        String names = counts.substring(i + 1);
                        callsAdapter.updateCallInfo(num, names);
                        callsAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                // When the fragment was resumed because a call went idle, the finished activity is
                // closed instead of refreshing; otherwise an empty adapter slot is filled or the
                // rows redrawn.
                case MSG_LOAD_CALLS:
                    if (onCallIdle) {
                        act = activity;
                        if (act == null) act = attachedActivity;
                        onCallIdle = false;
                    }
                    if (act != null) {
                        act.finish();
                        break;
                    }
                    if (callsRecycler.getAdapter() == null) {
                        callsRecycler.setAdapter(callsAdapter);
                        break;
                    }
                    callsAdapter.notifyDataSetChanged();
                    break;
                // arg1 59 comes from loadCallsData: the typed number is shown again so its filter
                // applies to the new rows, then a tab chosen during the load is applied. Other
                // senders only re-attach and redraw.
                case MSG_LOAD_CALLS_DONE:
                    if (!callsLoaded) callsLoaded = true;
                    if (msg.arg1 == 59) {
                        String keyin = dialpadView.getKeyin();
                        if (!inCallsMode && keyin != null && keyin.length() > 0) showDialedNumber(keyin, false, false);
                        callsAdapter.notifyDataSetChanged();
                        restoreTab();
                        break;
                    }
                    if (callsRecycler.getAdapter() == null) callsRecycler.setAdapter(callsAdapter);
                    callsAdapter.notifyDataSetChanged();
                    break;
                case MSG_DELETE_DONE:
                    syncLoadCalls("msg-7");
                    break;
                // Second start-up stage: builds the DSS board and shows the default line in the
                // drawer item.
                case MSG_INITIALIZED:
                    onDialtactsResume("msg-6");
                    activeLine = getDefaultLine().toLowerCase();
                    updateLineLabels(null);
                    if (!inCallsMode) fillLineItem(activeLineView, activeLine == null ? "" : activeLine.toUpperCase(), true);
                    break;
                case MSG_CALLBACK:
                    onCallHistoryClick(msg.arg1);
                    break;
                case MSG_INITIATE:
                    initDelayed();
                    break;
                case MSG_REMOVE_PAGE:
                    if (padVisible) showPad(14, false);
                    break;
                // The tab's line type is passed along so the menu can label the DSS entry with its
                // line.
                case MSG_TAB_CLICK:
                    if (!sipTransferPending && !sipConfPending) {
                        showCallMenu(msg.arg1, callsAdapter.getTypeAt(msg.arg1));
                    }
                    break;
                // arg1 is the row, arg2 is compared with callTypeStart and obj is a y position.
                // Example: bottom 1000 and y 500 gives 50, below 85, so the row is dialed; y 900
                // gives 90 and the row is opened via onListItemClick.
                case MSG_ITEM_CLICK: {
                    int tab = msg.arg2;
                    int h = (Integer) msg.obj; // y in list
                    int total = callsRecycler.getBottom();
                    if (tab <= callTypeStart && SetupOptions.antiMistakeDial) break;
                    if (h * 100 / total < 85) { // name, number area
                        callFromList(msg.arg1);
                        break;
                    }
                    onListItemClick(msg.arg1);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Toast and dialog are kept so later messages reuse the same toast instead of stacking new
     * ones.
     */
    private AlertDialog alertDialog = null;
    private Toast toast = null;

    public static boolean isFragmentAlive() {
        return fragmentAlive;
    }

    /**
     * Runs from MSG_INITIATE after onActivityCreated has returned; callsAdapter exists only from
     * here on, and the views found earlier get their listeners.
     */
    private void initDelayed() {
        long tm = System.currentTimeMillis();
        if (activity == null) {
            activity = getActivity();
            LogUtil.logError(TAG, "initTaskDealyed: mActivity is null!");
        }
        // Applies a setInCallsMode call that arrived before the views existed.
        if (initPending) {
            initPending = false;
            setInCallsMode(pendingInCalls);
        }
        callsAdapter = new CallsAdapter(activity, uiHandler);
        callsAdapter.setIconMode(SetupOptions.showIcons);
        callsAdapter.setShowSimTag(lineCount > 1);

        if (callsLoaded) uiHandler.sendEmptyMessage(MSG_LOAD_CALLS);

        // 按键音播放器
        dtmfPlayer = new DtmfTonePlayer(activity);

        // Without local telephony the relay state is read once; a "200 pstn.r" reply marks the
        // PSTN line online and tells the user.
        if (!TeleConfig.isTeleAvailable()) {
            relayLine = DialHelper.getInstance().queryValue("relay-line");
            LogUtil.logDebug(TAG, "relay-line=" + relayLine);

            if (relayLine != null && relayLine.startsWith("200 ")) {
                relayBound = relayLine.equals("200 pstn.r");
                updateRelayState(relayBound, relayLine);
                if (relayBound) {
                    updateLineState("pstn", true);
                    showToast(R.string.str_relay_bind);
                }
            }
        }
        pstnOnline = DialHelper.getInstance().isPstnOnline();

        if (callStatus > 0) LogUtil.logError(TAG, "on_init: joinStatus - " + describeStatus());

        // The first button dials on the first SIM line, the second on the active line; a long
        // press on the second offers a choice of lines.
        call1Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCall1Click();
            }
        });
        call2Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCall2Click();
            }
        });
        call2Icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onCallLongPress();
                return true;
            }
        });
        tipsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不再使用其他网络登录
                SetupOptions.setOtherLogon(appContext, false);
                updateTips();
            }
        });
        // Closing the tip also unbinds the device, unlike a tap on the text, which only stops the
        // other-network login.
        tipCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeleConfig.bindDevice(appContext, null, null);
                SetupOptions.setOtherLogon(appContext, false);
                updateTips();
            }
        });

        // The side buttons move the pad: -1 and 1 are saved as the pad mode and updateDialButtons
        // shows the opposite side's button.
        dialLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupOptions.dialPadMode = -1;
                SetupOptions.saveSettings(appContext);
                updateDialButtons();
            }
        });
        dialRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupOptions.dialPadMode = 1;
                SetupOptions.saveSettings(appContext);
                updateDialButtons();
            }
        });

        abcToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePadMode();
            }
        });
        padModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPad(0, !padVisible);
                ((DialtactsActivity) activity).updateTabColors(-1);
            }
        });
        // The tag holds the whole typed text, so its last character is the key just pressed; an
        // empty tag passes '\0'.
        dialpadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyin = (String) v.getTag();
                char c = keyin.length() > 0 ? keyin.charAt(keyin.length() - 1) : '\0';
                onDialTagClick(keyin, c);
            }
        });
        // One-key dial: cache entry type 6 for the pressed key must split on "//" into three
        // fields, the middle one being the number, optionally "line:number". Example:
        // "a//sip1:801//b" gives line "sip1" and number "801"; with no usable entry the one-key
        // setup screen opens.
        dialpadView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String key = dialpadView.getLongClickKey();
                DialerDatabase db = new DialerDatabase(appContext);
                db.open();
                Cursor cursor = db.queryCacheById(6, key);
                String[] fields;
                String number;
                if (cursor != null && (fields = cursor.getString(4).split("//")).length == 3) {
                    number = fields[1];
                } else {
                    number = null;
                }
                if (cursor != null) cursor.close();
                db.close();

                if (number != null && number.length() > 2) {
                    int subId = -1;
                    int k = number.indexOf(':');
                    if (k > 0) {
                        String line = number.substring(0, k);
                        number = number.substring(k + 1);
                        subId = DialHelper.lineIdOf(line);
                    }
                    // With no line given, resolveSubId picks one from the number's history and the
                    // lines now online.
                    if (subId < 0) subId = resolveSubId(number, -1);
                    dialNumber(subId, number);
                    showDialedNumber((String) null, true, false);
                }
                else {
                    Intent intent = new Intent();
                    intent.setClass(appContext, OnekeyDialActivity.class);
                    startActivity(intent);
                }
                return false;
            }
        });
        // Touches are consumed while a load runs so rows being rebuilt cannot be tapped; lifting a
        // finger on the list hides the pad.
        callsRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (loading) {
                    LogUtil.logError(TAG, "rvCalls.onTouch: loading... loading=" + loading);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && padVisible) showPad(1, false);
                return false;
            }
        });
        // Long press on backspace clears the whole number through the '\f' code of onKeyInput.
        backSpaceView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onKeyInput('\f');
                return true;
            }
        });
        backSpaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyInput('\b');
            }
        });

        // Watches the call log, including descendant URIs, so new or deleted calls reload the
        // list; releaseResources unregisters it.
        contentObserver = new CallObserver(new Handler());
        activity.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, contentObserver);

        DialHelper.getInstance().notifyInitialized();
        // Dials a tel: URI the activity received before this fragment was ready, or opens the pad.
        handleDialUri(((DialtactsActivity) activity).pendingDialData);

        callAllTab.setOnTouchListener(touchHighlighter);
        callAllTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCallTab(TAB_ALL_CALLS);
            }
        });
        callMissedTab.setOnTouchListener(touchHighlighter);
        callMissedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCallTab(TAB_MISSED_CALLS);
            }
        });
        callInTab.setOnTouchListener(touchHighlighter);
        callInTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCallTab(TAB_IN_CALLS);
            }
        });
        callOutTab.setOnTouchListener(touchHighlighter);
        callOutTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCallTab(TAB_OUT_CALLS);
            }
        });
        callBlockedTab.setOnTouchListener(touchHighlighter);
        callBlockedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCallTab(TAB_BLOCKED_CALLS);
            }
        });
        activeLineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
        dssBoardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (padVisible && drawerLayout.isDrawerOpen(Gravity.LEFT)) drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        // Posted rather than run so the DSS board is built after the listeners above are in place.
        uiHandler.sendEmptyMessage(MSG_INITIALIZED);
        updateRelayState(DialHelper.getInstance().isRelayBound(), relayLine);

        LogUtil.logDebug(TAG, "initDealyed: all done. " + (System.currentTimeMillis() - tm) + "ms.");

        // Stored as "missed/voicemail", for example "3/1", which shows both icons.
        String missedCalls = DialHelper.getInstance().getMissedCalls();
        if (missedCalls != null) {
            String[] fields = missedCalls.split("/");
            updateMissedVoicemail(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
        }
    }

    /** 设置默认通道 */
    private String getDefaultLine() {
        // Preference order: the line of the last call, the first SIM line, the first entry of
        // sipLines, "sim1" if a SIM is present, "sip1" when PSTN is not used, otherwise "pstn".
        String defLine;
        if (SimHelper.lastCallSubId >= 0) {
            defLine = subIdToLine(SimHelper.lastCallSubId);
            if (defLine != null && defLine.length() > 0) return defLine;
        }

        if (DialHelper.simLines.size() > 0) defLine = DialHelper.simLines.get(0);
        else if (DialHelper.sipLines.size() > 0) defLine = DialHelper.sipLines.get(0);
        else if (SimHelper.sim1SerialNumber != null) defLine = "sim1";
        else if (PstnConfig.isNotUsePstn()) defLine = "sip1";
        else defLine = "pstn";
        return defLine;
    }

    /**
     * Chooses the subId for a number from the line it last used and the lines now usable. With no
     * SIM and PSTN not forced, the first registered SIP line wins: statusMap {SIP1=0, SIP2=-1}
     * returns 91. A SIP type 91 to 99 is kept when its line is registered; with a SIM inserted,
     * other types map through SimHelper.resolveSlot.
     */
    private int resolveSubId(String number, int subId) {
        int line = 1;
        int type = number != null ? callsAdapter.getTypeByNumber(number) : subId;
        if (SimHelper.sim1SerialNumber != null) {
            if (type == SimHelper.resolveSlot(1)) return SimHelper.resolveSlot(1);
            if (type == 0 || type == -1 || type == SimHelper.resolveSlot(0)) return SimHelper.resolveSlot(subId);
        }
        // True when the device has the PSTN port and it is in use; a number last called on 90 then
        // keeps 90.
        boolean pstnOnly = PstnConfig.isIr2Device() && !PstnConfig.isNotUsePstn();
        if (type != 90 || !pstnOnly) {
            if (type >= 91 && type < 100) {
                for (int n = 1; n < statusMap.size(); n++) {
                    Integer status = statusMap.get("SIP" + (type - 91 + 1));
                    if (status != null && status >= 0) return type;
                }
            }
            if (SimHelper.sim1SerialNumber != null) {
                type = SimHelper.resolveSlot(subId);
            } else {
                if (!PstnConfig.isIr2Device() || PstnConfig.isNotUsePstn()) {
                    for (; line < statusMap.size(); line++) {
                        Integer status = statusMap.get("SIP" + line);
                        if (status != null && status >= 0) return line + 91 - 1;
                    }
                    return -1;
                }
                type = 90;
            }
        }
        return type;
    }

    /**
     * '\b' removes the last digit and '\f' clears all; digits are appended. In pad mode 0 letters
     * map by position of "QWERASDFZXCO" into "#123*456789+", so 'W' becomes '1' and 'Z' becomes
     * '7'; other letters are dropped, and non-letters outside digits are ignored.
     */
    private void onKeyInput(char key) {
        String keyin = dialpadView.getKeyin();
        if (keyin == null) keyin = "";

        if (key == '\b') {
            if (keyin.length() > 0) keyin = keyin.substring(0, keyin.length() - 1);
        }
        else if (key == '\f') keyin = "";
        else if ("0123456789".indexOf(key) >= 0) {
            keyin = keyin + key;
        }
        else {
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(key) < 0) return;
            if (dialpadView.getPadMode() == 0) {
                int k = "QWERASDFZXCO".indexOf(key);
                if (k >= 0) key = "#123*456789+".charAt(k);
                else key = '\0';
            }
            if (key == '\0') return;

            keyin = keyin + key;
        }
        // Typing on a hidden pad opens it first so the number row is visible.
        if (!padVisible) showPad(12, true);
        dialpadView.setKeyin(keyin);
        onDialTagClick(keyin, key);
    }

    /**
     * Builds the long-press menu for a list row: dial entries for each SIM, PSTN and registered
     * SIP line, then add to DSS board, mark, delete and contact actions. Numbers starting with '-'
     * (kept only in the call list) or empty get no dial or contact entries.
     */
    private void showCallMenu(int position, int lineType) {
        selectedNumber = callsAdapter.getNumberAt(position);
        final String name = callsAdapter.getNameAt(position);

        long cid = ContactCache.getContactId(appContext, selectedNumber);
        boolean tellable = selectedNumber != null && selectedNumber.length() > 0 && selectedNumber.charAt(0) != '-';

        ActionSheet as = new ActionSheet(getActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true);
        // With two SIMs each gets its own entry and slot; with one, -1 lets dialNumber pick the
        // line.
        if (SimHelper.sim2SerialNumber != null && tellable) { // 根据sim卡来拨号
            String label = getResources().getString(R.string.dial_by_simx);
            as.addItem(label.replace("#1", simLabel(SimHelper.sim1OperatorName)), ActionSheet.ActionColor.Blue,
                    new ActionSheet.ActionListener() {
                        @Override
                        public void onAction(int index) {
                            int subId = SimHelper.resolveSlot(0);
                            LogUtil.logDebug(TAG, "callNumber: simId=0 -> subId=" + subId);
                            dialNumber(subId, selectedNumber);
                        }
                    });
            as.addItem(label.replace("#1", simLabel(SimHelper.sim2OperatorName)), ActionSheet.ActionColor.Blue,
                    new ActionSheet.ActionListener() {
                        @Override
                        public void onAction(int index) {
                            int subId = SimHelper.resolveSlot(1);
                            LogUtil.logDebug(TAG, "callNumber: simId=1 -> subId=" + subId);
                            dialNumber(subId, selectedNumber);
                        }
                    });
        } else if (SimHelper.sim1SerialNumber != null && tellable) { // Sim1
            as.addItem(getResources().getString(R.string.dial_by_sim), ActionSheet.ActionColor.Blue,
                    new ActionSheet.ActionListener() {
                        @Override
                        public void onAction(int index) {
                            dialNumber(-1, selectedNumber);
                        }
                    });
        }
        boolean pstnEnabled = !PstnConfig.isNotUsePstn() && (PstnConfig.isIr2Device() || pstnOnline);
        if (pstnEnabled && tellable) { // PSTN
            as.addItem(getResources().getString(R.string.dial_by_pstn), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                @Override
                public void onAction(int index) {
                    dialNumber(90, selectedNumber);
                }
            });
        }
        String label = getResources().getString(R.string.dial_by_simx);
        if (tellable) {
            // SIP1 to SIP9 map to subIds 91 to 99; only lines with status zero or more are
            // offered.
            for (int n = 1; n < 10; ++n) { // SIP
                String line = "SIP" + n;
                Integer status = statusMap.get(line);
                if (status != null && status >= 0) {
                    final int sub = n - 1 + 91;
                    as.addItem(label.replace("#1", line), ActionSheet.ActionColor.Blue,
                            new ActionSheet.ActionListener() {
                        @Override
                        public void onAction(int index) {
                            dialNumber(sub, selectedNumber);
                        }
                    });
                }
            }
        }
        // The DSS key is "name/number" when a real name exists, otherwise the number alone; the
        // literal "null" counts as no name.
        String dssKey = name != null && name.length() >= 1 && !"null".equals(name) ? (name + "/" + selectedNumber) : selectedNumber;
        if (SetupOptions.hotelBoard && !DssKeys.isKeyAssigned(dssKey) && tellable) {
            as.addItem(getString(R.string.addto_dss_board), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                @Override
                public void onAction(int index) {
                    String line = "";
                    // Converts the row's line type into the "@line" suffix: 92 gives "SIP2", 90
                    // gives "PSTN", anything else leaves it empty.
                    if (lineType > 90) line = "SIP" + (lineType - 90);
                    else if (lineType == 90) line = "PSTN";

                    if (name != null && name.length() >= 1 && !"null".equals(name)) {
                        addToDssBoard(name + "/" + selectedNumber + "@" + line);
                    } else {
                        addToDssBoard(selectedNumber + "@" + line);
                    }
                }
            });
        }
        if (tellable) { // 通话标记
            as.addItem(getString(R.string.mark_number), ActionSheet.ActionColor.Blue,
                    new ActionSheet.ActionListener() {
                @Override
                public void onAction(int index) {
                    SpamMarkDialog dialog = new SpamMarkDialog(getActivity()).build();
                    dialog.setNumber(selectedNumber);
                    dialog.setTitle(selectedNumber);
                    dialog.show();
                }
            });
        }
        // Only rows that map to a stored call can be deleted; deletion asks for confirmation and
        // then an admin password in deleteCalls.
        if (callsAdapter.resolveIndex(position) >= 0) {
            as.addItem(getString(R.string.del_call_history), ActionSheet.ActionColor.Red,
                    new ActionSheet.ActionListener() {
                @Override
                public void onAction(int index) {
                    String numberString = name != null ? (name + "(" + selectedNumber + ")") : selectedNumber;
                    String warn = getResources().getString(R.string.str_calls_del_warn).replace("##", numberString);
                    new AlertDialogBuilder(getActivity())
                        .build().setTitle(R.string.str_confirm).setMessage(warn)
                        .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteCalls(selectedNumber);
                            }
                        })
                        .setNegativeButton(R.string.str_no, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {}
                        }).show();
                }
            });
        }
        // A negative contact id means the number is not a contact, so create and add-to-existing
        // are offered; the pick result arrives in onActivityResult with request code 11.
        if (cid < 0 && tellable) { // 手机通讯录
            as.addItem(getResources().getString(R.string.str_menu_new_contact), ActionSheet.ActionColor.Blue,
                    new ActionSheet.ActionListener() {
                        @Override
                        public void onAction(int index) {
                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setType("vnd.android.cursor.dir/contact");
                            intent.putExtra("phone", selectedNumber);
                            startActivity(intent);
                        }
                    });
            as.addItem(getResources().getString(R.string.str_menu_addto_contact), ActionSheet.ActionColor.Blue,
                    new ActionSheet.ActionListener() {
                        @Override
                        public void onAction(int index) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("vnd.android.cursor.dir/contact");
                            intent.putExtra("phone", selectedNumber);
                            startActivityForResult(intent, 11);
                        }
                    });
        }
        else if (tellable) {
            as.addItem(getResources().getString(R.string.str_contact_view), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                @Override
                public void onAction(int index) {
                    ContactLookup.openContactByName(appContext, name, selectedNumber);
                }
            });
        }
        as.show();
    }

    /**
     * Fills one DSS key from its tag value; an empty value leaves the key invisible. Tag, touch,
     * click and long-click handlers are set on clickItem, defaulting to the key's inner item.
     */
    private void bindDssItem(int position, View v, View clickItem, String val) {
        if (val.length() < 1) {
            v.setVisibility(View.INVISIBLE);
            return;
        }

        // Colors are resolved once, on the first key drawn.
        if (activeColor == -1) {
            activeColor = appContext.getResources().getColor(R.color.colorTextIcons);
            grayColor = 0xFF888888; // gray icon.
        }

        String note = null;
        if (val.startsWith("{LINE>")) {
            fillLineItem(v, val.substring(6, val.length() - 1), false);
        }
        else if (val.startsWith("{DIAL>")) {
            String num = val.substring(6, val.length() - 1);
            String line = "";

            int k = num.indexOf('/');
            if (k > 0) {
                note = SetupOptions.stripCompanyName(num.substring(0, k));
                num = num.substring(k + 1);
            }
            k = num.indexOf('@');
            if (k > 0) {
                line = num.substring(k + 1);
                num = num.substring(0, k);
            }
            // Numbers over 32 characters are cut to 30 plus "..", so a 40-character number shows
            // as 32 characters.
            String shown = num.length() > 32 ? num.substring(0, 30) + ".." : num;

            int icon, color;
            // A SIM key is active when its SIM is present; any other key when its line reports a
            // status of zero or more.
            boolean connected = line.equalsIgnoreCase("SIM1") && SimHelper.sim1SerialNumber != null
                || line.equalsIgnoreCase("SIM2") && SimHelper.sim2SerialNumber != null
                || !line.startsWith("SIM") && DialHelper.getInstance().queryStatus(line) >= 0;
            if (connected) {
                icon = R.drawable.ic_dial_dss_br;
                color = activeColor;
            }
            else {
                icon = R.drawable.ic_dial_dss_gr;
                color = grayColor;
            }
            fillDssItem(v, note, shown, line, icon, color);
        }
        else if (val.startsWith("{PREF>")) {
            String pref = val.substring(6, val.length() - 1);
            int k = pref.indexOf('/');
            fillDssItem(v, null, k > 0 ? pref.substring(0, k) : pref, "", R.drawable.ic_notes_br, activeColor);
        }
        if (clickItem == null) clickItem = v.findViewById(R.id.rlDssItem);
        clickItem.setTag(val);
        clickItem.setOnTouchListener(dssTouchListener);
        clickItem.setOnClickListener(dssClickListener);
        clickItem.setOnLongClickListener(dssLongClickListener);
    }

    /**
     * Label size follows label length: under 8 characters uses slot 3, 8 to 12 slot 4, longer slot
     * 5; "Reception" (9) uses slot 4. A null or empty note falls back to the number, and size unit
     * 0 means pixels.
     */
    private void fillDssItem(View v, String note, String num, String line, int icon, int color) {
        int index = 3;
        if (padSizes[0] < 1) {
            padSizes[0] = getResources().getDimensionPixelOffset(R.dimen.text_name_dss);
            padSizes[3] = getResources().getDimensionPixelOffset(R.dimen.text_number_dss_max);
            padSizes[4] = getResources().getDimensionPixelOffset(R.dimen.text_number_dss);
            padSizes[5] = getResources().getDimensionPixelOffset(R.dimen.text_number_dss_min);
        }

        v.setVisibility(View.VISIBLE);
        TextView numberView = (TextView) v.findViewById(R.id.tvNumbr);
        TextView labelView = (TextView) v.findViewById(R.id.tvLine);
        if (note == null || note.length() <= 0) note = num;
        if (note.length() >= 8) {
            index = note.length() > 12 ? 5 : 4;
        }
        numberView.setTextSize(0, padSizes[index]);
        numberView.setText(note);
        numberView.setTextColor(color);

        if (line != null && labelView != null) labelView.setText(line);
        ImageView iconView = (ImageView) v.findViewById(R.id.ivIco);
        if (icon >= 0) iconView.setImageResource(icon);
    }

    /**
     * Draws a line key; value may be "label/line" and only the part after '/' is used. The active
     * line with the pad open gets call icons first, then SIM presence and line status decide
     * between bright and gray.
     */
    private void fillLineItem(View v, String value, boolean active) {
        String line;
        int k = value.indexOf('/');
        if (k > 0) line = value.substring(k + 1);
        else line = value;

        String caption = getLineLabel(appContext, line);
        if (caption == null || caption.length() == 0) caption = line;
        int status = DialHelper.getInstance().queryStatus(line);
        int icon, color;
        if (line.equalsIgnoreCase(activeLine) && padVisible) {
            if (active) {
                icon = R.drawable.ic_call;
                color = activeColor;
            }
            else if (status < 0) {
                icon = R.drawable.ic_call_gy;
                color = grayColor;
            }
            else {
                icon = R.drawable.ic_call_gr;
                color = activeColor;
            }
        }
        else if (line.equalsIgnoreCase("SIM1")) {
            if (SimHelper.sim1SerialNumber == null) {
                icon = R.drawable.ic_sim1_gr;
                color = grayColor;
            }
            else {
                icon = R.drawable.ic_sim1_br;
                color = activeColor;
            }
        }
        else if (line.equalsIgnoreCase("SIM2")) {
            if (SimHelper.sim2SerialNumber == null) {
                icon = R.drawable.ic_sim2_gr;
                color = grayColor;
            }
            else {
                icon = R.drawable.ic_sim2_br;
                color = activeColor;
            }
        }
        else if (status >= 0) {
            icon = R.drawable.ic_line_ol;
            color = activeColor;
        }
        else {
            icon = R.drawable.ic_line_gr;
            color = grayColor;
        }
        fillDssItem(v, null, caption, line, icon, color);
    }

    /**
     * Handles each change of the typed text: an empty text only refreshes; "*#*#2468#*#*" opens
     * self test when telephony exists; "*#06#" shows IMEI; any other "*#*#...#*#*" longer than 8
     * is broadcast as a secret code, so "*#*#123#*#*" sends host "123". These codes clear the
     * number.
     */
    private void onDialTagClick(String text, char key) {
        if (text == null || text.length() <= 0) {
            setKeyinAndDial(text, false);
            return;
        }
        if ("*#*#2468#*#*".equals(text)) {
            if (TeleConfig.isTeleAvailable()) {
                Intent intent = new Intent();
                intent.setClass(appContext, SelfTestActivity.class);
                startActivity(intent);
            }
            showDialedNumber((String) null, true, false);
        }
        else if ("*#06#".equals(text)) {
            showImei();
            showDialedNumber((String) null, true, false);
        }
        else if (text.length() > 8 && text.startsWith("*#*#") && text.endsWith("#*#*")) {
            Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + text.substring(4, text.length() - 4)));
            activity.sendBroadcast(intent);
            showDialedNumber((String) null, true, false);
        }
        else {
            // Only digits, '*' and '#' play a tone; in VTS mode the same key is also sent into the
            // call.
            if (key >= '0' && key <= '9' || key == '*' || key == '#') {
                String last = text.substring(text.length() - 1);
                if (vtsMode) sendVtsKey(last);
                dtmfPlayer.playTone(appContext, last);
            }
            setKeyinAndDial(text, false);
        }
    }

    /**
     * Takes messages like "=01" or ":01", optionally followed by ",component". '=' comes from the
     * telephony service; ':' is synthesized and accepted only while autoDial is set. State 1
     * within one second of the last accepted state 1 is dropped.
     */
    private void onHookCtrl(String source, String first) {
        if (first == null || first.length() < 3 || !(first.startsWith("=0") || first.startsWith(":0"))) return;

        hookState = first.charAt(2) - '0';
        if (hookState == 1) { // H0=0: 摘机 H0=1: 挂机
            long now = System.currentTimeMillis();
            if (now - lastHookTime < 1000) {
                LogUtil.logDebug(TAG, source + ".onHookCtrl: ignored. ticks=" + (now - lastHookTime) + ", " + first);
                return;
            }
            lastHookTime = now;
        }
        else lastHookTime = -1;

        // The debounce time is already updated here, so a message rejected for an invisible page
        // still blocks the next one for a second.
        if (!pageVisible && !TeleConfig.isHookUpEnable()) {
            LogUtil.logError(TAG, source + ".HSET_CTRL: msg=" + first + ", state=" + hookState + ", autoDial=" + autoDial + ", hasFocus=" + hasFocus);
            return;
        }
        String given = null;
        int k = first.indexOf(',');
        if (k > 0) given = first.substring(k + 1);

        // Example "=01,pkg/.Voip": state 1 and given "pkg/.Voip"; when idle and that component is
        // not a VoIP screen, onHookPhoneUp runs. Any other state closes the pad, clears the number
        // and, when no call runs, lets the activity finish.
        if (first.startsWith("=0") || autoDial && first.startsWith(":0")) {
            LogUtil.logDebug(TAG, source + ".HSET_CTRL: msg=" + first + ", state=" + hookState + ", autoDial=" + autoDial + ", hasFocus=" + hasFocus);
            autoDial = false;
            if (hookState == 1) {
                if (callStatus == 0 && checkNotInVoipUI(given)) onHookPhoneUp();
                else LogUtil.logDebug(TAG, "status=" + callStatus + ", hookEnable=" + TeleConfig.isHookUpEnable());
            } else { // return back when phone down.
                if (padVisible) showPad(6, !padVisible);
                showDialedNumber((String) null, true, false);

                if (callStatus <= 0 && activity != null) {
                    ((DialtactsActivity) activity).finishIfLaunched();
                }
            }
        }
    }

    /**
     * Acts only when the state differs from pstnOnline or a sync is forced; pstnOnline itself
     * changes only for the "pstn" line, while DialHelper and the DSS keys get the new state for
     * any line.
     */
    private void updateLineState(String line, boolean active) {
        if (pstnOnline != active || forceStatusSync) {
            if ("pstn".equalsIgnoreCase(line)) pstnOnline = active;
            forceStatusSync = false;
            DialHelper.getInstance().setPstnOnline(active);
            updateLineStatus(line, active ? "ONLINE" : "OFFLINE");
        }
    }

    /**
     * Central refresh for the typed number: starts spam and location lookups, formats the label,
     * filters the list and contact matches, attaches or detaches the adapter, and updates dial
     * tone and drawer. In VTS mode, leading characters dropped by normalization are shown in front
     * of the formatted number.
     */
    private void showDialedNumber(String keyi, boolean returnKey, boolean slient) {
        final String vts = vtsMode ? PstnHelper.normalizeNumber(keyi, vtsMode) : keyi;
        String extNumber = vtsMode && vts != null && vts.length() < keyi.length() ? keyi.substring(0, keyi.length() - vts.length()) : null;

        spamMark = '?';
        spamInfo = null;
        // Reply format is "name,,Xinfo," where X is the category. Example: "Shop,,3Delivery,"
        // gives name "Shop" unless a white-list name exists, spamMark '3' and info "Delivery", so
        // the label reads "Shop,Delivery" in red.
        if (AreaCodes.canLookup(vts)) PhoneSpamLookup.lookupSpamInfo(appContext, vts, -1, 4, new Callback() {
            @Override
            public void onMessage(String msg) {
                String name = WhiteLists.lookupName(vts);
                if (msg != null && msg.length() > 0) {
                    int si = msg.indexOf(",,");
                    if (si > 0) {
                        if (name == null) name = msg.substring(0, si);
                        msg = msg.substring(si + 2);
                    }
                    if (msg.length() > 0) {
                        spamMark = msg.charAt(0);
                        msg = msg.substring(1);
                        if (msg.endsWith(",")) msg = msg.substring(0, msg.length() - 1);
                    }
                }
                if (name != null || msg != null) {
                    if (name != null && msg != null) spamInfo = name + "," + msg;
                    else if (name != null) spamInfo = name;
                    else spamInfo = msg;
                    showLabelInfo();
                }
            }

            @Override
            public void onFailure(String error) {
                spamQueryDone();
            }
        });

        String displayText = PhoneNumberLocator.formatNumber(appContext, vts, ' ');
        if (extNumber != null) displayText = extNumber + " " + displayText;

        numberLabelView.setText(displayText);
        updateLineLabels(vts);

        callsAdapter.filter(vtsMode, vts);
        // While the number only grows, the previous matches are refined; typing "123" then "1234"
        // reuses them, while going back to "12" starts over.
        if (vts != null && vts.length() > 1) {
            if (lastKeyin == null || lastKeyin.length() > vts.length()) {
                if (contactMatches != null) contactMatches.clear();
                contactMatches = null;
            }
            contactMatches = NumberFilter.filterContacts(activity, vts, vtsMode, contactMatches, callsAdapter.getNames(), callsAdapter.getNumbers());
        } else {
            if (contactMatches != null) contactMatches.clear();
            contactMatches = null;
        }
        callsAdapter.setSpamNumbers(contactMatches);

        // A return key with no number clears the pad's own buffer too, not just the label.
        if (returnKey && (keyi == null || keyi.length() < 1)) {
            dialpadView.clearKeyin();
        }

        if (keyi != null && keyi.length() >= 1) {
            rlKeyi.setVisibility(View.VISIBLE);
            backSpaceView.setVisibility(vtsMode ? View.INVISIBLE : View.VISIBLE);
            PhoneNumberLocator.lookupLocationAsync(appContext, vts, new Callback() {
                @Override
                public void onMessage(String msg) {
                    if (msg != null && msg.length() > 0) {
                        ownerName = msg;
                        showLabelInfo();
                    }
                    else {
                        ownerName = null;
                        clearLabelInfo();
                    }
                }

                @Override
                public void onFailure(String error) {
                    clearLabelInfo();
                }
            });
        } else {
            rlKeyi.setVisibility(View.GONE);
            subLabelView.setText("");
        }
        lastKeyin = keyi;

        // In dial mode the list shows only while something is typed; the call list keeps its
        // adapter.
        if (callsRecycler.getAdapter() == null) {
            if (inCallsMode || keyi != null) callsRecycler.setAdapter(callsAdapter);
        } else if (!inCallsMode && (keyi == null || keyi.length() < 1)) {
            callsRecycler.setAdapter(null);
        }
        callsAdapter.notifyDataSetChanged();
        updateDialtone(1, slient);
        updateDrawerLock();
    }

    /**
     * Publishes relay binding to the activity; when bound, shows the login icon, records network
     * extra info and, without local telephony, rebuilds buttons and reloads accounts and lines.
     */
    private void updateRelayState(boolean bound, String line) {
        if ("200 pstn.r".equals(line)) athEnabled = true;
        ((DialtactsActivity) activity).setSetupStatus(bound, line);
        ((DialtactsActivity) getActivity()).setRelayBound(bound);
        if (bound) {
            int icon = TeleConfig.isTeleAvailable() ? R.drawable.mobile_in : R.drawable.tel_bind;
            mobileLoginIcon.setImageResource(icon);
            mobileLoginIcon.setVisibility(View.VISIBLE);
            NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null) networkExtraInfo = info.getExtraInfo();
            if (!TeleConfig.isTeleAvailable()) {
                refreshCallButtons();
                DialHelper helper = DialHelper.getInstance();
                if (helper != null) {
                    helper.loadAccounts(appContext, false);
                    helper.loadLines(appContext, false);
                }
            }
        } else {
            mobileLoginIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the click was used up: a pending transfer or conference takes the typed
     * number, or a running VTS session or call is hung up. A null line falls back to the first SIM
     * line (source 0) or the first sipLines entry.
     */
    private boolean handleStatusChange(int source, String line) {
        if (line == null) { // 没有激活通道
            line = source == 0 ? DialHelper.simLines.get(0).toUpperCase() : DialHelper.sipLines.get(0).toUpperCase();
        }
        int status = DialHelper.getInstance().queryStatus(line);
        if (status == 0) athEnabled = true;

        if (!athEnabled) {
            LogUtil.logDebug(TAG, "Escape. ivCall" + (source + 1) + ": onClick. vtsMode=" + vtsMode + ", status=" + callStatus + "/" + status);
        }

        // The label is read back with spaces removed, since it holds the formatted number.
        String keyi = PhoneNumberLocator.normalizeNumber(numberLabelView.getText().toString(), ' ');

        if (handleSipTransfer(keyi) || handleSipConference(keyi)) {
            showDialedNumber((String) null, true, false);
            return true;
        }
        else if (vtsMode || callStatus > 0) {
            LogUtil.logDebug(TAG, "Hangup, Escape. ivCall" + (source + 1) + ": onClick. vtsMode=" + vtsMode + ", status=" + callStatus);
            hangUp();
            return true;
        }
        return false;
    }

    /**
     * The first tap only closes an open popup; the drawer is not used on the call list.
     */
    private void toggleDrawer() {
        if (!dismissPopup(0) && !inCallsMode) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) drawerLayout.closeDrawer(Gravity.LEFT);
            else drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * With no line configured, an idle tap explains why and a running call is hung up instead,
     * unless a transfer or conference is pending.
     */
    private boolean checkLineAvailable() {
        if (DialHelper.sipLines == null || DialHelper.sipLines.size() < 1) {
            if (callStatus < 0) showToast(R.string.str_err_no_line);
            if (callStatus > 0 && !sipTransferPending && !sipConfPending) hangUp();
            return false;
        }
        return true;
    }

    /**
     * Text starting with "AT" is passed as a raw command to the PSTN line when it is available.
     */
    private void onCall1Click() {
        if (DialHelper.simLines == null || DialHelper.simLines.size() < 1) return;

        String keyi = numberLabelView.getText().toString();
        if (keyi.startsWith("AT") && DialHelper.simLines.contains("pstn")) {
            dialNumber(90, keyi);
            return;
        }
        String line = DialHelper.simLines.get(0);
        if (handleStatusChange(0, line)) return;

        int subId = DialHelper.lineIdOf(line);
        String number;
        if (subId == 90) {
            number = PstnHelper.normalizeNumber(keyi, vtsMode);
        }
        else {
            number = PhoneNumberLocator.normalizeNumber(keyi, ' ');
            if (number == null || number.length() < 1) return;
        }
        LogUtil.logDebug(TAG, "ivCall1: text=" + keyi + ", number=" + number + ", subId=" + subId);
        dialNumber(subId, number);
    }

    /**
     * For the PSTN line an empty number is still dialed, which dialNumber turns into VTS mode;
     * afterwards the pad is set back to digit mode.
     */
    private void onCall2Click() {
        if (!checkLineAvailable()) return;

        String keyi = numberLabelView.getText().toString();
        if (keyi.startsWith("AT") && DialHelper.sipLines.contains("pstn")) {
            dialNumber(90, keyi);
            return;
        }
        String line = activeLine == null ? DialHelper.sipLines.get(0) : activeLine;
        if (handleStatusChange(1, line)) return;

        int subId = DialHelper.lineIdOf(line);
        String number;
        if (subId == 90) {
            number = PstnHelper.normalizeNumber(keyi, vtsMode);
        }
        else {
            number = PhoneNumberLocator.normalizeNumber(keyi, ' ');
            if (number == null || number.length() < 1) return;
        }

        LogUtil.logDebug(TAG, "ivCall2: keyi=" + keyi + ", number=" + number + ", subId=" + subId + ", activeLine=" + activeLine);
        dialNumber(subId, number);

        if (number.length() < 1) {
            dialpadView.setPadMode(0);
            abcToggleView.setText("ABC");
        }
    }

    /**
     * Offers one entry per configured line, including SIMs and PSTN; the sheet opens only when
     * more than one line is available.
     */
    private void onCallLongPress() {
        String keyi = numberLabelView.getText().toString();
        if (keyi.startsWith("AT") && pstnOnline) {
            dialNumber(90, keyi);
            return;
        }
        final String number = PhoneNumberLocator.normalizeNumber(keyi, ' ');
        if (number == null || number.length() < 1) return;

        ActionSheet as = new ActionSheet(getActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true);
        String label = getResources().getString(R.string.dial_by_simx);

        int lines = 0;
        for (int e = 0; e < DialHelper.sipLines.size(); ++e) {
            if ("pstn".equals(DialHelper.sipLines.get(e))) {
                as.addItem(getResources().getString(R.string.dial_by_pstn), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                    @Override
                    public void onAction(int index) {
                        if (vtsMode) hangUp();
                        else dialNumber(90, number);
                    }
                });
                ++lines;
                continue;
            }

            int subId;
            String itemLabel;
            if ("sim1".equals(DialHelper.sipLines.get(e))) {
                subId = SimHelper.resolveSlot(0);
                itemLabel = label.replace("#1", simLabel(SimHelper.sim1OperatorName));
            }
            else if ("sim2".equals(DialHelper.sipLines.get(e))) {
                subId = SimHelper.resolveSlot(1);
                itemLabel = label.replace("#1", simLabel(SimHelper.sim2OperatorName));
            }
            else if (DialHelper.sipLines.get(e).startsWith("sip")) {
                int index = DialHelper.sipLines.get(e).charAt(3) - '0';
                subId = index - 1 + 91;
                itemLabel = label.replace("#1", "SIP" + index);
            }
            else {
                itemLabel = null;
                subId = -1;
            }
            if (itemLabel != null) {
                final int finalSubId = subId;
                as.addItem(itemLabel, ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                    @Override
                    public void onAction(int index) {
                        dialNumber(finalSubId, number);
                    }
                });
                ++lines;
            }
        }
        if (lines > 1) as.show();
    }

    /**
     * Rebuilds DialHelper's shared line lists from SIM presence, PSTN use and registered SIP lines
     * (SIP1 to SIP7), counts them, and lays out the call buttons. sipLines ends up as, for
     * example, ["sim1", "pstn", "sip1"].
     */
    private void refreshCallButtons() {
        if (rootView == null) return;

        if (statusMap == null) statusMap = new LinkedHashMap<>();

        DialHelper.simLines.clear();
        DialHelper.sipLines.clear();

        boolean enablePstn = !PstnConfig.isNotUsePstn() && (PstnConfig.isIr2Device() || pstnOnline);

        lineCount = 0;
        if (enablePstn) ++lineCount;
        if (SimHelper.sim1SerialNumber != null) ++lineCount;
        if (SimHelper.sim2SerialNumber != null) ++lineCount;
        for (int n = 1; n < 8; ++n) {
            Integer status = statusMap.get("SIP" + n);
            if (status != null && status >= 0) ++lineCount;
        }

        // Fixed to mode 2, so the branches below always take the single second-button layout here.
        callBtnMode = 2;

        if (SimHelper.sim1SerialNumber != null) DialHelper.sipLines.add("sim1");
        if (SimHelper.sim2SerialNumber != null) DialHelper.sipLines.add("sim2");
        if (enablePstn) DialHelper.sipLines.add("pstn");
        for (int n = 1; n < 8; ++n) {
            Integer status = statusMap.get("SIP" + n);
            if (status != null && status >= 0) {
                DialHelper.sipLines.add("sip" + n);
            }
        }
        View llCall1 = rootView.findViewById(R.id.rlCall1);
        View llCall2 = rootView.findViewById(R.id.rlCall2);
        LinearLayout llCalls = (LinearLayout) rootView.findViewById(R.id.llCalls);
        ViewGroup.LayoutParams lParams = llCalls.getLayoutParams();
        if (callBtnMode == 1) {
            lParams.width = appContext.getResources().getDimensionPixelSize(R.dimen.call_button_width);
            llCall1.setVisibility(View.VISIBLE);
            llCall2.setVisibility(View.GONE);
            sub1IdView.setVisibility(View.GONE);
            sub2IdView.setVisibility(View.GONE);
        }
        else if (callBtnMode == 2) {
            lParams.width = appContext.getResources().getDimensionPixelSize(R.dimen.call_button_width);
            llCall1.setVisibility(View.GONE);
            llCall2.setVisibility(View.VISIBLE);
            sub1IdView.setVisibility(View.GONE);
            sub2IdView.setVisibility(lineCount > 1 ? View.VISIBLE : View.GONE);
        }
        else {
            lParams.width = appContext.getResources().getDimensionPixelSize(R.dimen.call_area_width);
            // At 420 dpi the width is scaled by 480/420, so 420 px becomes 480 px.
            if (screenDensity == 420) lParams.width = lParams.width * 480 / 420;
            llCall1.setVisibility(View.VISIBLE);
            llCall2.setVisibility(View.VISIBLE);
            sub1IdView.setVisibility(View.VISIBLE);
            sub2IdView.setVisibility(View.VISIBLE);
        }
        llCalls.setLayoutParams(lParams);
        updateCallButton("btnMode");
        updateLineLabels(null);

        if (callsAdapter != null) {
            callsAdapter.setShowSimTag(lineCount > 1);
        }
    }

    /**
     * In VTS mode the second button is dimmed to alpha 96 and disabled once any digit has been
     * sent; leaving VTS mode clears the buffer and the typed number.
     */
    private void updateVtsButton() {
        if (vtsMode) {
            backSpaceView.setVisibility(View.INVISIBLE);
            boolean enabled = vtsBuffer == null || vtsBuffer.length() < 1;
            call2Icon.getBackground().setAlpha(enabled ? 255 : 96);
            call2Icon.setEnabled(enabled);
        } else {
            vtsBuffer = null;
            backSpaceView.setVisibility(View.VISIBLE);
            showDialedNumber((String) null, true, false);
            call2Icon.getBackground().setAlpha(255);
            call2Icon.setEnabled(true);
        }
    }

    /**
     * Log text such as "sts=2, {SIP1=0,SIP2=-1}, pstn, athEn".
     */
    private String describeStatus() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("sts=");
        buffer.append(Integer.toString(callStatus));
        buffer.append(", {");
        boolean dot = false;
        for (String k : statusMap.keySet()) {
            if (dot) buffer.append(',');
            buffer.append(k);
            buffer.append('=');
            buffer.append(statusMap.get(k));
            dot = true;
        }
        buffer.append('}');

        if (pstnOnline) buffer.append(", pstn");
        if (vtsMode) buffer.append(", vts");
        if (athEnabled) buffer.append(", athEn");

        return buffer.toString();
    }

    /**
     * The tip shows only when logged in elsewhere, still online and on wifi.
     */
    private void updateTips() {
        if (TeleConfig.isOnline() && SetupOptions.otherLogon
                && ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            tipsText.setText(R.string.str_error_logout);
            tipsLayout.setVisibility(View.VISIBLE);
        } else {
            tipsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lifting the handset wakes the screen and opens the pad unless the keyguard is up. On the
     * PSTN line outside mobile mode, with PSTN in use and its counter at zero, the typed text is
     * dialed at once; an empty text there starts VTS mode.
     */
    private void onHookPhoneUp() {
        if (!TeleConfig.isTeleAvailable()) return;

        ((DialtactsActivity) getActivity()).wakeScreen();

        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) return;

        if (activeLine == null) setActiveLine(getDefaultLine());
        showPad(7, true);

        // PSTN 非多方号码模式, 无其他功能的拨号方式
        String number = PhoneSpamLookup.stripNonDialChars(numberLabelView.getText().toString());
        if ("pstn".equalsIgnoreCase(activeLine) && !SetupOptions.mobileMode && !PstnConfig.isNotUsePstn() && PstnConfig.getCounter() == 0) {
            dialpadView.setPadMode(0);
            abcToggleView.setText("ABC");
            LogUtil.logInfo(TAG, "onHookPhoneUp: text=" + numberLabelView.getText().toString() + ", callNumber=" + number);
            dialNumber(90, number);
            showDialedNumber((String) null, true, false);
        }
    }

    /**
     * Three states: dial mode with nothing typed and the pad hidden keeps the drawer open and
     * hides the list; the call list locks the drawer shut; otherwise the drawer is free with a
     * dimmed backdrop.
     */
    private void updateDrawerLock() {
        if (!inCallsMode && !padVisible && (lastKeyin == null || lastKeyin.length() == 0)) {
            callsRecycler.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            drawerLayout.setScrimColor(0);
        }
        else {
            callsRecycler.setVisibility(View.VISIBLE);
            if (inCallsMode) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawerLayout.setScrimColor(0);
            }
            else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLayout.setScrimColor(0x68000000);
            }
        }
    }

    /**
     * Works only on the call list: clears missed-call notices and marks calls read, returning how
     * many were marked.
     */
    private int clearUnreadCalls() {
        int cleared = 0;
        if (inCallsMode) {
            if (TeleConfig.isTeleAvailable()) DialHelper.getInstance().clearMissedCalls();
            cleared = SimHelper.markCallsRead(appContext);
            if (cleared > 0) LogUtil.logInfo(TAG, cleared + " call(s) unread cleared.");
        }
        return cleared;
    }

    /**
     * The tone plays only with local telephony, the option on, and a line other than PSTN unless
     * in mobile mode; a tone already playing is not restarted.
     */
    private void playDialtone() {
        if (TeleConfig.isTeleAvailable() && SetupOptions.playDialTone && (!"pstn".equals(activeLine) || SetupOptions.mobileMode)) {
            if (dialtoneTimer == null) dialtoneTimer = new VoicePlayer(null);
            else if (dialtoneTimer.isPlaying()) return;
            dialtoneTimer.play(appContext, 3, "dialtone");
        }
    }

    private void stopDialtone() {
        if (dialtoneTimer != null) dialtoneTimer.stop(appContext);
    }

    private void initCallsList() {
        SipAccount.loadAccounts(appContext);
        callButtons = new ArrayList<>();
        dssCount = callButtons.size();
    }

    /**
     * Mode 0 hides both side buttons. The first time they are shown both get 17% of the screen
     * width, so 1080 px gives 183 px.
     */
    private void updateDialButtons() {
        if (SetupOptions.dialPadMode == 0) { // No buttons
            dialRightView.setVisibility(View.GONE);
            dialLeftView.setVisibility(View.GONE);
        }
        else {
            if (!dialWidthSet) {
                dialWidthSet = true;
                ViewGroup.LayoutParams params = dialLeftView.getLayoutParams();
                int width = params.width = screenWidth * 17 / 100;
                dialLeftView.setLayoutParams(params);
                params = dialRightView.getLayoutParams();
                params.width = width;
                dialRightView.setLayoutParams(params);
            }
            if (SetupOptions.dialPadMode < 0) { // left
                dialLeftView.setVisibility(View.GONE);
                dialRightView.setVisibility(View.VISIBLE);
            }
            else if (SetupOptions.dialPadMode > 0) { // Right
                dialRightView.setVisibility(View.GONE);
                dialLeftView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the pad if needed and flips between mode 0 and 1; VTS mode keeps the current mode. The
     * label reads "ABC" in mode 0 and "123" in mode 1.
     */
    private void togglePadMode() {
        if (!padVisible) showPad(11, true);

        if (!vtsMode) {
            int padMode = 1 - dialpadView.getPadMode();
            dialpadView.setPadMode(padMode);
            abcToggleView.setText(padMode == 0 ? "ABC" : "123");
        }
    }

    private void showImei() {
        if (SimHelper.sim1DeviceId != null) {
            String des;
            if (SimHelper.sim2DeviceId != null && SimHelper.sim2DeviceId.length() > 1) {
                String sim1 = getString(R.string.str_sim1);
                String sim2 = getString(R.string.str_sim2);
                des = sim1 + ": " + SimHelper.sim1DeviceId + "\n" + sim2 + ": " + SimHelper.sim2DeviceId;
            } else {
                des = "IMEI: " + SimHelper.sim1DeviceId;
            }
            new AlertDialog.Builder(getActivity()).setTitle("IMEI").setMessage(des)
                    .setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
        }
    }

    /**
     * Slides the bottom bar up from its own height in 200 ms; createSlideOutAnimation is the
     * reverse.
     */
    private Animation createSlideInAnimation() {
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        a.setDuration(200);
        return a;
    }

    private Animation createSlideOutAnimation() {
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        a.setDuration(200);
        return a;
    }

    private void hangUp() {
        DialHelper.getInstance().hangup();
    }

    /**
     * After a load, a tab chosen meanwhile wins; otherwise the activity may run an action it
     * postponed.
     */
    private void restoreTab() {
        if (pendingTab >= 0) selectCallTab(pendingTab);
        else ((DialtactsActivity) activity).dispatchPendingAction();
    }

    /**
     * Ten or more numbers are sent as one comma-joined batch with the country prefix removed and
     * the list redrawn on reply; fewer are looked up one by one, each ending in spamQueryDone.
     * White-listed and local numbers are skipped, and a new load stops both loops.
     */
    private void checkSpamCalls() {
        spamQueryCount = spamNumbers.size();
        if (spamQueryCount < 1) return;
        else if (spamQueryCount >= 10) {
            String group = null;
            for (int e = 0; e < spamNumbers.size() && !loading && e < spamNumbers.size(); ++e) {
                String number = spamNumbers.get(e);
                if (number == null || PhoneSpamLookup.isWhiteListed(number)) continue;

                number = PhoneNumberLocator.normalizeNumber(number, ' ');

                if (number == null || PhoneSpamLookup.isSuspiciousNumber(number)) continue;
                if (number.startsWith(PhoneNumberLocator.countryPrefix)) number = number.substring(PhoneNumberLocator.countryPrefix.length());
                else if (number.startsWith(PhoneNumberLocator.countryDialPrefix)) number = number.substring(PhoneNumberLocator.countryDialPrefix.length());
                group = group == null ? number : (group + "," + number);
            }
            if (group != null && group.length() > 1) PhoneSpamLookup.queryNumbers(group, new Callback() {
                @Override
                public void onMessage(String msg) {
                    callsAdapter.parseSpamResponse(msg);
                    uiHandler.sendEmptyMessage(MSG_LOAD_CALLS);
                }

                @Override
                public void onFailure(String error) {
                    spamQueryDone();
                }
            });
        }
        else for (int i = 0; i < spamNumbers.size() && !loading && i < spamNumbers.size(); ++i) {
            String number = spamNumbers.get(i);
            if (number == null || PhoneSpamLookup.isWhiteListed(number)) {
                spamQueryDone();
                continue;
            }

            String name = PhoneNumberLocator.normalizeNumber(number, ' ');
            if (name == null || PhoneSpamLookup.isSuspiciousNumber(name)) {
                spamQueryDone();
                continue;
            }
            if (name.startsWith(PhoneNumberLocator.countryPrefix)) name = name.substring(PhoneNumberLocator.countryPrefix.length());
            else if (name.startsWith(PhoneNumberLocator.countryDialPrefix)) name = name.substring(PhoneNumberLocator.countryDialPrefix.length());
            final String n = name;
            PhoneSpamLookup.lookupSpamInfo(appContext, number, -1, 3, new Callback() {
                @Override
                public void onMessage(String msg) {
                    callsAdapter.updateCallInfo(n, msg);
                    spamQueryDone();
                }

                @Override
                public void onFailure(String error) {
                    spamQueryDone();
                }
            });
        }
        spamNumbers.clear();
    }

    private void clearLabelInfo() {
        subLabelView.setText("");
        subLabelView.setTextColor(getResources().getColor(R.color.colorHintDivider));
    }

    /**
     * Label text is "owner, spam info", either part alone, or empty. Categories
     * '1','2','3','9','B' show red and '4','5','7' the accent color; others follow the dial
     * background.
     */
    private void showLabelInfo() {
        if (ownerName != null) {
            if (spamInfo == null || spamInfo.length() < 1) subLabelView.setText(ownerName);
            else subLabelView.setText(ownerName + ", " + spamInfo);
        }
        else subLabelView.setText(spamInfo == null ? "" : spamInfo);
        int color = "1239B".indexOf(spamMark) >= 0 ? R.color.colorPrimaryRed
                : "457".indexOf(spamMark) >= 0 ? R.color.colorAccent
                : SetupOptions.dialBackground == 1 ? R.color.colorCallBg : R.color.colorPrimary;
        subLabelView.setTextColor(getResources().getColor(color));
    }

    /**
     * Once every pending lookup has reported, success or failure, the list is redrawn a single
     * time.
     */
    private void spamQueryDone() {
        if (--spamQueryCount <= 0) {
            uiHandler.sendEmptyMessage(MSG_LOAD_CALLS);
        }
    }

    private void updateMissedVoicemail(int missed, int voicemail) {
        if (missed >= 0) {
            missedCallsIcon.setVisibility(missed > 0 ? View.VISIBLE : View.GONE);
        }
        if (voicemail >= 0) {
            voiceMailIcon.setVisibility(voicemail > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the number as a "{DIAL>...}" key, then rebuilds the board.
     */
    private void putDssKey(int slot, String number) {
        DssKeys.setKey(appContext, slot, "{DIAL>" + number + "}");
        onDialtactsResume("put");
    }

    /**
     * Plays only when focused, idle, not silenced, with the pad open and nothing typed; in every
     * other case the tone is stopped.
     */
    private void updateDialtone(int event, boolean slient) {
        if (hasFocus && callStatus == 0 && !slient && padVisible && numberLabelView.getText().length() < 1) playDialtone();
        else stopDialtone();
    }

    private void onLineRefresh(String line, String status) {
        refreshCallButtons();
    }

    /**
     * The first non-empty number in dial mode triggers a full reload, and MSG_LOAD_CALLS_DONE then
     * shows pendingKeyin; once loadedTab is -1 later keys only filter in place. Example: typing
     * '5' reloads, then '55' filters the loaded rows.
     */
    private void setKeyinAndDial(String keyin, boolean returnKey) {
        pendingKeyin = keyin;
        if (keyin != null && keyin.length() > 0 && !returnKey && !inCallsMode && loadedTab != -1) {
            syncLoadCalls("keyin");
        } else {
            showDialedNumber(keyin, returnKey, false);
        }
    }

    /**
     * SIMs show their operator name, PSTN a fixed label, other lines the SIP account label; null
     * gives "".
     */
    private String getLineLabel(Context context, String line) {
        return "sim1".equalsIgnoreCase(line) ? SimHelper.sim1OperatorName
                : "sim2".equalsIgnoreCase(line) ? SimHelper.sim2OperatorName
                : "pstn".equalsIgnoreCase(line) ? getResources().getString(R.string.str_tele)
                : line != null ? SipAccount.findLabel(context, line) : "";
    }

    /**
     * Central dialing path. Example of the extension rule: with inner prefix "9" and inner length
     * 4, "98001" becomes "8001". Numbers over 60 characters, busy state and "AT" commands are
     * handled before any call starts.
     */
    private void dialNumber(int subId, String number) {
        if (PstnConfig.isExtEnabled() && PstnConfig.getActiveExtNo() != null) {
            String inner = PstnConfig.getInnerPrefix();
            if (inner != null && inner.length() + PstnConfig.getInnerLength() == number.length() && number.startsWith(inner)) {
                number = number.substring(inner.length());
            }
        }

        LogUtil.logDebug(TAG, "Dialing [" + number + "] by SubId=" + subId + " ...");

        if (number != null && number.length() >= 1) {
            if (number.length() > 60) {
                showDialog(R.string.str_err_number_too_long);
                return;
            }
            if (number.startsWith("AT")) {
                if (TeleConfig.isTeleAvailable()) DialHelper.getInstance().dialOnLine(number, 90);
                return;
            }
            if (!vtsMode && isBusy()) {
                LogUtil.logError(TAG, "BUSYING! status=" + callStatus);
                showDialog(R.string.str_err_busying);
                return;
            }
            if (vtsMode) {
                LogUtil.logDebug(TAG, "Pstn VTS mode: dialing " + number + " ... subId=" + subId);
                // Text typed on the pad is sent as is; a number from elsewhere is converted to
                // dial form first.
                String vtnd = (lastKeyin != null && lastKeyin.length() > 0) ? number : PstnHelper.toDialNumber(appContext, number);
                if (vtnd.length() > 0) {
                    if (vtsBuffer == null) vtsBuffer = vtnd;
                    else vtsBuffer = vtsBuffer + vtnd;
                    updateVtsButton();
                    DialHelper.getInstance().dialOnLine("VTS" + vtnd, 90);
                }
                DialHelper.getInstance().setDialDone(true);
                Intent intent = new Intent("bratanex.dialer.ACTION");
                intent.putExtra("act", "dialdone");
                intent.putExtra("number", vtnd);
                SysUtil.sendDialerBroadcast(appContext, intent);
                LogUtil.logDebug(TAG, "VTS: dialdone: number=" + vtnd + "/" + number);
                return;
            }

            // No subId, or a SIM subId without a SIM, falls back to the first SIM line, then the
            // first sipLines entry.
            if (subId < 0 || subId < 90 && SimHelper.sim1SerialNumber == null) {
                if (DialHelper.simLines.size() > 0) {
                    subId = DialHelper.lineIdOf(DialHelper.simLines.get(0));
                } else if (DialHelper.sipLines.size() > 0) {
                    subId = DialHelper.lineIdOf(DialHelper.sipLines.get(0));
                }
            }

            // Line calls go through DialHelper and disable hang-up until the service confirms; SIM
            // calls use the platform call screen, with the slot extras only when a second SIM
            // exists.
            if (subId >= 90) {
                setAthEnabled(false);
                DialHelper.getInstance().dialOnLine(number, subId);
            }
            else {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                if (subId >= 0 && SimHelper.sim2SerialNumber != null) SimHelper.putSimExtras(intent, subId);

                intent.setComponent(getCallComponent(Intent.ACTION_CALL));
                activity.startActivity(intent);
            }
        }
        else {
            // Dialing an empty number on PSTN (subId negative or 90) opens a VTS session on the
            // line, unless PSTN is unused or one is already open.
            if (vtsMode || PstnConfig.isNotUsePstn() || subId >= 0 && subId != 90) return;
            setVtsMode(true);
            setAthEnabled(false);
            DialHelper.getInstance().dialOnLine(number, subId);
        }
        // After a dial the number is cleared silently so no dial tone follows.
        pendingKeyin = null;
        showDialedNumber((String) null, true, true);
    }

    /**
     * Updates DSS keys bound to a line: "{LINE>SIP1}" keys get line icons and the label,
     * "{DIAL>...@SIP1}" keys go bright or gray. Example: line "sip1" becomes "SIP1" and matches
     * both forms. Does nothing while the board is off.
     */
    private void updateLineStatus(String line, String status) {
        if (!dssEnabled || callButtons == null || line == null) return;

        String upLine = line.toUpperCase();
        boolean online = "ONLINE".equals(status);
        for (View view : callButtons) {
            Object tag = view.findViewById(R.id.rlDssItem).getTag();
            if (tag == null) continue;

            String key = (String) tag;
            String caption = null;
            int color = activeColor;
            int icon;
            if (key.equalsIgnoreCase("{LINE>" + upLine + "}")) {
                if (upLine.equalsIgnoreCase(activeLine) && padVisible) {
                    if (online) {
                        icon = R.drawable.ic_call_gr;
                        color = activeColor;
                    } else {
                        icon = R.drawable.ic_call;
                        color = grayColor;
                    }
                }
                else if (!online) {
                    icon = R.drawable.ic_line_gr;
                    color = grayColor;
                }
                else {
                    icon = R.drawable.ic_line_ol;
                }
                caption = getLineLabel(appContext, upLine);
            }
            else if (key.startsWith("{DIAL>") && key.contains("@" + upLine)) {
                if (online) {
                    icon = R.drawable.ic_dial_dss_br;
                } else {
                    color = grayColor;
                    icon = R.drawable.ic_dial_dss_gr;
                }
            }
            else {
                icon = -1;
            }
            if (icon >= 0) {
                ((ImageView) view.findViewById(R.id.ivIco)).setImageResource(icon);
                TextView numberView = (TextView) view.findViewById(R.id.tvNumbr);
                numberView.setTextColor(color);
                if (caption != null) numberView.setText(caption);
            }
        }
        if (!inCallsMode) fillLineItem(activeLineView, activeLine == null ? "" : activeLine.toUpperCase(), true);
    }

    /**
     * While a load runs the tab is only remembered (which also stops the load early). A reload
     * happens when the tab changes or the loaded data belongs to another tab.
     */
    private void selectCallTab(int tab) {
        if (loading) {
            pendingTab = tab;
            return;
        }
        pendingTab = -1;
        boolean reload = selectedTab != tab || loadedTab != selectedTab;
        if (selectedTab != tab) {
            selectedTab = tab;
            callAllTab.setTextColor(getResources().getColor(selectedTab == TAB_ALL_CALLS ? R.color.colorTextIcons : R.color.colorSecondaryText));
            callMissedTab.setTextColor(getResources().getColor(selectedTab == TAB_MISSED_CALLS ? R.color.colorTextIcons : R.color.colorSecondaryText));
            callInTab.setTextColor(getResources().getColor(selectedTab == TAB_IN_CALLS ? R.color.colorTextIcons : R.color.colorSecondaryText));
            callOutTab.setTextColor(getResources().getColor(selectedTab == TAB_OUT_CALLS ? R.color.colorTextIcons : R.color.colorSecondaryText));
            callBlockedTab.setTextColor(getResources().getColor(selectedTab == TAB_BLOCKED_CALLS ? R.color.colorTextIcons : R.color.colorSecondaryText));
        }
        // the loading thread reads selectedTab, so it starts once the new tab is set
        if (reload) syncLoadCalls("calls");
    }

    /**
     * 90 is "pstn", 91 and up are "sip1" onward (92 gives "sip2"), the two SIM subIds give "sim1"
     * and "sim2", anything else null.
     */
    private String subIdToLine(int subId) {
        return subId == 90 ? "pstn"
                : subId >= 91 ? "sip" + (subId - 90)
                : subId == SimHelper.sim1SubId ? "sim1" : subId == SimHelper.sim2SubId ? "sim2" : null;
    }

    /**
     * Redraws the call button only on a real change.
     */
    private void setAthEnabled(boolean enable) {
        if (enable != athEnabled) {
            athEnabled = enable;
            updateCallButton("athEn");
        }
    }

    /**
     * Applies theme and board on/off from settings to the pad; nothing happens when both already
     * match.
     */
    private void refreshDssBoard(int filter) {
        if (dssBoardTheme != SetupOptions.dialBackground || dssEnabled != SetupOptions.hotelBoard) {
            dssEnabled = SetupOptions.hotelBoard;
            dssBoardTheme = SetupOptions.dialBackground;
            dialpadView.setTheme(SetupOptions.dialBackground, true);
        }
    }

    private void setVtsMode(boolean enable) {
        vtsMode = enable;
        updateVtsButton();
    }

    /**
     * In VTS mode with digits typed, the typed part is removed from the row's number before
     * dialing. Example: typed "80" (normalized length 2) and row "8012345" give "12345", possibly
     * with a leading "0" for a trunk call.
     */
    private void callFromList(int position) {
        String number = callsAdapter.getNumberAt(position);
        if (number == null || number.length() < 1 || number.charAt(0) == '-') return;

        int subId = callsAdapter.getTypeAt(position);
        LogUtil.logDebug(TAG, "CallNumber: arg1=" + position + ", " + number + ", subId=" + subId + ", callBtnMode=" + callBtnMode);
        if (vtsMode && lastKeyin != null && lastKeyin.length() > 0) {
            int pl = PstnHelper.normalizeNumber(lastKeyin, vtsMode).length();
            if (pl > 0) number = pl < number.length() ? number.substring(pl) : "";
            if (AreaCodes.needsTrunkPrefix(appContext, number, PstnConfig.getAreaCode())) number = "0" + number;
        }
        if (!handleSipTransfer(number) && !handleSipConference(number)) {
            dialNumber(subId, number);
        }
    }

    /**
     * Height comes from the configured pad height; at 420 dpi it is scaled by 480/420 and with the
     * DSS board cut to 88%. Example: 300 px becomes 342, then 300.
     */
    private void resizePad(boolean showShort) {
        ViewGroup.LayoutParams params = dialpadView.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(DialpadView.keyHeightResIds[SetupOptions.dialPadHeight]);
        if (screenDensity == 420) params.height = params.height * 480 / 420;
        if (showShort) params.height = params.height * 88 / 100;
        dialpadView.setLayoutParams(params);
        dialpadView.setPadSize(SetupOptions.dialPadHeight);
        onDialtactsResume("padhgt");
    }

    private void onListItemClick(int position) {
        final String number = callsAdapter.getNumberAt(position);
        if (number == null || number.length() < 1 || number.charAt(0) == '-') return;

        int subId;
        if (callBtnMode != 2 && (callBtnMode != 3 || SimHelper.sim2SerialNumber != null)) {
            subId = callsAdapter.getTypeAt(position);
        } else {
            subId = 90;
        }
        if (!SetupOptions.antiMistakeDial) {
            dialNumber(subId, number);
            return;
        }
        String name = callsAdapter.getNameAt(position);
        if (name == null) name = number;

        String content = appContext.getResources().getString(R.string.str_verify_callout).replace("#1", name);
        final int pSubId = subId;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(content);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialNumber(pSubId, number);
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * A "tel:" URI is decoded into the pad, so "tel:123%23" gives "123#"; without one the pad is
     * only opened, and only when there is no local telephony.
     */
    private void handleDialUri(String uri) {
        if (uri != null && uri.startsWith("tel:")) {
            String number = Uri.decode(uri.substring(4));
            dialpadView.setKeyin(number);
            showDialedNumber(number, false, false);
            drawerLayout.closeDrawer(Gravity.LEFT);
            showPad(2, true);
        } else if (!TeleConfig.isTeleAvailable()) {
            showPad(2, true);
        }
    }

    /**
     * Opens the conversation screen for a row after the admin password check, with request code
     * 105. An idle VTS session with no digits sent is hung up first.
     */
    private void onCallHistoryClick(final int position) {
        stopDialtone();
        if (vtsBuffer == null && vtsMode && callStatus == 5) {
            LogUtil.logError(TAG, "onCallHistory: hangup. vtsMode=true...");
            DialHelper.getInstance().hangup();
        }
        if (activity == null || callsAdapter == null) {
            LogUtil.logError(TAG, "onCallHistory: Adapter is null!");
            return;
        }
        if (callsAdapter.getNumberAt(position) == null) {
            LogUtil.logError(TAG, "onCallHistory: number is null!");
            return;
        }
        ((DialtactsActivity) activity).getAdminHelper().checkPassword(activity, new ResultCallback() {
            @Override
            public void onResult(String value) {
                selectedIndex = position;
                String name = callsAdapter.getNameAt(position);
                selectedNumberKey = callsAdapter.getNumberAt(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putString("number", selectedNumberKey);
                bundle.putInt("subId", callsAdapter.getTypeAt(position));
                bundle.putInt("iconBg", callsAdapter.getAvatarColor(position));
                intent.setClass(activity, ConversationActivity.class);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 105);
            }

            @Override
            public void onError(String nouse) {
            }
        });
    }

    /**
     * False when the hook sender is one of the listed VoIP screens, so lifting the handset does
     * not also start dialing here.
     */
    private boolean checkNotInVoipUI(String componentName) {
        if (voipActivities == null) voipActivities = appContext.getResources().getStringArray(R.array.array_voip_activities);

        if (componentName != null) for (String name : voipActivities) {
            if (name.equals(componentName)) {
                LogUtil.logDebug(TAG, "checkNotInVoipUI: " + componentName + ", hasFocus=" + hasFocus);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true whenever a popup existed, so callers treat that tap as used even if it was not
     * showing.
     */
    private boolean dismissPopup(int level) {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) popupWindow.dismiss();
            popupWindow = null;
            return true;
        }
        return false;
    }

    /**
     * Consumes the pending flag even when nothing is sent, so callers do not dial instead.
     * Example: sipActiveKey "SIP1:abc" and number "802" open InCallWindow with "SIP1:802"; the
     * colon must come after at least "SIPn".
     */
    private boolean handleSipTransfer(String number) {
        if (sipTransferPending) {
            sipTransferPending = false;
            if (sipActiveKey == null) {
                LogUtil.logError(TAG, "sipActiveKey is null!!! ");
            }
            else if (number != null && number.length() >= 1) {
                int i = sipActiveKey.indexOf(':');
                if (i > 3 && sipActiveKey.startsWith("SIP")) {
                    String to = sipActiveKey.substring(0, i + 1) + number;
                    try {
                        Intent intent = new Intent();
                        intent.setClass(appContext.getApplicationContext(), InCallWindow.class);
                        intent.putExtra("transferTo", to);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.logException(TAG, e);
                    }
                }
                sipActiveKey = null;
            }
            return true;
        }
        return false;
    }

    /**
     * One toast is reused, shown at a quarter of the screen height from the top: 1920 px gives
     * 480.
     */
    private void showToast(int resId) {
        if (toast == null)
            toast = Toast.makeText(activity, resId, Toast.LENGTH_LONG);
        else
            toast.setText(resId);
        toast.setGravity(Gravity.TOP, 0, screenHeight >> 2);
        toast.show();
    }

    /**
     * Same as handleSipTransfer, but passes the target as a conference number.
     */
    private boolean handleSipConference(String number) {
        if (sipConfPending) {
            sipConfPending = false;
            if (number != null && number.length() >= 1) {
                int i = sipActiveKey.indexOf(':');
                if (i > 3 && sipActiveKey.startsWith("SIP")) {
                    String to = sipActiveKey.substring(0, i + 1) + number;
                    try {
                        Intent intent = new Intent();
                        intent.setClass(appContext.getApplicationContext(), InCallWindow.class);
                        intent.putExtra("ConfNumber", to);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.logException(TAG, e);
                    }
                }
                sipActiveKey = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Refreshes PSTN and SIP1..deviceType line status and the call status. On a change, idle
     * resets hang-up, the call UI and buttons; a call stops the tone and redraws the button. A VTS
     * session ends once hang-up is allowed and status is 0 or 3.
     */
    private int checkStatus(String reason) {
        if (statusMap == null) statusMap = new LinkedHashMap<>();
        if (PstnConfig.isIr2Device() && !PstnConfig.isNotUsePstn()) statusMap.put("PSTN", DialHelper.getInstance().queryStatus("PSTN"));
        for (int n = 1; n <= DeviceProfile.deviceType; ++n) {
            String line = "SIP" + n;
            statusMap.put(line, DialHelper.getInstance().queryStatus(line));
        }
        int oldStatus = callStatus;
        callStatus = DialHelper.getInstance().refreshCallStatus();
        if (oldStatus != callStatus) {
            LogUtil.logDebug(TAG, "checkSts: " + oldStatus + " >> " + describeStatus());
            forceStatusSync = true;
            if (callStatus == 0) {
                athEnabled = true;
                InCallWindow.resetCallUI();
                refreshCallButtons();
            }
            else {
                stopDialtone();
                updateCallButton("checkSts");
            }
        }
        if (vtsMode && athEnabled && (callStatus == 0 || callStatus == 3)) {
            LogUtil.logWarn(TAG, "checkStatus: " + describeStatus());
            setVtsMode(false);
        }

        return callStatus;
    }

    private void showDialog(int resid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(resid);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog = builder.show();
    }

    /**
     * State 2 during a call, 1 with PSTN online, 0 otherwise. The button changed is the second
     * one, or the first when the SIM line list holds "pstn". In a call it becomes a decline button
     * (gray while hang-up is disabled) and the other button is hidden.
     */
    private void updateCallButton(String tag) {
        if (rootView == null) return;
        int state;
        if (callStatus > 0) {
            state = 2;
        }
        else if (pstnOnline) {
            state = 1;
        }
        else state = 0;

        ImageView btnIcon = call2Icon;
        View btnView = rootView.findViewById(R.id.rlCall1);
        if (DialHelper.simLines != null && DialHelper.simLines.contains("pstn")) {
            btnIcon = call1Icon;
            btnView = rootView.findViewById(R.id.rlCall2);
        }
        if (state == 0 || state == 1) {
            btnIcon.setImageResource(R.drawable.ic_call);
            call1Icon.setBackgroundResource(R.drawable.call_hi);
            call2Icon.setBackgroundResource(R.drawable.call_hi);
        }
        else if (state == 2) {
            if (sipTransferPending || sipConfPending) {
                LogUtil.logWarn(TAG, "setCallBtnStatus: BUSYING.. sipTransfer=" + sipTransferPending + "/" + sipConfPending);
            }

            if (!sipTransferPending && !sipConfPending) {
                btnIcon.setImageResource(R.drawable.ic_decline);
                btnIcon.setBackgroundResource(athEnabled ? R.drawable.call_no : R.drawable.call_gr);

                if (vtsMode) updateVtsButton();
            } else {
                btnIcon.setImageResource(R.drawable.ic_call);
                btnIcon.setBackgroundResource(R.drawable.call_hi);
                sub2IdView.setVisibility(View.GONE);
            }
            sub1IdView.setVisibility(View.GONE);
            sub2IdView.setVisibility(View.GONE);
            btnView.setVisibility(View.GONE);
            LinearLayout llCalls = (LinearLayout) rootView.findViewById(R.id.llCalls);
            ViewGroup.LayoutParams lParams = llCalls.getLayoutParams();
            lParams.width = appContext.getResources().getDimensionPixelSize(R.dimen.call_button_width);
            llCalls.setLayoutParams(lParams);
        }
    }

    /**
     * The first label names the first SIM line; the second names the active line, falling back to
     * the first sipLines entry.
     */
    private void updateLineLabels(String keyi) {
        String caption = DialHelper.simLines != null && DialHelper.simLines.size() > 0 ? getLineLabel(appContext, DialHelper.simLines.get(0)) : "";
        sub1IdView.setText(caption);
        caption = activeLine != null ? getLineLabel(appContext, activeLine)
                : DialHelper.sipLines != null && DialHelper.sipLines.size() > 0 ? getLineLabel(appContext, DialHelper.sipLines.get(0)) : "";
        sub2IdView.setText(caption);
    }

    /**
     * Handset already off-hook with the pad open, idle and in mobile mode: a synthesized ":01"
     * lets onHookCtrl run the phone-up path.
     */
    private void autoDialIfHooked(String what) {
        if (hookState == 1 && padVisible && callStatus == 0 && SetupOptions.mobileMode) {
            autoDial = true;
            onHookCtrl(what, ":01");
        }
    }

    /**
     * ';' is stored as '_' in keys; duplicates are skipped and only a slot above zero is used.
     */
    private void addToDssBoard(String what) {
        String key = what.replace(';', '_');
        if (DssKeys.isKeyAssigned(key)) return;
        int slot = DssKeys.findFreeSlot();
        LogUtil.logInfo(TAG, "addtoDssBoard: to=" + slot + ", " + key);
        if (slot > 0) putDssKey(slot, key);
    }

    /**
     * Deletion needs the admin password, then runs in ProcessDialog with act "delcalls".
     */
    private void deleteCalls(final String number) {
        AdminPasswordManager mng = ((DialtactsActivity) activity).adminHelper;
        if (mng != null) {
            mng.checkPassword(activity, new ResultCallback() {
                @Override
                public void onResult(String nouse) {
                    Intent intent = new Intent();
                    intent.setClass(appContext, ProcessDialog.class);
                    intent.putExtra("act", "delcalls");
                    intent.putExtra("number", number);
                    startActivity(intent);
                }

                @Override
                public void onError(String nouse) {
                }
            });
        }
    }

    /**
     * Resolves the first activity that handles a call intent so dialNumber can target it
     * explicitly.
     */
    private ComponentName getCallComponent(String act) {
        Intent intent = new Intent(act, Uri.parse("tel:10086"));
        List<ResolveInfo> activities = appContext.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return new ComponentName(activities.get(0).activityInfo.packageName, activities.get(0).activityInfo.name);
    }

    /**
     * Adds the SIM suffix unless the name already starts with it.
     */
    private String simLabel(String name) {
        return !name.startsWith(simSuffix) ? (name + simSuffix) : name;
    }

    private void sendVtsKey(String key) {
        if (!vtsMode) {
            LogUtil.logInfo(TAG, "dialSendKey: key=" + key + ", not vtsMode!");
            return;
        }
        if (vtsBuffer == null) vtsBuffer = key;
        else vtsBuffer = vtsBuffer + key;
        updateVtsButton();
        DialHelper.getInstance().dialOnLine("VTS" + key, 90);
    }

    private void showToastText(String text) {
        if (toast == null)
            toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
        else
            toast.setText(text);
        toast.setGravity(Gravity.TOP, 0, screenHeight >> 2);
        toast.show();
    }

    /**
     * Stops tone and DTMF player, unregisters the receiver once (the flag prevents a second call)
     * and the observer, and hangs up an idle VTS session before marking the fragment gone.
     */
    public void releaseResources() {
        stopDialtone();
        if (dtmfPlayer != null) dtmfPlayer.release();

        if (activity != null) {
            try {
                if (callReceiver != null && receiverRegistered) {
                    receiverRegistered = false;
                    activity.unregisterReceiver(callReceiver);
                }
                if (contentObserver != null) activity.getContentResolver().unregisterContentObserver(contentObserver);
            }
            catch (NullPointerException npe) {
                LogUtil.logException(TAG, npe);
            }
        }
        if (vtsBuffer == null && vtsMode && callStatus == 5) {
            LogUtil.logDebug(TAG, "Hangup, onDestroyNotify. vtsMode=" + vtsMode + ", status=" + callStatus);
            hangUp();
        }
        fragmentAlive = false;
        DialHelper.getInstance().stopDialing();
    }

    /**
     * From the call list it switches back to dial mode on the default line; otherwise it toggles
     * the pad. The list reloads whenever the pad ends up open.
     */
    public void onPageResume() {
        if (inCallsMode) {
            setInCallsMode(false);
            setActiveLine(getDefaultLine());
        } else {
            if (activeLine == null) setActiveLine(getDefaultLine());
            showPad(5, !padVisible);
        }
        if (padVisible) syncLoadCalls("dialer");
    }

    /**
     * needInit is taken before the page switch. When unread calls were marked read, one call log
     * notification is skipped so that change does not reload the list.
     */
    public void onTabLoaded() {
        boolean needInit = !inCallsMode;
        ((DialtactsActivity) activity).switchToPage(0);
        if (needInit) deleteSkips = clearUnreadCalls() <= 0 ? 0 : 1;
    }

    public void onTabMissed() {
        ((DialtactsActivity) activity).switchToPage(1);
    }

    public void onTabIn() {
        ((DialtactsActivity) activity).switchToPage(2);
    }

    int getZero() {
        return 0;
    }

    public boolean isPstnOnline() {
        return pstnOnline;
    }

    public void showPadIfHidden() {
        if (!padVisible) showPad(8, true);
    }

    public boolean isInCallsMode() {
        return inCallsMode;
    }

    /**
     * Also stops the dial tone as a side effect.
     */
    public boolean isBusy() {
        stopDialtone();
        return callStatus > 0;
    }

    public boolean isPadVisible() {
        return padVisible;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentCreatedTime = System.currentTimeMillis();
        rootView = inflater.inflate(R.layout.fragment_dialer, container, false);
        System.currentTimeMillis();
        return rootView;
    }

    /**
     * Request 11 comes from "add to contact": the picked contact opens for editing with the number
     * as an extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            Uri u = data.getData();
            if (u != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_EDIT);
                intent.setData(u);
                intent.putExtra("phone", selectedNumber);
                startActivity(intent);
            }
        }
    }

    /**
     * The key code at index n is paired with the character at index n of the string, so 7 gives
     * '0' and 45 gives 'Q'; letters then go through the pad-mode mapping in onKeyInput.
     */
    public void onKeyEvent(int keyCode, KeyEvent event) {
        int[] keys = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 45, 51, 33, 46, 48, 53, 49, 37, 43, 44, 29, 47, 32, 34, 35, 36,
                38, 39, 40, 54, 52, 31, 50, 30, 42, 41};

        // Keys with Alt or Shift held are ignored.
        if ((event.getMetaState() & KeyEvent.META_ALT_ON) > 0 || (event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0) return;

        if (keyCode == KeyEvent.KEYCODE_SYM) {
            togglePadMode();
        }
        else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Holding delete for more than ten repeats clears the whole number.
            if (event.getRepeatCount() > 10) onKeyInput('\f');
            else onKeyInput('\b');
        }
        else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            // Space dials with the button for the current mode, and Enter does the same.
            if (callBtnMode == 2) onCall2Click();
            else onCall1Click();
        }
        else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (callBtnMode == 1) onCall1Click();
            else onCall2Click();
        }
        else for (int n = 0; n < keys.length; ++n) {
            if (keyCode == keys[n]) onKeyInput("0123456789QWERTYUIOPASDFGHJKLZXCVBNM".charAt(n));
        }
    }

    /**
     * Shows or hides the pad with a slide animation. When the pad is already open the number row
     * first follows lastKeyin; when the state does not change only the line item is redrawn. The
     * lock mode set here is refined again by updateDrawerLock at the end.
     */
    public void showPad(int source, boolean show) {
        if (rlKeyi == null) {
            LogUtil.logError(TAG, "showDialpad: rlKeyi is null !!");
            return;
        }

        if (padVisible) {
            if (lastKeyin != null && lastKeyin.length() != 0) {
                rlKeyi.setVisibility(View.VISIBLE);
            } else {
                rlKeyi.setVisibility(View.GONE);
                subLabelView.setText("");
            }
        }

        activeLineView.setBackgroundResource(show ? R.color.colorDialerCall : 0);
        updateDialtone(0, false);

        if (show == padVisible) {
            if (!inCallsMode) fillLineItem(activeLineView, activeLine == null ? "" : activeLine.toUpperCase(), true);
            return;
        }
        padVisible = show;
        drawerLayout.setDrawerLockMode(show ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        if (activity != null) {
            ((DialtactsActivity) activity).updateDialIcon(inCallsMode ? 0 : -1);
        }

        if (!inCallsMode) fillLineItem(activeLineView, activeLine == null ? "" : activeLine.toUpperCase(), true);

        if (padVisible) {
            bottomBarView.setVisibility(View.VISIBLE);
            bottomBarView.startAnimation(createSlideInAnimation());
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        else {
            bottomBarView.setVisibility(View.INVISIBLE);
            bottomBarView.startAnimation(createSlideOutAnimation());
        }
        updateDialtone(3, false);
        updateDrawerLock();
    }

    /**
     * Keeps the attached activity so MSG_LOAD_CALLS can still finish it if activity is cleared.
     */
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        attachedActivity = act;
        if (activity == null && act != null) activity = attachedActivity;
    }

    /**
     * Before activity is known, the passed one is adopted only if no calls were loaded yet. Losing
     * focus stops the tone and hangs up an idle VTS session when hidden or on the call list. On
     * focus, a pending transfer, an auto-dial and a list refresh are tried in that order.
     */
    public void onPageFocused(Activity act, boolean focused, boolean visible) {
        if (activity == null) {
            if (callsLoaded) LogUtil.logError(TAG, "onPageFocused: Activity is null!");
            else {
                activity = act;
                appContext = activity.getApplicationContext();
            }
            return;
        }
        pageVisible = visible;
        hasFocus = focused;

        if (!focused || !visible) {
            stopDialtone();
            if ((!visible || inCallsMode) && vtsBuffer == null && (vtsMode || callStatus == 5)) {
                LogUtil.logDebug(TAG, "Hangup, onPageFocused. vtsMode=" + vtsMode + ", status=" + callStatus);
                hangUp();
            }
        }
        else if (sipTransferPending || sipConfPending) {
            updateCallButton("sipTransfer");
        }
        else if (autoDial) {
            onHookCtrl("auto", ":01");
        }
        else if (!onCallIdle) {
            if (numberLabelView != null && numberLabelView.getText().length() < 1) autoDialIfHooked("focus");
            if (inCallsMode && loadedTab != selectedTab) {
                lastKeyin = null;
                syncLoadCalls("focus");
            }
            clearUnreadCalls();
        }
    }

    /**
     * Two passes: the dialer cache gives locations, update times and spam records; then the system
     * call log, filtered by tab, fills the adapter with names, spam info and labels. Synchronized
     * so two loads never fill the adapter together. Both loops stop when loadFilter or pendingTab
     * asks.
     */
    public synchronized void loadCallsData(String reason, String keyi, boolean inThread) {
        LogUtil.logDebug(TAG, reason + ".loadCallsData.. inThread=" + inThread);
        dirtyCount = 0;
        long tm = System.currentTimeMillis();
        List<String> noNames = new ArrayList<>();
        HashMap<String, String> spamRecords = new HashMap<>();
        HashMap<String, String> locations = new HashMap<>();
        HashMap<String, Long> updateTimes = new HashMap<>();
        if (spamNumbers == null) spamNumbers = new ArrayList<>();
        else spamNumbers.clear();

        // Dial mode with nothing typed has no list to show: loadedTab becomes -2 and loading ends
        // here.
        if (!(keyi != null && keyi.length() >= 1 || inCallsMode)) {
            loadedTab = -2;
            loading = false;
            return;
        }

        boolean interrupted = false;
        DialerDatabase db = new DialerDatabase(appContext);
        db.open();
        Cursor cursor = db.queryCache(-1);
        while (cursor.moveToNext()) {
            if (loadFilter >= -1 || pendingTab >= 0) {
                interrupted = true;
                break;
            }
            String value = cursor.getString(4);
            if (value == null) continue;

            // Cache type 1 holds locations by number; type 3 holds update times, where the part
            // before '/' of a value of 13 or more characters is parsed as a long.
            int type = cursor.getInt(3);
            String number = cursor.getString(1);
            if (type == 1) {
                locations.put(cursor.getString(1), cursor.getString(4));
                continue;
            }
            if (type == 3) {
                if (value.length() >= 13) {
                    int k = value.indexOf('/');
                    String time = k > 0 ? value.substring(0, k) : value;
                    updateTimes.put(cursor.getString(1), Long.parseLong(time));
                }
                continue;
            }
            if (value.length() > 10 && value.startsWith("[SPAMCALL:")) {
                // Type 4 records: stale ones are queued for a fresh lookup, the first is kept, and
                // a later one only fills a missing name. Example: stored "[SPAMCALL:1/2]//null"
                // and new "[SPAMCALL:1/2]//Shop" give "[SPAMCALL:1/2]//Shop". Other types besides
                // 5, 9 and 2 are skipped.
                if (type != 5 && type != 9 && type != 2) {
                    if (type == 4) {
                        if (!PhoneSpamLookup.isSpamInfoFresh(value, System.currentTimeMillis() - cursor.getLong(2))) {
                            spamNumbers.add(number);
                        }
                        if (!spamRecords.containsKey(number)) {
                            spamRecords.put(number, value);
                            continue;
                        }
                        noNames.remove(number);
                        String record = spamRecords.get(number);
                        int k = record.lastIndexOf("//") + 2;
                        String name;
                        if (k > 2) {
                            name = record.substring(k);
                            record = record.substring(0, k);
                        } else {
                            name = null;
                        }
                        if (name != null && !"null".equals(name) && name.length() >= 1) continue;

                        int last = value.lastIndexOf("//");
                        if (last > 0) {
                            String newName = value.substring(last + 2);
                            if (!"null".equals(newName) && newName.length() > 1) {
                                spamRecords.put(number, record + newName);
                            }
                        }
                    }
                    continue;
                }
                // Records of types 5, 9 and 2 without a name are queued for lookup after the pass.
                if (value.indexOf("//null") > 0) noNames.add(number);
                spamRecords.put(number, value);
            }
        }
        cursor.close();
        db.close();
        if (!interrupted) {
            for (int n = 0; n < noNames.size(); n++) {
                spamNumbers.add(noNames.get(n));
            }
        }
        Cursor calls = null;
        try {
            StringBuffer where = new StringBuffer();
            // Example: the missed tab with a messageid column gives "type=3 AND messageid is
            // NULL"; dial mode loads everything and marks loadedTab -1.
            if (inCallsMode) {
                if (selectedTab > 0) {
                    where.append("type");
                    if (selectedTab == TAB_MISSED_CALLS) where.append("=3");
                    else if (selectedTab == TAB_IN_CALLS) where.append("=1");
                    else if (selectedTab == TAB_OUT_CALLS) where.append("=2");
                    else if (selectedTab == TAB_BLOCKED_CALLS) where.append(">3");
                }
                loadedTab = selectedTab;
            } else {
                loadedTab = -1;
            }
            if (SimHelper.hasMessageIdColumn) {
                if (where.length() > 0) where.append(" AND ");
                where.append("messageid is NULL");
            }
            if (loadFilter >= -1 || pendingTab >= 0) interrupted = true;

            // initIndex and clearIndex bracket the fill, including when the query is skipped.
            callsAdapter.initIndex();
            if (!interrupted) {
                // A LIMIT is added only for limits of 50 or more: 100 gives "date DESC LIMIT 100",
                // 30 gives no limit.
                calls = appContext.getContentResolver().query(SimHelper.callLogUri(), SimHelper.callLogColumns(), where.toString(), null,
                        "date DESC" + (SetupOptions.maxRecents >= 50 ? " LIMIT " + SetupOptions.maxRecents : ""));
            }
            if (calls != null) {
                int nameIndex = calls.getColumnIndex("name");
                int subIdIndex = SimHelper.subIdKey != null ? calls.getColumnIndex(SimHelper.subIdKey) : -1;
                while (calls.moveToNext()) {
                    if (loadFilter >= -1 || pendingTab >= 0) {
                        interrupted = true;
                        break;
                    }
                    int type = calls.getInt(0);
                    // Types 4 and 9 count as 5. With local telephony types above 6 are dropped;
                    // without it 6 also counts as 5 and anything above 5 is dropped.
                    if (type == 4 || type == 9) type = 5;
                    if (TeleConfig.isTeleAvailable()) {
                        if (type > 6) continue;
                    } else if (type == 6) {
                        type = 5;
                    } else if (type > 5) {
                        continue;
                    }
                    long date = calls.getLong(1);
                    calls.getInt(4);
                    String rawNumber = calls.getString(2);
                    String number = PstnHelper.stripExtPrefix(rawNumber);
                    String shortNumber = PhoneNumberLocator.stripDialPrefix(number, PhoneNumberLocator.countryPrefix);
                    if (number != null && number.length() >= 1) {
                        // Numbers starting with '-' appear only on the call list.
                        if (!inCallsMode && number.charAt(0) == '-') continue;

                        // A number already in the list becomes another call of that row on the
                        // call list, and is skipped in dial mode.
                        int existing = callsAdapter.indexOfKey(rawNumber);
                        if (existing >= 0) {
                            if (inCallsMode) {
                                int subId = subIdIndex > 0 ? calls.getInt(subIdIndex) : -1;
                                callsAdapter.addCall(existing, subId, type, rawNumber, date, calls.getInt(3));
                            }
                            continue;
                        }
                        int duration = calls.getInt(3);
                        int subId = -1;
                        if (subIdIndex > 0) subId = calls.getInt(subIdIndex);
                        String areaCode = subId == 90 ? PstnConfig.getAreaCode() : SimHelper.prefixForSlot(subId);

                        // Name sources in order: contacts, enterprise directory, enterprise member
                        // cache, white list; the call log name is used last.
                        String name = ContactCache.getContactName(number);
                        boolean notContact = name == null;
                        if (name == null) name = EntAdapter.findNameByNumber(number);
                        if (name == null) {
                            EntMember member = EntMemberCache.getByNumber(appContext, number);
                            if (member != null) name = member.name;
                        }
                        if (name == null) name = WhiteLists.lookupName(number);

                        // Numbers flagged by isSuspiciousNumber get the line's area code prepended
                        // before the spam record lookup.
                        boolean local = PhoneSpamLookup.isSuspiciousNumber(number);
                        String spam;
                        if (local) {
                            spam = areaCode != null ? spamRecords.get(PhoneNumberLocator.toNationalNumber(areaCode + number)) : null;
                        } else {
                            spam = spamRecords.get(PhoneNumberLocator.normalizeNumber(number, ' '));
                        }
                        // Unknown numbers without spam info are queued: local ones with area code,
                        // others when longer than 4 digits or longer than 2 and starting with '1'.
                        // Example: "12345" and "123" are queued, "234" is not.
                        if (notContact && spam == null && name == null && !spamNumbers.contains(shortNumber)) {
                            if (local) {
                                if (areaCode != null) {
                                    String full = areaCode + number;
                                    if (full.startsWith(PhoneNumberLocator.countryDialPrefix)) {
                                        full = "0" + full.substring(PhoneNumberLocator.countryDialPrefix.length());
                                    }
                                    spamNumbers.add(full);
                                }
                            } else if (shortNumber.length() > 4 || shortNumber.length() > 2 && shortNumber.charAt(0) == '1') {
                                spamNumbers.add(shortNumber);
                            }
                        }
                        if (spam != null && "[SPAMCALL:0/0]//null".equals(spam)) spam = null;
                        if (spam != null && spam.startsWith("[SPAMCALL:")) {
                            int k = spam.indexOf("//");
                            if (k > 10) {
                                String spamName = spam.substring(k + 2);
                                if (name == null && spamName.length() > 0 && !"null".equals(spamName)) {
                                    if (spamName.contains("\\u")) name = StringUtil.unescapeUnicode(spamName);
                                    else name = spamName;
                                }
                                spam = spam.substring(0, k);
                            }
                        }
                        String location = null;
                        // PSTN calls get the extension label: with extensions on, only
                        // white-listed numbers. Otherwise 2 to 6 characters qualify when starting
                        // 2 to 8; when starting '0' with fewer than 6 or a second digit 2 to 8; or
                        // when the length is not 3 or 5. Example: "801" and "1234" qualify, "123"
                        // does not.
                        if (subId == 90) {
                            if (PstnConfig.isExtEnabled() && PstnConfig.getActiveExtNo() != null) {
                                if (PhoneSpamLookup.isWhiteListed(number)) {
                                    if ("10,".equals(PstnConfig.getActiveExtNo())) location = PhoneNumberLocator.cnRailLabel;
                                    else location = extnLabel;
                                }
                            } else {
                                int length = number.length();
                                if (length >= 2 && length <= 6) {
                                    if (number.charAt(0) > '1' && number.charAt(0) <= '8') {
                                        location = extnLabel;
                                    } else if (number.charAt(0) == '0'
                                            && (length < 6 || number.charAt(1) > '1' && number.charAt(1) <= '8')) {
                                        location = extnLabel;
                                    } else if (length != 3 && length != 5) {
                                        location = extnLabel;
                                    }
                                }
                            }
                        }
                        if (location == null) {
                            if (local && areaCode != null) location = PhoneNumberLocator.getLocation(appContext, areaCode + number, locations);
                            else location = PhoneNumberLocator.getLocation(appContext, number, locations);
                        }
                        // Info reads "location duration", prefixed with the number when a name is
                        // shown, for example "801 Hall 1:05".
                        String info = location != null ? location + " " : "";
                        if (name == null && nameIndex > 0) name = calls.getString(nameIndex);
                        if (duration > 0) info = info + TimeUtils.formatDuration(duration);
                        if (name != null) info = PhoneNumberLocator.normalizeForDisplay(number) + " " + info;
                        callsAdapter.addIndexedCall(subId, type, name, rawNumber, date, duration, spam, info);
                        continue;
                    }
                    // A row without a number is logged with every column for diagnosis.
                    String columns = "";
                    for (int n = 0; n < calls.getColumnCount(); n++) {
                        columns = columns + n + ":" + calls.getColumnName(n) + "=" + calls.getString(n) + ", ";
                    }
                    LogUtil.logError(TAG, columns);
                }
                calls.close();
            }
            // The flag drops before spam lookups start, so a new load can begin and interrupt
            // them.
            callsAdapter.clearIndex();
            uiHandler.sendEmptyMessage(MSG_LOAD_CALLS);
            LogUtil.logDebug(TAG, reason + ".loadCallsData done. type=" + loadedTab + ", spams=" + spamNumbers.size() + ", time="
                    + (System.currentTimeMillis() - tm) + "ms.");
            loading = false;
            if (!interrupted) {
                // A call on a worker thread queries there; otherwise a new thread keeps network
                // lookups off the caller's thread.
                if (inThread) {
                    checkSpamCalls();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkSpamCalls();
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            LogUtil.logWarnThrowable(TAG, "loading=" + loading, e);
            if (calls != null) calls.close();
            loading = false;
        }
        // Sent even after an exception, so the UI thread always learns the load ended; arg1 59
        // marks it as coming from here.
        Message message = new Message();
        message.what = MSG_LOAD_CALLS_DONE;
        message.arg1 = 59;
        message.obj = pendingKeyin;
        uiHandler.sendMessage(message);
    }

    public void setLoadFilter(int filter) {
        loadFilter = filter;
    }

    public void onTimerTicks(Activity act) {
        if (activity == null) {
            if (callsLoaded) LogUtil.logWarn(TAG, "onTimerTicks: activity is null!");
        } else if (!inCallsMode && titleView != null) {
            titleView.setText(TimeUtils.getCurrentTimeText(activity.getApplicationContext(), true));
        }
    }

    /**
     * A null line hides the line item and the pad; any other line is stored lower-cased and opens
     * the pad.
     */
    public void setActiveLine(String line) {
        if (line == null) {
            activeLine = null;
            activeLineView.setVisibility(View.INVISIBLE);
            showPad(3, false);
            LogUtil.logError(TAG, "setActiveLine: " + activeLine);
            return;
        }
        activeLine = line.toLowerCase();
        updateLineLabels(null);
        showPad(4, true);
    }

    /**
     * Applies pendingNumber to the row opened last and redraws through MSG_LOAD_CALLS_DONE when
     * the adapter changed it.
     */
    void onSpamCleared(int result) {
        int index = selectedIndex;
        if (pendingNumber != null) {
            if (callsAdapter.updateCallInfo(selectedNumberKey, pendingNumber)) {
                uiHandler.sendEmptyMessage(MSG_LOAD_CALLS_DONE);
            }
            pendingNumber = null;
        }
    }

    /**
     * Clears and detaches the list on the UI thread, then loads on a new thread; the typed number
     * is read here so the thread uses the value current at start.
     */
    public void syncLoadCalls(final String reason) {
        if (loading) {
            LogUtil.logError(TAG, "syncLoadCalls: loading, return.");
            return;
        }
        loading = true;
        callsRecycler.setAdapter(null);
        callsAdapter.clearCalls();
        if (inCallsMode) callsAdapter.filter(false, null);

        ++dirtyCount;
        final String keyi = !inCallsMode ? pendingKeyin : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                dirtyCount = 1;
                loadCallsData(reason, keyi, true);
            }
        }).start();
    }

    /**
     * The resume reason decides what onPageFocused does next: "hookPhoneUp" allows auto-dialing
     * and "OnCallIdle" finishes after the next refresh.
     */
    public void onFocusEvent(String reason) {
        autoDial = "hookPhoneUp".equals(reason);
        onCallIdle = "OnCallIdle".equals(reason);
        checkStatus("resume");
    }

    /**
     * Switches between the call list and the dial page. A first call with selectedTab below zero
     * always runs; calls before the views exist are stored for initDelayed. Entering the list
     * hides the board, line item, title and pad and loads a tab; leaving resets selectedTab.
     */
    public void setInCallsMode(boolean inCalls) {
        if (inCallsMode != inCalls || selectedTab < 0) {
            if (quickBoardView == null) {
                initPending = true;
                pendingInCalls = inCalls;
                return;
            }

            inCallsMode = inCalls;
            if (inCalls) {
                quickBoardView.setVisibility(View.GONE);
                activeLineView.setVisibility(View.GONE);
                callTypesView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                if (padVisible) showPad(9, false);
                if (selectedTab < 0) selectCallTab(TAB_ALL_CALLS);
                else if (loadedTab != selectedTab) selectCallTab(selectedTab);
            } else {
                selectedTab = -1;
                quickBoardView.setVisibility(SetupOptions.hotelBoard ? View.VISIBLE : View.GONE);
                activeLineView.setVisibility(View.VISIBLE);
                callTypesView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                fillLineItem(activeLineView, activeLine == null ? "" : activeLine.toUpperCase(), true);
            }
            updateDrawerLock();
        }
        if (!inCallsMode) updateDialtone(2, false);
    }

    /**
     * Finds views, measures the screen, builds the line state and list setup, and registers the
     * receiver; the rest of start-up is posted to initDelayed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.currentTimeMillis();
        activity = getActivity();
        appContext = activity.getApplicationContext();
        fragmentAlive = true;

        screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
        screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
        screenDensity = appContext.getResources().getDisplayMetrics().densityDpi;
        callTypeStart = appContext.getResources().getDimensionPixelSize(R.dimen.call_type_start);
        simSuffix = appContext.getResources().getString(R.string.str_sim);
        extnLabel = getResources().getString(R.string.str_extn);

        // The activity's own copy of the root view replaces the inflated one when present.
        View rv = activity.findViewById(R.id.dialerRoot);
        if (rv != null) rootView = rv;
        else LogUtil.logError(TAG, "findViewById return null.");
        mobileLoginIcon = (ImageView) activity.findViewById(R.id.ivMobLoging);
        missedCallsIcon = (ImageView) activity.findViewById(R.id.ivMissedCalls);
        voiceMailIcon = (ImageView) activity.findViewById(R.id.ivVoiceMail);

        LogUtil.logDebug(TAG, "onActivityCreated ...");

        titleTextSize = getResources().getDimensionPixelOffset(R.dimen.text_size_title);
        normalTextSize = getResources().getDimensionPixelOffset(R.dimen.text_size_normal);
        quickBoardView = rootView.findViewById(R.id.llQuickBoard);

        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer);
        drawerLayout.setFocusableInTouchMode(false);

        activeLineView = rootView.findViewById(R.id.rlDssItem);
        int colCount = appContext.getResources().getDimensionPixelSize(R.dimen.dss_key_col);
        ViewGroup.LayoutParams lyParams = activeLineView.getLayoutParams();
        // Fewer than 4 key columns gives the line item 30% of the screen; otherwise one column, so
        // 1080 px over 5 columns is 216 px.
        if (colCount < 4) lyParams.width = screenWidth * 30 / 100;
        else lyParams.width = screenWidth / colCount;
        activeLineView.setLayoutParams(lyParams);

        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        titleView.setText(TimeUtils.getCurrentTimeText(activity.getApplicationContext(), true));

        callTypesView = rootView.findViewById(R.id.llCallTypes);
        callAllTab = (TextView) callTypesView.findViewById(R.id.tvCallAll);
        callMissedTab = (TextView) callTypesView.findViewById(R.id.tvCallMissed);
        callInTab = (TextView) callTypesView.findViewById(R.id.tvCallIn);
        callOutTab = (TextView) callTypesView.findViewById(R.id.tvCallOut);
        callBlockedTab = (TextView) callTypesView.findViewById(R.id.tvCallBlocked);

        bottomBarView = rootView.findViewById(R.id.llBotmbr);
        dialBoardView = rootView.findViewById(R.id.llDialBoard);

        rlKeyi = (RelativeLayout) rootView.findViewById(R.id.rlKeyi);
        dialpadView = (DialpadView) rootView.findViewById(R.id.dvDial);
        numberLabelView = (TextView) rootView.findViewById(R.id.etLabel); // Number
        subLabelView = (TextView) rootView.findViewById(R.id.tvLabel); // caller

        abcToggleView = (TextView) rootView.findViewById(R.id.tvABC);
        padModeView = (ImageView) rootView.findViewById(R.id.ivPadm);
        backSpaceView = (ImageView) rootView.findViewById(R.id.ivBackSp);
        call1Icon = (ImageView) rootView.findViewById(R.id.ivCall1);
        call2Icon = (ImageView) rootView.findViewById(R.id.ivCall2);

        sub1IdView = (TextView) rootView.findViewById(R.id.tvSub1Id);
        sub2IdView = (TextView) rootView.findViewById(R.id.tvSub2Id);

        tipsLayout = (RelativeLayout) rootView.findViewById(R.id.llTips);
        tipsText = (TextView) rootView.findViewById(R.id.tvTips);
        tipCloseView = (ImageView) tipsLayout.findViewById(R.id.ivClose);
        dssBoardLayout = (RelativeLayout) rootView.findViewById(R.id.llQuickBoard);

        dialLeftView = (LinearLayout) rootView.findViewById(R.id.llDialLeft);
        dialRightView = (LinearLayout) rootView.findViewById(R.id.llDialRight);

        callsRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_calls);
        callsRecycler.setHasFixedSize(true);

        initCallsList();
        updateDialButtons();
        resizePad(SetupOptions.hotelBoard);
        // checkStatus fills statusMap before refreshCallButtons reads it to decide which SIP lines
        // exist.
        checkStatus("init");
        refreshCallButtons();
        WrapLayoutManager layoutMng = new WrapLayoutManager(appContext, 1, false);
        callsRecycler.setLayoutManager(layoutMng);
        callsRecycler.setItemAnimator(new DefaultItemAnimator());

        DividerDecoration dividerDecoration = new DividerDecoration();
        dividerDecoration.setSize(1);
        dividerDecoration.setColor(getResources().getColor(R.color.colorHintDivider));
        dividerDecoration.setOffsets(LogUtil.dipToPx(appContext, 14.0F), LogUtil.dipToPx(appContext, 8.0F));
        callsRecycler.addItemDecoration(dividerDecoration);

        IntentFilter filter = new IntentFilter();
        filter.addAction("bratanex.dialer.ACTION");
        filter.addAction("bratanex.tele.TELE_NOTIFY");
        filter.addAction("com.bratanex.tele.HOOK_CTRL");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("bratanex.contacts.CONTACT_UPDATE");
        filter.addAction("android.intent.action.WALLPAPER_CHANGED");
        filter.addAction("android.intent.action.TIME_TICK");
        activity.registerReceiver(callReceiver, filter);
        // Recorded so releaseResources unregisters the receiver only once.
        receiverRegistered = true;

        // Posted so the remaining set-up runs after this lifecycle callback returns.
        uiHandler.sendEmptyMessage(MSG_INITIATE);
    }

    /**
     * The line part of the key becomes the active line unchanged, so "SIP2:xyz" sets "SIP2"
     * without lower-casing.
     */
    public void markSipTransfer(String activeKey) {
        sipTransferPending = true;
        sipActiveKey = activeKey;
        if (activeKey != null) {
            int i = activeKey.indexOf(':');
            if (i > 0) activeLine = activeKey.substring(0, i);
        }
    }

    public void markSipConference(String activeKey) {
        sipConfPending = true;
        sipActiveKey = activeKey;
        if (activeKey != null) {
            int i = activeKey.indexOf(':');
            if (i > 0) activeLine = activeKey.substring(0, i);
        }
    }

    /**
     * Rebuilds the DSS board when the key string changed. Keys fill columns top to bottom: with
     * rowCount 3, columnCount 4 and a 1080 px screen, slot index 4 sits in column 1, row 1 at left
     * 270 and one row down, and the board is as wide as its used columns.
     */
    public void onDialtactsResume(String from) {
        int maxColumn = 0;
        if (dssEnabled != SetupOptions.hotelBoard) refreshCallButtons();

        DssKeys.load(appContext);
        refreshDssBoard(0);
        if (!dssEnabled) {
            quickBoardView.setVisibility(View.GONE);
            return;
        }
        quickBoardView.setVisibility(!inCallsMode ? View.VISIBLE : View.GONE);
        if (DssKeys.keyString.equals(dssBoardKey)) return;

        if (callButtons == null) callButtons = new ArrayList<>();

        dssBoardLayout.removeAllViews();
        callButtons.clear();
        dssCount = callButtons.size();

        LayoutInflater inflater = activity.getLayoutInflater();

        int topr = appContext.getResources().getDimensionPixelSize(R.dimen.mainToprHeight);
        new FrameLayout.LayoutParams(-1, topr);

        for (int e = dssCount; e < DssKeys.keyCount; ++e) {
            String val = DssKeys.getNumberForSlot(e + 1);
            if (val.length() < 1) continue;

            View item = inflater.inflate(R.layout.item_dss_key, null);
            callButtons.add(item);

            View clickItem = item.findViewById(R.id.rlDssItem);
            int column = e / DssKeys.rowCount;
            int row = e % DssKeys.rowCount;
            if (column > maxColumn) maxColumn = column;

            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    screenWidth / DssKeys.columnCount, topr);
            lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lParams.leftMargin = column * screenWidth / DssKeys.columnCount;
            lParams.topMargin = row * topr;
            item.setLayoutParams(lParams);

            bindDssItem(e, item, clickItem, val);
            dssBoardLayout.addView(item);
        }
        dssCount = callButtons.size();
        dssBoardKey = DssKeys.keyString;

        ViewGroup.LayoutParams dssLayout = dssBoardLayout.getLayoutParams();
        dssLayout.width = (++maxColumn) * screenWidth / DssKeys.columnCount;
        dssBoardLayout.setLayoutParams(dssLayout);
    }

    /**
     * Non-dial characters are removed before the number is shown and the pad opened.
     */
    public void setDialNumber(String keyin) {
        String numbr = PhoneSpamLookup.stripNonDialChars(keyin);
        dialpadView.setKeyin(numbr);
        showDialedNumber(numbr, false, false);
        showPad(13, true);
        LogUtil.logInfo(TAG, "setDialNumber: keyin=" + keyin + " > numbr=" + numbr);
    }

    /**
     * Call log observer: notifications expected from a deletion are skipped by count; otherwise
     * the list reloads when the call list is visible, and the change is only counted when it is
     * not.
     */
    private class CallObserver extends ContentObserver {
        CallObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (deleteSkips > 0) {
                LogUtil.logDebug(TAG, "CallObserver: onDeleting .. ignored. delSkips=" + deleteSkips);
                deleteSkips--;
            }
            else {
                LogUtil.logDebug(TAG, "CallObserver: onChange... dirty=" + dirtyCount + ", focused=" + selfChange + ", " + pageVisible + "/" + inCallsMode);
                if (pageVisible && inCallsMode) syncLoadCalls("Obvr");
                else ++dirtyCount;
            }
        }
    }
}
