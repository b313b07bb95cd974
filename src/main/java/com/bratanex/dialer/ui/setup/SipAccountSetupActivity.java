/*
 * Lets the user edit the SIP accounts loaded from storage, one account at a time, picked with a
 * spinner. The form is filled from an account object by loadAccount and copied back into that same
 * object by saveAccount. Changing the selection saves the shown account before loading the next,
 * and onDestroy saves the form and writes the whole list back to storage. Codec order and choice
 * are edited in a popup with a drag-reorderable list, whose enabled codecs are copied into
 * codecView when the popup is dismissed. The local region is picked in another activity started
 * for a result.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.extra.DividerDecoration;
import com.bratanex.extra.WindowDimmer;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.util.List;

public class SipAccountSetupActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * Loaded in onCreate and changed in place by saveAccount; nothing is written to storage until
	 * onDestroy.
	 */
	private List<SipAccount> accounts = null;
	/**
	 * Index of the account the form shows; saveAccount writes into this entry, so it must be
	 * changed only after saving.
	 */
	private int selectedAccountIndex;
	private int accountCount;

	/**
	 * Switch states live in these fields because the icons only display them; loadAccount copies
	 * them in, the icon listeners flip them, and saveAccount writes them back.
	 */
	private boolean autoAnswerEnabled;
	private boolean rfc3262Enabled;
	private boolean mobiZeroEnabled;
	private boolean bundSubsetEnabled;

	private Spinner accountSpinner;
	private Spinner transportSpinner;
	private Spinner dtmfSpinner;
	private Spinner extSelectorSpinner;
	private Spinner videoModeSpinner;
	private Spinner videoSizeSpinner;
	private Spinner videoRateSpinner;
	private TextView localRegionView;
	private TextView codecView;
	private EditText statusInput;
	private EditText labelInput;
	private EditText userInput;
	private EditText userIdInput;
	private EditText passwordInput;
	private EditText domainInput;
	private EditText proxyInput;
	private EditText expiresInput;
	private EditText displayNameInput;
	private ImageView autoAnswerIcon;
	private ImageView rfc3262Icon;
	private ImageView mobiZeroIcon;
	private ImageView bundSubsetIcon;

	private String registeredText;
	private String registerFailedText;
	private String notUsedText;

	private boolean passwordVisible = false;

	private CodecListAdapter mCodecAdapter;
	private PopupWindow mCodecPopup;
	private ItemTouchHelper mTouchHelper;

	/**
	 * The codec adapter is given this handler; a message with what == -2 makes the popup list
	 * redraw all its rows.
	 */
	private Handler popupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -2:
					mCodecAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Read each time the popup opens and used to tint the row being dragged.
	 */
	private int highlightColor;

	/**
	 * Acts as a toggle: if a popup reference already exists, dismissCodecPopup closes it and
	 * returns true, so nothing new is built.
	 */
	private void showCodecPopup(View anchor) {
		if (dismissCodecPopup(0) == false) {
			LayoutInflater inflater = getLayoutInflater();
			View popupView = inflater.inflate(R.layout.pop_codec_selector, null);

			// Popup is a quarter wider than the codec row text, e.g. 400 px becomes 400 * 125 /
			// 100 = 500 px.
			mCodecPopup = new PopupWindow(popupView, codecView.getWidth() * 125 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Dims the activity behind the popup; the dismiss listener restores full alpha.
			WindowDimmer.setBackgroundAlpha(this, 0.6f);

			highlightColor = getResources().getColor(R.color.colorPrimaryLight);

			RecyclerView list = (RecyclerView) popupView.findViewById(R.id.rvCodecs);
			list.setLayoutManager(new LinearLayoutManager(this));
			list.setItemAnimator(new DefaultItemAnimator());

			DividerDecoration deco = new DividerDecoration(1);
			deco.setColor(getResources().getColor(R.color.colorHintDivider));
			deco.setOffsets(LogUtil.dipToPx(this, 12.0f), LogUtil.dipToPx(this, 8.0f));
			list.addItemDecoration(deco);

			// The adapter is kept across openings, but setCodecList reloads it each time from the
			// text currently in codecView.
			if (mCodecAdapter == null) {
				mCodecAdapter = new CodecListAdapter(getApplicationContext(), popupHandler);
			}
			mCodecAdapter.setCodecList(codecView.getText().toString());
			list.setAdapter(mCodecAdapter);

			int itemSize = getResources().getDimensionPixelSize(R.dimen.contact_item_height);
			// Fixes the list height to show every codec: each row plus a 1 px divider, plus 2 px,
			// e.g. 48 px rows and 5 codecs give 49 * 5 + 2 = 247 px.
			list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (itemSize + 1) * mCodecAdapter.getCodecCount() + 2));

			// Only vertical drags are allowed and swiping is off, which is why onSwiped does
			// nothing.
			mTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

				@Override
				public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
					final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
					final int swipeFlags = 0;
					return makeMovementFlags(dragFlags, swipeFlags);
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				}

				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
					// Moves the entry in the adapter's data first, then reports the move and
					// redraws every row between the two positions, e.g. from 1 to 3 refreshes 3
					// rows starting at 1.
					final int fromPos = viewHolder.getAdapterPosition();
					final int toPos = target.getAdapterPosition();

					mCodecAdapter.moveItem(fromPos, toPos);
					mCodecAdapter.notifyItemMoved(fromPos, toPos);
					if (fromPos < toPos) {
						mCodecAdapter.notifyItemRangeChanged(fromPos, toPos - fromPos + 1);
					} else {
						mCodecAdapter.notifyItemRangeChanged(toPos, fromPos - toPos + 1);
					}

					return true;
				}

				@Override
				public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
					// Tints the row when a drag starts; clearView sets it back to transparent once
					// the row is dropped.
					if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
						viewHolder.itemView.setBackgroundColor(highlightColor);
					}
					super.onSelectedChanged(viewHolder, actionState);
				}

				@Override
				public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
					super.clearView(recyclerView, viewHolder);
					viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
				}

			});
			mTouchHelper.attachToRecyclerView(list);

			// Focusable so the popup takes touches and the back key; a background drawable is set
			// so it can be dismissed that way.
			mCodecPopup.setOutsideTouchable(false);
			mCodecPopup.setFocusable(true);
			mCodecPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// On any dismissal the enabled codecs go into codecView, where saveAccount reads them,
			// and the popup reference is cleared so the next click opens a new one.
			mCodecPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					codecView.setText(mCodecAdapter.getEnabledCodecs());
					mCodecPopup = null;
					WindowDimmer.setBackgroundAlpha(SipAccountSetupActivity.this, 1.0f);
				}
			});
			// Placed at the bottom-left of the window holding codecView.
			mCodecPopup.showAtLocation(codecView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		}
	}

	private void setSwitchImage(ImageView v, boolean state) {
		v.setImageResource(state ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
	}

	/**
	 * A null account leaves the form unchanged; spinner positions are taken directly from the
	 * account's integer fields.
	 */
	private void loadAccount(SipAccount account) {
		if (account != null) {
			labelInput.setText(account.getLabel());
			userInput.setText(account.getUserName());
			userIdInput.setText(account.getUserId());
			passwordInput.setText(account.getPassword());
			domainInput.setText(account.getDomain());
			transportSpinner.setSelection(account.getTransport());
			displayNameInput.setText(account.getDisplayName());
			proxyInput.setText(account.getProxy());
			expiresInput.setText(Integer.toString(account.getExpires()));
			codecView.setText(account.getAudioPayloads());
			dtmfSpinner.setSelection(account.getDtmfType());

			String local = account.getArea();
			if (local == null || local.length() < 1) {
				localRegionView.setText("");
			} else {
				localRegionView.setText(local);
			}
			String prefix = account.getExtPrefixValue();

			// The prefix is matched by text against spinner entries 1 to 10, entry 0 meaning no
			// prefix, the same mapping saveAccount uses; with no match the selection stays where
			// it was.
			if (prefix != null) {
				for (int i = 1; i < 11; ++i) {
					Object text = extSelectorSpinner.getItemAtPosition(i);
					if (prefix.equals(text)) {
						extSelectorSpinner.setSelection(i);
						break;
					}
				}
			} else {
				extSelectorSpinner.setSelection(0);
			}
			videoModeSpinner.setSelection(account.getVideoMode());
			videoSizeSpinner.setSelection(account.getVideoSize());
			videoRateSpinner.setSelection(account.getVideoRate());

			autoAnswerEnabled = account.isAutoAnswer();
			rfc3262Enabled = account.isRfc3262();
			mobiZeroEnabled = account.isStripInMobileZero();
			bundSubsetEnabled = account.isBindEnable();
			setSwitchImage(autoAnswerIcon, autoAnswerEnabled);
			setSwitchImage(rfc3262Icon, rfc3262Enabled);
			setSwitchImage(mobiZeroIcon, mobiZeroEnabled);
			setSwitchImage(bundSubsetIcon, bundSubsetEnabled);

			// Only accounts with credentials are queried; a status of zero or more shows as
			// registered, a negative one as failed.
			if (account.hasCredentials()) {
				int ret = DialHelper.getInstance(getApplicationContext()).queryStatus(account.getLineId());
				if (ret >= 0) {
					statusInput.setText(registeredText);
				} else {
					statusInput.setText(registerFailedText);
				}
			} else {
				statusInput.setText(notUsedText);
			}
		}
	}

	/**
	 * Returns true whenever a popup reference existed, even if it was no longer showing, and false
	 * otherwise.
	 */
	private boolean dismissCodecPopup(int returnKey) {
		boolean ret = false;
		if (mCodecPopup != null) {
			ret = true;
			if (mCodecPopup.isShowing()) {
				// Codecs are copied before dismiss so codecView is current even if this runs
				// before the listener does.
				codecView.setText(mCodecAdapter.getEnabledCodecs());
				mCodecPopup.dismiss();
			}
			mCodecPopup = null;
		}
		return ret;
	}

	/**
	 * Writes every form value into the selected account in memory only; callers must call it
	 * before changing selectedAccountIndex.
	 */
	private void saveAccount() {
		accounts.get(selectedAccountIndex).setLabel(labelInput.getText().toString());
		accounts.get(selectedAccountIndex).setUserName(userInput.getText().toString());
		accounts.get(selectedAccountIndex).setUserId(userIdInput.getText().toString());
		accounts.get(selectedAccountIndex).setPassword(passwordInput.getText().toString());
		accounts.get(selectedAccountIndex).setDomain(domainInput.getText().toString());
		accounts.get(selectedAccountIndex).setTransport(transportSpinner.getSelectedItemPosition());
		accounts.get(selectedAccountIndex).setDisplayName(displayNameInput.getText().toString());
		accounts.get(selectedAccountIndex).setProxy(proxyInput.getText().toString());

		// Non-numeric text gives -1, and only values above 30 are stored, e.g. "3600" is saved
		// while "20" or "" keep the account's previous value.
		String expiresTextString = expiresInput.getText().toString();
		int expires = -1;

		if (StringUtil.isNumeric(expiresTextString)) {
			expires = Integer.parseInt(expiresTextString);
		}

		if (expires > 30) {
			accounts.get(selectedAccountIndex).setExpires(expires);
		}

		String local = localRegionView.getText().toString();
		// Blank text and text starting with ">" are both stored as an empty area.
		if (local.length() < 1 || local.startsWith(">")) {
			local = "";
		}

		accounts.get(selectedAccountIndex).setArea(local);

		String extPrefix = (String) extSelectorSpinner.getSelectedItem();
		int position = extSelectorSpinner.getSelectedItemPosition();
		// Position 0 stores a null prefix, which loadAccount turns back into position 0.
		if(position==0) {
			extPrefix=null;
		}
		accounts.get(selectedAccountIndex).setExtPrefix(extPrefix);
		accounts.get(selectedAccountIndex).setAudioPayloads(codecView.getText().toString());
		accounts.get(selectedAccountIndex).setDtmfType(dtmfSpinner.getSelectedItemPosition());
		accounts.get(selectedAccountIndex).setVideoMode(videoModeSpinner.getSelectedItemPosition());
		accounts.get(selectedAccountIndex).setVideoSize(videoSizeSpinner.getSelectedItemPosition());
		accounts.get(selectedAccountIndex).setVideoRate(videoRateSpinner.getSelectedItemPosition());
		accounts.get(selectedAccountIndex).setAutoAnswer(autoAnswerEnabled);
		accounts.get(selectedAccountIndex).setRfc3262(rfc3262Enabled);
		accounts.get(selectedAccountIndex).setStripInMobileZero(mobiZeroEnabled);
		accounts.get(selectedAccountIndex).setBindEnable(bundSubsetEnabled);

	}

	private void openRegionSelector() {
		Intent intent = new Intent();
		intent.setClass(this, RegionSelectorActivity.class);
		intent.putExtra("action", "sip_local");
		// Request code 101 is the one onActivityResult checks.
		startActivityForResult(intent, 101);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful result with a non-null "code" extra changes the region shown.
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				String code = intent.getStringExtra("code");
				intent.getStringExtra("region");
				if (code != null) {
					localRegionView.setText(code);
				}
			}
		}
	}

	/**
	 * Views must all be found before the final loadAccount call, which fills the form from the
	 * first account.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_account_setup);

		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Back hides the keyboard and finishes with RESULT_CANCELED; the edits are still saved in
		// onDestroy.
		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					View view = getCurrentFocus();
					if (view != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}

				setResult(RESULT_CANCELED);
				finish();
			}
		});

		registeredText = getResources().getString(R.string.sip_registered);
		registerFailedText = getResources().getString(R.string.sip_register_failed);
		notUsedText = getResources().getString(R.string.sip_not_used);

		statusInput = (EditText) findViewById(R.id.etSipStatus);
		labelInput = (EditText) findViewById(R.id.etSipLabel);
		userInput = (EditText) findViewById(R.id.etSipUser);
		userIdInput = (EditText) findViewById(R.id.etSipUserId);
		passwordInput = (EditText) findViewById(R.id.etSipPasswd);
		domainInput = (EditText) findViewById(R.id.etSipDomain);
		displayNameInput = (EditText) findViewById(R.id.etSipDispalyName);
		proxyInput = (EditText) findViewById(R.id.etSipProxy);
		expiresInput = (EditText) findViewById(R.id.etExpires);
		localRegionView = (TextView) findViewById(R.id.tvSipLocal);
		codecView = (TextView) findViewById(R.id.tvSipCodec);
		autoAnswerIcon = (ImageView) findViewById(R.id.ivAutoAnswer);
		rfc3262Icon = (ImageView) findViewById(R.id.ivRfc3262);
		mobiZeroIcon = (ImageView) findViewById(R.id.ivMobiZero);
		bundSubsetIcon = (ImageView) findViewById(R.id.ivBundSubset);

		final View extSelectorIcon = findViewById(R.id.ivExtSpr);
		final View bundSubsetRow = findViewById(R.id.llBundSubset);
		
		
		// Status is display-only and set by loadAccount.
		statusInput.setEnabled(false);

		// Without telephony support the credential fields cannot be edited, and the extension
		// prefix icon and the bind row are hidden.
		if (!TeleConfig.isTeleAvailable()) {
			userInput.setEnabled(false);
			userIdInput.setEnabled(false);
			passwordInput.setEnabled(false);
			domainInput.setEnabled(false);
			proxyInput.setEnabled(false);
			extSelectorIcon.setVisibility(View.GONE);
			bundSubsetRow.setVisibility(View.GONE);
		}

		View visiView = findViewById(R.id.ivVisible);
		visiView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the password between plain and masked input each tap.
				passwordVisible = !passwordVisible;
				if (passwordVisible) {
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		accounts = SipAccount.loadAccounts(getApplicationContext());
		accountCount = accounts.size();

		accountSpinner = (Spinner) findViewById(R.id.spSipSelector);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
		// Entries are labelled SIP1 to SIPn, so spinner position i is list index i.
		for (int i = 1; i <= accountCount; ++i) {
			spinnerAdapter.add("SIP" + i);
		}
		accountSpinner.setAdapter(spinnerAdapter);
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Saving before changing the index sends the edits to the account that was on
				// screen; a spinner also reports its first selection after layout, and by then the
				// form already holds that account, so it is saved unchanged.
				saveAccount();
				selectedAccountIndex = position;
				loadAccount(accounts.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		transportSpinner = (Spinner) findViewById(R.id.spSipTransport);

		autoAnswerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				autoAnswerEnabled = !autoAnswerEnabled;
				setSwitchImage(autoAnswerIcon, autoAnswerEnabled);
			}
		});
		rfc3262Icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rfc3262Enabled = !rfc3262Enabled;
				setSwitchImage(rfc3262Icon, rfc3262Enabled);
			}
		});
		mobiZeroIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mobiZeroEnabled = !mobiZeroEnabled;
				setSwitchImage(mobiZeroIcon, mobiZeroEnabled);
			}
		});
		bundSubsetIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bundSubsetEnabled = !bundSubsetEnabled;
				setSwitchImage(bundSubsetIcon, bundSubsetEnabled);
			}
		});

		findViewById(R.id.rlSipLocal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRegionSelector();
			}
		});

		final View codecRow = findViewById(R.id.rlSipCodec);
		codecRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCodecPopup(codecRow);
			}
		});

		// These spinners are found before loadAccount below sets their selections.
		dtmfSpinner = (Spinner) findViewById(R.id.spSipDtmf);
		extSelectorSpinner = (Spinner) findViewById(R.id.spSipExtSelector);
		videoModeSpinner = (Spinner) findViewById(R.id.spSipVideoMode);
		videoSizeSpinner = (Spinner) findViewById(R.id.spSipVideoSize);
		videoRateSpinner = (Spinner) findViewById(R.id.spSipVideoRate);

		// Starts on the first account; an empty list makes get(0) throw IndexOutOfBoundsException.
		selectedAccountIndex = 0;
		loadAccount(accounts.get(selectedAccountIndex));
	}

	@Override
	protected void onDestroy() {
		// The popup is closed first so its codec choice reaches codecView before saveAccount reads
		// it; then the form is saved and the whole list written to storage.
		dismissCodecPopup(0);
		saveAccount();
		SipAccount.saveAccounts("setup", getApplicationContext(), accounts);
		SipAccount.loadAccounts(getApplicationContext());
		super.onDestroy();
	}
}
