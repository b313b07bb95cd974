/*
 * Lets the user pick contacts from a list, with a search field, an A–Z index bar, a tap-to-type
 * letter keyboard and a group filter popup. The host activity must call setSelectionArgs before
 * onActivityCreated, which builds the ContactListAdapter from the mode and the preselected ids and
 * names and then wires up every view. Views and adapters report back through one handler: contact
 * checks (-1), group management (-2), a chain that sizes the index bar, loads phone locations off
 * the main thread and then refreshes (-3, -4, -5), and group choice (-11). The keyboard and group
 * popups share one popupWindow field, so only one is open at a time, and the activity is cast to
 * SelectPhonesActivity for callbacks.
 */
package com.bratanex.dialer.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.ent.MeetingGroupMgrActivity;
import com.bratanex.dialer.widget.layoutmgr.LayoutManager;
import com.bratanex.extra.WindowDimmer;
import com.bratanex.util.LogUtil;

import java.util.ArrayList;

public class SelectPhonesFragment extends android.support.v4.app.Fragment {
    /**
     * Index letters separated by newlines, so letter k sits at char 2k and the string is 53 chars
     * long; the touch handler relies on that spacing.
     */
    private final String alphabet = "A\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO\nP\nQ\nR\nS\nT\nU\nV\nW\nX\nY\nZ\n#";
    /**
     * Static, so it is built once from SetupOptions.primaryColor on the first scroll and then
     * reused by every later instance.
     */
    private static String highlightOpenTag;

    private Context appContext;
    private Activity activity;
    private RecyclerView recyclerView;
    private TextView alphaView;
    private int normalColor;
    private LayoutManager layoutManager;
    private ContactListAdapter adapter;
    private EditText searchEdit;
    private ImageView keyboardButton;
    private PopupWindow popupWindow;
    private GroupListAdapter groupAdapter;
    private TextView groupLabel;
    private String selectsFormat;
    private View rootView;
    private TextView tipsView;

    /**
     * Set by setSelectionArgs and also passed to the adapter. Modes 2 and 3 hide the search bar,
     * and modes 5 and 6 let message -2 open group management.
     */
    private int mode;
    private ArrayList<Integer> selectedIds;
    private ArrayList<String> selectedNames;

    private long startTime;
    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment. Because the
     * worker in case -4 posts -5, the list refresh runs on that thread and not on the worker.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the adapter position of the contact just toggled. The activity receives
                // that contact's id, name and number plus the current checked total.
                case -1:  // update checked contacts, send to activity
                    updateTips();
                    long contactId = adapter.getContactId(msg.arg1);
                    String name = adapter.getDisplayName(msg.arg1);
                    String number = adapter.getNumber(msg.arg1);
                    int total = adapter.countChecked();
                    ((SelectPhonesActivity) activity).onContactPicked(contactId, name, number, total);
                    break;

                case -2:  // create/manage groups
                    // Only modes 5 and 6 open MeetingGroupMgrActivity with extra mode 1, and its
                    // result returns to the activity under pickRequestCode.
                    if (mode == 5 || mode == 6) {
                        Intent intent = new Intent();
                        intent.putExtra("mode", 1);
                        intent.setClass(activity, MeetingGroupMgrActivity.class);
                        activity.startActivityForResult(intent, SelectPhonesActivity.pickRequestCode);
                    }
                    break;

                case -3:  // layout alphabet bar
                    layoutAlphaBar();
                    break;

                case -4: // load Phone locations
                    // Phone locations load on a new thread, which posts -5 when done so that
                    // notifyDataSetChanged goes through the handler instead of running on the
                    // worker.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadPhoneLocations(appContext.getApplicationContext());
                            handler.sendEmptyMessage(-5);
                        }
                    }).start();
                    break;

                case -5: // notify update UI
                    adapter.notifyDataSetChanged();
                    break;

                // Sent by GroupListAdapter rows: arg2 is the group id (-1 for the all-groups
                // entry, the same id as the initial load) and obj is the label text.
                case -11: // group selected, show contacts in a group
                    dismissPopup();
                    groupLabel.setText((String) msg.obj);
                    // Reloads the contacts for that group with the same preselected ids and names.
                    adapter.loadContacts(appContext, msg.arg2, selectedIds, selectedNames);
                    adapter.notifyDataSetChanged();
                    break;

            }
        }
    };


    public SelectPhonesFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startTime = System.currentTimeMillis();

        rootView = inflater.inflate(R.layout.fragment_select_phones, container, false);
        return rootView;
    }

    /**
     * Must run before onActivityCreated, which reads mode and both lists; the lists are stored by
     * reference and handed to the adapter.
     */
    public void setSelectionArgs(int mode, ArrayList<Integer> selIds, ArrayList<String> selNames) {
        this.mode = mode;
        selectedIds = selIds;
        selectedNames = selNames;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity(); // get binded activity
        appContext = activity.getApplicationContext();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_phones);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ContactListAdapter(appContext, handler);
        adapter.setListMode(mode);
        // Group id -1 loads every contact, which is the id the all-groups popup entry also
        // carries.
        adapter.loadContacts(appContext, -1, selectedIds, selectedNames);
        recyclerView.setAdapter(adapter);

        groupLabel = (TextView) rootView.findViewById(R.id.tvGroup);
        // Hidden here; the click listener attached further down opens the group popup once the
        // label is visible.
        groupLabel.setVisibility(View.GONE);

        alphaView = (TextView) rootView.findViewById(R.id.tvAlpha);
        normalColor = getResources().getColor(R.color.colorSecondaryText);

        final View barView = rootView.findViewById(R.id.rlEdtBar);
        final View sprView = rootView.findViewById(R.id.ivBarSpr);
        View selsView = rootView.findViewById(R.id.ivSels);
        tipsView = (TextView) rootView.findViewById(R.id.tvTips);
        // The select-all view may be absent from the layout, hence the null check.
        if (selsView != null)
            selsView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    toggleSelectAll();
                }
            });
        selectsFormat = getResources().getString(R.string.str_selects);

        searchEdit = (EditText) rootView.findViewById(R.id.etSrch);
        // Every edit uppercases the text before filtering, so filter receives "AB" for "ab"; an
        // empty string passes through unchanged.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String match = searchEdit.getText().toString();
                if (match.length() > 0)
                    match = match.toUpperCase();
                filterContacts(match);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        rootView.findViewById(R.id.ivReset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                searchEdit.setText("");
                filterContacts("");
            }
        });

        // keyboard button: open key board popup window
        keyboardButton = (ImageView) rootView.findViewById(R.id.ivKeyb);
        keyboardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the button while either popup is open only closes that popup.
                if (dismissPopup()) {
                    // a popup window is showing, dismiss it only
                    return;
                }

                // Devices below Lollipop get a separate layout for the same 28 keys.
                GridLayout keybLayout = (GridLayout) activity.getLayoutInflater().inflate(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.layout.pop_keyb_search_v4 : R.layout.pop_keyb_search, null);
                popupWindow = new PopupWindow(keybLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setOutsideTouchable(false);
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Clears the shared field however the popup closes, so the next tap builds a fresh
                // one.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                    }
                });

                // Order matters because index = row * 4 + col over a 7 × 4 grid: A..Z are tags
                // 0..25, btnZz is 26 and backspace is 27.
                final int[] btnIds = new int[]{R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD,
                        R.id.btnE, R.id.btnF, R.id.btnG, R.id.btnH,
                        R.id.btnI, R.id.btnJ, R.id.btnK, R.id.btnL,
                        R.id.btnM, R.id.btnN, R.id.btnO, R.id.btnP,
                        R.id.btnQ, R.id.btnR, R.id.btnS, R.id.btnT,
                        R.id.btnU, R.id.btnV, R.id.btnW, R.id.btnX,
                        R.id.btnY, R.id.btnZ, R.id.btnZz, R.id.ivBackSp};

                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 4; col++) {
                        View v = keybLayout.findViewById(btnIds[row * 4 + col]);
                        v.setTag(row * 4 + col);
                        v.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                int tag = (Integer) view.getTag();
                                // Letter keys append the key's text and put the cursor at the end.
                                // Tag 27 drops the last char, and an empty field stays empty.
                                if (tag < 26) {
                                    String letter = ((TextView) view).getText().toString();
                                    String str = searchEdit.getText().toString() + letter;
                                    searchEdit.setText(str);
                                    searchEdit.setSelection(str.length());
                                } else if (tag == 27) {
                                    String str = searchEdit.getText().toString();
                                    if (str.length() > 0) {
                                        str = str.substring(0, str.length() - 1);
                                    }
                                    searchEdit.setText(str);
                                    searchEdit.setSelection(str.length());
                                }
                            }
                        });

                        // Only the backspace key (row 6, col 3, tag 27) gets a long press, which
                        // clears the field; returning false leaves the event unconsumed.
                        if (col == 3 && row == 6) {
                            v.setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View view) {
                                    searchEdit.setText("");
                                    return false;
                                }
                            });

                        }
                    }
                }
                // Drops the keyboard 6dp below its button, converted to pixels.
                popupWindow.showAsDropDown(keyboardButton, 0, LogUtil.dipToPx(appContext.getApplicationContext(), 6.0f));
            }
        });

        // process quick search through contact list
        alphaView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Maps the touch y to one of 27 equal bands, because 0.037037037 is about 1/27, so
                // the band is y / h * 27. Example: h = 540 and y = 100 give band 5, char 10, which
                // is 'F'.
                float h = alphaView.getHeight();
                int range = alphabet.length() >> 1;
                int index = (int) (event.getY() / h / 0.037037037f);
                // Clamped to 0..26, where 26 is 53 >> 1, because a drag can go above or below the
                // view.
                if (index < 0) {
                    index = 0;
                } else if (index > range) {
                    index = range;
                }

                int position = 0;
                // Band k (0..26) looks up alphabet char 2k: band 0 is 'A', band 26 is '#'.
                // A negative result means no such section and is skipped.
                position = adapter.indexOfLetter(alphabet.charAt(index << 1));

                // Down and move scroll to the section, while up, cancel and any other action
                // restore the idle look. Returning true keeps later events of the gesture coming
                // here.
                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        alphaView.setBackgroundResource(R.drawable.scrollbar_bg);
                        alphaView.setTextColor(0xffffffff);
                        if (position >= 0) {
                            scrollToSection(position);
                        }
                        break;
                    case android.view.MotionEvent.ACTION_MOVE:
                        if (position >= 0) {
                            scrollToSection(position);
                        }
                        break;
                    default:
                        alphaView.setBackgroundResource(0);
                        alphaView.setTextColor(normalColor);
                        break;
                }
                return true;
            }
        });

        // recyclerView scroll listener, highlight the letters of the visible items in alphabet view
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() { // RecyclerView.OnScrollListener()
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // An empty list gives start -1 and count 0. Otherwise the visible range runs from
                // the first to the last position inclusive, so positions 4..11 give a count of 8.
                int alfStart = -1;
                int alfCount = 0;
                if (adapter.getItemCount() < 1) {
                    alfStart = -1;
                } else {
                    alfStart = layoutManager.findFirstVisibleItemPosition();
                }
                if (adapter.getItemCount() < 1) {
                    alfCount = 0;
                } else {
                    alfCount = layoutManager.findLastVisibleItemPosition() - alfStart + 1;
                }

                // Keeps the low six hex digits of the colour and pads short values with zeros:
                // 0xff3366cc gives "3366cc", and 0xab gives "0000ab".
                if (highlightOpenTag == null) {
                    String hc = Long.toHexString(SetupOptions.primaryColor);
                    if (hc.length() < 6) {
                        hc = "000000".substring(hc.length()) + hc;
                    } else if (hc.length() > 6) {
                        hc = hc.substring(hc.length() - 6);
                    }

                    highlightOpenTag = "<b><font color=#" + hc + ">";
                }

                // calculate letters to highlight
                String sections = adapter.getStickyHeader(alfStart, alfCount);
                String lines = new String("A\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO\nP\nQ\nR\nS\nT\nU\nV\nW\nX\nY\nZ\n#");
                for (int i = 0; i < sections.length(); i++) {
                    String section = String.valueOf(sections.charAt(i));
                    if (sections.charAt(i) == '#') {
                        lines = lines.replace("\n#", "<br>" + highlightOpenTag + section + "</font>");
                    } else {
                        lines = lines.replace(section, highlightOpenTag + section + "</font></b>");
                    }
                }
                // The remaining newlines become <br> so that Html.fromHtml keeps one letter per
                // line.
                alphaView.setText(Html.fromHtml(lines.replace("\n", "<br>")));
            }
        });

        // show search bar
        if (mode == 2 || mode == 3) {
            barView.setVisibility(View.GONE);
            sprView.setVisibility(View.GONE);
        } else {
            barView.setVisibility(View.VISIBLE);
            sprView.setVisibility(View.VISIBLE);
        }

        // group list pop up
        groupLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showGroupPopup();
            }
        });


        // Sizing the index bar is queued because the view usually has no height yet during this
        // callback.
        handler.sendEmptyMessage(-3); // layout alphaView
    }


    /**
     * Returns true only when it closed a showing popup, which may be either the keyboard or the
     * group list.
     */
    private boolean dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
            return true;
        }

        return false;
    }

    private void showGroupPopup() {
        if (dismissPopup()) {
            // a popup window is showing, dismiss it only
            return;
        }

        LinearLayout popLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.pop_recycle_win, null);
        // The popup fits as many rows as three quarters of the screen allows, capped at the group
        // count, plus one pixel per row. Example: a 1920px screen and 144px rows give 1440 / 144 =
        // 10 rows; with 4 groups the window is 4 + 4 × 144 = 580px tall.
        int itemHeight = appContext.getResources().getDimensionPixelSize(R.dimen.item_height_normal);
        int winHeight = appContext.getResources().getDisplayMetrics().heightPixels * 3 / 4;
        int itemCount = winHeight / itemHeight;
        // The group adapter shares this handler, so choosing a group arrives as case -11.
        groupAdapter = new GroupListAdapter(appContext, handler);
        int groups = groupAdapter.loadGroups(true); // with "all contacts"
        if (groups <= itemCount)
            itemCount = groups;
        winHeight = itemCount + itemCount * itemHeight;
        int width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        popupWindow = new PopupWindow(popLayout, width, winHeight);
        // Dims the activity to half brightness while the popup shows; the dismiss listener below
        // restores full brightness.
        WindowDimmer.dim(activity, 0.5f);

        RecyclerView recyclerView = (RecyclerView) popLayout.findViewById(R.id.recycler_regions);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutMgr = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutMgr);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(groupAdapter);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowDimmer.dim(activity, 1.0f);
            }
        });
        popupWindow.showAsDropDown(groupLabel, 0, 0);
    }

    private void layoutAlphaBar() {
        int h = alphaView.getHeight();
        // Before layout the height is 0, so this re-posts -3 until the view has been measured;
        // only then does -4 start loading locations.
        if (h == 0) {
            handler.sendEmptyMessage(-3);
            return;
        }
        int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_alpha);
        Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint.setStyle(Paint.Style.STROKE);
        numberPaint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = numberPaint.getFontMetrics();
        float lineHeight = fontMetrics.descent - fontMetrics.ascent;

        // spread 27 lines over the view height
        float lineSpacing = (h - (lineHeight + fontMetrics.leading) * 27.0f) / 27.0f;

        // Worked example: h = 1350 and 30px per line give (1350 - 27 × 30) / 27 = 20px extra per
        // line.
        alphaView.setLineSpacing(lineSpacing, 1f);
        // Continues the -3, -4, -5 chain, so locations load only after the bar has been sized.
        handler.sendEmptyMessage(-4);// load Phone locations
    }

    private void toggleSelectAll() {
        // If any contact is checked this clears every check; if none is checked it checks them
        // all.
        if (adapter.countChecked() > 0)
            adapter.setAllChecked(false);
        else
            adapter.setAllChecked(true);

        adapter.notifyDataSetChanged();
        int total = adapter.countChecked();
        // The done button shows the str_ok text, with " (n)" appended when n > 0.
        String text = getResources().getString(R.string.str_ok);
        if (total > 0) {
            text += " (" + total + ")";
        }
        ((SelectPhonesActivity) activity).setDoneText(text);
        updateTips();
    }

    private void updateTips() {
        int total = adapter.countChecked();
        // %1 becomes the checked count and %2 the adapter's contact count.
        String tip = selectsFormat.replace("%1", Integer.toString(total));
        tip = tip.replace("%2", Integer.toString(adapter.countContacts()));
        tipsView.setText(tip);
        tipsView.setVisibility(View.VISIBLE);
    }

    // scroll the list so that the item at index is shown
    private void scrollToSection(int index) {
        // Indices at or above adapter.getItemCount() are ignored.
        if (index >= adapter.getItemCount())
            return;

        LayoutManager layoutMgr = (LayoutManager) recyclerView.getLayoutManager();
        int first = layoutMgr.findFirstVisibleItemPosition();
        int last = layoutMgr.findLastVisibleItemPosition();
        // A target at or above the first visible row is scrolled to by position. A target already
        // on screen is brought to the top by scrolling by its child's top offset, since child i
        // holds position first + i. A target below the visible rows is scrolled to by position.
        if (index <= first) {
            recyclerView.scrollToPosition(index);
        } else if (index <= last) {
            int top = recyclerView.getChildAt(index - first).getTop();
            recyclerView.scrollBy(0, top);
        } else {
            recyclerView.scrollToPosition(index);
        }
    }

    private void filterContacts(String match) {
        // Filters the adapter and then redraws the whole list.
        adapter.filter(match);
        adapter.notifyDataSetChanged();
    }

    /**
     * This getter and the two after it read the adapter's current checks at the time of the call.
     */
    ArrayList<Integer> getSelectedIds() {
        return adapter.getCheckedContactIds();
    }

    ArrayList<Integer> getSelectedGroupIds() {
        return adapter.getCheckedRawIds();
    }

    ArrayList<String> getSelectedNames() {
        return adapter.getCheckedEntries();
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only when the search field exists and its window token is still
        // alive.
        if (searchEdit != null && imm.isActive()) {
            IBinder bd = searchEdit.getWindowToken();
            if (bd != null && bd.isBinderAlive()) {
                imm.hideSoftInputFromWindow(bd, 0);
            }
        }
    }
}
