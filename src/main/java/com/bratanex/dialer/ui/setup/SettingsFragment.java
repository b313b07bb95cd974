/*
 * Builds and drives a settings page inside a DialtactsActivity host. onCreateView inflates the
 * outer layout, and attach later calls initViews once to inflate the main settings layout and wire
 * each row. Six rows first run the host's admin password check and open their screen only when it
 * succeeds. Which rows show depends on TeleConfig.isTeleAvailable(): the user/bind row shows only
 * when it is false, while the sub-manager, QR code, admin password and IP rows need it true.
 * Binding state is pushed in through updateBundState and drawn by updateBundStatus, and
 * onTimerTick refreshes the title text.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.QRCodeShowActivity;
import com.bratanex.dialer.ui.RecordManagerActivity;
import com.bratanex.dialer.ui.WebviewActivity;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.ResultCallback;
import com.bratanex.util.StringUtil;
import com.bratanex.util.TimeUtils;

/**
 * 程序设置界面。
 */
public class SettingsFragment extends Fragment {
    /**
     * Host activity, stored by attach or onActivityCreated; it stays null until then, and
     * onTimerTick and updateIpAddr do nothing while it is null.
     */
    private Activity activity;
    /**
     * Application context, used for intents and database access so they do not hold the activity.
     */
    private Context context;
    /**
     * Set only in initViews; a non-null value marks the views as built, and attach uses it to
     * avoid running initViews twice.
     */
    private View topBar;
    private View rootView, settingsView;
    private TextView titleView;
    private LinearLayout settingsContainer;
    private long createTime;
    /**
     * Last binding state pushed in by updateBundState; updateBundStatus reads both fields to
     * choose the text, icon and unbind visibility.
     */
    private boolean joined = false;
    private String relay = null;
    private TextView unbindView;

    public int getTabIndex() {
        return 0;
    }

    public void onStartHook() {
    }

    public void onPageSelected() {
    }

    /**
     * Returns early when both values match the stored ones, so a repeated call such as (true, "x")
     * then (true, "x") redraws nothing the second time.
     */
    public void updateBundState(boolean paramBoolean, String paramString) {
        if ((paramBoolean == this.joined) && (StringUtil.isEqual(paramString, this.relay))) {
            return;
        }
        this.joined = paramBoolean;
        this.relay = paramString;
        // This is a no-op until initViews has set settingsView, so state pushed in early is only
        // kept in the fields and drawn later by initViews.
        updateBundStatus();
    }

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        // Stores the host and its application context, then prefers a rootSettings view found in
        // the activity over the view inflated in onCreateView; if none is found, the inflated view
        // is kept and an error is logged.
        super.onActivityCreated(paramBundle);
        this.activity = getActivity();
        this.context = getActivity().getApplicationContext();
        View localView = getActivity().findViewById(R.id.rootSettings);
        if (localView != null) {
            this.rootView = localView;
            return;
        }
        LogUtil.logError("Acme.SetupFrg", "findViewById return null.");
    }

    /**
     * The parameter is not used; the stored activity supplies the context. The title only changes
     * once initViews has set both topBar and titleView.
     */
    public void onTimerTick(Activity paramActivity) {
        if (this.activity == null) {
            if (topBar != null) {
                LogUtil.logError("Acme.SetupFrg", "onTimerTicks: activity is null!");
            }
        } else if ((topBar != null) && (titleView != null)) {
            titleView.setText(TimeUtils.getCurrentTimeText(this.activity.getApplicationContext(), true));
        }
    }

    /**
     * Highlights a row while it is pressed and clears the highlight on release or cancel;
     * returning false lets the row's click listener still receive the click.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.color.colorPrimaryLight);
            } else if ((event.getAction() == MotionEvent.ACTION_UP)
                    || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                v.setBackgroundResource(R.color.colorBlank);
            }
            return false;
        }
    };

    private void onSetupStart() {
    }

    /**
     * Requires rootView and activity to be set, which attach checks before calling this; it runs
     * once per fragment because attach skips it after topBar is set.
     */
    private void initViews() {
        System.currentTimeMillis();
        this.topBar = rootView.findViewById(R.id.llTopr);
        settingsContainer = (LinearLayout) rootView.findViewById(R.id.llSettings);
        // Inflated with a null parent, so addView gives the view the container's default layout
        // params, which are then changed.
        settingsView = this.activity.getLayoutInflater().inflate(R.layout.fragment_settings_main, null);
        settingsContainer.addView(settingsView);
        ViewGroup.LayoutParams setParams = settingsView.getLayoutParams();
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the settings view fills the container's
        // height.
        setParams.height = -1;
        settingsView.setLayoutParams(setParams);

        View userView = settingsView.findViewById(R.id.rlUser);
        unbindView = (TextView) settingsView.findViewById(R.id.tvUnbondt);
        // The user/bind row is shown only when telephony is not available; only in that case is
        // the unbind click listener attached.
        if (TeleConfig.isTeleAvailable()) {
            userView.setVisibility(View.GONE);
        } else {
            userView.setVisibility(View.VISIBLE);
            // Called here because settingsView has just been set; earlier calls to
            // updateBundStatus do nothing.
            updateBundStatus();
            unbindView.setOnClickListener(new View.OnClickListener() {
                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    // The confirmation dialog appears only when joined is true or relay is
                    // non-null; otherwise the click does nothing. Confirming calls
                    // DialHelper.unbond(), and the negative button's listener is empty.
                    if (joined || relay != null) {
                        new AlertDialogBuilder(activity).build()
                                .setTitle(R.string.str_confirm)
                                .setMessageResId(R.string.str_verify_unbund)
                                .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialHelper.getInstance().unbond();
                                    }
                                })
                                .setNegativeButton(R.string.str_no, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                })
                                .show();
                    }
                }
            });
        }

        // titleView must be set for onTimerTick to update the clock text.
        this.titleView = ((TextView) this.topBar.findViewById(R.id.tvTitle));

        View setView = settingsView.findViewById(R.id.rlTelSetup);
        setView.setOnTouchListener(this.touchListener);
        setView.setOnClickListener(new android.view.View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // The cast requires the host to be a DialtactsActivity. A null adminHelper makes
                // the click do nothing, and the empty onError leaves the page as it is when the
                // password check fails.
                AdminPasswordManager adminPasswordManager = ((DialtactsActivity) activity).adminHelper;
                if (adminPasswordManager != null) {
                    adminPasswordManager.checkPassword(activity, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            ((DialtactsActivity) activity).openTeleSetup();
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                }
            }
        });

        View model = settingsView.findViewById(R.id.rlAntiSpam);
        model.setOnTouchListener(this.touchListener);
        model.setOnClickListener(new android.view.View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                AdminPasswordManager adminPasswordManager = ((DialtactsActivity) activity).adminHelper;
                if (adminPasswordManager != null) {
                    adminPasswordManager.checkPassword(activity, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            Intent localIntent = new Intent();
                            localIntent.setClass(context, AntiSpamSetupActivity.class);
                            // Launched with request code 106.
                            startActivityForResult(localIntent, 106);
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                }
            }
        });

        model = settingsView.findViewById(R.id.rlRecordMgr);
        model.setOnTouchListener(this.touchListener);
        model.setOnClickListener(new android.view.View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                AdminPasswordManager adminPasswordManager = ((DialtactsActivity) activity).adminHelper;
                if (adminPasswordManager != null) {
                    adminPasswordManager.checkPassword(activity, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            Intent localIntent = new Intent();
                            // Passes page 0 to RecordManagerActivity.
                            localIntent.putExtra("page", 0);
                            localIntent.setClass(context, RecordManagerActivity.class);
                            startActivity(localIntent);
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                }
            }
        });

        model = settingsView.findViewById(R.id.rlSubMgr);
        // Without telephony the sub-manager row is hidden and gets no listeners.
        if (!TeleConfig.isTeleAvailable()) {
           model.setVisibility(View.GONE);
        } else {
            model.setOnTouchListener(this.touchListener);
            model.setOnClickListener(new android.view.View.OnClickListener() {
                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    AdminPasswordManager adminPasswordManager = ((DialtactsActivity) activity).adminHelper;
                    if (adminPasswordManager != null) {
                        adminPasswordManager.checkPassword(activity, new ResultCallback() {
                            @Override
                            public void onResult(String result) {
                                Intent localIntent = new Intent();
                                localIntent.setClass(context, SubsetManageActivity.class);
                                startActivity(localIntent);
                            }

                            @Override
                            public void onError(String error) {

                            }
                        });
                    }
                }
            });
        }

        model = settingsView.findViewById(R.id.rlQRCode);
        if (!TeleConfig.isTeleAvailable()) {
            model.setVisibility(View.GONE);
            // Along with the QR code row, two other views, ivSubMgr and ivSpr1, are hidden.
            settingsView.findViewById(R.id.ivSubMgr).setVisibility(View.GONE);
            settingsView.findViewById(R.id.ivSpr1).setVisibility(View.GONE);
        } else {
            model.setOnTouchListener(this.touchListener);
            model.setOnClickListener(new android.view.View.OnClickListener() {
                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    // Checks telephony again at click time, then requires a network connection
                    // before asking for the password; without a network an error dialog is shown
                    // and no password prompt appears.
                    if (TeleConfig.isTeleAvailable()) {                        if (!NetUtil.isNetworkConnected(context)) {
                            showErrorDialog(getResources().getString(R.string.str_error_no_network));
                       } else {
                            AdminPasswordManager adminPasswordManager = ((DialtactsActivity) activity).adminHelper;
                            if (adminPasswordManager != null) {
                                adminPasswordManager.checkPassword(activity, new ResultCallback() {
                                    @Override
                                    public void onResult(String result) {
                                        Intent localIntent = new Intent();
                                        localIntent.setClass(context, QRCodeShowActivity.class);
                                        startActivity(localIntent);
                                    }

                                    @Override
                                    public void onError(String error) {

                                    }
                                });
                            }
                        }
                    }
                }
            });
        }

        model = settingsView.findViewById(R.id.rlContacts);
        model.setOnTouchListener(this.touchListener);
        model.setOnClickListener(new android.view.View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                AdminPasswordManager adminPasswordManager = ((DialtactsActivity) activity).adminHelper;
                if (adminPasswordManager != null) {
                    adminPasswordManager.checkPassword(activity, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            ((DialtactsActivity) activity).openContactsSync();
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                }
            }
        });

        // Unlike most rows, the app setup screen opens without a password check; onSetupStart runs
        // first and the request code is 104.
        View configView = settingsView.findViewById(R.id.rlSetup);
        configView.setOnTouchListener(this.touchListener);
        configView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                onSetupStart();
                Intent intent = new Intent();
                intent.setClass(context, AppSetupActivity.class);
                startActivityForResult(intent, 104);
            }
        });

        View passwdView = settingsView.findViewById(R.id.rlAdminPasswd);
        if (TeleConfig.isTeleAvailable()) {
            // Sets the label to "set" or "change" depending on whether a stored admin password
            // exists.
            updateAdminPasswdLabel();
            passwdView.setOnTouchListener(this.touchListener);
            passwdView.setOnClickListener(new android.view.View.OnClickListener() {
                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    // Reads the cache entry with id 0 and key "admin" and takes column 4 as the
                    // stored password. A null cursor leaves it null, which opens the set-password
                    // dialog; otherwise the change dialog receives the current value.
                    DialerDatabase localDialerDatabase = new DialerDatabase(context);
                    localDialerDatabase.open();
                    Cursor localCursor = localDialerDatabase.queryCacheById(0, "admin");
                    String passwdText = null;
                    if (localCursor != null) {
                        passwdText = localCursor.getString(4);

                        localCursor.close();
                    }
                    localDialerDatabase.close();
                    AdminPasswordManager adminPasswordManager = ((DialtactsActivity) activity).adminHelper;
                    if (adminPasswordManager == null) {
                        return;
                    }
                    if (passwdText == null) {
                        adminPasswordManager.showSetPasswdDialog(activity, new ResultCallback() {
                            @Override
                            public void onResult(String result) {
                                // After a new password is set, the label is refreshed so it now
                                // reads "change".
                                updateAdminPasswdLabel();
                            }

                            @Override
                            public void onError(String error) {

                            }
                        });
                    } else {
                        adminPasswordManager.showChangePasswdDialog(activity, passwdText);
                    }
                }
            });
        } else {
            // Without telephony the admin password row is hidden.
            passwdView.setVisibility(View.GONE);
        }

        // The passwdView variable is reused for the remaining rows, none of which ask for the
        // password.
        passwdView = settingsView.findViewById(R.id.rlPostLog);
        passwdView.setOnTouchListener(this.touchListener);
        passwdView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                Intent intent = new Intent();
                intent.setClass(context, PostLogsActivity.class);
                startActivity(intent);
            }
        });

        passwdView = settingsView.findViewById(R.id.rlHelp);
        passwdView.setOnTouchListener(this.touchListener);
        passwdView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                openHelp();
            }
        });

        passwdView = settingsView.findViewById(R.id.rlAbout);
        passwdView.setOnTouchListener(this.touchListener);
        View hintView = passwdView.findViewById(R.id.tvNew);
        // The "new" hint is shown when UpdateChecker.downloadUrl is non-null, and it is never
        // hidden again here.
        if (UpdateChecker.downloadUrl != null) {
            hintView.setVisibility(View.VISIBLE);
        }
        passwdView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                Intent intent = new Intent();
                intent.setClass(SettingsFragment.this.context, AboutAppActivity.class);
                SettingsFragment.this.startActivity(intent);
            }
        });
        // Called last because updateIpAddr needs settingsView, which is set earlier in this
        // method.
        updateIpAddr();
    }

    /**
     * Opens the bundled HTML manual from the app assets in WebviewActivity, passing the title and
     * url keys in the extras bundle.
     */
    private void openHelp() {
        Intent localIntent = new Intent();
        Bundle localBundle = new Bundle();
        localBundle.putString("title", getResources().getString(R.string.str_app_manual));
        localBundle.putString("url", "file:///android_asset/html/helpus.htm");
        localIntent.putExtras(localBundle);
        localIntent.setClass(this.context, WebviewActivity.class);
        startActivity(localIntent);
    }

    /**
     * A simple alert with the app name and icon. The OK listener is empty, and pressing the button
     * closes the dialog, as AlertDialog buttons do by default.
     */
    private void showErrorDialog(String paramString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(paramString);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            }
        });
        builder.show();
    }

    /**
     * Does the same "admin" cache lookup as the password row's click handler and picks the label
     * text from it: no stored value gives str_set_admin_passwd, otherwise str_change_admin_passwd.
     */
    private void updateAdminPasswdLabel() {
        DialerDatabase localDialerDatabase = new DialerDatabase(context);
        localDialerDatabase.open();
        Cursor localCursor = localDialerDatabase.queryCacheById(0, "admin");
        String passwdText = null;
        if (localCursor != null) {
            passwdText = localCursor.getString(4);
            localCursor.close();
        }

        localDialerDatabase.close();
        ((TextView) this.settingsContainer.findViewById(R.id.tvAdminPasswd))
                .setText(passwdText == null ? R.string.str_set_admin_passwd : R.string.str_change_admin_passwd);
    }

    /**
     * Draws only when the views exist and telephony is not available, which are the same
     * conditions under which the user row is visible.
     */
    private void updateBundStatus() {
        if (settingsView != null && !TeleConfig.isTeleAvailable()) {
            LogUtil.logDebug("Acme.SetupFrg", "updateBundStatus: join=" + this.joined + ", relay=" + this.relay);
            ((ImageView) this.settingsView.findViewById(R.id.ivIcon))
                    .setImageResource(this.joined ? R.drawable.ic_bund : R.drawable.ic_not_bund);
            TextView userView = (TextView) this.settingsView.findViewById(R.id.tvUser);
            TextView descView = (TextView) this.settingsView.findViewById(R.id.tvDesc);
            boolean notBund = false;
            String userText = null;
            // There are three cases. If joined is true or relay equals "200 pstn.r", the text is
            // bound, online. If relay is null or starts with "404 ", the text is not bound and the
            // unbind control is hidden. Any other relay, such as "503 x", gives bound, offline.
            if (this.joined 
                    || "200 pstn.r".equals(this.relay)) {
                userText = getString(R.string.str_bund) + "," + getString(R.string.online);
                notBund = true;
            } else if ((this.relay == null) || (this.relay.startsWith("404 "))) {
                userText = getString(R.string.str_not_bund);
                notBund = false;
            } else {
                userText = getString(R.string.str_bund) + "," + getString(R.string.offline);
                notBund = true;
            }
            
            userView.setText(userText);
            descView.setText(getResources().getString(R.string.str_username) + ": "
                    + SimHelper.buildDeviceKey(this.context.getApplicationContext()));
            // notBund set to true means the unbind control is visible.
            this.unbindView.setVisibility(notBund ? View.VISIBLE : View.INVISIBLE);
            ((ImageView) this.settingsView.findViewById(R.id.ivRelayBind))
                    .setVisibility((this.relay != null) && (this.relay.startsWith("200 ")) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Public, so it can be called before the views exist; it returns while activity or
     * settingsView is null.
     */
    public void updateIpAddr() {
        String ipAddr;
        if (activity == null) {
            return;
        }
        if (settingsView != null) {
            TextView ipView = (TextView) settingsView.findViewById(R.id.tvIpAddr);
            ipAddr = NetUtil.getLocalIpAddress();
            if (TeleConfig.isTeleAvailable() && ipAddr != null && !"0.0.0.0".equals(ipAddr) && !ipAddr.equals("127.0.0.1")) {
                ipView.setText(getResources().getString(R.string.str_ipaddr) + ": " + ipAddr);
                ipView.setVisibility(View.VISIBLE);
            } else {
                ipView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The tab selectors all cast the host to DialtactsActivity and pass a page index; this one
     * passes -1.
     */
    public void selectTabHidden() {
        ((DialtactsActivity) this.activity).switchToPage(-1);
    }

    public void selectTabFirst() {
        ((DialtactsActivity) this.activity).switchToPage(0);
    }

    public void selectTabSecond() {
        ((DialtactsActivity) this.activity).switchToPage(1);
    }

    public void selectTabThird() {
        ((DialtactsActivity) this.activity).switchToPage(2);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // createTime is recorded when the view is created; the layout is inflated without
        // attaching, since the fragment manager adds the returned view.
        this.createTime = System.currentTimeMillis();
        this.rootView = paramLayoutInflater.inflate(R.layout.fragment_settings, paramViewGroup, false);
        return rootView;
    }

    /**
     * paramBoolean1 is only logged. With no activity stored, the call stores paramActivity and
     * does not build views, unless topBar already exists, in which case it logs and returns. Once
     * an activity is set, a call with paramBoolean2 true builds the views, but only while topBar
     * is still null. For example, attach(a, false, true) on a new fragment only stores a; a second
     * attach(a, false, true) runs initViews.
     */
    public void attach(Activity paramActivity, boolean paramBoolean1, boolean paramBoolean2) {
        if (this.activity == null) {
            if (topBar != null) {
                LogUtil.logError("Acme.SetupFrg", "getActivity() return null! focus=" + paramBoolean1);
                return;
            }
            this.activity = paramActivity;
        } else if ((paramBoolean2) && (this.topBar == null)) {
            initViews();
        }
    }

}
