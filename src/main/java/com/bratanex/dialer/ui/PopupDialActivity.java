/*
 * Shows one contact as a popup from which the user can dial, text, copy a number or send email.
 * onCreate reads the contact id from the launching intent, loads the contact, and builds one row
 * for each usable phone number and email address through addPhoneRow and addEmailRow. Each row
 * keeps its number or address as its view tag, and the click listeners read it back from there.
 * Phone taps go through dialNumber to the shared DialHelper and pass the loaded contact's revision
 * field, so contact must be set before any row exists. When the only usable entry is a phone
 * number, it is dialed straight away, and the popup closes itself once another activity is on top.
 */
package com.bratanex.dialer.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactActivity;
import com.bratanex.dialer.contacts.ContactLoader;
import com.bratanex.dialer.contacts.VCard;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.util.HashMap;
import java.util.List;

public class PopupDialActivity extends Activity {

	private LinearLayout phoneList;
	private LinearLayout emailList;
	private VCard contact;
	private String withSource;
	/**
	 * Phone type labels, loaded on first use and indexed directly by the VCard phone type.
	 */
	private String[] phoneTypes;

	/**
	 * Loads the string array once and then indexes it by phoType, so a type outside the array's
	 * range throws instead of returning a fallback label.
	 */
	private String getPhoneTypeLabel(int phoType) {
		if (phoneTypes == null) {
			phoneTypes = getResources().getStringArray(R.array.strs_phone_type);
		}
		return phoneTypes[phoType];
	}

	private void addEmailRow(String email) {
		// Inflated without a parent, then attached to the email list.
		LinearLayout emailRow = (LinearLayout) getLayoutInflater().inflate(R.layout.item_contact_email, null);
		emailList.addView(emailRow);

		// The address is kept as the tag, and the click listener reads the tag rather than a
		// captured variable.
		emailRow.setTag(email);
		emailRow.setOnTouchListener(rowTouchListener);
		emailRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = (String) v.getTag();
				// Needs an '@' after the first character: "a@b" passes, while "@b" and "ab" do
				// nothing.
				if (email != null && email.indexOf('@') > 0) {
					try {
						// Hands the address to a mail app with a mailto SENDTO intent, then closes
						// the popup.
						Intent data = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
						startActivity(data);
						finish();
					} catch (Exception e) {
						// Only the failure where no app can handle the intent shows a toast; any
						// other exception is dropped without notice.
						if (e.getMessage().startsWith("No Activity found to handle Intent")) {
							Toast.makeText(getApplicationContext(), R.string.str_verfy_email_client, Toast.LENGTH_LONG).show();
						}
					}
				}
			}

		});

		// The row layout also serves the editing form, so the label and edit field are hidden and
		// the display view is shown.
		TextView tvLabel = (TextView) emailRow.findViewById(R.id.tvLabel);
		tvLabel.setVisibility(View.GONE);
		RelativeLayout llView = (RelativeLayout) emailRow.findViewById(R.id.llView);
		llView.setVisibility(View.VISIBLE);

		TextView tvData = (TextView) emailRow.findViewById(R.id.tvData);
		tvData.setText(email);

		TextView tvDesc = (TextView) emailRow.findViewById(R.id.tvDesc);
		tvDesc.setText(R.string.str_email);

		View etData = emailRow.findViewById(R.id.etData);
		etData.setVisibility(View.GONE);
	}

	private void addPhoneRow(String phone, long msgrId, int phoType) {

		LinearLayout phoneRow = (LinearLayout) getLayoutInflater().inflate(R.layout.item_contact_phone, null);
		phoneList.addView(phoneRow);

		phoneRow.setTag(phone);
		phoneRow.setOnTouchListener(rowTouchListener);
		phoneRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = (String) v.getTag();
				// Numbers shorter than three characters are ignored on tap and on long press
				// alike.
				if (phone != null && phone.length() >= 3) {
					dialNumber(phone);
				}
			}

		});
		phoneRow.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				String phone = (String) v.getTag();
				if (phone != null && phone.length() >= 3) {
					// Copies the raw number to the clipboard under the "number" label; returning
					// true keeps the tap from dialing as well.
					StringUtil.copyText(PopupDialActivity.this, phone, getResources().getString(R.string.str_number));
				}
				return true;
			}

		});

		ImageView ivMark = (ImageView) phoneRow.findViewById(R.id.ivMark);
		ivMark.setVisibility(View.GONE);
		TextView tvLabel = (TextView) phoneRow.findViewById(R.id.tvLabel);
		tvLabel.setVisibility(View.GONE);
		TextView tvData = (TextView) phoneRow.findViewById(R.id.tvData);
		// The displayed number is formatted with spaces as the separator.
		tvData.setText(PhoneNumberLocator.formatNumber(getApplicationContext(), phone, ' '));

		TextView tvDesc = (TextView) phoneRow.findViewById(R.id.tvDesc);
		// Separators are stripped before the location lookup, e.g. "(010) 123-45" becomes
		// "01012345".
		String number = phone.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
		// Any location found follows the type label after two spaces; with none, only the label is
		// shown.
		String loc = PhoneNumberLocator.getLocation(getApplicationContext(), number, (HashMap) null);
		if (loc == null) {
			loc = "";
		} else {
			loc = "  " + loc;
		}
		tvDesc.setText(getPhoneTypeLabel(phoType) + loc);

		ImageView ivMsgr = (ImageView) phoneRow.findViewById(R.id.ivMsgr);
		// The SMS icon appears only when SimHelper.sim1SerialNumber is set and the number has at
		// least five characters.
		if (SimHelper.sim1SerialNumber != null && phone != null && phone.length() >= 5) {
			ivMsgr.setVisibility(View.VISIBLE);
			ivMsgr.setOnTouchListener(iconTouchListener);
			ivMsgr.setTag(phone);
			ivMsgr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Object objTag = v.getTag();
					if (objTag == null) {
						return;
					}
					String phone = (String) objTag;
					try {
						// Opens an smsto intent with an empty body and closes the popup; a failed
						// launch is ignored.
						Intent message = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
						message.putExtra("sms_body", "");
						startActivity(message);
						finish();
					} catch (Exception e) {
					}
				}

			});
		} else {
			ivMsgr.setVisibility(View.GONE);
		}

		ImageView ivWxin = (ImageView) phoneRow.findViewById(R.id.ivWxin);
		// msgrId comes from the phone's info rowId, or -1 when there is none, so any value that is
		// not positive hides the icon.
		if (msgrId <= 0) {
			ivWxin.setVisibility(View.GONE);
		} else {
			ivWxin.setOnTouchListener(iconTouchListener);
			ivWxin.setTag(msgrId);
			ivWxin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Object objTag = v.getTag();
					if (objTag == null) {
						return;
					}
					// The tag was stored as an autoboxed long, hence the cast to Long.
					long wxid = ((Long) objTag).longValue();
					LogUtil.openWeChatProfile(PopupDialActivity.this, wxid);
				}

			});
		}

		RelativeLayout llView = (RelativeLayout) phoneRow.findViewById(R.id.llView);
		llView.setVisibility(View.VISIBLE);

		View etData = phoneRow.findViewById(R.id.etData);
		etData.setVisibility(View.GONE);
	}

	private void dialNumber(String num) {
		// Uses the DialHelper instance that onCreate ensures exists, together with the contact
		// loaded there.
		DialHelper.getInstance().callNumber(this, num, contact.revision);
	}

	/**
	 * Highlights a row while it is pressed and clears the highlight on release or cancel;
	 * returning false lets click and long-click still receive the event.
	 */
	private OnTouchListener rowTouchListener = new OnTouchListener() {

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

	/**
	 * Same press feedback as the rows, but for the small icons, using a drawable background.
	 */
	private OnTouchListener iconTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.key_hi);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(0);
			}
			return false;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Constructs a DialHelper when none exists yet, ahead of any dialNumber call.
		if (DialHelper.getInstance() == null) {
			new DialHelper(this);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_popup_dial);
		// A tap outside the popup dismisses it.
		setFinishOnTouchOutside(true);

		// set popup window's size
		View llRoot = findViewById(R.id.llRoot);
		ViewGroup.LayoutParams vPara = llRoot.getLayoutParams();
		// Sets the width to 88% of the screen, e.g. 1080 px * 88 / 100 = 950 px.
		vPara.width = getResources().getDisplayMetrics().widthPixels * 88 / 100;
		llRoot.setLayoutParams(vPara);

		Intent intent = getIntent();
		// A missing extra yields -1, which closes the popup just as any id that is not positive
		// does.
		final long contactId = intent.getLongExtra("id", -1);
		if (contactId <= 0) {
			finish();
			return;
		}

		contact = ContactLoader.loadContactById(getApplicationContext(), contactId);
		// A contact with no phones closes the popup even if it has email addresses.
		if (contact == null || contact.phones.isEmpty()) {
			finish();
			return;
		}

		// set listeners
		findViewById(R.id.ivBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}

		});
		findViewById(R.id.ivEdit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PopupDialActivity.this, ContactActivity.class);
				// Opens the editor for the same contact; the popup stays open only until the focus
				// check in onWindowFocusChanged finds another activity on top.
				intent.putExtra("contact_id", contactId);
				intent.putExtra("action", "edit");
				startActivity(intent);
			}

		});

		// get caller parameter
		Intent data = getIntent();
		withSource = data.getStringExtra("with");

		// display this contact's data
		TextView tvName = (TextView) findViewById(R.id.tvName);
		TextView tvOrg = (TextView) findViewById(R.id.tvDesc);
		phoneList = (LinearLayout) findViewById(R.id.llPhones);
		emailList = (LinearLayout) findViewById(R.id.llEmails);

		ImageView ivStarred = (ImageView) findViewById(R.id.ivStarred);
		ivStarred.setImageResource(contact.starred ? R.drawable.ic_favr_on : R.drawable.ic_favr);
		// The name shown is taken from the contact's revision field, which is also the value
		// passed when dialing.
		tvName.setText(contact.revision);
		String orgName = contact.getOrgName();
		if (orgName != null && orgName.length() > 0) {
			tvOrg.setText(orgName);
		} else {
			tvOrg.setVisibility(View.GONE);
		}

		int itemsAdded = 0;
		String singlePhone = null;
		for (VCard.Phone p : contact.phones) {
			// Only non-null numbers of three or more characters get a row; singlePhone ends up
			// holding the last one added.
			if (p != null && p.number != null && p.number.length() >= 3) {
				addPhoneRow(p.number, (p.info != null ? p.info.rowId : -1), p.type);
				singlePhone = p.number;
				itemsAdded++;
			}
		}
		for (VCard.Email e : contact.emails) {
			if (e != null && e.address != null && e.address.indexOf('@') > 0) {
				addEmailRow(e.address);
				itemsAdded++;
			}
		}
		// The separator is hidden based on the raw email list, so a list holding only invalid
		// addresses keeps it visible.
		if (contact.emails.isEmpty()) {
			findViewById(R.id.ivSpr).setVisibility(View.GONE);
		}

		// A single phone row is dialed at once, without waiting for a tap.
		if (itemsAdded == 1 && singlePhone != null) {
			dialNumber(singlePhone);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on both gaining and losing focus and checks the single most recent task; if its top
		// activity's class name does not end with PopupDialActivity, for example after the dialer
		// or editor takes over, the popup finishes.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
		if (!rti.get(0).topActivity.getClassName().endsWith("PopupDialActivity")) {
			finish();
		}
	}

}
