/*
 * Shows the app's about screen and runs its update flow: an automatic check shortly after
 * creation, a manual check when the version row is tapped, a popup offering the new build, and
 * installation once the download finishes. Update state lives in static fields of UpdateChecker
 * (downloadUrl, releaseVersion, releaseNotes, apkPath, downloadId), so a result found by an
 * earlier check is reused here without a new request. The popup dims the window, and each way it
 * closes restores full opacity. A broadcast receiver registered in onCreate waits for the
 * download-complete broadcast. onDestroy cancels the pending check and unregisters the receiver if
 * it is still registered.
 */
package com.bratanex.dialer.ui.setup;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.WebviewActivity;
import com.bratanex.util.Callback;
import com.bratanex.util.LogUtil;

import java.io.File;

public class AboutAppActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Set to null once it unregisters itself, which tells onDestroy not to unregister it a second
     * time.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Root of the inflated layout; the update popup is centred over it.
     */
    private View rootView;
    /**
     * Badge inside the check-version row, made visible whenever UpdateChecker holds a download
     * URL.
     */
    private View newVersionBadge;

    /**
     * Runs on the main thread; message -4 is the automatic check posted 300 ms after onCreate, and
     * it passes false so an up-to-date result shows no dialog.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -4:
                    checkForUpdate(false);
                    break;
            }
        }
    };

    /**
     * 检查版本信息
     * @param reportUnLatest True表示用户手动检查
     */
    private void checkForUpdate(boolean reportUnLatest) {
        // Nothing happens when TeleConfig reports tele as available, for both the automatic and
        // the manual check.
        if(!TeleConfig.isTeleAvailable()) {
            // A download URL found by an earlier check skips the request and goes straight to the
            // popup, even on the automatic check.
            if(UpdateChecker.downloadUrl != null) {
                showUpdatePopup();
            }
            else {
                // When a new build is found, the callback only shows the badge; the popup appears
                // on the next check, because downloadUrl is then already set.
                UpdateChecker.checkUpdate(getApplicationContext(), reportUnLatest, new Callback() {
                    @Override
                    public void onMessage(String message) {
                        if(UpdateChecker.downloadUrl != null) {
                            newVersionBadge.setVisibility(View.VISIBLE);
                        }
                        else if(reportUnLatest) {
                            if(UpdateChecker.isLatest) {
                                showMessageDialog(R.string.str_is_update);
                            }
                        }
                    }

                    // Failures show nothing, for manual checks as well.
                    @Override
                    public void onFailure(String message) {
                    }
                });
            }
        }
    }

    /**
     * Plain dialog titled with the app name; its OK button only closes it.
     */
    private void showMessageDialog(int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }
        );
        builder.show();
    }

    /**
     * Returns false when there is no popup or it is not showing, so a caller can tell whether
     * anything was closed.
     */
    private boolean dismissUpdatePopup() {
        if(updatePopup == null || !updatePopup.isShowing()) {
            return false;
        }

        updatePopup.dismiss();
        updatePopup = null;

        // Undoes the 0.6 dimming that showUpdatePopup applied.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);

        return true;
    }

    /**
     * Non-null only while the popup exists; both dismissUpdatePopup and the dismiss listener reset
     * it.
     */
    private PopupWindow updatePopup = null;
    private void showUpdatePopup() {
        View contentView = getLayoutInflater().inflate(R.layout.pop_dialog_update, null);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Sized from screen pixels with integer math: on a 1080 x 1920 screen, 1080*96/100 gives a
        // width of 1036 and 1920*39/100 gives a height of 748.
        updatePopup = new PopupWindow(contentView, screenWidth * 96 / 100, screenHeight * 39 / 100);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the whole activity window behind the popup; the dismiss listener below sets it back
        // to 1.
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);

        TextView tvDesc = contentView.findViewById(R.id.tvDesc);
        // The #1 placeholder in the string resource becomes the release version, and the release
        // notes follow on a new line.
        String makupNotes = getResources().getString(R.string.str_desc_update).replace("#1", UpdateChecker.releaseVersion);
        makupNotes += "\r\n" + UpdateChecker.releaseNotes;
        tvDesc.setText(makupNotes);

        View btPos = contentView.findViewById(R.id.btn_pos);
        btPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the download with the static URL and target path; the receiver registered
                // in onCreate installs the file once a completion broadcast carries this
                // download's id.
                UpdateChecker.downldNewApk(getApplicationContext(), UpdateChecker.downloadUrl, UpdateChecker.apkPath);
                dismissUpdatePopup();
            }
        });

        View btNeg = contentView.findViewById(R.id.btn_neg);
        btNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissUpdatePopup();
            }
        });

        // Handles dismissals that don't go through dismissUpdatePopup, so the field is cleared and
        // the window brightened in every case.
        updatePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                updatePopup = null;
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        updatePopup.setTouchable(true);
        updatePopup.setOutsideTouchable(true);
        updatePopup.setFocusable(true);
        // Centred on rootView, so rootView must be set before any check can reach here; onCreate
        // assigns it before it posts the delayed check.
        updatePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks one of two layouts; the lookups below use their ids unconditionally, so both
        // layouts must define them.
        if(TeleConfig.isTeleAvailable()) {
            setContentView(R.layout.activity_about_app_dev);
        }
        else {
            setContentView(R.layout.activity_about_app);
        }

        rootView = findViewById(R.id.clRoot);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TextView tvAppVer = findViewById(R.id.tvVer);
        // The version label is a fixed string, not read from the installed package.
        tvAppVer.setText("3.3.9 (20181119)");


        View rlCheckVer = findViewById(R.id.rlCheckVer);
        newVersionBadge = rlCheckVer.findViewById(R.id.tvNew);
        // Static UpdateChecker state left by an earlier check in this process shows the badge
        // straight away.
        if(UpdateChecker.downloadUrl != null) {
            newVersionBadge.setVisibility(View.VISIBLE);
        }
        rlCheckVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true marks the check as manual, which allows the up-to-date dialog.
                checkForUpdate(true);
            }
        });

        findViewById(R.id.rlUpdates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        findViewById(R.id.rlFuncs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.rlIr2Co).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            Uri uri = Uri.parse("http://dialer.example");
            Intent intent =new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            }
        });

        findViewById(R.id.rlTieba).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            Uri uri = Uri.parse("http://tieba.baidu.com/f?kw=example&ie=utf-8");
            Intent intent =new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            }
        });

        findViewById(R.id.rlWeixin).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            }
        });

        findViewById(R.id.tvLicense).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                // WebviewActivity receives the title and url extras; the license page is a bundled
                // asset.
                bundle.putString("title", getResources().getString(R.string.app_license));
                bundle.putString("url","file:///android_asset/html/license.htm");
                intent.putExtras(bundle);
                intent.setClass(AboutAppActivity.this, WebviewActivity.class);
                startActivity(intent);
            }
        });

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // Unregisters on the first completion broadcast it receives, before the ids
                    // are compared, and nulls the field so onDestroy skips it.
                    unregisterReceiver(downloadReceiver);
                    downloadReceiver = null;

                    Bundle bundle = intent.getExtras();
                    long id = bundle.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

                    LogUtil.logDebug("Dialer.About", "Download Completed. id=" + id + ", apk=" + UpdateChecker.apkPath);
                    // Only the download whose id UpdateChecker stored leads to an install.
                    if (id == UpdateChecker.downloadId) {
                        File apkFile = new File(UpdateChecker.apkPath);
                        // Size stays -1 in the log when the file is missing; the install is
                        // attempted either way.
                        long len = -1;
                        if(apkFile.exists()) {
                            len = apkFile.length();
                        }
                        LogUtil.logError("Dialer.About", "InstallApk: " + UpdateChecker.apkPath + ", size=" + len + ", id=" + id);
                        UpdateChecker.installAPK(getApplicationContext(), Uri.parse("file://" + UpdateChecker.apkPath));
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered for the activity's whole life, so a download started from this screen can be
        // installed while the screen stays open.
        registerReceiver(downloadReceiver, intentFilter);

        // 启动时检查版本信息
        messageHandler.sendEmptyMessageDelayed(-4, 300);
    }

    @Override
    protected void onDestroy() {
        // Drops an automatic check that is still pending so it cannot run after the activity is
        // gone.
        messageHandler.removeMessages(-4);
        // the receiver unregisters itself once a download has completed
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }
}
