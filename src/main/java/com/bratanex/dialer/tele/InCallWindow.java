/*
 * Runs the in-call screen: it shows incoming, outgoing and active calls, and lets the user answer,
 * hang up, hold, switch, transfer, mute, record, toggle the speaker and video, and view customer
 * details found from the caller's extra text. Call records live in the static list calls, with a
 * static activeKey and activeCall, so they outlive one activity instance until resetCallUI clears
 * them after the window is gone. Events arrive through two broadcast actions: INCALL_NOTIFY goes
 * to onInCallNotify and TELE_NOTIFY goes to onTeleNotify. A DialHelper state callback also makes
 * syncState replay queried JSON segments into onInCallNotify. Commands go out through the shared
 * static DialHelper, which every wrapper fetches lazily. Removing the last call closes the window
 * through showWindow(false).
 */
package com.bratanex.dialer.tele;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactLookup;
import com.bratanex.dialer.ent.EntCustomerActivity;
import com.bratanex.dialer.ent.EntMember;
import com.bratanex.dialer.ent.GroupHelper;
import com.bratanex.dialer.ui.CallHistoryAdapter;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.ActionSheet;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.dialer.widget.DialpadView;
import com.bratanex.extra.TextDrawable;
import com.bratanex.extra.WindowDimmer;
import com.bratanex.media_stream.VideoDecoder;
import com.bratanex.media_stream.VideoProducer;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.tele.call.VideoConfig;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.pstn.PstnHelper;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.AudioHelper;
import com.bratanex.util.Callback;
import com.bratanex.util.CircleTransformation;
import com.bratanex.util.DtmfTonePlayer;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.SysUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 来电，通话界面
 */
public class InCallWindow extends android.support.v7.app.AppCompatActivity {

    /**
     * True only after onCreate has built the window, which it skips when doActionCall consumes an
     * ACTION_CALL intent; onDestroy sets it false, and resetCallUI refuses to clear the static
     * call state while it is true.
     */
    public static boolean isAlive;                  //Activity State, onCreate -- onDestroy
    /**
     * Set by saveState before this window is hidden for another screen, or when Home/Recents
     * closes system dialogs; onResume consumes it to redraw the saved calls, and hangup,
     * showWindow(false) and resetCallUI clear it.
     */
    private static boolean stateSaved;              //Activity Stopped && CallInfo Saved

    /**
     * -1 means not known yet; setHookState changes it, and showCallState forces 1 when tele is
     * unavailable. updateHandsFreeButton shows the speaker as on for value 0 only when tele is
     * available.
     */
    private static int hookState = -1;
    /**
     * Keys have the form "<ACCOUNT>:<peer>", for example "PSTN:pstn" or a SIP account prefix;
     * stripAccount cuts off the part before the first colon before a key is handed to DialHelper.
     */
    private static String activeKey;                   //当前通话的 key
    /**
     * Must be the entry of calls whose key equals activeKey; every place that changes one changes
     * the other, including findCallByKey when it lengthens a stored key.
     */
    private static CallInfo activeCall;                 //当前通话的 CallInfo
    private static boolean showVideo = false;       //SIP视频

    /**
     * Lets the camera error dialog appear once per video session; showVideoWindow(true) resets it.
     */
    private static boolean cameraFailed = false;

    //用于来电接通，挂断；拨打电话等
    private static DialHelper dialerHelper = null;

    /**
     * Refreshed in onCreate and onResume; static helpers such as startRecording and moveCameraView
     * use it because they do not hold an activity.
     */
    private static Context appContext;

    /**
     * Created once in onCreate if null and never replaced, so a later window instance sees calls
     * added by an earlier one. List order matters: removeCall promotes calls.get(0) when the
     * active call goes away.
     */
    private static List<CallInfo> calls;            //电话列表
    /**
     * Lets CallInfo.setStatus reach the live window; onDestroy clears it only when the destroyed
     * activity is the one stored.
     */
    private static InCallWindow instance;           //当前窗口

    /**
     * Button size in pixels; setTopDrawable uses it as the bounds of every top icon, and
     * loadAvatar resizes the main avatar to it.
     */
    private int buttonWidth;                //按钮宽度
    private int buttonHeight;               //按钮高度
    private int iconWidth;                  //会议列表头像宽度
    private int iconHeight;                 //会议列表头像高度
    /**
     * Camera preview size in pixels; moveCameraView uses it to keep the preview inside the screen,
     * and the decoder layout uses it to avoid overlap.
     */
    private int cameraWidth;                //视频窗口宽度
    private int cameraHeight;               //视频窗口高度
    private int screenWidth;                //屏幕宽度
    private int screenHeight;               //屏幕高度
    private int textColor;                  //文字颜色
    private int videoTextColor;             //视频模式下的文字颜色
    private int halfScreenWidth;
    private int headerHeight;

    private SurfaceView cameraView;         //Camera窗口

    private View callInLayout;              //来电布局
    private View callLayout;                //通话布局
    private LinearLayout confsLayout;       //会议列表布局
    private LinearLayout confsSpacer;       //会议布局间隔

    private View actionLayout;              //action布局
    private View act1Layout;                //act1布局
    private View act2Layout;                //act2布局

    private View extraLayout;               //extra布局
    private View scrollView;                //extra内容
    private View callView;                  //通话窗口
    private View topBar;

    private View callListView;              //通话列表
    private RecyclerView callsList;         //通话列表布局
    private CallPopupAdapter callsAdapter;  //通话列表Adapter
    /**
     * Set by updateConference. While true, showCallInfo leaves nameText and numberText alone so
     * the member list written by updateConference is kept, and the end-call button may offer to
     * save the members as a group.
     */
    private boolean confMode;               //会议模式

    private View noteDivider;               //客户资料 与 回访记录 分隔框
    private TextView titleText;             //职务名称, 非空时显示
    private TextView nameText;              //姓名
    private TextView numberText;            //号码
    private TextView extraText1;
    private TextView extraText2;
    private TextView extraText3;
    private TextView extraText4;
    private TextView userTypeText;          //客户类型
    private TextView extraNoteText;         //回访备注

    private TextView infoText;
    private TextView tipsText;

    private ImageView endCallButton;        //挂机按钮
    private ImageView avatarIcon;           //头像
    private ImageView answerButton;         //接听

    private TextView flashButton;           //hold/resume/flash
    private TextView noteButton;            //视频/记事
    private TextView contactButton;         //联系人/会议
    private TextView volUpButton;
    private TextView transferButton;        //转接
    private TextView muteButton;            //静音
    private TextView recordButton;          //录音
    private TextView volDownButton;
    private TextView padButton;             //拨号盘
    private TextView handsFreeButton;       //免提

    private EditText keyInEdit;             //拨号盘输入窗口
    private DialpadView dialpad;            //拨号盘布局

    /**
     * Filled on the main thread by checkTransfer's worker and copied by showTransferMenu; holds
     * user names without the part after '@'.
     */
    private List<String> userNames;         //用户列表
    /**
     * Visible only while the active SIP call has status 16, see updateFlashButton.
     */
    private View holdingView;
    /**
     * The TRANSFER events in onTeleNotify reset it to 0 on REFUSED, NOTFOUND or CANCELED; OK sets
     * 2 only when the reporting device is not SIP.
     */
    private int transferState = 0;          //transfer 0:未 1:正在连接 2:已连接

    //视频
    private VideoProducer videoProducer = null;
    /**
     * Released together with videoProducer in releaseVideo; a non-null videoProducer tells
     * createVideoViews that the surfaces already exist.
     */
    private VideoDecoder videoDecoder = null;

    private RelativeLayout videoHolder;     //全屏视频窗口布局
    /**
     * Set true only by doActionCall after it places a call; while false, both notify handlers
     * remove the call as soon as DialHelper.refreshCallStatus() reports 0.
     */
    private boolean dialing = false;

    /**
     * Codes handled by handler below. The handler is also given to CallPopupAdapter and
     * CallHistoryAdapter; codes 20, MSG_ANSWER_AND_JOIN_CALL and MSG_ON_END_CALL carry a call key
     * in msg.obj.
     */
    private static final int MSG_TIMEOUT = -3;
    private static final int MSG_TOAST = -1;
    private static final int MSG_SHOW_POPUP = 11;
    private static final int MSG_END_STREAM = 4;
    private static final int MSG_ON_END_CALL = 22;

    private static final String TELE_NOTIFY = "bratanex.tele.TELE_NOTIFY";

    //viewMode
    private static final int SHOW_ACTION = 0;       //默认窗口模式，显示两行按钮
    private static final int SHOW_HISTORY = 1;      //显示通话记录
    private static final int SHOW_CUSTOMER_INFO = 2;   //显示客户资料
    /**
     * Changed through setViewMode, except that showKeypad(false) puts it straight back to
     * SHOW_ACTION without touching the other views.
     */
    private int viewMode = SHOW_ACTION;

    /**
     * Becomes true at the end of onCreate's setup; onInCallNotify handles "close" and idle removal
     * before checking it, but drops every other act until then.
     */
    private boolean initDone = false;
    /**
     * Resolved in showCallInfo only when the call's extra text holds a single value; while null,
     * the memo popup, the history tab and the customer tab have nothing to show.
     */
    private EntMember customer;             //客户资料
    private String customerKey;             //当前客户号码

    private boolean keypadShown;                    //显示拨号盘

    /**
     * True from onResume on; setForeground flips it and makes the window transparent, and
     * onBackPressed ignores Back while it is true.
     */
    private boolean foreground;

    private DtmfTonePlayer dtmfPlayer;
    private PowerManager powerManager;
    /**
     * Created in onCreate as a dim screen lock that wakes the screen; the proximity listener may
     * replace it once, which wakeLockSwapped records.
     */
    private PowerManager.WakeLock wakeLock = null;  //PowerManager唤醒锁
    private boolean wakeLockSwapped;

    /**
     * One reference shared by the transfer menu, the answer-or-join sheet and the end-meeting
     * sheet; onDestroy dismisses whichever is held last.
     */
    private ActionSheet actionDialog = null;

    /**
     * These three exist only when TeleConfig.isTeleAvailable() is false at onCreate; showCallState
     * registers the listener and onDestroy unregisters it under the same condition.
     */
    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;
    private SensorEventListener proximityListener = null;

    /**
     * Raw text last returned by queryState; setInfo runs syncState first while it is still null.
     */
    private String featureList = null;

    /**
     * Only used in a log line of onTeleNotify.
     */
    private String intentAction;

    /**
     * Registered with DialHelper at the end of onCreate; the message text is ignored and each
     * message just triggers a full syncState.
     */
    private Callback stateListener = new Callback() {
        @Override
        public void onMessage(String response) {
            syncState();
        }

        @Override
        public void onFailure(String error) {
        }
    };

    /**
     * Tracks closeDialogsReceiver so registerCloseReceiver never registers or unregisters it
     * twice.
     */
    private boolean receiverRegistered = false;
    /**
     * Registered in onCreate; removeCall unregisters it and sets it to null when the last call
     * goes, and onDestroy unregisters it only if it is still non-null.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("bratanex.tele.INCALL_NOTIFY".equals(action))
                onInCallNotify(intent.getExtras());
            else if (TELE_NOTIFY.equals(action))
                onTeleNotify(intent.getExtras());
        }
    };

    /**
     * Registered only while foreground. ACTION_CLOSE_SYSTEM_DIALOGS fires on Home or Recents; the
     * window then marks its state as saved and turns transparent, so onResume can redraw it later.
     */
    private BroadcastReceiver closeDialogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) && foreground) {
                //Home, Recent
                saveState();
                setForeground(false);
            }
        }
    };

    private AlertDialogBuilder videoDialog = null;

    /**
     * Touch state for dragListener; dragX and dragY end up as the camera view's top-left corner in
     * screen pixels.
     */
    private float rawX;           //移动点X坐标
    private float rawY;           //移动点Y坐标
    private float downX;          //触摸点X坐标
    private float downY;          //触摸点Y坐标
    private float dragX;          //处理后移动点X坐标
    private float dragY;          //处理后移动点Y坐标

    /**
     * 通过滑动(onTouch)的方式移动视图
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {
        // On down, downX/downY store where the finger sits inside the view; on move, the view
        // origin becomes the raw pointer minus that offset, so the view follows the finger without
        // jumping. Example: a touch 30 px into the view at raw x 500 gives dragX 470.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rawX = event.getRawX();
            rawY = event.getRawY(); // 移动点坐标
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 按下
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    downX = downY = 0;
                    break;
                case MotionEvent.ACTION_MOVE: // 移动
                    dragX = (int) (rawX - downX);  //当前移动X
                    dragY = (int) (rawY - downY);  //当前移动Y
                    moveCameraView();
                    break;
                default:
                    break;
            }
            return true;  //事件处理掉，系统不抛出
        }
    };

    /**
     * Computed once in addConfIcon as 44/64 of iconWidthNormal; -1 marks it as not loaded yet.
     */
    private int iconSize = -1;
    private int placeholderColor = -1;

    /**
     * 记录最近操作时间，视频模式下5秒后隐藏通话窗口
     */
    private void touchActivity() {
        // Each touch queues another MSG_TIMEOUT; the handler hides the view only if 5000 ms have
        // passed since the latest touch. Example: touches at 0 s and 3 s; the message at 5 s sees
        // 2 s and does nothing, the one at 8 s hides.
        lastActivityTime = System.currentTimeMillis();
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 5000);
    }

    /**
     * Static, so it survives window instances together with showVideo.
     */
    private static long lastActivityTime;

    /**
     * 限制Camera窗口在屏幕内，并保存位置
     */
    private void moveCameraView() {
        // Snaps to an edge when the view comes within 1/16 of the screen of it. Example: width
        // 1080 gives a margin of 67; with cameraWidth 320 a dragX of 50 becomes 0, and one above
        // 693 becomes 760; values in between are kept.
        if (dragX < screenWidth >> 4)
            dragX = 0;
        else if (dragX > screenWidth - (screenWidth >> 4) - cameraWidth)
            dragX = screenWidth - cameraWidth;
        if (dragY < screenHeight >> 4)
            dragY = 0;
        else if (dragY > screenHeight - (screenHeight >> 4) - cameraHeight)
            dragY = screenHeight - cameraHeight;
        cameraView.setX(dragX);
        cameraView.setY(dragY);
        // The stored position becomes the start position the next time createVideoViews builds the
        // preview; commit writes synchronously on every move event.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putInt("vCameraX", (int) dragX);
        editor.putInt("vCameraY", (int) dragY);
        editor.commit();
    }

    /**
     * Only flags the state; onResume reads the flag and redraws the calls from the static list.
     */
    private void saveState() {
        stateSaved = true;
    }

    /**
     * 将callInfo字段投递到控件上
     */
    private void restoreCalls() {
        // Called from onResume when a saved state exists and an active call is present.
        // createVideoViews returns right after showing the video window if a producer already
        // exists, so the streams are not rebuilt.
        showCallState();
        showCallInfo(activeCall, true);
        updateCallList((CallInfo) null);
        dumpCalls();
        if (showVideo)
            createVideoViews("saved");
    }

    private void dumpCalls() {
        for (int i = 0; i < calls.size(); i++)
            LogUtil.logWarn("ZiTEL.InCallUI", i + ": " + calls.get(i).key + (calls.get(i).key.equals(activeKey) ? ", actived" : ""));
    }

    /**
     * 更新会议号码列表，icon照片，窗口大小等
     */
    private void updateConference() {
        // PSTN calls never query a conference. The string is comma separated: an entry starting
        // with "grp:" carries a group title, and the others look like "...<sip:user@host>...".
        String conf;
        if (dialerHelper != null && activeKey != null && !activeKey.startsWith("PSTN"))
            conf = dialerHelper.getConference(activeKey);
        else
            conf = "";
        // A null result counts as an empty list, which splits into one empty entry and so takes
        // the single-call branch.
        if (conf == null) conf = "";
        String[] members = conf.split(",");
        // Conference mode needs two entries, and with exactly two the first must not be a group
        // title. Example: "grp:Team,<sip:101@h>" stays a single call; "<sip:101@h>,<sip:102@h>"
        // becomes a conference.
        if (members.length >= 2 && (members.length >= 3 || !members[0].startsWith("grp:"))) {
            confsSpacer.setVisibility(View.VISIBLE);

            callsAdapter.removeCalls(members);
            confMode = true;
            // The account is the activeKey text before its first colon; the member line starts
            // with that account's own user name.
            int pos = activeKey.indexOf(':');
            String account = activeKey.substring(0, pos);
            SipAccount sipAccount = SipAccount.findAccount(account);
            StringBuffer name = new StringBuffer();
            name.append(sipAccount.getUserName());
            String title = null;
            for (int i = 0; i < members.length; i++) {
                if (members[i].startsWith("grp:"))
                    title = members[i].substring(4);
                else {
                    // The user part sits between "<sip:" and the first '@'. Example: "Bob
                    // <sip:102@h>" gives "102", so numberText reads "me,102" for own user "me".
                    int start = members[i].indexOf("<sip:") + 5;
                    int end = members[i].indexOf('@');
                    if (name.length() > 0)
                        name.append(',');
                    name.append(members[i].substring(start, end));
                }
            }
            if (title == null)
                nameText.setText(R.string.call_conference);
            else
                nameText.setText(title);
            numberText.setText(name.toString());

            //resize confsLayout Icons
            LayoutInflater inflater = getLayoutInflater();

            // This local large width shadows the iconWidth field, which addConfIcon still uses for
            // the avatar image.
            int iconWidth = getResources().getDimensionPixelSize(R.dimen.iconWidthLarge);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            boolean hasAccountView = false;
            // Walks backwards so removing a view does not shift the children not yet visited. A
            // view stays when its tag matches a current member, and that member's state icon is
            // refreshed from its CallInfo.
            for (int i = confsLayout.getChildCount() - 1; i >= 0; i--) {
                View view = confsLayout.getChildAt(i);
                String key = (String) view.getTag();
                boolean keyInCalls = false;
                for (int j = 0; j < members.length; j++) {
                    if (account.equals(key))
                        hasAccountView = true;
                    else if (members[j].equals(key)) {
                        keyInCalls = true;
                        CallInfo call = findCall(account, members[j]);
                        if (call != null) {
                            ImageView icon = (ImageView) view.findViewById(R.id.ivState);
                            setStateIcon(icon, call.number, call.status);
                        }
                        break;
                    }
                }
                if (!hasAccountView && !keyInCalls) {
                    confsLayout.removeView(view);
                }
            }

            //当前账号为第一个
            if (!hasAccountView) {
                View view = inflater.inflate(R.layout.item_one_icon, null);
                view.setLayoutParams(params);
                view.setTag(account);
                addConfIcon(view, sipAccount.getLabel(), sipAccount.getUserName(), -2);
            }

            // Only members that have a CallInfo under "<account>:<member>" get an icon, so a
            // member without a local call entry shows no icon.
            for (int i = 0; i < members.length; i++) {
                if (!hasConfIcon(members[i])) {
                    CallInfo call = findCall(account, members[i]);
                    if (call != null) {
                        View view = inflater.inflate(R.layout.item_one_icon, null);
                        view.setLayoutParams(params);
                        view.setTag(members[i]);
                        addConfIcon(view, call.name, call.number, call.status);
                    }
                }
            }

            // Centres the row through the first child's left margin. Example: screen 1080 and 3
            // icons of 200 px give (1080 - 600) / 2 = 240; a row wider than the screen gets margin
            // 0.
            int confsWidth = confsLayout.getChildCount() * iconWidth;
            int h = (screenWidth - confsWidth) / 2;
            if (h < 0) h = 0;

            //resize First Icon
            View view = confsLayout.getChildAt(0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.leftMargin = h;
            view.setLayoutParams(lp);
        }
        else {
            //single call
            confsLayout.removeAllViews();
            confsSpacer.setVisibility(View.GONE);
            confMode = false;
            nameText.setText(activeCall.name);
            numberText.setText(activeCall.line);
        }
    }

    /**
     * Exact match on "<account>:<peer>", unlike the prefix match in findCallByKey.
     */
    private CallInfo findCall(String account, String peer) {
        String key = account + ":" + peer;
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).key.equals(key))
                return calls.get(i);
        }
        return null;
    }

    private boolean isCallViewVisible() {
        return callView != null && callView.getVisibility() == View.VISIBLE;
    }

    /**
     * Show UI: 设置hookstate, transfer, mute Icons
     */
    private void showCallState() {
        // micMute(false) asks DialHelper to unmute and records the returned value. Without tele,
        // the system microphone is also read and, if muted, unmuted, so this path ends with the
        // microphone on.
        boolean mute = micMute(false);
        if (activeCall != null) {
            activeCall.setMuted(mute);
        }

        setViewMode(SHOW_ACTION);
        // Without tele, the window itself owns the hook state (set to 1) and starts the proximity
        // listener that runs the screen-off lock and turns the speaker off.
        if (!TeleConfig.isTeleAvailable()) {
            AudioManager aum = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (activeCall == null) {
                if (aum.isMicrophoneMute())
                    aum.setMicrophoneMute(false);
            }
            else {
                activeCall.muted = aum.isMicrophoneMute();
                if (activeCall.muted) {
                    activeCall.setMuted(false);
                    aum.setMicrophoneMute(activeCall.muted);
                }
            }
            hookState = 1;
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Undoes the dimming and disabling that an "ATA OK" event applies to the answer button.
        answerButton.setEnabled(true);
        answerButton.getBackground().setAlpha(0xff);

        updateFlashButton(0);
        updateMuteButton();
        showKeypad(false);
        updateHandsFreeButton();                //Speaker开关
        updateRecordButton();                //录音开关
        updateTransferButton(0);       //transfer
        setTopDrawable(noteButton, R.drawable.callnote);
        setTopDrawable(contactButton, R.drawable.contact);
        setTopDrawable(volUpButton, R.drawable.volup);
        setTopDrawable(volDownButton, R.drawable.voldown);
    }

    private void updateMuteButton() {
        int resId = (activeCall != null && activeCall.muted) ? R.drawable.mute_on : R.drawable.mute;
        setTopDrawable(muteButton, resId);
    }

    /**
     * For SIP calls the button is the conference button and is enabled only while the call is
     * connected (status 3); the contact button's listener does nothing for a SIP call without
     * confEnabled.
     */
    private void updateContactButton() {
        if (activeCall.key.startsWith("SIP")) {
            activeCall.confEnabled = (activeCall.status == 3);
            contactButton.setText(R.string.call_conference);
        }
        else {
            activeCall.confEnabled = false;
            contactButton.setText(R.string.call_contact);
        }
    }

    /**
     * Speaker shows as on when the call's flag is set, or when tele is available and the hook
     * state is 0.
     */
    private void updateHandsFreeButton() {
        int resId = ((activeCall != null && activeCall.speakerOn)
                || (hookState == 0 && TeleConfig.isTeleAvailable())
                ? R.drawable.hands_free_on : R.drawable.hands_free);
        setTopDrawable(handsFreeButton, resId);
    }

    private void updateRecordButton() {
        int resId = ((activeCall != null && activeCall.recording) ? R.drawable.record_on : R.drawable.record);
        setTopDrawable(recordButton, resId);
    }

    /**
     * 转移呼叫菜单
     */
    private void showTransferMenu() {
        // Cancelling resets only a pending transfer (state 1); an established one (state 2) stays
        // and the button is redrawn.
        actionDialog = new ActionSheet(this).builder().setCancelable(true).setCanceledOnTouchOutside(false);
        actionDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (transferState == 1)
                    transferState = 0;
                updateTransferButton(3);
            }
        });
        // Works on a copy so a refresh of userNames by checkTransfer cannot change the list behind
        // the open sheet; which - 1 maps the sheet's item position back into this copy.
        final List<String> names = new ArrayList<String>(userNames);
        for (int i = 0; i < names.size(); i++) {
            String text = names.get(i);
            if ("host".equals(text))
                text = getResources().getString(R.string.call_host_device);
            // A "host" entry gets a localized label, but the raw name is still what transferTo
            // receives.
            actionDialog.addSheetItem(text, ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                @Override
                public void onClick(int which) {
                    transferTo(names.get(which - 1));
                }
            });
        }

        // While a transfer is established, a red item sends an empty target, which transferTo
        // passes on as the cancel request.
        if (transferState == 2) {
            actionDialog.addSheetItem(getResources().getString(R.string.str_transfer_cancel), ActionSheet.ActionColor.Red, new ActionSheet.ActionListener() {
                @Override
                public void onClick(int which) {
                    transferTo("");
                }
            });
        }
        actionDialog.show();
    }

    /**
     * 呼叫保持延迟处理，用于消除按键时间的误判
     */
    private long lastSwitchTime = -1;     //上次呼叫转换时间
    /**
     * A switch runs in two steps: switchToCall stores the target in pendingKey, pendingHold and
     * holdStartTime and puts the current call on hold, and the HOLD BOTH/LOCAL event in
     * onTeleNotify finishes it through onHoldSwitchTo.
     */
    private long holdStartTime = -1;        //保持开始时间
    private boolean pendingHold = false;    //切换后是否接听
    private String pendingKey = null;       //待切换的通话

    /**
     * Finishes the switch only within 3000 ms of holdStartTime. Example: a hold event after 2.5 s
     * makes the target active; one after 3.5 s just drops the pending target.
     */
    private void onHoldSwitchTo() {
        if (pendingKey == null)
            return;
        int sapse = (int) (System.currentTimeMillis() - holdStartTime);
        if (sapse <= 3000) {
            LogUtil.logDebug("ZiTEL.InCallUI", "onHoldSwitchTo: " + pendingKey + "/" + pendingHold + ", " + sapse);
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i).key.equals(pendingKey)) {
                    activeKey = pendingKey;
                    activeCall = calls.get(i);

                    // The target peer is always accepted. If the switch was meant to answer and
                    // the target still rings (status 1), acceptWaiting is also sent; if the target
                    // is held (16), a hold command is sent for it.
                    acceptPeer(stripAccount(activeKey));
                    if (pendingHold && activeCall.getStatus() == 1)
                        acceptHeld(stripAccount(activeKey));
                    else if (activeCall.getStatus() == 16)
                        dialHold(stripAccount(activeKey));
                    break;
                }
            }
            // Cleared before the redraw so a later hold event does not switch again; the redraw
            // uses whatever activeCall is now, even when no entry matched pendingKey.
            pendingKey = null;
            checkTransfer(activeCall);
            showCallState();
            showCallInfo(activeCall, true);
            updateCallList((CallInfo) null);
        } else {
            LogUtil.logError("ZiTEL.InCallUI", "onHoldSwitchTo: canceled. " + pendingKey + "/" + pendingHold + ", " + sapse);
            holdStartTime = -1;
            pendingKey = null;
        }
    }

    private PopupWindow memoPopup;
    /**
     * Hide客户回访记录
     * @return Hide true
     */
    private boolean dismissMemo() {
        // Returns true only when a popup was showing and is now closed; showMemo uses this to act
        // as a toggle.
        if (memoPopup != null && memoPopup.isShowing()) {
            memoPopup.dismiss();
            memoPopup = null;
            return true;
        }
        return false;
    }

    /**
     * Show/Hide客户回访记录
     */
    private void showMemo() {
        if (dismissMemo())
            return;
        if (customer == null)
            return;

        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.pop_dialog_memo, null);
        // The popup takes 96% of the screen width; the activity is dimmed to 0.6 alpha, and the
        // dismiss listener restores 1.0.
        int width = getResources().getDisplayMetrics().widthPixels * 96 / 100;
        memoPopup = new PopupWindow(popupView, width, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowDimmer.setBackgroundAlpha(this, 0.6f);

        TextView tvTitle = (TextView) popupView.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.str_customer_note);

        final EditText editText = (EditText) popupView.findViewById(R.id.etEdit);
        // A null note edits as an empty string, and the cursor goes to its end.
        String text = (customer.note == null) ? "" : customer.note;
        editText.setText(text);
        editText.setSelection(text.length(), text.length());

        popupView.findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = editText.getText().toString().trim();
                dismissMemo();

                // Saves only when the trimmed text differs from the stored note.
                if (!value.equals(customer.note)) {
                    customer.note = value;
                    customer.save(getApplicationContext());
                }
                dismissMemo();
            }
        });

        popupView.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.setKeyboardVisible(InCallWindow.this, editText, false);
                dismissMemo();
            }
        });

        memoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.setBackgroundAlpha(InCallWindow.this, 1.0f);
            }
        });

        memoPopup.setTouchable(true);
        memoPopup.setOutsideTouchable(true);
        memoPopup.setFocusable(true);
        memoPopup.showAtLocation(callView, Gravity.CENTER, 0, 0);
    }

    /**
     * The static wrappers below share one pattern: fetch DialHelper.getInstance() if the field is
     * null, call it, and log when it is still null. hangup also clears stateSaved so onResume does
     * not restore a call that is ending.
     */
    private static void hangup() {
        stateSaved = false;
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            dialerHelper.hangup();
        else
            LogUtil.logError("ZiTEL.InCallUI", "hangup: DialerHelper is null");
    }

    private static void ringOff() {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            dialerHelper.ringOff();
        else
            LogUtil.logError("ZiTEL.InCallUI", "ringoff: DialerHelper is null");
    }

    private static void accept(Context context) {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            dialerHelper.accept();
        else
            LogUtil.logError("ZiTEL.InCallUI", "accept: DialerHelper is null");
    }

    /**
     * Marks the call as recording before sending the command and broadcasts INCALL_NOTIFY with act
     * "recording"; the button is not redrawn here, and onInCallNotify's "recording" branch redraws
     * it when that act is handled.
     */
    private static void startRecording(Context context) {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null) {
            activeCall.recording = true;
            LogUtil.logInfo("ZiTEL.InCallUI", "teleStartRecording ...");
            dialerHelper.startRecording();

            Bundle b = new Bundle();
            Intent i = new Intent("bratanex.tele.INCALL_NOTIFY");
            b.putString("act", "recording");
            i.putExtras(b);
            SysUtil.sendDialerBroadcast(appContext, i);
        }
        else
            LogUtil.logError("ZiTEL.InCallUI", "startREC: DialerHelper is null");
    }

    /**
     * Unlike startRecording, this path redraws the button itself and sends no broadcast.
     */
    private void stopRecording() {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null) {
            activeCall.recording = false;
            dialerHelper.stopRecording();
            updateRecordButton();
        }
        else
            LogUtil.logError("ZiTEL.InCallUI", "stopREC: DialerHelper is null");
    }

    private static void acceptPeer(String peer) {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            dialerHelper.acceptCall(peer);
        else
            LogUtil.logError("ZiTEL.InCallUI", "accept: DialerHelper is null");
    }

    /**
     * Used for a call that is still ringing during a switch; it calls acceptWaiting for that peer.
     */
    private static void acceptHeld(String peer) {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            dialerHelper.acceptWaiting(peer);
        else
            LogUtil.logError("ZiTEL.InCallUI", "accept: DialerHelper is null! peer=" + peer);
    }

    /**
     * Joins the peer into the current conference instead of switching to it.
     */
    private static void acceptConf(String peer) {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            dialerHelper.joinConference(peer);
        else
            LogUtil.logError("ZiTEL.InCallUI", "acceptConf: DialerHelper is null! peer=" + peer);
    }

    private static void decline(String peer) {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            dialerHelper.decline(peer);
        else
            LogUtil.logError("ZiTEL.InCallUI", "decline: DialerHelper is null! peer=" + peer);
    }

    /**
     * Returns DialHelper's result so switchToCall can tell whether holding the current call was
     * accepted; false when no helper exists.
     */
    private boolean dialHold(String peer) {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            return dialerHelper.hold(peer);
        else
            LogUtil.logError("ZiTEL.InCallUI", "decline: DialerHelper is null! peer=" + peer);
        return false;
    }

    /**
     * Returns the mute state DialHelper reports, or false when no helper exists; callers store it
     * as the call's muted flag.
     */
    private boolean micMute(boolean bMute)
    {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            return dialerHelper.setMicMute(bMute);
        else
            LogUtil.logError("ZiTEL.InCallUI", "micMute: DialerHelper is null");
        return false;
    }

    /**
     * Sends one key through dialOnLine with "VTS" in front of it and line -1.
     */
    private void sendKey(String str) {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            dialerHelper.dialOnLine("VTS" + str, -1);
        else
            LogUtil.logError("ZiTEL.InCallUI", "sendKey: DialerHelper is null");
    }

    private String queryState(String key) {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        return (dialerHelper != null) ? dialerHelper.queryState(key) : null;
    }

    /**
     * Resolves the activities that take this action with a tel: URI. If the first match is this
     * app's own package and others exist, the second match is used, so the call is handed to
     * another dialer.
     */
    private ComponentName systemDialer(String action) {
        Intent it = new Intent(action, Uri.parse("tel:10086"));
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
        LogUtil.logInfo("ZiTEL.InCallUI", "SystemDialer: " + list.get(0).activityInfo.packageName + "/" + list.get(0).activityInfo.name);

        int index = 0;
        if ("com.bratanex.dialer".equals(list.get(0).activityInfo.packageName) && list.size() > 1) {
            LogUtil.logInfo("ZiTEL.InCallUI", "SystemDialer: " + list.get(1).activityInfo.packageName + "/" + list.get(1).activityInfo.name);
            index = 1;
        }
        return new ComponentName(list.get(index).activityInfo.packageName, list.get(index).activityInfo.name);
    }

    /**
     * 读取通话状态，逐段交给 onInCallNotify
     */
    private void syncState() {
        // The state text is a run of JSON objects back to back; each '}' ends one segment.
        // Example: {"act":"a"}{"act":"b"} becomes two bundles, handled in order. Splitting at
        // every '}' means an object must not contain nested objects.
        featureList = queryState(activeKey);
        if (featureList != null) {
            int start = 0;
            int end = featureList.indexOf('}') + 1;
            while (end > start) {
                String text = featureList.substring(start, end);
                Bundle b = parseJson(text);
                onInCallNotify(b);
                start = end;
                end = featureList.indexOf('}', start) + 1;
            }
        }
    }

    /**
     * Needs wakeLock to exist, so showWindow(true) may only run after onCreate has created it.
     */
    private void acquireWakeLock() {
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            // With reference counting off, one release drops the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    /**
     * Blocks a second video toggle while one is waiting for an answer; it is cleared on
     * startVideo, on stop or reject, or when sending fails.
     */
    private boolean videoRequested;

    private void requestVideo() {
        if (videoRequested)
            return;
        // The request always asks for the opposite of what is shown, so the same button both
        // starts and stops video.
        boolean enabled = !showVideo;
        videoRequested = true;
        LogUtil.logDebug("ZiTEL.InCallUI", "teleReqVideo showVideo=" + showVideo + " > " + enabled + ", " + activeKey);
        if (!teleVideo(stripAccount(activeKey), enabled)) {
            videoRequested = false;
        }
        LogUtil.logDebug("ZiTEL.InCallUI", "teleReqVideo showVideo=" + showVideo + "/" + enabled + ", " + videoRequested + ", " + activeKey);
    }

    /**
     * Sends "video:on:<peer>" or "video:off:<peer>" and returns whether DialHelper accepted the
     * command.
     */
    private boolean teleVideo(String peer, boolean b)
    {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            return dialerHelper.sendCommand("video:" + (b ? "on:" : "off:") + peer);
        else
            LogUtil.logError("ZiTEL.InCallUI", "teleVideo: DialerHelper is null! peer=" + peer);
        return false;
    }

    /**
     * Answers a remote video request with "video:ok:<peer>" or "video:no:<peer>".
     */
    private boolean answerVideo(String peer, boolean b)
    {
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            return dialerHelper.sendCommand("video:" + (b ? "ok:" : "no:") + peer);
        else
            LogUtil.logError("ZiTEL.InCallUI", "answerVideo: DialerHelper is null! peer=" + peer);
        return false;
    }

    /**
     * Removes both surfaces, releases the codecs, leaves full screen and brings the call controls
     * back.
     */
    private void destroyVideoViews() {
        LogUtil.logDebug("ZiTEL.InCallUI", "recv.destroyVideoViews: showVideo=" + showVideo);
        videoHolder.removeAllViews();
        releaseVideo();
        showVideoWindow(false);
        showCallView(true);
    }

    private void releaseVideo() {
        if (videoProducer != null) {
            videoProducer.release();
            videoProducer = null;
        }
        if (videoDecoder != null) {
            videoDecoder.release();
            videoDecoder = null;
        }
    }

    private long lastIntentTime;

    private static final int MSG_ANSWER_AND_JOIN_CALL = 21;
    /**
     * Runs on the thread that built the activity; the worker in checkTransfer and the decoder
     * callback post through it so their UI changes run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    // The 5000 ms check lets only the timeout of the most recent touch hide the
                    // controls; see touchActivity.
                    if (showVideo && System.currentTimeMillis() - lastActivityTime >= 5000)
                        showCallView(false);
                    break;
                // Sent by checkTransfer when no transfer target exists; the handler only redraws
                // the transfer button from the call's flags.
                case MSG_TOAST:
                    updateTransferButton(MSG_TOAST);
                    break;
                // Posted after the camera error dialog; while video still shows, requestVideo asks
                // to turn it off, since it sends the opposite of showVideo.
                case MSG_END_STREAM:
                    if (showVideo)
                        requestVideo();
                    break;
                case MSG_SHOW_POPUP:
                    showTransferMenu();
                    break;
                case 20:
                    //click a Call Icon
                    LogUtil.logError("ZiTEL.InCallUI", "switchToCall: " + msg.obj);
                    switchToCall((String) msg.obj, false);
                    break;
                case MSG_ANSWER_AND_JOIN_CALL: {
                    LogUtil.logError("ZiTEL.InCallUI", "Accept and switchToCall: " + msg.obj);
                    final String number = (String) msg.obj;
                    // When both the incoming and the current call are SIP, a sheet offers
                    // answering (switch) or joining the conference, and joining turns off this
                    // side's video; any other pair switches and answers directly.
                    if (number.startsWith("SIP") && activeKey.startsWith("SIP")) {
                        actionDialog = new ActionSheet(InCallWindow.this).builder().setCancelable(true).setCanceledOnTouchOutside(false);
                        actionDialog.addSheetItem(getResources().getString(R.string.str_answer), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                            @Override
                            public void onClick(int which) {
                                switchToCall(number, true);
                            }
                        });
                        actionDialog.addSheetItem(getResources().getString(R.string.str_join_meeting), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                            @Override
                            public void onClick(int which) {
                                acceptConf(stripAccount(number));
                                if (showVideo)
                                    teleVideo(stripAccount(activeKey), false);
                            }
                        });
                        actionDialog.show();
                        break;
                    }
                    switchToCall((String) msg.obj, true);
                    break;
                }
                // The key arrives with its account prefix, which is stripped before decline.
                case MSG_ON_END_CALL:
                    LogUtil.logError("ZiTEL.InCallUI", "endCall: " + stripAccount((String) msg.obj) + ", activeKey=" + activeKey);
                    //请求结束呼叫
                    InCallWindow.decline(InCallWindow.this.stripAccount((String) msg.obj));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        // Setup order: config sync, DialHelper, then an ACTION_CALL intent. When doActionCall
        // consumes it, the activity finishes without building any UI and isAlive stays false.
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        if (calls == null)
            calls = new ArrayList<CallInfo>();

        if (!PstnConfig.isDetected())
            TeleConfig.syncConfig(this.getApplicationContext(), "InCallUI");
        // A missing DialHelper is created and initialized here, so every later lazy fetch finds an
        // instance.
        dialerHelper = DialHelper.getInstance();
        if (dialerHelper == null) {
            LogUtil.logInfo("ZiTEL.InCallUI", "DialerHelper is null, loading ...");
            dialerHelper = new DialHelper(getApplicationContext());
            dialerHelper.initialize("callui", getApplicationContext());
        }

        //android.intent.action.CALL, tel:xxx
        if (!Intent.ACTION_CALL.equals(this.getIntent().getAction()) || !doActionCall("onCreate", this.getIntent())) {
            // From here on this instance is the live call window, and CallInfo.setStatus can reach
            // it through instance.
            isAlive = true;
            instance = this;

            buttonWidth = getResources().getDimensionPixelSize(R.dimen.call_action_width);
            buttonHeight = getResources().getDimensionPixelSize(R.dimen.call_action_height);
            cameraWidth = getResources().getDimensionPixelSize(R.dimen.camera_view_width);
            cameraHeight = getResources().getDimensionPixelSize(R.dimen.camera_view_height);
            iconWidth = getResources().getDimensionPixelSize(R.dimen.iconWidthNormal);
            iconHeight = getResources().getDimensionPixelSize(R.dimen.iconHeightNormal);

            // Plays local key tones for dialpad input; onDestroy releases it.
            dtmfPlayer = new DtmfTonePlayer(this);

            setContentView(R.layout.activity_incall_ui);
            videoHolder = (RelativeLayout) findViewById(R.id.rlVideoHolder);
            callView = findViewById(R.id.InCallWin);
            topBar = findViewById(R.id.llTopr);
            callListView = findViewById(R.id.recycler_calls);
            holdingView = findViewById(R.id.tvHolding);

            // Screen size is read once; the video layout, camera clamping, toast offset and list
            // width all depend on it.
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
            textColor = getResources().getColor(R.color.colorPrimaryText);
            videoTextColor = getResources().getColor(R.color.colorTextIcons);
            halfScreenWidth = screenWidth * 49/100;
            headerHeight = getResources().getDimensionPixelSize(R.dimen.checkbox_height)
                    + getResources().getDimensionPixelSize(R.dimen.text_size_name)
                    + getResources().getDimensionPixelSize(R.dimen.text_size_normal)
                    + getResources().getDimensionPixelSize(R.dimen.fab_height_mini)
                    + LogUtil.dipToPx(getApplicationContext(), 25);

            //通话列表
            callsList = (RecyclerView) findViewById(R.id.recycler_calls);
            // Code 20 posted by CallPopupAdapter reaches handler and calls switchToCall.
            callsList.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
            callsList.setLayoutManager(layoutManager);
            callsList.setItemAnimator(new DefaultItemAnimator());
            callsAdapter = new CallPopupAdapter(this, handler);
            callsList.setAdapter(callsAdapter);

            //最近记录
            recentsList = (RecyclerView) findViewById(R.id.recycler_recents);

            // These lookups run before any listener or setInfo call that touches them; setInfo
            // below already needs these views.
            scrollView = findViewById(R.id.nsScroll);
            callInLayout = callView.findViewById(R.id.llCallIn);
            callLayout = callView.findViewById(R.id.llCall);
            confsLayout = (LinearLayout) callView.findViewById(R.id.llConfs);
            confsSpacer = (LinearLayout) callView.findViewById(R.id.llConfsSpr);
            actionLayout = callView.findViewById(R.id.llAction);
            act1Layout = callView.findViewById(R.id.llAct1);
            act2Layout = callView.findViewById(R.id.llAct2);
            extraLayout = callView.findViewById(R.id.llExtra);

            noteDivider = callView.findViewById(R.id.ivNoteSpr);

            avatarIcon = (ImageView) callView.findViewById(R.id.ivIcon);
            nameText = (TextView) callView.findViewById(R.id.tvName);
            titleText = (TextView) callView.findViewById(R.id.tvTitle);     //职务名称
            numberText = (TextView) callView.findViewById(R.id.tvNumbr);

            extraText1 = (TextView) callView.findViewById(R.id.tvExtra);
            extraText2 = (TextView) callView.findViewById(R.id.tvExtra1);
            extraText3 = (TextView) callView.findViewById(R.id.tvExtra2);
            extraText4 = (TextView) callView.findViewById(R.id.tvExtra3);
            userTypeText = (TextView) callView.findViewById(R.id.tvUserType);
            extraNoteText = (TextView) callView.findViewById(R.id.tvExtraNote);    //回访备注

            tipsText = (TextView) callView.findViewById(R.id.tvTips);       //提示信息，等级不同，颜色不同
            infoText = (TextView) callView.findViewById(R.id.tvInfo);

            endCallButton = (ImageView) callView.findViewById(R.id.ivEndCall);

            answerButton = (ImageView) callView.findViewById(R.id.ivAnswer);
            ImageView denyButton = (ImageView) callView.findViewById(R.id.ivDeny);
            View ringOffButton = callView.findViewById(R.id.ivRingOff);
            View ringUpButton = callView.findViewById(R.id.ivRingUp);
            View ringDownButton = callView.findViewById(R.id.ivRingDown);

            keyInEdit = (EditText) callView.findViewById(R.id.etKeyin);
            dialpad = (DialpadView) callView.findViewById(R.id.dialPad);

            flashButton = (TextView) callView.findViewById(R.id.tvFlash);
            noteButton = (TextView) callView.findViewById(R.id.tvNote);
            contactButton = (TextView) callView.findViewById(R.id.tvContact);
            volUpButton = (TextView) callView.findViewById(R.id.tvVolup);
            transferButton = (TextView) callView.findViewById(R.id.tvTransfer);
            recordButton = (TextView) callView.findViewById(R.id.tvRecord);
            muteButton = (TextView) callView.findViewById(R.id.tvMute);
            volDownButton = (TextView) callView.findViewById(R.id.tvVoldown);
            padButton = (TextView) callView.findViewById(R.id.tvPad);
            handsFreeButton = (TextView) callView.findViewById(R.id.tvHandfree);

            //If CallIntent is NOT handled
            if (!handleExtraIntent(this.getIntent())) {
                // Extras that are not a transfer or a conference add describe a call; setInfo with
                // create=true adds it to calls, and the call list starts hidden.
                Bundle messageBundle = getIntent().getExtras();
                if (messageBundle != null) {
                    setInfo(messageBundle, true);
                    callListView.setVisibility(View.GONE);
                }
            }

            //挂机; 会议中可选择保存为群组
            endCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a call with athEnabled can be ended. In conference mode the member user
                    // names are collected, and if there are at least two and no group has exactly
                    // them, a sheet offers ending or ending and saving them as a group.
                    if (activeCall != null && activeCall.athEnabled) {
                        String conf = null;
                        if (confMode && dialerHelper != null && activeKey != null
                                && activeKey.startsWith("SIP")) {
                            conf = dialerHelper.getConference(activeKey);
                        }
                        if (conf != null) {
                            String[] lists = conf.split(",");
                            final ArrayList<String> names = new ArrayList<String>();
                            for (String name : lists) {
                                // Searching '@' from start skips any earlier '@'; start is 4 when
                                // "<sip:" is missing, so start >= 5 drops such entries.
                                int start = name.indexOf("<sip:") + 5;
                                int end = name.indexOf('@', start);
                                if (start >= 5 && end > start) {
                                    names.add(name.substring(start, end));
                                }
                            }
                            if (names.size() >= 2 && !GroupHelper.hasGroupWithMembers(appContext, names)) {
                                actionDialog = new ActionSheet(InCallWindow.this).builder().setCancelable(true).setCanceledOnTouchOutside(false);
                                actionDialog.addSheetItem(getResources().getString(R.string.str_end_meeting), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                                    @Override
                                    public void onClick(int which) {
                                        hangup();
                                        removeCall(activeCall.key);
                                    }
                                });
                                actionDialog.addSheetItem(getResources().getString(R.string.str_end_save_mgroup), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                                    @Override
                                    public void onClick(int which) {
                                        GroupHelper.saveGroup(appContext, null, names);
                                        hangup();
                                        removeCall(activeCall.key);
                                    }
                                });
                                actionDialog.show();
                                return;
                            }
                        }
                        // Plain path: hang up, then remove the call locally without waiting for a
                        // close event; removing the last call closes the window.
                        hangup();
                        removeCall(activeCall.key);
                    }
                    else if (calls.size() < 1) {
                        // Pressing hang-up with an empty list closes a window that has no calls
                        // left.
                        LogUtil.logDebug("ZiTEL.InCallUI", "No Calls. Closing InCallUI ...");
                        showWindow(false);
                    }
                }
            });

            // Returns to the button view first so the controls are visible once the call connects.
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setViewMode(SHOW_ACTION);
                    accept(getApplicationContext());
                }
            });
            // Rejecting hangs up and removes the call right away, just like ending it.
            denyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activeCall != null) {
                        hangup();
                        removeCall(activeCall.key);
                    }
                    else if (calls.size() < 1) {
                        LogUtil.logError("ZiTEL.InCallUI", "No Calls. Closing InCallUI ...");
                        showWindow(false);
                    }
                }
            });

            // Silences the ringer and hides the button; it is not shown again from here.
            ringOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ringOff();
                    view.setVisibility(View.INVISIBLE);
                }
            });
            ringUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new ring volume is saved through SetupOptions so it is kept.
                    AudioManager aum = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    aum.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    SetupOptions.saveRingVolume(getApplicationContext(), aum.getStreamVolume(AudioManager.STREAM_RING));
                }
            });
            ringDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioManager aum = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    aum.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    SetupOptions.saveRingVolume(getApplicationContext(), aum.getStreamVolume(AudioManager.STREAM_RING));
                }
            });

            // Each control press calls touchActivity, restarting the 5 s video hide timer.
            padButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    touchActivity();
                    keypadShown = !keypadShown;
                    showKeypad(keypadShown);
                }
            });
            handsFreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    touchActivity();
                    if (activeCall == null)
                        LogUtil.logError("ZiTEL.InCallUI", "activeCall is null!!");
                    else {
                        // The call's flag flips first; with tele, DialHelper switches the speaker,
                        // otherwise setSpeakerMode changes the AudioManager route.
                        activeCall.setSpeakerOn(!activeCall.speakerOn);
                        if (TeleConfig.isTeleAvailable()) {
                            if (dialerHelper == null)
                                dialerHelper = DialHelper.getInstance();
                            if (dialerHelper != null)
                                dialerHelper.setHandsFree(activeCall.speakerOn);
                        }
                        else
                            setSpeakerMode(1, activeCall.speakerOn);
                        updateHandsFreeButton();
                    }
                }
            });

            // For SIP calls DialHelper.flash() is sent on every press. Other calls use it only
            // when transfer is enabled, and the keypad opens first.
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    touchActivity();
                    if (activeCall != null) {
                        if (activeCall.key.startsWith("SIP")) {
                            if (dialerHelper == null)
                                dialerHelper = DialHelper.getInstance();
                            if (dialerHelper != null)
                                dialerHelper.flash();
                        }
                        else if (activeCall.transferEnabled){
                            if (!keypadShown)
                                showKeypad(true);
                            if (dialerHelper == null)
                                dialerHelper = DialHelper.getInstance();
                            if (dialerHelper != null)
                                dialerHelper.flash();
                        }
                    }
                }
            });
            noteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    touchActivity();
                    // For SIP calls the button is the video toggle and does nothing while the call
                    // is on hold (16); for other calls it starts the notes activity by class name
                    // and logs a failure.
                    if (activeKey != null && activeKey.startsWith("SIP")) {
                        if (activeCall.status != 16)
                            requestVideo();
                    }
                    else {
                        try {
                            Intent intent = new Intent();
                            intent.setClassName("com.bratanex.notes", "com.bratanex.notes.NewNoteActivity");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            LogUtil.logException("ZiTEL.InCallUI", e);
                        }
                    }
                }
            });
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    touchActivity();
                    // Allowed with no call, with a non-SIP call, or with a SIP call whose
                    // conference button is enabled. The window saves its state, goes transparent
                    // and tells the dialer (showui 1) before opening the conference picker or
                    // contacts.
                    if (activeCall == null || !activeCall.key.startsWith("SIP") || activeCall.confEnabled) {
                        saveState();
                        setWindowAlpha(0.0f);
                        Bundle b = new Bundle();
                        Intent i = new Intent("bratanex.dialer.ACTION");
                        b.putString("act", "InCallUI");
                        b.putInt("showui", 1);
                        b.putString("active", activeKey);
                        i.putExtras(b);
                        SysUtil.sendDialerBroadcast(appContext, i);
                        if (activeCall != null && activeCall.confEnabled) {
                            if (showVideo)
                                teleVideo(stripAccount(activeKey), false);
                            Intent itt = new Intent();
                            itt.setClassName(getPackageName(), "com.bratanex.dialer.ui.DialtactsActivity");
                            itt.putExtra("action", "CONF");
                            itt.putExtra("active", activeKey);
                            itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(itt);
                        }
                        else {
                            Intent itt = new Intent();
                            itt.setClassName(getPackageName(), "com.bratanex.dialer.ui.ContactsActivity");
                            itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(itt);
                        }
                    }
                }
            });
            transferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    touchActivity();
                    // Needs both canTransfer and transferEnabled. An established transfer (2)
                    // stays 2, otherwise state becomes 1. SIP transfers open DialtactsActivity in
                    // TRANSFER mode; other calls go through checkTransfer, which opens the menu
                    // when targets are found and transferState is not 0.
                    if (activeCall != null && activeCall.canTransfer && activeCall.transferEnabled) {
                        if (transferState != 2)
                            transferState = 1;
                        updateTransferButton(0);
                        if (activeCall.key.startsWith("SIP")) {
                            saveState();
                            setWindowAlpha(0.0f);
                            Bundle b = new Bundle();
                            Intent i = new Intent("bratanex.dialer.ACTION");
                            b.putString("act", "InCallUI");
                            b.putInt("showui", 1);
                            b.putString("active", activeKey);
                            i.putExtras(b);
                            SysUtil.sendDialerBroadcast(appContext, i);
                            Intent itt = new Intent();
                            itt.setClassName(getPackageName(), "com.bratanex.dialer.ui.DialtactsActivity");
                            itt.putExtra("action", "TRANSFER");
                            itt.putExtra("active", activeKey);
                            itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(itt);
                        }
                        else {
                            checkTransfer(activeCall);
                        }
                    }
                }
            });
            // Toggles by the call's flag; start sets the flag before the command and stop clears
            // it.
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    touchActivity();
                    if (activeCall != null) {
                        if (activeCall.recording)
                            stopRecording();
                        else
                            startRecording(getApplicationContext());
                    }
                }
            });

            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    touchActivity();
                    if (activeCall == null) {
                        LogUtil.logError("ZiTEL.InCallUI", "activeCall is null!!!");
                    } else {
                        // Asks DialHelper for the opposite state and keeps what it reports;
                        // without tele, the system microphone is set too and its real state
                        // overwrites the flag.
                        boolean mute = !activeCall.muted;
                        activeCall.setMuted(micMute(mute));
                        if (!TeleConfig.isTeleAvailable()) {
                            AudioManager aum = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            aum.setMicrophoneMute(mute);
                            activeCall.setMuted(aum.isMicrophoneMute());
                            LogUtil.logDebug("ZiTEL.InCallUI", "isMute: " + activeCall.muted);
                        }
                        updateMuteButton();
                    }
                }
            });

            // These buttons change the media stream volume, not the ring stream used by the ring
            // buttons.
            volUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    touchActivity();
                    AudioManager aum = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    aum.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
            });
            volDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    touchActivity();
                    AudioManager aum = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    aum.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
            });

            //extra info
            extraText1.setOnClickListener(new View.OnClickListener() {
                // With a resolved customer the first three texts act as tabs (call buttons,
                // history, customer info), as labelled by showCallInfo; without one, each text is
                // a "label：value" line, and a tap opens the customer matching its value.
                @Override
                public void onClick(View view) {
                    if (customer != null)
                        setViewMode(SHOW_ACTION);
                    else
                        openCustomer((TextView)view);
                }
            });
            extraText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (customer != null)
                        setViewMode(SHOW_HISTORY);
                    else
                        openCustomer((TextView)view);
                }
            });
            extraText3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (customer != null)
                        setViewMode(SHOW_CUSTOMER_INFO);
                    else
                        openCustomer((TextView)view);
                }
            });

            // The fourth text opens the note editor only when a customer is known.
            extraText4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (customer != null)
                        showMemo();
                }
            });

            // The pad keeps the whole entry in its tag and only the last character is new.
            // Example: tag "123" shows "123" and sends and plays "3".
            dialpad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    touchActivity();
                    String digit = (String)view.getTag();
                    int len = digit.length();
                    keyInEdit.setText(digit);
                    if (len > 0) {
                        keyInEdit.setSelection(len, len);
                        digit = digit.substring(digit.length() - 1);
                        sendKey(digit);
                        dtmfPlayer.playTone(appContext, digit);
                    }
                }
            });

            // A tap on the video toggles the call controls over the picture, hides the top bar and
            // clears the controls' background.
            videoHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallView(callView.getVisibility() != View.VISIBLE);
                    topBar.setVisibility(View.INVISIBLE);
                    callView.setBackgroundResource(0);
                }
            });

            wakeLockSwapped = false;

            //Create PowerManager for Proximity Wakelock
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The dim lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when the window appears
            // for a call.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ZiTEL.InCallUI");

            // Without tele the window manages the proximity sensor itself: far releases the lock,
            // near takes a screen-off lock.
            if (!TeleConfig.isTeleAvailable()) {
                sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                proximityListener = new SensorEventListener() {
                    @Override
                    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
                        //Ignore.
                    }

                    @Override
                    public void onSensorChanged(final SensorEvent event) {
                        // A reading equal to the sensor's maximum range counts as far and releases
                        // the lock; any other value counts as near.
                        if (event.values[0] == proximitySensor.getMaximumRange()) {
                            if (wakeLock.isHeld()) {
                                wakeLock.setReferenceCounted(false);
                                wakeLock.release();
                            }
                        } else {
                            // The dim lock is swapped once for the proximity lock; later near
                            // readings only acquire it again.
                            if (!wakeLockSwapped) {
                                wakeLockSwapped = true;
                                if (wakeLock.isHeld())
                                    wakeLock.release();
                                //32: PROXIMITY_SCREEN_OFF_WAKE_LOCK
                                wakeLock = powerManager.newWakeLock(32, "ZiTEL.InCallUI");
                            }
                            if (!wakeLock.isHeld()) {
                                wakeLock.acquire();
                            }
                            // Holding the phone near during a connected call (ringing layout
                            // hidden) turns the speaker off; while ringing, the speaker is left
                            // alone.
                            if (callInLayout.getVisibility() != View.VISIBLE) {
                                if (activeCall != null) {
                                    activeCall.setSpeakerOn(false);
                                    if (!TeleConfig.isTeleAvailable())
                                        setSpeakerMode(2, activeCall.speakerOn);
                                    updateHandsFreeButton();
                                }
                                else {
                                    LogUtil.logError("ZiTEL.InCallUI", "activeCall is null!!!");
                                }
                            }
                        }
                    }
                };
            }

            // Needs wakeLock, and without tele the sensor objects, to exist; both are created
            // above.
            showWindow(true);
            // These flags let the window show over the lock screen and dismiss the keyguard.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            lp.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            getWindow().setAttributes(lp);

            //RegisterBroadcastReceiver
            IntentFilter intent = new IntentFilter();
            // Both call event actions go to callReceiver, which forwards them to onInCallNotify or
            // onTeleNotify.
            intent.addAction("bratanex.tele.INCALL_NOTIFY");
            intent.addAction(TELE_NOTIFY);
            registerReceiver(callReceiver, intent);

            // Set before the callback is registered, so the acts replayed by syncState pass the
            // initDone check.
            initDone = true;

            // syncState runs only when registerCallback succeeds; otherwise the window waits for
            // broadcasts.
            LogUtil.logInfo("ZiTEL.InCallUI", "InCallUI: showWindow done.");
            //Register the Callback now, then sync state
            if (dialerHelper.registerCallback(stateListener))
                syncState();
        }
    }

    /**
     * 弹出通话界面，拨打/来电/挂机时
     * @param show true: Show Window; false: Close Window
     */
    public void showWindow(boolean show)
    {
        // Showing acquires the wake lock and redraws the controls but keeps the call list; closing
        // clears only the active pointers, and resetCallUI clears the list once the window is
        // dead.
        if (show) {
            LogUtil.logDebug("ZiTEL.InCallUI", "showWindow: stsSaved=" + stateSaved + ", activeKey=" + activeKey);
            acquireWakeLock();
            showCallState();    //Show Call State
        } else {
            // Clearing stateSaved stops onResume from restoring the closing window; without tele
            // the speakerphone is turned off.
            stateSaved = false;
            releaseVideo();
            if (!TeleConfig.isTeleAvailable()) {
                AudioHelper.setSpeakerphone(this, false);
            }
            activeCall = null;
            activeKey = null;

            LogUtil.logDebug("ZiTEL.InCallUI", "reset & finish: stsSaved=" + stateSaved);
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the window is in the foreground, so a call cannot be dismissed
        // that way.
        if (!foreground)
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The cleanups share one try block, so an exception skips the cleanups after it;
        // callReceiver is skipped when removeCall has already unregistered it and set it to null.
        super.onDestroy();
        isAlive = false;
        if (instance == this)
            instance = null;

        try {
            releaseVideo();
            releaseWakeLock();
            if (dtmfPlayer != null) dtmfPlayer.release();
            // Skipped when removeCall has already unregistered it and set it to null.
            if (callReceiver != null) {
                unregisterReceiver(callReceiver);
            }

            // The close receiver is unregistered only if receiverRegistered says it is registered.
            registerCloseReceiver(false);

            if (proximityListener != null && !TeleConfig.isTeleAvailable())
                sensorManager.unregisterListener(proximityListener);

            if (actionDialog != null)
                actionDialog.dismiss();
        }
        catch (Exception e) {
            LogUtil.logException("ZiTEL.InCallUI", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same dispatch as onCreate: an ACTION_CALL intent first, then a transfer or conference
        // add, otherwise the extras as a new or known call.
        lastIntentTime = System.currentTimeMillis();
        intentAction = intent.getAction();
        //android.intent.action.CALL, tel:xxx
        if ((!Intent.ACTION_CALL.equals(intentAction) || !doActionCall("onNewIntent", intent)) && !handleExtraIntent(intent)) {
            // Unlike onCreate, the call list visibility is not reset here, so updateCallList
            // decides it.
            Bundle messageBundle = intent.getExtras();
            if (messageBundle != null) {
                setInfo(messageBundle, true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The context is refreshed on every resume because the static field may have been set by
        // another instance.
        appContext = getApplicationContext();
        foreground = true;

        // The flag is cleared before restoring so a second resume does not redraw again.
        if (stateSaved) {
            LogUtil.logDebug("ZiTEL.InCallUI", "onResume: stsSaved=" + stateSaved + ", actived=" + activeKey + " (" + calls.size() + ")");
            stateSaved = false;
            if (calls.size() > 0 && activeCall != null) {
                restoreCalls();
            }
        }
        // The alpha goes back to 1 after saveState/setWindowAlpha(0) or setForeground(false) made
        // the window transparent.
        setWindowAlpha(1.0f);
        registerCloseReceiver(true);
        // checkTransfer returns at once on a null call.
        checkTransfer(activeCall);

        // Tells the dialer the window is visible again with showui 3; setForeground sends 2 or 1
        // and the hide paths send 1.
        Bundle b = new Bundle();
        Intent i = new Intent("bratanex.dialer.ACTION");
        b.putString("act", "InCallUI");
        b.putInt("showui", 3);
        b.putString("active", activeKey);
        i.putExtras(b);
        SysUtil.sendDialerBroadcast(appContext, i);
    }

    /**
     * Per-call state kept in the static list; key identifies the call and may grow longer in
     * findCallByKey. Flags such as muted and speakerOn are per call and feed the buttons only for
     * the active call.
     */
    static class CallInfo {
        /**
         * Written by showCallInfo whenever status is above 0.
         */
        int lastStatus;                 //上一次非0的电话状态
        String name;
        String number;                  //电话号码
        String title;                   //职务名称
        String extra;                   //附加信息, ";;" 分隔
        String line;                    //线路接入号码
        String info;
        String tips;                    //提示, 首字符为等级
        String icon;                    //头像: account/number
        boolean canTransfer;            //转接是否可用
        boolean transferEnabled;
        boolean confEnabled;            //会议是否可用
        private int status;             //电话状态: 1=来电, 2=拨出, 3=通话中, 16=Hold, 18=被Hold
        private boolean incoming;
        private boolean athEnabled;
        private boolean muted;          //麦克风禁用
        private boolean speakerOn;      //免提
        private boolean recording;      //是否正在录音
        private boolean streaming;      //Video Streaming
        String key;

        CallInfo(String id) {
            key = id;
        }

        int getStatus() {
            return status;
        }

        /**
         * When a call becomes connected (3) without tele, the speaker route is applied using the
         * active call's flag and the button is redrawn.
         */
        void setStatus(int value) {
            LogUtil.logDebug("ZiTEL.InCallUI", "setStatus: " + key + ", " + status + " >> " + value);
            status = value;
            if (value == 3 && !TeleConfig.isTeleAvailable() && instance != null) {
                instance.setSpeakerMode(0, activeCall.speakerOn);
                instance.updateHandsFreeButton();
            }
        }

        void setStreaming(boolean value) {
            streaming = value;
        }

        void setIncoming(boolean value) {
            incoming = value;
        }

        void setRecording(boolean value) {
            recording = value;
        }

        void setAthEnabled(boolean value) {
            athEnabled = value;
        }

        void setMuted(boolean value) {
            muted = value;
        }

        void setSpeakerOn(boolean value) {
            speakerOn = value;
        }
    }

    /**
     * 切换呼叫
     * @param key
     * @param accept true: accept; false: hold;
     */
    private void switchToCall(String key, boolean accept) {
        // Switches closer than 3000 ms apart are ignored. Example: a second tap 1 s after the
        // first only logs.
        long switchTime = System.currentTimeMillis();
        if (switchTime - lastSwitchTime < 3000) {
            LogUtil.logError("ZiTEL.InCallUI", "Switching time=" + (switchTime - lastSwitchTime) + " return. to=" + key);
        }
        else {
            LogUtil.logDebug("ZiTEL.InCallUI", "switchToCall: " + activeKey + " >> " + key + " ... " + accept);
            lastSwitchTime = switchTime;
            // If the current call is already held (16), no hold event will follow, so the switch
            // finishes at once through onHoldSwitchTo.
            if (activeCall.status == 16) {
                pendingKey = key;
                pendingHold = accept;
                holdStartTime = System.currentTimeMillis();
                onHoldSwitchTo();
            }
            else if (activeCall.status == 1 || dialHold(stripAccount(activeKey))) {
                // A ringing current call (1) needs no hold; otherwise the switch waits for the
                // HOLD event that confirms dialHold, see onHoldSwitchTo.
                pendingKey = key;
                pendingHold = accept;
                holdStartTime = System.currentTimeMillis();
            }
            else {
                LogUtil.logError("ZiTEL.InCallUI", "dialHold failed! " + activeKey);
            }
        }
    }

    /**
     * Show / Hide 视频窗口
     *
     * @param show: true = Show Window, false = Hide Window
     */
    private void showVideoWindow(final boolean show) {
        // Showing switches to full screen, keeps the screen on and uses the video text colour; the
        // note button's icon follows showVideo.
        LogUtil.logDebug("ZiTEL.InCallUI", "showVideoWindow: showVideo " + showVideo + " >> " + show);
        videoHolder.setVisibility(show ? View.VISIBLE : View.GONE);
        showVideo = show;

        setTopDrawable(noteButton, (showVideo) ? R.drawable.video_off : R.drawable.video);
        if (show) {
            cameraFailed = false;
            //全屏窗口
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setButtonTextColor(videoTextColor);
        }
        else {
            // On hide the call view's visibility flips, the top bar returns and the light
            // background and normal text colour come back.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showCallView(callView.getVisibility() != View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            callView.setBackgroundResource(R.color.colorLightBg);
            setButtonTextColor(textColor);
        }
    }

    /**
     * 创建VideoProducer，VideoDecoder
     */
    private void createVideoViews(String source) {
        // Always shows the video window and hides the controls first; when a producer already
        // exists (restoring after resume) it stops there and nothing is rebuilt.
        try {
            LogUtil.logWarn("ZiTEL.InCallUI", source + ".createVideoViews: showVideo=" + showVideo);
            showVideoWindow(true);
            showCallView(false);

            if (videoProducer != null)
                return;

            // The saved drag position is used first; by default the preview sits at the right edge
            // at the camera_view_top offset.
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            dragX = appPrefs.getInt("vCameraX", screenWidth - cameraWidth);
            dragY = appPrefs.getInt("vCameraY", getResources().getDimensionPixelSize(R.dimen.camera_view_top));

            cameraView = new SurfaceView(appContext);

            videoHolder.addView(cameraView);
            ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
            layoutParams.width = cameraWidth;
            layoutParams.height = cameraHeight;
            cameraView.setLayoutParams(layoutParams);

            cameraView.setX(dragX);
            cameraView.setY(dragY);

            // A transparent surface placed on top, so the camera preview floats over the decoder
            // view added later.
            cameraView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            cameraView.setZOrderOnTop(true);
            cameraView.setZOrderMediaOverlay(true);

            cameraView.setOnTouchListener(dragListener);
            // Defaults when the account is not found: 640x480 at 15 fps and 512*1024 = 524288
            // bit/s; otherwise the account's VideoConfig wins.
            int winWidth = 640;
            int winHeight = 480;
            int fps = 15;
            int bitRate = 512*1024;
            int colon = activeKey.indexOf(':');
            SipAccount sipAccount = SipAccount.findAccount(activeKey.substring(0, colon));
            if (sipAccount != null) {
                VideoConfig vc = sipAccount.getVideo();
                winWidth = vc.getWidth();
                winHeight = vc.getHeight();
                fps = vc.getFrameRate();
                bitRate = vc.getBitrate();
                LogUtil.logDebug("ZiTEL.InCallUI", "VideoProducer: " + winWidth + "x" + winHeight + "@" + fps + "fps");
            }
            // Producer and decoder get the same "fifo" app directory path.
            videoProducer = new VideoProducer(winWidth, winHeight, fps, bitRate, getDir("fifo", 0).getAbsolutePath(), cameraView.getHolder(), new VideoProducer.CameraErrorListener() {
                @Override
                public void onCameraError() {
                    LogUtil.logWarn("ZiTEL.InCallUI", "VideoProducer: open camera failure! " + cameraFailed);
                    // Only the first camera error of a session shows a dialog; OK or the timeout
                    // posts MSG_END_STREAM, which asks to turn video off.
                    if (!cameraFailed) {
                        cameraFailed = true;
                        try {
                            if (videoDialog != null)
                                videoDialog.dismiss();
                            videoDialog = new AlertDialogBuilder(InCallWindow.this).build().setTitle(R.string.str_error).setMessageResId(R.string.err_open_camera).setCancelable(false)
                                    .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            handler.sendEmptyMessage(MSG_END_STREAM);
                                            videoDialog = null;
                                        }
                                    }).setTimeout(32, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            handler.sendEmptyMessage(MSG_END_STREAM);
                                            videoDialog = null;
                                        }
                                    });
                            videoDialog.show();
                        } catch (Exception e) {
                            LogUtil.logWarnThrowable("ZiTEL.InCallUI", "", e);
                        }
                    }
                }
            });

            final SurfaceView decoderView = new SurfaceView(appContext);

            videoHolder.addView(decoderView);

            ViewGroup.LayoutParams params = decoderView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            decoderView.setLayoutParams(params);

            // The decoder view fills the holder until the first size callback.
            decoderView.setZOrderMediaOverlay(true);
            videoDecoder = new VideoDecoder(getDir("fifo", 0).getAbsolutePath(), decoderView.getHolder(), new VideoDecoder.DecodeSizeListener() {
                @Override
                public void onSizeChanged(int pictureWidth, int pictureHeight) {
                    // Fits the picture to the screen width, or to the height when that would be
                    // too tall. Example: screen 1080x1920 and picture 640x480 give 1080x810;
                    // picture 360x1280 gives 3840 rows at full width, so it becomes 540x1920.
                    // Sizes of 64 or less are only logged.
                    if (pictureWidth > 64 && pictureHeight > 64) {
                        int sWidth = screenWidth;
                        int sHeight = screenWidth * pictureHeight / pictureWidth;
                        if (sHeight > screenHeight) {
                            sWidth = screenHeight * pictureWidth / pictureHeight;
                            sHeight = screenHeight;
                        }
                        LogUtil.logError("ZiTEL.InCallUI", "AvcDecoder.onPictureSizeChanged: " + pictureWidth + "x" + pictureHeight + " >> " + sWidth + "x" + sHeight);
                        final int finalWidth = sWidth;
                        final int finalHeight = sHeight;
                        // Layout changes go through handler.post so they run on the handler's
                        // thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup.LayoutParams layoutParams = decoderView.getLayoutParams();
                                layoutParams.width = finalWidth;
                                layoutParams.height = finalHeight;
                                decoderView.setLayoutParams(layoutParams);
                                // Centred vertically; if the top gap is smaller than the camera
                                // height, the video moves to end cameraHeight + 3 above the
                                // bottom. Example: screen 1920, video 1440, camera 480 give y 240,
                                // then -3, clamped to 0.
                                int y = (screenHeight - finalHeight) / 2;   //in middle
                                //避免与Camera窗口重叠
                                if (y > 0 && y < cameraHeight)
                                    y = screenHeight - finalHeight - cameraHeight - 3;
                                if (y < 0)
                                    y = 0;
                                decoderView.setY(y);
                            }
                        });
                    }
                    else {
                        LogUtil.logError("ZiTEL.InCallUI", "AvcDecoder.onPictureSizeChanged: " + pictureWidth + "x" + pictureHeight);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.logErrorThrowable("ZiTEL.InCallUI", "VideoProducer", e);
        }
    }

    /**
     * 按key前缀查找通话，key更长时更新通话的key
     */
    private CallInfo findCallByKey(String key) {
        // Prefix match in list order: stored "SIP1:101" matches "SIP1:101@h", and the stored key
        // (and activeKey, if it was active) is replaced with the longer one. The first entry whose
        // key is a prefix wins.
        for (int i = 0; i < calls.size(); i++) {
            if (key.startsWith(calls.get(i).key)) {
                if (key.length() > calls.get(i).key.length()) {
                    LogUtil.logDebug("ZiTEL.InCallUI", "Key updated: " + calls.get(i).key + " >> " + key);
                    if (calls.get(i).key.equals(activeKey))
                        activeKey = key;
                    calls.get(i).key = key;
                }
                return calls.get(i);
            }
        }
        return null;
    }

    /**
     * Every action button changes colour together when video mode starts or ends.
     */
    private void setButtonTextColor(int color) {
        flashButton.setTextColor(color);
        noteButton.setTextColor(color);
        contactButton.setTextColor(color);
        volUpButton.setTextColor(color);
        transferButton.setTextColor(color);
        recordButton.setTextColor(color);
        muteButton.setTextColor(color);
        volDownButton.setTextColor(color);
        handsFreeButton.setTextColor(color);
        padButton.setTextColor(color);
    }

    /**
     * SIP calls toggle between hold and resume labels with holdingView showing while held; other
     * calls show flash, greyed when transfer is off. The state argument does not change the
     * result.
     */
    private void updateFlashButton(final int state) {
        int resId = R.drawable.flash;
        if (activeCall != null && flashButton != null) {
            if (activeCall.key.startsWith("SIP")) {
                if (activeCall.status == 16) {
                    setTopDrawable(flashButton, R.drawable.resume);
                    flashButton.setText(getResources().getString(R.string.call_resume));
                    holdingView.setVisibility(View.VISIBLE);
                }
                else {
                    setTopDrawable(flashButton, R.drawable.hold);
                    flashButton.setText(getResources().getString(R.string.call_hold));
                    holdingView.setVisibility(View.GONE);
                }
            }
            else {
                if (activeCall.transferEnabled) {
                    setTopDrawable(flashButton, R.drawable.flash);
                    flashButton.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                }
                else {
                    resId = (!activeCall.transferEnabled) ? R.drawable.flash_disabled : resId;
                    setTopDrawable(flashButton, resId);
                    flashButton.setTextColor(getResources().getColor(R.color.colorSecondaryText));
                }
                flashButton.setText(getResources().getString(R.string.call_flash));
                holdingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 转接状态，需要改变图标
     * @param state Status of Active Call
     */
    private void updateTransferButton(int state) {
        // Does nothing without an active call. A SIP call always enables transfer but allows it
        // only while connected (3), and the note button becomes the video button. The argument
        // does not change the result.
        int resId;
        int iconStringId = R.string.call_transfer;
        int color;
        if (activeCall != null) {
            if (activeCall.key.startsWith("SIP")) {
                activeCall.transferEnabled = true;
                activeCall.canTransfer = (activeCall.status == 3);

                noteButton.setText(R.string.call_video);
                setTopDrawable(noteButton, (showVideo) ? R.drawable.video_off : R.drawable.video);
            }
            else {
                noteButton.setText(R.string.call_keynote);
                setTopDrawable(noteButton, R.drawable.callnote);
            }
            // Icon stays plain while idle, turns on for states 1 and 2, and only state 2 changes
            // the label to transferring.
            if (activeCall.canTransfer && activeCall.transferEnabled) {
                resId = (transferState == 0) ? R.drawable.transfer : R.drawable.transfer_on;
                iconStringId = (transferState == 2) ? R.string.call_transfering : iconStringId;
                color = (showVideo) ? videoTextColor : getResources().getColor(R.color.colorPrimaryText);
            }
            else {
                resId = R.drawable.transfer_disabled;
                color = getResources().getColor(R.color.colorSecondaryText);
            }

            if (transferButton != null) {
                setTopDrawable(transferButton, resId);
                transferButton.setText(iconStringId);
                transferButton.setTextColor(color);
            }
            // Contact and flash buttons are redrawn too, because conference and hold rules depend
            // on the same status.
            updateContactButton();    //Conf Button State
            updateFlashButton(3);   //Hold State
        }
    }

    /**
     * 移除通话，没有通话时关闭窗口
     */
    private void removeCall(String key) {
        // A key starting "PSTN:pstn@" and longer than 11 chars, such as "PSTN:pstn@ab", is matched
        // as "PSTN:pstn".
        boolean removed = false;
        if (key != null && key.length() > 11 && key.startsWith("PSTN:pstn@")) {
            LogUtil.logError("ZiTEL.InCallUI", "removeCall: " + key + ", active=" + activeKey + ", calls=" + calls.size());
            key = "PSTN:pstn";
        }
        else
            LogUtil.logDebug("ZiTEL.InCallUI", "removeCall: " + key + ", active=" + activeKey + ", calls=" + calls.size());
        // At most one entry goes. Removing the active call also ends video mode and clears
        // activeKey and activeCall.
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).key.equals(key)) {
                removed = true;
                calls.remove(i);
                if (key.equals(activeKey)) {
                    if (showVideo) {
                        showVideo = false;
                        LogUtil.logDebug("ZiTEL.InCallUI", "removeCall: showVideo >> false, " + key);
                    }
                    activeCall = null;
                    activeKey = null;
                }
                LogUtil.logInfo("ZiTEL.InCallUI", "Call Removed. " + key + ", active=" + activeKey + ", calls=" + calls.size());
                break;
            }
        }

        // With no calls left the window closes and the receiver is unregistered and nulled, so
        // onDestroy skips it.
        if (calls.size() < 1) {
            showWindow(false);
            if (callReceiver != null) {
                unregisterReceiver(callReceiver);
            }
            callReceiver = null;
        }
        else if (removed) {
            // The first remaining call becomes active; a held one (16) gets a hold command, and
            // the controls and info are redrawn.
            if (activeKey == null) {
                activeKey = calls.get(0).key;
                activeCall = calls.get(0);
                if (activeCall.status == 16)
                    dialHold(stripAccount(activeKey));
                showCallState();
                showCallInfo(activeCall, false);
            }
            updateCallList((CallInfo) null);
            dumpCalls();
        }
    }

    private void showKeypad(boolean shown)
    {
        // Both branches close the history list and the divider and clear the entry, so opening or
        // closing the pad always starts empty.
        keypadShown = shown;
        if (shown) {
            setTopDrawable(padButton, R.drawable.keypad_on);
            act1Layout.setVisibility(View.GONE);
            act2Layout.setVisibility(View.GONE);
            keyInEdit.setVisibility(View.VISIBLE);
            dialpad.setVisibility(View.VISIBLE);
            extraNoteText.setVisibility(View.GONE);
        }
        else {
            // Closing the pad returns to the button view without going through setViewMode.
            viewMode = SHOW_ACTION;
            setTopDrawable(padButton, R.drawable.keypad);
            act1Layout.setVisibility(View.VISIBLE);
            act2Layout.setVisibility(View.VISIBLE);
            keyInEdit.setVisibility(View.GONE);
            dialpad.setVisibility(View.GONE);
            extraNoteText.setText((customer == null) ? "" : customer.note);
            extraNoteText.setVisibility(View.VISIBLE);
        }
        scrollView.setVisibility(View.VISIBLE);
        recentsList.setVisibility(View.GONE);
        noteDivider.setVisibility(View.GONE);

        dialpad.clearKeyin();
        keyInEdit.setText("");
    }

    private Toast toast = null;

    /**
     * One Toast instance is reused, so a new message replaces the text of one still shown.
     */
    private void showToast(int content) {
        if (toast == null) {
            toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        }
        else
            toast.setText(content);
        // Placed at a quarter of the screen height from the top. Example: 1920 >> 2 = 480.
        toast.setGravity(Gravity.TOP, 0, screenHeight >> 2);
        toast.show();
    }

    /**
     * 前台显示
     * @param value
     */
    private void setForeground(final boolean value) {
        // Runs only on a real change; the window stays alive but becomes transparent in the
        // background, the dialer gets showui 2 or 1, and the close receiver follows the state.
        if (value != foreground) {
            foreground = value;
            setWindowAlpha((foreground) ? 1.0f : 0.0f);
            Bundle b = new Bundle();
            Intent i = new Intent("bratanex.dialer.ACTION");
            b.putString("act", "InCallUI");
            b.putInt("showui", (foreground) ? 2 : 1);
            b.putString("active", activeKey);
            i.putExtras(b);
            SysUtil.sendDialerBroadcast(appContext, i);
            registerCloseReceiver(foreground);
        }
    }

    /**
     * Tags hold either the account or a conference member string, as set in updateConference.
     */
    private boolean hasConfIcon(String key) {
        for (int i = 0; i < confsLayout.getChildCount(); i++) {
            if (key.equals((String) confsLayout.getChildAt(i).getTag()))
                return true;
        }
        return false;
    }

    /**
     * 转接电话
     * @param number
     */
    private void transferTo(String number)
    {
        // An empty number is what the transfer menu sends to cancel; nothing is sent when no
        // helper exists.
        if (dialerHelper == null)
            dialerHelper = DialHelper.getInstance();
        if (dialerHelper != null)
            dialerHelper.transfer(number);
    }

    public static void resetCallUI() {
        // Acts only when no window is alive; the log line appears only when there was something to
        // clear.
        if (!isAlive && calls != null) {
            if (stateSaved || calls.size() > 0 || activeKey != null)
                LogUtil.logError("ZiTEL.InCallUI", "resetCallUI: stsSaved=" + stateSaved + ", calls=" + calls.size() + ", hook=" + hookState + ", active=" + activeKey);
            stateSaved = false;
            hookState = -1;
            calls.clear();
            activeKey = null;
            activeCall = null;
        }
    }

    /**
     * 去掉key中 "账号:" 前缀
     */
    private String stripAccount(String key) {
        // Cuts everything up to the first colon. Example: "SIP1:101@h" gives "101@h"; a key
        // without a colon or a null key comes back unchanged.
        if (key != null) {
            int pos = key.indexOf(':');
            if (pos >= 0)
                key = key.substring(pos + 1);
        }
        return key;
    }

    private CallHistoryAdapter recentsAdapter;
    private RecyclerView recentsList;

    private void loadRecents(String number) {
        // Adapter and list setup happen on first use; later calls only clear and refill.
        if (recentsAdapter == null){
            recentsList.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
            recentsList.setLayoutManager(layoutManager);
            recentsList.setItemAnimator(new DefaultItemAnimator());
            recentsAdapter = new CallHistoryAdapter(getApplicationContext(), handler);
            recentsList.setAdapter(recentsAdapter);
        }
        recentsAdapter.clear();
        // A null number leaves an empty list, which is the case when no customer is known.
        if (number == null) {
            recentsAdapter.notifyDataSetChanged();
            return;
        }

        int size = number.length();
        String where = "number LIKE ?";
        // The query matches the last 8 digits as a suffix. Example: "13812345678" becomes
        // "%12345678"; rows are then checked again with isSameNumber.
        String[] whereArgs = new String[] {"%" + ((size > 8) ? number.substring(size - 8) : number)};
        if (SimHelper.hasMessageIdColumn)
            where += " AND messageid is NULL";
        String ORDER_BY = "date DESC";

        // SQL LIMIT is added only when maxRecents is at least 50; the loop below stops at the same
        // count.
        Cursor cursor = getContentResolver().query(SimHelper.callLogUri(),
                SimHelper.callLogColumns(), where, whereArgs, ORDER_BY + ((SetupOptions.maxRecents >= 50) ? " LIMIT " + SetupOptions.maxRecents : ""));

        if (cursor != null)
        {
            int sub = -1;
            if (SimHelper.subIdKey != null)
            {
                sub = cursor.getColumnIndex(SimHelper.subIdKey);
            }
            while (cursor.moveToNext())
            {
                // Columns are read by position, so they depend on the order of
                // SimHelper.callLogColumns(): 0 mode, 1 date, 2 number, 3 duration, 4 passed to
                // addRecord.
                String number2 = PstnHelper.stripExtPrefix(cursor.getString(2));
                if (!PhoneNumberLocator.isSameNumber(number2 , number))
                    continue;
                // Modes 4 and 9 become 5. With tele, modes above 6 are dropped; without it, 6
                // becomes 5 and modes above 5 are dropped.
                int callMode = cursor.getInt(0);
                if (callMode == 4 || callMode == 9)
                    callMode = 5;

                if (TeleConfig.isTeleAvailable())
                {
                    if (callMode > 6)
                        continue;
                }
                else if (callMode == 6)
                    callMode = 5;
                else if (callMode > 5)
                    continue;

                int subId = (sub > 0) ? cursor.getInt(sub) : -1;

                long date = cursor.getLong(1);
                long duration = cursor.getLong(3);
                int size2 = recentsAdapter.addRecord(subId, callMode, date, number2, duration, cursor.getInt(4), false, false);
                if (size2 >= SetupOptions.maxRecents && SetupOptions.maxRecents >= 50)
                    break;
            }
            cursor.close();
        }
        recentsAdapter.notifyDataSetChanged();
        // Scrolls to the last row added.
        recentsList.scrollToPosition(recentsAdapter.getItemCount() - 1);
    }

    /**
     * INCALL_NOTIFY 的处理
     */
    private void onInCallNotify(Bundle b) {
        // The call is found by exact key, then by a ":<peer>" key suffix, then falls back to the
        // active call. "close" and the idle check come before initDone, so they work during setup.
        if (b == null)
            return;
        String act = b.getString("act");
        String key = b.getString("key");
        String peer = b.getString("peer");
        CallInfo call = null;
        if (key != null) {
            for (int i = 0; i < calls.size(); i++) {
                if (key.equals(calls.get(i).key)) {
                    call = calls.get(i);
                    break;
                }
            }
        }
        if (call == null && peer != null) {
            String suffix = ":" + peer;
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i).key.endsWith(suffix)) {
                    call = calls.get(i);
                    break;
                }
            }
        }
        if (call == null)
            call = activeCall;

        if (call == null && peer == null) {
            LogUtil.logError("ZiTEL.InCallUI", "act=" + act + ", CallInfo is null! key=" + key + ", peer=" + peer + ", active=" + activeKey
                    + ", calls=" + calls.size());
        }
        else if ("close".equals(act)) {
            // "close" removes by the given key even when the call was found only through peer or
            // the active fallback.
            removeCall(key);
        }
        else if (!dialing && dialerHelper.refreshCallStatus() == 0) {
            // When not dialing and DialHelper reports status 0, any event closes the call.
            LogUtil.logDebug("ZiTEL.InCallUI", "Status is IDLE, closeUI: act=" + act + ", " + key);
            removeCall(key);
        }
        else if (!initDone) {
            LogUtil.logDebug("ZiTEL.InCallUI", "act=" + act + ", initdone is false, return.");
        }
        else if ("setinfo".equals(act)) {
            setInfo(b, false);
        }
        else if ("hookstate".equals(act)) {
            // Only "sync" actions change the hook state.
            String action = b.getString("action");
            int state = b.getInt("state");
            if ("sync".equals(action))
                setHookState(state);
        }
        else if ("number".equals(act)) {
        }
        else if ("icon".equals(act) && call != null) {
            // Stores the number on the call and rebuilds its "account/number" icon.
            String name = b.getString("name");
            call.number = b.getString("number");
            setIcon(name, call.number, call);
        }
        else if ("streaming".equals(act) && call != null) {
            // A streaming call counts as connected; showCallInfo stops turning it back into
            // ringing.
            LogUtil.logDebug("ZiTEL.InCallUI", "act=" + act + ", inStreaming > true. key=" + call.key + ", activeKey=" + activeKey);
            call.setStreaming(true);
            call.setStatus(3);
        }
        else if ("requestVideo".equals(act)) {
            showVideoRequest(peer);
        }
        else if ("startVideo".equals(act)) {
            LogUtil.logError("ZiTEL.InCallUI", act + ", peer=" + b.getString("peer") + ", requestVideo=" + videoRequested);
            // Video views are built only when the event's "video" flag is true; the pending
            // request is cleared either way.
            if (b.getBoolean("video"))
                createVideoViews("recv");
            videoRequested = false;
        }
        else if ("stopStream".equals(act) || "stopVideo".equals(act) || "rejectVideo".equals(act)) {
            LogUtil.logWarn("ZiTEL.InCallUI", act + ", peer=" + b.getString("peer") + ", requestVideo=" + videoRequested + ", showVideo=" + showVideo);
            // When this side asked and video is not showing, a denied toast appears; the video
            // views are torn down in every case.
            if (videoRequested) {
                videoRequested = false;
                if (!showVideo)
                    showToast(R.string.str_video_request_denied);
            }
            destroyVideoViews();
        }
        else if ("recording".equals(act) && call != null) {
            call.setRecording(true);
            updateRecordButton();
        }
        else if ("rec_off".equals(act) && call != null) {
            call.setRecording(false);
            updateRecordButton();
        }
        else if ("mic_mute".equals(act) && call != null) {
            call.setMuted(true);
            updateMuteButton();
        }
        else if ("mic_on".equals(act) && call != null) {
            call.setMuted(false);
            updateMuteButton();
        }
        else if ("alphashow".equals(act)) {
            // Brings a transparent window back to the front.
            setForeground(true);
        }
    }

    /**
     * 设置通话信息
     * @param create true: 没有该通话时新建
     */
    private void setInfo(Bundle bundle, boolean create) {
        // Unknown keys are ignored unless create is true. Only when the list holds exactly one
        // call does it become active, and the view mode resets when the active key changes.
        if (featureList == null)
            syncState();
        String key = bundle.getString("key");
        if (key == null) {
            LogUtil.logError("ZiTEL.InCallUI", "setInfo: key is null!! actived=" + activeKey + " (" + calls.size() + ")");
            return;
        }
        CallInfo call = findCallByKey(key);
        if (call == null) {
            if (!create)
                return;
            call = new CallInfo(key);
            calls.add(call);
        }
        if (calls.size() == 1) {
            if (!key.equals(activeKey))
                setViewMode(SHOW_ACTION);
            activeKey = key;
            activeCall = call;
        }
        // setStatus runs only on a real change because it may switch the speaker route.
        int status = bundle.getInt("status");
        if (status != call.status)
            call.setStatus(status);
        // Every text field is overwritten, with null when the bundle lacks it.
        call.name = bundle.getString("name");
        call.title = bundle.getString("org");
        call.extra = bundle.getString("extra");
        call.line = bundle.getString("line");
        call.info = bundle.getString("info");
        call.tips = bundle.getString("spam");
        call.icon = bundle.getString("icon");
        boolean athEnable = bundle.getBoolean("athenable", false);
        // On create the ath flag is applied as given; later it can only be switched on here.
        if (create || athEnable && !call.athEnabled)
            setAthEnable(athEnable, call);
        // -1 means the bundle has no hook state.
        int hook = bundle.getInt("hookstate", -1);
        if (hook >= 0 && hook != hookState)
            setHookState(hook);
        // The active call redraws the main view and buttons; any other call only refreshes the
        // call list.
        if (call.key.equals(activeKey)) {
            showCallInfo(call, create);
            if (create)
                updateCallList(call);
            updateTransferButton(9);
        }
        else
            updateCallList(call);
        if (create)
            dumpCalls();
    }

    /**
     * TELE_NOTIFY 的处理
     * @param b
     */
    private void onTeleNotify(Bundle b) {
        // The key is "<DEV in upper case>:<peer>", with "NULL" when dev is missing. Example: dev
        // "sip1" and peer "101" give "SIP1:101", which findCallByKey matches by prefix.
        if (b == null)
            return;
        String act = b.getString("act");
        String msg = b.getString("msg");
        String dev = b.getString("dev");
        String peer = b.getString("peer");
        String key = ((dev != null) ? dev.toUpperCase() : "NULL") + ":" + peer;
        CallInfo call = findCallByKey(key);
        if (call == null) {
            // For an unknown call, an ATD error shows a toast: a peer ending in "@null>" gives the
            // no-line message, prefixed with dev when present; any other peer gives
            // user-not-found.
            if ("ATD".equals(act) & "ERROR".equals(msg)) {
                String err;
                if (peer.endsWith("@null>")) {
                    err = appContext.getResources().getString(R.string.str_err_no_line);
                    if (dev != null)
                        err = dev + ": " + err;
                }
                else {
                    err = appContext.getResources().getString(R.string.str_err_user_not_found);
                }
                showMessage(err);
                return;
            }

            // An ATD for a real peer adds the call and makes it active when it is the only one;
            // other events for unknown calls are dropped, and IN or LN are not even logged.
            if (peer != null && "ATD".equals(act) && !peer.endsWith("@null>")) {
                call = new CallInfo(key);
                calls.add(call);
                if (calls.size() == 1) {
                    activeKey = key;
                    activeCall = call;
                }
                LogUtil.logInfo("ZiTEL.InCallUI", "new Call. key=" + key + ", calls=" + calls.size());
            }
            else {
                if (!"IN".equals(act) && !"LN".equals(act))
                    LogUtil.logDebug("ZiTEL.InCallUI", "Call is null! act=" + act + ", msg=" + msg + ", "
                            + key + ((key.equals(activeKey)) ? ", actived" : "") + ", calls=" + calls.size() + ", intent=" + intentAction);
                return;
            }
        }

        if (!dialing && dialerHelper.refreshCallStatus() == 0) {
            LogUtil.logDebug("ZiTEL.InCallUI", "Status is IDLE, closeUI: act=" + act + ", " + key + ", calls=" + calls.size() + ", activeKey=" + activeKey);
            removeCall(key);
        }
        else if ("ATD".equals(act)) {
            // ATHENABLE only enables hang-up. OK also enables transfer and, for an outgoing active
            // call to a 5-digit number starting 10, 12 or 95, opens the keypad.
            if ("ATHENABLE".equals(msg)) {
                setAthEnable(true, call);
            }
            else if ("OK".equals(msg)) {
                if (!call.athEnabled)
                    setAthEnable(true, call);
                setTransferEnable(true, call);
                if (call.key.equals(activeKey) && !call.incoming) {
                    if (call.number != null && call.number.length() == 5 && (call.number.startsWith("10") || call.number.startsWith("12") || call.number.startsWith("95")))
                        showKeypad(true);
                }
            }
            else if ("BUSYING".equals(msg)) {
                showToast(R.string.str_err_another_busying);
            }
            else if ("OFFLINE".equals(msg)) {
                showToast(R.string.str_err_no_carrier);
            }
        }
        else if ("ATH".equals(act) || "ERROR".equals(act)) {
        }
        else if ("RING".equals(act)) {
            if ("VOICEMAIL".equals(msg)) {
            }
        }
        else if ("ATA".equals(act)) {
            // A confirmed answer dims the answer button to alpha 0x63 and disables it until
            // showCallState restores it.
            if ("OK".equals(msg)) {
                answerButton.setEnabled(false);
                answerButton.getBackground().setAlpha(0x63);
            }
        }
        else if ("NUMBER".equals(act)) {
        }
        else if ("HOLD".equals(act)) {
            // A pending switch finishes first, then the held call is marked 16. If it is still
            // active and other calls exist, the first other call becomes active before the redraw.
            if ("BOTH".equals(msg) || "LOCAL".equals(msg)) {
                onHoldSwitchTo();

                call.setStatus(16);
                if (call.key.equals(activeKey) && calls.size() > 1) {
                    for (int i = 0; i < calls.size(); i++) {
                        if (!calls.get(i).key.equals(call.key)) {
                            activeKey = calls.get(i).key;
                            activeCall = calls.get(i);
                            break;
                        }
                    }
                }
                showCallView(true);
                showCallInfo(activeCall, true);
                updateFlashButton(1);   //Hold State
                updateCallList((CallInfo)null);
            }
            else if ("REMOTE".equals(msg)) {
                // A remote hold (18) changes the buttons and the matching conference icon but not
                // the active call.
                call.setStatus(18);
                LogUtil.logError("ZiTEL.InCallUI", act + "/" + msg + ", peer=" + peer + ", call=" + call.status);

                updateFlashButton(1); //Hold State
                updateCallList((CallInfo) null);
                updateConfState(peer, 18);
            }
            else if ("RESUME".equals(msg)) {
                // The resumed call is connected again and becomes active.
                call.setStatus(3);

                if (!call.key.equals(activeKey)) {
                    activeKey = call.key;
                    activeCall = call;
                }
                showCallInfo(activeCall, true);
                updateFlashButton(2); //Hold State
                updateCallList((CallInfo) null);
            }
        }
        else if ("TRANSFER".equals(act)) {
            if ("REFUSED".equals(msg)) {
                transferState = 0;
                updateTransferButton(1);
                showToast(R.string.str_transfer_refused);
            }
            else if ("NOTFOUND".equals(msg)) {
                transferState = 0;
                updateTransferButton(4);
                showToast(R.string.str_transfer_not_found);
            }
            else if ("CANCELED".equals(msg)) {
                transferState = 0;
                updateTransferButton(4);
            }
            else if ("OK".equals(msg)) {
                // An OK from a non-SIP device leaves the transfer established (2); from SIP it
                // resets to 0.
                transferState = (dev == null || !dev.startsWith("SIP")) ? 2 : 0;
                updateTransferButton(2);
            }
        }
    }

    /**
     * 检查是否可以转接；非SIP通话需读取用户列表
     * @param callInfo
     */
    private void checkTransfer(final CallInfo callInfo) {
        // SIP calls are decided at once. Other calls need a network with tele or Wi-Fi without it;
        // then a worker thread asks DialHelper for the user list.
        if (callInfo != null) {
            if (callInfo.key.startsWith("SIP")) {
                callInfo.transferEnabled = true;
                callInfo.canTransfer = (callInfo.status == 3);
            } else {
                // Read once before the thread starts; users whose entry contains this address are
                // skipped.
                final String ip = NetUtil.getLocalIpAddress();
                if (TeleConfig.isTeleAvailable()) {
                    if (!NetUtil.isNetworkConnected(getApplicationContext())) {
                        callInfo.canTransfer = false;
                        return;
                    }
                } else if (!NetUtil.isWifiConnected(getApplicationContext())) {
                    callInfo.canTransfer = false;
                    LogUtil.logDebug("ZiTEL.InCallUI", "isWifiEnabled:false, can=" + callInfo.canTransfer);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialerHelper == null)
                            dialerHelper = DialHelper.getInstance();
                        if (dialerHelper != null) {
                            // The reply looks like "200 a@X;b@Y"; anything not starting "200 " is
                            // treated as an empty list.
                            String response = DialHelper.getInstance().queryValue("reg-control users-list list");
                            String list = "";
                            LogUtil.logDebug("ZiTEL.InCallUI", "lists=" + response);
                            if (response != null && response.startsWith("200 ")) {
                                list = response.substring(4);
                            }

                            final List<String> names = new ArrayList<String>();
                            String[] users = list.split(";");
                            int size = 0;
                            for (int i = 0; i < users.length; i++) {
                                int pos = users[i].indexOf('@');
                                // Skipped: entries with no name before '@', "pstn@" entries,
                                // "host@" when tele is available, and entries containing the local
                                // address. Example: "host@A;alice@B" with B local and no tele
                                // gives ["host"].
                                if (pos > 0 && !users[i].startsWith("pstn@")) {
                                    if (users[i].startsWith("host@")) {
                                        if (TeleConfig.isTeleAvailable())
                                            continue;
                                    }
                                    else if (users[i].contains(ip))
                                        continue;
                                    size++;
                                    String name = (pos > 0) ? users[i].substring(0, pos) : users[i];
                                    names.add(name);
                                }
                            }
                            LogUtil.logDebug("ZiTEL.InCallUI", "users=" + size + ", " + list);
                            // The names are set on the main thread. MSG_SHOW_POPUP is sent after
                            // this post on the same handler, so the menu finds the list filled.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (userNames == null)
                                        userNames = new ArrayList<String>();
                                    else
                                        userNames.clear();
                                    userNames.addAll(names);
                                }
                            });
                            // At least one target enables transfer, and the menu opens if a
                            // transfer is waiting (state not 0).
                            if (size > 0) {
                                callInfo.canTransfer = true;
                                if (transferState != 0)
                                    handler.sendEmptyMessage(MSG_SHOW_POPUP);
                                return;
                            }
                        } else
                            LogUtil.logError("ZiTEL.InCallUI", "DialerHelper is null!");
                        // No targets, or no helper: transfer is disabled and MSG_TOAST redraws the
                        // button.
                        callInfo.canTransfer = false;
                        handler.sendEmptyMessage(MSG_TOAST);
                    }
                }).start();
            }
        }
    }

    /**
     * Builds one conference icon: the state image is 44/64 of iconWidthNormal (128 px gives 88),
     * and the avatar is loaded by Picasso with the name's first letter as placeholder.
     */
    private void addConfIcon(View view, String name, String number, final int status) {
        ((TextView) view.findViewById(R.id.tvOne1)).setText(name);
        ((TextView) view.findViewById(R.id.tvNumbr)).setText(number);
        ImageView imageView = (ImageView) view.findViewById(R.id.ivState);
        if (iconSize <= 0)
            iconSize = getResources().getDimensionPixelSize(R.dimen.iconWidthNormal) * 44/64;
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = iconSize;
        lp.height = iconSize;
        imageView.setLayoutParams(lp);
        setStateIcon(imageView, null, status);

        imageView = (ImageView) view.findViewById(R.id.ivIco);
        if (placeholderColor < 0)
            placeholderColor = getResources().getColor(R.color.colorPrimaryLight);
        // An empty or null name uses a space as the placeholder letter.
        String initial = (name != null && name.length() >= 1) ? name.substring(0, 1) : " ";
        Picasso.with(getApplicationContext()).load(ContactLookup.resolveContactUri(getApplicationContext(), name, number)).config(Bitmap.Config.RGB_565)
                .placeholder(TextDrawable.builder().build(initial, placeholderColor, iconWidth / 2))
                .resize(iconWidth, iconHeight)
                .transform(new CircleTransformation()).into(imageView);
        confsLayout.addView(view);
    }

    /**
     * 3 clears the image, 2 shows ringing, 16 and 18 show hold, and -1 or below hides the view;
     * any other status leaves it as it was.
     */
    private void setStateIcon(ImageView imageView, String name, int status) {
        if (status == 3)
            imageView.setImageResource(0);
        else if (status == 2)
            imageView.setImageResource(R.drawable.ic_ringing);
        else if (status == 16 || status == 18)
            imageView.setImageResource(R.drawable.ic_hold_st);
        else if (status <= -1)
            imageView.setVisibility(View.INVISIBLE);
    }

    /**
     * 点击附加信息，打开客户资料
     */
    private void openCustomer(TextView view) {
        // Takes the text between the first full-width colon and the first newline. Example:
        // "Card：A123\nmore" gives "A123"; the colon must not be the first character.
        String text = view.getText().toString().trim();
        int start = text.indexOf("：") + 1;
        int end = text.indexOf("\n");
        if (start > 1 && end > start) {
            String value = text.substring(start, end);
            if (value.length() > 0) {
                EntMember member = EntMember.findByCardOrName(appContext, value, null);
                if (member != null) {
                    Intent intent = new Intent();
                    intent.setClass(this, EntCustomerActivity.class);
                    intent.putExtra("customer", member);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Bounds are set by hand because setCompoundDrawables does not size the drawable.
     */
    private void setTopDrawable(TextView view, int resId) {
        if (view != null) {
            Drawable drawable = getResources().getDrawable(resId);
            drawable.setBounds(0, 0, buttonWidth, buttonHeight);
            view.setCompoundDrawables(null, drawable, null, null);
        }
    }

    /**
     * 刷新通话列表与会议列表
     */
    private void updateCallList(CallInfo callInfo) {
        // The side list appears only with two or more calls and leaves out the active one, at 69%
        // of the screen width; the conference row is updated in every case.
        if (calls.size() < 2)
            callListView.setVisibility(View.GONE);
        else {
            callsAdapter.refreshExcluding(calls, activeKey);
            ViewGroup.LayoutParams lp = callListView.getLayoutParams();
            lp.width = screenWidth * 69 / 100;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            callListView.setLayoutParams(lp);
            callListView.setVisibility(View.VISIBLE);
            callsAdapter.notifyDataSetChanged();
        }
        updateConference();
    }

    /**
     * Only hold statuses (16, 18) change a conference icon here.
     */
    private void updateConfState(String key, int status) {
        for (int i = confsLayout.getChildCount() - 1; i >= 0; i--) {
            View view = confsLayout.getChildAt(i);
            if (key.equals((String) view.getTag()) && (status == 16 || status == 18))
                setStateIcon((ImageView) view.findViewById(R.id.ivState), null, status);
        }
    }

    private void setIcon(String account, String number, CallInfo callInfo) {
        // The "account/number" form is what showCallInfo splits at the first '/' to load the
        // avatar.
        callInfo.icon = account + "/" + number;
        if (callInfo.key.equals(activeKey))
            loadAvatar(account, number);
        else
            callsAdapter.updateCall(callInfo);
    }

    /**
     * 设置ATH状态，刷新挂机按钮
     * @param enabled
     */
    private void setAthEnable(boolean enabled, CallInfo callInfo) {
        if (callInfo == null)
            LogUtil.logError("ZiTEL.InCallUI", "setAthEnable: CallInfo is null! " + enabled);
        else {
            callInfo.setAthEnabled(enabled);
            // The end-call icon changes only for the active call.
            if (endCallButton != null && callInfo.key.equals(activeKey)) {
                int icon = callInfo.athEnabled ? R.drawable.call_no : R.drawable.call_gr;
                endCallButton.setBackgroundResource(icon);
            }
        }
    }

    /**
     * Redraws the transfer button for the active call.
     */
    private void setTransferEnable(boolean value, CallInfo callInfo) {
        if (callInfo == null)
            LogUtil.logError("ZiTEL.InCallUI", "setTransferEnable: CallInfo is null! " + value);
        else {
            callInfo.transferEnabled = value;
            updateTransferButton(5);   //Transfer Icon
        }
    }

    /**
     * 将当前通话信息显示到界面
     * @param callInfo 通话数据
     * @param force true: 强制刷新ATH/转接状态
     */
    private void showCallInfo(CallInfo callInfo, boolean force)
    {
        // Ignores anything but the active call. A call reported connected (3) that is incoming and
        // not streaming is shown as ringing (1) again.
        if (!callInfo.key.equals(activeKey)) {
            LogUtil.logDebug("ZiTEL.InCallUI", "setInfo: key=" + callInfo.key + ", activeKey=" + activeKey);
            return;
        }
        if (callInfo.status == 3 && callInfo.incoming && !callInfo.streaming) {
            callInfo.setStatus(1);
        }
        // force applies hang-up and transfer enabling every time; otherwise each is switched on
        // once the call is past dialing (status 2).
        if (force || !callInfo.athEnabled && callInfo.status != 2)
            setAthEnable(true, callInfo);
        if (force || !callInfo.transferEnabled && callInfo.status != 2)
            setTransferEnable(true, callInfo);
        if (callInfo.status > 0)
            callInfo.lastStatus = callInfo.status;
        // Status 1 shows the incoming layout and marks the call incoming; 2, 3 and 16 show the
        // call layout; other statuses leave the layout as it was.
        if (callInfo.status == 1) {
            callInfo.setIncoming(true);
            actionLayout.setVisibility(View.GONE);
            callInLayout.setVisibility(View.VISIBLE);
            callLayout.setVisibility(View.GONE);
        } else if (callInfo.status == 2) {
            actionLayout.setVisibility(View.VISIBLE);
            callInLayout.setVisibility(View.GONE);
            callLayout.setVisibility(View.VISIBLE);
        } else if (callInfo.status == 3 || callInfo.status == 16) {
            actionLayout.setVisibility(View.VISIBLE);
            callInLayout.setVisibility(View.GONE);
            callLayout.setVisibility(View.VISIBLE);
        }

        if (callInfo.title != null && callInfo.title.length() > 0) {
            titleText.setText(callInfo.title);   //职务名称
            titleText.setVisibility(View.VISIBLE);
        } else
            titleText.setVisibility(View.GONE);
        // Extra is split on ";;" into up to three texts.
        if (callInfo.extra != null && callInfo.extra.length() > 0) {
            String[] values = callInfo.extra.split(";;");
            for (int i = 0; i < values.length; i++) {
                if (i == 0)
                    extraText1.setText(values[0]);
                else if (i == 1)
                    extraText2.setText(values[i]);
                else if (i == 2)
                    extraText3.setText(values[i]);
            }
            // A single value may name a customer: the text between "：" and the newline is looked
            // up, and on a hit the texts turn into the tab labels.
            if (values.length == 1) {
                String value = values[0].trim();
                int start = value.indexOf("：") + 1;
                int end = value.indexOf("\n");
                customerKey = null;
                customer = null;
                if (start > 1 && end > start) {
                    customerKey = value.substring(start, end).trim();
                    if (customerKey.length() < 1)
                        customerKey = null;
                }
                if (customerKey != null) {
                    customer = EntMember.findByCardOrName(appContext, customerKey, null);
                    if (customer != null) {
                        userTypeText.setText(customer.category);    //客户类型
                        extraText1.setText(R.string.str_call_ui);
                        extraText2.setText(R.string.str_call_history);
                        extraText3.setText(R.string.str_customer_info);
                        extraText4.setText(R.string.str_customer_note);
                        extraText2.setVisibility(View.VISIBLE);
                        extraText3.setVisibility(View.VISIBLE);
                        extraText4.setVisibility(View.VISIBLE);
                    } else {
                        customerKey = null;
                    }
                }
            } else {
                // Several values share the width equally minus 3 dp per value. Example: 1080 px, 3
                // values and 9 dp = 27 px give 333 px each.
                customerKey = null;
                customer = null;

                //Resize extraText1,2,3
                int width = screenWidth / values.length - LogUtil.dipToPx(appContext, values.length * 3);
                ViewGroup.LayoutParams lp = extraText1.getLayoutParams();
                lp.width = width;
                extraText1.setLayoutParams(lp);
                if (values.length >= 2) {
                    lp = extraText2.getLayoutParams();
                    lp.width = width;
                    extraText2.setLayoutParams(lp);
                    extraText2.setVisibility(View.VISIBLE);
                } else {
                    extraText2.setVisibility(View.GONE);
                }
                if (values.length >= 3) {
                    lp = extraText3.getLayoutParams();
                    lp.width = width;
                    extraText3.setLayoutParams(lp);
                    extraText3.setVisibility(View.VISIBLE);
                } else {
                    extraText3.setVisibility(View.GONE);
                }
            }
            extraLayout.setVisibility(View.VISIBLE);
        } else {
            customerKey = null;
            customer = null;
            extraLayout.setVisibility(View.GONE);
        }
        // The note appears only in the button view; other view modes keep their own text.
        if (customer == null) {
            userTypeText.setVisibility(View.GONE);
            extraNoteText.setText("");
        } else {
            userTypeText.setText(customer.category);    //客户类型
            userTypeText.setVisibility(View.VISIBLE);
            if (viewMode == SHOW_ACTION)
                extraNoteText.setText(customer.note);
        }

        // In conference mode the member line from updateConference stays.
        if (!confMode) {
            if (callInfo.name != null)
                nameText.setText(callInfo.name);
            if (callInfo.line != null)
                numberText.setText(callInfo.line);
        }
        if (callInfo.info != null)
            infoText.setText(callInfo.info);
        // The first tips character is a level. Digits, B and C are stripped from the text; 1, 2,
        // 3, 9 and B show red, 4, 5 and 7 the accent colour, others the icon colour. Example:
        // "2Spam" shows "Spam" in red; an empty tip hides the view.
        if (callInfo.tips != null) {
            if (callInfo.tips.length() < 1)
                tipsText.setVisibility(View.GONE);
            else {
                char level = callInfo.tips.charAt(0);
                String text;
                int colorId;
                if ((level >= '0' && level <= '9') || level == 'B' || level == 'C') {
                    text = callInfo.tips.substring(1);
                } else
                    text = callInfo.tips;

                if ("1239B".indexOf(level) >= 0)
                    colorId = R.color.colorPrimaryRed;
                else if ("457".indexOf(level) >= 0)
                    colorId = R.color.colorAccent;
                else
                    colorId = R.color.colorTextIcons;

                tipsText.setText(text);
                tipsText.setTextColor(getResources().getColor(colorId));
                tipsText.setVisibility(View.VISIBLE);
            }
        }

        // Icons without a '/' after the first character are skipped.
        if (callInfo.icon != null) {
            int pos = callInfo.icon.indexOf('/');
            if (pos > 0) {
                String account = callInfo.icon.substring(0, pos);
                String peer = callInfo.icon.substring(pos + 1);
                loadAvatar(account, peer);
            }
        }
    }

    /**
     * The placeholder shows the first letter of node, or a space.
     */
    private void loadAvatar(String node, String number) {
        if (placeholderColor < 0)
            placeholderColor = getResources().getColor(R.color.colorPrimaryLight);
        String initial = (node != null && node.length() >= 1) ? node.substring(0, 1) : " ";
        Picasso.with(getApplicationContext()).load(ContactLookup.resolveContactUri(getApplicationContext(), node, number))
                .placeholder(TextDrawable.builder().build(initial, placeholderColor, buttonWidth / 16))
                .resize(buttonWidth, buttonHeight)
                .transform(new CircleTransformation()).into(avatarIcon);
    }

    /**
     * 解析拨打电话Intent
     * @param source
     * @param intent
     * @return done.
     */
    private boolean doActionCall(String source, Intent intent) {
        // Takes the number from a tel: URI. A "<sub>:<number>" form in the data overrides the
        // "sub" extra. Example: "tel:sip2:100" gives sub "sip2" and number "100".
        String dial = intent.getDataString();

        String subId = intent.getStringExtra("sub");
        LogUtil.logDebug("ZiTEL.InCallUI", source + ".doActionCall: " + intent.getAction() + ", dial=" + dial + ", with=" + subId);
        int state = dialerHelper.refreshCallStatus();
        if (dial != null && dial.startsWith("tel:")) {
            dial = Uri.decode(dial.substring(4));
            int pos = dial.indexOf(':');
            if (pos > 0) {
                subId = dial.substring(0, pos);
                dial = dial.substring(pos + 1);
            }
            int with = -1;
            // A 4-char sub sets the line: "pstn" gives 0x5a, "sip1" to "sip9" give 0x5a plus the
            // digit, so "sip2" gives 0x5c; anything else stays -1.
            if (subId != null && subId.length() == 4) {
                if (subId.equalsIgnoreCase("pstn"))
                    with = 0x5a;
                else if (subId.startsWith("sip") && subId.charAt(3) >= '1' && subId.charAt(3) <= '9')
                    with = 0x5a + subId.charAt(3) - '0';
            }
            // Without a chosen line and without tele, the intent goes to another dialer from
            // systemDialer and this activity finishes.
            if (with < 0x5a && !TeleConfig.isTeleAvailable()) {
                ComponentName cn = systemDialer(intent.getAction());
                intent.setComponent(cn);
                startActivity(intent);
                finish();
            } else {
                // Sets dialing before dialing so the idle checks in the notify handlers do not
                // remove the new call.
                dialing = true;
                if (dialerHelper.isServiceConnected())
                    dialerHelper.dialOnLine(dial, with);
                else {
                    // Without a connected service, a thread waits up to 20 x 100 ms and then dials
                    // whether or not it is connected.
                    final String num = dial;
                    final int slot = with;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < 20 && !dialerHelper.isServiceConnected(); i++) {
                                LogUtil.logDebug("ZiTEL.InCallUI", "Waiting for DialerHelper ready ... " + i * 100);
                                SysUtil.sleepQuietly(100);
                            }
                            dialerHelper.dialOnLine(num, slot);
                        }
                    }).start();
                }
                finish();
            }
            // True means the intent was consumed and the activity is finishing.
            return true;
        } else if (state == 0) {
            // A non-tel intent while the dialer is idle (status 0) closes the window; otherwise
            // the normal flow continues.
            LogUtil.logError("ZiTEL.InCallUI", "Status is IDLE, closeUI.. stsSaved=" + stateSaved + ", calls=" + calls.size() + ", activeKey=" + activeKey);
            finish();
            return true;
        }
        return false;
    }

    /**
     * 处理 transfer, addUser 的 Intent
     */
    private boolean handleExtraIntent(Intent intent) {
        // transferTo takes priority over ConfNumber. Either one consumes the intent and returns
        // true even when the service is not connected, which is only logged.
        String transferTo = intent.getStringExtra("transferTo");
        if (transferTo != null && transferTo.length() > 0) {
            if (dialerHelper.isServiceConnected())
                dialerHelper.transfer(transferTo);
            else
                LogUtil.logError("ZiTEL.InCallUI", "DialHelper not ready! transferTo=" + transferTo);
            return true;
        } else {
            String addNumber = intent.getStringExtra("ConfNumber");
            if (addNumber != null && addNumber.length() > 0) {
                if (dialerHelper.isServiceConnected())
                    dialerHelper.addConferenceNumber(addNumber);
                else
                    LogUtil.logError("ZiTEL.InCallUI", "DialHelper not ready! addNumber=" + addNumber);
                return true;
            }
        }
        return false;
    }

    /**
     * JSON 转 Bundle
     */
    private Bundle parseJson(String json) {
        // Only top-level string, boolean and integer values are copied; other types are logged and
        // dropped. An empty string gives an empty bundle, and invalid JSON gives the values read
        // so far.
        Bundle bundle = new Bundle();
        if (json != null && json.length() <= 0)
            return bundle;
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                    continue;
                }
                if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                    continue;
                }
                if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                    continue;
                }
                if (value instanceof String[]) {
                    try {
                        ArrayList<String> list = new ArrayList<String>();
                        for (String item : (String[]) value) {
                            list.add(item);
                        }
                        bundle.putStringArrayList(key, list);
                    } catch (Exception e) {
                    }
                    continue;
                }
                LogUtil.logError("ZiTEL.InCallUI", "Other type: " + value.getClass().getName() + ", key=" + key + ", val=" + value);
            }
        } catch (JSONException e) {
        }
        return bundle;
    }

    /**
     * Toast in 1/4 Screen
     */
    private void showMessage(String errInfo) {
        // Same placement as showToast but takes text; the screen height is read again when the
        // toast is first created.
        if (toast == null) {
            toast = Toast.makeText(this, errInfo, Toast.LENGTH_LONG);
            screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
        }
        else
            toast.setText(errInfo);
        toast.setGravity(Gravity.TOP, 0, screenHeight >> 2);
        toast.show();
    }

    /**
     * @param hookState 摘挂机状态
     */
    private void setHookState(int hookState) {
        // Only a real change resets the speaker flag, and only while the call view is visible.
        if (hookState != InCallWindow.hookState) {
            InCallWindow.hookState = hookState;
            if (isCallViewVisible() && activeCall != null) {
                activeCall.setSpeakerOn(false);
                updateHandsFreeButton();
            }
        }
    }

    /**
     * Without tele: ignored while ringing; speaker on uses MODE_NORMAL, off uses
     * MODE_IN_COMMUNICATION. The source number only tags the log line.
     */
    private void setSpeakerMode(int source, boolean speakerOn) {
        if (!TeleConfig.isTeleAvailable()) {
            if (activeCall != null && activeCall.status == 1) {
                LogUtil.logWarn("ZiTEL.InCallUI", source + ".setSpeakerMode: ignored, Ringing! " + speakerOn);
            } else {
                int mode = speakerOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION;
                try {
                    AudioManager aum = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    aum.setSpeakerphoneOn(speakerOn);
                    aum.setMode(mode);
                    LogUtil.logInfo("ZiTEL.InCallUI", source + ".setSpeakerMode: " + mode + ">" + aum.getMode() + ", " + speakerOn + ">" + aum.isSpeakerphoneOn());
                } catch (Exception e) {
                    LogUtil.logErrorThrowable("ZiTEL.InCallUI", "setSpeakerMode", e);
                }
            }
        }
    }

    /**
     * Alpha 0 hides the window while keeping it alive and on top.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.alpha = alpha;
        getWindow().setAttributes(attributes);
    }

    /**
     * 切换显示模式: 按钮 / 通话记录 / 客户资料
     */
    private void setViewMode(int mode) {
        // Runs when the mode changes or the keypad is open, and always closes the keypad first.
        if (viewMode != mode || keypadShown) {
            viewMode = mode;
            keypadShown = false;
            setTopDrawable(padButton, R.drawable.keypad);
            keyInEdit.setVisibility(View.GONE);
            dialpad.setVisibility(View.GONE);
            if (viewMode == SHOW_ACTION) {
                act1Layout.setVisibility(View.VISIBLE);
                act2Layout.setVisibility(View.VISIBLE);
                extraNoteText.setText((customer == null) ? "" : customer.note);
                scrollView.setVisibility(View.VISIBLE);
                extraNoteText.setVisibility(View.VISIBLE);
                recentsList.setVisibility(View.GONE);
                noteDivider.setVisibility(View.GONE);
            } else if (viewMode == SHOW_HISTORY) {
                act1Layout.setVisibility(View.GONE);
                act2Layout.setVisibility(View.GONE);
                // History loads only when a customer is known; otherwise an empty list shows.
                loadRecents((customer != null && activeCall != null) ? activeCall.number : null);
                scrollView.setVisibility(View.GONE);
                recentsList.setVisibility(View.VISIBLE);
                noteDivider.setVisibility(View.VISIBLE);
            } else if (viewMode == SHOW_CUSTOMER_INFO) {
                act1Layout.setVisibility(View.GONE);
                act2Layout.setVisibility(View.GONE);
                extraNoteText.setText((customer == null) ? "" : customer.toDisplayText());
                extraNoteText.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                recentsList.setVisibility(View.GONE);
                noteDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 对方请求视频，确认对话框
     */
    private void showVideoRequest(final String peer) {
        // Replaces any open dialog. OK answers yes, and both No and the timeout answer no.
        try {
            if (videoDialog != null)
                videoDialog.dismiss();
            videoDialog = new AlertDialogBuilder(this).build().setTitle(R.string.str_confirm)
                    .setMessageResId(R.string.str_request_video).setCancelable(false)
                    .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            answerVideo(peer, true);
                            videoDialog = null;
                        }
                    }).setNegativeButton(R.string.str_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            answerVideo(peer, false);
                            videoDialog = null;
                        }
                    }).setTimeout(32, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            answerVideo(peer, false);
                            videoDialog = null;
                        }
                    });
            videoDialog.show();
        } catch (Exception e) {
            LogUtil.logWarnThrowable("ZiTEL.InCallUI", "", e);
        }
    }

    /**
     * The flag makes repeated calls harmless; errors from the system are logged, not thrown.
     */
    private void registerCloseReceiver(boolean register) {
        try {
            if (register) {
                if (!receiverRegistered) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    registerReceiver(closeDialogsReceiver, filter);
                    receiverRegistered = true;
                }
            } else if (receiverRegistered) {
                unregisterReceiver(closeDialogsReceiver);
                receiverRegistered = false;
            }
        } catch (Exception e) {
            LogUtil.logWarnThrowable("ZiTEL.InCallUI", "", e);
        }
    }

    /**
     * 视频模式下显示/隐藏通话窗口
     */
    private void showCallView(boolean show) {
        // Showing the controls during video restarts the 5 s hide timer.
        callView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && showVideo)
            touchActivity();
    }
}
