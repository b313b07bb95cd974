/*
 * Settings screen for telephony options: voicemail, off-hours voicemail window, auto-recording,
 * free-space keeping, VoIP-first, hook-up, hidden number, whitelist-only dialing and the recording
 * save directory. onCreate loads the current values from TeleConfig and SetupOptions into private
 * fields and switch images, and click listeners then change only those fields. Nothing is written
 * back until onDestroy, which saves every option together if any of them differs from the stored
 * value. A Handler runs work after creation: it opens the region selector when the PSTN area code
 * is empty, and it asks for the admin password and warns about low storage. Sub-screens for voice
 * recording, PSTN, SIP account and first-run setup are started from here.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;
import com.bratanex.util.ResultCallback;
import com.bratanex.util.StringUtil;

import java.io.File;

public class TeleSetupActivity extends android.support.v7.app.AppCompatActivity implements TimePickerDialog.OnTimeSetListener {
    private TextView warningText;

    /**
     * Taken from the "adminPasswd" intent extra and given to AdminPasswordManager when the delayed
     * -4 message runs.
     */
    private String adminPasswd;
    private int primaryColor;
    private TextView startTimeText;
    private TextView endTimeText;

    private EditText vomailDelayInput;

    private ImageView voicemailView;
    private ImageView autoRecView;
    private ImageView voipFirstView;
    private ImageView workingOffView;
    private ImageView keepFreeMbView;
    private ImageView hookUpView;
    private ImageView hideNumView;
    private ImageView onlyWlistView;

    private TextView recDirText;
    private TextView freeMbText;
    /**
     * The free-space label's original colors, kept so refreshStorageInfo can restore them after
     * showing the value in red.
     */
    private ColorStateList freeMbDefaultColors;

    private Spinner saveDirSpinner;

    /**
     * Spinner position loaded at creation; onDestroy compares the current selection against it to
     * detect a change.
     */
    private int saveDirPosition;
    private boolean voicemailEnabled;
    private boolean workingOffEnabled;
    private boolean autoRecEnabled;
    private boolean keepFreeMbEnabled;
    private boolean voipFirstEnabled;
    private boolean hookUpEnabled;
    private boolean hideNumEnabled;
    private boolean onlyWhitelistEnabled;

    /**
     * Times are stored as hour*100+minute, so 9:30 is 930; the time picker reads and writes them
     * in this form.
     */
    private int startTime;
    private int endTime;

    private View voicemailLayout;
    private View workingTimeLayout;

    /**
     * Voicemail delay in milliseconds as loaded from TeleConfig; the input box shows it in
     * seconds, and onDestroy falls back to it when the input is empty or not numeric.
     */
    private int delayMs;

    /**
     * Set by the start or end time row just before its picker opens, so the shared onTimeSet
     * callback knows which field to update.
     */
    private boolean pickingStart;

    private void setSwitchImage(ImageView img, boolean on) {
        img.setImageResource(on ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
    }

    /**
     * Splits the hour*100+minute value and pads only the minutes: 905 shows as "9:05" and 1430 as
     * "14:30"; hours get no leading zero.
     */
    private void setTimeText(TextView tv, int time) {
        String m;
        m = Integer.toString(time % 100);
        if (m.length() < 2) m = "0" + m;
        tv.setText((time / 100) + ":" + m);
    }

    /**
     * Show a warning dialog
     */
    private void showErrorDialog(int resMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(resMsg);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {

            }
        });
        builder.show();
    }

    /**
     * Refreshes the directory label, its warning and the free-space label from SetupOptions. The
     * spinner listener and onCreate call it whenever the save directory may have changed.
     */
    private void refreshStorageInfo() {
        String dir = SetupOptions.getDirectory(3);
        // The warning stays hidden for a null directory or one under "/storage/emulated/0/", and
        // is shown for any other path.
        if ((dir == null) || dir.startsWith("/storage/emulated/0/")) {
            warningText.setVisibility(View.GONE);
        } else {
            warningText.setVisibility(View.VISIBLE);
        }
        recDirText.setText(dir);
        // free space in GB with one decimal
        int gb = (SetupOptions.recordFreeMb + 50) >> 10;
        int tenths = ((SetupOptions.recordFreeMb + 50) & 0x3FF) * 10 / 1024;
        freeMbText.setText(gb + "." + tenths + "GB");
        // Below 500 MB the value turns red. This is the same limit the delayed storage check uses
        // for recordFreeMb.
        if (SetupOptions.recordFreeMb < 500) {
            freeMbText.setTextColor(0xFFFF0000);
        } else {
            freeMbText.setTextColor(freeMbDefaultColors);
        }
    }

    private void startVoiceRecorder() {
        Intent intent = new Intent();
        intent.setClass(TeleSetupActivity.this, VoiceRecorderActivity.class);
        // Request code 103 is the one onActivityResult handles, where the recording is checked and
        // the voicemail switch may be turned back off.
        startActivityForResult(intent, 103);
    }

    private void startRegionSelector() {
        Intent intent = new Intent();
        intent.setClass(TeleSetupActivity.this, RegionSelectorActivity.class);
        startActivityForResult(intent, 101);
    }

    /**
     * Runs work posted from onCreate: -1 opens the region selector, and -4 asks for the admin
     * password and then shows any storage warning. Other codes are ignored.
     */
    private Handler messageHandler = new Handler() {
        // Handle the messages
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    startRegionSelector();
                    break;
                case -4:
                    View rootView = findViewById(R.id.appBar).getRootView();
                    AdminPasswordManager pwMgr = new AdminPasswordManager(rootView, adminPasswd);
                    // A failed or cancelled password check closes the screen; a correct one needs
                    // no further action.
                    pwMgr.checkPassword(TeleSetupActivity.this, new ResultCallback() {
                        @Override
                        public void onResult(String passwd) {
                            // Do nothing
                        }

                        @Override
                        public void onError(String error) {
                            finish();
                        }
                    });

                    // At most one warning is shown. Both limits low gives str_warn_flash_full,
                    // only tempFreeMb below 100 gives str_warn_sd_full, and only recordFreeMb
                    // below 500 gives str_warn_tf_full. If neither is low, msgResId stays -1 and
                    // no dialog appears.
                    int msgResId = -1;
                    if ((SetupOptions.recordFreeMb < 500) && (SetupOptions.tempFreeMb < 100)) {
                        msgResId = R.string.str_warn_flash_full;
                    } else if (SetupOptions.tempFreeMb < 100) {
                        msgResId = R.string.str_warn_sd_full;
                    } else if (SetupOptions.recordFreeMb < 500) {
                        msgResId = R.string.str_warn_tf_full;
                    }
                    if (msgResId > 0) {
                        showErrorDialog(msgResId);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Stores the picked time as hour*100+minute (for example, 18:05 becomes 1805). Only the
        // field chosen by pickingStart changes. The seconds argument is ignored.
        if (pickingStart) {
            startTime = hourOfDay * 100 + minute;
            setTimeText(startTimeText, startTime);
        } else {
            endTime = hourOfDay * 100 + minute;
            setTimeText(endTimeText, endTime);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the recorder returns, voicemail stays enabled only if voicemail.pcm holds at least
        // 3000*16 = 48000 bytes. A missing file has length 0, so the switch and the voicemail
        // panel are turned back off.
        if (requestCode == 103) { // Voice Recorder
            if (voicemailEnabled) {
                String mailFile = SetupOptions.getDirectory(1) + "/voicemail.pcm";
                File mailFileObj = new File(mailFile);
                if ((int) mailFileObj.length() / 2 / 8 < 3000) {
                    // if the file is too short
                    voicemailEnabled = false;
                }
            }
            setSwitchImage(voicemailView, voicemailEnabled);
            voicemailLayout.setVisibility(voicemailEnabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout depends on whether telephony is available; the same check later decides the
        // first-setup row and the voicemail label.
        if (TeleConfig.isTeleAvailable()) {
            setContentView(R.layout.activity_tele_setup_dev);
        } else {
            setContentView(R.layout.activity_tele_setup);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // set return onClick listener
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    View currentFocus = getCurrentFocus();
                    if (null != currentFocus) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }

                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        primaryColor = getResources().getColor(R.color.colorPrimary);

        adminPasswd = getIntent().getStringExtra("adminPasswd");

        voicemailView = (ImageView) findViewById(R.id.ivVoicemail);
        vomailDelayInput = (EditText) findViewById(R.id.etVomailDelay);
        autoRecView = (ImageView) findViewById(R.id.ivAutoRec);
        voipFirstView = (ImageView) findViewById(R.id.ivVoipFirst);
        voicemailLayout = findViewById(R.id.llVoMail);
        workingTimeLayout = findViewById(R.id.llWorkingTime);
        workingOffView = (ImageView) findViewById(R.id.ivWorkingOff);
        startTimeText = (TextView) findViewById(R.id.tvStartTime);
        endTimeText = (TextView) findViewById(R.id.tvEndTime);
        keepFreeMbView = (ImageView) findViewById(R.id.ivKeepFreeMB);
        hookUpView = (ImageView) findViewById(R.id.ivHookUp);
        hideNumView = (ImageView) findViewById(R.id.ivHideNum);
        onlyWlistView = (ImageView) findViewById(R.id.ivOnlyWlist);
        Spinner recSaveDirSpinner = (Spinner) findViewById(R.id.recordSaveDirSpinner);
        saveDirSpinner = recSaveDirSpinner;
        // SetupOptions must be initialised before refreshStorageInfo and the option reads below
        // use its values.
        SetupOptions.init(getApplicationContext());

        // save and free space
        recDirText = (TextView) findViewById(R.id.tvRecDir);
        freeMbText = (TextView) findViewById(R.id.tvFreeMb);
        freeMbDefaultColors = freeMbText.getTextColors();
        warningText = (TextView) findViewById(R.id.tvWarningText);

        refreshStorageInfo();

        // current settings
        voicemailEnabled = TeleConfig.hasVoiceMail();
        delayMs = TeleConfig.getVoMailDelay();
        workingOffEnabled = TeleConfig.isVoWorkingOff();
        startTime = SetupOptions.workingStartTime;
        endTime = SetupOptions.workingEndTime;
        autoRecEnabled = SetupOptions.autoRecord;
        keepFreeMbEnabled = TeleConfig.isKeepFreeMB();
        voipFirstEnabled = SetupOptions.voipFirst;
        hookUpEnabled = TeleConfig.isHookUpEnable();
        hideNumEnabled = TeleConfig.isHideInNumber();
        onlyWhitelistEnabled = TeleConfig.isDialOnlyWhiteList();
        setSwitchImage(voicemailView, voicemailEnabled);
        // The delay is shown in whole seconds; 15000 ms appears as "15".
        vomailDelayInput.setText(Integer.toString(delayMs / 1000));
        voicemailLayout.setVisibility(voicemailEnabled ? View.VISIBLE : View.GONE);
        setSwitchImage(workingOffView, workingOffEnabled);
        workingTimeLayout.setVisibility(workingOffEnabled ? View.VISIBLE : View.GONE);
        setSwitchImage(autoRecView, autoRecEnabled);
        setSwitchImage(keepFreeMbView, keepFreeMbEnabled);
        setSwitchImage(voipFirstView, voipFirstEnabled);
        setSwitchImage(hookUpView, hookUpEnabled);
        setSwitchImage(hideNumView, hideNumEnabled);
        setSwitchImage(onlyWlistView, onlyWhitelistEnabled);

        // Show save dir options
        saveDirPosition = SetupOptions.recordSaveDirSel;
        saveDirSpinner.setSelection(saveDirPosition);

        // First setup
        if (!TeleConfig.isTeleAvailable()) {
            findViewById(R.id.llFirstSetup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(TeleSetupActivity.this, FirstrunSetActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (TeleConfig.isTeleAvailable()) {
            ((TextView) findViewById(R.id.tvVoicemail)).setText(R.string.str_auto_voice);
        }
        voicemailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Turning voicemail on opens the recorder at once; onActivityResult switches it
                // back off if the recording is too short.
                voicemailEnabled = !voicemailEnabled;
                setSwitchImage(voicemailView, voicemailEnabled);
                voicemailLayout.setVisibility(voicemailEnabled ? View.VISIBLE : View.GONE);
                if (voicemailEnabled) {
                    startVoiceRecorder();
                }
            }
        });
        findViewById(R.id.llVoicemail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Tapping the row opens the recorder again without changing the switch.
                startVoiceRecorder();
            }
        });
        findViewById(R.id.llWorkingOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                workingOffEnabled = !workingOffEnabled;
                setSwitchImage(workingOffView, workingOffEnabled);
                workingTimeLayout.setVisibility(workingOffEnabled ? View.VISIBLE : View.GONE);
            }
        });

        startTimeText = (TextView) findViewById(R.id.tvStartTime);
        findViewById(R.id.rlStartTime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickingStart = true;
                // The picker opens on the current start time, split back into hour and minute, in
                // 24-hour mode.
                TimePickerDialog ftp = TimePickerDialog.newInstance(TeleSetupActivity.this,
                        startTime / 100, startTime % 100, true);
                ftp.setVersion(TimePickerDialog.Version.VERSION_1);
                ftp.setTitle(getResources().getString(R.string.str_working_hours));
                ftp.setThemeDark(false);
                ftp.setAccentColor(primaryColor);
                ftp.show(getFragmentManager(), "Timepickerdialog");
            }
        });
        endTimeText = (TextView) findViewById(R.id.tvEndTime);
        findViewById(R.id.rlEndTime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickingStart = false;
                TimePickerDialog ftp = TimePickerDialog.newInstance(TeleSetupActivity.this,
                        endTime / 100, endTime % 100, true);
                ftp.setVersion(TimePickerDialog.Version.VERSION_1);
                ftp.setTitle(getResources().getString(R.string.str_non_working_hours));
                ftp.setThemeDark(false);
                ftp.setAccentColor(primaryColor);
                ftp.show(getFragmentManager(), "Timepickerdialog");
            }
        });

        findViewById(R.id.llRecSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                autoRecEnabled = !autoRecEnabled;
                setSwitchImage(autoRecView, autoRecEnabled);
            }
        });
        keepFreeMbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                keepFreeMbEnabled = !keepFreeMbEnabled;
                setSwitchImage(keepFreeMbView, keepFreeMbEnabled);
            }
        });
        voipFirstView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                voipFirstEnabled = !voipFirstEnabled;
                setSwitchImage(voipFirstView, voipFirstEnabled);
            }
        });
        hookUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hookUpEnabled = !hookUpEnabled;
                setSwitchImage(hookUpView, hookUpEnabled);
            }
        });
        hideNumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideNumEnabled = !hideNumEnabled;
                setSwitchImage(hideNumView, hideNumEnabled);
            }
        });
        onlyWlistView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onlyWhitelistEnabled = !onlyWhitelistEnabled;
                setSwitchImage(onlyWlistView, onlyWhitelistEnabled);
            }
        });
        findViewById(R.id.llPstnSetup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(TeleSetupActivity.this, PstnSetupActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.llSipAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(TeleSetupActivity.this, SipAccountSetupActivity.class);
                startActivity(intent);
            }
        });

        // Writes the chosen position into SetupOptions immediately so refreshStorageInfo reads the
        // new directory. onDestroy still compares against saveDirPosition to decide whether to
        // save.
        recSaveDirSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                SetupOptions.recordSaveDirSel = arg2;
                refreshStorageInfo();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        setTimeText(startTimeText, startTime);
        setTimeText(endTimeText, endTime);

        // Check PSTN
        String areaCode = PstnConfig.getAreaCode();
        // With telephony available and no area code set, the handler opens the region selector.
        // Posting a message means it runs after onCreate returns instead of inside it.
        if (TeleConfig.isTeleAvailable() && ((areaCode == null) || (areaCode.length() < 1))) {
            messageHandler.sendEmptyMessage(-1);
            LogUtil.logError("Acme.TeleSetup", "teleSetup: areacode=" + areaCode + "/"
                    + PstnConfig.getAreaCode());
        }

        // Check storage
        messageHandler.sendEmptyMessageDelayed(-4, 200);
    }

    @Override
    protected void onDestroy() {
        messageHandler.removeMessages(-4);
        // Repeats the recording length check from onActivityResult so voicemail is never saved as
        // enabled with a recording under 48000 bytes.
        if (voicemailEnabled) {
            String mailFile = SetupOptions.getDirectory(1) + "/voicemail.pcm";
            File mailFileObj = new File(mailFile);
            if ((int) mailFileObj.length() / 2 / 8 < 3000) {
                // if the file is too short
                voicemailEnabled = false;
            }
        }

        // save delay time, limited to 10..50 seconds
        int delay = delayMs;
        String delayStr = vomailDelayInput.getText().toString();
        // Input in seconds is clamped to 10..50 s. "5" becomes 10000 ms, "60" becomes 50000 ms,
        // and "20" becomes 20000 ms. Empty or non-numeric input keeps the loaded delayMs.
        if ((delayStr.length() > 0) && StringUtil.isNumeric(delayStr)) {
            delay = Integer.parseInt(delayStr) * 1000;

            if (delay < 10000) {
                delay = 10000;
            } else if (delay > 50000) {
                delay = 50000;
            }
        }

        int currDirPos = saveDirSpinner.getSelectedItemPosition();
        // Every option is compared with its stored value, and all are saved if any one differs.
        // Working hours count as a change only while the off-hours option is on.
        if ((voicemailEnabled != TeleConfig.hasVoiceMail())
                || (delay != TeleConfig.getVoMailDelay())
                || (keepFreeMbEnabled != TeleConfig.isKeepFreeMB())
                || (voipFirstEnabled != SetupOptions.voipFirst)
                || (hookUpEnabled != TeleConfig.isHookUpEnable())
                || (hideNumEnabled != TeleConfig.isHideInNumber())
                || (onlyWhitelistEnabled != TeleConfig.isDialOnlyWhiteList())
                || (workingOffEnabled != TeleConfig.isVoWorkingOff())
                || ((workingOffEnabled) && ((startTime != SetupOptions.workingStartTime) || (endTime != SetupOptions.workingEndTime)))
                || (currDirPos != saveDirPosition)
                || (autoRecEnabled != SetupOptions.autoRecord)) {
            TeleConfig.setKeepFreeMB(getApplicationContext(), keepFreeMbEnabled);
            TeleConfig.setHookUpEnable(getApplicationContext(), hookUpEnabled);
            TeleConfig.setHideInNumber(getApplicationContext(), hideNumEnabled);
            TeleConfig.setDialOnlyWhiteList(getApplicationContext(), onlyWhitelistEnabled);
            TeleConfig.setVoiceMailEnable(getApplicationContext(), voicemailEnabled);
            TeleConfig.setVoMailDelay(getApplicationContext(), delay);
            TeleConfig.setVoWorkingOff(getApplicationContext(), workingOffEnabled);
            // Start and end times are saved only with the off-hours option on; otherwise the
            // stored window is left as it was.
            if (workingOffEnabled) {
                SetupOptions.workingStartTime = startTime;
                SetupOptions.workingEndTime = endTime;
            }
            SetupOptions.autoRecord = autoRecEnabled;
            SetupOptions.voipFirst = voipFirstEnabled;
            SetupOptions.recordSaveDirSel = currDirPos;
            // The SetupOptions fields set above are persisted here. Calling it last ensures the
            // save includes all of them.
            SetupOptions.saveSettings(getApplicationContext());
        }

        super.onDestroy();
    }
}
