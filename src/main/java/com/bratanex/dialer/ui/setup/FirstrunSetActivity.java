/*
 * Runs a first-run setup screen whose layout depends on TeleConfig.isTeleAvailable(). With
 * telephony available it offers an area-code picker and a jump to TeleSetupActivity. The picker's
 * answer comes back through onActivityResult, where it is stored in PstnConfig and broadcast.
 * Otherwise it offers three buttons, each backed by an ordered list of "package/activity" strings
 * naming vendor settings screens and a tips array read at the same index. A button is greyed out
 * and left without a click handler when none of its screens resolves; otherwise it launches the
 * first one that does. Every destroy of the activity calls SetupOptions.saveLastVersion.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

import java.util.List;

public class FirstrunSetActivity extends AppCompatActivity {

    /**
     * Set only in the telephony branch of onCreate; onActivityResult writes to it, and request
     * code 99 is only started from that branch, so it is assigned whenever that result arrives.
     */
    private TextView localRegionButton;
    private TextView innerSetupButton;

    /**
     * These three are assigned only in the non-telephony branch of onCreate and stay null
     * otherwise.
     */
    private TextView autorunButton;
    private TextView aliveButton;
    private TextView popupButton;

    // "package/activity" pairs of vendor settings screens, tried in order
    private String[] autorunComponents = {
            "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/com.huawei.systemmanager.optimize.bootstart.BootStartActivity",
            "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.samsung.android.sm_cn/com.samsung.android.sm.ui.ram.AutoRunActivity",
            "com.samsung.android.sm_cn/com.samsung.android.sm.ui.appmanagement.AppManagementActivity",
            "com.samsung.android.sm_cn/com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity",
            "com.meizu.safe/com.meizu.safe.permission.AutoRunActivity",
            "com.meizu.safe/com.meizu.safe.permission.PermissionMainActivity",
            "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity",
            "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
            "cn.nubia.security2/cn.nubia.security.appmanage.selfstart.ui.SelfStartActivity",
            "com.letv.android.letvsafe/com.letv.android.letvsafe.AutobootManageActivity",
            "com.yulong.android.coolsafe/com.yulong.android.coolsafe.ui.activity.permissionmanage.AutostartPermissionActivity",
    };
    // tip shown after launching the screen at the same index, -1 for none
    private int[] autorunTips = {
            -1, -1, -1, -1, R.string.samsung_autorun_tips, R.string.samsung_autorun_tips, -1,-1,
            -1, -1, -1, -1, -1,
    };

    /**
     * Same "package/activity" format as autorunComponents; an entry is queried or launched only
     * when splitting it on "/" gives exactly two parts.
     */
    private String[] aliveComponents = {
            "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity",
            "com.samsung.android.sm_cn/com.samsung.android.sm.ui.battery.AppSleepListActivity",
            "com.samsung.android.sm_cn/com.samsung.android.sm.ui.battery.BatteryActivity",
            "com.meizu.safe/com.meizu.safe.permission.SmartBGActivity",
            "com.meizu.safe/com.meizu.safe.powerui.PowerAppPermissionActivity",
            "com.letv.android.letvsafe/com.letv.android.letvsafe.BackgroundAppManageActivity",
            "com.yulong.android.coolsafe/com.yulong.android.coolsafe.ui.activity.memclean.MemoryCleanSettingActivity",
    };
    /**
     * Read at the same index as aliveComponents. A value above zero is a string resource shown as
     * a long toast after that screen launches, so the -1 entries show nothing; index 2 belongs to
     * the second Samsung battery screen.
     */
    private int[] aliveTips = {
            -1, -1, R.string.samsung_aliverun_tips, -1, -1, -1, -1,
    };

    private String[] popupComponents = {
            "com.huawei.systemmanager/com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity",
            "com.miui.securitycenter/com.miui.permcenter.permissions.PermissionAppsEditorActivity",
            "com.miui.securitycenter/com.miui.permcenter.permissions.AppPermissionsTabActivity",
            "com.miui.securitycenter/com.miui.permcenter.MainAcitivty",
            "com.meizu.safe/com.meizu.safe.permission.NotificationActivity",
            "com.meizu.safe/com.meizu.safe.permission.PermissionMainActivity",
            "com.oppo.safe/com.oppo.safe.permission.floatwindow.FloatWindowListActivity",
            "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.FloatWindowManager",
            "com.android.settings/com.android.settings.notification.YLNotificationAppListActivity",
    };
    /**
     * Indexed like popupComponents; index 3 holds the tip for the third MIUI security-center
     * entry.
     */
    private int[] popupTips = {
            -1, -1, -1, R.string.mi_popup_tips, -1, -1, -1, -1, -1, -1,
    };

    /**
     * Asks the PackageManager for activities matching an explicit package/class intent and reports
     * whether at least one matched. Any exception is swallowed and reported as false, so an absent
     * package simply makes that entry unusable.
     */
    private boolean isActivityResolvable(String pkg, String cls) {
        boolean bFlag = false;
        try {
            Intent intent = new Intent();
            intent.setClassName(pkg, cls);
            PackageManager pm = getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            int size = list.size();
            if(size > 0)
                bFlag = true;
        } catch (Exception e) {
        }
        return bFlag;
    }
    /**
     * Same lookup as isActivityResolvable, but on a match it starts the screen in a new task and
     * logs the class with the match count. It returns true only when startActivity was reached
     * without throwing, which lets the click handlers stop at the first screen that opened.
     */
    private boolean launchActivityIfResolvable(String pkg, String cls) {
        boolean bFlag = false;
        try {
            Intent intent = new Intent();
            intent.setClassName(pkg, cls);
            PackageManager pm = getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            int size = list.size();
            if(size > 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                LogUtil.logInfo("Acme.FirstRun", cls + ":" + size);
                bFlag = true;
            }
        } catch (Exception e) {
        }
        return bFlag;
    }


    /**
     * Scans autorunComponents in order and returns true at the first entry that either resolves or
     * does not split into exactly two parts. A malformed entry counts as available because the
     * click handler also treats it as a success. It returns false only when every entry was
     * queried and none resolved, and that result decides whether the button is enabled.
     */
    private boolean isAutorunAvailable() {
        boolean bFlag = false;
        for(int ii = 0; ii < autorunComponents.length; ii ++) {
            String[] arrDivide = autorunComponents[ii].split("/");
            if(arrDivide.length != 2) {
                bFlag = true;
                break;
            }
            if(isActivityResolvable(arrDivide[0], arrDivide[1])) {
                bFlag = true;
                break;
            }
        }
        return bFlag;
    }
    /**
     * Same first-hit scan as isAutorunAvailable, over aliveComponents.
     */
    private boolean isAliveAvailable() {
        boolean bFlag = false;
        for(int ii = 0; ii < aliveComponents.length; ii ++) {
            String[] arrDivide = aliveComponents[ii].split("/");
            if(arrDivide.length != 2) {
                bFlag = true;
                break;
            }
            if(isActivityResolvable(arrDivide[0], arrDivide[1])) {
                bFlag = true;
                break;
            }
        }
        return bFlag;
    }
    /**
     * Same first-hit scan, over popupComponents.
     */
    private boolean isPopupAvailable() {
        boolean bFlag = false;
        for(int ii = 0; ii < popupComponents.length; ii ++) {
            String[] arrDivide = popupComponents[ii].split("/");
            if(arrDivide.length != 2) {
                bFlag = true;
                break;
            }
            if(isActivityResolvable(arrDivide[0], arrDivide[1])) {
                bFlag = true;
                break;
            }
        }
        return bFlag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 99 is the one used when RegionSelectorActivity is started from the
        // area-code button. A cancelled result or a missing Intent leaves the stored area code
        // unchanged.
        if(resultCode == Activity.RESULT_OK && requestCode == 99 && data != null) {
            String areacode = data.getStringExtra("code");
            data.getStringExtra("region");
            // The area code is stored and broadcast only when the "code" extra is present; the
            // button text then switches to the done label as confirmation.
            if(areacode != null) {
                localRegionButton.setText(R.string.str_done);
                PstnConfig.setAreaCode(getApplicationContext(), areacode);

                Bundle bundle = new Bundle();
                // Sends act=SETUP with the new area code as msg through
                // SysUtil.sendDialerBroadcast, so receivers outside this screen learn of the
                // change.
                Intent i = new Intent("bratanex.dialer.ACTION");
                bundle.putString("act", "SETUP");
                bundle.putString("msg", areacode);
                i.putExtras(bundle);
                SysUtil.sendDialerBroadcast(getApplicationContext(), i);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the layout and the set of buttons wired below depend on this same check, so the
        // view ids looked up in each branch must exist in the matching layout.
        if(TeleConfig.isTeleAvailable())
            setContentView(R.layout.activity_first_set_dev);
        else
            setContentView(R.layout.activity_first_set_app);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED tells a caller that started this screen for a result that setup
                // was left through the back control.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        if(TeleConfig.isTeleAvailable()) {
            localRegionButton = findViewById(R.id.tvSetLocal);
            localRegionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(FirstrunSetActivity.this, RegionSelectorActivity.class);
                    intent.putExtra("firstRun", false);
                    // The selector's answer comes back to onActivityResult under this request code
                    // 99.
                    startActivityForResult(intent, 99);
                }
            });
            innerSetupButton = findViewById(R.id.tvSetInner);
            innerSetupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(FirstrunSetActivity.this, TeleSetupActivity.class);
                    startActivity(intent);
                    // This screen closes once TeleSetupActivity starts, which also leads to
                    // onDestroy and saveLastVersion.
                    finish();
                }
            });
        } else {
            autorunButton = findViewById(R.id.tvSetAutorun);
            // When no autorun screen resolves, the button gets the disabled background and no
            // listener, so taps do nothing.
            if(!isAutorunAvailable())
                autorunButton.setBackgroundResource(R.drawable.key_disabled);
            else {
                autorunButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tries the entries in list order and stops at the first success. bFlag
                        // starts true, so an entry without exactly one "/" ends the loop without
                        // launching anything. Example: if only the Samsung AppManagementActivity
                        // at index 4 resolves, indices 0 to 3 return false, index 4 launches,
                        // autorunTips[4] is above zero, and the Samsung tip is toasted.
                        for(int ii = 0; ii < autorunComponents.length; ii ++) {
                            boolean bFlag = true;
                            String[] arrDivide = autorunComponents[ii].split("/");
                            if (arrDivide.length == 2)
                                bFlag = launchActivityIfResolvable(arrDivide[0], arrDivide[1]);

                            if (bFlag) {
                                int tipsRes = autorunTips[ii];
                                // Resource ids are positive, so the -1 placeholders never produce
                                // a toast.
                                if(tipsRes >0)
                                    Toast.makeText(FirstrunSetActivity.this, tipsRes, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                });
            }

            aliveButton = findViewById(R.id.tvSetAlive);
            if(!isAliveAvailable())
                aliveButton.setBackgroundResource(R.drawable.key_disabled);
            else {
                aliveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same first-success walk as the autorun handler, reading aliveTips for
                        // the toast.
                        for(int ii = 0; ii < aliveComponents.length; ii ++) {
                            boolean bFlag = true;
                            String[] arrDivide = aliveComponents[ii].split("/");
                            if (arrDivide.length == 2)
                                bFlag = launchActivityIfResolvable(arrDivide[0], arrDivide[1]);

                            if (bFlag) {
                                int tipsRes = aliveTips[ii];
                                if(tipsRes >0)
                                    Toast.makeText(FirstrunSetActivity.this, tipsRes, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                });
            }

            popupButton = findViewById(R.id.tvSetPopup);
            if(!isPopupAvailable())
                popupButton.setBackgroundResource(R.drawable.key_disabled);
            else {
                popupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same first-success walk over popupComponents, reading popupTips at the
                        // same index.
                        for(int ii = 0; ii < popupComponents.length; ii ++) {
                            boolean bFlag = true;
                            String[] arrDivide = popupComponents[ii].split("/");
                            if (arrDivide.length == 2)
                                bFlag = launchActivityIfResolvable(arrDivide[0], arrDivide[1]);

                            if (bFlag) {
                                int tipsRes = popupTips[ii];
                                if(tipsRes >0)
                                    Toast.makeText(FirstrunSetActivity.this, tipsRes, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy: after the back control, after opening TeleSetupActivity, or when
        // the system destroys the activity. The last version is therefore saved in all of these
        // cases.
        SetupOptions.saveLastVersion(getApplicationContext());
        super.onDestroy();
    }

}
