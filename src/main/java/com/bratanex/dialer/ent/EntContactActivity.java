/*
 * Shows the detail screen for one directory member passed in the intent. onCreate reads a
 * serialized ContactRecord from the "member" extra and an optional "company" extra, and finishes
 * at once when the member is missing. For each mobile number of at least 8 characters that matches
 * a local contact, it looks up the id of that contact's chatting-profile data row. bindContact
 * then fills the header text views and inflates one row per phone number and one for the email.
 * Phone rows dial on tap, copy on long press, and may show SMS and weixin icons; email rows start
 * a mailto intent.
 */
package com.bratanex.dialer.ent;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactCache;
import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;

public class EntContactActivity extends AppCompatActivity {

    /**
     * The record from the intent; onCreate fills in wxIdA and wxIdB before binding, and the phone
     * row click handler passes its name when dialing.
     */
    private ContactRecord member;
    /**
     * Raw "company" extra; bindContact displays only the part before the first '/'.
     */
    private String company;
    /**
     * Telephone type labels, loaded on first use by getTypeName and then cached.
     */
    private String typeNames[];
    /**
     * Containers that addPhoneRow and addEmailRow append to; onCreate assigns both before
     * bindContact runs.
     */
    private LinearLayout phonesLayout;
    private LinearLayout emailsLayout;



    /**
     * Paints the pressed color on ACTION_DOWN and clears it on ACTION_UP or ACTION_CANCEL;
     * returning false lets the same events reach the click and long-click listeners.
     */
    private View.OnTouchListener highlightTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if ( event.getAction() == ACTION_DOWN ) {
                view.setBackgroundResource(R.color.colorPrimaryLight);
            } else if ( event.getAction() == ACTION_UP || event.getAction() == ACTION_CANCEL ) {
                view.setBackgroundResource(0);
            }
            return false;
        }
    };

    /**
     * Same press feedback as highlightTouchListener, but for the small SMS and weixin icons, using
     * the key_hi drawable.
     */
    private View.OnTouchListener iconTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if ( event.getAction() == ACTION_DOWN ) {
                view.setBackgroundResource(R.drawable.key_hi);
            } else if ( event.getAction() == ACTION_UP || event.getAction() == ACTION_CANCEL ) {
                view.setBackgroundResource(0);
            }
            return false;
        }
    };


    /**
     * Inflates one email row, appends it to emailsLayout and stores the address as the row's tag,
     * so the click handler reads the address from the clicked view.
     */
    private void addEmailRow(String contactEmail) {
        LinearLayout layout;
        TextView textView;

        layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_contact_email, null);
        emailsLayout.addView(layout);

        layout.setTag(contactEmail);
        layout.setOnTouchListener(highlightTouchListener);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = (String) v.getTag();
                // Acts only when character code 64 occurs after the first position, e.g. "a@b"
                // gives index 1 and passes, while "@b" gives index 0 and is ignored.
                if (email != null && email.indexOf(64) > 0) {
                    try {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                        startActivity(emailIntent);
                    } catch (Exception e) {
                        // Only a failure whose message starts with "No Activity found to handle
                        // Intent" shows the toast; any other exception is swallowed.
                        if (e.getMessage().startsWith("No Activity found to handle Intent")) {
                            Toast.makeText(getApplicationContext(), R.string.str_verfy_email_client, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        // The row layout is used read-only: the label and the edit field are hidden and the
        // display block llView is shown.
        textView = (TextView) layout.findViewById(R.id.tvLabel);
        textView.setVisibility(View.GONE);
        RelativeLayout ll = (RelativeLayout) layout.findViewById(R.id.llView);
        ll.setVisibility(View.VISIBLE);
        textView= (TextView) layout.findViewById(R.id.tvData);
        textView.setText(contactEmail);
        textView = (TextView) layout.findViewById(R.id.tvDesc);
        textView.setTextColor(SetupOptions.primaryColor);
        textView.setText(R.string.str_email);
        layout.findViewById(R.id.etData).setVisibility(View.GONE);
    }


    /**
     * Builds one phone row; type indexes the telephone type labels, and a weixinId of zero or less
     * hides the weixin icon.
     */
    private void addPhoneRow(String contactPhone, long weixinId, int type) {
        LinearLayout layout;
        ImageView imageView;
        TextView textView;

        layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_contact_phone, null);
        phonesLayout.addView(layout);

        layout.setTag(contactPhone);
        layout.setOnTouchListener(highlightTouchListener);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = (String) v.getTag();
                // Dials only numbers of at least 3 characters, the same threshold bindContact uses
                // to add the row.
                if ( number != null && number.length() >= 3) {
                    DialHelper.getInstance().callNumber(EntContactActivity.this, number, member.name);
                }
            }
        });
        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String number = (String) v.getTag();
                if ( number != null && number.length() >= 3) {
                    StringUtil.copyText(EntContactActivity.this, number, getResources().getString(R.string.str_number));
                }
                // Returning true consumes the long press, so the click listener does not also
                // dial.
                return true;
            }
        });

        imageView = (ImageView) layout.findViewById(R.id.ivMark);
        imageView.setVisibility(View.GONE);
        textView = (TextView) layout.findViewById(R.id.tvLabel);
        textView.setVisibility(View.GONE);
        textView= (TextView) layout.findViewById(R.id.tvData);
        // The displayed number is formatted with spaces, while the tag keeps the string as passed
        // in, which is what dialing and copying use.
        textView.setText(PhoneNumberLocator.formatNumber(getApplicationContext(), contactPhone, ' '));
        textView = (TextView) layout.findViewById(R.id.tvDesc);
        textView.setTextColor(SetupOptions.primaryColor);
        // strip formatting characters before the location lookup
        String number = contactPhone.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        // The lookup uses the number with spaces, dashes and parentheses removed, e.g. "(010)
        // 1234-5678" becomes "01012345678"; a null location leaves only the type name, and
        // otherwise two spaces separate the location from it.
        String location = PhoneNumberLocator.getLocation(getApplicationContext(), number, (HashMap) null);
        if ( location == null ) { location = ""; } else { location = "  " + location; }
        textView.setText(getTypeName(type) + location);

        ImageView messenger = (ImageView) layout.findViewById(R.id.ivMsgr);
        // The SMS icon appears only when SimHelper.sim1SerialNumber is set and the number has at
        // least 5 characters.
        if ( SimHelper.sim1SerialNumber != null && (contactPhone != null && contactPhone.length() >= 5) ) {
            messenger.setVisibility(View.VISIBLE);
            messenger.setOnTouchListener(iconTouchListener);
            messenger.setTag(contactPhone);
            messenger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object objNumber = v.getTag();
                    if (objNumber != null) {
                        String phone = (String) objNumber;
                        try {
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                            // Opens an SMS compose screen with an empty body; a failure to start
                            // it is ignored.
                            smsIntent.putExtra("sms_body", "");
                            startActivity(smsIntent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } else {
            messenger.setVisibility(View.GONE);
        }

        ImageView weixin = (ImageView) layout.findViewById(R.id.ivWxin);
        // weixinId comes from findWeixinDataId through the record; the -1 "not found" value hides
        // the icon.
        if ( weixinId <= 0) {
            weixin.setVisibility(View.GONE);
        } else {
            weixin.setOnTouchListener(iconTouchListener);
            weixin.setTag(weixinId);
            weixin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object objId = v.getTag();
                    if ( objId != null ) {
                        // The tag holds a boxed Long, and the (long) cast unboxes it.
                        LogUtil.openWeChatProfile(EntContactActivity.this, (long) objId);
                    }
                }
            });
        }
        RelativeLayout ll = (RelativeLayout) layout.findViewById(R.id.llView);
        ll.setVisibility(View.VISIBLE);
        layout.findViewById(R.id.etData).setVisibility(View.GONE);
    }


    private String getTypeName(int type) {
        if ( typeNames == null ){
            typeNames = getResources().getStringArray(R.array.strs_tel_types);
        }
        // type is a direct index into the array; bindContact passes 0 and 1 for the fixed lines
        // and 2 for both mobiles.
        return typeNames[type];
    }

    /**
     * Queries ContactsContract.Data for rows of the chatting-profile mimetype that belong to
     * contactId, sorted by data1, and returns the _ID of the first row, or -1 when there is no row
     * or no cursor.
     */
    public long findWeixinDataId(long contactId) {

        // find weixin chatting profile
        Cursor cursor = getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI,
                        new String[]{BaseColumns._ID, "contact_id", "data1", "data2", "data3", "data4", "mimetype"},
                        "mimetype='vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile' AND contact_id=" + contactId,
                        null,
                        "data1");
        long _id = -1;

        if ( cursor != null ) {
            if ( cursor.moveToNext() ) {
                _id = cursor.getLong(0);
            }
            // Closed after reading, whether or not a row was found.
            cursor.close();
        }

        return _id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ent_contact);

        // Without a member extra there is nothing to show, so the activity ends before any view is
        // bound.
        Serializable member = getIntent().getSerializableExtra("member");
        if ( member == null ) {
            finish();
            return;
        }
        company = getIntent().getStringExtra("company");

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon always reports RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        this.member = (ContactRecord) member;

        long contactId;

        // Only mobiles of 8 or more characters are matched against local contacts, and only a
        // positive contact id triggers the weixin lookup; otherwise wxIdA keeps the value it
        // arrived with.
        if ( this.member.mobileA.length() >= 8 ) {
            contactId = ContactCache.getContactId(getApplicationContext(), this.member.mobileA);
            if ( contactId > 0 ) {
                this.member.wxIdA = findWeixinDataId(contactId);
            }
        }

        if ( this.member.mobileB.length() >= 8 ) {
            contactId = ContactCache.getContactId(getApplicationContext(), this.member.mobileB);
            if ( contactId > 0 ) {
                this.member.wxIdB = findWeixinDataId(contactId);
            }
        }

        // These must be assigned before bindContact, because the row builders append to them.
        phonesLayout = (LinearLayout) findViewById(R.id.llPhones);
        emailsLayout = (LinearLayout) findViewById(R.id.llEmails);

        bindContact(this.member);
    }


    private void bindContact(ContactRecord record) {

        String company = null;
        int idx;

        // Keeps the text before the first '/', e.g. "A/B" shows "A"; with no '/' or a leading '/'
        // the local company stays null and the company view is hidden.
        if ( this.company != null && (idx = this.company.indexOf('/')) > 0 ) {
            company = this.company.substring(0, idx);
        }
        TextView tvName    = (TextView) findViewById(R.id.tvName);
        TextView tvCompany = (TextView) findViewById(R.id.tvCompany);
        TextView tvBranch  = (TextView) findViewById(R.id.tvBranch);
        TextView tvDept    = (TextView) findViewById(R.id.tvDept);
        TextView tvDept2   = (TextView) findViewById(R.id.tvDept2);
        TextView tvDept3   = (TextView) findViewById(R.id.tvDept3);
        TextView tvTitle   = (TextView) findViewById(R.id.tvTtle);

        // R.layout.activity_ent_contact
        tvName.setText(record.name);
        if ( company != null && company.length() > 0 ) {
            tvCompany.setText(company);
        } else {
            tvCompany.setVisibility(View.GONE);
        }
        // Each optional org field is shown when non-empty and hidden otherwise.
        if (record.branch != null && record.branch.length() > 0) { tvBranch.setText(record.branch); } else { tvBranch.setVisibility(View.GONE); }
        if (record.dept != null && record.dept.length() > 0) { tvDept.setText(record.dept); } else { tvDept.setVisibility(View.GONE); }
        if (record.dept2 != null && record.dept2.length() > 0) { tvDept2.setText(record.dept2); } else { tvDept2.setVisibility(View.GONE); }
        if (record.dept3 != null && record.dept3.length() > 0) { tvDept3.setText(record.dept3); } else { tvDept3.setVisibility(View.GONE); }
        if (record.title != null && record.title.length() > 0 ) {  tvTitle.setText(record.title); } else { tvTitle.setVisibility(View.GONE); }

        // Rows are added in a fixed order: phoneA (type 0), phoneB (type 1), then both mobiles
        // (type 2); the fixed lines pass -1 so they never show a weixin icon.
        if (record.phoneA != null && record.phoneA.length() >= 3 ) {
            addPhoneRow(record.phoneA, -1, 0);
        }
        if (record.phoneB != null && record.phoneB.length() >= 3 ) {
            addPhoneRow(record.phoneB, -1, 1);
        }
        if (record.mobileA != null && record.mobileA.length() >= 3 ) {
            addPhoneRow(record.mobileA, record.wxIdA, 2);
        }
        if (record.mobileB != null && record.mobileB.length() >= 3 ) {
            addPhoneRow(record.mobileB, record.wxIdB, 2);
        }

        // The email header views tvTop1 and ivTop1 are shown only together with an email row,
        // using the same character-code-64 test as the click handler.
        if (record.email != null && record.email.indexOf(64) > 0 ) {
            findViewById(R.id.tvTop1).setVisibility(View.VISIBLE);
            findViewById(R.id.ivTop1).setVisibility(View.VISIBLE);
            addEmailRow(record.email);
        }
    }


}
