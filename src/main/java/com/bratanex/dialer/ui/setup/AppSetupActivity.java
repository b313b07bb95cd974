/*
 * Lets the user edit dialer preferences kept in the static SetupOptions and DssKeys fields.
 * onCreate copies the saved values into instance fields and wires each switch icon, spinner and
 * selection dialog to change only those copies. It also opens the ringtone picker, the DSS key
 * screen and the one-key dial screen. The ringtone is the one exception: onActivityResult writes
 * the pick straight to the system default. onDestroy compares the copies with the saved values
 * and, if any differ, writes them back, persists them and sends a dialer broadcast, so other
 * changes take effect only when the screen is destroyed.
 */
package com.bratanex.dialer.ui.setup;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratanex.util.SysUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.LogUtil;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.contacts.ContactLookup;
import com.bratanex.dialer.ui.DssKeys;
import com.bratanex.dialer.widget.CheckSpinnerDialog;

import java.util.List;

/*
 * 应用设置界面
 */
public class AppSetupActivity extends AppCompatActivity {

	private String[] callHistoryLimitOptions;
	private int historyLimit;
	private int historyLimitIndex;
	private Spinner historyLimitSpinner;
	private String ringtoneName;
	private TextView ringtoneView;
	private boolean callsIconOn;
	private boolean playToneEnabled;
	private boolean mistakeDialEnabled;
	private int dialPart;
	private boolean dssEnabled;
	/**
	 * Saved dial pad height, kept one below its position in dialpadSizes: a value of 1 is shown as
	 * entry 2.
	 */
	private int dialpadIndex;
	private String[] dialpadSizes;
	/**
	 * Saved dial background, offset the same way as dialpadIndex, so a value of 0 is shown as
	 * entry 1 of dialBgOptions.
	 */
	private int dialBgIndex;
	private String[] dialBgOptions;
	private EditText dssItemsInput;
	/**
	 * DSS key count read at start; onDestroy compares the edited count against it to decide
	 * whether anything changed.
	 */
	private int dssItems;

	/**
	 * Draws the switch from dssEnabled alone; the anchor view does not affect the result.
	 */
	private void setDssIconState(ImageView icon, View anchor) {
		setIconState(icon, dssEnabled);
	}

	private void setIconState(ImageView icon, boolean on) {
		icon.setImageResource(on ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
	}

	/**
	 * Finds activities that can handle the intent using default-category matching, logs each
	 * package/class pair, and returns the first one. Needs at least one match, since entry 0 is
	 * read without a size check.
	 */
	private ComponentName resolveComponent(Intent intent) {
		// Get a list of ringtone intents that can be handled
		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		final int count = resolveInfoList.size();
		for (int i = 0; i < count; i++) {
			LogUtil.logDebug("BrataNex.AppSetup", i + ": " + resolveInfoList.get(i).activityInfo.packageName + "/"
					+ resolveInfoList.get(i).activityInfo.name);
		}

		return new ComponentName(resolveInfoList.get(0).activityInfo.packageName, resolveInfoList.get(0).activityInfo.name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the request code the ringtone row passes to startActivityForResult, so only
		// picker results reach this branch. The picked URI becomes the system default phone
		// ringtone at once rather than in onDestroy, and its title is refreshed on screen.
		if (resultCode == RESULT_OK && requestCode == 101) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
			ringtoneName = ContactLookup.getRingtoneTitle(getApplicationContext(), uri);
			ringtoneView.setText(ringtoneName);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Devices where TeleConfig reports telephony get a separate layout; both layouts must
		// contain every view id looked up below.
		if (TeleConfig.isTeleAvailable()) {
			setContentView(R.layout.activity_app_setup_dev);
		} else {
			setContentView(R.layout.activity_app_setup);
		}
		
		findViewById(R.id.ivBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back only sets a cancelled result and finishes; the edited values are still
				// compared and written in onDestroy.
				AppSetupActivity.this.setResult(RESULT_CANCELED);
				AppSetupActivity.this.finish();
			}
		});
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		playToneEnabled = SetupOptions.playDialTone;
		callsIconOn = SetupOptions.showIcons;
		dialpadSizes = this.getResources().getStringArray(R.array.strs_sizes);
		dialBgOptions = this.getResources().getStringArray(R.array.strs_dial_bg);
		dialPart = SetupOptions.dialPadMode;
		dialpadIndex = SetupOptions.dialPadHeight;
		// Saved heights outside 0..2 fall back to 1, which keeps dialpadIndex + 1 between 1 and 3
		// when indexing dialpadSizes.
		if (dialpadIndex < 0 || dialpadIndex > 2)
			dialpadIndex = 1;
		mistakeDialEnabled = SetupOptions.antiMistakeDial;
		// On telephony devices, anti-mistake dialing always starts off, whatever value was saved.
		if(TeleConfig.isTeleAvailable()) {
			mistakeDialEnabled = false;
		}
		dialBgIndex = SetupOptions.dialBackground;

		// The DSS switch starts on every time instead of coming from saved settings.
		dssEnabled = true;
		dssItems = DssKeys.keyCount;

		callHistoryLimitOptions = this.getResources().getStringArray(R.array.array_call_history_limit);
		historyLimit = SetupOptions.maxRecents;

		Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
		ringtoneName = ContactLookup.getRingtoneTitle(getApplicationContext(), ringtoneUri);

		final ImageView callsIcon = (ImageView) findViewById(R.id.ivCallsIcon);
		setIconState(callsIcon, callsIconOn);
		callsIcon.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				callsIconOn = !callsIconOn;
				setIconState(callsIcon, callsIconOn);
			}
		});

		historyLimitSpinner = (Spinner) findViewById(R.id.spHistoryLimit);
		historyLimitIndex = 0;
		// Picks the spinner row whose number equals the saved limit. Non-numeric entries count as
		// 0, and if nothing matches the first row stays selected. For example, with options 50,
		// 100, 200 and a saved 100, row 1 is selected.
		for (int i = 0; i < callHistoryLimitOptions.length; ++i) {
			int limit = StringUtil.isNumeric(callHistoryLimitOptions[i]) ? Integer.parseInt(callHistoryLimitOptions[i]) : 0;
			if (limit == historyLimit) {
				historyLimitIndex = i;
				break;
			}
		}
		historyLimitSpinner.setSelection(historyLimitIndex);

		final ImageView playToneIcon = (ImageView) findViewById(R.id.ivPlayTone);
		setIconState(playToneIcon, playToneEnabled);
		playToneIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				playToneEnabled = !playToneEnabled;
				setIconState(playToneIcon, playToneEnabled);
			}
		});

		final TextView dialpadText = (TextView) findViewById(R.id.tvDialpad);
		// Entry dialpadIndex + 1 is the current size; for example, a saved height of 0 shows entry
		// 1.
		dialpadText.setText(dialpadSizes[dialpadIndex + 1]);
		findViewById(R.id.rlDialpad).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] selects = new String[1];
				selects[0] = dialpadSizes[dialpadIndex + 1];
				new CheckSpinnerDialog(AppSetupActivity.this, null, selects, dialpadSizes, null).build().setOnItemClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (null != v) {
							// The dialog passes the chosen option text as the clicked view's tag.
							// The text is matched back to its array position and stored one lower,
							// so picking entry 2 stores 1.
							String txt = (String) v.getTag();
							for (int i = 0; i < dialpadSizes.length; ++i) {
								if (dialpadSizes[i].equals(txt)) {
									dialpadText.setText(dialpadSizes[i]);
									dialpadIndex = i - 1;
									return;
								}
							}
						}
					}
				}).show();
			}
		});

		final ImageView dialPartIcon = (ImageView) findViewById(R.id.ivDialPart);
		// dialPart is a 0/1 mode: any nonzero value shows as on, and a click flips it between 0
		// and 1.
		setIconState(dialPartIcon, dialPart == 0 ? false : true);
		dialPartIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (dialPart == 0)
					dialPart = 1;
				else
					dialPart = 0;
				setIconState(dialPartIcon, dialPart == 0 ? false : true);
			}
		});

		final TextView dialBgText = (TextView) findViewById(R.id.tvDialBg);
		// The background uses the same one-off index as the dial pad size, and no range check is
		// made on the saved value.
		dialBgText.setText(dialBgOptions[dialBgIndex + 1]);
		findViewById(R.id.rlDialBg).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] selects = new String[1];
				selects[0] = dialBgOptions[dialBgIndex + 1];
				new CheckSpinnerDialog(AppSetupActivity.this, null, selects, dialBgOptions, null).build().setOnItemClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (null != v) {
							String txt = (String) v.getTag();
							for (int i = 0; i < dialBgOptions.length; ++i) {
								if (dialBgOptions[i].equals(txt)) {
									dialBgText.setText(dialBgOptions[i]);
									// Stored one below the array position, matching the +1 used
									// when displaying it.
									dialBgIndex = i - 1;
									return;
								}
							}
						}
					}
				}).show();
			}
		});

		final ImageView mistakeDialIcon = (ImageView) findViewById(R.id.ivMistakeDial);
		setIconState(mistakeDialIcon, mistakeDialEnabled);
		mistakeDialIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mistakeDialEnabled = !mistakeDialEnabled;
				setIconState(mistakeDialIcon, mistakeDialEnabled);
			}
		});

		// The DSS key and one-key dial screens are started without waiting for a result; nothing
		// they change is read back here.
		findViewById(R.id.llDssMgr).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AppSetupActivity.this, DssKeysSetupActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.llOneKeyDial).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AppSetupActivity.this, OnekeyDialActivity.class);
				startActivity(intent);
			}
		});

		dssItemsInput = (EditText) findViewById(R.id.etDssItems);
		dssItemsInput.setText(Integer.toString(dssItems));
		final View llDssItems = findViewById(R.id.llDssItems);

		final ImageView dssIcon = (ImageView) findViewById(R.id.ivDSS);
		setDssIconState(dssIcon, llDssItems);
		dssIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dssEnabled = !dssEnabled;
				setDssIconState(dssIcon, llDssItems);
			}
		});

		ringtoneView = (TextView) findViewById(R.id.tvRingtone);
		ringtoneView.setText(ringtoneName);
		View ringBut = findViewById(R.id.rlRing);
		ringBut.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// The picker opens on the current default ringtone, offers silent, hides the
				// default entry and shows the localized title.
				Intent in2 = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				in2.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				in2.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						RingtoneManager.getActualDefaultRingtoneUri(AppSetupActivity.this, RingtoneManager.TYPE_RINGTONE));

				// Allow the user to select silent
				in2.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				// Don't need default
				in2.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

				String title = getResources().getString(R.string.str_default_ring);
				in2.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
				if(TeleConfig.isTeleAvailable()) {
					// On telephony devices the picker activity is named explicitly, using the
					// first match from resolveComponent.
					in2.setComponent(resolveComponent(in2));
				}
				startActivityForResult(in2, 101);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Falls back to the count read at start when the field is empty or not numeric.
		int dssItemsValue = dssItems;
		String dssstr = dssItemsInput.getText().toString().trim();
		if (dssstr.length() > 0 && StringUtil.isNumeric(dssstr)) {
			// The parsed value is clamped below; for example, 5 becomes 8 and 100 becomes 64.
			dssItemsValue = Integer.parseInt(dssstr);
			// Clamp the DSS item count to 8..64
			if (dssItemsValue < 8) {
				dssItemsValue = 8;
			} else if (dssItemsValue > 64) {
				dssItemsValue = 64;
			}
		}

		// The selected option is parsed the same way as in onCreate, so a non-numeric choice is
		// saved as 0.
		String history = this.callHistoryLimitOptions[historyLimitSpinner.getSelectedItemPosition()];
		int iHistory = StringUtil.isNumeric(history) ? Integer.parseInt(history) : 0;
		// Writes only when some edited value differs from the saved statics. dssEnabled is
		// compared with, and stored in, SetupOptions.settingsLoaded.
		if (callsIconOn != SetupOptions.showIcons || iHistory != SetupOptions.maxRecents || playToneEnabled != SetupOptions.playDialTone
				|| dialpadIndex != SetupOptions.dialPadHeight || dialPart != SetupOptions.dialPadMode || dialBgIndex != SetupOptions.dialBackground
				|| mistakeDialEnabled != SetupOptions.antiMistakeDial
				|| dssEnabled != SetupOptions.settingsLoaded
				|| dssItemsValue != dssItems) {
			SetupOptions.showIcons = callsIconOn;
			SetupOptions.maxRecents = iHistory;
			SetupOptions.playDialTone = playToneEnabled;
			SetupOptions.dialPadHeight = dialpadIndex;
			SetupOptions.dialPadMode = dialPart;
			SetupOptions.antiMistakeDial = mistakeDialEnabled;
			SetupOptions.dialBackground = dialBgIndex;
			SetupOptions.settingsLoaded = dssEnabled;
			DssKeys.keyCount = dssItemsValue;
			// The statics are updated first so that saveSettings persists the new values. The
			// broadcast then carries act SETUPUI and msg ON or OFF, which reflects only the call
			// icon setting.
			SetupOptions.saveSettings(getApplicationContext());
			Bundle bundle = new Bundle();
			Intent intent = new Intent("bratanex.dialer.ACTION");
			bundle.putString("act", "SETUPUI");
			bundle.putString("msg", callsIconOn ? "ON" : "OFF");
			intent.putExtras(bundle);

			SysUtil.sendDialerBroadcast(getApplicationContext(), intent);
		}
		// super is called last, after the EditText and spinner have been read.
		super.onDestroy();
	}
}
