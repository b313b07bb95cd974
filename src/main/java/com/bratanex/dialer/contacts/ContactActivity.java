/*
 * Shows one contact read-only (mode 0) or as an editable form for a new (mode 1) or stored (mode
 * 2) contact. onCreate picks the mode and contact id from the intent, loadContact fills the static
 * currentContact from the contacts provider or from scanned vCard text, and setEditMode calls
 * refreshViews to bind one row per phone, email, IM, address, group and website. Each row view
 * carries an Integer tag of section times 100 plus row index, which the touch listeners, the
 * shared text watcher, styleRow and removeRow decode. On save, fillContact reads the form into a
 * new savedContact, which is then stored or merged and broadcast.
 */
package com.bratanex.dialer.contacts;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.ActionSheet;
import com.bratanex.dialer.widget.CheckSpinnerDialog;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.Callback;
import com.bratanex.util.LogUtil;
import com.bratanex.util.QrCodeRenderer;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity for viewing/adding/editing a contact
 */
public class ContactActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Log tag used with the LogUtil calls below.
     */
    private static final String TAG = "Dialer.ContactView";
    /**
     * Request codes matched in onActivityResult: a camera shot is followed by a crop request, and
     * both the gallery pick and the crop come back as REQ_CROPPER.
     */
    private static final int REQ_PICTURE = 100;
    private static final int REQ_CROPPER = 102;
    private static final int REQ_RINGTONE = 103;
    /**
     * Section offsets build the Integer tags on rows and their child views: tag = offset + row
     * index, so tag / 100 gives the section and tag % 100 the row. For example the second email
     * row is 100 + 1 = 101, decoded as section 1, row 1. A section must hold fewer than 100 rows,
     * or its tags would decode as the next section.
     */
    private static final int PHONE_ROW_OFFSET = 0 * 100;
    private static final int EMAIL_ROW_OFFSET = 1 * 100;
    private static final int IM_ROW_OFFSET = 2 * 100;
    private static final int ADDRESS_ROW_OFFSET = 3 * 100;
    private static final int GROUP_ROW_OFFSET = 4 * 100;
    private static final int NOTE_ROW_OFFSET = 5 * 100;
    private static final int URL_ROW_OFFSET = 6 * 100;

    /**
     * Contact being shown or edited; loadContact replaces it on each load. As a public static
     * field it is shared by every instance of this activity and stays readable after the activity
     * finishes.
     */
    public static VCard currentContact;
    /**
     * Result of the last save or delete; its sortMarker ('A', 'U' or 'D') becomes the opr extra
     * sent by broadcastContactUpdate.
     */
    public static VCard savedContact;
    private Activity activity;
    /**
     * 0 shows the contact, 1 inserts a new one, 2 edits a stored one; tests of mode > 0 mean
     * either editing mode.
     */
    private int mode;
    /**
     * Id handed to ContactLoader.loadContactById; it stays -1 until the intent extras or a numeric
     * content URI supply one.
     */
    private long contactId = -1L;
    /**
     * Info rowIds of the first two phones that have a positive chat profile id, or -1; each
     * positive id shows one header icon in view mode.
     */
    private long firstZoneId;
    private long secondZoneId;
    /**
     * Call statistics shown by setEditMode in view mode; the duration is turned into whole minutes
     * rounded up.
     */
    private long callDuration;
    private int callCount;

    /**
     * True when the contact is parsed from vcardText by VCardParser instead of being loaded from
     * the provider by id.
     */
    private boolean fromVcard;
    private String vcardText;
    /**
     * Type label arrays loaded from resources in refreshViews. The label text shown on a row is
     * mapped back to its index by exact string match when saving, so a label that matches no entry
     * is saved as index 0.
     */
    private String[] phoneTypes;
    private String[] imTypes;
    private String[] contactTypes;
    private String[] groupNames;
    private String[] photoOptions;
    /**
     * Avatar picked or decoded for this contact; fillContact stores it as bytes, and null clears
     * the stored photo.
     */
    private Bitmap photoBitmap;
    /**
     * Ringtone choice: null means silent and is saved as "NONE", the system default URI is saved
     * as no ringtone (null), and any other URI is saved as its string form.
     */
    private Uri ringtoneUri;
    /**
     * System default ringtone URI, read in onCreate so fillContact and loadContact can tell the
     * default apart from a custom choice.
     */
    private Uri defaultRingtoneUri;
    /**
     * Header inputs in the order of nameFieldIds: 0 family, 1 given, 2 middle, 3 prefix or, when
     * the name is collapsed, the whole display name, 4 suffix, 5 company, 6 department, 7 title,
     * as refreshViews fills them.
     */
    private EditText[] nameInputs;
    /**
     * Groups for the group chooser; loadGroups puts a placeholder with id -1 and an empty title
     * first, then the provider's groups.
     */
    private List<ContactGroup> groupList;

    /**
     * Edit-mode birthday field, set by refreshViews and written by the date picker listener.
     */
    private TextView birthdayView;
    /**
     * Start date for the date picker; birthMonth is zero-based like Calendar, and refreshViews
     * overwrites all three values from a parseable stored birthday.
     */
    private int birthYear = 2008;
    private int birthMonth = 8;
    private int birthDay = 8;

    /**
     * The single popup open at a time, either a type list or the group name dialog; dismissPopup
     * closes it and clears this field.
     */
    private PopupWindow popupWindow;
    /**
     * Content view of the group name popup, set by showGroupDialog.
     */
    private View popupContentView;
    /**
     * View that received the last ACTION_DOWN on the delete button, so a release only counts when
     * it lands on that same view.
     */
    private View pressedView;

    /**
     * Title from the intent extras; when it is null, insert and edit modes fall back to resource
     * strings.
     */
    private String pageTitle;
    /**
     * Arrow drawn at the end of the call statistics line when there are calls.
     */
    private Drawable goIcon;

    /**
     * Header row above the phones, shown in view mode only when the contact has at least one
     * phone.
     */
    private RelativeLayout topRowLayout;
    /**
     * One layout per section, indexed as in the row tags: 0 phones, 1 emails, 2 IMs, 3 addresses,
     * 4 groups, 5 note, 6 websites.
     */
    private LinearLayout[] sectionLayouts;
    private LinearLayout viewModeLayout;
    private LinearLayout editModeLayout;
    private LinearLayout deleteLayout;
    private TextView titleView;
    private TextView moreButton;
    private TextView actionView;
    private TextView callStatView;
    private TextView displayNameView;
    private ImageView expandButton;
    private ImageView avatarView;
    private ImageView starredView;
    private ImageView qrIconView;
    private ImageView barIconView;
    private ImageView zoneView1;
    private ImageView zoneView2;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private NestedScrollView scrollView;

    /**
     * False until the first setEditMode in onCreate, which makes that call refresh even though
     * mode already equals the requested mode.
     */
    private boolean initialized;
    private boolean selfInfo;
    /**
     * Set once a save starts so a second tap on the action button cannot save twice.
     */
    private boolean saving;
    private boolean favorite;
    /**
     * nameExpanded is the name layout requested, shownNameExpanded the one now on screen;
     * toggleNameFormat only acts when the two differ.
     */
    private boolean nameExpanded;
    private boolean shownNameExpanded;
    /**
     * Set by the more button; once true, setEditMode no longer hides the sparse sections.
     */
    private boolean moreExpanded;

    // Listener for pressing the "more" button
    private View.OnTouchListener highlightTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressed background on down, cleared on up or cancel; returning false lets the view's
            // own click handling still run.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(SetupOptions.pressedBackground);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }

            return false;
        }
    };

    /**
     * Shared by every editable row input; each bind method removes and re-adds it around its
     * setText calls so filling a field does not trigger row changes.
     */
    private TextWatcher contactTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // The Editable does not say which view changed, so the focused view's tag is decoded
            // to find the section and row being typed in.
            final View focusedView = getCurrentFocus();
            final Object tag = focusedView != null ? focusedView.getTag() : null;

            if (focusedView != null && tag != null) {
                final int tagValue = ((Integer) tag).intValue();
                // Example: tag 203 decodes to section 2 (IM) and row 3.
                final int sectionId = tagValue / 100;
                final int rowId = tagValue % 100;
                final int rows = sectionLayouts[sectionId].getChildCount();
                boolean showInput = false;

                String strText = s.toString();
                // An address row counts as filled when any of its fields has text
                if (sectionId == 3) {
                    showInput = !isAddressEmpty((LinearLayout) focusedView.getParent().getParent());
                }

                // A row just received content: vacant rows in the section are counted and, when
                // none is left, one more is appended so another entry can be typed.
                if (sectionId == 3 && showInput || sectionId != 3 && strText != null
                    && strText.length() > 0) {
                    int freeCount = 0;
                    for (int i = 0; i < rows; ++i) {
                        if (sectionId == 3) {
                            // If address row empty
                            if (isAddressEmpty((LinearLayout) sectionLayouts[sectionId].getChildAt(i))) {
                                ++freeCount;
                            }

                        } else {
                            // If contact row empty
                            final EditText textView = (EditText) sectionLayouts[sectionId]
                                .getChildAt(i)
                                .findViewById(R.id.etData);
                            if (textView.getText().length() < 1) {
                                ++freeCount;
                            }
                        }
                    }

                    // No vacant row left: append one
                    if (freeCount <= 0) {
                        // Each bind call gets the old count as the new row's index and rows + 1 as
                        // the new total; the note section (5) has no case and gets no extra row
                        // here.
                        switch (sectionId) {
                            case 0:
                                bindPhoneRow(rows, rows + 1, true);
                                break;
                            case 1:
                                bindEmailRow(rows, rows + 1, true);
                                break;
                            case 2:
                                bindImRow(rows, rows + 1, true);
                                break;
                            case 3:
                                bindAddressRow(rows, rows + 1, true);
                                break;
                            case 4:
                                bindGroupRow(rows, rows + 1, true);
                                break;
                            case 6:
                                bindUrlRow(rows, rows + 1, true);
                                break;
                            default:
                                break;
                        }

                        // The former last row, index rows - 1, becomes a middle row, so it is
                        // restyled with the new count. Example: two phone rows both filled lead to
                        // bindPhoneRow(2, 3, true), then row 1 takes the middle background for 3
                        // rows.
                        styleRow(sectionLayouts[sectionId].getChildAt(rows - 1), rows + 1, null, null);
                        // Adding and restyling rows can move the focus, so the edited field takes
                        // it back.
                        focusedView.requestFocus();
                    }
                } else {
                    // If the row became empty, delete another empty row
                    if (strText == null || strText.length() < 1) {
                        // Scans from the bottom down to row 1, skipping the edited row, and
                        // removes the first other vacant row it finds, so the row just emptied
                        // becomes the single vacant row.
                        final int lastIndex = rows - 1;
                        for (int i = lastIndex; i > 0; --i) {
                            if (rowId != i && (sectionId == 3
                                ? isAddressEmpty((LinearLayout) sectionLayouts[sectionId].getChildAt(i))
                                : ((EditText) sectionLayouts[sectionId].getChildAt(i)
                                    .findViewById(R.id.etData)).getText().length() < 1)) {
                                removeRow(sectionId * 100 + i);
                                focusedView.requestFocus();
                                break;
                            }
                        }
                    }
                }

                // Check import contact with phone number
                if (selfInfo && tagValue == PHONE_ROW_OFFSET && SetupOptions.myNumber == null
                    && contactId < 1) {
                    // For the user's own card with no known number and no contact id, text typed
                    // into the first phone row while both name fields are blank is taken as the
                    // user's number.
                    String firstName = nameInputs[0].getText().toString();
                    String lastName = nameInputs[1].getText().toString();

                    if (strText.length() >= 11
                        && (firstName == null || firstName.length() < 1)
                        && (lastName == null || lastName.length() < 1)) {
                        // A leading +86 is dropped so only the remaining characters are checked.
                        if (strText.startsWith("+86")) {
                            strText = strText.substring(3);
                        }

                        // Accepted only when exactly 11 characters remain and the first is '1';
                        // the number goes to SetupOptions before release is called with this
                        // activity.
                        if (strText.length() == 11 && strText.charAt(0) == '1') {
                            SetupOptions.myNumber = strText;
                            SetupOptions.release(ContactActivity.this);

                            // When SetupOptions then holds a contact id, that contact is loaded
                            // and the form switches to edit mode with the keyboard hidden.
                            if (SetupOptions.myContactId >= 0) {
                                contactId = SetupOptions.myContactId;
                                loadContact();
                                setEditMode(2);
                                LogUtil.hideKeyboard(ContactActivity.this);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    };

    /**
     * Maps a phone type label back to its index in phoneTypes; an unknown label gives 0, the same
     * as the first type.
     */
    private int phoneTypeIndex(String label) {
        final int MAX_TYPES = phoneTypes.length;
        for (int idx = 0; idx < MAX_TYPES; ++idx) {
            if (phoneTypes[idx].equals(label)) {
                return idx;
            }
        }

        return 0;
    }

    /**
     * Returns the "_data" column of the first matching row, or null if there is none.
     */
    public static String queryDataColumn(Context context, Uri contentUri,
                                         String selection,
                                         String[] selectionArgs) {
        // Reads only the _data column; the cursor is closed in finally even when the query or read
        // throws. Returns null when the cursor is null or has no rows.
        Cursor cursor = null;
        final String[] projection = {MediaStore.Images.Media.DATA};
        try {
            cursor = context.getContentResolver().query(contentUri,
                 projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int colIndex = cursor.getColumnIndexOrThrow(
                     MediaStore.Images.Media.DATA);
                return cursor.getString(colIndex);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Dims or restores the whole window content through the decor view's alpha; showGroupDialog
     * sets 0.6 and its dismiss listener sets 1.
     */
    private void setWindowAlpha(float alpha) {
        getWindow().getDecorView().setAlpha(alpha);
    }

    /**
     * Listener for DateTime selection
     */
    private com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener dateSetListener = new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
        // Writes the date as year-month-day with a two-digit month and day; the month is stored
        // zero-based, so one is added. Example: year 1990, month 2, day 5 gives "1990-03-05".
        private void updateBirthdayText() {
            final StringBuffer sb = new StringBuffer();
            sb.append(Integer.toString(birthYear));
            sb.append('-');
            if (birthMonth < 9) {
                sb.append('0');
            }
            sb.append(Integer.toString(birthMonth + 1));
            sb.append('-');
            if (birthDay < 10) {
                sb.append('0');
            }

            sb.append(Integer.toString(birthDay));
            birthdayView.setText(sb.toString());
        }

        @Override
        public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog, int year, int month, int day) {
            // Keeps the picked values so reopening the picker starts from them.
            birthYear = year;
            birthMonth = month;
            birthDay = day;
            updateBirthdayText();
        }
    };

    // View.OnTouchListener for pressing small icons
    private View.OnTouchListener iconTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Small icon highlight; returning false lets the click listener that removes or clears
            // the row run.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.icon_bg);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }

            return false;
        }
    };

    // Listener for pressing rows in view mode
    private View.OnTouchListener rowTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only in view mode, and only on views that contain an llBox.
            if (mode > 0) {
                return false;
            }

            if (v.findViewById(R.id.llBox) == null) {
                return false;
            }

            // The tag decodes as section * 100 + row; lastRow is the section's child count minus
            // one and picks the single, first, last or middle background.
            final Integer ival = (Integer) v.getTag();
            final int tagValue = ival.intValue();
            final int sectionId = tagValue / 100;
            final int rowId = tagValue % 100;
            final int lastRow = sectionLayouts[sectionId].getChildCount() - 1;

            EditText editView = (EditText) v.findViewById(R.id.etData);
            TextView dataView = (TextView) v.findViewById(R.id.tvData);
            View viewLayout = v.findViewById(R.id.llView);
            TextView labelView = (TextView) v.findViewById(R.id.tvLabel);
            TextView spinView = (TextView) v.findViewById(R.id.etSpin);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // One row takes the full rounded box, the first row the top shape, the last row
                // the bottom shape and the rest the middle shape; view mode uses the _hi shapes,
                // other modes the _rhi ones.
                if (lastRow == 0) {
                    labelView.setBackgroundResource(R.drawable.rect_bg_lhi);
                    viewLayout.setBackgroundResource(mode == 0 ? R.drawable.rect_bg_hi : R.drawable.rect_bg_rhi);
                } else if (rowId == 0) {
                    labelView.setBackgroundResource(R.drawable.rect1_bg_lhi);
                    viewLayout.setBackgroundResource(mode == 0 ? R.drawable.rect1_bg_hi : R.drawable.rect1_bg_rhi);
                } else if (rowId == lastRow) {
                    labelView.setBackgroundResource(R.drawable.rect3_bg_lhi);
                    viewLayout.setBackgroundResource(mode == 0 ? R.drawable.rect3_bg_hi : R.drawable.rect3_bg_rhi);
                } else {
                    labelView.setBackgroundResource(R.drawable.rect2_bg_lhi);
                    viewLayout.setBackgroundResource(mode == 0 ? R.drawable.rect2_bg_hi : R.drawable.rect2_bg_rhi);
                }

                if (editView != null) {
                    editView.setTextColor(0xFFffffff);
                } else if (spinView != null) {
                    editView.setTextColor(0xFFffffff);
                }

                dataView.setTextColor(0xFFffffff);

                // If Phone layout pressed
                if (sectionId == 0) {
                    // Consuming the down event in the phone section keeps the view's own
                    // onTouchEvent from seeing it.
                    return true; // return directly
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Release or cancel restores the resting shapes and the text colors from
                // SetupOptions.
                if (lastRow == 0) {
                    labelView.setBackgroundResource(R.drawable.rect_bg_l);
                    viewLayout.setBackgroundResource(mode == 0 ? R.drawable.rect_bg : R.drawable.rect_bg_r);
                } else if (rowId == 0) {
                    labelView.setBackgroundResource(R.drawable.rect1_bg_l);
                    viewLayout.setBackgroundResource(mode == 0 ? R.drawable.rect1_bg : R.drawable.rect1_bg_r);
                } else if (rowId == lastRow) {
                    labelView.setBackgroundResource(R.drawable.rect3_bg_l);
                    viewLayout.setBackgroundResource(mode == 0 ? R.drawable.rect3_bg : R.drawable.rect3_bg_r);
                } else {
                    labelView.setBackgroundResource(R.drawable.rect2_bg_l);
                    viewLayout.setBackgroundResource(mode == 0 ? R.drawable.rect2_bg : R.drawable.rect2_bg_r);
                }

                if (editView != null) {
                    editView.setTextColor(SetupOptions.editTextColor);
                } else if (spinView != null) {
                    spinView.setBackgroundResource(0);
                }

                dataView.setTextColor(SetupOptions.dataTextColor);
            }

            return false;
        }
    };

    // Listener for pressing action icons
    private View.OnTouchListener keyTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Key highlight for the message, profile and zone icons; returning false keeps their
            // click listeners working.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.key_hi);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }

            return false;
        }
    };

    // Listener for pressing phone rows in view mode
    private View.OnTouchListener groupTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Works on phone rows: the row part of the tag (tag % 100) picks the child of section
            // 0, and nothing happens in editing modes or when that row does not exist.
            if (mode > 0) {
                return false;
            }

            final Integer ival = (Integer)v.getTag();
            final int rowId = ival.intValue() % 100;
            final View dataLayout = sectionLayouts[0].getChildAt(rowId);

            if (dataLayout != null) {
                final int lastRow = sectionLayouts[0].getChildCount() - 1;
                final TextView labelView = (TextView) dataLayout.findViewById(R.id.tvLabel);
                final TextView dataView = (TextView) dataLayout.findViewById(R.id.tvData);
                final View dataView1 = dataLayout.findViewById(R.id.llView);

                // The pressed state uses the _rhi shapes in every mode and turns the number text
                // green; release restores the resting shapes and the data color.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (lastRow == 0) {
                        labelView.setBackgroundResource(R.drawable.rect_bg_lhi);
                        dataView1.setBackgroundResource(R.drawable.rect_bg_rhi);
                    } else if (rowId == 0) {
                        labelView.setBackgroundResource(R.drawable.rect1_bg_lhi);
                        dataView1.setBackgroundResource(R.drawable.rect1_bg_rhi);
                    } else if (rowId == lastRow) {
                        labelView.setBackgroundResource(R.drawable.rect3_bg_lhi);
                        dataView1.setBackgroundResource(R.drawable.rect3_bg_rhi);
                    } else {
                        labelView.setBackgroundResource(R.drawable.rect2_bg_lhi);
                        dataView1.setBackgroundResource(R.drawable.rect2_bg_rhi);
                    }

                    dataView.setTextColor(0xFF00FF00);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (lastRow == 0) {
                        labelView.setBackgroundResource(R.drawable.rect_bg_l);
                        dataView1.setBackgroundResource(R.drawable.rect_bg_r);
                    } else if (rowId == 0) {
                        labelView.setBackgroundResource(R.drawable.rect1_bg_l);
                        dataView1.setBackgroundResource(R.drawable.rect1_bg_r);
                    } else if (rowId == lastRow) {
                        labelView.setBackgroundResource(R.drawable.rect3_bg_l);
                        dataView1.setBackgroundResource(R.drawable.rect3_bg_r);
                    } else {
                        labelView.setBackgroundResource(R.drawable.rect2_bg_l);
                        dataView1.setBackgroundResource(R.drawable.rect2_bg_r);
                    }

                    dataView.setTextColor(SetupOptions.dataTextColor);
                }
            }

            return false;
        }
    };

    // Listener for pressing type labels in edit mode
    private View.OnTouchListener labelTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // In editing modes this returns true, consuming every event on the label, so the type
            // popup is opened here on ACTION_UP instead of by a click listener.
            if (mode < 1) {
                return false;
            }

            final Integer ival = (Integer)v.getTag();
            final int tagValue = ival.intValue();
            final int lastRow = sectionLayouts[tagValue / 100].getChildCount() - 1;
            final int rowId = tagValue % 100;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (lastRow == 0) {
                    v.setBackgroundResource(R.drawable.rect_bg_lhi);
                } else if (rowId == 0) {
                    v.setBackgroundResource(R.drawable.rect1_bg_lhi);
                } else if (rowId == lastRow) {
                    v.setBackgroundResource(R.drawable.rect3_bg_lhi);
                } else {
                    v.setBackgroundResource(R.drawable.rect2_bg_lhi);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (lastRow == 0) {
                    v.setBackgroundResource(R.drawable.rect_bg_l);
                } else if (rowId == 0) {
                    v.setBackgroundResource(R.drawable.rect1_bg_l);
                } else if (rowId == lastRow) {
                    v.setBackgroundResource(R.drawable.rect3_bg_l);
                } else {
                    v.setBackgroundResource(R.drawable.rect2_bg_l);
                }

                // Only a real release, not a cancel, opens the popup. Emails, addresses and
                // websites share contactTypes; groups (section 4) get no type list, so nothing
                // opens for them.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    String[] types = null;

                    final int sectionId = tagValue/100;
                    if (sectionId == 0) {
                        types = phoneTypes;
                    } else if (sectionId == 1 || sectionId == 3 || sectionId == 6) {
                        types = contactTypes;
                    } else if (sectionId == 2) {
                        types = imTypes;
                    }

                    if (types != null) {
                        showTypePopup((TextView) v, tagValue, types);
                    }
                }
            }

            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        activity = this;
        // Loads the strings PhoneNumberLocator uses before loadContact starts the location
        // lookups.
        PhoneNumberLocator.loadStrings(getApplicationContext());
        // Read before loadContact so a contact with no ringtone can be mapped to this default URI.
        defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        appBarLayout = (AppBarLayout) findViewById(R.id.barLayout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        collapsingToolbar.setExpandedTitleColor(0xFFFFFFFF);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.ToolbarTitleStyle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up navigation hides the keyboard and leaves with RESULT_CANCELED, dropping unsaved
        // edits.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.hideKeyboard(ContactActivity.this);
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });

        // Keep the soft keyboard hidden when the page opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // setCompoundDrawables draws with the drawable's bounds, so the arrow is sized here to an
        // 18dp square before setEditMode uses it.
        int iconWidth = LogUtil.dipToPx(getApplicationContext(), 18.0F);
        goIcon = getResources().getDrawable(R.drawable.ic_go);
        goIcon.setBounds(0, 0, iconWidth, iconWidth);

        scrollView = (NestedScrollView) findViewById(R.id.svList);
        qrIconView = (ImageView) findViewById(R.id.ivQrIcon);
        starredView = (ImageView) findViewById(R.id.ivStarred);
        actionView = (TextView) toolbar.findViewById(R.id.tvAction);
        barIconView = (ImageView) findViewById(R.id.ivBarIcon);
        // In view mode the action switches to edit mode; in an editing mode it saves once, sets
        // RESULT_OK only when the contact was stored, and finishes in either case.
        actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mode == 0) {
                    setEditMode(2);
                    saving = false;
                } else {
                    LogUtil.hideKeyboard(ContactActivity.this);
                    if (!saving) {
                        saving = true;
                        boolean result = saveContact();
                        setResult(result ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                        (ContactActivity.this).finish();
                    }
                }
            }
        });

        //// Top header layout
        FrameLayout headerLayout = (FrameLayout) findViewById(R.id.llHdr);
        avatarView = (ImageView) headerLayout.findViewById(R.id.ivAvatar);
        viewModeLayout = (LinearLayout) headerLayout.findViewById(R.id.llView);
        editModeLayout = (LinearLayout) headerLayout.findViewById(R.id.llEdit);
        displayNameView = (TextView) headerLayout.findViewById(R.id.tvName);
        titleView = (TextView) headerLayout.findViewById(R.id.tvTitle);
        zoneView1 = (ImageView) headerLayout.findViewById(R.id.ivZone);
        zoneView2 = (ImageView) headerLayout.findViewById(R.id.ivZone2);
        moreButton = (TextView) findViewById(R.id.tvMore);
        // The order of these ids fixes the section index used in every row tag and in the
        // *_ROW_OFFSET constants.
        final int sectionIds[] = new int[] {R.id.llPhones, R.id.llEmails, R.id.llImSns, R.id.llAddrs, R.id.llGroups, R.id.llNote, R.id.llUrls};
        sectionLayouts = new LinearLayout[sectionIds.length];
        int ibase = 0;

        for (int n : sectionIds) {
            sectionLayouts[ibase++] = (LinearLayout) findViewById(n);
        }

        // The order of these ids fixes the meaning of each nameInputs index.
        final int nameFieldIds[] = new int[] {R.id.etName1, R.id.etName2, R.id.etName3, R.id.etName4, R.id.etName5, R.id.etUnit, R.id.etDept, R.id.etTitle};
        nameInputs = new EditText[nameFieldIds.length];
        ibase = 0;

        // Each input gets the configured text color and background alpha from SetupOptions.
        for (int n : nameFieldIds) {
            nameInputs[ibase++] = (EditText) headerLayout.findViewById(n);
            nameInputs[ibase - 1].setTextColor(SetupOptions.editTextColor);
            nameInputs[ibase - 1].getBackground().setAlpha(SetupOptions.inputAlpha);
        }

        expandButton = (ImageView) headerLayout.findViewById(R.id.ivUpdn);
        expandButton.getBackground().setAlpha(SetupOptions.inputAlpha);

        //// Preferences layout
        topRowLayout = (RelativeLayout) findViewById(R.id.llTop0);
        callStatView = (TextView) findViewById(R.id.tvCalls);
        deleteLayout = (LinearLayout) findViewById(R.id.llDele);
        final TextView deleteButton = (TextView) findViewById(R.id.tvDelete);
        // Returning true on down keeps the following up event coming to this listener; the delete
        // confirmation opens only when the up lands on the view that went down.
        deleteButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressedView = v;
                    v.setBackgroundResource(R.drawable.btn_r_hi);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.btn_r);

                    if (event.getAction() == MotionEvent.ACTION_UP
                        && v.equals(pressedView)) {
                        // delete contact
                        if (currentContact == null || currentContact.contactId < 0) {
                            // A contact without a stored id has nothing to delete.
                            return false;
                        }

                        String displayName = "";
                        if (currentContact.structuredName != null
                            && currentContact.structuredName.displayName != null) {
                            displayName = currentContact.structuredName.displayName;
                        }

                        // The warning text has "##" replaced by the display name, or by an empty
                        // string when the contact has none.
                        String dialogMsg = getResources()
                            .getString(R.string.str_contact_del_warn)
                            .replace("##", displayName);
                        new AlertDialogBuilder(ContactActivity.this)
                            .build()
                            .setTitle(R.string.str_confirm)
                            .setMessage(dialogMsg)
                            .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    LogUtil.hideKeyboard(ContactActivity.this);
                                    // After a successful delete, savedContact points at the
                                    // removed contact with marker 'D' so the broadcast carries its
                                    // id; the activity finishes whether or not the delete worked.
                                    final boolean deleted = currentContact.delete(activity);
                                    if (deleted) {
                                        ContactCache.updateCache(currentContact, 68, null);
                                        setResult(Activity.RESULT_OK);
                                        savedContact = currentContact;
                                        savedContact.sortMarker = 'D';
                                        broadcastContactUpdate();
                                    } else {
                                        setResult(Activity.RESULT_CANCELED);
                                    }
                                    ContactActivity.this.finish();
                                }
                            })
                            .setNegativeButton(R.string.str_no, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            })
                            .show();
                    }

                    pressedView = null;
                }

                return false;
            }
        });

        // Mode chosen from the intent; insert (1) unless the action or the extras say otherwise.
        int act = 1;

        // Get form intent
        String strAction = this.getIntent().getAction();
        this.getIntent().getType();
        String strData = this.getIntent().getDataString();

        // Standard intent actions map to modes: VIEW to 0, EDIT to 2, INSERT to 1.
        if (Intent.ACTION_VIEW.equals(strAction)) {
            act = 0;
        } else if (Intent.ACTION_EDIT.equals(strAction)) {
            act = 2;
        } else if (Intent.ACTION_INSERT.equals(strAction)) {
            act = 1;
        }

        pageTitle = null;
        Bundle extras = this.getIntent().getExtras();
        // Bundle.getLong returns 0 for a missing key, so any extras bundle replaces the initial -1
        // with 0 or a real id.
        if (extras != null) {
            // Get the contact Id from the Bundle
            contactId = extras.getLong("contact_id");
            String strExAction = extras.getString("action");

            // A scanned card must start with one of the accepted headers; otherwise the activity
            // finishes before any contact is loaded.
            if ("scanvcard".equals(strExAction)) {
                vcardText = extras.getString("vcard");
                act = 0;
                if (vcardText == null
                    || !(vcardText.startsWith("BEGIN:VCARD")
                         || vcardText.startsWith("MECARD:")
                         || vcardText.startsWith("CARD:")
                         || vcardText.startsWith("MAXCARD:"))) {
                    finish();
                    return;
                }

                fromVcard = true;
            } else if ("onlyview".equals(strExAction)) {
                // Read-only view: the edit action is hidden but keeps its space, since INVISIBLE
                // still takes part in layout.
                act = 0;
                actionView.setVisibility(View.INVISIBLE);
            } else {
                // A positive id opens edit mode only when the extra action is "edit"; otherwise a
                // positive id or the "view" action opens view mode, and every other case keeps the
                // mode chosen so far.
                if (contactId > 0L && "edit".equals(strExAction)) {
                    act = 2;
                } else if (contactId > 0L || "view".equals(strExAction)) {
                    act = 0;
                }
            }

            pageTitle = extras.getString("title");
            selfInfo = extras.getBoolean("selfinfo");
        }

        if (pageTitle != null) {
            collapsingToolbar.setTitle(pageTitle);
        }

        if (strData != null && strData.startsWith("content://")) {
            int idx = strData.lastIndexOf('/') + 1;
            if (idx > 10) {
                boolean isNum = true;
                int dlen = strData.length();

                while (idx < dlen) {
                    if (strData.charAt(idx) < '0' || strData.charAt(idx) > '9') {
                        isNum = false;
                        break;
                    }

                    ++idx;
                }

                if (isNum) {
                    contactId = ContentUris.parseId(Uri.parse(strData));
                }
            }
        }

        // mode must be set before loadContact and the bindings that follow read it.
        mode = act;

        /// Load contact and ini views
        loadContact();
        prepareForm();
        // The QR icon gets a click listener only in view mode for a stored contact; it passes the
        // plain vCard text, the display name (revision) and the dataId to ContactQRActivity.
        if (mode == 0 && currentContact != null && currentContact.dataId > 0L) {
            qrIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("vcf", currentContact.toPlainVCard(groupList));
                    bundle.putString("name", currentContact.revision);
                    bundle.putLong("icon", currentContact.dataId);
                    intent.setClass(ContactActivity.this, ContactQRActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        // In editing modes the extras prefill currentContact before the first binding: a name
        // fills both the display and given name, phones and emails take a numeric type or a custom
        // label with type 0, and a data list of ContentValues is applied through ContactLoader.
        if (mode >= 1) {
            if (pageTitle == null) {
                collapsingToolbar.setTitle(getResources().getString(R.string.str_contact_new));
            }

            if (extras != null) {
                for (String key : extras.keySet()) {
                    if ("name".equals(key)) {
                        String strName = extras.getString(key);
                        if (strName != null) {
                            currentContact.setName(strName, strName, null, null, null, null, null);
                        }
                    } else if ("phone".equals(key)) {
                        String strPhone = extras.getString(key);
                        if (strPhone != null) {
                            strPhone = PhoneNumberLocator.normalizeNumber(strPhone, ' ');
                            String strType = extras.getString("phone_type");
                            // Phone type defaults to 2 when phone_type is missing or empty.
                            // Example: "3" gives type 3 with no label, while "Office" gives type 0
                            // with the label "Office".
                            int iType = 2;
                            String strLbl = null;

                            if (strType != null && strType.length() >= 1) {
                                if (StringUtil.isNumeric(strType)) {
                                    iType = Integer.parseInt(strType);
                                } else {
                                    iType = 0;
                                    strLbl = strType;
                                }
                            }

                            currentContact.addPhone(strPhone, iType, strLbl, -1L);
                        }
                    } else if ("email".equals(key)) {
                        String strEmail = extras.getString(key);
                        if (strEmail != null) {
                            String strType = extras.getString("email_type");
                            // Email type defaults to 3 when email_type is missing or empty;
                            // otherwise the rules match the phone case.
                            int iType = 3;
                            String strLbl = null;

                            if (strType != null && strType.length() >= 1) {
                                if (StringUtil.isNumeric(strType)) {
                                    iType = Integer.parseInt(strType);
                                } else {
                                    iType = 0;
                                    strLbl = strType;
                                }
                            }

                            currentContact.addEmail(strEmail, iType, strLbl, -1L);
                        }
                    } else if ("data".equals(key)) {
                        Object objData = extras.get("data");
                        if (objData != null && objData instanceof ArrayList) {
                            ArrayList<?> valuesArray = (ArrayList<?>) objData;
                            for (Object obj : valuesArray) {
                                if (obj instanceof ContentValues) {
                                    ContentValues values = (ContentValues) obj;
                                    ContactLoader.setDataFromValues(currentContact, values);
                                }
                            }
                        }
                    } else {
                        // Every other key lands here, including keys handled elsewhere such as
                        // contact_id, action, title, selfinfo, phone_type and email_type.
                        LogUtil.logError(TAG, "Unknown type: key=" + key + ", dat=[" + extras.get(key) + "]");
                    }
                }
            }
        }

        // initialized is still false, so this call refreshes the views even though mode already
        // equals the argument.
        setEditMode(mode);

        initialized = true;

        // Fade thresholds in pixels: half the large icon height for the bar icon and half the
        // action bar height for the toolbar background.
        final int collapseTH = (getResources().getDimensionPixelSize(R.dimen.iconHeightLarge)) / 2;
        final int bararrTH = (getResources().getDimensionPixelSize(R.dimen.actionBarHeight)) / 2;
        toolbar.setBackgroundResource(R.color.colorToolbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when fully expanded and -totalScrollRange when collapsed, so
                // scrolledHeight is the part of the collapsible header still shown. Example: range
                // 400 and offset -100 give 300; with collapseTH 60 the icon factor (300 - 60) / 90
                // = 2.67 is clamped to 1, fully opaque.
                int scrolledHeight = appBarLayout.getTotalScrollRange() + verticalOffset;
                float efficient = (scrolledHeight - collapseTH) / (collapseTH * 1.5f);

                // clamp to [0, 1]
                if (efficient < 0) {
                    efficient = 0;
                } else if (efficient > 1) {
                    efficient = 1;
                }
                barIconView.setAlpha(efficient);

                // The toolbar background fades the other way: at scrolledHeight 0 the factor is
                // clamped to 0 and alpha becomes (int) (1.001 * 255) = 255; from about 1.91 times
                // bararrTH upward the factor is 1 and alpha (int) (0.001 * 255) = 0.
                efficient = (scrolledHeight - bararrTH) * 1.1f / (bararrTH);
                // clamp to [0, 1]
                if (efficient < 0) {
                    efficient = 0;
                } else if (efficient > 1) {
                    efficient = 1;
                }
                toolbar.getBackground().setAlpha((int) ((1.001f - efficient) * 255.0f));

                // Once the header is fully collapsed in an editing mode, nested scrolling is
                // turned off, the action reads Save and the title names the mode.
                if (mode > 0 && scrolledHeight == 0) {
                    scrollView.setNestedScrollingEnabled(false);
                    actionView.setText(R.string.str_save);
                    String strTitle = null;

                    if (mode == 1) {
                        strTitle = getResources().getString(R.string.str_contact_new);
                    } else {
                        strTitle = getResources().getString(R.string.str_contact_edit);
                    }

                    collapsingToolbar.setTitle(strTitle);
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Collapses the header without animation each time the activity pauses.
        appBarLayout.setExpanded(false, false);
        super.onPause();
    }

    private void refreshViews() {
        // Type arrays are reloaded on each refresh, before any row binding reads them.
        phoneTypes = getResources().getStringArray(R.array.strs_phone_type);
        contactTypes = getResources().getStringArray(R.array.strs_contact_type);
        imTypes = getResources().getStringArray(R.array.strs_im_type);
        photoOptions = getResources().getStringArray(R.array.strs_photo_by);

        // The form is filled only for a stored contact (dataId > 0), in insert mode or for a
        // scanned card; otherwise every view keeps its current content.
        if (currentContact.dataId > 0L
            || mode == 1
            || fromVcard) {
            displayNameView.setText(currentContact.revision);

            nameInputs[0].setText(currentContact.structuredName == null
                ? "" : currentContact.structuredName.family);
            nameInputs[1].setText(currentContact.structuredName == null
                ? "" : currentContact.structuredName.given);
            nameInputs[2].setText(currentContact.structuredName == null
                ? "" : currentContact.structuredName.middle);
            nameInputs[4].setText(currentContact.structuredName == null
                ? "" : currentContact.structuredName.suffix);


            // Input 3 holds the name prefix when the name is split into parts, and the whole
            // display name (revision) when it is collapsed.
            if (nameExpanded) {
                nameInputs[3].setText(currentContact.structuredName == null
                    ? "" : currentContact.structuredName.prefixName);
            } else {
                nameInputs[3].setText(currentContact.structuredName == null
                    ? "" : currentContact.revision);
            }

            // A decodable photo becomes photoBitmap; view mode shows it rounded in the bar icon,
            // editing modes in the avatar, and an undecodable or missing photo shows the default
            // icon.
            if (currentContact.photo != null && currentContact.photo.length > 0) {
                final Bitmap bmp = BitmapFactory.decodeByteArray(currentContact.photo,
                                                                 0, currentContact.photo.length);
                if (bmp != null) {
                    photoBitmap = bmp;
                    final int iconWidth = getResources().getDimensionPixelSize(R.dimen.iconWidthLarge);

                    if (mode == 0) {
                        barIconView.setImageBitmap(QrCodeRenderer.roundBitmap(bmp, iconWidth, 6));
                    } else {
                        avatarView.setImageBitmap(QrCodeRenderer.roundBitmap(bmp, iconWidth, 4));
                    }

                } else {
                    avatarView.setImageResource(R.drawable.default_icon);
                }
            } else {
                avatarView.setImageResource(R.drawable.default_icon);
            }

            starredView.setImageResource(favorite ? R.drawable.ic_favr_on : R.drawable.ic_favr);
            // The star toggles favorite. A stored contact gets STARRED written at once for its
            // _ID; a new contact gets the flag only when saved through fillContact.
            starredView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    favorite = !favorite;
                    starredView.setImageResource(favorite ? R.drawable.ic_favr_on : R.drawable.ic_favr);

                    if (currentContact.dataId > 0L) {
                        ContentValues cValues = new ContentValues();
                        cValues.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
                        getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, cValues,
                                                    ContactsContract.Contacts._ID + " = " + currentContact.dataId, null);
                    }
                }
            });

            // Zone icons appear only for the ids loadContact found, each opening its own id
            // through LogUtil.
            if (mode == 0) {
                if (firstZoneId <= 0) {
                    zoneView1.setVisibility(View.GONE);
                } else {
                    zoneView1.setVisibility(View.VISIBLE);
                    zoneView1.setOnTouchListener(keyTouch);
                    zoneView1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            LogUtil.openWeChatMoments(ContactActivity.this, firstZoneId);
                        }
                    });
                }

                if (secondZoneId <= 0) {
                    zoneView2.setVisibility(View.GONE);
                } else {
                    zoneView2.setVisibility(View.VISIBLE);
                    zoneView2.setOnTouchListener(keyTouch);
                    zoneView2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            LogUtil.openWeChatMoments(ContactActivity.this, secondZoneId);
                        }
                    });
                }
            }

            // Only the first organization is used. Its parts fill inputs 5 to 7, and the header
            // title joins the parts present with no separator. Example: company "A", department
            // "B" and title "C" give "ABC".
            if (currentContact.orgs.size() > 0) {
                String strOrg = null;

                if (currentContact.orgs.get(0).company != null) {
                    strOrg = currentContact.orgs.get(0).company;
                    nameInputs[5].setText(strOrg);
                }

                if (currentContact.orgs.get(0).department != null) {
                    nameInputs[6].setText(currentContact.orgs.get(0).department);
                    if (strOrg != null && strOrg.length() > 0) {
                        strOrg += currentContact.orgs.get(0).department;
                    } else {
                        strOrg = currentContact.orgs.get(0).department;
                    }
                }

                if (currentContact.orgs.get(0).title != null) {
                    nameInputs[7].setText(currentContact.orgs.get(0).title);
                    if (strOrg != null && strOrg.length() > 0) {
                        strOrg += currentContact.orgs.get(0).title;
                    } else {
                        strOrg = currentContact.orgs.get(0).title;
                    }
                }

                if (strOrg == null) {
                    strOrg = "";
                }

                titleView.setText(strOrg);
                titleView.setTextColor(SetupOptions.titleTextColor);
            } else {
                titleView.setText("");
            }

            // Editing modes add one vacant row per list section for typing a new entry.
            int plus = mode > 0 ? 1 : 0;

            viewModeLayout.setVisibility(mode > 0 ? View.GONE : View.VISIBLE);
            editModeLayout.setVisibility(mode > 0 ? View.VISIBLE : View.GONE);

            // Emails
            int rows = currentContact.emails.size() + plus;
            TextView tvLabel = (TextView) findViewById(R.id.tvTop1);
            ImageView ivSym = (ImageView) findViewById(R.id.ivTop1);

            // The section heading and icon show only in view mode and only when the section has
            // rows.
            if (mode == 0 && rows > 0) {
                tvLabel.setVisibility(View.VISIBLE);
                ivSym.setVisibility(View.VISIBLE);
            } else {
                tvLabel.setVisibility(View.GONE);
                ivSym.setVisibility(View.GONE);
            }

            // Each list section follows the same steps: rebind rows 0 to rows - 1, reusing
            // children and inflating missing ones, drop children left over from an earlier mode,
            // and hide the section when it has no rows. Example: two emails in view mode give 2
            // rows; switching to edit makes 3, the third inflated empty.
            for (int i = 0; i < rows; ++i) {
                bindEmailRow(i, rows, false);
            }

            if (rows < sectionLayouts[1].getChildCount()) {
                sectionLayouts[1].removeViews(rows, sectionLayouts[1].getChildCount() - rows);
            }

            sectionLayouts[1].setVisibility(rows > 0 ? View.VISIBLE : View.GONE);

            // IMs
            rows = currentContact.ims.size() + plus;
            tvLabel = (TextView) findViewById(R.id.tvTop2);
            ivSym = (ImageView) findViewById(R.id.ivTop2);

            if (mode == 0 && rows > 0) {
                tvLabel.setVisibility(View.VISIBLE);
                ivSym.setVisibility(View.VISIBLE);
            } else {
                tvLabel.setVisibility(View.GONE);
                ivSym.setVisibility(View.GONE);
            }

            for (int i = 0; i < rows; ++i) {
                bindImRow(i, rows, false);
            }

            if (rows < sectionLayouts[2].getChildCount()) {
                sectionLayouts[2].removeViews(rows, sectionLayouts[2].getChildCount() - rows);
            }

            sectionLayouts[2].setVisibility(rows > 0 ? View.VISIBLE : View.GONE);

            // Addresses: at most two rows in edit mode get a vacant row
            rows = currentContact.addresses.size()
                + ((mode > 0 && currentContact.addresses.size() < 2) ? 1 : 0);
            tvLabel = (TextView) findViewById(R.id.tvTop3);
            ivSym = (ImageView) findViewById(R.id.ivTop3);

            if (mode == 0 && rows > 0) {
                tvLabel.setVisibility(View.VISIBLE);
                ivSym.setVisibility(View.VISIBLE);
            } else {
                tvLabel.setVisibility(View.GONE);
                ivSym.setVisibility(View.GONE);
            }

            for (int i = 0; i < rows; ++i) {
                bindAddressRow(i, rows, false);
            }

            if (rows < sectionLayouts[3].getChildCount()) {
                sectionLayouts[3].removeViews(rows, sectionLayouts[3].getChildCount() - rows);
            }

            sectionLayouts[3].setVisibility(rows > 0 ? View.VISIBLE : View.GONE);

            // Groups
            rows = currentContact.categories.size() + plus;
            tvLabel = (TextView) findViewById(R.id.tvTop4);
            ivSym = (ImageView) findViewById(R.id.ivTop4);

            if (mode == 0 && rows > 0) {
                tvLabel.setVisibility(View.VISIBLE);
                ivSym.setVisibility(View.VISIBLE);
            } else {
                tvLabel.setVisibility(View.GONE);
                ivSym.setVisibility(View.GONE);
            }

            for (int i = 0; i < rows; ++i) {
                bindGroupRow(i, rows, false);
            }

            if (rows < sectionLayouts[4].getChildCount()) {
                sectionLayouts[4].removeViews(rows, sectionLayouts[4].getChildCount() - rows);
            }

            sectionLayouts[4].setVisibility(rows > 0 ? View.VISIBLE : View.GONE);

            // Websites
            rows = currentContact.urls.size() + plus;
            tvLabel = (TextView) findViewById(R.id.tvTop6);
            ivSym = (ImageView) findViewById(R.id.ivTop6);

            if (mode == 0 && rows > 0) {
                tvLabel.setVisibility(View.VISIBLE);
                ivSym.setVisibility(View.VISIBLE);
            } else {
                tvLabel.setVisibility(View.GONE);
                ivSym.setVisibility(View.GONE);
            }

            for (int i = 0; i < rows; ++i) {
                bindUrlRow(i, rows, false);
            }

            if (rows < sectionLayouts[6].getChildCount()) {
                sectionLayouts[6].removeViews(rows, sectionLayouts[6].getChildCount() - rows);
            }

            sectionLayouts[6].setVisibility(rows > 0 ? View.VISIBLE : View.GONE);

            // Birthday
            int offset = mode > 0 ? 1 : 0;

            LinearLayout llRow = (LinearLayout) findViewById(R.id.llBirthDay);
            tvLabel = (TextView) findViewById(R.id.tvTop8);
            ivSym = (ImageView) findViewById(R.id.ivTop8);

            // Birthday row: editing modes always show it (offset starts at 1); view mode shows it
            // only when the stored text is longer than one character.
            if (mode == 0 && currentContact.birthday != null && currentContact.birthday.length() > 1) {
                ++offset;
                tvLabel.setVisibility(View.VISIBLE);
                ivSym.setVisibility(View.VISIBLE);
            } else {
                tvLabel.setVisibility(View.GONE);
                ivSym.setVisibility(View.GONE);
            }

            if (offset > 0) {
                llRow.setVisibility(View.VISIBLE);
                View ivMark = llRow.findViewById(R.id.ivMark);
                TextView labelView = (TextView) llRow.findViewById(R.id.tvLabel);
                View dataLayout = llRow.findViewById(R.id.llView);
                TextView labelView1 = (TextView) llRow.findViewById(R.id.tvData);
                TextView dataView = (TextView) llRow.findViewById(R.id.etData);
                // The clear icon keeps the edit field in its tag so its click can empty it.
                ivMark.setTag(dataView);

                if (mode > 0) {
                    // The clear icon is visible only while a birthday is stored; a click empties
                    // the field and hides the icon, and an empty field is saved as no birthday.
                    ivMark.setVisibility(currentContact.birthday != null && currentContact.birthday.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                    ivMark.setOnTouchListener(iconTouch);
                    ivMark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Object obj = v.getTag();
                            if (obj != null) {
                                ((TextView)obj).setText("");
                            }

                            v.setVisibility(View.INVISIBLE);
                        }
                    });

                    labelView.setVisibility(View.VISIBLE);
                    dataLayout.setVisibility(View.GONE);
                    dataView.setVisibility(View.VISIBLE);

                    labelView.setBackgroundResource(R.drawable.rect_bg_l);
                    dataView.setBackgroundResource(R.drawable.rect_bg_r);
                    dataView.setText(currentContact.birthday);
                    birthdayView = dataView;

                    dataView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker starts from birthYear, birthMonth and birthDay and cannot
                            // go past today; its result goes to dateSetListener.
                            final com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePicker =
                                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(dateSetListener,
                                         birthYear, birthMonth, birthDay);
                            final Calendar now = Calendar.getInstance();
                            now.getTime();
                            datePicker.setMaxDate(now);
                            datePicker.setAccentColor(ContactActivity.this.getResources().getColor(R.color.colorPrimary));
                            datePicker.setThemeDark(true);
                            datePicker.show(ContactActivity.this.getFragmentManager(), "");
                        }
                    });
                } else {
                    ivMark.setVisibility(View.GONE);
                    labelView.setVisibility(View.GONE);
                    dataLayout.setVisibility(View.VISIBLE);
                    dataView.setVisibility(View.GONE);
                }

                if (currentContact.birthday != null) {
                    // Take the picker's start date from "yyyy-MM-dd" or "yyyy.MM.dd"
                    String birthday = currentContact.birthday;
                    // Only the first 10 characters are split, on '-' or '.', and exactly three
                    // parts are required; each numeric part then replaces the picker start value.
                    // Example: "1985-07-14" gives year 1985, month 6 (zero-based) and day 14.
                    if (birthday != null && birthday.length() >= 10) {
                        if (birthday.length() > 0) {
                            birthday = birthday.substring(0, 10);
                        }

                        String[] arrTimes = null;
                        if (birthday.indexOf('-') > 0) {
                            arrTimes = birthday.split("-");
                        } else if (birthday.indexOf('.') > 0) {
                            arrTimes = birthday.split("\\.");
                        }

                        if (arrTimes != null && arrTimes.length == 3) {
                            if (StringUtil.isNumeric(arrTimes[0])) {
                                birthYear = Integer.parseInt(arrTimes[0]);
                            }

                            if (StringUtil.isNumeric(arrTimes[1])) {
                                birthMonth = Integer.parseInt(arrTimes[1]) - 1;
                            }

                            if (StringUtil.isNumeric(arrTimes[2])) {
                                birthDay = Integer.parseInt(arrTimes[2]);
                            }

                            // Clamps the start date: the year is at most the current year, the
                            // month at most 11 and the day between 1 and 31.
                            final Calendar now = Calendar.getInstance();
                            now.getTime();

                            if (birthYear > now.get(Calendar.YEAR)) {
                                birthYear = now.get(Calendar.YEAR);
                            }

                            if (birthMonth > 11) {
                                birthMonth = 11;
                            }

                            if (birthDay < 1) {
                                birthDay = 1;
                            } else if (birthDay > 31) {
                                birthDay = 31;
                            }
                        }
                    }

                    // View mode shows the stored birthday text unchanged.
                    labelView1.setText(currentContact.birthday);
                }
            } else {
                llRow.setVisibility(View.GONE);
            }

            // Ringtone
            offset = mode > 0 ? 1 : 0;

            llRow = (LinearLayout) findViewById(R.id.llRingtone);
            tvLabel = (TextView) findViewById(R.id.tvTop7);
            ivSym = (ImageView) findViewById(R.id.ivTop7);

            // Ringtone row: editing modes always show it; view mode shows it only when the stored
            // ringtone string is longer than one character.
            if (mode == 0 && currentContact.ringtone != null && currentContact.ringtone.length() > 1) {
                ++offset;
                tvLabel.setVisibility(View.VISIBLE);
                ivSym.setVisibility(View.VISIBLE);
            } else {
                tvLabel.setVisibility(View.GONE);
                ivSym.setVisibility(View.GONE);
            }

            if (offset > 0) {
                llRow.setVisibility(View.VISIBLE);
                View ivMark = llRow.findViewById(R.id.ivMark);
                TextView labelView = (TextView) llRow.findViewById(R.id.tvLabel);
                View tvLabel2 = llRow.findViewById(R.id.llView);
                TextView labelView1 = (TextView) llRow.findViewById(R.id.tvData);
                TextView dataView = (TextView) llRow.findViewById(R.id.etData);

                if (mode > 0) {
                    ivMark.setVisibility(View.VISIBLE);
                    labelView.setVisibility(View.VISIBLE);
                    tvLabel2.setVisibility(View.GONE);
                    dataView.setVisibility(View.VISIBLE);

                    labelView.setBackgroundResource(R.drawable.rect_bg_l);
                    dataView.setBackgroundResource(R.drawable.rect_bg_r);
                    // Edit mode shows the title for ringtoneUri, which may be the default URI, a
                    // custom URI or null for silent.
                    dataView.setText(ContactLookup.getRingtoneTitle(getApplicationContext(), ringtoneUri));

                    dataView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the system ringtone picker with the current choice marked and
                            // the silent and default entries offered; the result arrives as
                            // REQ_RINGTONE.
                            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.str_select_ringtone));
                            startActivityForResult(intent, REQ_RINGTONE);
                        }
                    });
                } else {
                    ivMark.setVisibility(View.GONE);
                    labelView.setVisibility(View.GONE);
                    tvLabel2.setVisibility(View.VISIBLE);
                    dataView.setVisibility(View.GONE);

                    // View mode turns the stored ringtone string into a title through
                    // ContactLookup.
                    labelView1.setText(ContactLookup.getRingtoneTitleFromString(getApplicationContext(), currentContact.ringtone));
                }
            } else {
                llRow.setVisibility(View.GONE);
            }

            // Note
            llRow = sectionLayouts[5];
            // The note section is a single row tagged 500; view mode shows the TextView, editing
            // modes the EditText.
            llRow.setTag(Integer.valueOf(NOTE_ROW_OFFSET));
            tvLabel = (TextView) findViewById(R.id.tvTop5);
            ivSym = (ImageView) findViewById(R.id.ivTop5);
            TextView noteLabel = (TextView) llRow.findViewById(R.id.tvLabel);
            TextView noteData = (TextView) llRow.findViewById(R.id.tvData);
            EditText etData = (EditText) llRow.findViewById(R.id.etData);

            if (mode == 0) {
                tvLabel.setVisibility(View.VISIBLE);
                ivSym.setVisibility(View.VISIBLE);
                noteLabel.setVisibility(View.GONE);
                noteData.setVisibility(View.VISIBLE);
                etData.setVisibility(View.GONE);
            } else {
                tvLabel.setVisibility(View.GONE);
                ivSym.setVisibility(View.GONE);
                noteLabel.setVisibility(View.VISIBLE);
                noteData.setVisibility(View.GONE);
                etData.setVisibility(View.VISIBLE);
            }

            // The clear icon is wired only when there is a note; without one, editing modes keep
            // it INVISIBLE.
            if (currentContact.note != null && currentContact.note.length() > 0) {
                noteData.setText(currentContact.note);
                etData.setText(currentContact.note);

                ImageView ivMark = (ImageView) llRow.findViewById(R.id.ivMark);
                ivMark.setOnTouchListener(iconTouch);
                ivMark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)sectionLayouts[5].findViewById(R.id.etData)).setText("");
                    }
                });
                ivMark.setVisibility(mode > 0 ? View.VISIBLE : View.GONE);

                if (mode > 0) {
                    // styleRow with a count of one gives the note the full rounded box.
                    styleRow(llRow, 1, noteData, etData);
                }
            } else if (mode > 0) {
                llRow.findViewById(R.id.ivMark).setVisibility(View.INVISIBLE);
                styleRow(llRow, 1, noteData, etData);
            }

            // Phones
            rows = currentContact.phones.size() + plus;
            ivSym = (ImageView) findViewById(R.id.ivTop0);
            // Phones are bound last; the header row above them appears only in view mode when
            // there is at least one phone.
            if (mode == 0 && rows > 0) {
                topRowLayout.setVisibility(View.VISIBLE);
                ivSym.setVisibility(View.VISIBLE);
            } else {
                ivSym.setVisibility(View.GONE);
                topRowLayout.setVisibility(View.GONE);
            }

            for (int i = 0; i < rows; ++i) {
                bindPhoneRow(i, rows, false);
            }

            if (rows < sectionLayouts[0].getChildCount()) {
                sectionLayouts[0].removeViews(rows, sectionLayouts[0].getChildCount() - rows);
            }

            sectionLayouts[0].setVisibility(rows > 0 ? View.VISIBLE : View.GONE);

            // Delete is offered only when editing a stored contact (mode 2).
            deleteLayout.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binds email row dataIndex, inflating it when the section has fewer children; rows is the
     * section total used for styling, and isNew forces an empty vacant row whatever the list
     * holds.
     */
    private void bindEmailRow(final int dataIndex, final int rows, boolean isNew) {
        final int sectionIndex = 1;
        LinearLayout llRow = null;
        if (dataIndex >= sectionLayouts[sectionIndex].getChildCount()) {
            // We need add new contact row
            llRow = (LinearLayout) this.getLayoutInflater().inflate(R.layout.item_contact_email, null);
            sectionLayouts[sectionIndex].addView(llRow);
        } else {
            // Update existing row
            llRow = (LinearLayout) sectionLayouts[sectionIndex].getChildAt(dataIndex);
        }

        // Set the data for the item
        llRow.setTag(Integer.valueOf(dataIndex + EMAIL_ROW_OFFSET));

        // Set the click functions for all rows
        llRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Integer ival = (Integer) v.getTag();
                final int tagValue = ival.intValue();
                final int dataIndex = tagValue % 100;
                // The row index is read from the tag at click time, so the listener follows the
                // renumbering done by removeRow.
                String email = dataIndex >= 0 && dataIndex < currentContact.emails.size()
                    ? currentContact.emails.get(dataIndex).address
                    : null;

                // Only an address with '@' after its first character opens a mailto: intent; an
                // exception from starting the activity is caught and ignored.
                if (email != null && email.length() > 0 && email.indexOf('@') > 0) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse( "mailto:" + email));
                    try {
                        startActivity(intent);
                    } catch (Exception localException) {
                    }
                }
            }
        });

        // Set the icon click function
        ImageView ivMark = (ImageView) llRow.findViewById(R.id.ivMark);
        ivMark.setTag(Integer.valueOf(dataIndex + EMAIL_ROW_OFFSET));
        ivMark.setOnTouchListener(iconTouch);
        ivMark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Integer ival = (Integer) v.getTag();
                removeRow(ival.intValue());
            }
        });
        // Delete icon: GONE in view mode, VISIBLE in editing modes for rows backed by a stored
        // entry (rowId > 0), and INVISIBLE, keeping its space, for other rows.
        ivMark.setVisibility(mode > 0 ? dataIndex < currentContact.emails.size()
                             && currentContact.emails.get(dataIndex).rowId > 0L
                             ? View.VISIBLE : View.INVISIBLE : View.GONE);

        // Set the type label
        TextView labelView = (TextView) llRow.findViewById(R.id.tvLabel);
        labelView.setTag(Integer.valueOf(dataIndex + EMAIL_ROW_OFFSET));

        if (mode > 0) {
            labelView.setOnTouchListener(labelTouch);
            // New or vacant rows start with contactTypeLabel(2); existing rows show the label of
            // their stored type.
            labelView.setText(isNew || dataIndex >= currentContact.emails.size()
                ? contactTypeLabel(2) : contactTypeLabel(currentContact.emails.get(dataIndex).type));
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.GONE);
        }

        // Set the rowLayout (data view) for email
        RelativeLayout dataLayout = (RelativeLayout) llRow.findViewById(R.id.llView);
        TextView labelView1 = (TextView) llRow.findViewById(R.id.tvData);

        if (!isNew && dataIndex < currentContact.emails.size()) {
            labelView1.setText(currentContact.emails.get(dataIndex).address);
            TextView labelView2 = (TextView) llRow.findViewById(R.id.tvDesc);
            labelView2.setTextColor(SetupOptions.descTextColor);
            labelView2.setText(contactTypeLabel(currentContact.emails.get(dataIndex).type));
        } else {
            labelView1.setText("");
        }

        // Set the edit view for email
        EditText editView = (EditText) llRow.findViewById(R.id.etData);
        // The watcher is removed before setText so filling the field does not add or remove rows,
        // and re-added afterwards so a reused row holds it only once.
        editView.removeTextChangedListener(contactTextWatcher);
        editView.setText(isNew || dataIndex >= currentContact.emails.size()
            ? "" : currentContact.emails.get(dataIndex).address);
        dataLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        editView.setVisibility(mode > 0 ? View.VISIBLE : View.GONE);
        editView.setTag(Integer.valueOf(dataIndex + EMAIL_ROW_OFFSET));
        editView.addTextChangedListener(contactTextWatcher);

        if (mode > 0) {
            styleRow(llRow, rows, labelView1, editView);
        }
    }

    /**
     *
     * @param typeIndex the constant value of phone type
     * @return the type label of phone
     */
    private String phoneTypeLabel(final int typeIndex) {
        final int MAX_LEN = phoneTypes.length;
        // Out-of-range types fall back to entry 0. Example: with 5 labels, type 7 or -1 gives
        // phoneTypes[0].
        final int fixedIndex = (typeIndex < 0 || typeIndex > MAX_LEN - 1) ? 0 : typeIndex;
        return phoneTypes[fixedIndex];
    }

    /**
     *
     * @param typeIndex the constant value of email/address/website type
     * @return the type label
     */
    private String contactTypeLabel(final int typeIndex) {
        final int MAX_LEN = contactTypes.length;
        // Same clamping as phoneTypeLabel, over contactTypes.
        final int fixedIndex = (typeIndex < 0 || typeIndex > MAX_LEN - 1) ? 0 : typeIndex;
        return contactTypes[fixedIndex];
    }

    /**
     * Sets the hint of an IM row's input to the detail of the given IM type.
     *
     * @param rowId the row of the IM section
     * @param dataIndex the index of IM type
     */
    private void setImHint(final int rowId, final int dataIndex) {
        // Does nothing when the IM section has no row at that index.
        if (rowId < sectionLayouts[2].getChildCount()) {
            final LinearLayout llRow = (LinearLayout) sectionLayouts[2].getChildAt(rowId);
            EditText editText = (EditText) llRow.findViewById(R.id.etData);
            editText.setHint(imTypeDetail(dataIndex));
        }
    }

    /**
     *
     * @param dataIndex the index of IM type
     * @return the label of IM type
     */
    private String imTypeName(final int dataIndex) {
        // IM entries are slash-separated; the name is the second part when there is one, else the
        // whole entry. Example: "X/Y/Z" gives "Y".
        final String srcStrs[] = imTypes[dataIndex].split("/");
        return srcStrs.length > 1 ? srcStrs[1] : srcStrs[0];
    }

    /**
     *
     * @param dataIndex the index of IM type
     * @return the service name of IM type
     */
    private String imTypeService(final int dataIndex) {
        // The service is the text before the first '/', or the whole entry when it has none or
        // starts with one. Example: "X/Y/Z" gives "X".
        String fullStr = imTypes[dataIndex];
        int loc = fullStr.indexOf('/');
        return loc > 0 ? fullStr.substring(0, loc) : fullStr;
    }

    /**
     *
     * @param dataIndex the index of IM type
     * @return the last part of the IM type entry
     */
    private String imTypeDetail(final int dataIndex) {
        // The detail is the text after the last '/', used as the input hint; without a slash loc
        // is 0 and the whole entry is returned. Example: "X/Y/Z" gives "Z".
        String fullStr = imTypes[dataIndex];
        int loc = fullStr.lastIndexOf('/') + 1;
        return loc > 0 ? fullStr.substring(loc) : fullStr;
    }

    /**
     * Builds a contact from the form and adds or updates it.
     *
     * @return whether the contact was stored
     */
    private boolean saveContact() {
        boolean result = false;

        // A fresh VCard is built from the form on each save, so rows removed from the form simply
        // do not appear in it.
        savedContact = new VCard();
        fillContact(savedContact);

        // A contact without a revision is rejected, and nothing is stored or broadcast.
        if (savedContact.revision == null || savedContact.revision.length() < 1) {
            // INVALID CONTACT
            return false;
        }

        // Insert mode saves a new contact; edit mode merges the form into currentContact. In view
        // mode result stays false.
        if (mode == 1) {
            result = savedContact.save(getApplicationContext());
            savedContact.sortMarker = 'A';
        } else if (mode == 2) {
            result = savedContact.mergeInto(getApplicationContext(), currentContact);
            savedContact.sortMarker = 'U';
        }

        LogUtil.logDebug(TAG, savedContact.sortMarker + ": " + savedContact.toVCard("20170828", groupList));
        // For the user's own card, the ids and name go to SetupOptions, and the number is the
        // first phone that has 11 characters starting with '1' once a leading +86 is removed, or
        // else the first phone.
        if (result && selfInfo) {
            String strTmp = null;

            // Get dataId/contactId/number to preference
            SetupOptions.myContactId = savedContact.dataId;
            SetupOptions.myRawContactId = savedContact.contactId;
            SetupOptions.myName = savedContact.revision;
            SetupOptions.myNumber = null;

            // Get the phone
            for (int i = 0; i < savedContact.phones.size(); ++i) {
                strTmp = savedContact.phones.get(i).number;
                // Example: a 14-character number starting with "+86" is cut to 11 characters and
                // accepted when the first of them is '1'.
                if (strTmp.length() >= 11) {
                    if (strTmp.startsWith("+86")) {
                        strTmp = strTmp.substring(3);
                    }

                    if (strTmp.length() == 11 && strTmp.charAt(0) == '1') {
                        SetupOptions.myNumber = strTmp;
                        break;
                    }
                }
            }

            if (SetupOptions.myNumber == null && savedContact.phones.size() > 0) {
                SetupOptions.myNumber = savedContact.phones.get(0).number;
            }

            // commit writes the preferences synchronously, before the activity finishes.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("myContactId", savedContact.dataId);
            editor.putString("myNumber", SetupOptions.myNumber);
            editor.commit();
        }

        // Only a successful save is broadcast.
        if (result) {
            broadcastContactUpdate();
        }

        return result;
    }

    /**
     * Tells listeners which contact changed and how: opr is savedContact's sortMarker and
     * contact_id its dataId, so savedContact must be set before this is called.
     */
    private void broadcastContactUpdate() {
        // Send broadcast to all local clients
        Bundle data = new Bundle();
        Intent intent = new Intent("bratanex.contacts.CONTACT_UPDATE");
        data.putString("action", "contactNotify");
        data.putChar("opr", savedContact.sortMarker);
        data.putLong("contact_id", savedContact.dataId);
        intent.putExtras(data);

        // Delivery is left to SysUtil.sendDialerBroadcast.
        SysUtil.sendDialerBroadcast(this, intent);
    }

    private void fillContact(final VCard contact) {
        // Edit mode
        if (currentContact != null && currentContact.contactId >= 0L) {
            // A stored contact keeps its ids, uid and title so the result can be merged into it.
            contact.sortMarker = 'U';
            contact.dataId = currentContact.dataId;
            contact.contactId = currentContact.contactId;
            contact.uid = currentContact.uid;
            contact.title = currentContact.title;
        }

        String dispName = null;
        String fstName = null;
        String midName = null;
        String lstName = null;
        String namPrfx = null;
        String namSufx = null;

        // With split name inputs the display name is formatted from the parts; collapsed, the
        // single field is parsed into parts unless it still equals the stored display name, in
        // which case the stored parts are reused unchanged.
        if (nameExpanded) {
            fstName = nameInputs[0].getText().toString();
            lstName = nameInputs[1].getText().toString();
            midName = nameInputs[2].getText().toString();
            namPrfx = nameInputs[3].getText().toString();
            namSufx = nameInputs[4].getText().toString();
            dispName = VCard.StructuredName
                .formatDisplayName(lstName, midName, fstName, namPrfx, namSufx);

        } else {
            dispName = nameInputs[3].getText().toString().trim();
            if (currentContact == null
                || currentContact.structuredName == null
                || dispName == null
                || !dispName.equals(currentContact.structuredName.displayName)) {
                final VCard.StructuredName strucName = VCard.StructuredName.parse(dispName);
                fstName = strucName.family;
                lstName = strucName.given;
                midName = strucName.middle;
                namPrfx = strucName.prefixName;
                namSufx = strucName.suffix;
            } else {
                fstName = currentContact.structuredName.family;
                lstName = currentContact.structuredName.given;
                midName = currentContact.structuredName.middle;
                namPrfx = currentContact.structuredName.prefixName;
                namSufx = currentContact.structuredName.suffix;
            }
        }

        // Without a display name every other field is left unset.
        if (dispName == null || dispName.length() < 1) {
            return;
        }

        // Birthday........................
        final LinearLayout dataLayout = (LinearLayout)findViewById(R.id.llBirthDay);
        TextView dataView = (TextView)dataLayout.findViewById(R.id.etData);
        // An empty birthday field is stored as null.
        contact.birthday = dataView.getText().toString();
        if (contact.birthday.length() < 1) {
            contact.birthday = null;
        }

        // Ringtone.........................
        if (ringtoneUri == null) {
            // Inverse of the mapping in loadContact: null (silent) becomes "NONE", the default URI
            // becomes null, anything else the URI string.
            contact.ringtone = "NONE";
        } else if (ringtoneUri.equals(defaultRingtoneUri)) {
            contact.ringtone = null;
        } else {
            contact.ringtone = ringtoneUri.toString();
        }

        // Stared.........................
        contact.starred = this.favorite;

        // Photo..........................
        if (photoBitmap != null) {
            // The photo is re-encoded from photoBitmap; null clears it.
            contact.setPhoto(QrCodeRenderer.toBytes(photoBitmap));
        } else {
            contact.setPhoto((byte[]) null);
        }

        contact.setName(dispName, lstName, midName, fstName, namPrfx, namSufx, null);

        // Other fields
        String unitName = nameInputs[5].getText().toString();
        String deptName = nameInputs[6].getText().toString();
        String title = nameInputs[7].getText().toString();

        // Set organization and title....
        if (unitName.length() > 0
            || deptName.length() > 0
            || title.length() > 0) {
            // One organization of type 1 is added, and only when company, department or title has
            // text.
            contact.addOrganization(1, unitName, deptName, title, null, -1L);
        }

        // Set phones......................
        for (int i = 0; i < sectionLayouts[0].getChildCount(); i++) {
            // Rows are read back from the views, not from currentContact; rows with no text,
            // including the vacant one, are skipped. The type index comes from the label text,
            // with "OTHER" as the stored label.
            LinearLayout dataLayout1 = (LinearLayout)sectionLayouts[0].getChildAt(i);
            TextView labelView1 = (TextView)dataLayout1.findViewById(R.id.tvLabel);
            String strType = (String) labelView1.getText();
            EditText dataView1 = (EditText) dataLayout1.findViewById(R.id.etData);
            String strVal = dataView1.getText().toString();

            // Numbers are normalized by PhoneNumberLocator before the empty check.
            strVal = PhoneNumberLocator.normalizeNumber(strVal, ' ');
            if (strVal != null && strVal.length() > 0) {
                contact.addPhone(strVal, phoneTypeIndex(strType), "OTHER", -1L);
            }
        }

        // Set emails.......................
        for (int i = 0; i < sectionLayouts[1].getChildCount(); i++) {
            LinearLayout dataLayout1 = (LinearLayout)sectionLayouts[1].getChildAt(i);
            TextView labelView1 = (TextView)dataLayout1.findViewById(R.id.tvLabel);
            String strType = (String) labelView1.getText();
            EditText dataView1 = (EditText)dataLayout1.findViewById(R.id.etData);
            String strVal = dataView1.getText().toString();

            if (strVal != null && strVal.length() > 0) {
                contact.addEmail(strVal, contactTypeIndex(strType), strType, -1L);
            }
        }

        // Set IMs.............................
        for (int i = 0; i < sectionLayouts[2].getChildCount(); i++) {
            // Set name
            LinearLayout dataLayout1 = (LinearLayout)sectionLayouts[2].getChildAt(i);
            TextView labelView1 = (TextView)dataLayout1.findViewById(R.id.tvLabel);
            String strType = (String) labelView1.getText();
            EditText dataView1 = (EditText)dataLayout1.findViewById(R.id.etData);
            String strVal = dataView1.getText().toString();

            // Set label
            String strLabel = imTypeService(imTypeIndexByLabel(strType));

            // The label text maps to an IM type index whose service part is used both for the
            // protocol lookup and as the stored label.
            if (strVal != null && strVal.length() > 0) {
                contact.addIm(strVal, VCard.ImField.protocolIndexOf(strLabel), strLabel, 3, "OTHER", -1L);
            }
        }

        // Set Addresses.......................
        String addrData[] = null;

        for (int i = 0; i < sectionLayouts[3].getChildCount(); i++) {
            LinearLayout dataLayout1 = (LinearLayout)sectionLayouts[3].getChildAt(i);
            // Address fields go into a 10-slot array: 1 type index, 2 type label, 3 street, 6
            // city, 7 province, 8 postal code, 9 the first input (etState); the other slots stay
            // null.
            addrData = new String[10];
            TextView labelView1 = (TextView)dataLayout1.findViewById(R.id.tvLabel);
            String strType = (String) labelView1.getText();
            addrData[1] = Integer.toString(contactTypeIndex(strType));
            addrData[2] = strType;
            EditText dataView1 = (EditText)dataLayout1.findViewById(R.id.etState);
            addrData[9] = dataView1.getText().toString();
            dataView1 = (EditText)dataLayout1.findViewById(R.id.etProvince);
            addrData[7] = dataView1.getText().toString();
            dataView1 = (EditText)dataLayout1.findViewById(R.id.etCity);
            addrData[6] = dataView1.getText().toString();
            dataView1 = (EditText)dataLayout1.findViewById(R.id.etStreet);
            addrData[3] = dataView1.getText().toString();
            dataView1 = (EditText)dataLayout1.findViewById(R.id.etPost);
            addrData[8] = dataView1.getText().toString();

            boolean empty = true;
            // A row counts as empty when slots 3 and up are all empty; the type slots do not
            // count.
            for (int j = 3; j < addrData.length; ++j) {
                if (addrData[j] != null && addrData[j].length() > 0) {
                    empty = false;
                    break;
                }
            }

            if (!empty) {
                contact.addAddress(addrData, -1L);
            }
        }

        // Set Urls.............................
        for (int i = 0; i < sectionLayouts[6].getChildCount(); i++) {
            // Set name
            LinearLayout dataLayout1 = (LinearLayout)sectionLayouts[6].getChildAt(i);
            TextView labelView1 = (TextView)dataLayout1.findViewById(R.id.tvLabel);
            String strType = (String) labelView1.getText();
            EditText dataView1 = (EditText)dataLayout1.findViewById(R.id.etData);
            String strVal = dataView1.getText().toString();

            // Set label
            if (strVal != null && strVal.length() > 0) {
                contact.addUrl(strVal, contactTypeIndex(strType), strType, -1L);
            }
        }

        // Set category..........................
        for (int i = 0; i < sectionLayouts[4].getChildCount(); i++) {
            LinearLayout dataLayout1 = (LinearLayout)sectionLayouts[4].getChildAt(i);
            TextView tvSpin1 = (TextView)dataLayout1.findViewById(R.id.etSpin);
            String strVal = tvSpin1.getText().toString();

            // An empty chooser is skipped; a name is matched to groupList by exact title, and only
            // the first match is added.
            if (strVal.length() < 1) {
                continue;
            }

            for (int k = 0; k < groupList.size(); ++k) {
                if (groupList.get(k).title.equals(strVal)) {
                    contact.addCategoryById(groupList.get(k).id, groupList, -1L);
                    break;
                }
            }
        }

        // Set note....................
        EditText etNote = (EditText)sectionLayouts[5].findViewById(R.id.etData);
        // The note is stored even when it is empty.
        contact.note = etNote.getText().toString();
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        // The literal is the receiver of equals, so a null authority gives false.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * An address row is empty when all five inputs are blank after trimming; the watcher uses this
     * to add and remove vacant address rows.
     */
    private boolean isAddressEmpty(LinearLayout dataLayout) {
        EditText dataView = (EditText)dataLayout.findViewById(R.id.etState);
        String dataState = dataView.getText().toString().trim();

        dataView = (EditText)dataLayout.findViewById(R.id.etProvince);
        String dataProvince = dataView.getText().toString().trim();

        dataView = (EditText)dataLayout.findViewById(R.id.etCity);
        String dataCity = dataView.getText().toString().trim();

        dataView = (EditText)dataLayout.findViewById(R.id.etStreet);
        String dataStreet = dataView.getText().toString().trim();

        dataView = (EditText)dataLayout.findViewById(R.id.etPost);
        String dataCode = dataView.getText().toString().trim();

        return (dataState == null || dataState.length() < 1)
            && (dataProvince == null || dataProvince.length() < 1)
            && (dataCity == null || dataCity.length() < 1)
            && (dataStreet == null || dataStreet.length() < 1)
            && (dataCode == null || dataCode.length() < 1);
    }

    private boolean equalsOrEmpty(final String a, final String b) {
        // Null and "" count as equal; otherwise plain equals. Examples: (null, "") is true, ("a",
        // null) is false, (null, "a") is false.
        return (a == null || a.length() < 1)
            && (b == null || b.length() < 1)
            ? true : (a != null ? a.equals(b) : b.equals(a));
    }

    /**
     * Maps a label to its contactTypes index; an unknown label gives 0.
     */
    private int contactTypeIndex(final String label) {
        final int MAX_TYPES = contactTypes.length;
        for (int idx = 0; idx < MAX_TYPES; ++idx) {
            if (contactTypes[idx].equals(label)) {
                return idx;
            }
        }

        return 0;
    }

    /**
     * protocolId "-1" looks the entry up by the contact's own userName, "4" and "3" by fixed
     * service names, and any other protocol returns 0. The match is the first entry starting with
     * the name followed by '/', and 0 when none matches.
     */
    private int imTypeIndex(final String protocolId, final String userName) {
        String strType = userName;
        if ("-1".equals(protocolId)) {
            // look up by the given name
        } else if ("4".equals(protocolId)) {
            strType = "QQ";
        } else if ("3".equals(protocolId)) {
            strType = "Skype";
        } else {
            return 0;
        }

        final int MAX_TYPES = imTypes.length;
        for (int i = 0; i < MAX_TYPES; ++i) {
            if (imTypes[i].startsWith(strType + "/")) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Finds the first entry holding the label as a middle part, "/label/" past index 0; entries
     * with fewer than three parts cannot match, and an unknown label gives 0.
     */
    private int imTypeIndexByLabel(final String label) {
        final int MAX_TYPES = imTypes.length;
        for (int i = 0; i < MAX_TYPES; ++i) {
            if (imTypes[i].indexOf("/" + label + "/") > 0) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Binds phone row phoneIndex like bindEmailRow, adding dial, copy, message and profile actions
     * for stored numbers.
     */
    private void bindPhoneRow(final int phoneIndex, final int rows, boolean isNew) {
        final int sectionIndex = 0;
        LinearLayout llRow = null;
        if (phoneIndex >= sectionLayouts[sectionIndex].getChildCount()) {
            // We need add new contact row
            llRow = (LinearLayout) this.getLayoutInflater().inflate(R.layout.item_contact_phone, null);
            sectionLayouts[sectionIndex].addView(llRow);
        } else {
            // Update existing row
            llRow = (LinearLayout) sectionLayouts[sectionIndex].getChildAt(phoneIndex);
        }

        // Set the data for the item
        llRow.setTag(Integer.valueOf(phoneIndex + PHONE_ROW_OFFSET));

        // Set the click functions for all rows
        llRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap dials through DialHelper when the number has at least 3 characters,
                // collapsing the header first.
                final Integer ival = (Integer) v.getTag();
                final int phoneIndex = ival.intValue() % 100;
                String number = phoneIndex >= 0 && phoneIndex < currentContact.phones.size()
                    ? currentContact.phones.get(phoneIndex).number : null;
                if (number != null && number.length() >= 3) {
                    appBarLayout.setExpanded(false, false);
                    DialHelper.getInstance().callNumber(ContactActivity.this, number, currentContact.revision);
                }
            }
        });

        // Long press copies the number and returns true so no tap follows.
        llRow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Integer ival = (Integer) v.getTag();
                final int phoneIndex = ival.intValue() % 100;
                String number = phoneIndex >= 0 && phoneIndex < currentContact.phones.size()
                    ? currentContact.phones.get(phoneIndex).number : null;

                if (number != null && number.length() >= 3) {
                    StringUtil.copyText(ContactActivity.this, number,
                             getResources().getString(R.string.str_number));
                }

                return true;
            }
        });

        // Set the icon click function
        ImageView ivMark = (ImageView) llRow.findViewById(R.id.ivMark);
        ivMark.setTag(Integer.valueOf(phoneIndex + PHONE_ROW_OFFSET));
        ivMark.setOnTouchListener(iconTouch);
        ivMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Integer ival = (Integer) v.getTag();
                removeRow(ival.intValue());
            }
        });
        // The delete icon here also requires isNew to be false.
        ivMark.setVisibility(mode > 0 ? !isNew && phoneIndex < currentContact.phones.size()
                             && currentContact.phones.get(phoneIndex).rowId > 0L
                             ? View.VISIBLE : View.INVISIBLE : View.GONE);

        // Set the type label
        TextView labelView = (TextView) llRow.findViewById(R.id.tvLabel);
        labelView.setTag(Integer.valueOf(phoneIndex + PHONE_ROW_OFFSET));

        if (mode > 0) {
            labelView.setOnTouchListener(labelTouch);
            labelView.setText(isNew || phoneIndex >= currentContact.phones.size()
                ? phoneTypeLabel(2) : phoneTypeLabel(currentContact.phones.get(phoneIndex).type));
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.GONE);
        }

        // Set TextView (data view) for Phone
        TextView textView = (TextView) llRow.findViewById(R.id.tvData);
        if (!isNew && phoneIndex < currentContact.phones.size()) {
            // View mode shows the formatted number and, under it, the type label and the location
            // text that the asynchronous lookup in loadContact fills.
            textView.setText(PhoneNumberLocator.formatNumber(getApplicationContext(), currentContact.phones.get(phoneIndex).number, ' '));
            String lblPhone = phoneTypeLabel(currentContact.phones.get(phoneIndex).type);
            String lblLocal = currentContact.phones.get(phoneIndex).location;
            TextView labelView2 = (TextView) llRow.findViewById(R.id.tvDesc);
            labelView2.setTextColor(SetupOptions.descTextColor);
            labelView2.setText(lblPhone + " " + lblLocal);
        } else {
            textView.setText("");
        }

        // Set the SMS/ChatProfile
        ImageView ivIcon = (ImageView) llRow.findViewById(R.id.ivMsgr);
        // The message icon needs a stored number of at least 3 characters and a known SIM 1
        // serial; its tag is the plain phone index, not a section tag.
        if (phoneIndex < currentContact.phones.size()
            && SimHelper.sim1SerialNumber != null
            && currentContact.phones.get(phoneIndex).number != null
            && currentContact.phones.get(phoneIndex).number.length() >= 3) {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setOnTouchListener(keyTouch);
            ivIcon.setTag(Integer.valueOf(phoneIndex));
            ivIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object obj = v.getTag();
                    if (obj != null) {
                        final Integer ival = (Integer) obj;
                        // The tag unboxes to the list index; a send-to intent with an empty body
                        // opens the message screen for that number.
                        String phoneNumber = currentContact.phones.get(ival).number;

                        if (phoneNumber != null && phoneNumber.length() >= 3) {
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                                                          Uri.parse("smsto:" + phoneNumber));
                            smsIntent.putExtra("sms_body", "");
                            startActivity(smsIntent);
                        }
                    }
                }
            });
        } else {
            ivIcon.setVisibility(View.GONE);
        }

        // The profile icon is wired only when the phone has chat info, and opens that info's rowId
        // through LogUtil.
        ivIcon = (ImageView) llRow.findViewById(R.id.ivWxin);
        if (phoneIndex < currentContact.phones.size()
            && currentContact.phones.get(phoneIndex).info != null) {
            ivIcon.setOnTouchListener(keyTouch);
            ivIcon.setTag(Integer.valueOf(phoneIndex));
            ivIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object obj = v.getTag();
                    if (obj != null) {
                        LogUtil.openWeChatProfile(ContactActivity.this, currentContact.phones.get((int)obj).info.rowId);
                    }
                }
            });
        } else {
            ivIcon.setVisibility(View.GONE);
        }

        // Set the rowLayout (data view) and EditText (edit view) for Phone
        RelativeLayout dataLayout = (RelativeLayout) llRow.findViewById(R.id.llView);
        EditText textView1 = (EditText) llRow.findViewById(R.id.etData);
        textView1.removeTextChangedListener(contactTextWatcher);
        textView1.setText(isNew || phoneIndex >= currentContact.phones.size()
            ? "" : currentContact.phones.get(phoneIndex).number);
        dataLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        textView1.setVisibility(mode > 0 ? View.VISIBLE : View.GONE);
        textView1.setTag(Integer.valueOf(phoneIndex + PHONE_ROW_OFFSET));
        textView1.addTextChangedListener(contactTextWatcher);

        if (mode > 0) {
            styleRow(llRow, rows, textView, textView1);
        }
    }

    /**
     * Binds IM row dataIndex; its type index comes from the stored protocol and user name, and the
     * detail part of that entry becomes the input hint.
     */
    private void bindImRow(final int dataIndex, final int rows, boolean isNew) {
        final int sectionIndex = 2;
        LinearLayout llRow = null;
        if (dataIndex >= sectionLayouts[sectionIndex].getChildCount()) {
            // We need add new contact row
            llRow = (LinearLayout) this.getLayoutInflater().inflate(R.layout.item_contact_im, null);
            sectionLayouts[sectionIndex].addView(llRow);
        } else {
            // Update existing row
            llRow = (LinearLayout) sectionLayouts[sectionIndex].getChildAt(dataIndex);
        }

        int imType = 0;

        // Set the data for the item
        llRow.setTag(Integer.valueOf(dataIndex + IM_ROW_OFFSET));

        // Set the click functions for all rows
        llRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Integer ival = (Integer)v.getTag();
                final int dataIndex = ival.intValue() % 100;
                String number = dataIndex >= 0
                     && dataIndex < currentContact.ims.size()
                    ? currentContact.ims.get(dataIndex).value : "";

                LogUtil.logError(TAG, "onImSnsItemClick: pos=" + dataIndex + ", number: " + number);
                if (dataIndex >= 0 && dataIndex < currentContact.ims.size()) {
                }
            }
        });

        // Set the icon click function
        ImageView ivMark = (ImageView) llRow.findViewById(R.id.ivMark);
        ivMark.setTag(Integer.valueOf(dataIndex + IM_ROW_OFFSET));
        ivMark.setOnTouchListener(iconTouch);
        ivMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Integer ival = (Integer)v.getTag();
                removeRow(ival.intValue());
            }
        });
        // Same delete icon rule as for email rows.
        ivMark.setVisibility(mode > 0 ? dataIndex < currentContact.ims.size()
                             && currentContact.ims.get(dataIndex).rowId > 0L
                             ? View.VISIBLE : View.INVISIBLE : View.GONE);

        // Find the IM type of this row
        if (!isNew && dataIndex < currentContact.ims.size()) {
            // New and vacant rows keep type 0.
            imType = imTypeIndex(
                 currentContact.ims.get(dataIndex).protocolId,
                 currentContact.ims.get(dataIndex).userName);
        }

        TextView labelView = (TextView) llRow.findViewById(R.id.tvLabel);
        labelView.setTag(Integer.valueOf(dataIndex + IM_ROW_OFFSET));

        if (mode > 0) {
            labelView.setOnTouchListener(labelTouch);
            labelView.setText(imTypeLabel(imType));
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.GONE);
        }

        // Set the rowLayout (data view) and EditText (edit view) for IM
        TextView labelView1 = (TextView) llRow.findViewById(R.id.tvData);
        if (!isNew && dataIndex < currentContact.ims.size()) {
            labelView1.setText(currentContact.ims.get(dataIndex).value);
            TextView labelView2 = (TextView) llRow.findViewById(R.id.tvDesc);
            labelView2.setTextColor(SetupOptions.descTextColor);
            labelView2.setText(imTypeLabel(imType));
        } else {
            labelView1.setText("");
        }

        EditText editView = (EditText) llRow.findViewById(R.id.etData);
        editView.removeTextChangedListener(contactTextWatcher);
        editView.setText(isNew || dataIndex >= currentContact.ims.size()
            ? "" : currentContact.ims.get(dataIndex).value);
        RelativeLayout dataLayout = (RelativeLayout) llRow.findViewById(R.id.llView);
        dataLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        editView.setVisibility(mode > 0 ? View.VISIBLE : View.GONE);
        editView.setHint(imTypeDetail(imType));
        editView.setTag(Integer.valueOf(dataIndex + IM_ROW_OFFSET));
        editView.addTextChangedListener(contactTextWatcher);

        if (mode > 0) {
            styleRow(llRow, rows, labelView1, editView);
        }
    }

    /**
     * Binds website row dataIndex with the same reuse, tag, icon and watcher steps as the other
     * list rows.
     */
    private void bindUrlRow(final int dataIndex, final int rows, boolean isNew) {
        final int sectionIndex = 6;
        LinearLayout llRow = null;
        if (dataIndex >= sectionLayouts[sectionIndex].getChildCount()) {
            // We need add new contact row
            llRow = (LinearLayout) this.getLayoutInflater().inflate(R.layout.item_contact_url, null);
            sectionLayouts[sectionIndex].addView(llRow);
        } else {
            // Update existing row
            llRow = (LinearLayout) sectionLayouts[sectionIndex].getChildAt(dataIndex);
        }

        // Set the data for the item
        llRow.setTag(Integer.valueOf(dataIndex + URL_ROW_OFFSET));

        // Set the click functions for all rows
        llRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Integer ival = (Integer) v.getTag();
                final int tagValue = ival.intValue();
                final int dataIndex = tagValue % 100;
                if (dataIndex >= 0 && dataIndex < currentContact.urls.size()) {
                    String number = currentContact.urls.get(dataIndex).url;
                    if (number != null && number.length() > 0) {
                    }
                }
            }
        });

        // Set the icon click function
        ImageView ivMark = (ImageView) llRow.findViewById(R.id.ivMark);
        ivMark.setTag(Integer.valueOf(dataIndex + URL_ROW_OFFSET));
        ivMark.setOnTouchListener(iconTouch);
        ivMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Integer ival = (Integer)v.getTag();
                removeRow(ival.intValue());
            }
        });
        ivMark.setVisibility(mode > 0 ? !isNew && dataIndex < currentContact.urls.size()
                             && currentContact.urls.get(dataIndex).rowId > 0L
                             ? View.VISIBLE : View.INVISIBLE : View.GONE);

        // Set the type label
        TextView labelView = (TextView) llRow.findViewById(R.id.tvLabel);
        labelView.setTag(Integer.valueOf(dataIndex + URL_ROW_OFFSET));

        if (mode > 0) {
            labelView.setOnTouchListener(labelTouch);
            // The label follows the stored type whenever an entry exists at this index, even for a
            // new row, and contactTypeLabel(2) otherwise.
            labelView.setText(dataIndex < currentContact.urls.size()
                ? contactTypeLabel(currentContact.urls.get(dataIndex).type) : contactTypeLabel(2));
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.GONE);
        }

        // Set the rowLayout (data view) and EditText (edit view) for Website
        TextView labelView1 = (TextView) llRow.findViewById(R.id.tvData);
        if (!isNew && dataIndex < currentContact.urls.size()) {
            labelView1.setText(currentContact.urls.get(dataIndex).url);
            TextView labelView2 = (TextView) llRow.findViewById(R.id.tvDesc);
            labelView2.setTextColor(SetupOptions.descTextColor);
            labelView2.setText(contactTypeLabel(currentContact.urls.get(dataIndex).type));
        } else {
            labelView1.setText("");
        }

        EditText editView = (EditText) llRow.findViewById(R.id.etData);
        editView.removeTextChangedListener(contactTextWatcher);
        editView.setText(isNew || dataIndex >= currentContact.urls.size()
            ? "" : currentContact.urls.get(dataIndex).url);
        RelativeLayout dataLayout = (RelativeLayout) llRow.findViewById(R.id.llView);
        dataLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        editView.setVisibility(mode > 0 ? View.VISIBLE : View.GONE);
        editView.setTag(Integer.valueOf(dataIndex + URL_ROW_OFFSET));
        editView.addTextChangedListener(contactTextWatcher);

        if (mode > 0) {
            styleRow(llRow, rows, labelView1, editView);
        }
    }

    /**
     * Binds group row dataIndex; the name is looked up from the stored groupId in groupList, and
     * editing uses a chooser dialog instead of typed text.
     */
    private void bindGroupRow(final int dataIndex, final int rows, boolean isNew) {
        final int sectionIndex = 4;
        LinearLayout llRow = null;
        if (dataIndex >= sectionLayouts[sectionIndex].getChildCount()) {
            // We need add new contact row
            llRow = (LinearLayout) this.getLayoutInflater().inflate(R.layout.item_contact_grp, null);
            sectionLayouts[sectionIndex].addView(llRow);
        } else {
            // Update existing row
            llRow = (LinearLayout) sectionLayouts[sectionIndex].getChildAt(dataIndex);
        }

        // Set the data for the item
        llRow.setTag(Integer.valueOf(dataIndex + GROUP_ROW_OFFSET));
        final TextView groupView = (TextView) llRow.findViewById(R.id.etSpin);
        final String strGroup = !isNew && dataIndex < currentContact.categories.size()
            ? currentContact.lookupCategoryName(currentContact.categories.get(dataIndex).groupId, groupList)
            : "";
        // This view's tag is the plain row index, not section * 100 + row; the chooser compares it
        // with the child count to decide whether to append a row.
        groupView.setTag(Integer.valueOf(dataIndex));
        groupView.setText(strGroup);
        if (mode > 0) {
            groupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String strCurr = groupView.getText().toString();
                    final int count = sectionLayouts[sectionIndex].getChildCount();
                    // Builds the names already chosen for the dialog: slot 0 is this row's name,
                    // then each other non-empty name. Example: rows "A", "B" and "" with current
                    // "A" give ["A", "B", null, null].
                    final String strOld[] = new String[count + 1];

                    // Collect the groups already chosen, the current one first
                    strOld[0] = strCurr;
                    int strIdx = 1;
                    int j = 0;
                    while (j < count) {
                        LinearLayout llRow = (LinearLayout) sectionLayouts[sectionIndex].getChildAt(j);
                        TextView tvWork = (TextView) llRow.findViewById(R.id.etSpin);
                        final String strGroup = tvWork.getText().toString();

                        if (strGroup.length() < 1) {
                            ++j;
                            continue;
                        } else if (!strGroup.equals(strCurr)) {
                            strOld[strIdx++] = strGroup;
                        }

                        ++j;
                    }

                    // j equals count here, so the last slot of the count + 1 array is set to null.
                    strOld[j] = null;
                    String strCreate = ContactActivity.this.getResources().getString(R.string.str_new_group);
                    new CheckSpinnerDialog(
                         ContactActivity.this,
                         null,
                         strOld,
                         groupNames,
                         strCreate)
                        .build()
                        .setOnItemClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A null view means the create entry was chosen, which opens the
                                // new group popup; otherwise the chosen name is shown and, when
                                // this is the last row, a vacant row is appended.
                                if (v == null) {
                                    showGroupDialog(groupView, rows, -1L, null);
                                } else {
                                    // Select item
                                    String groupName = (String) v.getTag();
                                    groupView.setText(groupName);
                                    if (((Integer)groupView.getTag()).intValue() >= sectionLayouts[4].getChildCount() - 1) {
                                        bindGroupRow(rows, rows + 1, true);
                                    }
                                }
                            }
                        }).show();
                }
            });
        }

        // rowTouch gives the pressed look in view mode only.
        groupView.setOnTouchListener(rowTouch);
        // Set the icon click function
        ImageView ivMark = (ImageView) llRow.findViewById(R.id.ivMark);
        ivMark.setTag(Integer.valueOf(dataIndex + GROUP_ROW_OFFSET));
        ivMark.setOnTouchListener(iconTouch);
        ivMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Integer ival = (Integer)v.getTag();
                removeRow(ival.intValue());
            }
        });
        ivMark.setVisibility(mode > 0 ? !isNew && dataIndex < currentContact.categories.size()
                             && currentContact.categories.get(dataIndex).rowId > 0L
                             ? View.VISIBLE : View.INVISIBLE : View.GONE);

        // Set the type TextView
        TextView labelView = (TextView) llRow.findViewById(R.id.tvLabel);
        labelView.setTag(Integer.valueOf(dataIndex + GROUP_ROW_OFFSET));

        if (mode > 0) {
            labelView.setOnTouchListener(labelTouch);
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.GONE);
        }

        // Set the rowLayout (data view) and the chooser (edit view) for group
        TextView tvData = (TextView) llRow.findViewById(R.id.tvData);
        tvData.setText(strGroup);
        RelativeLayout dataLayout = (RelativeLayout) llRow.findViewById(R.id.llView);
        dataLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        groupView.setVisibility(mode > 0 ? View.VISIBLE : View.GONE);

        if (mode > 0) {
            // tvData gets the data text color; there is no EditText to color here.
            styleRow(llRow, rows, tvData, null);
        }
    }

    /**
     * Insert or update the row for an address
     *
     * @param dataIndex the index of the address
     */
    private void bindAddressRow(final int dataIndex, final int rows, boolean isNew) {
        // Binds address row dataIndex; editing modes show five inputs in llEdit, the first holding
        // the whole stored label text until the row is expanded.
        final int sectionIndex = 3;
        LinearLayout llRow = null;
        if (dataIndex >= sectionLayouts[sectionIndex].getChildCount()) {
            // We need add new address row
            llRow = (LinearLayout) this.getLayoutInflater().inflate(R.layout.item_contact_addr, null);
            sectionLayouts[sectionIndex].addView(llRow);
        } else {
            // Update existing address row
            llRow = (LinearLayout) sectionLayouts[sectionIndex].getChildAt(dataIndex);
        }

        // Set the data for the item
        llRow.setTag(Integer.valueOf(dataIndex + ADDRESS_ROW_OFFSET));

        // Set the icon click function
        ImageView ivMark = (ImageView) llRow.findViewById(R.id.ivMark);
        ivMark.setTag(Integer.valueOf(dataIndex + ADDRESS_ROW_OFFSET));
        ivMark.setOnTouchListener(iconTouch);
        ivMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Integer ival = (Integer)v.getTag();
                removeRow(ival.intValue());
            }
        });
        ivMark.setVisibility(mode > 0 ? dataIndex < currentContact.addresses.size()
                             && currentContact.addresses.get(dataIndex).rowId > 0L
                             ? View.VISIBLE : View.INVISIBLE : View.GONE);

        // Set the type label
        TextView labelView = (TextView) llRow.findViewById(R.id.tvLabel);
        labelView.setTag(Integer.valueOf(dataIndex + ADDRESS_ROW_OFFSET));

        if (mode > 0) {
            labelView.setOnTouchListener(labelTouch);
            labelView.setText(dataIndex < currentContact.addresses.size()
                ? contactTypeLabel(currentContact.addresses.get(dataIndex).type) : contactTypeLabel(2));
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.GONE);
        }

        // Set the rowLayout (data view) and LinearLayout (edit view) for address
        TextView tvData = (TextView) llRow.findViewById(R.id.tvData);

        if (dataIndex >= currentContact.addresses.size()) {
            tvData.setText("");
        } else {
            // View mode shows the stored label text with its type below it.
            String strCity = currentContact.addresses.get(dataIndex).label;
            tvData.setText(strCity);
            TextView tvLabel = (TextView) llRow.findViewById(R.id.tvDesc);
            tvLabel.setTextColor(SetupOptions.descTextColor);
            tvLabel.setText(contactTypeLabel(currentContact.addresses.get(dataIndex).type));
        }

        RelativeLayout dataLayout = (RelativeLayout) llRow.findViewById(R.id.llView);
        LinearLayout editLayout = (LinearLayout) llRow.findViewById(R.id.llEdit);

        if (mode > 0) {
            dataLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);

            // Set edit to All views
            EditText editViews[] = new EditText[5];
            editViews[0] = (EditText) editLayout.findViewById(R.id.etState);
            editViews[0].removeTextChangedListener(contactTextWatcher);
            editViews[0].setText(dataIndex < currentContact.addresses.size()
                ? currentContact.addresses.get(dataIndex).label : null);

            // The province input starts hidden and is not filled from the stored address.
            editViews[1] = (EditText) editLayout.findViewById(R.id.etProvince);
            editViews[1].setVisibility(View.GONE);

            editViews[2] = (EditText) editLayout.findViewById(R.id.etCity);
            editViews[2].removeTextChangedListener(contactTextWatcher);
            editViews[2].setText(dataIndex < currentContact.addresses.size()
                ? currentContact.addresses.get(dataIndex).city : null);

            editViews[3] = (EditText) editLayout.findViewById(R.id.etStreet);
            editViews[3].removeTextChangedListener(contactTextWatcher);
            editViews[3].setText(dataIndex < currentContact.addresses.size()
                ? currentContact.addresses.get(dataIndex).street : null);

            editViews[4] = (EditText) editLayout.findViewById(R.id.etPost);
            editViews[4].removeTextChangedListener(contactTextWatcher);
            editViews[4].setText(dataIndex < currentContact.addresses.size()
                ? currentContact.addresses.get(dataIndex).postalCode : null);

            // Every input, the hidden province one included, gets the row tag and the shared
            // watcher, so a change in any field reaches the row add and remove logic.
            for (int i = 0; i < editViews.length; ++i) {
                if (editViews[i] != null) {
                    editViews[i].setBackgroundResource(0);
                    editViews[i].setTextColor(SetupOptions.editTextColor);
                    editViews[i].removeTextChangedListener(contactTextWatcher);
                    editViews[i].setTag(Integer.valueOf(dataIndex + ADDRESS_ROW_OFFSET));
                    editViews[i].addTextChangedListener(contactTextWatcher);
                }
            }

            ImageView ivMore = (ImageView) editLayout.findViewById(R.id.ivUpdn);
            // The expanded state lives in the icon's tag and is reset to collapsed on each bind.
            ivMore.setTag(Boolean.valueOf(false));
            ivMore.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundResource(R.drawable.rect1_bg_rhi);
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setBackgroundResource(R.drawable.white_bg);
                    }

                    // The background alpha and the 9dp padding are applied after each background
                    // change.
                    v.getBackground().setAlpha(SetupOptions.inputAlpha);
                    int padding = LogUtil.dipToPx(ContactActivity.this, 9.0F);
                    v.setPadding(padding, padding, padding, padding);
                    return false;
                }
            });

            ivMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the Boolean tag and redraws the row in the new state.
                    final boolean expanded = !((Boolean)v.getTag()).booleanValue();
                    v.setTag(expanded);
                    toggleAddress(v, expanded);
                }
            });

        } else {
            dataLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
        }

        if (mode > 0) {
            styleRow(llRow, rows, null, null);
        }
    }

    /**
     * The icon's grandparent is the address row; llAddr holds the extra inputs shown when it is
     * expanded.
     */
    private void toggleAddress(final View view, final boolean toExpand) {
        final View proView = (View)view.getParent().getParent();
        final View llView = proView.findViewById(R.id.llAddr);
        final int viewIds[] = new int[]{
            R.id.etState, R.id.etProvince, R.id.etCity, R.id.etStreet, R.id.etPost
        };
        EditText editViews[] = new EditText[5];

        for (int i = 0; i < viewIds.length; i++) {
            editViews[i] = (EditText) proView.findViewById(viewIds[i]);
        }

        // Expanding splits the free-form text of the first input through
        // VCard.Address.parseFreeform into country, city, street and postal code; the province
        // input is not filled.
        if (toExpand) {
            ((ImageView) view).setImageResource(R.drawable.ic_up);
            editViews[0].setHint(R.string.str_addr_state);
            llView.setVisibility(View.VISIBLE);

            String strOne = editViews[0].getText().toString();
            if (strOne != null) {
                VCard.Address addr = VCard.Address.parseFreeform(strOne);
                editViews[0].setText(addr.country);
                editViews[2].setText(addr.city);
                editViews[3].setText(addr.street);
                editViews[4].setText(addr.postalCode);
            } else {
                editViews[0].setText("");
            }

        } else {
            ((ImageView) view).setImageResource(R.drawable.ic_down);
            // Collapsing joins the five trimmed inputs, in view order state, province, city,
            // street, postal code, through formatAddress into the first input.
            editViews[0].setHint(R.string.str_address);
            llView.setVisibility(View.GONE);
            String strAddr[] = new String[5];
            for (int i = 0; i < 5; ++i) {
                strAddr[i] = editViews[i].getText().toString().trim();
            }

            String strOne = VCard.Address.formatAddress(strAddr[0], strAddr[1], strAddr[2], strAddr[3], strAddr[4]);
            editViews[0].setText(strOne);
        }
    }

    /**
     * Acts only when the requested layout differs from the one shown, so a repeated call changes
     * nothing.
     */
    private void toggleNameFormat() {
        if (nameExpanded != shownNameExpanded) {
            shownNameExpanded = nameExpanded;
            if (nameExpanded) {
                // Split the display name into its parts
                expandButton.setImageResource(R.drawable.ic_up);
                nameInputs[3].setHint(R.string.str_name_prefix);
                nameInputs[0].setVisibility(View.VISIBLE);
                nameInputs[1].setVisibility(View.VISIBLE);
                nameInputs[2].setVisibility(View.VISIBLE);
                nameInputs[4].setVisibility(View.VISIBLE);

                // Expanding parses the display name into parts unless it equals the stored
                // revision or both are empty; then only the prefix input is restored from the
                // stored structured name and the other inputs keep their text.
                String dispName = nameInputs[3].getText().toString().trim();
                if (dispName != null && (currentContact == null || !equalsOrEmpty(dispName, currentContact.revision))) {
                    final VCard.StructuredName strucName = VCard.StructuredName.parse(dispName);
                    nameInputs[3].setText(strucName.prefixName);
                    nameInputs[0].setText(strucName.family);
                    nameInputs[1].setText(strucName.given);
                    nameInputs[2].setText(strucName.middle);
                    nameInputs[4].setText(strucName.suffix);
                } else if (currentContact != null && currentContact.structuredName != null) {
                    nameInputs[3].setText(currentContact.structuredName.prefixName);
                } else {
                    nameInputs[3].setText("");
                }
            } else {
                // Join the parts into one display name
                expandButton.setImageResource(R.drawable.ic_down);
                nameInputs[3].setHint(R.string.str_display_name);
                nameInputs[0].setVisibility(View.GONE);
                nameInputs[1].setVisibility(View.GONE);
                nameInputs[2].setVisibility(View.GONE);
                nameInputs[4].setVisibility(View.GONE);

                String namPrfx = nameInputs[3].getText().toString().trim();
                String fstName = nameInputs[0].getText().toString().trim();
                String midName = nameInputs[2].getText().toString().trim();
                String lstName = nameInputs[1].getText().toString().trim();
                String namSufx = nameInputs[4].getText().toString().trim();
                // Collapsing reuses the stored display name when every part still matches the
                // stored structured name, and otherwise formats a new one from the parts.
                String dispName = currentContact != null && currentContact.structuredName != null
                    && equalsOrEmpty(fstName, currentContact.structuredName.family)
                    && equalsOrEmpty(lstName, currentContact.structuredName.given)
                    && equalsOrEmpty(midName, currentContact.structuredName.middle)
                    && equalsOrEmpty(namPrfx, currentContact.structuredName.prefixName)
                    && equalsOrEmpty(namSufx, currentContact.structuredName.suffix)
                    ? currentContact.structuredName.displayName
                    : VCard.StructuredName.formatDisplayName(lstName, midName, fstName, namPrfx, namSufx);
                nameInputs[3].setText(dispName);
            }
        }
    }

    /**
     * Applies the mode and refreshes the views; after onCreate has finished it does nothing when
     * the mode is unchanged.
     */
    private void setEditMode(final int newMode) {
        if (mode != newMode || !initialized) {
            mode = newMode;
            if (mode == 0) {
                // View mode titles the page with the display name.
                collapsingToolbar.setTitle(currentContact.revision);
                actionView.setText(getResources().getString(R.string.str_edit));
            } else if (mode == 1) {
                // Insert collapses the header at once and hides the bar icon; edit collapses it
                // with animation.
                appBarLayout.setExpanded(false, false);
                barIconView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
            } else if (mode == 2) {
                appBarLayout.setExpanded(false, true);
                avatarView.setVisibility(View.VISIBLE);
            }

            refreshViews();

            if (mode == 0) {
                if (callCount < 1) {
                    callStatView.setText(R.string.str_call_empty);
                    callStatView.setCompoundDrawables(null, null, null, null);

                } else {
                    String strInfo = getResources().getString(R.string.str_call_stat);
                    // Minutes are rounded up as (callDuration + 59) / 60, so 61 seconds give 2 and
                    // 60 give 1. The count is put in front, and the minutes replace "#" in the
                    // resource string.
                    callStatView.setText(callCount + strInfo.replace("#", Long.toString((callDuration + 59L) / 60L)));
                    callStatView.setCompoundDrawables(null, null, goIcon, null);
                    callStatView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }

                // The QR icon shows only for a stored contact.
                qrIconView.setVisibility(currentContact == null || currentContact.dataId <= 0L
                    ? View.GONE : View.VISIBLE);
            } else {
                qrIconView.setVisibility(View.GONE);
                // Set Listeners for controlled views
                avatarView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Choose a photo
                        showPhotoPicker();
                    }
                });

                // The name expand button uses the same press handling as the address expand icon,
                // resting on rect1_bg_r.
                expandButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.rect1_bg_rhi);
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.rect1_bg_r);
                        }

                        v.getBackground().setAlpha(SetupOptions.inputAlpha);
                        int padding = LogUtil.dipToPx(ContactActivity.this, 9.0F);
                        v.setPadding(padding, padding, padding, padding);
                        return false;
                    }
                });

                expandButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        nameExpanded = !nameExpanded;
                        toggleNameFormat();
                    }
                });

                // Until the more button is pressed, IM, address and website sections holding only
                // their vacant row are hidden, as are an empty birthday and a silent ringtone; the
                // more button shows them all and sets moreExpanded.
                if (moreExpanded) {
                    moreButton.setVisibility(View.GONE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);

                    // i runs over 2, 3 and 6, so groups (4) and the note (5) stay visible.
                    for (int i = 2; i < 7; ++i) {
                        if (i != 4 && i != 5) {
                            if (sectionLayouts[i].getChildCount() < 2) {
                                sectionLayouts[i].setVisibility(View.GONE);
                            }
                        }
                    }

                    if (currentContact == null || currentContact.birthday == null || currentContact.birthday.length() < 1) {
                        findViewById(R.id.llBirthDay).setVisibility(View.GONE);
                    }

                    if (ringtoneUri == null) {
                        findViewById(R.id.llRingtone).setVisibility(View.GONE);
                    }

                    // More listeners
                    moreButton.setOnTouchListener(highlightTouch);
                    moreButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            moreExpanded = true;
                            moreButton.setVisibility(View.GONE);
                            for (int i = 2; i < 7; ++i) {
                                if (i != 4 && i != 5) {
                                    sectionLayouts[i].setVisibility(View.VISIBLE);
                                }
                            }

                            findViewById(R.id.llBirthDay).setVisibility(View.VISIBLE);
                            findViewById(R.id.llRingtone).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the camera has written icon.jpg in SetupOptions directory 1, that file is sent to
        // the crop action.
        if (requestCode == REQ_PICTURE && resultCode == RESULT_OK) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            File file = new File(SetupOptions.getDirectory(1) + "/icon.jpg");
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            // Ask for a square crop of 80x80 returned as bitmap data
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 80);
            intent.putExtra("outputY", 80);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQ_CROPPER);
        } else if (requestCode == REQ_CROPPER && resultCode == RESULT_OK) {
            // A crop or gallery result normally carries the bitmap in the data extra; when it does
            // not, the returned URI is turned into a file path and sent to the crop action again.
            photoBitmap = data.getParcelableExtra("data");
            if (photoBitmap != null) {
                avatarView.setImageBitmap(photoBitmap);
            } else {
                Uri uri = data.getData();

                if (uri != null) {
                    String picPath = null;

                    if (isMediaDocument(uri)) {
                        // For a media document the id after ':' in the document id is looked up in
                        // external images; any other URI is queried for its _data column directly.
                        String wholeID = DocumentsContract.getDocumentId(uri);
                        String id = wholeID.split(":")[1];
                        String[] whereArg = new String[]{id};
                        picPath = queryDataColumn(getApplicationContext(),
                                                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", whereArg);
                    } else {
                        picPath = queryFilePath(uri, null);
                    }

                    LogUtil.logInfo(TAG, "picPath=" + picPath);
                    if (picPath != null) {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        File file = new File(picPath);

                        intent.setDataAndType(Uri.fromFile(file), "image/*");
                        // Ask for a square crop of 80x80 returned as bitmap data
                        intent.putExtra("crop", "true");
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("outputX", 80);
                        intent.putExtra("outputY", 80);
                        intent.putExtra("return-data", true);

                        startActivityForResult(intent, REQ_CROPPER);
                    }
                }
            }
        } else if (requestCode == REQ_RINGTONE && resultCode == RESULT_OK) {
            if (data != null) {
                // The picked URI is null when silent was chosen, which fillContact saves as
                // "NONE".
                ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                LogUtil.logError(TAG, "selected: uri=" + ringtoneUri);

                final View dataLayout = findViewById(R.id.llRingtone);
                TextView dataView = (TextView)dataLayout.findViewById(R.id.etData);
                dataView.setText(ContactLookup.getRingtoneTitle(getApplicationContext(), ringtoneUri));
            }
        }
    }

    /**
     * Offers three actions in photoOptions order: take a photo, pick an image, remove the photo.
     */
    private void showPhotoPicker() {
        ActionSheet sheet = new ActionSheet(this);
        sheet.create()
            .setCancelable(true)
            .setCanceledOnTouchOutside(true)
            .addAction(photoOptions[0], ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                @Override
                public void onItemClick(int which) {
                    String strPath = SetupOptions.getDirectory(1);
                    LogUtil.logError(TAG, "sdDir: " + strPath);
                    // Without a storage directory the camera action does nothing.
                    if (strPath != null) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(strPath + "/icon.jpg");
                        // Let the camera save the shot to this file
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        startActivityForResult(intent, REQ_PICTURE);
                    }
                }
            })
            .addAction(photoOptions[1], ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                @Override
                public void onItemClick(int which) {
                    // The picker result comes back as REQ_CROPPER, through the same path as a crop
                    // result.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                    intent.setType("image/*");
                    // Ask for a square crop of 80x80 returned as bitmap data
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 80);
                    intent.putExtra("outputY", 80);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, REQ_CROPPER);
                }
            })
            .addAction(photoOptions[2], ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                @Override
                public void onItemClick(int which) {
                    // Removing only clears photoBitmap and the avatar; the stored photo is cleared
                    // when the form is saved.
                    photoBitmap = null;
                    avatarView.setImageResource(R.drawable.default_icon);
                }
            })
            .show();
    }

    /**
     * @param uri                The Uri to query.
     * @param selection          The WHERE for the SQL query
     */
    public String queryFilePath(Uri uri, String selection) {
        // Returns the first row's _data value, or null when the cursor is null or empty; a
        // returned cursor is closed in both cases.
        final String[] filePathColumn = {MediaStore.Images.Media.DATA};
        String strResult = null;
        Cursor cursor = this.getContentResolver().query(uri, filePathColumn, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                strResult = cursor.getString(0);
            }

            cursor.close();
        }

        return strResult;
    }

    private void loadContact() {
        // Groups load first because VCardParser and the group names need groupList.
        loadGroups();
        // loadGroups adds the placeholder before querying, so groupNames starts with its empty
        // title.
        if (groupList.size() > 0) {
            groupNames = new String[groupList.size()];
            for (int i = 0; i < groupList.size(); ++i) {
                groupNames[i] = groupList.get(i).title;
            }

        } else {
            groupNames = new String[1];
            groupNames[0] = getString(R.string.str_nogroup);
        }

        String dir = null;
        // Zone ids are reset so a reload does not keep ids from an earlier contact.
        secondZoneId = firstZoneId = -1L;

        if (fromVcard) {
            currentContact = VCardParser.parse(vcardText, groupList);
        } else {
            currentContact = ContactLoader.loadContactById(this, contactId);
        }

        // A contact that could not be loaded or parsed becomes an empty VCard so the bindings have
        // something to read.
        if (currentContact == null) {
            currentContact = new VCard();
        } else {
            ContactLoader.matchChatProfiles(this, currentContact);

            for (int i = 0; i < currentContact.phones.size(); ++i) {
                dir = currentContact.phones.get(i).number;
                final int phoneIndex = i;
                // Each phone gets an asynchronous location lookup whose callback writes the
                // result, or "" on failure, into the phone at the same index of currentContact.
                PhoneNumberLocator.lookupLocationAsync(
                     getApplicationContext(),
                     dir,
                     new Callback() {

                         @Override
                         public void onMessage(String resultText) {
                             currentContact.phones.get(phoneIndex).location = resultText != null ? resultText : "";
                         }

                         @Override
                         public void onFailure(String errMsg) {
                             currentContact.phones.get(phoneIndex).location = "";
                         }
                     });

                // The first two phones with a positive profile rowId give firstZoneId and
                // secondZoneId; later ones are ignored.
                if (currentContact.phones.get(i).info == null
                    || currentContact.phones.get(i).info.rowId <= 0) {
                    // skip the profile
                } else if (firstZoneId < 0) {
                    firstZoneId = currentContact.phones.get(i).info.rowId;
                } else if (secondZoneId < 0) {
                    secondZoneId = currentContact.phones.get(i).info.rowId;
                }
            }
        }

        // Correct ringtone uri
        if (currentContact.ringtone == null) {
            // A contact with no ringtone uses the system default.
            ringtoneUri = defaultRingtoneUri;
        } else {
            // "NONE" means silent and maps to a null URI; any other string is parsed as a URI.
            if ("NONE".equals(currentContact.ringtone)) {
                ringtoneUri = null;
            } else {
                ringtoneUri = Uri.parse(currentContact.ringtone);
            }
        }

        // Get starred
        this.favorite = currentContact.starred;
        // correct the source data
        ContactLoader.pickSyncAccount(this, currentContact);
    }

    private void prepareForm() {
    }

    private void loadGroups() {
        // The list is cleared and refilled rather than replaced.
        if (groupList == null) {
            groupList = new ArrayList<ContactGroup>();
        } else {
            groupList.clear();
        }

        // The placeholder with id -1 and an empty title comes first.
        groupList.add(new ContactGroup(-1L, ""));
        // The projection order matters: column 0 is the title and column 1 the id. Groups whose
        // DELETED flag is 1 are left out.
        String[] strProj = {ContactsContract.Groups.TITLE, ContactsContract.Groups._ID};
        final Cursor cursor = ContactActivity.this.getContentResolver().query(
            ContactsContract.Groups.CONTENT_URI, strProj,
            ContactsContract.Groups.DELETED + "<>?",
            new String[]{"1"},
            null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                groupList.add(new ContactGroup(cursor.getLong(1), cursor.getString(0)));
            }

            cursor.close();
        }
    }

    /**
     * Opens a full-width centered popup to create a group (groupId < 0) or rename one, dimming the
     * window to 0.6 while it shows.
     */
    private void showGroupDialog(final TextView textView, final int rows, final long groupId, final String groupName) {
        final View popLayout = getLayoutInflater().inflate(R.layout.pop_dialog_input, null);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        int itemWidth = dm.widthPixels;
        popupWindow = new PopupWindow(popLayout, itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        setWindowAlpha(0.6f);
        // Set popupContentView
        popupContentView = popLayout.findViewById(R.id.llPop);
        final EditText editText = (EditText) ContactActivity.this.popupWindow.getContentView().findViewById(R.id.etEdit);
        TextView labelView1 = (TextView) ContactActivity.this.popupWindow.getContentView().findViewById(R.id.tvLabel);
        labelView1.setText(R.string.str_grp_name);
        TextView titleTextView = (TextView) ContactActivity.this.popupWindow.getContentView().findViewById(R.id.tvTitle);

        if (groupId < 0) {
            titleTextView.setText(R.string.str_new_group);
        } else {
            titleTextView.setText(R.string.str_group_rename);
            editText.setText(groupName);
        }

        ContactActivity.this.popupWindow.getContentView().findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A name equal to any title in groupList, ignoring case, is refused with a toast,
                // and the popup stays open.
                final String newName = editText.getText().toString();
                LogUtil.setKeyboardVisible(activity, editText, false);
                // Check exists
                for (int i = 0; i < groupList.size(); ++i) {
                    if (newName.equalsIgnoreCase(groupList.get(i).title)) {
                        Toast.makeText(
                             ContactActivity.this,
                             R.string.str_group_exists,
                             Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                dismissPopup();

                if (newName == null || newName.length() < 1) {
                    return;
                }

                if (groupId < 0) {
                    // Only a non-negative id from createGroup is added to groupList, after which
                    // groupNames is rebuilt from it.
                    long newGroupId = ContactGroup.createGroup(getApplicationContext(), newName);

                    if (newGroupId >= 0) {
                        groupList.add(new ContactGroup(newGroupId, newName));

                        groupNames = new String[groupList.size()];
                        for (int i = 0; i < groupList.size(); ++i) {
                            groupNames[i] = groupList.get(i).title;
                        }

                        textView.setText(newName);

                        // Add a vacant group row when the last one was filled
                        final int rowIndex = sectionLayouts[4].getChildCount();
                        final int rowCount = rows + 1;

                        // The chooser's tag is its plain row index; a row at or past the last
                        // child appends a new vacant group row.
                        if (((Integer)textView.getTag()).intValue() >= rowIndex - 1) {
                            bindGroupRow(rows, rowCount, true);
                        }
                    }
                } else {
                    // Renaming updates the provider only; groupList and groupNames keep the old
                    // title.
                    if (ContactGroup.renameGroup(getApplicationContext(), groupId, newName)) {
                        LogUtil.logError(TAG, "Group updated: gId=" + groupId + "/" + newName);
                    }
                }
            }
        });

        ContactActivity.this.popupWindow.getContentView().findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtil.setKeyboardVisible(activity, editText, false);
                dismissPopup();
            }
        });

        // Restore the window alpha on dismiss
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // Restores the alpha set by setWindowAlpha however the popup closes.
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });

        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(scrollView, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows up to six type choices under a label. A tap while a popup is open only closes it, and
     * fewer than two types show nothing.
     */
    private void showTypePopup(final TextView textView, final int columnId, final String types[]) {
        if (dismissPopup() || textView == null || types == null || types.length < 2) {
            return;
        }

        final View contLayout = getLayoutInflater().inflate(R.layout.item_type_pop, null);
        final float WIDTH =139;
        // Height grows 44dp per item plus 12dp, capped at six items. Example: eight types give 6 *
        // 44 + 12 = 276dp, and the drop height adds rows - shadow = 5 pixels.
        final int rows = types.length > 6 ? 6 : types.length;
        final int itemHeight = LogUtil.dipToPx(activity, (float) (rows * 44 + 12));
        final int itemWidth = LogUtil.dipToPx(activity, WIDTH);
        final int shadow = 1;
        // rowId here holds the section (columnId / 100) and dataIndex the row.
        final int rowId = columnId / 100;
        final int dataIndex = columnId % 100;
        int dropHeight = itemHeight + rows - shadow;

        popupWindow = new PopupWindow(contLayout, itemWidth, dropHeight);
        popupWindow.getContentView().getBackground().setAlpha(SetupOptions.popupAlpha);

        // Set the content View
        final View popupContentView = popupWindow.getContentView();
        final TextView item1View = (TextView) popupContentView.findViewById(R.id.tvItm1);

        // IM items show the name part of each entry, and choosing one also updates the input hint
        // of that IM row.
        if (rowId == 2) {
            item1View.setText(imTypeName(0));
        } else {
            item1View.setText(types[0]);
        }

        item1View.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopup();

                // Set type for popLayout
                if (rowId == 2) {
                    textView.setText(imTypeName(0));
                    setImHint(dataIndex, 0);
                } else {
                    textView.setText(types[0]);
                }
            }
        });

        TextView item2View = (TextView) popupContentView.findViewById(R.id.tvItm2);
        if (rowId == 2) {
            item2View.setText(imTypeName(1));
        } else {
            item2View.setText(types[1]);
        }

        item2View.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopup();

                // Set type for popLayout
                if (rowId == 2) {
                    textView.setText(imTypeName(1));
                    setImHint(dataIndex, 1);
                } else {
                    textView.setText(types[1]);
                }
            }
        });

        item2View = (TextView) popupContentView.findViewById(R.id.tvItm3);
        // Items and separators past the number of types are hidden, and types past the sixth
        // cannot be chosen.
        if (types.length < 3) {
            item2View.setVisibility(View.GONE);
            popupContentView.findViewById(R.id.tvSpr3).setVisibility(View.GONE);
        } else {
            if (rowId == 2) {
                item2View.setText(imTypeName(2));
            } else {
                item2View.setText(types[2]);
            }

            item2View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissPopup();

                    // Set type for popLayout
                    if (rowId == 2) {
                        textView.setText(imTypeName(2));
                        setImHint(dataIndex, 2);
                    } else {
                        textView.setText(types[2]);
                    }
                }
            });
        }

        item2View = (TextView) popupContentView.findViewById(R.id.tvItm4);
        if (types.length < 4) {
            item2View.setVisibility(View.GONE);
            popupContentView.findViewById(R.id.tvSpr4).setVisibility(View.GONE);
        } else {
            if (rowId == 2) {
                item2View.setText(imTypeName(3));
            } else {
                item2View.setText(types[3]);
            }

            item2View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissPopup();

                    // Set type for popLayout
                    if (rowId == 2) {
                        textView.setText(imTypeName(3));
                        setImHint(dataIndex, 3);
                    } else {
                        textView.setText(types[3]);
                    }
                }
            });
        }

        item2View = (TextView) popupContentView.findViewById(R.id.tvItm5);
        if (types.length < 5) {
            item2View.setVisibility(View.GONE);
            popupContentView.findViewById(R.id.tvSpr5).setVisibility(View.GONE);
        } else {
            if (rowId == 2) {
                item2View.setText(imTypeName(4));
            } else {
                item2View.setText(types[4]);
            }

            item2View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissPopup();

                    // Set type for popLayout
                    if (rowId == 2) {
                        textView.setText(imTypeName(4));
                        setImHint(dataIndex, 4);
                    } else {
                        textView.setText(types[4]);
                    }
                }
            });
        }

        item2View = (TextView) popupContentView.findViewById(R.id.tvItm6);
        if (types.length < 6) {
            item2View.setVisibility(View.GONE);
            popupContentView.findViewById(R.id.tvSpr6).setVisibility(View.GONE);
        } else {
            if (rowId == 2) {
                item2View.setText(imTypeName(5));
            } else {
                item2View.setText(types[5]);
            }

            item2View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissPopup();

                    // Set type for popLayout
                    if (rowId == 2) {
                        textView.setText(imTypeName(5));
                        setImHint(dataIndex, 5);
                    } else {
                        textView.setText(types[5]);
                    }
                }
            });
        }

        // The popup drops down under the tapped label.
        popupWindow.showAsDropDown(textView);
    }

    /**
     * Returns true only when it closed a showing popup, which lets showTypePopup treat the tap as
     * a close. It also resets the window attribute alpha, which is separate from the decor view
     * alpha.
     */
    private boolean dismissPopup() {
        if (popupWindow == null || !popupWindow.isShowing()) {
            return false;
        }

        popupWindow.dismiss();
        popupWindow = null;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
        return true;
    }

    /**
     * Picks the background shapes for a row's label and its input or data view by position:
     * single, first, last or middle. rows comes from the caller, not the child count. Example:
     * rows 3 and row 2 give the rect3 (bottom) shapes.
     */
    private void styleRow(final View llRow, final int rows, TextView textView1, EditText editText) {
        final Object obj = llRow.getTag();
        final int tagValue = obj != null ? ((Integer) obj).intValue() : 0;
        final int rowId = tagValue % 100;
        final View dataLayout = llRow.findViewById(R.id.llBox);
        View label = dataLayout.findViewById(R.id.tvLabel);
        View edit = dataLayout.findViewById(R.id.etData);
        View data = dataLayout.findViewById(R.id.tvData);

        // Phone rows (tags below 100) style the whole llView box in view mode instead of the data
        // text.
        if (tagValue < 100) {
            data = dataLayout.findViewById(R.id.llView);
        }

        // Rows without etData fall back to the group chooser, then to the address edit box.
        if (edit == null) {
            edit = dataLayout.findViewById(R.id.etSpin);
        }

        if (edit == null) {
            edit = dataLayout.findViewById(R.id.llEdit);
        }

        if (rows == 1) {
            label.setBackgroundResource(R.drawable.rect_bg_l);

            if (mode > 0) {
                edit.setBackgroundResource(R.drawable.rect_bg_r);
            } else {
                data.setBackgroundResource(R.drawable.rect_bg_r);
            }

        } else if (rowId == 0) {
            label.setBackgroundResource(R.drawable.rect1_bg_l);

            if (mode > 0) {
                edit.setBackgroundResource(R.drawable.rect1_bg_r);
            } else {
                data.setBackgroundResource(R.drawable.rect1_bg_r);
            }

        } else if (rowId == rows - 1) {
            label.setBackgroundResource(R.drawable.rect3_bg_l);

            if (mode > 0) {
                edit.setBackgroundResource(R.drawable.rect3_bg_r);
            } else {
                data.setBackgroundResource(R.drawable.rect3_bg_r);
            }

        } else {
            label.setBackgroundResource(R.drawable.rect2_bg_l);

            if (mode > 0) {
                edit.setBackgroundResource(R.drawable.rect2_bg_r);
            } else {
                data.setBackgroundResource(R.drawable.rect2_bg_r);
            }
        }

        if (textView1 != null) {
            textView1.setTextColor(SetupOptions.dataTextColor);
        }

        if (editText != null) {
            editText.setTextColor(SetupOptions.editTextColor);
        }
    }

    /**
     * Removes the child at the decoded row, renumbers each remaining row and its delete icon so
     * later taps and removals decode the new positions, and restyles every row with the new count.
     * Example: removing tag 101 from three email rows leaves rows tagged 100 and 101.
     */
    private void removeRow(final int tagValue) {
        final int rowId = tagValue % 100;
        final int sectionId = tagValue / 100;
        sectionLayouts[sectionId].removeViews(rowId, 1);
        final int rows = sectionLayouts[sectionId].getChildCount();

        for (int i = 0; i < rows; ++i) {
            final View llRow = sectionLayouts[sectionId].getChildAt(i);
            llRow.setTag(Integer.valueOf(sectionId * 100 + i));
            ImageView ivMark = (ImageView) llRow.findViewById(R.id.ivMark);
            if (ivMark != null) {
                ivMark.setTag(Integer.valueOf(sectionId * 100 + i));
            }

            styleRow(llRow, rows, null, null);
        }
    }

    private String imTypeLabel(final int dataIndex) {
        // Out-of-range indexes fall back to entry 0 before the name part is taken.
        final int MAX_LEN = imTypes.length;
        final int fixedPos = (dataIndex < 0 || dataIndex > MAX_LEN - 1) ? 0 : dataIndex;
        return imTypeName(fixedPos);
    }

}
