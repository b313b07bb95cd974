/*
 * Shows the members of one contact group, passed in as group_id and group_name extras, and lets
 * the user search, add and remove members. ContactsAdapter holds the list, the filter and the
 * selection state. Its clicks and long presses arrive on uiHandler, which also sizes the alphabet
 * bar and reloads after membership changes. Members are GroupMembership rows in
 * ContactsContract.Data; worker threads insert or delete them and post -4 when done. The alphabet
 * bar jumps the list to a letter on touch and highlights the letters of the sections in view.
 */
package com.bratanex.dialer.contacts;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.layoutmgr.LayoutManager;
import com.bratanex.util.LogUtil;

import java.util.ArrayList;

public class GroupContactsActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Holds 27 entries, A to Z then '#', one per line, so entry i sits at charAt(i * 2). The same
     * string is the bar's text and the template for highlighting.
     */
    private final String alphabet = "A\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO\nP\nQ\nR\nS\nT\nU\nV\nW\nX\nY\nZ\n#";

    private RecyclerView recyclerView;
    private EditText searchEdit;
    private TextView alphaView;
    private int dividerColor;
    private ContactsAdapter contactAdapter;
    private LayoutManager layoutManager;
    private ImageView keyboardButton;
    private PopupWindow keyboardPopup;

    private long groupId;
    private String groupName;
    /**
     * True while the list is in checkbox mode; toggleSelectAll acts only then, and
     * removeSelectedMembers flips it.
     */
    private boolean selectMode;

    /**
     * Opening HTML tags in the primary color. Built on the first scroll, then reused by every
     * later instance because the field is static.
     */
    private static String highlightTagPrefix;

    /**
     * Opens the contact viewer in view mode with request code 15, which onActivityResult passes
     * over.
     */
    private void openContact(String name, long id) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("action", "view");
        bundle.putString("name", name);
        bundle.putLong("contact_id", id);

        intent.setClass(GroupContactsActivity.this, ContactActivity.class);
        intent.putExtras(bundle);

        GroupContactsActivity.this.startActivityForResult(intent, 15);
    }

    /**
     * Applies the filter to the adapter, then refreshes the member count in the search hint before
     * redrawing.
     */
    private void filterContacts(String filter) {
        contactAdapter.setFilter(filter);

        updateSearchHint();
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Spreads the 27 text lines evenly over the bar's height. For example, height 1350 with a font
     * height of 40 adds (1350 - 40*27)/27 = 10 px per line.
     */
    private void updateAlphaLineSpacing() {
        int height = alphaView.getHeight();
        if (0 == height) {
            // not laid out yet, try again later
            uiHandler.sendEmptyMessage(-3);
            return;
        }

        int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_alpha);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        // Height of one text line at the bar's text size: ascent to descent plus the font's
        // leading.
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;
        fontHeight += fontMetrics.leading;
        float fSpacingAdd = (height - fontHeight * 27) / 27;
        alphaView.setLineSpacing(fSpacingAdd, 1.0f);
    }

    /**
     * Returns true only when a showing keyboard popup was closed, which lets the keyboard button
     * act as a toggle.
     */
    private boolean dismissKeyboardPopup() {
        if (null != keyboardPopup && keyboardPopup.isShowing()) {
            keyboardPopup.dismiss();
            keyboardPopup = null;
            return true;
        }

        return false;
    }

    /**
     * Works only in selection mode. With any row checked it clears every check; with none checked
     * it checks every row.
     */
    private void toggleSelectAll() {
        if (!selectMode) {
            return;
        }

        int selectsNum = contactAdapter.getSelectedCount();

        if (selectsNum > 0) {
            contactAdapter.setAllChecked(false);
        } else {
            contactAdapter.setAllChecked(true);
        }

        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the current member ids as excludes, with mode 0. The chosen raw contact ids come back
     * under request 101 as rawIds. Always returns 0.
     */
    private int openSelectPhones() {
        Intent intent = new Intent();
        intent.putExtra("mode", 0);
        intent.putIntegerArrayListExtra("excludes", contactAdapter.getContactIds());
        intent.setClass(this, SelectPhonesActivity.class);
        this.startActivityForResult(intent, 101);

        return 0;
    }

    /**
     * One button with two steps. The first press turns selection mode on. The next press deletes
     * the checked members, if any, and turns selection mode off. Always returns 0.
     */
    private int removeSelectedMembers() {
        if (selectMode) {
            // Read before setSelectionMode runs below, while the checks are still in place.
            final ArrayList<Integer> selectedIds = contactAdapter.getSelectedContactIds();
            if (selectedIds != null && selectedIds.size() > 0) {
                // Deletes run off the UI thread. Each one removes the row matching the contact id,
                // the membership MIME type and this group's row id in data1. The -4 message
                // reloads the list after all of them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < selectedIds.size(); i++) {
                            getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                                    "contact_id=? AND mimetype=? AND data1=?",
                                    new String[]{Integer.toString(selectedIds.get(i)),
                                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                                            Long.toString(groupId)});
                        }

                        uiHandler.sendEmptyMessage(-4);
                    }
                }).start();
            }

            selectMode = false;
        } else {
            selectMode = true;
        }

        contactAdapter.setSelectionMode(selectMode, -1);
        contactAdapter.notifyDataSetChanged();

        return 0;
    }

    /**
     * Builds the hint by replacing "#" in the resource string with the member count, so 12 members
     * put "12" in its place. A size span of text_size_normal is applied over the whole hint.
     */
    private void updateSearchHint() {
        int cnt = contactAdapter.getContactCount();
        String hint = getResources().getString(R.string.str_grp_persons).replace("#", Integer.toString(cnt));

        int size = getResources().getDimensionPixelSize(R.dimen.text_size_normal);
        SpannableString spannedHint = new SpannableString(hint);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size);
        spannedHint.setSpan(sizeSpan, 0, spannedHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        searchEdit.setHint(new SpannedString(spannedHint));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled, and only request 101 from openSelectPhones; any
        // other code, including 15 from the contact viewer, is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    if (data == null) return;

                    final ArrayList<Integer> rawIds = data.getIntegerArrayListExtra("rawIds");
                    if (rawIds != null && rawIds.size() > 0) {
                        // Gives each chosen raw contact a GroupMembership row that points at this
                        // group; the int id is widened to long for RAW_CONTACT_ID.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < rawIds.size(); i++) {
                                    ContentValues values = new ContentValues();
                                    values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(rawIds.get(i).intValue()));

                                    values.put(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                                    values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);

                                    getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                                }

                                uiHandler.sendEmptyMessage(-4);
                            }
                        }).start();

                        // Runs right after the worker starts, so it may not see every insert yet;
                        // the -4 message posted when the loop ends reloads again with the finished
                        // data.
                        contactAdapter.loadContacts(getApplicationContext(), groupId);

                        updateSearchHint();

                        contactAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_contacts);

        // Keeps the soft keyboard hidden on entry, even though the screen has a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View llBack = findViewById(R.id.ivBack);
        llBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        if (null != bundle) {
            groupId = bundle.getLong("group_id");
            groupName = bundle.getString("group_name");
        }

        // A missing bundle leaves groupId at 0, which passes; only a negative id closes the screen
        // at once.
        if (groupId < 0) {
            finish();
            return;
        }

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(groupName);

        recyclerView = (RecyclerView) findViewById(R.id.recycle_contacts);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        contactAdapter = new ContactsAdapter(this, uiHandler);
        contactAdapter.loadContacts(this, groupId);
        recyclerView.setAdapter(contactAdapter);

        // The bar's plain text color, restored when a touch on the bar ends.
        dividerColor = getResources().getColor(R.color.colorHintDivider);

        alphaView = (TextView) findViewById(R.id.tvAlpha);
        alphaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Defaults to 26 ('#'), which also covers touches below the bar where index
                // exceeds 26. For example, a touch at y 520 on a 1350 px bar gives
                // 520/1350/0.037037 ≈ 10.4, so index 10 selects K at charAt(20).
                int nAlpIdx = 26;
                float height = alphaView.getHeight();
                // 27 letters: A-Z and '#'
                int index = (int) ((event.getY() / height) / 0.037037037F);

                // 防止index越界
                if (index < 0) {
                    nAlpIdx = 0;
                } else if (index <= 26) {
                    nAlpIdx = index;
                }

                // pos is -1 when no section starts with that letter, and the list then stays where
                // it is.
                int pos = contactAdapter.indexOfLetter(alphabet.charAt(nAlpIdx * 2));

                // Down highlights the bar and jumps to the letter. Move keeps jumping as the
                // finger slides. Up, cancel or any other action restores the plain look.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        alphaView.setBackgroundResource(R.drawable.scrollbar_bg);
                        alphaView.setTextColor(Color.WHITE);

                        if (pos >= 0) {
                            recyclerView.scrollToPosition(pos);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (pos >= 0) {
                            recyclerView.scrollToPosition(pos);
                        }
                        break;

                    default:
                        alphaView.setBackgroundResource(0);
                        alphaView.setTextColor(dividerColor);
                        break;
                }

                // Consumes every event, so the bar keeps receiving the move and up events of the
                // gesture.
                return true;
            }
        });

        View addm = findViewById(R.id.ivAddm);
        addm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectPhones();
            }
        });

        View delm = findViewById(R.id.ivDelm);
        delm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelectedMembers();
            }
        });

        View selAll = findViewById(R.id.ivSels);
        selAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        searchEdit = (EditText) findViewById(R.id.etSrch);
        updateSearchHint();

        // Every text change, including those made by the popup keyboard or the clear button,
        // re-filters with the text in upper case.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String filter = searchEdit.getText().toString();

                if (filter.length() > 0) {
                    filter = filter.toUpperCase();
                }

                filterContacts(filter);
            }
        });

        View clearSrchText = findViewById(R.id.ivReset);
        clearSrchText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText already fires the watcher; this call applies the same empty filter a
                // second time.
                searchEdit.setText("");
                filterContacts("");
            }
        });

        keyboardButton = (ImageView) findViewById(R.id.ivKeyb);
        keyboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press while the popup is showing only closes it.
                if (dismissKeyboardPopup()) {
                    return;
                }

                // 28 ids in row-major order for the 7-by-4 grid: the 26 letters, then btnZz, then
                // the backspace key at index 27.
                final int[] btnIds = {R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD, R.id.btnE,
                        R.id.btnF, R.id.btnG, R.id.btnH, R.id.btnI, R.id.btnJ,
                        R.id.btnK, R.id.btnL, R.id.btnM, R.id.btnN, R.id.btnO,
                        R.id.btnP, R.id.btnQ, R.id.btnR, R.id.btnS, R.id.btnT,
                        R.id.btnU, R.id.btnV, R.id.btnW, R.id.btnX, R.id.btnY,
                        R.id.btnZ, R.id.btnZz, R.id.ivBackSp};

                LayoutInflater inflater = getLayoutInflater();
                int lid = R.layout.pop_keyb_search;
                // Each id in btnIds must exist in both layouts, because the loop below looks up
                // every one and uses it without a null check.
                if (Build.VERSION.SDK_INT < 21) lid = R.layout.pop_keyb_search_v4;
                final GridLayout gridLayout2 = (GridLayout) inflater.inflate(lid, null);

                keyboardPopup = new PopupWindow(gridLayout2, GridLayout.LayoutParams.WRAP_CONTENT, GridLayout.LayoutParams.WRAP_CONTENT);
                keyboardPopup.setOutsideTouchable(false);
                keyboardPopup.setFocusable(true);
                keyboardPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                keyboardPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        keyboardPopup = null;
                    }
                });

                for (int r = 0; r < 7; r++) {
                    for (int c = 0; c < 4; c++) {
                        View btn = gridLayout2.findViewById(btnIds[r * 4 + c]);
                        // The tag is the button's index in btnIds. Tags below 26 append the
                        // button's own text; tag 27 removes the last character.
                        btn.setTag((Integer) (r * 4 + c));
                        btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Integer flag = (Integer) v.getTag();
                                if (flag < 26) {
                                    String letter = ((TextView) v).getText().toString();
                                    String text = searchEdit.getText().toString();
                                    text += letter;
                                    // Setting the text fires the search watcher, so each key press
                                    // re-filters the list; the cursor is then moved to the end.
                                    searchEdit.setText(text);
                                    searchEdit.setSelection(text.length());
                                } else if (flag == 27) {
                                    String text = searchEdit.getText().toString();
                                    if (text.length() > 0) {
                                        text = text.substring(0, text.length() - 1);
                                    }
                                    searchEdit.setText(text);
                                    searchEdit.setSelection(text.length());
                                }
                            }
                        });

                        // Only the last cell, the backspace key, clears the whole search on a long
                        // press; returning false does not consume the long press.
                        if (c == 3 && r == 6) {
                            btn.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    searchEdit.setText("");
                                    return false;
                                }
                            });
                        }
                    }
                }

                // Shown as a drop-down under the keyboard button, offset 6 dp lower.
                keyboardPopup.showAsDropDown(keyboardButton, 0, LogUtil.dipToPx(getApplicationContext(), 6.0f));
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // When contactAdapter.getItemCount() is below 1, first and last stay -1 and visibleRange is
                // 0.
                int first = -1;
                if (contactAdapter.getItemCount() >= 1) {
                    first = layoutManager.findFirstVisibleItemPosition();
                }

                int last = -1;
                if (contactAdapter.getItemCount() >= 1) {
                    last = layoutManager.findLastVisibleItemPosition();
                }
                // For first 10 and last 19, the range is 10 rows.
                int visibleRange = contactAdapter.getItemCount() < 1 ? 0 : last - first + 1;

                if (null == highlightTagPrefix) {
                    // Keeps only the low six hex digits as an RRGGBB color; a primary color whose
                    // hex string is ff3f51b5 becomes 3f51b5.
                    String colr = Long.toHexString(SetupOptions.primaryColor);
                    if (colr.length() < 6) {
                        String prefix = "000000";
                        prefix = prefix.substring(6 - colr.length());
                        colr = prefix + colr;
                    } else if (colr.length() > 6) {
                        colr = colr.substring(colr.length() - 6);
                    }

                    highlightTagPrefix = "<b><font color=#" + colr + ">";
                }

                // getSectionLetter gives the letters of the sections in view. Each of them is
                // wrapped in the highlight tags inside a copy of the alphabet, and '#' is replaced
                // together with the newline before it.
                String alphaStr = contactAdapter.getSectionLetter(first, visibleRange);
                String hlAlphaStr = new String(alphabet);
                for (int i = 0; i < alphaStr.length(); i++) {
                    String c = String.valueOf(alphaStr.charAt(i));

                    if (alphaStr.charAt(i) == '#') {
                        hlAlphaStr = hlAlphaStr.replace("\n#", "<br>" + highlightTagPrefix + c + "</font>");
                    } else {
                        hlAlphaStr = hlAlphaStr.replace(c, highlightTagPrefix + c + "</font></b>");
                    }
                }

                // Turns the remaining newlines into <br>, so Html.fromHtml keeps one entry per
                // line.
                alphaView.setText(Html.fromHtml(hlAlphaStr.replace("\n", "<br>")));
            }
        });

        // Starts the spacing calculation through the handler; updateAlphaLineSpacing keeps
        // reposting -3 until the bar has a height.
        uiHandler.sendEmptyMessage(-3);
    }

    /**
     * Created with the no-argument constructor during activity construction, so it runs on the UI
     * thread. It handles -3 (bar spacing), -2 (long press, row in arg1), -4 (reload after
     * membership changes) and -1 (tap, row in arg1).
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // recalculate alphabet bar line spacing
                case -3:
                    updateAlphaLineSpacing();
                    break;

                // list item long-clicked
                case -2:
                    // Enters selection mode, passing the long-pressed position to the adapter.
                    contactAdapter.setSelectionMode(true, msg.arg1);
                    selectMode = true;

                    contactAdapter.notifyDataSetChanged();
                    break;

                // members added or removed
                case -4:
                    contactAdapter.loadContacts(getApplicationContext(), groupId);
                    // Reapplies the current search, upper-cased as the watcher does, to the
                    // freshly loaded members; this also updates the count in the hint.
                    filterContacts(searchEdit.getText().toString().toUpperCase());
                    break;

                // list item clicked
                case -1:
                    String itemName = contactAdapter.getNameAt(msg.arg1);
                    long contactId = contactAdapter.getContactIdAt(msg.arg1);
                    openContact(itemName, contactId);
                    break;

                default:
                    break;
            }
        }
    };
}
