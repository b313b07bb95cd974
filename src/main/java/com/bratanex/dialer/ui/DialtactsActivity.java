/*
 * Hosts the dialer's main screen: a three-page pager with swiping disabled (recents and dial pad
 * at index 0, contacts at 1, settings at 2), a bottom bar of four action labels, a floating
 * button, an edit bar and a drop-down actions popup. onCreate builds the pages and starts
 * background initialization, and initMainUi then wires the click, touch and page-change listeners.
 * Most handlers branch on currentPage, where any value at or below 0 means the dial page. Other
 * screens are started for results with hex request codes that onActivityResult matches back. A
 * background binding thread reports its failures through uiHandler as negative message codes.
 */
package com.bratanex.dialer.ui;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.miberio.pospal.PospalApi;

import com.huawei.android.pushagent.api.PushManager;
import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactCache;
import com.bratanex.dialer.contacts.ContactsFragment;
import com.bratanex.dialer.contacts.ContactsSyncActivity;
import com.bratanex.dialer.contacts.ContactsTabFragment;
import com.bratanex.dialer.contacts.SelectPhonesActivity;
import com.bratanex.dialer.contacts.WhiteLists;
import com.bratanex.dialer.ent.EntAdapter;
import com.bratanex.dialer.ent.EntrFragment;
import com.bratanex.dialer.juhe.ResourceCache;
import com.bratanex.dialer.tele.TcpClient;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.AdminPasswordManager;
import com.bratanex.dialer.ui.setup.MobileSyncActivity;
import com.bratanex.dialer.ui.setup.RegionSelectorActivity;
import com.bratanex.dialer.ui.setup.SettingsFragment;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.ui.setup.SplashActivity;
import com.bratanex.dialer.ui.setup.TeleSetupActivity;
import com.bratanex.dialer.ui.setup.UpdateChecker;
import com.bratanex.dialer.widget.NoScrollViewPager;
import com.bratanex.dialer.widget.ViewPagerTabStrip;
import com.bratanex.extra.FileDialog;
import com.bratanex.extra.ProcessDialog;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.AudioHelper;
import com.bratanex.util.Callback;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.SysUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DialtactsActivity extends FragmentActivity {

    private static String[] STORAGE_PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private LinearLayout editBar;
    private TextView editLabel0, editLabel1, editLabel2, editLabel3;
    private TextView actionLabel0, actionLabel1, actionLabel2, actionLabel3;
    private ViewPagerTabStrip drawerPager;
    private DrawerLayout drawerLayout;
    private NoScrollViewPager mainPager;
    private SettingsFragment setupPage;
    private ContactsTabFragment contactsPage;
    private ContactsFragment contactsSyncManager;
    private EntrFragment enterpriseController;
    private ImageView floatingButton, actionsButton;
    /**
     * Filled in onCreate in the fixed order recents, contacts, settings. PageAdapter serves pages
     * straight from this list, so a list index is the same as the pager position that currentPage
     * and every page branch rely on.
     */
    private List<Fragment> pages = new ArrayList<Fragment>();
    private ResourceCache resourceCache;
    /**
     * Holds the data string of an ACTION_DIAL or ACTION_VIEW launch intent. onCreate resets it to
     * null first, so an earlier launch's number is not carried over.
     */
    public String pendingDialData;
    /**
     * Pixel size of each compound icon drawn by setTextDrawable. Both are set from the dial key
     * size in initMainUi before the first icons are applied.
     */
    private int iconWidth, iconHeight;
    /**
     * -99 means nothing is deferred. tryActionTab stores -1 or 0 here while the recents page is
     * loading, and dispatchPendingAction replays that value and then resets it.
     */
    private int pendingAction = -99;
    private View rootView, syncIndicator;
    public AdminPasswordManager adminHelper = null;
    /**
     * Selected pager position. It starts at -1 before any page is selected, and every branch in
     * this class treats values at or below 0 as the recents page.
     */
    private int currentPage = -1;
    /**
     * Cached by onWindowFocusChanged so the page-change listener can pass the current focus state
     * on to the fragments.
     */
    private boolean hasWindowFocus = false;
    private boolean drawerOpen = false;
    /**
     * useCompactText is set on tablets and switches the bottom labels to the mini text size with
     * icons. hasTopHeader records a device binding, is set through setRelayBound, and is read by
     * the QR binding flow and openContactsSync.
     */
    private boolean useCompactText, hasTopHeader = false;
    private DialerFragment recentsFragment;
    private int colorActive, colorInactive;
    private PopupWindow actionsPopup;
    private long startTime;
    /**
     * Set in onCreate and onNewIntent. onResume only switches pages when it runs within 500 ms of
     * this time.
     */
    private long lastIntentTime;
    /**
     * launchAction is the "action" extra, captured only while actionConsumed is false. lastAction
     * is the action of the most recent intent delivered to onNewIntent.
     */
    private String launchAction, lastAction;

    /**
     * Built as a field initializer on the main thread, so its messages run on the UI thread. The
     * binding thread in onActivityResult posts -6, -5 and -3 here to show dialogs it cannot show
     * itself.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes are negative: -6, -5 and -3 show an error dialog, -4 reruns initMainUi and the
            // update check, -2 dims the pager to 80% opacity, and -1 closes the actions popup. Any
            // other code is ignored.
            switch (msg.what) {
                case -6:
                    showMessageDialog(getResources().getString(R.string.str_err_bund_failed));
                    break;
                case -5:
                    showMessageDialog(getResources().getString(R.string.str_err_network));
                    break;
                case -4:
                    initMainUi();
                    checkUpdate();
                    break;
                case -3:
                    showMessageDialog(getResources().getString(R.string.str_err_qrcode_expired));
                    break;
                case -2:
                    mainPager.setAlpha((float) 0.8);
                    break;
                case -1:
                    dismissActionsMenu();
                    break;
            }
        }
    };

    private void initNothing() {
        // Intentionally left empty.
    }

    /**
     * Runs a non-forced update check. The callback only reveals syncIndicator when that view
     * exists and the checker holds a download URL, and a failure is ignored so startup is not
     * interrupted.
     */
    private void checkUpdate() {
        UpdateChecker.checkUpdate(getApplicationContext(), false, new Callback() {
            @Override
            public void onMessage(String message) {
                if (syncIndicator != null && UpdateChecker.downloadUrl != null) {
                    syncIndicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Opens the phone picker in mode 5. Its result returns under 0x66, where onActivityResult
     * joins the chosen numbers and dials them.
     */
    private void startPhoneSelect() {
        Intent intent = new Intent();
        intent.putExtra("mode", 0x5);
        intent.setClass(this, SelectPhonesActivity.class);
        this.startActivityForResult(intent, 0x66);
    }

    /**
     * Same picker in mode 6. The result returns under request code 0x67.
     */
    private void startPhoneMultiSelect() {
        Intent intent = new Intent();
        intent.putExtra("mode", 0x6);
        intent.setClass(this, SelectPhonesActivity.class);
        this.startActivityForResult(intent, 0x67);
    }

    /**
     * Serves the help entry of the actions popup (tag 4). Only when tele is unavailable does it
     * log the audio state and force speakerphone off and normal mode; in every case it then opens
     * the help page.
     */
    private void resetSpeakerMode() {
        if (!TeleConfig.isTeleAvailable()) {
            AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            LogUtil.logError("Acme.Dialer", "SpeakerMode: AudioMode=" + audioMgr.getMode() + ", SpeakerOn=" + audioMgr.isSpeakerphoneOn());
            audioMgr.setSpeakerphoneOn(false);
            audioMgr.setMode(AudioManager.MODE_NORMAL);
        }
        openHelpPage();
    }

    /**
     * Registers for push only when Build.MANUFACTURER equals the given string, ignoring case. Any
     * exception from the push library is logged and swallowed, so the startup thread still goes on
     * to the contact cache count and its log line.
     */
    private void registerHuaweiPush() {
        if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            try {
                PushManager.requestToken(this);
                PushManager.enableReceiveNormalMsg(this, true);
            } catch (Exception e) {
                LogUtil.logErrorThrowable("Acme.Dialer", "Error: ", e);
            }
        }
    }

    /**
     * Reacts to the "action" extra. "hookPhoneUp", "TRANSFER" and "CONF" each bring the dial page
     * forward and show the pad. The last two first mark the call named by the "active" extra as
     * transferred or conferenced. Intents without extras, or with any other action, change
     * nothing.
     */
    private void handleIntentAction(Intent intent) {
        Bundle extra = intent.getExtras();
        if (extra != null) {
            String action = extra.getString("action");
            boolean finishSipTransfer = "TRANSFER".equals(action);
            boolean finishSipConfer = "CONF".equals(action);
            if ("hookPhoneUp".equals(action) || finishSipTransfer || finishSipConfer) {
                if (finishSipTransfer) {
                    String callId = extra.getString("active");
                    recentsFragment.markSipTransfer(callId);
                } else if (finishSipConfer) {
                    String callId = extra.getString("active");
                    recentsFragment.markSipConference(callId);
                }
                mainPager.setCurrentItem(0);
                recentsFragment.showPad(-1, true);
            }
        }
    }

    /**
     * Returns true only when it actually closed a visible popup, which lets showActionsMenu use it
     * as a toggle. Both this method and the popup's dismiss listener clear actionsPopup, and any
     * admin popup is closed along with it.
     */
    private boolean dismissActionsMenu() {
        if (actionsPopup != null && actionsPopup.isShowing()) {
            actionsPopup.dismiss();
            actionsPopup = null;
            if (adminHelper != null) adminHelper.dismissPopup();
            return true;
        }
        return false;
    }

    /**
     * Builds a one-line display summary for the startup log, for example "1080x1920, ToolBar=<px>,
     * dialPad=<px>, dpi=480/3.0", with pixel sizes and then density dpi and scale.
     */
    private String getDeviceInfo() {
        return getApplicationContext().getResources().getDisplayMetrics().widthPixels
                + "x" + getApplicationContext().getResources().getDisplayMetrics().heightPixels + ", "
                + "ToolBar=" + getApplicationContext().getResources().getDimensionPixelSize(R.dimen.actionBarHeight) + ", "
                + "dialPad=" + getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialpad_height) + ", "
                + "dpi=" + getApplicationContext().getResources().getDisplayMetrics().densityDpi + "/"
                + getApplicationContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Places the icon above the label text. An id of 0 is replaced by ic_blank rather than
     * clearing the icon. Bounds are forced to iconWidth by iconHeight, and the -10 padding pulls
     * the text up toward the icon.
     */
    private void setTextDrawable(TextView view, int imageId) {
        if (view != null) {
            Drawable image = getResources().getDrawable(imageId == 0 ? R.drawable.ic_blank : imageId);
            image.setBounds(0, 0, iconWidth, iconHeight);
            view.setCompoundDrawables(null, image, null, null);
            view.setCompoundDrawablePadding(-10);
        }
    }

    /**
     * Informational dialog whose single OK button only closes it.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder info = new AlertDialog.Builder(this);
        info.setTitle(R.string.app_name);
        info.setIcon(R.drawable.ic_launcher);
        info.setMessage(message);
        info.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {

            }
        });
        info.show();
    }

    /*
     * Returns true when the action is deferred.
     */
    private boolean tryActionTab(int action) {
        // While recents is still loading, the tapped action is stored and also passed as the load
        // filter, so dispatchPendingAction can replay it later. Otherwise both are reset to -99.
        // For example, tapping label 1 (action 0) during loading returns true, and its click
        // handler does nothing for now.
        boolean state;
        if (recentsFragment.isLoading()) {
            pendingAction = action;
            recentsFragment.setLoadFilter(pendingAction);
            state = true;
        } else {
            pendingAction = -99;
            recentsFragment.setLoadFilter(pendingAction);
            state = false;
        }
        return state;
    }

    /**
     * Creates the admin helper only once, schedules deferred housekeeping, and then (re)attaches
     * every listener. It runs from onCreate and again on handler message -4, so the listeners are
     * replaced on a rerun while adminHelper is kept.
     */
    private void initMainUi() {
        if (adminHelper == null) adminHelper = new AdminPasswordManager(mainPager, null);
        // Posted to run on the UI thread 2000 ms later, which keeps cache initialization and
        // temp-file cleanup out of onCreate itself.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contactsPage.resumeEntry();
                ContactCache.initUiDelayed(getApplicationContext());
                WhiteLists.initUiDelayed();
                PospalApi.init(getApplicationContext());
                // delete temporary files
                String path = SetupOptions.getDirectory(1) + "/temp/";
                String[] files = (new File(path)).list();
                String name;
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        name = files[i];
                        // Deletes only names longer than 10 characters that start with '1' and end
                        // in ".txt". "1234567.txt" (11 characters) is removed, while "1.txt" and
                        // "2234567.txt" stay. A failed delete is skipped without logging.
                        if (name.length() > 10 && name.charAt(0) == '1' && name.endsWith(".txt")) {
                            if ((new File(path + name)).delete()) {
                                LogUtil.logDebug("Acme.Dialer", name + " deleted.");
                            }
                        }
                    }
                }
            }
        }, 2000);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing while the drawer is open; with no drawer layout, the tap always
                // acts. Page 0 (or no selection yet) shows the pad if it is hidden, page 1 runs
                // the contacts add handler, and page 2 calls the settings page's selection hook.
                if (drawerLayout == null || !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    if (currentPage <= 0) {
                        recentsFragment.showPadIfHidden();
                    } else if (currentPage == 1) {
                        contactsPage.onAddClick();
                    } else if (currentPage == 2) {
                        setupPage.onPageSelected();
                    }
                }
            }
        });
        applyWallpaper();
        mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int pos) {}

            @Override
            public void onPageScrolled(int pos, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each fragment is told whether it is now the visible page, along with the cached
                // window focus.
                recentsFragment.onPageFocused(DialtactsActivity.this, hasWindowFocus, position == 0);
                contactsPage.refreshVisibleTab(DialtactsActivity.this, hasWindowFocus, position == 1);
                setupPage.attach(DialtactsActivity.this, hasWindowFocus, position == 2);
                // On page 0 the color index follows the recents mode: 0 while calls are shown, -1
                // while the pad is shown.
                if (position == 0) {
                    updateTabColors(recentsFragment.isInCallsMode() ? 0 : -1);
                } else {
                    updateTabColors(position);
                }
                // Updated after the fragment notifications but before updateEditBarVisibility,
                // which reads it.
                currentPage = position;
                updateEditBarVisibility();
            }
        });
        useCompactText = SetupOptions.isTablet();
        iconWidth = iconHeight = SetupOptions.getDialKeySize();
        editBar = (LinearLayout) findViewById(R.id.llEdtBar);
        editLabel0 = (TextView) findViewById(R.id.tvEdt0);
        editLabel1 = (TextView) findViewById(R.id.tvEdt1);
        editLabel2 = (TextView) findViewById(R.id.tvEdt2);
        editLabel3 = (TextView) findViewById(R.id.tvEdt3);
        actionLabel0 = (TextView) findViewById(R.id.tvAct0);
        actionLabel1 = (TextView) findViewById(R.id.tvAct1);
        actionLabel2 = (TextView) findViewById(R.id.tvAct2);
        actionLabel3 = (TextView) findViewById(R.id.tvAct3);
        // Tablet-only layout: shrinks the label text and adds top icons. The icon size must
        // already be set above, because setTextDrawable reads it.
        if (useCompactText) {
            float textSize = getResources().getDimensionPixelOffset(R.dimen.text_size_mini);
            actionLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            actionLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            actionLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            actionLabel3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            setTextDrawable(actionLabel0, R.drawable.ic_dial_br);
            setTextDrawable(actionLabel1, R.drawable.ic_history_gr);
            setTextDrawable(actionLabel2, contactsPage.getTabIcon(0));
            setTextDrawable(actionLabel3, R.drawable.ic_setup);
            editLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            editLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            editLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            editLabel3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            setTextDrawable(editLabel0, R.drawable.ic_done);
            setTextDrawable(editLabel1, 0);
            setTextDrawable(editLabel2, R.drawable.ic_remove);
            setTextDrawable(editLabel3, R.drawable.ic_check);
        }
        // Labels 0 and 1 go through tryActionTab. A tap made while recents is loading is replayed
        // later by dispatchPendingAction with the same per-page branches, so these two handlers
        // and that method must be kept in step.
        actionLabel0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tryActionTab(-1)) {
                    if (currentPage <= 0) {
                        recentsFragment.onPageResume();
                    } else if (currentPage == 1) {
                        contactsPage.showPreviousPage();
                    } else if (currentPage == 2) {
                        setupPage.selectTabHidden();
                    }
                    // Colors are reset here only on the immediate path; a deferred tap resets them
                    // in dispatchPendingAction instead.
                    updateTabColors(-1);
                }
            }
        });
        actionLabel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tryActionTab(0)) {
                    if (currentPage <= 0) {
                        recentsFragment.onTabLoaded();
                    } else if (currentPage == 1) {
                        contactsPage.showContacts();
                    } else if (currentPage == 2) {
                        setupPage.selectTabFirst();
                    }
                }
            }
        });
        // Labels 2 and 3 act at once, even while recents is loading.
        actionLabel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage <= 0) {
                    recentsFragment.onTabMissed();
                } else if (currentPage == 1) {
                    contactsPage.showEnterprise();
                } else if (currentPage == 2) {
                    setupPage.selectTabSecond();
                }
            }
        });
        actionLabel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage <= 0) {
                    recentsFragment.onTabIn();
                } else if (currentPage == 1) {
                    contactsPage.refreshAllSelect();
                } else if (currentPage == 2) {
                    setupPage.selectTabThird();
                }
            }
        });
        View iconMain = findViewById(R.id.llIcos);
        // touchHighlighter returns false, so this click listener still runs after the highlight is
        // drawn.
        iconMain.setOnTouchListener(this.touchHighlighter);
        iconMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes tele availability as the speakerphone flag, then opens the actions menu
                // only while the dial pad is visible.
                AudioHelper.setSpeakerphone(getApplicationContext(), TeleConfig.isTeleAvailable());
                if (isDialPadVisible()) showActionsMenu();
            }
        });
        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        LogUtil.logError("Acme.Dialer", "AudioFo: mode=" + audioMgr.getMode() + ", speakerOn=" + audioMgr.isSpeakerphoneOn());
    }

    /**
     * True only on page 0 (or before any selection) when recents is not in calls mode. It gates
     * both the actions popup and the touch highlight.
     */
    private boolean isDialPadVisible() {
        return (currentPage <= 0 && !recentsFragment.isInCallsMode());
    }

    /**
     * Sends the PSTN online state and the binding flag. A result under 0x65 can ask
     * onActivityResult to open one of the two CSV pickers.
     */
    public void openContactsSync() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("pstnActive", recentsFragment.isPstnOnline());
        bundle.putBoolean("isBund", hasTopHeader);
        intent.setClass(this, ContactsSyncActivity.class);
        intent.putExtras(bundle);
        this.startActivityForResult(intent, 0x65);
    }

    /**
     * Shows the manual bundled in the app's assets in WebviewActivity; no result is expected.
     */
    private void openHelpPage() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("title", getResources().getString(R.string.str_app_manual));
        bundle.putString("url", "file:///android_asset/html/helpus.htm");
        intent.putExtras(bundle);
        intent.setClass(this, WebviewActivity.class);
        startActivity(intent);
    }

    /**
     * The scanned text returns in the "result" extra and is parsed under request code 0x64.
     */
    private void openQrScan() {
        Intent intent = new Intent();
        intent.setClass(this, QRCodeScanActivity.class);
        this.startActivityForResult(intent, 0x64);
    }

    /**
     * A second tap closes the open popup and returns. The width is half the screen, so 1080 px
     * gives 540. The tele-available layout is inflated when tele is available.
     */
    private void showActionsMenu() {
        if (dismissActionsMenu()) return;
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate((TeleConfig.isTeleAvailable() ? R.layout.pop_menu_actions_dev : R.layout.pop_menu_actions), null);
        int width = getResources().getDisplayMetrics().widthPixels * 50 / 100;
        actionsPopup = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The extra meeting entry is shown only while SetupOptions.pendingSetup is set.
        if (SetupOptions.pendingSetup) {
            view.findViewById(R.id.llNewTeleMeeting).setVisibility(View.VISIBLE);
        }
        // Focusable with a non-null transparent background, which lets the popup close on the back
        // key instead of letting taps through outside it.
        actionsPopup.setOutsideTouchable(false);
        actionsPopup.setFocusable(true);
        actionsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                actionsPopup = null;
            }
        });
        // Each entry's tag is its index in menus below, so tags 0 to 4 mean: join meeting (no
        // action), new tele meeting (single picker), new video meeting (multi picker), scan (QR),
        // and help (resetSpeakerMode). The popup is closed before anything is launched, and
        // reordering menus changes this mapping.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (Integer) v.getTag();
                dismissActionsMenu();
                if (tag == 0) {
                    initNothing();// NOTHING
                } else if (tag == 1) {
                    startPhoneSelect();
                } else if (tag == 2) {
                    startPhoneMultiSelect();
                } else if (tag == 3) {
                    openQrScan();
                } else if (tag == 4) {
                    resetSpeakerMode();
                }
            }
        };
        int[] menus = new int[]{R.id.tvJoinMeeting, R.id.tvNewTeleMeeting, R.id.tvNewVideoMeeting, R.id.tvScanQRCode, R.id.tvHelpFeedback};
        for (int i = 0; i < menus.length; i++) {
            View menu = view.findViewById(menus[i]);
            menu.setTag(i);
            menu.setOnClickListener(listener);
        }
        // Anchored under actionsButton, 2 px lower.
        actionsPopup.showAsDropDown(actionsButton, 0, 2);
    }

    /**
     * Indexes outside 0 to 3 are ignored.
     */
    public void setEditLabel(int index, int resId) {
        if (index == 0) {
            editLabel0.setText(resId);
        } else if (index == 1) {
            editLabel1.setText(resId);
        } else if (index == 2) {
            editLabel2.setText(resId);
        } else if (index == 3) {
            editLabel3.setText(resId);
        }
    }

    public void applyFilter(String name) {
        contactsPage.filterEnterprise(name);
    }

    /**
     * Ignored when tele is available; otherwise the binding state and serial go to the settings
     * page.
     */
    public void setSetupStatus(boolean hasHeader, String sn) {
        if (!TeleConfig.isTeleAvailable()) {
            setupPage.updateBundState(hasHeader, sn);
        }
    }

    /**
     * Parses "N/M". "3/7" asks whether to receive file 3 of 7, while "0/7" only reports the no-use
     * message with 7. A null or empty code, or one without '/', returns silently. OK opens
     * MobileSyncActivity with "recv", and Cancel notifies a contact change.
     */
    public void handleSyncCode(String code) {
        final String syncResult;
        if (code == null || code.length() < 1) return;
        int divider = code.indexOf('/');
        if (divider < 0) return;
        int fileNo = Integer.parseInt(code.substring(0, divider));
        int maxFileNo = Integer.parseInt(code.substring(divider + 1));
        if (fileNo < 1) {
            syncResult = getResources().getString(R.string.str_sync_contacts_nouse).replace("#1", Integer.toString(maxFileNo));
            showMessageDialog(syncResult);
            return;
        }
        syncResult = getResources().getString(R.string.str_sync_contacts_query).replace("#1", Integer.toString(fileNo)).replace("#2", Integer.toString(maxFileNo));
        AlertDialog.Builder info = new AlertDialog.Builder(this);
        info.setTitle(R.string.app_name);
        info.setIcon(R.drawable.ic_launcher);
        info.setMessage(syncResult);
        info.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                Intent intent = new Intent();
                intent.setClass(DialtactsActivity.this, MobileSyncActivity.class);
                intent.putExtra("act", "recv");
                startActivity(intent);
            }
        });
        info.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                DialHelper.getInstance().notifyContactChanged(true);
            }
        });
        info.show();
    }

    public void setEditBarVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        editBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * -1 shows the dial page with the pad (calls mode off) and refreshes it, and 0 shows the dial
     * page in calls mode. 1 and 2 select those pages, and 2 is also refreshed. Larger values only
     * recompute the edit bar. Colors are set here only when page 0 was already current, because
     * setCurrentItem on the current item does not fire onPageSelected.
     */
    public void switchToPage(int position) {
        if (position <= 0) {
            mainPager.setCurrentItem(0);
            recentsFragment.setInCallsMode(position == 0);
            if (currentPage <= 0) updateTabColors(position);
            if (position < 0) refreshCurrentPage();
        } else if (position <= 2) {
            mainPager.setCurrentItem(position);
            if (position == 2) refreshCurrentPage();
        }
        updateEditBarVisibility();
    }

    public void setRelayBound(boolean bound) {
        // Read by the QR binding flow to refuse a second binding and sent to the contacts sync
        // screen as "isBund".
        hasTopHeader = bound;
    }

    /**
     * Turns the screen on (the handset was lifted): a short wake lock that wakes the display.
     */
    public void wakeScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The 3000 ms timeout releases the lock by itself, so no release call is kept.
        pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Acme.Dialer").acquire(3000);
    }

    public void onEmptyToggle(boolean empty) {
        if (TeleConfig.isTeleAvailable()) {
        }
    }

    public void setActionIcon(int iconResId) {
        // Replaces only the icon of label 2, leaving its text and color as they are.
        setTextDrawable(actionLabel2, iconResId);
    }

    /**
     * -1 is the pad, 0 the calls list, and 1 and 2 the other pages. For -1, actionsButton is shown
     * and label 0 is active. For 1, actionsButton is hidden and label 2 is active. The icon of
     * label 2 comes from contactsPage.getTabIcon for the same position.
     */
    public void updateTabColors(int position) {
        actionsButton.setVisibility(position >= 0 ? View.GONE : View.VISIBLE);
        actionLabel0.setTextColor(position < 0 ? colorActive : colorInactive);
        actionLabel1.setTextColor(position == 0 ? colorActive : colorInactive);
        actionLabel2.setTextColor(position == 1 ? colorActive : colorInactive);
        actionLabel3.setTextColor(position == 2 ? colorActive : colorInactive);
        updateDialIcon(position);
        setTextDrawable(actionLabel1, position == 0 ? R.drawable.ic_history_br : R.drawable.ic_history_gr);
        setTextDrawable(actionLabel2, contactsPage.getTabIcon(position));
        setTextDrawable(actionLabel3, position == 2 ? R.drawable.ic_setup_br : R.drawable.ic_setup_gr);
    }

    public void applyWallpaper() {
        // View.setBackground needs API 16, hence the SDK guard; older devices keep the layout
        // background.
        if (Build.VERSION.SDK_INT > 0x0000000F) {// JELLY_BEAN是0x00000010
            Drawable drawable = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
            rootView.setBackground(drawable);
        }
    }

    public void updateDialIcon(int position) {
        int resId;
        // Only -1 shows the dial arrow, which points up or not depending on pad visibility. Every
        // other position shows the call icon.
        if (position < 0) {
            resId = recentsFragment.isPadVisible() ? R.drawable.ic_dial_up : R.drawable.ic_dial_br;
        } else {
            resId = R.drawable.ic_call_gy;
        }
        setTextDrawable(actionLabel0, resId);
    }

    public void dispatchPendingAction() {
        // Replays a tap deferred by tryActionTab with the same branches as the label 0 and label 1
        // handlers; -1 resets colors first. Any other value only clears the slot, and the reset to
        // -99 means each deferred tap runs at most once.
        if (pendingAction == -1) {
            updateTabColors(-1);
            if (currentPage <= 0) {
                recentsFragment.onPageResume();
            } else if (currentPage == 1) {
                contactsPage.showPreviousPage();
            } else if (currentPage == 2) {
                setupPage.selectTabHidden();
            }
        } else if (pendingAction == 0) {
            if (currentPage <= 0) {
                recentsFragment.onTabLoaded();
            } else if (currentPage == 1) {
                contactsPage.showContacts();
            } else if (currentPage == 2) {
                setupPage.selectTabFirst();
            }
        }
        pendingAction = -99;
    }

    public void setFabIcon(int iconResId) {
        // Zero or a negative id hides the button instead of setting an image.
        if (iconResId <= 0) {
            floatingButton.setVisibility(View.GONE);
        } else {
            floatingButton.setImageResource(iconResId);
            floatingButton.setVisibility(View.VISIBLE);
        }
    }

    public void updateEditBarVisibility() {
        // Shown only on the contacts page while its list is at the top.
        boolean visible = (currentPage == 1 && contactsPage.isListAtTop());
        setEditBarVisible(visible);
    }

    public void refreshSetupPage() {
        setupPage.updateIpAddr();
    }

    public void refreshCurrentPage() {
        // Page 1 has no timer refresh.
        if (currentPage <= 0) {
            recentsFragment.onTimerTicks(this);
        } else if (currentPage == 2) {
            setupPage.onTimerTick(this);
        }
    }

    public AdminPasswordManager getAdminHelper() {
        // The fallback instance is not stored, so each call made before initMainUi gets a new
        // object.
        return adminHelper != null ? adminHelper : new AdminPasswordManager(mainPager, null);
    }

    /**
     * Adds the admin password when a helper exists, and uses request code 0x6b.
     */
    public void openTeleSetup() {
        Intent intent = new Intent();
        intent.setClass(this, TeleSetupActivity.class);
        if (adminHelper != null) intent.putExtra("adminPasswd", adminHelper.getAdminPasswd());
        startActivityForResult(intent, 0x6b);
    }

    void finishIfLaunched() {
        // Only when an "action" extra was captured and the activity is not already finishing. It
        // goes through onBackPressed, so an open drawer or busy recents can still keep the
        // activity open.
        if (launchAction != null && !isFinishing()) onBackPressed();
    }

    public void updateFabIcon() {
        // Asks the visible page's fragment for an icon id. Zero, a negative value or an unknown
        // page hides the button.
        int resId = 0;
        if (currentPage <= 0) {
            resId = recentsFragment.getZero();
        } else if (currentPage == 1) {
            resId = contactsPage.getSelectedCount();
        } else if (currentPage == 2) {
            resId = setupPage.getTabIndex();
        }
        if (resId <= 0) {
            floatingButton.setVisibility(View.GONE);
        } else {
            floatingButton.setImageResource(resId);
            floatingButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String data = null;
        super.onActivityResult(requestCode, resultCode, intent);
        // These three codes are handled whatever the resultCode, before the RESULT_OK branch.
        if (requestCode == 0x68) {
            recentsFragment.onDialtactsResume("setup");
        } else if (requestCode == 0x69) {
            recentsFragment.onSpamCleared(resultCode);
        } else if (requestCode == 0x6a) {
            recentsFragment.syncLoadCalls("spam");
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 0x64 && intent != null) {
                data = intent.getExtras().getString("result");
                if (data != null && data.startsWith("device://")) {
                    // divider points just past the first '='. With no '=', indexOf gives -1 and
                    // divider becomes 0, which fails the check. A value that starts with "@@" is
                    // also refused.
                    final int divider = data.indexOf('=') + 1;
                    if (divider > 1 && !data.startsWith("@@", divider)) {
                        // Refused when a binding already exists or Wi-Fi is off.
                        if (hasTopHeader) {
                            showMessageDialog(getResources().getString(R.string.str_err_bund_already));
                        } else if (!NetUtil.isWifiConnected(getApplicationContext())) {
                            showMessageDialog(getResources().getString(R.string.str_error_wifi_off));
                        } else {
                            String devId = data.substring(divider);
                            String ipAddr = null;
                            String verify = null;
                            final int verPos = devId.indexOf('@');
                            if (verPos > 0) {
                                ipAddr = devId.substring(verPos + 1);
                                devId = devId.substring(0, verPos);
                            }
                            final int verDivider = devId.indexOf(':');
                            if (verDivider > 0) {
                                verify = devId.substring(verDivider + 1);
                                devId = devId.substring(0, verDivider);
                            }
                            LogUtil.logDebug("Acme.Dialer", "devId=[" + devId + "], ip=" + ipAddr + ", verify=" + (verify != null ? "****" : null));
                            final String cmdId = "ATSVRC" + (ipAddr != null ? devId + "@" + ipAddr : devId);
                            final String svrIp = ipAddr;
                            final String svrVer = verify;
                            // Network work runs off the UI thread. A result starting with "OK "
                            // dials cmdId online, "FAILED " posts -6, "TIMEOUT " posts -3, and
                            // null posts -5. Any other text is ignored.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    NetUtil.getLocalIpAddress();
                                    TcpClient tcpClient = new TcpClient(getApplicationContext(), uiHandler, svrIp, PstnConfig.getSipPortA());
                                    String result = tcpClient.registerBundle(SimHelper.buildDeviceKey(getApplicationContext()), svrVer);
                                    if (result != null) {
                                        if (result.startsWith("OK ")) {
                                            LogUtil.logError("Acme.Dialer", "Verify OK. bunding ... " + cmdId);
                                            DialHelper.getInstance().dialOnLine(cmdId, -1);
                                        } else if (result.startsWith("FAILED ")) {
                                            uiHandler.sendEmptyMessage(-6);
                                        } else if (result.startsWith("TIMEOUT ")) {
                                            uiHandler.sendEmptyMessage(-3);
                                        }
                                    } else {
                                        uiHandler.sendEmptyMessage(-5);
                                    }
                                }
                            }).start();
                        }
                    }
                }
            } else if (requestCode == 0x66) {
                // The picker may return a single string or a list. A list is joined with ';', so
                // ["A","B"] becomes "A;B". A call is placed only when a ';' appears after the
                // first character, so a single number is not dialed here.
                String phones = intent.getStringExtra("phones");
                if (phones == null) {
                    List<String> nodes = intent.getStringArrayListExtra("phones");
                    if (nodes != null) {
                        StringBuffer sb = new StringBuffer();
                        for (String phone : nodes) {
                            if (sb.length() > 0) sb.append(';');
                            sb.append(phone);
                        }
                        phones = sb.toString();
                    }
                }
                if (phones != null && phones.indexOf(';') > 0) {
                    DialHelper.getInstance().callNumber(this, phones, null);
                }
            } else if (requestCode == 0x67) {
                intent.getStringArrayListExtra("phones");
            } else if (requestCode == 0x65) {
                if (intent != null) {
                    // "pubEnt" opens the publish picker (201) and "impCus" opens the import picker
                    // (202); other actions do nothing.
                    String action = intent.getStringExtra("action");
                    if ("pubEnt".equals(action)) {
                        openPublishPicker();
                    } else if ("impCus".equals(action)) {
                        openImportPicker();
                    }
                }
            } else if (requestCode == 0x63 && intent != null) {
                String areaCode = intent.getStringExtra("code");
                intent.getStringExtra("region");
                // The area code is saved and then announced to the dialer as a "SETUP" broadcast
                // carrying the code.
                if (areaCode != null) {
                    PstnConfig.setAreaCode(getApplicationContext(), areaCode);
                    Bundle bunder = new Bundle();
                    Intent newIntent = new Intent("bratanex.dialer.ACTION");
                    bunder.putString("act", "SETUP");
                    bunder.putString("msg", areaCode);
                    newIntent.putExtras(bunder);
                    SysUtil.sendDialerBroadcast(getApplicationContext(), newIntent);
                }
            } else if (requestCode == 0xc9) {
                // 0xc9 is 201 from openPublishPicker. A toast appears when EntAdapter reports a
                // newer file; otherwise the contacts page shows a notice for the path.
                data = intent.getStringExtra("RESULT_PATH");
                if (EntAdapter.hasNewerFile(data)) {
                    Toast.makeText(this, R.string.str_err_published, Toast.LENGTH_LONG).show();
                } else {
                    contactsPage.showEnterpriseNotice(data);
                }
            } else if (requestCode == 0xca) {
                // 0xca is 202 from openImportPicker. The CSV path is handed to ProcessDialog with
                // act "impcus".
                data = intent.getStringExtra("RESULT_PATH");
                Intent newIntent = new Intent();
                newIntent.setClass(this, ProcessDialog.class);
                newIntent.putExtra("act", "impcus");
                newIntent.putExtra("filecsv", data);
                startActivity(newIntent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is only closed, and a busy recents page swallows the key. Otherwise the
        // cached admin password is cleared and actionConsumed is reset, so the next launch's
        // "action" extra is captured again.
        if (drawerOpen) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (!recentsFragment.isBusy()) {
            if (adminHelper != null) adminHelper.clearCachedPasswd();
            actionConsumed = false;
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by the startup thread to log how many milliseconds initialization took.
        this.startTime = System.currentTimeMillis();
        this.pendingDialData = null;
        String action = getIntent().getAction();
        // ACTION_CALL is only logged; just DIAL and VIEW keep the number.
        if ("android.intent.action.CALL".equals(action)
                || Intent.ACTION_VIEW.equals(action)
                || Intent.ACTION_DIAL.equals(action)) {
            LogUtil.logDebug("Acme.Dialer", "onAction: " + getIntent().getAction() + ", " + getIntent().getDataString());
            if (Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                this.pendingDialData = getIntent().getDataString();
                // If a dialer fragment is already alive, the number is forwarded through a "DIAL"
                // broadcast and this new instance finishes before any layout is built.
                if (DialerFragment.isFragmentAlive()) {
                    Bundle bunder = new Bundle();
                    Intent newIntent = new Intent("bratanex.dialer.ACTION");
                    bunder.putString("act", "DIAL");
                    bunder.putString("msg", pendingDialData);
                    newIntent.putExtras(bunder);
                    SysUtil.sendDialerBroadcast(getApplicationContext(), newIntent);
                    finish();
                    return;
                }
            }
        }
        boolean newInited = false;
        String lastVersion = SetupOptions.getLastVersion(getApplicationContext());
        // On first run, or when the stored version sorts before the reference string, tele devices
        // only record the version. Others start the splash and set newInited, which later skips
        // the region selector.
        if (lastVersion == null || lastVersion.compareTo("3.3.9 (20181119)") < 0) {
            if (TeleConfig.isTeleAvailable()) {
                SetupOptions.saveLastVersion(getApplicationContext());
            } else {
                newInited = true;
                Intent newIntent = new Intent();
                newIntent.setClass(DialtactsActivity.this, SplashActivity.class);
                startActivity(newIntent);
            }
        }
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        setContentView(R.layout.activity_dialtacts);
        // DialHelper is constructed here, before the startup thread calls getInstance on it.
        new DialHelper(getApplicationContext());// 初始化
        if (!SetupOptions.initialized) SetupOptions.init(getApplicationContext());
        // Heavier initialization runs on a plain background thread. Its log reports elapsed time
        // since startTime together with the device summary.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DialHelper.getInstance().initialize("init", getApplicationContext());
                registerHuaweiPush();// for Huawei devices only
                ContactCache.getCachedCount(getApplicationContext());
                LogUtil.logDebug("Acme.Dialer", "Thread.inited. " + (System.currentTimeMillis() - startTime) + "ms. " + Build.BRAND + "," + Build.MODEL + "," + Build.VERSION.SDK_INT + ": " + getDeviceInfo());
            }
        }).start();
        lastIntentTime = System.currentTimeMillis();
        colorActive = getResources().getColor(R.color.colorPrimary);
        colorInactive = getResources().getColor(R.color.colorPrimaryText);
        // The "action" extra is captured only once, until onBackPressed resets actionConsumed.
        if (!actionConsumed) {
            actionConsumed = true;
            launchAction = getIntent().getStringExtra("action");
        }
        this.rootView = findViewById(R.id.clRoot);
        this.floatingButton = (ImageView) findViewById(R.id.fab);
        this.actionsButton = (ImageView) findViewById(R.id.ivActions);
        this.mainPager = (NoScrollViewPager) findViewById(R.id.viewpager);
        // Swiping is disabled, so pages change only through code. An offscreen limit of 2 keeps
        // all three fragments alive together.
        mainPager.setNoScroll(true);
        mainPager.setOffscreenPageLimit(2);
        PageAdapter pagerAdapter = new PageAdapter(getSupportFragmentManager());
        recentsFragment = new DialerFragment();
        this.pages.add(recentsFragment);
        contactsPage = new ContactsTabFragment();
        // The contacts page gets the activity before the adapter is attached.
        contactsPage.onActivityReady(this);
        this.pages.add(contactsPage);
        setupPage = new SettingsFragment();
        this.pages.add(setupPage);
        mainPager.setAdapter(pagerAdapter);
        String areaCode = PstnConfig.getAreaCode();
        // The region selector opens only when tele is available, no area code is stored, and the
        // splash was not started.
        if (!newInited && TeleConfig.isTeleAvailable() && areaCode == null) {
            openRegionSelector();
        }
        // Runs after recentsFragment and mainPager exist, since both are used when an action extra
        // is present.
        handleIntentAction(getIntent());
        this.initMainUi();
        checkUpdate();
    }

    /**
     * firstRun marks the initial prompt; the chosen code returns under 0x63.
     */
    private void openRegionSelector() {
        Intent intent = new Intent();
        intent.setClass(this, RegionSelectorActivity.class);
        intent.putExtra("firstRun", true);
        startActivityForResult(intent, 0x63);
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs only when onCreate got as far as creating recentsFragment. The early finish
        // for a forwarded dial leaves it null.
        if (recentsFragment != null) {
            if (actionsPopup != null) actionsPopup.dismiss();
            recentsFragment.releaseResources();
            if (contactsSyncManager != null) contactsSyncManager.unregisterUpdateReceiver();
            if (contactsPage != null) contactsPage.refreshAll();
            if (enterpriseController != null) enterpriseController.onDataLoaded();
            if (resourceCache != null) resourceCache.onEntryResumed();
            if (setupPage != null) setupPage.onStartHook();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // DEL reaches recents on key down only after at least 10 repeats while the key is held,
        // and only on page 0.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getRepeatCount() >= 10 && currentPage <= 0) {
            recentsFragment.onKeyEvent(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);// 交给父类继续处理
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key up is forwarded on page 0, and then default handling still runs.
        if (currentPage <= 0) recentsFragment.onKeyEvent(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Guards launchAction so it is taken from the first intent only. onBackPressed clears it
     * again.
     */
    private boolean actionConsumed = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The fresh timestamp lets the next onResume switch pages.
        this.lastIntentTime = System.currentTimeMillis();
        this.lastAction = intent.getAction();
        if (!actionConsumed) {
            actionConsumed = true;
            launchAction = intent.getStringExtra("action");
        }
        String dataString = intent.getDataString();
        // A "tel:" URI is decoded, so "tel:%2B123" gives "+123". Only DIAL or VIEW intents put it
        // on the dial pad.
        if (dataString != null && dataString.startsWith("tel:")) {
            String dialData = Uri.decode(dataString.substring(4));
            if (Intent.ACTION_DIAL.equals(lastAction) || Intent.ACTION_VIEW.equals(lastAction)) {
                mainPager.setCurrentItem(0);
                recentsFragment.setDialNumber(dialData);
            }
        }
        handleIntentAction(intent);
        // Stored last, so onResume's getIntent reads this intent's component.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String componName = getIntent().getComponent().getClassName();
        LogUtil.logDebug("Acme.Dialer", "onResume: pageno=" + currentPage + ", action=" + launchAction + ", " + componName);
        recentsFragment.onFocusEvent(launchAction);
        // Applies only right after a create or a new intent. -1 is raised to 0 first, so
        // switchToPage's color update for page 0 applies. A component name ending in
        // ".ContactsActivity" opens contacts; anything else opens the dial pad.
        if (System.currentTimeMillis() - lastIntentTime < 500) {
            if (currentPage < 0) currentPage = 0;
            if (componName.endsWith(".ContactsActivity")) {
                switchToPage(1);
            } else {
                switchToPage(-1);
            }
        }
        // Contacts search mode is left on every resume.
        contactsPage.exitSearchMode();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus is cached, and the soft keyboard is kept hidden. Each fragment is told whether it
        // is the visible page; a currentPage above 2 notifies none. The floating button is
        // refreshed only on gaining focus.
        this.hasWindowFocus = hasFocus;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (currentPage <= 0) {
            recentsFragment.onPageFocused(this, hasWindowFocus, true);
            contactsPage.refreshVisibleTab(this, hasWindowFocus, false);
            setupPage.attach(this, hasWindowFocus, false);
        } else if (currentPage == 1) {
            recentsFragment.onPageFocused(this, hasWindowFocus, false);
            contactsPage.refreshVisibleTab(this, hasWindowFocus, true);
            setupPage.attach(this, hasWindowFocus, false);
        } else if (currentPage == 2) {
            recentsFragment.onPageFocused(this, hasWindowFocus, false);
            contactsPage.refreshVisibleTab(this, hasWindowFocus, false);
            setupPage.attach(this, hasWindowFocus, true);
        }
        if (hasWindowFocus) updateFabIcon();
        super.onWindowFocusChanged(hasFocus);
    }

    public void resetDrawer() {
        // Without a drawer pager, it falls back to the dial pad page.
        if (drawerPager != null) {
            drawerPager.setCurrentItem(0);
            dismissActionsMenu();
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            switchToPage(-1);
        }
    }

    private View.OnTouchListener touchHighlighter = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The highlight appears only while the dial pad is visible and is cleared on up or
            // cancel. Returning false lets the click still be delivered.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isDialPadVisible()) {
                    v.setBackgroundResource(R.color.colorPrimaryLight);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }
            return false;
        }
    };

    private class PageAdapter extends FragmentPagerAdapter implements ViewPagerTabStrip.TabStyleProvider {

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances created in onCreate instead of building new fragments.
            return DialtactsActivity.this.pages.get(position);
        }

        @Override
        public int getCount() {
            return DialtactsActivity.this.pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

        @Override
        public int getTabWidth(int position) {
            return -1;
        }

        @Override
        public int getNormalColor(int position) {
            return R.color.colorTextIcons;
        }

        @Override
        public int getSelectedColor(int position) {
            return R.color.colorSecondaryText;
        }

        @Override
        public int getIconResId(int position) {
            return -1;
        }

        public String getTabTitle(int position) {
            // Positions outside 0 to 2 get the literal text "Null".
            return position == 0 ? getApplicationContext().getResources().getString(R.string.str_recents) : position == 1 ? getApplicationContext().getResources().getString(R.string.str_contacts) : position == 2 ? getApplicationContext().getResources().getString(R.string.action_settings) : "Null";
        }
    }

    public void openPublishPicker() {
        Intent intent = new Intent(this, FileDialog.class);
        intent.putExtra("title", getResources().getString(R.string.str_select_file));
        // Starts browsing at /storage, allows only CSV files and no directories. Request code 201
        // matches 0xc9 in onActivityResult.
        intent.putExtra("START_PATH", "/storage");
        //can user select directories or not
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("FORMAT_FILTER", new String[]{"csv"});
        startActivityForResult(intent, 201);
    }

    public void openImportPicker() {
        Intent intent = new Intent(this, FileDialog.class);
        intent.putExtra("title", getResources().getString(R.string.str_select_file));
        intent.putExtra("START_PATH", "/storage");
        //can user select directories or not
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("FORMAT_FILTER", new String[]{"csv"});
        // Request code 202 matches 0xca in onActivityResult, which passes the file to the CSV
        // import.
        startActivityForResult(intent, 202);
    }
}
