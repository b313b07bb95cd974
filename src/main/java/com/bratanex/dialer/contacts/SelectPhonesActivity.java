/*
 * Shows a contact picker with a contacts tab and an enterprise tab in a ViewPager, and returns the
 * choice to the caller through setResult. The int extra mode, default 2, drives the behavior: 0
 * returns selected ids; 1, 5 and 6 return selected phone strings; 2 picks one contact for a
 * widget; 3 returns a single contact as soon as it is picked. The fragments call back into
 * onContactPicked and setDoneText, while the done button collects their selections.
 */
package com.bratanex.dialer.contacts;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.ent.EntrFragment;
import com.bratanex.dialer.ent.GroupHelper;
import com.bratanex.extra.ContactWidgetUpdater;
import com.bratanex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectPhonesActivity extends FragmentActivity
{
	
	private SelectPhonesFragment contactsFragment;
	private EntrFragment enterpriseFragment;
	private TextView doneButton;
	private List<Fragment> tabFragments = new ArrayList<Fragment>();
	private ViewPager viewPager;
	private int mode;
	private int widgetId = -1;
	/**
	 * Request code for a sub-activity whose "phones" result is passed straight back to this
	 * activity's caller.
	 */
	static int pickRequestCode=101;
	
	
	/**
	 * Store result phone number into shared preference.
	 */
	public void returnPhoneResult(int widgetId, String name, String number, long contactId) {
        if(widgetId > 0) {
			// Saved as "contactId//name//number" under the key "widget_" plus the widget id, and
			// committed synchronously before the widget is updated; a widgetId of 0 or less skips
			// this and only returns the intent.
			String info = contactId + "//" + name + "//" + number;
	        
	        SharedPreferences setting = getSharedPreferences(getPackageName(), MODE_MULTI_PROCESS);
	        SharedPreferences.Editor mPrefsEditor = setting.edit();
	        mPrefsEditor.putString("widget_"+widgetId, info);
	        mPrefsEditor.commit();
	
	        LogUtil.logDebug("Acme.SelPhones", "widget_" + widgetId + " >> "+info);
	        ContactWidgetUpdater.update(getApplicationContext(), null, widgetId, contactId, name, number);
        }

        Intent result = new Intent();
        result.putExtra("name", name);
        result.putExtra("number", number);
        result.putExtra("contact", contactId);
        setResult(RESULT_OK, result);

        finish();
	}

	/**
	 * Callback when a contact is picked.
	 */
	public void onContactPicked(long contactId, String name, String number, int selected)
	{
            // In mode 2 with no widget id, the caller receives the contact's content URI instead
            // of the name and number. Mode 2 does not return here, so the done label below is
            // still set.
            if(mode == 2) {
                // pick a contact for widget
                if (widgetId > 0){
                    returnPhoneResult(widgetId, name, number, contactId);
                }
                else {
                    Uri result = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

                    Intent intent = new Intent();
                    intent.setData(result);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }else if(mode == 3) {
                // single selection, return the picked contact
                returnPhoneResult(-1, name, number, contactId);
                return;
            }


            // With selected 3 the label becomes the OK string followed by " (3)"; 0 leaves the
            // plain string.
            String text = getResources().getString(R.string.str_ok); 
            if(selected > 0)
            	text += " (" + selected + ")";

		doneButton.setText(text);
	}

	/**
	 * Set done button text.
	 */
	public void setDoneText(String text) {
		doneButton.setText(text);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK)
			return;

		// Any other request code, a missing intent or a missing "phones" extra leaves this
		// activity open.
		if (requestCode == pickRequestCode) {
		    if(data != null) {
				String names = data.getStringExtra("phones");
				
				if(names != null) {
					Intent intent = new Intent();
					intent.putExtra("phones", names);
					setResult(RESULT_OK, intent);
					finish();
				}
		    }
		}
	}
	

	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_phones);

		Window window = getWindow();

		window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // When no shared DialHelper instance exists, one is created and initialized with the
        // "select" tag.
        DialHelper dialer = DialHelper.getInstance();

		if(dialer == null)
		{
			LogUtil.logInfo("Acme.SelPhones", "DialerHelper is null, loading ...");
			dialer = new DialHelper(getApplicationContext());
			dialer.initialize("select", getApplicationContext());
		}

		dialer.isServiceConnected();
			
		Intent intent = getIntent();
		mode = intent.getIntExtra("mode", 2);
		// widgetId is read only in mode 2 and stays -1 otherwise.
		if(mode == 2) {
			widgetId = intent.getIntExtra("widgetId", -1);			
		}
		ArrayList<Integer> excludeIds = getIntent().getIntegerArrayListExtra("excludes");
		ArrayList<String> excludeNumbers = getIntent().getStringArrayListExtra("excludeNos");

		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		FragmentManager fm = getSupportFragmentManager();
		// These tags follow FragmentPagerAdapter's naming for positions 0 and 1, so after
		// recreation the fragments the FragmentManager restored are reused; the order of
		// tabFragments must match these positions.
		contactsFragment = (SelectPhonesFragment) fm.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
		if (contactsFragment == null)
			contactsFragment = new SelectPhonesFragment();
		// Selection arguments are applied on every creation, including to a restored fragment.
		contactsFragment.setSelectionArgs(mode, excludeIds, excludeNumbers);

		enterpriseFragment = (EntrFragment) fm.findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
		if (enterpriseFragment == null)
			enterpriseFragment = new EntrFragment();
		enterpriseFragment.setupWithActivity(this, false);

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		tabFragments.add(contactsFragment);
		tabFragments.add(enterpriseFragment);

		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));

		SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);

		// The tab strip is shown only in modes 1 and 3.
		if(mode == 1 || mode == 3)
			viewPagerTab.setViewPager(viewPager);
		else
			viewPagerTab.setVisibility(View.GONE);

		doneButton = (TextView) findViewById(R.id.tvDone);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
					
				// Mode 0 returns selected contact ids in "ids" and selected group ids in "rawIds".
				if(mode == 0) {
					ArrayList<Integer> ids = contactsFragment.getSelectedIds();
					intent.putIntegerArrayListExtra("ids", ids);
					
					ArrayList<Integer> rawIds = contactsFragment.getSelectedGroupIds();
					intent.putIntegerArrayListExtra("rawIds", rawIds);
				}else if(mode == 1 || mode == 5 || mode == 6) {
					ArrayList<String> members = contactsFragment.getSelectedNames();
					
					String[] phones = new String[members.size()];
					for (int i=0; i<members.size(); i++) {
						phones[i] = members.get(i);
						// Each member string is split at its first comma and the rest kept as the
						// phone, e.g. "Ann,1001" gives "1001"; a string with no comma after index
						// 0 is used whole.
						int pos = phones[i].indexOf(',');
						if(pos > 0)
							phones[i] = phones[i].substring(pos+1);  // get phone
					}
					// A group with no name is saved only when GroupHelper finds no group for these
					// phones.
					if(GroupHelper.findGroupByMembers(getApplicationContext(), phones, false) == null) {
						GroupHelper.saveGroup(getApplicationContext(), null, members); // no group name
					}
	
					intent.putStringArrayListExtra("phones", members);
				}
					
				// Modes other than 0, 1, 5 and 6 return RESULT_OK with an empty intent.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        if(mode == 0 || mode == 2)
            tvTitle.setText(R.string.str_contact_pick);
        else if(mode == 5)
            tvTitle.setText(R.string.str_meeting_start_audio);
        else if(mode == 6)
            tvTitle.setText(R.string.str_meeting_start_video);

		// Modes 2 and 3 finish from onContactPicked, so the done button is hidden.
		switch (mode) {
			case 2:  // pick contact for widget
                doneButton.setVisibility(View.GONE);
                break;
			case 3:
				doneButton.setVisibility(View.GONE);    // hide the done button for single selection mode
				break;
			default:
				break;
		}

	}

	@Override
	protected void onDestroy() {
		contactsFragment.hideKeyboard();
		super.onDestroy();
	}

	private class TabPagerAdapter extends FragmentPagerAdapter {

		TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions index tabFragments, so the pager shows the contacts fragment first and the
			// enterprise fragment second, matching getPageTitle.
			return tabFragments.get(position);
		}

		@Override
		public int getCount() {
			return tabFragments.size();
		}
	    
	    @Override
		public CharSequence getPageTitle(int position) {
	        switch (position) {
	            case 0: return getResources().getString(R.string.str_contacts);
	            default: return getResources().getString(R.string.str_enterprise);
	        }
	    }
	}
}
