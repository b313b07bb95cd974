/*
 * Edits PSTN extension dialing settings kept in PstnConfig: an extension on/off switch, a prefix
 * picked from a spinner whose last entry opens a text popup for a custom value, an inner number
 * length, an inner prefix, and a switch for stripping the prefix from incoming numbers. onCreate
 * loads the stored values into fields and spinner selections, and the switch listeners flip the
 * fields. saveSettings, called from onPause, compares the current choices with the stored ones and
 * on any difference writes every value and sends a SETUP broadcast. When TeleConfig reports tele
 * unavailable, another layout is used, the spinners are disabled, the switches get no listeners
 * and onPause stores nothing.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.extra.WindowDimmer;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;

public class ExtensionSetupActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Extension switch state, written as ExtEnable; the "expand" intent extra can force it on when
     * the screen opens.
     */
    private boolean expanded;
    /**
     * Switch state for stripping the prefix from incoming numbers.
     */
    private boolean incomingEnabled;
    /**
     * Stored prefix as loaded in onCreate, with a trailing comma removed; saveSettings compares
     * the new choice against it.
     */
    private String prefix;
    private int innerLength;
    private String innerPrefix;
    private LinearLayout extBox;
    private ImageView expandSwitch;
    private ImageView incomingSwitch;
    private View mainLayout;
    private PopupWindow inputPopup;
    /**
     * Text of the "other" entry; used as the popup title and to tell whether the editor was opened
     * on that entry or on a custom prefix.
     */
    private String otherLabel;
    /**
     * Set to false when a stored custom prefix is placed at position 11, so the first selection
     * callback reporting it does not open the editor; the callback sets it back to true.
     */
    private boolean showInputDialog = true;
    /**
     * Becomes true after the first prefix selection callback, which reports the stored value.
     */
    private boolean prefixPicked;

    /**
     * Option arrays come from resources; the code relies on positions: prefix entries 10 and 11
     * have special handling, and inner prefix entry 0 means none.
     */
    private String[] prefixOptions;
    private String[] innerLengthOptions;
    private String[] innerPrefixOptions;
    private Spinner prefixSpinner;
    private Spinner innerLenSpinner;
    private Spinner innerPrefixSpinner;
    private ArrayAdapter<String> prefixAdapter;
    private ArrayAdapter<String> innerLenAdapter;
    private ArrayAdapter<String> innerPrefixAdapter;

    private void setSwitchState(ImageView widget, boolean enabled) {
        int resId = enabled? R.drawable.ic_switch_on : R.drawable.ic_switch_off;
        widget.setImageResource(resId);
    }

    private void saveSettings(String action) {
        // save ext setup changed if any
        String _prefix = (String)prefixSpinner.getSelectedItem();
        // The length text is taken from the resource array by spinner position rather than from
        // the adapter.
        String _length = innerLengthOptions[innerLenSpinner.getSelectedItemPosition()];
        int position = innerPrefixSpinner.getSelectedItemPosition();
        String _ipfix = null;
        // Position 0 of the inner prefix spinner is stored as null, meaning no inner prefix.
        if (position > 0) {
            _ipfix = innerPrefixOptions[position];
        }

        // Falls back to 4 unless the option is a single digit from 2 to 6, e.g. "5" gives 5, while
        // "8" or "10" give 4.
        int _innerLength = 4;

        if (_length.length() == 1 && StringUtil.isDigit(_length.charAt(0))) {
            int len = Integer.parseInt(_length);
            if (len >= 2 && len <= 6) {
                _innerLength = len;
            }
        }

        // A prefix whose first character is not a digit, such as the "other" label, is stored as
        // null; the length check runs first, so an empty string cannot fail on charAt.
        if (_prefix.length() < 1 || !StringUtil.isDigit(_prefix.charAt(0))) {
            _prefix = null;
        }

        // The switches are compared with PstnConfig's current values and the spinner choices with
        // the fields loaded in onCreate; any single difference rewrites every setting.
        if (expanded != PstnConfig.isExtEnabled() || incomingEnabled != PstnConfig.isStripIncomingPrefix()
                || !sameValue(_prefix, prefix) || _innerLength != innerLength
                || !sameValue(_ipfix, innerPrefix)) {
            PstnConfig.setExtEnable(getApplicationContext(), expanded);
            PstnConfig.setStripIncomingPrefix(getApplicationContext(), incomingEnabled);
            PstnConfig.setExtNo(getApplicationContext(), _prefix);
            // The inner length is written only when it differs from the stored one.
            if (_innerLength != PstnConfig.getInnerLength()) {
                PstnConfig.setInnerLength(getApplicationContext(), _innerLength);
            }
            PstnConfig.setInnerPrefix(getApplicationContext(), _ipfix);

            // Notifies the dialer with action "bratanex.dialer.ACTION" and act=SETUP after any
            // change.
            Bundle data = new Bundle();
            Intent intent = new Intent("bratanex.dialer.ACTION");
            data.putString("act", "SETUP");
            intent.putExtras(data);
            SysUtil.sendDialerBroadcast(this.getApplicationContext(), intent);
        }
    }

    /**
     * Null-aware string equality: both null are equal, exactly one null is not, so null and ""
     * count as different; two empty strings are equal.
     */
    private boolean sameValue(String v1, String v2) {
        if (v1 == null && v2 == null) {
            return true;
        }

        if (v1 == null || v2 == null) {
            return false;
        }

        if (v1.length() == 0 && v2.length() == 0) { // Blank == Blank
            return true;
        }

        if (v1.length() != v2.length()) {
            return false;
        }

        return v1.equals(v2);
    }

    /**
     * msg is the text of the selected spinner entry, either the "other" label or a custom prefix
     * already in place.
     */
    private void showPrefixEditor(String msg) {
        // show prefix input dialog
        View layout = getLayoutInflater().inflate(R.layout.pop_dialog_input, null);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 96% of the screen width, e.g. 1080 px gives about 1036 px.
        int w = metrics.widthPixels * 96 / 100;

        inputPopup = new PopupWindow(layout, w, ViewGroup.LayoutParams.WRAP_CONTENT);

        View dlgView = inputPopup.getContentView();

        // Dims the activity window to 0.6 while the popup shows; the dismiss listener below
        // restores 1.0.
        WindowDimmer.dim(this, 0.6f);
        final EditText input = (EditText)dlgView.findViewById(R.id.etEdit);

        TextView tv = (TextView)dlgView.findViewById(R.id.tvTitle);
        tv.setText(otherLabel);
        tv = (TextView)dlgView.findViewById(R.id.tvLabel);
        tv.setText(R.string.str_ext_code);
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        // Shrinks the label to two thirds of its layout width, e.g. 300 becomes 200.
        lp.width = lp.width * 2 /3;
        tv.setLayoutParams(lp);
        // The field is prefilled only for a custom prefix; when opened on the "other" entry it
        // starts empty.
        if (!otherLabel.equals(msg)) {
            input.setText(msg);
        }

        // Captured so the OK handler removes the entry the editor was opened on.
        final String selected = msg;
        dlgView.findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.setKeyboardVisible(ExtensionSetupActivity.this, input, false);
                dismissInputPopup();

                String prefix = input.getText().toString().trim();
                LogUtil.logError("BrataNex.Ext", "onEdit: " + prefix);
                // Blank input closes the popup and leaves the spinner entries unchanged.
                if (prefix.length() <= 0) {
                    return;
                }

                // Input equal to a built-in option adds nothing to the adapter.
                for(int i = 0; i < prefixOptions.length; i++) {
                    if (prefix.equals(prefixOptions[i])) { // matched one, no need to add one
                        return;
                    }
                }

                // The entry the editor opened on is removed and the new text is appended at the
                // end of the list.
                prefixAdapter.remove(selected);
                prefixAdapter.add(prefix);
                prefixAdapter.notifyDataSetChanged();
            }
        });

        dlgView.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.setKeyboardVisible(ExtensionSetupActivity.this, input, false);
                dismissInputPopup();
            }
        });

        // Restores full brightness however the popup is closed, including outside touches.
        inputPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.dim(ExtensionSetupActivity.this, 1.0f);
            }
        });

        inputPopup.setTouchable(true);
        inputPopup.setOutsideTouchable(true);
        inputPopup.setFocusable(true);
        inputPopup.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
    }

    private void setExtBoxVisible(boolean visible) {
        extBox.setVisibility(visible? View.VISIBLE : View.GONE);
        setSwitchState(expandSwitch, visible);
    }

    private boolean dismissInputPopup() {
        boolean dismissed = false;
        if (inputPopup != null && inputPopup.isShowing()) {
            inputPopup.dismiss();
            inputPopup = null;
            dismissed = true;
        }
        return dismissed;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout choice depends on tele availability; the same view ids are looked up in either
        // case.
        setContentView(TeleConfig.isTeleAvailable()? R.layout.activity_extension_setup_dev : R.layout.activity_extension_setup);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View backIcon = findViewById(R.id.ivBack);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before leaving; finish() then leads to onPause, where
                // settings are saved.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    View v = getCurrentFocus();
                    if (v != null) {
                        IBinder iBinder = v.getWindowToken();
                        imm.hideSoftInputFromWindow(iBinder, 0);
                    }
                }

                setResult(RESULT_CANCELED);
                finish();
            }
        });

        otherLabel = getResources().getString(R.string.str_other);

        expanded = PstnConfig.isExtEnabled();
        prefix = PstnConfig.getExtNo();
        // e.g. a stored "9," is edited as "9".
        if (prefix != null && prefix.endsWith(",")) { // drop a trailing comma
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        innerLength = PstnConfig.getInnerLength();
        innerPrefix = PstnConfig.getInnerPrefix();

        incomingEnabled = PstnConfig.isStripIncomingPrefix();

        mainLayout = findViewById(R.id.llMain);
        expandSwitch = (ImageView)findViewById(R.id.ivExtSet);
        incomingSwitch = (ImageView)findViewById(R.id.ivIncomingExt);
        extBox = (LinearLayout)findViewById(R.id.llExtBox);
        prefixSpinner = (Spinner)findViewById(R.id.etExtPrefix);

        prefixAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner_text, R.id.tv_spinner);
        prefixAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        prefixOptions = getResources().getStringArray(R.array.array_ext_prefix);
        // A null prefix selects entry 0; -1 means no match found yet.
        int selection = prefix == null? 0 : -1;
        for(int i = 0; i < prefixOptions.length; i++) {
            prefixAdapter.add(prefixOptions[i]);
            if (prefix != null && prefix.equals(prefixOptions[i])) {
                selection = i;
            }
        }
        // A stored prefix that matches no option is appended in place of the "other" label; the
        // fixed selection of 11 lands on it only when array_ext_prefix holds 11 items.
        if (selection < 0 && prefix != null && prefix.length() > 0) {
            // custom prefix takes the place of the "other" entry
            prefixAdapter.add(prefix);
            selection = 11;
            showInputDialog = false;
        } else {
            prefixAdapter.add(otherLabel); //at last
        }
        prefixSpinner.setAdapter(prefixAdapter);
        prefixSpinner.setSelection(selection);
        if (TeleConfig.isTeleAvailable()) {
            prefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first callback after setSelection reports the stored choice;
                    // prefixPicked lets the code tell it apart from a pick made by the user.
                    String value = (String) prefixSpinner.getSelectedItem();
                    boolean initialPick = !prefixPicked;
                    prefixPicked = true;
                    // Opens the editor unless showInputDialog was cleared for the initial report
                    // of a stored custom prefix.
                    if (position == 11) { // others
                        if (showInputDialog) {
                            showPrefixEditor(value);
                        }
                        showInputDialog = true;
                    } else if (position == 10 && !initialPick) {
                        innerLenSpinner.setSelection(3);
                        innerPrefixSpinner.setSelection(0);
                        incomingEnabled = false;
                        setSwitchState(incomingSwitch, incomingEnabled);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    LogUtil.logError("BrataNex.ExtSet", "onNothingSelected..");
                }
            });
        }

        innerLenSpinner = (Spinner)findViewById(R.id.etInnerLen);
        innerLenAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner_text, R.id.tv_spinner);
        innerLenAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        innerLengthOptions = getResources().getStringArray(R.array.array_inner_len);
        // Position 3 is the default when the stored length matches no option; each entry must
        // parse as an integer.
        selection = 3;
        for(int i = 0; i < innerLengthOptions.length; i++) {
            innerLenAdapter.add(innerLengthOptions[i]);
            if (innerLength == Integer.parseInt(innerLengthOptions[i])) {
                selection = i;
            }
        }
        innerLenSpinner.setAdapter(innerLenAdapter);
        innerLenSpinner.setSelection(selection);

        innerPrefixSpinner = (Spinner)findViewById(R.id.etInnerPrefix);
        innerPrefixAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner_text, R.id.tv_spinner);
        innerPrefixAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        innerPrefixOptions = getResources().getStringArray(R.array.array_inner_prefix);
        // With no match, including a null innerPrefix since equals(null) is false, entry 0 (none)
        // is selected.
        selection = 0;
        for(int i = 0; i < innerPrefixOptions.length; i++) {
            innerPrefixAdapter.add(innerPrefixOptions[i]);
            if (innerPrefixOptions[i].equals(innerPrefix)) {
                selection = i;
            }
        }
        innerPrefixSpinner.setAdapter(innerPrefixAdapter);
        innerPrefixSpinner.setSelection(selection);

        // The extra only switches the section on for display; it is stored in onPause because it
        // then differs from PstnConfig.
        if (getIntent().getBooleanExtra("expand", false)) {
            expanded = true;
        }

        // display settings
        setExtBoxVisible(expanded);
        setSwitchState(incomingSwitch, incomingEnabled);

        if (TeleConfig.isTeleAvailable()) {
            expandSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = !expanded;
                    setExtBoxVisible(expanded);
                }
            });

            incomingSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    incomingEnabled = !incomingEnabled;
                    setSwitchState(incomingSwitch, incomingEnabled);
                }
            });
        } else {
            // Without tele the spinners are read-only, and onPause skips saving, so stored values
            // stay as they are.
            prefixSpinner.setEnabled(false);
            innerLenSpinner.setEnabled(false);
            innerPrefixSpinner.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        // Saving only applies when the controls were editable.
        if (TeleConfig.isTeleAvailable()) {
            saveSettings("PAUSE");
        }
        super.onPause();
    }

}
