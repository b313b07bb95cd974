/*
 * Shows and edits the PSTN dialing settings. onCreate copies the stored values from PstnConfig,
 * PhoneNumberLocator and SetupOptions into fields and draws each flag as an on/off image. Taps
 * change only the fields, and most controls react only when TeleConfig reports telephony as
 * available. The area code comes from a region picker (request 101), and the extension switch is
 * read again when the extension screen (request 102) returns. onDestroy compares the fields with
 * the stored values and, if any differ, writes all of them back together.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.tele.pstn.PstnConfig;

/**
 * PSTN settings main activity.
 */
public class PstnSetupActivity extends android.support.v7.app.AppCompatActivity {

	private TextView areaCodeView;
	private EditText countryCodeInput;
	private Spinner flashTimeSpinner;
	private ImageView extSwitch, dialModeSwitch, notUsePstnSwitch, stripZeroSwitch, ringAfterSwitch;
	
	/**
	 * pstnSettingsView is hidden while notUsePstn is on.
	 */
	private View pstnSettingsView, dialModeView;
	
	/**
	 * Working copies of the stored settings; nothing is written back until onDestroy.
	 */
	private String areaCode, savedPrefix, originalCountryCode;
	private boolean ringAfter, stripMobileZero;
	
	private String[] flashTimeOptions;
	private int flashTime, flashIndex;
	private boolean mobileDialMode, extEnabled, notUsePstn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pstn_setup);
		getWindow().setSoftInputMode
				(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		View ivBack = findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager manager = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
				if (manager.isActive()) {
					View view = getCurrentFocus();
					if (view != null) {
						manager.hideSoftInputFromWindow
							(view.getWindowToken(), 0);
					}
				}
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		// Called before SetupOptions.mobileMode is read below.
		SetupOptions.init(getApplicationContext());
		
		flashTimeOptions = getResources().getStringArray(R.array.array_pstn_flash_ms);
		
		pstnSettingsView = findViewById(R.id.llPstnSet);
		countryCodeInput = (EditText)findViewById(R.id.etCountryCode);
		areaCodeView = (TextView)findViewById(R.id.tvAreacode);
		extSwitch = (ImageView)findViewById(R.id.ivExtSet);
		dialModeSwitch = (ImageView)findViewById(R.id.ivMobileDialMode);
		notUsePstnSwitch = (ImageView)findViewById(R.id.ivNotUsePstn);
		stripZeroSwitch = (ImageView)findViewById(R.id.ivStripMobileZero);
		ringAfterSwitch = (ImageView)findViewById(R.id.ivRingAfter);
		flashTimeSpinner = (Spinner)findViewById(R.id.etFlashTime);
		
		originalCountryCode = PhoneNumberLocator.countryPrefix;
		areaCode = PstnConfig.getAreaCode();
		extEnabled = PstnConfig.isExtEnabled();
		savedPrefix = PstnConfig.getExtNo();
		notUsePstn = PstnConfig.isNotUsePstn();
		stripMobileZero = PstnConfig.isStripInMobileZero();
		ringAfter = PstnConfig.isRingingAfterNumber();
		flashTime = PstnConfig.getFlashTime();
		mobileDialMode = SetupOptions.mobileMode;
		
		countryCodeInput.setText(originalCountryCode);
		// A missing or empty area code shows a placeholder instead of the code.
		if (areaCode == null || areaCode.length() < 1) {
			areaCodeView.setText(">  ");
		} else {
			areaCodeView.setText(areaCode);
		}
		
		setSwitchState(extSwitch, extEnabled);
		setSwitchState(dialModeSwitch, mobileDialMode);
		setSwitchState(notUsePstnSwitch, notUsePstn);
		setSwitchState(stripZeroSwitch, stripMobileZero);
		setSwitchState(ringAfterSwitch, ringAfter);
		
		// options end with a two-character unit suffix
		flashIndex = 0;
		// E.g. a stored flash time of 300 matches the entry whose number part is 300; if no entry
		// matches, the first one stays selected.
		for (int ix = 0; ix < flashTimeOptions.length; ++ix) {
			int val = Integer.parseInt(flashTimeOptions[ix]
					.substring(0, flashTimeOptions[ix].length() - 2));
			if (val == flashTime) {
				flashIndex = ix;
				break;
			}
		}
		
		flashTimeSpinner.setSelection(flashIndex);
		extSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without telephony the switch keeps its state, but a switch that is already on
				// still opens the extension screen, expanded.
				if (TeleConfig.isTeleAvailable()) {
					extEnabled = !extEnabled;
				}
				setSwitchState(extSwitch, extEnabled);
				if (extEnabled) {
					openExtensionSetup(true);
				}
			}
		});
		
		View areacodeBtn = findViewById(R.id.rlAreacode);
		View extSetBtn = findViewById(R.id.llExtSet);
		dialModeView = findViewById(R.id.llDialMode);
		updatePstnVisibility();
		// The region, extension, dial-mode, not-use-PSTN and strip-zero controls get listeners
		// only when telephony is available; the ring-after switch below always gets one.
		if (TeleConfig.isTeleAvailable()) {
			areacodeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openRegionSelector();
				}
			});
			extSetBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openExtensionSetup(false);
				}
			});
			dialModeSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mobileDialMode = !mobileDialMode;
					setSwitchState(dialModeSwitch, mobileDialMode);
				}
			});
			notUsePstnSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notUsePstn = !notUsePstn;
					setSwitchState(notUsePstnSwitch, notUsePstn);
					// Turning not-use-PSTN on hides the PSTN settings block, and turning it off
					// shows the block again.
					updatePstnVisibility();
				}
			});
			stripZeroSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stripMobileZero = !stripMobileZero;
					setSwitchState(stripZeroSwitch, stripMobileZero);
				}
			});
		}
		ringAfterSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ringAfter = !ringAfter;
				setSwitchState(ringAfterSwitch, ringAfter);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returned code replaces the area code and is shown followed by its region name; a null
		// code leaves everything unchanged.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			String value = data.getStringExtra("code");
			String region = data.getStringExtra("region");

			if (value != null) {
				areaCode = value;
				areaCodeView.setText(areaCode + " " + region);
			}
		} else if (requestCode == 102) {
			extEnabled = PstnConfig.isExtEnabled();
			setSwitchState(extSwitch, extEnabled);
		}
	}
	
	private void setSwitchState(ImageView v, boolean on) {
		v.setImageResource(on ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
	}

	private void openExtensionSetup(boolean expand) {
		Intent intent = new Intent();
		intent.setClass(this, ExtensionSetupActivity.class);
		intent.putExtra("expand", expand);
		startActivityForResult(intent, 102);
	}

	private void openRegionSelector() {
		Intent intent = new Intent();
		intent.setClass(this, RegionSelectorActivity.class);

		startActivityForResult(intent, 101);
	}
	
	private void updatePstnVisibility() {
		pstnSettingsView.setVisibility(notUsePstn ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onDestroy() {
		// Settings are saved only here, when the activity is destroyed.
		String country = countryCodeInput.getText().toString();
		String area = areaCode;
		// Any single difference triggers a write of every setting; the spinner is compared by
		// position against the index found in onCreate.
		if (!isSameText(country, originalCountryCode)
				|| !isSameText(area, PstnConfig.getAreaCode())
				|| extEnabled != PstnConfig.isExtEnabled()
				|| notUsePstn != PstnConfig.isNotUsePstn()
				|| stripMobileZero != PstnConfig.isStripInMobileZero()
				|| ringAfter != PstnConfig.isRingingAfterNumber()
				|| flashIndex != flashTimeSpinner.getSelectedItemPosition()
				|| mobileDialMode != SetupOptions.mobileMode) {
			PhoneNumberLocator.matchCountryCode(country);
			PstnConfig.setExtEnable(getApplicationContext(), extEnabled);
			PstnConfig.setStripInMobileZero(getApplicationContext(), stripMobileZero);
			PstnConfig.setRingingAfterNumber(getApplicationContext(), ringAfter);
			// The selected entry's number part becomes the new flash time, e.g. an entry of 500
			// plus its suffix gives 500.
			String val = flashTimeOptions[flashTimeSpinner.getSelectedItemPosition()];
			flashTime = Integer.parseInt(val.substring(0, val.length() - 2));
			PstnConfig.setFlashTime(getApplicationContext(), flashTime);
			PstnConfig.setNotUsePstn(getApplicationContext(), notUsePstn);
			PstnConfig.setAreaCode(getApplicationContext(), area);
			SetupOptions.mobileMode = mobileDialMode;
			SetupOptions.saveSettings(getApplicationContext());
		}
		super.onDestroy();
	}

	/**
	 * Null equals only null, and two empty strings count as the same; otherwise the texts must
	 * match exactly, so null and "" differ, as do "021" and "21".
	 */
	private boolean isSameText(String text1, String text2) {
		boolean same = true;

		if (text1 == null && text2 == null) {
			same = true;
		} else if (text1 == null || text2 == null) {
			same = false;
		} else if (text1.length() != 0 || text2.length() != 0) {
			if (text1.length() != text2.length()) {
				same = false;
			} else {
				same = text1.equals(text2);
			}
		}
		return same;
	}
}
