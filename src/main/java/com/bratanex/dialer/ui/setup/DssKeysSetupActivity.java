/*
 * Lets the user edit the DSS key list held as one string in DssKeys.keyString, shown in a
 * RecyclerView through DssKeyAdapter and split into pages chosen by three or four column tabs. The
 * adapter posts messages to keyHandler either to renumber keys or to ask for a phone number. A
 * phone request opens SelectPhonesActivity, and the pick comes back through onActivityResult,
 * where pendingKeyIndex says which key to fill. An options popup saves the current key string to a
 * timestamped .dss file in a picked folder, or loads one, both through FileDialog. Edits are
 * stored with DssKeys.save in onPause when the string differs from originalKeys and validation
 * passes.
 */
package com.bratanex.dialer.ui.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.SelectPhonesActivity;
import com.bratanex.dialer.ui.DssKeys;
import com.bratanex.extra.DividerDecoration;
import com.bratanex.extra.FileDialog;
import com.bratanex.util.LogUtil;
import com.bratanex.util.FileUtils;
import com.bratanex.util.StringUtil;
import com.bratanex.util.TimeUtils;

public class DssKeysSetupActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Tab labels for the key pages, indexed 0 to 3 by selectedTab; tabCol4 is hidden when the
     * column dimension is below 4.
     */
    private TextView tabCol1;
    private TextView tabCol2;
    private TextView tabCol3;
    private TextView tabCol4;
    /**
     * Bar under the selected tab: its width is the screen width divided by the column count, and
     * its x follows the left edge of the chosen tab.
     */
    private ImageView indicator;

    private View optionsButton;
    private PopupWindow optionsPopup;

    private RecyclerView keysRecycler;
    private LinearLayoutManager layoutManager;
    private DssKeyAdapter keyAdapter;

    /**
     * Key string last stored, compared in onPause to decide whether a save is needed; onCreate
     * turns a null source into "", so it is never null afterwards.
     */
    private String originalKeys;
    /**
     * Index of the page on show; tab listeners use it to ignore a click on the tab already
     * selected.
     */
    private int selectedTab = 0;

    /**
     * Key index taken from the last what=-1 message and read when the phone picker returns; stays
     * -1 until such a message arrives.
     */
    private int pendingKeyIndex = -1;
    /**
     * The three request codes tell apart the results handled in onActivityResult.
     */
    private final int REQ_PICK_PHONE = 101;
    private final int REQ_SAVE_DIR = 102;
    private final int REQ_LOAD_FILE = 103;

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so adapter
     * messages run on the UI thread: what=-2 renumbers the keys, and what=-1 with arg1 as the key
     * index starts a phone pick.
     */
    private Handler keyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -2: {
                    // renumber keys
                    keyAdapter.renumberKeys();
                    break;
                }
                case -1: {
                    // assign phonenumber
                    pendingKeyIndex = msg.arg1;

                    Intent intent = new Intent();
                    intent.setClass(DssKeysSetupActivity.this, SelectPhonesActivity.class);
                    intent.putExtra("mode", 3);
                    startActivityForResult(intent, REQ_PICK_PHONE);

                    break;
                }
            }
        }
    };

    /**
     * Values outside 0 to 3 match no branch, so that tab is left as it is or the indicator does
     * not move.
     */
    private void updateTabSelection(int oldSelection, int newSelection) {
        if (oldSelection == 0) {
            deselectTab(tabCol1);
        } else if (oldSelection == 1) {
            deselectTab(tabCol2);
        } else if (oldSelection == 2) {
            deselectTab(tabCol3);
        } else if (oldSelection == 3) {
            deselectTab(tabCol4);
        }

        if (newSelection == 0) {
            moveIndicatorTo(tabCol1);
        } else if (newSelection == 1) {
            moveIndicatorTo(tabCol2);
        } else if (newSelection == 2) {
            moveIndicatorTo(tabCol3);
        } else if (newSelection == 3) {
            moveIndicatorTo(tabCol4);
        }
    }

    private void deselectTab(TextView tab) {
    }

    /**
     * getLeft is only meaningful after layout; before the first layout pass it returns 0.
     */
    private void moveIndicatorTo(TextView view) {
        indicator.setX(view.getLeft());
    }

    private android.support.v7.app.AlertDialog errorDialog = null;
    private Toast toast = null;

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing another
     * toast.
     */
    private void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        } else {
            toast.setText(msg);
        }

        // show in the upper quarter of the screen
        int height = getResources().getDisplayMetrics().heightPixels;
        // height >> 2 is a quarter of the screen height, e.g. 1920 px gives a top offset of 480
        // px.
        toast.setGravity(Gravity.TOP, 0, height >> 2);
        toast.show();
    }

    private void showErrorDialog(int stringId) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(stringId);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The OK listener does nothing beyond the default, so the dialog just closes and the user
        // stays on the screen.
        errorDialog = builder.show();
    }

    /**
     * Returns true only when a popup that was showing got closed; showOptionsPopup relies on this
     * to make the options button a toggle.
     */
    private boolean dismissOptionsPopup() {
        boolean dismissed = false;
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
            optionsPopup = null;
            dismissed = true;
        }
        return dismissed;
    }

    private void showOptionsPopup() {
        // A second tap on the options button while the popup is up only closes it.
        if (dismissOptionsPopup()) {
            return;
        }

        View layout = getLayoutInflater().inflate(R.layout.pop_dss_actions, null);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Half the screen width, e.g. 1080 px gives a 540 px wide popup.
        int w = metrics.widthPixels * 50 / 100;

        optionsPopup = new PopupWindow(layout, w, ViewGroup.LayoutParams.WRAP_CONTENT);

        optionsPopup.setOutsideTouchable(false);
        optionsPopup.setFocusable(true);
        optionsPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        optionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the reference on every kind of dismissal, so the next tap builds a fresh
                // popup.
                optionsPopup = null;
            }
        });

        int ids[] = new int[2];
        ids[0] = R.id.tvSaveTo;
        ids[1] = R.id.tvLoadFr;

        for (int i = 0; i < ids.length; i++) {
            View v = layout.findViewById(ids[i]);
            // The tag holds the position in ids: 0 means save to a folder, 1 means load a file.
            v.setTag(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag();
                    // The popup is closed before the picker activity starts.
                    dismissOptionsPopup();

                    if (index == 0) {
                        openSaveFolderPicker();
                    } else if (index == 1) {
                        openLoadFilePicker();
                    }
                }
            });
        }

        optionsPopup.showAsDropDown(optionsButton, 0, 1);
    }

    private void openSaveFolderPicker() {
        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        intent.putExtra("START_PATH", SetupOptions.getDirectory(1));  // 文件夹
        intent.putExtra("CAN_SELECT_DIR", true);
        intent.putExtra("ONLY_SELECT_DIR", true);// 只选文件夹
        // The dss filter matches the extension written by the save branch of onActivityResult.
        intent.putExtra("FORMAT_FILTER", new String[] { "dss" });

        intent.putExtra("title", getResources().getString(R.string.str_select_folder));
        startActivityForResult(intent, REQ_SAVE_DIR);
    }

    private void openLoadFilePicker() {
        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        intent.putExtra("START_PATH", SetupOptions.getDirectory(1));
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("FORMAT_FILTER", new String[] { "dss" });

        intent.putExtra("title", getResources().getString(R.string.str_select_file));
        startActivityForResult(intent, REQ_LOAD_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extra) {
        super.onActivityResult(requestCode, resultCode, extra);

        // Cancelled or empty results are ignored, and pendingKeyIndex keeps its value.
        if(resultCode == RESULT_OK && extra != null) {
            if (requestCode == REQ_PICK_PHONE) {
                String disp = extra.getStringExtra("name");
                String phone = extra.getStringExtra("number");

                // A non-negative return that points at a different key than the one edited raises
                // the error_dsskey_exists toast; a negative return, or the same index, passes
                // silently.
                int existIndex = keyAdapter.updateKeyValue(pendingKeyIndex, disp, phone);

                if (existIndex >= 0 && existIndex != pendingKeyIndex) {
                    Toast.makeText(this, R.string.error_dsskey_exists, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQ_SAVE_DIR) {
                String path = extra.getStringExtra("RESULT_PATH");
                if (!StringUtil.isEmpty(path)) {
                    long timestamp = System.currentTimeMillis();
                    // The name is built from the folder, the formatted date and the hour-minute
                    // text; the colon removal below then acts on the whole path, so a time such as
                    // 09:30 ends up as 0930.
                    path = path + "/DSSKeys_" + TimeUtils.formatDate(timestamp, false) + "_" + TimeUtils.formatHourMinute(timestamp) + ".dss";
                    path = path.replace(":", ""); // strip colons from the file name

                    LogUtil.logError("BrataNex.DssKeys", path + ": " + keyAdapter.getKeysString());
                    // Only a successful write shows a toast; a failed write gives no message.
                    if (FileUtils.writeFile(path, keyAdapter.getKeysString())) {
                        String msg = getResources().getString(R.string.str_saved);
                        msg = msg.replace("#1", path);

                        showToast(msg);
                    }
                }
            } else if (requestCode == REQ_LOAD_FILE) {
                String path = extra.getStringExtra("RESULT_PATH");

                if (!StringUtil.isEmpty(path)) {
                    String content = FileUtils.readFile(path);
                    // A missing or empty file leaves the keys unchanged; loaded keys are only
                    // stored later, when onPause sees that they differ from originalKeys.
                    if (content != null && content.length() > 0) {
                        // notifyDataSetChanged follows setKeys so the list redraws with the new
                        // content.
                        keyAdapter.setKeys(content);
                        keyAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dss_setup_dev);

        View backIcon = findViewById(R.id.ivBack);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving is refused while any key fails validateKeys; the dialog keeps the user
                // on the screen to correct it.
                boolean valid = keyAdapter.validateKeys(layoutManager);
                if(!valid) {
                    showErrorDialog(R.string.err_dss_invalid_char);
                    return;
                }

                // RESULT_CANCELED is returned even after edits, because storing happens in
                // onPause, which finish() triggers.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A dimension value is used as the column count, e.g. 4 gives four tabs and an indicator a
        // quarter of the screen wide.
        int cols = getResources().getDimensionPixelSize(R.dimen.dss_key_col);

        keysRecycler = (RecyclerView) findViewById(R.id.recycle_keys);
        keysRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        keysRecycler.setLayoutManager(layoutManager);
        keysRecycler.setItemAnimator(new DefaultItemAnimator());

        DividerDecoration divider = new DividerDecoration();
        divider.setSize(1);
        divider.setColor(getResources().getColor(R.color.colorHintDivider));
        divider.setOffsets(LogUtil.dipToPx(this, 14.0F), LogUtil.dipToPx(this, 8.0F));
        keysRecycler.addItemDecoration(divider);

        // A null keyString is treated as an empty list, so the equals call in onPause cannot fail
        // on null.
        originalKeys = DssKeys.keyString;
        if (originalKeys == null) {
            originalKeys = "";
        }

        // The handler is passed in so the adapter can post renumber and phone-pick messages back
        // to this activity.
        keyAdapter = new DssKeyAdapter(this.getApplicationContext(), layoutManager, keyHandler);
        keyAdapter.setKeys(originalKeys);
        keysRecycler.setAdapter(keyAdapter);

        tabCol1 = (TextView) findViewById(R.id.tvCol1);
        tabCol2 = (TextView) findViewById(R.id.tvCol2);
        tabCol3 = (TextView) findViewById(R.id.tvCol3);
        tabCol4 = (TextView) findViewById(R.id.tvCol4);
        indicator = (ImageView) findViewById(R.id.ivIndicator);

        tabCol1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the tab already selected does nothing.
                if (selectedTab == 0) {
                    return;
                }

                updateTabSelection(selectedTab, 0);
                selectedTab = 0;

                // The adapter switches its shown keys to the chosen page.
                keyAdapter.setPage(0);
            }
        });

        tabCol2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTab == 1) {
                    return;
                }

                updateTabSelection(selectedTab, 1);
                selectedTab = 1;

                keyAdapter.setPage(1);
            }
        });

        tabCol3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTab == 2) {
                    return;
                }

                updateTabSelection(selectedTab, 2);
                selectedTab = 2;

                keyAdapter.setPage(2);
            }
        });

        // With fewer than four columns, the fourth tab and its separator are removed and no
        // listener is set on that tab.
        if (cols < 4) {
            tabCol4.setVisibility(View.GONE);
            findViewById(R.id.ivSpr3).setVisibility(View.GONE);
        } else {
            tabCol4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedTab == 3) {
                        return;
                    }

                    updateTabSelection(selectedTab, 3);
                    selectedTab = 3;

                    keyAdapter.setPage(3);
                }
            });
        }

        optionsButton = findViewById(R.id.ivOptions);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show options
                showOptionsPopup();
            }
        });

        indicator = (ImageView) findViewById(R.id.ivIndicator);
        ViewGroup.LayoutParams lp = indicator.getLayoutParams();

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        // e.g. 1080 px over 4 columns gives 270 px; the value from R.dimen.dss_key_col is the
        // divisor here.
        lp.width = metrics.widthPixels / cols;

        indicator.setLayoutParams(lp);
        // The indicator starts under the first tab, matching the initial selectedTab of 0.
        indicator.setX(0);
    }

    @Override
    protected void onPause() {
        // originalKeys holds the list last stored (from onCreate at first). A pause with a list that
        // differs from it saves, unless a key fails the check that the back icon makes.
        String newKeys = keyAdapter.getKeysString();

        if (!originalKeys.equals(newKeys) && keyAdapter.validateKeys(layoutManager)) {
            // save new data now
            DssKeys.save(getApplicationContext(), newKeys);
            originalKeys = newKeys;
        }

        super.onPause();
    }

}
