/*
 * Lists contact groups in a RecyclerView and lets the user open, create, rename or delete them.
 * The adapter reports taps and long presses through the handler field. A tap opens
 * GroupContactsActivity; a long press opens an action sheet that leads to the shared name popup or
 * to a delete confirmation. Every successful ContactGroup change, and every return from the member
 * screen, reloads the adapter and redraws the whole list. The popupWindow field holds the one open
 * name dialog and is cleared when dismissPopup closes it.
 */
package com.bratanex.dialer.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.R;
import com.bratanex.dialer.widget.ActionSheet;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.extra.WindowDimmer;
import com.bratanex.util.LogUtil;

public class GroupActivity extends android.support.v7.app.AppCompatActivity {
    private RecyclerView recyclerView;
    private ImageView fab;
    private GroupListAdapter adapter;
    /**
     * The open name dialog, or null; dismissPopup clears it, so each call to showRenameDialog
     * builds a fresh window.
     */
    private PopupWindow popupWindow;
    private View dialogView;

    /**
     * Starts the member screen with the group's name and id as extras; request 101 returns to
     * onActivityResult, which reloads the list.
     */
    private void openGroupContacts(long grpId, String grpName) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("group_name", grpName);
        bundle.putLong("group_id", grpId);

        intent.setClass(GroupActivity.this, GroupContactsActivity.class);
        intent.putExtras(bundle);

        GroupActivity.this.startActivityForResult(intent, 101);
    }

    /**
     * Serves both creating and renaming. A negative grpId (the add button passes -1 and null)
     * keeps the layout's default title and an empty field. Any other id shows the rename title
     * with the current name filled in.
     */
    private void showRenameDialog(long grpId, String grpName) {
        LayoutInflater layoutInflater = getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.pop_dialog_input, null);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int pxWidth = dm.widthPixels;

        // The popup spans the full screen width and wraps its height; the window behind it is
        // dimmed to 60% until the dismiss listener restores full opacity.
        popupWindow = new PopupWindow(popupView, pxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        WindowDimmer.setBackgroundAlpha(this, 0.60f);

        dialogView = popupView.findViewById(R.id.llPop);

        EditText et = (EditText) popupWindow.getContentView().findViewById(R.id.etEdit);
        TextView title = (TextView) popupWindow.getContentView().findViewById(R.id.tvTitle);
        if (grpId >= 0) {
            title.setText(R.string.str_group_rename);
            et.setText(grpName);
        }

        popupWindow.getContentView().findViewById(R.id.btn_pos).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String grpName = et.getText().toString();

                LogUtil.setKeyboardVisible(GroupActivity.this, et, false);

                // A name that already maps to a group id keeps the popup open and shows a toast.
                // Any other name closes the dialog first, and an empty one is then dropped without
                // a change.
                if (adapter.findGroupIdByName(grpName) >= 0) {
                    Toast.makeText(GroupActivity.this, R.string.str_group_exists, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    dismissPopup();
                }

                if (grpName.length() < 1) return;

                // Uses the same test as the title choice: a non-negative id renames and a negative
                // one creates. The list reloads only when ContactGroup reports success, meaning
                // true or a new id of 0 or more.
                if (grpId >= 0) {
                    if (ContactGroup.renameGroup(getApplicationContext(), grpId, grpName)) {
                        adapter.loadGroups(false);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    long newGrpId = ContactGroup.createGroup(getApplicationContext(), grpName);
                    if (newGrpId >= 0) {
                        adapter.loadGroups(false);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        popupWindow.getContentView().findViewById(R.id.btn_neg).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.setKeyboardVisible(GroupActivity.this, et, false);
                dismissPopup();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.setBackgroundAlpha(GroupActivity.this, 1.0f);
            }
        });

        // Focusable so the EditText inside the popup can receive keyboard input.
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        popupWindow.showAtLocation(recyclerView, Gravity.CENTER, 0, 0);
    }

    /**
     * The warning resource contains a "##" placeholder that is replaced by the group name; the
     * group is deleted only from the positive button, and the list reloads on success.
     */
    private void showDeleteConfirm(long grpId, String grpName) {
        String warn = getResources().getString(R.string.str_del_group_warn).replace("##", grpName);

        new AlertDialogBuilder(this).build()
                .setTitle(R.string.str_confirm)
                .setMessage(warn)
                .setPositiveButton(R.string.str_ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ContactGroup.deleteGroup(getApplicationContext(), grpId)) {
                            adapter.loadGroups(false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(R.string.str_no, new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .show();
    }

    /**
     * Returns true only if a showing popup was dismissed. Nulling the field makes showRenameDialog
     * start from a new window the next time.
     */
    private boolean dismissPopup() {
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
            return true;
        }

        return false;
    }

    /**
     * Reloads whatever the request or result code, because members may have been added or removed
     * in GroupContactsActivity while it was open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        adapter.loadGroups(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        View llBack = findViewById(R.id.ivBack);
        llBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);

                finish();
            }
        });

        fab = (ImageView) findViewById(R.id.fab);

        recyclerView = (RecyclerView) findViewById(R.id.recycle_grps);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The handler field is initialized when the activity object is constructed, so it is
        // already set when it is passed here.
        adapter = new GroupListAdapter(this, handler);

        adapter.loadGroups(false);
        recyclerView.setAdapter(adapter);

        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(-1, null);
            }
        });
    }

    /**
     * Receives adapter events. What -12 is a long press with the row position in arg1. What -11 is
     * a tap carrying the group name in obj and its id in arg2.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // list item long-clicked
                case -12:
                    int pos = msg.arg1;
                    final String grpName = adapter.getGroupName(pos);
                    final long grpId = adapter.getGroupId(pos);
                    // Only rows with a non-negative group id get the rename/delete sheet; a long
                    // press on any other row does nothing.
                    if (grpId >= 0) {
                        ActionSheet actionSheet = new ActionSheet(GroupActivity.this);
                        actionSheet.builder()
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true)
                                .addItem(getResources().getString(R.string.str_group_rename), ActionSheet.ActionColor.Blue,
                                        new ActionSheet.ActionListener() {
                                            @Override
                                            public void onItemClick(int index) {
                                                showRenameDialog(grpId, grpName);
                                            }
                                        })
                                .addItem(getResources().getString(R.string.str_del_group), ActionSheet.ActionColor.Blue,
                                        new ActionSheet.ActionListener() {
                                            @Override
                                            public void onItemClick(int index) {
                                                showDeleteConfirm(grpId, grpName);
                                            }
                                        })
                                .show();
                    }
                    break;

                // list item clicked
                case -11:
                    String grpName2 = (String) msg.obj;
                    // arg2 is an int, so the id is widened to long here; a group id must fit in an
                    // int to arrive intact.
                    long grpId2 = msg.arg2;
                    openGroupContacts(grpId2, grpName2);
                    break;

                default:
                    break;
            }
        }
    };
}
