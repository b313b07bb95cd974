/*
 * Shows the stored meeting groups in a list and lets the user pick, open, dial, rename, delete or
 * create them. GroupListAdapter is given the activity's handler, and item events come back as
 * messages with what -1 or -2. The "mode" extra decides what a -1 message does: mode 1 returns the
 * group's phones to the caller, and any other mode opens MeetingGroupActivity. Create and rename
 * share one popup, whose window is kept in a field so dismissPopup can close it. After any change,
 * the adapter reloads its groups from storage and the list is redrawn.
 */
package com.bratanex.dialer.ent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.widget.ActionSheet;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.extra.WindowDimmer;
import com.bratanex.util.LogUtil;

public class MeetingGroupMgrActivity extends android.support.v7.app.AppCompatActivity {


    /**
     * Read once in onCreate from the "mode" extra, defaulting to 0; 1 is selection mode, where
     * choosing a group ends the activity with a result and the action sheet is never shown.
     */
    private int mode;
    private GroupListAdapter adapter;
    private RecyclerView groupList;
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * The handler is created on the thread that builds the activity, so its messages run there.
     * Each message carries the adapter position in arg1 and the group id string in obj; -1
     * messages also carry a numeric id in arg2.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String id;
            int pos;
            switch (msg.what) {
                // In selection mode, the group's phones string is returned as extra "phones" with
                // RESULT_OK. Otherwise the group is opened with arg2 as its numeric id and the id
                // string as its number.
                case -1:
                    pos = msg.arg1;
                    id = (String) msg.obj;
                    String name = adapter.getNameAt(pos);
                    if (mode == 1) {
                        Intent intent = new Intent();
                        intent.putExtra("phones",
                                GroupHelper.loadGroupName(getApplicationContext(), id));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        openMeetingGroup(msg.arg2, name, id);
                    }
                    break;
                // The sheet appears only outside selection mode and only for rows whose adapter id
                // is at least 0. The final copies let the anonymous listeners use the id and name.
                case -2:
                    if (mode != 1) {
                        pos = msg.arg1;
                        id = (String) msg.obj;
                        final String fId = id, fName = adapter.getNameAt(pos);
                        if (adapter.getIdAt(pos) >= 0) {
                            new ActionSheet(MeetingGroupMgrActivity.this)
                                    .builder()
                                    .setCancelable(true)
                                    .setCanceledOnTouchOutside(true)
                                    .addSheetItem(getResources().getString(R.string.str_meeting_start_audio),
                                            ActionSheet.ActionColor.Blue,
                                            new ActionSheet.ActionListener() {
                                                @Override
                                                public void onClick(int i) {
                                                    startAudio(fId, fName);
                                                }
                                            })
                                    .addSheetItem(getResources().getString(R.string.str_meeting_grp_rename),
                                            ActionSheet.ActionColor.Blue,
                                            new ActionSheet.ActionListener() {
                                                @Override
                                                public void onClick(int i) {
                                                    showGroupDialog(fId, fName);
                                                }
                                            })
                                    .addSheetItem(getResources().getString(R.string.str_meeting_grp_delete),
                                            ActionSheet.ActionColor.Blue,
                                            new ActionSheet.ActionListener() {
                                                @Override
                                                public void onClick(int i) {
                                                    confirmDelete(fId, fName);
                                                }
                                            }).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The bundle keys are the ones MeetingGroupActivity receives. Whatever result it returns,
     * onActivityResult reloads the list, so edits made there show up.
     */
    private void openMeetingGroup(long grp_id, String grp_name, String phones) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("meeting_name", grp_name);
        bundle.putString("meeting_number", phones);
        bundle.putLong("meeting_id", grp_id);
        intent.setClass(this, MeetingGroupActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 101);
    }

    /**
     * Dials only when the phones string has a ';' after at least one character. "123;456" has its
     * ';' at index 3 and is dialled, while ";123" (index 0), text with no ';' (-1) and null do
     * nothing.
     */
    private void startAudio(String id, String name) {
        String phones = GroupHelper.loadGroupName(getApplicationContext(), id);
        if (phones != null && phones.indexOf(';') > 0) {
            DialHelper.getInstance().callNumber(this, phones, name);
        }
    }

    private void confirmDelete(final String id, final String name) {
        // "##" in the warning text is replaced by the group name.
        String msg = getResources().getString(R.string.str_meeting_grp_del_warn)
                .replace("##", name);
        new AlertDialogBuilder(MeetingGroupMgrActivity.this)
                .build()
                .setTitle(R.string.str_confirm)
                .setMessage(msg)
                .setPositiveButton(R.string.str_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The database is opened and closed within this click, and the list is
                        // reloaded even when deleteCache(8, id) fails; failures are only logged.
                        DialerDatabase ddb = new DialerDatabase(getApplicationContext());
                        ddb.open();
                        if (!ddb.deleteCache(8, id)) {
                            LogUtil.logError("Acme.MeetingGrp", "DEL MeetingGroup " + id + " failed!");
                        }
                        ddb.close();
                        adapter.loadGroups(getApplicationContext());
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.str_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    /**
     * A null id means create and any other id means rename. Each call builds a new
     * full-screen-width popup and overwrites the popupWindow field.
     */
    private void showGroupDialog(final String id, String name) {
        final EditText input;
        View contentView = getLayoutInflater().inflate(R.layout.pop_dialog_input, null);
        DisplayMetrics metrics1 = getResources().getDisplayMetrics();
        int iScreenWidth = metrics1.widthPixels;
        popupWindow = new PopupWindow(contentView,
                iScreenWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Dims the activity behind the popup; the dismiss listener below restores full opacity.
        WindowDimmer.setBackgroundAlpha(MeetingGroupMgrActivity.this, 0.6f);
        popupView = contentView.findViewById(R.id.llPop);
        input = (EditText) popupWindow.getContentView().findViewById(R.id.etEdit);
        TextView tvTitle = (TextView) popupWindow.getContentView().findViewById(R.id.tvTitle);
        if (id != null) {
            tvTitle.setText(R.string.str_meeting_grp_rename);
            input.setText(name);
        } else {
            tvTitle.setText(R.string.str_meeting_grp_new);
            input.setHint(R.string.str_meeting_grp_name);
        }
        TextView tvLabel = (TextView) popupWindow.getContentView().findViewById(R.id.tvLabel);
        tvLabel.setText(R.string.str_meeting_grp_name);
        popupWindow.getContentView().findViewById(R.id.btn_pos).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = input.getText().toString();
                        LogUtil.setKeyboardVisible(MeetingGroupMgrActivity.this, input, false);

                        // A name already used by another group shows a toast and leaves the popup
                        // open. Keeping a group's own name while renaming passes, because the
                        // found key equals id. When creating, id is null, so any match blocks.
                        if (adapter.findKeyByName(name) != null
                                && !adapter.findKeyByName(name).equals(id)) {
                            Toast.makeText(MeetingGroupMgrActivity.this,
                                    R.string.str_group_exists,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The popup closes before the length check, so an empty name just
                            // closes it with nothing changed.
                            dismissPopup();
                            if (name.length() >= 1) {
                                if (id != null) { // Rename
                                    if (GroupHelper.updateGroupName(getApplicationContext(), id,
                                            name)) {
                                        adapter.loadGroups(getApplicationContext());
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // A non-null key means the group was created. Its numeric id
                                    // is taken from the key's characters after the first two, and
                                    // the new group is opened straight away.
                                    String grp_nm = GroupHelper.buildGroupName(
                                            getApplicationContext(), name);
                                    if (grp_nm != null) {
                                        adapter.loadGroups(getApplicationContext());
                                        adapter.notifyDataSetChanged();
                                        long grp_id = Long.parseLong(
                                                grp_nm.substring(2));
                                        openMeetingGroup(grp_id, name, grp_nm);
                                    }
                                }
                            }
                        }
                    }
                });
        popupWindow.getContentView().findViewById(R.id.btn_neg).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.setKeyboardVisible(MeetingGroupMgrActivity.this, input, false);
                        dismissPopup();
                    }
                });

        // Also runs when the popup closes from an outside touch, not only from the buttons, so the
        // background is always undimmed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.setBackgroundAlpha(MeetingGroupMgrActivity.this, 1.0f);
            }
        });
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(groupList, Gravity.CENTER, 0, 0);
    }

    /**
     * Returns true only when a showing popup was actually dismissed, and then clears the field;
     * otherwise the field is left untouched.
     */
    private boolean dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reloads for every request and result code, including cancels.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adapter.loadGroups(getApplicationContext());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_group_mgr);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The back arrow always reports RESULT_CANCELED, so a caller in selection mode can
                // tell that no group was chosen.
                MeetingGroupMgrActivity.this.setResult(RESULT_CANCELED);
                MeetingGroupMgrActivity.this.finish();
            }
        });
        mode = getIntent().getIntExtra("mode", 0);
        // Only the title changes for selection mode; the list and the add button stay the same.
        if (mode == 1) {
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvTitle.setText(R.string.str_meeting_grp_select);
        }
        groupList = (RecyclerView) findViewById(R.id.recycle_grps);
        groupList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        groupList.setLayoutManager(llm);
        groupList.setItemAnimator(new DefaultItemAnimator());
        // The adapter gets the handler so it can post the -1/-2 messages, and it loads its data
        // before being attached to the RecyclerView.
        adapter = new GroupListAdapter(this, handler);
        adapter.loadGroups(getApplicationContext());
        groupList.setAdapter(adapter);
        ((ImageView) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing a null id opens the popup in create mode.
                showGroupDialog(null, null);
            }
        });
    }
}
