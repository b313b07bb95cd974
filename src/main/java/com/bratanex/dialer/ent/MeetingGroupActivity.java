/*
 * Shows the members of one meeting group, read through ContactListAdapter for the meeting number
 * passed in the launching intent, and lets the user filter them by letter, jump through an A–Z
 * index strip, add members from a phone picker and remove checked ones. Every membership change is
 * written back as one string, the meeting name, "//" and the joined name/phone entries, through
 * DialerDatabase.updateCache, and then the adapter reloads from the database. The adapter and the
 * activity share messageHandler, whose negative codes move the screen into selection mode, refresh
 * the delete button, retry the index layout or reload the list.
 */
package com.bratanex.dialer.ent;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.SelectPhonesActivity;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.layoutmgr.LayoutManager;
import com.bratanex.util.LogUtil;

import java.util.ArrayList;

public class MeetingGroupActivity extends android.support.v7.app.AppCompatActivity {
  private String meetingName;
  private String meetingNumber;
  private RecyclerView contactList;
  private LayoutManager layoutManager;
  private ContactListAdapter contactAdapter;
  private TextView tipsBar;
  private TextView cancelButton;
  private TextView addButton;
  private TextView deleteButton;
  private TextView checkButton;

  private EditText searchEdit;
  private TextView alphaIndexView;
  private PopupWindow keyboardPopup;
  private ImageView keyboardButton;
  private int iconWidth;
  private int iconHeight;
  /**
   * Starts true so that the setSearchMode(false) call in onCreate sees a change and actually hides
   * the edit buttons and turns adapter selection off; starting false would make that call do
   * nothing.
   */
  private boolean searchMode = true;
  private int alphaTextColor;
  /**
   * Static, so the markup built from SetupOptions.primaryColor on the first scroll is reused by
   * every later instance of this activity.
   */
  private static String highlightTag;
  /**
   * The 27 index letters with a newline between each pair, so letter k sits at character 2k; the
   * touch handler and the scroll highlighter both depend on this layout.
   */
  private final String alphabetIndex =
      "A\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO\nP\nQ\nR\nS\nT\nU\nV\nW\nX\nY\nZ\n#";

  /**
   * Shared by the four edit-bar buttons to tint them while pressed; returning false leaves the
   * event unconsumed, so each button's click listener still fires.
   */
  private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        v.setBackgroundResource(R.color.colorPrimaryLight);
      } else if (event.getAction() == MotionEvent.ACTION_UP
          || event.getAction() == MotionEvent.ACTION_CANCEL) {
        v.setBackgroundResource(0);
      }
      return false;
    }
  };

  /**
   * iconWidth and iconHeight must be set before this runs, because the drawable is sized with
   * setBounds from them; a resId of 0 is replaced by a blank icon so the button keeps the same
   * height.
   */
  private void setTopDrawable(TextView t, int resId) {
    if (t != null) {
      if (resId == 0) {
        resId = R.drawable.ic_blank;
      }
      Drawable icon = getResources().getDrawable(resId);
      icon.setBounds(0, 0, iconWidth, iconHeight);
      t.setCompoundDrawables(null, icon, null, null);
      t.setCompoundDrawablePadding(-10);
    }
  }

  /**
   * The adapter applies the filter text itself; the view only redraws once notifyDataSetChanged
   * runs.
   */
  private void filterContacts(String filter) {
    contactAdapter.filter(filter);
    contactAdapter.notifyDataSetChanged();
  }

  /**
   * Does nothing when the requested mode equals the current one. Entering the mode shows the
   * cancel and check buttons, and the delete button only if the adapter already has checked rows;
   * leaving it hides all three.
   */
  private void setSearchMode(boolean search) {
    if (search != searchMode) {
      searchMode = search;
      int selected = contactAdapter.getCheckedCount();
      cancelButton.setVisibility(search ? View.VISIBLE : View.INVISIBLE);
      deleteButton
          .setVisibility(search && selected > 0 ? View.VISIBLE : View.INVISIBLE);
      checkButton.setVisibility(search ? View.VISIBLE : View.INVISIBLE);
      contactAdapter.setSelectionMode(searchMode, -1);
      contactAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Positions at or beyond the adapter's item count are ignored.
   */
  private void scrollToPosition(int position) {
    int lastVisibleItem;
    int firstVisibleItem;
    if (position < contactAdapter.getItemCount()) {
      {
        LayoutManager lm = (LayoutManager) contactList.getLayoutManager();
        firstVisibleItem = lm.findFirstVisibleItemPosition();
        lastVisibleItem = lm.findLastVisibleItemPosition();
      }
      // Rows at or above the first visible one, and rows below the last, go through contactList.scrollToPosition.
      // A visible row is moved to the top by its own pixel offset instead.
      if (position <= firstVisibleItem) {
        contactList.scrollToPosition(position);
      } else if (position <= lastVisibleItem) {
        // getChildAt indexes visible children, so the row's child index is its position minus the
        // first visible one; e.g. first visible 10 and position 13 use child 3, whose top offset
        // is scrolled away to bring it to the top.
        int top = contactList.getChildAt(position - firstVisibleItem).getTop();
        contactList.scrollBy(0, top);
      } else {
        contactList.scrollToPosition(position);
      }
    }
  }


  private void adjustAlphaLineSpacing() {
    float lineSpacing;
    int height = alphaIndexView.getHeight();
    // A height of 0 means the view has not been laid out yet, so another -3 message is queued and
    // this method runs again later, until a real height is known.
    if (height == 0) {
      messageHandler.sendEmptyMessage(-3);
      return;
    }
    // Spread the 27 index lines evenly over the view's height
    int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_alpha);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setTextSize(textSize);
    Paint.FontMetrics fm = paint.getFontMetrics();
    float textHeight = fm.descent - fm.ascent;
    // Example: height 810 with text height plus leading 20 gives (810 - 540) / 27 = 10 px between
    // lines.
    lineSpacing = (height - (fm.leading + textHeight) * 27.0f) / 27.0f;
    alphaIndexView.setLineSpacing(lineSpacing, 1.0f);
  }


  /**
   * Returns whether a popup was showing when called; the keyboard button uses this to make a
   * second tap close the popup instead of opening another.
   */
  private boolean dismissKeyboardPopup() {
    boolean showing = false;
    if (keyboardPopup != null && keyboardPopup.isShowing()) {
      keyboardPopup.dismiss();
      keyboardPopup = null;
      showing = true;
    }
    return showing;
  }

  private void updateDeleteButton() {
    if (searchMode) {
      int cnt = contactAdapter.getCheckedCount();
      deleteButton.setVisibility(cnt > 0 ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Any checked row means "uncheck all"; only when nothing is checked are all rows checked.
   */
  private void toggleSelectAll() {
    if (searchMode) {
      if (contactAdapter.getCheckedCount() > 0) {
        contactAdapter.setAllChecked(false);
      } else {
        contactAdapter.setAllChecked(true);
      }
      contactAdapter.notifyDataSetChanged();
      updateDeleteButton();
    }
  }

  /**
   * Phones already in the group go in as excludeNos so the picker can leave them out; request code
   * 101 is what onActivityResult matches. The return value is always 0.
   */
  private int openContactPicker() {
    Intent i = new Intent();
    i.putExtra("mode", 1);
    i.putStringArrayListExtra("excludeNos", contactAdapter.getDistinctPhones());
    i.setClass(this, SelectPhonesActivity.class);
    startActivityForResult(i, 101);
    return 0;
  }

  /**
   * Acts only in selection mode. The checked rows are removed before getNamePhoneList is read, so
   * the rebuilt group string holds only the remaining members; the list is then reloaded from the
   * saved row rather than kept from memory.
   */
  private int removeSelectedMembers() {
    if (searchMode) {
      contactAdapter.removeCheckedContacts();
      ArrayList<String> names = contactAdapter.getNamePhoneList();
      String newGroup = meetingName + "//" + GroupHelper.joinNames(names);

      DialerDatabase dd = new DialerDatabase(getApplicationContext());
      dd.open();
      dd.updateCache(8, meetingNumber, newGroup,
          null);
      dd.close();

      contactAdapter.loadContacts(getApplicationContext(), meetingNumber);
      updateMemberCount();
      setSearchMode(false);
    }
    return 0;
  }

  /**
   * Counts only real contacts from the adapter and puts that number in place of every '#' in the
   * string resource, shown as the search field's hint at normal text size; e.g. a count of 5 turns
   * each '#' into "5".
   */
  private void updateMemberCount() {
    int count = contactAdapter.getRealContactCount();

    String s = getResources().getString(R.string.str_grp_persons);
    s = s.replace("#", Integer.toString(count));
    int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_normal);
    SpannableString ss = new SpannableString(s);
    ss.setSpan(new AbsoluteSizeSpan(textSize), 0, ss.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    searchEdit.setHint(new SpannedString(ss));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only the picker launched by openContactPicker, finishing with RESULT_OK, is handled here.
    if (resultCode == RESULT_OK && requestCode == 101) {
      ArrayList<String> picked = data.getStringArrayListExtra("phones");
      ArrayList<String> members = contactAdapter.getNamePhoneList();

      if (picked != null && picked.size() > 0) {
        ArrayList<String> newGroup = new ArrayList<String>(
            members);

        for (int i = 0; i < picked.size(); i++) {
          String number;
          // Each picked entry is read as text before the first comma, then the phone number after
          // it; entries without a comma are skipped.
          int pos1 = picked.get(i).indexOf(',');
          if (pos1 >= 0) {
            number = picked.get(i).substring(pos1 + 1);
            // Numbers already present in the adapter are not added again, so re-picking an
            // existing member changes nothing.
            if (contactAdapter.hasPhoneNumber(number) == false) {
              newGroup.add(picked.get(i));
            }
          }
        }

        // Writes to the database only when at least one entry was appended; otherwise the group
        // stays untouched.
        if (newGroup.size() > members.size()) {
          String newGroupName = meetingName + "//" + GroupHelper.joinNames(
              newGroup);

          DialerDatabase dd = new DialerDatabase(getApplicationContext());
          dd.open();
          dd.updateCache(8, meetingNumber,
              newGroupName, null);
          dd.close();

          contactAdapter.loadContacts(getApplicationContext(), meetingNumber);
          updateMemberCount();
          contactAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_meeting_group);
    this.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    findViewById(R.id.ivBack).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View source) {
              MeetingGroupActivity.this.setResult(RESULT_CANCELED);
              MeetingGroupActivity.this.finish();
            }
          }

    );

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      meetingName = extras.getString("meeting_name");
      meetingNumber = extras.getString("meeting_number");
    }

    TextView title = (TextView) findViewById(R.id.tvTitle);
    title.setText(meetingName);

    contactList = (RecyclerView) findViewById(R.id.recycle_contacts);
    contactList.setHasFixedSize(true);
    layoutManager = new LayoutManager(this);
    contactList.setLayoutManager(layoutManager);
    contactList.setItemAnimator(new DefaultItemAnimator());

    // The adapter receives messageHandler here, which is how its events reach handleMessage below.
    contactAdapter = new ContactListAdapter(this, messageHandler);
    contactAdapter.loadContacts(this, meetingNumber);
    contactList.setAdapter(contactAdapter);

    alphaTextColor = getResources().getColor(R.color.colorHintDivider);
    alphaIndexView = (TextView) findViewById(R.id.tvAlpha);
    alphaIndexView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        // Map the touch position to one of the 27 index letters
        float height = (float) alphaIndexView.getHeight();
        float y = (float) arg1.getY();
        // 0.037037037 is 1/27, so this is y × 27 / height; e.g. height 540 and y 100 give 5, the
        // letter F. Clamping keeps touches dragged above or below the strip on A or '#'.
        int index = (int) (y / height / 0.037037037f);
        if (index < 0) {
          index = 0;
        } else if (index > 26) {
          index = 26;
        }
        // Doubling the index skips the newlines in alphabetIndex; index 26 reads character 52, the
        // '#'.
        int prefixIndex = index << 1;
        char prefix = alphabetIndex.charAt(prefixIndex);
        // A negative result means no row starts with that letter, and the cases below then leave
        // the scroll position alone.
        int firstItem = contactAdapter.findLetterPosition(prefix);

        switch (arg1.getAction()) {
          case MotionEvent.ACTION_DOWN:
            alphaIndexView.setBackgroundResource(R.drawable.scrollbar_bg);
            alphaIndexView.setTextColor(Color.WHITE);
            if (firstItem >= 0) {
              scrollToPosition(firstItem);
            }
            break;
          case MotionEvent.ACTION_MOVE:
            if (firstItem >= 0) {
              scrollToPosition(firstItem);
            }
            break;
          // Release or cancel restores the strip's normal background and hint colour.
          default:
            alphaIndexView.setBackgroundResource(0);
            alphaIndexView.setTextColor(alphaTextColor);
            break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this
        // listener.
        return true;
      }
    });

    findViewById(R.id.llEdtBar).setVisibility(View.VISIBLE);

    tipsBar = (TextView) findViewById(R.id.tvTipsBar);

    cancelButton = (TextView) findViewById(R.id.tvEdt0);
    cancelButton.setOnTouchListener(buttonTouchListener);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setSearchMode(false);
      }
    });

    addButton = (TextView) findViewById(R.id.tvEdt1);
    addButton.setOnTouchListener(buttonTouchListener);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openContactPicker();
      }
    });

    deleteButton = (TextView) findViewById(R.id.tvEdt2);
    deleteButton.setOnTouchListener(buttonTouchListener);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeSelectedMembers();
      }
    });
    checkButton = (TextView) findViewById(R.id.tvEdt3);
    checkButton.setOnTouchListener(buttonTouchListener);
    checkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleSelectAll();
      }
    });

    // Set before setTopDrawable is called below, which sizes the icons from these two fields.
    iconWidth = iconHeight = SetupOptions.getDialKeySize();
    if (SetupOptions.isTablet()) {
      int textSize = getResources()
          .getDimensionPixelOffset(R.dimen.text_size_mini);
      cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      checkButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

      setTopDrawable(cancelButton, R.drawable.ic_done);
      setTopDrawable(addButton, R.drawable.ic_add_gr);
      setTopDrawable(deleteButton, R.drawable.ic_del_gr);
      setTopDrawable(checkButton, R.drawable.ic_check);
    }
    addButton.setText(R.string.str_add);
    deleteButton.setText(R.string.str_delete);
    // The adapter already exists at this point, and setSearchMode reads it.
    setSearchMode(false);

    searchEdit = (EditText) findViewById(R.id.etSrch);
    // Must come after searchEdit is assigned, since the member count is shown as its hint.
    updateMemberCount();
    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable arg0) {
        String value = searchEdit.getText().toString();
        if (value.length() > 0) {
          // Upper-casing matches the letters the popup keyboard and the index strip use.
          value = value.toUpperCase();
        }
        filterContacts(value);
      }

      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                    int arg3) {
      }

      @Override
      public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                int arg3) {
      }
    });

    findViewById(R.id.ivReset).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchEdit.setText("");
        filterContacts("");
      }
    });

    keyboardButton = (ImageView) findViewById(R.id.ivKeyb);
    keyboardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (dismissKeyboardPopup()) {
          return;
        }
        GridLayout keyboard = (GridLayout) getLayoutInflater()
            .inflate(R.layout.pop_keyb_search, null);
        keyboardPopup = new PopupWindow(keyboard, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        keyboardPopup.setOutsideTouchable(false);
        keyboardPopup.setFocusable(true);
        keyboardPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        keyboardPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
          @Override
          public void onDismiss() {
            keyboardPopup = null;
          }
        });

        int[] btnId = {
            R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD,
            R.id.btnE, R.id.btnF, R.id.btnG, R.id.btnH,
            R.id.btnI, R.id.btnJ, R.id.btnK, R.id.btnL,
            R.id.btnM, R.id.btnN, R.id.btnO, R.id.btnP,
            R.id.btnQ, R.id.btnR, R.id.btnS, R.id.btnT,
            R.id.btnU, R.id.btnV, R.id.btnW, R.id.btnX,
            R.id.btnY, R.id.btnZ, R.id.btnZz, R.id.ivBackSp};

        // Seven rows of four cover the 28 ids in btnId; each view's tag is its array index, so
        // tags 0–25 are the letter buttons and 27 is backspace.
        for (int r = 0; r < 7; r++) {
          for (int c = 0; c < 4; c++) {
            View tv = keyboard.findViewById(btnId[r * 4 + c]);
            tv.setTag(r * 4 + c);
            tv.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                int tag = (Integer) v.getTag();
                if (tag < 26) {
                  // The letter comes from the button's own text, and the cursor is moved to the
                  // end so further taps keep appending.
                  String key = ((TextView) v).getText().toString();
                  String input = searchEdit.getText().toString() + key;
                  searchEdit.setText(input);
                  searchEdit.setSelection(input.length());
                } else if (tag == 27) {
                  String input = searchEdit.getText().toString();
                  if (input.length() > 0) {
                    input = input.substring(0, input.length() - 1);
                  }
                  searchEdit.setText(input);
                  searchEdit.setSelection(input.length());
                }
              }
            });
            // Long press on backspace clears the search text
            if (c == 3 && r == 6) {
              tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                  searchEdit.setText("");
                  // Returning false leaves the long press unconsumed, so the normal click may also
                  // run on release; backspace then finds the text already empty.
                  return false;
                }
              });
            }
          }
        }
        // Drops the popup 6 dp below the keyboard button, converted to pixels for the screen.
        keyboardPopup.showAsDropDown(keyboardButton, 0,
            LogUtil.dipToPx(getApplicationContext(), 6.0f));
      }
    });

    contactList.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView rv, int state) {
        super.onScrollStateChanged(rv, state);
      }

      @Override
      public void onScrolled(RecyclerView rv, int dx, int dy) {
        super.onScrolled(rv, dx, dy);
        int itemCount = contactAdapter.getItemCount();

        int firstVisibleItem, lastVisibleItem;
        // With an empty adapter the first and last positions become -1 and the visible count 0,
        // and the layout manager is not asked at all.
        firstVisibleItem = itemCount < 1 ? -1 : layoutManager.findFirstVisibleItemPosition();
        lastVisibleItem = itemCount < 1 ? -1 : layoutManager.findLastVisibleItemPosition();
        int visibleCount = itemCount < 1 ? 0 : (lastVisibleItem
            - firstVisibleItem + 1);
        if (highlightTag == null) {
          // Pads or trims the colour's hex text to exactly six digits; e.g. 0xFF gives "ff",
          // padded to "0000ff", while a value with alpha such as 0xFF2196F3 gives "ff2196f3",
          // trimmed to "2196f3".
          String c = Long.toHexString(SetupOptions.primaryColor);
          if (c.length() < 6) {
            int len = c.length();
            c = "000000".substring(len) + c;
          } else if (c.length() > 6) {
            int len = c.length();
            c = c.substring(len - 6);
          }
          highlightTag = "<b><font color=#" + c + ">";
        }
        // Letters of the sections in the visible rows; each one found in the index text is
        // highlighted below.
        String indexes = contactAdapter.getSectionLetter(firstVisibleItem, visibleCount);
        String htmlContent = new String(alphabetIndex);
        for (int i = 0; i < indexes.length(); i++) {
          String s = String.valueOf(indexes.charAt(i));
          // '#' is matched as "\n#" because once a tag has been inserted, a plain "#" would also
          // match the "#" inside its color attribute. Plain letters are safe to replace directly,
          // since the inserted markup is lowercase and the index letters are uppercase.
          if (indexes.charAt(i) == '#') {
            htmlContent = htmlContent.replace("\n#", "<br>" + highlightTag
                + s + "</font>");
          } else {
            htmlContent = htmlContent.replace(s, (highlightTag + s + "</font></b>"));
          }
        }
        // Converts the newlines still left to <br> only after all highlighting, because the '#'
        // case above relies on its newline still being there.
        htmlContent = htmlContent.replace("\n", "<br>");
        alphaIndexView.setText(Html.fromHtml(htmlContent));
      }
    });

    // First request to fit the index lines; it keeps retrying until the strip has a height.
    messageHandler.sendEmptyMessage(-3);
  }

  /**
   * -1 refreshes the delete button after a row event and logs its arguments, -2 enters selection
   * mode if not already in it, -3 recomputes the index spacing, and -4 reloads the members from
   * the database and updates the count.
   */
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case -1:
          LogUtil.logError("Dialer.MeetingMembers", "onClick: pos=" + msg.arg1
              + ", gId=" + msg.arg2 + ", gName=" + msg.obj);
          updateDeleteButton();
          break;
        case -2:
          if (searchMode == false) {
            setSearchMode(true);
          }
          break;
        case -3:
          adjustAlphaLineSpacing();
          break;
        case -4:
          contactAdapter.loadContacts(MeetingGroupActivity.this, meetingNumber);
          updateMemberCount();
          contactAdapter.notifyDataSetChanged();
          break;
      }
    }
  };
}
