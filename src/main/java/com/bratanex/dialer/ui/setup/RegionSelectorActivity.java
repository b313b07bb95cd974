/*
 * Lets the user pick a dialing region from a two-level list. The main list is loaded from
 * PhoneNumberLocator.countryDialPrefix, and both adapters report picks to resultHandler, whose -1
 * case reads arg1 as the row position and obj as "code//name". An empty code opens a side popup
 * listing that country's entries. A non-empty code becomes the activity result and, unless
 * launched with action "sip_local", is also stored as the PSTN area code and announced with a
 * SETUP broadcast. Leaving without a pick is blocked by an alert while no area code is stored,
 * except in sip_local mode.
 */
package com.bratanex.dialer.ui.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

public class RegionSelectorActivity extends android.support.v7.app.AppCompatActivity {
    private RecyclerView regionList;
    private View appBar;
    /**
     * mainAdapter drives the full-screen list; popupAdapter is rebuilt each time a popup opens.
     */
    private NumberListAdapter mainAdapter, popupAdapter;
    private PopupWindow regionPopup;
    /**
     * Set from the "action" extra in onCreate; when true, no area code is required to leave, and a
     * picked code is only returned, never stored.
     */
    private boolean sipLocal = false;

    /**
     * Acts as a toggle: if a popup is already showing, it is only closed and nothing new opens, so
     * a second tap on a country row hides its entries.
     */
    private void showRegionPopup(int position, String countryCode) {
        if (!dismissPopup()) {
            // Highlights the row whose entries are shown; the dismiss listener resets the
            // selection to -1.
            mainAdapter.setSelectedPosition(position);

            // inflate the custom popup layout
            final LayoutInflater inflater = getLayoutInflater();
            final View layout = inflater.inflate(R.layout.pop_recycle_win, null, false);

            // find the RecyclerView in the popup layout
            RecyclerView itemBox = (RecyclerView) layout.findViewById(R.id.recycler_regions);

            // get device size
            final Context context = getApplicationContext();
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The popup takes 76% of the screen width; on a 1080 px screen that is 1080*76/100 =
            // 820 px.
            final int width = metrics.widthPixels * 76 / 100;
            regionPopup = new PopupWindow(layout, width, ViewGroup.LayoutParams.MATCH_PARENT);
            // Dims the main list behind the popup; the dismiss listener restores full alpha.
            regionList.setAlpha(0.6f);
            regionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Also runs when an outside touch or the back key closes the popup, so the
                    // field is cleared on every path and dismissPopup sees no popup afterwards.
                    regionPopup = null;
                    regionList.setAlpha(1);
                    mainAdapter.setSelectedPosition(-1);
                }
            });

            // set up the region list
            itemBox.setHasFixedSize(true);
            itemBox.setLayoutManager(new LinearLayoutManager(this));
            itemBox.setItemAnimator(new DefaultItemAnimator());
            popupAdapter = new NumberListAdapter(this, resultHandler);
            // Passes the tapped country's code as a filter, unlike the main list, which passes
            // null.
            popupAdapter.loadItems(PhoneNumberLocator.countryDialPrefix, countryCode);
            itemBox.setAdapter(popupAdapter);

            // some other visual settings
            regionPopup.setTouchable(true);
            regionPopup.setOutsideTouchable(true);
            regionPopup.setFocusable(true);
            regionPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            regionPopup.setAnimationStyle(R.style.SlideRightAnimation);

            // An x offset of screen width minus popup width places the popup against the right
            // edge, just below the app bar; with the 1080 px example, 1080 - 820 = 260 px.
            regionPopup.showAsDropDown(appBar, context.getResources().getDisplayMetrics().widthPixels - width, 0);
        }
    }

    /**
     * Kept so onDestroy can dismiss it; only the most recently shown alert is tracked.
     */
    private AlertDialog alertDialog = null;
    private void showAlert(int resId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setMessage(resId);
        dialogBuilder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Dialog dismissed
            }
        });
        alertDialog = dialogBuilder.show();
    }

    /**
     * Returns true only when a visible popup was closed; showRegionPopup relies on this to toggle.
     */
    private boolean dismissPopup() {
        if (regionPopup != null && regionPopup.isShowing()) {
            regionPopup.dismiss();
            regionPopup = null;
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back works only in sip_local mode or once an area code is stored; otherwise the user is
        // told one must be set first.
        if (sipLocal || null != PstnConfig.getAreaCode()) {
            super.onBackPressed();
        } else {
            showAlert(R.string.str_must_set_areacode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_selector);
        sipLocal = "sip_local".equals(getIntent().getStringExtra("action"));
        LogUtil.logError("Acme.SetLocal", "sip_local=" + sipLocal);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sipLocal || null != PstnConfig.getAreaCode()) {
                    // Same gate as the back key, but the result is explicitly RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    showAlert(R.string.str_must_set_areacode);
                }
            }
        });

        appBar = findViewById(R.id.appBar);
        regionList = (RecyclerView) findViewById(R.id.recycler_regions);
        regionList.setHasFixedSize(true);
        final LinearLayoutManager mgr = new LinearLayoutManager(this);
        regionList.setLayoutManager(mgr);
        regionList.setItemAnimator(new DefaultItemAnimator());

        mainAdapter = new NumberListAdapter(this, resultHandler);
        mainAdapter.loadItems(PhoneNumberLocator.countryDialPrefix, null);
        regionList.setAdapter(mainAdapter);

        // On a first-run launch, the must-set-area-code alert appears at once through the
        // handler's -2 case.
        if (getIntent().getBooleanExtra("firstRun", false)) {
            resultHandler.sendEmptyMessage(-2);
        }
    }

    @Override
    public void onDestroy() {
        // Closes a still-open alert so the dialog does not outlive the activity window.
        if (null !=alertDialog) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    private Handler resultHandler = new  Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case -1:
                {
                    int position = msg.arg1;
                    // "//X" splits into ["", "X"], so X's popup opens; "12//Y" splits into ["12",
                    // "Y"], returning code 12 and region Y.
                    String[] dsrc = ((String)msg.obj).split("//");
                    if (dsrc[0].length() < 1) {
                        showRegionPopup(position, dsrc[1]);
                    } else {
                        Intent i = new Intent();
                        i.putExtra("region", dsrc[1]);
                        i.putExtra("code", dsrc[0]);
                        setResult(RESULT_OK, i);
                        if (!sipLocal) {
                            // Stores the code and broadcasts act=SETUP for other dialer
                            // components. This is skipped in sip_local mode, where the caller only
                            // reads the returned extras.
                            PstnConfig.setAreaCode(getApplicationContext(), dsrc[0]);
                            Bundle args = new Bundle();
                            Intent intent = new Intent("bratanex.dialer.ACTION");
                            args.putString("act", "SETUP");
                            intent.putExtras(args);
                            SysUtil.sendDialerBroadcast(getApplicationContext(), intent);
                        }
                        // Closes the popup before finishing, whether the pick came from it or from
                        // the main list.
                        dismissPopup();
                        finish();
                    }
                } break;
                case -2:
                {
                    showAlert(R.string.str_must_set_areacode);
                } break;
            }
        }
    };
}
