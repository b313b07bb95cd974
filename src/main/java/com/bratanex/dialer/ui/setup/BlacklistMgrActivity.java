/*
 * Manages two lists of phone numbers, a blacklist and a whitelist, each shown as one page of a
 * two-tab pager with its own RecyclerView and BwListAdapter. A bar of four buttons changes meaning
 * with the visible list's edit state: outside edit mode it offers add, import and export, and
 * inside it offers done, delete and select-all, with a checked-count tip. The adapters report back
 * through a shared Handler, which can switch a list into edit mode and refresh the tips. Import
 * and export go through a FileDialog activity and come back in onActivityResult, and onPause
 * writes both lists back and broadcasts a change notice.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.bratanex.util.SysUtil;
import com.bratanex.util.LogUtil;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.extra.DividerDecoration;
import com.bratanex.extra.FileDialog;
import com.bratanex.extra.WindowDimmer;

public class BlacklistMgrActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Page titles and tip templates are read from resources in onCreate; the templates hold
     * literal "%1" and "%2" placeholders that updateTips fills in.
     */
    private String blacklistTitle;
    private String whitelistTitle;
    private String totalFormat;
    private String selectedFormat;

    /**
     * Edit (multi-select) state is kept separately for each list, so switching tabs restores that
     * list's own mode.
     */
    private boolean editingBlacklist;
    private boolean editingWhitelist;

    private ViewPager viewPager;
    private View blacklistPage;
    private View whitelistPage;
    private RecyclerView blacklistView;
    private RecyclerView whitelistView;
    private BwListAdapter blacklistAdapter;
    private BwListAdapter whitelistAdapter;

    private TextView doneButton;
    private TextView addButton;
    private TextView selectAllButton;
    private TextView actionButton;
    private TextView tipsBar;
    private TextView popupTips;
    /**
     * Pixel size given to every compound icon through setTextIcon; it is set from the dial key
     * size before any icon is drawn.
     */
    private int iconWidth;
    private int iconHeight;
    /**
     * Index of the visible page: 0 is the blacklist and 1 the whitelist. setEditMode takes list
     * index 1 and 2 instead, so tab 0 maps to list 1.
     */
    private int currentTab = 0;
    /**
     * The add-number popup while it is open; dismissPopup clears it.
     */
    private PopupWindow inputPopup;

    /**
     * Shades a button while it is pressed and clears the background on release or cancel.
     */
    private OnTouchListener touchHighlight = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.color.colorPrimaryLight);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }
            // Returning false leaves the event unconsumed, so the button's click listener still
            // runs.
            return false;
        }
    };

    // -2: an item asked for edit mode (arg2 = list, arg1 = item), -1: counts changed
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -2:
                    setEditMode(msg.arg2, true, msg.arg1);
                    break;
                case -1:
                    updateTips();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist_mgr);

        findViewById(R.id.ivBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        blacklistTitle = getResources().getString(R.string.str_blacklist);
        whitelistTitle = getResources().getString(R.string.str_whitelist);
        totalFormat = getResources().getString(R.string.str_total);
        selectedFormat = getResources().getString(R.string.str_selects);
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        LayoutInflater inflater = getLayoutInflater();

        // Each page is inflated once without a parent and kept for the activity's life; the pager
        // adapter below attaches and detaches these same views.
        blacklistPage = inflater.inflate(R.layout.viewpager_list, null);
        blacklistView = (RecyclerView) blacklistPage.findViewById(R.id.recycle_lists);
        blacklistView.setHasFixedSize(true);

        whitelistPage = inflater.inflate(R.layout.viewpager_list, null);
        whitelistView = (RecyclerView) whitelistPage.findViewById(R.id.recycle_lists);
        whitelistView.setHasFixedSize(true);

        viewPager = (ViewPager) findViewById(R.id.vpager);
        // Fixed two-page adapter whose page object is the view itself, so isViewFromObject is a
        // plain identity check.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? blacklistTitle : whitelistTitle;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object page;
                if (position == 0) {
                    container.addView(blacklistPage);
                    page = blacklistPage;
                } else {
                    container.addView(whitelistPage);
                    page = whitelistPage;
                }
                return page;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view that instantiateItem added for this position, so the same view
                // can be added again when the page returns.
                if (position == 0)
                    container.removeView(blacklistPage);
                else
                    container.removeView(whitelistPage);
            }
        });
        SmartTabLayout smartTabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
        smartTabLayout.setViewPager(viewPager);
        smartTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Re-applies the bar layout for the newly shown list's own edit state. The flag
                // passed equals the stored one, so setEditMode leaves the adapter alone and only
                // refreshes the buttons and tips. The add icon is also swapped for this list's
                // icon.
                currentTab = i;
                if (currentTab == 0) {
                    setEditMode(1, editingBlacklist, -1);
                } else if (currentTab == 1) {
                    setEditMode(2, editingWhitelist, -1);
                }
                setTextIcon(addButton, currentTab == 0 ? R.drawable.ic_add_r : R.drawable.ic_add_g);
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
        // Both lists share one animator and one divider, configured with 14 dp and 21 dp offsets.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        DividerDecoration mDivider = new DividerDecoration(1);
        mDivider.setColor(getResources().getColor(R.color.colorHintDivider));
        mDivider.setOffsets(LogUtil.dipToPx(this, 14.0f), LogUtil.dipToPx(this, 21.0f));
        blacklistView.setLayoutManager(new LinearLayoutManager(this));
        blacklistView.setItemAnimator(itemAnimator);
        blacklistView.addItemDecoration(mDivider);
        whitelistView.setLayoutManager(new LinearLayoutManager(this));
        whitelistView.setItemAnimator(itemAnimator);
        whitelistView.addItemDecoration(mDivider);
        // Each adapter gets its list index, 1 or 2, and the shared handler it can post messages
        // to.
        blacklistAdapter = new BwListAdapter(getApplicationContext(), 1, messageHandler);
        blacklistView.setAdapter(blacklistAdapter);
        whitelistAdapter = new BwListAdapter(getApplicationContext(), 2, messageHandler);
        whitelistView.setAdapter(whitelistAdapter);
        blacklistAdapter.loadItems(getApplicationContext());
        whitelistAdapter.loadItems(getApplicationContext());

        findViewById(R.id.llEdtBar).setVisibility(View.VISIBLE);
        tipsBar = (TextView) findViewById(R.id.tvTipsBar);
        popupTips = (TextView) findViewById(R.id.tvTipsPop);
        doneButton = (TextView) findViewById(R.id.tvEdt0);
        addButton = (TextView) findViewById(R.id.tvEdt1);
        actionButton = (TextView) findViewById(R.id.tvEdt2);
        selectAllButton = (TextView) findViewById(R.id.tvEdt3);
        // The icon size must be set before the tablet block below calls setTextIcon.
        iconWidth = iconHeight = SetupOptions.getDialKeySize();
        // Only tablets get smaller button text, icons and labels here; on other devices the
        // delete, select-all, import and export labels come from setEditMode.
        if (SetupOptions.isTablet()) {
            float fontSize = getResources().getDimensionPixelOffset(R.dimen.text_size_mini);
            doneButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            setTextIcon(doneButton, R.drawable.ic_done);
            setTextIcon(addButton, currentTab == 0 ? R.drawable.ic_add_r : R.drawable.ic_add_g);
            setTextIcon(actionButton, R.drawable.ic_impo);
            setTextIcon(selectAllButton, R.drawable.ic_expo);
            addButton.setText(R.string.str_add);
            actionButton.setText(R.string.str_import);
            selectAllButton.setText(R.string.str_export);
        }

        // Puts the bar into normal mode and fills in the total tip. The blacklist flag is already
        // false, so the adapter is not touched. This call must follow the button lookups because
        // setEditMode uses every bar view.
        setEditMode(1, false, -1);
        doneButton.setOnTouchListener(touchHighlight);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done has an effect only while the visible list is in edit mode.
                if (currentTab == 0) {
                    if (editingBlacklist)
                        setEditMode(1, false, -1);
                } else if (currentTab == 1) {
                    if (editingWhitelist)
                        setEditMode(2, false, -1);
                }
            }
        });
        addButton.setOnTouchListener(touchHighlight);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputPopup();
            }
        });
        selectAllButton.setOnTouchListener(touchHighlight);
        selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button shows select all in edit mode and export otherwise. Outside edit
                // mode it opens the folder picker, whose result exports the list.
                if (currentTab == 0) {
                    if (editingBlacklist) {
                        // Checks every item unless all are already checked, in which case it
                        // clears them all. With 10 items, 4 checked gives 4 < 10, so all become
                        // checked; 10 checked gives false, so all are cleared. An empty list gives
                        // 0 < 0, so it clears.
                        int checked = blacklistAdapter.getCheckedCount();
                        blacklistAdapter.setAllChecked(checked < blacklistAdapter.getItemCount());
                        blacklistAdapter.notifyDataSetChanged();
                        updateTips();
                    } else {
                        openFolderPicker();
                    }
                } else if (currentTab == 1) {
                    if (editingWhitelist) {
                        int checked = whitelistAdapter.getCheckedCount();
                        whitelistAdapter.setAllChecked(checked < whitelistAdapter.getItemCount());
                        whitelistAdapter.notifyDataSetChanged();
                        updateTips();
                    } else {
                        openFolderPicker();
                    }
                }
            }
        });
        actionButton.setOnTouchListener(touchHighlight);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete in edit mode; outside it, import through the file picker.
                if (currentTab == 0) {
                    if (editingBlacklist) {
                        blacklistAdapter.removeChecked();
                        // No items remain checked after removal, so delete is hidden at once.
                        actionButton.setVisibility(View.INVISIBLE);
                    } else {
                        openFilePicker();
                    }
                } else if (currentTab == 1) {
                    if (editingWhitelist) {
                        whitelistAdapter.removeChecked();
                        actionButton.setVisibility(View.INVISIBLE);
                    } else {
                        openFilePicker();
                    }
                }
            }
        });
    }

    /**
     * Switches list idx (1 blacklist, 2 whitelist) into or out of edit mode and rearranges the bar
     * to match. The adapter is told only when the flag actually changes, so a call with the
     * current state just refreshes the bar. Every call in this class passes -1 as itemId except
     * the handler's.
     */
    private void setEditMode(int idx, boolean enable, int itemId) {
        if (idx == 1) {
            if (editingBlacklist != enable) {
                editingBlacklist = enable;
                blacklistAdapter.setSelectMode(enable, itemId);
            }
        } else if (idx == 2) {
            if (editingWhitelist != enable) {
                editingWhitelist = enable;
                whitelistAdapter.setSelectMode(enable, itemId);
            }
        }
        // In edit layout, done takes the place of add, the other two buttons become delete and
        // select all, and the total bar gives way to the selection tip.
        if (enable) {
            doneButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.INVISIBLE);
            if (SetupOptions.isTablet()) {
                setTextIcon(actionButton, R.drawable.ic_remove);
                setTextIcon(selectAllButton, R.drawable.ic_check);
            }
            actionButton.setText(R.string.str_delete);
            selectAllButton.setText(R.string.str_select_all);
            tipsBar.setVisibility(View.GONE);
            popupTips.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.VISIBLE);
            // Delete may have been hidden for an empty selection, so normal mode shows the import
            // button again.
            actionButton.setVisibility(View.VISIBLE);
            if (SetupOptions.isTablet()) {
                setTextIcon(actionButton, R.drawable.ic_impo);
                setTextIcon(selectAllButton, R.drawable.ic_expo);
            }
            actionButton.setText(R.string.str_import);
            selectAllButton.setText(R.string.str_export);
            tipsBar.setVisibility(View.VISIBLE);
            popupTips.setVisibility(View.GONE);
        }
        // In edit mode this also decides whether delete is visible: with nothing checked it stays
        // hidden.
        updateTips();
    }

    /**
     * Places the drawable above the button text at the fixed icon size. A resId of 0 falls back to
     * a blank icon of the same size. setBounds is needed because setCompoundDrawables draws with
     * the drawable's own bounds, and the negative padding pulls the text closer to the icon.
     */
    private void setTextIcon(TextView btn, int resId) {
        if (btn == null)
            return;
        int id = (resId == 0) ? R.drawable.ic_blank : resId;
        Drawable drawable = getResources().getDrawable(id);
        drawable.setBounds(0, 0, iconWidth, iconHeight);
        btn.setCompoundDrawables(null, drawable, null, null);
        btn.setCompoundDrawablePadding(-10);
    }

    /**
     * Fills in the tip for the visible list only. In edit mode the checked count replaces "%1" and
     * the item count replaces "%2", so with 3 of 10 checked a template of "%1/%2" reads "3/10".
     * Otherwise the item count replaces "%1" in the total template.
     */
    private void updateTips() {
        if (currentTab == 0) {
            if (editingBlacklist) {
                actionButton.setVisibility(blacklistAdapter.getCheckedCount() <= 0 ? View.INVISIBLE : View.VISIBLE);
                String tips = selectedFormat.replace("%1", Integer.toString(blacklistAdapter.getCheckedCount()));
                tips = tips.replace("%2", Integer.toString(blacklistAdapter.getItemCount()));
                popupTips.setText(tips);
            } else {
                String tips = totalFormat.replace("%1", Integer.toString(blacklistAdapter.getItemCount()));
                tipsBar.setText(tips);
            }
        } else if (currentTab == 1) {
            if (editingWhitelist) {
                actionButton.setVisibility(whitelistAdapter.getCheckedCount() <= 0 ? View.INVISIBLE : View.VISIBLE);
                String tips = selectedFormat.replace("%1", Integer.toString(whitelistAdapter.getCheckedCount()));
                tips = tips.replace("%2", Integer.toString(whitelistAdapter.getItemCount()));
                popupTips.setText(tips);
            } else {
                String tips = totalFormat.replace("%1", Integer.toString(whitelistAdapter.getItemCount()));
                tipsBar.setText(tips);
            }
        }
    }

    /**
     * Returns true only if a popup was showing and is now closed; clearing the field makes a later
     * call do nothing.
     */
    private boolean dismissPopup() {
        boolean dismissed = false;
        if (inputPopup != null && inputPopup.isShowing()) {
            inputPopup.dismiss();
            inputPopup = null;
            dismissed = true;
        }
        return dismissed;
    }

    private void showInputPopup() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.pop_dialog_input, null);
        // The popup width is 96% of the screen width in integer pixels: 1080 px gives 103680 / 100
        // = 1036.
        int popWidth = (96 * getResources().getDisplayMetrics().widthPixels) / 100;

        inputPopup = new PopupWindow(layout, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout = inputPopup.getContentView();
        // The activity is dimmed to 0.6 alpha while the popup is up. The dismiss listener below
        // restores full alpha however the popup closes, including by a tap outside it.
        WindowDimmer.setBackgroundAlpha(this, 0.6f);

        final EditText input = (EditText) layout.findViewById(R.id.etEdit);
        TextView caption = (TextView) layout.findViewById(R.id.tvTitle);
        caption.setText(R.string.str_add);
        caption = (TextView) layout.findViewById(R.id.tvLabel);
        caption.setText(R.string.str_number);
        ViewGroup.LayoutParams lp = caption.getLayoutParams();
        // Shrinks the label to two thirds of its layout width, for example from 300 px to 200 px.
        lp.width = lp.width * 2 / 3;
        caption.setLayoutParams(lp);

        layout.findViewById(R.id.btn_pos).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden and the popup closed before validation, so an entry that
                // is not a phone number just closes the popup and adds nothing.
                LogUtil.setKeyboardVisible(BlacklistMgrActivity.this, input, false);
                dismissPopup();
                String text = input.getText().toString().trim();
                if (!PhoneNumberLocator.isPhoneNumber(text, false))
                    return;

                // The number goes to the list on the tab that is visible when the user confirms.
                if (currentTab == 0) {
                    blacklistAdapter.addItem(text);
                    blacklistAdapter.notifyDataSetChanged();
                } else if (currentTab == 1) {
                    whitelistAdapter.addItem(text);
                    whitelistAdapter.notifyDataSetChanged();
                }
            }
        });
        layout.findViewById(R.id.btn_neg).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.setKeyboardVisible(BlacklistMgrActivity.this, input, false);
                dismissPopup();
            }
        });
        inputPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.setBackgroundAlpha(BlacklistMgrActivity.this, 1.0f);
            }
        });
        inputPopup.setTouchable(true);
        inputPopup.setOutsideTouchable(true);
        // Focusable lets the EditText take keyboard input, and with outside touches enabled a tap
        // outside the popup dismisses it.
        inputPopup.setFocusable(true);
        inputPopup.showAtLocation(viewPager, Gravity.CENTER, 0, 0);
    }

    /**
     * Opens FileDialog to pick a single .txt file to import; request code 101 routes the result to
     * importFromFile.
     */
    private void openFilePicker() {
        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        intent.putExtra("title", getResources().getString(R.string.str_select_file));
        intent.putExtra("START_PATH", SetupOptions.getDirectory(1));
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("FORMAT_FILTER", new String[]{"txt"});
        startActivityForResult(intent, 101);
    }

    /**
     * Opens FileDialog limited to choosing a directory, starting where the import picker does;
     * request code 100 routes the result to exportToFile.
     */
    private void openFolderPicker() {
        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        intent.putExtra("title", getResources().getString(R.string.str_select_folder));
        intent.putExtra("START_PATH", SetupOptions.getDirectory(1));
        intent.putExtra("CAN_SELECT_DIR", true);
        intent.putExtra("ONLY_SELECT_DIR", true);
        intent.putExtra("FORMAT_FILTER", new String[]{"txt"});
        startActivityForResult(intent, 100);
    }

    /**
     * Only a RESULT_OK return is acted on, and its data is then expected to carry RESULT_PATH. The
     * list used is the one on the tab that is visible when the picker returns.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String filePath = data.getStringExtra("RESULT_PATH");
            if (requestCode == 100) {
                if (currentTab == 0) {
                    blacklistAdapter.exportToFile(filePath);
                } else if (currentTab == 1) {
                    whitelistAdapter.exportToFile(filePath);
                }
            } else if (requestCode == 101) {
                if (currentTab == 0) {
                    blacklistAdapter.importFromFile(filePath);
                } else if (currentTab == 1) {
                    whitelistAdapter.importFromFile(filePath);
                }
            }
        }
    }

    /**
     * Both lists are written back before the broadcast, so a receiver that reloads them on the
     * BWLIST notice reads the edited data. This runs on every pause, so launching a file picker
     * also saves both lists.
     */
    @Override
    protected void onPause() {
        blacklistAdapter.syncToDatabase(getApplicationContext());
        whitelistAdapter.syncToDatabase(getApplicationContext());
        Bundle data = new Bundle();
        Intent intent = new Intent("bratanex.dialer.ACTION");
        data.putString("act", "BWLIST");
        intent.putExtras(data);
        SysUtil.sendDialerBroadcast(getApplicationContext(), intent);
        super.onPause();
    }

}
