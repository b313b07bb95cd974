/*
 * Shows three tabs over two child fragments: tab 0 shows the local ContactsFragment, while tabs 1
 * and 2 both show the EntrFragment, switched to mode 0 or 1. onActivityCreated binds the tab views
 * and click handlers. refreshVisibleTab later adds both children to the container on first
 * visibility and restores the last used tab from SetupOptions. selectTab swaps the visible child,
 * updates the floating button and tab colours, and persists the choice. Most public methods
 * forward to the local fragment on tab 0 and to the host DialtactsActivity or EntrFragment
 * otherwise, so the host must be a DialtactsActivity.
 */
package com.bratanex.dialer.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.ent.EntrFragment;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.util.LogUtil;

public class ContactsTabFragment extends Fragment {

    private TextView fabView;
    private TextView  contactsTab;
    private TextView  enterpriseTab;
    private TextView  customerTab;

    /**
     * -1 means no tab has been chosen yet, so the first selectTab call always runs fully and
     * getTabIcon falls back to the stored entry.
     */
    private int 		   currentTab = -1;
    private long      createTime;

    /**
     * Set before the transaction runs, so the children are added at most once even if that attempt
     * throws.
     */
    private boolean        fragmentsAdded = false;
    private FragmentManager fragmentManager;
    private View rootView;
    private Activity       hostActivity;
    private Context        appContext;
    private float titleTextSize;
    private float normalTextSize;
    private int   iconHeight;


    public void resumeEntry() {
        if (enterpriseFragment != null) {
            enterpriseFragment.loadLastUsedEnt();
        } else {
            LogUtil.logError("Acme.ContactsMain", "Warning: fragEntr is null!");
        }
    }


    public void refreshAll() {
        localFragment.unregisterUpdateReceiver();
        enterpriseFragment.onDataLoaded();
    }


    /**
     * Reports the local fragment's select mode on tab 0 and false on the other tabs.
     */
    public boolean isListAtTop() {
        return currentTab == 0 ? localFragment.isSelectMode() : false;
    }

    public void exitSearchMode() {
        if (currentTab == 0) {
            localFragment.exitSelectMode();
        }
    }

    public int getSelectedCount() {
        // On tab 0 the value comes from the local fragment's menu mode, otherwise from the
        // enterprise fragment's default mode.
        return currentTab == 0 ? localFragment.getMenuMode() : enterpriseFragment.getDefaultMode();
    }


    // Highlights a tab while it is pressed
    private View.OnTouchListener tabTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.color.colorPrimary);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(0);
            }

            // Returning false lets the click listener still receive the tap after the highlight is
            // drawn.
            return false;
        }
    };


    public void onAddClick() {
        if (currentTab == 0) {
            localFragment.newContact();
        } else if (currentTab == 1) {
            // On tab 2 the button is hidden, so taps reach only tabs 0 and 1.
            enterpriseFragment.syncOnRefresh();
        }
    }

    public void showPreviousPage() {
        if (currentTab == 0) {
            localFragment.onBackActionClick();
        } else {
            ((DialtactsActivity) hostActivity).switchToPage(-1);
        }
    }

    public void showContacts() {
        // On tab 0 this runs the local fragment's add action; elsewhere it asks the host to switch
        // to page 0. The three methods below follow the same pattern with the delete and
        // select-all actions and pages 1 and 2.
        if (currentTab == 0) {
            localFragment.onAddActionClick();
        } else {
            ((DialtactsActivity) hostActivity).switchToPage(0);
        }
    }

    public void showEnterprise() {
        if (currentTab == 0) {
            localFragment.onDeleteActionClick();
        } else {
            ((DialtactsActivity) hostActivity).switchToPage(1);
        }
    }

    public void refreshAllSelect() {
        if (currentTab == 0) {
            localFragment.onSelectAllActionClick();
        } else {
            ((DialtactsActivity) hostActivity).switchToPage(2);
        }
    }

    private ContactsFragment localFragment = new ContactsFragment();
    private EntrFragment enterpriseFragment = new EntrFragment();


    private void selectTab(int selected) {
        // The keyboard is hidden even when the tab does not change.
        localFragment.hideKeyboard();

        if (currentTab == selected)
            return;

        if (selected == 0) {
            fabView.setText("");
            setTabIcon(fabView, R.drawable.ic_add_c);
            fabView.setVisibility(View.VISIBLE);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(enterpriseFragment);
            ft.show(localFragment);
            ft.commit();
        } else if (selected > 0) {

            // The fragment swap is needed only when coming from tab 0 or from no tab; moving
            // between tabs 1 and 2 keeps the enterprise fragment shown and only changes its mode.
            if (currentTab <= 0) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.hide(localFragment);
                ft.show(enterpriseFragment);
                ft.commit();
            }

            fabView.setText("");
            setTabIcon(fabView, R.drawable.ic_ent_sync);
            fabView.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);

            // Tab 1 selects mode 0 and tab 2 selects mode 1.
            enterpriseFragment.activateMode("ft", selected - 1);
        }

        SetupOptions.lastContactsEntry = selected;
        // Checks the previous tab, so the first restore from refreshVisibleTab does not write the
        // stored value back; later changes are written with commit.
        if (currentTab >= 0 && currentTab <= 2) {
            @SuppressLint("WrongConstant") SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName(),
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lastContactsEntry", SetupOptions.lastContactsEntry);
            editor.commit();
        }

        currentTab = selected;
        ((DialtactsActivity) hostActivity).setActionIcon(getTabIcon(1));
        contactsTab.setTextColor(getResources().getColor(
                currentTab == 0 ? R.color.colorTextIcons : R.color.colorSecondaryText));
        enterpriseTab.setTextColor(getResources().getColor(
                currentTab == 1 ? R.color.colorTextIcons : R.color.colorSecondaryText));
        customerTab.setTextColor(getResources().getColor(
                currentTab == 2 ? R.color.colorTextIcons : R.color.colorSecondaryText));
    }


    public void refreshVisibleTab(Activity activity, boolean visible, boolean firstVisible) {
        if (hostActivity != null) {
            // Both children are added to the same container, and selectTab then hides one of them.
            if (firstVisible && !fragmentsAdded) {
                fragmentsAdded = true;

                try {
                    fragmentManager = getChildFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(R.id.llContainer, localFragment);
                    ft.add(R.id.llContainer, enterpriseFragment);
                    ft.commit();
                    selectTab(SetupOptions.lastContactsEntry);
                } catch (Exception ex) {
                    LogUtil.logException("Acme.ContactsMain", ex);
                }
            }

            // Visibility changes go only to the child that belongs to the current tab.
            if (currentTab == 0) {
                localFragment.hideSoftInput(activity, visible, firstVisible);
            } else {
                enterpriseFragment.onTabVisible(activity, visible, firstVisible);
            }
        }
    }

    public int getTabIcon(int item) {
        // Tabs other than 0 and 1 get the customer icons; item 1 picks one icon set and every
        // other item picks the second.
        int tabId = currentTab >= 0 ? currentTab : SetupOptions.lastContactsEntry;
        if (item == 1) {
            return tabId == 0 ? R.drawable.ic_contacts_br : (tabId == 1 ? R.drawable.ic_entr_br
                    : R.drawable.ic_customer_br);
        }

        return tabId == 0 ? R.drawable.ic_contacts_gr : (tabId == 1 ? R.drawable.ic_entr_gr
                : R.drawable.ic_customer_gr);

    }

    private void setTabIcon(TextView tab, int resId) {
        if (tab != null) {
            if (iconWidth < 0) {
                // Computed once: the square icon edge is 36/400 of the screen width, for example
                // 1080 px wide gives 1080 * 36 / 400 = 97 px.
                iconHeight = iconWidth = getResources().getDisplayMetrics().widthPixels * 36 / 400;
            }

            // A resource id of 0 draws the blank icon so the label keeps its layout.
            Drawable icon = getResources().getDrawable(resId == 0 ? R.drawable.ic_blank : resId);
            icon.setBounds(0, 0, iconWidth, iconHeight);
            tab.setCompoundDrawables(icon, null, null, null);
            tab.setCompoundDrawablePadding(-3);
        }
    }

    private int iconWidth = -1;

    public void onActivityReady(Activity activity) {
        enterpriseFragment.setupWithActivity(activity, true);
    }

    public void filterEnterprise(String s) {
        enterpriseFragment.handleSyncData(s);
    }
    public void showEnterpriseNotice(String message) {
        enterpriseFragment.showNewPasswdDialog(rootView, message);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records when the view was built; the inflated root is replaced in onActivityCreated when
        // the activity holds a contactsRoot view.
        createTime = System.currentTimeMillis();
        rootView = inflater.inflate(R.layout.fragment_contacts_entry, container, false);

        System.currentTimeMillis();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps only the first non-null activity; onActivityCreated() later overwrites it with getActivity().
        if (hostActivity == null && activity != null) {
            hostActivity = activity;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hostActivity = getActivity();
        appContext = hostActivity.getApplicationContext();
        // The tab views are looked up under this root, so a missing contactsRoot leaves them bound
        // to the inflated layout instead.
        View rv = hostActivity.findViewById(R.id.contactsRoot);
        if (rv != null) {
            rootView = rv;
        } else {
            LogUtil.logError("Acme.ContactsMain", "findViewById return null.");
        }

        titleTextSize = getResources().getDimensionPixelOffset(R.dimen.text_size_title);
        normalTextSize = getResources().getDimensionPixelOffset(R.dimen.text_size_normal);

        // The tab listeners are attached here, so selectTab can run only after this method, which
        // refreshVisibleTab's hostActivity check ensures.
        fabView = (TextView) rootView.findViewById(R.id.tvFab);
        fabView.setOnTouchListener(tabTouchListener);
        fabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddClick();
            }
        });

        contactsTab = (TextView) rootView.findViewById(R.id.tvContacts);
        enterpriseTab = (TextView) rootView.findViewById(R.id.tvEntrprise);
        customerTab = (TextView) rootView.findViewById(R.id.tvCustomer);

        contactsTab.setOnTouchListener(tabTouchListener);
        contactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });
        enterpriseTab.setOnTouchListener(tabTouchListener);
        enterpriseTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
        customerTab.setOnTouchListener(tabTouchListener);
        customerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });

    }


}
