/*
 * Shows one customer record passed as the "customer" extra: labelled fields, a phone row that
 * dials on tap and copies on long press, an email line that opens a mailto intent, an editable
 * note, and a delete action behind a confirmation dialog. onCreate must assign noteEdit before
 * bindViews, which writes the stored note into it. On back, a changed trimmed note is stored into
 * the customer, and the result is RESULT_OK only when customer.exists returned true. A successful
 * delete removes the phone's EntMemberCache entry and also returns RESULT_OK.
 */
package com.bratanex.dialer.ent;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.io.Serializable;

public class EntCustomerActivity extends AppCompatActivity {

    /**
     * Deserialized from the intent; the back handler changes its note field.
     */
    private EntMember customer;
    private EditText noteEdit;
    /**
     * Decides the result code set by the back icon.
     */
    private boolean noteSaved = false;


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
     * Returns true only when the view received text; otherwise the view is hidden.
     */
    private boolean setTextOrHide(TextView textView, String text) {
	    if (text != null && text.length() > 0) {
	        textView.setText(text);
            return true;
        } else {
	        textView.setVisibility(View.GONE);
        }
        return false;
    }

    private void bindViews() {

        setTextOrHide((TextView) findViewById(R.id.tvUserName),  customer.name);
        // Labelled rows pass the field with a prefix, so the string is never empty and
        // setTextOrHide shows them whatever the field holds.
        setTextOrHide((TextView) findViewById(R.id.tvUserId),    ("卡号：" + customer.cardNo));
        setTextOrHide((TextView) findViewById(R.id.tvOrg),       ("单位：" + customer.org));
        setTextOrHide((TextView) findViewById(R.id.tvPostAddr),  ("地址：" + customer.address));

        View numberLayout  = findViewById(R.id.llNumber);
        TextView tvNumber   = (TextView) findViewById(R.id.tvNumber);

        tvNumber.setText("电话：" + customer.phone);
        // The raw phone string is the tag, which dialing and copying read back.
        numberLayout.setTag(customer.phone);
        numberLayout.setOnTouchListener(highlightTouchListener);
        numberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = (String) v.getTag();
                if ( number != null && number.length() >= 3) {
                    DialHelper.getInstance().callNumber(EntCustomerActivity.this, number, customer.name);
                }
            }
        });
        numberLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String number = (String) v.getTag();
                if ( number != null && number.length() >= 3) {
                    StringUtil.copyText(EntCustomerActivity.this, number, getResources().getString(R.string.str_number));
                }
                // Consuming the long press keeps the click listener from also dialing.
                return true;
            }
        });

        TextView tvEmail = (TextView) findViewById(R.id.tvEmail);
        setTextOrHide(tvEmail,("邮箱：" + customer.email));
        tvEmail.setTag(customer.email);
        tvEmail.setOnTouchListener(highlightTouchListener);
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The address comes from customer.email, not the tag; a failure to start the
                    // intent is ignored.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + customer.email));
                    startActivity(emailIntent);
                } catch(Exception e) {
                }
            }
        });

        // the top icon is shown only when at least one of the two rows below it is visible
        View topicon = findViewById(R.id.ivTopr1);
        boolean retn = setTextOrHide((TextView) findViewById(R.id.tvIdNumbr), ("开卡：" + customer.title));
        // retn is placed after the call so that both setTextOrHide calls always run, which
        // short-circuit evaluation would otherwise skip.
        retn = setTextOrHide((TextView) findViewById(R.id.tvBirthDay), ("生日：" + customer.birthday)) || retn;
        topicon.setVisibility(retn ? View.VISIBLE : View.GONE);
        setTextOrHide((TextView) findViewById(R.id.tvType),    ("类别：" + customer.category));

        // The balance is shown through EntMember.formatAmount, and points are shown as a plain
        // integer.
        setTextOrHide((TextView) findViewById(R.id.tvAmount),  ("余额：" + EntMember.formatAmount(customer.balance)));
        setTextOrHide((TextView) findViewById(R.id.tvPoint),   ("积分：" + Integer.toString(customer.points)));

        setTextOrHide((TextView) findViewById(R.id.tvInfo),    ("备注："));
        // This text is what the back handler compares against to detect an edit.
        noteEdit.setText(customer.note);

        View amtLayout  = findViewById(R.id.llAmount);
        amtLayout.setOnTouchListener(highlightTouchListener);
        // The empty click listener makes the row clickable, so it keeps receiving the touch stream
        // after ACTION_DOWN and the highlight listener gets the UP or CANCEL event that clears it.
        amtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The "##" placeholder in the warning text is replaced with the customer's name.
                String message = getResources().getString(R.string.str_del_warn).replace("##", customer.name);
                new AlertDialogBuilder(EntCustomerActivity.this).build()
                        .setTitle(R.string.str_confirm).setMessage(message)
                        .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only a successful delete evicts the cache entry by phone and
                                // closes the screen with RESULT_OK; on failure the screen stays
                                // open.
                                if ( customer.delete(getApplicationContext(), customer) ) {
                                    EntMemberCache.evict(customer.phone);
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.str_no, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ent_customer);
        // Keeps the keyboard hidden at start even though the note field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Serializable member = getIntent().getSerializableExtra("customer");
        if ( member == null ) {
            finish();
            return;
        }

        this.customer = (EntMember) member;

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The trimmed text is compared with the stored note, so only a real change updates
                // the customer.
                String note = noteEdit.getText().toString().trim();
                if ( !note.equals(customer.note) ) {
                    customer.note = note;
                    noteSaved = customer.exists(getApplicationContext());
                    LogUtil.logDebug("Dialer.CustomerActivity", "Note Changed: [" + note + "], retn=" + noteSaved);
                }

                setResult(noteSaved ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });

        // Assigned before bindViews, which fills it, and used later by the back handler.
        noteEdit = (EditText) findViewById(R.id.etInfo);

        bindViews();
    }


    /**
     * Adds nothing beyond the superclass behavior; the note is handled only in the back icon
     * handler.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


}
