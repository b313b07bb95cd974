/*
 * Runs the contacts page: a RecyclerView of contacts fed by ContactsAdapter, a side alphabet strip
 * for jumping and for showing which letters are on screen, a search field with a popup letter
 * keyboard, a group picker popup, and a multi-select mode for deleting contacts. Setup happens in
 * onActivityCreated, which finds the views, builds the adapter and registers a broadcast receiver,
 * then posts message -4 so setupViews wires the listeners once every view field is set. The
 * adapters report back through the shared handler's negative message codes, and the host
 * DialtactsActivity calls the public action methods, which act on the selection or switch pages
 * depending on selectMode.
 */
package com.bratanex.dialer.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.bratanex.util.LogUtil;
import com.bratanex.dialer.R;
import com.bratanex.dialer.ent.MeetingGroupMgrActivity;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.dialer.widget.layoutmgr.LayoutManager;
import com.bratanex.extra.ProcessDialog;
import com.bratanex.extra.WindowDimmer;

import java.util.List;

public class ContactsFragment extends android.support.v4.app.Fragment {

	/**
	 * Edit-bar slot whose label refreshSelectionTips switches between select, select all and
	 * cancel.
	 */
	private static final int EDITMODE_SELECT_ALL = 3;

	private static final String NAME = "Dialer.Contacts";

	private Context appContext;
	private Activity activity;

	/**
	 * True while the list shows checkboxes; changed only through setSelectMode so the adapter,
	 * edit bar and tips stay in step.
	 */
	private boolean selectMode = false;

	private View topBar;
	private View rootView;
	private TextView groupView;
	private EditText searchEdit;
	private TextView tipsView;
	private RecyclerView contactsList;
	private LayoutManager layoutManager;
	private TextView alphaIndexView;
	private ImageView separatorView;
	private ImageView keyboardButton;
	private PopupWindow popup;

	/**
	 * Selection tip template; "%1" is replaced by the selected count and "%2" by the total.
	 */
	private String selectsFormat;

	private int secondaryTextColor;
	private GroupListAdapter regionAdapter;
	private ContactsAdapter contactAdapter;

	/**
	 * HTML opening tags for highlighted index letters, built on the first scroll from
	 * SetupOptions.primaryColor and then shared by every instance because it is static.
	 */
	private static String highlightTag;

	private long createTime;

	private static final int EDIT_CONTACT_REQUEST = 15;
	private static final int DEL_CONTACTS_REQUST = 101;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createTime = System.currentTimeMillis();
		// rootView may later be replaced in onActivityCreated by the activity's contactsRoot view.
		rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

		System.currentTimeMillis();

		return rootView;
	}

	/**
	 * Called once from the handler (message -4) after onActivityCreated has assigned every view
	 * and the adapter; loads all contacts (group -1) and attaches every listener.
	 */
	private void setupViews() {
		contactAdapter.loadContacts(appContext, -1);
		contactsList.setAdapter(contactAdapter);
		updateGroupTitle();

		adjustAlphaSpacing();

		// Maps a touch on the alphabet strip to a row and scrolls the list to that letter's first
		// item, highlighting the strip while pressed.
		alphaIndexView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int index, position;
				float height = alphaIndexView.getHeight();
				float y = event.getY();

				// Rows the strip is divided into: with 28 rows the extra last row reaches '#',
				// with 27 only the top row and A to Z are reachable.
				int count = SetupOptions.pendingSetup ? 28 : 27;
				// Example: strip height 560, 28 rows, touch at y=100 gives 100/560*28 = 5, which
				// maps below to alphabet.charAt(8) = 'E'.
				index = (int) (y / height * count);
				position = -1;

				// Clamping keeps drags above or below the strip on the first or last row.
				if (index < 0) {
					index = 0;
				} else if (index > count - 1) {
					index = count - 1;
				}
				if (index == 0) {
					position = 1;
				} else {
					// Letters sit at even offsets of alphabet (A at 0, Z at 50, '#' at 52), so row
					// n reads offset (n-1)*2; a negative result from the adapter means no contact
					// starts with that letter and no scroll happens.
					position = contactAdapter.indexOfLetter(alphabet.charAt((index - 1) * 2));
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					alphaIndexView.setBackgroundResource(R.drawable.scrollbar_bg);
					alphaIndexView.setTextColor(Color.WHITE);
					if (position >= 0) {
						contactsList.scrollToPosition(position);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (position >= 0) {
						contactsList.scrollToPosition(position);
					}
					break;
				// Up, cancel and any other action restore the idle look.
				default:
					alphaIndexView.setBackgroundResource(0);
					alphaIndexView.setTextColor(secondaryTextColor);
					break;
				}
				// Returning true keeps receiving the MOVE and UP events of this gesture.
				return true;
			}
		});

		// search edittext
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, including those made by the popup keyboard and the
				// reset button, so all of them refilter the list; the filter is upper-cased before
				// it reaches the adapter.
				String filter = searchEdit.getText().toString();
				if (filter.length() > 0) {
					filter = filter.toUpperCase();
				}
				filterContacts(filter);
			}
		});
		rootView.findViewById(R.id.ivReset).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				filterContacts("");
			}
		});

		// keyboard
		keyboardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button toggles: a showing popup is dismissed and nothing else happens.
				if (dismissPopupIfShowing() == false) {
					LayoutInflater inflater = activity.getLayoutInflater();

					int res = Build.VERSION.SDK_INT < 21 ? R.layout.pop_keyb_search_v4 : R.layout.pop_keyb_search;
					GridLayout layout = (GridLayout) inflater.inflate(res, null);
					popup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					popup.setOutsideTouchable(false);
					popup.setFocusable(true);
					popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					popup.setOnDismissListener(new OnDismissListener() {
						public void onDismiss() {
							// Clearing the field lets the next tap build a new popup instead of
							// dismissing a gone one.
							popup = null;
						}
					});

					// 28 buttons laid out as 7 rows of 4; the index in this array becomes each
					// button's tag.
					int ids[] = { R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD, R.id.btnE, R.id.btnF, R.id.btnG, R.id.btnH, R.id.btnI, R.id.btnJ, R.id.btnK, R.id.btnL, R.id.btnM, R.id.btnN, R.id.btnO, R.id.btnP,
							R.id.btnQ, R.id.btnR, R.id.btnS, R.id.btnT, R.id.btnU, R.id.btnV, R.id.btnW, R.id.btnX, R.id.btnY, R.id.btnZ, R.id.btnZz, R.id.ivBackSp };

					for (int row = 0; row < 7; row++) {
						for (int col = 0; col < 4; col++) {
							final View noButton = layout.findViewById(ids[row * 4 + col]);
							noButton.setTag(row * 4 + col);
							noButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									int num = (Integer) v.getTag();
									// Tags 0 to 25 append the button's text and move the cursor to
									// the end; tag 27 is backspace; tag 26 has no click action
									// here.
									if (num < 26) {
										String text = ((TextView) v).getText().toString();
										text = searchEdit.getText().toString() + text;
										searchEdit.setText(text);
										searchEdit.setSelection(text.length());
									} else if (num == 27) { // back space
										String text = searchEdit.getText().toString();
										if (text.length() > 0) {
											text = text.substring(0, text.length() - 1);
										}
										searchEdit.setText(text);
										searchEdit.setSelection(text.length());
									}
								}
							});

							// Only the last cell (row 6, col 3, the backspace button) gets a long
							// press, which clears the field; returning false leaves the long press
							// unconsumed.
							if (col == 3 && row == 6) {
								noButton.setOnLongClickListener(new OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										searchEdit.setText("");
										return false;
									}
								});
							}
						}
					}
					popup.showAsDropDown(keyboardButton, 0, LogUtil.dipToPx(appContext, 6));
				}
			}
		});
		contactsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// first, last and count describe the visible rows; with an empty adapter they
				// become -1, -1 and 0.
				int itemCount = contactAdapter.getItemCount();
				int first = itemCount < 1 ? -1 : layoutManager.findFirstVisibleItemPosition();
				int last = itemCount < 1 ? -1 : layoutManager.findLastVisibleItemPosition();
				int count = itemCount < 1 ? 0 : (last - first + 1);
				if (highlightTag == null) {
					// Keeps exactly six hex digits for the font color: "1a2b" is left-padded to
					// "001a2b", and "ff3f51b5" is cut to its last six, "3f51b5".
					String color = Long.toHexString(SetupOptions.primaryColor);
					if (color.length() < 6) {
						color = "000000".substring(color.length()) + color;
					} else if (color.length() > 6) {
						color = color.substring(color.length() - 6);
					}
					highlightTag = "<b><font color=#" + color + ">";
				}
				// Letters of the visible sections; each one is wrapped in the highlight tags
				// inside a copy of the alphabet string.
				String highlight = contactAdapter.getSectionLetter(first, count);
				String alpha = alphabet;
				for (int i = 0; i < highlight.length(); i++) {
					String ch = String.valueOf(highlight.charAt(i));
					if (highlight.charAt(i) == '#') {
						// "\n#" is matched instead of a bare "#" because every tag already
						// inserted contains '#' in its color attribute and would be hit too.
						alpha = alpha.replace("\n#", "<br>" + highlightTag + ch + "</font>");
					} else {
						alpha = alpha.replace(ch, highlightTag + ch + "</font></b>");
					}
				}
				// Html.fromHtml ignores raw newlines, so the remaining separators become <br> to
				// keep one letter per line.
				alpha = alpha.replace("\n", "<br>");
				// noinspection deprecation
				alphaIndexView.setText(Html.fromHtml(alpha));
			}
		});

		groupView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the group picker leaves select mode first.
				if (selectMode) {
					setSelectMode(false, -1);
				}
				hideKeyboard();
				showRegionPopup();
			}
		});
	}

	/**
	 * Shows "selected of total" only in select mode and sets the select-all slot: "select" when
	 * there are no contacts, "select all" while some are unselected, "cancel" once all are
	 * selected.
	 */
	private void refreshSelectionTips() {
		if (selectMode) {
			int select = contactAdapter.getSelectedCount();
			int count = contactAdapter.getRealContactCount();
			String tips = selectsFormat.replace("%1", Integer.toString(select));
			tips = tips.replace("%2", Integer.toString(count));
			tipsView.setText(tips);
			tipsView.setVisibility(View.VISIBLE);
			if (count == 0) {
				((DialtactsActivity) activity).setEditLabel(EDITMODE_SELECT_ALL, R.string.str_select);
			} else {
				((DialtactsActivity) activity).setEditLabel(EDITMODE_SELECT_ALL, select < count ? R.string.str_select_all : R.string.str_cancel);
			}
		} else {
			tipsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Single channel for callbacks from ContactsAdapter, GroupListAdapter and this fragment, keyed
	 * by negative codes; arg1 carries a list position.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// a contact was selected
			case -1:
				String name = contactAdapter.getNameAt(msg.arg1);
				long cntId = contactAdapter.getContactIdAt(msg.arg1);
				openContact(name, cntId);
				break;
			case -2: // long pressed
				setSelectMode(true, msg.arg1);
				break;
			case -3:
				adjustAlphaSpacing();
				break;
			case -4:
				setupViews();
				break;
			case -5: // refresh select info
				refreshSelectionTips();
				break;
			case -11: // region
				// Group chosen in the region popup: obj is the display name, arg2 the group id
				// passed to loadContacts.
				dismissPopupIfShowing();
				groupView.setText((String) msg.obj);
				contactAdapter.loadContacts(appContext, msg.arg2);
				updateGroupTitle();
				contactAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	void hideKeyboard() {
		if (appContext != null) {
			InputMethodManager inputManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager.isActive()) {
				inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Opens the group list under the top bar and dims the activity until it is dismissed; a second
	 * call while it shows only closes it.
	 */
	private void showRegionPopup() {
		if (dismissPopupIfShowing() == false) {
			LayoutInflater inflater = activity.getLayoutInflater();
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.pop_recycle_win, null);

			int height = appContext.getResources().getDimensionPixelSize(R.dimen.item_height_normal);
			// Rows that fit in 75% of the screen: 1920 px tall with 120 px rows gives
			// 1920*75/(120*100) = 12.
			int maxHeight = appContext.getResources().getDisplayMetrics().heightPixels * 75 / (height * 100);
			regionAdapter = new GroupListAdapter(appContext, handler);
			int autualHeight = regionAdapter.loadGroups(true);
			if (autualHeight > maxHeight) {
				autualHeight = maxHeight;
			}
			// Example: 20 groups capped at 12 rows gives 12*120 + 12 = 1452 px, one extra pixel
			// per row.
			height = autualHeight * height + autualHeight;
			int width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
			popup = new PopupWindow(layout, width, height);
			WindowDimmer.setBackgroundAlpha(activity, 0.5f);

			RecyclerView view = (RecyclerView) layout.findViewById(R.id.recycler_regions);
			view.setHasFixedSize(true);
			view.setLayoutManager(new LinearLayoutManager(appContext));
			view.setItemAnimator(new DefaultItemAnimator());
			view.setAdapter(regionAdapter);

			popup.setOutsideTouchable(false);
			popup.setFocusable(true);
			popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popup.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					WindowDimmer.setBackgroundAlpha(activity, 1f);
				}
			});

			popup.showAsDropDown(topBar, 0, 0);
		}
	}

	/**
	 * Returns true only when a popup was actually showing and has just been dismissed, which
	 * callers use to toggle popups.
	 */
	private boolean dismissPopupIfShowing() {
		boolean dismiss = false;
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			dismiss = true;
			popup = null;
		}
		return dismiss;
	}

	/**
	 * Does nothing when no contact is selected; otherwise "##" in the warning text is replaced by
	 * the count before asking.
	 */
	private void confirmDelete() {
		int k = contactAdapter.getSelectedContactIds().size();
		if (k < 1)
			return;

		String msg = getResources().getString(R.string.str_del_contacts_warn).replace("##", Integer.toString(k));
		new AlertDialogBuilder(getActivity()).build().setTitle(R.string.str_confirm)
				.setMessage(msg).setPositiveButton(R.string.str_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteSelectedContacts();
					}
				}).setNegativeButton(R.string.str_no, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	/**
	 * delete selected contacts
	 */
	private void deleteSelectedContacts() {
		// ProcessDialog performs the deletion; its result arrives in onActivityResult under
		// DEL_CONTACTS_REQUST, which reloads the list and leaves select mode.
		Intent intent = new Intent();
		intent.setClass(appContext, ProcessDialog.class);
		Bundle b = new Bundle();
		b.putString("act", "delcontacts");
		List<Integer> cids = contactAdapter.getSelectedContactIds();
		// Contact ids (ProcessDialog looks up each raw contact) are unboxed into a long[] so they
		// can go into the Bundle as a long array.
		long c[] = new long[cids.size()];
		for (int i = 0; i < cids.size(); i++) {
			c[i] = cids.get(i);
		}
		b.putLongArray("contact_ids", c);
		intent.putExtras(b);
		startActivityForResult(intent, DEL_CONTACTS_REQUST);
	}

	/**
	 * Tints a view while pressed and clears the tint on release or cancel; returning false leaves
	 * click handling to the view.
	 */
	private final OnTouchListener touchHighlightListener = new OnTouchListener() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.color.colorPrimaryLight);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(0);
			}
			return false;
		}
	};

	private void openContact(String name, long contId) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// Negative ids mark special rows: -2 opens meeting group management, -1 the group screen;
		// any other id opens that contact for viewing and expects a result.
		if (contId == -2) {
			intent.setClass(activity, MeetingGroupMgrActivity.class);
			intent.putExtras(b);
			startActivity(intent);
		} else if (contId == -1) { // group
			intent.setClass(activity, GroupActivity.class);
			intent.putExtras(b);
			startActivity(intent);
		} else {
			b.putString("action", "view");
			b.putString("name", name);
			b.putLong("contact_id", contId);
			intent.setClass(activity, ContactActivity.class);
			intent.putExtras(b);
			startActivityForResult(intent, EDIT_CONTACT_REQUEST);
		}
	}

	private void setSelectMode(boolean select, int longPressed) {
		// Acts only on a real change, so repeated calls with the same value do nothing.
		if (selectMode != select) {
			if (contactAdapter != null) {
				contactAdapter.setSelectionMode(select, longPressed);
				contactAdapter.notifyDataSetChanged();
			}

			((DialtactsActivity) activity).setEditBarVisible(select);
			// selectMode still holds the previous value here, so the tab colors are reset only
			// when leaving select mode.
			if (selectMode) {
				((DialtactsActivity) getActivity()).updateTabColors(1);
			}
			// Set before refreshSelectionTips and the separator update, which both read the new
			// value.
			selectMode = select;

			refreshSelectionTips();

			((DialtactsActivity) activity).setFabIcon(getMenuMode());

			separatorView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Spreads the alphabet lines over the strip's height; while the strip has no height yet
	 * (before layout) it reposts message -3 to retry on a later pass.
	 */
	private void adjustAlphaSpacing() {
		int alphaListHeight = alphaIndexView.getHeight();
		if (alphaListHeight == 0) {
			handler.sendEmptyMessage(-3);
		} else if (activity == null) {
			LogUtil.logDebug(NAME, "getActivity return null!");
		} else if (isAdded() == false) {
			LogUtil.logDebug(NAME, "Fragment no attached!");
		} else {
			int size = getResources().getDimensionPixelSize(R.dimen.text_size_alpha);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextSize(size);
			Paint.FontMetrics fm = paint.getFontMetrics();
			float fontHeight = fm.descent - fm.ascent + fm.leading;
			// Extra space per line for 28 lines: a 840 px strip with 20 px font height gives (840
			// - 28*20)/28 = 10 px.
			float lineSpacing = ((float) alphaListHeight - fontHeight * 28.0f) / 28.0f;
			alphaIndexView.setLineSpacing(lineSpacing, 1.0f);
		}
	}

	private void notifySelectionChanged() {
	}

	/**
	 * Shows the contact count in the search hint by replacing "#" in the template, sized with an
	 * AbsoluteSizeSpan at the normal text size.
	 */
	private void updateGroupTitle() {
		int count = contactAdapter.getContactCount();
		String hint = getResources().getString(R.string.str_grp_persons).replace("#", Integer.toString(count));
		int size = getResources().getDimensionPixelSize(R.dimen.text_size_normal);
		SpannableString spanHint = new SpannableString(hint);
		AbsoluteSizeSpan span = new AbsoluteSizeSpan(size);
		spanHint.setSpan(span, 0, spanHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		searchEdit.setHint(new SpannedString(spanHint));
	}

	/**
	 * The title is refreshed after filtering because getContactCount is read from the filtered
	 * adapter.
	 */
	private void filterContacts(String filter) {
		contactAdapter.setFilter(filter);
		updateGroupTitle();
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * 27 newline-separated entries: A to Z and a trailing '#'.
	 */
	private final String alphabet = "A\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO\nP\nQ\nR\nS\nT\nU\nV\nW\nX\nY\nZ\n#";

	@Override
	public void onActivityResult(int reqId, int resultId, Intent data) {
		super.onActivityResult(reqId, resultId, data);
		if (reqId == EDIT_CONTACT_REQUEST) {
			updateGroupTitle();
		} else if (reqId == DEL_CONTACTS_REQUST) { // delete contacts result
			contactAdapter.loadContacts(appContext, -1);
			updateGroupTitle();
			setSelectMode(false, -1);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the first activity seen; onActivityCreated later overwrites it with getActivity().
		if (this.activity == null && activity != null) {
			this.activity = activity;
		}
	}

	boolean isSelectMode() {
		return selectMode;
	}

	/**
	 * In select mode back leaves it; otherwise the host switches to page -1.
	 */
	public void onBackActionClick() {
		if (selectMode) {
			exitSelectMode();
			setSelectMode(false, -1);
		} else {
			if (activity == null) {
				LogUtil.logDebug(NAME, "onAction0Click: mActivity is null!");
			} else {
				((DialtactsActivity) activity).switchToPage(-1);
			}
		}
	}

	public void onAddActionClick() {
		if (!selectMode) {
			if (activity == null) {
				LogUtil.logDebug(NAME, "onAction1Click: mActivity is null!");
			} else {
				((DialtactsActivity) activity).switchToPage(0);
			}
		}
	}

	public void onDeleteActionClick() {
		if (selectMode) {
			confirmDelete();
		} else {
			if (activity == null) {
				LogUtil.logDebug(NAME, "onAction2Click: mActivity is null!");
			} else {
				((DialtactsActivity) activity).switchToPage(1);
			}
		}
	}

	public void onSelectAllActionClick() {
		// In select mode this toggles select all, then refreshes the tip and the slot label;
		// otherwise it switches to page 2.
		if (selectMode) {
			toggleSelectAll();
			refreshSelectionTips();
		} else {
			if (activity == null) {
				LogUtil.logDebug(NAME, "onAction2Click: mActivity is null!");
			} else {
				((DialtactsActivity) activity).switchToPage(2);
			}
		}
	}

	public int getMenuMode() {
		return 0;
	}

	/**
	 * Opens ContactActivity to create a contact; the result comes back under EDIT_CONTACT_REQUEST,
	 * which refreshes the title.
	 */
	public void newContact() {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("action", "new");
		intent.putExtras(b);
		intent.setClass(activity, ContactActivity.class);
		startActivityForResult(intent, EDIT_CONTACT_REQUEST);
	}

	private BroadcastReceiver updateReceiver;

	public void unregisterUpdateReceiver() {
		try {
			// Needs both the receiver and the activity that registered it.
			if (updateReceiver != null) {
				if (activity != null) {
					activity.unregisterReceiver(updateReceiver);
				}
			}
		} catch (NullPointerException e) {
			LogUtil.logException(NAME, e);
		}
	}

	public void exitSelectMode() {
		setSelectMode(false, -1);
	}

	/**
	 * Checks every contact unless all are already selected, in which case every contact is
	 * unchecked.
	 */
	public void toggleSelectAll() {
		int k = contactAdapter.getSelectedCount();
		contactAdapter.setAllChecked(k < contactAdapter.getRealContactCount());
		contactAdapter.notifyDataSetChanged();
		notifySelectionChanged();
	}

	public void hideSoftInput(Activity activity, boolean grayBackground, boolean dismissAll) {
		// Acts only when dismissAll is false; the keyboard is hidden only while the search field
		// has a live window token.
		if (this.activity != null && dismissAll == false) {
			dismissPopupIfShowing();
			InputMethodManager inputManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (searchEdit != null && inputManager.isActive()) {
				IBinder token = searchEdit.getWindowToken();
				if (token != null && token.isBinderAlive()) {
					inputManager.hideSoftInputFromWindow(token, 0);
				} else {
					LogUtil.logDebug(NAME, "getWindowToken return null !!");
				}
			}
		}
	}

	/**
	 * Reapplies the current search text, upper-cased as the search watcher does, so the changed
	 * contact is filtered like the rest.
	 */
	public void onContactChanged(VCard contact) {
		contactAdapter.updateContact(contact);
		filterContacts(searchEdit.getText().toString().toUpperCase());
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

		System.currentTimeMillis();

		activity = getActivity();
		appContext = activity.getApplicationContext();

		// Prefers the activity's contactsRoot view for all later lookups when it exists.
		View root = activity.findViewById(R.id.contactsRoot);
		if (root != null) {
			rootView = root;
		} else {
			LogUtil.logDebug(NAME, "findViewById return null.");
		}

		selectsFormat = getResources().getString(R.string.str_selects);

		topBar = rootView.findViewById(R.id.llTop2);

		groupView = (TextView) rootView.findViewById(R.id.tvGroup);
		ViewGroup.LayoutParams params = groupView.getLayoutParams();
		// The group label takes 30% of the screen width, for example 324 px on a 1080 px screen.
		params.width = appContext.getResources().getDisplayMetrics().widthPixels * 30 / 100;
		groupView.setLayoutParams(params);

		separatorView = (ImageView) rootView.findViewById(R.id.ivSpr);

		tipsView = (TextView) rootView.findViewById(R.id.tvTips);
		alphaIndexView = (TextView) rootView.findViewById(R.id.tvAlpha);

		secondaryTextColor = getResources().getColor(R.color.colorSecondaryText);

		contactsList = (RecyclerView) rootView.findViewById(R.id.recycle_contacts);
		contactsList.setHasFixedSize(true);
		layoutManager = new LayoutManager(appContext);
		contactsList.setLayoutManager(layoutManager);
		contactsList.setItemAnimator(new DefaultItemAnimator());

		contactAdapter = new ContactsAdapter(activity, handler);

		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				LogUtil.logInfo(NAME, action);
				// An update whose "opr" extra is a lowercase letter loads that contact by id; any
				// other value falls back to ContactActivity.savedContact.
				if ("bratanex.contacts.CONTACT_UPDATE".equals(action)) {
					char opr = intent.getCharExtra("opr", (char) 0);
					if (opr >= 'a' && opr <= 'z') {
						long contactId = intent.getLongExtra("contact_id", -1);
						VCard contact = ContactLoader.loadContactById(appContext, contactId);
						// If the contact cannot be loaded, a stub carrying only the ids is still
						// passed on, so the adapter can act on it (VCard.dataId is the contact id,
						// VCard.contactId the raw contact id).
						if (contact == null) {
							contact = new VCard();
							contact.dataId = contactId;
							contact.contactId = intent.getLongExtra("raw_contact_id", -1);
						}
						// The operation letter is stored upper-cased, for example 'u' becomes 'U'.
						contact.sortMarker = Character.toUpperCase(opr);
						onContactChanged(contact);
					} else {
						onContactChanged(ContactActivity.savedContact);
					}
				} else if ("bratanex.contacts.CONTACT_IMPORT".equals(action)) {
					// An import refreshes the shared cache in the background and reloads the full
					// list (group -1).
					ContactCache.reloadCacheAsync(appContext);
					contactAdapter.loadContacts(appContext, -1);
					updateGroupTitle();
					contactAdapter.notifyDataSetChanged();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("bratanex.contacts.CONTACT_UPDATE");
		filter.addAction("bratanex.contacts.CONTACT_IMPORT");
		activity.registerReceiver(updateReceiver, filter);

		// searchEdit must be assigned before updateGroupTitle, which sets its hint.
		searchEdit = (EditText) rootView.findViewById(R.id.etSrch);
		updateGroupTitle();

		keyboardButton = (ImageView) rootView.findViewById(R.id.ivKeyb);

		// Posted instead of called directly, so setupViews runs after this method returns, with
		// every view and the adapter in place.
		handler.sendEmptyMessage(-4);
	}
}
