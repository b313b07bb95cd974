/*
 * Edits anti-spam and quiet-hours settings on a screen of image toggles, working on private copies
 * of the static SetupOptions fields. loadSettings copies those fields in and paints each switch
 * once every view is found; each tap only flips a copy and redraws its image. Quiet-hour start and
 * end are kept as hhmm integers and edited through one shared time-picker callback, which
 * pickingStart steers. onDestroy writes the copies back and calls saveSettings only when at least
 * one value differs, so nothing is persisted before the screen is destroyed.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.bratanex.dialer.R;

public class AntiSpamSetupActivity extends android.support.v7.app.AppCompatActivity implements TimePickerDialog.OnTimeSetListener {
    private boolean antiCheatOn;
    private boolean antiDisturbOn;
    private boolean antiAdsOn;
    private boolean antiFpdkOn;
    private boolean antiFczjOn;
    private boolean antiBxlcOn;
    private boolean antiFlxrOn;
    private boolean silenceModeOn;
    /**
     * Quiet-hour bounds encoded as hour*100+minute, e.g. 22:30 is 2230 and 7:05 is 705.
     */
    private int startTime;
    private int endTime;

    private ImageView antiCheatSwitch;
    private ImageView antiDisturbSwitch;
    private ImageView antiAdsSwitch;
    private ImageView antiFpdkSwitch;
    private ImageView antiFczjSwitch;
    private ImageView antiBxlcSwitch;
    private ImageView antiFlxrSwitch;

    private ImageView silenceSwitch;
    private LinearLayout silenceTimeLayout;
    private TextView startTimeText;
    private TextView endTimeText;

    /**
     * Set by whichever time row was tapped last, so onTimeSet knows which bound the picked time
     * belongs to.
     */
    private boolean pickingStart;
    /**
     * Accent colour applied to both time pickers.
     */
    private int themeColor;

    private void setSwitchImage(ImageView image, boolean isOn) {
        image.setImageResource(isOn? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
    }

    /**
     * Formats hhmm as h:mm: 705 gives minutes 5, padded to "05", and hour 7, so "7:05"; the hour
     * is never padded, so 0 shows as "0:00".
     */
    private void setTimeText(TextView textView, int hhmm) {
        int minutes = hhmm % 100;
        String minString = Integer.toString(minutes);
        if(minString.length() < 2) {
            minString = "0" + minString;
        }
        String timeText = (hhmm / 100) + ":" + minString;
        textView.setText(timeText);
    }

    /**
     * The quiet-mode switch image and the visibility of the time rows always change together.
     */
    private void setSilenceTimeVisible(boolean visible) {
        silenceTimeLayout.setVisibility(visible? View.VISIBLE : View.GONE);
        setSwitchImage(silenceSwitch, visible);
    }

    /**
     * Paints views, so it must run after every view field is assigned.
     */
    private void loadSettings() {
        antiCheatOn = SetupOptions.antiCheat;
        antiDisturbOn = SetupOptions.antiDisturb;
        antiAdsOn = SetupOptions.antiAds;
        antiFpdkOn = SetupOptions.antiFpdk;
        antiFczjOn = SetupOptions.antiFczj;
        antiBxlcOn = SetupOptions.antiBxlc;
        antiFlxrOn = SetupOptions.antiFlxr;

        startTime = SetupOptions.quietStartTime;
        endTime = SetupOptions.quietEndTime;

        setSwitchImage(antiCheatSwitch, antiCheatOn);
        setSwitchImage(antiDisturbSwitch, antiDisturbOn);
        setSwitchImage(antiFpdkSwitch, antiFpdkOn);
        setSwitchImage(antiFczjSwitch, antiFczjOn);
        setSwitchImage(antiAdsSwitch, antiAdsOn);
        setSwitchImage(antiBxlcSwitch, antiBxlcOn);
        setSwitchImage(antiFlxrSwitch, antiFlxrOn);

        silenceModeOn = SetupOptions.quietMode;
        setSilenceTimeVisible(silenceModeOn);

        setTimeText(startTimeText, startTime);
        setTimeText(endTimeText, endTime);
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        if (pickingStart) {
            startTime = hourOfDay * 100 + minute;
            setTimeText(startTimeText, startTime);
        } else {
            endTime = hourOfDay * 100 + minute;
            setTimeText(endTimeText, endTime);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_anti_spam_setup);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Read once here and reused as the accent colour of both pickers.
        themeColor = getResources().getColor(R.color.colorPrimary);

        antiCheatSwitch = findViewById(R.id.ivAntiCheat);
        antiCheatSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips only the local copy; SetupOptions stays untouched until onDestroy.
                antiCheatOn = !antiCheatOn;
                setSwitchImage(antiCheatSwitch, antiCheatOn);
            }
        });

        antiDisturbSwitch = findViewById(R.id.ivAntiDisturb);
        antiDisturbSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                antiDisturbOn = !antiDisturbOn;
                setSwitchImage(antiDisturbSwitch, antiDisturbOn);
            }
        });

        antiFpdkSwitch = findViewById(R.id.ivAntiFpdk);
        antiFpdkSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                antiFpdkOn = !antiFpdkOn;
                setSwitchImage(antiFpdkSwitch, antiFpdkOn);
            }
        });

        antiFczjSwitch = findViewById(R.id.ivAntiFczj);
        antiFczjSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                antiFczjOn = !antiFczjOn;
                setSwitchImage(antiFczjSwitch, antiFczjOn);
            }
        });

        antiAdsSwitch = findViewById(R.id.ivAntiAds);
        antiAdsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                antiAdsOn = !antiAdsOn;
                setSwitchImage(antiAdsSwitch, antiAdsOn);
            }
        });

        antiBxlcSwitch = findViewById(R.id.ivAntiBxlc);
        antiBxlcSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                antiBxlcOn = !antiBxlcOn;
                setSwitchImage(antiBxlcSwitch, antiBxlcOn);
            }
        });

        antiFlxrSwitch = findViewById(R.id.ivAntiFlxr);
        antiFlxrSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                antiFlxrOn = !antiFlxrOn;
                setSwitchImage(antiFlxrSwitch, antiFlxrOn);
            }
        });


        silenceSwitch = findViewById(R.id.ivSilenceMode);
        silenceTimeLayout = findViewById(R.id.llSilenceTime);
        silenceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                silenceModeOn = !silenceModeOn;
                // Turning quiet mode off only hides the time rows; the chosen times are kept.
                setSilenceTimeVisible(silenceModeOn);
            }
        });

        startTimeText = findViewById(R.id.tvStartTime);
        findViewById(R.id.rlStartTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the dialog opens so that its callback updates the start time.
                pickingStart = true;
                // Splits hhmm back into hour and minute, e.g. 2230 opens at 22 and 30; the last
                // argument asks for a 24-hour picker.
                TimePickerDialog tpd = TimePickerDialog.newInstance(AntiSpamSetupActivity.this,
                        startTime / 100, startTime % 100, true);

                tpd.setVersion(TimePickerDialog.Version.VERSION_1);
                tpd.setTitle(getResources().getString(R.string.str_silence_start_time));
                tpd.setThemeDark(false);
                tpd.setAccentColor(themeColor);
                // Both pickers use this same fragment tag.
                tpd.show(getFragmentManager(), "Timepickerdialog");
            }
        });

        endTimeText = findViewById(R.id.tvEndTime);
        findViewById(R.id.rlEndTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickingStart = false;
                TimePickerDialog tpd = TimePickerDialog.newInstance(AntiSpamSetupActivity.this,
                        endTime / 100, endTime % 100, true);
                tpd.setVersion(TimePickerDialog.Version.VERSION_1);
                tpd.setTitle(getResources().getString(R.string.str_silence_end_time));
                tpd.setThemeDark(false);
                tpd.setAccentColor(themeColor);
                tpd.show(getFragmentManager(), "Timepickerdialog");
            }
        });

        findViewById(R.id.llBlackMgr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Opens the blacklist manager on top of this screen.
                intent.setClass(AntiSpamSetupActivity.this, BlacklistMgrActivity.class);
                startActivity(intent);
            }
        });


        // Called last because it paints views that are only looked up above.
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        // Writes back only if some value differs from SetupOptions, so an unchanged visit triggers
        // no save; the back arrow reaches here through finish().
        if (antiCheatOn != SetupOptions.antiCheat || antiDisturbOn != SetupOptions.antiDisturb
                || antiAdsOn != SetupOptions.antiAds
                || antiFpdkOn != SetupOptions.antiFpdk || antiFczjOn != SetupOptions.antiFczj
                || antiBxlcOn != SetupOptions.antiBxlc
                || antiFlxrOn != SetupOptions.antiFlxr
                || silenceModeOn != SetupOptions.quietMode
                || startTime != SetupOptions.quietStartTime
                || endTime != SetupOptions.quietEndTime) {

            SetupOptions.antiCheat = antiCheatOn;
            SetupOptions.antiDisturb = antiDisturbOn;
            SetupOptions.antiAds = antiAdsOn;
            SetupOptions.antiFpdk = antiFpdkOn;
            SetupOptions.antiFczj = antiFczjOn;
            SetupOptions.antiBxlc = antiBxlcOn;
            SetupOptions.antiFlxr = antiFlxrOn;
            SetupOptions.quietMode = silenceModeOn;
            SetupOptions.quietStartTime = startTime;
            SetupOptions.quietEndTime = endTime;
            // Persists the updated static fields; how they are stored is up to SetupOptions.
            SetupOptions.saveSettings(getApplicationContext());
        }
        super.onDestroy();
    }
}
