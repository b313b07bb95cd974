/*
 * Shows a draggable overlay window during an incoming call, with caller name, number, an info
 * line, a colored tips line and answer and deny buttons. The constructor measures the screen,
 * inflates the layout, adds it to the WindowManager as a system-error window and then hides it;
 * callers fill it with setCallerInfo and loadAvatar and toggle it with setShowing. Dragging runs
 * from the touch listener into updatePosition, which snaps to edges and saves the position in
 * default shared preferences for the next instance. Answering and ending calls use reflective
 * TelephonyManager calls, with a fallback to the ServiceManager binder through PhoneService.
 */
package com.bratanex.dialer.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.phone.service.aidl.PhoneService;
import com.squareup.picasso.Picasso;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactLookup;
import com.bratanex.extra.TextDrawable;
import com.bratanex.util.CircleTransformation;
import com.bratanex.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InCallPopup {

    private Context appContext;
    private View rootView, mainLayout;
    private ImageView iconView;
    private TextView nameView, numberView, infoView, tipsView, answerView, denyView;

    /**
     * touchSlopOffset is 25dp in pixels and is taken off both screenHeight and every raw touch y,
     * so window y and finger y share one origin. popX/popY hold the current window position, and
     * downPopX/downPopY copy it on ACTION_DOWN to measure how far a gesture dragged.
     */
    private int touchSlopOffset = 0, popX, popY, downPopX, downPopY, buttonWidth, buttonHeight, screenWidth, screenHeight, actionWidth, actionHeight;
    private float rawX, rawY, touchOffsetX, touchOffsetY;

    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;

    private String info = null, tips = null;
    /**
     * Set on every ACTION_UP and read by the click listeners that run after it, so a drag is not
     * also taken as a tap.
     */
    private boolean moved;

    private KeyguardManager.KeyguardLock keyguardLock = null;
    /**
     * True only while a keyguard lock taken by setShowing(true) is in effect; setShowing(false)
     * re-enables the keyguard only when it is set.
     */
    private boolean inKeyguard = false;

    private int primaryColor = - 1;

    /**
     * screenWidth must be set before initView, because styleButton and the window width read it;
     * setShowing(false) then hides the freshly added view and clears info and tips.
     */
    public InCallPopup(Context context) {
        appContext = context.getApplicationContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        touchSlopOffset = LogUtil.dipToPx(context, 25.0F);
        screenWidth = dm.widthPixels;
        // At density 3, touchSlopOffset is 75, so a 1920-pixel-high display gives screenHeight
        // 1845.
        screenHeight = dm.heightPixels - touchSlopOffset;

        actionWidth = appContext.getResources().getDimensionPixelSize(R.dimen.call_action_width);
        actionHeight = appContext.getResources().getDimensionPixelSize(R.dimen.call_action_height);

        initView(context);
        setShowing(false);
    }

    /**
     * Keeps the point grabbed on ACTION_DOWN under the finger, snaps to an edge when within one
     * sixteenth of the screen, then records and saves the result.
     */
    private void updatePosition() {
        layoutParams.x = (int) (rawX - touchOffsetX);
        layoutParams.y = (int) (rawY - touchOffsetY);
        // The far-edge tests use the icon's size. Example: screenWidth 1080 gives a threshold of
        // 1080>>4 = 67, so x = 50 becomes 0; with a 120-pixel icon any x above 1080-67-120 = 893
        // becomes 960.
        int mw = iconView.getWidth();
        int mh = iconView.getHeight();
        // Snap to the screen edges when close to them
        if (layoutParams.x < (screenWidth >> 4)) {
            layoutParams.x = 0;
        }
        else if (layoutParams.x > (screenWidth - (screenWidth >> 4) - mw)) {
            layoutParams.x = screenWidth - mw;
        }
        if (layoutParams.y < (screenHeight >> 4)) {
            layoutParams.y = 0;
        }
        else if (layoutParams.y > (screenHeight - (screenHeight >> 4) - mh)) {
            layoutParams.y = screenHeight - mh;
        }
        // popX/popY must hold the snapped values, because ACTION_UP compares them with
        // downPopX/downPopY to decide whether the gesture was a drag.
        popX = layoutParams.x;
        popY = layoutParams.y;
        windowManager.updateViewLayout(rootView, layoutParams);
        // Written on every move with a synchronous commit; initView reads the same popX and popY
        // keys when the next popup is built.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putInt("popX", popX);
        editor.putInt("popY", popY);
        editor.commit();
    }

    private void initView(Context context) {

        rootView = LayoutInflater.from(appContext).inflate(R.layout.pop_incall_mobi, null);

        mainLayout = rootView.findViewById(R.id.llBox);

        iconView = (ImageView) rootView.findViewById(R.id.ivIcon);
        nameView = (TextView) rootView.findViewById(R.id.tvName);
        numberView = (TextView) rootView.findViewById(R.id.tvNumbr);
        tipsView = (TextView) rootView.findViewById(R.id.tvTips);
        tipsView.setTextColor(0xffffff00);
        infoView = (TextView) rootView.findViewById(R.id.tvInfo);
        answerView = (TextView) rootView.findViewById(R.id.tvAnswer);
        denyView = (TextView) rootView.findViewById(R.id.tvDeny);

        styleButton(answerView, R.drawable.ic_call_gr);
        styleButton(denyView, R.drawable.ic_anti_spam);

        windowManager = (WindowManager) appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // A system-error window draws above other windows; not-focusable and not-touch-modal let
        // key input and touches outside the popup reach the windows behind it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        popX = preferences.getInt("popX", 0);
        popY = preferences.getInt("popY", 0);

        // Negative stored values fall back to the top-left corner.
        if (popX < 0 || popY < 0) {
            layoutParams.x = 0;
            layoutParams.y = 0;
        }
        else {
            layoutParams.x = popX;
            layoutParams.y = popY;
        }

        layoutParams.width = screenWidth;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;

        tipsView.setText(tips);
        windowManager.addView(rootView, layoutParams);

        // Tapping the card hides the popup unless the gesture just dragged it.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!moved) {
                    setShowing(false);
                }
            }
        });

        // Returns false so the view still performs clicks; ACTION_UP reaches this listener before
        // onClick, so moved is already current there.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rawX = event.getRawX();
                rawY = event.getRawY() - touchSlopOffset;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchOffsetX = event.getX();
                        touchOffsetY = event.getY();
                        downPopX = popX;
                        downPopY = popY;
                        break;
                    case MotionEvent.ACTION_UP:
                        touchOffsetX = touchOffsetY = 0;
                        int mx = Math.abs(popX - downPopX);
                        int my = Math.abs(popY - downPopY);
                        // More than 10 pixels of window travel on either axis counts as a drag; a
                        // start at (0,300) and end at (0,305) is still a tap.
                        moved = mx > 10 || my > 10;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        updatePosition();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logError(LOG_TAG, "ImageView.onClick: ..");
                if (!moved && iconClickListener != null) {
                    iconClickListener.onClick(v);
                }
            }
        });

        answerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // simIndex -1 selects the default telephony service; the null number only appears
                // in log text.
                answerCall(appContext, -1L, null);
            }
        });

        denyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall(appContext, -1L, null);
            }
        });

    }

    /**
     * Makes a button a third of the screen wide with a square left icon; both icon sides come from
     * one dimension, read on first use only.
     */
    private void styleButton(TextView btn, int resId) {
        if (buttonWidth == 0 || buttonHeight == 0) {
            buttonWidth = appContext.getResources().getDimensionPixelSize(R.dimen.search_box_height);
            buttonHeight = appContext.getResources().getDimensionPixelSize(R.dimen.search_box_height);
        }
        ViewGroup.LayoutParams params = btn.getLayoutParams();
        params.width = screenWidth / 3;
        btn.setLayoutParams(params);
        Drawable drawable = appContext.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, buttonWidth, buttonHeight);
        btn.setCompoundDrawables(drawable, null, null, null);
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    private View.OnClickListener iconClickListener;

    private static final String LOG_TAG = "AcmeTel.MobInCall";

    /**
     * Tries routes in turn. The reflective TelephonyManager.answerRingingCall returns on success.
     * NoSuchMethodException falls through to the binder route. SecurityException first broadcasts
     * a headset-hook key-up as a media button event, guarded by CALL_PRIVILEGED and resent without
     * a permission if that send throws, then also falls through. Any other failure, including an
     * InvocationTargetException with a non-security cause, lands in the outer catch and skips the
     * binder route.
     */
    public void answerCall(Context context, long simIndex, String number) {
        try {
            LogUtil.logError(LOG_TAG, "isMobiRing: answerCall ...");
            try {
                TelephonyManager telMang = null;
                // simIndex 1 asks for the service named phone2 first; any other value, or a null
                // result, uses the standard telephony service.
                if (simIndex == 1L) {
                    telMang = (TelephonyManager) context.getSystemService("phone2");
                }
                if (telMang == null) {
                    telMang = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                }
                Method methodAnswerCall = telMang.getClass().getMethod("answerRingingCall");
                try {
                    methodAnswerCall.invoke(telMang);
                }
                catch (InvocationTargetException ite) {
                    // Unwrapping lets a permission failure inside the invoked method reach the
                    // SecurityException handler instead of the outer catch.
                    if (ite.getCause() instanceof SecurityException) throw (SecurityException) ite.getCause();
                    throw ite;
                }
                LogUtil.logError(LOG_TAG, "Std.answerRingingCall: 接听 " + number);
                return;
            }
            catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            }
            catch (SecurityException ex) {
                ex.printStackTrace();
                try {
                    LogUtil.logError(LOG_TAG, "for version 4.1 or larger");
                    Intent meidaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                    meidaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                    context.sendOrderedBroadcast(meidaButtonIntent, "android.permission.CALL_PRIVILEGED");
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                    Intent meidaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                    meidaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                    context.sendOrderedBroadcast(meidaButtonIntent, null);
                }
            }
            // Fall back to the hidden telephony binder service
            Class<?> c = Class.forName("android.os.ServiceManager");
            Method method = c.getMethod("getService", new Class[]{String.class});
            IBinder binder = null;
            if (simIndex == 1L) {
                binder = (IBinder) method.invoke(null, new Object[]{"phone2"});
            }
            if (binder == null) {
                binder = (IBinder) method.invoke(null, new Object[]{Context.TELEPHONY_SERVICE});
            }
            // Stub.asInterface returns null for a null binder, so a missing service makes the call
            // below throw into the outer catch.
            PhoneService phoneService = PhoneService.Stub.asInterface(binder);
            LogUtil.logError(LOG_TAG, "answerRingingCall: 接听 " + number);
            phoneService.answerRingingCall();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the picture that ContactLookup resolves into the icon, resized to the action size and
     * cropped by CircleTransformation; while loading, a TextDrawable shows the name's first
     * character on primaryColor, or a space when the name is null or empty. primaryColor is read
     * again whenever it is negative.
     */
    public void loadAvatar(String name, String numb) {
        if (primaryColor < 0) primaryColor = appContext.getResources().getColor(R.color.colorPrimaryLight);
        Picasso.with(appContext).load(ContactLookup.resolveContactUri(appContext, name, numb)).
                placeholder(TextDrawable.builder()
                        .build((name == null || name.length() < 1) ? " " : name.substring(0, 1), primaryColor, actionWidth / 16)).
                resize(actionWidth, actionHeight).
                transform(new CircleTransformation()).
                into(iconView);
    }

    /**
     * Null arguments leave the matching view unchanged. info and tips keep trimmed copies that
     * decide at the end whether their lines stay visible, so an all-space subLine or spamInfo
     * hides its line.
     */
    public void setCallerInfo(String caller, String number, String subLine, String spamInfo) {
        if (caller != null) nameView.setText(caller);
        if (number != null) numberView.setText(number);
        if (subLine != null) {
            infoView.setText(subLine);
            info = subLine.trim();
            infoView.setVisibility(View.VISIBLE);
        }
        if (spamInfo != null) {
            tips = spamInfo.trim();
            if (spamInfo.length() > 0) {
                // The first character is not shown: "2abc" displays abc in the red color, "5abc"
                // in the accent color and "9abc" in the primary text color.
                tipsView.setText(spamInfo.substring(1));
                // The first character encodes the spam category and picks the text color
                int c = R.color.colorPrimaryText;
                char sp = spamInfo.charAt(0);
                if ("123".indexOf(sp) >= 0) c = R.color.colorPrimaryRed;
                else if ("0457".indexOf(sp) >= 0) c = R.color.colorAccent;
                tipsView.setTextColor(appContext.getResources().getColor(c));
                tipsView.setVisibility(View.VISIBLE);
            }
        }
        // info and tips last until setShowing(false) clears them, so a null argument here keeps an
        // earlier line visible.
        if (tips == null || tips.length() < 1) tipsView.setVisibility(View.GONE);
        if (info == null || info.length() < 1) infoView.setVisibility(View.GONE);
    }

    /**
     * Showing disables the keyguard only in restricted input mode, reusing an earlier lock, and
     * resets the icon to the default image. Hiding re-enables the keyguard only if this popup
     * disabled it, drops the lock and clears info and tips for the next call.
     */
    public void setShowing(boolean visible) {
        if (visible) {
            inKeyguard = (((KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode());
            if (inKeyguard) {
                if (keyguardLock == null) {
                    keyguardLock = ((KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("acme.PopCall");
                }
                keyguardLock.disableKeyguard();
            }
            setIconResource(R.drawable.default_icon);
            rootView.setVisibility(View.VISIBLE);
        }
        else {
            if (keyguardLock != null && inKeyguard) {
                keyguardLock.reenableKeyguard();
                keyguardLock = null;
                inKeyguard = false;
            }
            info = null;
            tips = null;
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Same first two routes as answerCall without the media-button step: NoSuchMethodException or
     * SecurityException from the reflective TelephonyManager.endCall switches to the
     * ServiceManager binder, and any other failure, including one on the binder route, is logged
     * through LogUtil.logException.
     */
    public void endCall(Context context, long simIndex, String number) {
        try {
            try {
                TelephonyManager telMang = null;
                if (simIndex == 1L) {
                    telMang = (TelephonyManager) context.getSystemService("phone2");
                }
                if (telMang == null) {
                    telMang = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                }
                Method methodEndCall = telMang.getClass().getMethod("endCall");
                try {
                    methodEndCall.invoke(telMang);
                }
                catch (InvocationTargetException ite) {
                    if (ite.getCause() instanceof SecurityException) throw (SecurityException) ite.getCause();
                    throw ite;
                }
                LogUtil.logError(LOG_TAG, "Std.endCall: 已自动挂断来电 " + number);
            }
            catch (NoSuchMethodException | SecurityException ex) {
                Class<?> c = Class.forName("android.os.ServiceManager");
                Method method = c.getMethod("getService", new Class[]{String.class});
                IBinder binder = null;
                if (simIndex == 1L) {
                    binder = (IBinder) method.invoke(null, new Object[]{"phone2"});
                }
                if (binder == null) {
                    binder = (IBinder) method.invoke(null, new Object[]{Context.TELEPHONY_SERVICE});
                }
                PhoneService phoneService = PhoneService.Stub.asInterface(binder);
                LogUtil.logError(LOG_TAG, "endCall: 已自动挂断来电 " + number);
                phoneService.endCall();
            }
        }
        catch (
                Exception ex
                ) {
            LogUtil.logException(LOG_TAG, ex);
        }
    }

}
